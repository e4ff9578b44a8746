/*
 * Exports one or more images, such as animation frames, through an ImageExport module and writes
 * each to its own file or posts it. modfunc stores the images and the module and lets the module
 * adjust the format. It then runs the superclass setup and saveImage, which lead to
 * createExportImage building a copy for the chosen path. That copy's constructor asks the user to
 * confirm and records, for isExportPossible, whether the file chooser must be shown again. run on
 * a new thread writes every frame under a name from getAnimFile, and overwriteAll carries an "All"
 * answer from the constructor into the write loop.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.modules.ImageExport;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * <code>Export2dImage</code> saves molecule images; the images of animated
 * molecules are saved in separate files.
 *
 */
public class Export2dImage extends ExportImage
    implements Runnable
{
    /**
     * Results of showOverwriteDialog; SAVE_OVERWRITE and SAVE_OVERWRITE_ALL equal the indexes of
     * the "Yes" and "All" buttons.
     */
    private static final int SAVE_OVERWRITE = 0;
    private static final int SAVE_OVERWRITE_ALL = 1;
    private static final int SAVE_NO = 2;
    private static final int SAVE_CANCEL = 3;

    /**
     * Frames to export, passed to the export module as plain Objects; createMProgressMonitor
     * treats them as java.awt.Image only when the first one is.
     */
    private Object[] images = null;
    private ImageExport exportModule;

    /**
     * Once true, existing frame files are overwritten without asking again.
     */
    private boolean overwriteAll = false;
    /**
     * Set when the user declines a question in the copy constructor, so the caller shows the file
     * chooser again instead of starting the export.
     */
    private boolean fileChooserNeededAgain = false;

    public Export2dImage()
    {
    }

    /**
     * Runs on the thread that calls createExportImage and shows its modal questions before any
     * export thread starts; an early return leaves fileChooserNeededAgain true.
     */
    private Export2dImage(Export2dImage src, String imgf)
    {
        super (src, imgf);
        images = src.images;
        exportModule = src.exportModule;

        // For several frames the user sees the first file name, the second only when there are
        // exactly three, "..." when there are more, and the last. Five frames saved as "mol.png"
        // list mol0.png, ..., mol4.png.
        if (images.length > 1) {
            StringBuffer sbuf = new StringBuffer ("You are saving an animation into multiple image files:\n");
            sbuf.append (new File (getAnimFile (imgf, 0, images.length)).getName());
            sbuf.append ("\n");
            if (images.length == 3) {
                sbuf.append (new File (getAnimFile (imgf, 1, images.length)).getName());
                sbuf.append ("\n");
            } else if (images.length > 3) {
                sbuf.append ("...\n");
            }
            sbuf.append (new File (getAnimFile (imgf, images.length-1, images.length)).getName());
            sbuf.append ("\n\nDo you want to continue?");
            int res = JOptionPane.showConfirmDialog (getMolPanel(), sbuf.toString(), "Save multiple image files?",
                JOptionPane.YES_NO_OPTION);
            if (res != JOptionPane.YES_OPTION) {
                fileChooserNeededAgain = true;
                return;
            }
        }

        // Only the first frame's file is checked here; the write loop skips this check for index
        // 0.
        String fp = getAnimFile (imgf, 0, images.length);
        File ff = new File (fp);
        if (getTask() == ExportImage.TASK_SAVE && ff.exists()) {
            int r = showOverwriteDialog (ff, images.length > 1, "No", SAVE_NO);
            if (r == SAVE_OVERWRITE_ALL) {
                overwriteAll = true;
            } else if (r != SAVE_OVERWRITE) {
                fileChooserNeededAgain = true;
            }
        }
    }

    public Object modfunc (Object arg)
    {
        if (arg instanceof Hashtable) {
            Hashtable args = (Hashtable) arg;
            // The module's modifyFormat result is written back into args before super.modfunc
            // reads "format" to build the file filter, so the module must be present at this
            // point.
            images = (Object[]) args.get ("images");
            exportModule = (ImageExport) args.get ("exportModule");
            String fmt = (String) args.get ("format");
            fmt = exportModule.modifyFormat (fmt);
            args.put ("format", fmt);
            super.modfunc (args);
            // Called after super.modfunc because it needs the task, panel and file filter that
            // call sets.
            saveImage();
        }
        return null;
    }

    public void run()
    {
        if (images != null) {
            saveImage (images, imageFile);
        }
    }

    /**
     * Returns null unless the first frame is an Image; otherwise the monitor text reads, for
     * example, "Creating 300x200 PNG".
     */
    public MProgressMonitor createMProgressMonitor( )
    {
        MProgressMonitor p = null;
        if (images[0] instanceof Image) {
            Image img = (Image)images[0];
            StringBuffer sb = new StringBuffer();
            sb.append( "Creating " );
            sb.append( img.getWidth( null ) );
            sb.append( 'x' );
            sb.append( img.getHeight( null ) );
            sb.append( " " );
            sb.append( getFileFilter().getFormat( ).toUpperCase( ) );

            p = new MDialogProgressMonitor( getMolPanel(), sb.toString( ) );
        }
        return p;
    }

    /*------------------------------------------------------------------------
        FUNCTION: getAnimFile
                    returns the file name of the i-th frame of an animation
                    by inserting the frame number before the extension.
        INPUT:      path, the file path given by the user
                    i, the index of the frame
                    n, the total number of frames in the animation
        RETURNS:    the filename used for the file specified by the path and i
        THROWS:     nothing.
      ------------------------------------------------------------------------*/
    private String getAnimFile( String path, int i, int n )
    {
        // A single frame keeps the user's path unchanged.
        if (n == 1) {
            return path;
        }

        // extension check: the part after the last dot is an extension only if it is alphanumeric
        int dot =path.lastIndexOf('.');
        // With no dot, dot is -1 and the scan covers the whole path. Either a non-alphanumeric
        // character or the check below moves index to the end, so "dir.v2/mol" gets no extension.
        int index = dot;
        for( int j=dot+1; j<path.length(); j++ ) {
            char c = path.charAt( j );
            if (!((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9'))) {
                index = path.length();
                break;
            }
        }

        if (index < 0)
            index = path.length();

        // get filename number format
        String number = new StringBuffer("000000000").append(i).toString();
        int l = String.valueOf(n-1).length();
        number = number.substring(number.length()-l);

        // check if previous character is digit, in this case add '-' for better readiblity of filename
        String s = path.substring(0,index);
        if (s.length() > 0) {
            char c = s.charAt(s.length()-1);
            if (c>='0' && c<='9') {
                s = new StringBuffer(s).append("-").toString();
            }
        }

        return new StringBuffer(s).append(number).append( path.substring(index)).toString();
    }

    /*------------------------------------------------------------------------
      FUNCTION: saveImage
                Exports the images and saves them into files or posts them.
      INPUT:    imgs, the images to export
                fpath, the file path (or the URLs when posting)
      RETURNS:  boolean, true :the images have been successfully saved
                         false:the images cannot be saved
      THROWS:   nothing.
      ------------------------------------------------------------------------*/
    private boolean saveImage (Object[] imgs, String fpath)
    {
        String format = getFileFilter().getFormat();
        String fp = fpath;
        int task = getTask();
        try {
            if (exportModule == null) { // not passed as argument, but the format is known
            	// Derives the module class name from the format, so "png" loads "PngExport".
            	String modName = format.substring(0,1).toUpperCase()+format.substring(1).toLowerCase()+"Export";
            	exportModule = (ImageExport) MarvinModule.load(modName, null);
            }
            ProgressMonitor pm = null;
            // The Swing progress monitor exists only for several frames and stays null for one.
            if (imgs.length > 1) {
                pm = new ProgressMonitor (getMolPanel(),
                    "Creating "+format.toUpperCase()+" files for "+imgs.length+" images",
                    null, 0, imgs.length);
            }
            for (int i = 0;i < imgs.length;i++) {
                fp = getAnimFile (fpath, i, imgs.length);
                File f = new File (fp);
                // From index 1 on there are at least two frames, so pm is non-null when progress
                // is set below. i > 0 always holds here, so stopping at a later frame returns
                // true.
                if (i != 0 && task == ExportImage.TASK_SAVE && f.exists() && !overwriteAll) {
                    int r = showOverwriteDialog (f, imgs.length > 1, "Cancel", SAVE_CANCEL);
                    if (r == SAVE_OVERWRITE_ALL) {
                        overwriteAll = true;
                    } else if (r != SAVE_OVERWRITE) {
                        pm.setProgress (imgs.length);
                        return (i > 0);
                    }
                }
                if (pm != null) {
                    pm.setProgress (i);
                }

                byte[] ret = null;
                StringBuffer sbuf = null;
                // A new monitor is made for each frame and may be null.
                MProgressMonitor mpm = createMProgressMonitor( );
                try {
                    ret = exportModule.doExportImage (imgs[i], mpm);
                } catch (IOException ex) {
                    sbuf = new StringBuffer ("Cannot export image in ");
                    sbuf.append (format);
                    sbuf.append (" format:\n");
                    sbuf.append (ex.toString());
                    JOptionPane.showMessageDialog (getMolPanel(), sbuf.toString(), format+" export error", JOptionPane.ERROR_MESSAGE);
                }
                // The && pairs bind tighter than ||, so a cancel in either monitor stops the
                // export and returns false.
                if (pm != null && pm.isCanceled() || mpm != null && mpm.isCanceled() ) {
                    return false;
                }

                if (ret != null) {
                    if (task == ExportImage.TASK_POST) {
                        postData (fp, ret, format);
                    } else if (task == ExportImage.TASK_SAVE) {
                        if (i == 0) {
                            // The panel records the user's path, not the numbered frame path.
                            getMolPanel().setImageFile (new File (fpath));
                        }
                        // If opening or writing fails, the outer catch reports the current frame
                        // path and stops the remaining frames.
                        OutputStream os = new FileOutputStream (f);
                        os.write (ret);
                        os.close();
                    }
                }
            }
            if (pm != null) {
                pm.setProgress (imgs.length);
            }
            return true;

        } catch (IOException ex) {
            JOptionPane.showMessageDialog (getMolPanel(), "Cannot write file "+fp, "Write error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Buttons are "Yes", "All" (only for several images) and the caller's refusal text; opts[1] is
     * the default. Index 0 means overwrite. With one image any other result, including -1 from
     * closing, maps to noOpt. With several, index 1 maps to SAVE_OVERWRITE_ALL and anything else
     * to noOpt.
     */
    private static int showOverwriteDialog (File f, boolean multipleImages, String noOptStr, int noOpt)
    {
        Object[] opts = new String [multipleImages ? 3 : 2];
        opts[0] = "Yes";
        if (multipleImages) {
            opts[1] = "All";
            opts[2] = noOptStr;
        } else {
            opts[1] = noOptStr;
        }
        int r = JOptionPane.showOptionDialog (null,
            "File "+f.getName()+" exists. Overwrite?", "File exists",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, opts, opts[1]);
        if (r == SAVE_OVERWRITE) {
            return SAVE_OVERWRITE;
        } else if (!multipleImages) {
            return noOpt;
        }
        return (r == 1 ? SAVE_OVERWRITE_ALL : noOpt);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.modules.ExportImage#createExportImage(java.lang.String)
     */
    protected ExportImage createExportImage(String f)
    {
        // The copy constructor asks its questions while building the copy, and the caller then
        // checks isExportPossible.
        return new Export2dImage(this, f);
    }

    protected boolean isExportPossible()
    {
        return !fileChooserNeededAgain;
    }
}
