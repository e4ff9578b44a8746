package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.MenuListener;
import netscape.javascript.JSObject;

/**
 * Swing sketcher panel that owns the editing canvas, the tool buttons and the optional
 * periodic-table window. Most state changes run under getMolPanelLock() so button handling,
 * template loading and mode changes do not interleave.
 */
public class SketchPanel extends MolPanel
		implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener
{

	private MAction closeAction;

	private SketchCanvas sketchCanvas = null;
	private JFrame mframe = null;
	/*// null ha nem mbutton mode*/
	private MolButton mbutton = null;
	/*// null ha nem mbutton mode*/
	private MolPainter mpainter = null;

	/*// single template templates*/
	private TemplateSetHandler toolTmplHandler = null;
	/*// large template templates*/
	private TemplateSetHandler largeTmplHandler = null;

	private AbbrevGroupCollection abbrevGroups = null;
	/*// user abbreviations*/
	private AbbrevGroupCollection[] usrAbbrevGroups =
		new AbbrevGroupCollection[128];

	/*// user templates*/
	private Molecule[][] usrTemplates = new Molecule[128][];

	private JMenuBar currentSketcherMenuBar = null;

	MainToolBar bigbar = new MainToolBar();

	/*// common buttons*/
	private Vector sketchButtons = new Vector();

	MolButton moreButton;

	BondButton bondButton;
	ReactionButton reactionButton;
	MolButton selectButton;
	MolButton eraseButton = null;
	MolButton copyPasteButton = null;
	ZoomButtons zoomButtons = new ZoomButtons();
	MolButton undoButton;
	MolButton redoButton;
	DimButton dimButton = null;

	MolButton aboutButton;

	/*/** nem BigToolbar-hoz kapcsolodik*/
	private CallbackIface moreWindow;
	private JScrollBar hscrollbar;
	private Font bsfont = new Font("SansSerif", Font.BOLD, 10);

	private int mvindex;

	private String molLoaderFinishedJs = null;

	private void setMoreVisible0(boolean visible)
	{
		// The previous value is taken as the opposite of the requested visibility.
		Boolean old = new Boolean(!visible);
		Boolean val = new Boolean(visible);
		// The periodic window is loaded lazily, on the first request to show it.
		if (moreWindow == null && visible)
		{
			beginHourglass();
			try
			{
				Object o = MarvinModule.load("sketch.swing.PeriodicFrame", this);
				moreWindow = (CallbackIface) o;
				if (moreWindow != null)
				{
					moreWindow.callback("setSketchPanel", this);
					moreWindow.callback("setMol", getPiece());
					Window dialog = (Window) moreWindow.callback("getWindow", null);
					dialog.pack();
				}
			}
			catch (SecurityException sex)
			{
				firewallError(sex, null);
			}
			finally
			{
				endHourglass();
			}
		}
		moreWindow.callback(visible ? "show" : "hide", null);
		moreButton.setSelected(visible);
		changeListeners.firePropertyChange("moreVisible", old, val);
	}

