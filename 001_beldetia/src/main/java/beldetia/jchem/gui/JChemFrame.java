/*
 * Main window that keeps one database connection and lists its structure tables with their row
 * counts. The conh and settings fields are shared by every action. connect replaces conh and
 * setConnected enables the table menu items to match. Create, delete and regenerate tools run on a
 * plain thread via runTool. Import and export are first set up on the event thread through
 * TransferDialog, then run on a worker thread via runJob. Both runners come back to the event
 * thread to list the tables again with refresh. Settings are written to the user's file after
 * connecting, after each dialog that changes them, after each tool and on close.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Main window of the structure database manager: connects through {@link Connector}, lists
 * the structure tables with their row counts and starts the table tools (create, import,
 * export, delete, regenerate, options).
 */
public class JChemFrame extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null if the SettingsHandler constructor throws; saveSettings then writes nothing.
     */
    private SettingsHandler settingsHandler;
    /**
     * Shared with the connector, the tools and the transfer dialogs, and written back to file by
     * saveSettings.
     */
    private Properties settings;
    /**
     * The open connection, or null when not connected. Every table action works through it.
     */
    private ConnectionHandler conh;

    /**
     * Read-only list of table names and row counts, refilled by refresh and cleared by disconnect.
     */
    private final DefaultTableModel tableModel =
            new DefaultTableModel(new Object[] {"Structure table", "Rows"}, 0) {
                private static final long serialVersionUID = 1L;
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
    private final JLabel statusLabel = new JLabel(" ");

    private final JMenuItem connectItem = item("Connect...");
    private final JMenuItem disconnectItem = item("Disconnect");
    private final JMenuItem optionsItem = item("Options...");
    private final JMenuItem exitItem = item("Exit");
    private final JMenuItem createItem = item("Create table...");
    private final JMenuItem importItem = item("Import file...");
    private final JMenuItem exportItem = item("Export to file...");
    private final JMenuItem deleteItem = item("Delete / drop...");
    private final JMenuItem regenerateItem = item("Regenerate...");
    private final JMenuItem refreshItem = item("Refresh");

    /** Creates the window; the settings come from the user's settings file. */
    public JChemFrame() {
        super("JChem Manager");
        try {
            settingsHandler = new SettingsHandler();
            settings = settingsHandler.getSettings();
        } catch (IOException e) {
            // A missing or unreadable settings file is reported, and the window starts with empty
            // settings.
            System.err.println("Cannot read settings: " + e.getMessage());
            settings = new Properties();
        }
        JMenuBar bar = new JMenuBar();
        JMenu db = new JMenu("Database");
        db.add(connectItem);
        db.add(disconnectItem);
        db.add(optionsItem);
        db.addSeparator();
        db.add(exitItem);
        JMenu table = new JMenu("Table");
        table.add(createItem);
        table.add(importItem);
        table.add(exportItem);
        table.add(deleteItem);
        table.add(regenerateItem);
        table.addSeparator();
        table.add(refreshItem);
        bar.add(db);
        bar.add(table);
        setJMenuBar(bar);
        // A single listener serves all items; actionPerformed tells them apart by their source.
        for (JMenuItem mi : new JMenuItem[] {connectItem, disconnectItem, optionsItem, exitItem,
                createItem, importItem, exportItem, deleteItem, regenerateItem, refreshItem}) {
            mi.addActionListener(this);
        }
        getContentPane().add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setPreferredSize(new Dimension(600, 400));
        pack();
        setLocationRelativeTo(null);
        // Called last so that all connection-dependent items start disabled and the status reads
        // "Not connected".
        setConnected(false);
    }

    private static JMenuItem item(String text) {
        return new JMenuItem(text);
    }

    /**
     * Asks for the connection data and connects; on success the structure tables are listed.
     * @param parent the frame that owns the dialogs
     */
    public void connect(JChemFrame parent) {
        ConnectionHandler c = new Connector(parent, settings).go();
        // Only a successful new connection replaces the old one. A cancelled or failed attempt
        // leaves the current connection as it was.
        if (c != null && c.isConnected()) {
            // The old connection is closed before conh is overwritten, so it is not left open once
            // conh points to the new one.
            disconnect();
            conh = c;
            saveSettings();
            // setConnected reads conh.getUrl(), so conh must be assigned first.
            setConnected(true);
            refresh();
        }
    }

    private void disconnect() {
        if (conh != null) {
            try {
                conh.close();
            } catch (SQLException e) {
                // closing only
            }
            conh = null;
        }
        // Clearing the rows runs even when there was no connection, so the list never shows tables
        // of a closed connection.
        tableModel.setRowCount(0);
        setConnected(false);
    }

    private void setConnected(boolean connected) {
        disconnectItem.setEnabled(connected);
        optionsItem.setEnabled(connected);
        createItem.setEnabled(connected);
        importItem.setEnabled(connected);
        exportItem.setEnabled(connected);
        deleteItem.setEnabled(connected);
        regenerateItem.setEnabled(connected);
        refreshItem.setEnabled(connected);
        // With connected true this requires conh to be non-null.
        statusLabel.setText(connected ? "Connected to " + conh.getUrl() : "Not connected");
    }

    /** Lists the structure tables with their row counts. */
    private void refresh() {
        tableModel.setRowCount(0);
        if (conh == null) {
            return;
        }
        try {
            Vector names = new DatabaseProperties(conh).getStructureTableNames();
            Statement st = conh.getConnection().createStatement();
            try {
                for (int i = 0; i < names.size(); i++) {
                    String name = (String)names.elementAt(i);
                    Object count;
                    try {
                        // Each table gets its own count query. A failing one shows "?" in the Rows
                        // column instead of ending the listing.
                        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + name);
                        // COUNT(*) yields exactly one row, so the result of next is not checked.
                        rs.next();
                        count = Integer.valueOf(rs.getInt(1));
                        rs.close();
                    } catch (SQLException e) {
                        count = "?";
                    }
                    tableModel.addRow(new Object[] {name, count});
                }
            } finally {
                // The statement is closed even when a row cannot be added or a query throws
                // something other than SQLException.
                st.close();
            }
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
    }

    private Vector tableNames() throws SQLException {
        return new DatabaseProperties(conh).getStructureTableNames();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == connectItem) {
            connect(this);
        } else if (src == disconnectItem) {
            disconnect();
        } else if (src == exitItem) {
            close();
            System.exit(0);
        } else if (src == refreshItem) {
            refresh();
        } else if (src == optionsItem) {
            options();
        } else if (src == createItem) {
            runTool(new Creator(this, conh));
        } else if (src == deleteItem) {
            runTool(new Deletor(this, conh, settings));
        } else if (src == regenerateItem) {
            runTool(new Regenerator(this, conh, settings));
        } else if (src == importItem) {
            importFile();
        } else if (src == exportItem) {
            exportFile();
        }
    }

    /** Runs a table tool on its own thread and lists the tables again when it ends. */
    private void runTool(final Runnable tool) {
        // The tool runs off the event thread so the window keeps repainting; the menu items stay
        // enabled while it runs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    tool.run();
                } finally {
                    // The finally block saves the settings and lists the tables again even when
                    // the tool throws.
                    saveSettings();
                    // refresh changes the Swing table model, so it is queued on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }).start();
    }

    private void options() {
        try {
            OptionsDialog d = new OptionsDialog(this, true, conh);
            // The dialog starts from the options stored in the database. They are written back
            // only when getData returns non-null.
            d.setData(DatabaseOptions.getFromDatabase(conh));
            d.show();
            DatabaseOptions opts = d.getData();
            if (opts != null) {
                opts.save(conh);
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(this, ex);
        }
    }

    /** Shows the transfer dialog of the given type filled from the settings. */
    private TransferDialogData transferData(int type) throws SQLException {
        // type is 0 for import and 1 for export, as passed by importFile and exportFile.
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, type);
        // The table list is read fresh from the database each time the dialog opens.
        tdd.tables = tableNames();
        TransferDialog d = new TransferDialog(this, type, conh);
        d.setData(tdd);
        d.show();
        tdd = d.getData();
        // Settings are stored only when the dialog returns data.
        if (tdd != null) {
            tdd.save(settings);
            saveSettings();
        }
        return tdd;
    }

    private void importFile() {
        try {
            final TransferDialogData tdd = transferData(0);
            // A dialog closed without a result or without a selected table ends the import
            // quietly.
            if (tdd == null || tdd.selectedTable == null) {
                return;
            }
            String connections = chooseFieldConnections(tdd);
            // An empty string marks a cancelled pairing dialog. null is passed on unchanged and
            // means pairing by name only.
            if ("".equals(connections)) {
                return; // cancelled
            }
            final Importer imp = new Importer();
            imp.setConnectionHandler(conh);
            imp.setInput(tdd.fileName);
            imp.setTableName(tdd.selectedTable);
            imp.setLinesToCheck(tdd.numberOfLines);
            imp.setHaltOnError(tdd.isHaltAtError);
            imp.setDuplicateImportAllowed(tdd.areDuplicateStructuresAllowed);
            imp.setEmptyStructuresAllowed(tdd.allowEmptyStructures);
            imp.setSetChiralFlag(tdd.setChiralFlag);
            imp.setFieldConnections(connections);
            imp.setInfoStream(System.err);
            // All configuration happens here on the event thread; init and importMols run later on
            // runJob's worker thread.
            runJob("Importing " + tdd.fileName, new Job() {
                public String run() throws Exception {
                    imp.init();
                    int n = imp.importMols();
                    return n + " structures imported into " + tdd.selectedTable + " ("
                            + imp.getDuplicates() + " duplicates, "
                            + imp.getEmptyStructures() + " empty structures skipped)";
                }
            });
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(this, ex);
        }
    }

    /**
     * Shows the pairing of the table columns with the fields of the file, as found by name.
     * @return the chosen pairings for {@link Importer#setFieldConnections}, null for pairing by
     * name only, or "" if the user cancelled
     */
    private String chooseFieldConnections(TransferDialogData tdd) throws Exception {
        FileInfo fileInfo;
        // The file is read once here only to collect its field names, using the same line count
        // the importer is later given.
        InputStream in = new BufferedInputStream(new FileInputStream(tdd.fileName));
        try {
            fileInfo = ImportFileHandler.collectFileInfo(in, new ProgressWriter("", 0L, 0L),
                    tdd.numberOfLines);
        } finally {
            in.close();
        }
        TableInfo tableInfo = TableInfo.getTableInfo(conh, new Properties(), tdd.selectedTable);
        // FieldConnectTableModel takes its starting pairings from the other names this call leaves
        // on the table's fields.
        tableInfo.autoConnectFieldsForImport(fileInfo.fieldNames, new Properties());
        FieldConnectTableModel model = new FieldConnectTableModel(tableInfo);
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(1).setCellEditor(
                new ConnectTableCellEditor(model, fileInfo.fieldNames));
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(400, 200));
        int r = JOptionPane.showConfirmDialog(this, sp, "Connect fields",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any result but OK, including closing the dialog, counts as cancel.
        if (r != JOptionPane.OK_OPTION) {
            return "";
        }
        if (table.isEditing()) {
            // A cell still being edited is committed first; otherwise its value would not reach
            // the model.
            table.getCellEditor().stopCellEditing();
        }
        // null here, when no row has a file field chosen, is passed on by importFile as pairing by
        // name only.
        return model.getConnections();
    }

    private void exportFile() {
        try {
            final TransferDialogData tdd = transferData(1);
            if (tdd == null || tdd.selectedTable == null) {
                return;
            }
            runJob("Exporting " + tdd.selectedTable, new Job() {
                public String run() throws Exception {
                    // The file is opened inside the job, so a failure to create it is reported by
                    // runJob like any other job error.
                    OutputStream os = new FileOutputStream(tdd.fileName);
                    try {
                        Exporter ex = new Exporter();
                        ex.setConnectionHandler(conh);
                        ex.setTableName(tdd.selectedTable);
                        ex.setOutputStream(os);
                        // The output format is chosen from the file name.
                        ex.setFormat(FileInfo.getFormat(tdd.fileName));
                        ex.setDefaults(true);
                        int n = ex.writeAll();
                        return n + " structures written to " + tdd.fileName;
                    } finally {
                        // The stream is closed even when writeAll fails.
                        os.close();
                    }
                }
            });
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(this, ex);
        }
    }

    /** A long task; returns the message shown when it ends. */
    private interface Job {
        String run() throws Exception;
    }

    /** Runs a job off the event thread with a wait cursor and reports its outcome. */
    private void runJob(String status, final Job job) {
        // Status, cursor and menu bar are changed before the worker starts and restored in the
        // invokeLater block after it ends.
        statusLabel.setText(status + "...");
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        getJMenuBar().setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                String msg = null;
                Throwable err = null;
                try {
                    msg = job.run();
                } catch (Throwable t) {
                    err = t;
                }
                // Final copies are made because the inner Runnable can only read final locals.
                final String m = msg;
                final Throwable t = err;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setCursor(Cursor.getDefaultCursor());
                        getJMenuBar().setEnabled(true);
                        // Resets the status text to the connection state. On success it is then
                        // replaced by the job's message, so "Importing f..." becomes for example
                        // "5 structures imported into T (0 duplicates, 1 empty structures
                        // skipped)".
                        setConnected(conh != null);
                        // SQL errors get their own message dialog; any other throwable goes to the
                        // general error dialog.
                        if (t instanceof SQLException) {
                            MessageDialog.showSQLMessage(JChemFrame.this, (SQLException)t);
                        } else if (t != null) {
                            MessageDialog.showErrorMessage(JChemFrame.this, t);
                        } else {
                            statusLabel.setText(m);
                            MessageDialog.showMessage(JChemFrame.this, m);
                        }
                        // The tables are listed again after every job, failed or not, so the row
                        // counts follow any rows an import added.
                        refresh();
                    }
                });
            }
        }).start();
    }

    private void saveSettings() {
        // Does nothing when the settings handler could not be created at start.
        if (settingsHandler != null) {
            try {
                settingsHandler.save(settings);
            } catch (IOException e) {
                // A failed save is only reported on standard error, so the window keeps running.
                System.err.println("Cannot save settings: " + e.getMessage());
            }
        }
    }

    /** Saves the settings and closes the connection. */
    private void close() {
        // Settings are saved first; disconnect then closes the connection and clears the list.
        saveSettings();
        disconnect();
    }
}
