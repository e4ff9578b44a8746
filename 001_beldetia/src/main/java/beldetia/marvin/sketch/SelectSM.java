/*
 * Implements the select-and-move sketch mode, turning pointer presses, drags and releases into
 * selection changes and moves of the editor's current fragment. buttonDown either starts a
 * rectangle selection through selectUtil, or updates the selection and copies it into a current
 * fragment with startMoving. pointerDrag then forwards to selectUtil or to the editor's
 * moveOrRotateCurfrag, and buttonUp finishes whichever of the two was started. selectUtil is the
 * mode's only state of its own, so it must be set by the editor constructor or initSketchMode
 * before any event arrives.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sketch mode for selecting and moving. A press on empty space starts a rectangle selection
 * (without Shift the old selection is dropped first); a press on an atom, bond, S-group or
 * graphics object selects it (a double click selects the whole fragment, Shift adds to the
 * selection), and dragging then moves the selection. With Shift near the selection the editor
 * offers moving or rotating it. A moved selection that ends on atoms of the rest of the
 * molecule is joined to them.
 */
public class SelectSM extends SketchMode
{
    private static final long serialVersionUID = 3302871451873360515L;

    /**
     * Rectangle-selection helper bound to the editor; left null by the no-argument constructor and
     * by initSketchMode with a null editor.
     */
    private SelectUtil selectUtil;

    /**
     * Leaves selectUtil null until initSketchMode supplies an editor.
     */
    public SelectSM()
    {
    }

    public SelectSM(MolEditor e)
    {
        super(e);
        selectUtil = new SelectUtil(e);
    }

    public SelectSM(SelectSM so)
    {
        super(so);
        selectUtil = (so.selectUtil != null) ? (SelectUtil) so.selectUtil.clone() : null;
    }

    @Override
    public void initSketchMode(MolEditor e)
    {
        super.initSketchMode(e);
        // Builds a fresh helper for the new editor instead of keeping one bound to a previous
        // editor.
        selectUtil = (e != null) ? new SelectUtil(e) : null;
    }

    @Override
    public boolean containedObjectEquals(SketchMode o)
    {
        // Holds no object of its own, so any two select modes are equal.
        return (o != null) && (o instanceof SelectSM);
    }

    @Override
    public Object clone()
    {
        return new SelectSM(this);
    }

    @Override
    public boolean canPointToAtom()
    {
        return true;
    }

    @Override
    public boolean canPointToBond()
    {
        return true;
    }

    @Override
    public boolean canPointToSgroup()
    {
        return true;
    }

    @Override
    public boolean canPointToMObject()
    {
        return true;
    }

