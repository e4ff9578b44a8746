package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MTextBox;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;

public class SketchPanel extends MolPanel implements
		MouseListener,
		ActionListener,
		AdjustmentListener,
		ComponentListener,
		WindowListener,
		MenuListener
{
	private MAction undoAction;
	private MAction redoAction;
	private MAction hflipAction;
	private MAction vflipAction;
	private MAction attributeAbscAction;
	private MAction deleteAbscAction;
	private MAction attributeRlogicAction;
	private MAction attachDataAction;
	private MAction deleteDataAction;
	private MAction mapAtomsAction;
	private MAction unmapAtomsAction;
	private MAction reactionGroupFragsAction;
	private ToggleButtonAction windowSketcherAction;
	private ToggleButtonAction toolbarVisibleAction;

	private SketchCanvas sketchCanvas = null;
	private transient KeyboardInput keyboardInput;
	private boolean hasmenubar = true;
	private boolean hasbuttonmenubar = true;
	private JFrame mframe = null;
	private MolButton mbutton = null;
	private MolPainter mpainter = null;
	private TemplateSetHandler toolTmplHandler = null;
	private TemplateSetHandler largeTmplHandler = null;
	private String xtmplsFile = null;
	private String abbrevGroupsFile = null;
	private JMenuBar currentSketcherMenuBar = null;
	private JMenuBar viewButtonMenuBar = null;
	private JMenu editSgroupMenu = null;
	private JMenuItem reactionGroupFragsMenuItem = null;
	MainToolBar bigbar = new MainToolBar();
	BondButton bondButton;
	MolButton undoButton;
	MolButton redoButton;
	private CallbackIface moreWindow;
	private boolean scrlpos;
	private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
	private JRootPane rootPane;
	private transient DnD sketchDnD = null;

	/**
	 * Sets the current state of the panel GUI. 
	 */
	public void updateControls() {
		MolEditor med = sketchCanvas.getEditor();
		setCleanDim(med.getMolDim());

		updateSketcherMenus();
		setEnabledAbsMenuItem();

		synchronized (getMolPanelLock()) {
			boolean v;
			v = med.isUndoEnabled();
			undoAction.setEnabled(v);
			if (undoButton != null) undoButton.setEnabled(v);
			v = med.isRedoEnabled();
			redoAction.setEnabled(v);
			if (redoButton != null) redoButton.setEnabled(v);

			enableCopy(med.hasSelection());

			Molecule mol = med.getPiece();
			// A single non-arrow bond piece switches the sketcher to bond mode: every other
			// button, including those in moreWindow, is released first.
			if (mol != null && mol.isBond()) {
			// switch to bond mode
				MolBond b = mol.getBond(0);
				if (!b.isArrow()) {
					releaseAll(bondButton);
					if (moreWindow != null)
						moreWindow.callback("releaseAll", null);
					bondButton.setSelected(true);
				}
			}
			unmapAtomsAction.setEnabled(getEditor().hasMappedAtom());
		}
		mbuttonfit();
	}

	/**
	 * Cleans the structure in the canvas.
	 */
	protected void clean(int index) {
		MolEditor med = getEditor();
		sketchCanvas.clean(getCleanDim());
		// Scrollbar position is kept only for a partial selection, not when all or nothing is
		// selected.
		scrlpos = med.hasSelection() && !med.isAllSelected();
		setScrollbars();
		mbuttonfit();
	}

	/**
	 * Regenerate bonds.
	 *
	 * @param	icell	which cell
	 * @return	TRUE if successfully regenerated, FALSE otherwise
	 */
	protected boolean regenBonds(int icell) {
		boolean ok = super.regenBonds(icell);
		// The edit is recorded only after a successful regeneration.
		if (ok) {
			MolEditor med = getEditor();
			Molecule mol = med.getMol();
			med.edit(4, mol);
		}
		return ok;
	}

	/**
	 * Initialises the cursor.
	 */
	protected void initCursor() {
		synchronized (getMolPanelLock()) {
			super.initCursor(this);
			super.initCursor(applet);
		}
	}

	/**
	 * Repaints the molecule.
	 */
	protected void repaintMols() {
		// Read into a local so the null check and the repaint use the same canvas.
		SketchCanvas b = sketchCanvas;
		if (b != null) b.repaint();
	}

	/**
	 * Updates the page settings shown in the status bar.
	 */
	protected void repaintStatusBar() {
		MolEditor med = getEditor();
		if (med != null && med.getDocument() != null) {
			updateStatusBarSettings(med.getDocument().getPageSettings());
		}
	}

	/**
	 * Adds the menu "Add" to the edit menu.
	 */
	public JMenu addEditAddMenu(Container menu, boolean inPopup, Object target)
	{
		JMenu submenu = super.addEditAddMenu(menu, inPopup, target);
		int f = 64;
		// In a popup the flags become 64 | 0x2c = 108; 0x2c is the 44 used by the other popup
		// menus.
		if (inPopup)
			f |= 0x2c;
                mapAtomsAction.addTo(submenu, f, target);
		attachDataAction.addTo(submenu, f, target);
		attributeAbscAction.addTo(submenu, f, target);
		setEnabledAbsMenuItem();
		return submenu;
	}

	/**
	 * Adds the menu "Remove" to the edit menu.
	 */
	public JMenu addEditRemoveMenu(Container menu, boolean inPopup, Object target)
	{
		JMenu submenu = super.addEditRemoveMenu(menu, inPopup, target);
		int f = 64;
		if (inPopup)
			f |= 0x2c;
                unmapAtomsAction.addTo(submenu, f, target);
		// Unmap is enabled only when some atom is mapped.
		unmapAtomsAction.setEnabled(getEditor().hasMappedAtom());
		deleteDataAction.addTo(submenu, f, target);
		// Delete data is enabled only when a data S-group exists.
		deleteDataAction.setEnabled(getEditor().hasDataSgroup());
		deleteAbscAction.addTo(submenu, f, target);
		setEnabledAbsMenuItem();
		return submenu;
	}

	void addEditFlipMenu(Container menu, boolean popup, Object target)
	{
		JMenu submenu = createMenuG("flip", !popup);
		menu.add(submenu);
		int f = popup ? 44 : 0;
		hflipAction.addTo(submenu, f, target);
		vflipAction.addTo(submenu, f, target);
	}

	void addEditReactionMenuItems(Container menu, boolean popup)
	{
		int f = popup ? 44 : 0;
		JMenuItem mi = (JMenuItem)
			reactionGroupFragsAction.addTo(menu, f, null);
		setReactionGroupFragsMenuItem(mi, !popup);
		// Only the menu bar item is kept, so popup copies never replace it.
		if (!popup)
			reactionGroupFragsMenuItem = mi;
	}

	void addEditAttributesMenu(Container menu, boolean popup, Object target)
	{
		JMenu submenu = createMenuG("attributes", !popup);
		int f = popup ? 44 : 0;
		menu.add(submenu);
		MolAtom a = new MolAtom(115);
		// The R-logic action is offered only if the editor allows a molecule made of this one
		// atom.
		if (getEditor().isAllowed(new Molecule(null, a))) {
			attributeRlogicAction.addTo(submenu, f, target);
		}
	}

	/**
	 * Enables or disables the actions that add and remove absolute
	 * stereo flags, depending on the selection and the structure.
	 */
	private void setEnabledAbsMenuItem() {
		MolEditor moledit= sketchCanvas.getEditor();
		MoleculeGraph molg= sketchCanvas.getMol();
		
		SelectionMolecule selmol= moledit.getSelectionMolecule();
		
		// nothing is selected
		if (selmol.isEmpty()) {
			if (molg.isAbsStereo()) {
				deleteAbscAction.setEnabled( true);
				attributeAbscAction.setEnabled( false);
				if (molg instanceof RgMolecule) {
					RgMolecule rgmol= (RgMolecule)molg;
					if (rgmol.getRgroupCount() > 0) {
												// check root
						Molecule rootmol= rgmol.getRoot();
						if (!rootmol.isAbsStereo()) {
							attributeAbscAction.setEnabled( true);
							return;
						}
						int n = rgmol.getRgroupCount();
						for (int i=0; i<n; i++) {
							int k = rgmol.getRgroupMemberCount(i);
							for (int j=0; j<k; j++) {
								Molecule rgroup= rgmol.getRgroupMember(i,j);
								if (!rgroup.isAbsStereo()) {
									attributeAbscAction.setEnabled( true);
									return;
								}
							}
						}
					}
				}
				
				return;
			}
			if (molg instanceof RgMolecule) {
				RgMolecule rgmol= (RgMolecule)molg;
				if (rgmol.getRgroupCount() > 0) {
												// check root
					Molecule rootmol= rgmol.getRoot();
					if (rootmol.isAbsStereo()) {
						deleteAbscAction.setEnabled( true);
						attributeAbscAction.setEnabled( true);
						return;
					}
					int n = rgmol.getRgroupCount();
					for (int i=0; i<n; i++) {
						int k = rgmol.getRgroupMemberCount(i);
						for (int j=0; j<k; j++) {
							Molecule rgroup= rgmol.getRgroupMember(i,j);
							if (rgroup.isAbsStereo()) {
								deleteAbscAction.setEnabled( true);
								attributeAbscAction.setEnabled( true);
								return;
							}
						}
					}
				}
			}
			deleteAbscAction.setEnabled( false);
			attributeAbscAction.setEnabled( true);
			
			return;
		}
		
		// A selection that already has the flag can only have it removed.
		if (selmol.isAbsStereo()) {
			deleteAbscAction.setEnabled( true);
			attributeAbscAction.setEnabled( false);
			return;
		}

		// With a selection, only the root and the R-group members that the selection contains
		// count; if none is contained both actions end up disabled.
		if (molg instanceof RgMolecule) {
			RgMolecule rgmol= (RgMolecule)molg;
			boolean isanyMolAbs   = false;
			boolean isanyMolNotAbs= false;
			if (rgmol.getRgroupCount() > 0) {
				
				Molecule rootmol= rgmol.getRoot();
				if (selmol.contains(rootmol)) {
					if (rootmol.isAbsStereo()) {isanyMolAbs= true;}
					else {isanyMolNotAbs= true;}
				}

				int n = rgmol.getRgroupCount();
				for (int i=0; i<n; i++) {
					
					int k = rgmol.getRgroupMemberCount(i);
					for (int j=0; j<k; j++) {
						Molecule rgroup= rgmol.getRgroupMember(i,j);
						if (selmol.contains(rgroup)) {
							if (rgroup.isAbsStereo()) {isanyMolAbs= true;}
							else {isanyMolNotAbs= true;}
						}
					}
				}

				if (isanyMolAbs) { deleteAbscAction.setEnabled( true); }
				else { deleteAbscAction.setEnabled( false); }
				if (isanyMolNotAbs) { attributeAbscAction.setEnabled( true); }
				else { attributeAbscAction.setEnabled( false); }
				
				return;
			}	
		}
			
		deleteAbscAction.setEnabled( false);
		attributeAbscAction.setEnabled( true);
	}

	/**
	 * Sets the detach mode of the sketch panel.
	 */
	private void setDetached(boolean v) {
		synchronized (getMolPanelLock()) {
			// Returns early so no event fires when the mode does not change.
			if (isDetached() == v)
				return;

			// The toggle action is updated before the property change is fired.
			windowSketcherAction.setSelected(v);

			setDetached0(v);
		}
	}

	private void setDetached0(boolean v) {
		synchronized (getMolPanelLock()) {
			// the (old, new) = (!v, v) order is important! giving (!v, !v) does not call 'change'
			Boolean old = new Boolean(!v);
			Boolean val = new Boolean(v);
			changeListeners.firePropertyChange("detachMode", old, val);
		}
	}

	private boolean isToolbarVisible() {
		return toolbarVisibleAction.isSelected();
	}

	private void setToolbarVisible0(boolean visible) {
		synchronized (getMolPanelLock()) {
			// As in setDetached0, old is the negation of the new value so the two always differ
			// and the change is always reported.
			Boolean old = new Boolean(!visible);
			Boolean val = new Boolean(visible);

			boolean isvert = (bigbar.toolbar.getOrientation() == JToolBar.VERTICAL);

			ToolBarUI ui = bigbar.toolbar.getUI();
			// A floating toolbar is shown or hidden through its UI; it is only taken out of the
			// panel when hidden.
			if (ui instanceof BasicToolBarUI && ((BasicToolBarUI) ui).isFloating()) {
				((BasicToolBarUI) ui).setFloating(visible, null);
				if (!visible) {
					remove(bigbar.toolbar);
					validate();
				}
			} else {
				// Removing first means a later add never puts the toolbar in twice; index 0 places
				// it before the other children.
				remove(bigbar.toolbar);
				if (visible) {
					add(bigbar.toolbar, isvert ? BorderLayout.WEST : BorderLayout.NORTH, 0);
				}
				validate();
			}
			changeListeners.firePropertyChange("toolbarVisible", old, val);
		}
	}

	private void relayoutBigbar(boolean v) {
		synchronized (getMolPanelLock()) {
			bigbar.relayout(v);
		}
	}

	JMenu getEditSgroupMenu() {
		return editSgroupMenu;
	}

	/**
	 * Creates a menu and sets its component name to the menu id.
	 * @param	name	menu id
	 * @return	menu
	 */
	public static JMenu createMenu(String name) {
		JMenu menu = createMenuG(name);
		// The component name equals the menu id, so the menu can be found by that id.
		menu.setName(name);
		return menu;
	}

	private void addtmpls(JComponent c) {
	}

	void changeTmplPanel(final int group, boolean toolbar) {
		beginHourglass();
		try {
			if (toolbar) {
				// The toolbar change is queued on the event thread, so the hourglass in finally
				// usually ends before it runs.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Checked inside the deferred task because startTmplLoad can set the cards
						// to null before it runs.
						if (toolTmplHandler.tmplcards != null) {
							toolTmplHandler.changeTmplPanelGUI(group, bsfont);
							SketchPanel.this.repaint();
						}
					}
				});
			} else {
				largeTmplHandler.showTemplateFrame(group);
			}
		} catch (SecurityException sex) {
			firewallError(sex, null);
		} finally {
			endHourglass();
		}
		repaint();
	}

	private void setButtonmode(boolean x) {
		synchronized (getMolPanelLock()) {
			// Button mode is skipped when getMVIndex() is not negative or there is no applet.
			if (getMVIndex() >= 0 || applet == null)
				return;

			if (x) {
				Molecule m = sketchCanvas.getMol();
				MolButton b = mbutton;

				Dimension d = applet.getContentPane().getSize();
				d = MolButton.paintSize(d);

				// The button is created once and reused; its size comes from the applet content
				// pane at the first switch.
				if (b == null) {
					mbutton = b = new MolButton(null, 1);
					b.setStyle(2);
					b.addMouseListener((MouseListener) applet);
					b.setToolTipText("Click to show/hide sketcher window");
					b.setBackground(getBackground());
					b.setReqSize(d);
				}
				MolPainter painter = mpainter;
				if (painter == null) {
					createMButtonPainter(m, d);
				}
				b.setMol(m);
				b.setPainter(mpainter);
				applet.setContentPane(b);

				// The menu bar is dropped if either menu bar flag is off.
				if (!hasmenubar || !hasbuttonmenubar)
					applet.setJMenuBar(null);

				mbuttonfit();
			} else {
				applet.setContentPane(this);
				applet.removeKeyListener(this);
	     		allowKeyListener(applet, this);
				changeFocus(applet);
			}

			if (x) {
				if (hasmenubar) {
					setMenuBar(applet.getRootPane(), viewButtonMenuBar);
					if (mframe != null) {
						JRootPane mfroot = mframe.getRootPane();
						setMenuBar(mfroot, currentSketcherMenuBar);
					}
				}
			} else {
				setMenuBar(rootPane, currentSketcherMenuBar);
			}
			applet.validate();
		}
	}

	public TemplateButton createTemplateButton(boolean editable) {
		return largeTmplHandler.createTemplateButton(editable, bsfont);
	}

	/**
	 * Makes the template menu.
	 */
	void makeTemplatePopup(JPopupMenu popup) {
		int n = toolTmplHandler.getSetCount();
		// No menu is built for a single template set or none.
		if (n <= 1)
			return;

		for (int i=0; i < n; i++) {
			final TemplateSet tmpl = toolTmplHandler.getSet(i);
			String name = tmpl.getName();
			final JRadioButtonMenuItem mi = new JRadioButtonMenuItem(name);
			final int group = i;
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					// Loader id 65536 + group lies in the first range killed by startTmplLoad.
					startLoader(tmpl.getPath(), null, 65536 + group, false);
				}
			});
			// The current toolbar group is shown as selected.
			if (i == bigbar.tmplgroup)
				mi.setSelected(true);
			if (tmpl.isSeparator()) {
				popup.addSeparator();
			}
			popup.add(mi);
		}
		popup.addSeparator();
	}

	private void clipboardOp(int op) {
		synchronized (getMolPanelLock()) {
			MolEditor med = getEditor();
			try {
				if (op == 0) {
					MTextBox t = med.getFocusedMTextBox();
					if (t != null) {
						pasteInTextBox(t);
					} else {
						Molecule[] mols = new Molecule[1];
						mols[0] = getMClipboardMol();
						if (mols[0] != null) {
							Molecule m = sketchCanvas.getMol();
							boolean empty = true;
							if (m != null) {
								MDocument d = m.getDocument();
								empty = (d != null) ? d.isEmpty() : m.isEmpty();
							}
							// Pasting into an empty canvas uses id 0 and is the only case where
							// the clipboard document's sets are merged in; otherwise 131073 is
							// passed.
							int id = empty ? 0 : 131073;
							if (mols[0].getDocument() != null && m.getDocument() != null && empty) {
								med.mergeSets(mols[0].getDocument(), m.getDocument());
								mols[0].getDocument().cloneSets(m.getDocument());
							}
							molLoaded(mols, id);
						}
					}
				} else {
					MTextBox t = med.getFocusedMTextBox();
					if (t != null && t.hasSelection()) {
						// With a text box selection, op 1 inserts and op 3 deletes before copying;
						// other ops only copy.
						if (op == 1) {
							keyboardInput.insertChar(true);
						} else if (op == 3) {
							keyboardInput.deleteChar(true);
						}
						copyInTextBox();
					} else {
						Molecule m = med.getMolSelection();
						MolPainter p = med.getPainter();
						// The selection is transformed by the painter's rotation transform before
						// it goes to the clipboard.
						m.transform(p.getRTransformRef());
						// Op 4 uses the "ole" format, op 2 "smiles", and every other op "default";
						// op 3 also deletes the selection.
						String fmt = "default";
						if (op == 4) fmt = "ole";
						else if (op == 2) fmt = "smiles";
						setMClipboardMol(m.getDocument(), p, fmt);
						if (op == 3) {
							sketchCanvas.delSel();
							enableCopy(false);
						}
						sketchCanvas.reset();
						mbuttonfit();
					}
				}
			} catch (SecurityException sex) {
				sex.printStackTrace();
				firewallError(sex, null);
			}
		}
	}

	/**
	 * Returns an instance of the DnD class.
	 * @return sketchDnD DnD instance used by the SketchPanel class
	 */
	private DnD getDnD()
	{
		synchronized (getMolPanelLock()) {
		// Created lazily once; on a 1.1 runtime it stays null, so callers must handle a null
		// result.
		if (sketchDnD == null) {
			String jver = System.getProperty("java.version");
			if (!jver.startsWith("1.1")) {
				sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this, DnDConstants.ACTION_COPY_OR_MOVE, "ACTION_COPY | ACTION_MOVE", getDebug());
			}
		}
		return sketchDnD;
		}
	}

	// if needed outside
	public SketchCanvas getCanvas() {
		return sketchCanvas;
	}
	
	BondButton getBondButton() {
		return bondButton;
	}

	public MolEditor getEditor() {
		return sketchCanvas.getEditor();
	}

	private void startTmplLoad() {
		synchronized (getMolPanelLock()) {
			// The two kill calls cover 65536 to 65791 and 65792 to 66047, so every loader id
			// started below except 66048 falls into one of these ranges and is stopped before
			// reloading.
			killLoaders(65536L, 65791L);
			killLoaders(65792L, 66047L);
	
			int n = toolTmplHandler.getSetCount();
			if (n > 0) {
				JPanel[] cards = new JPanel[n];
				for (int i=0; i<n; i++) {
					cards[i] = new JPanel();
				}
				// The same card array is shared by the handler and the toolbar, so either one sees
				// the other's panels.
				toolTmplHandler.tmplcards = cards;
				bigbar.tmplcards = cards;
				TemplateSet tmpls0 = toolTmplHandler.getSet(0);
				startLoader(tmpls0 != null ? tmpls0.getPath() : null, null, 65536L, false);
			} else {
				toolTmplHandler.tmplcards = null;
				bigbar.tmplcards = null;
			}
			n = largeTmplHandler.getSetCount();
			if (n > 0) {
				JPanel[] cards = new JPanel[n];
				for (int i=0; i<n; i++) {
					cards[i] = new JPanel();
				}
				largeTmplHandler.tmplcards = cards;
				// Only set indices 128 to 255 are loaded here, whatever the set count, giving
				// loader ids 65920 to 66047, the top half of the second killed range.
				for (int i=128; i <= 255; i++) {
					TemplateSet tg = largeTmplHandler.getSet(i);
					String s = (tg != null) ? tg.getPath() : null;
					if (s != null)
						startLoader(s, null, 65792 + i, false);
				}
			} else {
				largeTmplHandler.tmplcards = null;
			}
			if (xtmplsFile != null) {
				// Id 65791 is the last id of the first killed range, one below the large template
				// ids.
				startLoader(xtmplsFile, null, 65791L, false);
			}
			if (abbrevGroupsFile != null) {
				// Id 66048 is outside both ranges killed above, so a running loader for this file
				// survives a template reload.
				startLoader(abbrevGroupsFile, null, 66048L, false);
			}
		}
	}

	private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
		// Does nothing without a root pane or when menu bars are turned off.
		if (rootPane == null || !hasmenubar)
			return;
		
		boolean changed = false;
		// An existing Marvin menu bar is updated in place instead of being replaced.
		if (getMarvinMenuBar(rootPane) != null) {
			changed = updateMarvinMenuBar(rootPane, menubar);
		} else {
			if (rootPane.getJMenuBar() != menubar) {
				rootPane.setJMenuBar(menubar);
				changed = true;
			}
		}
		
		// Listeners are told and colors reapplied only when the bar really changed.
		if (changed) {
			for (int i=0; i<menuBarChangeListeners.size(); i++) {
				MenuBarChangeListener l = (MenuBarChangeListener) menuBarChangeListeners.elementAt(i);
				l.menuBarChanged(menubar);
			}

			rootPane.validate();
			Color bg = getBackground();
			Color fg = getForeground();
			if (menubar != null) {
				setColors(menubar, bg, fg);
				menubar.repaint();
			}
		}
	}
}
