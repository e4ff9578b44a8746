/*
 * Builds a Dreiding-style molecular mechanics energy for a molecule and exposes it as a function
 * for the gradient minimiser. Type parameters are read lazily from a properties resource into one
 * static map that every instance shares. Dreiding's constructor walks the connection table once
 * and stores atom-index arrays, each with a parallel parameter array, for the bond, angle, torsion
 * and van der Waals terms; energy then evaluates those arrays over a flat x, y, z coordinate array
 * and can add the gradient. MMOptimization owns the 3N variable and gradient scratch arrays,
 * converts kcal/mol to hartree, and copies the variables back into the molecule when the flags ask
 * for it.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 3D optimisation with the Dreiding force field.
 */
public class Opt3D {
    /** Global debug switch of the optimisers. */
    public static boolean dodebug = false;

    /** Hartree in kcal/mol. */
    static final double HARTREE = 627.51;

    /**
     * Cache of type name to parameter values; it stays null until the first param call loads it,
     * and that method's class lock guards it.
     */
    private static Map<String, double[]> params;

    /** The parameters of a Dreiding type: radius, angle, vdW R0, vdW D0. */
    static synchronized double[] param(String type) {
        // The map is filled locally and published only after every entry has parsed, so a failure
        // while loading leaves params null and the next call tries again.
        if (params == null) {
            Map<String, double[]> m = new HashMap<String, double[]>();
            Properties p = new Properties();
            // getResourceAsStream returns null when the resource is missing; Properties.load then
            // throws NullPointerException, which is why that exception is caught together with
            // IOException.
            try (InputStream in = Opt3D.class.getResourceAsStream("dreiding.properties")) {
                p.load(in);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("Dreiding parameters not found", e);
            }
            for (String k : p.stringPropertyNames()) {
                // Values are separated by whitespace, so a value of "1.0 2.0 3.0" becomes {1.0,
                // 2.0, 3.0}; the count per type is not checked here.
                String[] s = p.getProperty(k).trim().split("\\s+");
                double[] v = new double[s.length];
                for (int i = 0; i < s.length; i++) {
                    v[i] = Double.parseDouble(s[i]);
                }
                m.put(k, v);
            }
            params = m;
        }
        double[] v = params.get(type);
        // Unknown types fall back to the "default" entry; null comes back only when that entry is
        // absent as well.
        return v != null ? v : params.get("default");
    }

    /**
     * The Dreiding force field of a molecule: harmonic bonds (700 kcal/mol/A^2 per bond order,
     * R0 = Ri + Rj - 0.01), cosine-harmonic angles (100 kcal/mol/rad^2), torsions
     * 1/2 V (1 - cos(n (phi - phi0))) shared among the torsions of a bond, and Lennard-Jones
     * 12-6 van der Waals between atoms more than three bonds apart (1-4 pairs are left to the
     * torsions). Energies in kcal/mol.
     */
    public static class Dreiding {
        private final myMolecule mol;
        private boolean disableHBond = false;
        private double energy = 0;
        /**
         * Each xxxTerms[t] holds the atom indices of term t, and xxxPar[t] holds its constants in
         * the order that energy reads them.
         */
        private final int[][] bondTerms;
        private final double[][] bondPar;
        private final int[][] angleTerms;
        private final double[][] anglePar;
        private final int[][] torsTerms;
        private final double[][] torsPar;
        private final int[][] vdwTerms;
        private final double[][] vdwPar;

