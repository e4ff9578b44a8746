package gov.nih.ncgc.chemical.fastmap;

/**
 * Representation of a discrete metric space.
 */
public interface MetricSpace {
    /**
     * Returns the size of the metric (the metric is assumed to be square)
     */
    int size();

    
    /**
     * Obtain distance from A to B
     */
    double getValue(int a, int b);
}