    @Override
    public SelectUtil getSelectUtil()
    {
        return selectUtil;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers)
    {
        MolEditor medit = getEditor();
        // With a persistent move mode the press does nothing and returns 0; buttonUp does the
        // same, so neither half of the gesture runs here.
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        boolean shift = (modifiers & InputEvent.SHIFT_MASK) != 0;
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            // Shift near the selection: move or rotate it as the editor offers
            if (medit.canMovCurfrag || medit.canRotCurfrag) {
                // Rotation wins when both are offered: mode 2 rotates, mode 1 moves.
                startMoving(medit.canRotCurfrag ? 2 : 1);
                return 1;
            }
            PointedObject po = medit.getPointedObject();
            // An atom pair counts as empty space here. Without Shift, an existing selection first
            // goes through editor command 14, which the class comment describes as dropping it.
            if (po == null || po instanceof AtomPairPO) {
                if (!shift && medit.hasSelection()) {
                    medit.edit0(14);
                }
                selectUtil.begRS();
                return 1;
            }
            // A single click on an already selected object keeps the selection as it is, so the
            // whole selection is dragged; a double click always selects again, growing to the
            // fragment.
            if (dblClick || !isSelected(po)) {
                if (!shift) {
                    medit.unselect();
                }
                select(po, dblClick);
                medit.rationalizeSelection();
                medit.select();
                medit.invokeSelectionChangedEvent();
            }
            // Runs even when nothing was selected; startMoving then returns without setting a
            // current fragment.
            startMoving(1);
        }
        return 1;
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist)
    {
        MolEditor medit = getEditor();
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        int ret = 0;
        // A rectangle in progress is finished and reported as 1; otherwise the move branch below
        // runs.
        if (selectUtil.isSelecting()) {
            selectUtil.endS();
            medit.select();
            medit.invokeSelectionChangedEvent();
            ret = 1;
        } else {
            Molecule mol = medit.getMol();
            synchronized (mol.getLock()) {
                MDocument cf = medit.getCurfrag();
                if (!cf.isEmpty()) {
                    // Only a dragged fragment gives 2, which is the only result that reaches
                    // historize. For example, a press on an atom released without a drag clears
                    // the fragment and returns 0, leaving no history entry. The join runs only
                    // when the join has a primary part.
                    if (medit.isDragged()) {
                        MolJoin j = medit.getCurfragJoin();
                        if (j != null && j.getPrimary() != null) {
                            medit.join(j, cf, false, false);
                            medit.restoreNonReactionIfPossible();
                        }
                        ret = 2;
                    }
                    medit.clearCurfrag();
                }
                // The move mode and the joint atom are reset even when the fragment was already
                // empty.
                medit.setMoveMode(0, false);
                medit.jointAtom = null;
            }
        }
        if (doHist && ret == 2) {
            medit.historize();
        }
        // The dragged flag is cleared on both branches, so the next press starts undragged.
        medit.setDragged(false);
        return ret;
    }

    @Override
    public boolean pointerMove(int modifiers)
    {
        // Without a rectangle selection in progress, pointer moves are ignored and reported as
        // false.
        return selectUtil.isSelecting() && selectUtil.doS();
    }

    @Override
    public boolean pointerDrag(int modifiers)
    {
        MolEditor medit = getEditor();
        if (selectUtil.isSelecting()) {
            return selectUtil.doS();
        }
        // Outside a rectangle selection, the drag moves or rotates the fragment set by
        // startMoving.
        return medit.moveOrRotateCurfrag(false);
    }

    @Override
    public boolean pointerCopyDrag(int modifiers)
    {
        return true;
    }

    @Override
    public void reset()
    {
        selectUtil.reset();
    }

    @Override
    public void paintTemps1(Graphics g)
    {
        selectUtil.paintTemps1(g);
    }

    @Override
    public void prepareMolPaint()
    {
        selectUtil.prepareMolPaint();
    }

    /**
     * Makes the selection the current fragment, to be moved (mode 1) or rotated (mode 2) by
     * dragging.
     */
    private void startMoving(int mode)
    {
        MolEditor medit = getEditor();
        MSelectionDocument seldoc = medit.getSelectionDocument();
        if (seldoc.isEmpty()) {
            return;
        }
        // The fragment gets a new molecule fused from the selected graph. Every graphics object
        // except MChemicalStruct is copied over, so the fragment holds the same atoms, bonds and
        // graphics objects as the selection.
        SelectionMolecule sel = new SelectionMolecule();
        sel.fuse(seldoc.getMainMoleculeGraph());
        MSelectionDocument cf = new MSelectionDocument(sel);
        for (int i = 0; i < seldoc.getObjectCount(); i++) {
            MObject o = seldoc.getObject(i);
            if (!(o instanceof MChemicalStruct)) {
                cf.addObject(o);
            }
        }
        medit.setCurfrag(cf);
        medit.setMoveMode(mode, false);
    }

    private boolean isSelected(PointedObject po)
    {
        // Atoms and bonds are looked up in the selected graph, graphics objects in the document.
        // Any other contained object, such as an atom array, counts as unselected.
        MDocument seldoc = getEditor().getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        Object o = po.getContainedObject();
        if (o instanceof MolAtom) {
            return sel.contains((MolAtom) o);
        } else if (o instanceof MolBond) {
            return sel.contains((MolBond) o);
        } else if (o instanceof MObject) {
            return seldoc.contains((MObject) o);
        } else if (o instanceof Sgroup) {
            // An S-group counts as selected only if all of its atoms are, and it has at least one;
            // an empty S-group therefore always counts as unselected.
            Sgroup sg = (Sgroup) o;
            for (int i = 0; i < sg.getAtomCount(); i++) {
                if (!sel.contains(sg.getAtom(i))) {
                    return false;
                }
            }
            return sg.getAtomCount() > 0;
        }
        return false;
    }

    /**
     * Adds the pointed object to the selection; with <code>whole</code> the whole fragment of a
     * pointed atom or bond.
     */
    private void select(PointedObject po, boolean whole)
    {
        MolEditor medit = getEditor();
        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        Object o = po.getContainedObject();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        if (o instanceof MolAtom) {
            atoms.add((MolAtom) o);
        } else if (o instanceof MolBond) {
            // A bond is selected through both of its end atoms.
            atoms.add(((MolBond) o).getAtom1());
            atoms.add(((MolBond) o).getAtom2());
        } else if (o instanceof Sgroup) {
            Sgroup sg = (Sgroup) o;
            for (int i = 0; i < sg.getAtomCount(); i++) {
                atoms.add(sg.getAtom(i));
            }
        } else if (o instanceof MObject && !seldoc.contains((MObject) o)) {
            seldoc.addObject((MObject) o);
        }
        if (whole) {
            // walk the bonds to the whole fragment
            for (int k = 0; k < atoms.size(); k++) {
                MolAtom a = atoms.get(k);
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolAtom b = a.getBond(i).getOtherAtom(a);
                    if (b != null && !atoms.contains(b)) {
                        atoms.add(b);
                    }
                }
            }
        }
        for (MolAtom a : atoms) {
            MolEditor.selectNode(a, sel);
        }
    }

    // ///////////////// Serialization /////////////////////////////////

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Format: version byte 0, then selectUtil, as in RubberSM.
        oos.writeByte(0);
        oos.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        int version = ois.readByte();
        // Any version byte above 0 is rejected before the helper is read.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                                  + version + ")");
        }
        selectUtil = (SelectUtil) ois.readObject();
    }
}
