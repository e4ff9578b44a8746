package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Element;

/**
 * A bond reviser operating under the 'Recap Rules' regulation, requiring a
 * list of substructures, which should not be split ('notlist').
 */
public class Recap extends CutBondReviser {

	private int[][] atom2hitinds = null;
	private int[] atom2cutcount = null;
	private int[] atom2rootdfs = null;
	private int[] atom2dfs = null;
	private int[] dfs2atom = null;
	private int[][] ctab = null;
	private MolSearch searcher = new MolSearch();

	private Molecule[] notlist = null;
	private int maxcutcount = Integer.MAX_VALUE;
	private int minatomcount = 0;
	private boolean cutRingCHetero = true;

	private int acut = -1;
	private int[] join = null;

	/**
	 * Default constructor. Recap regulations should be set before using
	 * this revising object.
	 */
	public Recap() {
	}

	/**
	 * Constructor, where Recap regulations can be set.
	 * @param notlist the molecules, which will not be split
	 * @param maxcutcount the exclusive upper bound of the cuttings on each side
	 * 		of the cut bond
	 * @param minatomcount the minimal number of heavy atoms on both sides of the
	 * 		cut bond
	 * @param cutRingCHetero determines, whether ring carbon - non-carbon bonds
	 * 		should be cut or not
	 */
	public Recap(Molecule[] notlist, int maxcutcount, int minatomcount,
			    boolean cutRingCHetero) {
		this.notlist = notlist;
		this.maxcutcount = maxcutcount;
		this.minatomcount = minatomcount;
		this.cutRingCHetero = cutRingCHetero;
	}

	// XML configuration reader method
	protected void init(Element element, Standardizer standardizer, String dir) throws IOException {
		RecapConfig config = new RecapConfig(element, dir);
		notlist = config.getNotlist();
		if (standardizer != null) {
			for (int i = 0; i < notlist.length; ++i) {
				try {
					// Notlist structures are standardized the same way as targets so that matching
					// compares like forms. The error message numbers molecules from 1.
					standardizer.standardize(notlist[i]);				
				} catch (SearchException e) {
					throw new IOException("Standardization failed for molecule " + (i + 1) +  
						" in the notlist section: " + e.getMessage());
				}
			}
		}
		maxcutcount = config.getMaxCutCount();
		minatomcount = config.getMinAtomCount();
		// Config defaults to false here, unlike this class's own default of true; the config value
		// always overrides it.
		cutRingCHetero = config.getCutRingCHetero();
	}

	/**
	 * Sets the molecules, which will not be split.
	 * @param notlist the molecules
	 */
	public void setNotlist(Molecule[] notlist) {
		this.notlist = notlist;
	}

	/**
	 * Sets the exclusive upper bound of the cuttings on each side
	 * of the cut bond.
	 * @param maxcutcount the maxcutcount to set
	 */
	public void setMaxCutCount(int maxcutcount) {
		this.maxcutcount = maxcutcount;
	}

	/**
	 * Sets the minimal number of heavy atoms on both sides of the
	 * cut bond.
	 * @param minatomcount the minatomcount to set
	 */
	public void setMinAtomCount(int minatomcount) {
		this.minatomcount = minatomcount;
	}

	/**
	 * Determines, whether ring carbon - non-carbon bonds
	 * should be cut or not.
	 * @param cutRingCHetero the cutRingCHetero to set
	 */
	public void setCutRingCHetero(boolean cutRingCHetero) {
		this.cutRingCHetero = cutRingCHetero;
	}

