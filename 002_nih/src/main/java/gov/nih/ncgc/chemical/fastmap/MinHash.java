/*
 * Builds NUMAXIS groups of NUMHASH random permutations of the bit positions 0..length-1, then
 * hashes a bit array by taking, for each permutation, the rank of the first set bit met in
 * permutation order. fullHash and fullHashS fold the ranks of one group into one value per axis.
 * The permutations are fixed at construction and seeded from Math.random, so two instances
 * generally hash the same input differently.
 */
package gov.nih.ncgc.chemical.fastmap;

import java.util.ArrayList;

/**
 * Build and operate on minhash functions.
 */
public class MinHash {

	private int NUMHASH;
	private int NUMAXIS;
	private boolean MINMAX;
	private int[][][] hashOrders;
	private final int LOG2LENGTH;

	public MinHash(int NUMHASH, int NUMAXIS, int length, boolean minmax) {
		this.NUMHASH = NUMHASH;
		this.NUMAXIS = NUMAXIS;
		this.MINMAX = minmax;
		// Half the bit count of length, e.g. length 1024 needs 11 bits, giving 5; fullHash shifts
		// the i-th rank by this many bits times i.
		this.LOG2LENGTH = MinHash.log2(length) / 2;

		hashOrders = new int[NUMAXIS][NUMHASH][length];

		// Create Hash Functions
		for (int j = 0; j < NUMAXIS; j++) {
			for (int i = 0; i < NUMHASH; i++) {
				hashOrders[j][i] = generateOrder(
						(int) (Math.random() * Integer.MAX_VALUE), length);
			}
		}
	}

	/**
	 * generateOrder assumes that bitstring length is less than MAX_INT
	 */
	static int[] generateOrder(int seed, int length) {
		ArrayList orderedList = new ArrayList();

		int calcIndex = 0;
		int i = 0;
		int[] un_ordered = new int[length];

		for (i = 0; i < length; i++) {
			orderedList.add(i);
		}

		try {

			for (i = 0; i < length; i++) {

				// Picks from the shrinking list of unused positions, so each position appears
				// once; e.g. seed 7, length 4 picks 7%4=3, then 8%3=2, 9%2=1, 10%1=0, giving order
				// 3,2,1,0.
				calcIndex = Math.abs(seed + i) % orderedList.size();

				un_ordered[i] = (Integer) orderedList.get(calcIndex);
				orderedList.remove(calcIndex);

			}
		} catch (Exception e) {
			System.out.println(i + "," + calcIndex);
		}

		return un_ordered;
	}

	private static String maxChar(String a, String b) {
		if (a.length() < 1)
			return b;
		if (b.length() < 1)
			return a;
		if (a.charAt(0) > b.charAt(0)) {
			return a;
		} else {
			return b;
		}
	}

	private static char maxChar(char a, char b) {
		if (a > b)
			return a;
		return b;
	}

	/**
	 * Same rank as minhash, returned as the char whose code is that rank.
	 */
	private char minhashS(int[] bitstring, int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (nBitSet(bitstring, order[i])) {
				return Character.toChars(i)[0];
			}
		}
		return Character.toChars(order.length)[0];
	}

	public String[] fullHashS(int[] bitstring) {
		String[] out = new String[NUMAXIS];

		for (int j = 0; j < NUMAXIS; j++) {
			out[j] = "";

			if (MINMAX) {
				for (int i = 0; i < NUMHASH; i++) {
					out[j] += maxChar(
							out[j],
							String.valueOf(minhashS(bitstring,
									hashOrders[j][i])));
				}
			} else {
				for (int i = 0; i < NUMHASH; i++) {
					out[j] += minhashS(bitstring, hashOrders[j][i]);
				}
			}
		}

		return out;
	}

	/**
	 * Rank of the first set bit in this permutation, or order.length when none of the listed bits
	 * is set.
	 */
	private int minhash(int[] bitstring, int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (nBitSet(bitstring, order[i])) {
				return i;
			}
		}
		return order.length;
	}

	public int[] fullHash(int[] bitstring) {
		int[] out = new int[NUMAXIS];

		for (int j = 0; j < NUMAXIS; j++) {
			out[j] = 0;

			// MINMAX keeps the largest rank over the NUMHASH permutations; otherwise each rank is
			// ORed in at its own shifted offset.
			if (MINMAX) {
				for (int i = 0; i < NUMHASH; i++) {
					out[j] = java.lang.Math.max(out[j],
							minhash(bitstring, hashOrders[j][i]));
				}
			} else {
				for (int i = 0; i < NUMHASH; i++) {
					out[j] = out[j] | (minhash(bitstring, hashOrders[j][i]) << LOG2LENGTH
							* i);
				}
			}
		}

		return out;
	}

	private static int log2(int n) {
		int i = 0;

		while (n > 0) {
			n = n >> 1;
			i++;
		}

		return i;
	}

	static boolean nBitSet(int bitstring, int nbit) {
		if ((bitstring & (1 << nbit)) == (1 << nbit)) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests whether bit nbit is set in the bit array; bits past the end count as unset.
	 */
	static boolean nBitSet(int[] bitstring, int nbit) {
		if (nbit >= (bitstring.length * 32)) {
			return false;
		}

		// Word index and bit within it; e.g. nbit 37 reads bit 5 of word 1.
		int i = nbit / 32;
		int j = nbit - (i * 32);

		if ((bitstring[i] & (1 << j)) == (1 << j)) {
			return true;
		} else {
			return false;
		}
	}
}
