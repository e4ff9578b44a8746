/*
 * Shows the properties of a reaction and of its example documents as an editable name/value table,
 * with a ReactorPropertyGeneratorPanel beside it that receives a reference back to this panel.
 * refreshInformations stores the reaction and documents and fills the combo box. Choosing entry 0
 * loads the reaction's non-reserved properties into the table, and entry n loads those of the
 * primary molecule of documents[n-1]. Each table change made while isValueChanging is false first
 * checks edited names for duplicates and reserved names, then writes the whole table back to the
 * chosen molecule. Loading, row swaps and combo refills set isValueChanging so the listeners skip
 * that work. Components are built lazily by getters, and the table must exist before the split
 * pane copies its colors onto it.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistSplitPane;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ScrollableCellEditor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * <p>
 * A reactor property editor panel
 * </p>
 */

public class ReactorPropertyEditorPanel extends AlchemistPage {

    //change events
    public static final String PROPERTY_KEY_SELECTION_CHANGED = "ReactorPropertyEditorPanel_SelectionChanged";
    
    /**
     * Default name and value for rows added by addProperty(); the name gets a number appended when
     * already present, e.g. New_Property2.
     */
    private static String DEFAULT_PROPERTY_NAME = "New_Property";
    private static String DEFAULT_PROPERTY_VALUE = "No_Value";
    /**
     * Bounds, in pixels, for the height the value-column renderer gives each row.
     */
    private static int MINIMUM_ROW_HEIGHT = 23;
    private static int MAXIMUM_ROW_HEIGHT = 100;
    /**
     * Gap between cells; its height of 3 also becomes the table's row margin, which the renderer
     * adds twice to each row height.
     */
    private static Dimension INTERCELL_SPACING = new Dimension(3, 3);
    private static Font VALUE_FONT = new Font("MS Sans Serif", Font.PLAIN, 12);
    private static Font PROPERTY_FONT = new Font("MS Sans Serif", Font.BOLD, 12);
    
    
    //notifier for propertychange events
    protected PropertyChangeSupport notifier = null;
    
    private static final long serialVersionUID = -5242458354842087951L;

	/**
	 * Holds the properties panel on the left and the generator panel on the right.
	 */
	private JSplitPane contentSplitPane = null;

    //property editor table
    private JScrollPane scrlProperties = null;
    /**
     * Package-private; getTlbProperties creates it, but most methods read the field directly and
     * so assume the table is already built.
     */
    JTable tlbProperties = null;

    //property generator panel
    private ReactorPropertyGeneratorPanel pnlPropGen = null;
    
    //contains the components for properties
    private JPanel propertiesPanel = null;

    /**
     * True until the first ancestorMoved event, which reapplies the divider position once.
     */
    private boolean isInitializing = true;

    
    private JPanel buttonPanel = null;

    //buttons for moving properties
    private JButton upButton = null;
    private JButton downButton = null;

    //arrow images
    private ImageIcon upArrow = null;
    private ImageIcon downArrow = null;
  
	//lets the user select the molecule for which the properties will appear
  	private JComboBox moleculeChooser = null;
  
	//set while the table is changed programmatically, so the listeners skip their updates
  	boolean isValueChanging = false;
  	
  	/**
  	 * Combo index n above 0 maps to documents[n-1], and index 0 maps to reaction; both are set by
  	 * refreshInformations and read by the combo listener, the model listener and
  	 * setReactionProperties.
  	 */
  	private MDocument[] documents;
  	private Molecule reaction;

    /**
     * Forwards the keys to the generator panel, creating that panel if needed.
     */
    public void setPropertyKeys(Vector properties) {
        getPnlPropGen().setPropertyKeys(properties);
    }
    
    /**
     * adds a new property row to the table
     * @param propertyName name of property
     * @param propertyValue value of property
     */
    public void addProperty(String propertyName, String propertyValue) {
            ((DefaultTableModel) tlbProperties.getModel()).addRow(new String[]{propertyName, propertyValue});
    }
    
    /**
     * Matches the name exactly (case-sensitive) and removes only the first matching row; an
     * unknown name leaves the table unchanged. The removal fires a delete event, so the chosen
     * molecule is rewritten unless isValueChanging is set.
     */
    public void removeProperty(String propertyName){
        for(int i = 0; i < tlbProperties.getRowCount(); i++){
            Vector data = ((DefaultTableModel)tlbProperties.getModel()).getDataVector();
            String propName = ((Vector)data.elementAt(i)).elementAt(0).toString();
            
            if(propName.equals(propertyName)){
                removeProperty(i);
                return;
            }
        }
    }
    
