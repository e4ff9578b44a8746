/*
 * Swing action that opens a blank sketch window with the current pane's user settings and
 * experimental flag, then shows it later on the event thread.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

class NewWindowAction extends AbstractAction {
	private final Sketch sketch;

	NewWindowAction(Sketch sketch) {
		this.sketch = sketch;
	}
	public void actionPerformed(ActionEvent ev) {
		Sketch w = new Sketch(null, sketch.sketchPane.getUserSettings(), sketch.sketchPane.isExperimentalEnabled());
		SwingUtilities.invokeLater(new Sketch.ShowWindow(w));
	}
}
