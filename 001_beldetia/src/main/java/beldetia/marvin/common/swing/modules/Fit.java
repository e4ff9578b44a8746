package beldetia.marvin.common.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MoleculeGraph;

/**
 * Fits the structure in the editor window: the scale is set so that the whole structure fills
 * the canvas, and the view is scrolled to centre it. An empty editor gets the automatic scale.
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>setSketchPanel</tt> (SketchPanel) - the editor;<br>
 *  <tt>show</tt> - fits the structure.
 * </blockquote>
 */
public class Fit implements CallbackIface {

    private SketchPanel sketchPanel;

    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("show") && sketchPanel != null) {
            MoleculeGraph mol = sketchPanel.getEditor().getMol();
            if (mol != null && !mol.isEmpty()) {
                sketchPanel.fitFragment(false, new MoleculeGraph[] {mol}, 0);
            } else {
                sketchPanel.autoScale();
            }
            sketchPanel.getCanvas().repaint();
        }
        return null;
    }
}
