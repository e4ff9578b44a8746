package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

abstract class Part {

	Part parent;
	
	/**
	 * The original molecule of the part.
	 */
	protected Molecule originalMolecule;
	
	int[] primes;

	MolAtom root;
	
	/**
	 * The decided radical.
	 */
	MolAtom radical;
	
	Part(Molecule m) {
		this.originalMolecule = m;
		this.primes = new int[m.getAtomCount()];
	}
	
	/**
	 * Only root is set; originalMolecule and primes stay null, so methods that read the molecule
	 * need the other constructor.
	 */
	Part(MolAtom root) {
		this.root = root;
	}
	
	int getRadicalIndex() {
		return this.originalMolecule.indexOf(radical);
	}
	
	int getAtomCount() {
		return this.originalMolecule.getNodeCount();
	}
	
	MolAtom getAtom(int i) {
		return this.originalMolecule.getAtom(i);
	}
	
	/**
	 * Returns Integer.MAX_VALUE if the groups could eliminate a hydrogen.
	 */
	int getCharge() {
		// MAX_VALUE is a sentinel, so hasCharge treats it like zero.
		return Integer.MAX_VALUE;
	}

	boolean hasCharge() {
		int charge = getCharge();
		return charge != 0 && charge != Integer.MAX_VALUE;
	}
	
	/**
	 * Returns the current name of the part.
	 * Note, that other parts' names may have not been calculated yet.
	 */
	abstract String getName();

	public String toString() {
		try {
			return getName();
		} catch (Error e) {
			e.printStackTrace(System.out);
			return "?";
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return "?";
		}
	}

	/**
	 * Clears the cache up the parent chain, so every ancestor recomputes its prefix name.
	 */
	void resetPrefixName() {
		this.cachedPrefixName = null;
		if (this.parent != null) {
			this.parent.resetPrefixName();
		}
	}

	/**
	 * The cached prefix name. If it may have changed then you should call resetPrefixName();
	 */
	String cachedPrefixName;
	
	/**
	 * Returns the cached prefix name, calculating it if necessary.
	 */
	final String getPrefixName() {
		if (cachedPrefixName == null) {
			cachedPrefixName = computePrefixName();
		}
		return cachedPrefixName;
	}
	
	/**
	 * Calculates the prefix name for this part, when it is a substituent.
	 * Referred parts should already have their prefixnames calculated.
	 */
	String computePrefixName() {
		return getName();
	}

	int suffixJuniority() {
		return -1;
	}
	
	int parentSeniority() {
		return 0x30000000;
	}

	/**
	 * Only a parentSeniority of MAX_VALUE rules a part out as parent.
	 */
	boolean canBeParent() {
		return parentSeniority() != Integer.MAX_VALUE;
	}

	int compareSeniority(Part other) {
		return 0;
	}

	boolean complex() {
		return false;
	}

	boolean cyclic() {
		return false;
	}
	
	boolean isBenzene() {
		return false;
	}
	
	boolean isMethane() {
		return false;
	}

	/**
	 * Returns 1 if the group is radical.
	 */
	int getSeniorityClass() {
		// ParentFinder.compare prefers the smaller class, so radicals come first.
		if (this.hasRadical()) {
			return 1;
		}
		return Integer.MAX_VALUE;
	}
	
	boolean hasRadical() {
		if (this.radical == null) {
			return false;
		}
		return Chem.isRadical(SubmoleculeBuilder.originalAtom(this.radical));
	}

	void addSubstituent(Part substituent) {
		int root;
		String label = substituent.root.getExtraLabel();
		if (label != null && label.length() != 0) {
			root = Util.groupLocant(label);
		} else {
			// The negative encoding keeps it apart from local indices: index 0 gives -2, and index
			// 3 gives -5.
			root = Nlocant(substituent.root);
			if (this.originalMolecule != null) {
				// An atom found in this molecule overrides that with its local index.
				MolAtom a = SubmoleculeBuilder.localAtom(substituent.root, this.originalMolecule);
				if (a != null) {
					root = this.originalMolecule.indexOf(a);
				}
			}
		}
		addSubstituent(substituent, root);
		resetPrefixName();
	}

	static int Nlocant(MolAtom a) {
		return -2 - SubmoleculeBuilder.indexOf(a);
	}
	
	void addSubstituent(Part substituent, int root) {
		throw new Error("Not supported");
	}

	void makeOwner(MolAtom a) {
		// Needs owners to be set; getRealParent tolerates a null map, but this does not.
		owners.put(SubmoleculeBuilder.originalAtom(a), this);
	}
		
	Part getRealParent(Part substituent) {
		MolAtom root = SubmoleculeBuilder.originalAtom(substituent.root);
		return getRealParent(root);
	}

	Part getRealParent(MolAtom atom) {
		if (this.owners == null) {
			return null;
		}
		return (Part)owners.get(atom);
	}

	/**
	 * Maps original atoms to the parts owning them.
	 */
	HashMap owners;

	void removeSubstituents(ArrayList substituents) {}
	
	/**
	 * The stereo of the suffix bond desired for the substituent
	 */
	int getParentRootBondStereo() {
		return 0;
	}

	boolean noHydro() {
		return false;
	}

}
