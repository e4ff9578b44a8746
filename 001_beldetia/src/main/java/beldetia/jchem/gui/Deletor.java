/*
 * Lets the user pick a structure table and either drop it or delete its rows, optionally filtered
 * by a WHERE condition, after a yes/no confirmation. The run loads the table names from the
 * property data and shows a selection dialog that reads its last entries from the settings and
 * saves them back. It then calls TableInfo or UpdateHandler under a wait cursor. The menu bar is
 * disabled for the whole run and re-enabled in a finally block, and SQL and other errors are shown
 * in message boxes.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Helper class for the database tool for deleting structure
 * tables or rows of them
 */
public class Deletor implements Runnable {
    
    private JFrame parent;
    private Connection con;
    private ConnectionHandler conh;
    private Properties settings;
    
    /**
     * Helper class of the database tool to drop structure tables
     * or delete rows from them.
     * @param parent Parent frame for displaying message boxes 
     * @param conh ConnectionHandler object for database connection
     * @param settings GUI tool settings.
     */
    public Deletor(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        con = conh.getConnection();
        this.settings = settings;
    }
    
    
    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            
            Vector tables = null;
            
            Cursor prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                DatabaseProperties dbProp = new DatabaseProperties(conh);
                // Synthesis structure tables are removed from the list by name, so they are never
                // offered for dropping or row deletion.
                tables = dbProp.getStructureTableNames();
                String[] synthesisTables = dbProp.getSynthesisStructureTableNames();
                for(int x=0; x<synthesisTables.length; x++)
                    tables.remove(synthesisTables[x]);
            } finally {
                parent.setCursor(prevCursor);
            }
            
            
            TransferDialogData tdd;
            if ((tdd = selectTable(tables)) != null) {
                
                String questionText;
                if (!tdd.isDrop) {
                    questionText = "Are you sure you want to delete rows from table "
                            + tdd.selectedTable + "?";
                    // An empty condition leaves out the WHERE part, so the question and the delete
                    // both cover every row of the table.
                    if (!tdd.deleteWhereString.equals("")) {
                        questionText += "\n (WHERE " + tdd.deleteWhereString + ")";
                    }
                } else {
                    questionText = "Are you sure that you want to remove "
                            + tdd.selectedTable + "?";
                }
                
                boolean confirmed =
                        JOptionPane.showConfirmDialog(parent, questionText,
                        "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                
                if (confirmed) {
                    
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        if (tdd.isDrop) {
                            TableInfo.deleteTable(conh, tdd.selectedTable);
                        } else {
                            String where = "";
                            // The where string carries a leading space and the keyword, e.g. the
                            // condition id>5 becomes " WHERE id>5"; when the condition is empty
                            // the string stays empty.
                            if (! tdd.deleteWhereString.equals("")) {
                                where += " WHERE " +  tdd.deleteWhereString;
                            }
                            UpdateHandler.deleteRows(conh, tdd.selectedTable, where);
                        }
                    } finally {
                        parent.setCursor(prevCursor);
                    }
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            // Runs on every exit path, including the early ones where no table was chosen or the
            // user declined.
            parent.getJMenuBar().setEnabled(true);
        }
    }
    
    
    
    
    
    /**
     * Pop up a select table dialog and return the entered data or
     * <code>null</code>
     */
    private TransferDialogData selectTable(Vector tables) {
        // Previous entries are loaded from the settings, and the same value 2 is passed to the
        // dialog; the table list is replaced with the freshly read names.
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 2);
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 2);
        d.setData(tdd);
        d.show();
        tdd = d.getData();
        // Settings are saved only when the dialog returned data, so a cancel keeps the last saved
        // entries.
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }
    
    
}
