/*
 * Lets the user choose one or all structure tables and rebuilds them through UpdateHandler,
 * optionally changing standardization and the stored stereo setting. run reads the table names
 * under a wait cursor, shows a TransferDialog through selectTable, asks for confirmation, turns
 * the choice into a String array and passes it to the static regenerateTables. regenerateTables
 * can also be called with a null parent. It handles each table in order with its own progress
 * window. Cancelling stops the tables that remain.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Runnable that asks the user which structure tables to regenerate and regenerates them.
 */
public class Regenerator implements Runnable {
    private JFrame parent;
    private ConnectionHandler conh;
    /**
     * Holds the dialog choices between runs; selectTable reads them and writes them back.
     */
    private Properties settings;

    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run() {
        // Disabling the menu bar keeps other actions from starting meanwhile; the outer finally
        // re-enables it on every exit, including dialog cancel and No.
        parent.getJMenuBar().setEnabled(false);
        try {
            Vector tables;
            Cursor prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                DatabaseProperties dbprop = new DatabaseProperties(conh);
                tables = dbprop.getStructureTableNames();
            }
            finally {
                // Restored in its own finally so a failed table lookup reaches the catch blocks
                // with the normal cursor.
                parent.setCursor(prevCursor);
            }
            
            if (tables.size() == 0) {
                MessageDialog.showMessage(parent, "No tables to regenerate.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }

            TransferDialogData tdd;
            // A null result means the dialog was dismissed without data.
            if ((tdd = selectTable(tables)) == null) {
                return;
            }
            
            String msg = null;
            if (tdd.regenerateAll) {
                msg = "Are you sure you want to regenerate all tables ?";
            }
            else {
                msg = "Are you sure you want to regenerate table \"" + tdd.selectedTable + "\" ?";
            }
            // Only an explicit No stops here; closing the dialog returns CLOSED_OPTION and
            // regeneration goes on.
            if (JOptionPane.showConfirmDialog(parent, msg, "", 
                    JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                return;
            }

            ArrayList tableNames = new ArrayList();
            if (tdd.regenerateAll) {
                tableNames.addAll(tables);
            }
            else {
                tableNames.add(tdd.selectedTable);
            }
            int count = tableNames.size();
            // Each element is cast to String, so the names from getStructureTableNames must be
            // Strings.
            String[] tableList = new String[count];
            for (int x = 0; x < count; x++) {
                tableList[x] = (String)tableNames.get(x);
            }

            String standardizerConfig = tdd.standardizerConfig;
            // 1 = absolute stereo, 2 = relative stereo
            int stereo = tdd.absoluteStereo ? 1 : 2;
            // stereo is always 1 or 2 here, never 0, so a run from the menu always rewrites the
            // table's absoluteStereo property.
            regenerateTables(tableList, conh, tdd.changeStandardization,
                standardizerConfig, stereo, parent);
        }
        catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
            return;
        }
        catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        }
        finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    /**
     * absoluteStereo 1 stores "true" and 2 stores "false"; any other nonzero value also stores
     * "true". SQL and other errors are shown in a dialog and not rethrown, which ends the loop.
     */
    public static void regenerateTables(String[] tableNames, ConnectionHandler conh, 
            boolean changeStandardization, String standardizationConfig, int absoluteStereo, JFrame parent) {
        try {
            for (int x = 0; x < tableNames.length; x++) {
                String tableName = tableNames[x];

                final ProgressReporter progress = new ProgressReporter(parent,
                    "Regenerating " + tableName + " ...", "Molecule: ", 
                    true, 1L, 1L);
                Cursor prevCursor = null;
                if (parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // The frame stays disabled while the table regenerates and is restored in the
                    // finally below.
                    parent.setEnabled(false);
                }
                boolean canceled = false;
                try {
                    // 0 leaves the table's stereo setting unchanged
                    if (absoluteStereo != 0) {
                        DatabaseProperties dbprop = new DatabaseProperties(conh);
                        dbprop.setProperty("table." + tableName + ".absoluteStereo",
                            "" + (absoluteStereo != 2));
                    }
                    
                    UpdateHandler.regenerateTable(conh, tableName, changeStandardization, 
                        standardizationConfig, progress);
                    // Cancellation is checked after regenerateTable returns and kept in a flag.
                    // This lets the cursor and progress window be reset before the message
                    // appears.
                    if (progress.isCanceled()) {
                        canceled = true;
                    }
                }
                finally {
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    progress.close();
                }
                if (canceled) {
                    MessageDialog.showMessage(parent, "Regeneration cancelled");
                    // Tables already regenerated stay done; only later entries in tableNames are
                    // skipped.
                    return;
                }            
            }
        }
        catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
            return;
        }
        catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        }
        finally {
            // Guarded because callers may pass no frame.
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    private TransferDialogData selectTable(Vector tables) {
        // The dialog is seeded with the last saved choices. They are saved back only when it
        // returns data, so a cancelled dialog leaves the settings unchanged.
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 3);
        tdd.tables = tables;
        
        TransferDialog dialog = new TransferDialog(parent, 3, conh);
        dialog.setData(tdd);
        dialog.show();
        tdd = dialog.getData();
        
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }
}