	public void setSketchMode(SketchMode so, boolean centralize, boolean resize, boolean nomore, boolean release)
	{
		synchronized (getMolPanelLock())
		{
			Molecule mol = (so != null) ? so.getMol() : null;
			MDocument doc = (mol != null) ? mol.getDocument() : null;
			if (mol != null)
			{
				/*// fit to center*/
				CTransform3D t = new CTransform3D();
				t.setIdentity();
				if (centralize)
				{
					DPoint3 p =
						(doc != null) ? doc.calcCenter() : mol.calcCenter();
					mol.setLocation(p);
					t.setTranslation(-p.x, -p.y, -p.z);
				}
				if (resize)
				{
					// Scaling is applied only when the bond length exceeds 0.00005, so structures
					// with zero or negligible bond length keep their size. The factor is a fixed
					// 1.54 and does not depend on l.
					double l = mol.bondlength();
					if (l > 0.00005)
					{
						t.setScale(1.54);
					}
				}
				// With a document, the whole document is moved and scaled, not just this molecule.
				if (doc != null)
				{
					doc.transform(t);
				}
				else
				{
					mol.transform(t);
				}
				// A single non-query atom in a simple document is replaced by an atom mode, so it
				// can press the matching atom button below.
				MolAtom a = mol.isAtom() ? mol.getAtom(0) : null;
				if (a != null && !a.isQuery() &&
						(doc == null || doc.isSimpleMolecule()))
				{
					/*// atom button mode*/
					so = new AtomSM(getEditor(), a);
				}
			}
			// Only a plain bond or a plain non-query, non-Sgroup atom presses a toolbar button.
			// Everything else is set directly on the canvas as a custom mode.
			if (mol != null && ((mol.isBond() || (mol.isAtom() && !mol.getAtom(0).isQuery() && !mol.isSgroup())) && (doc == null || doc.isSimpleMolecule())))
			{
				/*// simple atom or bond: press the matching button*/
				pressButton(so, nomore);
			}
			else/*// custom*/
			{
				if (so != null)
				{
					sketchCanvas.setSketchMode(so, true);
				}
				MolButton b = null;
				if (so instanceof RubberSM)
				{
					b = eraseButton;
				}
				else if (so instanceof SelectSM)
				{
					b = selectButton;
				}
				if (b != null)
				{
					b.setSelected(true);
				}
				if (release)
				{
					releaseAll(b);
					if (!nomore && moreWindow != null)
					{
						moreWindow.callback("releaseAll", null);
					}
				}
			}
		}
	}

	void backToSketching(boolean setsm)
	{
		if (setsm)
		{
			MolEditor ed = getEditor();
			ed.setSketchMode(ed.getSketchMode(), false);
		}
		// Clears the three bits 0x08, 0x10 and 0x20 of the display options and keeps all other
		// bits, e.g. 0x3F becomes 0x07.
		int opts0 = getDispopts() & (~0x38);
		setDispopts(opts0, false, true);
	}

	public void enableSyms()
	{
		bigbar.enableSyms(getEditor());
	}

	private void pressTmplButton(int i, double x, double y)
	{
		synchronized (getMolPanelLock())
		{
			if (toolTmplHandler.tmplcards == null)
			{
				return;
			}
			/*// tmplcards[tmplgroup]*/
			JPanel pan = bigbar.tmplcards[bigbar.tmplgroup];
			// An index past the current template card's button count is ignored.
			if (i < pan.getComponentCount())
			{
				SketchButton b = (SketchButton) pan.getComponent(i);
				if (moreWindow != null)
				{
					moreWindow.callback("releaseAll", null);
				}
				releaseAll(b);
				b.setSelected(true);
				Molecule mol = b.getMol().cloneMolecule();
				// The template is centered on its own center and then moved so that this center
				// lands on (x, y).
				mol.setLocation(mol.calcCenter());
				mol.moveTo(new DPoint3(x, y, 0));
				SketchMode so = getEditor().createSM(mol, false, this);
				sketchCanvas.setSketchMode(so, true);
			}
		}
	}

