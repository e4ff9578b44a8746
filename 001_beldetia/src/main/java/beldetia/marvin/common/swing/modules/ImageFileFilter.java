/*
 * Filters a Swing file chooser by image format. The constructor maps a format name to a
 * description and a default extension, collects the accepted extensions, and appends them to the
 * description. accept lets directories through so the user can still navigate, and matches other
 * files by the suffix of their lowercased name. Unknown formats use the format name as both
 * description and extension.
 */
package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class ImageFileFilter extends FileFilter {

    private Vector exts;
    private String desc;
    private String format;
    private String extension;

    public ImageFileFilter(String format){
        this.format = format;
        exts = new Vector();

        if (format.equals("png")){
            desc = "Portable Network Graphics files";
            extension = "png";
        } else if (format.equals("gif")){
            desc = "GIF files";
            extension = "gif";
        } else if (format.equals("jpeg")){
            desc = "JPEG files";
            extension = "jpg";
            // JPEG also accepts .jpeg; the default ".jpg" is added after it, giving "JPEG files
            // (*.jpeg *.jpg)".
            exts.addElement(".jpeg");
        } else if (format.equals("msbmp")){
            desc = "MS BMP files";
            extension = "bmp";
        } else if (format.equals("ppm")){
            desc = "PPM files";
            extension = "ppm";
        } else if (format.equals("pov")){
            desc = "POVRay input files";
            extension = "pov";
        } else if (format.equals("svg")){
            desc = "Scalable Vector Graphics";
            extension = "svg";
        } else if (format.equals("svgz")){
            desc = "Scalable Vector Graphics (compressed)";
            extension = "svgz";
        } else if (format.equals("emf")){
            desc = "Enhanced Meta File";
            extension = "emf";
        } else if (format.equals("pdf")){
            desc = "Acrobat Portable Document Format";
            extension = "pdf";
        } else {
            // Assuming the format name is also the extension name
            desc = format;
            extension = format;
        }

        // The default extension is always added last. For example, png yields "Portable Network
        // Graphics files (*.png)".
        exts.addElement("." + extension);
        StringBuffer  sbuf = new StringBuffer(desc);
        sbuf.append(" (");
        for(int i = 0; i < exts.size(); i++){
            sbuf.append('*').append((String) exts.elementAt(i));
            if(i < exts.size() - 1){
                sbuf.append(' ');
            }
        }
        sbuf.append(')');
        desc = sbuf.toString();
    }

    /**
     * Null is rejected.
     */
    public boolean accept(File f){
        if(f != null){
            if(f.isDirectory()){
                return true;
            }
            // The name is lowercased before the suffix test, so "PIC.PNG" matches ".png".
            String s = f.getName().toLowerCase();
            for(int i = 0; i < exts.size(); i++){
                String ext = (String) exts.elementAt(i);
                if(s.endsWith(ext) || ext.equals("*")){
                    return true;
                }
            }
        }
        return false;
    }

    public String getDescription(){
        return desc;
    }

    public String getFormat(){
        return format;
    }

    public String getExtension() {
        return extension;
    }
}
