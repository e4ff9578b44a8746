/*
 * Turns a microspecies plugin run into output: either a text result or molecules written through a
 * MolExporter in the requested format. setParameters must come before setOutputStream, because the
 * exporter is created only when a format was read. getResult then runs the plugin on each target
 * and chooses between the major microspecies and the full microspecies list. It exports molecules
 * when an exporter exists and returns a string otherwise.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This PluginOutput can be used to 
 * <LI>get the major microspecies 
 * <LI>get the list of microspecies at the given pH
 * <LI>get the list of microspecies at the given pH with distribution
 * in one of the formats supported by MolExporter.
 */

public class MajorMicrospeciesPluginOutput extends CalculatorPluginOutput {

    private MolExporter exporter = null;
    private String format = null;
    private boolean msdistr = false;
    private String tag = null;
    
    public void setParameters(Properties params) throws PluginException {

	super.setParameters(params);

	format = params.getProperty("format");
	// Distribution mode turns on only for a case-insensitive "true"; any other value or a missing
	// key leaves it off.
	msdistr = "true".equalsIgnoreCase(params.getProperty("msdistr"));
	String pHstr = params.getProperty("pH");
	if (msdistr && pHstr == null) {
	    throw new PluginException("No pH is set for microspecies distribution.");
	}
	tag = params.getProperty("tag");
	if (msdistr && tag == null) {
	    // Without an explicit tag, the distribution property name embeds the pH text, so pH "7.4"
	    // gives "DISTR[pH=7.4]".
	    tag = new StringBuffer().append("DISTR[pH=").append(pHstr).append("]").toString();
	}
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


    public String getResult(Molecule target) throws PluginException {
	
	MajorMicrospeciesPlugin msplugin = (MajorMicrospeciesPlugin)getPlugin();

	msplugin.checkMolecule(target);
	msplugin.setMolecule(target);
	ok = msplugin.run();

	if (ok) {
	    // The major microspecies is used only when no distribution was requested and the plugin
	    // reports a pH; a NaN pH falls through to the whole microspecies list.
	    if (msdistr == false && !Double.isNaN(msplugin.getpH())) {
		Molecule ms = msplugin.getMajorMicrospecies();
		
		if (exporter==null) {
		    return msplugin.getResultAsString("major-ms", 0, ms);
		}
		exportMolecule(ms);
	    } else {
		int count = msplugin.getMicrospeciesCount();
		if (exporter==null) {
		    StringBuffer sb = new StringBuffer();
		    for (int i=0;i<count;i++) {
			Molecule ms = msplugin.getMicrospecies(i);
			if (i>0) {
			    sb.append(".");
			}
			// Without an exporter, the microspecies are joined into one dot-separated SMILES, so
			// two species A and B give "A.B".
			sb.append(ms.toFormat("smiles"));
		    }
		    return new String(sb);
		}

		if (msdistr) {
		    // export microspecies in sorted order, tagged with their distribution
		    for (int i=0;i<count;i++) {
			Molecule ms = msplugin.getSortedMicrospecies(i);
			double distr = msplugin.getSortedMsDistribution(i);
			ms.setProperty(tag, msplugin.format(distr));
			exportMolecule(ms);
		    }
		} else {
		    for (int i=0;i<count;i++) {
			Molecule ms = msplugin.getMicrospecies(i);
			exportMolecule(ms);
		    }
		}

	    }
	}
	// Exported results and runs that report failure both return an empty string.
	return "";
    }


    private void exportMolecule(Molecule ms) throws PluginException {
	// Only molecules without coordinates are cleaned to 2D, and only when the exporter format
	// allows cleaning; callers reach this method only after an exporter exists.
	if (exporter.isCleanable() && ms.getDim()==0) {
	    ms.clean(2, null);
	}
	try {
	    exporter.write(ms);
	} catch (IOException e) {
	    throw new PluginException(e);
	}
    }
}
