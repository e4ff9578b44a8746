package beldetia.marvin.modelling.util;

/**
 * A mutable boolean shared by reference.
 */
public class BooleanBuffer {
    public boolean b;
}
