/*
 * Feeds the nearest-neighbour finder in-memory text, one compound per line with an ID, fingerprint
 * cells and optional coordinates. It checks each printed line: the compound's ID followed by the
 * tab-separated 1-based input positions of its neighbours within the distance threshold. All
 * setters are called before run, which reads the whole input and prints to the given stream.
 */
package beldetia.clustering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class NearestNeighborsTest {

    /**
     * Splits on either line ending, so the comparison does not depend on the platform's separator.
     */
    private static String[] run(String input, int fpSize, int dims, float[] weights, float threshold)
            throws Exception {
        NearestNeighbors nn = new NearestNeighbors();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nn.setInput(new ByteArrayInputStream(input.getBytes()));
        nn.setOutput(new PrintStream(out, true));
        nn.setFpSize(fpSize);
        nn.setDimensions(dims);
        nn.setWeights(weights);
        nn.setThreshold(threshold);
        nn.run();
        return out.toString().split("\\r?\\n");
    }

    @Test
    void textInputListsTheNeighboursOfEachCompound() throws Exception {
        // id, two fingerprint cells (64 bits)
        String in = "101 -1 0\n102 -1 0\n103 0 -1\n104 255 0\n";
        // -1 sets all 32 bits of a cell and 255 sets 8, so 101 and 102 are identical and 103
        // shares no bit with either. At threshold 0.5 only the identical pair are neighbours,
        // listed by position (101 is 1, 102 is 2, 104 is 4).
        assertArrayEquals(new String[] {"101\t2", "102\t1", "103", "104"},
                run(in, 64, 0, new float[0], 0.5F));
        // 104 shares 8 of the 32 bits of 101 and 102: distance 0.75
        assertArrayEquals(new String[] {"101\t2\t4", "102\t1\t4", "103", "104\t1\t2"},
                run(in, 64, 0, new float[0], 0.8F));
    }

    @Test
    void aPairAtExactlyTheThresholdIsANeighbour() throws Exception {
        // 4 and 2 bits, 2 shared: 1 - 2/4 = 0.5
        String in = "1 15\n2 3\n";
        assertArrayEquals(new String[] {"1\t2", "2\t1"}, run(in, 32, 0, new float[0], 0.5F));
        assertArrayEquals(new String[] {"1", "2"}, run(in, 32, 0, new float[0], 0.49F));
    }

    @Test
    void coordinatesAreWeightedOnePerDimension() throws Exception {
        // same fingerprints; coordinates 3.0 and 3.1 differ by 0.1
        String in = "1 -1 3.0\n2 -1 3.1\n";
        // The fingerprints are identical, so only the weighted coordinate distance counts: weight
        // 1 gives 0.1, within 0.15.
        assertArrayEquals(new String[] {"1\t2", "2\t1"}, run(in, 32, 1, new float[] {1F}, 0.15F));
        // weight 4 doubles the coordinate distance to 0.2
        assertArrayEquals(new String[] {"1", "2"}, run(in, 32, 1, new float[] {4F}, 0.15F));
        // Three weights for a single dimension are rejected with a ClusteringException.
        assertThrows(ClusteringException.class,
                () -> run(in, 32, 1, new float[] {1F, 2F, 3F}, 0.15F));
    }
}
