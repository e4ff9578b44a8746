/*
 * Shows a two-tab options window, one tab for maximum-common-substructure (MCS) matching and one
 * for clustering, and keeps every chosen value in a private field that callers read back through
 * the getters. The constructor builds all widgets once, seeding each widget from the field values
 * at that moment. After that, every edit writes straight into its field: the spinners do this
 * through their own change listeners, and the radio buttons and check boxes do it through
 * actionPerformed, which dispatches on the action command. There is no separate commit step, so
 * the getters reflect each edit as soon as it happens.
 */
package beldetia.clustering.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JKlustorOptionsDialog extends JKlustorDialog implements ActionListener {

    /**
     * Holds the two tabs that createTabbedPane adds, MCS first and clustering second; initGUI
     * wraps it with 7-pixel side margins.
     */
    JTabbedPane tabbedPane = new JTabbedPane();
    
    // MCS options
    JPanel mcsPanel;
    private static final String ATOM_TYPE = "Atom type";
    private static final String BOND_TYPE = "Bond type";
    private static final String CHARGE = "Charge";
    private static final String HYBRIDIZATION = "Hybridization";
    private static final String ISOTOPES = "Isotopes";
    private static final String KEEP_RINGS = "Keep rings";
    /**
     * Starts from JKlustorImport.mode; actionPerformed stores 1, 2 or 3 for the radio commands
     * "Exact", "Fast" and "Turbo".
     */
    private int mode = JKlustorImport.mode;
    /**
     * Must lie in 1..40 when the MCS panel is built, because the SpinnerNumberModel constructor
     * throws IllegalArgumentException for a value outside its bounds.
     */
    private int minimalMCSSize = 6;
    private boolean atomType = true;
    private boolean bondType = true;
    private boolean charge = true;
    private boolean hybridization = false;
    private boolean isotopes = false;
    private boolean keepRings = true;

    // clustering options
    private int requiredClusterCount = 1;
    /**
     * Like requiredClusterCount (1..50), this must lie within its spinner's bounds (1..300) when
     * the clustering panel is built.
     */
    private int maximumLevelCount = 10;
    /**
     * Spinner range is 0..1, so the default of 1 is already the maximum and only the down arrow
     * changes it.
     */
    private float minimalSimilarity = 1f;

    /**
     * Widgets are created here from the current fields, so initMCS or initClustering called
     * afterwards change what the getters return but not what the controls show.
     */
    public JKlustorOptionsDialog(JPanel owner) {
                                
        super(owner);
        setTitle("Options");
        initGUI();

    }
        
    /**
     * Copies the arguments into the fields only; keepRings is not a parameter and keeps its value.
     */
    public void initMCS(
            int mode, int minimalMCSSize,
            boolean atomType, boolean bondType, 
            boolean charge, boolean hybridization,
            boolean isotopes) {
                
        this.mode = mode;
        this.minimalMCSSize = minimalMCSSize;
        this.atomType = atomType;
        this.bondType = bondType;
        this.charge = charge;
        this.hybridization = hybridization;
        this.isotopes = isotopes;
        
    }

    /**
     * rcc, maxlc and mins go to requiredClusterCount, maximumLevelCount and minimalSimilarity;
     * each must fit its spinner's range if the panel is built afterwards.
     */
    public void initClustering(int rcc, int maxlc, float mins) {
        
        requiredClusterCount = rcc;
        maximumLevelCount = maxlc;
        minimalSimilarity = mins;
        
    }
    
    public int getMode() {
        return mode;
    }

    public int getMinimalMCSSize() {
        return minimalMCSSize;
    }

    public boolean getAtomTypeMatch() {
        return atomType;
    }

    public boolean getBondTypeMatch() {
        return bondType;
    }

    public boolean getChargeMatch() {
        return charge;
    }

    public boolean getHybridizationMatch() {
        return hybridization;
    }

    public boolean getIsotopeMatch() {
        return isotopes;
    }

    public boolean isKeepRings() {
        return keepRings;
    }

    public int getRequiredClusterCount() {
        return requiredClusterCount;
    }

    public int getMaximumLevelCount() {
        return maximumLevelCount;
    }

    public float getMinimalSimilarity() {
        return minimalSimilarity;
    }
    
    /**
     * Stacks the tabs and the button row vertically with 7, 17 and 11 pixel gaps; pack comes last
     * so the window size includes every component added before it.
     */
    private void initGUI() {

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        createTabbedPane();

        JPanel tabbedPanel = new JPanel();
        tabbedPanel.setLayout(new BoxLayout(tabbedPanel, BoxLayout.X_AXIS));
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        tabbedPanel.add(tabbedPane);
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));

        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
        getContentPane().add(tabbedPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 17)));
        getContentPane().add(createButtonPane());
        getContentPane().add(Box.createRigidArea(new Dimension(0, 11)));
        pack();
        
    }

    /**
     * Only the Ok button is placed in the returned row, and it just hides the dialog, leaving the
     * values already written by the listeners in place.
     */
    protected JPanel createButtonPane() {

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                setVisible(false);

            }
        });

        JButton setButton = new JButton("Ok");
        setButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                setVisible(false);

            }
        });
        setButton.setActionCommand("Ok");

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            }
        });
        // Makes Enter in the dialog trigger Ok.
        getRootPane().setDefaultButton(setButton);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        // Glue takes the spare width, pushing the button to the right edge ahead of an 11-pixel
        // margin.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(setButton);
        buttonPane.add(Box.createRigidArea(new Dimension(11, 0)));

        return buttonPane;

    }

    protected void createTabbedPane() {

        // MCS options panel
        JComponent vPanel = createMCSPanel();
        tabbedPane.addTab("MCS Options", vPanel);

        // Clustering options panel
        JComponent lPanel = createClusteringPanel();
        tabbedPane.addTab("Clustering Options", lPanel);

    }

    /**
     * Builds a left column (size spinner above the mode box) and a right column of matching check
     * boxes, separated by 12 and 11 pixel struts.
     */
    protected JComponent createMCSPanel() {

        JComponent vPanel = new JPanel(false);
        vPanel.setLayout(new BoxLayout(vPanel, BoxLayout.Y_AXIS));

        // Minimal common substructure
        JLabel label1 = new JLabel("Minimal MCS Size: ");
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(minimalMCSSize, 1, 40, 1));
        spinner.setPreferredSize(new Dimension(40, 20));
        spinner.setMaximumSize(new Dimension(40, 20));

        // Fires on every value change, including typed entries the model accepts, so
        // minimalMCSSize always matches the spinner.
        spinner.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                JSpinner spinner = (JSpinner) e.getSource();
                minimalMCSSize = ((Number) spinner.getValue()).intValue();

            }

        });

        // MCS mode options
        JRadioButton radio1 = new JRadioButton("Normal");
        // actionPerformed keys on the command, not the label, so the "Normal" button stores mode 1
        // through "Exact".
        radio1.setActionCommand("Exact");
        JRadioButton radio2 = new JRadioButton("Fast");
        radio2.setActionCommand("Fast");
        JRadioButton radio3 = new JRadioButton("Very Fast");
        radio3.setActionCommand("Turbo");

        // setSelected runs before any listener is attached, so this initial choice never reaches
        // actionPerformed; a mode outside 1..3 leaves all three buttons unselected.
        switch (mode) {              // this is for initialization only
            case 1:
                radio1.setSelected(true);
                break;
            case 2:
                radio2.setSelected(true);
                break;
            case 3:
                radio3.setSelected(true);
                break;
        }

        //Group the radio buttons.
        radio1.addActionListener(this);
        radio2.addActionListener(this);
        radio3.addActionListener(this);
        // The group keeps at most one mode button selected, so mode always follows the last button
        // the user clicked.
        ButtonGroup rbg = new ButtonGroup();
        rbg.add(radio1);
        rbg.add(radio2);
        rbg.add(radio3);
        JPanel rbPanel = new JPanel();
        rbPanel.setLayout(new BoxLayout(rbPanel, BoxLayout.Y_AXIS));
        rbPanel.add(radio1);
        rbPanel.add(radio2);
        rbPanel.add(radio3);
        JPanel rbxPanel = new JPanel();
        rbxPanel.setBorder(BorderFactory.createTitledBorder("MCS Mode"));
        rbxPanel.setLayout(new BoxLayout(rbxPanel, BoxLayout.X_AXIS));
        rbxPanel.add(rbPanel);
        rbxPanel.add(Box.createHorizontalGlue());

        // settings section
        JPanel sPanel = new JPanel();
        sPanel.setLayout(new BoxLayout(sPanel, BoxLayout.X_AXIS));
        sPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        sPanel.add(label1);
        sPanel.add(spinner);
        sPanel.add(Box.createHorizontalGlue());

        vPanel.add(Box.createVerticalStrut(12));
        vPanel.add(sPanel);
        vPanel.add(Box.createVerticalStrut(11));
        vPanel.add(rbxPanel);

        // recognized atom and bond properties
        vPanel.add(Box.createVerticalStrut(11));
        // Each box starts from its field, and its action command equals its label constant, which
        // lets actionPerformed tell the five boxes apart.
        JCheckBox ch1 = new JCheckBox(ATOM_TYPE, atomType);
        ch1.setActionCommand(ATOM_TYPE);
        ch1.addActionListener(this);
        JCheckBox ch2 = new JCheckBox(BOND_TYPE, bondType);
        ch2.setActionCommand(BOND_TYPE);
        ch2.addActionListener(this);
        JCheckBox ch3 = new JCheckBox(CHARGE, charge);
        ch3.setActionCommand(CHARGE);
        ch3.addActionListener(this);

        JCheckBox ch4 = new JCheckBox(HYBRIDIZATION, hybridization);
        ch4.setActionCommand(HYBRIDIZATION);
        ch4.addActionListener(this);
        JCheckBox ch5 = new JCheckBox(ISOTOPES, isotopes);
        ch5.setActionCommand(ISOTOPES);
        ch5.addActionListener(this);
        JPanel cPanel = new JPanel();
        cPanel.setLayout(new BoxLayout(cPanel, BoxLayout.Y_AXIS));
        // The outer empty border adds 12 pixels above and 11 below the titled frame.
        cPanel.setBorder(BorderFactory.createCompoundBorder( // border top, left, bottom, right 
                BorderFactory.createEmptyBorder(12, 0, 11, 0),
                BorderFactory.createTitledBorder("Matching Parameters")));
        cPanel.add(ch1);
        cPanel.add(ch2);
        cPanel.add(ch3);
        cPanel.add(ch4);
        cPanel.add(ch5);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(12));
        panel.add(vPanel);
        panel.add(Box.createHorizontalStrut(11));
        panel.add(cPanel);
        panel.add(Box.createHorizontalStrut(11));

        return panel;

    }

    /**
     * Lays out a full-width "Keep rings" box and then three rows, each a label followed by a
     * spinner, with one GridBagConstraints reused for all of them.
     */
    protected JComponent createClusteringPanel() {

        JComponent vPanel = new JPanel(false);
        vPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10)); // top, left, bottom, right

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        
        vPanel.setLayout(gbl);

        JCheckBox cb = new JCheckBox("Keep rings", keepRings);
        cb.setEnabled(true);
        cb.setActionCommand(KEEP_RINGS);
        cb.addActionListener(this);
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 2;
        c.weightx = 4;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // setConstraints stores a copy, so the later changes to c do not alter this component;
        // anchor WEST and weighty 2 carry over to every later row.
        gbl.setConstraints(cb, c);
        vPanel.add(cb);

        // Required cluster count
                
        // Text
        JLabel l1 = new JLabel("Required cluster count");
        // Resetting to 1 gives the label a single cell; weightx 3 against the spinner's 1 gives
        // the label three quarters of any extra width.
        c.gridwidth = 1;
        c.weightx = 3;
        gbl.setConstraints(l1, c);
        vPanel.add(l1);

        // Spinner
        JSpinner sp1 = new JSpinner(new SpinnerNumberModel(requiredClusterCount, 1, 50, 1));
        sp1.setPreferredSize(new Dimension(50, 20));
        sp1.setMaximumSize(new Dimension(50, 20));
        sp1.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                JSpinner spinner = (JSpinner) e.getSource();
                requiredClusterCount = ((Number) spinner.getValue()).intValue();
                
            }

        });
        c.weightx = 1;
        // REMAINDER makes the spinner the last cell of its row, so the next label starts a new
        // row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(sp1, c);
        vPanel.add(sp1);

        // Maximum level count
        
        // Text
        JLabel l2 = new JLabel("Maximum level count");
        c.gridwidth = 1;
        c.weightx = 3;
        gbl.setConstraints(l2, c);
        vPanel.add(l2);

        // Spinner
        JSpinner sp2 = new JSpinner(new SpinnerNumberModel(maximumLevelCount, 1, 300, 5));
        sp2.setPreferredSize(new Dimension(50, 20));
        sp2.setMaximumSize(new Dimension(50, 20));
        sp2.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                JSpinner spinner = (JSpinner) e.getSource();
                maximumLevelCount = ((Number) spinner.getValue()).intValue();
                
            }

        });
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(sp2, c);
        vPanel.add(sp2);

        // Minimal similarity
        
        JLabel l3 = new JLabel("Minimal similarity");
        c.gridwidth = 1;
        c.weightx = 3;
        gbl.setConstraints(l3, c);
        vPanel.add(l3);

        // Spinner
        JSpinner sp3 = new JSpinner(new SpinnerNumberModel(minimalSimilarity, 0, 1.0, 0.05));
        sp3.setPreferredSize(new Dimension(50, 20));
        sp3.setMaximumSize(new Dimension(50, 20));
        sp3.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                JSpinner spinner = (JSpinner) e.getSource();
                minimalSimilarity = ((Number) spinner.getValue()).floatValue();

            }

        });
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(sp3, c);
        vPanel.add(sp3);

        return vPanel;

    }

    /**
     * Picks the branch by source type first, then by action command; commands that match no case
     * change nothing.
     */
    public void actionPerformed(ActionEvent e) {

        String s = e.getActionCommand();
        Object o = e.getSource();

        if (o instanceof JRadioButton) {

            if (s.equals("Exact")) {

                mode = 1;

            } else if (s.equals("Fast")) {

                mode = 2;

            } else if (s.equals("Turbo")) {

                mode = 3;

            }

        } else if (o instanceof JCheckBox) {

            // isSelected is read after the click has toggled the box, so each field receives the
            // box's new state.
            JCheckBox cb = (JCheckBox) o;

            if (s.equals(ATOM_TYPE)) {

                atomType = cb.isSelected();

            } else if (s.equals(BOND_TYPE)) {

                bondType = cb.isSelected();

            } else if (s.equals(CHARGE)) {

                charge = cb.isSelected();

            } else if (s.equals(HYBRIDIZATION)) {

                hybridization = cb.isSelected();

            } else if (s.equals(ISOTOPES)) {

                isotopes = cb.isSelected();

            } else if (s.equals(KEEP_RINGS)) {

                keepRings = cb.isSelected();

            }

        }

    }

}
