/*
 * Dispatches editor callbacks by name to operations that contract, expand, ungroup or delete
 * S-groups of the editor's molecule. The "init" call must come first, because it stores the editor
 * that every other operation reads. The bulk operations act on the groups touched by selected
 * atoms when there is a selection, and on the whole molecule otherwise. Afterwards they translate
 * the molecule so that its calculated center stays put. Single-group edits first ungroup an
 * expanded multiple parent, then empty the editor's pntSgroups array and clear the selection.
 * ungroupAtom detaches one atom and resets its attach value once no group contains it.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

public class SgroupUtil  implements CallbackIface {


    /**
     * Null until the "init" callback assigns it, so any other callback made before that fails when
     * it dereferences this field.
     */
    private MolEditor       medit = null;



    public SgroupUtil() {
    }



    /**
     * Expects a MolEditor for "init", an Integer command for "expandOrUngroupAll", and an int pair
     * of command and group index for "editSgroup". Returns a Boolean for the three operations, and
     * null for "init", for an unknown name, or after a caught failure.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor)arg;
        }
        else if (method.equals("contractAll")) {
            return new Boolean(contractAll());
        }
        else if (method.equals("expandOrUngroupAll")) {
            try {
                int cmd = ((Integer)arg).intValue();
                return new Boolean(expandOrUngroupAll(cmd));
            }
            catch (Throwable ex) {
                medit.internalError(ex);
                return null;
            }
        }
        else if (method.equals("editSgroup")) {
            int[] args = (int[])arg;
            return new Boolean(editSgroup(args[0], args[1]));
        }

        return null;
    }



    private boolean contractAll() {
        Molecule mol = medit.getMol();
        boolean changed = false;
        CTransform3D t;
        DPoint3 center_before, center_after;

        center_before = mol.calcCenter();

        try {
            if (medit.hasSelection()) {
                Expandable[] x = getSelectedNonContractedSgroups();

                for (int i = 0; i < x.length; i++) {
                    // contract is evaluated before the OR, so every group is still contracted
                    // after changed has become true; with the operands swapped, short-circuiting
                    // would skip the rest.
                    changed = x[i].contract(0) || changed;
                }

                if (changed) {
                    // The selection is cleared only when at least one group actually changed.
                    medit.unselect();
                }
            }
            else {
                changed = mol.contractSgroups();
            }
        }
        catch (Throwable ex) {
            medit.internalError(ex);
            return false;
        }


        // The shift is the old center minus the new one; e.g. a center at (2,0,0) before and
        // (3,1,0) after gives a translation of (-1,-1,0).
        center_after = mol.calcCenter();

        t = new CTransform3D();
        t.setTranslation(center_before.x - center_after.x,
                         center_before.y - center_after.y,
                         center_before.z - center_after.z);
        mol.transform(t);

        return changed;
    }



    /**
     * Collects, without duplicates and in order of first appearance, the expanded expandable
     * groups that contain any selected atom. The Vector.contains check keeps a group that holds
     * several selected atoms from being added twice.
     */
    private Expandable[] getSelectedNonContractedSgroups() {
        MoleculeGraph   sel = medit.getSelectionDocument().getMainMoleculeGraph();
        Molecule        mol = medit.getMol();
        MolAtom     a;
        Sgroup          sg;
        Vector          v = new Vector();
        Expandable[]    arr;

        for (int i = 0; i < sel.getAtomCount(); i++) {
            a = sel.getAtom(i);
            sg = mol.findSgroupContaining(a);

            if (sg != null && sg instanceof Expandable && ((Expandable)sg).isExpanded()) {
                if ( ! v.contains(sg)) {
                    v.addElement(sg);
                }
            }
        }

        arr = new Expandable[v.size()];

        v.copyInto(arr);

        return arr;
    }



    private boolean expandOrUngroupAll(int cmd) {
        Expandable x;
        Sgroup sg;
        boolean changed = false;
        Molecule mol = medit.getMol();
        MoleculeGraph sel;
        Sgroup[] ungrouped = null;
        MoleculeGraph umol;
        CTransform3D t;
        DPoint3 center_before, center_after;

        center_before = mol.calcCenter();

        if (medit.hasSelection()) {
            MDocument seldoc = medit.getSelectionDocument();
            sel = seldoc.getMainMoleculeGraph();
            Vector ungroupedV = new Vector();

            for (int i = 0; i < sel.getAtomCount(); i++) {
                MolAtom a = sel.getAtom(i);

                // A selected S-group atom is expanded, and under command 22 every member of its
                // group is also detached.
                if (a instanceof SgroupAtom) {
                    sg = ((SgroupAtom)a).getSgroup();
                    x = (Expandable)sg;

                    // The expand call comes first for the same reason as in contractAll, so it
                    // runs for every such atom.
                    changed = x.expand(0) || changed;

                    // 22: ungroup all
                    if (cmd == 22) {
                        MolAtom[] arr2 = sg.getAtomArray();
                        for (int j = 0; j < arr2.length; j++) {
                            ungroupAtom(mol, sg, arr2[j]);
                        }
                    }

                }
                else {
                    sg = mol.findSgroupContaining(a);

                    if (sg != null) {
                        if (cmd == 22) {

                            ungroupAtom(mol, sg, a);
                            // Each group is recorded once, so that the second pass can detach that
                            // group's unselected atoms too; selecting one atom of a group
                            // therefore ungroups the whole group.
                            if (!ungroupedV.contains(sg)) {
                                ungroupedV.addElement(sg);
                            }
                            changed = true;
                        }
                        else {
                            if ((sg instanceof Expandable) && !((Expandable)sg).isExpanded()) {
                                ((Expandable)sg).expand(0);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Without command 22 nothing is recorded, so this array is empty and the second pass
            // does nothing.
            ungrouped = new Sgroup[ungroupedV.size()];
            ungroupedV.copyInto(ungrouped);

            if (changed) {
                medit.unselect();
            }
        }
        else {
            changed = mol.expandSgroups();

            if (cmd == 22) {
                // With no selection and command 22, every group of the molecule goes to the second
                // pass; for other commands ungrouped stays null.
                ungrouped = mol.getSgroupArray();
            }
        }

        if (ungrouped != null) {
            for (int i = 0; i < ungrouped.length; i++) {
                sg = ungrouped[i];
                // For each group, every atom of the graph union that findSgroupContaining reports
                // as belonging to that group is detached.
                umol = mol.getGraphUnion();

                for (int j = 0; j < umol.getAtomCount(); j++) {
                    MolAtom a = umol.getAtom(j);

                    Sgroup g = mol.findSgroupContaining(a);

                    if (g == sg) {
                        ungroupAtom(mol, sg, a);
                        changed = true;
                    }
                }
            }
        }

        // The molecule is recentered exactly as in contractAll.
        center_after = mol.calcCenter();

        t = new CTransform3D();
        t.setTranslation(center_before.x - center_after.x,
                         center_before.y - center_after.y,
                         center_before.z - center_after.z);

        mol.transform(t);

        return changed;
    }



    /**
     * Returns false for an unknown command, and passes on the result of expand or contract;
     * ungroup and remove always report true.
     */
    private boolean editSgroup(int cmd, int arg) {
        Molecule mol = medit.getMol();

        // arg == group index
        switch (cmd) {
        case 17: // contract
            return contractSgroup(mol.getSgroup(arg), mol);

        case 18: // expand
            return expandSgroup(mol.getSgroup(arg), mol);

        case 19: // ungroup
            ungroupSgroup(mol.getSgroup(arg), mol);
            break;

        case 20: // remove
            removeSgroup(mol.getSgroup(arg), mol);
            break;

        default:
            return false;
        }

        return true;
    }



    /**
     * If expand(4) reports no change, the editor's pntSgroups and selection are left untouched.
     */
    private boolean expandSgroup(Sgroup sg, Molecule mol) {
        Expandable x;

        ungroupParentIfNeeded(sg, mol);

        x = (Expandable)sg;

        if ( ! x.expand(4)) {
            return false;
        }

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();

        return true;
    }



    private boolean contractSgroup(Sgroup sg, Molecule mol) {
        Expandable x;

        ungroupParentIfNeeded(sg, mol);

        x = (Expandable)sg;

        if ( ! x.contract(4)) {
            return false;
        }

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();

        return true;
    }



    /**
     * A contracted expandable group is expanded before its member atoms are detached. For a data
     * S-group, the editor's data S-group object is cleared.
     */
    private void ungroupSgroup(Sgroup sg, Molecule mol) {
        ungroupParentIfNeeded(sg, mol);

        if (sg instanceof Expandable) {
            Expandable x = (Expandable)sg;
            if ( ! x.isExpanded()) {
                x.expand(0);
            }
        }

        if (sg instanceof DataSgroup) {
             medit.setDataSgroupObject(null);
        }

        MolAtom[] arr = sg.getAtomArray();
        for (int j = 0; j < arr.length; j++) {
            ungroupAtom(mol, sg, arr[j]);
        }

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
    }



    /**
     * This recurses through ungroupSgroup, so a chain of expanded multiple-group parents is
     * ungrouped upward.
     */
    private void ungroupParentIfNeeded(Sgroup sg, Molecule mol) {
        Sgroup psg = sg.getParentSgroup();
        if (psg != null && psg instanceof MultipleSgroup && ((MultipleSgroup)psg).isExpanded()) {
            ungroupSgroup(psg, mol);
        }
    }


    /**
     * Each member atom is removed from both the selection graph and the molecule, and a superatom
     * group's superatom is removed as well.
     */
    private void removeSgroup(Sgroup sg, Molecule mol) {
        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();

        MolAtom[] arr = sg.getAtomArray();
        for (int j = 0; j < arr.length; j++) {
            sel.removeNode(arr[j]);
            mol.removeNode(arr[j]);
        }

        if (sg instanceof SuperatomSgroup) {
            SgroupAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
            sel.removeNode(sa);
            mol.removeNode(sa);
        }

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
    }



    /**
     * setSgroupParent with false detaches the atom from sg. Only if no group contains it
     * afterwards is its attach value reset to 0, and valenceCheck runs only when that value was
     * nonzero.
     */
    private static void ungroupAtom(Molecule mol, Sgroup sg, MolAtom a) {
        mol.setSgroupParent(a, sg, false);

        if (mol.findSgroupContaining(a) == null) {
            int apo = a.getAttach();
            a.setAttach(0);

            if (apo != 0) {
                a.valenceCheck();
            }
        }
    }

}
