/*
 * Edits the group names stored in the builder's group file, in a modal dialog. On construction,
 * load reads the stored list and then appends any default group that is missing from it. Add and
 * Remove change only the list model. OK writes the whole model back to the file and then closes
 * the dialog, while Cancel just closes it. Names are compared ignoring case, so each name appears
 * once whatever its capitalization, and default groups cannot be removed.
 */
package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistError;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Modal dialog editing the names of the configuration item groups of a {@link ConfigBuilder}.
 * The names are kept in the group file of the builder's configuration type, as a
 * <code>LinkedList</code> of strings in the <code>XMLEncoder</code> form that the builder reads;
 * the default groups are always offered and cannot be removed.
 */
public class ConfigItemGroupNameEditor extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction from the builder's configuration type; both load and save use it.
     */
    private final File file;
    /**
     * The single holder of the names. The list shows it, and save writes it in order: stored names
     * first, then added defaults, then names added in the dialog.
     */
    private final DefaultListModel names = new DefaultListModel();
    private final JList list = new JList(names);
    private final JTextField txtName = new JTextField(15);

    public ConfigItemGroupNameEditor(Frame owner, ConfigBuilder builder) {
        super(owner, "Group Names", true);
        file = new File(builder.configType.getItemGroupConfigurationFilePath());
        // Runs before the components are built, so the list already holds the stored and default
        // names when it is first shown.
        load();
        JButton add = new JButton("Add");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A blank name is ignored, and so is a name already present in any case (for
                // example 'core' when 'Core' exists); the field is cleared either way.
                String name = txtName.getText().trim();
                if (name.length() > 0 && indexOf(name) < 0) {
                    names.addElement(name);
                }
                txtName.setText("");
            }
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int i = list.getSelectedIndex();
                // Does nothing when no row is selected (index -1) or when the selected name
                // matches a default group, ignoring case.
                if (i >= 0 && !isDefault(names.get(i).toString())) {
                    names.remove(i);
                }
            }
        });
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Changes reach the file only here; Cancel or closing the window discards them.
                save();
                dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(txtName);
        top.add(add);
        top.add(remove);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(ok);
        bottom.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Linear case-insensitive search of the model, returning -1 when the name is absent.
     */
    private int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).toString().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isDefault(String name) {
        for (int i = 0; i < ConfigBuilder.DEFAULT_GROUPS.length; i++) {
            if (ConfigBuilder.DEFAULT_GROUPS[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void load() {
        if (file.exists()) {
            try {
                XMLDecoder in = new XMLDecoder(new FileInputStream(file));
                // The file must hold one LinkedList; a read or cast failure goes to the catch,
                // which reports the error, after which the defaults are still added.
                LinkedList stored = (LinkedList) in.readObject();
                in.close();
                for (int i = 0; i < stored.size(); i++) {
                    // Duplicates in the file, ignoring case, are dropped, and the first spelling
                    // is kept.
                    if (indexOf(stored.get(i).toString()) < 0) {
                        names.addElement(stored.get(i).toString());
                    }
                }
            } catch (Exception e) {
                AlchemistError.showError("Could not read the group names!", e);
            }
        }
        // Runs whether or not the file exists or could be read, so every default group is present
        // exactly once.
        for (int i = 0; i < ConfigBuilder.DEFAULT_GROUPS.length; i++) {
            if (indexOf(ConfigBuilder.DEFAULT_GROUPS[i]) < 0) {
                names.addElement(ConfigBuilder.DEFAULT_GROUPS[i]);
            }
        }
    }

    private void save() {
        // Copies the model into a LinkedList, the type load casts to, so a saved file reads back;
        // this local shadows the JList field.
        LinkedList list = new LinkedList();
        for (int i = 0; i < names.size(); i++) {
            list.add(names.get(i));
        }
        try {
            // Creates missing parent directories; a path with no parent is resolved against the
            // current directory.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            XMLEncoder out = new XMLEncoder(new FileOutputStream(file));
            out.writeObject(list);
            out.close();
        } catch (Exception e) {
            AlchemistError.showError("Could not save the group names!", e);
        }
    }
}
