/*
 * Builds a modal Swing dialog for editing a table-creating SQL statement and a two-column table
 * that maps column names to Chemical Terms expressions. The dialog's constructor first builds a
 * CenterPanel, which creates and lays out every widget by writing straight into the dialog's own
 * fields. The dialog then wires the OK, Cancel and window-close handlers, each of which ends in
 * doClose recording RET_OK or RET_CANCEL. After the dialog closes, getData and getChemTermColsCfg
 * read the text area and the table model. The table model keeps a trailing blank row for new
 * entries, and MyTable opens a cell's editor as soon as that cell is selected.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class SQLStatementDialog extends javax.swing.JDialog {
    
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel centerPanel;
    private MyTable ctColCfgTable;
    private JPanel ctColsCfgPanel;
    private JScrollPane ctColsConfScrollPane;
    private JLabel jLabel1;
    private JButton okButton;
    private JLabel sqlLabel;
    private JPanel sqlPanel;
    private JTextArea sqlText;
    private JScrollPane sqlTextScrollPane;
    
    /**
     * Starts as RET_CANCEL, so a dialog closed without pressing OK reports cancel; only doClose
     * changes it.
     */
    private int returnStatus = RET_CANCEL;
    
    
    /** Creates a new modal dialog */
    public SQLStatementDialog(java.awt.Frame parent) {
        // The true argument makes the dialog modal, so showing it blocks the caller until doClose
        // hides it.
        super(parent, true);
        initComponents();
        // Sizes the dialog from its content, whose preferred size CenterPanel fixes at 550 by 600.
        pack();
    }
    
    public int getReturnStatus() {
        return returnStatus;
    }
    
    private void initComponents() {
        getContentPane().setLayout(new BorderLayout());
        
        // Must come first: CenterPanel's constructor creates sqlText, okButton, cancelButton and
        // the table in this dialog's fields, and the lines below dereference them.
        centerPanel = new CenterPanel(this);
        
        // Raises the text area's font to at least 12 points, keeping its family and style; a font
        // of 12 or more is left as it is.
        int mintFontSize = 12;
        Font font = sqlText.getFont();
        if(font.getSize()<mintFontSize){
            // get a larger font
            Font newFont = new Font(font.getName(),font.getStyle(),mintFontSize);
            sqlText.setFont(newFont);
        }
        
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        
        // Closing the window through its frame counts as Cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        
        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
    }
    
    private void okButtonActionPerformed(ActionEvent evt) {
        // Commits a value still being typed in a table cell to the model before closing; without
        // this, getChemTermColsCfg would not see that last edit.
        if(ctColCfgTable.isEditing()){
            // stop current cell edit
            ctColCfgTable.getDefaultEditor(String.class).stopCellEditing();
        }
        doClose(RET_OK);
    }
    
    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /** Closes the dialog */
    final void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }
    
    private void doClose(int retStatus) {
        // Every close path comes here; the status is stored before hiding and disposing, and the
        // widgets keep their contents, so getData and getChemTermColsCfg can read them afterwards.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone launch with a throwaway parent frame, showing the dialog with empty contents.
        new SQLStatementDialog(new Frame()).show();
    }
    
    /** sets the sql statement string for editing / viewing purposes */
    public void setData(String title, String sql) {
        setTitle(title);
        // Call before showing the dialog; the given text replaces whatever the area held.
        sqlText.setText(sql);
    }
    
    /** returns the edited sql statement, or null if the dialog was not accepted */
    public String getData() {
        String sql = null;
        
        // Text is returned only after OK; Cancel or a window close yields null even if the user
        // edited the statement.
        if(returnStatus == RET_OK){
            sql = sqlText.getText();
        }
        
        return sql;
    }
    
    // chemical terms config
    
    /** returns the column-to-chemical terms mapping as set in the dialog
     * Map<String column_name, String cterms_expr>
     * return null in case no data is available
     */
    public Map getChemTermColsCfg() {
        Map ctColsCfg = null;
        
        TableModel ctColsCfgModel = ctColCfgTable.getModel();
        // The model keeps a blank row at the end for new input, so the last row is left out: with
        // rows [A, x], [B, y] and the blank row, the count is 3 - 1 = 2 and both pairs are read;
        // with only the blank row the count is 0 and null is returned rather than an empty map.
        int ctColCount = ctColsCfgModel.getRowCount() -1;
        if(ctColCount > 0){
            ctColsCfg = new HashMap();
            for(int ix=0; ix<ctColCount; ix++){
                Object tableName = ctColsCfgModel.getValueAt(ix,0);
                Object ctExpr = ctColsCfgModel.getValueAt(ix,1);
                // Column 0 is the key, so if two rows share a name the later row's expression
                // replaces the earlier one; values are the cell objects as stored, not trimmed.
                ctColsCfg.put(tableName,ctExpr);
            }
        }
        
        return ctColsCfg;
    }
    
    /**
     * Content panel of the dialog; constructing it fills in the owning dialog's widget fields, so
     * it is built from the dialog's initComponents before those fields are used.
     */
    public static class CenterPanel extends JPanel {
        
        private SQLStatementDialog dialog;
        
        public CenterPanel(SQLStatementDialog dialog) {
            super();
            this.dialog = dialog;
            initComponents();
            // Enforces a minimum row height of 20 pixels; taller rows are kept.
            if (dialog.ctColCfgTable.getRowHeight() < 20) {
                dialog.ctColCfgTable.setRowHeight(20);
            }
            ((DefaultCellEditor) dialog.ctColCfgTable.getDefaultEditor(String.class)).setClickCountToStart(1);
            // Selected cells are drawn black on white, like plain cells, since selecting a cell
            // immediately opens its editor in MyTable.
            dialog.ctColCfgTable.setSelectionForeground(Color.BLACK);
            dialog.ctColCfgTable.setSelectionBackground(Color.WHITE);
            
            setPreferredSize(new Dimension(550, 600));
        }
        
        /**
         * Two-column model that starts with one blank row and, on each edit, prunes rows whose
         * cells are both blank and appends a blank row once the last row is fully filled, leaving
         * a place to type a new mapping.
         */
        private static class MyTableModel extends DefaultTableModel {
            
            private final SQLStatementDialog.CenterPanel panel;
            
            public MyTableModel(SQLStatementDialog.CenterPanel panel) {
                super(new Object[][]{{null, null}}, new String[]{"Column Name", "Chemical Terms Expression"});
                this.panel = panel;
            }
            
            public void setValueAt(Object aValue, int row, int column) {
                super.setValueAt(aValue, row, column);

                //remove empty row
                if (isCellEmpty(row, 0) && isCellEmpty(row, 1) && (row > 0 || getRowCount() > 1)) {
                    removeRow(row);
                }
                
                //create new empty row
                int rowCount = getRowCount();
                // A new blank row is appended only when both cells of the last row hold text;
                // filling just one of them adds nothing.
                if ((!isCellEmpty(rowCount - 1, 0)) && (!isCellEmpty(rowCount - 1, 1))) {
                    addRow(new Object[]{null, null});
                }
                
            }
            
            private boolean isCellEmpty(int row, int column) {
                Object aValue = getValueAt(row, column);
                
                // Null, empty and whitespace-only values all count as blank, judged on the value's
                // string form.
                if ((aValue == null) || (String.valueOf(aValue).trim().length() == 0)) {
                    return true;
                }
        
                return false;
            }
        }
        
        /**
         * Creates the widgets into the owning dialog's fields and arranges them: the SQL area
         * above the mapping table in a GridBag panel, and the OK/Cancel row at the bottom of this
         * panel.
         */
        private void initComponents(){
            java.awt.GridBagConstraints gridBagConstraints;
            
            dialog.centerPanel = new javax.swing.JPanel();
            dialog.sqlPanel = new javax.swing.JPanel();
            dialog.sqlLabel = new javax.swing.JLabel();
            dialog.sqlTextScrollPane = new javax.swing.JScrollPane();
            dialog.sqlText = new javax.swing.JTextArea();
            dialog.ctColsCfgPanel = new javax.swing.JPanel();
            dialog.jLabel1 = new javax.swing.JLabel();
            dialog.ctColsConfScrollPane = new javax.swing.JScrollPane();
            dialog.ctColCfgTable = new MyTable();
            dialog.buttonPanel = new javax.swing.JPanel();
            dialog.okButton = new javax.swing.JButton();
            dialog.cancelButton = new javax.swing.JButton();

            setLayout(new java.awt.BorderLayout());

            dialog.centerPanel.setLayout(new java.awt.GridBagLayout());

            dialog.sqlPanel.setLayout(new java.awt.BorderLayout(5, 5));

            dialog.sqlLabel.setText("Create Table SQL Statement:");
            dialog.sqlPanel.add(dialog.sqlLabel, java.awt.BorderLayout.NORTH);

            dialog.sqlText.setColumns(80);
            dialog.sqlText.setLineWrap(true);
            dialog.sqlText.setRows(300);
            dialog.sqlText.setToolTipText("SQL statement for table creation. Add new columns if needed");
            dialog.sqlText.setWrapStyleWord(true);
            dialog.sqlTextScrollPane.setViewportView(dialog.sqlText);

            dialog.sqlPanel.add(dialog.sqlTextScrollPane, java.awt.BorderLayout.CENTER);

            gridBagConstraints = new java.awt.GridBagConstraints();
            // REMAINDER ends the grid row, so the mapping table panel is placed on the next row
            // below the SQL area.
            gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            // The SQL area takes 0.8 of spare height and the mapping table 0.2.
            gridBagConstraints.weighty = 0.8;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
            dialog.centerPanel.add(dialog.sqlPanel, gridBagConstraints);

            dialog.ctColsCfgPanel.setLayout(new java.awt.BorderLayout(5, 5));

            dialog.jLabel1.setText("Chemical Terms for auto-calculating column values:");
            dialog.ctColsCfgPanel.add(dialog.jLabel1, java.awt.BorderLayout.NORTH);

            dialog.ctColsConfScrollPane.setToolTipText("Specify Chemical Terms based-columns and the corresponding Chemical Terms expressions. These columns must also be included in the create sql statement above.");
            dialog.ctColCfgTable.setModel(new javax.swing.table.DefaultTableModel(
                    new Object [][]{
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                    },
                    new String[]{
                        "Title 1", "Title 2", "Title 3", "Title 4"
                    }
            ));
            // This is the model the table keeps and getChemTermColsCfg reads.
            dialog.ctColCfgTable.setModel(new MyTableModel(this));
            dialog.ctColsConfScrollPane.setViewportView(dialog.ctColCfgTable);

            dialog.ctColsCfgPanel.add(dialog.ctColsConfScrollPane, java.awt.BorderLayout.CENTER);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.2;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
            dialog.centerPanel.add(dialog.ctColsCfgPanel, gridBagConstraints);

            add(dialog.centerPanel, java.awt.BorderLayout.CENTER);

            dialog.buttonPanel.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT));

            dialog.okButton.setText("Ok");
            dialog.okButton.setToolTipText("Accept SQL statement");
            dialog.buttonPanel.add(dialog.okButton);

            dialog.cancelButton.setText("Cancel");
            dialog.buttonPanel.add(dialog.cancelButton);

            add(dialog.buttonPanel, java.awt.BorderLayout.SOUTH);

        }
    }
    
    /**
     * Table that opens a cell's editor as soon as that cell becomes selected, reacting to both row
     * and column selection changes.
     */
    public static class MyTable extends JTable {
        
        /**
         * Last cell put into editing, so repeated selection events for the same cell do not
         * restart its edit; -1 means none yet.
         */
        int prevCol = -1, prevRow = -1;
        
        /**
         * JTable receives this as a column-model listener; it catches moves to another column
         * within the same row.
         */
        public void columnSelectionChanged(ListSelectionEvent arg0) {
            cellSelectionChanged();
            
        }
        
        /**
         * JTable receives this for row selection changes as a list-selection listener.
         */
        public void valueChanged(ListSelectionEvent arg0) {
            cellSelectionChanged();
        }
        
        public void cellSelectionChanged() {
            int row = getSelectedRow();
            int col = getSelectedColumn();
            // A negative index means nothing is selected, and no edit is started.
            if (row >= 0 && col >= 0) {
                if (row == prevRow && col == prevCol) {
                    return;
                }
                prevRow = row;
                prevCol = col;
                editCellAt(row, col);
            }
        }
        
        public boolean editCellAt(int row, int column, java.util.EventObject e) {
            boolean retVal = super.editCellAt(row, column, e);
            if (retVal) {
                // Moves keyboard focus into the editor component, JTable's protected reference to
                // the active editor, so typing goes straight into the cell.
                editorComp.requestFocus();
            }
            return retVal;        
        }
    }
    
}
