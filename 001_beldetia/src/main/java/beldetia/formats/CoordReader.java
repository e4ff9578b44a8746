/*
 * Builds 3D molecules from XYZ and PDB text by reading coordinates line by line, and from mol2 by
 * passing the text to CDK through CdkBridge. The XYZ and PDB readers then call connect, which adds
 * a single bond between any unbonded pair of atoms closer than their covalent radii allow; PDB
 * CONECT bonds are added before that, so distance bonds only fill gaps. Error messages count lines
 * from the given first line number.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the 3D formats XYZ and PDB. Bonds missing from the file are found from the covalent
 * radii.
 */
class CoordReader {

    private CoordReader() {
    }

    /**
     * Reads one XYZ frame: atom count, comment, then "symbol x y z" lines.
     * @param t the record
     * @param line first line number
     * @return the molecule
     * @throws MolFormatException on error
     */
    static Molecule readXyz(String t, int line) throws MolFormatException {
        String[] l = t.split("\r\n|\n|\r");
        int n = Integer.parseInt(l[0].trim());
        Molecule m = new Molecule();
        if (l.length > 1 && l[1].trim().length() > 0) {
            m.setName(l[1].trim());
        }
        for (int i = 0; i < n; i++) {
            String[] f = l[i + 2].trim().split("\\s+");
            if (f.length < 4) {
                throw new MolFormatException("Error in line " + (line + i + 3) + ": symbol and coordinates expected");
            }
            // An unknown symbol gives 0, so a bare atomic number such as 6 is accepted in its
            // place.
            int z = MolAtom.numOf(f[0]);
            if (z == 0) {
                try {
                    z = Integer.parseInt(f[0]);
                } catch (NumberFormatException ex) {
                    throw new MolFormatException("Error in line " + (line + i + 3) + ": unknown element " + f[0]);
                }
            }
            try {
                m.add(new MolAtom(z, Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])));
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Error in line " + (line + i + 3) + ": coordinate expected");
            }
        }
        connect(m);
        m.setDim(3);
        return m;
    }

    /**
     * Reads a PDB entry: ATOM and HETATM records, CONECT bonds; other bonds from distances.
     * @param t the record
     * @param line first line number
     * @return the molecule
     * @throws MolFormatException on error
     */
    static Molecule readPdb(String t, int line) throws MolFormatException {
        String[] ls = t.split("\r\n|\n|\r");
        Molecule m = new Molecule();
        Map<Integer, MolAtom> serial = new HashMap<Integer, MolAtom>();
        List<int[]> conect = new ArrayList<int[]>();
        for (int i = 0; i < ls.length; i++) {
            String l = ls[i];
            if (l.startsWith("HEADER") && l.length() > 10) {
                m.setName(l.substring(10).trim());
            }
            if (l.startsWith("ATOM") || l.startsWith("HETATM")) {
                if (l.length() < 54) {
                    throw new MolFormatException("Error in line " + (line + i + 1) + ": ATOM record too short");
                }
                // The element comes from columns 77-78; if they are blank or absent it is taken
                // from the atom name in columns 13-16 with its digits removed.
                String el = l.length() >= 78 ? l.substring(76, 78).trim() : "";
                if (el.length() == 0) {
                    el = l.substring(12, 16).trim().replaceAll("[0-9]", "");
                    // A name whose first two letters are not an element keeps only its first
                    // letter, and in ATOM records any two letters are cut to one, so CA there is
                    // carbon while a HETATM CA stays calcium.
                    el = el.length() > 1 && MolAtom.numOf(el.substring(0, 2)) == 0 ? el.substring(0, 1) : el;
                    if (el.length() > 1 && !l.startsWith("HETATM")) {
                        el = el.substring(0, 1);
                    }
                }
                int z = MolAtom.numOf(el);
                if (z == 0) {
                    z = MolAtom.numOf(el.substring(0, 1));
                }
                try {
                    // Coordinates are read from the fixed columns 31-38, 39-46 and 47-54.
                    MolAtom a = new MolAtom(z, Double.parseDouble(l.substring(30, 38).trim()),
                        Double.parseDouble(l.substring(38, 46).trim()), Double.parseDouble(l.substring(46, 54).trim()));
                    if (l.length() >= 80) {
                        // The charge in columns 79-80 is a digit followed by a sign: 2- gives -2,
                        // 1+ gives 1.
                        String c = l.substring(78, 80).trim();
                        if (c.length() == 2) {
                            int q = c.charAt(0) - '0';
                            a.setCharge(c.charAt(1) == '-' ? -q : q);
                        }
                    }
                    m.add(a);
                    // Atoms are indexed by their serial in columns 7-11 so CONECT records can
                    // refer to them; any parse or index failure in the record is reported as a bad
                    // ATOM record.
                    serial.put(Integer.parseInt(l.substring(6, 11).trim()), a);
                } catch (RuntimeException ex) {
                    throw new MolFormatException("Error in line " + (line + i + 1) + ": bad ATOM record");
                }
            } else if (l.startsWith("CONECT")) {
                try {
                    int a = Integer.parseInt(l.substring(6, 11).trim());
                    // After the atom serial, up to four bonded serials follow in five-column
                    // fields between columns 12 and 31; blank fields are skipped.
                    for (int k = 11; k + 5 <= l.length() && k < 31; k += 5) {
                        String f = l.substring(k, k + 5).trim();
                        if (f.length() > 0) {
                            conect.add(new int[] {a, Integer.parseInt(f)});
                        }
                    }
                } catch (RuntimeException ex) {
                    throw new MolFormatException("Error in line " + (line + i + 1) + ": bad CONECT record");
                }
            }
        }
        // CONECT bonds are added once all atoms are read; unknown serials, self references and
        // pairs already bonded, such as one bond listed from both ends, are skipped.
        for (int[] c : conect) {
            MolAtom a = serial.get(c[0]);
            MolAtom b = serial.get(c[1]);
            if (a != null && b != null && a != b && !a.isBoundTo(b)) {
                m.add(new MolBond(a, b, 1));
            }
        }
        connect(m);
        m.setDim(3);
        return m;
    }

    /**
     * Reads a SYBYL mol2 record, handed on to CDK.
     * @param t the record
     * @param line first line number
     * @return the molecule
     * @throws MolFormatException on error
     */
    static Molecule readMol2(String t, int line) throws MolFormatException {
        // The reader is closed when the try block ends; an empty or missing result counts as an
        // error.
        try (org.openscience.cdk.io.Mol2Reader r = new org.openscience.cdk.io.Mol2Reader(new java.io.StringReader(t))) {
            org.openscience.cdk.interfaces.IAtomContainer ac = r.read(CdkBridge.BUILDER.newAtomContainer());
            if (ac == null || ac.getAtomCount() == 0) {
                throw new MolFormatException("Error in line " + (line + 1) + ": no atoms in mol2 record");
            }
            // Layout is requested but only runs when the atoms lack coordinates.
            Molecule m = CdkBridge.fromCdk(ac, true);
            if (ac.getTitle() != null) {
                m.setName(ac.getTitle());
            }
            return m;
        } catch (org.openscience.cdk.exception.CDKException | java.io.IOException ex) {
            throw new MolFormatException("Error in line " + (line + 1) + ": " + ex.getMessage());
        }
    }

    /** Adds single bonds between atoms closer than the sum of their covalent radii + 0.45. */
    static void connect(Molecule m) {
        int n = m.getAtomCount();
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            // An atom with no positive radius uses 0.77.
            r[i] = beldetia.struc.PeriodicSystem.getCovalentRadius(m.getAtom(i).getAtno());
            if (r[i] <= 0) {
                r[i] = 0.77;
            }
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                MolAtom b = m.getAtom(j);
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                double dz = a.getZ() - b.getZ();
                // Two atoms bond when their distance is above 0.4 and below the radius sum plus
                // 0.45: two atoms of radius 0.77 have a limit of 1.99, so they bond at 1.5 but not
                // at 2.0.
                double lim = r[i] + r[j] + 0.45;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Squared distances are compared to avoid a square root; each pair is tested once
                // and pairs already bonded are left alone, so the work grows with the square of
                // the atom count.
                if (d2 > 0.16 && d2 < lim * lim && !a.isBoundTo(b)) {
                    m.add(new MolBond(a, b, 1));
                }
            }
        }
    }
}
