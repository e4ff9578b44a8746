/*
 * Builds a command menu of graphics-object insertion tools from an XML resource whose name comes
 * from a locale resource bundle. init finds that resource and passes it to readXML, which scans
 * the tags in order. The single definitions block fills a table of prototype MObjects, and menu
 * blocks, which may be nested, add folders and commands that refer to those prototypes. Items look
 * up their prototype as soon as they are read, so the definitions block must come before any menu
 * item that refers to it. getCommand maps an existing MObject back to the name of its insert
 * command.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.common.MGUIXMLReader;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class MObjectPlugger extends CommandPlugger {
    private static final long serialVersionUID = -3008955269420953203L;

    /**
     * Class lookups filled on first use and then reused by readDefinitions, readMenu and readItem.
     */
    static Class mobjectClass;
    static Class pluginClass;
    
    /**
     * Reads and initializes its own data from a menu definition
     * XML file. The name of the file is a resource, which has to
     * be placed to the appropriate package.
     */


    public void init(String l) {
        super.init(l);
        
        ResourceBundle rc = getResourceBundle(getClass().getName(),l);

        // ResourceBundle.getString throws MissingResourceException when the bundle has no "xml"
        // key.
        String xml = rc.getString("xml");

        InputStream is = Environment.getResourceAsStream(getClass(),xml);

        if (is == null) {
            throw new RuntimeException(xml+": resource not found in "+getClass().getPackage());
        }

        try {
            readXML(is);
        } catch (IOException ex) {
            // The checked read failure is wrapped as an unchecked exception, since init declares
            // none.
            throw JavaLangUtil.newRuntimeException(ex);
        }
    }

    public String getCommand(MObject mo) {
        if (mo instanceof MTextBox) {
            return "insertText";
        }
        if (mo instanceof MRectangle) {
            return "insertGraphicsRectangle";
        }
        if (mo instanceof MEFlow) {
            MEFlow l = (MEFlow)mo;
            // A flow with one electron maps to the first command, and any other count maps to the
            // second.
            return l.getNumElectrons() == 1 ? "insertEFlow1" : "insertEFlow2";
        }
        if (mo instanceof MPolyline) {
            MPolyline l = (MPolyline)mo;
            // A polyline with exactly two points counts as a plain line; with three points the
            // result is insertGraphicsPolyline.
            return l.getPointCount() == 2 ? "insertGraphicsLine" : "insertGraphicsPolyline";
        }

        // Any other MObject type has no matching command.
        return null;
    }

    protected
    void readXML(InputStream is) throws IOException {
        Hashtable mObjectHash = new Hashtable();
        MGUIXMLReader r = new MGUIXMLReader(is);
        boolean defs = false;
        String s;
        
        try {
            while ((s=r.readNextTag()) != null) {
                if (s.equalsIgnoreCase("definitions")) {
                    // A second definitions block stops parsing, and the error then gets the line
                    // prefix below.
                    if (defs)
                        throw new IOException("only one definitions block is allowed");
                    
                    readDefinitions(r,mObjectHash);
                    defs = true;
                } else if (s.equalsIgnoreCase("menu")) {
                    // Top-level menus start at level 0, so they add no folder of their own.
                    readMenu(r,mObjectHash,0);
                }
            }
        } catch (IOException ex) {
            // Prefixes the reader's line count, for example "12: tag ... not allowed", and keeps
            // the original exception as the cause where possible.
            IOException ioe = new IOException(""+r.getLineCount()+": "+ex.getMessage());
            JavaLangUtil.setCauseIfPossible(ioe,ex);
            throw ioe;
        }
    }

    private
    void readDefinitions(MGUIXMLReader r,Hashtable mObjectHash) throws IOException {
        String s;
        
        // Stops at end of input or at a closing definitions tag that is not self-closing. Any tag
        // other than MObject inside the block is rejected.
        while ((s=r.readNextTag()) != null && (!s.equalsIgnoreCase("definitions") || 
                    !r.isTagClosing() || r.isTagSingle())) {
            if (s.equalsIgnoreCase("MObject")) {
                r.readObject("MObject",mobjectClass == null ? (mobjectClass = classForName("beldetia.struc.MObject")) : mobjectClass,null,mObjectHash);
            } else {
                throw new IOException("tag \""+s+"\" not allowed in definitions");
            }
        }
    }

    private
    void readMenu(MGUIXMLReader r,Hashtable mObjectHash,int level) throws IOException {
        String s;
        // The menu's nameKey becomes the folder name for the items directly inside it.
        String nameKey = r.getTagProperty("nameKey");
        
        if (level > 0)
            addFolder(nameKey,pluginClass == null ? (pluginClass = classForName("beldetia.marvin.sketch.MObjectPlugger")) : pluginClass);
        
        while ((s=r.readNextTag()) != null) {
            // A closing menu tag returns to the parent level, an opening one recurses one level
            // deeper, and self-closing menu tags are ignored.
            if (s.equalsIgnoreCase("menu") && !r.isTagSingle()) {
                if (r.isTagClosing())
                    return;
                
                readMenu(r,mObjectHash,level+1);
            }
            if (s.equalsIgnoreCase("item"))
                readItem(r,nameKey,mObjectHash);
        }
    }

    private
    void readItem(MGUIXMLReader r,String folderName,Hashtable mObjectHash) throws IOException {
        String nameKey = r.getTagProperty("nameKey");
        String sm = r.getTagProperty("sm");
        String mobjRef = r.getTagProperty("mobjRef");
        String s;
        
        // Anything nested inside a non-self-closing item is skipped, because only the item tag's
        // own properties are used.
        if (!r.isTagSingle()) {
            // skip everything up to the closing item tag
            while ((s=r.readNextTag()) != null && (!s.equalsIgnoreCase("item") || 
                        !r.isTagClosing() || r.isTagSingle()));
        }
        
        // sm is required, while nameKey and mobjRef may be absent.
        if (sm == null)
            throw new IOException("SketchMode (sm) unspecified");

        // An absent or unknown reference gives a command with a null object.
        MObject obj = mobjRef == null ? null : (MObject)mObjectHash.get(mobjRef);
        addCommand(nameKey,sm,obj,folderName,pluginClass == null ? (pluginClass = classForName("beldetia.marvin.sketch.MObjectPlugger")) : pluginClass);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        final byte version = 0;
        oos.writeByte(version);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is accepted, and it carries no further data.
        if (version > 0) {
            throw new IOException("Cannot deserialize graphics object plugger with future version ("+version+")");
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an error, so callers do not have to handle a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
