package beldetia.stat;

/**
 * An object that can tell how far it is from another object of its kind.
 */
public interface Diffable {
    /**
     * Returns the dissimilarity between this object and another one.
     */
    float getDissimilarity(Object o);

    /**
     * Returns a lower bound of the dissimilarity, cheaper to compute than the dissimilarity itself.
     */
    float getLowerBound(Object o);
}
