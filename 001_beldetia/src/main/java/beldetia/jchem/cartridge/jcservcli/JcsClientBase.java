package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.tunnel.Tunnel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base class of the clients calling the JChem service endpoints.
 */
public abstract class JcsClientBase implements JChemServerClient, Debug {

    /**
     * The last service endpoint used.
     */
    private static ServiceEndPoint lastEndPoint;

    /**
     * Temporary storage for returned data.
     */
    private static final ByteArrayOutputStream rxBuffer =
            new ByteArrayOutputStream(100 * 1024); // 100 kB

    /**
     * The number of times the fallback method was called.
     */
    private static int fallbackCount;

   /**
     * Calls the cartridge server.
     *
     * @param operatorClass The name of the operator class that should
     *        be executed at the JChem cartridge server.
     * @param data Data passed to the operator class.
     * @param batchInfo Information detailing how a batch should be processed.
     *        This parameter is only used if batch processing is requested.
     * @return The value returned by the service.
     */
    protected abstract byte[] callService(
            String url,
            String operatorClass,
            byte[] data,
            BatchInfo batchInfo
    ) throws Exception;

    /**
     * Calls the cartridge server.
     *
     * @param operatorClass The name of the operator class that should
     *        be executed at the JChem cartridge server.
     * @param data Data passed to the operator class.
     * @param batchInfo Information detailing how a batch should be processed.
     *        This parameter is only used if batch processing is requested.
     * @return The value returned by the service.
     */
    public byte[] call(
            String operatorClass,
            byte[] data,
            BatchInfo batchInfo
    ) throws Exception {
        // The endpoint is static, so all clients share it. It is looked up only on the first call
        // or after a fail-over.
        if (lastEndPoint == null) {
            lastEndPoint = locateEndPoint();
        }

        try {
            return callService(
                    lastEndPoint.getUrl(), operatorClass, data, batchInfo);
        } catch (ServiceEndPointUnavailable e) {
            // Only ServiceEndPointUnavailable, raised when a connection is refused, leads to
            // fail-over. Every other Exception propagates unchanged.
            return failOver(operatorClass, data, batchInfo);
        } catch (Exception e) {
            throw e;
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            // Non-Exception throwables are rethrown as RuntimeException, keeping only their
            // message.
            throw new RuntimeException(tbl.getMessage());
        }
    }

    /**
     * Indicates that the last service endpoint used is possibly unavailable and tries to call
     * the service on another endpoint.
     *
     * @param operatorClass The name of the operator class that should
     *        be executed at the JChem cartridge server.
     * @param data Data passed to the operator class.
     * @param batchInfo Information detailing how a batch should be processed.
     *        This parameter is only used if batch processing is requested.
     * @return The value returned by the service.
     * @throws Exception When no endpoint are available.
     */
    protected byte[] failOver(
            String operatorClass,
            byte[] data,
            BatchInfo batchInfo
    ) throws Exception {

        // Marking the endpoint down makes getEndPoint skip it. The recursive call then ends once
        // locateEndPoint throws.
        lastEndPoint.setStatus(false);
        lastEndPoint = locateEndPoint();

        Tunnel.sendUserInfoIfAvailable();

        return call(operatorClass, data, batchInfo);
    }

    /**
     * Locates an available endpoint for the service.
     *
     * @return A service endpoint.
     * @throws Exception when no endpoint are available.
     */
    protected ServiceEndPoint locateEndPoint() throws Exception {

        ServiceEndPoint endPoint =
                ServiceEndPointLocator.getInstance().getEndPoint();
        if (endPoint == null) {
            // fallbackCount is reset only when this exception is thrown. So after one fallback has
            // been used, the next time no endpoint is available this fails without retrying.
            if (fallbackCount >= 1) {
                fallbackCount = 0;
                throw new Exception(
                        "All registered JChem service endpoints are unusable." +
                        " Check if Tomcat is running");
            }
            // retry once with the first registered endpoint
            endPoint = ServiceEndPointLocator.getInstance().fallback();
            fallbackCount++;
        }
        return endPoint;
    }

