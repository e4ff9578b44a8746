/*
 * Exposes a data sequence and a metric as a metric space; each distance is computed on first
 * request and then served from a map keyed by the unordered index pair.
 */
package gov.nih.ncgc.chemical.fastmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The metric space of a data sequence; each distance is computed once and then kept.
 */
public class CachedMetricSpace<T> implements MetricSpace {
    private final DataSeq<T> data;
    private final Metric<T> metric;
    private final Map<Long, Double> cache = new HashMap<Long, Double>();

    public CachedMetricSpace(DataSeq<T> data, Metric<T> metric) {
        this.data = data;
        this.metric = metric;
    }

    public int size() {
        return data.size();
    }

    public double getValue(int a, int b) {
        if (a == b) {
            return 0.0;
        }
        // Smaller index in the high 32 bits, larger in the low, so getValue(7, 3) and getValue(3,
        // 7) share the key (3 << 32) | 7 and the metric runs once for both.
        long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
        Double d = cache.get(key);
        if (d == null) {
            d = metric.compute(data.get(a), data.get(b));
            cache.put(key, d);
        }
        return d;
    }
}
