package beldetia.alchemist.configbuilder;

import beldetia.alchemist.utils.HelpTextPanelFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

/**
 * Group Editor to manage group configurations.
 *
 */
public class GroupEditor {

    /**
     * The title of the create or remove dialog.
     */
    private static final String DIALOG_TITLE = "Group Editor";
    /**
     * The title of the help text panel in the create or remove dialog.
     */
    private static final String HELP_TITLE = "Create or Remove Group definitions";
    /**
     * The help text for create or remove dialog.
     */
    private static final String HELP_TEXT =
            "You can create your own group definitions. "
            + "Groping certain commands can be useful for creating complex configurations.";

    /**
     * Ignores all exceptions reported by the XML encoder and decoder.
     */
    private static class StateExceptionListener implements ExceptionListener {

        public void exceptionThrown(final Exception e) {
        }
    }

    private static StateExceptionListener dummyExceptionListener = new StateExceptionListener();
    /**
     * Frame to set modality of dialog.
     */
    private Frame parentFrame = null;
    /**
     * Dialog to set modality of dialog.
     */
    private Dialog parentDialog = null;
    /**
     * The Group configuration file to work on.
     */
    private File configFile = null;
    /**
     * Text field where to add new group name.
     */
    JTextField textField;
    /**
     * Is here to show the listed group definitions.
     */
    JList list = new JList(new DefaultListModel());
    /**
     * Action to add a new group definition.
     */
    AbstractAction ADD_GROUP_ACTION = new AbstractAction() {

        /**
         * Serial version ID.
         */
        private static final long serialVersionUID = 6495662592041320471L;

        public void actionPerformed(final ActionEvent e) {
            ((DefaultListModel) list.getModel()).addElement(textField.getText());
            textField.setText("");
            saveGroups();
        }
    };
    /**
     * Action to remove an existing group definition.
     */
    private AbstractAction REMOVE_GROUP_ACTION = new AbstractAction() {

        /**
         * Serial version ID.
         */
        private static final long serialVersionUID = -3388174576420285801L;

        public void actionPerformed(final ActionEvent e) {
            ((DefaultListModel) list.getModel()).remove(list.getSelectedIndex());
            saveGroups();
        }
    };

    /**
     * Create new group editor with a configFile dialog, and a parent dialog.
     * If both parentFrame and parentDialog are given, parentFrame is used.
     *
     * @param groupConfigFilePath the config file to work on
     * @param parentDialog the parent dialog for model
     * @param parentFrame the parent frame for model
     */
    private GroupEditor(final String groupConfigFilePath, final Dialog parentDialog,
            final Frame parentFrame) {
        configFile = new File(groupConfigFilePath);
        this.parentDialog = parentDialog;
        this.parentFrame = parentFrame;
    }

    /**
     * Show a group editor without parent frame or dialog for a config file
     * located at groupConfigFilePath.
     *
     * @param groupConfigFilePath the config file to work on
     */
    public static void showGroupEditor(final String groupConfigFilePath) {
        GroupEditor editor = new GroupEditor(groupConfigFilePath, null, null);
        showGroupEditor(editor);
    }

    /**
     * Show a group editor with parent frame parentFrame for a config file
     * located at groupConfigFilePath.
     *
     * @param groupConfigFilePath the config file to work on
     * @param parentFrame the parent frame for model
     */
    public static void showGroupEditor(final String groupConfigFilePath, final Frame parentFrame) {
        GroupEditor editor = new GroupEditor(groupConfigFilePath, null, parentFrame);
        showGroupEditor(editor);
    }

    /**
     * Show a group editor with parent dialog parentDialog for a config file
     * located at groupConfigFilePath.
     *
     * @param groupConfigFilePath the config file to work on
     * @param parentDialog the parent dialog for model
     */
    public static void showGroupEditor(final String groupConfigFilePath, final Dialog parentDialog) {
        GroupEditor editor = new GroupEditor(groupConfigFilePath, parentDialog, null);
        showGroupEditor(editor);
    }

