package beldetia.marvin.modules;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MoleculeGraph;

/**
 * The 3D cleaning module: relaxes 3D coordinates in the Dreiding force field
 * ({@link Opt3D.MMOptimization} minimised by {@link Optimization}).
 */
public class Clean3D {
    /** Optimisation method passed to {@link Optimization#GradOpt(int, double)}. */
    public static int OPT_TO_USE = Optimization.CONJUGATE_GRADIENT;
    /** Debug switch: skip the building step. */
    public static boolean OPT_DEBUG_SKIPBUILD = false;
    /** Debug switch: the same suffix for every debug file. */
    public static boolean OPT_DEBUG_SAMESUFFIX = false;
    /** Set while the optimiser is paused by the user interface. */
    public static boolean OPT_UI_OPTIMISER_PAUSED = false;
    /** Stopwatches of the cleaning phases (null: not measured). */
    public static Stopper OPT_stopper_Optimization = null;
    public static Stopper OPT_stopper_MD = null;
    public static Stopper OPT_stopper_equivalences = null;
    public static Stopper OPT_stopper_Fusebuilder_makecoords = null;
    public static Stopper OPT_stopper_Fragclean_FFFaftercheck = null;
    /** Energy tolerance of the final optimisation. */
    public static double FTOL = 1e-5;
    /** Largest bond length deviation (A) that option O1 accepts without optimising. */
    public static double O1_TOLERANCE = 0.05;

    /** Step control of the optimiser shared with the user interface. */
    public static class ProgressTool {
        public static boolean cancelled = false;
        public static boolean skipped = false;
        public static boolean cango = true;
        public static boolean canstep = true;
        private static boolean skipEnabled = false;

        /** Lets the user skip the running optimisation. */
        public static void enableSkip() {
            skipEnabled = true;
            skipped = false;
        }

        public static void disableSkip() {
            skipEnabled = false;
        }

        /** True while skipping is allowed. */
        public static boolean isSkipEnabled() {
            return skipEnabled;
        }

        /** Asked by the optimiser before each step. */
        public interface Canceller {
            boolean isCancelled();

            boolean canIStep();
        }
    }

    /**
     * Optimises the 3D coordinates of <code>g</code> in place. Options: <code>O0</code> no
     * optimisation, <code>O1</code> only if a bond length is off by more than
     * {@link #O1_TOLERANCE}, <code>O2</code> (default) full optimisation; with
     * <code>[prehydrogenize]</code> the implicit hydrogens take part in the optimisation as
     * explicit atoms (the molecule itself gets none).
     * @return true on success
     */
    public static boolean clean(MoleculeGraph g, String opts) {
        int level = 2;
        if (opts != null) {
            int i = opts.indexOf('O');
            if (i >= 0 && i + 1 < opts.length() && Character.isDigit(opts.charAt(i + 1))) {
                level = opts.charAt(i + 1) - '0';
            }
        }
        if (level == 0 || g.getAtomCount() < 2) {
            return true;
        }
        MoleculeGraph w = g;
        if (opts != null && opts.contains("prehydrogenize")) {
            w = g.clone();
            w.setDim(3);
            w.hydrogenize(true);
        }
        myMolecule m = new myMolecule(w, null);
        Opt3D.MMOptimization mm = new Opt3D.MMOptimization(m, null);
        if (level == 1 && maxBondDeviation(m, mm.MM) <= O1_TOLERANCE) {
            return true;
        }
        if (OPT_stopper_Optimization != null) {
            OPT_stopper_Optimization.start();
        }
        new Optimization(mm).GradOpt(OPT_TO_USE, FTOL);
        if (OPT_stopper_Optimization != null) {
            OPT_stopper_Optimization.stop();
        }
        for (int i = 0; i < m.a; i++) {
            double[] c = m.coord[i];
            if (Double.isNaN(c[0]) || Double.isNaN(c[1]) || Double.isNaN(c[2])) {
                return false;
            }
        }
        // the added hydrogens come after the molecule's own atoms
        for (int i = 0; i < g.getAtomCount(); i++) {
            g.getAtom(i).setXYZ(m.coord[i][0], m.coord[i][1], m.coord[i][2]);
        }
        return true;
    }

    private static double maxBondDeviation(myMolecule m, Opt3D.Dreiding d) {
        double max = 0;
        for (int i = 0; i < m.bonds; i++) {
            max = Math.max(max, Math.abs(m.getBlen(i) - d.getDesiredBondLength(m.bat[0][i], m.bat[1][i])));
        }
        return max;
    }
}
