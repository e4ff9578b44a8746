package beldetia.formats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Structure input stream. It looks at the beginning of its input to find the format
 * (unless one is given), unpacks gzip input, and counts the bytes and lines read.
 */
public class MolInputStream extends InputStream {

    /** Bytes looked at when the format is guessed. */
    private static final int HEAD_SIZE = 1 << 16;

    private InputStream in;
    private byte[] head;
    private int headLen;
    private int headPos;
    private long filePointer;
    private int lineCount;
    private String format;
    private String location;
    private String encoding;

    /**
     * Opens a stream and guesses its format.
     * @param in the input
     * @throws IOException on read error
     */
    public MolInputStream(InputStream in) throws IOException {
        this(in, null, null, null);
    }

    /**
     * Opens a stream.
     * @param in the input
     * @param fmt the format with options, null or empty to guess it
     * @throws IOException on read error
     */
    public MolInputStream(InputStream in, String fmt) throws IOException {
        this(in, fmt, null, null);
    }

    /**
     * Opens a stream.
     * @param in the input
     * @param fmt the format with options, null or empty to guess it
     * @param encoding character encoding of text formats, null for the default (UTF-8)
     * @param location the file name or URL the input comes from, or null
     * @throws IOException on read error
     */
    public MolInputStream(InputStream in, String fmt, String encoding, String location)
            throws IOException {
        this.in = in instanceof java.io.BufferedInputStream || in instanceof ByteArrayInputStream
            || in instanceof MolInputStream ? in : new java.io.BufferedInputStream(in);
        this.encoding = encoding;
        this.location = location;
        fillHead();
        String base = fmt == null ? null : MFileFormatUtil.splitFormatAndOptions(fmt)[0];
        boolean gz = headLen >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b;
        if (gz || "gzip".equalsIgnoreCase(base)) {
            if (gz) {
                this.in = new java.io.BufferedInputStream(new GZIPInputStream(new Rest()));
                head = null;
                headLen = 0;
                headPos = 0;
                fillHead();
            }
            if ("gzip".equalsIgnoreCase(base)) {
                fmt = null;
            }
        }
        if (fmt != null && fmt.trim().length() > 0 && base != null) {
            format = fmt.trim();
        } else {
            format = guessFormat(head, headLen);
            if (format == null && location != null) {
                format = MFileFormatUtil.getMostLikelyMolFormat(MFileFormatUtil.splitFileAndOptions(location)[0]);
            }
            if (format == null && new String(head, 0, headLen, StandardCharsets.ISO_8859_1).trim().length() > 0) {
                throw new MolFormatException("Cannot recognize the structure format of the input");
            }
            if (format == null) {
                format = "smiles";
            }
            if (fmt != null && fmt.indexOf(':') >= 0 && base == null) {
                format = format + ":" + MFileFormatUtil.splitFormatAndOptions(fmt)[1];
            }
        }
    }

    private void fillHead() throws IOException {
        head = new byte[HEAD_SIZE];
        headLen = 0;
        while (headLen < HEAD_SIZE) {
            int n = in.read(head, headLen, HEAD_SIZE - headLen);
            if (n < 0) {
                break;
            }
            headLen += n;
        }
    }

    /** The part of the raw input after the head, for a gzip reader. */
    private class Rest extends InputStream {
        private final byte[] h = head;
        private final int len = headLen;
        private int pos = 0;

        public int read() throws IOException {
            if (pos < len) {
                return h[pos++] & 0xff;
            }
            return in.read();
        }

        public int read(byte[] b, int off, int n) throws IOException {
            if (pos < len) {
                int k = Math.min(n, len - pos);
                System.arraycopy(h, pos, b, off, k);
                pos += k;
                return k;
            }
            return in.read(b, off, n);
        }
    }

    /**
     * The format with options, as given or as guessed from the content.
     * @return e.g. "sdf", "smiles", "mol:V3", "csmol"
     */
    public String getFormat() {
        return format;
    }

