/*
 * Builds and runs a non-modal dialog around a panel of template buttons owned by a sketch panel,
 * driven through the string-keyed callback entry point. "createAndShow" wires the buttons, finds
 * an owner window, adds File, Options and Help menus when editable, lays out the panel with a
 * group-state combo and a Close button, then asks for the dialog to be shown. Showing the dialog
 * and opening the column-count dialog are both deferred through one-shot Swing timers; the
 * counters showMe and showSizeDialog tell the timer branch of actionPerformed which of the two to
 * do. Selecting a template button loads its molecule's "sgroupState" property into the combo and
 * applies that state to a cloned sketch mode; changing the combo applies its choice and writes it
 * to every template that has sgroups. The size dialog re-flows the buttons into a chosen number of
 * columns and marks row ends with an "endrow" property.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;

public class TemplateFrame
implements CallbackIface, ActionListener, ItemListener,
	WindowListener, KeyListener, ContainerListener {

	    /**
	     * The values of these constants are also the item indices of sgroupStateCombo ("Expand",
	     * "Contract", "Ungroup"), so their order must match the combo's items.
	     */
	    public static final int GROUP_EXPAND = 0; 
	    public static final int GROUP_CONTRACT = 1;
	    public static final int GROUP_UNGROUP = 2;
	
    private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(TemplateFrame.class.getName());
    private static Font normalfnt = new Font("Times", Font.BOLD, 14);

    /**
     * Request counters read by the timer branch of actionPerformed; a positive showSizeDialog
     * takes precedence over showMe, and closeMe and closeSizeDialog reset them to zero.
     */
    private int showMe = 0, showSizeDialog = 0;
    private SketchPanel sketchPanel;
    private JPanel tmplsPanel;
    private JDialog tmplsDialog;
    /**
     * Menu item passed in by the caller; closeMe unticks it when the dialog is hidden.
     */
    private JCheckBoxMenuItem groupmis;
    private JComboBox sgroupStateCombo = null;

    private JDialog sizeDialog;
    private JTextField sizeDialogColumnsTxt;
    private JButton sizeDialogOkay;

    private boolean editable = false;
    /**
     * Pushed to every template button by setTemplateButtonProperties; false matches the "Add New
     * Items" radio item, which is preselected.
     */
    private boolean insertOption = false;
    private MAction saveAction, closeAction, helpAction;
    
    /**
     * Creates the close, save and help actions with command keystrokes W, S and H, registering
     * this object as a listener on each so they reach actionPerformed.
     */
    public TemplateFrame() {
        closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"), SwingUtil.getCommandKeyStroke('W'));
        closeAction.addActionListener(this);
        saveAction = new MAction("save", MolPanel.GRESOURCES.getString("save"), SwingUtil.getCommandKeyStroke('S'));
        saveAction.addActionListener(this);
        helpAction = new MAction("help", MolPanel.GRESOURCES.getString("help"), SwingUtil.getCommandKeyStroke('H'));
        helpAction.addActionListener(this);
    }

    /**
     * Dispatches on the method name. "createAndShow" expects o to be an Object[] of {title, JPanel
     * of TemplateButtons, SketchPanel, JCheckBoxMenuItem, Boolean editable}. "getWindow" returns
     * the dialog, "show" and "hide" ignore o, and every other name returns null.
     */
    public Object callback(String method, Object o) {
        if (method.equals("createAndShow")) {
            Object[] args = (Object[])o;
            String title = (String)args[0];
            tmplsPanel = (JPanel)args[1];
            // init the buttons:
            sketchPanel = (SketchPanel)args[2];
            initTemplateButtons();
            setTemplateButtonProperties();
            groupmis = (JCheckBoxMenuItem)args[3];
            editable = ((Boolean)args[4]).booleanValue();
            // Climbs the component tree to the first Window ancestor, which becomes the owner of
            // the new dialog.
            Component parent = sketchPanel;
            while (parent != null && !(parent instanceof Window))
                parent = parent.getParent();
            // With a Dialog owner, the JDialog(Dialog) constructor is looked up and called by
            // reflection; the loop stops as soon as tmplsDialog is assigned.
            if (parent instanceof Dialog) {
                try {
                    Constructor[] constructors = JDialog.class.getConstructors();
                    for (int i=0; i<constructors.length && tmplsDialog == null; i++) {
                        Class[] paramTypes = constructors[i].getParameterTypes();
                        if (paramTypes.length == 1 && paramTypes[0] == Dialog.class) {
                            Object[] arg = new Object[1];
                            arg[0] = parent;
                            tmplsDialog = (JDialog)constructors[i].newInstance(arg);
                        }
                    }
		} catch(Exception ex) {
		    ex.printStackTrace();
                }
                // If no dialog could be built on the Dialog owner, the search continues above it
                // for an enclosing Frame, which is then handled by the Frame branch.
                if (tmplsDialog == null) {
		    parent = parent.getParent(); 
		    while (parent != null && !(parent instanceof Frame)) {
			parent = parent.getParent();
		    }
                }
            }
            // The sketch panel must sit inside a Dialog or a Frame, so that tmplsDialog is set
            // before it is styled below.
            if (parent instanceof Frame) {
                tmplsDialog = new JDialog((Frame)parent); // not modal by default
	    }
            Color bg = sketchPanel.getBackground();
            Color fg = sketchPanel.getForeground();
            tmplsDialog.setBackground(bg);
            tmplsDialog.setForeground(fg);
            tmplsDialog.addWindowListener(this);
            // Only in editable mode does the dialog get a menu bar: File with save and close,
            // Options with the insert/add choice and column count, and Help.
            if (editable) {
                JMenuBar menubar = new JMenuBar();
                tmplsDialog.setJMenuBar(menubar);
                JMenu menu;
                menubar.add(menu = MolPanel.createMenuG("file", true));
                saveAction.addTo(menu, 0, null);
                closeAction.addTo(menu, 0, null);
                menubar.add(menu = MolPanel.createMenuG("optionsMenu", true));
                ButtonGroup group = new ButtonGroup();
                JRadioButtonMenuItem rbmi;
                // The two radio items share a ButtonGroup, so exactly one of "option.insert" or
                // "option.add" is active; actionPerformed maps them to
                // setInsertOption(true/false).
                menu.add(rbmi = new JRadioButtonMenuItem("Insert New Items"));
                rbmi.setActionCommand("option.insert");
                rbmi.addActionListener(this);
                group.add(rbmi);
                menu.add(rbmi = new JRadioButtonMenuItem("Add New Items"));
                rbmi.setActionCommand("option.add");
                rbmi.setSelected(true);
                rbmi.addActionListener(this);
                group.add(rbmi);
                JMenuItem mi;
                menu.addSeparator();
                menu.add(mi = new JMenuItem("Set Number of Columns"));
                mi.setMnemonic('C');
                mi.addActionListener(this);
                mi.setActionCommand("option.size");
                menubar.add(menu = MolPanel.createMenuG("help", true));
                helpAction.addTo(menu, 0, null);
            }
            // Layout: the template panel spans both columns of row 0 and takes all extra space,
            // while row 1 holds the combo at column 0 and Close at column 1.
            Container contentPane = tmplsDialog.getContentPane();
            tmplsDialog.setTitle(title);
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            contentPane.setBackground(bg);
            contentPane.setForeground(bg);
            contentPane.setLayout(gbl);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbl.setConstraints(tmplsPanel, gbc);
            contentPane.add(tmplsPanel);
            // Buttons added to the panel later get the insert option and item listener through
            // componentAdded.
            tmplsPanel.addContainerListener(this);
            
            gbc.gridy++;
            gbc.gridwidth = 1;
            // Items are in the order of the GROUP_* constants, so a selected index can be used
            // directly as a group state.
            sgroupStateCombo = new JComboBox(new String[]{"Expand", "Contract", "Ungroup"}); 
            sgroupStateCombo.setActionCommand("sgroupState");
            sgroupStateCombo.addItemListener(this);
            contentPane.add(sgroupStateCombo);
            gbl.setConstraints(sgroupStateCombo, gbc);
            // Because the item listener is already attached, the setSelectedIndex call inside may
            // fire itemStateChanged and re-enter setSgroupStateCombo(false), applying the combo
            // choice again.
            setSgroupStateCombo(true);
             
            gbc.gridx++;
            JButton closebtn = new JButton("Close");
            closebtn.setBackground(bg);
            closebtn.setForeground(fg);
            closebtn.setMnemonic('c');
            closebtn.addActionListener(this);
            closebtn.setActionCommand("close");
            contentPane.add(closebtn);
            gbl.setConstraints(closebtn, gbc);
            // setLocationRelativeTo is called by reflection, and any failure is ignored, which
            // leaves the dialog at its default location.
            try {
                Method m = JDialog.class.getMethod("setLocationRelativeTo", new Class[]{Component.class});
                m.invoke(tmplsDialog, new Object[]{sketchPanel});
            } catch(Exception ex) {
            }
            // Showing goes through the "show" branch, so it happens later on the timer rather than
            // in this call.
            callback("show", null);
        } else if (method.equals("getWindow")) {
            return tmplsDialog;
        } else if (method.equals("show")) {
            // A 20 ms one-shot timer fires actionPerformed with a null action command, and showMe
            // > 0 makes that branch pack and show the dialog.
            showMe++;
            Timer t = new Timer(20, this);
            t.setRepeats(false);
            t.start();
        } else if (method.equals("hide")) {
            closeMe();
        }
        return null;
    }
    
    /**
     * Timer events carry no action command, so they are recognised by a null command. The OK
     * button's "sizeDialog.okay" matches no command string, and a JTextField's command defaults to
     * its text, so both are matched by their source instead.
     */
    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        String cmd = ev.getActionCommand();
        // If a size dialog is pending it wins over a pending show; both requests share the same
        // timer mechanism.
        if (cmd == null && src instanceof Timer) {
            if (showSizeDialog > 0)
                showSetSizeDialog();
            else if (showMe > 0) {
                // Packing before showing sizes the dialog to its current contents, including any
                // buttons added since the last time.
                tmplsDialog.pack();
                sketchPanel.showWindow(tmplsDialog);
            }
        } else if (cmd.equals("close")) {
            closeMe();
        } else if (cmd.equals("save")) {
            Molecule[] mols = sketchPanel.getTemplateMolecules(tmplsPanel);
            sketchPanel.showMultiMoleculeSaveDialog(mols);
        } else if (cmd.equals("help")) {
            showHelp();
        } else if (cmd.equals("option.size")) {
            // Opening is deferred to the timer branch; because the size dialog is modal, its
            // setVisible(true) blocks inside that timer callback.
            showSizeDialog++;
            Timer t = new Timer(20, this);
            t.setRepeats(false);
            t.start();
        } else if (cmd.equals("option.insert")) {
            setInsertOption(true);
        } else if (cmd.equals("option.add")) {
            setInsertOption(false);
	} else if (cmd.equals("sizeDialog.cancel")) {
            closeSizeDialog();
        } else if (src == sizeDialogOkay) {
            // OK with an invalid column count leaves the dialog open and disables the button
            // instead of applying.
            if (isColumnsAcceptable())
                setSize();
            else
                sizeDialogOkay.setEnabled(false);
        } else if (src == sizeDialogColumnsTxt) {
            // Enter in the column field applies the value only when it is valid; otherwise nothing
            // happens.
            if (isColumnsAcceptable())
                setSize();
        }
    }

    /**
     * When the event comes from the combo, fromTemplate is false and the combo choice is applied
     * to the templates. When it comes from a template button, the button's stored state is loaded
     * into the combo. Selection and deselection events both trigger this.
     */
    public void itemStateChanged(ItemEvent ev) {
        Object src = ev.getSource();
        String cmd;
        if (src instanceof JComboBox)
            cmd = ((JComboBox)src).getActionCommand();
        else
            cmd = ((AbstractButton)src).getActionCommand();
        setSgroupStateCombo(cmd == null || !cmd.equals("sgroupState"));
    }
    
    public void windowOpened(WindowEvent e) {}
    /**
     * This listener is attached to both the template dialog and the size dialog, so the source
     * decides which one to close.
     */
    public synchronized void windowClosing(WindowEvent ev) {
        Object src = ev.getSource();
        if (src == tmplsDialog) {
            closeMe();
        } else if (src == sizeDialog) {
            closeSizeDialog();
        }
    }
    /**
     * Unticks the caller's menu item, hides the dialog through the sketch panel, clears a pending
     * show and closes any open size dialog.
     */
    private void closeMe() {
        groupmis.setSelected(false);
        sketchPanel.hideWindow(tmplsDialog);
        showMe = 0;       
        closeSizeDialog();
    }
        
    
    /**
     * Without an applet, the "helpFile" resource name is resolved on the class path and passed to
     * a help module loaded at run time. With an applet, it is resolved against the code base and
     * opened in a new browser window. A SecurityException goes to the sketch panel's
     * firewallError, and the hourglass is always ended in finally.
     */
    protected void showHelp() {
        sketchPanel.beginHourglass();
        JApplet applet = sketchPanel.getApplet();
        CallbackIface m = null;
        try {
            URL u = null;
            String s = RESOURCES.getString("helpFile");
            if (applet == null) {
                u = getClass().getResource("/"+s);
                m = (CallbackIface)MarvinModule.load("common.swing.Help",sketchPanel);
                m.callback("setMolPanel",sketchPanel);
                m.callback("showURL",u);
            } else {
                URL base = applet.getCodeBase();
                try {
                    u = new URL(base, s);
                    applet.getAppletContext().showDocument(u,"_blank");
                } catch(MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        } catch(SecurityException sex) {
            sketchPanel.firewallError(sex, null);
        } finally {
            sketchPanel.endHourglass();
        }
    }

    /**
     * Can be called when no size dialog exists; it still resets the size request counter.
     */
    private void closeSizeDialog() {
        if (sizeDialog != null) {
            sizeDialog.setVisible(false);
            sizeDialog = null;
        }
        showSizeDialog = 0;
    }
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

//---------------- Size dialog --------------//

    private void showSetSizeDialog() {
        // The size dialog is owned by the template dialog and is modal, so input to the template
        // dialog is blocked while it is open.
        JDialog dialog = new JDialog(tmplsDialog);
        sizeDialog = dialog;
        dialog.setModal(true);
        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        contentPane.setLayout(gbl);
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());
        
        gbc.gridx = 0; gbc.gridy = 0;
        // Horizontal padding equals the width of "aa" in the sketch panel's font.
        int ipad = fm.stringWidth("aa");
        gbc.ipadx = ipad;
        JLabel label = new JLabel("Columns:");
        gbc.gridx = 0;
        gbl.setConstraints(contentPane.add(label), gbc);
        
        // The field is prefilled with the current column count taken from the buttons' grid
        // constraints.
        int cols = countColumns();
        sizeDialogColumnsTxt = new JTextField(String.valueOf(cols));
        sizeDialogColumnsTxt.setName("sizeDialog.columnsTxt");
        sizeDialogColumnsTxt.addActionListener(this);
        // The key listener makes keyReleased re-validate the field and enable or disable OK as the
        // user types.
        SketchPanel.allowKeyListener(sizeDialogColumnsTxt, this);
        sizeDialogColumnsTxt.selectAll();
        gbc.fill = gbc.BOTH;
        gbc.gridx = 1;
        gbl.setConstraints(contentPane.add(sizeDialogColumnsTxt), gbc);
        
        gbc.gridy++; gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = gbc.BOTH; gbc.weightx = 1;
        JPanel panel = new JPanel();
        gbl.setConstraints(contentPane.add(panel), gbc);
        panel.add(sizeDialogOkay = new JButton("OK"));
        sizeDialogOkay.setActionCommand("sizeDialog.okay");
        sizeDialogOkay.setMnemonic('O');
        sizeDialogOkay.addActionListener(this);
        JButton b;
        panel.add(b = new JButton("Cancel"));
        b.setActionCommand("sizeDialog.cancel");
        b.setMnemonic('C');
        b.addActionListener(this);

        dialog.addWindowListener(this);
        try {
            Method m = JDialog.class.getMethod("setLocationRelativeTo", new Class[]{Component.class});
            m.invoke(tmplsDialog, new Object[]{sketchPanel});
        } catch(Exception ex) {
        }
        dialog.pack();
        // Returns only after the modal dialog is hidden, for example by closeSizeDialog.
        dialog.setVisible(true);
    }
    
    /**
     * Maps a GROUP_* value to its property string, with any value other than expand or contract
     * giving "ungroup". Only templates whose molecule has at least one sgroup are changed.
     */
    private void setSgroupStatePropertyInTemplates(int gs) {
        String s;
        if (gs == GROUP_EXPAND) s = "expand";
        else if (gs == GROUP_CONTRACT) s = "contract";
        else s = "ungroup";
        for (int i=0; i<tmplsPanel.getComponentCount(); i++) {
            TemplateButton b = (TemplateButton)tmplsPanel.getComponent(i);
            Molecule m = b.getMol();
            if (m.getSgroupCount() != 0) {
                m.setProperty("sgroupState", s);
            }
        }    
    }

    /**
     * Only the first selected template button is used. The combo is enabled only when that
     * button's molecule has sgroups, and it is disabled when no button is selected.
     */
    private void setSgroupStateCombo(boolean fromTemplate) {
        for (int i=0; i<tmplsPanel.getComponentCount(); i++) {
            TemplateButton b = (TemplateButton)tmplsPanel.getComponent(i);
            if (b.isSelected()) {
                Molecule m = b.getMol();
                boolean hasSgroup = m.getSgroupCount() != 0;
                sgroupStateCombo.setEnabled(hasSgroup);
                if (fromTemplate) {
                    String s = m.getProperty("sgroupState");
                    // An "ungroup" property, if present, is translated and then cleared: "true"
                    // becomes "ungroup", and any other value, for example "false", becomes
                    // "expand". With neither property present the state defaults to "ungroup".
                    if (s == null) {
                        if ((s = m.getProperty("ungroup")) != null) {
                            s = s.equals("true") ? "ungroup" : "expand";
                            m.setProperty("ungroup", null);
                        } else {
                            s = "ungroup";                            
                        }
                        // The derived state is stored on the molecule only when it has sgroups,
                        // but it is still applied to the mode and the combo below.
                        if (hasSgroup) {
                            m.setProperty("sgroupState", s);
                        }
                    }
                    int gs;
                    // Any string other than "ungroup" or "contract" is treated as expand.
                    if (s.equals("ungroup")) gs = GROUP_UNGROUP;
                    else if (s.equals("contract")) gs = GROUP_CONTRACT;
                    else gs = GROUP_EXPAND;
                    ungroupOrContractSketchMode(b, gs);
                    sgroupStateCombo.setSelectedIndex(gs);
                } else {
                    // A combo change is applied to the selected button's mode and written into
                    // every template that has sgroups.
                    if (hasSgroup) {
                        int gs = sgroupStateCombo.getSelectedIndex();
                        ungroupOrContractSketchMode(b, gs);
                        setSgroupStatePropertyInTemplates(gs);
                    }
                }
                return;
            }
        }
        sgroupStateCombo.setEnabled(false);
    }

    /**
     * Acts only on a MoleculeSM mode and always works on a clone, which becomes both the button's
     * current mode and the sketch panel's active mode. Expand removes sgroup ligand atoms, Ungroup
     * ungroups, and Contract contracts, removes the ligands and moves the molecule to its computed
     * center.
     */
    private void ungroupOrContractSketchMode(TemplateButton b, int gs) {
        SketchMode so = b.getSketchMode();
        if (so != null && so instanceof MoleculeSM) {
            if (gs == GROUP_EXPAND) {
                so = (SketchMode)so.clone();
                Molecule m = so.getMol();
                removeSgroupLigands(m);
            } else if (gs == GROUP_UNGROUP) {
                so = (SketchMode)so.clone();
                Molecule m = so.getMol();
                m.ungroupSgroups();
            } else {
                so = (SketchMode)so.clone();
                Molecule m = so.getMol();
                m.contractSgroups();
                removeSgroupLigands(m);
                m.setLocation(m.calcCenter());
            }
            b.setCurrentSketchMode(so);
            sketchPanel.setSketchMode(so, false, false, false, false);
        }
    }
    
    /**
     * A null ligand array leaves the molecule unchanged.
     */
    private static void removeSgroupLigands(Molecule m) {
        MolAtom[] ligands = m.getSgroupLigands();
        if (ligands != null) {
            for (int i=0; i<ligands.length; i++) {
                m.removeNode(ligands[i]);
            }
        }
    }
    
    /**
     * Escape in the column field closes the size dialog; any other key re-validates it and sets
     * the enabled state of OK.
     */
    public void keyReleased(KeyEvent ev) {
        if (ev.getSource() == sizeDialogColumnsTxt) {
            if (ev.getKeyCode() == ev.VK_ESCAPE)
                closeSizeDialog();
            else
                sizeDialogOkay.setEnabled(isColumnsAcceptable());
        }
    }
    public void keyPressed(KeyEvent ev) {}
    public void keyTyped(KeyEvent ev) {}
    
    /**
     * Accepts integers from 1 up to the number of template buttons. With 6 buttons, "4" passes
     * while "0", "7" and "x" fail.
     */
    private boolean isColumnsAcceptable() {
        try {
            String s = sizeDialogColumnsTxt.getText();
            int i = Integer.parseInt(s);
            return i > 0 && i <= tmplsPanel.getComponentCount();
        } catch(NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Buttons are assigned row by row: i/cols*cols == i holds when i is a multiple of cols and
     * starts a new row, and gridy starts at -1 so the first row is 0. For cols=3 and 7 buttons,
     * indices 0 to 2 go to row 0, 3 to 5 to row 1, and 6 to row 2.
     */
    private void setSize() {
        try {
            int cols = Integer.parseInt(sizeDialogColumnsTxt.getText());
            GridBagLayout gbl = (GridBagLayout)tmplsPanel.getLayout();
            GridBagConstraints gbc;
            int gridx = -1, gridy = -1;
            int ncells = tmplsPanel.getComponentCount();
            for (int i=0; i<ncells; i++) {
                TemplateButton b = (TemplateButton)tmplsPanel.getComponent(i);
                b.getMol();
                gbc = gbl.getConstraints(b);
                if (i/cols*cols == i) {
                    gridx = 0; gridy++;
                } else {
                    gridx++;
                }
                gbc.gridx = gridx;
                gbc.gridy = gridy;
                gbl.setConstraints(b, gbc);
                b.invalidate();
                b.repaint();
            }
            for (int i=ncells; i<cols; i++) {
                TemplateButton b = sketchPanel.createTemplateButton(editable);
                b.setMol(new Molecule());
                gbc = new GridBagConstraints();
                gbc.gridx = i;
                gbc.gridy = 0;
                gbc.gridwidth = 1;
                gbc.gridheight = 1;
                gbc.fill = gbc.BOTH;
                gbc.weighty = 1;
                gbc.weightx = 1;
                tmplsPanel.add(b);
                gbl.setConstraints(b, gbc);
                ncells++;
            }
            // The last button of each full row gets "endrow"="E" and all others have the property
            // cleared. For cols=3 and 7 buttons, indices 2 and 5 are marked, while index 6 in the
            // partial row is not.
            for (int i=0; i<ncells; i++) {
                TemplateButton b = (TemplateButton)tmplsPanel.getComponent(i);
                Molecule m = b.getMol();
                m.setProperty("endrow", 
                    (i+1)/cols*cols==(i+1) ? "E" : null);
            }
            // The dialog is repacked for the new grid before the sketch panel is told that the
            // template panel changed.
            tmplsDialog.pack();
            sketchPanel.templateChanged(tmplsPanel, false);
        } catch(NumberFormatException ex) {}
        closeSizeDialog();
    }
    
    /**
     * The column count is the largest gridx plus one, so an empty panel reports 1.
     */
    private int countColumns() {
        GridBagLayout gbl = (GridBagLayout)tmplsPanel.getLayout();
        GridBagConstraints gbc;
        int max = 0;
        for (int i=0; i<tmplsPanel.getComponentCount(); i++) {
            TemplateButton b = (TemplateButton)tmplsPanel.getComponent(i);
            gbc = gbl.getConstraints(b);
            if (gbc.gridx>max)
                max = gbc.gridx;
        }
        return max+1;
    }
    
    // Registers this frame as item listener of every template button.
    private void initTemplateButtons() {
        // Removing the listener before adding it keeps repeated calls from registering this object
        // twice on the same button.
        Container p = tmplsPanel;
        for (int i=0; i<p.getComponentCount(); i++) {
            TemplateButton b = (TemplateButton)p.getComponent(i);
            b.removeItemListener(this);
            b.addItemListener(this);
        }
    }
    
    /**
     * Shared by the bulk setup and componentAdded; the component must be a TemplateButton.
     */
    private void setTemplateButtonProperties(Component c) {
        TemplateButton b = (TemplateButton)c;
        b.setInsertOption(insertOption);
        b.removeItemListener(this);
        b.addItemListener(this);
    }
    
    private void setTemplateButtonProperties() {
        Container p = tmplsPanel;
        for (int i=0; i<p.getComponentCount(); i++) {
            setTemplateButtonProperties(p.getComponent(i));
        }
    }
    
    /**
     * Changing the option re-applies it to every button currently in the panel; later buttons pick
     * it up in componentAdded.
     */
    private void setInsertOption(boolean o) {
        insertOption = o;
        setTemplateButtonProperties();
    }
    
    public void componentAdded(ContainerEvent ev) {
        // Every component added to the panel gets the current insert option and this item
        // listener.
        setTemplateButtonProperties(ev.getChild());
    }
    
    public void componentRemoved(ContainerEvent ev) {}
}
