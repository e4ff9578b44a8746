/*
 * Recognizes a central ring fused to every other ring, all of those six-membered, with twice as
 * many center atoms as fusions, and names it from the fusion count with the phenylene ending.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

public class Polyphenylene extends SpecialFusedRingSystem {
	
	int size;
	int center;
	
	static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
		int[][] rings = rs.getRings();
		if (rings.length < 3) {
			return null;
		}
		int center = 0;
		int[] centerRing = rings[center];
		int[][] fusions = rs.getFusions(center);
		// If ring 0 has a single fusion it is an outer ring, so the ring in fusions[0][0] becomes
		// the center candidate.
		if (fusions.length == 1) {
			center = fusions[0][0];
			centerRing = rings[center];
			fusions = rs.getFusions(center);
		}
		if (fusions.length != rings.length - 1) {
			return null;
		}
		// Example: four fusions need an eight-membered center.
		if (fusions.length * 2 != centerRing.length) {
			return null;
		}
		for (int r = rings.length; --r >= 0; ) {
			if (r != center) {
				if (rings[r].length != 6) {
					return null;
				}
			}
		}
		return new Polyphenylene(m, atomIndexMap, rs, fusions.length, center);
	}
	
	private Polyphenylene(Molecule m, int[] atomIndexMap, RingSystem rs, int size, int center) {
		super(m, atomIndexMap, rs);
		this.size = size;
		this.center = center;
	}
	
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		res.append(Chem.multiplier(size));
		Util.appendRemovingVowel("phenylene", res);
		return res.toString();
	}

	int[][][] recognize() {
		int[][][] res = new int[size * 2][2][originalMolecule.getAtomCount()];
		int n = 0;
		// Gives two numberings per outer ring, one each way, for size * 2 in all.
		for (int i = size + 1; --i >= 0; ) {
			if (i == center) {
				continue;
			}
			rs.fusedNumberingFromNextFusionNeighbourAtom(i, 0, 1, res[n++][1]);
			rs.fusedNumberingFromNextFusionNeighbourAtom(i, -1, -1, res[n++][1]);
		}
		return res;
	}
}
