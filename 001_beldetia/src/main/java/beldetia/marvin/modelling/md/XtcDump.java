/*
 * Prints each frame of an XTC trajectory named by the first argument, listing every atom's x, y
 * and z.
 */
package beldetia.marvin.modelling.md;

import java.io.FileInputStream;
import java.io.IOException;

public class XtcDump {
    public static void main(String[] args) {
        try {
            FileInputStream fin = new FileInputStream(args[0].toString ());
            XtcImport x = new XtcImport (fin, true);
            int step = 1;
            while (x.XtcNextStep()) {
                // A fresh array each frame, sized from that frame's atom count.
                double coords[] = new double[x.XtcGetAtomNum()*3];
                if (x.XtcGetCoordinates(coords)) {
                    // The header appears only when reading succeeds; step counts frames from 1.
                    System.out.println("Lepesszam: "+step);
                }
                step++;
                for (int i = 0; i < x.natoms; i++) {
                    System.out.println("      x["+i+"]={"+coords[i*3]+", "+coords[i*3+1]+", "+coords[i*3+2]+"}");
                }
            }
        } catch (IOException e) {
            // Any IOException, from opening or reading, ends the dump with this single message.
            System.err.println("File cannot be opened!");
        }
    }
}
