/*
 * Sketch mode for a polyline object, set up by passing a new MPolyline and 1 to LineSM; clone goes
 * through the copy constructor.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PolylineSM extends LineSM {
    
    private static final long serialVersionUID = 4787981184558760404L;

    
    public PolylineSM() {
        super(new MPolyline(), 1);
    }

    
    public PolylineSM(PolylineSM so) {
        super(so);
    }
    
    
    public Object clone() {
        return new PolylineSM(this);
    }

    
    //------------------
    //      serialization
    //------------------

    private void writeObject(ObjectOutputStream oos) throws IOException {
        int version = 0;
        // Only a version byte of 0 is written. readObject rejects any higher version with an
        // IOException, so newer streams fail rather than being misread.
        oos.writeByte(version);
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Version
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }        
    }
    
}