	public boolean pressButton(SketchMode sm, boolean nomore)
	{
		synchronized (getMolPanelLock())
		{
			Molecule mol = sm.getMol();
			if (mol != null && !getEditor().isAllowed(mol))
			{
				return false;
			}
			boolean select = getEditor().hasSelection();
			if (!nomore && moreWindow != null)
			{
				moreWindow.callback("setMol", mol);
			}
			beginHourglass();
			try
			{
				MolEditor ed = getEditor();
				SketchMode prev = ed.getSketchMode();
				/*// this does not reset current select mode*/
				sketchCanvas.setSketchMode(sm, true);
				// An unchanged mode means the canvas refused the requested one.
				if (ed.getSketchMode() == prev)
				{
					/*// tried pressing unallowed mode button
					// on system without sketch interface*/
					return false;
				}
			}
			finally
			{
				endHourglass();
			}
			// Non-arrow bonds are always shown on the shared bond button, so the button list is
			// not scanned for them.
			if (sm instanceof BondSM && !mol.getBond(0).isArrow())
			{
				releaseAll(bondButton);
				bondButton.setSketchMode(sm);
				return true;
			}
			for (int i = 0; i < sketchButtons.size(); i++)
			{
				SketchButton b = (SketchButton) sketchButtons.elementAt(i);
				SketchMode bsm = b.getSketchMode();
				Molecule m = b.getMol();
				int atno = -1;
				int charge = 0;
				// Matching order: exact equality of the contained object first, then the same
				// atomic number and charge, then the same bond flags. A non-atom button keeps atno
				// -1, so it never matches a non-atom molecule, which gives molatno 0.
				if (bsm.containedObjectEquals(sm))
				{
					// Pressing the eraser while a selection exists and select is active switches
					// to select mode instead.
					if (sm.isRubber() && selectButton.isSelected() && select)
					{
						setSketchMode(new SelectSM(getEditor()), false, false, false, false);
					}
					else
					{
						releaseAll(b);
						b.setSelected(true);
					}
					return true;
				}
				else if (m != null && mol != null)
				{
					if (m.isAtom())
					{
						MolAtom a = m.getAtom(0);
						atno = a.getAtno();
						charge = a.getCharge();
					}
					int molatno = 0;
					int molcharge = 0;
					if (mol.isAtom())
					{
						MolAtom a = mol.getAtom(0);
						molatno = a.getAtno();
						molcharge = a.getCharge();
					}
					if ((molatno == atno && molcharge == charge) || (mol.isBond() && m.isBond() && mol.getBond(0).getFlags() == m.getBond(0).getFlags()))
					{
						releaseAll(b);
						b.setSelected(true);
						return true;
					}
				}
			}
			// No button matched, so every button is released, including select.
			releaseAll(null); /*// release general buttons too*/
			return false;
		}
	}

	public void releaseAll(MolButton b)
	{
		for (int i = 0; i < sketchButtons.size(); i++)
		{
			MolButton bb = (MolButton) sketchButtons.elementAt(i);
			if (bb != b)
			{
				bb.setSelected(false);
			}
		}
		// The select button is released separately, because releaseAll otherwise only walks
		// sketchButtons.
		if (b != selectButton && selectButton != null)
		{
			selectButton.setSelected(false);
		}
	}

	void mbuttonfit()
	{
		synchronized (getMolPanelLock())
		{
			if (mbutton != null)
			{
				Molecule m = sketchCanvas.getMol();
				Container p = mbutton.getParent();
				if (p != null)
				{
					mpainter.setBoundsFor(m, false);
					Dimension d = MolButton.paintSize(p.getSize());
					mpainter.setScreen(d);
					mpainter.setScale(mpainter.maxScale(d));
				}
				// Rotation step of PI/12, which is 15 degrees.
				mbutton.setRotDiff(Math.PI / 12);
				mbutton.setMol(m);
				mbutton.setPainter(mpainter);
				mbutton.repaint();
			}
		}
	}

	public void mouseEntered(MouseEvent ev)
	{
	}

