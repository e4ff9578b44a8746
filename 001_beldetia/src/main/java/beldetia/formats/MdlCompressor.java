package beldetia.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses MDL files (mol, sdf, rxn, rdf, rgf) for storage in the database, and
 * decompresses them. A compressed record is ASCII text, so that it can be kept in a string
 * as well: the characters <code>#CSZ</code>, a letter for the kind of the input (M mol,
 * S sdf, X rxn, R rdf, G rgf), a colon, and the deflated text in Base64. Decompressing
 * bytes that are not compressed returns them unchanged.
 */
public class MdlCompressor {

    /** Decompression mode. */
    public static final int DECOMPRESS = 0;
    /** Compression mode. */
    public static final int COMPRESS = 1;

    /** First four bytes of a compressed record. */
    static final byte[] MAGIC = {'#', 'C', 'S', 'Z'};

    private MdlCompressor() {
    }

    /**
     * Compresses or decompresses.
     * @param b the input bytes
     * @param mode COMPRESS or DECOMPRESS
     * @return the converted bytes
     * @throws IOException if compressed input is damaged
     */
    public static byte[] convert(byte[] b, int mode) throws IOException {
        if (b == null) {
            return null;
        }
        if (mode == COMPRESS) {
            if (isCompressed(b)) {
                return b;
            }
            return compress(b);
        } else if (mode == DECOMPRESS) {
            return isCompressed(b) ? decompress(b) : b;
        }
        throw new IllegalArgumentException("mode " + mode);
    }

    /**
     * Tells whether the bytes hold a compressed record.
     * @param b the bytes
     * @return true if the compression header is there
     */
    static boolean isCompressed(byte[] b) {
        return b.length >= 6 && b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2] && b[3] == MAGIC[3]
            && b[5] == ':';
    }

    /**
     * Compresses or decompresses text.
     * @param s the input
     * @param mode COMPRESS or DECOMPRESS
     * @return the converted text
     * @throws IOException if compressed input is damaged
     */
    public static String convert(String s, int mode) throws IOException {
        if (s == null) {
            return null;
        }
        return new String(convert(s.getBytes("UTF-8"), mode), "UTF-8");
    }

    /**
     * The plain format name of a compressed record ("mol", "sdf", "rxn", "rdf", "rgf").
     * @param kind the kind byte
     * @return the format name
     */
    static String kindFormat(byte kind) {
        switch (kind) {
        case 'S': return "sdf";
        case 'X': return "rxn";
        case 'R': return "rdf";
        case 'G': return "rgf";
        default: return "mol";
        }
    }

    private static byte[] compress(byte[] b) {
        String fmt = MolInputStream.guessFormat(b, b.length);
        byte kind = 'M';
        if (fmt != null) {
            if (fmt.startsWith("sdf")) {
                kind = 'S';
            } else if (fmt.startsWith("rxn")) {
                kind = 'X';
            } else if (fmt.startsWith("rdf")) {
                kind = 'R';
            } else if (fmt.startsWith("rgf")) {
                kind = 'G';
            }
        }
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(b);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream(b.length / 3 + 16);
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            int n = d.deflate(buf);
            z.write(buf, 0, n);
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream(z.size() * 4 / 3 + 16);
        out.write(MAGIC, 0, 4);
        out.write(kind);
        out.write(':');
        byte[] enc = Base64.getEncoder().encode(z.toByteArray());
        out.write(enc, 0, enc.length);
        return out.toByteArray();
    }

    private static byte[] decompress(byte[] b) throws IOException {
        int end = b.length;
        while (end > 6 && (b[end - 1] == '\n' || b[end - 1] == '\r' || b[end - 1] == ' ')) {
            end--;
        }
        byte[] z;
        try {
            z = Base64.getDecoder().decode(java.util.Arrays.copyOfRange(b, 6, end));
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException("Damaged compressed MDL record: " + ex.getMessage());
        }
        Inflater inf = new Inflater();
        inf.setInput(z);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length * 4);
        byte[] buf = new byte[4096];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new MolFormatException("Truncated compressed MDL record");
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException ex) {
            throw new MolFormatException("Damaged compressed MDL record: " + ex.getMessage());
        } finally {
            inf.end();
        }
        return out.toByteArray();
    }
}