        public Dreiding(myMolecule m, debugPrintout debug) {
            mol = m;
            // The descriptors must exist before param is called on dreidingType below.
            if (m.dreidingType == null) {
                m.fillDreidingDescriptors();
            }
            int n = m.a;
            int nb = m.bonds;
            bondTerms = new int[nb][];
            bondPar = new double[nb][];
            for (int i = 0; i < nb; i++) {
                int i1 = m.bat[0][i], i2 = m.bat[1][i];
                bondTerms[i] = new int[] {i1, i2};
                // The bond order here is doubled, as torsionParams and getTopologyMol read it: a
                // single bond (2) gives k = 700, an aromatic bond (3) gives 1050 and a double bond
                // (4) gives 1400.
                bondPar[i] = new double[] {700.0 * m.getBondOrder(i) / 2.0, getDesiredBondLength(i1, i2)};
            }
            ArrayList<int[]> at = new ArrayList<int[]>();
            ArrayList<double[]> ap = new ArrayList<double[]>();
            // Each unordered pair of neighbours x < y of centre j gives one angle term {x, j, y},
            // so a centre with four neighbours yields six angles.
            for (int j = 0; j < n; j++) {
                int[] nb2 = m.ctab[j];
                double th0 = Math.toRadians(param(m.dreidingType[j])[1]);
                for (int x = 0; x < nb2.length; x++) {
                    for (int y = x + 1; y < nb2.length; y++) {
                        at.add(new int[] {nb2[x], j, nb2[y]});
                        // C = 100 / sin^2(theta0) makes the curvature in theta equal 100 at
                        // theta0, because d cos / d theta = -sin theta. For theta0 = 120 deg,
                        // sin^2 = 0.75, which gives C = 133.3 and cos0 = -0.5.
                        double s = Math.sin(th0);
                        // linear centres use 1 + cos(theta); others C (cos - cos0)^2 / 2
                        ap.add(new double[] {s < 1e-3 ? 100.0 : 100.0 / (s * s), Math.cos(th0)});
                    }
                }
            }
            angleTerms = at.toArray(new int[0][]);
            anglePar = ap.toArray(new double[0][]);
            ArrayList<int[]> tt = new ArrayList<int[]>();
            ArrayList<double[]> tp = new ArrayList<double[]>();
            for (int b = 0; b < nb; b++) {
                int j = m.bat[0][b], k = m.bat[1][b];
                // Neighbour counts excluding the bond partner; a terminal atom has none, so its
                // bond gets no torsions.
                int nj = m.ctab[j].length - 1, nk = m.ctab[k].length - 1;
                if (nj < 1 || nk < 1) {
                    continue;
                }
                double[] t = torsionParams(j, k, m.getBondOrder(b));
                if (t == null) {
                    continue;
                }
                // The barrier is split evenly over the i-j-k-l combinations. For two sp3 atoms
                // with three other neighbours each, nine torsions get V = 2/9 apiece.
                double v = t[0] / (nj * nk);
                for (int i : m.ctab[j]) {
                    if (i == k) continue;
                    for (int l : m.ctab[k]) {
                        // l == i happens in a three-membered ring, where i is bonded to both j and
                        // k.
                        if (l == j || l == i) continue;
                        tt.add(new int[] {i, j, k, l});
                        tp.add(new double[] {v, t[1], t[2]});
                    }
                }
            }
            torsTerms = tt.toArray(new int[0][]);
            torsPar = tp.toArray(new double[0][]);
            // n by n flags that mark pairs within three bonds (1-2, 1-3, 1-4) and each atom with
            // itself; only pairs with j > i are read below.
            boolean[][] excl = new boolean[n][n];
            for (int i = 0; i < n; i++) {
                excl[i][i] = true;
                for (int j : m.ctab[i]) {
                    excl[i][j] = true;
                    for (int k : m.ctab[j]) {
                        excl[i][k] = true;
                        // 1-4 pairs are left to the torsion terms
                        for (int l : m.ctab[k]) {
                            excl[i][l] = true;
                        }
                    }
                }
            }
            ArrayList<int[]> vt = new ArrayList<int[]>();
            ArrayList<double[]> vp = new ArrayList<double[]>();
            for (int i = 0; i < n; i++) {
                double[] pi = param(m.dreidingType[i]);
                for (int j = i + 1; j < n; j++) {
                    if (excl[i][j]) continue;
                    double[] pj = param(m.dreidingType[j]);
                    vt.add(new int[] {i, j});
                    // R0 is the arithmetic mean and D0 the geometric mean: R0 values of 4.0 and
                    // 3.0 give 3.5, and D0 values of 0.1 and 0.4 give 0.2.
                    vp.add(new double[] {(pi[2] + pj[2]) / 2, Math.sqrt(pi[3] * pj[3])});
                }
            }
            vdwTerms = vt.toArray(new int[0][]);
            vdwPar = vp.toArray(new double[0][]);
            if (debug != null && debug.getWillPrint()) {
                debug.println("Dreiding: " + bondTerms.length + " bonds, " + angleTerms.length + " angles, "
                    + torsTerms.length + " torsions, " + vdwTerms.length + " vdW pairs");
            }
        }

