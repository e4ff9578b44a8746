/*
 * Calls startPrint on the sketch panel from a separate thread once started.
 */
package beldetia.marvin.sketch.swing;

class SketchPanelPrintThread extends Thread {
	
	private final SketchPanel sketchPanel;
	
	SketchPanelPrintThread(SketchPanel sketchPanel) {
		this.sketchPanel =  sketchPanel;
	}
	
	public void run() {
		sketchPanel.startPrint();
	}
}
