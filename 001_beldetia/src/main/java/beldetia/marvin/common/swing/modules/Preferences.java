/*
 * Builds a modal preferences dialog for a MolPanel, with tabs for appearance, bonds, sketching,
 * copy options and licenses, and writes the user's choices back to the panel and its user
 * settings. Calls must come in order: callback("setMolPanel") supplies the panel, and
 * callback("show") then builds every tab through init, positions the dialog and starts a one-shot
 * Swing timer. When that timer fires, actionPerformed calls showDialog, which blocks on the modal
 * dialog and applies the widget states and cached values only if OK cleared the canceled flag. The
 * numeric text fields are checked in focusLost, which sets badvalue so that a rejected entry
 * blocks OK. Look-and-feel switching relies on a static table of installed look-and-feel ids that
 * the static initializer probes once.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Class representing the Preferences dialog
 */

public class Preferences implements CallbackIface, ActionListener, FocusListener,DispOptConsts,CopyOptConstants {

    private static final boolean DEFAULT_SKETCH_VALENCEERR = true;
    private static final boolean DEFAULT_SKETCH_REACTIONERR = true;

    /**
     * Localized labels for every tab; the static initializer loads them and ends the process with
     * status 1 if the bundle is missing.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Maps each of the three names in FONT_NAMES to a plain 12 pt Font of that family.
     */
    private static final Hashtable FONT_HASH;
    private static final String[] FONT_NAMES;

    private MolPanel molPanel; /* Marvin panel in the context of which the Preferences dialog is running */

    private JDialog dialog = null;     /* The dialog itself */
    private JTabbedPane tabbedPane; /* Only one of the following tab panels is displayed at any time */
    /**
     * Set to true when showDialog starts and cleared only by OK while badvalue is false;
     * showDialog applies the dialog's choices only when it is false after the modal dialog closes.
     */
    private boolean canceled ;

    /**
     * Reset at the start of every focusLost and by every action event that comes from neither the
     * timer nor an MAction; while it is true, OK leaves the dialog open.
     */
    private boolean badvalue = false;  /*  if true, then last editing of a double field has failed because of wrong input */
    private JRadioButton bondsDownWedgeMDLRB, bondsDownWedgeDaylightRB;
    /**
     * Each array holds one button per entry of DispOptConsts.ANYBOND_STYLES, and button i stands
     * for style i; showDialog maps the selected index back to its style.
     */
    private JRadioButton[] bondsViewAnyBondRB,bondsSketchAnyBondRB; /* show and draw style */
    private FontAttrPanel atomFontPanel;

    /**
     * The doubles below hold the last accepted value of each numeric field. Text is parsed only on
     * focus loss, and showDialog applies these doubles rather than the field text.
     */
    private double bondSpacingVal;
    private JTextField bondSpacingTF;
    private double wireThicknessVal;
    private JTextField wireThicknessTF;
    private double threedimStickwVal;
    private JTextField threedimStickwTF;
    private double threedimRadiusVal;
    private JTextField threedimRadiusTF;
    private JCheckBox sketchValenceErrCB, sketchReactionErrCB;

    private JCheckBox sketchBondDraggedAlongCB;

    private MAction okAction;
    private MAction cancelAction;
    private MAction restoreDefaultsAction;

    /**
     * Kept equal to the check box state by setSketchBondDraggedAlong; showDialog reads the check
     * box itself.
     */
    private boolean sketchBondDraggedAlongVal;

    private JCheckBox copyAsStructureCB;
    private JCheckBox copyAsTextCB;
    private JCheckBox copyAsImageBitmapCB;
    private JCheckBox copyAsImageEmfCB;
    private JCheckBox copyAsImagePdfCB; 
    private JCheckBox copyAsHtmlCB;

    private JComboBox appearanceSkinCombo;

    private JComboBox defaultSaveFormatCombo;
    /**
     * Filters behind the default save format combo, in the same order as its entries; stays null
     * until createAppearancePanel has run.
     */
    private MolFileFilter[] mff=null;


    /* LookAndFeel */
    private static String[] skinIds = null;
    private static Hashtable skinClassNames = null; // contains: (common) skin id -> class name

    /**
     * Records why the timer was started; actionPerformed acts only on "show".
     */
    private String timerTask = null;

    /**
     * Runtime version string; setLookAndFeelForDialog skips the component tree update when it
     * starts with "1.5".
     */
    private static final String jver = System.getProperty("java.version");

