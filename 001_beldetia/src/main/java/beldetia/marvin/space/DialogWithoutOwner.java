/*
 * An unowned dialog that has the display's MSpaceEasy remove all components before the window is
 * disposed.
 */
package beldetia.marvin.space;

import javax.swing.JDialog;

class DialogWithoutOwner extends JDialog {
	
    private final MSpacePluginDisplay owner;
    
	DialogWithoutOwner(MSpacePluginDisplay owner) {
		this.owner = owner;
	}
	
	public void dispose() {
		owner.mspace.callback("removeAllComponents", null);
		super.dispose();
	}	
}