    /**
     * removes the property from the given row
     */
    public void removeProperty(int rowNumber) {
        ((DefaultTableModel) tlbProperties.getModel()).removeRow(rowNumber);
    }
    
    /**
     * removes all properties from the table
     */
    public void clearTable() {
        ((DefaultTableModel)tlbProperties.getModel()).setRowCount(0);
    }
    
    /** Creates a new instance of ReactorPropertyEditorPanel */
    public ReactorPropertyEditorPanel() {
        // Builds the whole component tree; the move actions used by the buttons are field
        // initializers, so they already exist when this runs.
        initialize();
    }
    
    private void initialize() {
        this.notifier  = new PropertyChangeSupport(this);
        this.setLayout(new BorderLayout());
        
        this.setSize(new Dimension(425, 275));
        add(getContentSplitPane(), BorderLayout.CENTER);
      
        getContentSplitPane().setDividerLocation(1.0);
    }

    /**
     * Performs no check on the table and reports the page as valid in every state.
     */
    public boolean isCorrect() {
        return true;
    }

    /**
     * Created once; setPropEd hands this editor to the generator panel.
     */
    private ReactorPropertyGeneratorPanel getPnlPropGen() {
        if (pnlPropGen == null) {
            pnlPropGen = new ReactorPropertyGeneratorPanel();
            pnlPropGen.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            pnlPropGen.setPropEd(this);
        }
        return pnlPropGen;
    }

    private JSplitPane getContentSplitPane() {
        if (contentSplitPane == null) {
            contentSplitPane = new AlchemistSplitPane(true);
            contentSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            contentSplitPane.setOneTouchExpandable(true);
            // Resize weight 1.0 gives all extra width to the properties panel when the pane grows,
            // keeping the generator panel at its size.
            contentSplitPane.setResizeWeight(1.0);
            contentSplitPane.setBorder(null);
            
            contentSplitPane.setLeftComponent(getPropertiesPanel());
            contentSplitPane.setRightComponent(getPnlPropGen());
            contentSplitPane.setDividerSize(8);
            
            contentSplitPane.addAncestorListener(new AncestorListener() {
            	public void ancestorAdded(AncestorEvent event) {}

                public void ancestorMoved(AncestorEvent event) {
                    if (isInitializing) {
                        // A proportional divider location is computed from the pane's current
                        // width, which is not final while the panel is being built, so it is
                        // applied again here once the pane has been placed, and only the first
                        // time.
                        contentSplitPane.setDividerLocation(1.0);
                        isInitializing = false;
                    }
                }

                public void ancestorRemoved(AncestorEvent event) {}
            });
 
            // These lines need tlbProperties, which exists only because
            // setLeftComponent(getPropertiesPanel()) above built it through getScrlProperties;
            // moved earlier they would throw a NullPointerException. Matching the grid color to
            // the background hides the grid lines.
            tlbProperties.setGridColor(contentSplitPane.getBackground());
            tlbProperties.setBackground(contentSplitPane.getBackground());
        }
        return contentSplitPane;
    }
    
    //returns the given name, or the name with a number appended if the table
    //already contains it (ignoring case) in a row other than skipRow
    private String generateUniqueName(String name, int skipRow){
      boolean exists = true;
      int count = 1;
	  String generatedName = name;
            
            // Each pass tries name (count 1) or name+count and scans every row except skipRow,
            // ignoring case; a hit bumps count and restarts the scan. Example: rows New_Property
            // and new_property2 give New_Property, then New_Property2, then New_Property3, the
            // result. On an empty table the loop never assigns generatedName, so name comes back
            // unchanged; skipRow -1 compares against every row.
            while(exists){
            	exists = false;

                for(int i = 0; i < tlbProperties.getRowCount(); i++){
                    String dispName = name;

                    if(count > 1){
                        dispName += count;
                    }

					generatedName = new String(dispName);
                    if(((String)tlbProperties.getValueAt(i, 0)).equalsIgnoreCase(dispName) && skipRow != i ){
                        exists = true;
                        count++;
                        break;
                    }
                }
        	}
          return generatedName;
    }

