package beldetia.clustering.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * Class of the report dialog in the JKlustor GUI.
 * 
 */
public class ReportDialog extends JKlustorDialog {

    /**
     * The three group titles become the titled borders of the panels built below.
     */
    private String terminationGroup = "Termination Information";
    private String structureGroup = "Structure Information";
    private String clusteringGroup = "Clustering Information";

    private String importedS = "Imported structures:";
    private String importedCountS = "Number of imported structures:";
    private String runningS = "Running Time:";
    private String levelCountS = "Level count:";
    private String clusterCountS = "Cluster Count (top level):";
    private String totalClusterCountS = "Total Cluster Count:";
    
    private JTextField termination;
    private JTextField imported;
    private JTextField importedCount;
    private JTextField running;
    private JTextField levelCount;
    private JTextField clusterCount;
    private JTextField totalClusterCount;
    
    /**
     * The first label in each grid panel gets labelSize. That fixes the label column at 200 pixels
     * or more, so both grid panels line up even though the later labels have no preferred size.
     */
    Dimension labelSize = new Dimension(200,25);
    Dimension tfSize = new Dimension(200, 25);

    /**
     * Creates the report dialog window.
     * 
     * @param owner the owner panel of the dialog
     */
    public ReportDialog(JPanel owner) {
        // The title is set and the components are built only after the superclass constructor has
        // run.
        super(owner);
        setTitle("Clustering Report");
        initGUI();

    }

