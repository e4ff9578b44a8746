package beldetia.enumeration.supergraph;

/**
 * Thrown when the supergraph of a Markush structure cannot be built.
 */
public class SupergraphException extends Exception {

    /**
     * Creates an exception with a message.
     * @param message the reason
     */
    public SupergraphException(String message) {
        super(message);
    }
}
