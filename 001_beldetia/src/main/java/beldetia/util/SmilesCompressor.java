package beldetia.util;

import java.io.ByteArrayOutputStream;

/**
 * Shortens SMILES strings for the structure cache. Frequent SMILES fragments are replaced by
 * single bytes with the high bit set (SMILES text is ASCII); a byte with the high bit set in
 * the input is kept after the escape byte 0xFF. Decompression gives the input back exactly.
 */
public class SmilesCompressor {

    /** Fragments, longer ones first so that the longest one matches. */
    private static final String[] TOKENS = {
        "c1ccccc1", "c1ccc(cc1)", "c2ccccc2", "c1ccc", "c2ccc", "cccc", "C(=O)O", "C(=O)N",
        "C(=O)", "C(C)C", "C(F)(F)F", "CCCC", "[nH]", "[C@@H]", "[C@H]", "[C@@]", "[C@]",
        "[O-]", "[N+]", "(=O)", "OCC", "OC", "CC", "cc", "C(", "c(", "N(", "O)", "C)", "c1",
        "c2", "c3", "C1", "C2", "C3", "N1", "N2", "n1", "n2", "Cl", "Br", "=O", "=C", "=N",
        "(C)", "(O)", "(N)", "(F)", "(Cl)", "NC", "CN", "CO", "C=", "))", "((", "1)", "2)",
        "c1c", "c2c", "cn", "nc", "cs", "sc", "co", "oc", "[H]", "@@", "S(=O)(=O)", "[Si]",
    };

    private static final int ESCAPE = 0xff;

    /**
     * Compresses SMILES bytes.
     * @param in the SMILES text
     * @return the compressed bytes
     */
    public byte[] compress(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        int i = 0;
        while (i < in.length) {
            int best = -1;
            int bestLen = 1;
            for (int t = 0; t < TOKENS.length; t++) {
                String tok = TOKENS[t];
                int n = tok.length();
                if (n > bestLen && i + n <= in.length && matches(in, i, tok)) {
                    best = t;
                    bestLen = n;
                }
            }
            if (best >= 0) {
                out.write(0x80 + best);
                i += bestLen;
            } else {
                int b = in[i] & 0xff;
                if (b >= 0x80) {
                    out.write(ESCAPE);
                }
                out.write(b);
                i++;
            }
        }
        return out.toByteArray();
    }

    /**
     * Restores compressed bytes.
     * @param in the compressed bytes
     * @return the SMILES text
     */
    public byte[] decompress(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xff;
            if (b == ESCAPE && i + 1 < in.length) {
                out.write(in[++i] & 0xff);
            } else if (b >= 0x80 && b - 0x80 < TOKENS.length) {
                String tok = TOKENS[b - 0x80];
                for (int k = 0; k < tok.length(); k++) {
                    out.write(tok.charAt(k));
                }
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    private static boolean matches(byte[] in, int i, String tok) {
        for (int k = 0; k < tok.length(); k++) {
            if (in[i + k] != tok.charAt(k)) {
                return false;
            }
        }
        return true;
    }
}
