package beldetia.alchemist.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigItemGroup;
import beldetia.alchemist.configbuilder.standardizer.configitems.AromatizeItem;
import beldetia.alchemist.utils.AlchemistState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standardizer wizard's task (J7) on a SMILES file with the configuration the builder makes
 * of an Aromatize item.
 */
public class StandardizerAlchemistTaskTest {

    @Test
    void aromatizesAFileToTheOutputFile(@TempDir Path dir) throws Exception {
        File input = dir.resolve("in.smi").toFile();
        Files.write(input.toPath(), List.of("C1=CC=CC=C1", "OC(=O)C1=CC=CC=C1"));
        File output = dir.resolve("out.smi").toFile();

        // the configuration as ConfigBuilder.getConfiguration() joins it for one queued item
        StandardizerConfigItemGroup group = new StandardizerConfigItemGroup();
        String xml = group.getHeader() + new AromatizeItem().getXMLOutput() + group.getFooter();

        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] {input});
        state.setProperty("ConfigBuilder_ConfigurationRootElement", DocumentHelper.parseText(xml));
        state.setProperty("StandardizerOutputConfigPanel_SingleFilePath", output.getAbsolutePath());
        state.setProperty("StandardizerOutputConfigPanel_FileFormat", "smiles");

        StandardizerAlchemistTask task = new StandardizerAlchemistTask(state);
        task.initializeTask();
        assertFalse(task.isCanceled());
        task.calculate();
        assertFalse(task.isCanceled());

        assertEquals(2, task.getStandardizedMolecules());
        List<String> lines = Files.readAllLines(output.toPath());
        assertEquals(List.of("c1ccccc1", "OC(=O)c1ccccc1"), lines);
    }
}
