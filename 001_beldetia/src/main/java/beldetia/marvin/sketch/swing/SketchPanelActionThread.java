/*
 * Calls sketchPanel.js with the stored action string on a separate thread once started.
 */
package beldetia.marvin.sketch.swing;

class SketchPanelActionThread extends Thread {
	
	private final String action;
	private final SketchPanel sketchPanel;
	
	SketchPanelActionThread(SketchPanel sketchPanel,String action) {
		this.sketchPanel =  sketchPanel;
		this.action = action;
	}
	
	public void run() {
		sketchPanel.js(action);
	}
}
