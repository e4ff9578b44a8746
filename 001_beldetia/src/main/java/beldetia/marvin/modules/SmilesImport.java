package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads SMILES or SMARTS text typed in the editor (the query field of the periodic table),
 * loaded by name. "readSmiles" (a String) returns the Molecule, or null if the text is not a
 * SMILES or SMARTS string.
 */
public class SmilesImport implements CallbackIface
{
    public Object callback(String method, Object arg)
    {
        if (method.equals("readSmiles")) {
            return readSmiles((String) arg);
        }
        return null;
    }

    private static Molecule readSmiles(String s)
    {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        try {
            MolImporter mi = new MolImporter(
                new ByteArrayInputStream(s.trim().getBytes(StandardCharsets.UTF_8)), "smarts");
            try {
                Molecule m = mi.read();
                return (m != null && !m.isEmpty()) ? m : null;
            } finally {
                mi.close();
            }
        } catch (IOException ex) {
            // includes MolFormatException: not SMILES or SMARTS
            return null;
        }
    }
}
