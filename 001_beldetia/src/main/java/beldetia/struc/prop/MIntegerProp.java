package beldetia.struc.prop;

/**
 * An integer value of a property container.
 */
public class MIntegerProp implements java.io.Serializable {
    private final int value;

    public MIntegerProp(int value) {
        this.value = value;
    }

    /**
     * The value as a string, the form the property is written in.
     */
    public String toString() {
        return Integer.toString(value);
    }

    public boolean equals(Object o) {
        return o instanceof MIntegerProp && ((MIntegerProp) o).value == value;
    }

    public int hashCode() {
        return value;
    }
}
