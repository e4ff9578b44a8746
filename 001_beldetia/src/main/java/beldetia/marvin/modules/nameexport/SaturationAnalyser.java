package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Saturation of a ring skeleton: 1 saturated (no multiple bonds), 2 mancude (the maximum number
 * of noncumulative double bonds; at most one sp3 carbon, as the indicated hydrogen of an odd
 * ring), 3 partly unsaturated.
 */
class SaturationAnalyser {

    static int saturation(Molecule m) {
        int multiple = 0;
        int saturatedCarbons = 0;
        for (int i = m.getBondCount(); --i >= 0;) {
            int type = m.getBond(i).getType();
            if (type != 1) multiple++;
        }
        if (multiple == 0) return 1;
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 6) continue;
            boolean hasMultiple = false;
            for (int j = a.getBondCount(); --j >= 0;) {
                if (((MolBond)a.getBond(j)).getType() != 1) hasMultiple = true;
            }
            if (!hasMultiple) saturatedCarbons++;
        }
        if (saturatedCarbons == 0 || (saturatedCarbons == 1 && m.getAtomCount() % 2 == 1)) return 2;
        return 3;
    }

    static boolean isSaturated(Molecule m) {
        return saturation(m) == 1;
    }
}
