package beldetia.marvin.io;

import beldetia.struc.MDocument;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes a source that cannot be rewound seekable backwards by keeping the most recently read
 * documents in a cache.
 */
public class RewindableMDocSource extends MDocSource {

    private final MDocSource src;
    private final Map<Integer, MDocument> cache;

    /**
     * Wraps a source.
     * @param src the source, read forwards only
     * @param cacheSize number of documents kept
     */
    public RewindableMDocSource(MDocSource src, final int cacheSize) {
        this.src = src;
        this.recordCount = src.getRecordCount();
        this.recordCountMax = src.getRecordCountMax();
        this.endReached = src.isEndReached();
        this.cache = new LinkedHashMap<Integer, MDocument>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<Integer, MDocument> e) {
                return size() > Math.max(cacheSize, 1);
            }
        };
    }

    public boolean isRewindable() {
        return true;
    }

    public MDocument nextDoc() throws IOException {
        int k = recordCount;
        MDocument d = cache.get(k);
        if (d == null) {
            if (k != src.getRecordCount()) {
                if (k < src.getRecordCount()) {
                    throw new IOException("Record " + k + " is no longer cached");
                }
                src.seekRecord(k, null);
            }
            d = src.nextDoc();
            sync();
            if (d == null) {
                return null;
            }
            cache.put(k, d);
        }
        recordCount = k + 1;
        return d;
    }

    /**
     * Skips a record; records read for the first time are kept in the cache, so that they can
     * be gone back to.
     */
    public boolean skipRecord() throws IOException {
        int k = recordCount;
        if (cache.containsKey(k) || k < src.getRecordCount()) {
            recordCount = k + 1;
            return true;
        }
        int before = src.getRecordCount();
        MDocument d;
        try {
            d = src.nextDoc();
        } finally {
            sync();
        }
        if (d != null) {
            cache.put(k, d);
        }
        if (src.getRecordCount() > before) {
            recordCount = k + 1;
            return true;
        }
        return false;
    }

    protected void rewind() {
        recordCount = 0;
    }

    protected double getReadFraction() {
        return src.getReadFraction();
    }

    public int estimateNumRecords() {
        return Math.max(src.estimateNumRecords(), recordCountMax);
    }

    private void sync() {
        recordCountMax = Math.max(recordCountMax, src.getRecordCountMax());
        endReached = src.isEndReached();
    }
}