	public void mouseExited(MouseEvent ev)
	{
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	public void mousePressed(MouseEvent ev)
	{
		if (!isEnabled())
		{
			return;
		}
		resetKeyPress();
		synchronized (getMolPanelLock())
		{
			Object target = ev.getSource();
			requestKeyboardFocus();
			if (target == undoButton)
			{
				sketchCanvas.undo();
			}
			else if (target == redoButton)
			{
				sketchCanvas.redo();
			}
		}
	}

	public void requestKeyboardFocus()
	{
		if (Environment.JAVA14_COMPATIBLE)
		{
			MolPanel.requestFocusInWindow(sketchCanvas);
			return;
		}
		/*** getting focus in applet using changeFocus()*/
		for (Component c = getParent(); c != null; c = c.getParent())
		{
			if (c instanceof JFrame || c instanceof JDialog || c instanceof JApplet)
			{
				if (!(c instanceof JApplet))
				{
					changeFocus(c);
					return;
				}
				changeFocus(hscrollbar);
			}
		}
	}

	public void mouseReleased(MouseEvent ev)
	{
		if (!isEnabled())
		{
			return;
		}
		resetKeyPress();
		synchronized (getMolPanelLock())
		{
			Object target = ev.getSource();
			if (target == null)
			{
				return;
			}
			if (target instanceof MolButton && ((MolButton) target).isEnabled() == false)
			{
				return;
			}
			int mod = ev.getModifiers();
			// Exact equality, so only a plain left click with no modifier keys acts.
			if (mod != InputEvent.BUTTON1_MASK)
			{
				return;
			}
			MolEditor med = sketchCanvas.getEditor();
			if (med.hasSelection())
			{
				if (target == reactionButton)
				{
					if (reactionButton.getStage() == 1)
					{
						med.edit(15, reactionButton.getIndex());
						sketchCanvas.reset();
						mbuttonfit();
						return;
					}
				}
				else if (target == eraseButton || target == copyPasteButton)
				{
					clipboardOp(target == copyPasteButton ? 1 : 3);
					return;
				}
			}
			else
			{
				if (target == copyPasteButton)
				{
					paste();
					return;
				}
			}
			if (target == eraseButton && med.hasSelection())
			{
				clipboardOp(3);
				return;
			}
			if (target == dimButton)
			{
				changeDim();
				return;
			}
			if (target == aboutButton)
			{
				showHelp(2);
				return;
			}
			// Undo and redo already ran on mouse press; release only refreshes the big button.
			if (target == undoButton || target == redoButton || target == sketchCanvas)
			{
				mbuttonfit();
				return;
			}
			if (!(target instanceof MolButton))
			{
				return;
			}
			MolButton b = (MolButton) target;
			if (b == moreButton)
			{
				setMoreVisible(!isMoreVisible());
				return;
			}
			if (b == zoomButtons.zoomInButton || b == zoomButtons.zoomOutButton)
			{
				double q;
				if (b == zoomButtons.zoomInButton)
				{
					// Five zoom-in steps double the scale, since 1.148698354997035^5 = 2. The
					// zoom-out factor is its reciprocal, so one step in and one step out restore
					// the scale.
					q = 1.148698354997035;
				}
				else
				{
					q = 0.8705505632961241;
				}
				setScale(getScale() * q);
				setScrollbars(true);
			}
			if (b == zoomButtons.autoButton)
			{
				autoScale();
			}
			if (!(b instanceof SketchButton))
			{
				return;
			}
			// Read before releaseAll so that toggling a pressed button off passes a null mode.
			boolean pressed = b.isSelected();
			releaseAll(b);
			if (moreWindow != null)
			{
				if (pressed)
				{
					moreWindow.callback("setMol", b.getMol());
				}
				else
				{
					moreWindow.callback("releaseAll", null);
				}
			}
			SketchMode sm = null;
			if (b instanceof SketchButton)
			{
				if (b instanceof TemplateButton)
				{
					sm = ((TemplateButton) b).getCurrentSketchMode();
				}
				if (sm == null)
				{
					sm = ((SketchButton) b).getSketchMode();
				}
			}
			// A null mode is passed when the button was toggled off.
			setSketchMode(pressed ? sm : null, false, false, false, false);
			getEditor().copyDefaultSetColor();
			mbuttonfit();
		}
	}

	private void changeDim()
	{
		Molecule m = getEditor().getMol();
		// Going from 2D to 3D needs no check. Going to 2D requires a 2D clean if any atom has a
		// non-zero z, and declining leaves the dimension unchanged.
		if (getCleanDim() == 2)
		{
			m.setDim(3);
			setCleanDim(3);
		}
		else
		{
			MoleculeGraph umol = m.getGraphUnion();
			boolean is3d = false;
			// The scan stops at the first atom with a non-zero z.
			for (int i = 0; i < umol.getAtomCount() && !is3d; i++)
			{
				MolAtom a = umol.getAtom(i);
				if (a.getZ() != 0)
				{
					is3d = true;
				}
			}
			if (is3d)
			{
				int r = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (r != JOptionPane.YES_OPTION)
				{
					return;
				}
				cleanActionPerformed("clean2d", 0);
			}
			m.setDim(2);
			setCleanDim(2);
		}
	}

	public void setWinmode(boolean x)
	{
		synchronized (getMolPanelLock())
		{
			Boolean old;
			if (mframe != null)
			{
				// The old window mode is whether this panel is currently the frame's content;
				// without a frame it is true for non-applet use.
				old = new Boolean(mframe.getContentPane() == this);
			}
			else
			{
				old = new Boolean(applet == null);
			}
			if (applet != null || mvindex >= 0)
			{
				setDetached(x);
			}
			if (x)
			{
				if (applet != null)
				{
					setButtonmode(true);
					makeMyFrame();
					if (mbutton != null)
					{
						mbutton.setSelected(true);
					}
					applet.validate();
					setScrollbars();
				}
				closeAction.setEnabled(true);
			}
			else
			{
				setMoreVisible(false);
				if (applet != null)
				{
					sketchCanvas.setPrefsize(sketchCanvas.getSize());
					if (mbutton != null)
					{
						mbutton.setSelected(false);
					}
				}
				// A non-negative mvindex returns the document, that index and the changed flag to
				// the parent panel.
				if (mvindex >= 0)
				{
					startstop(true);
					Object[] v = new Object[3];
					v[0] = sketchCanvas.getMol().getDocument();
					v[1] = new Integer(mvindex);
					v[2] = new Boolean(sketchCanvas.getEditor().hasChanged());
					getParentMolPanel().callback("setMol", v);
				}
				else if (mframe != null)
				{
					hideWindow(mframe);
				}
				closeAction.setEnabled(applet == null);
			}
			changeListeners.firePropertyChange("winmode", old, new Boolean(x));
			if (autoScale)
			{
				autoScale();
			}
		}
	}

	public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol)
	{
		Object[] v = new Object[4];
		v[0] = f;
		v[1] = opts;
		v[2] = what;
		// The molecule is passed only for operations whose name starts with "save".
		v[3] = what.startsWith("save") ? mol : null;
		return v;
	}

