package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Swing helpers: menus, menu items, buttons and actions labelled from resource bundles, command
 * key strokes, titled sub-panels and the colour chooser dialog.
 * <p>
 * A label resource may start with a mnemonic prefix: a character between single quotes, as in
 * <code>'F'File</code> (label "File", mnemonic F), the form MAction also reads.
 */
public class SwingUtil {

    private SwingUtil() {
    }

    /**
     * Creates a menu labelled from the resource, with its mnemonic.
     */
    public static JMenu createMenu(ResourceBundle rc, String key) {
        return createMenu(rc, key, true);
    }

    /**
     * Creates a menu labelled from the resource.
     * @param mnemonic whether to set the mnemonic given in the label (menus in popups get none)
     */
    public static JMenu createMenu(ResourceBundle rc, String key, boolean mnemonic) {
        JMenu menu = new JMenu();
        initButton(menu, rc, key, mnemonic);
        return menu;
    }

    /**
     * Creates a menu item labelled from the resource.
     * @param mnemonic whether to set the mnemonic given in the label
     */
    public static JMenuItem createMenuItem(ResourceBundle rc, String key, boolean mnemonic) {
        JMenuItem mi = new JMenuItem();
        initButton(mi, rc, key, mnemonic);
        return mi;
    }

    /** Sets the label and mnemonic of a button or menu item from the resource. */
    public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
        initButton(b, rc, key, true);
    }

    /**
     * Sets the label of a button or menu item from the resource, and its mnemonic if asked for
     * (otherwise the mnemonic is cleared).
     */
    public static void initButton(AbstractButton b, ResourceBundle rc, String key,
            boolean mnemonic) {
        String label = rc.getString(key);
        int m = 0;
        if (hasMnemonic(label)) {
            m = Character.toUpperCase(label.charAt(1));
            label = label.substring(3);
        }
        b.setText(label);
        b.setMnemonic(mnemonic ? m : 0);
    }

    /**
     * Sets the name and mnemonic of an action from the resource, and its accelerator.
     * @param accel the accelerator, or null for none
     */
    public static void initAction(Action a, ResourceBundle rc, String key, KeyStroke accel) {
        String label = rc.getString(key);
        Integer m = null;
        if (hasMnemonic(label)) {
            m = Integer.valueOf(Character.toUpperCase(label.charAt(1)));
            label = label.substring(3);
        }
        a.putValue(Action.NAME, label);
        a.putValue(Action.MNEMONIC_KEY, m);
        a.putValue(Action.ACCELERATOR_KEY, accel);
    }

    /**
     * The mnemonic prefix needs at least one character after it, as in MAction.
     */
    private static boolean hasMnemonic(String label) {
        return label.length() > 3 && label.charAt(0) == '\'' && label.charAt(2) == '\'';
    }

    /**
     * Returns the key stroke of the key with the platform's menu shortcut modifier (Ctrl, or
     * Command on the Mac).
     */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        return KeyStroke.getKeyStroke(keyCode, getMenuShortcutKeyMask());
    }

    /** Returns the key stroke of the character's key with the menu shortcut modifier. */
    public static KeyStroke getCommandKeyStroke(char c) {
        return getCommandKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c));
    }

    private static int getMenuShortcutKeyMask() {
        if (GraphicsEnvironment.isHeadless()) {
            return InputEvent.CTRL_DOWN_MASK;
        }
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }

    /**
     * Returns grid bag constraints at cell (0, 0), anchored at the top left, with their own
     * insets object that the caller may change.
     */
    public static GridBagConstraints createTopLeftConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        return gbc;
    }

    /** Creates a panel with a titled border (see decorateSubPanel). */
    public static JPanel createSubPanel(String title) {
        JPanel p = new JPanel();
        decorateSubPanel(p, title);
        return p;
    }

    /**
     * Gives the component a titled border with a small margin on the left, right and bottom
     * inside it.
     */
    public static void decorateSubPanel(JComponent c, String title) {
        c.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    }

    /**
     * Shows a modal colour chooser dialog.
     * @param parent  the dialog's parent
     * @param title   the dialog title
     * @param initial the colour chosen at first, or null to keep the chooser's current colour
     * @param pane    the chooser (reused, so it remembers recent colours)
     * @return the chosen colour, or null if the dialog was cancelled
     */
    public static Color showColorChooserDialog(Component parent, String title, Color initial,
            final JColorChooser pane) {
        if (initial != null) {
            pane.setColor(initial);
        }
        final Color[] result = new Color[1];
        JDialog dialog = JColorChooser.createDialog(parent, title, true, pane,
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        result[0] = pane.getColor();
                    }
                }, null);
        dialog.setVisible(true);
        dialog.dispose();
        return result[0];
    }
}
