package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when structure input cannot be parsed or a format name is not known.
 */
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param msg the error message, with the line number where one is known
     */
    public MolFormatException(String msg) {
        super(msg);
    }
}
