/*
 * A dialog owned by a frame; disposing it first makes the display's MSpaceEasy remove all its
 * components.
 */
package beldetia.marvin.space;

import java.awt.Frame;

import javax.swing.JDialog;

class DialogWithFrameOwner extends JDialog {
	
    private final MSpacePluginDisplay owner;
    
	DialogWithFrameOwner(MSpacePluginDisplay owner, Frame parentFrame) {
		super(parentFrame);
		this.owner = owner;
	}
	
	public void dispose() {
		owner.mspace.callback("removeAllComponents", null);
		super.dispose();
	}
}
