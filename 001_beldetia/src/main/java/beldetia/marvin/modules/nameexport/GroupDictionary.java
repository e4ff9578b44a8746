package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The characteristic groups of substitutive nomenclature, in order of seniority (P-41): their
 * query structures, suffixes and prefixes.
 */
class GroupDictionary {

    /** Seniority classes (the smaller the more senior). */
    static final int ANION = 4, CATION = 6, ACID = 7, ESTER = 9, AMIDE = 11, NITRILE = 12, ALDEHYDE = 13,
        KETONE = 14, ALCOHOL = 15, AMINE = 17, IMINE = 18, PREFIX_ONLY = 30;

    /**
     * One characteristic group. Query atom 0 is the start; for a carbon-eating group it is the
     * carbon, which stays in the parent chain ("-oic acid" on a chain, "-carboxylic acid" on a
     * ring).
     */
    static class Structure {
        final String name;
        final Molecule query;
        /** Required hydrogen count of each query atom, -1 for any. */
        final int[] hCount;
        /** Bond order from the start to the root (the atom bearing the group), 0 for any. */
        final int rootBondType;
        final int suffixClass;
        String prefixName;
        String suffixName;
        String radicalName;
        String turnedPrefixName;
        String turnedRadicalName;
        String suffixPrefix;
        boolean eatCarbon;
        boolean complex;
        boolean acceptsSubstituents;
        boolean alwaysParent;
        boolean needLocant;
        /** Locant labels of the query atoms that may carry substituents ("N"), or null. */
        final String[] labels;
        final int suffixJuniority;

        Structure(String name, int[] atnos, int[][] bonds, int[] hCount, int rootBondType, int suffixClass,
                  String suffixName, String prefixName, boolean eatCarbon, String[] labels) {
            this.name = name;
            this.query = new Molecule();
            for (int i = 0; i < atnos.length; i++) query.add(new MolAtom(atnos[i]));
            for (int i = 0; i < bonds.length; i++) {
                query.add(new MolBond(query.getAtom(bonds[i][0]), query.getAtom(bonds[i][1]), bonds[i][2]));
            }
            this.hCount = hCount;
            this.rootBondType = rootBondType;
            this.suffixClass = suffixClass;
            this.suffixName = suffixName;
            this.prefixName = prefixName;
            this.eatCarbon = eatCarbon;
            this.labels = labels;
            this.suffixJuniority = suffixName == null ? -1 : seniority(suffixClass, 0, 0);
            // the locant of a group that does not end a chain is always cited (propan-2-ol)
            this.needLocant = !eatCarbon;
        }

        /** Packs a seniority class, an element seniority (Chem.seniority) and a rank; smaller is more senior. */
        static int seniority(int seniorityClass, int elementSeniority, int rank) {
            return seniorityClass * 0x10000 + (64 - Math.max(-1, Math.min(elementSeniority, 63))) * 0x100 + rank;
        }

        int getSuffix1() {
            return suffixClass;
        }

        String getPrefix() {
            return null;
        }

        int getCharge() {
            int res = 0;
            for (int i = query.getAtomCount(); --i >= 0;) res += query.getAtom(i).getCharge();
            return res;
        }

        boolean canOmitLocants() {
            return !needLocant;
        }

        boolean canHaveSubstituents() {
            return labels != null;
        }

        boolean checkAllSubstitutions() {
            return false;
        }

        boolean isAcceptable() {
            return true;
        }

        /** The dictionary entries are not changed by naming, so they are shared. */
        Structure cloneIfNeeded(Molecule m) {
            return this;
        }

        /** A radical may only be the start of the group. */
        boolean checkRadical(MolAtom matched, MolAtom queryAtom) {
            return query.indexOf(queryAtom) == 0;
        }

        /** Element, charge and hydrogen count of the matched (original) atom. */
        boolean checkMatchedAtom(MolAtom matched, MolAtom queryAtom) {
            int i = query.indexOf(queryAtom);
            if (matched.getAtno() != queryAtom.getAtno() || matched.getCharge() != queryAtom.getCharge()) return false;
            return hCount[i] < 0 || Chem.getHCount(matched) == hCount[i];
        }

