package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants
{

    /** atom size */
    private double         atomSize;

    /** bond spaces */
    private double         bondSpacing;

    private double         stickdst;     /* max atom-pointer distance to connect */

    private double         mergedst;     /* max distance to merge atoms */

    private double          ptrX;         /* pointer position */

    private double          ptrY;

    private double          ptrZ;

    private transient PointedObject pntObject;     /* atom or bond near the pointer */

    
    private int           moveMode = 0;

    transient private DataOutputStream outputStream;

    /**
     * Edits an attribute of an object.
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final Color arg) {
        // The object is identified by its index in document, both in the record and in edit0, so
        // the index must match on replay. An object not in the document writes nothing and returns
        // false.
        final int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        if (outputStream != null) {
            try {
                // Record layout: tag byte 17, command byte, object index int, then a flag byte (0
                // for a null colour, 1 followed by the RGB int). A write failure is only printed;
                // the edit is still applied.
                outputStream.writeByte(17);
                outputStream.writeByte(cmd);
                outputStream.writeInt(i);
                if (arg == null) {
                    outputStream.writeByte(0);
                } else {
                    outputStream.writeByte(1);
                    outputStream.writeInt(arg.getRGB());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(cmd, i, arg);
    }

    private synchronized boolean edit0(final int cmd, final int i, final Color arg) {
        final MObject mo = document.getObject(i);
        if (mo != null) {
            // Command 0 sets the colour, 1 the line colour and 2 the background. Any other command
            // changes nothing but still historizes and returns true.
            switch (cmd) {
            case 0:
                mo.setColor(arg);
                break;
            case 1:
                mo.setLineColor(arg);
                break;
            case 2:
                mo.setBackground(arg);
                break;
            }
            historize();
            return true;
        }
        return false;
    }

    
    /**
     * Edits double ~MObject attribute.
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final double arg) {
        final int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        if (outputStream != null) {
            try {
                // Record layout: tag byte 18, command byte, object index int, then the double
                // value.
                outputStream.writeByte(18);
                outputStream.writeByte(cmd);
                outputStream.writeInt(i);
                outputStream.writeDouble(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(cmd, i, arg);
    }

    private synchronized boolean edit0(final int cmd, final int i, final double arg) {
        final MObject mo = document.getObject(i);
        if (mo != null) {
            // Commands 0 and 2 to 7 cast the object to MPolyline and command 8 casts it to
            // MTextBox. Only command 1 checks the type, and it sets the arc angle only on a
            // two-point polyline.
            switch (cmd) {

            
            case 0:
                ((MPolyline)mo).setThickness(arg);
                break;
            case 1:
                if (mo instanceof MPolyline) {
                    MPolyline pl = (MPolyline)mo;
                    if (pl.getPointCount() == 2) {
                        pl.setArcAngle(arg);
                    }
                }
                break;

            case 2:
            case 3:
                // Commands 2 and 3 select end 0 or 1; command 3 sets the skip of end 1. Commands 4
                // to 7 use the same offset scheme for arrow length and width.
                final int j = cmd - 2;
                ((MPolyline)mo).setSkip(j, arg);
                break;
            case 4:
            case 5:
                ((MPolyline)mo).setArrowLength(cmd - 4, arg);
                break;
            case 6:
            case 7:
                ((MPolyline)mo).setArrowWidth(cmd - 6, arg);
                break;
            case 8:
                ((MTextBox)mo).setFontScale(arg);
                break;
            }
            historize();
            return true;
        }
        return false;
    }

    
    /**
     * Selects the bound molecule and all objects into one group,
     * making possible to move them with mouse in one operation.
     * Of the bound molecule, selects all atoms and bonds.
     */
    void select() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            getDocument().selectAllObjects(false);
            selectionDoc.selectAllObjects(true);
            rationalizeSelection();
        }
    }

    
    /**
     * Edits String ~MObject attribute.
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final String arg) {
        final int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        if (outputStream != null) {
            try {
                outputStream.writeByte(19);
                outputStream.writeByte(cmd);
                outputStream.writeInt(i);
                // writeChars writes each char as two bytes and writes no length before them.
                outputStream.writeChars(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return editMObject0(cmd, i, arg);
    }
    
    private synchronized boolean editMObject0(final int cmd, final int i, final String arg) {
        final MObject mo = document.getObject(i);
        if (mo != null) {
            switch (cmd) {
            case 0:
                ((MTextBox)mo).setBaseFontFamily(arg);
                break;
            }
            historize();
            return true;
        }
        return false;
    }

    
    /**
     * Deselects all objects.
     */
    public void unselect() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MTextBox t = getTheSelectedMTextBox();
            // The focus is cleared before deselecting, so an empty focused text box is removed
            // while it is still known.
            if (t != null) {
                if (t == document.getFocus()) {
                    setFocus(null);
                }
            }
            selectionDoc.selectAllObjects(false);
            selectionDoc.clear();
            document.setObjectContainingSelection(null);
        }
    }

    /**
     * Clears the focus after a change of the document selection,
     * so a focused MTextBox loses focus.
     */
    public void updateFocus() {
        // Always clears the focus, which also removes a previously focused empty text box.
        MTextBox t = null;
        setFocus(t);
    }

    /**
     * Sets the focus to an MObject.
     * Defocus the MObject which is a MTextBox and is empty,
     * and remove it from the internal and selection documents.
     * Historize the current state on change.
     */
    public void setFocus(final MObject o) {
        final MDocument doc = document;
        MObject old = doc.getFocus();
        /* remove the old TextBox if it is unused */
        if ((old != null) && (old != o) && old instanceof MTextBox) {
            if (old.isEmpty()) {
                doc.removeObject(old);
                selectionDoc.removeObject(old);
                old = null;
            }
        }

        doc.setFocus(o);
        final MTextBox t = ((o != null) && (o instanceof MTextBox)) ? (MTextBox)o : null;
        doc.setObjectContainingSelection((t != null) && t.hasSelection() ? t : null);

        if ((old != null) && (old != o) && old instanceof MTextBox) {
            String s = ((MTextBox)old).getText();

            // The text is compared with the object at the same index in the previous history
            // entry. A new state is historized only if the text differs or no comparable text box
            // is there.
            int i = doc.indexOf(old);
            MDocument prevdoc = (molHist.length == 0 || molHistCur <= 0)? null
                        : molHist[molHistCur - 1];
            if   ((prevdoc != null)
                  && (i < prevdoc.getObjectCount() )
                  && prevdoc.getObject(i) instanceof MTextBox ) {
                String prevs = ((MTextBox)prevdoc.getObject(i)).getText();
                if (!prevs.equals(s)) {
                    historize();
                }
            } else {
                historize();
            }
        }
     }

	
    
    private MTextBox getTheSelectedMTextBox() {
        final MObject o = getTheSelectedMObject();
        return (o != null && o instanceof MTextBox) ? (MTextBox)o : null;
    }

    /**
     * Returns null if a non-empty chemical structure is selected, if more than one other object is
     * selected, or if two or more empty structures are selected. One text box plus one empty
     * structure returns the text box.
     */
    MObject getTheSelectedMObject() {
        /* Returns a single selected MObject.
         * A selected graph and an empty MObject (MTextBox) are neglected here.
         */
        int nm = 0;
        MObject o = null;
        for (int i = 0; i < selectionDoc.getObjectCount(); ++i) {
            final MObject mo = selectionDoc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                if (mo.isEmpty()) {
                    ++nm;   /* empty MChemicalStructs are OK */
                } else {
                    return null;
                }
            } else {
                if (o != null) {
                    return null;
                }
                o = mo;
            }
        }
        return (nm < 2) ? o : null;
    }

    
    public MObject[] getSelectedMObjects() {
        /* Returns the (non-graph) MObjects in the selection document. */
        Vector v = new Vector();
        for (int i = 0; i < selectionDoc.getObjectCount(); ++i) {
            MObject o = selectionDoc.getObject(i);
            if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                v.addElement(o);
            }
        }
        final MObject[] objs = new MObject[v.size()];
        v.copyInto(objs);
        return objs;
    }

        
    public int getSelectedPointCount() {
        final MDocument seldoc = getSelectionDocument();
        int npoints = 0;        
        for (int i = 0; i < seldoc.getObjectCount(); ++i) {
            npoints += seldoc.getObject(i).getPointCount();
        }
        return npoints;
    }

    
    public MDocument join(MolJoin j, MDocument gdoc, 
            boolean aromerge, boolean bondmerge) {
        /* 
         * join the molecule graphs in the gdoc document
         * placed into the original pointer center point 
         */
        final MoleculeGraph g = (gdoc == null ? null 
                                 : gdoc.getMainMoleculeGraph());
        SelectionMolecule sg = (j != null) ? j.join(g, aromerge, bondmerge)
                                           : null;
        // When the join gives no graph but gdoc holds more than one object, an empty selection
        // molecule is created so that the other objects can still be pasted.
        if (sg == null && gdoc.getObjectCount() > 1) {
            /* ensure pasting of objects */
            sg = new SelectionMolecule();
        }
        if (sg != null) {
            MDocument doc = new MSelectionDocument(sg);

            // now add the objects of gdoc except the graph
            for (int i = 0; i < gdoc.getObjectCount(); ++i) {
                MObject o = gdoc.getObject(i);
                if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                    doc.addObject(o);
                }
            }

            /* delete selected but detached atoms */
            MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
            Molecule mol = getMol();
            // The loop runs backwards, so removing a node does not shift atoms still to be
            // visited.
            for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
                if (!mol.contains(sel.getAtom(i))) {
                    sel.removeNode(i);
                }
            }
            return doc;
        }
        return null;
    }


    /**
     * Order matters. Half-selected arrows are trimmed first, then a text selection is dropped when
     * more than one object or any atom is selected, and the focus is cleared last.
     */
    void rationalizeSelection() {
        rationalizeSelectionWithoutUpdateFocus();
        final MDocument seldoc = selectionDoc;
        final MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        /* no object holds a text selection if more objects or atoms are selected */
        if (seldoc.getObjectCount() > 1 || !sel.isEmpty() ) {
            getDocument().setObjectContainingSelection(null);
            selectionDoc.setObjectContainingSelection(null);
        }
        updateFocus();
    }
        
    
    /**
     * Unselects an attached arrow whose atoms are only partly selected.
     */
    private void rationalizeSelectionWithoutUpdateFocus() {
        Molecule mol = getMol();
        final MDocument seldoc = selectionDoc;
        final MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        final MoleculeGraph umol = mol.getGraphUnion();

        for (int i = umol.getBondCount() - 1; i >= 0; --i) {
            final MolBond b = umol.getBond(i);
            if (b.isArrow()) {
                final MolAtom a1 = b.getAtom1();
                final MolAtom a2 = b.getAtom2();
                // Only a free-standing arrow is checked, meaning both end atoms have that single
                // bond. If just one end is selected, that end is deselected so the arrow is not
                // moved by one end.
                if (a1.getBondCount() == 1 && a2.getBondCount() == 1) {
                    final boolean sel1 = a1.isSelected();
                    final boolean sel2 = a2.isSelected();
                    if (sel1 && !sel2) {
                        a1.setSelected(false);
                        sel.removeNode(a1);
                    } else if (!sel1 && sel2) {
                        a2.setSelected(false);
                        sel.removeNode(a2);
                    }
                }
            }
        }
    }

    
    /** 
     * select a node then
     * select the edges between it and the already selected nodes
     */
    static void selectNode(final CNode node, final CGraph sel) {
        // An edge is added only when its other node is already selected, and neither nodes nor
        // edges are added twice.
        if (!sel.contains(node)) {
            sel.add(node);
        }
        for (int j = 0; j < node.getEdgeCount(); ++j) {
            final CEdge edge = node.getEdge(j);
            final CNode a = edge.getOtherNode(node);
            if (sel.contains(a) && !sel.contains(edge)) {
                sel.add(edge);
            }
        }
    }

    
    /**
     * Unselects an atom from the selection document.
     */
    void unselectAtom(final MolAtom a) {
        selectionDoc.removeNodeFromGraphs(a);
        a.setSelected(false);
        updateFocus();
    }

    
    private int rotMethod = 0;
    
    private MDocument           document;

    private MSelectionDocument  selectionDoc;

    private boolean   persistentMoveMode = false;

    
    private MDocument[]     molHist;        /* document buffer */

    private MolPainter      painter;

    private int             molHistCur;


    public DPoint3 getO() {
        return document.getMainMoleculeGraph().getLocation();
    }

    
    /**
     * @return an object near the pointer if defined
     */
    public Object getObjectAtPointer() {
        final PointedObject so = pntObject;
        return (so != null) ? so.getContainedObject() : null;
    }

    
    public MPoint getMPointerPos(final boolean objectOnly) {
        final PointedObject so = pntObject;
        MPoint p = (so != null) ? so.getContainedObjectMPointerPos() : null;
        // Falls back to the plain pointer position only when objectOnly is false.
        if (p == null && !objectOnly) {
            p = new MPoint(getPointerPos());
        }
        return p;
    }

    
    public int rgroupIdOf(final MolAtom atom) {
        Molecule mol = getMol();
        if(mol instanceof RgMolecule && atom != null) {
            RgMolecule rmol = (RgMolecule)mol;
            synchronized (mol.getLock()) {
                return rmol.rgroupIdOf(atom);
            }
        }
        // Returns -1 for a null atom or when the molecule is not an R-group molecule.
        return -1;
    }

    
    public boolean enableRgroups() {
    	return (painter.getCommon().getDispopts() & 0x4000000) != 0;
    }
    
    
    
    /**
     * @return the most structured molecule
     */
    public Molecule getMol() {
        Molecule mol = (Molecule)document.getMainMoleculeGraph();
        // When R-groups are disabled by the display option, edits act on the root graph instead of
        // the R-group molecule.
        if (!enableRgroups() && mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        }
        return mol;
    }
    
    
    public MDocument getDocument() {
        return document;
    }

    private void setDocument(MDocument doc, boolean keepView) {
        // The view is reset unless it is to be kept and the new document has content. The old
        // selection document is cleared only after the new one is installed.
        if(!keepView || doc.isEmpty()) {
            setIdentityTransform();
        }

        final MDocument olddoc = document;
        if (olddoc != doc) {
            final MDocument oldsel = selectionDoc;
            document = doc;
            final MSelectionDocument sel = createSelectionDoc(doc);
            selectionDoc = sel;
            if (oldsel != null) {
                oldsel.clear();     /* detach */
            }
        }
    }

    /**
     * Retrieves a molecules' selection as a new MoleculeGraph instance.
     * @return new instance of MoleculeGraph
     */
    public Molecule getMolSelection() {
        // An empty selection gives a new empty Molecule.
        if (selectionDoc.isEmpty()) {
            return new Molecule();
        }
        final Molecule mol = getMol();
        Molecule s = mol.cloneMolecule();
        /* remove the not selected atoms */
        mol.getGraphUnion();
        MoleculeGraph us = s.getGraphUnion();
        // Unselected atoms are removed from the clone, working backwards. Kept atoms lose their
        // selected flag so the result carries no selection.
        for (int i = us.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = us.getAtom(i);
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                s.removeNode(a);
            }
        }

        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;
        if (s instanceof RgMolecule) {
            rgmol = (RgMolecule)s;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }
        } else if(s instanceof RxnMolecule) {
            rxmol = (RxnMolecule)s;
        }
        if(rxmol != null) {
            rxmol.removeEmptyComponents();
            int nr = rxmol.getReactantCount();
            int np = rxmol.getProductCount();
            int na = rxmol.getAgentCount();
            // A reaction left with a single component in total is reduced to a plain molecule.
            // Inside an R-group molecule it replaces the root; otherwise it replaces s.
            if (nr + np + na == 1) {
                Molecule m = new Molecule();
                Molecule mm = rxmol.simplifyIncompleteReactionToMolecule();
                mm.clonelesscopy(m);
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    s  = m;
                }
            }
        }
        

        final MDocument sdoc = (MDocument)(new MDocument(selectionDoc));
        copySets(sdoc, document);
        sdoc.setMainMoleculeGraph(s);

        for (int i = 0; i < sdoc.getObjectCount(); ++i) {
            /* deselect all MObject in the cloned document */
            sdoc.getObject(i).setSelected(false);
        }
        return s;
    }

    

    public MSelectionDocument getSelectionDocument() { return selectionDoc; }

    
    /**
     * @return the document and all objects are selected
     */
    public boolean isAllSelected() {
        MDocument doc = document;
        MDocument sel = selectionDoc;
        // Only object counts and atom counts of the graph unions are compared; bonds are not.
        if (doc.getObjectCount() == sel.getObjectCount()) {
            MoleculeGraph m  = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            return m.getAtomCount() == sm.getAtomCount();
        }
        return false;
    }

    

    private MDocument    curfrag;

    private MolJoin   curfragJoin = null;

    
    
    public void setCurfrag(final MDocument doc) {
        final MDocument old = curfrag;
        if (old != doc) {
            curfrag = doc;
            // The previous fragment must be non-null, since it is cleared after being replaced.
            old.clear(); /* detach it from selection */
        }
    }

    public MDocument getCurfrag() { return curfrag; }

    public MolJoin getCurfragJoin() { return curfragJoin; }

    public void setCurfragJoin(MolJoin j) { curfragJoin = j; }

    
    
    public int getMoveMode() { return moveMode; }

    
    
    public void setMoveMode(final int mode, final boolean persistent) {
        moveMode = mode;
        persistentMoveMode = persistent;
        // Changing the move mode always resets the rotation method.
        rotMethod = 0;
    }

    
    
    public boolean isMoveModePersistent() {
        return persistentMoveMode;
    }

    
    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule)selectionDoc.getMainMoleculeGraph();
    }
    
    
    public double[] calcMolBoundsInMolCoords() {
        final Molecule mol = getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            MoleculeGraph umol = mol.getGraphUnion();
    
            // Returns null for a molecule with no atoms. Callers read elements 0 to 2 as one
            // corner and 3 to 5 as the opposite corner.
            if (umol.getAtomCount() == 0) {
                return null;
            }
    
            final double[] borders = painter.preCalcBounds(mol);
            return borders;
        }
    }

    
    public Rectangle calcMolBoundingRectangle() {
        double[] borders = calcMolBoundsInMolCoords();
        if (borders == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        final Point corner = getCorner();
        final DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
        final DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
        painter.calcGP(point1);
        painter.calcGP(point2);
        // Both corners are converted by the painter and offset by getCorner, and each value is
        // rounded on its own. For example, x values 10.4 and 50.6 with corner 5 give xmin 15 and
        // width 40.
        int xmin = (int)Math.round(point1.x + corner.x); 
        int width = (int)Math.round(point2.x - point1.x);
        int ymin = (int)Math.round(point1.y + corner.y);
        int height = (int)Math.round(point2.y - point1.y);
        return new Rectangle(xmin, ymin, width, height);
    }

    
    /**
     * Returns null when doc has no objects. Otherwise element 0 is the rotation pivot and element
     * 1 is a Double radius, left out when only one point is counted. Atoms count once toward both
     * the center and the point total. Any other object adds its center once but adds all its
     * points to the total.
     */
    private Object[] calcRotGeom(MDocument doc) {
        /* returns a point with the geometrical center of the doc's objects in
         * array element [0] where element [1] is its 'radius'
         * (present unless there is only one point).
         *
         * the atom is returned in [0] if exactly one atom has a ligand
         * outside the selection
         */
        double x = 0, y = 0, z = 0;
        MolAtom aa = null;
        int nrotc = 0;

        int n = 0;
        int n2 = 0;
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            final MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                final MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
                final MoleculeGraph u = m.getGraphUnion();
                for (int j = 0; j < u.getAtomCount(); ++j) {
                    final MolAtom a = u.getAtom(j);
                    x += a.getX();
                    y += a.getY();
                    z += a.getZ();
                    /* is there a ligand outside selection? */
                    for (int k = a.getBondCount() - 1; k >= 0; --k) {
                        if (!u.contains(a.getLigand(k))) {
                            // Setting k to 0 ends the ligand loop, so an atom with several outside
                            // ligands still counts only once toward nrotc.
                            aa = a; ++nrotc; k = 0;
                        }
                    }
                    ++n;
                    ++n2;
                }
            } else {
                final DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                x += p.x;
                y += p.y;
                z += p.z;
                ++n;
                n2 += o.getPointCount();
            }
        }

        if (n == 0) {
            return null;
        }
        x /= n;
        y /= n;
        z /= n;

        final Object[] g = new Object[(n2 == 1) ? 1 : 2];
        // The pivot is the single atom bonded to something outside its own graph union. If no atom
        // or several atoms have such a bond, the averaged center is used instead.
        if (nrotc == 1) {
            x = aa.getX();
            y = aa.getY();
            z = aa.getZ();
            g[0] = aa;
        } else {
            /* selection is connected or multiple: use geometric center */
            g[0] = new DPoint3(x, y, z);
        }

        double x2 = 0;
        double y2 = 0;
        double z2 = 0;
        CTransform3D trot = painter.getRTransformRef();
        CTransform3D tinvrot = painter.getInvRTransformRef();
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            final MObject o = doc.getObject(i);
            for (int j = 0; j < o.getPointCount(); ++j) {
                final DPoint3 p = o.getPoint(j).getLocation(trot);
		// Each point is mapped by the rotation and then back by its inverse before it is compared
		// with the center taken from the atom coordinates.
		tinvrot.transform(p);
                double dx = (p.x - x);
                double dy = (p.y - y);
                double dz = (p.z - z);
                x2 += dx * dx;
                y2 += dy * dy;
                z2 += dz * dz;
            }
        }
        if (n2 != 1) {
            // The radius is the root-mean-square distance of all points from the pivot. For
            // example, points at distances 1 and 3 give sqrt((1 + 9) / 2), about 2.24.
            g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
        }
        return g;
    }

    DPoint3 getScreenFromMolPos(final DPoint3 p) {
        // Transforms p in place and returns the same instance.
        painter.getRTransformRef().transform(p);
        return p;
    }

    /** @return true if document has no child molecules (atoms) or graphics. */
    public boolean isEmpty() { return document.isEmpty(); }
    
    public boolean hasSelection() { return !selectionDoc.isEmpty(); }
    
    public double getAtomSize() { return atomSize; }
    
    public double getBondSpacing() { return bondSpacing; }
    
    
    public double getMergedst() { return mergedst; }
    
    public double getStickdst() { return stickdst; }
    
    public DPoint3 getPointerPos() {
        final DPoint3 p = getScreenPointerPos();
        // Converts the screen position to molecule coordinates with the inverse rotation. Each
        // call returns a new point.
        painter.getInvRTransformRef().transform(p);
        return p;
    }
    
    /** @return pointer pos in screen coord system */
    public DPoint3 getScreenPointerPos() { return new DPoint3(ptrX, ptrY, ptrZ); }
    
    public DPoint3 getPrevPointerPos() {
        final DPoint3 p = getPrevScreenPointerPos();
        painter.getInvRTransformRef().transform(p);
        return p;
    }
    

}
