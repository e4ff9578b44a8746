package gov.nih.ncgc.chemical.fastmap;

/**
 * A sequence of data objects, addressed by index.
 */
public interface DataSeq<T> {
    int size();

    T get(int index);
}
