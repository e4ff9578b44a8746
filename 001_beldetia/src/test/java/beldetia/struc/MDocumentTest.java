/*
 * Checks the document model's object list order, the cloning of documents with atom-bound
 * graphics, and page-settings defaults. A new document already holds one object, so the two
 * polylines take indices 1 and 2.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import org.junit.jupiter.api.Test;

/**
 * Rules of the document model that the editor, the importer and the painter rest on.
 */
class MDocumentTest {

    @Test
    void objectOrderFollowsMoveObject() {
        MDocument d = new MDocument(new Molecule());
        MPolyline a = new MPolyline(new MPoint(0, 0, 0), new MPoint(1, 0, 0));
        MPolyline b = new MPolyline(new MPoint(0, 1, 0), new MPoint(1, 1, 0));
        d.addObject(a);
        d.addObject(b);
        // Moving b to the front shifts the others down: b is at 0, the first object at 1 and a at
        // 2.
        d.moveObject(b, 0);
        assertSame(b, d.getObject(0));
        assertEquals(2, d.indexOf(a));
        d.moveObject(b, d.getObjectCount() - 1);
        assertSame(b, d.getObject(2));
        // Removing a closes the gap, so b moves from 2 to 1.
        d.removeObject(a);
        assertEquals(1, d.indexOf(b));
    }

    @Test
    void clonedDocumentPointsAtTheClonedAtoms() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom o = new MolAtom(8, 1.5, 0, 0);
        m.add(c);
        m.add(o);
        MDocument d = new MDocument(m);
        d.addObject(new MPolyline(new MAtomSetPoint(new MolAtom[] {c}),
                                  new MAtomSetPoint(new MolAtom[] {o})));
        MDocument k = d.cloneDocument();
        MoleculeGraph km = k.getMainMoleculeGraph();
        assertNotSame(m, km);
        assertSame(k, km.getDocument());
        // Object 1 is the cloned polyline. Its second point must reference km's atom 1, the cloned
        // oxygen, not the original one.
        MAtomSetPoint p = (MAtomSetPoint) k.getObject(1).getPoint(1);
        assertSame(km.getAtom(1), p.getAtoms()[0]);
    }

    @Test
    void defaultPageIsLetterAndClonesAreIndependent() {
        PageSettings ps = new MDocument(new Molecule()).getPageSettings();
        assertEquals(35.7, ps.getWidth());
        assertEquals(-46.2, ps.getHeight());
        // Changing width and selected page on the clone must leave the original's 35.7 and 0 as
        // they were.
        PageSettings c = ps.clone();
        c.setWidth(34.65);
        c.setSelectedPage(3);
        assertEquals(35.7, ps.getWidth());
        assertEquals(0, ps.getSelectedPage());
    }
}
