package beldetia.marvin.common.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Reads clipboard or drag-and-drop data that none of the structure flavors delivered: a list
 * of files (the first one is read), or text of any other text flavor.
 * <p>
 * {@link #modfunc} takes the Transferable and returns an InputStream of its data, or null.
 */
public class MolSelection2 extends MarvinModule {

    public Object modfunc(Object arg) {
        if (!(arg instanceof Transferable)) {
            return null;
        }
        Transferable t = (Transferable) arg;
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (files != null && !files.isEmpty()) {
                    return new FileInputStream((File) files.get(0));
                }
            }
            DataFlavor f = DataFlavor.selectBestTextFlavor(t.getTransferDataFlavors());
            if (f != null) {
                Reader r = f.getReaderForText(t);
                StringBuffer sb = new StringBuffer();
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                r.close();
                return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
            }
        } catch (IOException ex) {
            System.err.println("Cannot read transferred data: " + ex.getMessage());
        } catch (java.awt.datatransfer.UnsupportedFlavorException ex) {
            System.err.println("Cannot read transferred data: " + ex.getMessage());
        }
        return null;
    }
}
