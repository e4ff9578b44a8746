/*
 * Builds the name of a part that consists of one atom. getName writes an optional lambda prefix
 * and then the name from mononuclearName. mononuclearName tries, in order: fixed cation names,
 * element-specific trivial or systematic roots, halogen roots, "(n+) ion" names, and finally
 * baseName plus a suffix from Chem. getName reads the static SubmoleculeBuilder.globalMolecule, so
 * that field must be set first, as NamingCentral.analyse does, before getName runs.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * A mononuclear HET parent hydride.
 */
public class MonoNuclear extends Part {
    MonoNuclear(Molecule molecule) {
        super(molecule);
    }

    /**
     * The part holds a single atom, so atom 0 carries the charge of the whole part.
     */
    int getCharge() {
        return originalMolecule.getAtom(0).getCharge();
    }

    /**
     * Any lambda prefix forces systematic naming, because trivial names such as "water" cannot
     * carry one. The same holds when this part is a submolecule rather than the whole global
     * molecule. multiFragment is true when the global molecule has more than one fragment, and it
     * enables names such as "ammonium" and "hydrate".
     */
    String getName() {
        final MolAtom atom = originalMolecule.getAtom(0);
        atom.getAtno();
        int radicalNum = Chem.radicalCount(atom, true);
        final StringBuffer res = new StringBuffer();
        if (Chem.hasNonStandardBondingNumber(atom)) {
            HeteroAnalyser.printLambda(Chem.getRealValence(atom), res);
        }

        boolean systematic = false;
        if (res.length() > 0) {
            res.append('-');
            systematic = true;
        }
        if (SubmoleculeBuilder.globalMolecule != originalMolecule) {
            systematic = true;
        }
        String name = mononuclearName(atom, radicalNum, atom.getCharge(), systematic, SubmoleculeBuilder.globalMolecule.getFragCount() > 1);

        if (res.length() == 0) {
            return name;
        }
        res.append(name);
        return res.toString();
    }

