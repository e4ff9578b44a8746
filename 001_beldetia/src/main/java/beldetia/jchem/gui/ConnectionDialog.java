/*
 * Modal dialog that collects the driver, URL, login name, password and property table of a
 * database connection and turns them into a new ConnectionHandler. Callers fill it with setData,
 * show it, then read it back with getData. Because the dialog is modal, showing it blocks until
 * actionPerformed hides it. The ok flag, set only by the OK button, decides whether getData builds
 * a handler or returns null.
 */
package beldetia.jchem.gui;

import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog for entering the data of a database connection: JDBC driver class, URL,
 * login name, password and the name of the property table.
 */
public class ConnectionDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    private final JTextField driverField = new JTextField(30);
    private final JTextField urlField = new JTextField(30);
    private final JTextField loginField = new JTextField(30);
    /**
     * A password field can be passed to addRow because JPasswordField is a JTextField.
     */
    private final JPasswordField passwordField = new JPasswordField(30);
    private final JTextField propertyTableField = new JTextField(30);
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    /** True only after OK; getData gives null otherwise. */
    private boolean ok;

    /**
     * Creates the dialog.
     * @param parent the owner frame
     */
    public ConnectionDialog(JFrame parent) {
        super(parent, "Connect to database", true);
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        // The same constraints object is reused for every row. GridBagLayout copies it on each
        // add, so changing gridx and gridy afterwards does not move earlier cells.
        gc.insets = new Insets(3, 5, 3, 5);
        gc.anchor = GridBagConstraints.WEST;
        addRow(fields, gc, 0, "Driver:", driverField);
        addRow(fields, gc, 1, "URL:", urlField);
        addRow(fields, gc, 2, "Login name:", loginField);
        addRow(fields, gc, 3, "Password:", passwordField);
        addRow(fields, gc, 4, "Property table:", propertyTableField);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // Pressing Enter in any field activates OK.
        getRootPane().setDefaultButton(okButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing the window does not go through actionPerformed, so ok stays false and getData
        // returns null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    private static void addRow(JPanel p, GridBagConstraints gc, int row, String label,
                               JTextField field) {
        gc.gridy = row;
        gc.gridx = 0;
        p.add(new JLabel(label), gc);
        gc.gridx = 1;
        p.add(field, gc);
    }

    /** Fills the fields from the given handler. */
    public void setData(ConnectionHandler conh) {
        // Null values from the handler are shown as empty fields.
        driverField.setText(nonNull(conh.getDriver()));
        urlField.setText(nonNull(conh.getUrl()));
        loginField.setText(nonNull(conh.getLoginName()));
        passwordField.setText(nonNull(conh.getPassword()));
        propertyTableField.setText(nonNull(conh.getPropertyTable()));
        // A dialog reused after an earlier OK returns null again unless OK is pressed this time.
        ok = false;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns a new handler holding the entered values, or null if the dialog was cancelled
     * or closed.
     */
    public ConnectionHandler getData() {
        if (!ok) {
            return null;
        }
        ConnectionHandler conh = new ConnectionHandler();
        // Text values are trimmed, but the password is taken exactly as typed.
        conh.setDriver(driverField.getText().trim());
        conh.setUrl(urlField.getText().trim());
        conh.setLoginName(loginField.getText().trim());
        conh.setPassword(new String(passwordField.getPassword()));
        String pt = propertyTableField.getText().trim();
        // An empty property table name leaves the new handler's property table setting untouched.
        if (pt.length() > 0) {
            conh.setPropertyTable(pt);
        }
        return conh;
    }

    public void actionPerformed(ActionEvent e) {
        // Both buttons close the dialog; only the OK button leaves ok true.
        ok = e.getSource() == okButton;
        setVisible(false);
        dispose();
    }
}