        /** Torsion barrier V, multiplicity n and phase cos(n phi0) of the bond j-k, or null. */
        private double[] torsionParams(int j, int k, int order2) {
            // Hybridisation is taken from the atom's flag bits under A_HS_MASK.
            int hj = mol.atomFlag[j] & myMolecule.A_HS_MASK;
            int hk = mol.atomFlag[k] & myMolecule.A_HS_MASK;
            boolean sp3j = hj == myMolecule.A_HS_SP3, sp3k = hk == myMolecule.A_HS_SP3;
            boolean sp2j = hj == myMolecule.A_HS_SP2, sp2k = hk == myMolecule.A_HS_SP2;
            if (sp3j && sp3k) {
                // With p = {V, n, c0} the energy is 1 + cos(3 phi), which is 0 at phi = 60 deg and
                // 2 at 0 deg.
                return new double[] {2.0, 3, -1}; // staggered minimum
            }
            if ((sp3j && sp2k) || (sp2j && sp3k)) {
                return new double[] {1.0, 6, 1};
            }
            if (sp2j && sp2k) {
                double v = order2 == 4 ? 45.0 : (order2 == 3 ? 25.0 : 5.0);
                // Here E = V/2 (1 - cos 2 phi), with minima at 0 and 180 deg. V is 45 for a
                // doubled order of 4, 25 for 3 and 5 otherwise.
                return new double[] {v, 2, 1}; // planar minimum
            }
            // Any other pair of hybridisations, sp included, gets no torsion term.
            return null;
        }

        /** Equilibrium length of a bond between atoms i and j (Dreiding radii less 0.01 A). */
        public double getDesiredBondLength(int i, int j) {
            if (mol.dreidingType == null) {
                mol.fillDreidingDescriptors();
            }
            return param(mol.dreidingType[i])[0] + param(mol.dreidingType[j])[0] - 0.01;
        }

