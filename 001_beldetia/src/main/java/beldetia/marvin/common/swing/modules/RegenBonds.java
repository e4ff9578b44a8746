package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Regenerates the bonds of a molecule from its atom coordinates: two atoms are bonded when
 * their distance is at most the sum of their covalent radii times a tolerance factor (the
 * "bond fudge"). Closer pairs (relative to the radii) are bonded first, and an atom gets no
 * more bonds than the limit set for its element. With bond guessing, bond orders are then
 * estimated from the bond lengths by Pauling's relation d(n) = d(1) - 0.71 log10(n), raising
 * an order only where both atoms have valence left.
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>show</tt> - Object[] {MolPanel, Integer cell, Double bond fudge, Boolean guess bond
 *  orders, int[] maximum bond count by atomic number}: asks for the settings and regenerates
 *  the bonds of the molecule in the cell;<br>
 *  <tt>getBondFudge</tt>, <tt>getGuessBonds</tt>, <tt>getMaxBonds</tt> - the settings after
 *  <tt>show</tt>.
 * </blockquote>
 */
public class RegenBonds implements CallbackIface {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(RegenBonds.class.getName());

    /** Covalent radius for elements without one. */
    private static final double DEFAULT_RADIUS = 0.77;

    /** Lowest usual valences by atomic number (0: unknown, no bond order raised). */
    private static final int[] VALENCES = {
        0, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2
    };

    private double bondFudge = 1.12;
    private boolean guessBonds = false;
    private int[] maxBonds;

    public Object callback(String method, Object arg) {
        if (method.equals("show")) {
            Object[] a = (Object[]) arg;
            MolPanel molPanel = (MolPanel) a[0];
            int icell = ((Integer) a[1]).intValue();
            bondFudge = ((Double) a[2]).doubleValue();
            guessBonds = ((Boolean) a[3]).booleanValue();
            maxBonds = (int[]) a[4];
            show(molPanel, icell);
        } else if (method.equals("getBondFudge")) {
            return new Double(bondFudge);
        } else if (method.equals("getGuessBonds")) {
            return Boolean.valueOf(guessBonds);
        } else if (method.equals("getMaxBonds")) {
            return maxBonds;
        }
        return null;
    }

    private void show(MolPanel molPanel, int icell) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        p.add(new JLabel(RESOURCES.getString("fudgeLabel")), c);
        JTextField fudgeField = new JTextField(String.valueOf(bondFudge), 6);
        c.gridx = 1;
        p.add(fudgeField, c);
        JCheckBox guessBox = new JCheckBox(RESOURCES.getString("guessLabel"), guessBonds);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        p.add(guessBox, c);
        while (true) {
            int r = JOptionPane.showConfirmDialog(molPanel, p, RESOURCES.getString("title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (r != JOptionPane.OK_OPTION) {
                return;
            }
            double f = -1;
            try {
                f = Double.parseDouble(fudgeField.getText().trim());
            } catch (NumberFormatException ex) {
                // rejected below
            }
            if (f > 0) {
                bondFudge = f;
                break;
            }
            JOptionPane.showMessageDialog(molPanel, RESOURCES.getString("badFudge"),
                RESOURCES.getString("title"), JOptionPane.ERROR_MESSAGE);
        }
        guessBonds = guessBox.isSelected();
        MDocument doc = molPanel.getDocument(icell);
        MoleculeGraph g = doc != null ? doc.getMainMoleculeGraph() : null;
        if (g == null) {
            return;
        }
        synchronized (g.getLock()) {
            regenerate(g, bondFudge, guessBonds, maxBonds);
        }
        molPanel.repaintMolComponent(icell);
    }

    /**
     * Replaces the bonds of a molecule by the ones its coordinates imply.
     * @param mol the molecule
     * @param fudge tolerance factor of the covalent radius sum
     * @param guess whether bond orders are estimated from the lengths
     * @param limits maximum bond count by atomic number, or null for no limits
     */
    public static void regenerate(MoleculeGraph mol, double fudge, boolean guess, int[] limits) {
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            mol.removeEdge(i);
        }
        int n = mol.getAtomCount();
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            double x = PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno());
            r[i] = x > 0 ? x : DEFAULT_RADIUS;
        }
        // candidate pairs, with their distance relative to the radius sum
        java.util.Vector cand = new java.util.Vector();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                MolAtom b = mol.getAtom(j);
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                double dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double sum = r[i] + r[j];
                if (d > 0.4 && d <= fudge * sum) {
                    cand.addElement(new double[] {d / sum, i, j, d, sum});
                }
            }
        }
        double[][] pairs = new double[cand.size()][];
        cand.copyInto(pairs);
        Arrays.sort(pairs, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(((double[]) o1)[0], ((double[]) o2)[0]);
            }
        });
        int[] count = new int[n];
        MolBond[] bonds = new MolBond[pairs.length];
        int nb = 0;
        for (int k = 0; k < pairs.length; k++) {
            int i = (int) pairs[k][1], j = (int) pairs[k][2];
            MolAtom a = mol.getAtom(i), b = mol.getAtom(j);
            if (count[i] >= limit(limits, a) || count[j] >= limit(limits, b)) {
                pairs[k] = null;
                continue;
            }
            MolBond bond = new MolBond(a, b, 1);
            mol.add(bond);
            bonds[k] = bond;
            count[i]++;
            count[j]++;
            nb++;
        }
        if (guess && nb > 0) {
            guessOrders(mol, pairs, bonds);
        }
        if (mol instanceof Molecule) {
            ((Molecule) mol).valenceCheck();
        }
    }

    private static int limit(int[] limits, MolAtom a) {
        int z = a.getAtno();
        return limits != null && z >= 0 && z < limits.length ? limits[z] : Integer.MAX_VALUE;
    }

    /**
     * Raises bond orders where the length is short enough (Pauling's relation rounded to the
     * nearest order) and both atoms have free valence; the shortest bonds come first.
     */
    private static void guessOrders(MoleculeGraph mol, double[][] pairs, MolBond[] bonds) {
        int n = mol.getAtomCount();
        int[] used = new int[n];
        for (int k = 0; k < pairs.length; k++) {
            if (bonds[k] != null) {
                used[(int) pairs[k][1]]++;
                used[(int) pairs[k][2]]++;
            }
        }
        for (int k = 0; k < pairs.length; k++) {
            if (bonds[k] == null) {
                continue;
            }
            int i = (int) pairs[k][1], j = (int) pairs[k][2];
            double d = pairs[k][3], d1 = pairs[k][4];
            int order = (int) Math.round(Math.pow(10, (d1 - d) / 0.71));
            if (order < 2) {
                continue;
            }
            int vi = valence(mol.getAtom(i)), vj = valence(mol.getAtom(j));
            int free = Math.min(vi - used[i], vj - used[j]);
            int add = Math.min(Math.min(order, 3) - 1, free);
            if (add > 0) {
                bonds[k].setType(1 + add);
                used[i] += add;
                used[j] += add;
            }
        }
    }

    private static int valence(MolAtom a) {
        int z = a.getAtno();
        int v = z > 0 && z < VALENCES.length ? VALENCES[z] : 0;
        // a charged N or O (ammonium, oxonium) has one more bond
        if (a.getCharge() > 0 && (z == 7 || z == 8)) {
            v++;
        }
        return v;
    }
}
