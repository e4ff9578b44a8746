/*
 * Runs an end-to-end check. A registry server is started from a folder of test resources, and the
 * image server and the wrapper are launched through their main methods on daemon threads. After
 * waiting until both accept connections, the test fetches PNG images directly and through the
 * wrapper, then compares their bytes and their dark pixel rows. The registry server is stopped in
 * a finally block, while the other two keep running on their daemon threads.
 */
package gov.nih.ncats.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import registry.SubstanceRegistry;

/**
 * Starts the image server and the RendererWrapper from their main methods, with the wrapper
 * pointed at the image server and at the registry stand-in, and checks the images they answer.
 */
public class ImageServerTest {

    private static final String UUID = "1b9f3c4e-5a7d-4e2b-9c61-2f8d0a6e7b35";

    @Test
    public void servesStructureImages() throws Exception {
        // The registry data is found in a registry subfolder beside ibuprofen.mol, which needs the
        // resources to be plain files rather than entries inside a jar.
        Path dir = Paths.get(ImageServerTest.class.getResource("ibuprofen.mol").toURI()).getParent();
        String molfile = new String(Files.readAllBytes(dir.resolve("ibuprofen.mol")), StandardCharsets.UTF_8);
        // Started with port 0; the port it actually received is read back through getAddress for
        // the wrapper's argument.
        HttpServer registry = SubstanceRegistry.start(0, dir.resolve("registry"));
        try {
            // Ports are picked up front so that the wrapper's arguments can name the image
            // server's port before either server is running.
            int imagePort = freePort();
            int wrapperPort = freePort();
            start(() -> ImageServer.main(new String[] {"" + imagePort}));
            start(() -> RendererWrapper.main(new String[] {"" + wrapperPort,
                    "http://127.0.0.1:" + imagePort + "/",
                    "http://127.0.0.1:" + registry.getAddress().getPort() + "/substances/"}));
            // The mains start asynchronously, so each port is polled up to 300 times at 100 ms
            // intervals, about 30 seconds, before any request is sent.
            waitFor(imagePort);
            waitFor(wrapperPort);

            // The molfile is URL-encoded because its newlines and spaces cannot appear raw in a
            // query string.
            String query = "structure=" + URLEncoder.encode(molfile, "UTF-8");
            byte[] direct = png(get(imagePort, "/render.png?" + query));
            BufferedImage plain = ImageIO.read(new ByteArrayInputStream(direct));
            assertEquals(300, plain.getWidth());
            // More than 20 rows holding a dark pixel, out of the full 300, shows that something
            // beyond a blank white image was drawn.
            assertTrue(darkRows(plain, 0, 300) > 20, "the structure is drawn");

            // The wrapper forwards the molfile to the image server and answers the same image.
            assertArrayEquals(direct, png(get(wrapperPort, "/render.png?" + query)));

            // The registry record adds BOTTOM_TEXT (its stereochemistry) below the structure.
            BufferedImage record = ImageIO.read(new ByteArrayInputStream(
                    png(get(wrapperPort, "/render.png?structure=UUID" + UUID))));
            // The plain image keeps its bottom 15 rows blank, so any dark pixel there in the
            // record image comes from the added text.
            assertEquals(0, darkRows(plain, 285, 300));
            assertTrue(darkRows(record, 285, 300) > 0, "the record's text is drawn");

            // With no structure parameter the image server must answer 400 rather than draw an
            // empty image.
            HttpURLConnection none = get(imagePort, "/render.png?size=200");
            assertEquals(400, none.getResponseCode());
        } finally {
            registry.stop(0);
        }
    }

    private interface Main {
        void run() throws Exception;
    }

    /**
     * A main's exception is only printed; a server that fails to start shows up later as waitFor's
     * AssertionError.
     */
    private static void start(Main main) {
        Thread t = new Thread(() -> {
            try {
                main.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon threads let the JVM exit after the test, even though the server mains never
        // return.
        t.setDaemon(true);
        t.start();
    }

    private static int freePort() throws IOException {
        // Binding port 0 on loopback lets the system choose a free port; the socket is closed on
        // return so that a server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static void waitFor(int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // A successful connect means something is listening; try-with-resources closes the
            // probe socket at once.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    private static HttpURLConnection get(int port, String path) throws IOException {
        // openConnection sends nothing yet; the request goes out on the first getResponseCode or
        // getInputStream call.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    /** Checks a PNG answer and returns its bytes. */
    private static byte[] png(HttpURLConnection conn) throws IOException {
        // getResponseCode performs the request, so a non-200 answer fails here before the body is
        // read.
        assertEquals(200, conn.getResponseCode());
        assertEquals("image/png", conn.getContentType());
        try (InputStream in = conn.getInputStream()) {
            byte[] b = in.readAllBytes();
            // A PNG signature is 8 bytes long and its bytes 1 to 3 are the ASCII letters P, N, G;
            // only those three are checked.
            assertFalse(b.length < 8 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G', "PNG signature");
            return b;
        }
    }

    /** Counts the rows from y0 to y1 that hold a dark pixel. */
    private static int darkRows(BufferedImage image, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // The channel sum is compared to 384, about half of 765: black (0) counts as dark,
                // while white (765) and mid-grey (128 * 3 = 384) do not.
                if (((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) < 384) {
                    n++;
                    // One dark pixel is enough to count the row, so the scan moves on to the next
                    // row.
                    break;
                }
            }
        }
        return n;
    }
}
