package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CGraph;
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
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants {
	private transient PointedObject pntObject;
	public transient Sgroup[] pntSgroups;
	/**
	 * 0 -- move/select, 2 -- stick-joined
	 */
	private int moveMode = 0;
	private MDocument document;
	private MSelectionDocument selectionDoc;
	private double stickdst;

	boolean dragged;

	private double ptrX;
	private double ptrY;

	private transient Vector pntSgroupsV;
	private transient int atomAtomMaps[] = null;

	private MolPainter painter;
	private transient CTransform3D transformMatrix;

	boolean canRotCurfrag;
	boolean canMovCurfrag;
	private double curfragR;
	private DPoint3 rotO = new DPoint3();

	private double rotateZPhi;
	private Molecule piece;// object, on which the editor works
	private Molecule pieceOriginalObject;

	private SketchMode sketchMode;

	MolAtom jointAtom = null;

	//flag to check in pntAB if the pointed Sgroup is data sgroup
	private boolean isDataSgroupLabelPointed = false;

	/**
	 * Finds the object under the pointer and marks it as pointed.
	 * @return true if the pointed state has changed
	 */
	boolean pntAB(boolean shiftON) {

		Molecule mol = getMol();

		// Pick radius is 1.54 times stickdst. The same radius is used by findObjectAt, findPointAt
		// and findSgroupAt. For example, stickdst 10 gives 15.4.
		double sr = stickdst * 1.54;

		boolean dirty = false;
		synchronized (mol.getLock()) {
			// Snapshot of the rotate/move state, compared at the end to decide whether the pointed
			// state changed.
			boolean rc = canRotCurfrag;
			boolean mc = canMovCurfrag;
			double rf = rotateZPhi;
			double cfr = curfragR;
			double rox = rotO.x;
			double roy = rotO.y;
			double roz = rotO.z;

			PointedObject prevObject = pntObject;
			// pntSgroups must be non-null here. findSgroupAt may replace the array, so only its
			// length is remembered.
			int nPrevSgroups = pntSgroups.length;

			setPointedObject(null);
			document.unhighlightAll();
			MObject pobj = null;
			MolAtom patom = null;
			MolBond pbond = null;
			MolAtom[] p2atoms = null;
			Sgroup psgroup = null;
			canMovCurfrag = false;
			canRotCurfrag = false;

			MolBond bondPiece = piece != null && piece.isBond() ? piece
					.getBond(0) : null;
			boolean isArrow = bondPiece != null && bondPiece.isArrow();

			SelectUtil selectUtil = sketchMode.getSelectUtil();
			if (moveMode == 0 && (selectUtil == null || !selectUtil.isSelecting())) {
				CTransform3D trot = painter.getRTransformRef();

				MolAtom patom_nl = null;
				if (sketchMode.canPointToAtom()) {
					MolAtom[] pa = sketchMode.getPointableAtoms(mol);
					patom = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
					// The two atom searches differ only in the boolean flag. A hit from this
					// second search skips the bond, atom pair and rotate/move checks below.
					patom_nl = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot);

				}
				if (patom_nl == null && !isArrow) {
					if (patom == null && sketchMode.canPointToBond()) {
						MolBond[] pb = sketchMode.getPointableBonds(mol);
						pbond = MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot);
					}

					if (pbond == null && sketchMode.canPointToAtomPair()) {
						MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
						double c2 = sketchMode.getPointedAtomPairMinDstRatio2();
						MolAtom[] a2 = MolJoin.findNearAtomPair(pp, ptrX, ptrY, sr, c2,
								trot);
						// This holds when there is no atom, or when an atom pair was found. So a
						// found pair overrides a pointed atom, while an atom stays pointed only if
						// no pair is near.
						if (patom == null || patom != null && a2 != null) {
							patom = null; 
							p2atoms = a2;
						}
					}

					// Rotate/move of the current fragment is offered only with Shift held, no atom
					// pointed, and no drag in progress.
					if (patom == null && shiftON && !dragged) {
						Object[] g = calcRotGeom(selectionDoc);
						// g[0] is either a centre point or a joint atom, and g[1] is a Double
						// compared against the pointer distance. Any other result leaves the
						// rotation state unchanged.
						if (g != null && g.length == 2) {
							rotateZPhi = 0.;
							if (g[0] instanceof DPoint3) {
								DPoint3 p = (DPoint3) g[0];
								rotO.x = p.x;
								rotO.y = p.y;
								rotO.z = p.z;

								jointAtom = null;
							} else if (g[0] instanceof MolAtom) {
								MolAtom p = (MolAtom) g[0];
								rotO.x = p.getX();
								rotO.y = p.getY();
								rotO.z = p.getZ();

								jointAtom = p;
							}

							double dx = ptrX - rotO.x, dy = ptrY - rotO.y;
							double rsq = Math.sqrt(dx * dx + dy * dy), Rsq = ((Double) g[1])
									.doubleValue();
							curfragR = Math.sqrt(Rsq);

							if (getTheSelectedMTextBox() == null) {
								// The pointer distance is compared with g[1] as given. With g[1] =
								// 4, a distance of 1.5 gives move, 3 gives rotate, and 5 gives
								// neither. No rotate/move is offered while an MTextBox is
								// selected.
								canMovCurfrag = rsq < 0.5 * Rsq;
								canRotCurfrag = rsq < Rsq && !canMovCurfrag;
							}

							// Rotate/move takes precedence over bond and atom pair pointing. It
							// also suppresses Sgroup pointing below.
							if (canRotCurfrag || canMovCurfrag) {
								pbond = null;
								p2atoms = null;
							}
						}
					}
				}

				MObject focus = document.getFocus();
				// MObjects are pointable only when nothing has focus or the focused object is
				// selected.
				if (sketchMode.canPointToMObject()
						&& (focus == null || focus.isSelected())) {
					double[] dist = new double[1];
					// A hit at exactly zero distance is ignored. Any other hit marks the state
					// dirty even if the same object was pointed before.
					if ((pobj = findObjectAt(ptrX, ptrY, dist)) != null
							&& dist[0] != 0) {
						MObject o = findPointAt(pobj, ptrX, ptrY);
						if (o != null && o.isTransformable())
							pobj = o;
						dirty = true;
					}
				}

				if (sketchMode.canPointToSgroup() && !canRotCurfrag
						&& !canMovCurfrag)
					psgroup = findSgroupAt(ptrX, ptrY);
			}

			// jointAtom is kept only while rotation is possible or in stick-joined mode.
			if (!canRotCurfrag && moveMode != 2)
				jointAtom = null;

			PointedObject po = null;
			// Priority when several things are near: atom, bond, atom pair, MObject, then Sgroup.
			if (patom != null)
				po = new AtomPO(patom);
			else if (pbond != null)
				po = new BondPO(pbond);
			else if (p2atoms != null)
				po = new AtomPairPO(p2atoms, sketchMode
						.getAtomPairLocationWeights());
			else if (pobj != null) {
				po = createMObjectPO(pobj);
				document.highlight(pobj);
			} else if (psgroup != null) {
				po = new SgroupPO(psgroup);
				if (isDataSgroupLabelPointed)
					((SgroupPO) po).isDataLabelPointed = true;
			}
			// Dirty if the pointed object or the rotation state changed
			if (prevObject == null && po != null
					|| prevObject != null
					&& (po == null || prevObject.getContainedObject() != po
							.getContainedObject())
					|| nPrevSgroups != pntSgroups.length || rc != canRotCurfrag
					|| mc != canMovCurfrag || rf != rotateZPhi || rox != rotO.x
					|| roy != rotO.y || roz != rotO.z || cfr != curfragR)
				dirty = true;
			setPointedObject(po);
			setPntbond(po != null && po instanceof BondPO ? pbond : null);
		}
		return dirty;
	}

	private MObjectPO createMObjectPO(MObject mo) {
		return new MObjectPO(mo);
	}

	/**
	 * Gives the piece, its original and the AtomSM atom the same free map number. sketchMode must
	 * be an AtomSM here.
	 */
	public void setFreePieceMap() {
		int map = findFreeAtomMap();
		piece.getAtom(0).setAtomMap(map);
		pieceOriginalObject.getAtom(0).setAtomMap(map);
		((AtomSM) sketchMode).getAtom().setAtomMap(map);
	}

	/**
	 * Returns the smallest map number of at least 1 that no atom uses, or 0 when all slots are
	 * taken. For maps {0,1,2,4} it returns 3. atomAtomMaps must be longer than the largest map in
	 * use, or indexing throws.
	 */
	public int findFreeAtomMap() {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		for (int i = 0; i < atomAtomMaps.length; i++)
			atomAtomMaps[i] = 0;
		for (int i = 0; i < umol.getAtomCount(); i++) {
			MolAtom a = umol.getAtom(i);
			atomAtomMaps[a.getAtomMap()]++;
		}
		for (int i = 1; i < atomAtomMaps.length; i++)
			if (atomAtomMaps[i] == 0)
				return i;
		return 0;
	}

	/**
	 * @return focused MTextBox or null if there is none
	 */
	public MTextBox getFocusedMTextBox() {
		MObject mo = document.getFocus();
		if (mo != null && mo instanceof MTextBox)
			return (MTextBox) mo;
		return null;
	}

	/**
	 * Scans from the last object to the first. With strict comparisons, ties go to the
	 * later-indexed object. Objects beyond the pick radius are never returned. dist[0] stays
	 * Double.MAX_VALUE when nothing is near.
	 */
	public MObject findObjectAt(double x, double y, double[] dist) {
		MDocument doc = getDocument();
		MObject dragged = doc.getDraggedObject();

		MObject closest = null;
		MObject closestNonDragged = null;
		double dmin = Double.MAX_VALUE;
		double dminNonDragged = Double.MAX_VALUE;
		CTransform3D trot = painter.getRTransformRef();
		for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
			MObject o = doc.getObject(i);
			double d = o.distanceFrom(x, y, trot);
			if (d < dmin && d < stickdst * 1.54) {
				dmin = d;
				closest = o;
				if (doc.getDraggedObject() != o)
					closestNonDragged = o;
			}
			// A near object that is neither the dragged object nor one of its containers is
			// preferred over the overall closest one.
			if (dragged != null && o != dragged && !dragged.isChildOf(o)
					&& d < dminNonDragged && d < stickdst * 1.54) {
				dminNonDragged = d;
				closestNonDragged = o;
			}
		}
		if (dist != null)
			dist[0] = dmin;
		return closestNonDragged != null ? closestNonDragged : closest;
	}

	/**
	 * returns the top level MObject in MDocument which contains an object
	 * 
	 * @param o
	 * @return an instance of MObject top level container instance
	 */
	public MObject getContainerMObject(MObject o) {
		MDocument doc = getDocument();
		for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
			MObject p = doc.getObject(i);
			if (o.isChildOf(p))
				return p;
		}
		// An object with no top-level container is its own container.
		return o;
	}

	/**
	 * ungroups from an Sgroup (if exists) the one of the parameter.
	 * Followed by removing from the array point array the Sgroups not
	 * in this molecule.
	 * 
	 * @param a
	 *            atom of which the Sgroup has to be ungrouped
	 * @return true if the ungrouping was successful
	 */
	public boolean ungroupSgroupOf(MolAtom a) {
		boolean ungrouped = MolJoin.ungroupSgroupOf(a, getMol());
		removeUngroupedSgroups();
		return ungrouped;
	}

	public void ungroupSgroupOf(MolBond b) {
		MolJoin.ungroupSgroupOf(b, getMol());
		removeUngroupedSgroups();
	}

	/**
	 * Once ungroupSgroupOf() has done removing the Sgroup, we should check in
	 * pntObject and in the array of pntSgroups, as well, if the Sgroup has been
	 * referenced and remove it, if yes.
	 */
	private void removeUngroupedSgroups() {
		Molecule mol = getMol();
		PointedObject po = pntObject;
		if (po != null && po instanceof SgroupPO) {
			Sgroup sg = ((SgroupPO) po).getSgroup();
			if (mol.indexOf(sg) < 0)
				pntObject = null;
		}
		Vector v = new Vector();
		for (int i = 0; i < pntSgroups.length; i++) {
			if (mol.indexOf(pntSgroups[i]) >= 0)
				v.addElement(pntSgroups[i]);
		}
		// Builds a new array rather than compacting in place, because the length may shrink.
		v.copyInto(pntSgroups = new Sgroup[v.size()]);
	}

	/**
	 * Remove graphic objects MAtomSetPoint in the document of an atom set
	 * residing in a molecule. The MChemicalStruct and MMoleculeMovie objects
	 * are skipped.
	 */
	private void removeGraphicsObjectsFrom(MoleculeGraph m) {
		MDocument doc = getDocument();
		// Iterates backwards so that removeObject(i) does not shift objects not yet visited.
		for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
			MObject o = doc.getObject(i);

			if (o instanceof MChemicalStruct || o instanceof MMoleculeMovie)
				continue;

			boolean remove = false;

			for (int j = 0; j < o.getPointCount() && !remove; j++) {
				MPoint p = o.getPoint(j);
				if (p instanceof MAtomSetPoint) {
					MolAtom[] atoms = ((MAtomSetPoint) p).getAtoms();
					for (int k = 0; k < atoms.length && !remove; k++)
						if (m.contains(atoms[k]))
							remove = true;
				}
			}
			if (remove)
				doc.removeObject(i);
		}
	}

	MPoint findPointAt(MObject o, double x, double y) {
		// Squared distances are compared to avoid sqrt. The threshold shrinks to each closer hit,
		// so the nearest point within the radius wins, and on ties the earlier one wins.
		double dmaxsq = stickdst * 1.54;
		dmaxsq *= dmaxsq;
		MPoint q = null;
		CTransform3D trot = painter.getRTransformRef();
		for (int i = 0; i < o.getPointRefCount(); i++) {
			MPoint p = o.getPointRef(i, trot);
			DPoint3 pp = p.getLocation(trot);
			double dx = pp.x - x, dy = pp.y - y, dsq = dx * dx + dy * dy;
			if (dsq < dmaxsq) {
				q = p;
				dmaxsq = dsq;
			}
		}
		return q;
	}

	/**
	 * @return an Sgroup due to the input point. Method acquires the lock
	 *         of mol
	 */
	private Sgroup findSgroupAt(double x, double y) {
		//initialize with false
		isDataSgroupLabelPointed = false;
		Molecule mol = getMol();
		double smallestarea = Double.MAX_VALUE;
		Sgroup smallest = null;

		// Cleared before the lock is taken; refilled and copied into pntSgroups on each call.
		pntSgroupsV.removeAllElements();
		synchronized (mol.getLock()) {

			DPoint3 p = new DPoint3();
			CTransform3D trot = painter.getRTransformRef();

			for (int i = 0; i < mol.getSgroupCount(); i++) {
				Sgroup sg = mol.getSgroup(i);
				//don't consider hidden Sgroups
				if (!sg.isVisible()) {
					continue;
				}
				//don't consider superatom Sgroups if their superatom
				//is in the molecule-s atom list
				if (sg instanceof SuperatomSgroup) {
					SuperatomSgroup supsg = (SuperatomSgroup) sg;
					// A superatom Sgroup is skipped while its superatom is in the molecule.
					if (mol.contains(supsg.getSuperAtom())) {
						continue;
					}
				}
				//if Data Sgroup label is selected (pointed)
				if(sg instanceof DataSgroup) {
					DataSgroup dsg = (DataSgroup)sg;
					if(isInDataSgroupLabel(dsg,x,y)) {
						// Area 0 makes a label hit beat every bounding box, since box areas are
						// compared with a strict less-than.
						smallestarea = 0;
						smallest = sg;
						pntSgroupsV.addElement(sg);
						isDataSgroupLabelPointed = true;
					}
				} 
				double minxi = Double.MAX_VALUE;
				double minyi = Double.MAX_VALUE;
				double maxxi = -Double.MAX_VALUE;
				double maxyi = -Double.MAX_VALUE;

				for (int j = 0; j < sg.getAtomCount(); j++) {
					MolAtom a = sg.getAtom(j);
					a.getLocation(p);
					trot.transform(p);
					if (p.x < minxi)
						minxi = p.x;
					if (p.y < minyi)
						minyi = p.y;
					if (p.x > maxxi)
						maxxi = p.x;
					if (p.y > maxyi)
						maxyi = p.y;
				}

				double d = stickdst * 1.54;

				// The box is padded by the pick radius. A single atom at (0,0) with stickdst 1
				// gives a 3.08 by 3.08 box.
				minxi -= d;
				minyi -= d;
				maxxi += d;
				maxyi += d;

				if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
					pntSgroupsV.addElement(sg);
					double area = (maxxi - minxi) * (maxyi - minyi);
					if (area < smallestarea) {
						smallestarea = area;
						smallest = sg;
					}
				}
			}
			pntSgroupsV.copyInto(pntSgroups = new Sgroup[pntSgroupsV.size()]);
			Sgroup.sort(pntSgroups, 2);
			return smallest;
		}
	}
	/**
	 * to check whether the drawn label of DataSgroup is selected
	 * @param dsg DataSgroup object
	 * @param x x-coordinate of drawn label
	 * @param y y-coordinate of drwn label
	 * @return is label of DataSgroup selected 
	 */
	public boolean isInDataSgroupLabel(DataSgroup dsg,double x, double y) {
		DPoint3 p = new DPoint3();
		boolean isInDsgLabel = false;
		Rectangle labelBounds = painter.getDataLabelBounds(dsg);
		// A detached label is tested at its absolute position. Otherwise a hit at any attached
		// atom's label counts.
		if(dsg.isDataDetached()) {
			p = dsg.getAbsoluteXY();
			if(isInThisDataSgroupLabel(p,labelBounds,x,y))
				isInDsgLabel = true;
		} else { 
			for(int j=0; j<dsg.getAtomCount(); j++) {
				MolAtom atom = dsg.getAtom(j);
				atom.getLocation(p);
				if(isInThisDataSgroupLabel(p,labelBounds,x,y))
					isInDsgLabel = true;
			}
		}
		return isInDsgLabel;
	}
	/**
	 * to check whether this is the label of the DataSgroup selected
	 * @param p point
	 * @param labelBounds bounded rectangle around the label
	 * @param x x-coordinate to compare
	 * @param y y-coordinate to compare
	 * @return is this is clicked label of DataSgroup
	 */
	private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle labelBounds,double x,double y) {
		boolean insideLabel = false;
		CTransform3D trot = painter.getRTransformRef();
		// Transforms p in place. Callers that reuse p must refill it first, as the atom loop does.
		trot.transform(p);
		
		// Label bounds are in screen pixels and are converted to model units. For example, scale
		// 30.8 gives divisor 20, so a 40 px offset is 2 units. The y axis is flipped: p1 is the
		// upper corner and p2 the lower.
		double scale = painter.getScale()/1.54;
		DPoint3 p1 = new DPoint3((p.x+labelBounds.x/scale),(p.y-labelBounds.y/scale),0.0f);
		double p2x  = p.x+(labelBounds.x+labelBounds.width)/scale;
		double p2y = p.y-(labelBounds.y+labelBounds.height)/scale;
		DPoint3 p2 = new DPoint3(p2x,p2y,0.0f);
		if(p1.x < x && x < p2.x && p2.y < y && y < p1.y) {
			insideLabel = true;
		}
		return insideLabel;
	}
	/**
	 * Modify the flags of a bond.
	 */
	public MolBond setBondFlags(MolBond oldb, int flags) {
		MolAtom a1 = oldb.getAtom1();
		MolAtom a2 = oldb.getAtom2();

		MolBond b = new MolBond(a1, a2, flags);
		Molecule mol = getMol();

		SelectionMolecule sel = getSelectionMolecule();
		mol.replaceEdge(oldb, b);
		sel.replaceEdge(oldb, b);

		return b;
	}

	/**
	 * Places a2 at distance l and angle phi from a1 in rotated view coordinates, keeping a1's
	 * depth, then maps the result back to model space.
	 */
	private void regularize(MolAtom a1, MolAtom a2, double l, double phi) {
		DPoint3 pa1 = a1.getLocation();
		painter.getRTransformRef().transform(pa1);
		DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi), pa1.y + l
				* Math.sin(phi), pa1.z);
		painter.getInvRTransformRef().transform(pa2);
		a2.setLocation(pa2);
	}

	/**
	 * Flattens a reaction, whether standalone or as an R-group root, into one molecule: products,
	 * then agents, then reactants. The result replaces the root or the main graph.
	 */
	public void restoreMolFromReaction() {
		Molecule mol = getMol();
		RxnMolecule rxmol = null;
		RgMolecule rgmol = null;
		if (mol instanceof RxnMolecule)
			rxmol = (RxnMolecule) mol;
		else if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
			CGraph m = rgmol.getRoot();
			if (m instanceof RxnMolecule)
				rxmol = (RxnMolecule) m;
		}

		if (rxmol != null) {
			Molecule m = new Molecule();
			rxmol.properties();
			for (int i = 0; i < rxmol.getProductCount(); i++)
				m.fuse(rxmol.getProduct(i));
			for (int i = 0; i < rxmol.getAgentCount(); i++)
				m.fuse(rxmol.getAgent(i));
			for (int i = 0; i < rxmol.getReactantCount(); i++)
				m.fuse(rxmol.getReactant(i));
			m = m.cloneMolecule();
			if (rgmol != null)
				rgmol.setRoot(m);
			else
				document.setMainMoleculeGraph(m);
		}
	}

	/**
	 * Converts only a reaction with a single component, or none at all. Any other mix is left as a
	 * reaction.
	 */
	public void restoreNonReactionIfPossible() {
		Molecule mol = getMol();
		RxnMolecule rxmol = null;
		RgMolecule rgmol = null;
		if (mol instanceof RxnMolecule)
			rxmol = (RxnMolecule) mol;
		else if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
			CGraph m = rgmol.getRoot();
			if (m instanceof RxnMolecule)
				rxmol = (RxnMolecule) m;
		}

		if (rxmol != null) {
			Molecule m = null;
			int nr = rxmol.getReactantCount(), np = rxmol.getProductCount(), na = rxmol
					.getAgentCount();
			if (nr == 0 && np == 1 && na == 0)
				m = rxmol.getProduct(0);
			else if (nr == 1 && np == 0 && na == 0)
				m = rxmol.getReactant(0);
			else if (nr == 0 && np == 0 && na == 1)
				m = rxmol.getAgent(0);
			else if (nr == 0 && np == 0 && na == 0)
				m = new Molecule();
			if (m != null) {
				document.removeReactionArrow(document);
				m = m.cloneMolecule();
				if (rgmol != null)
					rgmol.setRoot(m);
				else
					document.setMainMoleculeGraph(m);
			}
		}
	}

	public void setIdentityTransform() {
		getPainter().setIdentityTransform();
		transformMatrix.setIdentity();
	}

	static SelectionMolecule createSelectionMol(MoleculeGraph m) {
		if (m instanceof Molecule)
			m = m.getGraphUnion();
		SelectionMolecule sel = new SelectionMolecule();
		// For a Molecule, atoms are taken from the graph union, so selected atoms of every
		// fragment are collected.
		for (int i = m.getAtomCount() - 1; i >= 0; i--) {
			MolAtom a = m.getAtom(i);
			if (a.isSelected())
				MolEditor.selectNode(a, sel);
		}
		return sel;
	}

	static MSelectionDocument createSelectionDoc(MDocument doc) {
		SelectionMolecule smol = createSelectionMol(doc
				.getMainMoleculeGraph());
		return new MSelectionDocument(smol);
	}
}
