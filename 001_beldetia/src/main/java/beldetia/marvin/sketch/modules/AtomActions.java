package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Atom actions of the editor, loaded by name: "init" (the MolEditor) must come first, then
 * "remove" (a MolAtom; returns Boolean) deletes the atom, and "branch" (a MolAtom; returns the
 * Integer status 2 when done, 0 otherwise) adds a new atom to it by a single bond, in the
 * widest free direction, and records the change in the history.
 */
public class AtomActions implements CallbackIface
{
    private MolEditor medit;

    public Object callback(String method, Object arg)
    {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("remove")) {
            return Boolean.valueOf(remove((MolAtom) arg));
        } else if (method.equals("branch")) {
            return Integer.valueOf(branch((MolAtom) arg));
        }
        return null;
    }

    /**
     * Removes the atom with its bonds; its neighbours are checked again.
     */
    private boolean remove(MolAtom a)
    {
        Molecule mol = medit.getMol();
        MDocument doc = medit.getDocument();
        if (a == null || !mol.getGraphUnion().contains(a)) {
            return false;
        }
        synchronized (mol.getLock()) {
            List<MolAtom> neighbours = new ArrayList<MolAtom>();
            for (int i = 0; i < a.getBondCount(); i++) {
                neighbours.add(a.getBond(i).getOtherAtom(a));
            }
            medit.getSelectionDocument().removeNodeFromGraphs(a);
            doc.removeAtom(a);
            medit.setPointedObject(null);
            for (MolAtom n : neighbours) {
                n.valenceCheck();
            }
            medit.restoreNonReactionIfPossible();
            if (medit.isEmpty()) {
                medit.setIdentityTransform();
            }
        }
        return true;
    }

    /**
     * Adds a new atom bound to <code>a</code>: of the element of the editor's atom piece (or the
     * far end of its bond piece), carbon otherwise.
     */
    private int branch(MolAtom a)
    {
        if (a == null || !medit.isBranchable(a)) {
            return 0;
        }
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            int atno = 6;
            Molecule piece = medit.getPiece();
            if (piece != null && piece.isAtom() && piece.getAtom(0).getAtno() > 0
                && piece.getAtom(0).getAtno() < 110) {
                atno = piece.getAtom(0).getAtno();
            } else if (piece != null && piece.isBond() && piece.getAtom(1).getAtno() > 0
                       && piece.getAtom(1).getAtno() < 110) {
                atno = piece.getAtom(1).getAtno();
            }
            double len = mol.getDesiredLength(a.getAtno(), atno, 1);
            double phi = bestDirection(a, mol.getGraphUnion(), len);
            MolAtom n = new MolAtom(atno, a.getX() + len * Math.cos(phi),
                                    a.getY() + len * Math.sin(phi), a.getZ());
            MolBond b = new MolBond(a, n, 1);
            Object p = a.getParent();
            MoleculeGraph g = (p instanceof MoleculeGraph) ? (MoleculeGraph) p : mol;
            g.add(n);
            g.add(b);
            a.valenceCheck();
            n.valenceCheck();
        }
        medit.historize();
        return 2;
    }

    /**
     * The direction (angle in the xy plane) for a new bond: with no bond 30 degrees; with one
     * bond 120 degrees from it, on the side away from the other atoms; otherwise the middle of
     * the widest gap between the bonds.
     */
    private static double bestDirection(MolAtom a, MoleculeGraph g, double len)
    {
        int nb = a.getBondCount();
        if (nb == 0) {
            return Math.PI / 6;
        }
        double[] ang = new double[nb];
        for (int i = 0; i < nb; i++) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            ang[i] = Math.atan2(o.getY() - a.getY(), o.getX() - a.getX());
        }
        List<Double> cand = new ArrayList<Double>();
        if (nb == 1) {
            cand.add(ang[0] + 2 * Math.PI / 3);
            cand.add(ang[0] - 2 * Math.PI / 3);
        } else {
            java.util.Arrays.sort(ang);
            double best = -1, mid = 0;
            for (int i = 0; i < nb; i++) {
                double next = (i + 1 < nb) ? ang[i + 1] : ang[0] + 2 * Math.PI;
                double gap = next - ang[i];
                if (gap > best) {
                    best = gap;
                    mid = ang[i] + gap / 2;
                }
            }
            cand.add(mid);
        }
        double bestPhi = cand.get(0), bestClear = -1;
        for (double phi : cand) {
            DPoint3 q = new DPoint3(a.getX() + len * Math.cos(phi), a.getY() + len * Math.sin(phi),
                                    a.getZ());
            double clear = Double.MAX_VALUE;
            for (int i = 0; i < g.getAtomCount(); i++) {
                MolAtom o = g.getAtom(i);
                if (o != a) {
                    clear = Math.min(clear, q.distance(o.getLocation()));
                }
            }
            if (clear > bestClear) {
                bestClear = clear;
                bestPhi = phi;
            }
        }
        return bestPhi;
    }
}
