package beldetia.clustering;

import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Common part of the clustering command-line tools: input, output, data properties and the
 * database connection.
 */
public abstract class Common {
    protected static final String lineSep = System.getProperty("line.separator");

    /** The settings file the tools read and, with -s, write. */
    protected static final String configFile =
            new File(DotfileUtil.getDotDir(), ".jchem").getPath();

    /** Text input; null for database input. */
    protected InputStream input = null;
    /** Database input; null for text input. */
    protected SpaceDBLoader db_input = null;
    protected ResultProcessor output = null;

    protected long startTime = System.currentTimeMillis();
    protected long startMemory = 0;
    protected boolean statsNeeded = false;
    /** Number the compounds instead of reading their ids. */
    protected boolean generateID = false;
    /** Fingerprint length in bits. */
    protected int fpSize = 0;
    /** Number of float coordinates. */
    protected int dimensions = 0;
    /**
     * Weights of the distance: after checkWeights the fingerprint weight followed by one weight
     * per coordinate.
     */
    protected float[] weights = null;

    /**
     * Brings the weights to the form the loaders read: the fingerprint weight (1) at index 0,
     * then one weight per coordinate. One weight per coordinate, or none (all 1), may be given.
     *
     * @throws ClusteringException if the number of weights fits neither form
     */
    protected void checkWeights() throws ClusteringException {
        if (weights == null) {
            weights = new float[dimensions];
            java.util.Arrays.fill(weights, 1F);
        }
        if (weights.length == dimensions) {
            float[] w = new float[dimensions + 1];
            w[0] = 1F;
            System.arraycopy(weights, 0, w, 1, dimensions);
            weights = w;
        } else if (weights.length != dimensions + 1) {
            throw new ClusteringException("Number of weights (" + weights.length
                    + ") does not match the number of dimensions (" + dimensions + ")");
        }
    }

    /**
     * Opens the database connection given by -d (JDBC driver), -u (URL), -l (login) and
     * -p (password), or by the connection settings.
     */
    protected static ConnectionHandler openConn(CLQ clq)
            throws ArgumentException, SQLException, ClassNotFoundException {
        CLQ.Parameter driver = clq.lookup("-d", "--driver", "connection.jdbcDriver", 2, true, true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2, false, true);
        CLQ.Parameter password = clq.lookup("-p", "--password", "connection.password", 2, false, true);
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(driver.getString());
        ch.setUrl(url.getString());
        if (login != null)
            ch.setLoginName(login.getString());
        if (password != null)
            ch.setPassword(password.getString());
        ch.connect();
        return ch;
    }

    public void setOutput(PrintStream ps) {
        output = new ResultPrintStream(ps);
    }

    public void setOutput(String fileName) throws FileNotFoundException {
        output = new ResultPrintStream(new PrintStream(new FileOutputStream(fileName)));
    }

    public void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    public void setFpSize(int fpSize) {
        this.fpSize = fpSize;
    }

    public void setWeights(float[] weights) {
        this.weights = weights;
    }

    public void setIdGeneration(boolean generateID) {
        this.generateID = generateID;
    }

    /** Returns the milliseconds since the run started. */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
