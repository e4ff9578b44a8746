/*
 * Supplies the view's load/save file chooser by returning the base LoadSave chooser without
 * changes.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.modules.LoadSave;

import javax.swing.JFileChooser;

public class ViewLoadSave extends LoadSave {
    
    protected JFileChooser makeChooser(boolean out, int molcount) {
        JFileChooser chooser = super.makeChooser(out, molcount);
        
        return chooser;
    }
    
    
}
