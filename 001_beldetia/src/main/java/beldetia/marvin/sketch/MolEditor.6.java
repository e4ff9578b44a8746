package beldetia.marvin.sketch;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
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
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;

/**
 * Edits the sketched document and keeps its undo history, pointer state and the floating piece
 * being dragged.
 */
public class MolEditor implements Serializable, StereoConstants {
	/** Contained object in the hilite overlay at pointer position. */
	private transient PointedObject pntObject;

	/** Sgroups visualized in the hilite overlay. */
	public transient Sgroup[] pntSgroups;

	private int moveMode = 0;

	private MObjectPlugger mObjectPlugger;

	private MDocument document;

	private MSelectionDocument selectionDoc;

	private double stickdst;

	private double mergedst;

	boolean mouseInside;

	/** This variable is set if the cursor is dragged over the canvas.
	 * It is being used in <code>paint</code>. */
	boolean dragged;

	/** Modifier keys. */
	private int modifiers;

	private double ptrX;

	private double ptrY;

	private transient double ptrPhi;

	/** History of edited documents. <code>molHistCur</code> is the current index. */
	private MDocument[] molHist;

	/** History of panel scrolls. Matches to <code>molHist</code>. */
	private Point[] cornerHist;

	private MolPainter painter;

	private CallbackIface sketchCanvas;

	private int molHistLen;

	private int molHistCur;

	private int molHistMax;

	private MDocument curfrag;

	public MoleculeGraph flyingBondMol;

	boolean canRotCurfrag;

	boolean canMovCurfrag;

	private double curfragR;

	private DPoint3 rotO = new DPoint3();

	private double rotateZPhi;

	private double rotate3dPhiX;

	private double rotate3dPhiY;

	private double rotate3dPhi;

	Molecule atomBranchPiece;

	private Molecule piece;

	private SketchMode sketchMode;

	public boolean bondrawMode;

	private int lastBondFlags;

	MolAtom jointAtom = null;

	private boolean bondDraggedAlong = true;

	private boolean historyOverflow = false;

	private boolean historizeEnabled = true;

	private boolean documentEdited = false;

	private transient boolean deserializing = false;

	private transient CallbackIface objectOverwriter = null;

