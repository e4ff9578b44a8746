/*
 * Puts an image on the system clipboard and reads one back, either directly or through modfunc,
 * whose Object array names the operation in its first element. copy wraps the image in an
 * ImageSelection and registers this object as the clipboard owner. paste asks the clipboard for
 * its contents and returns an Image only when the image flavor is offered.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ImageCopyPaste extends MarvinModule implements ClipboardOwner {

    public ImageCopyPaste(){
    }


    /**
     * Expects in[0] to be "copy", with the Image in in[1], or "paste"; copy and any unknown
     * command both return null.
     */
    public Object modfunc(Object input){
        Object[] in = (Object[]) input;
        String meth = (String) in[0];
        if(meth.equals("copy")){
            copy((Image)in[1]);
        } else if(meth.equals("paste")){
            return paste();
        }
        return null;
    }

    public void copy(Image image){

        ImageSelection imgSel = new ImageSelection(image);
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

        clip.setContents(imgSel, this);

    }

    public Image paste(){

        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

        Transferable contents = clip.getContents(this);
        Image res = null;

        try {
            // Null contents or a clipboard without the image flavor leaves res null.
            if(contents != null &&
               contents.isDataFlavorSupported(ImageSelection.IMAGEFLAVOR)){
                res = (Image) contents.getTransferData(ImageSelection.IMAGEFLAVOR);
            }
        } catch (UnsupportedFlavorException e) {
            System.err.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println(e);
            e.printStackTrace();
        }
        return res;
    }


    public void lostOwnership(Clipboard clipboard, Transferable contents){
    }

}
