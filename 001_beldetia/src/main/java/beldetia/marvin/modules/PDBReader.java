package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads a PDB entry into a 3D molecule for the viewer, optionally guessing double bonds from
 * the geometry and adding hydrogens.
 */
public class PDBReader {

    private MolInputStream input;
    private boolean fixBondTypes;
    private int hydrogenize;

    /**
     * Sets the input.
     * @param mis a PDB input stream
     */
    public void setInput(MolInputStream mis) {
        input = mis;
    }

    /**
     * Makes bonds of terminal O, N and C atoms double where they are short enough and both
     * atoms have room for it.
     * @param b true to fix bond types
     */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /**
     * Hydrogen options; a nonzero value adds explicit hydrogens.
     * @param h the option bits
     */
    public void setHydrogenize(int h) {
        hydrogenize = h;
    }

    /**
     * Reads the first entry.
     * @return the molecule
     * @throws IOException on read error or bad input
     */
    public Object read() throws IOException {
        if (input == null) {
            throw new IOException("No PDB input set");
        }
        MolImporter mi = new MolImporter(input, null);
        Molecule m = mi.read();
        if (m == null) {
            throw new MolFormatException("No atoms in the PDB input");
        }
        if (fixBondTypes) {
            fixBonds(m);
        }
        if (hydrogenize != 0) {
            m.hydrogenize(true);
        }
        return m;
    }

    /** Double bonds from bond lengths: C=O below 1.28, C=N below 1.32, C=C below 1.38 Angstrom. */
    private static void fixBonds(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int z1 = Math.min(a1.getAtno(), a2.getAtno());
            int z2 = Math.max(a1.getAtno(), a2.getAtno());
            double lim = z1 == 6 && z2 == 8 ? 1.28 : z1 == 6 && z2 == 7 ? 1.32 : z1 == 6 && z2 == 6 ? 1.38 : 0;
            if (lim == 0 || b.getType() != 1 || b.getLength() >= lim) {
                continue;
            }
            if (hasDouble(a1) || hasDouble(a2) || a1.getBondCount() > 3 || a2.getBondCount() > 3
                    || (a1.getAtno() == 8 && a1.getBondCount() > 1) || (a2.getAtno() == 8 && a2.getBondCount() > 1)) {
                continue;
            }
            b.setType(2);
        }
    }

    private static boolean hasDouble(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == 2) {
                return true;
            }
        }
        return false;
    }
}
