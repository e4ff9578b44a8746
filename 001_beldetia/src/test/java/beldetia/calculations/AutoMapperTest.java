package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Reaction atom mapping, as the reactor and the standardizer ask for it: complete and matching
 * modes on an esterification, and the clearing of the maps.
 */
class AutoMapperTest {

    private static final String ESTERIFICATION = "CC(=O)O.OCC>>CC(=O)OCC.O";

    /** Map number to element over all atoms of one side; fails on a number used twice. */
    private static Map<Integer, Integer> maps(RxnMolecule rxn, boolean reactants) {
        Map<Integer, Integer> m = new HashMap<Integer, Integer>();
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        for (int i = 0; i < n; i++) {
            Molecule c = reactants ? rxn.getReactant(i) : rxn.getProduct(i);
            for (int j = 0; j < c.getAtomCount(); j++) {
                MolAtom a = c.getAtom(j);
                if (a.getAtomMap() > 0) {
                    assertTrue(m.put(a.getAtomMap(), a.getAtno()) == null, "map used twice");
                }
            }
        }
        return m;
    }

    @Test
    void completeModeMapsEveryAtomOfTheEsterification() throws Exception {
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol(ESTERIFICATION);
        AutoMapper mapper = new AutoMapper();
        mapper.setMappingMode(2);
        mapper.map(rxn);
        Map<Integer, Integer> r = maps(rxn, true);
        Map<Integer, Integer> p = maps(rxn, false);
        assertEquals(7, p.size());
        assertEquals(r, p);
        // the acetyl group keeps its numbers: methyl, carbonyl carbon and oxygen are bonded alike
        Molecule ester = rxn.getProduct(0);
        Molecule acid = rxn.getReactant(0);
        for (int i = 0; i < 3; i++) {
            assertEquals(acid.getAtom(i).getAtomMap(), ester.getAtom(i).getAtomMap());
        }
        // the ethyl group comes from the ethanol
        Molecule ethanol = rxn.getReactant(1);
        assertEquals(ethanol.getAtom(2).getAtomMap(), ester.getAtom(5).getAtomMap());
    }

    @Test
    void matchingModeLeavesTheChangedOxygenUnmapped() throws Exception {
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol(ESTERIFICATION);
        AutoMapper mapper = new AutoMapper();
        mapper.setMappingMode(3);
        mapper.map(rxn);
        Map<Integer, Integer> p = maps(rxn, false);
        assertEquals(maps(rxn, true), p);
        assertTrue(p.size() < 7 && p.size() >= 5, p.toString());

        AutoMapper.clearMaps(rxn);
        assertTrue(maps(rxn, true).isEmpty());
        assertTrue(maps(rxn, false).isEmpty());
    }

    @Test
    void reactionWithoutProductIsRefused() throws Exception {
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol("CC(=O)O>>");
        assertThrows(AutoMapperException.class, () -> new AutoMapper().map(rxn));
    }
}
