package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * A source of documents read one record after the other, as the viewer's document storage
 * uses it. The record count is the index of the next record; the maximum record count is the
 * number of records seen so far (all of them once the end is reached).
 */
public abstract class MDocSource {

    /** Index of the next record. */
    protected int recordCount = 0;
    /** Number of records seen so far. */
    protected int recordCountMax = 0;
    /** Whether the end of the input has been reached. */
    protected boolean endReached = false;

    /**
     * Reads the next record as a document.
     * @return the document, or null at the end of the input
     * @throws IOException on read or format error
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Skips the next record.
     * @return false at the end of the input
     * @throws IOException on read error
     */
    public abstract boolean skipRecord() throws IOException;

    /**
     * Goes back to the first record. Only rewindable sources can do it.
     * @throws IOException if the source cannot be rewound
     */
    protected void rewind() throws IOException {
        throw new IOException("Input source cannot be rewound");
    }

    /**
     * The part of the input read so far, between 0 and 1, or -1 if the length is not known.
     * @return the fraction
     */
    protected double getReadFraction() {
        return -1;
    }

    /**
     * Tells whether earlier records can be read again.
     * @return true if {@link #seekRecord} can go backwards
     */
    public boolean isRewindable() {
        return false;
    }

    /**
     * The index of the next record.
     * @return records read or skipped so far
     */
    public int getRecordCount() {
        return recordCount;
    }

    /**
     * The number of records seen so far.
     * @return the count, the total once the end is reached
     */
    public int getRecordCountMax() {
        return recordCountMax;
    }

    /**
     * Tells whether the end of the input has been reached.
     * @return true at the end
     */
    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Estimates the number of records from the part of the input read so far.
     * @return the estimate, at least the number of records seen
     */
    public int estimateNumRecords() {
        if (endReached) {
            return recordCountMax;
        }
        double f = getReadFraction();
        int n = recordCountMax;
        if (f > 0 && recordCount > 0) {
            n = Math.max(n, (int) Math.round(recordCount / f));
        }
        return n + 1;
    }

    /**
     * Moves to record <code>k</code>, so that the next document read is record k.
     * @param k the record index
     * @param pmon progress monitor or null
     * @throws EOFException if the input has fewer records
     * @throws IOException on read error, or backwards in a source that cannot be rewound
     */
    public void seekRecord(int k, MProgressMonitor pmon) throws IOException {
        if (k < recordCount) {
            rewind();
        }
        int start = recordCount;
        while (recordCount < k) {
            if (pmon != null) {
                if (pmon.isCanceled()) {
                    return;
                }
                pmon.setProgressValue(recordCount - start);
            }
            if (!skipRecord()) {
                throw new EOFException("Record " + k + " is beyond the end of the input ("
                    + recordCountMax + " records)");
            }
        }
    }

    /**
     * Reads forward until the fraction <code>q</code> of the input is passed, counting records.
     * Where the input length is unknown it reads to the end.
     * @param q fraction between 0 and 1
     * @param offset first record of the window
     * @param max window size, 0 for no limit
     * @param ncols the record count is left at a multiple of this above the offset
     * @param pmon progress monitor or null
     * @throws IOException on read error
     */
    public void seekRecordAtFraction(double q, int offset, int max, int ncols, MProgressMonitor pmon)
            throws IOException {
        while (!endReached) {
            double f = getReadFraction();
            if (f >= 0 && f >= q) {
                break;
            }
            if (max > 0 && recordCount >= offset + max) {
                break;
            }
            if (pmon != null && pmon.isCanceled()) {
                return;
            }
            if (!skipRecord()) {
                break;
            }
            if (pmon != null) {
                pmon.setProgressValue(recordCount);
            }
        }
        if (ncols > 1 && recordCount > offset) {
            int k = offset + ((recordCount - offset) / ncols) * ncols;
            if (k != recordCount && isRewindable()) {
                seekRecord(k, null);
            }
        }
    }

    /**
     * Records that one record has been read or skipped.
     */
    protected void countRecord() {
        recordCount++;
        if (recordCount > recordCountMax) {
            recordCountMax = recordCount;
        }
    }
}
