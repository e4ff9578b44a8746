package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a CXSMILES string into a given molecule.
 */
public class CxsmilesImport {

    /**
     * Parses CXSMILES and fills the molecule with the result.
     * @param s the CXSMILES text
     * @param m the molecule to fill (an R-group molecule gets the result as its root)
     * @throws MolFormatException if the text cannot be parsed
     */
    public void readMol(String s, Molecule m) throws MolFormatException {
        Molecule r;
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), "cxsmiles");
            r = mi.read();
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage());
        }
        if (r == null) {
            throw new MolFormatException("No structure in \"" + s + "\"");
        }
        if (m instanceof RgMolecule && !(r instanceof RgMolecule)) {
            ((RgMolecule) m).setRoot(r);
        } else {
            m.clonecopy(r);
        }
    }
}
