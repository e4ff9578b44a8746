package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Saves several molecules (the molecules of a multi-molecule view, such as a template set)
 * into one file of a multi-record format chosen in a file dialog.
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>setMolPanel</tt> (MolPanel) - the parent panel;<br>
 *  <tt>setFile</tt> (File) - the directory (or a file in it) where the dialog starts;<br>
 *  <tt>setMols</tt> (Molecule[]) - opens the save dialog and writes the molecules.
 * </blockquote>
 */
public class MultiMoleculeSave implements CallbackIface {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(MultiMoleculeSave.class.getName());

    /** The multi-record formats offered; the first is the default. */
    private static final String[] FORMATS = {"sdf", "mrv", "smiles", "cxsmiles", "cml"};

    private MolPanel molPanel;
    private File dir;

    public Object callback(String method, Object arg) {
        if (method.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (method.equals("setFile")) {
            File f = (File) arg;
            dir = f != null && !f.isDirectory() ? f.getParentFile() : f;
        } else if (method.equals("setMols")) {
            Molecule[] mols = (Molecule[]) arg;
            if (mols != null && mols.length > 0) {
                save(mols);
            }
        }
        return null;
    }

    private void save(Molecule[] mols) {
        JFileChooser w = dir != null ? new JFileChooser(dir) : new JFileChooser();
        w.setDialogTitle(RESOURCES.getString("title"));
        MolFileFilter first = null;
        for (int i = 0; i < FORMATS.length; i++) {
            MolFileFilter f = new MolFileFilter(FORMATS[i]);
            w.addChoosableFileFilter(f);
            if (first == null) {
                first = f;
            }
        }
        w.setAcceptAllFileFilterUsed(false);
        w.setFileFilter(first);
        File f;
        String fmt;
        while (true) {
            if (w.showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION
                    || (f = w.getSelectedFile()) == null) {
                return;
            }
            FileFilter ff = w.getFileFilter();
            fmt = ff instanceof MolFileFilter ? ((MolFileFilter) ff).getFormat() : null;
            String ext = MFileFormatUtil.getFileExtensionLC(f);
            if (ext == null) {
                f = new File(f.getPath() + "." + ((MolFileFilter) ff).getExtension());
            } else if (!((MolFileFilter) ff).accept(f)) {
                String g = MFileFormatUtil.getMostLikelyMolFormat("." + ext);
                if (g != null) {
                    fmt = g;
                }
            }
            if (!f.exists() || JOptionPane.showConfirmDialog(molPanel,
                    MessageFormat.format(RESOURCES.getString("overwrite"),
                        new Object[] {f.getName()}),
                    RESOURCES.getString("title"), JOptionPane.YES_NO_OPTION)
                    == JOptionPane.YES_OPTION) {
                break;
            }
        }
        dir = f.getParentFile();
        try {
            write(mols, f, fmt);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(molPanel,
                MessageFormat.format(RESOURCES.getString("writeError"),
                    new Object[] {f.getPath(), ex.getMessage()}),
                RESOURCES.getString("title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the molecules into a file, one record each.
     * @param mols the molecules
     * @param f the file
     * @param fmt the format
     * @throws IOException if a molecule cannot be written or the file fails
     */
    public static void write(Molecule[] mols, File f, String fmt) throws IOException {
        OutputStream os = new FileOutputStream(f);
        try {
            MolExporter ex = new MolExporter(os, fmt);
            for (int i = 0; i < mols.length; i++) {
                if (mols[i] != null) {
                    ex.write(mols[i]);
                }
            }
            ex.close();
        } finally {
            os.close();
        }
    }
}