	public Object callback(String method, Object arg)
	{
		boolean secondRun = arg instanceof MolLoader && ((MolLoader) arg).isSecondRun();
		Object ret = super.callback(method, arg);
		boolean isMolLoaderFinished = false;
		// A non-null answer from the superclass takes precedence over every method handled below.
		if (ret != null)
		{
			return ret;
		}
		if (method.equals("setFileFromLoadSave"))
		{
			synchronized (getMolPanelLock())
			{
				CallbackIface mod = (CallbackIface) arg;
				Molecule m = (Molecule) mod.callback("getMol", null);
				if (m != null)
				{
					Molecule[] mols = new Molecule[1];
					mols[0] = m;
					molLoaded(mols, 0);
				}
			}
			return null;
		}
		if (method.equals("savePerformed"))
		{
			isSavedBeforeExit = true;
			getEditor().savePerformed();
			return null;
		}
		else
		{
			if (method.equals("MolLoaderFinished"))
			{
				// Only a loader's second run is handled; the first run returns without effect.
				if (!secondRun)
				{
					return null;
				}
				MolLoader loader = (MolLoader) arg;
				long id = loader.getId();
				// Loader ids are routed by range. Ids 0x30000 to 0x3FFFF are dropped here without
				// calling loader.clear(). 0x10000 to 0x100FF are tool templates, 0x10100 to
				// 0x101FF are large templates, and 0x10200 is the abbreviation groups. Every other
				// id is treated as a molecule load.
				if (id >= 0x30000L && id < 0x40000L)
				{
					return null;
				}
				Molecule[] mols = loader.getMols();
				if (id >= 0x10000L && id <= 0x100FFL)
				{
					// The handler may replace the extra template panel, so it gets a one-element
					// array and the result is written back to bigbar.
					JPanel[] xpan = {bigbar.xtmplPanel};
					toolTmplHandler.templateLoadingFinished(mols, id, xpan, bsfont, sketchButtons, bigbar);
					bigbar.xtmplPanel = xpan[0];
				}
				else if (id >= 0x10100L && id <= 0x101FFL)
				{
					largeTmplHandler.templateLoadingFinished(mols, id, null, bsfont, sketchButtons, bigbar);
				}
				else if (id == 0x10200L)
				{
					String text = loader.getAbbrevGroups();
					abbrevGroups = new AbbrevGroupCollection(text);
					initAbbrevGroups();
				}
				else
				{
					molLoaded(mols, id);
					isMolLoaderFinished = true;
				}
				loader.clear();
			}
			else
			{
				if (method.equals("getMol"))
				{
					Molecule m = getMol().cloneMoleculeWithDocument();
					// The returned molecule always has GUI contraction turned off.
					m.setGUIContracted(false);
					return m;
				}
				else if (method.equals("getSketchPanel"))
				{
					return this;
				}
			}
		}
		if (isMolLoaderFinished && applet != null)
		{
			String action = molLoaderFinishedJs;
			if (molLoaderFinishedJs != null)
			{
				// The JavaScript runs on its own thread, and any failure from the browser bridge
				// is discarded.
				Thread t = new Thread()
				{
					public void run()
					{
						try
						{
							JSObject win = JSObject.getWindow(applet);
							win.eval(action);
						}
						catch (Throwable ex)
						{
							// ignored
						}
					}
				};
				t.start();
			}
		}
		return null;
	}