    /**
     * Each early return skips the suffix step at the end. Only names built from a root reach
     * Chem.suffix and appendRemovingVowel.
     */
    static String mononuclearName(MolAtom atom, int radicalNum, int charge, boolean systematic, boolean multiFragment) {
        final int atno = atom.getAtno();
        int column = PeriodicSystem.getColumn(atno);

        // These are fixed names for cations without radicals. Nitrogen at +1 becomes "ammonium"
        // only in a multi-fragment molecule. Otherwise it leaves the switch and is named further
        // down.
        if (radicalNum == 0 && charge > 0) {
            if (charge == 1) {
                switch(atno) {
                case 11: return "sodium";
                case 19: return "potassium";
                case 1: return "hydrogen";
                case 7: if (multiFragment) return "ammonium";
                }
            }
            if (charge == 2 && atno == 20) return "calcium";
        }

        // A radical or a charge forces systematic naming, so the trivial returns below, such as
        // "ammonia" and "water", apply only to neutral, non-radical atoms.
        boolean special = radicalNum != 0 || charge != 0;
        systematic |= special;

        String root = null;
        switch (atno) {
        case 6: // methane
            // A radical with charge 0 or +1 gets the stem "meth" so that a suffix can be joined to
            // it. Every other carbon state uses "methane".
            root = radicalNum > 0 && charge >= 0 && charge <= 1 ? "meth" : "methane";
            break;
        case 14: case 32: case 50: case 82:
            // Only neutral radicals get a root here: the Chem prefix for the atom with its final
            // character dropped. Other states stay null and go on to later steps.
            if (radicalNum != 0 && charge == 0) {
                root = Chem.aPrefixForAtom(atno);
                root = root.substring(0, root.length()-1);
            }
            break;
        case 7: // azane
            if (!systematic) {
                return "ammonia";
            }
            // "amine" is chosen only for a neutral, non-radical nitrogen with charge below 2 when
            // systematic naming was forced by the caller.
            root = special || atom.getCharge() >= 2 ? "azane" : "amine";
            break;
        case 16: // sulfane
            if (!systematic) {
                return "hydrogen sulfide";
            }
            break;
        case 83: // bismuthane
            break;
        case 34: // selane
            if (!systematic) {
                return "hydrogen selenide";
            }
            root = "selan";
            break;
        case 52: // tellane
            if (!systematic) {
                return "hydrogen telluride";
            }
            root = "tellane";
            break;
        case 84: // polane
            break;
        case 8: // oxidan
            // This test comes before the "water" return, so a neutral oxygen in a multi-fragment
            // molecule is always named "hydrate".
            if (multiFragment && radicalNum == 0 && charge == 0) {
                return "hydrate";
            }
            if (!systematic) {
                return "water";
            }
            root = "oxidan";
            break;
        case 9: // fluoran
            if (!systematic) {
                return "hydrogen fluoride";
            }
            break;
        case 17: // chloran
            if (!systematic) {
                return "hydrogen chloride";
            }
            break;
        case 35: // bromane
            if (!systematic) {
                return "hydrogen bromide";
            }
            break;
        case 53: // iodane
            if (!systematic) {
                return "hydrogen iodide";
            }
            break;
        default: break;
        }
        // This handles column-17 atoms that the switch left without a root. A neutral atom gets
        // "hydro" prepended and is turned into an anion with charge -1. The atom's own charge is
        // also set to -1, so later reads such as getCharge see -1.
        if (root == null && column == 17) {
            if (multiFragment || charge < 0) {
                // Can use "chloran" except if the molecule is a monoatomic
                // group counterion.
                // hydrochloran for negatively charged state.
                root = Chem.aPrefixForAtom(atno);
                if (root != null) {
                    root = root.substring(0, root.length()-1);
                    if (charge == 0) {
                        root = "hydro" + root;
                        charge = -1;
                        atom.setCharge(-1);
                    }
                }
            }
        }

        // Cations with charge 2 or more, and +1 cations outside columns 13 to 17, are named from
        // the element name. For example, charge 3 gives the lowercased element name followed by
        // "(3+) ion". A +1 cation in columns 13 to 17 skips this step and is named through
        // baseName and the suffix.
        if (root == null && charge > 0 && (charge > 1 || column < 13 || column > 17)) {
            // except ammonium
            root = MolAtom.nameOf(atno).toLowerCase().intern();
            if (radicalNum == 1) {
                root = Chem.elementNameAsSubstituent(root);
            }
            root = root + '(' + charge + "+) ion";
            return root;
        }
        if (root == null) {
            // substituent is true only for exactly one radical, so a single radical gets the
            // element's substituent form.
            root = baseName(atom, null, radicalNum == 1, systematic, multiFragment);
        }

        // When Chem returns no suffix, the root is the whole name.
        String suffix = Chem.suffix(atom, atom, true, true);
        if (suffix == null) {
            return root;
        }
        StringBuffer res = new StringBuffer(root);
        Util.appendRemovingVowel(suffix, res);
        return res.toString();
    }

    /**
     * The listed atoms get fixed hydride names whatever the substituent flag is. Atoms in columns
     * 13 to 17 get the Chem prefix plus "ne". Any other atom, or one that Chem has no prefix for,
     * gets its lowercased element name. When substituent is set, that element name becomes a
     * substituent form, and any modifiers are told to print no ending.
     */
    static String baseName(MolAtom atom, Modifiers modifiers, boolean substituent, boolean systematic, boolean multiFragment) {
        final int atno = atom.getAtno();

        switch(atno) {
        case 13:
            return "alumane";
        case 6:
            return "methane";
        case 7:
            return atom.getCharge() >= 2 ? "azane" : "amine";
        case 16:
            return "sulfane";
        case 49:
            return "indigane";
        case 83:
            return "bismuthane";
        case 34:
            return "selane";
        case 52:
            return "tellane";
        case 84:
            return "polane";
        case 8:
            return "oxidane";
        }
        String root = null;
        int column = PeriodicSystem.getColumn(atno);
        if (column >= 13 && column <= 17) {
            root = Chem.aPrefixForAtom(atno);
            if (root != null) root += "ne";
        }
        if (root == null) {
            root = MolAtom.nameOf(atno).toLowerCase().intern();
            if (substituent) {
                root = Chem.elementNameAsSubstituent(root);
                if (modifiers != null) {
                    modifiers.noPrintedEnding();
                }
            }
        }
        return root;

    }
}
