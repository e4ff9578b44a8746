/*
 * Runs the standardizer wizard's task end to end on a two-line SMILES file. The state gets the
 * input file list, the configuration handed over by the builder page holding one Aromatize item,
 * and the output path and format. Then initializeTask and calculate run in that order. The written
 * file must hold the aromatic SMILES of both input lines, in input order. The configuration
 * builder is a Swing component, so the test needs a display.
 */
package beldetia.alchemist.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.ConfigBuilder;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigItemGroup;
import beldetia.alchemist.configbuilder.standardizer.configitems.AromatizeItem;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standardizer wizard's task (J7) on a SMILES file, with the configuration that the wizard's
 * configuration page passes on for a queued Aromatize item.
 */
public class StandardizerAlchemistTaskTest {

    @Test
    void aromatizesAFileToTheOutputFile(@TempDir Path dir) throws Exception {
        // assumeFalse skips the test, rather than failing it, on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the configuration builder needs a display");
        File input = dir.resolve("in.smi").toFile();
        Files.write(input.toPath(), List.of("C1=CC=CC=C1", "OC(=O)C1=CC=CC=C1"));
        File output = dir.resolve("out.smi").toFile();

        AlchemistState state = new AlchemistState();
        // The input list is an Object array of File under the file list panel's property key.
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] {input});
        // step 2 of the wizard: the builder's page hands the queued configuration to the state
        ConfigBuilder builder = new ConfigBuilder(new StandardizerConfigItemGroup());
        ((DefaultListModel) builder.getLstSelected().getModel()).addElement(new AromatizeItem());
        AlchemistPage page = builder.getPanelForAlchemist(true);
        // Leaving the page must happen before the task is created from the state.
        page.leavePage(state);
        state.setProperty("StandardizerOutputConfigPanel_SingleFilePath", output.getAbsolutePath());
        state.setProperty("StandardizerOutputConfigPanel_FileFormat", "smiles");

        StandardizerAlchemistTask task = new StandardizerAlchemistTask(state);
        task.initializeTask();
        // Cancellation is checked after each phase, so a failure shows which phase caused it.
        assertFalse(task.isCanceled());
        task.calculate();
        assertFalse(task.isCanceled());

        assertEquals(2, task.getStandardizedMolecules());
        // Both Kekulé inputs come out in lowercase aromatic form, and the carboxylic acid group is
        // kept unchanged.
        assertEquals(List.of("c1ccccc1", "OC(=O)c1ccccc1"), Files.readAllLines(output.toPath()));
    }
}