	public synchronized void paint(Graphics g, Dimension d, int dispopts, boolean popvis,
			boolean saveImage, double relScale, Color transBg, Component transImgCreator) {

		MolPainterCommon common = painter.getCommon();

		// Nothing is drawn into an empty area.
		if (d.width <= 0 || d.height <= 0) {
			return;
		}

		synchronized (this) {
			Color origBg = common.getBackground();
			Point corner = getCorner();
			double origScale = painter.getScale();
			if (saveImage) {
				// For image export the scale and corner are multiplied by relScale and rounded.
				// For example, corner x 10 with relScale 2.5 gives 25. Both are restored at the
				// end.
				painter.setScale(origScale * relScale);
				painter.setCorner(new Point((int) ((corner.x) * relScale + 0.5),
						(int) ((corner.y) * relScale + 0.5)));
				common.setTransparentMode(transBg, transImgCreator);
			}
			else {

				// clear background
				g.setColor(common.getBackground());
				g.fillRect(0, 0, d.width, d.height);
				common.setTransparentMode(null, null);
			}

			Molecule mol = getMol();
			Molecule piece = this.piece;
			MDocument curfrag = this.curfrag;

			/* The variables below may be modified in paint()
			 * by other threads. Thus, work with their copies.
			 */
			double sr = stickdst * 1.54;
			double mr = mergedst * 1.54;
			double ptrX = this.ptrX;
			double ptrY = this.ptrY;

			double ptrPhi = this.ptrPhi;
			boolean mouseInside = this.mouseInside;
			boolean dragged = this.dragged;

			// setup sketchmode before begin painting
			sketchMode.prepareMolPaint();

			int prevdispopts = common.getDispopts();
			common.setDispopts(dispopts);

			// paint mol
			MDocument doc = mol.getDocument();
			if (doc != null) {
				painter.paintDocument(g, doc, selectionDoc);
				painter.paintMultipage(g, doc);
				painter.paintMultipageHeader(g, doc);
			}
			else {
				painter.paintMolecule(g, mol);
			}

			// paint the 'join candidate' highlighting and the moved selection  
			if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {

				common.setErrorVisible(false);

				MoleculeGraph frag = !curfrag.isEmpty() ? curfrag.getMainMoleculeGraph() : piece != null ? piece
						: null;
				MolJoin j = null;
				if (frag != null && sketchMode.isCurrentJoinHighlighted()
						&& (piece == null || !piece.isBond() || curfrag.getMainMoleculeGraph().isBond())) {
					// The joint atom is passed only while rotating; otherwise joins are computed
					// without a fixed atom.
					MolAtom joint = moveMode != 2 && !canRotCurfrag ? null : jointAtom;
					// clear the atom corners of 'frag' before computing the joins
					for (int i = 0; i < frag.getAtomCount(); i++) {
						frag.getAtom(i).setCorners(0, 0, 0, 0);
					}
					j = new MolJoin(mol, frag, sr, mr, joint, painter.getRTransformRef());
				}

				if (curfrag.isEmpty()) {
					paintAnythingOverSomethingElse(g, frag, j, popvis);
				}
				else if (piece != null
						&& (piece.isBond() && curfrag.getMainMoleculeGraph().isBond() || atomBranchPiece != null)) {
					paintBondWhileDrawing(g, frag, j, popvis);
				}
				else if (j != null && !popvis) {
					sketchMode.hilitJoins(j, painter, mol, frag, sr, g);
				}
				common.setErrorVisible(true);

				if (sketchMode.isTemporaryObjectPaintingNeeded()) {
					sketchMode.paintTemporaryObject(g);
				}
			}

			// paint the drag'n'drop, move, rotation pics
			if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {

				MObject mo = null;
				if (pntObject != null && (pntObject instanceof MObjectPO)) {
					mo = ((MObjectPO) pntObject).getMObject();
				}
				if (mo == null || (mo != document.getFocus() && !mo.isInternalSelectable())) {
					if (moveMode == 2 || (moveMode == 0 && canRotCurfrag)) {
						painter.rot2dPic(rotO, curfragR, rotateZPhi, g);
					}
					else if (moveMode == 3) {
						painter.rot3dPic(rotO, curfragR, rotate3dPhiX, rotate3dPhiY, rotate3dPhi, g);
					}
					else if (moveMode == 1 || (moveMode == 0 && canMovCurfrag)) {
						painter.movPic(rotO, curfragR, g);
					}
				}
				sketchMode.paintTemps1(g);
			}

			// Display options and background are restored, so export or overlay settings do not
			// carry over to the next paint.
			common.setDispopts(prevdispopts);
			common.setBackground(origBg);
			if (saveImage) {
				painter.setScale(origScale);
				painter.setCorner(corner);
				common.setTransparentMode(null, null);
			}
		}
	}

	/** Paints the hilites and such objects on the molecule pointed by the cursor.
	 * <p>
	 * @param frag atoms to highlight for join
	 * @param j valid joins
	 * @param popvis a popup menu above the panel? 
	 */
	private void paintAnythingOverSomethingElse(Graphics g, MoleculeGraph frag, MolJoin j, boolean popvis) {

		Molecule mol = getMol();
		PointedObject po = pntObject;

		MolPainterCommon common = painter.getCommon();

		// The reaction arrow does not get the pointed-object highlight.
		if (po != null && !isReactionArrow(po.getContainedObject(), mol)) {
			j = po.highlightMe(g, sketchMode, j, piece, this);
		}

		if (pntSgroups != null) {
			// Drawn in reverse, so pntSgroups[0] ends up on top.
			for (int i = pntSgroups.length - 1; i >= 0; i--) {
				painter.hilitSgroup(mol, pntSgroups[i], g);
			}
		}

		if (piece != null && po == null && !popvis) {

			MolBond bond = piece.isBond() ? piece.getBond(0) : null;
			if (bond != null && bondDraggedAlong) {
				// A dragged bond is kept at standard length, pointing away from the pointer
				// direction.
				double l = 1.54;
				regularize(piece.getAtom(0), piece.getAtom(1), l, ptrPhi + Math.PI);
			}

			common = painter.getCommon();
			int dispopts = common.getDispopts(), o = dispopts;

			// Turn off some display options while dragging a single atom or bond
			if (piece.isAtom() || piece.isBond()) {
				o &= ~0x2a00;
			}

			if (sketchMode.isFloatingObjectPainted()) {
				// The reduced options apply only while the floating piece is painted, then the
				// caller's options come back.
				common.setDispopts(o);

				MDocument piecedoc = piece.getDocument();
				if (piecedoc != null) {
					painter.paintDocument(g, piecedoc, null);
				}
				else {
					// lone pairs are not painted on the floating piece
					boolean lpvisible = common.areLonePairsVisible();
					common.setLonePairsVisible(false);
					painter.paintMolecule(g, piece);
					common.setLonePairsVisible(lpvisible);
				}
				common.setDispopts(dispopts);
			}
		}
		if (j != null && !popvis) {
			double sr = stickdst * 1.54;
			sketchMode.hilitJoins(j, painter, mol, frag, sr, g);
		}
	}

