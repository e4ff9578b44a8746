/*
 * Builds one modal dialog that stacks a graphics-object properties panel and a molecule format
 * panel, adding each only when there is something for it, and applies them together. Callers must
 * set the sketch panel, objects and molecule through callback before "show", since show reads all
 * three. On OK both panels are checked first, and only if neither reports a bad value is the
 * dialog hidden, the changes performed and the history step recorded. Cancel disposes of the
 * dialog without touching the document.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MObject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The "Format" dialog, loaded by name: "setSketchPanel", "setMObjects" (the selected graphics
 * objects) and "setMolecule" (a MolAtom, a MolBond, the selection molecule or null) come before
 * "show". It edits the properties of the objects and, when a molecule part is given, its
 * format, and applies both on OK as one step of the history.
 */
public class FormatDialog implements CallbackIface, ActionListener
{
    private SketchPanel sketchPanel;
    private MObject[] objects;
    private Object molecule;
    private JDialog dialog;
    private MObjectPropertiesPanel objectPanel;
    private FormatMoleculeDialog.Panel moleculePanel;

    public Object callback(String method, Object arg)
    {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setMObjects")) {
            // A single MObject is wrapped in a one-element array so show and the properties panel
            // can treat the value as an array; any other value is cast, so null stays null.
            objects = (arg instanceof MObject) ? new MObject[] {(MObject) arg} : (MObject[]) arg;
        } else if (method.equals("setMolecule")) {
            molecule = arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show()
    {
        dialog = FormatMoleculeDialog.createDialog(sketchPanel, MObjectPropertiesPanel.TITLE);
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // With no objects (null or an empty array) no properties panel is made and objectPanel
        // stays null, so actionPerformed skips it.
        if (objects != null && objects.length != 0) {
            objectPanel = new MObjectPropertiesPanel(sketchPanel, objects, dialog);
            p.add(objectPanel);
        }
        if (molecule != null) {
            moleculePanel = new FormatMoleculeDialog.Panel(sketchPanel, molecule);
            p.add(moleculePanel);
        }
        dialog.getContentPane().add(p, BorderLayout.CENTER);
        dialog.getContentPane().add(FormatMoleculeDialog.okCancel(this), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();
        if ("ok".equals(cmd)) {
            // Both panels are validated before anything is hidden or changed; hasBadValue is also
            // what parses the typed values into the panels, so it has to run before
            // performChanges.
            if ((objectPanel != null && objectPanel.hasBadValue())
                || (moleculePanel != null && moleculePanel.hasBadValue())) {
                return;
            }
            dialog.setVisible(false);
            if (objectPanel != null) {
                objectPanel.performChanges();
            }
            if (moleculePanel != null) {
                moleculePanel.performChanges();
            }
            // historize runs even when nothing changed, unlike FormatMoleculeDialog, which calls
            // it only when performChanges reports a change.
            sketchPanel.getEditor().historize();
            sketchPanel.repaintMolComponent(0);
            dialog.dispose();
        } else if ("cancel".equals(cmd)) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