    /**
     * The new row fires an insert event, which writes the table back to the chosen molecule.
     */
    public void addProperty() {
        Vector data = new Vector();
        data.add(generateUniqueName(DEFAULT_PROPERTY_NAME, -1));
        data.add(DEFAULT_PROPERTY_VALUE);
        ((DefaultTableModel)tlbProperties.getModel()).addRow(data);
    }
    
    //removes the selected property after confirmation
    public void removeProperty() {
        int selRow = tlbProperties.getSelectedRow();
        
        // The dialog opens only when a row is selected; it has no parent component, and any answer
        // but Yes keeps the row.
        if (selRow != -1 && JOptionPane.showConfirmDialog(null, "Delete selected property?", "Remove Property", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            ((DefaultTableModel) tlbProperties.getModel()).removeRow(selRow);
        }
    }
    
    public boolean isPropertySelected(){
        return this.tlbProperties.getSelectedRow() != -1 ? true : false;
    }
   
    private JScrollPane getScrlProperties() {
        if (scrlProperties == null) {
            scrlProperties = new JScrollPane();
            scrlProperties.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrlProperties.setViewportView(getTlbProperties());
        }
        return scrlProperties;
    }
   
    /**
     * returns the jtable containing properties
     */
    final JTable getTlbProperties() {
        // Builds the table, its renderer and its listeners once; getScrlProperties calls this, so
        // it runs while getContentSplitPane is building the left side.
        if (tlbProperties == null) {
 
            // Create the table model and add data.
            TableModel tableModel = new DefaultTableModel(new String[]{"Property Name", "Property Value"},0);

            // Create a custom renderer for both columns; the second column
            // gets a scrollable cell editor.
            TableCellRenderer tableCellRenderer = new TableCellRenderer() {
                
                // One renderer serves both columns and is asked again on every repaint, so it
                // creates new components each call.
                public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {

                 	//renders the column for the property name
                    if (column == 0) {
                        // Name column: bold label, filled light gray when selected, otherwise
                        // transparent so the table background shows through.
                        JLabel label = new JLabel();
                        label.setText((String) value);
                        label.setFont(PROPERTY_FONT);
                        label.setBackground(Color.WHITE);
                        label.setBorder(new EmptyBorder(1, 1, 1, 1));
                        label.setVerticalTextPosition(SwingConstants.TOP);
                        label.setVerticalAlignment(SwingConstants.TOP);

                        if (isSelected) {
                            label.setOpaque(true);
                            label.setBackground(Color.LIGHT_GRAY);
                        } else {
                            label.setOpaque(false);
                        }
                        return label;
                    }else {
                    	
                        // Value column: a word-wrapping text area inside a scroll pane, so long
                        // values can span several lines.
                        JTextArea textArea = new JTextArea();
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        textArea.setWrapStyleWord(true);
                        textArea.setLineWrap(true);
                        textArea.setFont(VALUE_FONT);
                        textArea.setOpaque(true);
                        textArea.setText((String) value);
                        // Giving the text area and its root view the column width before asking
                        // for the preferred size makes wrapping happen at that width, so the
                        // height reflects the wrapped line count.
                        textArea.setSize(table.getColumnModel().getColumn(column).getWidth(), 0);
                        textArea.getUI().getRootView(textArea).setSize(textArea.getWidth(),0f);

                        if (isSelected) {
                            textArea.setBackground(Color.LIGHT_GRAY);
                        }

                        // Example: wrapped text 60 px high gives 60 + 2 * 3 = 66, kept as is; 15
                        // gives 21, raised to 23; 200 gives 206, cut to 100.
                        double preferredHeight = textArea.getPreferredScrollableViewportSize().height + 2 * table.getRowMargin();
                        
                        //fit row height to min and max values
                        double newHeight = preferredHeight;
                        if(newHeight < MINIMUM_ROW_HEIGHT){
                        	newHeight = MINIMUM_ROW_HEIGHT;
                        }else if(newHeight > MAXIMUM_ROW_HEIGHT){
                        	newHeight = MAXIMUM_ROW_HEIGHT;
                        }
                        
                       // setRowHeight makes the table lay out and repaint again, which calls this
                       // renderer again; setting it only when it differs keeps that second pass
                       // from changing it once more.
                       if(table.getRowHeight(row) != newHeight){
                            table.setRowHeight(row, 
                                    (int)newHeight);
                        }
                       scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                       scrollPane.invalidate();
                        return scrollPane;
                    }
                }
            };

            tlbProperties = new JTable(tableModel);
            // Ends cell editing when focus leaves the table, so a typed value reaches the model
            // and its listeners instead of staying in the editor.
            tlbProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            // At most one row is selected; in this mode addRowSelectionInterval in the move
            // actions replaces the selection rather than extending it.
            tlbProperties.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
            tlbProperties.setIntercellSpacing(INTERCELL_SPACING);
            tlbProperties.setRowHeight(MINIMUM_ROW_HEIGHT);
            
            tlbProperties.getColumn(tlbProperties.getColumnName(0)).setCellRenderer(tableCellRenderer);
            tlbProperties.getColumn(tlbProperties.getColumnName(1)).setCellRenderer(tableCellRenderer);
            
            tlbProperties.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            tlbProperties.setAutoscrolls(true);
            
            // Only values get the scrollable editor; names use the table's default editor.
            tlbProperties.getColumn(tlbProperties.getColumnName(1)).setCellEditor(new ScrollableCellEditor());
            
            tlbProperties.getSelectionModel().addListSelectionListener(
                    new ListSelectionListener(){
                
                        // The buttons are created after this listener is registered but before any
                        // row can be selected. The event's old and new values differ, so
                        // PropertyChangeSupport delivers it on every selection change.
                        public void valueChanged(ListSelectionEvent e) {
                            upButton.setEnabled(tlbProperties.getSelectedRow() != -1);
                            downButton.setEnabled(tlbProperties.getSelectedRow() != -1);
                            
                            notifier.firePropertyChange(PROPERTY_KEY_SELECTION_CHANGED, false, true);
                        }                
                });

            tlbProperties.getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    
                    // The name check runs only for updates of name cells; inserts, deletes and
                    // whole-row events (column -1) skip it.
                    if(e.getColumn()==0 && 
                            e.getType()==TableModelEvent.UPDATE && !isValueChanging){
                        
                        // For a reserved name, skipRow -1 lets the edited row collide with itself,
                        // so the name always gets a suffix: reserved X typed into row 2 becomes
                        // X2, or X3 if X2 exists. Other names skip their own row and change only
                        // when another row already has them, ignoring case.
                        for(int i = e.getFirstRow(); i <= e.getLastRow(); i++){
                            String propName = (String)tlbProperties.getModel().getValueAt(i, e.getColumn());
                            String nameToAdd = 
                                ReactionEditorPanel.isReservedProperty(propName) ? generateUniqueName(propName, -1) : generateUniqueName(propName, i);

                            if(!propName.equals(nameToAdd)){
                                
                                if(ReactionEditorPanel.isReservedProperty(propName)){
                                    JOptionPane.showMessageDialog(ReactorPropertyEditorPanel.this, 
                                        "[" + propName + "] is a reserved property. Renamed to [" + nameToAdd + "]", 
                                        "Invalid property name", 
                                        JOptionPane.WARNING_MESSAGE);
                                }else{
                                    JOptionPane.showMessageDialog(ReactorPropertyEditorPanel.this, 
                                        "[" + propName + "] already exists. Renamed to [" + nameToAdd + "]", 
                                        "Invalid property name", 
                                        JOptionPane.WARNING_MESSAGE);
                                }

                                // Writing the new name fires a nested update event, which runs
                                // this listener again for the new name before the outer call
                                // continues.
                                tlbProperties.getModel().setValueAt(nameToAdd, i, e.getColumn());
                            }
                        }
                    }
                    
                    //write the table content back to the selected reaction or example
                    if(!isValueChanging) {
                        // After any unsuppressed change (edit, insert or delete) the whole table
                        // is written to the molecule the combo box shows; index -1, an empty combo
                        // box, writes nothing.
                        if (moleculeChooser.getSelectedIndex() == 0){
                            setProperties(reaction);
                            
                        } else if (moleculeChooser.getSelectedIndex() > 0){
                            setProperties(documents[moleculeChooser.getSelectedIndex() - 1].getPrimaryMolecule());
                        }
                    }
                }
            });
        }

        return tlbProperties;
    }
    
    //returns true if the property is neither reserved nor present in the table
    private boolean isRemovableProperty(String propertyName){
        // Names are compared ignoring case, so a molecule key that differs from a row name only in
        // case counts as present.
        if(ReactionEditorPanel.isReservedProperty(propertyName)){
            return false;
        }else{
            for(int i = 0; i < tlbProperties.getModel().getRowCount(); i++){
                if(((String)tlbProperties.getValueAt(i, 0)).equalsIgnoreCase(propertyName)){
                    return false;
                }
            }
        }
        return true;
    }
    
    //sets molecules or reaction's properties
    private void setProperties(Molecule mol){
      // Rows are written first; the keys are read afterwards, so they include the names just
      // written. Example: molecule with a, b and reserved r, table with a and c: a and c are set,
      // b is set to null, r is left alone.
      for(int i = 0; i < tlbProperties.getModel().getRowCount(); i++){
          String name = (String)tlbProperties.getValueAt(i, 0);
          String value = (String)tlbProperties.getValueAt(i, 1);
          mol.setProperty(name, value);
      }
      String keys[] = mol.properties().getKeys();
      for(int i = 0; i < keys.length; i++){
          if(isRemovableProperty(keys[i]))
              mol.setProperty(keys[i], null);
      }
    }
    
    public void enterPage(AlchemistState state) {

    }

    public void leavePage(AlchemistState state) {

    }
    
    /**
     * Chooser on top, table in the center, move buttons to the right.
     */
    private JPanel getPropertiesPanel() {
        if(propertiesPanel != null)
            return propertiesPanel;
        
        propertiesPanel = new JPanel();
        propertiesPanel.setLayout(new BorderLayout());
        propertiesPanel.add(getMoleculeChooser(), BorderLayout.NORTH);
        propertiesPanel.add(getScrlProperties(), BorderLayout.CENTER);
        propertiesPanel.add(getButtonPanel(), BorderLayout.EAST);
        
        return propertiesPanel;
    }

    private JPanel getButtonPanel() {
        if(buttonPanel != null)
            return buttonPanel;
        
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        
        // The images are loaded before the buttons are created so the buttons can take them as
        // icons.
        loadImages();
        
        buttonPanel.add(getUpButton());
        buttonPanel.add(getDownButton());
        
        return buttonPanel;
    }
    
    private JButton getDownButton() {
        if(downButton != null)
            return downButton;
        
        // The action supplies the behavior; the button starts disabled until the selection
        // listener enables it.
        downButton = new JButton(MOVE_DOWN_PROPERTY_ACTION);
        
        if(downArrow != null)
            downButton.setIcon(downArrow);

        downButton.setMinimumSize(new Dimension(23, 23));
        downButton.setMaximumSize(new Dimension(23, 23));
        downButton.setPreferredSize(new Dimension(23, 23));
        downButton.setEnabled(false);
        
        return downButton;
    }

    private JButton getUpButton() {
        if(upButton != null)
            return upButton;
        
        upButton = new JButton(MOVE_UP_PROPERTY_ACTION);

        if(upArrow != null)
            upButton.setIcon(upArrow);

        upButton.setMinimumSize(new Dimension(23, 23));
        upButton.setMaximumSize(new Dimension(23, 23));
        upButton.setPreferredSize(new Dimension(23, 23));
        upButton.setEnabled(false);
        
        return upButton;
    }
    
    /**
     * loads the up and down arrow images
     */
    private void loadImages(){
        // The image paths are resolved relative to this class's package.
        upArrow = new ImageIcon(this.getClass().getResource("images/up.gif"));
        downArrow = new ImageIcon(this.getClass().getResource("images/down.gif"));
    }
    
    private JComboBox getMoleculeChooser() {
        if(moleculeChooser == null){
            moleculeChooser = new JComboBox();
            moleculeChooser.addActionListener( new ActionListener() {
                       
                public void actionPerformed(ActionEvent e) {
                    
                    // isValueChanging is set around clearing and refilling because otherwise
                    // clearTable's delete event would write an empty table back and set every
                    // non-reserved property of the shown molecule to null. Properties are listed
                    // in the molecule's key order, reserved ones omitted. Index -1, reached after
                    // removeAllItems, matches neither branch.
                    if(moleculeChooser.getSelectedIndex() == 0) {
                        //user wants to see Reaction properties

                        isValueChanging = true;

                        clearTable();

                        for(int i = 0; i < reaction.getPropertyCount(); i++){
                            String propName = reaction.getPropertyKey(i);
                            if(!ReactionEditorPanel.isReservedProperty(propName)){
                                addProperty(propName, reaction.getProperty(propName)); 
                            }
                        }
                        
                        isValueChanging = false;

                    } else if (moleculeChooser.getSelectedIndex() > 0){
                        //user wants to see example properties
                        isValueChanging = true;
                        Molecule example = documents[moleculeChooser.getSelectedIndex()-1].getPrimaryMolecule();

                        clearTable();
                        
                        for(int i = 0; i < example.getPropertyCount(); i++){
                            String propName = example.getPropertyKey(i);
                            if(!ReactionEditorPanel.isReservedProperty(propName)){
                                addProperty(propName, example.getProperty(propName));
                            }
                        }

                        isValueChanging = false;
                    }
                }
            });
        }
        return moleculeChooser;
    }
    
   /**
    * Rebuilds the entries "Reaction", "Example1" to "ExampleN". Adding "Reaction" to the emptied
    * box selects it, and the resulting action event loads the reaction's properties into the
    * table. The chooser must already exist, which the constructor ensures.
    */
   public void refreshInformations(Molecule reaction, MDocument[] documents){
        isValueChanging = true;
        this.documents = documents;
        this.reaction = reaction;
        
        //building up combobox model for example reactants
        moleculeChooser.removeAllItems();
        moleculeChooser.addItem("Reaction");
        
        for(int i = 0; i < documents.length; i++){
            moleculeChooser.addItem("Example" + (i + 1));
        }
        
        isValueChanging = false;
    }
   
   /**
    * Clears the given molecule and copies every property of the stored reaction into it, reserved
    * ones included; does nothing until refreshInformations has stored a reaction.
    */
   public void setReactionProperties(Molecule reaction){
       if(this.reaction != null){
           reaction.clearProperties();
           
           for(int i = 0; i < this.reaction.getPropertyCount(); i++){
               reaction.setProperty(this.reaction.getPropertyKey(i), this.reaction.getProperty(this.reaction.getPropertyKey(i)));
           }
       }
   }
    
    
    /**
     * Swaps the selected row's name and value with those of the next row and moves the selection
     * down; does nothing when the last row is selected.
     */
    private AbstractAction MOVE_DOWN_PROPERTY_ACTION  = new AbstractAction() {

        private static final long serialVersionUID = -8018473279548522991L;

        public void actionPerformed(ActionEvent e) {
            
            if(!(getTlbProperties().getSelectedRow() == getTlbProperties().getRowCount() - 1)){
                
                // Mid-swap both rows briefly hold the same name (A, B become B, B after the first
                // write), which the model listener would otherwise rename; the flag also skips the
                // write-back to the molecule.
                isValueChanging = true;
                
                int selectedIndex = tlbProperties.getSelectedRow();
                TableModel model = tlbProperties.getModel();
                
                //switching rows
                Object name = model.getValueAt(selectedIndex, 0);
                Object value = model.getValueAt(selectedIndex, 1);
                
                model.setValueAt(model.getValueAt(selectedIndex+1, 0), selectedIndex, 0);
                model.setValueAt(model.getValueAt(selectedIndex+1, 1), selectedIndex, 1);
                
                model.setValueAt(name, selectedIndex+1, 0);
                model.setValueAt(value, selectedIndex+1, 1);
                
                // Moves the selection with the row so repeated clicks keep moving the same
                // property.
                tlbProperties.addRowSelectionInterval(selectedIndex+1,selectedIndex+1);
                
                isValueChanging = false;
           }
        }
    };
    
    /**
     * Mirror of the down action using the previous row; does nothing when the first row is
     * selected.
     */
    private AbstractAction MOVE_UP_PROPERTY_ACTION  = new AbstractAction() {

        private static final long serialVersionUID = -2715412294310719108L;

        public void actionPerformed(ActionEvent e) {
            
            if(!(getTlbProperties().getSelectedRow() == 0)){
                
                // Set for the same reason as in the down action: the two rows briefly share a name
                // during the swap.
                isValueChanging = true;
                
                int selectedIndex = tlbProperties.getSelectedRow();
                TableModel model = tlbProperties.getModel();
                
                //switching rows
                Object name = model.getValueAt(selectedIndex, 0);
                Object value = model.getValueAt(selectedIndex, 1);
                
                model.setValueAt(model.getValueAt(selectedIndex-1, 0), selectedIndex, 0);
                model.setValueAt(model.getValueAt(selectedIndex-1, 1), selectedIndex, 1);
                
                model.setValueAt(name, selectedIndex-1, 0);
                model.setValueAt(value, selectedIndex-1, 1);
                
                tlbProperties.addRowSelectionInterval(selectedIndex-1,selectedIndex-1);
                
                isValueChanging = false;
           }
        }
    };
}
