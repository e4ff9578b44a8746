/*
 * A dialog owned by another dialog; disposing it first makes the display's MSpaceEasy remove all
 * its components.
 */
package beldetia.marvin.space;

import java.awt.Dialog;

import javax.swing.JDialog;

class DialogWithDialogOwner extends JDialog {
	
    private final MSpacePluginDisplay owner;
    
	DialogWithDialogOwner(MSpacePluginDisplay owner, Dialog parentDialog) {
		super(parentDialog);
		this.owner = owner;
	}
	
	public void dispose() {
		owner.mspace.callback("removeAllComponents", null);
		super.dispose();
	}
}
