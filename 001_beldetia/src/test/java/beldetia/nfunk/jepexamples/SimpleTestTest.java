package beldetia.nfunk.jepexamples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class SimpleTestTest {

    @Test
    void mainEvaluatesTheExpression() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SimpleTest.main(new String[0]);
        } finally {
            // Restoring System.out in finally means a failing main cannot leave later tests
            // writing into this buffer.
            System.setOut(old);
        }
        assertEquals("1+2 = 3.0", buf.toString().trim());
    }
}
