package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Helper class for GUI tools for connecting to a database.
 */
public class Connector {
    
    Properties settings;
    JFrame parent;
    String propertyTableName;
    
    /**
     * Creates a <code>Connector</code>.
     * @param parent Parent frame for creating modal dialogs.
     * @param settings GUI tool settings.
     */
    public Connector(JFrame parent, Properties settings) {
        this.settings = settings;
        this.parent = parent;
    }
    
    /**
     * Pops up a dialog box for entering connection data.
     * @return ConnectionHandler object initialized from the data dialog box, or
     * <code>null</code> if the dialog was cancelled.
     */
    private ConnectionHandler getConnectionData() {
        ConnectionHandler conh = new ConnectionHandler();
        conh.loadValuesFromProperties(settings);
        ConnectionDialog cd = new ConnectionDialog(parent);
        cd.setData(conh);
        cd.show();
        conh = cd.getData();
        // Settings are written back only when the dialog was not cancelled, so cancelling keeps
        // the earlier values.
        if (conh != null) {
            conh.storeValuesToProperties(settings);
        }
        return conh;
    }
    

    
    /**
     * Pops up a dialog box for entering connection data and
     * connects to a database.
     * If the property table exists, pending updates are performed after
     * confirmation by a dialog box; otherwise it offers to create the
     * property table.
     * @return the connection handler that was used for connecting 
     * or <code>null</code> if the action was cancelled.
     */
    public ConnectionHandler go() {
        ConnectionHandler conh = null;
        try {
            conh = getConnectionData();
            if (conh == null) {
                return null;
            }
            
            JFrame frame = MessageDialog.showWaitMessage(
                    "Connecting to database. Please wait.");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // The wait window is disposed in the finally block so it closes even when connect
            // throws, and the parent is then brought back to the front.
            try {
                conh.connect();
            } finally {
                frame.dispose();
                if (parent != null) {
                    parent.toFront();
                }
            }
            // A handler left without a connection is reported to the caller as null, the same as a
            // cancel.
            if (conh.getConnection() == null) {
                return null;
            }
            
            if (DatabaseProperties.propertyTableExists(conh)) {
                Updater ud = new Updater(conh);
                Updater.UpdateInfo ui = null;
                // Updates are offered one at a time. Declining one ends the loop but still returns
                // the open handler, and the remaining updates are left unapplied. For a
                // regeneration step the tables are regenerated before the update itself runs.
                while ((ui = ud.getNextUpdateInfo()) != null) {
                    boolean choseYes = displayMessage(ui);
                    if (!choseYes) {
                        //do not update, just open the database
                        return conh;
                    }
                    if (ui.isRegeneration) {
                        Regenerator.regenerateTables(ui.entityList, conh, false, null, 0, parent);
                    }
                    performUpdate(ud);
                }
            } else {
                if (JOptionPane.showConfirmDialog(parent,
                        "Are you sure that you want to create property table "
                                + conh.getPropertyTable() + " ?\n"
                                + "This means creating a new JChem environment.",
                                "",
                                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // Declining to create the property table returns null even though a connection
                    // is open.
                    return null;
                }
                DatabaseProperties.createPropertyTable(conh);
                MessageDialog.showMessage(parent,
                        "Table " + conh.getPropertyTable() + " has been created.\n"
                                + "It will store information on tables containing structures.\n"
                                + "If necessary, please grant read/write access rights on\n"
                        + "this table to users\n");
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
        // After an error has been reported in a dialog, the handler is still returned rather than
        // null.
        return conh;
    }
    
    
    /**
     * Performs an update using an {@link Updater} object.
     */
    private void performUpdate(Updater ud) {
        Cursor prevCursor = null;
        // With a parent, its cursor and enabled state are restored in the finally block, on both
        // the success and the SQL error path.
        if (parent != null) {
            prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            parent.setEnabled(false);
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            String message = ud.performCurrentUpdate();
            MessageDialog.showMessage(parent, message);
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(parent, e);
            return;
        } finally {
            if (parent != null) {
                parent.setCursor(prevCursor);
                parent.setEnabled(true);
            }
        }
        
    }
    
    /**
     * Displays the message for the given {@link Updater.UpdateInfo} and
     * asks for confirmation.
     * @return if <code>true</code>, then the update has to be performed
     * automatically, if <code>false</code> then the user pressed the NO button
     * and the operation should be cancelled.
     * @exception SQLException on any SQL exception.
     */
    boolean displayMessage(Updater.UpdateInfo ui) throws SQLException {
        String[] oldTables = ui.entityList;
        String names = "";
        if (oldTables != null && oldTables.length > 0) {
            for (int x = 0; x < oldTables.length; x++) {
                names = names + oldTables[x] + "\n";
                // At most 20 names are listed. After the 20th name (x == 19) a marker line is
                // added and the loop stops, so 25 tables show 20 names plus the marker.
                if (x == 19) {
                    names = names + "... too many objects to display ...\n";
                    break;
                }
            }
        }
        String text = null;
        // A null or empty entity list shows only the update message.
        if (names.length() > 0) {
            text =
                ui.message + "\n"
                + "Object list:\n\n" + names;
        } else {
            text = ui.message;
        }
        int choice = JOptionPane.showConfirmDialog(parent, text, "",
                JOptionPane.YES_NO_OPTION);
        return choice == JOptionPane.YES_OPTION;
    }
    
    
}
