/*
 * Starts the structure viewer on the example SD file with command-line options and inspects the
 * frame it opens. It checks the grid size, the records in the document storage, and each cell's
 * label and texts. start() polls until a visible View frame other than the previous one has cells.
 * The tests then read everything through viewPane's ViewPanel and MDocStorage. Each test is
 * skipped without a display, and its frame is disposed afterwards.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The structure viewer (View.main) on the shipped example SD file, in a real frame. Needs a
 * display (run under xvfb-run); skipped without one.
 */
class ViewTest {

    /**
     * The NAME field of the five records, in file order.
     */
    private static final String[] NAMES = {"aspirin", "caffeine", "ibuprofen", "paracetamol", "naphthalene"};

    private View view;

    @BeforeEach
    void needDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    }

    @AfterEach
    void closeFrame() throws Exception {
        if (view != null) {
            SwingUtilities.invokeAndWait(() -> view.dispose());
            view = null;
        }
    }

    /**
     * Finds the example file whether the tests run from the directory that holds examples/ or from
     * one level below it. If neither exists it fails and reports the working directory.
     */
    private static String sdf() {
        File f = new File("examples/molecules.sdf");
        if (!f.exists())
            f = new File("../examples/molecules.sdf");
        assertTrue(f.exists(), "examples/molecules.sdf not found from " + new File(".").getAbsolutePath());
        return f.getPath();
    }

    /**
     * Starts the viewer and waits until its frame shows the records.
     */
    private View start(String... args) throws Exception {
        View.main(args);
        for (int i = 0; i < 100; i++) {
            // An empty invokeAndWait lets queued event-thread work, such as showing the frame,
            // finish before the frames are inspected.
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame f : Frame.getFrames()) {
                // f != view skips a frame left over from an earlier start. A frame is accepted
                // only once it has at least one cell.
                if (f instanceof View && f.isVisible() && f != view) {
                    View v = (View)f;
                    if (v.viewPane.getViewPanel().getCellCount() > 0)
                        return v;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the viewer frame did not show the records");
    }

    @Test
    void showsRecordsWithSmilesAndField() throws Exception {
        // The assertions below show what these options produce: a 2 by 2 grid whose cells carry
        // the SMILES and then the NAME field as texts.
        view = start("-n", "0", "-S", "-f", "NAME", sdf());
        ViewPanel vp = view.viewPane.getViewPanel();
        MDocStorage ds = view.viewPane.getDocStorage();

        assertEquals(2, vp.getVisibleCols());
        assertEquals(2, vp.getVisibleRows());
        assertTrue(view.getTitle().startsWith("molecules.sdf"), view.getTitle());
        for (int i = 0; i < NAMES.length; i++) {
            MDocument doc = ds.getMainDoc(i, null);
            assertNotNull(doc, "record " + i);
            Molecule m = (Molecule)doc.getMainMoleculeGraph();
            assertEquals(NAMES[i], m.getProperty("NAME"));
            assertTrue(m.getAtomCount() > 5, "record " + i + " has its atoms");
        }
        // the record after the last one is past the end of the file, which fixes the size
        assertThrows(MDocStorage.RecordUnavailableException.class, () -> ds.getMainDoc(5, null));
        assertEquals(5, ds.getSize());
        assertEquals(5, vp.getCellCount());
        // cached records are in the cells: label = record number, texts = SMILES then the field
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf(i + 1), vp.getL(i));
            // Each cell has two texts, so record i's SMILES is text 2i and its field is text 2i +
            // 1. For example, record 1 uses texts 2 and 3.
            String smiles = vp.getT(2 * i);
            assertNotNull(smiles, "SMILES of record " + i);
            assertTrue(smiles.length() > 3, "SMILES of record " + i + ": \"" + smiles + "\"");
            assertEquals("NAME: " + NAMES[i], vp.getT(2 * i + 1));
            assertNotNull(vp.getCanvas(i), "canvas of visible record " + i);
            // While the view starts at record 0, canvas i shows cell i.
            assertEquals(i, vp.getCanvas(i).getCellIndex());
        }
    }

    @Test
    void columnsAndRowsOptionsChangeTheGrid() throws Exception {
        // Asking for NAME:MW puts both fields into one text joined by a newline, as the check on
        // text 0 shows.
        view = start("-n", "0", "-c", "3", "-r", "1", "-f", "NAME:MW", sdf());
        ViewPanel vp = view.viewPane.getViewPanel();

        assertEquals(3, vp.getVisibleCols());
        assertEquals(1, vp.getVisibleRows());
        // the first row shows records 0-2; the fourth record is not on the screen
        assertNotNull(vp.getCanvas(2));
        // -1 means cell 3 has no position among the visible cells of the 3 by 1 grid.
        assertEquals(-1, vp.getVisibleCellIndex(3));
        assertEquals("NAME: aspirin\nMW: 180.16", vp.getT(0));

        // scrolling one row down shows records 3 and 4
        SwingUtilities.invokeAndWait(() -> view.viewPane.setTopLeftIndex(3));
        assertEquals(3, view.viewPane.getTopLeftIndex());
        // With record 3 at the top left, it takes visible position 0 and record 4 takes position
        // 1.
        assertEquals(0, vp.getVisibleCellIndex(3));
        assertNotNull(vp.getCanvas(4));
        assertEquals("NAME: naphthalene\nMW: 128.17", vp.getT(4));
    }
}
