package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Base for classes that record the Throwable caught by their last call in exception instead of
 * throwing it; null means that call succeeded.
 */
public abstract class ErrorHandler implements Serializable {
    /**
     * No error.
     */
    public static final int NO_ERROR = 0;

    /**
     * An error occured but it was not identified.
     */
    public static final int UNIDENTIFIED_ERROR = 1;

    /**
     * The exception caught is a MaxSearchFrequencyExceeded exception.
     *
     * @see      beldetia.jchem.db.MaxSearchFrequencyExceededException
     */
    public static final int MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR = 2;

    /**
     * The exception caught is a DatabaseSearch exception.
     *
     * @see      beldetia.jchem.db.DatabaseSearchException
     */
    public static final int DATABASE_SEARCH_ERROR = 3;

    /**
     * The exception caught is a MolFormat exception.
     *
     * @see      beldetia.formats.MolFormatException
     */
    public static final int MOL_FORMAT_ERROR = 4;

    /**
     * The exception caught is an IO exception.
     * Note: MolFormatException is not an IO exception, thus this error code
     * does not mean that the error occured in a molecule or reaction format.
     *
     * @see      java.io.IOException
     */
    public static final int IO_ERROR = 5;

    /**
     * The exception caught is a PropertyNotSet exception.
     *
     * @see      beldetia.jchem.db.PropertyNotSetException
     */
    public static final int PROPERTY_NOT_SET_ERROR = 6;

    /**
     * This error code might occur if the JDBC driver can not be loaded.
     *
     * @see      java.lang.ClassNotFoundException
     */
    public static final int CLASS_NOT_FOUND_ERROR = 7;

    /**
     * Instantiation error occurs when
     * the class given for the instantiation represents an abstract class, an
     * interface, an array class, a primitive type, or void; or if the class has no
     * nullary constructor; or if the instantiation fails for some other reason.
     *
     * @see      java.lang.InstantiationException
     */
    public static final int INSTANTIATION_ERROR = 8;

    /**
     * Illegal access error occurs if the
     * currently executing method does not have access to the definition of the
     * specified class, field, method or constructor.
     *
     * @see      java.lang.IllegalAccessException
     */
    public static final int ILLEGAL_ACCESS_ERROR = 9;

    /**
     * SQL error.
     *
     * @see      java.sql.SQLException
     */
    public static final int SQL_ERROR = 10;

    /**
     * Catched exception.
     */
    protected Throwable exception = null;

    /**
     * Gets the exception caught during the last method execution.
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Gets an integer constant of the last method execution.
     * The following constants are defined:
     * <ul>
     * <li> NO_ERROR: No error.
     * <li> UNIDENTIFIED_ERROR: An error occured, but it is not identified.
     * <li> MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR: The exception caught is a MaxSearchFrequencyExceeded exception.
     * <li> DATABASE_SEARCH_ERROR: The exception caught is a DatabaseSearch exception.
     * <li> MOL_FORMAT_ERROR: The exception caught is a MolFormat exception.
     * <li> IO_ERROR: The exception caught is an IO exception.
     * <li> PROPERTY_NOT_SET_ERROR: The exception caught is a PropertyNotSet exception.
     * </ul>
     * <b>WARNING!</b> If the constant differs from NO_ERROR, then the method has not carried out correctly.
     */
    public int getError() {
        // The first matching check wins, so the order decides the code for an exception that is an
        // instance of more than one listed type. Errors and unlisted exceptions give
        // UNIDENTIFIED_ERROR.
        Throwable e = getException();
        if (e == null) {
            return NO_ERROR;
        } else if (e instanceof beldetia.jchem.db.MaxSearchFrequencyExceededException) {
            return MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR;
        } else if (e instanceof beldetia.jchem.db.DatabaseSearchException) {
            return DATABASE_SEARCH_ERROR;
        } else if (e instanceof beldetia.formats.MolFormatException) {
            return MOL_FORMAT_ERROR;
        } else if (e instanceof java.io.IOException) {
            return IO_ERROR;
        } else if (e instanceof beldetia.jchem.db.PropertyNotSetException) {
            return PROPERTY_NOT_SET_ERROR;
        } else if (e instanceof java.lang.ClassNotFoundException) {
            return CLASS_NOT_FOUND_ERROR;
        } else if (e instanceof java.lang.InstantiationException) {
            return INSTANTIATION_ERROR;
        } else if (e instanceof java.lang.IllegalAccessException) {
            return ILLEGAL_ACCESS_ERROR;
        } else if (e instanceof java.sql.SQLException) {
            return SQL_ERROR;
        } else {
            return UNIDENTIFIED_ERROR;
        }
    }

    /**
     * Gets a human readable error message of the exception caught.
     * Uses the getMessage() method of the Throwable class.
     *
     * @see      java.lang.Throwable
     */
    public String getErrorMessage() {
        // Null both when nothing was caught and when the exception has no message.
        String s = null;
        Throwable e = getException();
        if (e != null) {
            s = e.getMessage();
        }
        return s;
    }

    /**
     * Returns the stack trace of the exception caught as a String.
     */
    public String getStackTrace() {
        String s = null;
        Throwable e = getException();
        if (e != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Closing the writer flushes its buffered text into os; reading os before that could
            // give an empty or partial trace.
            final PrintWriter pw = new PrintWriter(os);
            e.printStackTrace(pw);
            pw.write("");
            // Closing a ByteArrayOutputStream has no effect, but the catch is needed because its
            // close() declares IOException.
            try {
                pw.close();
                os.close();
            } catch (IOException ioe) {
            }
            // Decodes with the platform default charset, the same one the PrintWriter used to
            // encode.
            s = new String(os.toByteArray());
        }
        return s;
    }

    /**
     * Throws the caught exception. Throws the object returned by the getException() method.
     *
     * @throws Throwable
     */
    public void checkError() throws Throwable {
        // Rethrows the stored Throwable unchanged, including Errors; does nothing when none was
        // caught.
        Throwable e = getException();
        if (e != null) {
            throw e;
        }
    }

    /**
     * Throws the caught exception.
     * Throws the object returned by the getException() method if it is an exception.
     * If not, then altogether throws an Exception object which message would be the name of the caught
     * Throwable in addition to its message.
     *
     * @throws Exception
     */
    public void checkException() throws Exception {
        Throwable e = getException();
        if (e != null) {
            // Exceptions are rethrown as they are; Errors and other Throwables are printed to
            // stderr and replaced by a plain Exception, e.g. "Unknown error
            // (java.lang.OutOfMemoryError)" when the message is null. The original is not attached
            // as a cause.
            if (e instanceof Exception) {
                throw (Exception) e;
            } else {
                e.printStackTrace();
                throw new Exception((e.getMessage() == null ? "Unknown error" : e.getMessage()) +
                        " (" + e.getClass().getName() + ")");
            }
        }
    }

}
