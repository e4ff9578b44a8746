package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {
    public static final ResourceBundle RESOURCES;

    private MAction cutAction;
    private MAction reactionGroupFragsAction;
    private ToggleButtonAction windowSketcherAction;
    private ToggleButtonAction windowMoreAction;
    
    private SketchCanvas sketchCanvas = null;

    /**
     * This lock guards the combined group and template lists and the creation of keyboardInput.
     */
    private transient Object abbrevGroupLock = new Object();

    // keyboard input handling
    private transient KeyboardInput keyboardInput;
    private boolean shiftKeyPress = false;
    private boolean ctrlKeyPress = false;

    /** Contains the abbreviated groups */
    private AbbrevGroupCollection abbrevGroups = null;
    /**
     * There are 128 user slots, and a null slot is skipped when the combined lists are built.
     */
    private AbbrevGroupCollection [] usrAbbrevGroups = new AbbrevGroupCollection [128];
    private Molecule [][] usrTemplates = new Molecule [128][];
    private AbbrevGroupCollection allAbbrevGroups = null;
    private Molecule [] allUsrTemplates = null;
    private JMenu groupsMenu = null;
    private JMenuItem reactionGroupFragsMenuItem = null;

    ReactionButton reactionButton;

    MolButton eraseButton = null;
    MolButton copyPasteButton = null;
    private String[] copyIcons = null;
    private String[] pasteIcons = null;

    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;
    
    /**
     * It is kept so keyReleased can swallow the release of a mnemonic key that already fired a
     * menu item or action.
     */
    private transient ActionEvent lastAction = null;    
    private transient long lastActionTime = 0;
    

    //--------------------------------------------------------------------------
    public void keyPressed(KeyEvent ev) {
        final int key = ev.getKeyCode();
        // 16 and 17 are the key codes of Shift and Control. Any other key clears both flags, so a
        // flag stays set only while that modifier was the last key pressed.
        shiftKeyPress = (key == 16);
        ctrlKeyPress = (key == 17);
        modkeyChange(ev.getModifiers());
        beginKeyPress();
    }
    
    public void keyTyped(KeyEvent ev) {}

    //--------------------------------------------------------------------------

    void clearKeyin() {
        keyboardInput.clear();
    }

    private void modkeyChange(final int mod) {
        final MolEditor med = getEditor();
        final int oldmod = med.getModifiers();
        // Only Shift, Control and Alt are compared, so other modifier bits never trigger the
        // editor command. The command runs only on a change, and a repaint follows only when it
        // returns nonzero.
        final int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
        // 8: editor command that updates the modifier keys
        if (((oldmod & mask) != (mod & mask)) && med.command(8, mod & mask) != 0) {
            repaint();
        }
    }

    //--------------------------------------------------------------------------

    /** Should be called after creating the original abbreviated groups
     * and editing the user groups and if the abbrevGroups list is
     * changed then it should also be called again */
    private void initAbbrevGroups() {
        synchronized (abbrevGroupLock) {
            final AbbrevGroupCollection vall = new AbbrevGroupCollection();
            // Slots are walked from the highest index down. Groups in higher slots come first, and
            // the built-in abbrevGroups come last.
            for (int i = usrAbbrevGroups.length - 1; i >= 0; i--) {
                final AbbrevGroupCollection c = usrAbbrevGroups[i];
                if (c != null) {
                    vall.add(c);
                }
            }
            if (abbrevGroups != null) {
                vall.add(abbrevGroups);
            }
            // The combined collection is built locally and assigned once, under the lock.
            this.allAbbrevGroups = vall;
            final JMenu gmenu = groupsMenu;
            if (gmenu != null) {
                initAbbrevGroupsMenu(gmenu);
            }
            // The keyboard input is created by whichever of this method and initUsrTemplates runs
            // first.
            if (keyboardInput == null) {
                this.keyboardInput = new KeyboardInput(getEditor());
            }
            keyboardInput.setAbbrevGroups(allAbbrevGroups);
        }
    }

    /** Adds a menu item for each abbreviated group to the given menu. */
    private void initAbbrevGroupsMenu(JMenu menu) {
        synchronized (abbrevGroupLock) {
            final AbbrevGroupCollection groups = allAbbrevGroups;
            if (groups != null) {
                final String [] names = new String [groups.getSize()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = groups.getAbbrevName(i);
                }
                StringTreeMenuCreator.addMenuItems(menu, names, 16, "abbrevgroup.", this);
            }
        }
    }

    //--------------------------------------------------------------------------

    /** Should be called after editing the user templates. */
    private void initUsrTemplates() {
        synchronized (abbrevGroupLock) {
            final Vector vmols = new Vector();
            // The slot order is descending, as for the abbreviated groups. Null slots are skipped,
            // and with no slot set the result is an empty array.
            for (int i = usrTemplates.length - 1; i >= 0; i--) {
                final Molecule [] m = usrTemplates[i];
                if (m != null) {
                    for (int j = 0; j < m.length; j++) {
                        vmols.addElement(m[j]);
                    }
                }
            }

            allUsrTemplates = new Molecule [vmols.size()];
            vmols.copyInto(allUsrTemplates);

            if (keyboardInput == null) {
                // not yet setup abbrevGroups, but setting templates
                this.keyboardInput = new KeyboardInput(getEditor());
            }
            keyboardInput.setMyTemplates(allUsrTemplates);
        }
    }

    /**
     * A molecule with no abbreviation or name is not added. One whose key matches an existing
     * entry, ignoring case, is dropped, so the first one wins.
     */
    private static void addUsrTemplate(Vector v, Molecule m) {
        String s = getMolAbbrev(m);
        if (s.length() == 0) {
            return;
        }
        s = s.toLowerCase();
        for (int i = 0; i < v.size(); i++) {
            Molecule mm = (Molecule)v.elementAt(i);
            String ss = getMolAbbrev(mm);
            ss = ss.toLowerCase();
            if (ss.equals(s)) {
                return;
            }
        }
        v.addElement(m);
    }

    /**
     * The abbreviation property wins, and an empty one falls back to the name. The result is never
     * null.
     */
    private static String getMolAbbrev(Molecule m) {
        String s = m.getProperty("abbreviation");
        if (s == null || s.length() == 0) {
            s = m.getName();
        }
        return (s != null) ? s : "";
    }

    //--------------------------------------------------------------------------

    public void selectAbbrevGroup(String s) {
        // The first group whose name matches exactly, case included, is used. An unknown name does
        // nothing.
        for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
            if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule m;
                try {
                    m = allAbbrevGroups.getMolecule(i);
                } catch (IOException ex) {
                    error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), ex);
                    return;
                }
                MolEditor medit = sketchCanvas.getEditor();
                keyboardInput.prepareAbbrevGroup(m);
                // The group is placed at the pointer before the sketch mode is built from it.
                m.moveTo(medit.getPointerPos());
                final SketchMode so = medit.createSM(m, false, this);
                pressButton(so, false);
                setMoreVisible(false);
                return;
            }
        }
    }

    String getKeyinString() {
        return keyboardInput.getString();
    }
    
    String [] getKeyinPossibleCompletions() {
        return keyboardInput.getPossibleCompletions();
    }

    //###########################################################


    public void keyReleased(KeyEvent ev) {
        synchronized (getMolPanelLock()) {
            modkeyChange(ev.getModifiers());

            final int key = ev.getKeyCode();

            // When a menu item or action fired last and its mnemonic equals this key, the release
            // belongs to that shortcut. It is swallowed once and lastAction is reset.
            if (lastAction != null && (lastAction.getSource() instanceof JMenuItem || lastAction.getSource() instanceof Action)) {
                // Don't catch JMenuItem shortcut keys twice
                final Object o = lastAction.getSource();
                int mnemo = 0;
                if (o instanceof MAction) {
                    mnemo = ((MAction)o).getMnemonic();
                } else if (o instanceof JMenuItem) {
                    final char c = (char)((JMenuItem)o).getMnemonic();
                    // Mnemonics from 1 to 255 are upper-cased so a letter compares equal to its
                    // VK_ key code, which matches uppercase ASCII.
                    mnemo = (c > '\0' && c <= '\u00ff') ? Character.toUpperCase(c) : c;
                } else {
                    // An Action source that is not an MAction ends here.
                    throw new RuntimeException("action source class not handled " + o);
                }
                if (mnemo == key) {
                    lastAction = null;
                    lastActionTime = 0;
                    return;
                }
            }

            final DPoint3 ptrPos = sketchCanvas.getPointerPos();
            char keychar = ev.getKeyChar();
            final boolean shift = (ev.getModifiers() & InputEvent.SHIFT_MASK) != 0;
            final MolEditor med = getEditor();

            // Every Control combination returns from this block. The keyin string is cleared
            // unless the text box handled the key.
            if (ev.isControlDown()) {
                switch (key) {
                    case KeyEvent.VK_C:
                    case KeyEvent.VK_INSERT:
                        // Copy works on the text box first. Ctrl+Insert with nothing to copy there
                        // does nothing more, while Ctrl+C goes on to the clear.
                        if (keyboardInput.insertChar(true)) {
                            copyInTextBox();
                            return;
                        }
                        if (key == KeyEvent.VK_INSERT) {
                            return;
                        }
                        break;
                    case KeyEvent.VK_X:
                        if (keyboardInput.deleteChar(true)) { // delete inside the text box
                            copyInTextBox(); // put the remaining text in the clipboard
                            return;
                        }
                        // Outside the text box Ctrl+X passes character 127, the delete code, to
                        // the keyboard input.
                        keyboardInput.add((char)127, this);
                        break;
                    default:
                        break;
                }
                keyboardInput.clear();
                return;
            }
            if (ev.isMetaDown()) {
                if (key == KeyEvent.VK_BACK_SPACE) { // undo
                    sketchCanvas.undo();
                }
                keyboardInput.clear();
                return;
            }

            switch (key) {
                case KeyEvent.VK_SHIFT:
                    // The selection transform mode changes only when Shift was pressed and
                    // released with no other key in between.
                    if (shiftKeyPress && endKeyPress()) {
                        nextSelectionTransformMode();
                    }
                    return;
                case KeyEvent.VK_END:
                    // If the cursor is already at the end, End completes the keyin string instead.
                    if (!keyboardInput.cursorEnd(shift)) {
                        keyboardInput.complete();
                    }
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_HOME:
                    keyboardInput.cursorHome(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_INSERT:
                    if (shift) {
                        return;
                    }
                    if (keyboardInput.insertChar(false)) {
                        sketchCanvas.repaint();
                    }
                    break;
                case KeyEvent.VK_DELETE:
                    if (shift) {
                        // Shift + Delete
                        if (keyboardInput.deleteChar(true)) {
                            updateTextBoxEditor();
                            copyInTextBox();
                            sketchCanvas.repaint();
                            return;
                        }
                    } else {
                        // A simple delete
                        if (keyboardInput.deleteChar(false)) {
                            updateTextBoxEditor();
                            sketchCanvas.repaint();
                            return;
                        }
                    }

                    // When nothing in the text box could be deleted, the delete code 127 is passed
                    // on to the keyboard input.
                    keyboardInput.add((char)127, this);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_UP:
                    keyboardInput.cursorUp(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_RIGHT:
                    keyboardInput.cursorRight(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_DOWN:
                    keyboardInput.cursorDown(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_LEFT:
                    keyboardInput.cursorLeft(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_PAGE_UP:
                    pageUp();
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    pageDown();
                    break;
                case KeyEvent.VK_ESCAPE:
                    sketchCanvas.reset();
                    keyboardInput.clear();
                    pressButton(new SelectSM(med), false);
                    return;
                case KeyEvent.VK_ENTER:
                    // If the keyboard input does not accept Enter, the string is completed when a
                    // completion exists. Otherwise it is dropped and only its area is repainted.
                    if (!keyboardInput.enter()) {
                        if (keyboardInput.isUnfinishedButCompletionPossible()) {
                            keyboardInput.complete();
                        } else {
                            keyboardInput.clear();
                            sketchCanvas.repaintKeyinString();
                            return;
                        }
                    }
                    break;
                case KeyEvent.VK_TAB:
                    // Tab behaves the same as End.
                    if (!keyboardInput.cursorEnd(shift)) {
                        keyboardInput.complete();
                    }
                    updateTextBoxEditor();
                    break;
                default:
                    if (key == KeyEvent.VK_DELETE) {
                        keychar = (char)127;
                        if (keyboardInput.deleteChar(shift)) {
                            sketchCanvas.repaint();
                            return;
                        }
                    }
                    keyboardInput.add(keychar, this);
                    if (key == KeyEvent.VK_BACK_SPACE) {
                        updateTextBoxEditor();
                    }
                    break;
            }

            // here: press the corresponding button if any
            final SketchMode so = keyboardInput.getSketchMode();
            final int tmpl = keyboardInput.getTemplateNumber();
            if (so != null) {
                final Molecule m = so.getMol();
                // A sketch mode whose molecule the editor does not allow is not pressed, and no
                // repaint follows.
                if (m == null || med.isAllowed(m)) {
                    so.moveTo(ptrPos);
                    pressButton(so, false);
                    return;
                }
            } else if (tmpl > 0) {
                pressTmplButton(tmpl - 1, ptrPos.x, ptrPos.y);
                return;
            } else {
                // repaint the keyin-string
                // last key was handled by the keyboardInput
                sketchCanvas.repaint();
            }
        }
    }

    //###########################################################

    private void pageDown() {
        final Point p = sketchCanvas.getCorner();
        final Dimension d = sketchCanvas.getSize();
        // From here p.y holds the bottom edge of the visible area, not the top.
        p.y += d.getHeight();

        final MolEditor med = getEditor();
        final Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        // The scroll limit is the bottom of the bounding rectangle plus half a viewport. Example:
        // corner y 0, canvas height 400, rectangle y 0 and height 1000 give p.y 400 and ymax 1200;
        // 400 + 200 is below 1200, so the view moves by a half page of 200.
        final int ymax = t.y + d.height/2 + t.height;
        if (p.y + d.getHeight()/2.0 < ymax) {
            scroll(0, (int)(d.getHeight()/2.0));
        } else {
            scroll(0, ymax-p.y);
        }
        sketchCanvas.repaint();
    }

    //###########################################################

    private void pageUp() {
        final Point p = sketchCanvas.getCorner();
        final Dimension d = sketchCanvas.getSize();

        final MolEditor med = getEditor();
        final Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }

        // This mirrors pageDown. The limit is half a viewport above the top of the bounding
        // rectangle, and one step is at most half a page. Example: rectangle y 100 and canvas
        // height 400 give ymin -100; from corner y 50, 50 - 200 is not above -100, so the scroll
        // is -150 and lands on ymin.
        final int ymin = t.y - d.height/2;
        if (p.y - d.getHeight()/2.0 > ymin) {
            scroll(0, (int)(-d.getHeight()/2.0));
        } else {
            scroll(0, ymin-p.y);
        }
        sketchCanvas.repaint();
    }

    //###########################################################

    void changeReactionButton() {
        final MolEditor med = sketchCanvas.getEditor();
        Molecule mol = med.getMol();
        RxnMolecule rxmol = null;
        // The reaction may also be the root of an RgMolecule.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
        }
        final SelectionMolecule sel = med.getSelectionMolecule();
        // Grouping is offered only when the selection lies wholly inside the reaction and every
        // bond of each selected atom is also selected, so only whole fragments qualify.
        if (rxmol != null && !sel.isEmpty()) {
            int r = 0;
            int p = 0;
            int a = 0;
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                final MolAtom atom = sel.getAtom(i);
                if (!rxmol.contains(atom)) {
                    disableReactionComponentGrouping();
                    return;
                }
                for (int j = atom.getEdgeCount()-1; j>=0; j--) {
                    final CEdge edge = atom.getEdge(j);
                    if (!sel.contains(edge)) {
                        disableReactionComponentGrouping();
                        return;
                    }
                }
                final int t = rxmol.determineType(atom.getX(), atom.getY(), atom.getZ());
                switch (t) {
                    case 0: // reactant
                        r++;
                        break;
                    case 1: // product
                        p++;
                        break;
                    case 2: // agent
                        a++;
                        break;
                    default:
                        break;
                }
            }
            // The stage follows the largest count, with ties going to reactant, then product.
            // Example: 2 reactant, 2 product and 1 agent atom give stage 0. Types other than 0, 1
            // and 2 are not counted.
            int m = Math.max(r, p);
            m = Math.max(a, m);
            final int t = ((m == r) ? 0 : ((m == p) ? 1 : 2));
            reactionButton.setComponentStage(t);
            reactionGroupFragsAction.setEnabled(true);
            setReactionGroupFragsMenuItem(reactionGroupFragsMenuItem, true);
            return;
        } else {
            disableReactionComponentGrouping();
        }
    }

    //###########################################################

    private void setReactionGroupFragsMenuItem(JMenuItem mi, boolean mnemo) {
        final int t = reactionButton.getIndex();
        if (mi != null) {
            String key;
            switch (t) {
                case 0:
                    key = "reactionGroupFragsReactantLabel";
                    break;
                case 1:
                    key = "reactionGroupFragsProductLabel";
                    break;
                default:
                    key = "reactionGroupFragsAgentLabel";
                    break;
            }
            SwingUtil.initButton(mi, RESOURCES, key, mnemo);
        }
    }

    //###########################################################

    private void disableReactionComponentGrouping() {
        reactionButton.setArrowStage();
        final JMenuItem mi = reactionGroupFragsMenuItem;
        if (mi != null) {
            SwingUtil.initButton(mi, RESOURCES, "reactionGroupFragsLabel", true);
        }
        reactionGroupFragsAction.setEnabled(false);
    }

    //###########################################################

    /** Set the enabled status of the copy and cut actions and change
     * the erase and copy/paste buttons accordingly.
     */
    void enableCopy(boolean v) {
        getCopyAction().setEnabled(v);
        getCopySMILESAction().setEnabled(v);

        cutAction.setEnabled(v);

        if (eraseButton != null) {
            // All four labels are seven characters wide. Both text slots get the same label.
            final String s = v ? "  Cut  " : " Erase ";
            eraseButton.setBehavior(v ? 0 : 2);
            eraseButton.setText(0, s);
            eraseButton.setText(1, s);
        }

        if (copyPasteButton != null) {
            final String s = v ? " Copy  " : " Paste ";
            copyPasteButton.setText(0, s);
            copyPasteButton.setText(1, s);
            copyPasteButton.setIcons(v ? copyIcons : pasteIcons);
        }

        if (reactionButton != null) {
            changeReactionButton();
        }
        
        // The layout is revalidated only when a button label may have changed.
        if (copyPasteButton != null || eraseButton != null) {
            validate();
        }
    }

    /**
     * The horizontal bar's height is preferred, and 0 means neither bar exists.
     */
    public int getScrollbarExt() {
        if (hscrollbar != null) {
            return hscrollbar.getHeight();
        }
        if (vscrollbar != null) {
            return vscrollbar.getWidth();
        }
        return 0;
    }

    //###########################################################

    public void setScrollbars() {
        setScrollbars(false);
    }

    //###########################################################

    public void setScrollbars(boolean magnifying) {
        synchronized (getMolPanelLock()) {
            // Without both scrollbars this does nothing. Otherwise the current values are kept as
            // the target position.
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(), magnifying);
        }
    }

    //###########################################################

    void setScrollbars(int x, int y, boolean magnifying) {
        synchronized (getMolPanelLock()) {
            final Dimension d = sketchCanvas.getSize();
            // A canvas with no size yet has no range to compute, so nothing changes.
            if (d.width <= 0 || d.height <= 0) {
                return;
            }
            double cx = 1.0;
            double cy = 1.0;
            // When magnifying, the old position becomes a fraction of the old scroll range so it
            // can be placed at the same relative spot in the new range. Example: minimum 0,
            // maximum 1000 and width 200 give a range of 0 to 800, and x 400 becomes 0.5.
            if (magnifying) {
                final int xmin0 = hscrollbar.getMinimum();
                final int ymin0 = vscrollbar.getMinimum();
                final int xmax0 = hscrollbar.getMaximum() - d.width;
                final int ymax0 = vscrollbar.getMaximum() - d.height;
                final int xdiff = xmax0 - xmin0;
                final int ydiff = ymax0 - ymin0;
                // With an empty old range the raw offset is kept instead, which avoids a division
                // by zero.
                if (xdiff == 0 || ydiff == 0) {
                    cx = (x - xmin0);
                    cy = (y - ymin0);
                } else {
                    cx = (double)(x - xmin0) / xdiff;
                    cy = (double)(y - ymin0) / ydiff;
                }
            }

            final MolEditor med = getEditor();
            final Rectangle t;
            if (med.isMultipageEnabled()) {
                t = med.calcMultipageBoundingRectangle();
            } else {
                t = med.calcMolBoundingRectangle();
            }
            // The scroll range is the bounding rectangle shifted up and left by half the canvas.
            // The scrollbar maximum adds one canvas size back, so half a view of empty margin
            // shows beyond each edge.
            int xmin = t.x - d.width/2;
            int ymin = t.y - d.height/2;
            int xmax = xmin + t.width;
            int ymax = ymin + t.height;
            if (scrlpos) {
                if (magnifying) {
                    // Continuing the example, a new range from -100 to 900 puts 0.5 at x 400. The
                    // added 0.5 rounds non-negative results to the nearest integer.
                    x = (int)(cx * (xmax - xmin) + xmin + 0.5);
                    y = (int)(cy * (ymax - ymin) + ymin + 0.5);
                }
                // The range is widened to take in the requested position, so the scrollbar keeps
                // that value and the view does not jump.
                if (x < xmin) {
                    xmin = x;
                } else if (x >= xmax) {
                    xmax = x+1;
                }
                if (y < ymin) {
                    ymin = y;
                } else if (y >= ymax) {
                    ymax = y+1;
                }
            } else {
                // The first layout before any scroll centres the view in the range. After that
                // scrlpos stays set.
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;
                scrlpos = true;
            }

            // The listeners are detached while the values change so this update does not come back
            // through adjustmentValueChanged.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);
            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);
            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);

            sketchCanvas.setCorner(x, y);
            med.updateMultipage(sketchCanvas.getSize());
            if (med.isMultipageEnabled()) {
                updateStatusBarSettings(med.getDocument().getPageSettings());
            }
        }
    }

    //###########################################################

    void scroll(int dx, int dy) {
        // Setting scrlpos stops setScrollbars from recentring, so the given offset is used.
        final int x = hscrollbar.getValue();
        final int y = vscrollbar.getValue();
        scrlpos = true;
        setScrollbars(x + dx, y + dy, false);
    }

    //###########################################################

    public void adjustmentValueChanged(AdjustmentEvent ev) {
        synchronized (getMolPanelLock()) {
            Point p = sketchCanvas.getCorner();
            final Object w = ev.getSource();

            switch (ev.getAdjustmentType()) {
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.TRACK:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.UNIT_INCREMENT:
                    // Each bar moves the corner along its own axis only, and the other coordinate
                    // is kept.
                    if (w == hscrollbar) {
                        sketchCanvas.setCorner(ev.getValue(), p.y);
                    } else if (w == vscrollbar) {
                        sketchCanvas.setCorner(p.x, ev.getValue());
                    }
                    final MolEditor med = getEditor();
                    med.updateMultipage(sketchCanvas.getSize());
                    if (med.isMultipageEnabled()) {
                        updateStatusBarSettings(med.getDocument().getPageSettings());
                    }
                    break;
            }
        }
    }

    //###########################################################

    public boolean isDetached() {
        return windowSketcherAction.isSelected();
    }

    //###########################################################

    public boolean isMoreVisible() {
        return windowMoreAction.isSelected();
    }

    //###########################################################

    public boolean isMoreEnabled() {
        return windowMoreAction.isEnabled();
    }

    //###########################################################

    // manage show more status
    public void setMoreVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            // setMoreVisible0 runs only when the state really changes.
            if (isMoreVisible() == v) {
                return;
            }
            windowMoreAction.setSelected(v);
            setMoreVisible0(v);
        }
    }

}