    /**
     * The number of lines read so far.
     * @return the line count
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * The number of bytes read (or skipped) so far.
     * @return the position
     */
    public long getFilePointer() {
        return filePointer;
    }

    /**
     * The file or URL the input comes from.
     * @return the location or null
     */
    String getLocation() {
        return location;
    }

    /**
     * The character encoding of text input.
     * @return the encoding name or null
     */
    String getEncoding() {
        return encoding;
    }

    public int read() throws IOException {
        int c;
        if (headPos < headLen) {
            c = head[headPos++] & 0xff;
        } else {
            c = in.read();
        }
        if (c >= 0) {
            filePointer++;
            if (c == '\n') {
                lineCount++;
            }
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n;
        if (headPos < headLen) {
            n = Math.min(len, headLen - headPos);
            System.arraycopy(head, headPos, b, off, n);
            headPos += n;
        } else {
            n = in.read(b, off, len);
        }
        if (n > 0) {
            filePointer += n;
            for (int i = off; i < off + n; i++) {
                if (b[i] == '\n') {
                    lineCount++;
                }
            }
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long done = 0;
        byte[] buf = new byte[8192];
        while (done < n) {
            int k = read(buf, 0, (int) Math.min(buf.length, n - done));
            if (k < 0) {
                break;
            }
            done += k;
        }
        return done;
    }

    public int available() throws IOException {
        return (headLen - headPos) + in.available();
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ex) {
            // nothing to do
        }
    }

    /**
     * Reads one line without its line end.
     * @return the line, or null at the end of the input
     * @throws IOException on read error
     */
    String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(82);
        int c;
        boolean any = false;
        while ((c = read()) >= 0) {
            any = true;
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                int d = peek();
                if (d == '\n') {
                    read();
                } else {
                    lineCount++;
                }
                break;
            }
            b.write(c);
        }
        if (!any) {
            return null;
        }
        return encoding != null ? b.toString(encoding) : new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the rest of the input.
     * @return all remaining bytes
     * @throws IOException on read error
     */
    byte[] readAll() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = read(buf, 0, buf.length)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private int peek() throws IOException {
        if (headPos < headLen) {
            return head[headPos] & 0xff;
        }
        if (!in.markSupported()) {
            // keep one byte back in the head buffer
            int c = in.read();
            if (c < 0) {
                return -1;
            }
            head = new byte[] {(byte) c};
            headLen = 1;
            headPos = 0;
            return c;
        }
        in.mark(1);
        int c = in.read();
        in.reset();
        return c;
    }

