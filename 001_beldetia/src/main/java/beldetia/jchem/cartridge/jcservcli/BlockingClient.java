package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.batch.BatchInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Communicates with the server of JChem Cartridge in blocking mode.
 */
public class BlockingClient extends JcsClientBase {

    /**
     * Calls the JChem cartridge via HTTP POST. The request data is sent in ASCII format.
     * @param url The URL of the service endpoint.
     * @param operatorClass The name of the operator class that should be executed.
     * @param data The request data.
     */
    public String callService(String url, String operatorClass, String data) throws Exception {
        byte[] result = callService(url, operatorClass, data.getBytes("US-ASCII"), null);
        return new String(result);
    }

    /**
     * Calls the JChem cartridge via HTTP POST.
     * @param operatorClass The name of the operator class that should be executed.
     * @param data The request data.
     * @param batchInfo The processing options for the batch operation.
     */
    protected byte[] callService(
            String url,
            String operatorClass,
            byte[] data,
            BatchInfo batchInfo
    ) throws Exception {
        // The operator class becomes the last path segment of the request URL, joined to the
        // endpoint's base URL by a slash.
        String cmdUrl = new StringBuffer().append(url).append("/").append(operatorClass).toString();

        URLConnection uc = createOpenUrlConnection(cmdUrl);
        ByteArrayOutputStream out = null;

        // The receive buffer is static and shared by every client instance. It is reset here so
        // bytes left from an earlier call are not returned with this one.
        ByteArrayOutputStream rxBuffer = getRxBuffer();
        rxBuffer.reset();

        // The cast lets out.size() below measure how many bytes are buffered for the current
        // request.
        out = (ByteArrayOutputStream)getOutputStream(uc);

        InputStream in = null;
        byte[] buffer = new byte[4096000];

        // every request starts with the JChem version header
        StringBuffer header = new StringBuffer();
        header.append(JFunctions.getJChemVersion()).append("{JCHEM_VERSION_END}");

        // A null payload is sent as an empty body, so the request still carries the version
        // header.
        if (data == null) data = new byte[0];

        if (JFunctions.profiling && operatorClass.startsWith("cached")) {
            StringBuffer sb = new StringBuffer();
            JFunctions.profileList.add(sb);
            JFunctions.newProfilePoint();
        }

        // If writing the header or payload fails, the stream is closed and the original exception
        // is rethrown unchanged.
        try {
            out.write(header.toString().getBytes("US-ASCII"));
            out.write(data);
            out.flush();
        } catch(Exception ex) {
            ex.printStackTrace();
            try {
                out.close();
            } catch (Exception igored) {}
            throw ex;
        }

        // In batch mode, rows are appended after the header and payload. Whenever the buffered
        // bytes pass the outgoing buffer size, that request is sent and its response read and
        // processed. A new connection is then opened and restarted with the same header and
        // payload, so every chunk carries the full prefix.
        if (batchInfo != null) {
            int count = 0;
            ResultSet rset = null;
            int id = 0;
            rset = batchInfo.getEntrySelectStatement().executeQuery();
            try {
                // The column check runs before any row is fetched.
                checkIfValid(operatorClass, data, rset);
                rset.setFetchSize(1000);
                while (rset.next()) {
                    count++;
                    String entry = null;
                    try {
                        entry = batchInfo.getEntryFactory().create(rset);
                    }catch(NullPointerException npe) {
                        JFunctions.trace("NullPointerException: count=" + count);
                        throw npe;
                    }
                    out.write(entry.getBytes("US-ASCII"));
                    // The size is checked only after a whole entry is written, so a request can
                    // exceed the limit by up to one entry.
                    if (out.size() > batchInfo.getOutgoingBufferSize()) {
                        out.flush();
                        out.close();
                        in = getInputStream(uc);
                        int l;
                        while ((l = in.read(buffer)) != -1) {
                            Thread.sleep(1);
                            rxBuffer.write(buffer, 0, l);
                        }
                        in.close();
                        // With a result processor, each chunk's response is consumed and the
                        // buffer reset. Without one, responses keep piling up in the shared
                        // buffer.
                        processBatchReceiveBuffer(batchInfo);
                        uc = createOpenUrlConnection(cmdUrl);
                        out = (ByteArrayOutputStream)getOutputStream(uc);
                        out.write(header.toString().getBytes("US-ASCII"));
                        out.write(data);
                    }

                }
            } finally {
                try {
                    rset.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    out.flush();
                    out.close();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        } else {
            // Closing the stream completes the request body before the response is read.
            out.close();
        }

        try {
            in = getInputStream(uc);

            int l;
            while ((l = in.read(buffer)) != -1) {
                Thread.sleep(1);
                rxBuffer.write(buffer, 0, l);
            }
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {}
        }

        if (JFunctions.profiling && operatorClass.startsWith("cached")) {
            JFunctions.newProfilePoint();
        }
        // The last chunk is processed here. With a result processor this resets the buffer, so the
        // returned array is then empty.
        processBatchReceiveBuffer(batchInfo);
        byte[] result = rxBuffer.toByteArray();
        // A response that contains the word "Exception" anywhere is turned into a thrown
        // Exception.
        checkForException(result);

        return result;
    }

    /**
     * Validates the JChem cartridge command and throws an exception if it is invalid.
     * 
     * @param operatorClass The name of the operator class that should be executed.
     * @param data The request data.
     * @param rset The result set.
     * 
     * @throws Exception if the cartridge command is invalid.
     */
    private static void checkIfValid(
            String operatorClass,
            byte[] data,
            ResultSet rset
    ) throws Exception {
        // Only a "misc" call whose payload starts with "getMolPropsBatch" is checked. Its select
        // must return exactly the structure column.
        if (operatorClass.equals("misc")) {
            String strData = new String(data, "US-ASCII");
            if (strData.startsWith("getMolPropsBatch")) {
                ResultSetMetaData rsmd = rset.getMetaData();
                if (rsmd.getColumnCount() > 1) {
                    throw new RuntimeException("The select statement defined at the first parameter of the insert_mol procedure should contain only the structure column.");
                }
            }
        }
    }
}