        /** Only labelled atoms (as the nitrogen of amides) may carry substituents. */
        boolean checkSubstitutedAtom(MolAtom matched, MolAtom queryAtom, Molecule m, int[] groupAtoms) {
            return labels != null && labels[query.indexOf(queryAtom)] != null;
        }

        public String toString() {
            return name;
        }
    }

    private static Structure s(String name, int[] atnos, int[][] bonds, int[] h, int rootBond, int cls,
                               String suffix, String prefix, boolean eatCarbon, String[] labels) {
        return new Structure(name, atnos, bonds, h, rootBond, cls, suffix, prefix, eatCarbon, labels);
    }

    /** The groups searched, senior first. */
    static final Structure[] groups = {
        s("carboxylic acid", new int[] {6, 8, 8}, new int[][] {{0, 1, 2}, {0, 2, 1}}, new int[] {-1, 0, 1}, 0, ACID,
          "carboxylic acid", "carboxy", true, null),
        s("carboxamide", new int[] {6, 8, 7}, new int[][] {{0, 1, 2}, {0, 2, 1}}, new int[] {-1, 0, -1}, 0, AMIDE,
          "carboxamide", "carbamoyl", true, new String[] {null, null, "N"}),
        s("carbonitrile", new int[] {6, 7}, new int[][] {{0, 1, 3}}, new int[] {-1, 0}, 0, NITRILE,
          "carbonitrile", "cyano", true, null),
        s("carbaldehyde", new int[] {6, 8}, new int[][] {{0, 1, 2}}, new int[] {1, 0}, 0, ALDEHYDE,
          "carbaldehyde", "formyl", true, null),
        s("formaldehyde", new int[] {6, 8}, new int[][] {{0, 1, 2}}, new int[] {2, 0}, 0, ALDEHYDE,
          "carbaldehyde", "formyl", true, null),
        s("ketone", new int[] {8}, new int[0][], new int[] {0}, 2, KETONE, "one", "oxo", false, null),
        s("thioketone", new int[] {16}, new int[0][], new int[] {0}, 2, KETONE, "thione", "sulfanylidene", false, null),
        s("alcohol", new int[] {8}, new int[0][], new int[] {1}, 1, ALCOHOL, "ol", "hydroxy", false, null),
        s("thiol", new int[] {16}, new int[0][], new int[] {1}, 1, ALCOHOL, "thiol", "sulfanyl", false, null),
        s("amine", new int[] {7}, new int[0][], new int[] {2}, 1, AMINE, "amine", "amino", false, null),
        s("imine", new int[] {7}, new int[0][], new int[] {1}, 2, IMINE, "imine", "imino", false, null),
        s("fluoro", new int[] {9}, new int[0][], new int[] {0}, 1, PREFIX_ONLY, null, "fluoro", false, null),
        s("chloro", new int[] {17}, new int[0][], new int[] {0}, 1, PREFIX_ONLY, null, "chloro", false, null),
        s("bromo", new int[] {35}, new int[0][], new int[] {0}, 1, PREFIX_ONLY, null, "bromo", false, null),
        s("iodo", new int[] {53}, new int[0][], new int[] {0}, 1, PREFIX_ONLY, null, "iodo", false, null),
    };

    static Structure byName(String name) {
        for (int i = 0; i < groups.length; i++) if (groups[i].name.equals(name)) return groups[i];
        return null;
    }

    /** The one-atom group of the element bonded to its root by the given bond order, or null. */
    static Structure singleAtomGroup(MolAtom atom, int rootBondType) {
        for (int i = 0; i < groups.length; i++) {
            Structure g = groups[i];
            if (g.query.getAtomCount() != 1 || g.rootBondType != rootBondType) continue;
            if (g.checkMatchedAtom(atom, g.query.getAtom(0))) return g;
        }
        return null;
    }
}
