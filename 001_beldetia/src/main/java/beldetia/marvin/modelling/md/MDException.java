package beldetia.marvin.modelling.md;

/**
 * Error raised by the molecular dynamics engine and its force fields.
 */
public class MDException extends Exception {

    public MDException(String message) {
        super(message);
    }
}
