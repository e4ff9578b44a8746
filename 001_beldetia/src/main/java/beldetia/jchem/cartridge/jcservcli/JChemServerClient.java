package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.batch.BatchInfo;

/**
 * Communicates with the server of the JChem Cartridge.
 */
public interface JChemServerClient {

    /**
     * Processes the bytes array passed as <tt>data</tt> with
     * the operator class specified by <tt>operatorClass</tt>
     * executed at the server.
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
    ) throws Exception;
}
