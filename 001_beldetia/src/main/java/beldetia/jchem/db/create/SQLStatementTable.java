/*
 * Shows a TableDescriptor's fields as an editable Swing grid with one row per field and seven
 * fixed columns, plus buttons and the Delete and Insert keys to add and remove rows. The inner
 * table model reads and writes the descriptor's FieldDescriptor objects directly, so the grid
 * holds no copy of the data. Each cell's editability and graying come from that field's
 * per-property editable flags. Changing a row's type clears or enables indexing and resets size
 * and scale to the type's defaults. The Data Type column uses a combo box limited to the row's
 * allowed types, and the Size and Scale columns use bounded integer editors.
 */
package beldetia.jchem.db.create;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SQLStatementTable extends JPanel{
    
    /** Column order: Name */
    public static final int NAME=0;
    /** Column order: Type */
    public static final int TYPE=1;
    /** Column order: Null Allowed */
    public static final int NULL_ALLOWED=2;
    /** Column order: Indexed */
    public static final int INDEXED=3;
    /** Column order: Size */
    public static final int SIZE=4;
    /** Column order: Scale */
    public static final int SCALE=5;
    /** Column order: Default Value. */
    public static final int DEFAULT_VALUE=6;
    /** The number of columns in the descriptor table. */
    private static final int COLUMN_COUNT=7;

    /**
     * The model and the type editor both read and change this descriptor's field list in place.
     */
    private TableDescriptor descriptor;
    private JTable table;
    /**
     * Package-private, and referenced by the renderer override and by the inner editor classes.
     */
    MyTableModel model;
    
    
    public SQLStatementTable(final TableDescriptor tableDescriptor) 
                                                            throws IOException{
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        descriptor = tableDescriptor;
        
        // Grays out cells the model reports as not editable, and also Indexed cells whose value is
        // false. The two Boolean columns render as JCheckBox because getColumnClass returns
        // Boolean for them, which is why the cast is done only for those columns. The model field
        // is assigned just below, but rendering only happens when the table paints, after that
        // assignment.
        table = new JTable(){
            public Component prepareRenderer(TableCellRenderer renderer,
                                             int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                boolean indexable = true;
                if (column==INDEXED){
                    indexable = ((Boolean)model.getTableValueAt(row,column)).booleanValue();
                }
                if (!model.isEditableValue(row,column) || !indexable) {
                    c.setForeground(Color.LIGHT_GRAY);
                    if (model.isBooleanColumn(column)) {
                        ((JCheckBox)c).setEnabled(false);
                    }
                } else {
                    c.setForeground(Color.BLACK);
                    if (model.isBooleanColumn(column)) {
                        ((JCheckBox)c).setEnabled(true);
                    }
                }
                return c;
            }
        };
        // The model must be installed before the column calls below, because JTable builds its
        // columns from the model; getColumn(TYPE) would fail on an empty column model.
        model = new MyTableModel();
        table.setModel(model);

        table.addKeyListener(new MyKeyListener());
        table.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);
        checkForComboBoxColumns();
        // Size and Scale get integer editors bounded by the model's limits, which are 0 to 10 by
        // default.
        table.getColumnModel().getColumn(SIZE).setCellEditor(new IntegerEditor(
                model.getSizeMin(),model.getSizeMax(),table,descriptor));
        table.getColumnModel().getColumn(SCALE).setCellEditor(new IntegerEditor(
                model.getScaleMin(),model.getScaleMax(),table,descriptor));
        // Widens each column to fit its header and its widest cell, plus 2 pixels on each side.
        packColumns(2);
        
        // The viewport height is one row height per field; for example, 16-pixel rows and 5 fields
        // give 80 pixels, and with no fields the height is 0.
        table.setPreferredScrollableViewportSize(
                new Dimension(table.getPreferredScrollableViewportSize().width,
                table.getRowHeight()*table.getRowCount()));
        
        JScrollPane scrollPane = new JScrollPane(table);
        
        // The scroll pane spans three grid columns in row 0 and takes most of the extra space; the
        // buttons below sit in columns 0 and 1 with 10-pixel insets.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.9;
        c.weighty = 0.9;
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy = 0;
        add(scrollPane,c);
        
        final JButton insertRowButton = new JButton();
        insertRowButton.setText("Insert row");
        insertRowButton.setToolTipText("Insert row above the selected rows");
        insertRowButton.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertRowButtonActionPerformed(evt);
            }
        });
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.ipady = 0;
        c.insets = new Insets(10,10,10,10);
        c.weightx = 0.1;
        c.weighty = 0.1;
        c.gridx = 0;
        c.gridy = 1;
        add(insertRowButton,c);

        final JButton deleteRowButton = new JButton();
        deleteRowButton.setText("Delete rows");
        deleteRowButton.setToolTipText("Delete the selected rows");
        deleteRowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteRowButtonActionPerformed(evt);
            }
        });
        c.gridx = 1;
        c.gridy = 1;
        add(deleteRowButton,c);
    }
    
    
    private void insertRowButtonActionPerformed(java.awt.event.ActionEvent evt) {
        insertAfterSelectedRows();
    }
    private void deleteRowButtonActionPerformed(java.awt.event.ActionEvent evt) {
        deleteSelectedRows();
    }
    
    
    /**
     * Inserts after the last selected row: with rows 2 to 4 selected, insertRow receives 5.
     * Nothing happens when no row is selected.
     */
    private void insertAfterSelectedRows(){
        int count = table.getSelectedRowCount();
        if( count>0 ){
            int[] rows = table.getSelectedRows();
            ((MyTableModel)table.getModel()).insertRow(rows[count-1]+1);
        }
    }
    

    /**
     * Passes only the first and last selected indexes, so every row between them is removed as one
     * range, not just the selected rows; fixed fields inside the range are kept.
     */
    private void deleteSelectedRows(){
        int count = table.getSelectedRowCount();
        if( count>0 ){
            int[] rows = table.getSelectedRows();
            ((MyTableModel)table.getModel()).removeRowSelectionInterval(
                    rows[0],rows[count-1]);
        }
    }


    /**
     * Only the Data Type column gets the custom renderer and the combo-box editor.
     */
    private void checkForComboBoxColumns(){
        TableColumn col = table.getColumnModel().getColumn(TYPE);
        col.setCellRenderer(new MyComboBoxRenderer(descriptor.getDataTypes()));
        col.setCellEditor(new MyTableCellEditor());
    }
    
    
    /**
     * Delete removes the selected rows and Insert adds a row after them, the same as the two
     * buttons.
     */
    private class MyKeyListener extends KeyAdapter{
        public void keyPressed(KeyEvent evt){
            if(evt.getKeyCode() == KeyEvent.VK_DELETE){
                deleteSelectedRows();
            }
            if(evt.getKeyCode() == KeyEvent.VK_INSERT){
                insertAfterSelectedRows();
            }
        }
    }
    

    private void packColumns(int margin) {
        for (int i=0; i < table.getColumnCount(); i++) {
            packColumn(i, margin);
        }
    }
    
    
    /**
     * The width is the larger of the header's and the widest cell's preferred width, plus the
     * margin on both sides; for example, header 60, widest cell 80 and margin 2 give 84.
     */
    private void packColumn(int vColIndex, int margin) {
        DefaultTableColumnModel colModel = 
                        (DefaultTableColumnModel)table.getColumnModel();
        TableColumn col = colModel.getColumn(vColIndex);
        int width = 0;

        // Get width of column header
        TableCellRenderer renderer = col.getHeaderRenderer();
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        Component comp = renderer.getTableCellRendererComponent(
            table, col.getHeaderValue(), false, false, 0, 0);
        width = comp.getPreferredSize().width;

        // Get maximum width of column data
        for (int r=0; r<table.getRowCount(); r++) {
            renderer = table.getCellRenderer(r, vColIndex);
            comp = renderer.getTableCellRendererComponent(
                table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);
            width = Math.max(width, comp.getPreferredSize().width);
        }

        // Add margin
        width += 2*margin;

        // Set the width
        col.setPreferredWidth(width);
    }

    
    /**
     * Renders a Data Type cell as a plain label holding the type name that the model returns for
     * that row.
     */
    private class MyComboBoxRenderer extends JLabel
                                                implements TableCellRenderer {
                
        public MyComboBoxRenderer(ArrayList items) 
        {
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            setBackground(Color.WHITE);
                super.setText((String)model.getTableValueAt(row,column));
            return this;
        } 
    }


    
    
    
    /**
     * Edits the Data Type column with one shared combo box that is refilled for each row being
     * edited.
     */
    private  class MyTableCellEditor extends AbstractCellEditor
                                                implements TableCellEditor {
        JComboBox editorComboBox;
                
        public MyTableCellEditor() 
        {
            super();            
            editorComboBox = new JComboBox();          
            editorComboBox.addActionListener(new ComboBoxAction());           
        }
        
        /**
         * For an editable cell, refills the combo with the names of the types allowed for this row
         * and selects the current type name. For a cell that is not editable, the combo is
         * returned as it was last filled.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) { 
            ArrayList allowedTypes = descriptor.getAllowedDataTypes(row);
                if (model.isEditableValue(row,column)){
                editorComboBox.removeAllItems();
                for (int i = 0; i<allowedTypes.size(); i++){
                    editorComboBox.addItem(((DataType)allowedTypes.get(i)).getName());
                }
                editorComboBox.setSelectedItem(model.getTableValueAt(row,column));            
                }
            return editorComboBox;
        }
        
        /**
         * The committed value is the chosen type name as a String; setTableValueAt later maps it
         * back to a DataType.
         */
        public Object getCellEditorValue() {
                return editorComboBox.getSelectedItem();
        }

        /**
         * Updates the selected row's field as soon as the combo selection changes, before the edit
         * is committed. Row 0 is skipped, and so is the no-selection value -1.
         */
        private class ComboBoxAction implements ActionListener{
            public void actionPerformed(ActionEvent event) {
                int row = table.getSelectedRow();
                if (row>0){
                    FieldDescriptor fieldDescriptor = (FieldDescriptor)descriptor.getFields().get(row);
                    // Indexability is checked on the type already stored in the field, not on the
                    // name just picked in the combo.
                    if (!fieldDescriptor.getType().isIndexable()){
                        fieldDescriptor.setIndexed(false);
                        model.fireTableCellUpdated(row,INDEXED);
                        fieldDescriptor.setIndexedEditable(false);
                    }
                    else {
                        fieldDescriptor.setIndexedEditable(true);
                    }
                    // Looks up the picked name among all the descriptor's types and resets scale
                    // and size to that type's defaults. It fires cell updates so those two columns
                    // repaint.
                    DataType dataType = findTypeByName(descriptor.getDataTypes(),
                            (String)editorComboBox.getSelectedItem());
                    if (dataType!=null){
                        fieldDescriptor.setScale(dataType.getDefaultScale());
                        model.fireTableCellUpdated(row,SCALE);
                        fieldDescriptor.setSize(dataType.getDefaultSize());
                        model.fireTableCellUpdated(row,SIZE);
                    }
                }
                
            }         
        }
    }
    
    /**
     * Linear search that returns the first DataType whose getName result is == to the given
     * string, or null when no entry matches.
     */
    private DataType findTypeByName(ArrayList list,String name){
        for(int i=0;i<list.size();i++){
            if (((DataType)list.get(i)).getName()==name)
                return (DataType)list.get(i);
        }
        return null;
    }
    
     
    /**
     * Adapts the descriptor's field list to JTable: each row is a field and each column is one of
     * the seven fixed properties. It also stores the size and scale bounds used by the integer
     * editors.
     */
    class MyTableModel extends AbstractTableModel {
                
        public String[] columnNames;
        private int sizeMin,sizeMax,scaleMin,scaleMax;
        
        private MyTableModel(){
            
            columnNames = new String[]{"Field Name","Data Type",
                                       "Null Allowed","Indexed",
                                       "Size","Scale", "Default Value"};  
            this.sizeMin = 0;
            this.sizeMax = 10;
            this.scaleMin = 0;
            this.scaleMax = 10;
        }
                
        public int getColumnCount() {
            return COLUMN_COUNT;
        }
        
        public int getRowCount() {
             return descriptor.fieldCount();
        }
                
        /**
         * Indexes outside the field count or the column count return null instead of throwing.
         */
        public Object getValueAt(int row, int col) {
            if(row< descriptor.fieldCount() && col<columnCount())
                return getTableValueAt(row,col);
            else
                return null;
        }
        
        /**
         * Takes the column class from row 0's value, which gives Boolean for the two flag columns
         * and Integer for Size and Scale, so JTable picks checkbox and numeric renderers. With no
         * rows, getValueAt returns null and String is used.
         */
        public Class getColumnClass(int c) {
            if (getValueAt(0, c) == null) {
                return "".getClass();
            }
            return getValueAt(0, c).getClass();
        }
       
        
        public boolean isCellEditable(int row, int col) {
            return isEditableValue(row,col);
        }        
        
        /**
         * Fires a full data change rather than a single-cell update, because a type change also
         * alters the row's Indexed, Size and Scale cells.
         */
        public void setValueAt(Object value, int row, int col) {
            if(row<descriptor.fieldCount() && col<columnCount()){
                setTableValueAt(value,row,col);
                fireTableDataChanged();
            }
        }  
        
        /**
         * Builds a removable field that allows all of the descriptor's types. When that list is
         * not empty, the field takes the first type and its default size and scale. The descriptor
         * decides where the field is added, while the event reports the given index.
         */
        public void insertRow(int index){
            FieldDescriptor emptyRow = new FieldDescriptor();
            emptyRow.setFixField(false);
            emptyRow.addAllowedTypes(descriptor.getDataTypes());
            if (descriptor.getDataTypes().size()>0){
                emptyRow.setType((DataType)descriptor.getDataTypes().get(0));
                emptyRow.setScale(emptyRow.getType().getDefaultScale());
                emptyRow.setSize(emptyRow.getType().getDefaultSize());
            }
            descriptor.addField(emptyRow);
            this.fireTableRowsInserted(index,index);
        }
        
        /**
         * Walks from the highest index down, so removing a field does not shift the indexes still
         * to be visited; for 1..3 it tries 3, then 2, then 1. Fixed fields are kept and fire no
         * event.
         */
        public void removeRowSelectionInterval(int fromIndex, int toIndex){
            for(int i=toIndex;i>=fromIndex;i--){
                ArrayList field = descriptor.getFields();
                if (!((FieldDescriptor)field.get(i)).isFixField()){
                    descriptor.removeField(i);
                this.fireTableRowsDeleted(i,i);
            }
            }
        }      
        
        /**
         * Maps a column to the matching editable flag of that row's field; any other column is
         * reported as not editable.
         */
        public boolean isEditableValue(int row,int col){
            FieldDescriptor fieldDescriptor = (FieldDescriptor)descriptor.getFields().get(row);
            switch(col) {
            case NAME: {
                return fieldDescriptor.isNameEditable();
                }
            case TYPE: {
                return fieldDescriptor.isTypeEditable();
                }
             case NULL_ALLOWED: {
                return fieldDescriptor.isNullAllowedEditable();  
                }
             case INDEXED: {
                return fieldDescriptor.isIndexedEditable();  
                }
             case SIZE: {
                return fieldDescriptor.isSizeEditable();  
                }
              case SCALE: {
                return fieldDescriptor.isScaleEditable();  
                }
              case DEFAULT_VALUE: {
                return fieldDescriptor.isDefaultValueEditable();  
                }
            default: {
                return false;
                }
            }
        }
        
        /**
         * Boxes the primitive properties as Boolean or Integer to match getColumnClass. The Type
         * column needs a non-null type on the field.
         */
        public Object getTableValueAt(int row, int col) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor)
                                            descriptor.getFields().get(row);
            switch(col) {
            case NAME: {
                return fieldDescriptor.getName();
                }
             case TYPE: {
                return fieldDescriptor.getType().getName();
                }
             case NULL_ALLOWED: {
                return new Boolean(fieldDescriptor.getNullAllowed());  
                }
             case INDEXED: {
                return new Boolean(fieldDescriptor.getIndexed());  
                }
             case SIZE: {
                return new Integer(fieldDescriptor.getSize());  
                }
              case SCALE: {
                return new Integer(fieldDescriptor.getScale());  
                }
              case DEFAULT_VALUE: {
                  return fieldDescriptor.getDefaultValue();  
                  }
            default: {
                return null;
                }
            }
        }
                 
        public String getColumnName(int col) { 
            return columnNames[col];
        }  
        
        public int columnCount() {
            return COLUMN_COUNT;
        } 
        
        
        /**
         * Writes a cell back into its field, so each value's class must match its column: String
         * for name, type and default value, Boolean for the two flags, and Integer for size and
         * scale.
         */
        public void setTableValueAt(Object value, int row, int col) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor)
            descriptor.getFields().get(row);
            switch(col) {
                case NAME: {
                    String newName = new String((String) value);
                    fieldDescriptor.setName(newName);
                    break;
                }
                case TYPE: {
                    // Picks the allowed type whose name is == to the value; if none matches, the
                    // field keeps its previous type.
                    ArrayList allowedTypes = fieldDescriptor.getAllowedTypes();
                    for (int i = 0; i<allowedTypes.size(); i++){
                        if (((DataType)allowedTypes.get(i)).getName()==value)
                            fieldDescriptor.setType((DataType)allowedTypes.get(i));
                    }
                    // A non-indexable type forces Indexed off and locks it, while an indexable
                    // type unlocks it without changing its value. Scale and size are then reset to
                    // the type's defaults, overwriting any earlier entries.
                    if (!fieldDescriptor.getType().isIndexable()){
                        fieldDescriptor.setIndexed(false);
                        fieldDescriptor.setIndexedEditable(false);
                    }
                    else {
                        fieldDescriptor.setIndexedEditable(true);
                    }
                    fieldDescriptor.setScale((fieldDescriptor.getType().getDefaultScale()));                
                    fieldDescriptor.setSize((fieldDescriptor.getType().getDefaultSize()));                
                break;
                }
                case NULL_ALLOWED: {
                    fieldDescriptor.setNullAllowed(((Boolean)value).booleanValue());
                    break;            
                }
                case INDEXED: {
                    fieldDescriptor.setIndexed(((Boolean)value).booleanValue());
                    break;            
                }
                case SIZE: {
                    fieldDescriptor.setSize(((Integer)value).intValue());
                    break;
                }

                case SCALE: {
                    fieldDescriptor.setScale(((Integer)value).intValue());
                    break;            
                }

                case DEFAULT_VALUE: {
                    String newDefaultValue = new String((String) value);
                    fieldDescriptor.setDefaultValue(newDefaultValue);
                    break;                    
                }                  
            }  
        }        
       
        public int getScaleMax() {
            return scaleMax;
        }

        public void setScaleMax(int scaleMax) {
            this.scaleMax = scaleMax;
        }

        public int getScaleMin() {
            return scaleMin;
        }

        public void setScaleMin(int scaleMin) {
            this.scaleMin = scaleMin;
        }

        public int getSizeMax() {
            return sizeMax;
        }

        public void setSizeMax(int sizeMax) {
            this.sizeMax = sizeMax;
        }

        public int getSizeMin() {
            return sizeMin;
        }

        public void setSizeMin(int sizeMin) {
            this.sizeMin = sizeMin;
        }
        
        /**
         * Only Indexed and Null Allowed hold Boolean values, and the renderer casts their
         * components to JCheckBox based on this check.
         */
        public boolean isBooleanColumn(int column) {
            return ((column==INDEXED)||(column==NULL_ALLOWED));
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public void setColumnNames(String[] columnNames) {
            this.columnNames = columnNames;
        }  
    }  
    
    /**
     * Writes the descriptor's contents to standard output through its print method.
     */
    public void printData(){
        descriptor.print();
    }
}
// end of the SQLStatementTable class
