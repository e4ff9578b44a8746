/*
 * Swing action that closes every sketch window, but only after asking each one first, so a single
 * canceled exit leaves all of them open.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExitAction extends AbstractAction {
	private final Sketch sketch;

	ExitAction(Sketch sketch) {
		this.sketch = sketch;
	}
	public void actionPerformed(ActionEvent ev) {
		for (int i=Sketch.sketchWindows.size()-1; i>=0; i--) {
			Sketch w = (Sketch)Sketch.sketchWindows.elementAt(i);
			if (w.sketchPane.isExitCanceled()) return;
		}
		// Walks backwards because close removes each window from sketchWindows.
		for (int i=Sketch.sketchWindows.size()-1; i>=0; i--) {
			Sketch w = (Sketch)Sketch.sketchWindows.elementAt(i);
			w.close();
		}
	}
}
