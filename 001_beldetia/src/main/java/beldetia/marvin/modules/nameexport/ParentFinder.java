/*
 * Picks the parent part of a name by ranking parts pairwise. compare orders two parts by seniority
 * class, packed suffix seniority, atom seniority and cyclicity, then by chain or ring criteria
 * built from the helpers below, and parent keeps every part that no other beats. seniority also
 * sets isSuffixOf on the Neighbour entries it scans, so compare can change the arrays passed to
 * it.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class ParentFinder {

	/**
	 * Returns a best part by compare, or null when parts is empty or all null; neighbours[i]
	 * belongs to parts[i].
	 */
	static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
		ArrayList bests = new ArrayList();
		int bestIndex = -1;
		Part best = null;
		for (int i = parts.length; --i >= 0; ) {
			Part p = parts[i];
			if (p == null) {
				continue;
			}
			int diff = best == null ? -1 : compare(p, best, neighbours[i], neighbours[bestIndex], parts);
			if (diff > 0) {
				continue;
			}
			// Negative means p beats the kept parts, so the ties so far are dropped; zero adds p
			// as a tie, and one tie is picked at random at the end.
			if (diff < 0) {
				bests.clear();
				bestIndex = i;
			}
			best = p;
			bests.add(best);
		}
		if (bests.size() == 0) {
			return null;
		}
		return (Part)bests.get(Util.randomInt(bests.size()));
	}

	/**
	 * This parent seniority is about tracking the most senior part that should be a suffix group.
	 * The result packs (Integer.MAX_VALUE - juniority) into the high 32 bits
	 * and a counter into the low 32 bits, so a bigger result is more senior.
	 */
	static long seniority(Part part, TopologyAnalyser.Neighbour[] neighbours, Part[] parts) {
		// Only the high half is set: a lower suffix juniority gives a larger value.
		if (part instanceof CharacteristicGroup) {
			CharacteristicGroup g = (CharacteristicGroup)part;
			return ((long)Integer.MAX_VALUE - g.suffixJuniority()) << 32;
		}
		if (asGroup(part) != null) {
			return 0;
		}
		if (part instanceof SimplePart) {
			Modifiers mods = ((SimplePart)part).modifiers;
			if (mods.suffixGroups != null) {
				// Example: three suffix locants give a low half of 3; none give 1.
				int repeat = mods.suffixLocants == null ? 1 : mods.suffixLocants.length;
				return ((long)Integer.MAX_VALUE - mods.suffixGroupsJuniority()) << 32 | repeat;
			}
		}
		long res = 0;
		if (neighbours == null) {
			return res;
		}
		// Otherwise the part ranks by the most senior suffix groups among its neighbour parts,
		// counting only those attached through their radical at the neighbour's start atom.
		for (int i = neighbours.length; --i >= 0; ) {
			Part p = parts[neighbours[i].neighbourIndex];
			CharacteristicGroup group = asGroup(p);
			if (group == null || group.suffixJuniority() <= 0) {
				continue;
			}
			if (group.radical != null && SubmoleculeBuilder.originalAtom(group.radical) != neighbours[i].start) {
				continue;
			}
			long newRes1 = updateSeniority(p, res);
			if (newRes1 != res) {
				// Anything but res + 1 means updateSeniority restarted at a more senior level, so
				// the marks on neighbours already visited (higher indices) are cleared.
				if (newRes1 != res + 1) {
					for (int j = neighbours.length; --j > i; ) {
						neighbours[j].isSuffixOf = null;
					}
				}
				neighbours[i].isSuffixOf = part;
			}
			res = newRes1;
		}
		return res;
	}

	/**
	 * A part counts as a group if it is a CharacteristicGroup, or a one-atom Chain whose single
	 * suffix group eats carbon.
	 */
	private static CharacteristicGroup asGroup(Part p) {
		if (p instanceof Chain) {
			Chain c = (Chain)p;
			if (c.chain.length != 1) {
				return null;
			}
			if (c.modifiers.suffixGroups == null || c.modifiers.suffixGroups.size() != 1) {
				return null;
			}
			CharacteristicGroup group = c.modifiers.suffixGroup(0);
			if (group.eatCarbon) {
				return group;
			}
		} else if (p instanceof CharacteristicGroup) {
			return (CharacteristicGroup)p;
		}
		return null;
	}

	/**
	 * Example: from 0, juniority 5 gives (MAX_VALUE - 5) << 32 plus 1; another 5 raises the count
	 * to 2; 7 leaves it; 3 restarts at (MAX_VALUE - 3) << 32 plus 1.
	 */
	static long updateSeniority(Part p, long res) {
		int juniority = p.suffixJuniority();
		if (juniority <= 0) {
			return res;
		}
		int bestJuniority = Integer.MAX_VALUE - (int)(res >> 32);
		if (juniority > bestJuniority) {
			return res;
		}
		if (juniority < bestJuniority) {
			res = ((long)(Integer.MAX_VALUE - juniority)) << 32;
		}
		return ++res;
	}

	static int compare(Part p1, Part p2) {
		return compare(p1, p2, null, null, null);
	}

	 /**
	  * Negative prefers p1 and positive prefers p2: a lower seniority class, a larger packed
	  * seniority and a higher atom seniority win in turn, and a cyclic part beats an acyclic one.
	  */
	 static int compare(Part p1, Part p2, TopologyAnalyser.Neighbour[] n1, TopologyAnalyser.Neighbour[] n2, Part[] parts) {
		int seniorityClass1 = p1.getSeniorityClass();
		int seniorityClass2 = p2.getSeniorityClass();
		int diff = seniorityClass1 - seniorityClass2;
		if (diff != 0) {
			return diff;
		}
		long seniority1 = seniority(p1, n1, parts);
		long seniority2 = seniority(p2, n2, parts);
		if (seniority1 != seniority2) {
			return seniority1 < seniority2 ? 1 : -1;
		}
		diff = atomSeniority(p2) - atomSeniority(p1);
		if (diff != 0) {
			return diff;
		}
		boolean nonCyclic1 = !p1.cyclic();
		boolean nonCyclic2 = !p2.cyclic();
		int neighbours1 = n1 == null ? 0 : n1.length;
		int neighbours2 = n2 == null ? 0 : n2.length;
		if (nonCyclic1) {
			if (nonCyclic2) {
				return compareNonCyclic(p1, neighbours1, p2, neighbours2);
			} else {
				return 1;
			}
		} else {
			if (nonCyclic2) {
				return -1;
			} else {
				return compareCyclic(p1, neighbours1, p2, neighbours2);
			}
		}
	}

	/**
	 * The maximum Chem.parentSeniority over all atoms; -1 without a molecule or for an ether-like
	 * one.
	 */
	static int atomSeniority(Part p) {
		int res = -1;
		Molecule m = p.originalMolecule;
		if (m == null) {
			return res;
		}
		if (isEther(m)) {
			return res;
		}
		for (int i = m.getAtomCount(); --i >= 0; ) {
			int s = Chem.parentSeniority(m.getAtom(i).getAtno());
			if (s > res) {
				res = s;
			}
		}
		return res;
	}

	/**
	 * Empty molecules also count as ether-like.
	 */
	static boolean isEther(Molecule m) {
		if (m.getAtomCount() > 2) {
			return false;
		}
		for (int i = m.getAtomCount(); --i >= 0; ) {
			if (!Chem.isEtherAnalog(m.getAtom(i))) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares two non-cyclic parts.
	 * If two chains compare equal, the chain with more substituents is considered bigger.
	 */
	static int compareNonCyclic(Part p1, int numNeighbours1, Part p2, int numNeighbours2) {
		// Chains compare their atoms first, then the one with more substituents wins.
		if (p1 instanceof Chain && p2 instanceof Chain) {
			Chain chain1 = (Chain)p1;
			Chain chain2 = (Chain)p2;
			MolAtom[] c1 = chain1.originalChain;
			MolAtom[] c2 = chain2.originalChain;
			int diff = Acyclic.compareChains(c1, c2);
			if (diff != 0) {
				return diff;
			}
			diff = chain2.modifiers.getNumberOfSubstituents() - chain1.modifiers.getNumberOfSubstituents();
			if (diff != 0) {
				return diff;
			}
			diff = Acyclic.compare(chain1, chain2);
			if (diff != 0) {
				return diff;
			}
		}
		// Fallback: more substituents plus neighbours wins; a part that is not a SimplePart counts
		// -1 substituents.
		int numSubstituents1 = p1 instanceof SimplePart ? ((SimplePart)p1).modifiers.getNumberOfSubstituents() : -1;
		int numSubstituents2 = p2 instanceof SimplePart ? ((SimplePart)p2).modifiers.getNumberOfSubstituents() : -1;
		return numSubstituents2 + numNeighbours2 - numSubstituents1 - numNeighbours1;
	}

	/**
	 * Compares two cyclic parts.
	 */
	static int compareCyclic(Part p1, Part p2) {
		int numSubstituents1 = p1 instanceof SimplePart ? ((SimplePart)p1).modifiers.getNumberOfSubstituents() : -1;
		int numSubstituents2 = p2 instanceof SimplePart ? ((SimplePart)p2).modifiers.getNumberOfSubstituents() : -1;
		return compareCyclic(p1, numSubstituents1, p2, numSubstituents2);
	}

	/**
	 * The counts come from the caller: modifier substituents from the public overload, neighbour
	 * counts from compare.
	 */
	private static int compareCyclic(Part p1, int numSubstituents1, Part p2, int numSubstituents2) {
		Molecule m1 = p1.originalMolecule;
		Molecule m2 = p2.originalMolecule;
		int diff = compareCyclic1(m1, m2, false);
		if (diff != 0) {
			return diff;
		}
		// compare parent seniority
		diff = p1.parentSeniority() - p2.parentSeniority();
		if (diff != 0) {
			return diff;
		}
		diff = p1.compareSeniority(p2);
		if (diff != 0) {
			return diff;
		}
		diff = compareCyclic2(m1, m2);
		if (diff != 0) {
			return diff;
		}
		diff = numSubstituents2 - numSubstituents1;
		if (diff != 0) {
			return diff;
		}
		return 0;
	}

	static int compareCyclic1(Molecule m1, Molecule m2, boolean fused) {
		int[] heteros1 = heteros(m1);
		int[] heteros2 = heteros(m2);
		int diff = heteroCriteria1(heteros1,heteros2);
		if (diff != 0) {
			return diff;
		}
		// more rings
		diff = m2.getSSSR().length - m1.getSSSR().length;
		if (diff != 0) {
			return diff;
		}
		// more atoms
		diff = m2.getAtomCount() - m1.getAtomCount();
		if (diff != 0) {
			return diff;
		}
		if (fused) {
			// number of different heteroatom kinds
			diff = Util.countNonZeroElements(heteros2) - Util.countNonZeroElements(heteros1);
			if (diff != 0) {
				return diff;
			}
			// Setting both totals to -1 leaves only the per-kind counts to decide; the arrays are
			// local to this call.
			heteros1[0] = -1;
			heteros2[0] = -1;
			diff = Util.pointToPointComparison(heteros2, heteros1);
		} else {
			// compare heteroatom counts kind by kind
			diff = heteroCriteria2(heteros1, heteros2);
		}
		if (diff != 0) {
			return diff;
		}
		return 0;
	}

	static int compareCyclic2(Molecule m1, Molecule m2) {
		int diff = bondCount(m2) - bondCount(m1);
		if (diff != 0) {
			return diff;
	    }
		return 0;
	}

	static int heteroCriteria1(int[] heteros1, int[] heteros2) {
		// only one of them has heteroatoms of the kind counted at index 9
		int diff = heteros2[9] - heteros1[9];
		if (diff != 0) {
			if (heteros1[9] == 0 || heteros2[9] == 0) {
				return diff;
			}
		}
		// the most senior heteroatom kind present decides
		for (int i = 1; i < 23; ++i) {
			if (heteros1[i] != 0) {
				return heteros2[i] == 0 ? -1 : 0;
			} else if (heteros2[i] != 0) {
				return 1;
			}
		}
		return 0;
	}

	static int heteroCriteria2(int[] heteros1, int[] heteros2) {
		// compare heteroatom counts kind by kind
		int diff = Util.pointToPointComparison(heteros2, heteros1);
		return diff;
	}

	/**
	 * Index 0 counts all non-carbon atoms; for example, seniority 14 is counted at index 9.
	 */
	static int[] heteros(Molecule m) {
		int[] res = new int[23];
		for (int i = m.getAtomCount(); --i >= 0; ) {
			int atno = m.getAtom(i).getAtno();
			if (atno == 6) {
				continue;
			}
			// total number of heteroatoms
			res[0]++;
			int seniority = Chem.seniority(atno);
			if (seniority >= 0) {
				res[23-seniority]++;
			}
		}
		return res;
	}

	/**
	 * One type-2 bond weighs as much as four of type 3 or 4; other types add nothing.
	 */
	static int bondCount(Molecule m) {
		int res = 0;
		for (int i = m.getBondCount(); --i >= 0; ) {
			switch (m.getBond(i).getType()) {
			case 2:
				res += 0x80000;
				break;
			case 3:
				res += 0x20000;
				break;
			case 4:
				res += 0x20000;
				break;
			}
		}
		return res;
	}
}
