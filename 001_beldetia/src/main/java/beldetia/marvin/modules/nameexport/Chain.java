/*
 * Builds the naming part for an unbranched run of atoms. The static create methods first try to
 * name a lone carbon with one branch, or an amine chain, as a suffix or group. Otherwise they
 * construct a Chain whose own molecule is a copy of the chain atoms. The constructor maps atom
 * indices, sets the radical ending, places branches by chain position, may hand an end carbon to a
 * carbon-absorbing group, and passes locants to modifiers. recognize offers both numbering
 * directions, nameDescriptor and getName produce the text, and the shared owners map records which
 * part owns each original atom.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Chain extends SimplePart {
  /**
   * Indices into originalMolecule in chain order; the constructor sets 0..n-1, possibly trimmed at
   * either end.
   */
  int[] chain;
  Part[] branches;
  Molecule completeMolecule;
  int[] completeAtomIndexMap;


  /**
   * After the constructor this is the caller's array, whose entries are replaced by the copied
   * atoms.
   */
  MolAtom[] originalChain;
  MolBond rootBond;

  /**
   * specialChain may return a Suffix or amine group instead of a Chain; owners is set on whichever
   * is returned.
   */
  static Part create(Molecule m, HashMap owners, int[] atomIndexMap, MolAtom start, MolBond rootBond, MolAtom[] chain, Part[] branches, int numSubs, int[] substituentRootGroupRoot) {
    Part res = specialChain(m, owners, chain, branches, rootBond, rootBond == null);
    if (res == null) {
      res = new Chain(m, atomIndexMap, owners, start, rootBond, chain, branches, numSubs,
		      substituentRootGroupRoot, false);
    }
    res.owners = owners;
    return res;
  }

  static Part create(Molecule m, HashMap owners, int[] atomIndexMap, MolAtom root, MolAtom start, MolAtom[] chain, Part[] branches, int numSubs, boolean groupSubstituent) {
    // The root bond is the start-to-root edge; a null root counts as a complete molecule, which
    // disables the carbonyl and carboximidoyl shortcuts.
    Part res = specialChain(m, owners, chain, branches, start == null ? null : (MolBond)start.getEdgeTo(root), root == null);
    if (res != null) res.root = root;
    else res = new Chain(m, atomIndexMap, owners, root, start, chain, branches, numSubs, groupSubstituent);
    res.owners = owners;
    return res;
  }

  static Part specialChain(Molecule m, HashMap owners, MolAtom[] chain, Part[] branches, MolBond rootBond, boolean completeMolecule) {
    // Only a single carbon with exactly one branch, outside a complete molecule, qualifies: a
    // branch named "one" yields carbonyl and a simple "imine" yields carboximidoyl.
    if (chain.length == 1 && chain[0].getAtno() == 6 && branches != null && branches.length == 1 && !completeMolecule) {
      Part branch = branches[0];
      String name = null;
      try {
	name = branch.getName();
      } catch (Error e) {}
      if (name != null) {
	if (name.equals("one")) {
	  Part res = new Suffix(m, chain[0], "carbonyl");
	  owners.put(SubmoleculeBuilder.originalAtom(chain[0]), res);
	  return res;
	} else if (name.equals("imine") && !branch.complex()) {
	  Part res = new Suffix(m, chain[0], "carboximidoyl");
	  // For the imine case the owner key is the group's radical atom, not the carbon.
	  owners.put(SubmoleculeBuilder.originalAtom(((CharacteristicGroup)branch).radical), res);
	  return res;
	}
      }
    }
    if (Acyclic.isAmine(chain)) {
      CharacteristicGroup amine = new SimpleGroup(rootBond, chain[0]);
      amine.originalMolecule = m;
      owners.put(SubmoleculeBuilder.originalAtom(chain[0]), amine);
      amine.setSubstituents(branches);
      return amine;
    }
    return null;
  }

  Chain(Molecule m) {
    super(m);
    chain = findChain();
  }

  private Chain(Molecule m, int[] atomIndexMap, HashMap owners, MolAtom root, MolAtom start, MolAtom[] chain, Part[] branches, int numSubs, boolean groupSubstituent) {
    this(m, atomIndexMap, owners, start, root == null ? null : (MolBond)root.getEdgeTo(start),
	 chain, branches, numSubs, null, groupSubstituent);
    this.root = root;
  }

  private Chain(Molecule m, int[] atomIndexMap, HashMap owners, MolAtom start, MolBond rootBond, MolAtom[] chain, Part[] branches, int numSubs, int[] substituentRootGroupRoot, boolean groupSubstituent) {
    // The copy keeps chain order, so atom i of originalMolecule is chain atom i, which the
    // identity fill of this.chain relies on.
    super(molecule(chain, m, atomIndexMap));

    this.owners = owners;
    if (atomIndexMap != null) {
      completeAtomIndexMap = atomIndexMap;
      this.atomIndexMap = new int[chain.length];
      for (int i=0; i<chain.length; i++) {
	// Each chain atom takes the complete map's entry for its index in m.
	this.atomIndexMap[i] = completeAtomIndexMap[m.indexOf(chain[i])];
      }    
    }

    completeMolecule = m;

    originalChain = chain;
    this.chain = new int[chain.length];
    for (int i = chain.length; --i >= 0;) this.chain[i] = i;

    this.branches = branches;
    this.rootBond = rootBond;

    if (start != null) {
      String ending;
      if (rootBond != null) {
	modifiers.setRootBond(rootBond, !groupSubstituent);
	ending = Chem.substituentEnding[rootBond.getType()];
      } else {
	// Free valence is standard valence minus valence plus charge; an uncharged carbon of valence 3
	// gives 4 - 3 + 0 = 1, and values outside 0..3 leave the ending null.
	int radicalNum = Chem.standardValence(start.getAtno()) - start.getValence() + start.getCharge();
	ending = 0 <= radicalNum && radicalNum <= 3 ? Chem.substituentEnding[radicalNum] : null;
      }

      int loc = Util.indexOf(start, originalChain);
      modifiers.setEnding(loc, ending);
    }

    if (branches != null) {
      boolean hasSubstitutedGroups = false;
      IntVector indexes = new IntVector();
      indexes.setSize(branches.length);
      for (int i = branches.length; --i >= 0;) {
	// A root off the chain belongs to a substituted group; the group root's position p is stored
	// as -1 - p (position 2 becomes -3), and locant omission is then refused.
	int index = Util.indexOf(branches[i].root, originalChain);
	if (index == -1) {
	  hasSubstitutedGroups = true;
	  index =  Util.indexOf(m.getAtom(substituentRootGroupRoot[m.indexOf(branches[i].root)]), originalChain);
	  if (index != -1) index = -1 - index;
	}
	indexes.set(i, index);
      }

      boolean canOmitLocant = canOmitLocant(numSubs) & !hasSubstitutedGroups;

      ArrayList c = new ArrayList(Arrays.asList(branches));
      // findSuffixGroup may change both the list and indexes, so the array is rebuilt from the
      // list.
      modifiers.findSuffixGroup(m, indexes, c);
      branches = (Part[])c.toArray(new Part[c.size()]);

      int from = 0;
      int to = chain.length;
      for (int j = branches.length; --j >= 0;) {
	Part p = branches[j];
	if (p != null && p instanceof CharacteristicGroup) {
	  CharacteristicGroup g = (CharacteristicGroup)p;
	  // For a carbon-absorbing group on a chain carbon, a non-suffix formyl becomes oxo; at either
	  // end the group moves inward and that end is trimmed, e.g. on chain[0] of three atoms from
	  // becomes 1 and two atoms remain.
	  if (g.eatCarbon && g.root.getAtno() == 6) {
	    if (g.prefixName == "formyl" && !modifiers.isSuffix(g)) {
	      g.prefixName = "oxo";
	    } else if (g.root == chain[0]) {
	      from = 1; g.root = chain[1];
	      g.eatCarbon = false;
	      indexes.set(j, Util.indexOf(g.root, originalChain));
	    } else if (g.root == chain[chain.length-1]) {
	      to = chain.length - 1; g.root = chain[to - 1];
	      g.eatCarbon = false;
	      indexes.set(j, Util.indexOf(g.root, originalChain));
	    }
	  }
	}
      }

      if (from != 0 || to != chain.length) {
	int[] newChain = new int[to - from];
	System.arraycopy(this.chain, from, newChain, 0, to - from);
	this.chain = newChain;
	// A single remaining atom needs no locants, so indexes is dropped.
	if (to - from == 1) indexes = null;
      }

      modifiers.addSubstituents(canOmitLocant, indexes == null ? null : indexes.toArray(), branches);
    }


    // Swaps the caller's atoms for the copies, so start and radical refer to atoms of
    // originalMolecule.
    for (int chainIndex = 0; chainIndex < chain.length; chainIndex++) {
      MolAtom newAtom = originalMolecule.getAtom(chainIndex);
      if (start == chain[chainIndex]) start = newAtom;
      chain[chainIndex] = newAtom;
    }

    // Must follow the copy, since it reads originalMolecule.
    handleHydrido();

    radical = start;
  }

  /**
   * Returns the atom only for a single-atom chain in periodic columns 3 to 12.
   */
  private MolAtom getSingleMetalAtom() {
    if (chain.length != 1) return null;
    MolAtom atom = originalMolecule.getAtom(0);
    int group = MolAtom.getColumn(atom.getAtno());
    if (3 <= group && group <= 12) return atom;
    else return null;
  }

  private void handleHydrido() {
    MolAtom atom = getSingleMetalAtom();
    if (atom == null) return;
    atom = SubmoleculeBuilder.originalAtom(atom);
    // Adds one "hydrido" prefix per hydrogen on the original atom.
    for (int i = Chem.getHCount(atom); --i >= 0;) modifiers.addPrefix("hydrido");
  }

  int getSeniorityClass() {
    MolAtom metalAtom = getSingleMetalAtom();
    if (metalAtom != null) return 0;
    return super.getSeniorityClass();
  }

  /**
   * Copies each atom, links the copy to its source as parent and original, and rebuilds each bond
   * between consecutive atoms with the source bond's flags, so consecutive atoms must be bonded in
   * m.
   */
  static Molecule molecule(MolAtom[] chain, Molecule m, int[] atomIndexMap) {
    Molecule res = new Molecule();
    for (int i = 0; i < chain.length; i++) {
      MolAtom atom = (MolAtom)chain[i].clone();
      SubmoleculeBuilder.setParentAtom(atom, chain[i]);
      SubmoleculeBuilder.setOriginalAtom(atom, chain[i]);
      res.add(atom);
      if (i > 0) {
	MolBond bond = (MolBond)chain[i-1].getEdgeTo(chain[i]);
	res.add(new MolBond(res.getAtom(i-1), atom, bond.getFlags()));
      }
    }
    return res;
  }

  boolean canOmitLocant() {
    return canOmitLocant(-1);
  }

  /**
   * One atom always allows omission, more than two never. For two atoms a negative argument counts
   * only the modifiers' substituents. A "yl" ending allows no substituent at all, otherwise one.
   * The atoms must then be the same element.
   */
  boolean canOmitLocant(int numSubstituents) {
    if (chain.length == 1) return true;
    if (chain.length > 2) return false;
    if (numSubstituents >= 0 && branches != null) numSubstituents += branches.length;
    numSubstituents = modifiers.getNumberOfSubstituents(numSubstituents);
    String ending = modifiers.getEnding();
    boolean fixedNumbering = ending != null && ending.startsWith("yl");
    if (numSubstituents >= (fixedNumbering ? 1 : 2)) return false;
    return originalChain[0].getAtno() == originalChain[1].getAtno();
  }

  /**
   * Walks from atom 0 to one end, moves those indices to the back, then walks the other way
   * filling the front; for five atoms with atom 0 in the middle, the first walk fills three slots
   * and the second fills slots 1 and 0. Any branching or leftover atom throws "Not a chain".
   */
  int[] findChain() {
    int len = originalMolecule.getAtomCount();
    int[] chain = new int[len];
    if (len == 1) return chain;
    boolean[] visited = new boolean[len];

    int startIndex = 0;
    MolAtom middle = originalMolecule.getAtom(startIndex);
    int rank = 0;
    chain[rank++] = startIndex;
    visited[startIndex] = true;
    // walk from the start atom to one end of the chain
    loop: for (MolAtom atom = middle;;) {
      // The first step continues even with one bond so that an end atom still walks inward.
      if (rank != 1 && atom.getBondCount() <= 1) break;
      for (int i = atom.getBondCount(); --i >= 0;) {
	MolAtom next = (MolAtom)atom.getLigand(i);
	int index = originalMolecule.indexOf(next);
	if (visited[index]) continue;

	atom = next;
	visited[index] = true;
	chain[rank++] = index;
	continue loop;
      }
      throw new Error("Not a chain");
    }
    System.arraycopy(chain, 0, chain, originalMolecule.getAtomCount() - rank, rank);
    rank = originalMolecule.getAtomCount() - rank;

    // walk from the start atom to the other end, filling the array from the front
    loop: for (MolAtom atom = middle; atom.getBondCount() > 1;) {
      for (int i = atom.getBondCount(); --i >= 0;) {
	MolAtom next = (MolAtom)atom.getLigand(i);
	int index = originalMolecule.indexOf(next);
	if (visited[index]) continue;

	atom = next;
	visited[index] = true;
	chain[--rank] = index;
	continue loop;
      }
      throw new Error("Not a chain");
    }
    if (rank != 0) throw new Error("Not a chain");
    return chain;
  }

  int[][][] recognize() {
    int len = completeMolecule.getAtomCount();

    int[] numbering1 = new int[len];
    int[] numbering2 = new int[len];
    // Numbering runs from each end; a three-atom chain gives 1,2,3 and 3,2,1, indexed over all
    // atoms of completeMolecule.
    for (int i = chain.length; --i >= 0;) {
      numbering1[chain[i]] = i + 1;
      numbering2[chain[i]] = chain.length - i;
    }
    return new int[][][]{ {null, numbering1}, {null, numbering2} };
  }

  boolean ignoreHeteroAtoms() {
    return chain.length == 1;
  }

  private boolean isMonoRadical = false;

  String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
    if (chain.length == 1) {
      MolAtom atom = originalMolecule.getAtom(chain[0]);
      boolean substituent = false;
      // Once the "yl" ending is seen, isMonoRadical stays set, so later calls also name a
      // substituent.
      if (modifiers.getEnding() == "yl" || isMonoRadical) {substituent = true; isMonoRadical = true;}
      return MonoNuclear.baseName(atom, modifiers, substituent, true, false);
    }
    return omitSuffix ? "" : Chem.carbonChainName(chain.length);
  }

  /**
   * Pairs: a name ending with an even entry has that ending replaced by the next entry, e.g.
   * silanyl becomes silyl.
   */
  static final String[] retainedNames = {"silanyl", "silyl", "silanylium", "silylium", "germanyl", "germyl", "plumbanyl", "plumbyl", "stannanyl", "stannyl"};
  String getName() {
    String res = super.getName();
    if (chain.length == 1) {
      for (int i = 0; i < retainedNames.length; i += 2) {
	String root = retainedNames[i];
	if (res.endsWith(root))
	  return res.substring(0, res.length() - root.length()) + retainedNames[i + 1];
      }
    }

    if (res.equals("ethanedial")) return "oxaldehyde";
    if (res.equals("2-methylpropan-2-yl")) return "tert-butyl";
    if (Options.traditionalGroups && res.equals("propan-2-yl")) return "isopropyl";

    // Plain benzyl is marked not complex; a substituted name ending ")phenylmethyl" is only
    // renamed.
    if (res.equals("phenylmethyl")) { notComplex = true; return "benzyl";}
    if (res.endsWith(")phenylmethyl"))
      return res.substring(0, res.length()-"phenylmethyl".length())+"benzyl";
    return res;
  }

  boolean isMethane() {
    return originalChain.length == 1 && originalChain[0].getAtno() == 6;
  }
}
