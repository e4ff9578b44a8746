/*
 * Recognizes a helicene: at least six linearly fused six-membered rings whose fusion bonds are
 * linked by a chain of bonded fusion atoms. create walks that chain from the first fusion to the
 * last, then derives a numbering start and direction at each end ring, and recognize builds one
 * numbering from each end.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class Polyhelicene extends SpecialFusedRingSystem {

	int[] ringOrder;
	int numberingStart1;
	int numberingStart2;
	int numberingDir1;
	int numberingDir2;
	
	static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
		int[] ringOrder = rs.getLinearFusedRings();
		if (ringOrder == null) {
			return null;
		}
		int nrings = ringOrder.length;
		if (nrings < 6) {
			return null;
		}
		for (int r = ringOrder.length; --r >= 0; ) {
			if (rs.getRing(r).length != 6) {
				return null;
			}
		}
		int[] fusion0 = rs.getFusion(ringOrder[0], ringOrder[1]);
		int[] fusion = rs.getFusion(ringOrder[1], ringOrder[2]);
		// try both atoms of the first fusion
		int firstAtom = fusion0[0];

		// follow a path of bonded fusion atoms along the ring order
		int atom = hasBond(m, firstAtom, fusion);
		// If the first atom of the first fusion has no bond into the next fusion, its partner is
		// tried.
		if (atom == -1) {
			firstAtom = fusion0[1];
			atom = hasBond(m, firstAtom, fusion);
		}
		if (atom == -1) {
			return null;
		}
		// Each step needs a bond from the current atom into the next fusion, or the system is no
		// helicene.
		for (int i = 2; i < ringOrder.length - 1; ++i) {
			fusion = rs.getFusion(ringOrder[i], ringOrder[i + 1]);
			atom = hasBond(m, atom, fusion);
			if (atom == -1) {
				return null;
			}
		}
		// numbering directions at the first and the last ring
		int firstDir = getStartDir(rs.getRing(ringOrder[0]), firstAtom, fusion0);
		int lastDir = getStartDir(rs.getRing(ringOrder[nrings - 1]), atom, fusion);

		int lastAtom = Util.indexOf(atom, rs.getRing(nrings - 1));
		firstAtom = Util.indexOf(firstAtom, rs.getRing(0));

		// Each start moves one step past the path atom; adding 6 keeps the index non-negative.
		// Example: a path atom at 2 with its partner at 1 gives dir 1 and start 3.
		firstAtom = (firstAtom + firstDir + 6) % 6;
		lastAtom = (lastAtom + lastDir + 6) % 6;
		
		return new Polyhelicene(m, atomIndexMap, rs, ringOrder, firstAtom, firstDir, lastAtom, lastDir);
	}

	/**
	 * Returns the first atom of atoms2, scanning from the end, that is bonded to atom1, or -1.
	 */
	static int hasBond(Molecule m, int atom1, int[] atoms2) {
		MolAtom a1 = m.getAtom(atom1);
		for (int i = atoms2.length; --i >= 0; ) {
			int atom2 = atoms2[i];
			if (a1.getEdgeTo(m.getAtom(atom2)) != null) {
				return atom2;
			}
		}
		return -1;
	}

	static int getStartDir(int[] ring, int atom, int[] fusion) {
		int other = atom == fusion[0] ? fusion[1] : fusion[0];
		atom = Util.indexOf(atom, ring);
		other = Util.indexOf(other, ring);
		return atom - other;
	}
	
	private Polyhelicene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, int numberingStart1, int numberingDir1, int numberingStart2, int numberingDir2) {
		super(m, atomIndexMap, rs);
		this.ringOrder = ringOrder;
		this.numberingStart1 = numberingStart1;
		this.numberingDir1 = numberingDir1;
		this.numberingStart2 = numberingStart2;
		this.numberingDir2 = numberingDir2;
	}
	
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		return new StringBuffer()
			.append(Chem.greek(ringOrder.length))
			.append("helicene")
			.toString();
	}

	int[][][] recognize() {
		// Slot 0 of each entry is left as a zero-filled array.
		int[][][] res = new int[2][2][originalMolecule.getAtomCount()];
		rs.fusedNumbering(ringOrder[0], numberingStart1, numberingDir1, res[0][1]);
		rs.fusedNumbering(ringOrder[ringOrder.length - 1], numberingStart2, numberingDir2, res[1][1]);
		return res;
	}

}