    /**
     * Initiate the EDT to run this editor.
     *
     * @param editor
     */
    private static void showGroupEditor(final GroupEditor editor) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                editor.createAndShowGUI();
            }
        });
    }

    /**
     * Runs on EDT. Creates and shows the GUI.
     */
    private void createAndShowGUI() {
        JButton addAsNew = new JButton(ADD_GROUP_ACTION);
        JButton removeSelected = new JButton(REMOVE_GROUP_ACTION);
        JDialog dialog;
        if (parentFrame != null) {
            dialog = new JDialog(parentFrame);
            dialog.setLocationRelativeTo(parentFrame);
        } else if (parentDialog != null) {
            dialog = new JDialog(parentDialog);
            dialog.setLocationRelativeTo(parentDialog);
        } else {
            dialog = new JDialog();
            dialog.setLocationRelativeTo(null);
        }
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.setTitle(DIALOG_TITLE);
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        textField = new JTextField();
        textField.setPreferredSize(new Dimension(200, 0));
        textField.getDocument().addDocumentListener(new DocumentListener() {

            private void handleEvents(final DocumentEvent e) {
                try {
                    ADD_GROUP_ACTION.setEnabled(e.getLength() > 0
                            && !isExists(e.getDocument().getText(0, e.getDocument().getLength())));
                } catch (BadLocationException e1) {
                }
            }

            public void insertUpdate(final DocumentEvent e) {
                handleEvents(e);
            }

            public void removeUpdate(final DocumentEvent e) {
                handleEvents(e);
            }

            public void changedUpdate(final DocumentEvent e) {
                handleEvents(e);
            }
        });
        textField.addKeyListener(new KeyAdapter() {

            public void keyTyped(final KeyEvent e) {
                super.keyTyped(e);
                if (e.getKeyChar() == '\n') {
                    ADD_GROUP_ACTION.actionPerformed(null);
                }
                ADD_GROUP_ACTION.setEnabled(false);
            }
        });
        addAsNew.setText("Add Group");
        removeSelected.setText("Remove Group");
        ADD_GROUP_ACTION.setEnabled(false);
        REMOVE_GROUP_ACTION.setEnabled(false);
        bottomPanel.add(textField);
        bottomPanel.add(addAsNew);
        bottomPanel.add(removeSelected);
        bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        dialog.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        list.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(final ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    REMOVE_GROUP_ACTION.setEnabled(list.getSelectedIndex() != -1
                            && !isDefault(list.getSelectedValue().toString()));
                }
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(new EmptyBorder(5, 5, 5, 5));
        dialog.getContentPane().add(scroll, BorderLayout.CENTER);
        dialog.getContentPane().add(
                HelpTextPanelFactory.getNewHelpTextPanel(HELP_TITLE, HELP_TEXT),
                BorderLayout.NORTH);
        loadGroups();
        dialog.pack();
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    /**
     * Checks whether the <b>groupName</b> already exists in the list.
     *
     * @param groupName the group name to check
     * @return true if the group name already exists, false otherwise
     */
    private boolean isExists(final String groupName) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (groupName.trim().equalsIgnoreCase(list.getModel().getElementAt(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the <b>groupName</b> is a default group name or not.
     *
     * @param groupName the group name to check
     * @return true if the group name is one of the defaults, false
     * otherwise
     */
    private boolean isDefault(final String groupName) {
        for (int i = 0; i < ConfigBuilder.DEFAULT_GROUPS.length; i++) {
            if (ConfigBuilder.DEFAULT_GROUPS[i].equalsIgnoreCase(groupName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the group configuration definitions.
     */
    private void loadGroups() {
        DefaultListModel model = ((DefaultListModel) list.getModel());
        LinkedList list = null;
        try {
            XMLDecoder xmlReader =
                    new XMLDecoder(new FileInputStream(configFile), this, dummyExceptionListener);
            list = (LinkedList) xmlReader.readObject();
            xmlReader.close();
            Object[] items = list.toArray();
            Arrays.sort(items);
            model.removeAllElements();
            for (int i = 0; i < items.length; i++) {
                model.addElement(items[i]);
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < ConfigBuilder.DEFAULT_GROUPS.length; i++) {
            if (!isExists(ConfigBuilder.DEFAULT_GROUPS[i])) {
                ((DefaultListModel) this.list.getModel()).addElement(ConfigBuilder.DEFAULT_GROUPS[i]);
            }
        }
    }

    /**
     * Saves the group configurations to <b>configFile</b>.
     */
    final void saveGroups() {
        DefaultListModel model = ((DefaultListModel) list.getModel());
        if (configFile.getParentFile() != null) {
            configFile.getParentFile().mkdirs();
        }
        LinkedList list = new LinkedList();
        try {
            for (int i = 0; i < model.getSize(); i++) {
                list.add(model.getElementAt(i));
            }
            XMLEncoder xmlWriter = new XMLEncoder(new FileOutputStream(configFile));
            xmlWriter.setExceptionListener(dummyExceptionListener);
            xmlWriter.writeObject(list);
            xmlWriter.close();
        } catch (Exception e) {
        }
    }

    /**
     * Checks whether the <b>groupName</b> already exists in the given list.
     *
     * @param groupName the group name to check
     * @param list the list to check
     * @return true if the group name already exists, false otherwise
     */
    private static boolean isExists(final String groupName, final List list) {
        for (int i = 0; i < list.size(); i++) {
            if (groupName.trim().equalsIgnoreCase(list.get(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the group names specified in <b>groupNames</b> to the file specified
     * by the <b>groupConfigFilePath</b>.
     *
     * @param groupConfigFilePath the filename of the configuration file
     * @param groupNames the group names to be added
     */
    public static void addGroupsToFile(final String groupConfigFilePath, final List groupNames) {
        File configFile = new File(groupConfigFilePath);
        LinkedList list = new LinkedList();
        try {
            XMLDecoder xmlReader =
                    new XMLDecoder(new FileInputStream(configFile), null, dummyExceptionListener);
            list = (LinkedList) xmlReader.readObject();
            xmlReader.close();
        } catch (Exception e) {
        }
        for (int i = 0; i < ConfigBuilder.DEFAULT_GROUPS.length; i++) {
            if (!isExists(ConfigBuilder.DEFAULT_GROUPS[i], list)) {
                list.add(ConfigBuilder.DEFAULT_GROUPS[i]);
            }
        }
        for (int i = 0; i < groupNames.size(); i++) {
            if (!isExists(groupNames.get(i).toString(), list)) {
                list.add(groupNames.get(i).toString());
            }
        }
        if (configFile.getParentFile() != null) {
            configFile.getParentFile().mkdirs();
        }
        try {
            XMLEncoder xmlWriter = new XMLEncoder(new FileOutputStream(configFile));
            xmlWriter.setExceptionListener(dummyExceptionListener);
            xmlWriter.writeObject(list);
            xmlWriter.close();
        } catch (Exception e) {
        }
    }
}