	/**
	 * Precondition: notlist must be set, because its length is read below. The per-atom arrays are
	 * reused between molecules, so old hit lists are emptied by resetting their first entry to the
	 * -1 terminator.
	 */
	protected void setMolecule(Molecule mol) throws SearchException {
		super.setMolecule(mol);
		ctab = mol.getCtab();
		int n = mol.getAtomCount();
		alloc(n);
		for (int a = 0; a < n; ++a) {
			if (atom2hitinds[a] != null) {
				atom2hitinds[a][0] = -1;
			}
		}

		int joinlen = 0;
		int hitind = 0;
		int[] hit = null;
		searcher.setTarget(mol);
		// Each atom gets a -1 terminated list of the notlist hits that cover it. Hit indices grow
		// monotonically across all queries, so every list is sorted ascending, which joinhitinds
		// relies on.
		for (int i = 0; i < notlist.length; ++i) {
			searcher.setQuery(notlist[i]);
			while ((hit = searcher.findNext()) != null) {
				// Hits whose unbonded query atom pairs fall on a ring bond in the target are
				// ignored.
				if (ringbondProtected(hit, notlist[i])) {
					continue;
				}
				for (int j = 0; j < hit.length; ++j) {
					int a = hit[j];
					if (atom2hitinds[a] == null) {
						atom2hitinds[a] = new int[4];
						atom2hitinds[a][0] = -1;
					}
					int len = atom2hitinds[a].length;
					int k = 0;
					while (atom2hitinds[a][k] != -1) {
						++k;
					}
					// The terminator would land at index len, so the list grows by 4 before
					// writing.
					if (k == len - 1) {
						int[] tmp = atom2hitinds[a];
						atom2hitinds[a] = new int[len + 4];
						System.arraycopy(tmp, 0, atom2hitinds[a], 0, len);
					}
					atom2hitinds[a][k] = hitind;
					atom2hitinds[a][k + 1] = -1;
					joinlen = Math.max(atom2hitinds[a].length, joinlen);
				}
				++hitind;
			}
		}

		// join must hold a copy of the longest hit list, terminator included.
		if (join == null || join.length < joinlen) {
			join = new int[joinlen];
		}

		Arrays.fill(atom2cutcount, 0);

		for (int a = 0; a < n; ++a) {
			atom2rootdfs[a] = classifier.getRootDFS(a);
		}

		for (int d = 0; d < n; ++d) {
			int a = classifier.getAtomIndex(d);
			dfs2atom[d] = a;
			atom2dfs[a] = d;
		}
	}

	/**
	 * Decides whether the given bond is cuttable according to the
	 * current Recap regulations.
	 */
	public boolean revise(int a1, int a2) {
		if (isH(a1) || isH(a2)) {
			return false;
		}
		if (!cutRingCHetero && ringCnonC(a1, a2)) {
			return false;
		}
		if (classifier.isRingBond(a1, a2)) {
			return false;
		}
		// From here on a1 precedes a2 in DFS order; cut, countersOK and the notlist checks assume
		// this.
		int dfs1 = atom2dfs[a1];
		int dfs2 = atom2dfs[a2];
		if (dfs1 > dfs2) {
			int tmp = dfs1;
			dfs1 = dfs2;
			dfs2 = tmp;
			tmp = a1;
			a1 = a2;
			a2 = tmp;
		}
		// Computes acut for this bond; set reads it, so set must follow revise for the same bond.
		cut(a1, a2);
		if (!countersOK(a1, a2)) {
			return false;
		}
		if (notlisthit1(a1, a2) || notlisthit2(a1, a2)) {
			return false;
		}
		return true;
	}

	private boolean isH(int a) {
		return (a < 0 || mol.getAtom(a).getAtno() == 1);
	}

	private boolean ringCnonC(int a1, int a2) {
		return (classifier.isRingAtom(a1) && mol.getAtom(a1).getAtno() == 6 &&
				mol.getAtom(a2).getAtno() != 6) ||
				(classifier.isRingAtom(a2) && mol.getAtom(a2).getAtno() == 6 &&
				mol.getAtom(a1).getAtno() != 6);
	}

