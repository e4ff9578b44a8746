package beldetia.sss.screen;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The fingerprint that the database stores for a structure: a hashed path fingerprint of
 * <code>pathInts</code> 32-bit words followed by <code>keyInts</code> words of structural keys
 * (bit i set when the i-th key structure is a substructure).
 * <p>
 * Two variants are made: without and with ring information in the path codes. The ring variant
 * can only be used when the ring membership of every bond is settled; it is not for query
 * structures, nor for structures with query atoms or bonds (see {@link #isRingInfoIncomplete()}).
 */
public class CombinedFingerprint {

    private final int keyInts;
    private final int pathInts;
    private final int pathLength;
    private final int bitsPerPattern;
    private final Molecule[] keys;
    private boolean ringInfoIncomplete;

    /**
     * @param keyInts the number of words of structural keys
     * @param keyConfig the structural keys (see {@link StrucFPConfig#getConfig()}), or null
     * @param standardizer standardizes the key structures as the table's structures are, or null
     * @param pathInts the number of words of the path fingerprint
     * @param pathLength the longest path, in bonds
     * @param bitsPerPattern the bits set by each path
     * @param reactionTable whether the structures are reactions (a reaction is fingerprinted
     *        through the atom graph of all its components, as a molecule is)
     * @throws IOException if a key cannot be read
     */
    public CombinedFingerprint(int keyInts, String keyConfig, Standardizer standardizer,
            int pathInts, int pathLength, int bitsPerPattern, boolean reactionTable)
            throws IOException {
        this.keyInts = keyInts;
        this.pathInts = pathInts;
        this.pathLength = pathLength;
        this.bitsPerPattern = bitsPerPattern;
        ArrayList list = new ArrayList();
        if (keyConfig != null) {
            String[] lines = keyConfig.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String s = lines[i].trim();
                if (s.length() == 0) {
                    continue;
                }
                Molecule m = StrucFPConfig.parse(s, true);
                if (standardizer != null) {
                    try {
                        standardizer.standardize(m);
                    } catch (SearchException e) {
                        throw new IOException("Cannot standardize key " + s + ": " + e.getMessage());
                    }
                }
                list.add(m);
            }
        }
        if (list.size() > keyInts * 32) {
            throw new IOException(list.size() + " structural keys do not fit in " + keyInts
                    + " columns.");
        }
        keys = (Molecule[]) list.toArray(new Molecule[list.size()]);
    }

    /**
     * Computes both variants of the fingerprint.
     *
     * @param mol the structure
     * @param atoms the atom indices to fingerprint, or null for all
     * @param query whether the structure is a search query (its chain bonds may be ring bonds
     *        of a target, so its ring information is incomplete)
     * @param aromatize whether an aromatized copy is fingerprinted
     * @return row 0 without, row 1 with ring information
     */
    public int[][] getCombinedFingerprints(Molecule mol, int[] atoms, boolean query,
            boolean aromatize) {
        if (aromatize) {
            mol = (Molecule) mol.clone();
            mol.aromatize();
        }
        ScreenMol.Graph g = new ScreenMol.Graph(mol, atoms);
        ringInfoIncomplete = query || hasQueryFeatures(g);
        int[][] fp = new int[2][pathInts + keyInts];
        for (int r = 0; r < 2; r++) {
            byte[] b = ScreenMol.fingerprint(g, pathInts * 4, pathLength, bitsPerPattern,
                    2, r == 1);
            for (int i = 0; i < b.length; i++) {
                fp[r][i >> 2] |= (b[i] & 0xff) << (8 * (i & 3));
            }
        }
        if (keys.length > 0) {
            MolSearch ms = new MolSearch();
            ms.setTarget(mol);
            for (int i = 0; i < keys.length; i++) {
                ms.setQuery(keys[i]);
                boolean hit;
                try {
                    hit = ms.isMatching();
                } catch (SearchException e) {
                    hit = false;
                }
                if (hit) {
                    fp[0][pathInts + (i >> 5)] |= 1 << (i & 31);
                    fp[1][pathInts + (i >> 5)] |= 1 << (i & 31);
                }
            }
        }
        return fp;
    }

    /**
     * Whether the last structure fingerprinted has bonds of unsettled ring membership (a query,
     * or query atoms and bonds), so that only row 0 may be used for it.
     */
    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }

    private static boolean hasQueryFeatures(ScreenMol.Graph g) {
        for (int v = 0; v < g.n; v++) {
            int z = g.atoms[v].getAtno();
            if (z == 110 || z == 112 || z == 113 || z == 115 || z == 238) {
                return true;
            }
            for (int f : g.bflags[v]) {
                int t = f & 7;
                if (t == 0 || t > 4) {
                    return true;
                }
            }
        }
        return false;
    }
}