	private static boolean isReactionArrow(Object containedObject, Molecule mol) {
		MoleculeGraph rmol = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
		return rmol instanceof RxnMolecule && containedObject instanceof MPolyline
				&& containedObject == ((RxnMolecule) rmol).getItsArrow();
	}

	/**
	 * Draw additional info if we are drawing a bond or atom-fragment
	 */
	private void paintBondWhileDrawing(Graphics g, MoleculeGraph frag, MolJoin j, boolean popvis) {
		Molecule mol = getMol();
		double sr = stickdst * 1.54;
		double mr = mergedst * 1.54;

		// If the main join has no primary atoms, or its second primary atom is the fragment's
		// first atom, the joins of the flying bond are used instead.
		if (sketchMode.isCurrentJoinHighlighted() && flyingBondMol != null) {
			MolAtom[] p = null;
			MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, painter.getRTransformRef());
			p = j.getPrimary();
			MolAtom[] p2 = j2.getPrimary();
			if (p == null || (p.length == 2 && p[1] == frag.getAtom(0))) {
				frag = flyingBondMol;
				j = j2;
				p = p2;
			}
		}

		MolAtom a = frag.getAtom(0);
		DPoint3 pa = a.getLocation();
		painter.getRTransformRef().transform(pa);
		double dx = ptrX - pa.x, dy = ptrY - pa.y;

		boolean isArrow = false;
		if (piece != null && piece.isBond()) {
			int bflags = piece.getBond(0).getFlags();
			// If the top flag bit is set, the near-start-atom check below is skipped.
			isArrow = (bflags & 0x80000000) != 0;
		}