    /**
     * Initializes the GUI of the report dialog window.
     */
    private void initGUI(){

        //creating termination textfield
        termination = new JTextField(" ");
        // The termination field keeps the default leading alignment, so it is configured here
        // instead of through setTextField, which right-aligns.
        termination.setEditable(false);
        termination.setPreferredSize(new Dimension(200, 25));
        
        
        //creating structure textfields
        imported = new JTextField(" ");
        setTextField(imported);
        
        importedCount = new JTextField(" ");
        setTextField(importedCount);
        
        //creating clustering textfields
        running = new JTextField(" ");
        setTextField(running);
        
        levelCount = new JTextField(" ");
        setTextField(levelCount);
        
        clusterCount = new JTextField(" ");
        setTextField(clusterCount);
        
        totalClusterCount = new JTextField(" ");
        setTextField(totalClusterCount);

        //creating the Ok button
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton okButton = new JButton("Ok");
        //adding action listener to the button
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The dialog is only hidden, not disposed. The same instance can be filled again
                // through the setters and shown again.
                setVisible(false);
            }
        });
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);

        //adding everything together to the main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 9, 9));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(createTerminationPanel());
        mainPanel.add(Box.createVerticalStrut(11));
        mainPanel.add(createStructurePanel());
        mainPanel.add(Box.createVerticalStrut(11));
        mainPanel.add(createClusteringPanel());
        mainPanel.add(Box.createVerticalStrut(17));
        mainPanel.add(buttonPanel);

        getContentPane().add(mainPanel);
        // pack() must come before setLocationRelativeTo, because positioning uses the packed size.
        pack();
        // With Ok as the default button, Enter closes the dialog.
        getRootPane().setDefaultButton(okButton);
        okButton.setFocusPainted(true);
        okButton.requestFocus();
        setLocationRelativeTo(owner);

    }

    /**
     * Sets the specified text field's properties 
     * (read-only, preferred size, right alignment).
     */
    private void setTextField(JTextField field){

        field.setEditable(false);
        field.setPreferredSize(tfSize);
        // Right alignment keeps numeric values flush with the field edge.
        field.setHorizontalAlignment(JTextField.RIGHT);
    }
    
    /**
     * Creates a panel containig a JLabel with the 
     * specified text.
     * @param text the label text
     * @return the created panel
     */
    private JPanel createLabelPanel(String text){

        JPanel xpanel = new JPanel();
        xpanel.setLayout(new BoxLayout(xpanel, BoxLayout.X_AXIS));
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setForeground(SystemColor.textHighlightText);
        xpanel.setBackground(SystemColor.textHighlight);
        xpanel.add(label);
        xpanel.add(Box.createHorizontalGlue());

        return xpanel;

    }
    
    /**
     * Creates the panel containing the component used in
     * the "Termination Information" group.
     * @return the created panel
     */
    private JPanel createTerminationPanel(){

        JPanel panel = new JPanel();
        // A vertical BoxLayout lets the single field stretch to the panel width.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.setBorder(BorderFactory.createTitledBorder(terminationGroup));
        panel.add(termination);

        return panel;

    }

    /**
     * Creates the panel containing the components used in
     * the "Structure Information" group.
     * @return the created panel
     */
    private JPanel createStructurePanel(){

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(structureGroup));

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        panel.setLayout(gbl);
        // The 5-pixel bottom inset is the only spacing between rows. One constraints object is
        // reused for every component.
        c.insets = new Insets(0, 0, 5, 0);
        c.anchor = GridBagConstraints.WEST;


        JLabel l1 = new JLabel(importedS);
        l1.setPreferredSize(labelSize);
        gbl.setConstraints(l1, c);
        panel.add(l1);

        // REMAINDER ends the row after this component. GridBagLayout keeps its own copy of the
        // constraints, so changing c later does not affect components already added.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(imported, c);
        panel.add(imported);

        JLabel l2 = new JLabel(importedCountS);
        // gridwidth must be reset to 1, or this label would also claim a whole row.
        c.gridwidth = 1;
        gbl.setConstraints(l2, c);
        panel.add(l2);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(importedCount,c);
        panel.add(importedCount);

        return panel;
    }
    
    /**
     * Creates the panel containing the components used in
     * the "Clustering Information" group.
     * @return the created panel
     */
    private JPanel createClusteringPanel(){
        
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(clusteringGroup));

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        panel.setLayout(gbl);
        c.insets = new Insets(0, 0, 5, 0);
        c.anchor = GridBagConstraints.WEST;

        
        
        JLabel l1 = new JLabel(runningS);
        l1.setPreferredSize(labelSize);
        gbl.setConstraints(l1, c);
        panel.add(l1);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(running,c);
        panel.add(running);

        
        
        JLabel l2 = new JLabel(levelCountS);
        // Each label resets gridwidth to 1 and each field sets REMAINDER, giving one label/value
        // pair per row.
        c.gridwidth = 1;
        gbl.setConstraints(l2, c);
        panel.add(l2);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(levelCount,c);
        panel.add(levelCount);

        
        
        JLabel l3 = new JLabel(clusterCountS);
        c.gridwidth = 1;
        gbl.setConstraints(l3, c);
        panel.add(l3);
        
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(clusterCount,c);
        panel.add(clusterCount);

        
        
        JLabel l4 = new JLabel(totalClusterCountS);
        c.gridwidth = 1;
        gbl.setConstraints(l4, c);
        panel.add(l4);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(totalClusterCount,c);
        panel.add(totalClusterCount);

        
        return panel;

    }

    /**
     * Sets the text of the reason of termination field.
     * @param text the termination cause
     */
    public void setTerminationCause(String text){

        // setText(null) clears the field. As with any Swing component, call this on the event
        // dispatch thread.
        termination.setText(text);

    }

    /**
     * Sets the text of the imported structures field.
     * @param text the imported structures
     */
    public void setImportedStructures(String text){
        imported.setText(text);
    }

    /**
     * Sets the count of imported structures.
     * @param text the structure count
     */
    public void setImportedStructureCount(String text){
        importedCount.setText(text);
    }

    /**
     * Sets the running time of clustering.
     * @param text the running time
     */
    public void setRunningTime(String text){
        running.setText(text);
    }

    /**
     * Sets the level count of the clustering hierarchy.
     * @param text the level count
     */
    public void setLevelCount(String text){
        levelCount.setText(text);
    }

    /**
     * Sets the number of formed clusters on the top level.
     * @param text the top level cluster count
     */
    public void setTopLevelClusterCount(String text){
        clusterCount.setText(text);
    }

    /**
     * Sets the total count of clusters formed in the hierarchy of clustering.
     * @param text the total cluster count
     */
    public void setTotalClusterCount(String text){
        totalClusterCount.setText(text);
    }

}