    /**
     * Creates and opens a URL connection.
     *
     * @param urlString The URL to connect to.
     * @return A java.net.URLConnection
     * @throws Exception if an I/O error occurs while creating the connection.
     */
    protected URLConnection createOpenUrlConnection (String urlString)
        throws Exception {
        // With doOutput set, an HTTP connection sends a POST. Caching is off, so every call
        // reaches the server.
        URLConnection uc = new URL(urlString).openConnection();
        uc.setDoOutput(true);
        uc.setDoInput(true);
        uc.setRequestProperty("Content-type", "application/octet-stream");
        uc.setAllowUserInteraction(false);
        uc.setUseCaches(false);

        return uc;
    }

    /**
     * Gets the outpustream of the passed connection.
     *
     * @param uc A java.net.URLConnection
     * @return The outputstream
     */
    protected static OutputStream getOutputStream(URLConnection uc) throws Exception {
        try {
            // A refused connection is mapped to ServiceEndPointUnavailable, which is what triggers
            // fail-over in call.
            return uc.getOutputStream();
        } catch(ConnectException ce) {
            throw new ServiceEndPointUnavailable(
                    "There is a problem with the connection with Tomcat."
                    + " Please, check if Tomcat is running");
        }
    }

    /**
     * Gets the inputstream of the passed connection.
     *
     * @param uc A java.net.URLConnection
     * @return The inputstream
     */
    protected static InputStream getInputStream(URLConnection uc) throws Exception {
        try {
            return uc.getInputStream();
        } catch(ConnectException ce) {
            throw new ServiceEndPointUnavailable(
                    "There is a problem with the connection with Tomcat."
                    + " Please, check if Tomcat is running");
        }
    }

    /**
     * Processes data received in batch mode.
     *
     * @param batchInfo Information detailing how a batch should be processed.
     * @throws Exception if an error occurs during the calculation.
     */
    protected static void processBatchReceiveBuffer(BatchInfo batchInfo)
        throws Exception {
        if (batchInfo != null) {
            // Without a result processor, the buffer is left untouched and responses accumulate.
            if (batchInfo.getResultProcessor() != null) {
                byte[] b = rxBuffer.toByteArray();
                // Error text is detected before the processor sees the chunk.
                checkForException(b);
                batchInfo.getResultProcessor().process(b);
                // The reset makes the next chunk's response start in an empty buffer.
                rxBuffer.reset();
            }
        }
    }

    /**
     * Checks if the JChem cartridge has returned the string "Exception"
     * and throws an exception if so.
     *
     * @param msg the returned message
     */
    private static void checkForException(String msg) throws Exception {
        // Any occurrence of the word, even inside ordinary result data, is reported as a servlet
        // error.
        if (msg.indexOf("Exception") != -1) {
            throw new Exception(
                    new StringBuffer().
                    append(
                    "The following exception has been thrown by the servlet:\n").
                    append(msg).toString());
        }
    }

    /**
     * Checks if the JChem cartridge has thrown an exception if it returns
     * the invalid string "Exception" and throws an exception if so.
     *
     * @param msg the returned message
     */
    public static void checkForException(byte[] msg) throws Exception {
        // The loop is a plain search for the 9-byte word. The bound x < size - 8 allows starts up
        // to size - 9, so a message shorter than 9 bytes never matches.
        byte[] text = new String("Exception").getBytes("US-ASCII");

        int size = msg.length;
        for (int x = 0; x < size - 8; x++) {
            for (int y = 0; y < 9; y++) {
                if (msg[x + y] != text[y]) {
                    break;
                }
                if (y == 8) {
                    // The message quotes at most 4000 bytes from the match. For example, a match
                    // at offset 100 in a 1000-byte reply quotes 900 bytes.
                    int excLength=Math.min(4000, msg.length-x);
                    String excString=new String(msg,x,excLength);

                    throw new Exception(
                            new StringBuffer().
                            append(
                            "The following exception has been thrown by the servlet:\n").
                            append(excString).toString());
                }
            }
        }
    }

    /**
     * Returns the byte store of the results.
     * @return The bytearrayoutputstream
     */
    protected ByteArrayOutputStream getRxBuffer(){
        // The buffer is static, so every client instance gets the same object.
        return rxBuffer;
    }
}
