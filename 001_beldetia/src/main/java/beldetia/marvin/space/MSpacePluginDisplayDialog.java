/*
 * Dialog whose disposal first sends a removeAllComponents callback, with a null argument, to its
 * owner display's mspace.
 */
package beldetia.marvin.space;

import javax.swing.JDialog;

class MSpacePluginDisplayDialog extends JDialog {
    
    private final MSpacePluginDisplay owner;
    
    MSpacePluginDisplayDialog(MSpacePluginDisplay owner){
        this.owner = owner;
    }
    
    public void dispose(){
        // Runs before super.dispose(), so the callback comes before the window is torn down.
        owner.mspace.callback("removeAllComponents", null);
        super.dispose();
    }    
}
