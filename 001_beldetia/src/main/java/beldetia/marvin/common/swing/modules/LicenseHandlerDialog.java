/*
 * A modal Swing dialog for viewing and editing the license keys that LicenseManager holds. A
 * CardLayout switches between two views: a list of all valid user-set keys as editable key=value
 * text that can be applied in bulk, and a single license group with one key field and set/remove
 * buttons. The "License Groups" menu is built from the group keys of licenseMap through menu2key,
 * which maps each menu label back to its group key. currentMenuItem records which group the
 * single-group view shows, and the set and remove actions act on that group. Callers drive the
 * dialog through callback, and closing the window saves the licenses.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class LicenseHandlerDialog extends JDialog implements CallbackIface {

    /**
     * Assigned once in the static block below; if the bundle cannot be found the process exits
     * with status 1, so the field is never null afterwards.
     */
    private static final ResourceBundle RESOURCES;
    private static final ImageIcon ICON_BUILTIN = new ImageIcon(LicenseHandlerDialog.class.getResource("builtin.png"));
    private static final ImageIcon ICON_YES = new ImageIcon(LicenseHandlerDialog.class.getResource("yes.png"));
    private static final ImageIcon ICON_NO = new ImageIcon(LicenseHandlerDialog.class.getResource("no.png"));
    private static final Dimension GAP_X = new Dimension(5, 0);
    private static final Dimension GAP_Y = new Dimension(0, 5);

    /**
     * Card names for the outer cards panel: PANEL1 is the all-keys view, PANEL2 the single-group
     * view.
     */
    private static final String PANEL1 = "panel1";
    private static final String PANEL2 = "panel2";

    /**
     * Card names for licenseTextCards: LICENSE_TEXT1 shows the editable key field, LICENSE_TEXT2 a
     * fixed "built-in" label.
     */
    private static final String LICENSE_TEXT1 = "lt1";
    private static final String LICENSE_TEXT2 = "lt2";

    /**
     * Set by callback("show") when its argument is a ParentPanelIface; the close handler then asks
     * that panel to hide and unregister this dialog.
     */
    ParentPanelIface mpan = null;
    
    LicenseManager LM = LicenseManager.get();

    /**
     * Maps each group key to the String[] of its item keys, as the casts in showPanel2 and
     * removeLicense require.
     */
    private Hashtable licenseMap = LM.createLicenseMap();
    /**
     * Maps menu label to group key; two groups with the same label collide, and the one enumerated
     * last wins.
     */
    private Properties menu2key = new Properties();

    private JTextArea licenseTextArea = new JTextArea(20, 50);
    private JButton setAllButton = new JButton("Set license keys");


    private JLabel groupLabel = new JLabel("");
    private JTextField licenseTextField = new JTextField(10);
    private JTextArea groupTextArea = new JTextArea(15, 50);
    private JButton setButton = new JButton("Set license key");
    private JButton removeButton = new JButton("Remove license key");

    private JPanel cards = new JPanel(new CardLayout());
    private JPanel licenseTextCards = new JPanel(new CardLayout());

    private JMenu menu = null;
    /**
     * The menu item of the group the single-group view shows; setLicense and removeLicense look up
     * the group key from its text, so they rely on it being non-null while that view is visible.
     */
    private JMenuItem currentMenuItem = null;

    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(LicenseHandlerDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("LicenseHandlerDialog.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    /**
     * Falls back to the text after the last dot, e.g. "a.b.Foo" gives "Foo"; a key without a dot
     * gives lastIndexOf -1 plus 1 = 0, so the whole key is returned.
     */
    private static String getResourceString(String key) {
        try {
            return RESOURCES.getString(key);
        } catch (MissingResourceException e) {
            return key.substring(key.lastIndexOf(".") + 1);
        }
    }

    /**
     * Resource descriptions have the form "itemName$menuLabel"; this returns the part before the
     * first "$", e.g. "Leader$Menu" gives "Leader", or the whole string when there is no "$".
     */
    private static String getItemName(String description) {
        int k = description.indexOf("$");
        return k == -1 ? description : description.substring(0, k);
    }

    /**
     * Returns the part after the first "$"; with no "$", k is -1 and the whole string is returned,
     * so a description without a "$" serves as both name and label.
     */
    private static String getMenuLabel(String description) {
        int k = description.indexOf("$");
        return description.substring(k + 1);
    }    

    /**
     * setNameMap must run before setMenu, since the menu is built from menu2key; the panels must
     * exist before pack sizes the dialog; showPanel1 then fills the key list.
     */
    public LicenseHandlerDialog() {
        setNameMap();
        setTitle("License Keys");
        setMenu();
        setPanels();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(cards, BorderLayout.CENTER);
        pack();
        setModal(true);
        setWindowClosing();
        showPanel1();
    }

    /**
     * Looks up the menu item whose text matches the group's menu label; the loop stops at index 2
     * because indexes 0 and 1 hold "All" and the separator. An unknown group falls back to the
     * all-keys view.
     */
    public void showLicensePanel(String name) {
        currentMenuItem = null;
        String menuLabel = getMenuLabel(getResourceString(name));
        for (int i = menu.getItemCount() - 1; i >= 2; i--) {
            JMenuItem _item = menu.getItem(i);
            if (_item.getText().equals(menuLabel)) {
                currentMenuItem = _item;
                break;
            }
        }
        if (currentMenuItem != null) {
            showPanel2(name);
        } else {
            showPanel1();
        }
    }

    /**
     * Maps menu labels to license group keys for menu creation.
     */
    private void setNameMap() {
        Enumeration keys = licenseMap.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();            
            // A key missing from the bundle gets its last dot-separated segment as the label,
            // through getResourceString's fallback.
            String menuLabel = getMenuLabel(getResourceString(key));
            menu2key.put(menuLabel, key);
        }
    }
    
    private void setMenu() {
        JMenuBar bar = new JMenuBar();

        menu = new JMenu("License Groups");
        menu.setMnemonic('L');
        bar.add(menu);

        JMenuItem itemAll = new JMenuItem("All");
        itemAll.setMnemonic('A');
        itemAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showPanel1();
            }
        });
        menu.add(itemAll);
        menu.addSeparator();

        // Sorting case-insensitively keeps the menu order independent of the Hashtable's
        // enumeration order.
        Object[] menuLabels = menu2key.keySet().toArray();
        Arrays.sort(menuLabels, LicenseManager.CASE_INSENSITIVE_STRING_COMPARATOR);
        for (int i = 0; i < menuLabels.length; i++) {
            String menuLabel = (String) menuLabels[i];
            // key and item2 are final so the listener can capture them; a click records the item
            // as current before showing its group, because setLicense and removeLicense depend on
            // that order.
            final String key = menu2key.getProperty(menuLabel);
            final JMenuItem item2 = new JMenuItem(menuLabel, getIcon(key));
            item2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    currentMenuItem = item2;
                    showPanel2(key);
                }
            });
            menu.add(item2);
        }

        setJMenuBar(bar);
    }

    /**
     * Refreshes every group icon after a bulk update, again skipping the "All" item and the
     * separator at indexes 0 and 1.
     */
    private void updateMenu() {
        for (int i = menu.getItemCount() - 1; i >= 2; i--) {
            JMenuItem item = menu.getItem(i);
            String key = menu2key.getProperty(item.getText());
            item.setIcon(getIcon(key));
        }
    }

    /**
     * Built-in status takes precedence: a built-in group gets ICON_BUILTIN whatever checkLicense
     * returns; otherwise the icon shows whether the key currently checks out.
     */
    private ImageIcon getIcon(String key) {
        return LM.isBuiltInLicense(key) ? ICON_BUILTIN : LM.checkLicense(key) ? ICON_YES : ICON_NO;
    }

    private void setPanels() {
        setPanel1();
        setPanel2();
    }

    private void setPanel1() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(Box.createRigidArea(GAP_Y));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalGlue());
        labelPanel.add(new JLabel("License keys"));
        labelPanel.add(Box.createHorizontalGlue());
        panel.add(labelPanel);

        panel.add(Box.createRigidArea(GAP_Y));

        panel.add(new JScrollPane(licenseTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        panel.add(Box.createRigidArea(GAP_Y));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        setAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                setLicenses();
            }
        });
        buttonPanel.add(setAllButton);
        buttonPanel.add(Box.createHorizontalGlue());
        panel.add(buttonPanel);
        panel.add(Box.createRigidArea(GAP_Y));

        cards.add(panel, PANEL1);
    }

    private void setPanel2() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(Box.createRigidArea(GAP_Y));

        JPanel groupPanel = new JPanel();
        groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.Y_AXIS));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalGlue());
        labelPanel.add(groupLabel);
        labelPanel.add(Box.createHorizontalGlue());
        groupPanel.add(labelPanel);
        groupPanel.add(Box.createRigidArea(GAP_Y));

        groupTextArea.setEditable(false);
        groupPanel.add(new JScrollPane(groupTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));

        groupPanel.add(Box.createRigidArea(GAP_Y));

        // showPanel2 switches this card between the editable field and the "built-in" label
        // depending on whether the group's license is built in.
        licenseTextCards.add(licenseTextField, LICENSE_TEXT1);
        licenseTextCards.add(new JLabel("built-in"), LICENSE_TEXT2);

        JPanel licensePanelTop = new JPanel();
        licensePanelTop.setLayout(new BoxLayout(licensePanelTop, BoxLayout.X_AXIS));
        licensePanelTop.add(Box.createHorizontalStrut(200));
        licensePanelTop.add(Box.createHorizontalGlue());
        licensePanelTop.add(new JLabel("License key: "));
        licensePanelTop.add(Box.createRigidArea(GAP_X));

        licensePanelTop.add(Box.createRigidArea(GAP_X));
        licensePanelTop.add(licenseTextCards);

        licensePanelTop.add(Box.createHorizontalGlue());
        licensePanelTop.add(Box.createHorizontalStrut(200));

        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BorderLayout());
        borderPanel.add(licensePanelTop, BorderLayout.SOUTH);

        JPanel licensePanelBottom = new JPanel();
        licensePanelBottom.setLayout(new BoxLayout(licensePanelBottom, BoxLayout.X_AXIS));
        licensePanelBottom.add(Box.createHorizontalGlue());

        setButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                setLicense();
            }
        });
        licensePanelBottom.add(setButton);

        licensePanelBottom.add(Box.createRigidArea(GAP_X));

        removeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                removeLicense();
            }
        });
        licensePanelBottom.add(removeButton);
        licensePanelBottom.add(Box.createHorizontalGlue());

        JPanel licensePanel = new JPanel();
        licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));
        licensePanel.add(Box.createRigidArea(GAP_Y));
        licensePanel.add(borderPanel);
        licensePanel.add(Box.createRigidArea(GAP_Y));
        licensePanel.add(licensePanelBottom);
        licensePanel.add(Box.createRigidArea(GAP_Y));

        panel.add(groupPanel);
        panel.add(Box.createRigidArea(GAP_Y));
        panel.add(licensePanel);
        panel.add(Box.createVerticalGlue());

        cards.add(panel, PANEL2);
    }

    /**
     * Removes the group's own key and then the key of every item listed for it in licenseMap, then
     * unlocks the field for a new entry and marks the group with ICON_NO.
     */
    private void removeLicense() {
        String group = menu2key.getProperty(currentMenuItem.getText());
        LM.removeLicense(group);
        // remove the licenses of the group's items as well
        String[] items = (String[]) licenseMap.get(group);
        for (int i = 0; i < items.length; i++) {
            LM.removeLicense(items[i]);
        }
        try {
            setLicenseSettingEnabled(true);
            currentMenuItem.setIcon(ICON_NO);
        } catch (LicenseException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Trims the entered key and validates it against the current group; only a valid key is
     * stored, after which the field and set button lock and remove becomes available. An invalid
     * key leaves everything unchanged and shows an error.
     */
    private void setLicense() {
        String license = licenseTextField.getText().trim();
        String group = menu2key.getProperty(currentMenuItem.getText());
        if (LM.checkUserLicense(group, license)) {
            LM.setLicense(group, license);
            try {
                setLicenseSettingEnabled(false);
                currentMenuItem.setIcon(ICON_YES);
            } catch (LicenseException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Incorrect license key.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Parses the text area in Properties syntax, one "name=value" per line. Each key is validated
     * and stored independently, so valid keys are kept even when others fail. For example, with
     * "A=1" and "B=2" where only A validates, A is stored and the message lists B.
     */
    private void setLicenses() {
        String licenseText = licenseTextArea.getText();
        Properties props = new Properties();
        try {
            props.load(new ByteArrayInputStream(licenseText.getBytes()));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not load license keys.\nCheck property file syntax:\n" + "<license key name>=<license key value>", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        StringBuffer err = new StringBuffer();
        Enumeration keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String license = props.getProperty(key);
            if (LM.checkUserLicense(key, license)) {
                LM.setLicense(key, license);
            } else {
                err.append(key).append("\n");
            }
        }
        
        try {
            updateMenu();
            if (err.length() > 0) {
                // trim drops the newline that follows the last failed name.
                String msg = new String(err).trim();
                JOptionPane.showMessageDialog(this, "Could not set license key(s) for:\n" + msg, "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, "License keys have been updated.", "Success", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (LicenseException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lists only non-built-in keys that currently pass checkLicense, sorted case-insensitively, in
     * the same key=value form that setLicenses parses, so the shown text can be edited and applied
     * again.
     */
    private void showPanel1() {
        Object[] keys = licenseMap.keySet().toArray();
        Arrays.sort(keys, LicenseManager.CASE_INSENSITIVE_STRING_COMPARATOR);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            if (!LM.isBuiltInLicense(key) && LM.checkLicense(key)) {
                String license = LM.getUserLicense(key);
                buffer.append(key).append("=").append(license).append("\n");
            }
        }
        licenseTextArea.setText(new String(buffer).trim());
        ((CardLayout) cards.getLayout()).show(cards, PANEL1);
    }

    /**
     * Builds the header as "menuLabel  -  groupKey" and a list whose first line is the group
     * leader's name, followed by each item's description from the bundle, or the item key's last
     * segment when the bundle lacks it.
     */
    private void showPanel2(String groupKey) {
        String descriptions = getResourceString(groupKey);
        String groupMenuLabel = getMenuLabel(descriptions);
        String groupLeaderName = getItemName(descriptions);
        String[] itemNames = (String[]) licenseMap.get(groupKey);
        groupLabel.setText(groupMenuLabel + "  -  " + groupKey);
        StringBuffer buffer = new StringBuffer();
        buffer.append(groupLeaderName + "\n");
        for (int i = 0; i < itemNames.length; i++) {
            buffer.append(getResourceString(itemNames[i]) + "\n");
        }
        groupTextArea.setText(new String(buffer).trim());
        // Built-in groups cannot be edited: both buttons are disabled and the "built-in" label
        // replaces the field.
        if (LM.isBuiltInLicense(groupKey)) {
            setButton.setEnabled(false);
            removeButton.setEnabled(false);
            ((CardLayout) licenseTextCards.getLayout()).show(licenseTextCards, LICENSE_TEXT2);
        } else {
            // Prefills the stored user key; if it validates, the field locks and only remove is
            // enabled, otherwise the field stays editable so a key can be entered.
            String license = LM.getUserLicense(groupKey);
            licenseTextField.setText(license);
            setLicenseSettingEnabled(!LM.checkUserLicense(groupKey, license));
            ((CardLayout) licenseTextCards.getLayout()).show(licenseTextCards, LICENSE_TEXT1);
        }
        ((CardLayout) cards.getLayout()).show(cards, PANEL2);
    }

    /**
     * The remove button is always in the opposite state to the field and the set button, so
     * exactly one of set and remove is usable.
     */
    private void setLicenseSettingEnabled(boolean enabled) {
        licenseTextField.setEnabled(enabled);
        setButton.setEnabled(enabled);
        removeButton.setEnabled(!enabled);
    }

    /**
     * Licenses are saved first on every close. DISPOSE_ON_CLOSE is set only by callback("show",
     * null), the standalone case, and there closing disposes the dialog and ends the JVM.
     * Otherwise a registered parent panel hides and unregisters the dialog.
     */
    private void setWindowClosing() {
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent we) {
                LM.save();
                int op = getDefaultCloseOperation();
                if (op == WindowConstants.DISPOSE_ON_CLOSE) {
                    dispose();
                    System.exit(0);
                }
                if (mpan != null) {
                    mpan.hideWindow(LicenseHandlerDialog.this);
                    mpan.unregWindow(LicenseHandlerDialog.this);
                }
            }
        });
    }

	/**
	 * Cached lazily by callback the first time setLocationRelativeTo is looked up by reflection.
	 */
	static Class jDialogClass;

    static Class componentClass;

    /**
     * "show" with a Component first positions the dialog relative to it through reflection,
     * ignoring any Exception. A ParentPanelIface argument is kept and asked to show the dialog;
     * any other non-null argument just makes it visible. Because the dialog is modal,
     * setVisible(true) blocks until it is hidden. A null argument marks standalone use, so closing
     * exits the JVM. "showLicensePanel" expects a group key String. Other method names are
     * ignored, and the result is always null.
     */
    public Object callback(String method, Object o) {
        if (method.equals("show")) {
            if (o != null) {
                if (o instanceof Component) {
                    try {
                        Method m = (jDialogClass == null
                            ? jDialogClass = classForName("javax.swing.JDialog")
                            : jDialogClass)
                                .getMethod("setLocationRelativeTo",
                                    new Class[] {
                                        componentClass == null
                                        ? componentClass = classForName("java.awt.Component")
                                        : componentClass
                                    });
                        m.invoke(this, new Object[] { o });
                    } catch (Exception ex) {}
                }                
                if (o instanceof ParentPanelIface) {
                    mpan = (ParentPanelIface) o;
                    mpan.showWindow(this);
                } else {
                    this.setVisible(true);
                }
            } else {
                this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                this.setVisible(true);
            }
        } else if (method.equals("showLicensePanel")) {
            showLicensePanel((String) o);
        }

        return null;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error that the catch of Exception
     * in callback does not intercept.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
