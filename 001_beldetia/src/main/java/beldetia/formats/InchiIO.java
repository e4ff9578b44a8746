package beldetia.formats;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;

import io.github.dan2097.jnainchi.InchiStatus;

/**
 * InChI reading and writing, handed on to CDK.
 */
class InchiIO {

    private InchiIO() {
    }

    /**
     * Parses an InChI.
     * @param s the InChI string
     * @param line line number
     * @return the molecule with 2D coordinates
     * @throws MolFormatException if it cannot be parsed
     */
    static Molecule read(String s, int line) throws MolFormatException {
        try {
            InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(s, CdkBridge.BUILDER);
            if (its.getStatus() == InchiStatus.ERROR) {
                throw new MolFormatException("Error in line " + (line + 1) + ": " + its.getMessage());
            }
            IAtomContainer ac = its.getAtomContainer();
            return CdkBridge.fromCdk(ac, true);
        } catch (CDKException ex) {
            throw new MolFormatException("Error in line " + (line + 1) + ": " + ex.getMessage());
        }
    }

    /**
     * Writes the InChI of a molecule, with the InChIKey on a second line for option "key".
     * @param m the molecule
     * @param opts options or null
     * @return the InChI
     * @throws MolFormatException if it cannot be generated
     */
    static String write(Molecule m, String opts) throws MolFormatException {
        try {
            IAtomContainer ac = CdkBridge.toCdk(m, true);
            for (org.openscience.cdk.interfaces.IBond b : ac.bonds()) {
                if (b.getOrder() == org.openscience.cdk.interfaces.IBond.Order.UNSET) {
                    org.openscience.cdk.aromaticity.Kekulization.kekulize(ac);
                    break;
                }
            }
            InChIGenerator g = InChIGeneratorFactory.getInstance().getInChIGenerator(ac);
            if (g.getStatus() == InchiStatus.ERROR) {
                throw new MolFormatException("Cannot generate InChI: " + g.getMessage());
            }
            String s = g.getInchi();
            if (opts != null && opts.toLowerCase().indexOf("key") >= 0) {
                s += "\nInChIKey=" + g.getInchiKey();
            }
            return s;
        } catch (CDKException ex) {
            throw new MolFormatException("Cannot generate InChI: " + ex.getMessage());
        }
    }
}
