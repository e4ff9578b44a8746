/*
 * Gzips the UTF-8 SVG text that the SVG export hands to its encoding step.
 */
package beldetia.marvin.modules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compressed SVG: the SVG text of {@link SvgExport}, gzipped.
 */
public class SvgzExport extends SvgExport {
    protected byte[] encode(String svg) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(out);
        z.write(svg.getBytes("UTF-8"));
        // Closing writes the gzip trailer; the buffer is complete only after it.
        z.close();
        return out.toByteArray();
    }
}
