package beldetia.marvin.io;

import java.io.InputStream;

/**
 * An input stream of known length whose progress (bytes read against the length) can be
 * followed, for a progress bar.
 */
public class MonitorableInputStream extends PositionedInputStream {

    private final int length;

    /**
     * Wraps a stream.
     * @param in the input
     * @param length the expected number of bytes, negative if not known
     */
    public MonitorableInputStream(InputStream in, int length) {
        super(in);
        this.length = length;
    }

    /**
     * The part read so far.
     * @return between 0 and 1, or -1 if the length is not known
     */
    public double getProgress() {
        return length > 0 ? Math.min(1.0, getPosition() / (double) length) : -1;
    }
}
