/*
 * Drives the structure editor end to end. It writes an ethanol molfile to a temp directory, opens
 * it with Sketch.main and polls until the frame shows the molecule. It then sends synthetic mouse
 * events to the canvas to draw a bond, undoes and redoes through the editor, and saves back to the
 * same file. Each check reads the model as SMILES or as atom and bond counts. Every test is
 * skipped without a display, and afterwards the frame is disposed and taken out of the static
 * Sketch.sketchWindows list.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structure editor (Sketch.main) with a molfile, in a real frame: the loaded molecule, a bond
 * drawn with the mouse, undo, and File > Save back into the file. Needs a display (run under
 * xvfb-run); skipped without one.
 */
class SketchTest {

    /**
     * A V2000 molfile with three atoms (C, C, O) and two single bonds, whose SMILES is CCO.
     */
    private static final String ETHANOL =
        "ethanol\n  test              2D\n\n"
        + "  3  2  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3337    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.6674    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    @TempDir
    Path dir;

    private Sketch sketch;

    @BeforeEach
    void needDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    }

    @AfterEach
    void closeFrame() throws Exception {
        if (sketch != null) {
            final Sketch s = sketch;
            // disposed directly: Sketch.close() ends the process with the last window
            SwingUtilities.invokeAndWait(() -> s.dispose());
            // dispose() alone does not go through Sketch.close(), so the frame is removed from the
            // static list by hand and does not linger there for later tests.
            Sketch.sketchWindows.removeElement(s);
            sketch = null;
        }
    }

    /**
     * Depth-first search of the component tree that returns the first component that is an
     * instance of k. Each child is tested before its own children are searched, and null is
     * returned if nothing matches.
     */
    private static Component find(Container c, Class<?> k) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x)) {
                return x;
            }
            if (x instanceof Container) {
                Component r = find((Container) x, k);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Dispatches a left-button mouse event of the given type at (x, y) on the event thread and
     * waits for it. The editor has therefore handled it before the next assertion runs.
     */
    private static void mouse(Component c, int id, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id,
            System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false,
            MouseEvent.BUTTON1)));
    }

    @Test
    void loadDrawUndoAndSave() throws Exception {
        File f = dir.resolve("ethanol.mol").toFile();
        Files.write(f.toPath(), ETHANOL.getBytes(StandardCharsets.US_ASCII));

        Sketch.main(new String[] {f.getPath()});
        sketch = (Sketch) Sketch.sketchWindows.lastElement();
        // Sketch.main returns before the file is loaded and the frame is shown. The loop polls up
        // to 100 times at 100 ms, about ten seconds, then falls through so the assertions below
        // report any failure.
        for (int i = 0; i < 100; i++) {
            Molecule m = sketch.sketchPane.getMol();
            if (sketch.isShowing() && m != null && m.getAtomCount() > 0) {
                break;
            }
            Thread.sleep(100);
        }
        Molecule m = sketch.sketchPane.getMol();
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertEquals("CCO", sketch.sketchPane.getMol("smiles"));

        // a bond drawn with the single bond tool on empty space, left of the molecule
        SketchCanvas canvas = (SketchCanvas) find(sketch.getContentPane(), SketchCanvas.class);
        assertNotNull(canvas);
        // The press is 40 pixels in from the bottom-left corner. The CCO.CC result below shows it
        // starts a new fragment rather than a bond from an existing atom.
        int x = 40, y = canvas.getHeight() - 40;
        mouse(canvas, MouseEvent.MOUSE_MOVED, x, y);
        mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y);
        // Ten drag steps of (+5, -3) bring the pointer to (x + 50, y - 30), where the release
        // lands. The drawn bond is therefore about sqrt(2500 + 900) ≈ 58 pixels long.
        for (int i = 1; i <= 10; i++) {
            mouse(canvas, MouseEvent.MOUSE_DRAGGED, x + 5 * i, y - 3 * i);
        }
        mouse(canvas, MouseEvent.MOUSE_RELEASED, x + 50, y - 30);
        assertEquals("CCO.CC", sketch.sketchPane.getMol("smiles"));

        MolEditor med = canvas.getEditor();
        // Undo and redo run on the event thread, as the user's actions do. After redo the five
        // atoms are ethanol's three plus the two drawn.
        SwingUtilities.invokeAndWait(() -> med.undo());
        assertEquals("CCO", sketch.sketchPane.getMol("smiles"));
        SwingUtilities.invokeAndWait(() -> med.redo());
        assertEquals(5, sketch.sketchPane.getMol().getAtomCount());

        // File > Save writes the molfile it was opened from
        SketchPanel sp = (SketchPanel) find(sketch.getContentPane(), SketchPanel.class);
        // sp.getFile() is the file Sketch.main opened. Reading f back shows the save overwrote it
        // with five atoms, three bonds and the two separate fragments.
        sp.saveMolfile(sp.getFile(), null, "save", med.getMol(), med.getPainter(), false, false);
        Molecule saved = MolImporter.importMol(
            new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
        assertEquals(5, saved.getAtomCount());
        assertEquals(3, saved.getBondCount());
        assertEquals("CCO.CC", saved.toFormat("smiles"));
    }
}
