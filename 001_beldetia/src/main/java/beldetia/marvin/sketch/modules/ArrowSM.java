/*
 * Arrow-drawing sketch modes built on LineSM: the abstract base handles cloning and a version byte
 * for serialization, and three nested variants prepare the polyline they draw. Regular and
 * TwoHeaded only size arrowheads on that polyline. Reaction either draws the reaction arrow or,
 * when the drag starts on an atom, pairs atom maps. In Reaction, buttonDown records the start atom
 * or removes the existing reaction arrow, createLine passes the line to the editor, and buttonUp
 * either rebuilds the reaction or writes one shared atom map to both atoms, then clears the start
 * atom.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class ArrowSM extends LineSM {
	private static final long serialVersionUID = 8529842567778601689L;
	
	public ArrowSM(){		
		this(0);
	}
	/**
	 * The base ignores the type and always reports 0; only Reaction stores it.
	 */
	public void setType(int arrowIndex){};
	public int getType(){return 0;};
	public ArrowSM(String opt){
		super(opt);
	}
	
	public ArrowSM(int f){
		super(f);
	}
	
	public ArrowSM(ArrowSM sm){
		super(sm);
	}
	
	public static class Regular extends ArrowSM {
		public Regular(){
			this(0);
		}
		
		public Regular(String opt){
			super(opt);
			init();
		}
		
		public Regular(int f){
			super(f);
			init();
		}
		
		public Regular(Regular sm){
			super(sm);
		}
		
		public ArrowSM cloneArrowSM(){
			return new Regular(this);
		}
		
		/**
		 * Only the String and int constructors call this, so the copy constructor never resizes
		 * the head.
		 */
		private void init(){
			MPolyline l = getPolyline();
			l.setArrowWidth(MPolyline.HEAD,0.5);
			l.setArrowLength(MPolyline.HEAD,0.8);
		}
	}
	
	public static class TwoHeaded extends ArrowSM {
		public TwoHeaded(){
			this(0);
		}
		
		public TwoHeaded(String opt){
			super(opt);
			init();
		}
		
		public TwoHeaded(int f){
			super(f);
			init();
		}
		
		public TwoHeaded(TwoHeaded sm){
			super(sm);
		}
		
		public ArrowSM cloneArrowSM(){
			return new TwoHeaded(this);
		}
		
		/**
		 * Same head sizes as Regular at both ends; only the tail gets ARROW_BACK_FLAG.
		 */
		private void init(){
			MPolyline l = getPolyline();
			l.setArrowWidth(MPolyline.HEAD,0.5);
			l.setArrowLength(MPolyline.HEAD,0.8);
			l.setArrowWidth(MPolyline.TAIL,0.5);
			l.setArrowLength(MPolyline.TAIL,0.8);
			l.setArrowFlags(MPolyline.TAIL,MPolyline.ARROW_BACK_FLAG);
		}
	}
	
	public static class Reaction extends ArrowSM {
		/**
		 * Location of the start point, captured in createLine and passed to endArrowDrawing;
		 * transient, so it is never serialized.
		 */
		private transient DPoint3 itsStart = null;
		/**
		 * Atom under the pointer when buttonDown ran; non-null turns the gesture into atom-map
		 * pairing instead of arrow drawing.
		 */
		private transient MolAtom beginMap = null;
		private  transient int arrowType=0; 
		/**
		 * An end point is accepted over empty space, or anywhere once the drag began on an atom.
		 */
		protected boolean isValidEndPoint(MPoint p) {
    		MolEditor med = getEditor();
    		med.getMol();

    		PointedObject po = med.getPointedObject();
    		return po == null || beginMap != null;
    	}
    	/**
    	 * A start point is accepted over empty space, or over an atom while no start atom is
    	 * recorded.
    	 */
    	protected boolean isValidStartPoint(MPoint p) {
    		MolEditor med = getEditor();
    		med.getMol();

    		PointedObject po = med.getPointedObject();
    		boolean isValid = po == null;
    		if (!isValid) {
    			isValid = 
    				po.getContainedObject() instanceof MolAtom && 
    				beginMap == null;
    			
    		}
    		
    		return isValid;
    	}
		/**
		 * Binds to the given editor through initSketchMode rather than a LineSM constructor.
		 */
		public Reaction(MolEditor editor, int arrow) {
			initSketchMode(editor);
			init();
		}
		private void init(){
			getPolyline();
		}
		
		public Reaction(){
			this(0);
		}
		
		public Reaction(int f){
			super(f);
			init();
		}
		
		public Reaction(String opt){		
			super(opt);
			init();
		}
		
		public Reaction(Reaction sm){
			super(sm);
		}
				
		public ArrowSM cloneArrowSM(){
			return new Reaction(this);
		}
		/**
		 * Only without a start atom does this build a line: it reuses the reaction's existing
		 * arrow, looking through an RgMolecule root, or else creates a fresh initialized polyline.
		 * During atom-map pairing it returns null.
		 */
		protected MPolyline createLine(MPoint p1, MPoint p2) {
			MPolyline l = null;
			if(beginMap==null){
				MolEditor me = getEditor();
				MPoint sp = getStartPoint();
				MoleculeGraph molg = me.getMol();
				if(molg instanceof RgMolecule)
					molg = ((RgMolecule)molg).getRoot();
				if(molg instanceof RxnMolecule)
					l = (MPolyline)((RxnMolecule)molg).getItsArrow();
				if (l == null) {
					l = new MPolyline(p1, p2);
					initLine(l);
				}
				// When there is no start point, itsStart keeps its previous value, which may be
				// null.
				if(sp != null) itsStart = sp.getLocation();
				me.endArrowDrawing(l,itsStart,me.getScreenPointerPos());
			}
			return l;
		}
		/**
		 * A positive super result after arrow drawing rebuilds the reaction and returns 2. After
		 * pairing that ends on an atom, the start atom's map is reused, or a free one is found
		 * when it is 0. For example, start map 0 and a free map of 3 give both atoms 3, while
		 * start map 5 gives the end atom 5.
		 */
		public int buttonUp(int modifiers, boolean doHist) {
			int retval = super.buttonUp(modifiers, doHist);
			MolEditor med = getEditor();
			PointedObject po = med.getPointedObject();
			
			if (retval > 0) {
				if (beginMap == null) {
					med.rebuildReaction();
					retval = 2;
				} else if (po instanceof AtomPO) {
					int aaMap = beginMap.getAtomMap();
					
					if (aaMap == 0) {
						aaMap = med.findFreeAtomMap();
					}
					beginMap.setAtomMap(aaMap);
					MolAtom ea = 	(MolAtom)po.getContainedObject();
					ea.setAtomMap(aaMap);
				}
			}
			// Cleared on every release so the next gesture starts without a start atom.
			beginMap = null;
			return retval;
		}
		
		/**
		 * Returns 0 at once in persistent move mode. Otherwise it resets move mode, and only when
		 * the current fragment is empty, under the molecule lock, it records the start atom or
		 * removes the old reaction arrow and applies this mode's type.
		 */
		public int buttonDown(boolean dblClick, int modifiers){
			int ret = super.buttonDown(dblClick,modifiers);
			MolEditor medit = 	getEditor();
			if(medit.isMoveModePersistent())
				return 0;
			Molecule mol = medit.getMol();
			medit.getSelectionMolecule();
			boolean changed=false;
			medit.setMoveMode(0,false);
			if(medit.getCurfrag().isEmpty()){
				synchronized(mol.getLock()){
					medit.edit0(14);
					PointedObject po = medit.getPointedObject();
					if (po != null && po instanceof AtomPO) {
						beginMap = ((AtomPO)po).getAtom();					
					}else{
						RxnMolecule rmol = null;
						if(mol instanceof RgMolecule){
							 Molecule root = ((RgMolecule)mol).getRoot();
							 if(root instanceof RxnMolecule)
								 rmol = (RxnMolecule)root;
						}else if(mol instanceof RxnMolecule){
							rmol = (RxnMolecule)mol;
						}
						if(rmol!=null){
							MDocument doc = medit.getDocument();
							MObject arrow = rmol.getItsArrow();
							doc.removeObject(arrow);
							rmol.setReactionArrowType(this.getType());
						}
					}
				
				}
			}
				
			return ret;
		}

		public void setType(int arrowIndex){
			arrowType = arrowIndex;
		};
		
		public int getType(){return arrowType;};
	
		/**
		 * Previews the arrow from start to end point with the reaction's arrow type, and in the
		 * selection color when the reaction arrow is selected; for non-reactions type 0 and the
		 * foreground color are used.
		 */
		public void paintTemporaryObject(Graphics g) {
			MolEditor medit = getEditor();
			MolPainter painter = medit.getPainter();
			MolPainterCommon pcommon = painter.getCommon();
			MPoint startPoint = getStartPoint();
			DPoint3 p1 = startPoint.getLocation();
			DPoint3 p2 = getEndPoint().getLocation();
			LinePainter lp = new LinePainter(pcommon, 
											 painter.getLineThickness(),
											 painter.getLineThicknessAsInt());
			Molecule molg = medit.getMol();
			if(molg instanceof RgMolecule)
				molg = ((RgMolecule)molg).getRoot();
			// arrow style bits of the display options
			int style = pcommon.getDispopts()&0xe0000;
			int type = 0;
			Color arrowColor =	pcommon.getForeground();
 			if(molg instanceof RxnMolecule){
				RxnMolecule rxmol = (RxnMolecule)molg;
				MPolyline a = (MPolyline)rxmol.getItsArrow();
				type = rxmol.getReactionArrowType();
				if(a.isSelected()){
					arrowColor = pcommon.getSelectionColor();
				}
			}
     		painter.paintArrow(g, lp,style,p1,p2,type, arrowColor, null);
		}
		 public boolean pointerDrag(int modifiers) {
			// Set before any return so movement is recorded even when nothing is dragged.
			cursorMoved = true;
			// Once a start point exists, the drag belongs to line drawing.
			if (startPoint != null){
				return true;
			}
			MolEditor ed = getEditor();
			if (draggedObject == null) {
				PointedObject po = ed.getPointedObject();
				if ((po != null) && (po instanceof MObjectPO)) {
					draggedObject = ((MObjectPO)po).getMObject();
				}
			}
			// Midpoints are not moved; any other pointed object is translated by the pointer
			// difference, and false is returned when nothing was moved.
			if ( (draggedObject != null) &&
				 !(draggedObject instanceof MMidPoint)) {
				DPoint3 dpos = ed.getPointerPosDiff();
				CTransform3D T = new CTransform3D();
				T.setTranslation(dpos);
				draggedObject.transform(T, 1,
										ed.getPainter().getRTransformRef());
				return true;
			} else {
				return false;
			}
		}
	}
	public abstract ArrowSM cloneArrowSM();
	
	/**
	 * Final, so every copy goes through the variant's own cloneArrowSM and keeps its concrete
	 * class.
	 */
	public final Object clone(){
		return cloneArrowSM();
	}
	
	/**
	 * Writes only version byte 0; this class serializes no fields of its own.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(0);
	}
	
	private void readObject(ObjectInputStream ois) 
		throws ClassNotFoundException, IOException {

		// readByte is signed, so only versions above 0 are rejected: a byte of 1 throws
		// IOException.
		int version = ois.readByte();
		if (version > 0) {
		    throw new IOException("Cannot deserialize sketcher object " +
		    					  "with future version (" + version + ")");
		}
	}
}
