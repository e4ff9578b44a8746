package beldetia.marvin.sketch;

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
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants
{
    private MDocument document;
    private MSelectionDocument selectionDoc;

    private double atomSize;
    private double bondSpacing;
    private double stickdst; //offset to make sticky the bond
    private double mergedst; //distance between clicks to connect two nodes
    private transient CTransform3D transformMatrix;

    private transient DataOutputStream outputStream;
    private boolean documentEdited = false;
    private DataSgroup dataSgroupObject = null;

    public synchronized boolean edit(int cmd, int arg) {
	if (outputStream != null) {
	    try {
		// Each edit is written to the output stream as a tag byte, the command byte and the
		// argument, before it is applied. A write failure is only printed and the edit still runs.
		outputStream.writeByte(12);
		outputStream.writeByte(cmd);
		outputStream.writeInt(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	return edit0(cmd, arg);
    }

    private boolean edit0(int cmd, int arg) {
	Molecule mol = getMol();
	MoleculeGraph umol = mol.getGraphUnion();	
	Object molLock = mol.getLock();

	switch (cmd) {
	case 10:  {
	    MolAtom a = umol.getAtom(arg);
	    ungroupSgroupOf(a);
	    if (!callBoolean("AtomActions.remove", a))
		return false;
	    break;
	}

	case 11: {
	    synchronized (molLock) {
		removeEdge(umol, arg);
	    }
	    break;
	}

	case 12:
	    changeAttach(arg);
	    break;

	case 13:
	    alignToBond(arg, false);
	    break;

	case 14:
	    alignToBond(arg, true);
	    break;

	case 15:
	    rxnGroupFrags(arg);
	    break;

	case 16:
	    // This is the only successful command that skips historize.
	    return (branch(umol.getAtom(arg)) != 0); //returns without historizing

	case 17:
	case 18:
	case 19:
	case 20: {
	    if (!callBoolean("SgroupUtil.editSgroup", new int[]{cmd, arg}))
		return false;
	    break;
	}

	case 21:
	case 22:{
	    try {
		synchronized (mol.getLock()) {
		    MoleculeGraph m = mol;
		    // With a selection, only the selected part is aromatized.
		    if (hasSelection())
			m = getSelectionMolecule();
		    if (cmd == 21)
			m.aromatize(arg);
		    else
			m.aromatize(false);
		} // synchronized
	    } catch (Throwable ex) {
		internalError(ex);
		return false;
	    }
	    break;
	}

	default:
	    return false;
	} // switch

	historize();
	return true;
    }

    //-----------------------------------------------------------------

    private void removeEdge(MoleculeGraph umol, int arg) {
	Molecule mol = getMol();
	MDocument doc = getDocument();
	MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	
	MolBond b = umol.getBond(arg);
	RxnMolecule rxn = RxnMolecule.getReaction(mol);
	long rxnid = -1;
	// The reaction component is split afterwards only if it was a single fragment before this bond
	// was removed.
	if (rxn != null && (rxnid = rxn.getComponentID(b)) != -1) {
	    Molecule frag = rxn.getComponent(rxnid);
	    if (frag.getFragCount() > 1)
		rxnid = -1;
	}

	ungroupSgroupOf(b);

	sel.removeEdge(b);
	mol.removeEdge(b);
	// Removing an arrow also removes both of its end atoms from the selection and the document.
	if (b.isArrow()) {
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();
	    sel.removeNode(a1);
	    sel.removeNode(a2);
	    doc.removeAtom(a1);
	    doc.removeAtom(a2);
	} else if (rxnid != -1)
	    rxn.splitDisconnectedComponent(rxnid);
    }

    private void rxnGroupFrags(int type) {
	Molecule mol = getMol();
	synchronized (mol.getLock()) {
	    RxnMolecule rxmol = null;
	    RgMolecule rgmol = null;
	    if (mol instanceof RxnMolecule)
		rxmol = (RxnMolecule)mol;
	    else if (mol instanceof RgMolecule) {
		rgmol = (RgMolecule)mol;
		CGraph m = rgmol.getRoot();
		if (m instanceof RxnMolecule)
		    rxmol = (RxnMolecule)m;
	    }

	    // Only a reaction, or an R-group molecule whose root is a reaction, can take the selection
	    // as a new component.
	    if (rxmol == null)
		return;
	    
	    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	    Molecule m = new Molecule();
	    sel.clonelesscopy(m);
	    
	    rxmol.addComponent(m, type, true);
	    if (rgmol != null)
		rgmol.setRoot(rxmol);
	    // The selection is emptied once it has been copied into the component.
	    sel.removeAll();
	}
    }

    private void changeAttach(int atomIndex) {
	Molecule mol = getMol();
	MoleculeGraph umol = mol.getGraphUnion();	
	int[] fragIds = umol.getFragIds();
	int fragId = fragIds[atomIndex];
	MolAtom atom = umol.getAtom(atomIndex);
	Sgroup psg = mol.findSgroupContaining(atom);
	
	int apo = atom.getAttach();
	Vector tocheck = new Vector();
	tocheck.addElement(atom);

	if (apo != 0) {
	    // turn off/invert current node
	    // and all other nodes in the same fragment
	    atom.setAttach(apo = (apo == 1 ? 3 : 0), psg); 
	    for (int i = fragIds.length-1; i >= 0; --i) {
		if (fragIds[i] == fragId && i != atomIndex) {
		    psg = mol.findSgroupContaining(atom);
		    MolAtom a = (MolAtom)umol.getAtom(i);
		    int aapo = a.getAttach();
		    if (aapo > 0) {
			if (apo == 0) {
			    if (aapo == 2)
				aapo = 1;
			} else
			    aapo = 0;
			a.setAttach(aapo, psg);
			tocheck.addElement(a);
		    }
		}
	    }
	} else {
	    // find the atom with the highest attachment value in the same fragment
	    int max = 0;
	    MolAtom amax = null;
	    for (int i = fragIds.length-1; i >= 0; --i) {
		if (fragIds[i] == fragId && i != atomIndex) {
		    MolAtom a = (MolAtom)umol.getAtom(i);
		    if ((apo = a.getAttach()) > max) {
			max = apo;
			amax = a;
		    }
		}
	    }

	    // Clicking an unset atom gives it the next free value: 0 gives 1 and 1 gives 2. If another
	    // atom already holds 2 or more, that atom is cleared and this one takes the remaining
	    // value, so a 3 elsewhere gives this atom 1.
	    if (max < 2)
		atom.setAttach(max+1, psg);
	    else {
		// clear the attachment of that atom
		// and give this one the other value
		amax.setAttach(0);
		atom.setAttach((max == 2) ? 2 : 1, psg);
		tocheck.addElement(amax);
	    }
	}

	// Every atom whose attachment changed is rechecked, not only the clicked one.
	atom.setImplicitHcount(0);
	for (int i = 0; i < tocheck.size(); ++i)
	    ((MolAtom)tocheck.elementAt(i)).valenceCheck();
    }

    private void alignToBond(int bondIndex, boolean vertical)
    {
	Molecule mol = getMol();
	MoleculeGraph umol = mol.getGraphUnion();	
	synchronized (umol.getLock()) {
	    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	    MolBond bond = umol.getBond(bondIndex);
	    MolAtom a1 = bond.getAtom1();
	    MolAtom a2 = bond.getAtom2();

	    // additional fragment(s)
	    SelectionMolecule frag = new SelectionMolecule();
	    umol.findFrag(umol.indexOf(a1), frag);
	    for (int i = sel.getAtomCount()-1; i >= 0; --i) {
		MolAtom a = sel.getAtom(i);
		umol.findFrag(umol.indexOf(a), frag);
	    }
	    
	    // check bond length
	    bond.getLength();
	    
	    // get rotation trasform
	    double dx, dy;
	    dx = a2.getX()-a1.getX();
	    dy = a2.getY()-a1.getY();
	    double cf, sf; //cosine, sine of the amount of rotation
	    // The bond direction is flipped when needed so the rotation stays within plus or minus 90
	    // degrees. For a bond from (0,0) to (1,1), horizontal gives cf=1, sf=-1, phi=-45 degrees;
	    // vertical gives cf=1, sf=1, phi=+45 degrees, which maps (1,1) onto (0, 1.414).
	    if (vertical) {
		if (dy > 0.0) {
		    cf = dy;
		    sf = dx;
		} else {
		    cf = -dy;
		    sf = -dx;
		}
	    } else {
		if (dx > 0.0) {
		    cf = dx;
		    sf = -dy;
		} else {
		    cf = -dx;
		    sf = dy;
		}
	    }
	    double phi = Math.atan2(sf, cf);
	    
	    // transform
	    DPoint3 o = new DPoint3((a1.getX()+a2.getX())/2.0,
				    (a1.getY()+a2.getY())/2.0, 0.0);

	    CTransform3D T = transformMatrix;
	    T.setRotation(0.0, 0.0, 1.0, phi);
	    T.setRotationCenter(o);
	    frag.transform(T);
	}
    }

    //-----------------------------------------------------------------

    public synchronized void edit(int cmd, double arg) {
	if (outputStream != null) {
	    try {
		outputStream.writeByte(13);
		outputStream.writeByte(cmd);
		outputStream.writeDouble(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	edit0(cmd, arg);
    }

    public synchronized boolean edit(int cmd, String arg) {
	if (outputStream != null) {
	    try {
		outputStream.writeByte(14);
		outputStream.writeByte(cmd);
		// The length is a count of chars, and writeChars writes two bytes for each one.
		outputStream.writeInt(arg.length());
		outputStream.writeChars(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	return edit0(cmd, arg);
    }

    private boolean edit0(int cmd, String arg) {
	Molecule mol = getMol();
	Object molLock = mol.getLock();

	switch (cmd) {
	case 10:
	    synchronized (molLock) {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		removeGraphicsObjectsFrom(sel);
		
		// A non-empty selection is needed here, since the parent comes from the first selected
		// atom.
		Molecule p = (Molecule)sel.getAtom(0).getParent();
		Sgroup sg = new SuperatomSgroup(p);
		addChildSgroups(p, sg);
                sg.setSubscript(arg);
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    p.setSgroupParent(a, sg, true);
		}
		unselect();
		historize();
	    }
	    return true;

	case 11:
	    synchronized (molLock) {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		Molecule p = (Molecule)sel.getAtom(0).getParent();
		MultipleSgroup sg = new MultipleSgroup(p, false);
		addChildSgroups(p, sg);
                sg.setSubscript(arg);
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    p.setSgroupParent(a, sg, true);
		}
		// Every atom in the new group is also marked as part of the repeating unit.
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    sg.setRepeatingUnitAtom(a, true);
		}
		unselect();
		historize();
	    }
	    return true;

	case 12:
	    synchronized (molLock) {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		// With nothing selected, the data group covers the whole molecule.
		if (sel.getAtomCount() == 0)
                    sel = getMol();
		Molecule p = (Molecule)sel.getAtom(0).getParent();
		DataSgroup sg = new DataSgroup(p);
		fillDataSgroupFromString(sg, arg);
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    p.setSgroupParent(a, sg, true);
		}
		
		if (sg.isDataDetached()) {
		    DPoint3 middle = new DPoint3();
		    sg.getObjectsMiddle(middle);
		    // A detached data label is placed one unit right of and one unit above the middle of
		    // its atoms.
		    middle.x += 1.0;
		    middle.y += 1.0;
		    sg.setAbsoluteXY(middle);
		}
		unselect();
		historize();
	    }
	    return true;

	case 13: {
	    synchronized (molLock) {
		DPoint3 origPosition = null;
		DataSgroup sg = dataSgroupObject;
		// A label that was already detached keeps its position; it gets the default offset only
		// when it has just become detached.
		if (sg.isDataDetached())
		    origPosition = sg.getAbsoluteXY();
		boolean changed = fillDataSgroupFromString(sg, arg);
		if (changed && sg.isDataDetached()) {
		    if (origPosition == null) {
			origPosition = new DPoint3();
			sg.getObjectsMiddle(origPosition);
			origPosition.x += 1.0;
			origPosition.y += 1.0;
		    }
		    sg.setAbsoluteXY(origPosition);
		}

		unselect();
		if (changed)
		    historize();
		return changed;
	    } 
	}

	case 14: {
	    synchronized (molLock) {
		MolAtom a = new MolAtom(115);
		int rgid = 0; // R or ""
		// "R" gives R-group 0, and "R3" or "3" gives 3. Any other text makes parseInt throw.
		if (!arg.equals("R")) {
		    String s = 
			(arg.startsWith("R") ? arg.substring(1) : arg);
		    rgid = Integer.parseInt(s);
		}
		a.setRgroup(rgid);
		Molecule m = new Molecule(null, a);
		boolean changed = callBoolean("ChangeSelection.changeSelection", m);
		if (changed) {
		    unselect();
		    historize();
		}
		return changed;
	    }
	}

	case 15:
	    synchronized (molLock) {
		createComponentSgroup(13, arg);
	    }
	    return true;

	case 16:
	    synchronized (molLock) {
		createComponentSgroup(8, arg);
	    }
	    return true;

	case 17:
	    synchronized (molLock) {
		createComponentSgroup(9, arg);
	    }
	    return true;

	}
	return false;
    }

    private void createComponentSgroup(int type, String subscript) {
	MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	
	Molecule p = (Molecule)sel.getAtom(0).getParent();
	MoleculeGraph umol = p.getGraphUnion();
	// The selection is first widened to the whole fragment of the first selected atom.
	umol.findFrag(umol.indexOf(sel.getAtom(0)), sel);
	Sgroup sg = new Sgroup(p, type);
	addChildSgroups(p, sg);
	sg.setSubscript(subscript);
	for (int i = 0; i < sel.getAtomCount(); ++i) {
	    MolAtom a = sel.getAtom(i);
	    p.setSgroupParent(a, sg, true);
	}
	unselect();
	historize();
    }

    private void addChildSgroups(Molecule p, Sgroup sg) {
	MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	int n = p.getSgroupCount();
	for (int i = 0;i < n; ++i) {
	    // Only top-level groups that share at least one atom with the selection become children,
	    // and only while the new group has no parent itself.
	    if (sg.getParentSgroup() == null
		&& isSelectedSgroup(p.getSgroup(i), sel)) {
		if (p.getSgroup(i).getParentSgroup() == null)
		    sg.addChildSgroup(p.getSgroup(i));
	    }
	}
    }

    private boolean isSelectedSgroup(Sgroup sg, MoleculeGraph sel) {
	for (int i = sel.getAtomCount() - 1; i >= 0; --i)
	    if (sg.indexOf(sel.getAtom(i)) >= 0)
		return true;
	return false;
    }

    /* a dataSgroup consists of the following properties where the order is 
       important and they are separated by a separator character which is 
       not allowed to appear in a field
         1. absolute placement (boolean)
         2. data field value
         3. detached data field?
         4. number of displayed characters
         5. number of displayed lines
         6. field name
         7. query code
         8. query operator
         9. tag
        10. is unit displayed
        11. units
    */

    private boolean fillDataSgroupFromString(DataSgroup dsg, String arg) {
	boolean changed = false;
	// Fields come in the fixed order listed above. A missing field throws. StringTokenizer skips
	// empty fields, so an empty value cannot be sent directly.
	StringTokenizer st = new StringTokenizer(arg, "\u9999", false); //separated by a not printed symbol
	String nextValue = st.nextToken();
	boolean b = booleanValue(nextValue);
	if (dsg.isAbsolutePlacement() != b) {
	    dsg.setAbsolutePlacement(b);
	    changed = true;
	}

	nextValue = st.nextToken();
	if (dsg.getData() == null || !dsg.getData().equals(nextValue)) {
	    dsg.setData(nextValue);
	    changed = true;
	}

	nextValue = st.nextToken();
	b = booleanValue(nextValue);
	if (dsg.isDataDetached() != b) {
	    dsg.setDataDetached(b);
	    changed = true;
	}
	
	nextValue = st.nextToken();
	int i = Integer.parseInt(nextValue);
	if (dsg.getDisplayedChars() != i) {
	    dsg.setDisplayedChars(i);
	    changed = true;
	}

	nextValue = st.nextToken();
	i = Integer.parseInt(nextValue);
	if (dsg.getDisplayedLines() != i) {
	    dsg.setDisplayedLines(i);
	    changed = true;
	}

	nextValue = st.nextToken();
	if (dsg.getFieldName() == null || !dsg.getFieldName().equals(nextValue)) {
	    dsg.setFieldName(nextValue);
	    changed = true;
	}

	nextValue = st.nextToken();
	// "none" leaves the query code as it is, while for the operator below it clears the value.
	if (!nextValue.equals("none") && (dsg.getQueryCode() == null || !dsg.getQueryCode().equals(nextValue))) {
		dsg.setQueryCode(nextValue);
		changed = true;
	    }

	nextValue = st.nextToken();
	if (nextValue.equals("none"))
	    nextValue = null;
	if (dsg.getQueryOp() == null || !dsg.getQueryOp().equals(nextValue)) {
	    dsg.setQueryOp(nextValue);
	    changed = true;
	}

	nextValue = st.nextToken();
	// Only the first character of the tag field is used.
	if (dsg.getTag() != nextValue.charAt(0)) {
	    dsg.setTag(nextValue.charAt(0));
	    changed = true;
	}
	
	nextValue = st.nextToken();
	b = booleanValue(nextValue);
	if (dsg.isUnitDisplayed() != b) {
	    dsg.setUnitDisplayed(b);
	    changed = true;
	}

	nextValue = st.nextToken();
	// This marker token stands for empty units, because an empty field would be skipped.
	if (nextValue.equals("\u9998"))
	    nextValue = "";
	if (dsg.getUnits() == null || !dsg.getUnits().equals(nextValue)) {
	    dsg.setUnits(nextValue);
	    changed = true;
	}

	// Returns true if any property differed, so callers historize only on real changes.
	return changed;
    }

    private boolean booleanValue(String value) {
	// Only "true", in any case, gives true.
	return Boolean.valueOf(value).booleanValue();
    }
    
    //-----------------------------------------------------------------

    private void edit0(int cmd, double arg) {
	switch (cmd) {
	case 10:
	    atomSize = arg;
	    break;
	case 11:
	    bondSpacing = arg;
	    break;
	case 12:
	    mergedst = arg;
	    break;
	case 13:
	    stickdst = arg;
	    break;
	}
    }

    //-----------------------------------------------------------------

    public synchronized boolean edit(int cmd, Molecule arg) {
	MoleculeGraph mol =
	    (document == null ? null : document.getMainMoleculeGraph());

	switch (cmd) {
	case 4:
	    // A null argument loads an empty RgMolecule. The molecule's own document is reused if it
	    // has one.
	    if (arg == null)
		arg = new RgMolecule();
	    if (arg.getDocument() != null)
		setDocument(arg.getDocument(), false);
	    else
		setDocument(new MDocument(arg), false);
	    reset0();
	    historize();
	    // Cleared after historize, so a freshly loaded document does not count as edited.
	    documentEdited = false;
	    return false;
	}

	return false;
    }

    public synchronized boolean edit(int cmd, SketchMode arg) {
	switch (cmd) {
	case 5:
	    return setSketchMode(arg, false);
	case 6:
	    return setSketchMode(arg, true);
	}
	    
	return false;
    }

    //--------------------------------------------------------------

    public synchronized boolean edit(int cmd, MObject mo, int arg) {
	MDocument doc = document;
	// The object is recorded by its index in the document, so objects that are not in it are
	// rejected before anything is written.
	int i = doc.indexOf(mo);
	if (i < 0)
	    return false;

	if (outputStream != null) {
	    try {
		outputStream.writeByte(15);
		outputStream.writeByte(cmd);
		outputStream.writeInt(i);
		outputStream.writeInt(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	
	return edit0(cmd, i, arg);
    }

    private synchronized boolean edit0(int cmd, int i, int arg) {
	MObject mo = document.getObject(i);
	if (mo != null) {
	    switch (cmd) {
	    case 0:
		document.moveObject(mo, arg);
		break;
		
	    case 1:
		document.removeObject(mo);
                
		selectionDoc.removeObject(mo);
		
		reset0();
		// When the document becomes empty, the view transform is reset.
		if (document.isEmpty())
		    setIdentityTransform();
		break;
		
	    case 2:
		((MPolyline)mo).setArrowFlags(0, arg);
		break;
		
	    case 3:
		((MPolyline)mo).setArrowFlags(1, arg);
		break;
			
	    case 4:
		((MPolyline)mo).setFlags(arg);
		break;
	    case 5:
		((MTextBox)mo).setBaseFontStyle(arg);
		break;
	    case 6:
		if (mo instanceof MRectangle) {
		    ((MRectangle)mo).setTOption(arg);
		}
		break;
	    case 7:
		if (mo instanceof MRectangle) {
		    ((MRectangle)mo).setTCenter(arg);
		}
		break;
	    }
	    historize();
	    return true;
	}
	return false;
    }

}
