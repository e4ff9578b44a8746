/*
 * Fills a ChemicalFingerprint from ScreenMol.fingerprint using the parameters' length, bond count
 * and bit count. When statistics are enabled, it also counts how often each bit is set.
 */
package beldetia.descriptors;

import beldetia.reaction.Standardizer;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;

public class CFGenerator extends MDGenerator {

    
    public CFGenerator(Standardizer s, int length) {
    }


    public CFGenerator(int length) {
    }



    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        CFParameters params = (CFParameters)d.getParameters();
        ChemicalFingerprint fp = (ChemicalFingerprint)d;
        fp.clear();

        // The length is divided by 8 before the call, e.g. 512 gives 64.
        byte[] fpr = ScreenMol.fingerprint(m, params.getLength() / 8, params.getBondCount(), params.getBitCount(), 2, true);
        fp.fromData(fpr);
        
        if (createStatistics) {
            updateStatistics(d);
        }
        
        return null;
    }


    protected int calcFreqCount(MolecularDescriptor d) {
        ChemicalFingerprint cf = (ChemicalFingerprint)d;
        for (int i = 0; i < cf.fp.length; i++) {
            // bi walks up from the low bit while b counts down, so the bit of value 1 in word i is
            // tallied at freqCount[32 * i + 31].
            for (int bi = 1, b = 31; b >= 0; bi <<= 1, b--) {
                if ((cf.fp[i] & bi) != 0) freqCount[32 * i + b]++;
            }
        }
        return cf.getBrightness();
    }
}