    /**
     * Guesses the format of structure input from its first bytes.
     * @param b the bytes
     * @param n how many of them to look at
     * @return the format name, or null when nothing fits
     */
    static String guessFormat(byte[] b, int n) {
        if (n <= 0) {
            return null;
        }
        if (MdlCompressor.isCompressed(n == b.length ? b : java.util.Arrays.copyOf(b, Math.min(n, 8)))) {
            return "cs" + MdlCompressor.kindFormat(b[4]);
        }
        if (n >= 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) {
            return "gzip";
        }
        if (n >= 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        String s = new String(b, 0, n, StandardCharsets.ISO_8859_1);
        String t = s.trim();
        if (t.startsWith("<")) {
            if (t.indexOf("<MDocument") >= 0 || t.indexOf("<cml") >= 0 && t.indexOf("<molecule") >= 0
                    || t.indexOf("<reaction") >= 0 && t.indexOf("<cml") >= 0) {
                return t.indexOf("<MDocument") >= 0 || t.indexOf("beldetia") >= 0 ? "mrv" : "cml";
            }
            if (t.indexOf("<cml") >= 0) {
                return "mrv";
            }
            return null;
        }
        if (t.startsWith("InChI=")) {
            return "inchi";
        }
        String[] lines = s.split("\r\n|\n|\r", 64);
        if (t.startsWith("$RDFILE")) {
            return "rdf";
        }
        if (t.startsWith("$MDL")) {
            return "rgf";
        }
        if (t.startsWith("$RXN")) {
            return lines.length > 0 && lines[0].indexOf("V3000") >= 0 ? "rxn:V3" : "rxn";
        }
        if (s.indexOf("@<TRIPOS>") >= 0) {
            return "sybyl";
        }
        if (lines.length > 0 && lines[0].indexOf('\t') >= 0
                && lines[0].toUpperCase().indexOf("CD_STRUCTURE") >= 0) {
            return "jtf";
        }
        if (lines.length > 3 && (lines[3].indexOf("V2000") >= 0 || lines[3].indexOf("V3000") >= 0
                || lines[3].matches("^[ 0-9]{6}.*") && lines.length > 4 && isCountsLine(lines[3]))) {
            boolean v3 = lines[3].indexOf("V3000") >= 0;
            if (s.indexOf("$$$$") >= 0 || hasDataField(lines)) {
                return "sdf";
            }
            return v3 ? "mol:V3" : "mol";
        }
        int pdb = 0;
        for (String l : lines) {
            if (l.startsWith("HEADER") || l.startsWith("ATOM  ") || l.startsWith("HETATM")
                    || l.startsWith("COMPND") || l.startsWith("CRYST1") || l.startsWith("REMARK")) {
                pdb++;
            }
        }
        if (pdb > 0 && (lines[0].startsWith("HEADER") || lines[0].startsWith("ATOM  ")
                || lines[0].startsWith("HETATM") || lines[0].startsWith("COMPND")
                || lines[0].startsWith("REMARK") || lines[0].startsWith("CRYST1") || pdb > 2)) {
            return "pdb";
        }
        if (lines.length > 2 && lines[0].trim().matches("[0-9]+")
                && (lines.length < 3 || lines[2].trim().matches("[A-Za-z]{1,3}\\s+\\S+\\s+\\S+\\s+\\S+.*"))) {
            return "xyz";
        }
        String first = null;
        for (String l : lines) {
            if (l.trim().length() > 0) {
                first = l.trim();
                break;
            }
        }
        if (first == null) {
            return null;
        }
        String tok = first.split("\\s+")[0];
        if (first.indexOf(" |") > 0 && first.endsWith("|") || first.indexOf(" |") > 0) {
            return looksLikeSmarts(tok) ? "cxsmarts" : "cxsmiles";
        }
        if (looksLikeSmarts(tok)) {
            return "smarts";
        }
        // outside brackets a SMILES holds only organic-subset atoms, bonds, rings, branches and dots
        return tok.replaceAll("\\[[^\\]]*\\]", "").matches("(Br|Cl|[BCNOPSFIbcnops*0-9%()=#$:/\\\\.~>+-])*")
                ? "smiles" : null;
    }

    private static boolean isCountsLine(String l) {
        try {
            Integer.parseInt(l.substring(0, 3).trim());
            Integer.parseInt(l.substring(3, 6).trim());
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static boolean hasDataField(String[] lines) {
        boolean end = false;
        for (String l : lines) {
            if (l.startsWith("M  END")) {
                end = true;
            } else if (end && l.startsWith(">") && l.indexOf('<') > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells SMARTS from SMILES by the things only SMARTS has: logical operators and
     * primitives inside brackets, the any bond, recursion.
     */
    private static boolean looksLikeSmarts(String s) {
        if (s.indexOf('~') >= 0 || s.indexOf("$(") >= 0 || s.indexOf('!') >= 0) {
            return true;
        }
        boolean br = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                br = true;
            } else if (c == ']') {
                br = false;
            } else if (br && (c == ';' || c == '&' || c == ',' || c == '#'
                    || (c == 'D' || c == 'X' || c == 'R' || c == 'v')
                    && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a stream over bytes, guessing the format.
     * @param b the bytes
     * @param fmt format or null
     * @return the stream
     * @throws IOException on read error
     */
    static MolInputStream of(byte[] b, String fmt) throws IOException {
        return new MolInputStream(new ByteArrayInputStream(b), fmt);
    }
}
