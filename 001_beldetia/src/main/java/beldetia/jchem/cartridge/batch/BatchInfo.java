/*
 * Bundles what a batch run needs: the statement that selects entries, the factory that turns each
 * selected row into an entry string, the processor that consumes the returned bytes, and two
 * buffer sizes. The object only holds these values, and callers read them back through the
 * getters.
 */
package beldetia.jchem.cartridge.batch;

import java.sql.PreparedStatement;

public class BatchInfo {
    PreparedStatement ps;
    BatchEntryFactory entryFactory;
    BatchResultProcessor resultProcessor;
    int incomingBufferSize;
    int outgoingBufferSize;

    /**
     * The parameter order is outgoing size before incoming size, the reverse of the field order,
     * so positional calls must follow this signature.
     */
    public BatchInfo(PreparedStatement ps, BatchEntryFactory entryFactory, BatchResultProcessor resultProcessor,
                     int outgoingBufferSize, int incomingBufferSize) {
        this.ps = ps;
        this.entryFactory = entryFactory;
        this.resultProcessor = resultProcessor;
        this.incomingBufferSize = incomingBufferSize;
        this.outgoingBufferSize = outgoingBufferSize;
    }

    public PreparedStatement getEntrySelectStatement() {
        return ps;
    }

    public BatchEntryFactory getEntryFactory() {
        return entryFactory;
    }

    public String toString() {
        return new StringBuffer()
                .append("BatchInfo[ps=").append(ps)
                .append(", entryFactory=").append(entryFactory)
                .append(", resultProcessor=").append(resultProcessor)
                .append(", outgoingBufferSize=").append(outgoingBufferSize)
                .append(", incomingBufferSize=").append(incomingBufferSize)
                .append("]").toString();
    }

    public int getOutgoingBufferSize() {
        return outgoingBufferSize;
    }

    public BatchResultProcessor getResultProcessor() {
        return resultProcessor;
    }
}
