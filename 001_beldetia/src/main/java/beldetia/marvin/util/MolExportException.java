package beldetia.marvin.util;

import java.io.IOException;

/**
 * A molecule cannot be written in the requested format.
 */
public class MolExportException extends IOException {

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
