/*
 * Defines a menu button whose popup offers zoom commands that fit the editor's current state, and
 * whose handler maps each chosen command onto a sketch-panel zoom call. The popup lists the
 * selection item only when the editor has a selection, and the scaffold item only for an R-group
 * molecule with at least one R-group.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/***        ZOOM BUTTON         ***/
public class ZoomButton extends MenuButton {
    private static final long serialVersionUID = -7210922661231789854L;
	private SketchPanel sketchPanel;
    public ZoomButton(SketchPanel mpan) {
        super(SketchPanel.RESOURCES.getString("labelZoom"), 0, null);
        sketchPanel = mpan;
    }
    public void actionPerformed(ActionEvent ev) {
        super.actionPerformed(ev);
        beldetia.marvin.sketch.MolEditor med = sketchPanel.getEditor();
        beldetia.struc.Molecule molg = med.getMol();
        // Only events from popup menu items carry a zoom command; other sources get only the
        // superclass handling.
        if (ev.getSource() instanceof JMenuItem) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("all")) {
                sketchPanel.autoScale();
            }
            else if (cmd.equals("zoom100")) {
                sketchPanel.setMagnification(1.0);
            }
            else if (cmd.equals("selection")) {
                sketchPanel.fitFragment(true, null, 0);
            }
            else if (cmd.equals("scaffold") && molg != null && molg instanceof RgMoleculeGraphIface) {
                MoleculeGraph[] mg = new MoleculeGraph[1];
                RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)molg;
                mg[0] = rgmol.getRootG();
                sketchPanel.fitFragment(false, mg, 0);
            }
        }
    }
    protected JPopupMenu getPopup()
    {
        JPopupMenu popup = new JPopupMenu();
        MolEditor med = sketchPanel.getEditor();
        Molecule molg = med.getMol();
        if (med.hasSelection()) {
            add(popup, "selection", null);
        }
        if (molg != null && molg instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface)molg).getRgroupCount() != 0) {
            add(popup, "scaffold", null);
        }
        add(popup, "all", null);
        popup.addSeparator();
        add(popup, "zoom100", "100%");
        return popup;
    }
    private void add(JPopupMenu popup, String cmd, String label)
    {
        if (label == null)
        {
            // Builds the resource key from the command with its first letter capitalized, so "all"
            // reads "labelZoomAll"; "zoom100" skips this because it passes its own label.
            String key = "labelZoom"+cmd.substring(0,1).toUpperCase()+cmd.substring(1);
            label = SketchPanel.RESOURCES.getString(key);
        }
        JMenuItem mi = new JMenuItem(label);
        mi.addActionListener(this);
        mi.setActionCommand(cmd);
        popup.add(mi);
    }
}
