package beldetia.jchem.gui;

/**
 * Text field for a non-negative whole number, as used by the database tool dialogs; the
 * digit checking is that of {@link beldetia.marvin.view.swing.WholeNumberField}.
 */
public class WholeNumberField extends beldetia.marvin.view.swing.WholeNumberField {

    private static final long serialVersionUID = 1L;

    /** Longest number of digits accepted: what an int holds. */
    private static final int MAX_DIGITS = 9;

    /** Creates an empty-valued (0) field of 5 columns. */
    public WholeNumberField() {
        this(0, 5);
    }

    /**
     * Creates the field.
     * @param value the initial value
     * @param columns the width in columns
     */
    public WholeNumberField(int value, int columns) {
        super(value, MAX_DIGITS, columns);
    }
}
