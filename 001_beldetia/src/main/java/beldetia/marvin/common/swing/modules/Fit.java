package beldetia.marvin.common.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

/**
 * Fits the structure in the editor window: the scale is set so that the whole document fills
 * the canvas, and the view is scrolled to it.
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
            sketchPanel.autoScale();
            sketchPanel.getCanvas().repaint();
        }
        return null;
    }
}
