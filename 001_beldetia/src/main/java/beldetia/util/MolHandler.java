package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Holds one molecule for the database and search code: parses it from any format, writes it
 * in another, and computes its formula, weight and path fingerprint.
 */
public class MolHandler {

    private Molecule mol;
    private boolean queryMode;

    /**
     * A handler without molecule.
     */
    public MolHandler() {
    }

    /**
     * Parses a structure in any format.
     * @param s the structure text
     * @throws MolFormatException if it cannot be parsed
     */
    public MolHandler(String s) throws MolFormatException {
        setMolecule(s);
    }

    /**
     * Parses a structure, SMILES as SMARTS in query mode.
     * @param s the structure text
     * @param queryMode true to read SMILES as SMARTS
     * @throws MolFormatException if it cannot be parsed
     */
    public MolHandler(String s, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(s);
    }

    /**
     * Parses a structure in any format (compressed MDL too).
     * @param b the bytes
     * @throws MolFormatException if it cannot be parsed
     */
    public MolHandler(byte[] b) throws MolFormatException {
        mol = parse(b);
    }

    /**
     * Holds a molecule.
     * @param m the molecule
     */
    public MolHandler(Molecule m) {
        mol = m;
    }

    /**
     * Parses and holds a structure.
     * @param s the structure text
     * @throws MolFormatException if it cannot be parsed
     */
    public void setMolecule(String s) throws MolFormatException {
        try {
            mol = parse(s.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }

    private Molecule parse(byte[] b) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(b));
            mi.setQueryMode(queryMode);
            Molecule m = mi.read();
            mi.close();
            if (m == null) {
                throw new MolFormatException("No structure in the input");
            }
            return m;
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }

    /**
     * The molecule held.
     * @return the molecule
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * The molecule in a format.
     * @param fmt format with options
     * @return the text
     */
    public String toFormat(String fmt) {
        return mol.toFormat(fmt);
    }

    /**
     * Tells whether a format is a one-line Daylight-style format (SMILES, CXSMILES, SMARTS).
     * @param fmt format with options
     * @return true for the SMILES family
     */
    public static boolean isDaylightFormat(String fmt) {
        if (fmt == null) {
            return false;
        }
        String f = fmt.trim().toLowerCase(Locale.ENGLISH);
        int c = f.indexOf(':');
        if (c >= 0) {
            f = f.substring(0, c);
        }
        return f.equals("smiles") || f.equals("cxsmiles") || f.equals("smarts") || f.equals("cxsmarts")
            || f.equals("smi") || f.equals("sma");
    }

    /**
     * The molecular formula in Hill order.
     * @return the formula
     */
    public String calcMolFormula() {
        return mol.getFormula();
    }

    /**
     * The molecular weight.
     * @return the weight
     */
    public double calcMolWeightInDouble() {
        return mol.getMass();
    }

