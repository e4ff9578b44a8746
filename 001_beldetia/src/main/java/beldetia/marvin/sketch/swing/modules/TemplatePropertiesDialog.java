/*
 * Shows a non-modal window for a template button's molecule with its name, its "abbreviation"
 * property and its "sgroupState" property, and writes them back on OK. Opening is triggered by
 * "setTemplateButton" itself, so the sketch panel must be set before it if the window is to be
 * shown through the panel. For buttons that are not editable the fields are read-only, the group
 * choice is disabled and OK only closes. Closing by OK, Cancel or the window's close box goes
 * through close, which hides the window and hands it to the button.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The properties of a template button, loaded by name: "setSketchPanel" comes first, then
 * "setTemplateButton" opens the window for that button. The name, the abbreviation and the state
 * in which the template's groups are placed can be changed; OK gives the changed template back to
 * the button (editable buttons only), which tells the panel to store it.
 */
public class TemplatePropertiesDialog implements CallbackIface, ActionListener
{
    /** Values of the "sgroupState" property, in the order of the choice. */
    private static final String[] STATES = {"contract", "expand"};
    /**
     * Shown in the combo box; index i here stands for STATES[i].
     */
    private static final String[] STATE_LABELS = {"Contracted", "Expanded"};

    private SketchPanel sketchPanel;
    private TemplateButton button;
    private JDialog dialog;
    private JTextField name = new JTextField(20);
    private JTextField abbrev = new JTextField(20);
    private JComboBox state = new JComboBox(STATE_LABELS);

    public Object callback(String method, Object arg)
    {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setTemplateButton")) {
            button = (TemplateButton) arg;
            show();
        }
        return null;
    }

    private void show()
    {
        Molecule m = button.getMol();
        Window w = SwingUtilities.getWindowAncestor(button);
        if (w instanceof Dialog) {
            dialog = new JDialog((Dialog) w, "Template Properties");
        } else {
            // A window that is neither a Dialog nor a Frame, or none at all, gives an ownerless
            // dialog.
            dialog = new JDialog((w instanceof Frame) ? (Frame) w : null, "Template Properties");
        }
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        name.setText(m.getName() != null ? m.getName() : "");
        String a = m.getProperty("abbreviation");
        abbrev.setText(a != null ? a : "");
        // Any value other than "expand", including none, selects Contracted.
        state.setSelectedIndex("expand".equals(m.getProperty("sgroupState")) ? 1 : 0);
        boolean editable = button.isEditable();
        name.setEditable(editable);
        abbrev.setEditable(editable);
        // The group choice is enabled only when the template has groups, matching actionPerformed,
        // which writes sgroupState only then.
        state.setEnabled(editable && m.getSgroupCount() != 0);
        addRow(p, gbc, 0, "Name", name);
        addRow(p, gbc, 1, "Abbreviation", abbrev);
        addRow(p, gbc, 2, "Groups", state);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(p, BorderLayout.CENTER);
        dialog.getContentPane().add(FormatMoleculeDialog.okCancel(this), BorderLayout.SOUTH);
        // The close box goes through close as well, so the button is told about the dialog on
        // every closing path.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(button);
        // Without a sketch panel the dialog is simply made visible.
        if (sketchPanel != null) {
            sketchPanel.showWindow(dialog);
        } else {
            dialog.setVisible(true);
        }
    }

    private static void addRow(JPanel p, GridBagConstraints gbc, int row, String label,
                               java.awt.Component c)
    {
        gbc.gridy = row;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel(label), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(c, gbc);
    }

    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();
        if ("ok".equals(cmd) && button.isEditable()) {
            Molecule m = button.getMol();
            String n = name.getText().trim();
            String a = abbrev.getText().trim();
            m.setName(n);
            // The name is stored trimmed even when empty, while an empty abbreviation removes the
            // property by storing null.
            m.setProperty("abbreviation", a.length() != 0 ? a : null);
            if (m.getSgroupCount() != 0) {
                m.setProperty("sgroupState", STATES[state.getSelectedIndex()]);
            }
            // The same, now edited molecule object is passed back through setMol so the button
            // gets its setter call.
            button.setMol(m);
        }
        // OK on a non-editable button still closes without changing anything; any other command
        // leaves the window open.
        if ("ok".equals(cmd) || "cancel".equals(cmd)) {
            close();
        }
    }

    private void close()
    {
        dialog.setVisible(false);
        button.closePropertiesDialog(dialog);
    }
}