    /**
     * Captured during class initialization, before the static block below probes skins; Restore
     * Defaults on the Appearance tab selects its id.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

    static {
        // The bundle is looked up by this class's fully qualified name; on failure the process
        // exits, so RESOURCES is never null afterwards.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(Preferences.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
            System.exit(1);
        }

        RESOURCES = rc;

        FONT_NAMES = new String[3];
        FONT_NAMES[0] = "Serif";
        FONT_NAMES[1] = "SansSerif"; // Font.SANS_SERIF
        FONT_NAMES[2] = "Monospaced";
        FONT_HASH = new Hashtable();
        for (int i=0 ; i<FONT_NAMES.length ; i++) {
            FONT_HASH.put(FONT_NAMES[i],new Font(FONT_NAMES[i],Font.PLAIN,12)); /* default sized fonts */
        }

        // skinIds and skinClassNames stay null unless skins are enabled, so every use of them
        // below is guarded by the same check.
        if (Environment.isSkinEnabled()) {
            initSkins();
        }
    };

    /**
     * Collects the distinct look-and-feel ids by briefly installing each installed look and feel
     * and reading its id, then restoring the previous one after each attempt. If two classes
     * report the same id, only the first class is kept in skinClassNames. Classes that fail to
     * install are skipped silently. skinIds keeps the order of UIManager's installed list, and
     * that order becomes the order of the skin combo.
     */
    private static void initSkins() {
        UIManager.LookAndFeelInfo[] lafi = UIManager.getInstalledLookAndFeels();
        LookAndFeel lf = UIManager.getLookAndFeel(); // remember current LaF
        Vector vid = new Vector(); // contains: ids

        skinClassNames = new Hashtable();
        for (int i=0 ; i<lafi.length ; i++) {
            try {
                UIManager.setLookAndFeel(lafi[i].getClassName());
                String id = UIManager.getLookAndFeel().getID();
                if (vid.indexOf(id)<0) {
                    vid.addElement(id);
                    skinClassNames.put(id,lafi[i].getClassName());
                }
            } catch (Exception ex) {
            }
            try {
                UIManager.setLookAndFeel(lf); // restore original
            } catch (Exception ex) {
                System.err.println("Error during test LookAndFeel's");
            }
        }

        skinIds = new String[vid.size()];
        vid.copyInto(skinIds);
    }

    /**
     * Creates the actions of the preference dialog.
     * The dialog itself is created and shown by {@link #callback}.
     */
    public Preferences() {
        // The action commands "ok", "cancel" and "restoreDefaults" are the strings actionPerformed
        // matches on; all three actions report to this object.
        okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);

        restoreDefaultsAction = new MAction("restoreDefaults", MolPanel.GRESOURCES.getString("restoreDefaults"));
        restoreDefaultsAction.addActionListener(this);
    }


    /**
     * Always returns null and ignores unknown method names. "setMolPanel" must be called before
     * "show", because init and every panel builder read molPanel. "show" returns before the dialog
     * appears: the modal, blocking display runs later from the timer event.
     */
    public Object callback(String method,Object arg) {
        if (method.equals("setMolPanel")) {
            molPanel = (MolPanel)arg;
        } else if (method.equals("show")) {
            init();
            dialog.pack();
            /* setLocationRelativeTo is looked up by reflection */
            try {
                // The method is looked up reflectively; if the lookup or the call fails, the
                // dialog keeps its default position.
                Method m = classForName("javax.swing.JDialog").getMethod(
                        "setLocationRelativeTo",
                        new Class[] {classForName("java.awt.Component")}
                );
                m.invoke(dialog,new Object[] { molPanel });
            } catch (Exception ex) { /* ignored */ }
            timerTask = "show";
            // A single 20 ms firing delivers an event to actionPerformed, which then calls
            // showDialog on the event thread after this call has returned.
            Timer tmr = new Timer(20,this);
            tmr.setRepeats(false);
            tmr.start();
        }
        return null;
    }

    /**
     * Creates the Preferences dialog
     */
    private void init() {
        Component parent;
        // Walks up the parent chain from the panel to its enclosing Window; the dialog is created
        // modal and is owned by that window when it is a Dialog or a Frame.
        for (parent=molPanel ; parent != null && !(parent instanceof Window) ;  parent=parent.getParent() );
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent,true);
        } else if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent,true);
        }
        final ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("Preferences"));

        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        // The tabbed pane takes all spare space; the button row below gets weighty 0, so it keeps
        // its preferred height.
        gbc.weightx = 1;
        gbc.weighty = 1;

        /* there is a tabbed panel at the top */
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.gridy++ ;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        tabbedPane = new JTabbedPane();
        // Each tab builder gives its panel a name ("appearance", "bonds", "sketch", "copy",
        // "licenses"), and Restore Defaults chooses what to reset from the selected tab's name.
        tabbedPane.add(rc.getString("Appearance"),createAppearancePanel());
        tabbedPane.add(rc.getString("Bonds"),createBondsPanel());
        tabbedPane.add(rc.getString("Sketching"),createSketchingPanel());
        tabbedPane.add(rc.getString("Copy"),createCopyPanel());
        tabbedPane.add(rc.getString("Licenses"),createLicensesPanel());

        gbl.setConstraints(tabbedPane,gbc);
        contentPane.add(tabbedPane);

        /* creates the OK, Cancel, Restore Defaults buttons */
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0;
        gbc.gridy++;
        // addOkCancelPanel has already added the button panel to the content pane, so only its
        // constraints are set here.
        gbl.setConstraints(addOkCancelPanel(dialog),gbc);
    }

    /**
     * Creates the OK, Cancel and Restore Defaults buttons at the bottom of the <code>dialog</code>.
     */
    private JPanel addOkCancelPanel(JDialog dialog) {
        // Adds the button panel to the dialog before it is filled and returns it, so the caller
        // can set its layout constraints afterwards.
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        panel.add(new ActionButton(restoreDefaultsAction));
        return panel;
    }

    /** Creates the top level <code>JPanel</code> for the Appearance tab. */
    private JPanel createAppearancePanel() {
        // Lays out up to three columns: the look-and-feel panel (only when skins are enabled)
        // spanning three rows, then the atom font, bond and ball-and-stick panels stacked in the
        // next column, then the save-format panel spanning three rows.
        JPanel panel = new JPanel();
        panel.setName("appearance");

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridheight = 3;
        if (Environment.isSkinEnabled()) {
            gbl.setConstraints(panel.add(createAppearanceGUIPanel()),gbc);
        }

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx++;
        gbc.gridheight = 1 ;

        /* atom font */
        UserSettings settings = molPanel.getUserSettings();
        String fname = fontName(settings.getAtomFont());
        // Converts the stored atom size into a point size, with 0.4 meaning 12 pt; an atom size of
        // 0.5 gives 12*1.25 = 15 pt. showDialog applies the inverse, 0.4*15/12 = 0.5.
        double fsize = 12*(settings.getAtomSize()/0.4);
        atomFontPanel = new FontAttrPanel(RESOURCES.getString("Appearance.AtomSymbols"),5,
                fname,Font.PLAIN,fsize,null,null,null);
        gbl.setConstraints(panel.add(atomFontPanel),gbc);

        gbc.gridy++;
        gbl.setConstraints(panel.add(createAppearanceBondPanel()),gbc);
        gbc.gridy++;
        gbl.setConstraints(panel.add(createAppearanceBallAndStickPanel()),gbc);

        gbc.gridx++;
        gbc.gridy=0;
        gbc.gridheight = 3;

        JPanel mrvSavePanel = SwingUtil.createSubPanel(RESOURCES.getString("Appearance.defaultSaveFormat_Label"));
        mrvSavePanel.setName("saveSettingsIntoMRV");
        {
            GridBagLayout chkGBL = new GridBagLayout();
            mrvSavePanel.setLayout(chkGBL);
            GridBagConstraints chkGBC = SwingUtil.createTopLeftConstraints();
            chkGBC.fill = GridBagConstraints.HORIZONTAL;
            chkGBC.weightx = 1.0;

            // Format ids are collected as one space-separated string, and their order becomes the
            // combo order. StringTokenizer collapses the doubled space after "mrv", so no empty
            // token is produced.
            StringBuffer formats = new StringBuffer();

            // proprietary and Beldetia formats first
            formats.append("mrv ");
            formats.append(" cxsmiles cxsmarts abbrevgroup");
            formats.append(" csmol cssdf csrdf csrxn");
            formats.append(" cml");
            formats.append(" cube");
            formats.append(" inchi");
            formats.append(" name");

            // other widely used and good exchange formats
            formats.append(" mol mol:V3 sdf rdf rxn rxn:V3");
            formats.append(" peptide:1 peptide:3");

            // legacy formats
            formats.append(" pdb smiles smarts");
            formats.append(" mol2 sybyl xyz");

            StringTokenizer st = new StringTokenizer(formats.toString());
            mff = new MolFileFilter[st.countTokens()];
            String[] formatIds = new String[mff.length];
            String dffmt = molPanel.getUserSettings().getDefaultSaveFormat();
            int selectedIndex = 0;
            // Builds one filter per token and shows its description in the combo. If the stored
            // format matches no entry, selectedIndex stays 0 and the first entry ("mrv") is
            // selected; if several entries match, the last one wins.
            for (int i=0;i<mff.length;i++) {
                mff[i] = new MolFileFilter(st.nextToken());
                formatIds[i] = mff[i].getDescription();
                if(dffmt.equals(mff[i].getFormat())) {
                    selectedIndex = i;
                }
            }

            /* Creates the default save format panel */
            chkGBC.gridy++;
            JPanel formatSubPanel = new JPanel();
            formatSubPanel.setLayout( new GridLayout(2,1) );
            JLabel defaultSaveFormatLabel = new JLabel(RESOURCES.getString("Appearance.defaultSaveFormat_Label")+":");
            formatSubPanel.add(defaultSaveFormatLabel);
            // The combo lists descriptions only; OK maps the selected index back to
            // mff[index].getFormat().
            formatSubPanel.add(defaultSaveFormatCombo = new JComboBox(formatIds));
            defaultSaveFormatCombo.setSelectedIndex(selectedIndex);
            mrvSavePanel.add(formatSubPanel);
            chkGBC.fill = GridBagConstraints.NONE;
            chkGBL.setConstraints(formatSubPanel,chkGBC);

        }
        gbl.setConstraints(panel.add(mrvSavePanel),gbc);

        return panel;
    }

    /** Creates the bond attribute panel of the Appearance tab. */
    private JPanel createAppearanceBondPanel() {
        // Copies the stored bond spacing and wire thickness into the cached doubles, which
        // focusLost later updates and showDialog applies. Labels sit in a column with weight 0 and
        // the fields in a column with weight 1.
        UserSettings settings = molPanel.getUserSettings();
        final ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("Appearance.Bonds"));

        bondSpacingVal = settings.getBondSpacing();
        wireThicknessVal = settings.getWireThickness();

        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        /* bond spacing */
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Appearance.bondSpacing")+":")),gbc);
        panel.add(bondSpacingTF = new JTextField(5));
        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
        // Registering this object as focus listener routes every edit of the field through
        // focusLost for validation.
        bondSpacingTF.addFocusListener(this);

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx++;
        gbl.setConstraints(bondSpacingTF,gbc);

        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy++;

        /* wire thickness */
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Appearance.wireThickness")+":")),gbc);
        panel.add(wireThicknessTF = new JTextField(5));
        wireThicknessTF.setText(String.valueOf(wireThicknessVal));
        wireThicknessTF.addFocusListener(this);

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx++;
        gbl.setConstraints(wireThicknessTF,gbc);

        return panel;
    }

    /** Creates the ball and stick panel of the Appearance tab. */
    private JPanel createAppearanceBallAndStickPanel() {
        // Works like the bond panel: stick thickness and ball radius are copied into cached
        // doubles and shown in fields that focusLost validates. Only the radius row gets weight,
        // so it takes the panel's spare space.
        UserSettings settings = molPanel.getUserSettings();
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("Appearance.BallAndStick"));

        threedimStickwVal = settings.getStickThickness();
        threedimRadiusVal = settings.getBallRadius();

        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        /* width of sticks */
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Appearance.stickDiameter")+":")),gbc);
        panel.add(threedimStickwTF = new JTextField(5));
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(this);

        gbc.gridx++;
        gbl.setConstraints(threedimStickwTF,gbc);

        gbc.gridx = 0;
        gbc.gridy++;

        /* radius of balls */
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Appearance.ballRadius")+":")),gbc);
        panel.add(threedimRadiusTF = new JTextField(5));

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx++;
        gbl.setConstraints(threedimRadiusTF,gbc);

        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(this);

        return panel;
    }

    /**
     * Built only when skins are enabled, so skinIds is filled here. Choosing a combo entry sends
     * an "appearanceSkin" action that previews the look and feel on the dialog. The current look
     * and feel's id is preselected.
     */
    private JPanel createAppearanceGUIPanel() {
        final ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("Appearance.UserInterface"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        LookAndFeel laf = UIManager.getLookAndFeel();

        /* Lookandfeel */
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Appearance.LookAndFeel")+":")),gbc);
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx++;
        panel.add(appearanceSkinCombo=new JComboBox(skinIds));
        gbl.setConstraints(appearanceSkinCombo,gbc);
        appearanceSkinCombo.setActionCommand("appearanceSkin");
        appearanceSkinCombo.addActionListener(this);
        appearanceSkinCombo.setSelectedItem(laf.getID());

        return panel;
    }


    /** Creates the top level <code>JPanel</code> for the Bonds tab. */
    private JPanel createBondsPanel() {
        // Places the down wedge panel and the any-bond panel side by side; the panel name "bonds"
        // lets Restore Defaults recognize the tab.
        JPanel panel = new JPanel();
        panel.setName("bonds");
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        gbc.weightx = 1;
        gbc.weighty = 1;

        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(panel.add(createBondsDownWedgePanel()),gbc);
        gbc.gridx++;
        gbl.setConstraints(panel.add(createBondsAnyBondPanel()),gbc);

        return panel;
    }

    /** Creates the down wedge style attribute panel of the Bond tab. */
    private JPanel createBondsDownWedgePanel() {
        // The description is wrapped at 33 characters. A button starts selected only when the
        // stored setting is exactly "mdl" or "daylight"; for any other value both start
        // unselected. The ButtonGroup allows at most one selection.
        UserSettings settings = molPanel.getUserSettings();
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString("downWedgeTitle"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        String dsc = RESOURCES.getString("downWedgeDesc");
        addDescription(dsc,panel,gbc,33); /* wrap line on 33 characters */

        String s = settings.getDownWedge();
        panel.add(bondsDownWedgeMDLRB = new JRadioButton(RESOURCES.getString("downWedgeMDL"),
                s.equals("mdl")));
        gbc.insets.top = 5;
        gbc.insets.right = 10;
        gbl.setConstraints(bondsDownWedgeMDLRB,gbc);

        panel.add(bondsDownWedgeDaylightRB = new JRadioButton(RESOURCES.getString("downWedgeDaylight"),
                s.equals("daylight")));
        gbc.gridy++;
        gbc.insets.top = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbl.setConstraints(bondsDownWedgeDaylightRB,gbc);

        ButtonGroup group = new ButtonGroup();
        group.add(bondsDownWedgeMDLRB);
        group.add(bondsDownWedgeDaylightRB);

        return panel;
    }

    /**
     * Creates the any bond style attribute panel of the Bond tab.
     */
    private JPanel createBondsAnyBondPanel() {
        // The description spans both columns. The "in sketcher" and "in viewer" subpanels then sit
        // side by side, and each fills a new button array from its own stored setting.
        final ResourceBundle rc = RESOURCES;
        UserSettings settings = molPanel.getUserSettings();
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString("anyBondTitle"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        gbc.gridwidth = 2;

        String dsc = rc.getString("anyBondDesc");
        addDescription(dsc,panel,gbc,40); /* wrap line on 40 characters */

        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets.top = 5;

        gbl.setConstraints(panel.add(
                createBondsAnyBondSubPanel(rc.getString("InSketcher"),
                        bondsSketchAnyBondRB = new JRadioButton[DispOptConsts.ANYBOND_STYLES.length],
                        settings.getSketchAnyBond())),gbc);
        gbc.gridx++;
        gbl.setConstraints(panel.add(
                createBondsAnyBondSubPanel(rc.getString("InViewer"),
                        bondsViewAnyBondRB = new JRadioButton[DispOptConsts.ANYBOND_STYLES.length],
                        settings.getViewAnyBond())),gbc);

        return panel;
    }

    /**
     * Creates the representation style attribute subpanel of the AnyBond panel.
     * @param title the caption of the sub-panel, e.g. "in Sketcher"
     * @param choices the array that receives the radio buttons created on the subpanel
     * @param val the constant identifying the currently selected item
     */
    private JPanel createBondsAnyBondSubPanel(String title, JRadioButton[] choices, String val) {
        // Label i belongs to DispOptConsts.ANYBOND_STYLES[i] (auto, dashed, solid). The button
        // whose style equals val starts selected, and each button is stored into choices at the
        // same index, which is how the caller's array gets filled.
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(title);

        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        String[] labels = new String[DispOptConsts.ANYBOND_STYLES.length];
        labels[0] = rc.getString("anyBondAuto");
        labels[1] = rc.getString("anyBondDashed");
        labels[2] = rc.getString("anyBondSolid");

        ButtonGroup group = new ButtonGroup();
        for (int i=0 ; i<choices.length ; i++) {
            gbl.setConstraints(panel.add(
                    choices[i] = new JRadioButton(labels[i],val.equals(DispOptConsts.ANYBOND_STYLES[i]))),
                    gbc);
            group.add(choices[i]);
            gbc.gridy++;
        }

        return panel;
    }

    /**
     * Places the error highlighting panel and the dragged-along bond panel side by side under the
     * name "sketch".
     */
    private JPanel createSketchingPanel() {
        JPanel panel = new JPanel();
        panel.setName("sketch");
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        gbl.setConstraints(panel.add(createSketchingErrorPanel()),gbc);
        gbc.weightx = 1;
        gbc.weighty = 1;

        gbc.gridx++;
        gbl.setConstraints(panel.add(createSketchingBondDraggedAlongPanel()),gbc);

        return panel;
    }

    /**
     * Both check boxes start from the stored visibility of valence and reaction errors; the second
     * row takes the spare space.
     */
    private JPanel createSketchingErrorPanel() {
        ResourceBundle rc = RESOURCES;
        UserSettings settings = molPanel.getUserSettings();
        JPanel panel = SwingUtil.createSubPanel(rc.getString("ErrorHighlighting"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        panel.add(sketchValenceErrCB = new JCheckBox(rc.getString("ValenceErrors"),
                                        settings.isValenceErrorVisible()));
        gbl.setConstraints(sketchValenceErrCB,gbc);
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        panel.add(sketchReactionErrCB = new JCheckBox(rc.getString("ReactionErrors"),
                                            settings.isReactionErrorVisible()));
        gbl.setConstraints(sketchReactionErrCB,gbc);
        return panel;
    }

    /**
     * The check box sends "sketchBondDraggedAlong" actions to actionPerformed. Its initial state
     * is taken from the user settings through setSketchBondDraggedAlong, so the mirrored field
     * starts in step with it.
     */
    private JPanel createSketchingBondDraggedAlongPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("ShowObject"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        panel.add(
                sketchBondDraggedAlongCB = new JCheckBox(rc.getString("BondInHand")));
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(sketchBondDraggedAlongCB,gbc);

        sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong");
        sketchBondDraggedAlongCB.addActionListener(this);
        setSketchBondDraggedAlong(molPanel.getUserSettings().isBondDraggedAlong());
        return panel;
    }


    /**
     * Holds a single button that loads the license handler module by name each time it is pressed
     * and asks it to "show" itself for the same MolPanel.
     */
    private JPanel createLicensesPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = new JPanel();
        panel.setName("licenses");
        GridBagLayout gbl = new GridBagLayout();

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0 ;
        gbc.gridy = 0 ;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 1 ;
        gbc.anchor = GridBagConstraints.CENTER ;
        gbc.fill = GridBagConstraints.BOTH ;
        gbc.insets = new Insets(10,10,10,10) ;
        gbl.setConstraints(panel,gbc);
        panel.setLayout(gbl) ;

        JButton b = new JButton(rc.getString("LicenseHandler"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CallbackIface m = (CallbackIface)MarvinModule.load("common.swing.LicenseHandlerDialog",molPanel);
                m.callback("show",molPanel);
            }
        });
        panel.add(b);

        return panel;
    }

    /**
     * Creates the Copy tab.
     */
    private JPanel createCopyPanel() {
        ResourceBundle rc = RESOURCES;
        // The stored copy options are matched by substring: "text,emf" starts with the text and
        // EMF boxes checked and the bitmap box unchecked.
        String copyOpts = molPanel.getUserSettings().getCopyOpts();

        JPanel panel = SwingUtil.createSubPanel(rc.getString("CopyHeader"));
        panel.setName("copy");
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.right = 10;

        /* -------------------------------- "Copy as" panel -------------------------------- */

        copyAsStructureCB  = new JCheckBox(rc.getString("CopyAsStructure"),true);
        copyAsStructureCB.setActionCommand("copyAsStructure");
        copyAsStructureCB.setEnabled(false);
        panel.add(copyAsStructureCB);
        gbl.setConstraints(copyAsStructureCB,gbc);

        gbc.gridy++;
        gbc.weighty = 0;
        copyAsTextCB = new JCheckBox(rc.getString("CopyAsText"),copyOpts.indexOf("text")!=-1);
        copyAsTextCB.setActionCommand("copyAsText");
        panel.add(copyAsTextCB);
        gbl.setConstraints(copyAsTextCB,gbc);

        gbc.gridy++;
        copyAsImageBitmapCB = new JCheckBox(rc.getString("CopyAsImageBitmap"),copyOpts.indexOf("bitmap")!=-1);
        // The bitmap and EMF boxes are enabled only when UserSettings reports that format as
        // supported; a disabled box keeps its stored checked state.
        copyAsImageBitmapCB.setEnabled(UserSettings.isSupportedCopyOpt("bitmap"));
        copyAsImageBitmapCB.setActionCommand("copyAsImageBitmap");
        panel.add(copyAsImageBitmapCB);
        gbl.setConstraints(copyAsImageBitmapCB,gbc);

        gbc.gridy++;
        copyAsImageEmfCB = new JCheckBox(rc.getString("CopyAsImageEmf"),copyOpts.indexOf("emf")!=-1);
        copyAsImageEmfCB.setEnabled(UserSettings.isSupportedCopyOpt("emf"));
        copyAsImageEmfCB.setActionCommand("copyAsImageEmf");
        panel.add(copyAsImageEmfCB);
        gbl.setConstraints(copyAsImageEmfCB,gbc);

        /* help panel in the right half */
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.weighty = 2;
        gbc.insets.right = 1;
        gbc.fill = GridBagConstraints.BOTH;
        JPanel subpanel = createCopyHelpPanel();
        panel.add(subpanel);
        gbl.setConstraints(subpanel,gbc);

        return panel;
    }

    /**
     * Creates an informative panel that shows what happens when different check
     * boxes are selected in the Copy tab.
     */
    private JPanel createCopyHelpPanel() {
        // The help text is wrapped at 40 characters into a read-only text area through
        // addDescription.
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        gbc.weighty = 2;

        String dsc = RESOURCES.getString("CopyHelp");
        addDescription(dsc,panel,gbc,40); /* wrap line on 40 characters */

        return panel;
    }


    /**
     * Sorts events by source: the timer opens the dialog, MAction sources are the three dialog
     * buttons, and every other source is a combo box or check box identified by its action
     * command.
     */
    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();
        if (t instanceof Timer) {
            if (timerTask.equals("show"))
                showDialog(); /* the delayed update of user settings is triggered here */

        } else if (t instanceof MAction) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("ok")) {
                // OK is ignored while the last focusLost rejected a value, so the dialog stays
                // open for correction.
                if (!badvalue) {
                    if ( mff != null) {
                        int x = defaultSaveFormatCombo.getSelectedIndex();
                        // The default save format is written to the user settings here, while all
                        // other choices are applied by showDialog after the dialog closes.
                        String newformat = mff[x].getFormat();
                        if (
                                !newformat.equals(
                                        molPanel.getUserSettings().getDefaultSaveFormat()
                                )
                        ) {
                            molPanel.getUserSettings().setDefaultSaveFormat(newformat);
                        }
                    }
                    dialog.setVisible(false);
                    // showDialog reads canceled only after the modal setVisible(true) call
                    // returns, and this handler finishes first.
                    canceled = false;
                }
            } else if (cmd.equals("cancel")) {
                // Cancel only hides the dialog; canceled stays true, so showDialog applies
                // nothing.
                dialog.setVisible(false);
            } else if (cmd.equals("restoreDefaults")) {
                Component tab = tabbedPane.getSelectedComponent();
                // Only the controls of the visible tab are reset; with no selected tab the name is
                // empty and nothing matches.
                String s = tab != null ? tab.getName(): "";

                if (s.equals("bonds")) { // Bonds tab is visible
                    bondsDownWedgeMDLRB.setSelected(true);
                    bondsDownWedgeDaylightRB.setSelected(false);
                    bondsSketchAnyBondRB[0].setSelected(true); // Auto
                    bondsViewAnyBondRB[0].setSelected(true); // Auto
                } else if (s.equals("appearance")) {
                    if (Environment.isSkinEnabled()) {
                        appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL.getID());
                        setLookAndFeelForDialog();

                    }
                    // The combo is set back to the format currently stored in the user settings,
                    // not to a fixed default.
                    String deffmt = molPanel.getUserSettings().getDefaultSaveFormat();
                    for (int i=0;i<mff.length;i++) {
                        if (mff[i].getFormat().equals(deffmt)) {
                            defaultSaveFormatCombo.setSelectedIndex(i);
                            break;
                        }
                    }

                    String fname = fontName(MolPainterCommon.DEFAULT_BASE_FONT);

                    atomFontPanel.setSelectedFontFamily(fname);
                    // 12 pt corresponds to atom size 0.4 once showDialog converts it.
                    atomFontPanel.setSelectedSize(12.0);

                    // Both the cached doubles and the fields are reset, because showDialog applies
                    // the doubles and focusLost would otherwise restore the old values.
                    bondSpacingVal = 0.18;
                    bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    wireThicknessVal = 0.064;
                    wireThicknessTF.setText(String.valueOf(wireThicknessVal));
                    threedimStickwVal = 0.1;
                    threedimStickwTF.setText(String.valueOf(threedimStickwVal));
                    threedimRadiusVal = 0.5;
                    threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
                } else if (s.equals("sketch")) { // sketch tab
                    sketchValenceErrCB.setSelected(true);
                    sketchReactionErrCB.setSelected(true);
                    sketchBondDraggedAlongCB.setSelected(true);

                } else if (s.equals("copy")) {  // Copy tab
                    // A null default is treated as empty, which leaves all three optional copy
                    // boxes unchecked.
                    String copyOpts = UserSettings.getDefaultCopyOpts();
                    if (copyOpts==null) {
                        copyOpts = "";
                    }
                    copyAsTextCB.setSelected(copyOpts.indexOf("text")!=-1);
                    copyAsImageBitmapCB.setSelected(copyOpts.indexOf("bitmap")!=-1);
                    copyAsImageEmfCB.setSelected(copyOpts.indexOf("emf")!=-1);
                }
            }
        } else { // check boxes, radio buttons etc
            String cmd = ev.getActionCommand();
            if (cmd.equals("appearanceSkin")) {
                if (Environment.isSkinEnabled()) {
                    // Previews the newly chosen look and feel on the dialog; showDialog restores
                    // the global look and feel when the dialog closes.
                    setLookAndFeelForDialog();
                }
            } else if (cmd.equals("sketchBondDraggedAlong")) {
                boolean s = ((JCheckBox)t).isSelected();
                setSketchBondDraggedAlong(s);
            } else if (cmd.equals("copyHelp")) {
                molPanel.showPage("doc/user/datatransfer.html");
            }
            badvalue = false;
        }
    }

    /**
     * Shows the dialog and applies the settings made by the user if canceled=false.
     */
    private void showDialog() {
        // Blocks in setVisible(true) until OK or Cancel hides the modal dialog, then applies the
        // choices only if OK cleared canceled.
        canceled = true;
        String prevSkin=null, skin=null;
        if (Environment.isSkinEnabled()) {
            // The id of the look and feel active before the dialog opens is saved, because
            // previews in the dialog change the global UIManager setting.
            prevSkin = UIManager.getLookAndFeel().getID();
        }
        dialog.setVisible(true);

        /* restoring LookAndFeel */
        if (Environment.isSkinEnabled()) {
            skin = (String)appearanceSkinCombo.getSelectedItem(); // save selected
            try {
                // Reinstalls the saved look and feel by the class name stored for its id, so the
                // rest of the application is back to it before any choice is applied; failure ends
                // the process.
                String cl = (String)skinClassNames.get(prevSkin);
                UIManager.setLookAndFeel(cl);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(1);
            }
        }

        if (!canceled) { // OK was clicked
            if (Environment.isSkinEnabled()) {
                String skincl = (String)skinClassNames.get(skin);
                // The chosen skin reaches the panel only through setSkin, after the global look
                // and feel has been restored.
                molPanel.setSkin(skincl);
            }

            //////////////// Bonds tab ////////////////
            molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : "daylight");
            // Each loop stops at the first selected button and applies its style; if no button is
            // selected, that setting is left unchanged.
            for (int i=0 ; i<bondsSketchAnyBondRB.length ; i++) {
                if (bondsSketchAnyBondRB[i].isSelected()) {
                    molPanel.setSketchAnyBond(DispOptConsts.ANYBOND_STYLES[i]);
                    break;
                }
            }
            for (int i=0 ; i<bondsViewAnyBondRB.length ; i++) {
                if (bondsViewAnyBondRB[i].isSelected()) {
                    molPanel.setViewAnyBond(DispOptConsts.ANYBOND_STYLES[i]);
                    break;
                }
            }

            molPanel.setAnyBond(molPanel.getDefaultAnyBond());

            //////////////// Appearance tab ////////////////
            molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(), Font.PLAIN, 12));
            molPanel.setAtomsize(0.4 * atomFontPanel.getSelectedSize() / 12.0);

            molPanel.setBondSpacing(bondSpacingVal);
            molPanel.setWireThickness(wireThicknessVal);
            molPanel.setStickThickness(threedimStickwVal);
            molPanel.setBallRadius(threedimRadiusVal);

            //////////////// Sketching tab ////////////////
            molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
            molPanel.setReactionErrorVisible(sketchReactionErrCB.isSelected());
            molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());

            //////////////// Copy tab ////////////////
            UserSettings settings = molPanel.getUserSettings();
            // Joins the checked options with commas in the fixed order text, bitmap, emf; text
            // plus EMF gives "text,emf", and nothing checked gives "".
            String copyOpts = "";
            if (copyAsTextCB.isSelected()) {
                copyOpts = copyOpts.equals("") ? "text" : copyOpts + "," + "text";
            }
            if (copyAsImageBitmapCB.isSelected()) {
                copyOpts = copyOpts.equals("") ? "bitmap": copyOpts + "," + "bitmap";
            }
            if (copyAsImageEmfCB.isSelected()) {
                copyOpts = copyOpts.equals("") ? "emf"  : copyOpts + "," + "emf";
            }
            settings.setCopyOpts(copyOpts);
        }
    }

    /**
     * Updates the check box and its mirrored field together so they stay equal.
     */
    private void setSketchBondDraggedAlong(boolean v) {
        sketchBondDraggedAlongCB.setSelected(v);
        sketchBondDraggedAlongVal = v;
    }

    /**
     * Sets the look and feel of the Preferences Dialog.
     */
    private void setLookAndFeelForDialog() {
        // Installs the selected look and feel globally, refreshes the dialog's component tree
        // except on runtimes whose version starts with "1.5", and repacks the dialog for the new
        // component sizes. Errors are printed and the dialog keeps its current appearance.
        String s = (String)appearanceSkinCombo.getSelectedItem();
        try {
            UIManager.setLookAndFeel((String)skinClassNames.get(s));
            if (!jver.startsWith("1.5")) {
                SwingUtilities.updateComponentTreeUI(dialog);
            }
            dialog.pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
     }

    /*--- FocusListener ---*/

    public void focusGained(FocusEvent ev) {
    }

    /**
     * Handles focus event. If the source is one of the numeric <code>JTextField</code>s,
     * stores its value if it is a positive number, otherwise restores the previous value
     * and shows an error message.
     */
    public void focusLost(FocusEvent ev) {
        // Text that does not parse leaves x at -1 and is handled like any value that is not
        // positive. "abc" or "0" restores the field from its cached double, sets badvalue and
        // shows an error. "1e-1" is accepted, cached as 0.1 and shown again as "0.1".
        Object src = ev.getSource();
        badvalue = false;
        if (src instanceof JTextField) {
            JTextField t = (JTextField)src;
            double x = -1;
            try {
                x = Double.valueOf(t.getText()).doubleValue();
            } catch (NumberFormatException ex) {}

            // Only the four numeric fields are validated; focus loss on any other text field just
            // clears badvalue.
            if (t == bondSpacingTF || t == wireThicknessTF || t == threedimStickwTF || t == threedimRadiusTF) {
                if (x>0) {
                    if (t == bondSpacingTF) {
                        bondSpacingVal = x;
                        bondSpacingTF.setText(String.valueOf(x));
                    } else if (t == wireThicknessTF) {
                        wireThicknessVal = x;
                        wireThicknessTF.setText(String.valueOf(x));
                    } else if (t == threedimStickwTF) {
                        threedimStickwVal = x;
                        threedimStickwTF.setText(String.valueOf(x));
                    } else if (t == threedimRadiusTF) {
                        threedimRadiusVal = x;
                        threedimRadiusTF.setText(String.valueOf(x));
                    }
                } else { // wrong value , not double or not greater than 0
                    if (t == bondSpacingTF) {
                        x = bondSpacingVal;
                        bondSpacingTF.setText(String.valueOf(x));
                    } else if (t == wireThicknessTF) {
                        x = wireThicknessVal;
                        wireThicknessTF.setText(String.valueOf(x));
                    } else if (t == threedimStickwTF) {
                        x = threedimStickwVal;
                        threedimStickwTF.setText(String.valueOf(x));
                    } else if (t == threedimRadiusTF) {
                        x = threedimRadiusVal;
                        threedimRadiusTF.setText(String.valueOf(x));
                    }
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,"Positive number expected.",
                            "Invalid value",JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Adds a multiline description to a <code>JPanel</code>, which must use
     * <code>GridBagLayout</code>.
     * @param dsc the description. It is wrapped into multiple lines so that each line
     *   contains at most <code>maxcols</code> characters (but it may be more, if there
     *   is no whiteline in the dsc)
     * @param p the destination panel
     * @param gbc the <code>GridBagConstraints</code> for adding the description to the
     *  panel. The <code>gridy</code> component is incremented after adding the
     *  description.
     * @param maxcols the maximum number of characters in a line when wrapping
     */
    private void addDescription(String dsc, JPanel p, GridBagConstraints gbc, int maxcols) {
        // Adds a read-only text area in the panel's small font with the panel's background, and
        // advances gbc.gridy so the next component goes below it.
        GridBagLayout gbl = (GridBagLayout)p.getLayout();
        JTextArea txt = new JTextArea(wrapString(dsc,maxcols));
        txt.setEditable(false);
        txt.setFont(molPanel.getSmallFont());
        txt.setBackground(p.getBackground());
        gbl.setConstraints(p.add(txt),gbc);
        gbc.gridy++;
    }

    /**
     * Splits on spaces only and starts a new line when the next word would pass max columns. With
     * max 10, "aaaa bbbb cccc" becomes "aaaa bbbb\ncccc". A word that ends in a newline is not
     * counted for that character and resets the column. A word longer than max is never broken,
     * and as the first word it is preceded by a newline.
     */
    private static String wrapString(String s, int max) {
        StringTokenizer st = new StringTokenizer(s," ");
        StringBuffer sb = new StringBuffer();
        int col = 0;
        while (st.hasMoreTokens()) {
            s = st.nextToken();
            boolean eol = false;
            int l = s.length();
            if (s.endsWith("\n")) {
                l--;
                eol = true;
            }
            if (col+l > max) {
                sb.append('\n');
                col = 0;
            } else if (col > 0) {
                sb.append(' ');
                col++;
            }
            sb.append(s);
            col += l;
            if (eol) {
                col = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Delegates to GraphicsUtil to get the family name of the font, which the font panel uses for
     * its selection.
     */
    private static String fontName(Font f) {
        return GraphicsUtil.getFontFamily(f);
    }

    /**
     * Rethrows ClassNotFoundException as the unchecked NoClassDefFoundError, so callers need no
     * checked exception handling.
     */
    static Class classForName(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
