/*
 * Recognizes two fused rings of equal size other than six, rejecting five-membered pairs with
 * heteroatoms, and names them from the ring size with the alene ending.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

public class Polyalene extends SpecialFusedRingSystem {

	int size;
	
	static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
		int[][] rings = rs.getRings();
		if (rings.length != 2) {
			return null;
		}
		if (rings[0].length != rings[1].length) {
			return null;
		}
		int len = rings[0].length;
		if (len == 6) {
			return null;
		}
		if (len == 5 && HeteroAnalyser.hasHeteroAtoms(m)) {
			return null;
		}
		return new Polyalene(m, atomIndexMap, rs, len);
	}
	
	private Polyalene(Molecule m, int[] atomIndexMap, RingSystem rs, int size) {
		super(m, atomIndexMap, rs);
		this.size = size;
	}
	
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		// Uses the ring size, not the ring count, for the numeral.
		res.append(Chem.greek(size));
		Util.appendRemovingVowel("alene", res);
		return res.toString();
	}

	int[][][] recognize() {
		// Numbers the two rings as a linear fused pair; slot 0 of each entry stays null.
		int[][] numberings = rs.linearFusedNumberings(new int[] {0, 1}, originalMolecule.getAtomCount());
		int[][][] res = new int[4][][];
		for (int i = numberings.length; --i >= 0; ) {
			res[i] = new int[][] {null, numberings[i]};
		}
		return res;
	}
}
