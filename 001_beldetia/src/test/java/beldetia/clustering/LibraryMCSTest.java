/*
 * Runs hierarchical maximum-common-substructure clustering on four small molecules, each
 * aromatized and given hybridization as on import. It then checks the depth of the resulting
 * graph, which input ends up in which top-level cluster, and the atom count of the core stored at
 * each node. The other tests call the pairwise MCS search directly, showing how minimum common
 * size, keeping rings whole and ignoring atom type decide whether a match is found. Leaves carry
 * the input index as their "ID" property, which leafIds collects by walking each node's circular
 * list of children.
 */
package beldetia.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.MCS;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The hierarchical MCS clustering as the clustering window runs it (molecules prepared as on
 * import, the options dialog's defaults), and the MCS rules it rests on.
 */
class LibraryMCSTest {

    /** As JKlustorImport.prepare: aromatized, hybridization computed. */
    private static Molecule prepared(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        m.calcHybridization();
        return m;
    }

    private static StaticMolecule sm(String smiles) throws Exception {
        return new StaticMolecule(prepared(smiles));
    }

    /**
     * Gathers the ID of every leaf below n. Children form a ring, so the loop ends when
     * getFollower comes back to the first child rather than at null.
     */
    private static void leafIds(MBaseNode n, Set<String> ids) {
        MBaseNode first = n.getFirstChild();
        if (first == null) {
            ids.add(n.getProperty("ID"));
            return;
        }
        MBaseNode c = first;
        do {
            leafIds(c, ids);
            c = c.getFollower();
        } while (c != first);
    }

    /**
     * The node's content is the common substructure as a StaticMolecule, so its atom count is the
     * size of the shared core.
     */
    private static int mcsSize(MBaseNode n) {
        return ((StaticMolecule) n.getContent()).getAtomCount();
    }

    @Test
    void theWindowsClusteringGroupsTheAlkylbenzenesUnderTheirCommonCore() throws Exception {
        LibraryMCS lib = new LibraryMCS();
        // the options dialog's defaults, set as JKlustorImport.setOptions sets them
        lib.setMode(1, true);
        lib.setMinimumMCSSize(6);
        lib.setAtomTypeMatch(true);
        lib.setBondTypeMatch(true);
        lib.setChargeMatch(true);
        lib.setHybridizationMatch(false);
        lib.setKeepRings(true);
        lib.setRequiredClusterCount(1);
        lib.setAllowedLevelCount(10);
        // IDs follow insertion order, so "0" to "2" are the three alkylbenzenes and "3" is
        // cyclohexanol, which must end up alone.
        String[] smiles = {"Cc1ccccc1", "CCc1ccccc1", "CCCc1ccccc1", "OC1CCCCC1"};
        for (String s : smiles) {
            lib.addMolecule(prepared(s));
        }
        MGraph g = lib.search();

        assertEquals(3, g.getDepth());
        assertEquals(2, g.getTopLevelClusterCount());
        MBaseNode benzenes = null, other = null;
        for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
            Set<String> ids = new TreeSet<String>();
            leafIds(g.getTopLevelCluster(i), ids);
            // The top-level cluster holding "0" must contain exactly the three benzenes; the other
            // cluster must contain only "3".
            if (ids.contains("0")) {
                benzenes = g.getTopLevelCluster(i);
                assertEquals(Set.of("0", "1", "2"), ids);
            } else {
                other = g.getTopLevelCluster(i);
                assertEquals(Set.of("3"), ids);
            }
        }
        // toluene is the core of all three, ethylbenzene that of ethyl- and propylbenzene
        assertEquals(7, mcsSize(benzenes));
        MBaseNode pair = null;
        // The child with two leaves is the ethyl/propyl pair. Its 8-atom core is ethylbenzene, one
        // atom more than the 7-atom toluene core shared by all three.
        for (int i = 0; i < benzenes.getChildCount(); i++) {
            if (benzenes.getChild(i).getLeafNodeCount() == 2) {
                pair = benzenes.getChild(i);
            }
        }
        assertEquals(8, mcsSize(pair));
        assertEquals(3, g.getNodeCount(3) - 1);
        assertEquals(1, other.getLeafNodeCount());
        // Two top-level clusters remain although one was required, so the search stopped because
        // no further merge reached the minimum core size of 6.
        assertEquals(LibraryMCS.TERMINATION_MCS_SIZE_LIMIT, lib.getStopCause());
    }

    @Test
    void commonSizeOfBenzeneAndTolueneIsSix() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(sm("c1ccccc1"), sm("Cc1ccccc1"));
        // Benzene and toluene share the six ring atoms; the methyl has no partner, so the result
        // has 6 atoms.
        assertTrue(mcs.findFirst());
        assertEquals(6, mcs.getResultAsStaticMolecule().getAtomCount());
    }

    @Test
    void minimumCommonSizeIsRespected() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(sm("c1ccccc1"), sm("Cc1ccccc1"));
        // A minimum of 7 exceeds the 6 atoms the pair can share, so findFirst fails. Lowering it
        // to 6 on the same instance lets the search succeed again.
        mcs.setMinimumCommonSize(7);
        assertFalse(mcs.findFirst());
        mcs.setMinimumCommonSize(6);
        assertTrue(mcs.findFirst());
    }

    @Test
    void ignoringTheAtomTypeMatchesPyridineWithBenzene() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(sm("c1ccncc1"), sm("c1ccccc1"));
        mcs.setDontBreakRingBonds(true);
        mcs.setMinimumCommonSize(2);
        // with rings kept whole, the ring cannot be cut at the nitrogen (a lone atom remains)
        assertFalse(mcs.findFirst());
        // Once atom type is ignored, nitrogen may map onto carbon, so the whole ring matches
        // without being cut and the result has 6 atoms.
        mcs.setIgnoreAtomType(true);
        assertTrue(mcs.findFirst());
        assertEquals(6, mcs.getResultAsStaticMolecule().getAtomCount());
    }
}
