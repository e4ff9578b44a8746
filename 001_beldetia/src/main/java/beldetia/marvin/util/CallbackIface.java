package beldetia.marvin.util;

/**
 * The general-purpose call interface of the program's modules and panels: a named method with
 * one argument and one result.
 */
public interface CallbackIface {

    /**
     * Performs the named function.
     *
     * @param method the name of the function
     * @param arg its argument (its type depends on the function), may be null
     * @return the result (its type depends on the function), may be null
     */
    Object callback(String method, Object arg);
}
