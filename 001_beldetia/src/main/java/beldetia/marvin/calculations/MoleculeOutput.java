/*
 * Writes plugin result molecules through a MolExporter when a format parameter is given.
 * setParameters reads the format; setOutputStream then creates the exporter only if a format
 * exists. The protected exportMolecule lets subclasses write molecules until close releases the
 * exporter.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class MoleculeOutput extends CalculatorPluginOutput {
    
    protected MolExporter exporter = null;
    private String format = null;
    
    public void setParameters(Properties params) throws PluginException {

	super.setParameters(params);

	format = params.getProperty("format");
    }

    public boolean isMolecular() {
        return format!=null;
    }

    public void setOutputStream(OutputStream os) throws IOException {
	if (format!=null) {
	    exporter = new MolExporter(os, format);
	}
    }

    public void close() throws IOException {
	if (exporter != null) {
	    exporter.close();
	}
    }

    protected void exportMolecule(Molecule mol) throws PluginException {
        // This method expects setOutputStream to have already created an exporter; molecules
        // without coordinates are cleaned to 2D when the format allows it.
        if (exporter.isCleanable() && mol.getDim()==0) {
            mol.clean(2, null);
        }
        try {
            exporter.write(mol);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }
}
