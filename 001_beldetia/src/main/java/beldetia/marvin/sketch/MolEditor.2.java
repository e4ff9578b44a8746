package beldetia.marvin.sketch;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * <code>MolEditor</code> class is a convenient interface for editing atoms,
 * bonds and reaction components.
 */
public class MolEditor implements Serializable, StereoConstants
{
    private MDocument document;
    private MSelectionDocument selectionDoc;
    boolean mouseInside;
    boolean dragged;
    private MDocument[] molHist;
    private MolPainter painter;
    private int molHistCur;
    private SketchMode sketchMode;
    public boolean bondrawMode;
    /**
     * This field is not serialized. Commands are written to it only while it is non-null.
     */
    private transient DataOutputStream outputStream;


    /**
     * Applies an atom or bond block command to the atom and bond with the
     * given index. Index -1 means the first atom/bond of the current piece.
     * @return true if the molecule has been changed
     */
    private boolean abEdit0(int cmd, int i, int val) {
        Molecule edited = getMol();
        Molecule m = edited;
        // An index of -1 switches to the current piece and its first atom/bond. The lock is still
        // taken on the whole edited molecule.
        if (i == -1) {
            m = getPiece();
            i = 0;
        }

        // BEGIN critical region

        boolean changed = false;
        synchronized (edited.getLock()) {
            MoleculeGraph u = m.getGraphUnion();
            // The same index selects both an atom and a bond. If it is out of range, the reference
            // is null and the guarded commands leave changed false.
            MolAtom a = (i < u.getAtomCount() ? u.getAtom(i) : null);
            MolBond b = (i < u.getBondCount() ? u.getBond(i) : null);

            switch (cmd) {
                case 20: // atom type
                    if (a != null) {
                        // The existing atom object is overwritten in place, so bonds and other
                        // references to it stay valid.
                        a.set(new MolAtom(val));
                        ungroupSgroupOf(a);
                        changed = true;
                        a.valenceCheck();
                    }
                    break;

                case 21: // mass number
                    if (a != null) {
                        a.setMassno(val);
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 22: // charge
                    if (a != null) {
                        a.setCharge(val);
                        a.valenceCheck();
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 23: // radical
                    if (a != null) {
                        a.setRadical(val);
                        a.valenceCheck();
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 24: // R-group, keeping link node repetitions
                    if (a != null) {
                        // Repetition limits are read before clear() and written back afterwards,
                        // so the link node settings survive the change.
                        int lnkmin = a.getMinRepetitions();
                        int lnkmax = a.getMaxRepetitions();

                        a.clear();
                        a.setMinRepetitions(lnkmin);
                        a.setMaxRepetitions(lnkmax);
                        a.setAtno(115);
                        a.setMassno(0);
                        a.setRgroup(val);
                        a.valenceCheck();
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 25: // chirality
                    // A chirality value of 0 is ignored. Otherwise changed reports whether
                    // setChirality altered anything.
                    if (a != null && val != 0) {
                        ungroupSgroupOf(a);
                        changed = u.setChirality(i, val);
                    }
                    break;

                case 26: // atom map
                    if (a != null) {
                        // A history entry is made only when the map number actually differs.
                        if (a.getAtomMap() != val) {
                            a.setAtomMap(val);
                            changed = true;
                        }
                    }
                    break;

                case 27:
                    // These commands always report no change here, so this method does not
                    // historize them.
                    createLinkNode(cmd, i, val);
                    changed = false;
                    break;

                case 28:
                    createLinkNode(cmd, i, val);
                    changed = false;
                    break;
                case 29: // reaction stereo
                    if (a != null && a.getReactionStereo() != val) {

                        ungroupSgroupOf(a);
                        a.setReactionStereo(val);
                        changed = true;
                    }
                    break;

                case 30: // stereo group: type in the low 16 bits, number above
                    if (a != null) {
                        // The stereo group value packs the type into the low 16 bits and the group
                        // number above them. For example, type 2 with number 3 is (3 << 16) | 2 =
                        // 196610. The old value gets the same packing so the two can be compared
                        // directly. For types other than 2 and 3, the number is neither compared
                        // nor stored.
                        int old = a.getStereoGroupType() & 0xffff;
                        if (old == 2 || old == 3) old |= a.getStereoGroupNumber() << 16;
                        if (old != val) {
                            ungroupSgroupOf(a);
                            int g = val & 0xffff;
                            a.setStereoGroupType(g);
                            if (g == 2 || g == 3) a.setStereoGroupNumber(val >> 16);
                            changed = true;
                        }
                    }
                    break;

                case 31: // valence
                    a.setValenceProp(val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 32: // query properties
                    a.setQProp("X", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 33:
                    a.setQProp("D", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 34:
                    a.setQProp("H", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 35:
                    a.setQProp("h", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 36:
                    a.setQProp("R", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 37:
                    a.setQProp("r", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 38:
                    a.setQProp("a", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 39:
                    a.setQProp("s", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 40:
                    a.setQProp("rb", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 41:
                    a.setQProp("u", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 42: // bond flags
                    if (b != null && b.getFlags() != val) {
                        ungroupSgroupOf(b);
                        // The end atoms are read from the bond returned by setBondFlags, not from
                        // the one passed in.
                        b = setBondFlags(b, val);
                        MolAtom a1 = b.getAtom1();
                        MolAtom a2 = b.getAtom2();
                        a1.valenceCheck();
                        a2.valenceCheck();
                        changed = true;
                    }
                    break;
            }
        }

        // END critical region
        if (changed) {
            // History is written after the lock is released, and only for real changes.
            historize();
        }

        return changed;
    }

    public synchronized boolean edit(int cmd)
    {
        if (outputStream != null)
        {
            try
            {
                // A recorded int command is the byte 10 followed by the command. writeByte keeps
                // only the low 8 bits, so commands must fit in 0..255 to replay correctly. A write
                // failure is printed and the edit still runs.
                outputStream.writeByte(10);
                outputStream.writeByte(cmd);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return edit0(cmd);
    }

    /**
     * Performs an edit command without recording it.
     * @param cmd Command
     * @return True if the command has been performed and changed the state.
     */
    public boolean edit0(int cmd)
    {
        MDocument doc = document;
        Molecule mol = getMol();
        boolean changed = false;

        // BEGIN critical region

        synchronized (mol.getLock())
        {

            switch (cmd)
            {
                // Commands 10 to 15 return from inside the lock with true and never create a
                // history entry.
                case 10: // reset
                {
                    reset0();
                    return true;
                }
                case 11: // clear current fragment
                {
                    clearCurfrag();
                    bondrawMode = false;
                    return true;
                }
                case 12: // clear template
                {
                    clearCurfrag();
                    bondrawMode = false;
                    // The nested edit0 takes the same molecule lock again. Java monitors are
                    // reentrant, so this does not block.
                    edit0(14);
                    reset0();
                    invokeSelectionChangedEvent();
                    return true;
                }

                case 13: // select all
                {
                    selectionDoc.clear();
                    sketchMode.reset();
                    MoleculeGraph u = mol.getGraphUnion();
                    // The whole graph union is fused into the selection. The structure object
                    // holding the current molecule is skipped below because its atoms are already
                    // selected.
                    selectionDoc.getMainMoleculeGraph().fuse(u);
                    for (int i = 0; i < document.getObjectCount(); i++) {
                        MObject o = document.getObject(i);
                        if (o instanceof MChemicalStruct) {
                            MChemicalStruct mcs = (MChemicalStruct) o;
                            if (mcs.getMoleculeGraph() != mol) {
                                selectionDoc.addObject(o);
                            }
                        } else {
                            selectionDoc.addObject(o);
                        }
                    }
                    select();
                    invokeSelectionChangedEvent();
                    return true;
                }

                case 14: // unselect all
                {
                    unselect();
                    select();
                    invokeSelectionChangedEvent();
                    return true;
                }

                case 15: // keep only the selected text box selected
                {
                    MObject t = getTheSelectedMTextBox();
                    selectionDoc.clear();
                    selectionDoc.setObjectContainingSelection(getDocument().getObjectContainingSelection());
                    if (t != null) {
                        selectionDoc.addObject(t);
                    }
                    getDocument().selectAllObjects(false);
                    selectionDoc.selectAllObjects(true);
                    rationalizeSelectionWithoutUpdateFocus();
                    return true;
                }

                case 16: // flip horizontally
                case 17: // flip vertically
                    // If there is a selection, only the selection is flipped; otherwise the whole
                    // document is. An empty target leaves changed false.
                    if (!selectionDoc.isEmpty()) doc = selectionDoc;
                    if (!doc.isEmpty()) {
                        CTransform3D tr_ = new CTransform3D();

                        DPoint3 c = doc.calcCenter(null);
                        tr_.setTranslation(-c.x, -c.y, -c.z);
                        CTransform3D tr2 = tr_;
                        CTransform3D p = new CTransform3D();
                        if (cmd == 16)
                            p.m00 = -1.;
                        else  {
                            p.m11 = -1.;
                        }
                        p.m22 = -1.;

                        p.setTranslation(c);
                        p.mul(tr2);
                        p.mul(painter.getRTransformRef());

                        tr2 = tr_;
                        // tr_ is reused as the destination for the inverse rotation. Its
                        // translation has already been composed into p above.
                        painter.getInvRTransform(tr2);
                        tr2.mul(p);

                        // The flip is sandwiched between the painter's rotation and its inverse,
                        // so it mirrors along the on-screen axes about the center c, not along the
                        // model axes. Negating z together with one in-plane axis makes the matrix
                        // a 180 degree rotation about the other in-plane axis rather than a
                        // reflection.
                        doc.transform(tr2);
                        changed = true;
                    }

                    break;
                case 18: // delete selection
                {
                    if (!selectionDoc.isEmpty()) {
                        deleteSelection();
                        changed = true;
                    }
                    // The selection event fires even when nothing was selected or deleted.
                    invokeSelectionChangedEvent();
                    break;
                }
                case 19: // new document
                {
                    // doc is still the main document here; only the flip commands redirect it to
                    // the selection.
                    doc.clear();
                    selectionDoc.clear();
                    restoreNonReactionIfPossible();
                    reset0();
                    setIdentityTransform();
                    changed = true;
                    invokeSelectionChangedEvent();
                    break;
                }

                case 20: {
                    changed = callBoolean("SgroupUtil.contractAll", null);
                    break;
                }

                case 21:
                case 22: {
                    // The command number is passed on so the callee can tell 21 from 22 (and 23
                    // from 24 below).
                    changed = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(cmd));
                    break;
                }

                case 23:
                case 24: {
                    changed = callBoolean("AtomMapper.mapAtoms", new Integer(cmd));
                    break;
                }
            }
        }

        if (changed) historize();

        // END critical region

        return changed;
    }

    
   
    /**
     * Deletes selection
     */
    private void  deleteSelection() {
        MDocument doc = document;
        Molecule mol = getMol();
        final RxnMolecule rxn = RxnMolecule.getReaction(mol);

        MoleculeGraph s;
        MolAtom a;
        ArrayList atoms = new ArrayList();
        ArrayList conncomps = new ArrayList();

        // remove (and collect) selected mol-graphs and objects
        for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--) {
            MObject o = selectionDoc.getObject(i);

            if (o instanceof MChemicalStruct) {
                MChemicalStruct m = (MChemicalStruct) o;
                s = m.getMoleculeGraph();

                // Atoms are collected before removeAll() empties the selection graph. They are
                // deleted from the document afterwards.
                for (int j = s.getAtomCount() - 1; j >= 0; j--) {
                    a = s.getAtom(j);
                    atoms.add(a);

                    if (rxn != null) {
                        long comp = rxn.getComponentID(a);

                        if (comp != -1) {
                            Molecule mm = rxn.getComponent(comp);

                            // if not yet added, and connected
                            if (!conncomps.contains(mm) && mm.getFragCount() == 1)
                                conncomps.add(mm);
                        }
                    }
                }

                s.removeAll();
            } else if (rxn != null && (o instanceof MPolyline) && rxn.getItsArrow() == o) {
                doc.removeObject(o);
                selectionDoc.removeObject(o);
                // Deleting the reaction arrow turns the reaction back into a plain molecule.
                restoreMolFromReaction();
            } else {
                doc.removeObject(o);
                selectionDoc.removeObject(o);
            }
        }

        Vector atoms2 = getMol().getNodeVector(); 
         
        // remove collected atoms
        for (int i = 0; i < atoms.size(); i++) {
            a = (MolAtom) atoms.get(i);            
            // Ungrouping can create atoms. Any atom present after the ungroup that was in neither
            // the previous snapshot nor the queue is appended for deletion, and the snapshot is
            // then refreshed.
            if (ungroupSgroupOf(a)) {
                // something ungrouped => new atoms created...
                Vector atoms3 = getMol().getNodeVector(); 
                for (int j = 0; j < atoms3.size(); j++) {
                    MolAtom aa = (MolAtom) atoms3.elementAt(j);
                    if (!atoms2.contains(aa) && !atoms.contains(aa)) {
                        atoms.add(aa);
                    }
                }
                atoms2 = atoms3;
            }
            
            doc.removeAtom(a);
        }

        // split reaction components that became disconnected
        for (int i = conncomps.size() - 1; i >= 0; i--) {
            Molecule mm = (Molecule) conncomps.get(i);
            // conncomps is filled only when rxn is non-null, so rxn is set whenever this loop
            // runs.
            long comp = rxn.getComponentID(mm);

            if (comp != -1)
                rxn.splitDisconnectedComponent(comp);
        }

        rebuildReaction();

        // An emptied document gets its view transform reset to identity.
        if (doc.isEmpty())
            setIdentityTransform();

        reset0();
    }

    
    
    public boolean hasMappedAtom() {
        boolean enable = false;
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        // The selection is checked if it has atoms; otherwise the whole molecule is. Only map
        // numbers above 0 count.
        MoleculeGraph m = (sel != null && !sel.isEmpty() ? sel : getMol());
        
        for (int i = 0; !enable && i < m.getAtomCount(); i++)
            if (m.getAtom(i).getAtomMap() > 0) enable = true;
        return enable;
    }
    
    public boolean hasContractableOrExpandableSgroup(boolean contract) {
        boolean enable = false;
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        // This is always false when there are no S-groups. cg marks something to expand (a group
        // pseudo-atom or a collapsed group); xg marks an expanded group that could be contracted.
        if (mol.getSgroupCount() != 0) {
            if (sel.isEmpty()) {
                boolean cg = (mol.findExpandableSgroup() != null);
                boolean xg = (mol.findContractableSgroup() != null);
                enable = (cg && !contract) || (xg && contract);
            } else {
                boolean cg = false, xg = false;
                for (int j = 0; j < sel.getAtomCount(); j++) {
                    MolAtom a = sel.getAtom(j);
                    if (a instanceof SgroupAtom) {
                        cg = true;
                    } else {
                        Sgroup g = mol.findSgroupContaining(a);
                        if (g != null) {
                            if (g instanceof Expandable)
                                cg |= !((Expandable) g).isExpanded();
                            if (g instanceof Expandable)
                                xg |= ((Expandable) g).isExpanded();
                        }
                    }
                }
                enable = (cg && !contract) || (xg && contract);
            }
        }
        return enable;
    }

    public boolean hasUngroupableSgroup() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph mg = (sel.isEmpty() ? mol.getGraphUnion() : sel);
        for (int j = 0; j < mg.getAtomCount(); j++) {
            MolAtom a = mg.getAtom(j);
            if (a instanceof SgroupAtom) {
                return true;
            }
            Sgroup sg = mol.findSgroupContaining(a);
            // Data S-groups are not counted as ungroupable.
            if (sg != null && !(sg instanceof DataSgroup)) {                
                return true;
            }
        }
        return false;
    }
    
    public boolean isSgroupCreationPossible() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = sel.getAtomCount();
        boolean enable = n != 0;
        CGraph parent = null;
        return enable;
    }

    public boolean isDataSgroupCreationPossible() {
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = sel.getAtomCount();
        // With nothing selected, the whole molecule's atoms are used instead.
        if (n == 0) {
            n = getMol().getAtomCount();
        }
        return n != 0;
    }
    
    
    public boolean hasDataSgroup() {
        DataSgroup dsg = getCurrentDataSgroup();
        return dsg != null;
    }
    
    
    public DataSgroup getCurrentDataSgroup() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph mg = (sel.isEmpty() ? mol.getGraphUnion() : sel);
        // Lookup order is: selected atoms, then the S-group under the pointer, then the pointed
        // atom, S-group or bond ends. The first data S-group found wins.
        for (int j = 0; j < sel.getAtomCount(); j++) {
            DataSgroup dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
            if (dsg != null) return dsg;
        }
        DPoint3 pp = getPointerPos();
        Sgroup s = findSgroupAt(pp.x, pp.y);
        if (s instanceof DataSgroup) {
            return (DataSgroup) s;
        }
        PointedObject po = getPointedObject();
        if (po instanceof AtomPO) {
            AtomPO apo = (AtomPO) po;
            MolAtom ma = apo.getAtom();            
            DataSgroup dsg = getDataSgroupOfAtom(ma, mol);
            if (dsg != null) return dsg;
        } else if (po instanceof SgroupPO) {
            SgroupPO sgpo = (SgroupPO) po;
            if (sgpo.getSgroup() instanceof DataSgroup) {
                return (DataSgroup) sgpo.getSgroup();
            }            
        } else if (po instanceof BondPO) {
            BondPO bpo = (BondPO) po;
            DataSgroup dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
            if (dsg != null) return dsg;
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
            if (dsg != null) return dsg;
        }
        return null;
    }

    
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol) {
        DataSgroup dsg = null;
        // S-group pseudo-atoms never yield a data S-group. Otherwise the first data S-group, in
        // S-group order, that contains the atom is returned.
        if (!(a instanceof SgroupAtom)) {
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1) {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }
    
    
    public boolean isLinkNodeCreationPossible() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = sel.getAtomCount();        
        // Only a selection of exactly 1 or 3 atoms forming a single fragment qualifies.
        return (n == 1 || n == 3) && sel.getFragCount() == 1;
    }

    public synchronized boolean edit(int cmd, boolean val) {
        if (outputStream != null) {
            try {
                // A recorded boolean command is the byte 11, the command, then the value.
                outputStream.writeByte(11);
                outputStream.writeByte(cmd);
                outputStream.writeBoolean(val);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return edit0(cmd, val);
    }


    /**
     * Performs a boolean edit command without recording it.
     * @param cmd Command
     * @param val Value to be applied
     * @return True if the command has been performed
     */
    private boolean edit0(int cmd, boolean val) {
        boolean changed = false;
        Molecule mol = getMol();
        switch (cmd) {
            case 10: // mouse button released
                sketchMode.buttonUp(0, val);
                dragged = false;
                mouseInside = true;
                // With val false, the document is restored from a clone of the current history
                // snapshot, discarding the drag. If there is no history, the document is set to
                // null. No history entry is added either way.
                if (!val) {
                    MDocument doc =
                            molHist.length != 0 ? 
                                molHist[molHistCur].cloneDocument() : 
                                null;
                    setDocument(doc, false);
                    sketchMode.reset();
                }
                return true;

            case 11: // add or remove explicit hydrogens
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph m = mol;
                        if (hasSelection())
                            m = getSelectionMolecule();

                        // If hydrogenize reports no change, the command returns false without a
                        // history entry.
                        if (!m.hydrogenize(val))
                            return false;
                    }
                } catch (Throwable e) {
                    internalError(e);
                    return false;
                }
                break;

            case 12: // add or remove explicit lone pairs
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph m = mol;
                        if (hasSelection())
                            m = getSelectionMolecule();

                        // Lone pairs are counted as atoms, so an unchanged atom count means
                        // nothing was added or removed.
                        int na = m.getAtomCount();
                        if (val)
                            m.addExplicitLonePairs();
                        else
                            m.removeExplicitLonePairs();

                        if (m.getAtomCount() == na)
                            return false;
                    }
                } catch (Throwable e) {
                    internalError(e);
                    return false;
                }
                break;

            case 13: // absolute stereo flag
                synchronized (mol.getLock()) {
                    SelectionMolecule selmol = getSelectionMolecule();
                    // With no selection the flag applies to the whole molecule. With a selection
                    // on an R-group molecule, it is set separately on the root (indices -1, -1)
                    // and on each selected R-group member.
                    if (selmol.isEmpty()) {
                        mol.setAbsStereo(val);
                    } else if (mol instanceof RgMolecule) {
                        RgMolecule rgmol = (RgMolecule) mol;
                        if (rgmol.getRgroupCount() > 0) {
                            Molecule rootmol = rgmol.getRoot();
                            if (selmol.contains(rootmol)) {
                                rgmol.setAbsStereo(val, -1, -1);
                            }
                            for (int n = rgmol.getRgroupCount(), i = 0; i < n; i++) {
                                for (int k = rgmol.getRgroupMemberCount(i), j = 0; j < k; j++) {
                                    Molecule rgroup = rgmol.getRgroupMember(i, j);
                                    if (selmol.contains(rgroup)) {
                                        rgmol.setAbsStereo(val, i, j);
                                    }
                                }
                            }
                        } else {
                            mol.setAbsStereo(val);
                        }
                    }
                }
                break;

            // Unknown commands return false and skip the history entry.
            default:
                return false;
        }
        historize();
        return true;
    }    
    
}
