/*
 * Serves one fixed structure as a single reactant without an ID, returning null after that until
 * restart makes it available again. importStructure parses a byte array into a molecule and is
 * also used by the SQL producer.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.cartridge.servlets.react.Reactant;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SimpleReactantProducer implements ReactantProducer {
    private byte[] struct;
    private volatile boolean served;

    public SimpleReactantProducer(String struct) throws Exception {
        this.struct = struct.getBytes("US-ASCII");
    }


    public Reactant nextReactant() throws Exception {
        if (served) {
            return null;
        }
        served = true;
        Molecule mol = importStructure(struct);
        return new Reactant(mol, null);
    }

    public void restart() throws Exception {
        served = false;
    }

    public void cleanup(){
    }
    
    public static Molecule importStructure(byte[] struct) throws Exception {
        InputStream is = new ByteArrayInputStream(struct);
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        // Query mode is switched off, and read is called once, so one molecule is returned.
        mi.setQueryMode(false);
        return mi.read();
    }

}
