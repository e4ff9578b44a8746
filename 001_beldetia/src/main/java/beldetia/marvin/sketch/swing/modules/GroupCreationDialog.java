/*
 * Builds a dialog where the user picks a group type and, for four of the six types, types a
 * subscript: a name, repeat count, R-group number or component index. It then passes the matching
 * edit action id to the sketch panel's MolEditor. The host drives it through callback.
 * "setSketchPanel" must come first because it creates the JDialog, and each "show" rebuilds the
 * contents and snapshots the current type and subscript values so Cancel, Escape or closing the
 * window can restore them. Keystrokes are validated live to enable or disable OK. OK or Enter
 * applies the edit and remembers the entered value per type for the next show.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class GroupCreationDialog implements CallbackIface, Serializable,
     WindowListener, ActionListener, KeyListener           {

    /**
     * Loaded once when the class initializes; if the properties bundle is missing the whole JVM
     * exits, so no instance can exist without it.
     */
    private static final ResourceBundle RESOURCES;

    static {
        ResourceBundle rc = null;

        try {
            rc = MolPanel.getResourceBundle(GroupCreationDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println
                ("GroupCreationDialog.properties not found");
            System.exit(1);
        }

        RESOURCES = rc;
    }

    // MolEditor edit action ids, in the order of the group type combo box
    private final static int[] CREATE_ACTIONS = {
        10,
        11,
        14,
        15,
        17,
        16
    };
    private SketchPanel sketchPanel;
    /**
     * Indexed like CREATE_ACTIONS and the type combo: one remembered subscript per group type,
     * filled with defaults in the constructor and updated on type switch and on OK.
     */
    private String[] subscriptValues;
    /**
     * Snapshot of subscriptValues taken at each show together with savedCreationActionI; cancel
     * copies both back, so edits made during an abandoned session are dropped.
     */
    private String[] savedSubscriptValues;
    /**
     * Index into CREATE_ACTIONS of the selected type; it persists across shows, so the dialog
     * reopens on the last used type.
     */
    private int creationActionI = 0;
    private int savedCreationActionI;
    private JDialog dialog = null;
    private JButton okay = null;
    private JButton cancel = null;
    private Molecule mol;
    private JComboBox typeCombo = null;
    private JLabel subscriptLabel = null;
    private JTextField subscriptTxt = null;
    private JButton subscriptHelp = null;
    private String[] subscriptLabels;
    /**
     * Lazily filled caches for loadClass results, used by the reflective JDialog constructor
     * lookup and the setLocationRelativeTo call.
     */
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;

    /**
     * Defaults are positional: index 1, the repeat count, starts at "3", and index 3, the
     * component index, at "none", which doIt turns into an empty subscript. Indices 4 and 5 have
     * empty labels because their types never enable the text field.
     */
    public GroupCreationDialog() {
        subscriptValues = new String[6];
        subscriptValues[0] = "noname";
        subscriptValues[1] = "3";
        subscriptValues[2] = "R1";
        subscriptValues[3] = "none";
        subscriptValues[4] = "";
        subscriptValues[5] = "";
        savedSubscriptValues = new String[subscriptValues.length];
        subscriptLabels = new String[6];
        subscriptLabels[0] = "supSgroupName";
        subscriptLabels[1] = "mulSgroupRepeatCount";
        subscriptLabels[2] = "rgroupNumber";
        subscriptLabels[3] = "orderNumber";
        subscriptLabels[4] = "";
        subscriptLabels[5] = "";
    }

    /**
     * Only two method names are handled, and every call returns null. "setSketchPanel" must
     * precede "show", since init1 uses the dialog and panel that init0 sets.
     */
    public Object callback(String method, Object o) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) o;
            init0();
        } else {
            if (method.equals("show")) {
                mol = (Molecule) o;
                init1();
            }         }
        return null;
    }

    /**
     * Walks up from the sketch panel to the nearest enclosing Window to find an owner for the
     * dialog. A Dialog owner is tried through reflection on a one-argument JDialog(Dialog)
     * constructor. If that yields no dialog, the walk continues up to a Frame, and a Frame owner
     * gets a modal JDialog.
     */
    private void init0() {
        Class[] paramTypes;
        Component parent = sketchPanel;

        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }

        if (parent instanceof Dialog) {
            try {
                // Stops at the first constructor whose single parameter is exactly
                // java.awt.Dialog; any exception is printed and leaves dialog null, so the Frame
                // path below is tried.
                Constructor[] constructors = ((jDialogClass == null) ? (jDialogClass = loadClass("javax.swing.JDialog")) : jDialogClass).getConstructors();

                for (int i = 0; i < constructors.length && dialog == null; ++i) {
                    paramTypes = constructors[i].getParameterTypes();

                    if (paramTypes.length == 1 && paramTypes[0] == ((dialogClass == null) ? (dialogClass = loadClass("java.awt.Dialog")) : dialogClass)) {
                        Object[] args = new Object[1];
                        args[0] = parent;
                        dialog = (JDialog) constructors[i].newInstance(args);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (dialog == null) {
                while (parent != null && !(parent instanceof Frame)) {
                    parent = parent.getParent();
                }
            }
        }

        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent);
            dialog.setModal(true);
        }

        dialog.setTitle("Create Group");
        dialog.setResizable(false);
    }

    /**
     * Takes the cancel snapshot first, then discards the previous contents and rebuilds the
     * three-row GridBag layout, so each show gets fresh components and listeners.
     */
    private void init1() {
        savedCreationActionI = creationActionI;
        System.arraycopy(subscriptValues, 0, savedSubscriptValues, 0,
                         subscriptValues.length);

        Container contentPane = dialog.getContentPane();
        contentPane.removeAll();

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        contentPane.setLayout(gbl);

        // Used below to pad the subscript row components by the width of two 'a' characters in the
        // panel font.
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());

        // Row 1
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.weightx = 1;
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.fill = GridBagConstraints.BOTH;

        JLabel label = new JLabel(RESOURCES.getString("groupTypeLabel"),
                                  JLabel.LEFT);
        gbl.setConstraints(contentPane.add(label), gbc);

        gbc.gridx++;

        gbc.insets = new Insets(5, 5, 0, 5);

        // The combo entries come from the bundle and must follow the order of CREATE_ACTIONS,
        // since the selected index is used directly as an index into it.
        String[] types = MStringTokenizer.convertToArray(RESOURCES.getString("groupTypes"));
        typeCombo = new JComboBox(types);
        typeCombo.addActionListener(this);
        gbl.setConstraints(contentPane.add(typeCombo), gbc);

        gbc.gridy++;

        // Row 2
        int ipad = fm.stringWidth("aa");
        gbc.ipadx = ipad;

        subscriptLabel = new JLabel("", JLabel.LEFT);
        gbc.gridx = 0;
        gbl.setConstraints(contentPane.add(subscriptLabel), gbc);

        subscriptTxt = new JTextField();
        subscriptTxt.addActionListener(this);
        SketchPanel.allowKeyListener(subscriptTxt, this);
        subscriptTxt.selectAll();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbl.setConstraints(contentPane.add(subscriptTxt), gbc);

        subscriptHelp = new JButton("Help");
        subscriptHelp.addActionListener(this);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 2;
        gbl.setConstraints(contentPane.add(subscriptHelp), gbc);

        // Row 3
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;

        JPanel panel = new JPanel();
        gbl.setConstraints(contentPane.add(panel), gbc);

        panel.add(okay = new JButton("OK"));
        okay.setMnemonic('O');
        okay.addActionListener(this);
        panel.add(cancel = new JButton("Cancel"));
        cancel.setMnemonic('C');
        cancel.addActionListener(this);

        dialog.addWindowListener(this);
        
        // setLocationRelativeTo is called reflectively and any failure is ignored, leaving the
        // dialog wherever the platform places it.
        try {
            Method m = ((jDialogClass == null) ? (jDialogClass = loadClass("javax.swing.JDialog")) : jDialogClass).getMethod("setLocationRelativeTo",
                    new Class[] {(componentClass == null) ? (componentClass = loadClass("java.awt.Component")) : componentClass});
            m.invoke(dialog, new Object[] {sketchPanel});
        } catch (Exception ex) {}
        // Selecting the saved type fires a combo action event, but actionPerformed skips it
        // because the index equals creationActionI; the call loads the remembered subscript and
        // label into the text row.
        setType(creationActionI);

        // The dialog is shown by the timer event in actionPerformed
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }

    // WindowListener interface
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Treated as Cancel: state is restored and the editor selection cleared before the panel
     * closes the dialog.
     */
    public synchronized void windowClosing(WindowEvent e) {
        cancel();
        sketchPanel.closeGroupCreationDialog(dialog);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    // ActionListener interface
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the event source. Any Timer source is taken to be the show timer from
        // init1. Enter in the text field and OK both go through doIt, which does nothing while OK
        // is disabled.
        Object t = e.getSource();

        if (t instanceof Timer) {
            sketchPanel.showWindow(dialog); 
        } else if (t == cancel) {
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);
        } else if (t == typeCombo) {
            int i = typeCombo.getSelectedIndex();

            if (i != creationActionI) {
                setType(i);
            }
        } else if (t == okay) {
            doIt();
        } else if (t == subscriptTxt) {
            doIt();
        } else if (t == subscriptHelp) {
            JOptionPane.showMessageDialog(sketchPanel,
                                          RESOURCES.getString("subscriptHelp"),
                                          RESOURCES.getString("helpTitle"),
                                          JOptionPane.INFORMATION_MESSAGE);
        }
    }

    //KeyListener Interface
    public void keyReleased(KeyEvent ev) {
        // Escape cancels from the text field. Any other key re-validates the current text against
        // the rule for the selected type and enables OK only if it passes; for the two types
        // without a text field no rule applies and acceptable stays false.
        if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);
            return;
        }

        String s = getSubscript();
        boolean acceptable = false;
        int id = CREATE_ACTIONS[creationActionI];

        if (id == 10) {
            acceptable = isAcceptableSuperatomName(s);
        } else if (id == 11) {
            acceptable = isAcceptableGroupMultiplier(s);
        } else if (id == 14) {
            acceptable = isAcceptableRgroupNumber(s);
        } else if (id == 15) {
            acceptable = isAcceptableComponentIndex(s);
        }

        okay.setEnabled(acceptable);
    }

    public void keyPressed(KeyEvent ev) {
    }

    public void keyTyped(KeyEvent ev)                                {
    }

    /**
     * Loads the label from the resource key and the remembered value for the given index; the Help
     * button state is left to setType.
     */
    private void enableTextField(int index) {
        subscriptLabel.setText(RESOURCES.getString(subscriptLabels[index]));
        subscriptLabel.setEnabled(true);
        subscriptTxt.setText(subscriptValues[index]);
        subscriptTxt.setEditable(true);
        subscriptTxt.setEnabled(true);
    }

    private void disableTextField() {
        subscriptLabel.setEnabled(false);
        subscriptTxt.setEditable(false);
        subscriptTxt.setEnabled(false);
        subscriptHelp.setEnabled(false);
    }

    /**
     * Before switching, the text field content is stored under the outgoing type, so each type
     * keeps its own last typed value. Indices 0 to 3 enable the text field and 4 and 5 disable it.
     * Help is enabled only for id 10. pack resizes the dialog because the label text changes.
     */
    private void setType(int i) {
        int id = CREATE_ACTIONS[i];

        typeCombo.setSelectedIndex(i);

        if (i != creationActionI) {
            subscriptValues[creationActionI] = getSubscript();
            creationActionI = i;
        }

        if (id == 10 ||
            id == 11 ||
            id == 14 ||
            id == 15) {
            enableTextField(i);
        } else if (id == 16 ||
                   id == 17) {
            disableTextField();
        }

        subscriptHelp.setEnabled(id == 10);
        dialog.pack();
    }

    /**
     * Builds the subscript sent to MolEditor.edit: "none" and the two text-less types become
     * empty, and the component index type gets a "c" prefix, for example "2" is sent as "c2".
     */
    private void doIt() {
        if (!okay.isEnabled()) {
            return;
        }

        String subscr = getSubscript();

        MolEditor medit = sketchPanel.getEditor();

        if (subscr.equals("none")) {
            subscr = "";
        }

        if (CREATE_ACTIONS[creationActionI] == 17 ||
            CREATE_ACTIONS[creationActionI] == 16) {
            subscr = "";
        }

        if (CREATE_ACTIONS[creationActionI] == 15) {
            medit.edit(CREATE_ACTIONS[creationActionI], new StringBuffer().append("c").append(subscr).toString());
        } else {
            medit.edit(CREATE_ACTIONS[creationActionI], subscr);
        }

        // Remembers what was applied, without the "c" prefix, as the default for the next show.
        // For the component index, empty is stored back as "none" and a number is advanced by one,
        // so applying 2 makes the next default 3. A number too large for int keeps the entered
        // text.
        subscriptValues[creationActionI] = subscr;

        if (CREATE_ACTIONS[creationActionI] == 15) {
            if (subscr.equals("")) {
                subscriptValues[creationActionI] = "none";
            } else if (isPositiveInteger(subscr)) {
                try {
                    int n = Integer.parseInt(subscr);
                    subscriptValues[creationActionI] = Integer.toString(n + 1);
                } catch (NumberFormatException ex) {
                }
            }
        }

        sketchPanel.closeGroupCreationDialog(dialog);
    }

    private String getSubscript() {
        return subscriptTxt.getText();
    }

    /**
     * Restores the snapshot taken in init1 and clears the editor selection; the callers close the
     * dialog themselves afterwards.
     */
    private void cancel() {
        creationActionI = savedCreationActionI;
        System.arraycopy(savedSubscriptValues, 0, subscriptValues, 0,
                         subscriptValues.length);

        MolEditor medit = sketchPanel.getEditor();
        medit.unselect();
    }

    /**
     * Accepts a non-empty string of ASCII letters, digits, spaces and the listed punctuation. A
     * backslash is allowed only directly before n, s or S. A space may not be first or follow
     * another space: "Me Ph" and "Me " pass, while " Me" and "Me  Ph" fail.
     */
    private static boolean isAcceptableSuperatomName(String s) {
        boolean acceptable;
        char c;

        acceptable = (s.length() != 0);

        for (int i = 0; i < s.length() && acceptable; i++) {
            c = s.charAt(i);

            boolean alpha = ((c >= 'a' && c <= 'z') ||
                             (c >= 'A' && c <= 'Z'));
            boolean numeric = (c >= '0' && c <= '9');
            boolean special = (" -+*/=.!?|~@#$%^_&()[]{}<>,;:`'".indexOf(c) >= 0);

            if (c == '\\' && i < (s.length() - 1) &&
                "nsS".indexOf(s.charAt(i + 1)) >= 0) {
                // It's an escape
            } else {
                acceptable &= (alpha || numeric || special);

                if (c == ' ') {
                    acceptable &= (i > 0 && s.charAt(i - 1) != ' ');
                }
            }
        }

        return acceptable;
    }

    /**
     * True for a positive decimal without sign or leading zero that fits in an int: "3" passes,
     * while "0", "03" and "2147483648" fail; the parse only catches overflow.
     */
    private static boolean isAcceptableGroupMultiplier(String s) {
        boolean acceptable;

        if (isPositiveInteger(s)) {
            try {
                Integer.parseInt(s);
                acceptable = true;
            } catch (NumberFormatException ex) {
                acceptable = false;
            }
        } else {
            acceptable = false;
        }

        return acceptable;
    }

    /**
     * Same as the multiplier rule but also accepts empty and "none", both of which doIt sends as
     * an empty subscript.
     */
    private boolean isAcceptableComponentIndex(String s) {
        boolean acceptable;

        if (s.equals("") || s.equals("none")) {
            acceptable = true;
        } else if (isPositiveInteger(s)) {
            try {
                Integer.parseInt(s);
                acceptable = true;
            } catch (NumberFormatException ex) {
                acceptable = false;
            }
        } else {
            acceptable = false;
        }

        return acceptable;
    }

    /**
     * Accepts "R", "R0" and "0" outright; otherwise one leading R is dropped and the rest must be
     * a positive integer up to 32767: "R12" and "12" pass, while "R012", "R40000" and "RR1" fail.
     */
    private static boolean isAcceptableRgroupNumber(String s) {
        boolean acceptable;

        if (s.equals("R") || s.equals("R0") || s.equals("0")) {
            acceptable = true;
        } else {
            if (s.startsWith("R")) {
                s = s.substring(1);
            }

            if (isPositiveInteger(s)) {
                try {
                    int rgid = Integer.parseInt(s);
                    acceptable = rgid >= 0 && rgid <= 32767;
                } catch (NumberFormatException ex) {
                    acceptable = false;
                }
            } else {
                acceptable = false;
            }
        }

        return acceptable;
    }

    /**
     * Checks only the first character and that every character is a digit, not the size, so
     * callers parse to catch int overflow; empty, signed and zero-led strings fail.
     */
    private static boolean isPositiveInteger(String s) {
        boolean acceptable;
        char c;

        acceptable = (s.length() != 0 && s.charAt(0) != '0');

        for (int i = 0; i < s.length() && acceptable; i++) {
            c = s.charAt(i);
            acceptable &= (c >= '0' && c <= '9');
        }

        return acceptable;
    }

    /**
     * For the duration of default serialization, this object is detached as listener from the text
     * field, OK and Cancel, then attached again through the same calls init1 uses; the combo, Help
     * button and dialog listeners stay in place.
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws ClassNotFoundException, IOException {
        if (subscriptTxt != null) {
            subscriptTxt.removeKeyListener(this);
            subscriptTxt.removeActionListener(this);
        }
        if (okay != null) {
            okay.removeActionListener(this);
        }
        if (cancel != null) {
            cancel.removeActionListener(this);
        }

        out.defaultWriteObject();

        if (subscriptTxt != null) {
            SketchPanel.allowKeyListener(subscriptTxt, this);
            subscriptTxt.addActionListener(this);
        }
        if (okay != null) {
            okay.addActionListener(this);
        }
        if (cancel != null) {
            cancel.addActionListener(this);
        }
    }

    /**
     * Backs the lazy class caches; a missing class surfaces as NoClassDefFoundError rather than a
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
