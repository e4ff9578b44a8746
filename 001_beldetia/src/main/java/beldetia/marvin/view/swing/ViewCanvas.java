/*
 * Draws one cell of a molecule viewer panel and turns mouse input on it into view transforms.
 * setDocument queues a document and painter in nextV, and paintGraphics takes them over at its
 * next run. paintGraphics then scales the painter for the current mode (detached window,
 * multipage, or the panel's table scale), draws the document and marks the corners of the selected
 * cell. A drag builds a CTransform3D for rotation, zoom or pan and applies it through the painter;
 * with drag-to-spin on an animated cell it hands a spin vector to the panel instead. Image saving
 * is deferred: saveImage queues a format and a task, and a one-shot Timer later calls
 * actionPerformed, which paints each frame into the panel's off-screen images.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * Acts as its own mouse, action, property-change and callback listener; the full constructor
 * registers the mouse listeners, and initTransient registers the property listener when a panel is
 * present.
 */
public class ViewCanvas extends MolCanvas implements
		MouseListener, MouseMotionListener, ActionListener, PropertyChangeListener, CallbackIface {

	private static final long serialVersionUID = 3979819797881974530L;

	/**
	 * Size bounds apply only in detached window mode: getPreferredSize pads the molecule bounds up
	 * to 200x200, and above 600 on either side it caps both sides at 600 and shrinks winScale to
	 * match.
	 */
	private static final int MIN_WIDTH = 200;
	private static final int MIN_HEIGHT = 200;
	private static final int MAX_WIDTH = 600;
	private static final int MAX_HEIGHT = 600;

	/**
	 * Its "window" command makes actionPerformed ask the panel to detach this cell.
	 */
	private MAction windowAction;
	private MDocument document;
	/**
	 * Set by setWinmode with a nonzero mode; it switches paintGraphics scaling and
	 * getPreferredSize sizing to winScale.
	 */
	private boolean inZoomWindow = false;
	private transient JPopupMenu currentPopup;
	protected ViewPanel viewPanel;
	private MViewFrame viewFrame;
	private transient DnD viewDnD;
	private int cellIndex;
	/**
	 * Holds format and task strings in pairs: saveImage appends them and actionPerformed consumes
	 * them two at a time, both under the vector's lock.
	 */
	private Vector saveImageArgs = new Vector();
	/**
	 * Scale requested for window mode, set by setReqScale and lowered by getPreferredSize or
	 * calcMultipagePreferredSize when the page or molecule must fit.
	 */
	double winScale;
	private DPoint3 moleculeCenter = null;
	/**
	 * Cached preferred size; null makes getPreferredSize recompute it, which setWinmode,
	 * setReqScale, setReqSize, a tabScale change and resetView rely on.
	 */
	private Dimension preferredSize1 = null;
	private Dimension rsize = null;		// set in setReqSize

	/**
	 * When set, paintGraphics draws an error text instead of the document.
	 */
	boolean error;
	private MolPainter painter; // this is not a ViewPanel's molPainter!
	/**
	 * Queue of {document, painter} arrays; the next paint uses only the last entry and clears the
	 * rest, so quick setDocument calls collapse to the newest.
	 */
	private Vector nextV = new Vector();
	/**
	 * Rotation transform captured at a mouse press that did not open a popup, returned by the
	 * getSavedTransform callback.
	 */
	private transient CTransform3D savedTransform;
	/**
	 * Start pose for animation. rewind and image saving restore it; it is refreshed on a new
	 * document, after each drag transform and by setAnimIndex(0).
	 */
	private transient CTransform3D preTransform0 = null;
	/**
	 * Set when mouseDragged lowered display quality from 1 to 0, so the next paint puts it back to
	 * 1.
	 */
	private boolean isLowQuality = false;

	/**
	 * Leaves panel, painter and document null, so initTransient registers nothing and
	 * paintGraphics only fills the background.
	 */
	public ViewCanvas() {
		initTransient();
	}

	public ViewCanvas(ViewPanel vpan) {
		this(vpan, null, new MolPainter(vpan.painterCommon), -2);
	}

	/**
	 * Sets the document directly, unlike setDocument, which queues it; the cell starts outside
	 * window mode.
	 */
	public ViewCanvas(ViewPanel vpan, MDocument doc, MolPainter p, int icell) {
		windowAction = new MAction("window", ViewPanel.RESOURCES.getString("windowMenuLabel"));
		windowAction.addActionListener(this);
		viewPanel = vpan;
		document = doc;
		painter = p;
		cellIndex = icell;
		addMouseListener(this);
		addMouseMotionListener(this);
		initTransient();
		this.setWinmode(0);
	}

	public boolean isSelected() {
		ViewPanel vpan = viewPanel;
		return (vpan != null && vpan.getSelectedCellIndex() == cellIndex);
	}

	/**
	 * Listeners are added or removed only on a real change of state, so repeated calls never
	 * register them twice.
	 */
	public void setEnabled(boolean enabled) {
		boolean oldEnabled = isEnabled();
		super.setEnabled(enabled);

		if(oldEnabled && !enabled) {
			removeMouseListener(this);
			removeMouseMotionListener(this);
		} else if(!oldEnabled && enabled) {
			addMouseListener(this);
			addMouseMotionListener(this);
		}
	}

	public boolean isInWin() {
		return (inZoomWindow);
	}

	public synchronized void setWinmode(int mode) {
		inZoomWindow = mode != 0;
		preferredSize1 = null;
	}

	public MAction getWindowAction() {
		return (windowAction);
	}

	public MolPainter getPainter() {
		return (painter);
	}

	public MDocument getDocument() {
		return (document);
	}

	// the new document is queued and taken over at the next paint
	public void setDocument(MDocument doc, MolPainter painter, int index) {
		// With a null painter the document is cleared at once instead of queued; cellIndex is
		// updated in both cases.
		if (painter != null) {
			synchronized (nextV) {
				Object[] arr = new Object[2];
				arr[0] = doc;
				arr[1] = painter;
				nextV.addElement(arr);
			}
		} else {
			document = null;
		}
		cellIndex = index;

	}

	/**
	 * Paints at the component's own size, showing the movie's current frame, or frame 0 when there
	 * is no movie.
	 */
	public void paint(Graphics g) {
		MDocument doc = document;
		MMoleculeMovie mmm = doc != null ? doc.getMoleculeMovie() : null;
		paintGraphics(g, getSize(), false, 1.0, null, mmm != null
				? mmm.getCurrentFrameIndex() : 0);
	}
	
	/**
	 * Overridden to paint exactly as paint does.
	 */
	public void update(Graphics g) {
		MDocument doc = document;
		MMoleculeMovie mmm = doc != null ? doc.getMoleculeMovie() : null;
		paintGraphics(g, getSize(), false, 1.0, null, mmm != null
				? mmm.getCurrentFrameIndex() : 0);
	}

	/**
	 * Serves both screen painting and, with saveImage true, drawing into export graphics; in that
	 * case the background fill and the selection corners are skipped.
	 */
	public synchronized void paintGraphics(Graphics g, Dimension d, boolean saveImage, 
								double relScale, Color transBg, int frameIndex) {
		// The queue is drained while holding nextV, so setDocument cannot add to it midway. A null
		// queued document is replaced by an empty molecule only for bounds and scaling; the field
		// stays null, so the paint shows "no molecule found".
		synchronized (nextV) {
			Dimension rsize = getSize();
			int n = nextV.size() - 1;
			if (n >= 0) { //we have a new document
					Object[] arr = (Object[])nextV.elementAt(n);
					document = (MDocument)arr[0];				
					MDocument doc = document;
					if (doc == null) { // fail-safe: continue with an empty document
						doc = new MDocument(new Molecule());
					}

					MMoleculeMovie mmm = doc.getMoleculeMovie();			
					if (mmm != null) {						
						mmm.setCurrentFrameIndex(frameIndex);
					}
					// Fits the new painter to the document (bounds, screen, largest scale that
					// fits) and saves its rotation as the animation start pose.
					if (arr.length > 1) {
						MolPainter p = (MolPainter) arr[1];
						painter = p;
						p.setBoundsFor(doc);
						p.setScreen(rsize);
						p.setScale(p.maxScale(rsize));

						if (preTransform0 == null) {
							preTransform0 = new CTransform3D();
						}
						painter.getRTransform(preTransform0);

						if (doc.getPageSettings().isMultiPageEnabled()) {
							fitPage();
						}
					} 				
				
				nextV.removeAllElements();
				
				}
		}

		MolPainter painter = this.painter;
		// Without a positive size, a painter or a panel, only the background is filled.
		if (!(d.width > 0 && d.height > 0 && painter != null && viewPanel != null)) { 
			g.setColor(getBackground());
			g.fillRect(0, 0, d.width, d.height);
			return;
		}

		// Background and rendering style come from the panel for the primary molecule's dimension,
		// which is 0 when there is no document.
		int dim = getDim();
		Color bg = viewPanel.getMolbg(dim);
		String rendering = viewPanel.getRendering(dim);
		painter.getCommon().setBackground(bg);

		if (!saveImage) {
			g.setColor(bg);
			g.fillRect(0, 0, d.width, d.height);
		}

		if (transBg != null) {
			painter.getCommon().setTransparentMode(transBg, this);
		} else {
			painter.getCommon().setTransparentMode(null, null);
		}

		if (document != null && error == false) {
			double mag;

			// In window mode the scale grows with how much larger the canvas is than its preferred
			// size, on the tighter axis. Example: preferred size 200x200, canvas 400x300 and
			// winScale 20 give min(2, 1.5)*20 = 30, which is also reported to the view handler.
			if (inZoomWindow) {
				painter.setScreen(d);

				Dimension min = getPreferredSize();
				double xscale = (double) d.width / (double) min.width;
				double yscale = (double) d.height / (double) min.height;
				double scale = Math.min(xscale, yscale);
				mag = scale * winScale;
				viewPanel.getViewHandler().setWinScale(cellIndex, mag);

			} else if (isMultipageEnabled()) {
				mag = painter.getScale();
			} else {
				double x = viewPanel.getTabScale(true);
				mag = ((x > 0) ? x : painter.maxScale(d));
			}

			painter.setScreen(d);
			painter.setScale(mag);

			// The rendering is switched only for this paint and restored in finally, so it is
			// unchanged afterwards even when painting throws.
			String oldRendering = painter.getCommon().getRendering();
			try {
				painter.getCommon().setRendering(rendering);
				painter.paintDocument(g, document, null);
				if (isMultipageEnabled()) {
					painter.paintMultipage(g, document);
					painter.paintMultipageHeader(g, document);
					if (!inZoomWindow) {
						painter.paintMultipageInfo(g, getSize(), ViewPanel.RESOURCES.getString("multipageInfo"));
					}
				}

			} catch (SecurityException sex) {
				viewPanel.firewallError(sex, null);
			} finally {
				painter.getCommon().setRendering(oldRendering);
			}
		} else { // invalid mol
			int asc = g.getFontMetrics().getAscent();
			int desc = g.getFontMetrics().getDescent();
			// error with a null document means the molecule could not be read; with a document it
			// means the parameters could not.
			if (error) {
				g.drawString(document == null
						? "cannot read molecule; invalid format"
						: "cannot read applet parameters", 0, asc);
				g.drawString("see Java Console", 0, 2 * asc + desc);
			} else {
				g.drawString("no molecule found", 0, asc);
			}
		}

		// Corner marks show the selected cell only when selection is enabled and the panel does
		// not hold exactly one molecule; the color contrasts with the background.
		if (viewPanel.isSelectable() && isSelected() && !saveImage
				&& viewPanel.getMolCount() != 1) {
			g.setColor(MolPainterCommon.isLight(bg) ? Color.blue : Color.orange);
			// Each corner gets two lines a tenth of the canvas long. j=1 mirrors x to the right,
			// j=2 mirrors y to the bottom, j=3 mirrors x back, giving top-left, top-right,
			// bottom-right, bottom-left. Example with width 100: x0 runs 1, 98, 98, 1.
			int r = 1;
			int x0 = r;
			int y0 = r;
			int x1 = x0 + d.width / 10;
			int y1 = y0 + d.height / 10;
			for (int j = 0; j < 4; ++j) {
				if ((j & 0x1) == 1) {
					x0 = d.width - 1 - x0;
					x1 = d.width - 1 - x1;
				}
				if (j == 2) {
					y0 = d.height - 1 - y0;
					y1 = d.height - 1 - y1;
				}
				g.drawLine(x0, y0, x1, y0);
				g.drawLine(x0, y0, x0, y1);
			}
		}
		painter.getCommon().setTransparentMode(null, null);
		// restore the quality reduced while dragging
		if (isLowQuality) {
			painter.getCommon().setDispQuality(1);
			isLowQuality = false;
		}

		// A disabled canvas is veiled with the background color at alpha 180 of 255.
		if (!isEnabled()) {
			Color c = new Color(bg.getRed(),bg.getGreen(),bg.getBlue(),180);
			g.setColor(c);
			g.fillRect(0, 0, d.width, d.height);
			
		}
	}

	int getDim() {
		MDocument doc = document;
		return doc != null ? doc.getPrimaryMolecule().getDim() : 0;
	}

	// ------------------ MouseListener -------------------------------

	public void mouseEntered(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}

		// Focus moves here only when the panel has an applet; the status hint is best-effort and a
		// NullPointerException from it is ignored.
		if (viewPanel.getApplet() != null) {
			ViewPanel.changeFocus(this);
		}
		try {
			viewPanel.showStatus("Right click for menu");
		} catch (NullPointerException npe) {
		}
	}

	public void mouseExited(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}
		try {
			viewPanel.showStatus("");
		} catch (NullPointerException npe) {
		}
	}

	public void mouseClicked(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}
		ViewPanel.changeFocus(this);

		int mod = ev.getModifiers();
		int clicks = ev.getClickCount();

		// Only clicks with no modifier besides the first button count. A single click toggles
		// selection, using -1 when this cell was already selected, under the panel's lock so test
		// and set stay together.
		if ((mod & ~InputEvent.BUTTON1_MASK) == 0) {
			if (clicks == 2) {
				viewPanel.doubleClick(cellIndex);
			} else if (clicks == 1) {
				synchronized (viewPanel.getMolPanelLock()) {
					int i = cellIndex;
					if (viewPanel.getSelectedCellIndex() == i) {
						i = -1;
					}
					viewPanel.setSelectedCellIndex(i);
				}
			}
		}
	}

	public void mouseReleased(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}
		viewPanel.resetKeyPress();
		// on some platforms the popup trigger comes with mouseReleased
		if (ev.isPopupTrigger() && viewPanel.arePopupMenusEnabled()) {
			viewPanel.setSelectedCellIndex(cellIndex);
			showPopup(ev);
		}
		if (!viewPanel.isAnimated(cellIndex)) {
			repaint();
		}
	}

	public synchronized void mousePressed(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}
		viewPanel.resetKeyPress();
		viewPanel.updateCleanDim(this);
		// initDrag records the start point that pan deltas are measured from; a press while a
		// popup is visible only closes it.
		initDrag(ev); //sets draggedPointerX/Y
		// on some platforms the popup trigger comes with mousePressed
		boolean isPopupTrigger = ev.isPopupTrigger() && viewPanel.arePopupMenusEnabled();
		if (popupVisible()) {
			currentPopup.setVisible(false);
			currentPopup = null;
		} else if (isPopupTrigger) {
			viewPanel.setSelectedCellIndex(cellIndex);
			showPopup(ev);
		}
		// The press-time rotation is saved for the getSavedTransform callback unless the press
		// opened a popup.
		if (!isPopupTrigger) {
			savedTransform = painter.getRTransform();
		}
	}

	private boolean popupVisible() {
		return (currentPopup != null && currentPopup.isVisible());
	}

	private void showPopup(MouseEvent ev) {
		// Built fresh on each trigger. Save-as appears only for documents without a movie; the
		// window item and page menu appear only outside window mode. currentPopup lets later
		// presses and drags tell that it is open.
		JPopupMenu popup = new JPopupMenu();
		JMenu menu;
		popup.add(menu = viewPanel.createTransformMenu(true));
		viewPanel.addTransformViewMenuItems(menu, true, null);
		viewPanel.addAnimationMenu(popup, true, cellIndex, null);
		popup.addSeparator();
		viewPanel.addViewSubmenus(popup, true, null);
		popup.addSeparator();
		popup.add(menu = MolPanel.createMenuG("edit", false));
		viewPanel.makeEditMenu(menu, true, null);
		if (document != null && document.getMoleculeMovie() == null) {
			viewPanel.makeSaveAsMenu(popup, true, null);
		}
		viewPanel.addPrintMenu(popup, true, null);
		if (!inZoomWindow) {
			popup.addSeparator();
			windowAction.addTo(popup, 44);
			windowAction.setEnabled(viewPanel.isDetachable());
			if (isMultipageEnabled()) {
				viewPanel.addPagesMenu(popup, true, null);
			}
			popup.addSeparator();
		}
		viewPanel.addHelpMenu(popup, true, null);
		MolPanel.setPopupHeavyWeight(popup);
		viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex), viewPanel.getAnimLength(cellIndex));
		viewPanel.setEditMenuItems();
		popup.show(ev.getComponent(), ev.getX(), ev.getY());
		currentPopup = popup;
	}

	// ---------------- MULTIPAGE --------------------------------------

	private void scale(double mag) {
		// Passes a uniform scale of mag through transform to the painter.
		CTransform3D U = new CTransform3D();
		U.setIdentity();
		U.setScale(mag);
		transform(U);
	}

	private void scroll(double dx, double dy) {
		// dx and dy are in transform units, not pixels; callers divide pixel offsets by the scale
		// first.
		CTransform3D U = new CTransform3D();
		U.setIdentity();
		U.setTranslation(dx, dy, 0);
		transform(U);
	}

	// scroll page to center
	public void centralize(PageSettings ps) {
		Dimension canvasSize = getSize();

		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
		Dimension d = painter.getMultipageCellBounds(ps);

		// Pixels become transform units by dividing by scale/1.54; y is differenced in the
		// opposite order, as in panning. Example: canvas width 500, page width 300, page left at
		// 40 and mag 2 give dx = (100 - 40)/2 = 30.
		double mag = painter.getScale() / 1.54;
	
		double dx = ((canvasSize.width - d.width) / 2 - upperLeft.x) / mag;
		double dy = (upperLeft.y - (canvasSize.height - d.height) / 2) / mag;

		scroll(dx, dy);
	}

	public void fitPageWidth() {
		if (!isMultipageEnabled()) {
			return;
		}

		PageSettings ps = document.getPageSettings();
		DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);

		// Scales so the page width fits, then scrolls the page's left edge to 2 pixels while its
		// top returns to the screen position it had before scaling.
		double m = painter.getWidthFitScale(getSize(), document);
		scale(m);

		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);

		double mag = painter.getScale() / 1.54;

		double dx = (2 - upperLeft.x) / mag;
		double dy = (upperLeft.y - oldUpperLeft.y) / mag;

		scroll(dx, dy);
	}

	public void fitPageHeight() {
		if (!isMultipageEnabled()) {
			return;
		}
		Dimension canvasSize = getSize();
		if (!inZoomWindow) {
			// leave room for the multipage info line
			canvasSize.height -= painter.getCommon().getBaseFont().getSize() * 1.5;
		}

		PageSettings ps = document.getPageSettings();
		DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);

		// Scales so the page height fits, then puts the page's top at 2 pixels and returns its
		// left edge to where it was before scaling.
		double m = painter.getHeightFitScale(canvasSize, document);
		scale(m);

		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);

		double mag = painter.getScale() / 1.54;
		double dx = (oldUpperLeft.x - upperLeft.x) / mag;
		double dy = (upperLeft.y - 2) / mag;

		scroll(dx, dy);
	}

	public void fitPage() {
		if (!isMultipageEnabled()) {
			return;
		}
		Dimension canvasSize = getSize();
		if (!inZoomWindow) {
			// leave room for the multipage info line
			canvasSize.height -= painter.getCommon().getBaseFont().getSize() * 1.5;
		}
		PageSettings ps = document.getPageSettings();
		double m1 = painter.getHeightFitScale(canvasSize, document);
		double m2 = painter.getWidthFitScale(canvasSize, document);

		// The smaller of the two fit scales keeps the whole page visible. If height limits, the
		// page is centered across and placed 2 pixels from the top; otherwise it is placed 2 from
		// the left and centered vertically. Example: m1 0.8, m2 1.2 picks 0.8, the height fit.
		double m = Math.min(m1, m2);
		scale(m);

		DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
		double mag = painter.getScale() / 1.54;
		Dimension pageSize = painter.getMultipageCellBounds(ps);
		if (m == m1) {
			double dx = ((canvasSize.width - pageSize.width) / 2 - upperLeft.x) / mag;
			double dy = (upperLeft.y - 2) / mag;
			scroll(dx, dy);
		} else {
			double dx = (2 - upperLeft.x) / mag;
			double dy = (upperLeft.y - (canvasSize.height - pageSize.height) / 2) / mag;
			scroll(dx, dy);
		}
	}

	// --------------------------------------------------------------------------------------

	// ------------------ MouseMotionListener ---------------------------------

	public void mouseMoved(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}
		// A NullPointerException from resetting the key state is ignored.
		try {
			viewPanel.resetKeyPress();
		} catch (NullPointerException npe) {
		}
	}

	public void mouseDragged(MouseEvent ev) {
		if (!isEnabled()) {
			return;
		}
		
		// Nothing happens unless the panel allows dragging.
		if (!viewPanel.isDraggable()) {
			return;
		}
		viewPanel.resetKeyPress();
		boolean animated = viewPanel.isAnimated(cellIndex);
		int mod = ev.getModifiers();
		double spin[] = null;

		// The transform is built and applied under this canvas's lock, which paintGraphics also
		// holds, so a paint never runs in the middle of applying one.
		synchronized (this) {
			MDocument doc = document;
			if (doc != null && !doc.isEmpty() && !popupVisible()) {
				// reduce quality while dragging
				if (painter.getCommon().getDispQuality() == 1) {
					// Only a quality of exactly 1 is lowered; isLowQuality tells the next paint to
					// restore it.
					isLowQuality = true;
					painter.getCommon().setDispQuality(0);
				}

				// calculate reference point and scale
				getSize();
				double mag = painter.getScale();
				int nav = getNavMode();
				DPoint3 roto = calcTransformCenter(nav);

				// xy mouse coords
				int x = ev.getX();
				int y = ev.getY();

				// do the transforms and draw
				CTransform3D U = new CTransform3D();
				U.setIdentity();
				// With Ctrl held or navigation mode 0 the drag pans; with Shift or mode 32 it
				// zooms; modes 8, 16 and 24 call zoomRotate, rotZ and rot3D, and any other mode
				// leaves U as the identity.
				if ((mod & InputEvent.CTRL_MASK) == 0 && nav != 0) {
					if ((mod & InputEvent.SHIFT_MASK) == 0 && nav != 32) {
						if (nav == 8) {
							zoomRotate(ev, U, false);
							U.setRotationCenter(roto);
						} else if (nav == 16) {
							rotZ(ev, U);
							U.setRotationCenter(roto); // for spin parms
						} else if (nav == 24) {
							rot3D(ev, U);
							U.setRotationCenter(roto); // for spin parms
							// With drag-to-spin on an animated cell, the drag sets a spin instead
							// of a transform: speed is 500 times the dragged angle over the drag
							// time, at least 1 to avoid dividing by zero. Example: dragPhi 0.1
							// over 50 gives 1.0.
							if (animated && viewPanel.getDragToSpin()) {
								long dt = Math.max(getDragTime(ev), 1);
								spin = new double[4];
								spin[0] = 500.0 * dragPhi / dt;
								spin[1] = dragPhiX;
								spin[2] = dragPhiY;
								spin[3] = 0;
							}
						}

					} else { // ZOOM
						zoomRotate(ev, U, true);
						U.setRotationCenter(roto);
					}
				} else { // PAN
					//dragged from draggedPointerXY to x,y				
					double dx = (x - draggedPointerX) / mag;
					double dy = (draggedPointerY - y) / mag;
					U.setTranslation(dx, dy, 0.0);
				}
				if (spin == null) {
					transform(U); //if spin was calculated you mustn't call
									// transform with new angles
					if (preTransform0 == null) {
						// After a real transform the new pose becomes the animation start pose.
						preTransform0 = new CTransform3D();
					}
					painter.getRTransform(preTransform0);
				}
			}
		}

		if (spin != null) {
			viewPanel.setSpin(cellIndex, spin);
		}

		// Multipage views recompute the page layout and, when a frame is attached, its status bar.
		if (document != null && document.getPageSettings().isMultiPageEnabled()) {
			painter.updateMultipage(document.getPageSettings(), getSize());
			if (viewFrame != null) {
				viewFrame.updateStatusBarSettings(document.getPageSettings());
			}
		}

		repaint();
		// The pointer is stored so the next drag event pans by the step since this one.
		draggedPointerX = ev.getX();
		draggedPointerY = ev.getY();
	}

	private DPoint3 calcTransformCenter(int nav) {
		// Mode 24 rotates around the center the panel computes. Every other mode uses the canvas
		// center, with z rescaled by scale/1.54, mapped back through the inverse screen matrix and
		// then the painter's rotation transform.
		DPoint3 roto = new DPoint3();
		viewPanel.calcTransformedCenter(cellIndex, roto);
		if (nav != 24) {
			// use the canvas center, mapped back to molecule coordinates
			roto.x = getSize().width / 2;
			roto.y = getSize().height / 2;
			roto.z *= painter.getScale() / 1.54;
			CTransform3D t = painter.getTransformMatrix();
			CTransform3D tinv = new CTransform3D(t);
			tinv.invert();
			tinv.transform(roto);
			painter.getRTransformRef().transform(roto);
		}
		return roto;
	}

	protected DPoint3 getCenter() {
		return moleculeCenter;
	}

	public void setCenter(DPoint3 o) {
		moleculeCenter = o;
	}

	public synchronized void calcTransformedCenter(DPoint3 roto) {
		// roto is left unchanged when no center has been set; otherwise the center is copied into
		// it and rotated by the painter's transform.
		DPoint3 p = moleculeCenter;
		if (p != null) {
			roto.x = p.x;
			roto.y = p.y;
			roto.z = p.z;
			CTransform3D t = painter.getRTransform();
			t.transform(roto);
		}
	}

	public synchronized void transform(CTransform3D u) {
		// All scale, scroll and drag transforms reach the painter through here, under the canvas
		// lock.
		painter.transform(u,false);
	}

	// mouse motion ends here

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		String cmd = ev.getActionCommand();
		// Two sources are handled: the one-shot Timer from saveImage and the window action's
		// "window" command.
		if (source instanceof Timer) {
			String fmt, task;
			try { // beware of out-of-memory!
				Dimension d = getSize();
				synchronized (saveImageArgs) {
					// Takes the oldest format and task pair; saveImage always adds the two
					// together under the same lock.
					fmt = (String) saveImageArgs.elementAt(0);
					saveImageArgs.removeElementAt(0);
					task = (String) saveImageArgs.elementAt(0);
					saveImageArgs.removeElementAt(0);
				}
				// A non-animated cell saves one image; an animated one saves one per movie frame,
				// or the spin animation's length when there is only one frame. Example: a movie of
				// 12 molecules gives 12; no movie and spin length 36 gives 36.
				int n = getAnimLength();
				Object[] ret = new Object[4];
				if (viewPanel.isAnimated(cellIndex)) {
					if (n == 1) {
							n = viewPanel.getSpinAnimLength(cellIndex);
					}
				} else {
					n = 1;
				}
				// ret returns the relative scale, movie object, background color and image size,
				// in that order.
				Object[] imgs = viewPanel.createInitialImages(d, fmt, ret, painter.getScale(), n);
				if (imgs != null) {
					double relmag = ((Double) ret[0]).doubleValue();
					Object movie = ret[1];
					MarvinModule animator = viewPanel.getAnimatorForSaving(cellIndex);
					Color bgcolor = (Color) ret[2];
					Dimension imgsize = (Dimension) ret[3];

					// Frames start from the saved start pose. The first image's kind decides how
					// every frame is drawn: plain Graphics without clearing, export graphics or an
					// Image with the background color. One frame uses the current movie frame,
					// otherwise frame i; any animator steps before each frame.
					synchronized (this) {
						if (preTransform0 != null) {
							painter.setRTransform(preTransform0);
						}
						for (int i = 0; i < n; ++i) {
							Graphics g;
							Color clearbg;
							if (imgs[0] instanceof Graphics) {
								g = (Graphics) imgs[i];
								clearbg = null;
							} else if (imgs[0] instanceof ExportGraphics) {
								g = ((ExportGraphics) imgs[i]).getGraphics2D(
										(CallbackIface) movie);
								clearbg = bgcolor;
							} else {
								g = ((Image) imgs[i]).getGraphics();
								clearbg = bgcolor;
							}
							int j = n == 1 ? getAnimIndex() : i;
							if (animator != null) {
								animator.modfunc("next");
							}
							paintGraphics(g, d, true, relmag, clearbg, j);
						}
					}

					viewPanel.showSaveImageDialog(null, imgs, fmt, task, movie, relmag, bgcolor, imgsize);
				}
			}
			catch (OutOfMemoryError oom) {
				viewPanel.error("Image size error.\nReduce the scale parameter's value.", oom);
			}
		} else if (cmd != null && cmd.equals("window")) {
			// The hourglass shown while the panel detaches the cell is ended in finally, even if
			// detaching throws.
			viewPanel.beginHourglass();
			try {
				viewPanel.setWinmode(1,cellIndex);
			} finally {
				viewPanel.endHourglass();
			}
		}
	}

	public synchronized void setReqScale(double scale) {
		winScale = scale;
		preferredSize1 = null; // recomputed in getPreferredSize
	}

	public synchronized void setReqSize(Dimension d) {
		boolean autoTabScale = viewPanel != null && viewPanel.getAutoTabScale();
		// Unless the panel scales tabs automatically, the painter is also fitted to the new size
		// at once.
		rsize = d;
		if (painter != null && !autoTabScale) {
			painter.setBoundsFor(document);
			painter.setScreen(d);
			painter.setScale(painter.maxScale(d));
		}
		preferredSize1 = null; // recomputed in getPreferredSize
	}

	private Dimension calcMultipagePreferredSize(MDocument doc) {
		Dimension d = new Dimension();
		Dimension pageSize = painter.getMultipageCellBounds(doc.getPageSettings());
		// Sets winScale so the page's longer side fits 196 pixels, fits the page, and reports
		// 200x200. Example: page 392x196 at painter scale 20 gives min(0.5, 1.0)*20 = 10.
		double m1 = 196.0 / (double) pageSize.width;
		double m2 = 196.0 / (double) pageSize.height;
		winScale = Math.min(m1, m2) * painter.getScale();
		pageSize.width *= winScale;
		pageSize.height *= winScale;

		d.width = 200;
		d.height = 200;
		fitPage();
		return (d);
	}

	public Dimension getPreferredSize() {
		double x = viewPanel != null ? viewPanel.getTabScale(true) : -1;
		boolean autoTabScale = viewPanel != null && viewPanel.getAutoTabScale();
		boolean onlyOne = viewPanel != null && viewPanel.getCellCount() == 1;
		boolean inWin = inZoomWindow;

		// Outside window mode the size from setReqSize is returned unless the panel holds one cell
		// with a positive fixed table scale and no auto scaling; in that path, calling before
		// setReqSize throws, and multipage documents switch to 200x200.
		if (!inWin && (!(x > 0) || autoTabScale || !onlyOne)) {
			if (rsize == null) { // setReqSize must be called first
				throw new RuntimeException(
						"ViewCanvas.getPreferredSize() returns null because setReqSize had not been called");
			}
		
			if (document == null) {
				return (rsize);
			}
			if (document.getPageSettings().isMultiPageEnabled()) {
				Dimension d = calcMultipagePreferredSize(document);
				preferredSize1 = d;
				rsize = d;
			}
			return rsize;
		}
		// else we manage preferredSize
		x = inWin ? winScale : x;
		Dimension d = preferredSize1;
		if (d == null) {
			MDocument doc = document;
			if (doc == null) {
				d = rsize;
			} else {
				painter.setScale(x);
				painter.setBoundsFor(doc); //set molecule-bounds
				Rectangle r = painter.getBounds();
				d = new Dimension(
						(inWin && r.width < MIN_WIDTH) ? MIN_WIDTH : r.width,
						(inWin && r.height < MIN_HEIGHT) ? MIN_HEIGHT : r.height);

				// Example: window bounds 900x300 give min(600/300, 600/900) = 0.67, so winScale
				// becomes 0.67 times the scale and the size 600x600.
				if (inWin && (r.width > MAX_WIDTH || r.height > MAX_HEIGHT)) {
					double mw = MAX_WIDTH / (double) r.width;
					double mh = MAX_HEIGHT / (double) r.height;
					double m = Math.min(mh, mw);
					winScale = painter.getScale() * m;

					d.width = MAX_WIDTH;
					d.height = MAX_HEIGHT;
				}
			}

			if (doc != null && doc.getPageSettings().isMultiPageEnabled()) {
				d = calcMultipagePreferredSize(doc);
			}

			preferredSize1 = d;
		}
		return (d);
	}

	public Dimension getMinimumSize() {
		// Shares getPreferredSize's result, so it can throw in the same case.
		return (getPreferredSize());
	}

	void clean(int dim) {
		try {
			// Any failure is reported through the panel instead of being thrown; security errors
			// get their own report.
			viewPanel.clean0(cellIndex, dim, true, null);
			repaint();
		} catch (SecurityException sex) {
			viewPanel.firewallError(sex, null);
		} catch (Throwable x) {
			viewPanel.error("Error in module Clean" + dim + "D" , x);
		}
	}

	public int getCellIndex() {
		return cellIndex;
	}

	// returns 1 if the document has no molecule movie
	public int getAnimLength() {
		MDocument doc = document;
		MMoleculeMovie mmm = doc != null ? doc.getMoleculeMovie() : null;		
		return mmm != null ? mmm.getMoleculeCount() : 1;
	}

	public void rewind() {
		// Resets the movie to frame 0 and the rotation to the start pose, then repaints outside
		// the lock.
		synchronized (this) {
			MMoleculeMovie mmm = document.getMoleculeMovie();
			if (mmm != null) {				
				mmm.setCurrentFrameIndex(0);
			}
			if (preTransform0 != null) {
				painter.setRTransform(preTransform0);
			}
		}
		repaint();
	}

	public void setAnimIndex(int frameIndex) {
		synchronized (this) {
			MMoleculeMovie mmm = document.getMoleculeMovie();
			if (mmm != null) {				
				mmm.setCurrentFrameIndex(frameIndex);
			}
			// Choosing frame 0 records the current rotation as the start pose that rewind and
			// image saving return to.
			if (frameIndex == 0) {
				if (preTransform0 == null) {
					preTransform0 = new CTransform3D();
				}
				painter.getRTransform(preTransform0);
			}
		}
		repaint();
	}

	public int getAnimIndex() { // for offscreen saving
		MDocument doc = document;
		// Current movie frame, or 0 with no document or no movie.
		if (doc == null) {
			return 0;
		}
		MMoleculeMovie mmm = doc.getMoleculeMovie();		
		return mmm != null ? mmm.getCurrentFrameIndex() : 0;		
	}

	public Object callback(String method, Object arg) {
		// String-keyed entry for CallbackIface callers. "canbeDnDdrag" answers true only with a
		// document, no open popup and display option bits 3 to 5 all clear; "startrot" and
		// "stoprot" mark the cell animated if needed and forward to its frame when one exists;
		// unknown names return null.
		if (method.equals("setTransform")) {
			painter.setRTransform((CTransform3D) arg);
			repaint();
		} else if (method.equals("canbeDnDdrag")) {
			int navopts = (viewPanel.getDispopts() & 0x38) >> 3;
			MDocument doc = document;
			if (doc != null && !popupVisible() && navopts == 0) {
				return new Boolean(true);
			}
		} else if (method.equals("startrot")) {
			ViewHandler vh = viewPanel.getViewHandler();
			CallbackIface c = (CallbackIface) vh.getFrame(cellIndex);
			viewPanel.setAnimatedIfNeeded(cellIndex);
			if (c != null) {
				c.callback(method, arg);
			}
		} else if (method.equals("stoprot")) {
			ViewHandler vh = viewPanel.getViewHandler();
			CallbackIface c = (CallbackIface) vh.getFrame(cellIndex);
			viewPanel.setAnimatedIfNeeded(cellIndex);
			if (c != null) {
				c.callback(method, arg);
			}
		} else if (method.equals("getSavedTransform")) {
			return savedTransform;
		} else if (method.equals("getIndex")) {
			return new Integer(cellIndex);
		} else if (method.equals("debug")) {
			int d = viewPanel.getDebug();
			DnD dnd = viewDnD;
			if (dnd != null) {
				dnd.setDebug(d);
			}
		}

		return null;
	}

	void saveImage(String fmt, String task) {
		// Saving is queued; a 20 ms one-shot Swing Timer later runs actionPerformed on the event
		// thread.
		synchronized (saveImageArgs) {
			saveImageArgs.addElement(fmt);
			saveImageArgs.addElement(task);
		}
		// the image is created later by actionPerformed
		Timer timer = new Timer(20, this);
		timer.setRepeats(false);
		timer.start();

	}

	public  synchronized DnD getDnD() {
		// Created lazily once a panel exists, and skipped when the Java version string starts with
		// 1.1; later calls return the same handler.
		if (viewDnD == null && viewPanel != null) { 
			String jver = System.getProperty("java.version");
			if (!jver.startsWith("1.1")) {
				viewDnD = new DnD("view.swing.ViewDnD",this, viewPanel, viewPanel, 3,"ACTION_COPY", viewPanel.getDebug());
			}
		}
		return viewDnD;
	}

	public void propertyChange(PropertyChangeEvent ev) {
		String name = ev.getPropertyName();
		ev.getNewValue();
		// A navigation mode change updates the cursor; a tabScale change drops the cached
		// preferred size.
		if (name.equals("navmode")) { //navigationMode
			Cursor cc = viewPanel.getCurrentCursor();
			setCursor(cc);
		} else if (name.equals("tabScale")) {
			preferredSize1 = null;
		}
	}

	public void initCellRendering() {
		// Forgets the start pose and press-time transform, so rewind and saving keep the current
		// rotation until a new one is recorded.
		preTransform0 = null;
		savedTransform = null;
	}

	public void initTransient() {
		// Called at construction and after serialization writes; it registers the property
		// listener and creates a fresh DnD handler.
		if (viewPanel != null) {
			viewPanel.addPropertyChangeListener(this);
		}

		viewDnD = null;
		if (viewPanel != null) {
			getDnD(); //creates the drag and drop handler
		}

	}

	protected void removeFromListeners() {
		// Undoes the panel and action registrations; the mouse listeners stay registered.
		viewPanel.removePropertyChangeListener(this);
		windowAction.removeActionListener(this);
	}

	public void removePopupMenu() {
		currentPopup = null;
	}

	//viewDnD is not stored; listeners and the dnd handler are set up again after writing
	private synchronized void writeObject(ObjectOutputStream out) throws ClassNotFoundException, IOException {
		// The listener is removed first so that initTransient, after writing, does not register it
		// a second time.
		if (viewPanel != null) {
			viewPanel.removePropertyChangeListener(this);
		}
		viewDnD = null; 
		out.defaultWriteObject();

		initTransient();
	}

	public void setViewFrame(MViewFrame frame) {
		viewFrame = frame;
	}

	public void resetView() {
		// The painter is reset before refitting, and multipage documents are fitted to the page
		// instead of to the molecule bounds.
		painter.resetMolPainter();
		preferredSize1 = null; //will recalculate in getPreferredSize()
		if (isMultipageEnabled()) {
			fitPage();
		} else {
			painter.setBoundsFor(document);
		}
		repaint();
	}

	public boolean isMultipageEnabled() {
		if (document == null) {
			return false;
		}
		return document.getPageSettings().isMultiPageEnabled();
	}

	public void previousPage() {
		if (!isMultipageEnabled()) {
			return;
		}
		PageSettings ps = document.getPageSettings();
		// Clamped at page 0, then the page is centered.
		int previousPage = ps.getSelectedPage() - 1;

		if (previousPage >= 0) {
			ps.setSelectedPage(previousPage);
		} else {
			ps.setSelectedPage(0);
		}
		centralize(ps);
		repaint();
	}

	public void nextPage() {
		if (!isMultipageEnabled()) {
			return;
		}
		PageSettings ps = document.getPageSettings();
		int nextPage = ps.getSelectedPage() + 1;
		// The last page index is columns times rows minus 1; example: a 2x3 grid gives 5, and
		// moving past it stays on 5.
		int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;

		if (nextPage <= lastPage) {
			ps.setSelectedPage(nextPage);
		} else {
			ps.setSelectedPage(lastPage);
		}
		centralize(ps);
		repaint();

	}

	// navigates to the first page
	public void firstPage() {
		if (!isMultipageEnabled()) {
			return;
		}
		PageSettings ps = document.getPageSettings();

		ps.setSelectedPage(0);

		centralize(ps);

		repaint();

	}

	// navigates to the last page

	public void lastPage() {
		if (!isMultipageEnabled()) {
			return;
		}

		PageSettings ps = document.getPageSettings();
		// Uses the same last-page index as nextPage.
		ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
		centralize(ps);
		repaint();

	}

}
