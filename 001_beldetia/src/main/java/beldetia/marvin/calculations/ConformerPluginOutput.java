package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Moleculeoutput handler for the ConformerPlugin.
 * Molecular output will be multiple conformers by default.
 * <p>
 *
 *
 * @see ConformerPlugin
 *
 * @mt.modules
 *  group name="calc_3dplugin"
 *  class name="beldetia.marvin.calculations.ConformerPluginOutput" provides="export_conformer"
 *  end group
 *  see group="propplugin" ref="beldetia/marvin/calculations/ConformerPlugin.java"
 */
public class ConformerPluginOutput extends MoleculeOutput {
    
    /**
     * Set from saveconfdesc. When true, only the first structure is exported, keeping its
     * descriptor property.
     */
    private boolean saveConformerInfoInProperty = false;
    
    /**
     * Sets the parameters.
     *
     * @throws PluginException if the plugin cannot initialize.
     * @param params Parameter set used for output.
     * <pre>
     * saveconfdesc := "true" | "false"
     * </pre>
     * saveconfdesc:    if "true" then the plugin exports ONLY the first structure,
     *                  keeping its conformer information property
     *                  otherwise every conformer is exported without that property
     */
    @Override
    public void setParameters(final Properties params) 
            throws PluginException {
        super.setParameters(params);
        this.saveConformerInfoInProperty = 
                "true".equalsIgnoreCase(params.getProperty("saveconfdesc"));
        
    }
    
    /**
     * Transforms the passed molecule with the plugin. If the molecular
     * output is specified then the transformed molecule is returned in
     * text format. Otherwise the result type string is returned
     *
     * @throws PluginException if the plugin throws exception during
     * calculation.
     * @param target The molecule.
     *
     * @return The previously specified molecule file or the result
     * type string.
     */
    @Override
    public String getResult(final Molecule target) 
            throws PluginException {
        ConformerPlugin plugin = (ConformerPlugin) this.getPlugin();
        
        // Checked before any calculation, so an unlicensed plugin fails with a license message.
        if (!plugin.isLicenseKeySet()) {
            throw new PluginException(new LicenseException("\n" + 
                    LicenseManager.getLicenseExceptionMessage(
                    plugin.getClass().getName())));
        }
        
        // Validation comes before setMolecule, so reactions and R-group molecules never reach
        // run().
        plugin.checkMolecule(target);
        plugin.setMolecule(target);
        // ok is the base class field. A false result suppresses the molecular export below.
        ok = plugin.run();
        int count = plugin.getStructureCount();
        // Only the first requested type decides the output. Count and hasvalidconformer are
        // returned even when run() failed; the count is then 0.
        if ("count".equalsIgnoreCase(
                (String) plugin.getResultTypes()[0])) {
            return "" + count;
        } else if ("hasvalidconformer".equalsIgnoreCase(
                (String) plugin.getResultTypes()[0])) {
            return "" + plugin.hasValidConformer();
        }
        if (isMolecular()) {
            if (ok) {
                if (saveConformerInfoInProperty) {
                    // getStructure keeps the Clean3DConformersDescriptor property on this path.
                    Molecule mol = plugin.getStructure(0);
                    exportMolecule(mol);
                } else {
                    for(int i = 0; i < count; i++) {
                        Molecule mol = plugin.getStructure(i);
                        // Cleared in place before export, as getConformer does.
                        mol.setProperty("Clean3DConformersDescriptor", null);
                        exportMolecule(mol);
                    }
                }
            }
            // Molecular output is written by exportMolecule, so the returned text is empty.
            return "";
        }
        return super.getResult(target);
    }
}