        /**
         * Energy (kcal/mol) at the coordinates <code>x</code> (x, y, z per atom); adds the gradient
         * to <code>g</code> if it is not null.
         */
        public double energy(double[] x, double[] g) {
            double e = 0;
            for (int t = 0; t < bondTerms.length; t++) {
                // Atom indices are multiplied by 3 to address the flat coordinate array.
                int i = bondTerms[t][0] * 3, j = bondTerms[t][1] * 3;
                double dx = x[i] - x[j], dy = x[i + 1] - x[j + 1], dz = x[i + 2] - x[j + 2];
                double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double d = r - bondPar[t][1];
                e += 0.5 * bondPar[t][0] * d * d;
                // The gradient on i is k d (xi - xj) / r and on j the opposite; coincident atoms
                // are skipped to avoid dividing by zero.
                if (g != null && r > 1e-10) {
                    double f = bondPar[t][0] * d / r;
                    g[i] += f * dx; g[i + 1] += f * dy; g[i + 2] += f * dz;
                    g[j] -= f * dx; g[j + 1] -= f * dy; g[j + 2] -= f * dz;
                }
            }
            for (int t = 0; t < angleTerms.length; t++) {
                int i = angleTerms[t][0] * 3, j = angleTerms[t][1] * 3, k = angleTerms[t][2] * 3;
                double[] u = {x[i] - x[j], x[i + 1] - x[j + 1], x[i + 2] - x[j + 2]};
                double[] v = {x[k] - x[j], x[k + 1] - x[j + 1], x[k + 2] - x[j + 2]};
                double ru = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
                double rv = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
                // A zero-length arm leaves the angle undefined, so the whole term is dropped.
                if (ru < 1e-10 || rv < 1e-10) continue;
                double c = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2]) / (ru * rv);
                double c0 = anglePar[t][1];
                double dE;
                // A linear centre (cos0 about -1) uses E = C (1 + cos theta), which is zero at 180
                // deg; dE/dcos is then the constant C.
                if (c0 < -0.999) {
                    e += anglePar[t][0] * (1 + c);
                    dE = anglePar[t][0];
                } else {
                    e += 0.5 * anglePar[t][0] * (c - c0) * (c - c0);
                    dE = anglePar[t][0] * (c - c0);
                }
                if (g != null) {
                    for (int q = 0; q < 3; q++) {
                        // The derivative of cos theta with respect to u is v/(|u||v|) - c u/|u|^2,
                        // and likewise for v. The centre atom gets minus their sum because both u
                        // and v change with -x_j.
                        double dcu = v[q] / (ru * rv) - c * u[q] / (ru * ru);
                        double dcv = u[q] / (ru * rv) - c * v[q] / (rv * rv);
                        g[i + q] += dE * dcu;
                        g[k + q] += dE * dcv;
                        g[j + q] -= dE * (dcu + dcv);
                    }
                }
            }
            for (int t = 0; t < torsTerms.length; t++) {
                e += torsion(x, g, torsTerms[t], torsPar[t]);
            }
            for (int t = 0; t < vdwTerms.length; t++) {
                int i = vdwTerms[t][0] * 3, j = vdwTerms[t][1] * 3;
                double dx = x[i] - x[j], dy = x[i + 1] - x[j + 1], dz = x[i + 2] - x[j + 2];
                double r2 = dx * dx + dy * dy + dz * dz;
                // r^2 is clamped so that overlapping atoms give a large but finite energy.
                if (r2 < 1e-6) r2 = 1e-6;
                double s2 = vdwPar[t][0] * vdwPar[t][0] / r2;
                double s6 = s2 * s2 * s2;
                double d0 = vdwPar[t][1];
                // E = D0 ((R0/r)^12 - 2 (R0/r)^6): at r = R0, s6 = 1 and E = -D0, the minimum.
                e += d0 * (s6 * s6 - 2 * s6);
                if (g != null) {
                    // f is (dE/dr)/r, so f * dx is dE/dx_i.
                    double f = d0 * (-12 * s6 * s6 + 12 * s6) / r2;
                    g[i] += f * dx; g[i + 1] += f * dy; g[i + 2] += f * dz;
                    g[j] -= f * dx; g[j + 1] -= f * dy; g[j + 2] -= f * dz;
                }
            }
            // Kept for getEnergy, so that value follows the most recent evaluation.
            energy = e;
            return e;
        }

        /** E = V/2 (1 - cos0 cos(n phi)) for phase cos0 = cos(n phi0) of +1 or -1. */
        private static double torsion(double[] x, double[] g, int[] a, double[] p) {
            int i = a[0] * 3, j = a[1] * 3, k = a[2] * 3, l = a[3] * 3;
            double[] b1 = new double[3], b2 = new double[3], b3 = new double[3];
            for (int q = 0; q < 3; q++) {
                b1[q] = x[j + q] - x[i + q];
                b2[q] = x[k + q] - x[j + q];
                b3[q] = x[l + q] - x[k + q];
            }
            double[] m = cross(b1, b2), nn = cross(b2, b3);
            double m2 = dot(m, m), n2 = dot(nn, nn), rb2 = Math.sqrt(dot(b2, b2));
            // When i-j-k or j-k-l is collinear the dihedral is undefined, and the term gives zero
            // with no gradient.
            if (m2 < 1e-12 || n2 < 1e-12 || rb2 < 1e-10) {
                return 0;
            }
            // atan2 gives a signed phi in (-pi, pi].
            double phi = Math.atan2(rb2 * dot(b1, nn), dot(m, nn));
            double v = p[0], n = p[1], c0 = p[2];
            double e = 0.5 * v * (1 - c0 * Math.cos(n * phi));
            if (g != null) {
                // This is dE/dphi of the form above: V/2 c0 n sin(n phi).
                double dEdphi = 0.5 * v * c0 * n * Math.sin(n * phi);
                // gradient of the dihedral (Blondel and Karplus)
                double f1 = -rb2 / m2, f4 = rb2 / n2;
                double p12 = dot(b1, b2) / (rb2 * rb2), p32 = dot(b3, b2) / (rb2 * rb2);
                for (int q = 0; q < 3; q++) {
                    double gi = f1 * m[q];
                    double gl = f4 * nn[q];
                    double gj = -gi - p12 * gi + p32 * gl;
                    double gk = -gl + p12 * gi - p32 * gl;
                    g[i + q] += dEdphi * gi;
                    g[j + q] += dEdphi * gj;
                    g[k + q] += dEdphi * gk;
                    g[l + q] += dEdphi * gl;
                }
            }
            return e;
        }

        private static double[] cross(double[] a, double[] b) {
            return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        }

        private static double dot(double[] a, double[] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }

        /** Energy (kcal/mol) of the last evaluation. */
        public double getEnergy() {
            return energy;
        }

        /** The molecule the force field was built from. */
        public Object getMol() {
            return mol;
        }

        /** Hydrogen bonds are not among the terms; the flag is kept for the callers. */
        public void setDisableHBond(boolean b) {
            disableHBond = b;
        }

        public int[] getAnum() { return mol.anum; }

        public int[] getBAtom1() { return mol.bat[0]; }

        public int[] getBAtom2() { return mol.bat[1]; }

        public int[][] getBList() { return mol.getBList(); }

        public int[] getBOList() { return mol.getBOlist(); }

        public int[] getBondOrders() { return mol.getBondOrders(); }

        public int[][] getCTab() { return mol.ctab; }

        /**
         * The molecule with the current coordinates (<code>top</code>: the topology only, as the
         * force field sees it, without the source molecule's other properties).
         */
        public Molecule getTopologyMol(boolean top) {
            // Without top, the caller gets getOriginalMolCopy instead of a rebuilt molecule.
            if (!top) {
                return mol.getOriginalMolCopy();
            }
            Molecule m = new Molecule();
            beldetia.struc.MolAtom[] at = new beldetia.struc.MolAtom[mol.a];
            for (int i = 0; i < mol.a; i++) {
                at[i] = new beldetia.struc.MolAtom(mol.anum[i]);
                at[i].setXYZ(mol.coord[i][0], mol.coord[i][1], mol.coord[i][2]);
                m.add(at[i]);
            }
            int[] bo = getBondOrders();
            for (int i = 0; i < mol.bonds; i++) {
                // Converts the doubled orders back to bond types: 2 to 1, 4 to 2, 6 to 3, and
                // aromatic 3 to type 4.
                int t = bo[i] == 3 ? 4 : bo[i] / 2;
                m.add(new beldetia.struc.MolBond(at[mol.bat[0][i]], at[mol.bat[1][i]], t));
            }
            m.setDim(3);
            return m;
        }
    }

    /**
     * The Dreiding energy of a molecule as a function of its 3N Cartesian coordinates, in hartree
     * (gradient in hartree/A), for {@link Optimization}.
     */
    public static class MMOptimization extends Optimization.FunctionOptimization {
        /** The force field. */
        public Dreiding MM;
        /** Debug log, may be null. */
        public debugPrintout debug;
        /**
         * The optimiser writes trial coordinates into this array in place and reads grad after
         * each call that sets the gradient flag.
         */
        private final double[] var;
        private final double[] grad;
        private Pinger molUpdatePing;
        private Pinger functEvalPing;

        public MMOptimization(myMolecule m, debugPrintout debug) {
            this(new Dreiding(m, debug), debug);
        }

        public MMOptimization(Dreiding d, debugPrintout debug) {
            MM = d;
            this.debug = debug;
            myMolecule m = (myMolecule) d.getMol();
            var = new double[3 * m.a];
            grad = new double[3 * m.a];
            // Loads the starting geometry, so the first GetFunction call evaluates the molecule as
            // given.
            initVar();
        }

        /** Copies the molecule's coordinates into the variables. */
        public void initVar() {
            myMolecule m = (myMolecule) MM.getMol();
            for (int i = 0; i < m.a; i++) {
                for (int q = 0; q < 3; q++) {
                    var[3 * i + q] = m.coord[i][q];
                }
            }
        }

        public double[] getVariablesScratch() {
            return var;
        }

        public double[] getGradientsScratch() {
            return grad;
        }

        /**
         * Bit 0 value, bit 1 gradient (into the gradient scratch array), bit 3: the variables
         * are copied into the molecule's coordinates.
         */
        public double GetFunction(BitSet flags) {
            double[] g = null;
            if (flags.get(F_GRADIENT)) {
                // energy adds into g rather than overwriting it, so the array is cleared first.
                java.util.Arrays.fill(grad, 0);
                g = grad;
            }
            // Dividing by 627.51 turns kcal/mol into hartree; for example, 62.751 kcal/mol becomes
            // 0.1.
            double e = MM.energy(var, g) / HARTREE;
            if (g != null) {
                for (int i = 0; i < g.length; i++) {
                    g[i] /= HARTREE;
                }
            }
            // The molecule follows var only when this bit is set. GradOpt sets it in both of its
            // flag sets, so every trial point, including rejected line-search points, is written
            // to the molecule.
            if (flags.get(F_VARIABLES)) {
                myMolecule m = (myMolecule) MM.getMol();
                for (int i = 0; i < m.a; i++) {
                    for (int q = 0; q < 3; q++) {
                        m.coord[i][q] = var[3 * i + q];
                    }
                }
            }
            // Fires on every evaluation, whereas molUpdatePing fires only through stepDone after
            // an accepted step.
            if (functEvalPing != null) {
                functEvalPing.ping();
            }
            return e;
        }

        public void stepDone() {
            if (molUpdatePing != null) {
                molUpdatePing.ping();
            }
        }

        public void setMolUpdatePing(Pinger p) {
            molUpdatePing = p;
        }

        public void setFunctEvalPing(Pinger p) {
            functEvalPing = p;
        }
    }
}
