package beldetia.marvin.modelling.util;

/**
 * A mutable int shared by reference (for example with anonymous classes).
 */
public class IntegerBuffer {
    public int v;
}
