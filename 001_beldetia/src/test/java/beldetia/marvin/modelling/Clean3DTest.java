/*
 * Checks the 3D clean and its optimiser by the numbers. It covers bond lengths after
 * Molecule.clean(3, ...), the energy drop and gradient accuracy of the Dreiding force field, and
 * the hit count of the 3D substructure search. clean3 builds 3D coordinates from SMILES and is
 * shared by all tests. sdf() writes cleaned molecules to temporary SD files that the search reads.
 */
package beldetia.marvin.modelling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.md.DreidingFF;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The 3D clean (Dreiding force field), its optimiser and the 3D substructure search driver.
 */
class Clean3DTest {

    /**
     * Euclidean distance between the bond's two atoms, in model coordinates.
     */
    private static double length(MolBond b) {
        MolAtom x = b.getAtom1(), y = b.getAtom2();
        return Math.sqrt(Math.pow(x.getX() - y.getX(), 2) + Math.pow(x.getY() - y.getY(), 2)
            + Math.pow(x.getZ() - y.getZ(), 2));
    }

    private static Molecule clean3(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // clean must report success, or the geometry checks that follow would measure uncleaned
        // coordinates.
        assertTrue(m.clean(3, "O2", null));
        return m;
    }

    @Test
    void clean3BondLengths() throws Exception {
        Molecule benzene = clean3("c1ccccc1");
        for (int i = 0; i < benzene.getBondCount(); i++) {
            assertEquals(1.39, length(benzene.getBond(i)), 0.01);
        }
        Molecule ethane = clean3("CC");
        assertEquals(1.53, length(ethane.getBond(0)), 0.01);
        Molecule pyridine = clean3("c1ccncc1");
        for (int i = 0; i < pyridine.getBondCount(); i++) {
            MolBond b = pyridine.getBond(i);
            boolean cc = b.getAtom1().getAtno() == 6 && b.getAtom2().getAtno() == 6;
            // Pyridine's two C-N bonds must come out shorter (1.34) than its C-C bonds (1.39). A
            // bond counts as C-C only when both atomic numbers are 6.
            assertEquals(cc ? 1.39 : 1.34, length(b), 0.015);
        }
    }

    @Test
    void optimiserLowersEnergy() throws Exception {
        Molecule m = clean3("CC(=O)NC1CCCCC1");
        myMolecule mm = new myMolecule(m, null);
        // Seed 7 makes the Gaussian jitter, 0.3 per coordinate, and therefore the starting energy,
        // the same on every run.
        Random r = new Random(7);
        for (double[] c : mm.coord) {
            for (int q = 0; q < 3; q++) {
                c[q] += 0.3 * r.nextGaussian();
            }
        }
        Opt3D.MMOptimization f = new Opt3D.MMOptimization(mm, null);
        // Cloned because the optimiser leaves its result in this scratch array, as the check after
        // GradOpt relies on. The perturbed start would otherwise be lost.
        double[] start = f.getVariablesScratch().clone();
        DreidingFF ff = new DreidingFF(mm.getOriginalMolCopy());
        double e0 = ff.Energy(start);
        // GradOpt's return value is scaled by 627.51 to the units of ff.Energy, as the equality
        // check below requires. The drop must exceed 10 in those units.
        double e1 = new Optimization(f).GradOpt(Optimization.CONJUGATE_GRADIENT, 1e-6) * 627.51;
        assertTrue(e1 < e0 - 10, e0 + " -> " + e1);
        assertEquals(e1, ff.Energy(f.getVariablesScratch()), 1e-6);
        // the force field's gradient matches finite differences
        double[] x = start.clone();
        // Central difference on coordinate 4 with h = 1e-5. (E(x+h) - E(x-h)) / 2h must match
        // Force's component 4 to within 1e-4, relative once |g| > 1. The force vector is copied
        // before x is changed.
        double[] g = ff.Force(x).clone();
        double h = 1e-5;
        x[4] += h;
        double ep = ff.Energy(x);
        // Subtracting 2h leaves x at start - h, so ep and em bracket the starting point.
        x[4] -= 2 * h;
        double em = ff.Energy(x);
        assertEquals((ep - em) / (2 * h), g[4], 1e-4 * Math.max(1, Math.abs(g[4])));
    }

    /**
     * Writes each SMILES, cleaned to 3D, as one record of a temp SD file that is deleted when the
     * JVM exits.
     */
    private static File sdf(String... smiles) throws Exception {
        File f = File.createTempFile("s3d", ".sdf");
        f.deleteOnExit();
        try (FileOutputStream os = new FileOutputStream(f)) {
            MolExporter ex = new MolExporter(os, "sdf");
            for (String s : smiles) {
                ex.write(clean3(s));
            }
            ex.close();
        }
        return f;
    }

    @Test
    void substructure3DSearchFindsHits() throws Exception {
        File q = sdf("c1ccccc1");
        File t = sdf("Cc1ccccc1", "CCO", "c1ccncc1", "Oc1ccccc1");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            // main prints its hits and summary to System.out, which is captured here and restored
            // in finally.
            Substructure3DSearch.main(new String[] {q.getPath(), t.getPath()});
        } finally {
            System.setOut(old);
        }
        String out = buf.toString("UTF-8");
        // Of toluene, ethanol, pyridine and phenol, only toluene and phenol contain the benzene
        // query, giving 2 of 4.
        assertTrue(out.contains("found/processed = 2/4"), out);
        String[] lines = out.trim().split("\\R");
        // Three lines are expected: two hit records and the summary. The first line parses as a
        // 7-atom structure, as toluene is.
        assertEquals(3, lines.length, out);
        assertEquals(7, MolImporter.importMol(lines[0]).getAtomCount(), out);
    }
}
