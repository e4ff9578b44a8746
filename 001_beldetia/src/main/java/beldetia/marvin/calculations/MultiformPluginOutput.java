package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * An output display class for MultiformPlugins providing tautomers as a 
 * smiles output string, or writing them in a molecular format if one is set.
 * The string is formed by appending tautomer smiles string separated by
 * a <code>"."</code> character.
 *
 * @see beldetia.marvin.calculations.MultiformPlugin
 */
public class MultiformPluginOutput  extends CalculatorPluginOutput {

    protected MolExporter exporter = null;
    protected String format = null;

    /**
     * Sets the plugin output parameters.
     *
     * @param  params   the parameter settings
     * @throws PluginException if there is a configuration error
     */
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        // A null format selects SMILES text output; any value switches to molecular export.
        format = params.getProperty("format");
    } 
    
    /**
     * Tells if an outputstream has to be set for this plugin.
     *
     * @return <code>true</code> if an outputstream can be used.
     * @see #setOutputStream(OutputStream)
     */
    public boolean isMolecular() {
        // An output stream is needed only when a format was given.
        return format != null;
    } 

    /**
     * If an outputstream has to be set for this plugin,
     * the {@link #isMolecular} method should return <code>true</code>
     * otherwise it shoud return <code>false</code>.
     *
     * @param os a specified <code>OutputStream</code>
     * @throws IOException if an I/O error has occurred.
     * @see #isMolecular
     */
    public void setOutputStream(OutputStream os) throws IOException {
        if (format != null) {
            // With no format the exporter stays null, and getResult falls back to SMILES text.
            exporter = new MolExporter(os, format);
        }
    }  

    /**
     * Called after calculations of all structures are finished. 
     *  
     * @throws IOException if an I/O error has occurred.
     */
    public void close() throws IOException {
        // The exporter exists only if setOutputStream was called with a format set.
        if (exporter != null) {
            exporter.close();
        }
    }
    

    /**
     * The standard result is a smiles string where the tautomers are
     * separeted by a . sign. If molecular format is chosen the structures
     * are written to the exporter and an empty string is returned.
     * 
     * @param target the molecule to be calculated
     * @return the list of the tautomers as smiles, the count, or an empty string
     * @throws PluginException if the molecule is not valid, or not set,  
     * or the plugin is not licensed
     */
    public String getResult(Molecule target) throws PluginException {
        MultiformPlugin mplugin = (MultiformPlugin) plugin;

        // The license is checked before the molecule is examined or any calculation runs.
        if (!mplugin.isLicenseKeySet()) {
            throw new PluginException(new LicenseException("\n" + 
                LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())));
        }

        mplugin.checkMolecule(target);
        mplugin.setMolecule(target);
        // The success flag is stored in ok even when the output is later reduced to a count.
        ok = mplugin.run();
        
        int count = mplugin.getStructureCount();
        
        // Only the first configured result type decides whether a bare count is printed.
        if ("count".equalsIgnoreCase((String) mplugin.getResultTypes()[0])) {
            return "" + count;
        }
        
        if (exporter != null) {
            boolean cleanable = exporter.isCleanable();
            for (int i = 0; i < count; ++i) {
                Molecule structure = (Molecule) mplugin.getStructure(i);
                // Structures without coordinates are cleaned before writing, but only when the
                // exporter can use cleaned structures.
                if (cleanable && structure.getDim() == 0) {
                    structure.clean(2,  null);
                }
                try {
                    exporter.write(structure);
                } catch (IOException e) {
                    // I/O failures are rethrown as PluginException, which stops writing the
                    // remaining structures.
                    throw new PluginException(e);
                }           
            }
            // In molecular mode the structures go to the stream, so the text result is empty.
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < count; ++i) {
                Molecule structure = (Molecule) mplugin.getStructure(i);
                // Structures are joined with ".". For example, three tautomers give "A.B.C", and
                // zero give an empty string.
                if (i > 0) {
                    sb.append(".");
                }
                sb.append(structure.toFormat("smiles"));
            }
            return new String(sb);
        }
    }
}
