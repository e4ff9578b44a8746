/*
 * Builds the path of the .cartridge properties file inside the dot directory, creating that
 * directory when needed, and hands the path to the superclass.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.interop.core.JChemServerProperties;
import beldetia.util.DotfileUtil;

import java.io.File;

/**
 * <p>Properties stored in the file called .cartridge in the dot directory.</p>
 */
public class JChemCartProperties extends JChemServerProperties {

    public JChemCartProperties() {
        super(getPropsFileName());
    }

    private static String getPropsFileName() {
        String fileSep = System.getProperty("file.separator");
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();

        // Drops one trailing separator so the join below gives, for example,
        // /home/u/.chem/.cartridge instead of a doubled separator.
        if (chemDir.endsWith(fileSep)) {
            chemDir = chemDir.substring(0, chemDir.length() - 1);
        }

        File dir = new File(chemDir);
        dir.mkdirs();

        return (chemDir + fileSep + ".cartridge");
    }
}
