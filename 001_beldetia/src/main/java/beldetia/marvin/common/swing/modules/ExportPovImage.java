/*
 * Writes a molecule as text in the file filter's format, such as "pov", to a file or posts it
 * through the superclass. modfunc runs the superclass setup, takes the "molecule" entry and starts
 * saveImage. createExportImage then builds a copy for the chosen path whose constructor asks for
 * confirmation, and isExportPossible reports the answer. run converts the molecule and writes it
 * with the platform's line separator.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
   <code>ExportPovImage</code> saves the images of
   molecules to raytracing files.
*/
public class ExportPovImage extends ExportImage
  implements Runnable
{
    /**
     * Set to null when conversion fails.
     */
    private Molecule molecule = null;

    private boolean fileChooserNeededAgain = false;

    public ExportPovImage()
    {
    }

    private ExportPovImage(ExportPovImage src, String imgf)
    {
        super (src, imgf);
        this.molecule = src.molecule;

        String format = getFileFilter().getFormat();
        // Only the "pov" format with a molecule of dimension 2 or less triggers this question;
        // declining sends the user back to the file chooser.
        if (molecule.getDim() <= 2 && format.equals("pov")) {
            String msg = "Are you sure you want to save this 2D structure in "+format.toUpperCase()+" format?!?";
            int result = JOptionPane.showConfirmDialog (getMolPanel(), msg, "Don't save a 2D molecule in a 3D format",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) {
                fileChooserNeededAgain = true;
                return;
            }
        }

        File f = new File (imgf);
        // An existing file needs confirmation; any answer other than Yes marks the chooser as
        // needed again.
        if (f.exists()) {
            int no = JOptionPane.showConfirmDialog (getMolPanel(),
                "File "+f.getName()+" exists. Overwrite?", "File exists",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (no != JOptionPane.YES_OPTION) {
                fileChooserNeededAgain = true;
                return;
            }
        }
    }

    public Object modfunc(Object arg)
    {
        if (arg instanceof Hashtable) {
            Hashtable args = (Hashtable) arg;
            // The superclass runs first so the task, panel and file filter are set before
            // "molecule" is read and saveImage starts.
            super.modfunc (args);
            molecule = (Molecule) args.get ("molecule");
            saveImage();
        }
        return null;
    }

    public void run()
    {
        if (molecule != null) {
            saveMolecule (molecule, imageFile);
        }
    }

    /**
     * A SecurityException goes to the panel's firewall error and any other Throwable to its error
     * report. Both leave molstr null, so nothing is written and the result is false.
     */
    private boolean saveMolecule (Molecule mol, String f)
    {
        String molstr = null;

        String format = getFileFilter().getFormat();
        try {
            molstr = mol.toFormat (format);
        } catch (SecurityException sex) {
            getMolPanel().firewallError (sex, null);
            molecule = null;
        } catch (Throwable ex) {
            getMolPanel().error( "Cannot convert molecule to `"+format+"' format", ex );
            molecule = null;
        }

        if (molstr == null) {
            return false;
        }
        return textWrite (f, molstr);
    }

    private boolean textWrite (String fp, String molstr)
    {
        // Splits on '\n' and writes each piece followed by the platform separator, so "a\nb" and
        // "a\n" end as "a",eol,"b",eol and "a",eol. An empty string still writes one separator,
        // and a '\r' before '\n' is kept.
        String eol = System.getProperty( "line.separator" );
        try {
            if( getTask( ) == TASK_POST ) {
                // getBytes uses the platform default charset.
                postData( fp, molstr.getBytes(), getFileFilter().getFormat());
            } else {
                File f = new File( fp );
                // The panel records the target file before writing, so it is kept even if the
                // write then fails.
                getMolPanel().setImageFile( f );
                Writer w = new FileWriter( f );
                int index = 0;
                do {
                    int eolindex = molstr.indexOf( (int) '\n', index );
                    if( eolindex == -1 ) {
                        eolindex = molstr.length( );
                    }
                    w.write( molstr.substring( index, eolindex ) );
                    w.write( eol );
                    index = eolindex + 1;
                } while( index < molstr.length( ) );

                w.close( );
            }

            return true;

        } catch( IOException ex ) {
            JOptionPane.showMessageDialog( getMolPanel( ), "Cannot write file " + fp, "Write error", JOptionPane.ERROR_MESSAGE );
            return false;
        }

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.modules.ExportImage#createExportImage(java.lang.String)
     */
    protected ExportImage createExportImage(String f)
    {
        // The copy constructor asks its questions while building the copy, and the caller then
        // checks isExportPossible.
        return new ExportPovImage(this, f);
    }

    protected boolean isExportPossible()
    {
        // False when the user declined the 2D warning or the overwrite question.
        return !fileChooserNeededAgain;
    }
}