	void setUsrAbbrevGroups(int i, Molecule[] mols)
	{
		/*// setting usr abbreviations*/
		AbbrevGroupCollection v = new AbbrevGroupCollection(mols);
		// Index i must lie in 128..255, because both arrays hold 128 slots and are indexed from i
		// - 128.
		usrAbbrevGroups[i - 128] = v;
		initAbbrevGroups();
		usrTemplates[i - 128] = mols;
		initUsrTemplates();
	}

	public void molLoaded(Molecule[] mols, long id)
	{
		// Loads that arrive before the panel has children are ignored.
		if (getComponentCount() == 0)
		{
			return;
		}
		Molecule m = (mols != null && mols.length > 0) ? mols[0] : null;
		super.molLoaded(mols, id);
		// Id 0 replaces the molecule, 0x20000 turns it into a sketch mode, and 0x20001 does the
		// same with centering. Other ids get only the superclass handling.
		if (id == 0)
		{
			setMol(m, true);
		}
		else if (id == 0x20000L)
		{
			SketchMode sm = getEditor().createSM(m, true, this);
			setSketchMode(sm, false, false, false, true);
		}
		else if (id == 0x20001L)
		{
			/*// centralize*/
			SketchMode sm = getEditor().createSM(m, true, this);
			setSketchMode(sm, true, false, false, true);
		}
	}

	public void updateMol(int index, Molecule mol)
	{
		setMol(mol, false);
	}

	public void makeMyFrame()
	{
		// The frame is created once and reused on later detaches.
		if (mframe == null)
		{
			mframe = new JFrame();
			mframe.setTitle("MarvinSketch");
			mframe.getContentPane().setLayout(new GridLayout(1, 1));
			mframe.addWindowListener(this);
			allowKeyListener(mframe, this);
			setMenuBar(mframe.getRootPane(), currentSketcherMenuBar);
		}
		setDetached(true);
		mframe.setContentPane(this);
		mframe.pack();
		initCursor();
		showWindow(mframe);
		changeFocus(mframe);
	}

	public void propertyChange(PropertyChangeEvent ev)
	{
		super.propertyChange(ev);
		String name = ev.getPropertyName();
		Object value = ev.getNewValue();
		Object src = ev.getSource();
		Component comp = (src instanceof Component) ? (Component) src : null;
		if (name.equals("ancestor"))
		{
			/*// !!!  big button mode: ancestor-based resizing !!!*/
			Container p = comp.getParent();
			if (p != null)
			{
				if (comp == mbutton)
				{
					synchronized (getMolPanelLock())
					{
						Dimension d = p.getSize();
						mbutton.setReqSize(d);
						mbuttonfit();
						p.validate();
					}
				}
			}
		}
		else if (name.equals("downWedge"))
		{
			int v = MolPainterCommon.getDownWedgeOption(value);
			toolTmplHandler.setDownWedgeFlag(v);
			largeTmplHandler.setDownWedgeFlag(v);
		}
		else if (name.equals("chiralitySupport"))
		{
			int v = -1;
			// The list is searched from the end. A value not found there is parsed as a number,
			// and a value that is neither leaves the settings unchanged.
			for (int i = DispOptConsts.RS_OPTIONS.length - 1; i >= 0 && v == -1; i--)
			{
				if (DispOptConsts.RS_OPTIONS[i].equals(value))
				{
					v = i;
				}
			}
			if (v == -1)
			{
				try
				{
					v = new Integer(value.toString());
				}
				catch (NumberFormatException e)
				{
					return; // not a valid value
				}
			}
			sketchCanvas.getEditor().setChiralitySupport(v);
			if (mpainter != null)
			{
				mpainter.getCommon().setChiralitySupport(v);
			}
		}
	}

}
