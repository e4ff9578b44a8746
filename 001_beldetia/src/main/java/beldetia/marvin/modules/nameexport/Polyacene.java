/*
 * Recognizes a row of at least four linearly fused six-membered rings as an acene, or as an aphene
 * when the row bends once near its middle, and names it from the ring count. create checks the
 * ring system and stores the ring order that recognize later uses for numbering.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

public class Polyacene extends SpecialFusedRingSystem {

	int[] ringOrder;
	boolean polyaphene;
	
	static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
		int[][] rings = rs.getRings();
		int nrings = rings.length;
		if (nrings < 4) {
			return null;
		}
		for (int i = nrings; --i >= 0; ) {
			if (rings[i].length != 6) {
				return null;
			}
		}
		int[] ringOrder = rs.getLinearFusedRings();
		if (ringOrder == null) {
			return null;
		}
		boolean polyaphene = false;
		for (int i = nrings; --i >= 2; ) {
			if (!rs.straight(ringOrder[i - 2], ringOrder[i - 1], ringOrder[i])) {
				// A bend is allowed once, at the middle triple: with five rings only i 3 passes,
				// with four rings i 2 or 3.
				if (!polyaphene && (i == 1 + nrings/2 || i == 1 + (nrings - 1)/2)) {
					polyaphene = true;
				} else {
					return null;
				}
			}
		}
		return new Polyacene(m, atomIndexMap, rs, ringOrder, polyaphene);
	}
	
	private Polyacene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, boolean polyaphene) {
		super(m, atomIndexMap, rs);
		this.ringOrder = ringOrder;
		this.polyaphene = polyaphene;
	}
	
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		res.append(Chem.greek(originalMolecule.getSSSR().length));
		Util.appendRemovingVowel(polyaphene ? "aphene" : "acene", res);
		return res.toString();
	}

	int[][][] recognize() {
		int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
		int[][][] res = new int[4][][];
		for (int i = numberings.length; --i >= 0; ) {
			// Slot 0 of each entry stays null.
			res[i] = new int[][] {null, numberings[i]};
		}
		return res;
	}
}
