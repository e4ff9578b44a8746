package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that knows how many bytes have been read from it.
 */
public class PositionedInputStream extends FilterInputStream {

    private long position;

    /**
     * Wraps a stream.
     * @param in the input
     */
    public PositionedInputStream(InputStream in) {
        super(in);
    }

    /**
     * The number of bytes read so far.
     * @return the position
     */
    public long getPosition() {
        return position;
    }

    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            position++;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long k = super.skip(n);
        position += k;
        return k;
    }

    public boolean markSupported() {
        return false;
    }

    public void close() {
        try {
            super.close();
        } catch (IOException ex) {
            // nothing to do
        }
    }
}
