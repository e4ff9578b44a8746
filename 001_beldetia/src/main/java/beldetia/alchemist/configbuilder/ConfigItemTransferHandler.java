package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Drag and drop transfer handler class for <code>ConfigItem</code> instances.
 */
public class ConfigItemTransferHandler extends TransferHandler {
    /**
     * Version ID.
     */
    private static final long serialVersionUID = -3388658786205768765L;
    /**
     * The source and the target list for the drag and drop action.
     */
    private JList source = null, target = null;
    /**
     * Reference to the related <code>ConfigBuilder</code> instance to be able
     * to transmit the dropped configuration item parts.
     */
    private ConfigBuilder configBuilder = null;
    
    /**
     * Default constructor of the <code>ConfigItemTransferHandler</code>
     * handler class.
     *
     * @param source The source list for the drag and drop action.
     * @param target The target list for the drag and drop action.
     * @param cb The <code>ConfigBuilder</code> receiving the dropped items.
     */
    ConfigItemTransferHandler(JList source, JList target, ConfigBuilder cb) {
        this.source = source;
        this.target = target;
        this.configBuilder = cb;
    }
    
    protected Transferable createTransferable(JComponent c) {
        // Drags start only from the source list, and the dragged Transferable is the selected item
        // itself. With no selection it is null and nothing is transferred.
        return (c.equals(source)) ? (ConfigItem)((JList)c).getSelectedValue() : null;
    }

    public int getSourceActions(JComponent c) {
        // COPY leaves the item in the source list.
        return (c.equals(source)) ? COPY : NONE;
    }
    
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        // Drops are accepted only on the target list and only for a flavor whose MIME type matches
        // ConfigItem.flavor.
        if(comp.equals(target)) {
            for(int i = 0; i< transferFlavors.length; ++i ) {
                if(transferFlavors[i].isMimeTypeEqual(ConfigItem.flavor)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean importData(JComponent comp, Transferable t) {
        if(comp.equals(target)) {
            try {
                // The builder receives the same instance the source list holds. Any transfer
                // failure is printed and reported as a refused drop.
                configBuilder.addCommand((ConfigItem)t.getTransferData(ConfigItem.flavor));
                return true;
            } catch(UnsupportedFlavorException e1) {
                e1.printStackTrace();
                return false;
            } catch(IOException e2) {
                e2.printStackTrace();
                return false;
            }
        }
        return false;
    }
    
}
