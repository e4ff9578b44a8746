package gov.nih.ncgc.chemical.fastmap;

/**
 * Interfaces represents a generic metric class.
 */
public interface Metric<T> {
    /**
     * Distance between a and b.
     */
    double compute(T a, T b);
}