	/**
	 * Walks from a1 to lower DFS neighbours in the same tree until a neighbour numbered after a2
	 * is found. If acut ends with a DFS index above dfs2, it is the first atom past a2's side;
	 * otherwise a2's side runs to the end of the tree.
	 */
	private void cut(int a1, int a2) {
		acut = a1;
		int dfs = atom2dfs[a1];
		int dfs2 = atom2dfs[a2];
		int dfsr = atom2rootdfs[a1];

		int state = 1;
		int dfsa;
		int d;
		while (state == 1) {
			state = 0;
			dfsa = dfs;
			int[] na = ctab[acut];
			for (int i = 0; i < na.length; ++i) {
				if (atom2rootdfs[na[i]] == dfsr) {
					d = atom2dfs[na[i]];
					if (d > dfs2) {
						if (state != 2 || d < dfs) {
							acut = na[i];
							dfs = d;
							state = 2;
						}
					} else {
						if (state != 2 && d < dfsa) {
							if (state != 1 || d > dfs) {
								acut = na[i];
								dfs = d;
								state = 1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the tree's contiguous DFS range into a1's side and a2's side [dfs2, acut).
	 * maxcutcount is exclusive: reaching it rejects the bond. Only non-hydrogen atoms count toward
	 * minatomcount.
	 */
	private boolean countersOK(int a1, int a2) {
		int dfsr = atom2rootdfs[a1];
		int dfs2 = atom2dfs[a2];
		int dfsa = atom2dfs[acut];

		int cutcount1 = 0;
		int cutcount2 = 0;
		int atomcount1 = 0;
		int atomcount2 = 0;
		int a0;
		int d = dfsr;
		while (d < ctab.length && atom2rootdfs[a0 = dfs2atom[d]] == dfsr) {
			if (d < dfs2 || (d >= dfsa && dfsa > dfs2)) {
				if (mol.getAtom(a0).getAtno() != 1) {
					++atomcount1;
				}
				cutcount1 += atom2cutcount[a0];
				if (cutcount1 >= maxcutcount) {
					return false;
				}
			} else {
				if (mol.getAtom(a0).getAtno() != 1) {
					++atomcount2;
				}
				cutcount2 += atom2cutcount[a0];
				if (cutcount2 >= maxcutcount) {
					return false;
				}
			}
			++d;
		}
		return atomcount1 >= minatomcount && atomcount2 >= minatomcount;
	}

	/**
	 * True when one notlist hit covers every atom on a1's side, found by intersecting their hit
	 * lists. An empty intersection stops the scan early.
	 */
	private boolean notlisthit1(int a1, int a2) {
		if (atom2hitinds[a1] == null || atom2hitinds[a1][0] == -1) {
			return false;
		}
		int dfsr = atom2rootdfs[a1];
		int r = dfs2atom[dfsr];
		if (atom2hitinds[r] == null || atom2hitinds[r][0] == -1) {
			return false;
		}
		System.arraycopy(atom2hitinds[r], 0, join, 0, atom2hitinds[r].length);

		int dfs2 = atom2dfs[a2];
		int dfs = atom2dfs[acut];

		int d = dfsr + 1;
		while (d < ctab.length && atom2rootdfs[dfs2atom[d]] == dfsr) {
			// With acut before a2, the rest of the tree is a2's side, so a1's side is fully
			// checked. Otherwise a2's side [dfs2, acut) is skipped.
			if (d == dfs2) {
				if (dfs < dfs2) {
					return true;
				}
				d = dfs;
			}
			joinhitinds(join, atom2hitinds[dfs2atom[d]]);
			if (join[0] == -1) {
				return false;
			}
			++d;
		}
		return true;
	}

	/**
	 * The same check for a2's side, which is the DFS range from dfs2 up to acut or to the end of
	 * the tree.
	 */
	private boolean notlisthit2(int a1, int a2) {
		if (atom2hitinds[a2] == null || atom2hitinds[a2][0] == -1) {
			return false;
		}
		System.arraycopy(atom2hitinds[a2], 0, join, 0, atom2hitinds[a2].length);

		int dfs2 = atom2dfs[a2];
		int dfs = atom2dfs[acut];
		int dfsr = atom2rootdfs[a1];

		int d = dfs2 + 1;
		while (d < ctab.length && atom2rootdfs[dfs2atom[d]] == dfsr) {
			if (d == dfs) {
				return true;
			}
			joinhitinds(join, atom2hitinds[dfs2atom[d]]);
			if (join[0] == -1) {
				return false;
			}
			++d;
		}
		return true;
	}

	// intersects the -1 terminated sorted hit index lists, result stored in h1
	private void joinhitinds(int[] h1, int[] h2) {
		int i1 = 0;
		int i2 = 0;
		int j = 0;
		// A null list means the atom is in no hit, so the intersection becomes empty.
		if (h2 != null) {
			while (h1[i1] != -1 && h2[i2] != -1) {
				if (h1[i1] == h2[i2]) {
					h1[j++] = h1[i1++];
				} else {
					if (h1[i1] < h2[i2]) {
						++i1;
					} else {
						++i2;
					}
				}
			}
		}
		h1[j] = -1;
	}

	/**
	 * Updates the internal state of the revising object to
	 * record, that the bond is cut.
	 */
	public void set(int a1, int a2) {
		int dfs1 = atom2dfs[a1];
		int dfs2 = atom2dfs[a2];
		int dfs = atom2dfs[acut];
		if (dfs1 > dfs2) {
			int tmp = dfs1;
			dfs1 = dfs2;
			dfs2 = tmp;
			tmp = a1;
			a1 = a2;
			a2 = tmp;
		}
		int dfsr = atom2rootdfs[a1];
		int m = ctab.length;
		int k = 0;
		for (int d = dfs2; d < ctab.length; ++d) {
			int a = dfs2atom[d];
			if (d == dfs || atom2rootdfs[a] != dfsr) {
				m = d;
				break;
			}
			++k;
		}
		if (dfs > dfs2) {
			m = ctab.length;
			int t = 0;
			for (int d = dfs; d < ctab.length; ++d) {
				int a = dfs2atom[d];
				if (atom2rootdfs[a] != dfsr) {
					m = d;
					break;
				}
				atom2dfs[a] -= k;
				++t;
			}
			for (int d = dfs2; d < dfs; ++d) {
				int a = dfs2atom[d];
				atom2dfs[a] += t;
			}
			// The DFS permutation changed, so the inverse map is rebuilt.
			for (int a = 0; a < ctab.length; ++a) {
				dfs2atom[atom2dfs[a]] = a;
			}
		}
		dfs2 = atom2dfs[a2];
		for (int d = m - k; d < m; ++d) {
			atom2rootdfs[dfs2atom[d]] = dfs2;
		}
		++atom2cutcount[a1];
		++atom2cutcount[a2];
		acut = -1;
	}

	/**
	 * Updates the internal state of the revising object to
	 * record, that the bond cutting decision has been released, but
	 * the two atoms will remain neighbors.
	 */
	public void clear(int a1, int a2) {
		int dfs1 = atom2dfs[a1];
		int dfs2 = atom2dfs[a2];
		if (dfs1 > dfs2) {
			int tmp = dfs1;
			dfs1 = dfs2;
			dfs2 = tmp;
			tmp = a1;
			a1 = a2;
			a2 = tmp;
		}
		int dfsr1 = atom2rootdfs[a1];
		int dfsr2 = atom2rootdfs[a2];
		int dfsdiff = dfs2 - dfs1 - 1;
		int k = 0;
		for (int d = dfs2; d < ctab.length; ++d) {
			int a = dfs2atom[d];
			if (atom2rootdfs[a] != dfsr2) {
				break;
			}
			atom2dfs[a] -= dfsdiff;
			atom2rootdfs[a] = dfsr1;
			++k;
		}
		for (int d = dfs1 + 1; d < dfs2; ++d) {
			int a = dfs2atom[d];
			atom2dfs[a] += k;
			if (atom2rootdfs[a] != dfsr1) {
				// Roots of other trees lying between the two atoms shift along with their atoms.
				atom2rootdfs[a] += k;
			}
		}
		for (int a = 0; a < ctab.length; ++a) {
			dfs2atom[atom2dfs[a]] = a;
		}
		--atom2cutcount[a1];
		--atom2cutcount[a2];
	}

	private boolean ringbondProtected(int[] hit, Molecule frag) {
		int[][] btab = frag.getBtab();
		for (int i = 0; i < hit.length; ++i) {
			for (int j = i + 1; j < hit.length; ++j) {
				// A -1 entry means query atoms i and j are not bonded in the fragment.
				if (btab[i][j] == -1 && classifier.isRingBond(hit[i], hit[j])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Capacity doubles from the current size, so reallocation is rare. New arrays discard all
	 * state, and atom2hitinds entries become null.
	 */
	private void alloc(int capacity) {
		int n = dfs2atom != null ? dfs2atom.length : 1;
		while (n < capacity) {
			n <<= 1;
		}
		if (dfs2atom == null || n > dfs2atom.length) {			
			atom2hitinds = new int[n][];
			atom2cutcount = new int[n];
			atom2rootdfs = new int[n];
			atom2dfs = new int[n];
			dfs2atom = new int[n];
		}
	}
}
