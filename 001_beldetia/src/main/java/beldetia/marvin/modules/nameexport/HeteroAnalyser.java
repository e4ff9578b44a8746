/*
 * Builds the heteroatom part of a skeleton name by collecting the non-carbon atoms of the wrapped
 * SimplePart's original molecule under a given numbering, ordering them, and appending locants,
 * apostrophes, lambda markers and element prefixes to a StringBuffer. print is the per-numbering
 * entry point and takes one of three paths: bare locants, a whole homogeneous or alternating name
 * (which also sets completeName), or the usual grouped locant-prefix terms. The static helpers
 * build HeteroAtom arrays and compare them by locant, then seniority, then lambda valence. Callers
 * use that comparison to keep the best numberings.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class HeteroAnalyser {
    
    /**
     * The skeleton being named: its original molecule supplies the atoms, and its flags choose
     * which branch print takes.
     */
    SimplePart carbon;
    
    HeteroAnalyser(SimplePart carbon) {
        this.carbon = carbon;
    }
    
    
    /**
     * Set to true only when print returned a full name from homogeneousOrAlternating; nothing in
     * this class resets it.
     */
    boolean completeName = false;
    
    
    String print(int[] descriptor, int[] numbering) {
        // With no primes array every prime starts at 0. The array comes back sorted by seniority,
        // and because Arrays.sort on objects is stable, atoms of equal seniority keep their locant
        // order.
        HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(carbon.originalMolecule, numbering, null);
        boolean isHetero = heteroAtoms.length > 0;
    
        StringBuffer res = new StringBuffer();
        // A skeleton that ignores heteroatoms (and is not a benzo heterocycle) gets only a locant
        // list, and only when a non-global atom has a lambda valence or the skeleton asks for
        // locants; otherwise the result is an empty string.
        if(carbon.ignoreHeteroAtoms() && !(carbon instanceof BenzoHeterocycle)) {
            if(hasLambda(heteroAtoms) || carbon.printHeteroLocations(heteroAtoms)) {
                printHeteroAtomLocations(heteroAtoms, false, res);
            }
            return res.toString();
        }
        
        if(homogeneousOrAlternating(descriptor, numbering, heteroAtoms, isHetero, res)) {
            completeName = true;
            return res.toString();
        }
        
        // Benzo heterocycles get a plain comma list of locants; other skeletons get grouped terms,
        // where a single locant may be dropped only if canOmitLocant holds and there are either no
        // heteroatoms or no substituents.
        if(carbon instanceof BenzoHeterocycle)
            nameBenzoHeteroAtoms(heteroAtoms, false, res);
        else
            nameHeteroAtoms(heteroAtoms, false, canOmitLocant() && (!isHetero || carbon.modifiers.substituents == null), res);
        return res.toString();
    }

    /**
     * Both conditions are needed: the skeleton's own rule and modifiers that carry no bonds.
     */
    boolean canOmitLocant() {
        return carbon.canOmitLocant() && carbon.modifiers.hasNoBonds();
    }

    
    /**
     * Applies only when there are at least two heteroatoms, every atom of the skeleton is one, and
     * heteroatoms are not ignored; in every other case it returns false before appending anything.
     */
    private boolean homogeneousOrAlternating(int[] descriptor, int[] numbering, HeteroAtom[] heteroAtoms, boolean isHetero, StringBuffer res) {
        int heteros = heteroAtoms.length;
        
        if(heteros > 1) {
            if(heteros == carbon.getAtomCount() && !carbon.ignoreHeteroAtoms()) {
                // Special case: all heteros, add the homogeneous/alternating suffixes
                if(heteroAtoms[0].atno == heteroAtoms[heteroAtoms.length - 1].atno) {
                    int atno = heteroAtoms[0].atno;
                    // Two nitrogens form a name of their own ("hydrazine"), with no descriptor or
                    // multiplier.
                    if(heteros == 2 && atno == 7) {
                        res.append("hydrazine");
                        return true;
                    }
		            // Otherwise the name is built from the lambda locants, the descriptor, a
		            // multiplier for the count, and then the element's "a" stem plus "ne", or the
		            // lowercase element name when the element has no stem.
		            addLambdas(heteroAtoms, numbering, null, res);
                    res.append(carbon.nameDescriptor(descriptor, numbering, true, true));
                    res.append(Chem.greek(heteros));
                    String base = Chem.aSuffixForAtom(atno);
                    if(base == null) {
                        res.append(PeriodicSystem.getName(atno).toLowerCase());
                    } else {
                        res.append(base).append("ne");
                    }
                    return true;
		        } else {
                    // Alternating
                    int middle = 0;
                    // middle becomes the first index whose element differs from heteroAtoms[0]. A
                    // second change after that returns false, so for elements A,A,B,B middle is 2,
                    // while A,B,C is rejected at C.
                    for(int i = 1; i < heteroAtoms.length; ++i) {
                        if(heteroAtoms[i].atno != heteroAtoms[middle].atno) {
                            if(middle != 0) return false;
                            middle = i;
                        }
                    }
                    int otherAtno = heteroAtoms[middle].atno;

                    // Every neighbour of a hetero atom has to be of the other kind
                    for(int index = 0; index < heteros; ++index) {
                        MolAtom atom = heteroAtoms[index].atom;
                        for(int i = atom.getEdgeCount(); --i >= 0; ) {
                            if(index == middle) otherAtno = heteroAtoms[0].atno;
                            if(((MolAtom)atom.getLigand(i)).getAtno() != otherAtno)
                                return false;
                        }
                    }
                    // When both elements have a standard valence of at least 3 and the skeleton is
                    // not a Chain, the name starts with "1", the symbol of the atom numbered 1,
                    // and a dash.
                    if(Chem.standardValence(heteroAtoms[0].atno) >= 3 && Chem.standardValence(heteroAtoms[middle].atno) >= 3 &&
                            !(carbon instanceof Chain)) {
                        res.append('1').append(PeriodicSystem.getSymbol(carbon.getAtom(Util.indexOf(1, numbering)).getAtno())).append('-');
                    }
                    res.append(carbon.nameDescriptor(descriptor, numbering, isHetero, true));
                    // heteros - middle counts the second kind: for A,A,B,B it is 2. Its prefix
                    // comes first, then the first kind's prefix with vowel elision, then "ne".
                    res.append(Chem.greek(heteros - middle));
                    res.append(Chem.aPrefixForAtom(heteroAtoms[middle].atno));
                    Util.appendRemovingVowel(Chem.aPrefixForAtom(heteroAtoms[0].atno), res);
                    res.append("ne");
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true as soon as any atom is not carbon (atomic number 6); an empty graph gives
     * false.
     */
    static boolean hasHeteroAtoms(MoleculeGraph m) {
        for(int i = m.getAtomCount(); --i >= 0; ) {
            if(m.getAtom(i).getAtno() != 6)
                return true;
        }
        return false;
    }
    
    /**
     * Names every heteroatom with its locant always written (omission is off) and reports whether
     * there was at least one.
     */
    static boolean nameHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean brackets, StringBuffer res) {
		HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(m, numbering, primes);
		nameHeteroAtoms(heteroAtoms, brackets, false, res);
		return heteroAtoms.length > 0;
	}

	/**
	 * Snapshot of one non-carbon atom under one numbering. location is its locant, prime the
	 * decoded prime count, and radical marks the caller's radical atom; findHeteroAtoms passes the
	 * spiro bit as global.
	 */
	static class HeteroAtom {
        MolAtom atom;
        int atno;
        int location;
        int prime;
        boolean global;
        boolean retained;
        boolean radical;

        HeteroAtom(MolAtom atom, int location, int prime, boolean retained, boolean global, boolean radical) {
            this.atom = atom;
            this.atno = atom.getAtno();
            this.location = location;
            this.prime = prime;
            this.global = global;
            this.retained = retained;
            this.radical = radical;
        }
    }

    /**
     * Sorts by ascending locant, with ties broken by fewer primes first.
     */
    private static final Comparator locantComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
            HeteroAtom h1 = (HeteroAtom)o1;
            HeteroAtom h2 = (HeteroAtom)o2;
            int diff = h1.location - h2.location;
            if(diff != 0) return diff;
            return h1.prime - h2.prime;
        }
    };

    /**
     * Sorts by descending Chem.seniority, so the most senior element comes first.
     */
    private static final Comparator seniorityComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
            HeteroAtom h1 = (HeteroAtom)o1;
            HeteroAtom h2 = (HeteroAtom)o2;
            return Chem.seniority(h2.atno) - Chem.seniority(h1.atno);
        }
    };

    /**
     * A heteroatom with more lambda valence is preferred
     */
    private static final Comparator nonStandardBondingComparator = new Comparator() {
		// Puts the higher lambda valence first; any standard-valence atom (-1) sorts after a
		// lambda atom. A pair involving the radical atom counts as equal.
		public int compare(Object o1, Object o2) {
            HeteroAtom h1 = (HeteroAtom)o1;
            HeteroAtom h2 = (HeteroAtom)o2;
            if(h1.radical || h2.radical) return 0;
            return lambdaValence(h2.atom) - lambdaValence(h1.atom);
        }
    };

    /**
     * @param results results[i][1] is the numbering of the i-th result
     */
    static int[][] bestHeteroResult(Molecule m, int[][][] results) {
        // results must be non-empty. A positive diff means the newer list wins; on a tie
        // Util.randomBoolean decides, so which equal result is returned can vary between calls.
        int[][] best = results[0];
        HeteroAtom[] haBest = findHeteroAtoms(m, best[1], null);
        for(int i = 1; i < results.length; i++) {
            int[][] current = results[i];
            HeteroAtom[] ha = findHeteroAtoms(m, current[1], null);
            int diff = compareHeteroAtoms(haBest, ha);
            if(diff > 0 || (diff == 0 && Util.randomBoolean())) {
                best = current;
                haBest = ha;
            }
        }
        return best;
    }
    
    
    /**
     * Same as the three-argument form with no radical atom.
     */
    static int[][][] bestHeteroResults(Molecule m, int[][][] results) {
        return bestHeteroResults(m, null, results);
    }
    
    
    /**
     * Returns all results that are equally best by their hetero atoms.
     * @param results results[i][1] is the numbering of the i-th result
     */
    static int[][][] bestHeteroResults(Molecule m, MolAtom radical, int[][][] results) {
        // Gathers every result that ties the best, and a strictly better one clears the list
        // first. For r0..r3 with diffs 0, +, 0 the list grows to [r0,r1], then resets to [r2],
        // then ends as [r2,r3].
        ArrayList res = new ArrayList(results.length);
        int[][] best = results[0];
        res.add(best);
        HeteroAtom[] haBest = findHeteroAtoms(m, best[1], null, radical);
        for(int i = 1; i < results.length; i++) {
            int[][] current = results[i];
            HeteroAtom[] ha = findHeteroAtoms(m, current[1], null, radical);
            int diff = compareHeteroAtoms(haBest, ha);
            if(diff >= 0) {
                if(diff > 0) {
                    res.clear();
                    best = current;
                    haBest = ha;
                }
                res.add(current);
            }
        }
        
        return Util.intArrayArrayArray(res);
    }


    
    /**
     * The first non-zero criterion decides; both callers treat a positive value as ha2 being
     * better.
     */
    static int compareHeteroAtoms(HeteroAtom[] ha1, HeteroAtom[] ha2) {
        int res;
        res = Util.pointToPointComparison(ha1, ha2, locantComparator);
        if(res != 0) return res;
        res = Util.pointToPointComparison(ha1, ha2, seniorityComparator);
        if(res != 0) return res;
        res = Util.pointToPointComparison(ha1, ha2, nonStandardBondingComparator);
        return res;
    }
    
    static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int[] primes) {
        return findHeteroAtoms(carbon, numbering, primes, null);
    }
    
    static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int[] primes, MolAtom radical) {
        return findHeteroAtoms(carbon, numbering, primes, radical, true);
    }
    
    static HeteroAtom[] findSortedHeteroAtoms(Molecule carbon, int[] numbering, int[] primes) {
        return findSortedHeteroAtoms(carbon, numbering, primes, true);
    }

    /**
     * Re-sorts the locant-ordered array by seniority. The stable sort keeps locant order among
     * atoms of equal seniority.
     */
    static HeteroAtom[] findSortedHeteroAtoms(Molecule carbon, int[] numbering, int[] primes, boolean global) {
        HeteroAtom[] res = findHeteroAtoms(carbon, numbering, primes, null, global);
        Arrays.sort(res, seniorityComparator);
        return res;
    }
    
   /**
   * Find hetero atoms, sort them by location
   * and optionally return information about their prime position
   * @param radical The radical atom will be marked as radical in the HeteroAtom
   */
  static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int[] primes, MolAtom radical, boolean global) {
    // numbering and primes are indexed by atom index and must cover every atom of the molecule.
    int len = carbon.getAtomCount();
    ArrayList heteroAtoms = new ArrayList(len);
    for(int i = 0; i < len; ++i) {
      MolAtom a = carbon.getAtom(i);
      if(a.getAtno() == 6) continue;
      
      int prime = primes == null ? 0 : primes[i];
      boolean retained = GeneralSpiroNamer.getBit(prime, 1);
      boolean spiro = GeneralSpiroNamer.getBit(prime, 2);
      // With global set, an atom whose retained bit is set is skipped unless its spiro bit is also
      // set; without global, only retained atoms are kept.
      if(global && retained && !spiro) continue;
      if(!global && !retained) continue; 
      
      // The decoded value is what nameHeteroAtom prints as apostrophes.
      prime = GeneralSpiroNamer.decode2(prime);
      heteroAtoms.add(new HeteroAtom(a, numbering[i], prime, retained, spiro, a == radical));
    }
    HeteroAtom[] res = (HeteroAtom[])heteroAtoms.toArray(new HeteroAtom[heteroAtoms.size()]);
    Arrays.sort(res, locantComparator);
    return res;
  }
    
    /**
     * Writes nothing and returns false only when omission is allowed and the atom has no prime and
     * no lambda. Otherwise it writes, for example, location 2 with one prime and lambda 4 as "2'"
     * followed by the lambda marker for 4.
     */
    private static boolean nameHeteroAtom(HeteroAtom atom, boolean canOmit, StringBuffer res) {
        if(canOmit && atom.prime == 0 && !hasLambda(atom)) return false;
        
        res.append(atom.location);
        for(int i = atom.prime; i-- > 0; )
            res.append('\'');
        
        int valence = lambdaValence(atom.atom);
        if(valence > 0) printLambda(valence, res);
        return true;
    }
    

    /**
     * Options.unicode chooses a Greek lambda with superscript digits; otherwise the marker is
     * written in the "$l^{n}" form.
     */
    static void printLambda(int valence, StringBuffer res) {
        if(Options.unicode)
            res.append('\u03bb').append(Util.unicodeSuperscriptNumber(valence));
        else
            res.append("$l^{").append(valence).append('}');
    }
    
    /**
     * Each run of adjacent same-element atoms becomes one term: comma-joined locants, a closing
     * ']' or '-' only if the first locant was written, then a multiplier and the element prefix. A
     * run is split where both atoms have non-standard bonding and their valences differ.
     */
    static void nameHeteroAtoms(HeteroAtom[] atoms, boolean brackets, boolean canOmitLocant, StringBuffer res) {
        for(int i = 0; i < atoms.length; ++i) {
            if(res.length() > 0) Util.appendDash(res);
            if(brackets) res.append('[');
            
            // A locant can be dropped only when there is a single heteroatom in total.
            boolean done = nameHeteroAtom(atoms[i], canOmitLocant && atoms.length == 1, res);
            
            int count = 1;
            // Accumulate atoms with the same valence
            while(i + 1 < atoms.length && atoms[i + 1].atno == atoms[i].atno
                  && (!Chem.hasNonStandardBondingNumber(atoms[i].atom)
                      || !Chem.hasNonStandardBondingNumber(atoms[i + 1].atom)
                      || atoms[i + 1].atom.getValence() == atoms[i].atom.getValence()))
            {
                res.append(',');
                ++i;
                nameHeteroAtom(atoms[i], false, res);
                ++count;
            }
            
            if(done)
                res.append(brackets ? ']' : '-');
            
            // Uses the retained flag of the last atom in the run, because i now points at it.
            if(!atoms[i].retained) {
                if(count > 1) res.append(Chem.greek(count));
                res.append(Chem.aPrefixForAtom(atoms[i].atno));
            }
        }
    }
    
    /**
     * Writes locants only, with no element prefixes: oxygens at 1 and 3 give "1,3-". An empty
     * array writes nothing at all, not even brackets.
     */
    private static void nameBenzoHeteroAtoms(HeteroAtom[] atoms, boolean brackets, StringBuffer res) {
        if(atoms.length == 0) return;
        if(brackets) res.append('[');
        for(int i = 0; i < atoms.length; ++i) {
            if(i > 0) res.append(',');
            nameHeteroAtom(atoms[i], false, res);
        }
        res.append(brackets ? ']' : '-');
    }
    
    
    /**
     * global is true only when primes is null, so passing primes restricts the list to retained
     * atoms.
     */
    int[] heteroAtomLocations(int[] numbering, int[] primes) {
        HeteroAtom[] atoms = findSortedHeteroAtoms(carbon.originalMolecule, 
                            numbering, primes, primes == null);
        return heteroAtomLocations(atoms);
    }
    

    /**
     * Returns the locants of the heteroatoms, each followed by the negated
     * lambda valence where it applies.
     */
    int[] heteroAtomLocations(HeteroAtom[] atoms) {
        // Flat encoding: each locant (or 0 when locants may be omitted) is followed, for
        // non-global atoms with a lambda, by the negated valence. Locant 3 with lambda 5 gives
        // [3,-5].
        IntVector r = new IntVector();
        for(int i = 0; i < atoms.length; ++i) {
            HeteroAtom atom = atoms[i];
            // omit locants if it's possible
            r.add(carbon.canOmitLocant() ? 0 : atom.location);
            if(!atom.global) {
                int valence = lambdaValence(atom.atom);
                if(valence > 0) r.add(-valence);
            }
        }
        return r.toArray();
    }
    

    void printHeteroAtomLocations(HeteroAtom[] atoms, boolean bracket, StringBuffer to) {
        printHeteroAtomLocations(heteroAtomLocations(atoms), bracket, to);
    }
    
    
    /**
     * @param locations The locant for positive numbers, the negated
     * lambda valence for negative numbers.
     *
     * @param bracket Indicates that the prefixes should be enclosed in brackets
     */
    static void printHeteroAtomLocations(int[] locations, boolean bracket, StringBuffer to) {
        // Decodes that encoding: a 0 prints no digit but keeps its comma, and a following negative
        // entry becomes a lambda marker. [3,-5,6] becomes "3", a lambda-5 marker, then ",6-".
        if(bracket) to.append('[');
        for(int i = 0; i < locations.length; ++i) {
            if(i > 0) to.append(',');
            if(locations[i] != 0)
                to.append(locations[i]);
            if(i + 1 < locations.length && locations[i + 1] < 0) {
                printLambda(-locations[++i], to);
            }
        }
        to.append(bracket ? ']' : '-');
    }
    
    /**
     * Appends the multiplied hetero prefixes of the atoms.
     *
     * @param atoms The heteroatoms sorted in sequence order
     */
    static void heteroNamePrefix(HeteroAtom[] atoms, StringBuffer res) {
        heteroNamePrefix(atoms, false, res);
    }
    
    /**
     * Same-element atoms must be adjacent to be merged. Each run gives a multiplier and the
     * element prefix, with no locants; hantzschWidman picks the prefix variant.
     */
    static void heteroNamePrefix(HeteroAtom[] atoms, boolean hantzschWidman, StringBuffer res) {
        for(int i = 0; i < atoms.length; ++i) {
            int count = 1;
            while(i + 1 < atoms.length && atoms[i + 1].atno == atoms[i].atno) {
                ++i;
                ++count;
            }
            
            if(count > 1)
                res.append(Chem.greek(count));
            
            String name = Chem.aPrefixForAtom(atoms[i].atno, hantzschWidman);
            Util.appendRemovingDoubleVowel(name, res);
        }
    }
    
    
    /**
     * Global atoms are skipped, matching heteroAtomLocations, which never writes lambdas for them.
     */
    boolean hasLambda(HeteroAtom[] atoms) {
        for(int i = atoms.length; --i >= 0; ) {
            if(!atoms[i].global && hasLambda(atoms[i]))
                return true;
        }
        return false;
    }
    
    private static boolean hasLambda(HeteroAtom atom) {
        return lambdaValence(atom.atom) > 0;
    }
    
    /**
     * Returns the real valence if it differs from the standard valence
     * of the atom, otherwise -1.
     * <br/> Eg. 4 for nitrogen if the valence == 4
     */
    static int lambdaValence(MolAtom atom) {
        // Returns -1 both for elements without a standard valence and when the real valence equals
        // the standard one, so callers test for a value greater than 0.
        int valence = Chem.getRealValence(atom);
        int stdValence = Chem.standardValence(atom.getAtno());
        
        if(stdValence < 0) {
            return -1;
        } else if(valence != stdValence) { // e.g.: 4 for nitrogen
            return valence;
        } else {
            return -1;
        }
    }
    
    
    static void addLambdas(Molecule m, int[] numbering, int[] primes, StringBuffer res) {
        HeteroAtom[] atoms = findHeteroAtoms(m, numbering, primes);
        addLambdas(atoms, numbering, primes, res);
    }
    
    /**
     * Lists only atoms that have a lambda, comma-separated, with a dash in front when res already
     * has text and a trailing dash. Nothing is written when no atom has a lambda.
     */
    static void addLambdas(HeteroAtom[] atoms, int[] numbering, int[] primes, StringBuffer res) {
        int count = 0;
        for(int i = 0; i < atoms.length; ++i) {
            if(hasLambda(atoms[i])) {
                
                if(count++ == 0) {
                    if(res.length() > 0) Util.appendDash(res);
                } else
                    res.append(',');
                
                nameHeteroAtom(atoms[i], false, res);
            }
        }
        if(count > 0) res.append('-');
    }
    
    
    
    private static void displaySolution(Molecule m, int[] descriptor, int[] numbering) {
        int mainRingLength = descriptor[0] + descriptor[1] + 2;
        int[] selected = new int[mainRingLength];
        int n = 0;
        for(int i = 0; i < numbering.length; i++) {
            if(0 < numbering[i] && numbering[i] <= mainRingLength) selected[n++] = i;
        }
        Util.displayNumbering(m, numbering);
    }
    
    
    /**
     * Returns true only if every non-carbon atom has a prefix from Chem.aPrefixForAtom(z, true,
     * false); an all-carbon molecule gives true.
     */
    static boolean hantzschWidmann(Molecule m) {
        for(int i = m.getAtomCount(); --i >= 0; ) {
            int z = m.getAtom(i).getAtno();
            if(z == 6) continue;
            if(Chem.aPrefixForAtom(z, true, false) == null) return false;
        }
        return true;
    }
}
