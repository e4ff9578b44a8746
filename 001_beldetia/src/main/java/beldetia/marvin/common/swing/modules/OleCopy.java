/*
 * Puts a molecule on a panel's clipboard as the path of a temporary file that holds the molecule's
 * "mrv" text. The "copy" callback converts the molecule, writes the text to a temp file and
 * installs a new OleCopy carrying that path, with the panel as clipboard owner. As a Transferable,
 * OleCopy offers one flavor: text/uri-list delivered as an InputStream. The static initializer
 * registers that flavor with the system flavor map under the native name "FileName".
 * getTransferData answers that flavor with the stored path followed by a zero byte.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class OleCopy implements Transferable, CallbackIface { 

    /**
     * Parallel to outFormats: findOutFormat maps the flavor at index i to the format name at the
     * same index, and the static block fills the single entry of each.
     */
    private static DataFlavor[] outFlavors = new DataFlavor[1];
    private static String[] outFormats = new String[1];
    static {
        DataFlavor flav = new DataFlavor("text/uri-list; class=java.io.InputStream"
                                  , "text/uri-list");
        // The boolean result is ignored, so if registration fails the flavor is still offered but
        // has no "FileName" native mapping.
        registerFlavor("FileName", flav);
        outFlavors[0] = flav;
        outFormats[0] = "filename";
    }

    private int debug=0;
    private MolPanel mpan;


    private String filename=null;
    

    /**
     * Finds SystemFlavorMap and its methods by reflection, so any failure (missing class or
     * method, an invocation error) returns false instead of throwing; a null native name returns
     * false at once.
     */
    private static boolean registerFlavor(String nat, DataFlavor flav) {
        if (nat == null)
            return false;
        try {
            Class cl = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Method getDefaultFlavorMap =
                    cl.getMethod("getDefaultFlavorMap", (Class[]) null);
            Object sfm = getDefaultFlavorMap.invoke(null, (Object[]) null);
            // The parameter types are loaded lazily into the static caches; classForName turns
            // ClassNotFoundException into NoClassDefFoundError, which the Throwable catch also
            // turns into false.
            Method addUnencodedNativeForFlavor =
                    cl.getMethod("addUnencodedNativeForFlavor",
                             dataFlavorClass == null ?
                             (dataFlavorClass = classForName
                              ("java.awt.datatransfer.DataFlavor"))
                             : dataFlavorClass,
                             stringClass == null ?
                             (stringClass = classForName("java.lang.String"))
                             : stringClass);
            addUnencodedNativeForFlavor.invoke(sfm, flav, nat);
        } catch (Throwable thw) {
            return false;
        }
        return true;
    }

    /**
     * With no file name, getTransferData returns null for the supported flavor.
     */
    public OleCopy () {
        filename=null; debug=0;
    }

    public OleCopy (String filename, int debug) {
        this.filename = filename; this.debug = debug;
    }

    /**
     * Unsupported flavors throw; the supported flavor with a null filename gives null. Example:
     * filename "/tmp/a.mvx" yields its 10 bytes (in the default charset of getBytes) and then one
     * 0 byte, a zero-terminated path.
     */
    public Object getTransferData(DataFlavor flavor) 
        throws UnsupportedFlavorException, IOException {
        if (debug>0) 
          System.err.println
          ("try to COPY FLAVOR: "+flavor);
        String format=null;
        if ((format = findOutFormat(flavor)) == null) 
            throw new UnsupportedFlavorException(flavor);
        if (format.equals("filename") && filename!=null) {
           if (debug>0) System.err.println
              ("COPY CONTENT:"+filename);
           ByteArrayOutputStream bout = new ByteArrayOutputStream();
           bout.write(filename.getBytes());
           bout.write(0);
           bout.close();
           ByteArrayInputStream binp = 
              new ByteArrayInputStream(bout.toByteArray());
           return binp;
        }
        return null;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return outFlavors;
    }
    
    /**
     * Linear scan using DataFlavor.equals; null on no match, which isDataFlavorSupported reports
     * as false.
     */
    private String findOutFormat(DataFlavor flavor) {
        for (int i=0; i<outFlavors.length; i++) {
            if (outFlavors[i].equals(flavor))
                return outFormats[i];
        }
        return null;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return (findOutFormat(flavor) != null);
    }

    /**
     * Callback handler.
     * <p>String "copy"</p>
     * <ul><li>param[0]: Molecule</li>
     *     <li>param[1]: (Integer) debug</li>
     *     <li>param[2]: MolPanel</li></ul>
     */
    public Object callback(String fname, Object param) {
        // param must be an Object[] with at least three elements; otherwise a cast or index
        // exception escapes.
        Object[] params = (Object[])param;
        if (mpan==null) mpan = (MolPanel)params[2];
		Clipboard mclipboard = mpan.getMClipboard();
        
        if (fname.equals("copy")) {
           Molecule mol = (Molecule)((Molecule)params[0]).clone();
           // Each copy overwrites this instance's debug level and panel with the values passed in.
           debug = ((Integer) params[1]).intValue();
           this.mpan = (MolPanel) params[2];
           String mstr=null;
           String fileaddr=null;
           try {
           // A SecurityException is only logged, while any other Throwable is reported through the
           // panel's "error" callback; either way nothing is put on the clipboard.
           mstr = mol.toFormat("mrv");
           } catch (SecurityException se) {
               //The MrvExport module cannot be loaded because of security settings
               //Java bug 4274061 workaround
               System.err.println("MrvExport module cannot be loaded, Java bug 4274061 workaround skipped");
               return null;
           } catch (Throwable thw) {
               Object[] errmsg = {thw,"Cannot convert molecule to mrv\n,"+
               		"Java bug 4274061 workaround skipped"};
               mpan.callback("error",errmsg);
               return null;
           }
           try { 
            File tempf = File.createTempFile("MarvinOleCopy", ".mvx");
            // Deleted when the JVM exits, so the path on the clipboard stays valid only while this
            // program runs.
            tempf.deleteOnExit();
            fileaddr = tempf.getAbsolutePath();
            FileOutputStream fout = 
               new FileOutputStream(tempf);
            if (debug>0) 
               System.err.println("Write molecule string into "+fileaddr);
            fout.write(mstr.getBytes());
            fout.flush(); fout.close();
           } catch (IOException ioex) {
            System.err.println("I/O exception at writing temporary file");
            return null;
           }
           // The new OleCopy carries the path, and the panel is passed as the ClipboardOwner, so
           // it is notified when other contents replace these.
           OleCopy olecopy = 
              new OleCopy(fileaddr,debug);
           mclipboard.setContents(olecopy, mpan);
        }
        // Always null; names other than "copy" only set mpan on first use and fetch the clipboard.
        return null;
    }
    
    /**
     * Caches for the reflective lookup in registerFlavor, filled on first use.
     */
    static Class dataFlavorClass;
    static Class stringClass;
    
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
	
    }
}
