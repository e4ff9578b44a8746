package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * <p/>
 * Structure modification class of BeldeTia Marvin
 */

public class MolEditor implements Serializable, StereoConstants {
    public transient Sgroup[] pntSgroups;
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private transient Vector pntSgroupsV;
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient int[] atomAtomMaps = null;
    private transient CTransform3D transformMatrix;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private transient boolean deserializing = false;
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject = null;
    private boolean hadSelection = false;

    /**
     * A transform that only works in the x-y plane leaves these terms zero. Any nonzero term that
     * mixes z with x or y means the view is rotated in 3D.
     */
    public boolean isTransform3D() {
        CTransform3D t = getPainter().getRTransformRef();
        return t.m02 != 0 || t.m12 != 0 || t.m20 != 0 || t.m21 != 0;
    }

    private void initTransient() {
        ptrHistLen = 0;
        // Fixed capacities: 200 pointer-history values and 1024 atom map entries.
        ptrHist = new double[200];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new Vector<>();
    }

    /**
     * Restores the transient state after deserialization.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // defaultReadObject skips transient fields, so the buffers and arrays are rebuilt here.
        // deserializing is true only while that happens.
        in.defaultReadObject();
        deserializing = true;
        initTransient();
        deserializing = false;
    }

    /**
     * Creates or updates a link node and sets its repetition range.
     *
     * @param cmd   the command that tells which repetition bound is set
     * @param index the index of the node atom, or -1 to take it and its outer atoms from the selection
     * @param val   the new repetition bound
     */
    public void createLinkNode(int cmd, int index, int val) {
        MolAtom linkAtom = null;

        MoleculeGraph umol = getMol().getGraphUnion();
        int linkAtomIdx = index;

        int[] outers = {-1, -1};
        boolean defaultOuters = false;
        int min = 1;
        int max = 1;

        // With index -1, the node is the selected atom bonded to all other selected atoms. The
        // first two other selected atoms give the outer ligand indices. If there are fewer than
        // two, the remaining entries stay -1.
        if (index == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            linkAtom = getMiddleSelectionAtom();
            linkAtomIdx = umol.indexOf(linkAtom);
            int k = 0;
            for (int i = 0; i < selectionMol.getAtomCount() && k < 2; i++) {
                MolAtom atom = selectionMol.getAtom(i);
                if (atom != linkAtom) {
                    outers[k] = linkAtom.getLigandIndex(atom);
                    k++;
                }
            }
        } else {
            defaultOuters = true;
            linkAtom = umol.getAtom(index);
        }

        // Command 27 sets the minimum and keeps the stored maximum. Command 28 does the reverse.
        // Any other command leaves both at 1.
        switch (cmd) {
            case 27:
                max = linkAtom.getMaxRepetitions();
                min = val;
                break;
            case 28:
                max = val;
                min = linkAtom.getMinRepetitions();
                break;
        }

        boolean changed = false;

        // A node given by index with at least two bonds gets default outer atoms and skips the
        // validity check.
        if (linkAtom != null && defaultOuters && linkAtom.getBondCount() >= 2) {
            umol.setLinkNodeDefaultOuters(linkAtom);
            changed = true;
        } else {
            // Throws IllegalArgumentException when the node and its outer atoms do not form a
            // valid link node.
            if (!umol.isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
                throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
            }

            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                changed = true;
            }

            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                changed = true;
            }
        }

        if ((linkAtom != null && linkAtom.getMaxRepetitions() != val)) {
            linkAtom.setMaxRepetitions(max);
            changed = true;
        }

        if ((linkAtom != null && linkAtom.getMinRepetitions() != val)) {
            linkAtom.setMinRepetitions(min);
            changed = true;
        }

        // Only an actual change records an undo step.
        if (changed) {
            historize();
        }
    }

    /**
     * Returns the first selected atom that is bonded to every other selected atom, or null if
     * there is none or the selection is empty.
     */
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom linkAtom = null;
        boolean isMiddleAtom;
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom linkAtomCandidate = selectionMol.getAtom(i);
            isMiddleAtom = true;
            for (int i1 = 0; i1 < selectionMol.getAtomCount(); i1++) {
                MolAtom atom = selectionMol.getAtom(i1);

                if (atom != linkAtomCandidate && !atom.isBoundTo(
                        linkAtomCandidate)) {
                    isMiddleAtom = false;
                    break;
                }
            }

            if (isMiddleAtom) {
                linkAtom = linkAtomCandidate;
                break;
            }
        }

        return linkAtom;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Needs a DataSgroup set through setDataSgroupObject. A pointer move with no x or y change
     * returns false and leaves the label alone. Otherwise the full x, y and z difference is added.
     */
    public boolean moveDataSgroupLabel() {
        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }
        DPoint3 o = dataSgroupObject.getAbsoluteXY();
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
        dataSgroupObject.setAbsoluteXY(o);
        return true;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }

    /**
     * When multipage is off, a fixed scale of 1.54 is returned.
     */
    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getHeightFitScale(size, document);
        }
        return 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getSelectedMultipageCell(ps);
        }
        return new DPoint3(0.0, 0.0, 0.0);
    }

    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getWidthFitScale(size, document);
        }
        return 1.54;
    }

    public Dimension getMultipageCellBounds() {
        // Returned as 0 by 0 when multipage is off.
        Dimension bounds = new java.awt.Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getMultipageCellBounds(ps);
        }
        return bounds;
    }

    /**
     * Returns the union of the molecule bounds and the whole page grid in screen coordinates. A
     * grid with no rows or columns adds nothing.
     */
    public Rectangle calcMultipageBoundingRectangle() {
        PageSettings ps = document.getPageSettings();
        Rectangle t = calcMolBoundingRectangle();
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            return t;
        }
        Point corner = getCorner();
        DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x, ps.getUpperLeftPoint().y, 0.0);
        // The far corner is the upper-left point plus the column and row counts times the page
        // size. For example, 2 columns of width 10 starting at x 5 end at x 25.
        DPoint3 point2 = new DPoint3(ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(), ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(), 0.0);
        painter.calcGP(point1);
        painter.calcGP(point2);
        int xmin = (int) Math.round(point1.x + corner.x);
        int width = (int) Math.round(point2.x - point1.x);
        int ymin = (int) Math.round(point1.y + corner.y);
        int height = (int) Math.round(point2.y - point1.y);
        int xmax = Math.max(xmin + width, t.x + t.width);
        int ymax = Math.max(ymin + height, t.y + t.height);
        xmin = Math.min(xmin, t.x);
        ymin = Math.min(ymin, t.y);
        // Math.abs keeps the width and height non-negative.
        return new Rectangle(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
    }

    public boolean isMultipageEnabled() {
        // With no document, multipage counts as off.
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    /**
     * True when neither document has bond sets, or when one has none and the other's set 0 uses
     * colour mode 2.
     */
    private boolean leaveDefaultBondSet(MDocument doc1, MDocument doc2) {
        boolean change1 = false;
        boolean change2 = false;
        if (doc1.getBondSetSize() != 0) {
            change1 = (doc1.getBondSetColorMode(0) == 2 && doc2.getBondSetSize() == 0);
        }
        if (doc2.getBondSetSize() != 0) {
            change2 = (doc2.getBondSetColorMode(0) == 2 && doc1.getBondSetSize() == 0);
        }
        return (doc1.getBondSetSize() == 0 && doc2.getBondSetSize() == 0) || change1 || change2;
    }

    /**
     * Rewrites the set numbers on doc1's atoms and bonds into doc2's index space, and adds any
     * missing set styles to doc2. doc1's set tables are left unchanged.
     */
    public void mergeSets(MDocument doc1, MDocument doc2) {
        mergeAtomSets(doc1, doc2);
        mergeBondSets(doc1, doc2);
    }

    private void mergeBondSets(MDocument doc1, MDocument doc2) {
        MoleculeGraph m = doc1.getMainMoleculeGraph();
        MoleculeGraph mg = doc2.getMainMoleculeGraph();
        // setRefs maps a set number in doc1 to its index in doc2, with -1 meaning not yet mapped.
        // Set numbers must be below 64, or the arrays here overflow.
        int[] setRefs = new int[64];
        for (int i = 0; i < setRefs.length; i++) {
            setRefs[i] = -1;
        }
        boolean[] usedSet = new boolean[64];
        int usedSetIndex = 0;
        for (int j = 0, seq; j < mg.getBondCount(); j++) {
            seq = mg.getBond(j).getSetSeq();
            if (seq >= 0) {
                usedSet[seq] = true;
            }
        }
        // Slot 0 is reserved for the default set, so it is never chosen as a new slot.
        usedSet[0] = true;
        for (int j = 0, seq; j < m.getBondCount(); j++) {
            seq = m.getBond(j).getSetSeq();
            if (seq >= 0) {
                if (setRefs[seq] == -1) {
                    // Reuses the first doc2 set with the same colour and thickness. All later
                    // bonds of this set then take the cached index in setRefs.
                    for (int k = 0; k < doc2.getBondSetSize()
                            && setRefs[seq] == -1; k++) {
                        if (doc2.getBondSetRGB(k) == doc1.getBondSetRGB(seq) &&
                                doc2.getBondSetThickness(k) == doc1.getBondSetThickness(
                                        seq)) {
                            setRefs[seq] = k;
                            m.getBond(j).setSetSeq(k);
                        }
                    }
                    // Set 0 maps to itself only when leaveDefaultBondSet allows it. Otherwise it
                    // is treated like any other unmatched set.
                    if (seq == 0) {
                        if (leaveDefaultBondSet(doc1, doc2)) {
                            setRefs[0] = 0;
                        }
                    }
                    if (setRefs[seq] == -1) {
                        int newIndex = -1;
                        int l = usedSetIndex;
                        // find the first unused set index from usedSetIndex on
                        for (; l <= 63 && newIndex < 0; newIndex = usedSet[l] ? -1 : l, l++) {
                        }
                        // Slot 0 is never handed out. If all 64 slots are taken, newIndex stays -1
                        // and the bond keeps its old sequence number.
                        if (newIndex > 0 && newIndex <= 63) {
                            usedSet[newIndex] = true;

                            if (doc1.getBondSetSize() == 0) {
                                doc2.setBondSetColorMode(newIndex, 2);
                            } else {
                                doc2.setBondSetColorMode(newIndex, doc1.getBondSetColorMode(seq));
                            }

                            // The colour is copied only in colour mode 1. The thickness is always
                            // copied.
                            if (doc1.getBondSetColorMode(seq) == 1) {
                                doc2.setBondSetRGB(newIndex, doc1.getBondSetRGB(seq));
                            }
                            doc2.setBondSetThickness(newIndex, doc1.getBondSetThickness(seq));
                            m.getBond(j).setSetSeq(newIndex);
                            usedSetIndex = newIndex;
                            setRefs[seq] = newIndex;
                        }
                    }
                } else {
                    m.getBond(j).setSetSeq(setRefs[seq]);
                }
            }
        }
    }

    /**
     * Two null fonts count as equal. A null font in doc2 alone never matches.
     */
    private boolean isSameAtomSet(MDocument doc1, MDocument doc2, int seq1,
                                  int seq2) {
        boolean fontEquals = false;
        if (doc1.getAtomSetFont(seq1) == null) {
            if (doc2.getAtomSetFont(seq2) == null) {
                fontEquals = true;
            }
        } else {
            fontEquals = doc1.getAtomSetFont(seq1).equals(doc2.getAtomSetFont(
                    seq2));
        }
        return doc1.getAtomSetRGB(seq1) == doc2.getAtomSetRGB(seq2) &&
                fontEquals;
    }

    private boolean leaveDefaultAtomSet(MDocument doc1, MDocument doc2) {
        boolean change1 = false;
        boolean change2 = false;
        if (doc1.getAtomSetSize() != 0) {
            change1 = (doc1.getAtomSetColorMode(0) == 2 && doc2.getAtomSetSize() == 0);
        }
        if (doc2.getAtomSetSize() != 0) {
            change2 = (doc2.getAtomSetColorMode(0) == 2 && doc1.getAtomSetSize() == 0);
        }
        return (doc1.getAtomSetSize() == 0 && doc2.getAtomSetSize() == 0) || change1 || change2;
    }

    /**
     * Same scheme as mergeBondSets, but sets match on colour and font instead of thickness.
     */
    private void mergeAtomSets(MDocument doc1, MDocument doc2) {
        MoleculeGraph m = doc1.getMainMoleculeGraph();
        MoleculeGraph mg = doc2.getMainMoleculeGraph();
        int[] setRefs = new int[64];
        for (int i = 0; i < setRefs.length; i++) {
            setRefs[i] = -1;
        }
        boolean[] usedSet = new boolean[64];
        int usedSetIndex = 0;
        for (int j = 0, seq; j < mg.getAtomCount(); j++) {
            seq = mg.getAtom(j).getSetSeq();
            if (seq >= 0) {
                usedSet[seq] = true;
            }
        }
        usedSet[0] = true;
        for (int j = 0, seq; j < m.getAtomCount(); j++) {
            seq = m.getAtom(j).getSetSeq();
            if (seq >= 0) {
                if (setRefs[seq] == -1) {
                    for (int k = 0; k < doc2.getAtomSetSize()
                            && setRefs[seq] == -1; k++) {
                        if (isSameAtomSet(doc2, doc1, k, seq)) {
                            setRefs[seq] = k;
                            m.getAtom(j).setSetSeq(k);
                        }
                    }
                    if (seq == 0) {
                        if (leaveDefaultAtomSet(doc1, doc2)) {
                            setRefs[0] = 0;
                        }
                    }
                    if (setRefs[seq] == -1) {
                        int newIndex = -1;
                        int l = usedSetIndex;
                        // find the first unused set index from usedSetIndex on
                        for (; l <= 63 && newIndex < 0; newIndex = usedSet[l] ? -1 : l, l++) {
                        }
                        if (newIndex > 0
                                && newIndex <= 63) {
                            usedSet[newIndex] = true;
                            if (doc1.getAtomSetSize() == 0) {
                                doc2.setAtomSetColorMode(newIndex, 2);
                            } else {
                                doc2.setAtomSetColorMode(newIndex, doc1.getAtomSetColorMode(seq));
                            }

                            if (doc1.getAtomSetColorMode(seq) == 1) {
                                doc2.setAtomSetRGB(newIndex, doc1.getAtomSetRGB(seq));
                            }
                            doc2.setAtomSetFont(newIndex, doc1.getAtomSetFont(seq));
                            m.getAtom(j).setSetSeq(newIndex);
                            usedSetIndex = newIndex;
                            setRefs[seq] = newIndex;
                        }
                    }
                } else {
                    m.getAtom(j).setSetSeq(setRefs[seq]);
                }
            }
        }
    }

    /**
     * Copies the style of every set number used by source's atoms and bonds into the same index in
     * doc. A null source does nothing.
     */
    public void copySets(MDocument doc, MDocument source) {
        if (source != null) {
            MoleculeGraph m = source.getMainMoleculeGraph();
            for (int j = 0, seq; j < m.getAtomCount(); j++) {
                seq = m.getAtom(j).getSetSeq();
                if (seq >= 0) {
                    doc.setAtomSetColorMode(seq, source.getAtomSetColorMode(
                            seq));
                    if (source.getAtomSetColorMode(seq) == 1) {
                        doc.setAtomSetRGB(seq, source.getAtomSetRGB(seq));
                    }
                    doc.setAtomSetFont(seq, source.getAtomSetFont(seq));
                }
            }
            for (int j = 0, seq; j < m.getBondCount(); j++) {
                seq = m.getBond(j).getSetSeq();
                if (seq >= 0) {
                    doc.setBondSetColorMode(seq, source.getBondSetColorMode(
                            seq));
                    if (source.getBondSetColorMode(seq) == 1) {
                        doc.setBondSetRGB(seq, source.getBondSetRGB(seq));
                    }
                    doc.setBondSetThickness(seq, source.getBondSetThickness(
                            seq));
                }
            }
        }
    }

    public void invokeSelectionChangedEvent() {
        boolean hasSelection = !selectionDoc.isEmpty();

        // Fires after a change whenever something is selected, and once when the selection becomes
        // empty. hadSelection is updated only when the event fires.
        if (hasChanged() && (hasSelection || (hadSelection != hasSelection))) {
            String s = hasSelection ? "selected" : "unselected";
            hadSelection = hasSelection;
            if (hasSelection) {
                // Extends a non-empty selection to all objects before listeners are told.
                selectionDoc.selectAllObjects(true);
            }
            sketchCanvas.callback("fireSelectionPropertyChange", s);
        }
    }

    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        if (o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) o).getParentLine();
            if (parentLine != null) {
                MDocument doc = getDocument();
                MoleculeGraph docMol = doc.getMainMoleculeGraph();
                // For an R-group molecule, the reaction is looked up on its root.
                if (docMol instanceof RgMolecule) {
                    docMol = ((RgMolecule) docMol).getRoot();
                }
                isRMidPoint = docMol instanceof RxnMolecule
                                      && ((RxnMolecule) docMol).getItsArrow() == parentLine;
            }
        }
        return isRMidPoint;
    }

}