    /**
     * Moves the atoms of a target so that the atoms hit by the query (held here) take the
     * query atoms' positions; the other target atoms keep their positions relative to the
     * best fitting rotation and translation of the hit atoms.
     * @param target the molecule to move
     * @param hit for each query atom the target atom index, negative if unmatched
     */
    public void align(Molecule target, int[] hit) {
        int n = 0;
        double[] cq = new double[3];
        double[] ct = new double[3];
        for (int i = 0; i < hit.length && i < mol.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                MolAtom q = mol.getAtom(i);
                MolAtom t = target.getAtom(hit[i]);
                cq[0] += q.getX();
                cq[1] += q.getY();
                ct[0] += t.getX();
                ct[1] += t.getY();
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        for (int k = 0; k < 2; k++) {
            cq[k] /= n;
            ct[k] /= n;
        }
        // best 2D rotation (least squares) of the hit atoms onto the query atoms
        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < hit.length && i < mol.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                MolAtom q = mol.getAtom(i);
                MolAtom t = target.getAtom(hit[i]);
                double tx = t.getX() - ct[0];
                double ty = t.getY() - ct[1];
                double qx = q.getX() - cq[0];
                double qy = q.getY() - cq[1];
                sxx += tx * qx + ty * qy;
                sxy += tx * qy - ty * qx;
            }
        }
        double ang = n > 1 ? Math.atan2(sxy, sxx) : 0;
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom t = target.getAtom(i);
            double x = t.getX() - ct[0];
            double y = t.getY() - ct[1];
            t.setXYZ(cq[0] + c * x - s * y, cq[1] + s * x + c * y, t.getZ());
        }
        for (int i = 0; i < hit.length && i < mol.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                MolAtom q = mol.getAtom(i);
                target.getAtom(hit[i]).setXYZ(q.getX(), q.getY(), target.getAtom(hit[i]).getZ());
            }
        }
    }

    /**
     * The target bonds that are not between two hit atoms.
     * @param query the query
     * @param target the target
     * @param hit for each query atom the target atom index, negative if unmatched
     * @return the bonds (MolBond objects)
     */
    public static ArrayList getNonHitBonds(Molecule query, Molecule target, int[] hit) {
        Set<MolBond> hitBonds = new HashSet<MolBond>();
        for (int i = 0; i < query.getBondCount(); i++) {
            MolBond b = query.getBond(i);
            int a1 = query.indexOf(b.getAtom1());
            int a2 = query.indexOf(b.getAtom2());
            if (a1 < hit.length && a2 < hit.length && hit[a1] >= 0 && hit[a2] >= 0) {
                MolBond tb = target.getAtom(hit[a1]).getEdgeTo(target.getAtom(hit[a2]));
                if (tb != null) {
                    hitBonds.add(tb);
                }
            }
        }
        ArrayList<MolBond> r = new ArrayList<MolBond>();
        for (int i = 0; i < target.getBondCount(); i++) {
            MolBond b = target.getBond(i);
            if (!hitBonds.contains(b)) {
                r.add(b);
            }
        }
        return r;
    }

    /**
     * A hashed path fingerprint of the aromatized molecule: every linear path of up to
     * <code>maxBonds</code> bonds sets <code>bitsPerPattern</code> bits.
     * @param ints fingerprint length in 32-bit words
     * @param bitsPerPattern bits set by one path
     * @param maxBonds longest path in bonds
     * @return the fingerprint, 4 bytes a word
     */
    public byte[] generateFingerprintInBytes(int ints, int bitsPerPattern, int maxBonds) {
        int[] w = generateFingerprintInInts(ints, bitsPerPattern, maxBonds);
        byte[] b = new byte[w.length * 4];
        for (int i = 0; i < w.length; i++) {
            b[4 * i] = (byte) (w[i] >>> 24);
            b[4 * i + 1] = (byte) (w[i] >>> 16);
            b[4 * i + 2] = (byte) (w[i] >>> 8);
            b[4 * i + 3] = (byte) w[i];
        }
        return b;
    }

    /**
     * The path fingerprint as 32-bit words.
     * @param ints fingerprint length in words
     * @param bitsPerPattern bits set by one path
     * @param maxBonds longest path in bonds
     * @return the words
     */
    public int[] generateFingerprintInInts(int ints, int bitsPerPattern, int maxBonds) {
        int[] fp = new int[ints];
        int nbits = ints * 32;
        if (nbits == 0) {
            return fp;
        }
        // aromatic form, so that Kekule and aromatic inputs of one structure agree
        Molecule m = mol.cloneMolecule();
        m.aromatize();
        boolean[] onPath = new boolean[m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            StringBuilder p = new StringBuilder();
            p.append(label(m.getAtom(i)));
            onPath[i] = true;
            paths(m, m.getAtom(i), p, 0, maxBonds, onPath, fp, nbits, bitsPerPattern);
            onPath[i] = false;
        }
        return fp;
    }

    private static void paths(Molecule m, MolAtom a, StringBuilder p, int depth, int max, boolean[] onPath,
            int[] fp, int nbits, int bits) {
        setBits(p.toString(), fp, nbits, bits);
        if (depth >= max) {
            return;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            MolAtom o = b.getOtherAtom(a);
            int j = m.indexOf(o);
            if (onPath[j]) {
                continue;
            }
            int len = p.length();
            p.append(b.getType()).append(label(o));
            onPath[j] = true;
            paths(m, o, p, depth + 1, max, onPath, fp, nbits, bits);
            onPath[j] = false;
            p.setLength(len);
        }
    }

    private static String label(MolAtom a) {
        return "[" + a.getAtno() + (a.getCharge() != 0 ? "," + a.getCharge() : "") + "]";
    }

    private static void setBits(String path, int[] fp, int nbits, int bits) {
        long h = 1125899906842597L;
        for (int i = 0; i < path.length(); i++) {
            h = 31 * h + path.charAt(i);
        }
        java.util.Random r = new java.util.Random(h);
        for (int k = 0; k < bits; k++) {
            int bit = r.nextInt(nbits);
            fp[bit >> 5] |= 1 << (bit & 31);
        }
    }
}