		// While the pointer is within the stick radius of the start atom, only that atom is
		// highlighted and join highlighting is suppressed.
		if (dx * dx + dy * dy < sr * sr && !isArrow) {
			painter.hilitAtom(a, sr, g);
			j = null;
		}
		else {
			MolPainterCommon common = painter.getCommon();
			int dispopts = common.getDispopts();
			int o = dispopts & ~0xa00;
			common.setDispopts(o);
			painter.paintMolecule(g, frag);
			common.setDispopts(dispopts);
		}
		if (j != null && !popvis) {
			sketchMode.hilitJoins(j, painter, mol, frag, sr, g);
		}
	}

	public int getMolDim() {
		int d = getMol().getDim();
		// Dimensions below 2 are reported as 2.
		return d >= 2 ? d : 2;
	}

	public int getUndo() {
		return molHistLen;
	}

	/**
	 * Sets the undo capacity to l and throws away all history. The current document is then stored
	 * as entry 0, so undo cannot go below it. With l == 0, historize returns early and undo, redo
	 * and getPreviousAtom all do nothing.
	 */
	public void setUndo(int l) {
		molHist = new MDocument[l];
		molHistLen = l;
		molHistMax = -1;
		molHistCur = -1;
		cornerHist = new Point[l];
		historize();
	}

	public void clearHistory() {
		molHist = new MDocument[molHistLen];
		molHistMax = -1;
		molHistCur = -1;
		cornerHist = new Point[molHistLen];
	}

	public boolean hasChanged() {
		return molHistCur >= 0 || historyOverflow;
	}

	/** 
	 * Returns <code>true</code> if the molecule has changed by editing
	 * since it was last saved.
	 */
	public boolean hasChangedByEditing() {
		return documentEdited;
	}

	public boolean isUndoEnabled() {
		return molHistCur > 0;
	}

	public synchronized boolean isRedoEnabled() {
		return molHistCur < molHistMax;
	}

	/**
	 * undo
	 */
	public synchronized boolean undo() {
		MObject focusedo = document.getFocus();

		// Unsaved text in a focused text box is stored first, so the undo steps back to the state
		// before the typing.
		if (focusedo != null && (focusedo instanceof MTextBox) && !focusedo.isEmpty()) {
			historize();
		}

		// Entry 0 is the base state, so at least two entries are needed to undo.
		if (molHist.length == 0 || molHistCur <= 0) {
			return false;
		}

		Molecule[] propChangeArgs = new Molecule[2];

		propChangeArgs[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].getMainMoleculeGraph() : null;

		// A clone is edited, so the stored entry stays unchanged for later redo or undo.
		MDocument doc = molHist[--molHistCur].cloneDocument();

		painter.setCorner(cornerHist[molHistCur]);

		setDocument(doc, true);

		edit(10);

		propChangeArgs[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
		// Listeners get the main molecules of the old and the new history entry.
		sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
		return true;
	}

	/**
	 * Returns atom <code>i</code> of the union graph of the document stored
	 * <code>delta</code> steps back in history, or null if there is no history.
	 * 
	 * @param delta steps back in history.
	 */
	public MolAtom getPreviousAtom(int i, int delta) {
		if (molHist.length == 0) {
			return null;
		}

		// Precondition: 0 <= delta <= molHistCur. For example, delta 1 reads the state just before
		// the current one.
		MoleculeGraph m = molHist[molHistCur - delta].getMainMoleculeGraph();

		m = m.getGraphUnion();

		return m.getAtom(i);
	}

	public synchronized boolean redo() {
		if (molHist.length == 0 || molHistCur >= molHistMax) {
			return false;
		}
		Molecule[] propChangeArgs = new Molecule[2];

		propChangeArgs[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].getMainMoleculeGraph() : null;

		MDocument doc = molHist[++molHistCur].cloneDocument();

		doc.getMainMoleculeGraph();

		painter.setCorner(cornerHist[molHistCur]);

		setDocument(doc, true);

		propChangeArgs[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
		sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
		return true;
	}

	public void internalError(Throwable ex) {
		if (molHist.length != 0) {
			// Puts back a copy of the last stored state, dropping whatever the failed edit left in
			// the document.
			setDocument(molHist[molHistCur].cloneDocument(), true);
		}
		sketchCanvas.callback("internalError", ex);
	}

	/**
	 * Enables or disables saving to the undo history.
	 * @returns old setting value
	 */
	public boolean setHistorizeEnabled(boolean v) {
		boolean old = historizeEnabled;
		historizeEnabled = v;
		return old;
	}

	/**
	 * Saves a copy of the current document and the panel corner to the undo history.
	 */
	public void historize() {

		// A zero-length history means history is turned off, not just empty.
		if (!historizeEnabled || molHist.length == 0) {
			return;
		}
		Molecule[] propChangeArgs = new Molecule[2];

		propChangeArgs[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].getMainMoleculeGraph() : null;

		MDocument doc = document;
		MoleculeGraph mol = doc.getMainMoleculeGraph();
		synchronized (mol.getLock()) { // prevent changes by another thread
			// Two empty states in a row share one slot, so undo never steps from empty to empty.
			if (molHistCur > 0 && molHist[molHistCur].isEmpty() && doc.isEmpty()) {
				// overwrite the previous empty state
				molHistCur--;
			}
			// Room is left in the buffer: the new entry goes right after the current one, and any
			// later redo entries are dropped.
			if (molHistCur < molHist.length - 1) {
				MDocument theClone = doc.cloneDocument();
				molHist[++molHistCur] = theClone;
				cornerHist[molHistCur] = painter.getCorner();
			}
			else {
				// The buffer is full: the oldest entry is dropped by moving everything one slot
				// left, and the new entry goes in the last slot. molHistCur stays at the end.
				// historyOverflow keeps hasChanged true even after undo goes back to entry 0.
				System.arraycopy(molHist, 1, molHist, 0, molHist.length - 1);
				molHist[molHist.length - 1] = doc.cloneDocument();
				System.arraycopy(cornerHist, 1, cornerHist, 0, cornerHist.length - 1);
				cornerHist[molHist.length - 1] = painter.getCorner();
				historyOverflow = true;
			}
			// A new state always ends the redo chain.
			molHistMax = molHistCur;
			propChangeArgs[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
		}
		if (!deserializing) {
			sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
		}
		documentEdited = true;
	}

	/** 
	 * Trim undo history to make undo not to return to current document. 
	 */
	public void unhistorize() {
		// Only molHistCur moves back; molHistMax stays, so the trimmed entry can still be reached
		// by redo. The index never goes below 0.
		if (molHistCur > 0) {
			molHistCur--;
		}
	}

	/** 
	 * Reset the "document changed" flag.
	 */
	public void savePerformed() {
		documentEdited = false;
	}

	public boolean isBondDraggedAlong() {
		return bondDraggedAlong;
	}

	public void setBondDraggedAlong(boolean v) {
		bondDraggedAlong = v;
	}

	public void setDragged(boolean v) {
		dragged = v;
	}

	public boolean isDragged() {
		return dragged;
	}

	public int getModifiers() {
		return modifiers;
	}

	public boolean maybeDnDDrag() {
		return (moveMode == 1 || (canMovCurfrag && moveMode == 0)) && !canRotCurfrag;
	}

	/** 
	 * Detect kind of the clicked object 
	 * and create the matching sketch mode.
	 * 
	 * @param m the clicked object / initial piece
	 * @param paste loading as regular molecule
	 */
	public SketchMode createSM(Molecule m, boolean paste, CallbackIface hourglass) {
		// detect clean (simple-molecule) contents
		MDocument doc = m.getDocument();
		boolean nodoc = doc == null || doc.isSimpleMolecule();

		if (m.isAtom() && nodoc) {
			if (m.isSgroup()) {
				// shrink Sgroups to a normal atom
				m = m.cloneMolecule();
				m.contractSgroups();
			}
			return new AtomSM(this, m.getAtom(0));
		}
		if (m.isBond() && nodoc) {
			return new BondSM(this, m.getBond(0));
		}

		/* Empty molecule in a document: use the sketch mode of the first
		 * non-empty document object. */
		if (m.isEmpty() && doc != null && !paste) {

			// The first non-empty object decides the mode. If all objects are empty, a MoleculeSM
			// is used.
			for (int i = 0; i < doc.getObjectCount(); i++) {
				MObject mo = doc.getObject(i);
				if (!mo.isEmpty()) {
					String cmd = mObjectPlugger.getCommand(mo);
					String mod = mObjectPlugger.getModuleName(cmd);
					MObjectSM msm = (MObjectSM) loadSM(mod, hourglass);
					msm.initMObject(mo);
					return msm;
				}
			}
		}

		return new MoleculeSM(this, m);
	}

	public SketchMode loadSM(@SuppressWarnings("hiding") String name, CallbackIface hourglass) {
		SketchMode so = null;
		// Names starting with "beldetia." are full class names; others are loaded from the
		// "sketch." package.
		if (name.startsWith("beldetia.")) {
			so = (SketchMode) MarvinModule.loadClass(name, hourglass);
		}
		else {
			so = (SketchMode) MarvinModule.load("sketch." + name, hourglass);
		}
		if (so != null) {
			so.initSketchMode(this);
		}
		return so;
	}

	public MObjectSM loadSM(@SuppressWarnings("hiding") String name, MObject mo, CallbackIface hourglass) {
		MObjectSM so = (MObjectSM) loadSM(name, hourglass);
		if (so != null) {
			so.initMObject(mo);
		}
		return so;
	}

	private CallbackIface getObjectOverwriter() {
		CallbackIface o = objectOverwriter;
		if (o == null) {
			// The module is cached after the first successful load. A null result is not cached,
			// so loading is tried again on the next call.
			objectOverwriter = o = loadModule("ObjectOverwriter", null);
		}
		return o;
	}

	private CallbackIface loadModule(String name, CallbackIface hourglass) {
		String modname = "sketch." + name;
		CallbackIface c = (CallbackIface) MarvinModule.load(modname, hourglass);
		if (c != null) {
			c.callback("init", this);
		}
		return c;
	}

	/**
	 * Calls a method of a sketch module.
	 * @param modmethod module and method name separated by the last dot
	 */
	private Object callMethod(String modmethod, Object arg) {
		// Precondition: modmethod contains a dot. For example, "ChangeSelection.changeSelection"
		// loads "sketch.ChangeSelection" and calls "changeSelection". Each call loads and
		// initializes the module anew.
		int i = modmethod.lastIndexOf('.');
		String modname = modmethod.substring(0, i);
		CallbackIface mod = loadModule(modname, null);
		if (mod != null) {
			String method = modmethod.substring(i + 1);
			return mod.callback(method, arg);
		}
		return null;
	}

	public boolean callBoolean(String modmethod, Object arg) {
		Boolean r = (Boolean) callMethod(modmethod, arg);
		// A null result counts as false.
		return r != null && r;
	}

	public int callInteger(String modmethod, Object arg) {
		Integer r = (Integer) callMethod(modmethod, arg);
		// A null result counts as 0.
		return r != null ? r.intValue() : 0;
	}

	public SketchMode getSketchMode() {
		return sketchMode;
	}

	public boolean setSketchMode(SketchMode so, boolean changeSel) {
		boolean changed = false;
		Molecule m = so != null ? so.getMol() : null;
		MDocument d = m != null ? m.getDocument() : null;
		boolean empty = d != null ? d.isEmpty() : m == null || m.isEmpty();
		clearCurfrag();

		bondrawMode = false;
		atomBranchPiece = null;

		// try to point to the clicked item if the new type matches its type
		if ((m != null && !m.isEmpty()) || so instanceof MoleculeSM) {

			boolean[] r = pointToObjectAndChangeItsType(m);

			changed |= r[1];
			if (!r[0]) {
				sketchMode = so;
				setPiece0(MoleculeSM.cloneMol(m), m);

				MDocument mdoc = m.getDocument();

				if (mdoc == null || mdoc.isSimpleMolecule()) {

					m = piece;
					if (m.isAtom() || m.isBond()) {
						if (m.isBond()) {
							MolAtom a1 = piece.getAtom(0), a2 = piece.getAtom(1);
							// A new bond piece is laid out horizontally from the piece location,
							// with length 1.54.
							DPoint3 p = piece.getLocation();

							a1.setXY(p.x, p.y);
							a2.setXY(p.x + 1.54, p.y);
							int f = m.getBond(0).getFlags();

							// Flags equal to Integer.MIN_VALUE leave lastBondFlags unchanged.
							if (f != Integer.MIN_VALUE) {
								lastBondFlags = f;
							}
						}
						if (changeSel && hasSelection()) {
							changed = callBoolean("ChangeSelection.changeSelection", m);
						}
					}
				}
			}
		}
		else {
			sketchMode = so;
			setPiece0(null, null);
			int dispopts = painter.getCommon().getDispopts();

			if ((dispopts & 0x38) == 0) {
				if (so.isRubber()) {
					// A rubber mode with an existing selection edits that selection right away. It
					// returns before initAtNewPos and historize.
					if (changeSel && !selectionDoc.isEmpty()) {
						bondrawMode = false;
						clearCurfrag();
						edit0(18);
						return true;
					}
				}
				else {
					unselect();
				}
			}

			document.unhighlightAll();
			setFocus(null);
		}
		initAtNewPos();

		// Only an actual change to the document is stored in the history.
		if (changed) {
			historize();
		}

		return changed;
	}

}
