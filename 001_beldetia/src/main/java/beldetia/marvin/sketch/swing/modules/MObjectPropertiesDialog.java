/*
 * Shows a modal properties dialog for one or more MObjects of a sketch and applies the edits only
 * when the user confirms. Callers first pass the sketch panel and the objects through callback
 * with "setSketchPanel" and "setMObjects", then send "show", which builds the dialog, places it
 * relative to the panel and starts a one-shot timer. The timer event reaches actionPerformed,
 * which opens the dialog, and the OK and Cancel events arrive on the same listener and hide it.
 * After the modal call returns, an accepted OK applies the changes, records them in the editor
 * history and repaints the molecule.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

public class MObjectPropertiesDialog implements CallbackIface, ActionListener {

    private SketchPanel sketchPanel;

    private JDialog dialog = null;

    private MObject[] mObjects;

    /**
     * True while the dialog is open; only an accepted OK clears it, and showDialog reads it after
     * the modal call returns.
     */
    private boolean canceled;

    private MObjectPropertiesPanel mObjPropsPanel;

    private MAction okAction;

    private MAction cancelAction;

    /**
     * Names the job of the pending timer event; actionPerformed acts only when it is "show".
     */
    private String timerTask = null;


    public MObjectPropertiesDialog() {
        // Both actions report to this object's actionPerformed, which tells them apart by their
        // "ok" and "cancel" commands.
        okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
    }

    public Object callback(String method, Object arg) {

        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        }
        else if (method.equals("setMObjects")) {
            // A single MObject is wrapped in a one-element array, so the panel always receives an
            // array.
            if (arg instanceof MObject) {
                mObjects = new MObject[1];
                mObjects[0] = (MObject) arg;
            }
            else {
                mObjects = (MObject[]) arg;
            }
        }
        else if (method.equals("show")) {
            init();
            dialog.pack();

            // dialog.setLocationRelativeTo(sketchPanel), called reflectively
            try {
                // The Class objects are looked up once and cached in the static fields; any
                // failure is swallowed and the dialog keeps its default location.
                Method m = (jDialogClass == null ? jDialogClass = classForName("javax.swing.JDialog") : jDialogClass)
                    .getMethod("setLocationRelativeTo", componentClass == null ? componentClass = classForName("java.awt.Component") : componentClass);
                m.invoke(dialog, new Object[]{sketchPanel});
            }
            catch(Exception ex) {
                // do nothing
            }

            timerTask = "show";
            // The 20 ms single-shot timer runs the blocking modal show from a later event, so this
            // callback returns null first.
            Timer tmr = new Timer(20, this);
            tmr.setRepeats(false);
            tmr.start();
        }

        return null;
    }

    private void init() {

        Component parent;
        // Walks up the parent chain to the nearest Window; the sketch panel must sit inside a
        // Dialog or a Frame for the modal dialog to be built with an owner.
        for (parent = sketchPanel; parent != null && !(parent instanceof Window);
             parent = parent.getParent());
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog) parent, true);
        }
        else if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent, true);
        }

        dialog.setTitle(MObjectPropertiesPanel.TITLE);

        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
        gbl.setConstraints(contentPane.add(mObjPropsPanel), gbc);

        // The button row goes one grid row below the properties panel, hugs the bottom, takes no
        // extra height because weighty is 0, and stretches across the width.
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0D;
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbl.setConstraints(addOkCancelPanel(dialog), gbc);

    }

    private JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        return panel;
    }

    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();

        if (t instanceof Timer) {
            if (timerTask.equals("show")) {
                showDialog();
            }
        }
        else {
            String cmd = ev.getActionCommand();
            if (cmd.equals("ok")) {
                // OK is ignored while the panel reports an invalid value, so the dialog stays open
                // for correction.
                if (!mObjPropsPanel.hasBadValue()) {
                    dialog.setVisible(false);
                    canceled = false;
                }
            }
            else if (cmd.equals("cancel")) {
                dialog.setVisible(false);
            }
        }
    }

    private void showDialog() {
        // Assumes cancel until OK clears the flag; setVisible(true) blocks here because the dialog
        // is modal, so closing by Cancel or by the window frame leaves canceled true.
        canceled = true;
        dialog.setVisible(true);
        if (!canceled) {
            mObjPropsPanel.performChanges();
            sketchPanel.getEditor().historize();
            sketchPanel.repaintMolComponent(0);
        }
        // Focus goes back to the sketch on both outcomes.
        sketchPanel.requestKeyboardFocus();
    }

    static Class jDialogClass;
    static Class componentClass;

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the lazy lookups
     * need no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
