/*
 * Runs the interactive creation of a structure table. A dialog collects the table settings, and a
 * probe query checks that the name is free. An editable CREATE TABLE statement is then shown for
 * review, and the table is created from the reviewed statement together with a hash index
 * statement. Cancelling either dialog ends the run without a message, and SQL and other errors are
 * reported in a message box rather than thrown.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableCreateDialogData;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.awt.Frame;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Helper class for the database tool for creating structure
 * tables
 */
public class Creator implements Runnable {
    Frame parent;
    ConnectionHandler conh;

    public Creator(Frame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }

    public void run() {
        try {
            TableCreateDialog tcDialog = new TableCreateDialog(parent, true);
            tcDialog.show();

            TableCreateDialogData tcdd = tcDialog.getData();
            if (tcdd == null) {
                return;
            }
            // The name is trimmed before use, so a name of only blanks is rejected as empty and
            // the trimmed name is what goes into every generated statement.
            tcdd.tableName = tcdd.tableName.trim();
            if (tcdd.tableName.equals("")) {
                MessageDialog.showMessage(parent, "Empty name");
                return;
            }

            // the table exists if a query on it succeeds
            boolean exists = true;
            Statement stmt = conh.getConnection().createStatement();
            try {
                // WHERE 1=2 makes the probe return no rows; any SQLException, whatever its cause,
                // is taken to mean the table is missing.
                stmt.execute("SELECT * FROM " + tcdd.tableName + " WHERE 1=2");
                stmt.close();
            } catch (SQLException e) {
                exists = false;
            }

            if (!exists) {
                String standardizerConfig = tcdd.standardizerConfig;
                
                SQLStatementDialog sqlDialog = new SQLStatementDialog(parent);
                DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
                String sqlCreateTable = TableInfo.createCreateTableStatement(tcdd.tableName, dbOptions, 
                        tcdd.numberOfBits, conh, tcdd.structuralKeyColumnCount);
                sqlDialog.setData("Create Table SQL / Chemical Terms Columns",sqlCreateTable);
                sqlDialog.show();
                // The text returned from the dialog replaces the generated statement, so edits
                // made there are what gets executed; a null result skips creation with no message.
                sqlCreateTable = sqlDialog.getData();
                Map chemTermColsCfg = sqlDialog.getChemTermColsCfg();
                
                if (sqlCreateTable != null) {
                    String sqlCreateIndexOnHash = TableInfo.createCreateIndexOnHashStatement(conh.getConnection(), tcdd.tableName);

                    // The wait cursor is restored in the finally block even if createTable throws;
                    // the error then reaches the catch blocks below and the success message is
                    // skipped.
                    Cursor prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        
                        TableInfo.createTable(conh, dbOptions,
                                tcdd.tableName, tcdd.numberOfBits, tcdd.numberOfOnes,
                                tcdd.numberOfEdges, tcdd.structuralKeyColumnCount,
                                tcdd.structuralKeys, tcdd.absoluteStereo, tcdd.tableType,
                                sqlCreateTable, sqlCreateIndexOnHash, standardizerConfig, chemTermColsCfg);

                    } finally {
                        parent.setCursor(prevCursor);
                    }                    

                    MessageDialog.showMessage(parent, "Table " + tcdd.tableName
                            + " is created successfully.\n"
                            + "If necessary, please grant rights for users "
                            + "to access it.");
                }
            } else {
                MessageDialog.showMessage(parent,
                        "Table already exists in the database");
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
    }
}
