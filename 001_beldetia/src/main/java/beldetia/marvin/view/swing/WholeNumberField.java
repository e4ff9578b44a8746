package beldetia.marvin.view.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field that accepts only a non-negative whole number of at most a given number of digits.
 */
public class WholeNumberField extends JTextField {

    private static final long serialVersionUID = 1L;

    /**
     * The largest number of digits the field takes.
     */
    private final int maxDigits;

    /**
     * Creates the field.
     *
     * @param value     the initial value
     * @param maxDigits the largest number of digits accepted
     * @param columns   the width of the field in columns
     */
    public WholeNumberField(int value, int maxDigits, int columns) {
        super(columns);
        this.maxDigits = maxDigits;
        setValue(value);
    }

    /**
     * Returns the number in the field, or 0 when the field is empty.
     */
    public int getValue() {
        String s = getText();
        if (s == null || s.length() == 0)
            return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            // More digits than an int holds.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Shows the given number in the field.
     */
    public void setValue(int value) {
        setText(String.valueOf(Math.max(0, value)));
    }

    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    /**
     * Document that drops every inserted string that is not made of digits only, or that would
     * make the text longer than the digit limit.
     */
    private class WholeNumberDocument extends PlainDocument {

        private static final long serialVersionUID = 1L;

        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            if (str == null)
                return;
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i)))
                    return;
            }
            // maxDigits is still 0 while the superclass constructor runs.
            if (maxDigits > 0 && getLength() + str.length() > maxDigits)
                return;
            super.insertString(offs, str, a);
        }
    }
}
