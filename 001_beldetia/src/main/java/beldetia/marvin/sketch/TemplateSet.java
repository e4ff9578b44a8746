/*
 * Describes a named template set loaded from a file path. It keeps flags for showing the set in
 * the toolbar and for marking the entry as a separator, along with a callback reference set
 * through setFrameCBI.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;

import java.io.Serializable;

public class TemplateSet implements Serializable {
    
	private static final long serialVersionUID = 7959504138951090889L;
	private String templateSetName;
    private String filePath;
    /**
     * Set by the constructor and changeable later through setInToolbar.
     */
    private boolean inToolbar = false;
    /**
     * Not transient, so serialization writes it; any non-null value must itself be serializable.
     */
    private CallbackIface frame;
    
    /**
     * False unless setSeparator is called; the constructor does not set it.
     */
    private boolean separator = false;
    
    public TemplateSet(String name, String path, boolean toolbar) {
        templateSetName = name;
        filePath = path;
        inToolbar = toolbar;
    }
    
    public String getName() {
        return templateSetName;
    }
    
    public String getPath() {
        return filePath;
    }
    
    public void setSeparator(boolean v){
        separator = v;
    }
    
    public boolean isInToolbar() {
        return inToolbar;
    }
    
    public boolean isSeparator(){
        return separator;
    }
    
    public void setFrameCBI(CallbackIface f) {
        frame = f;
    }
    
    public CallbackIface getFrameCBI() {
        return frame;
    }
    
    public void setInToolbar(boolean v) {
        inToolbar = v;
    }
    
}
