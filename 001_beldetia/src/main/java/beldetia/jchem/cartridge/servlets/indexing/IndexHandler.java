/*
 * Per-row contract driven by IndexingThread: load a row, prepare it, handle a format error,
 * execute, and finally close with commit or rollback.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.formats.MolFormatException;

import java.sql.ResultSet;

public  interface IndexHandler {

    public void nextStructure(ResultSet rs) throws Exception;
    
    public byte[] getCurrentStructure();
    public String getCurrentRowid();
    
    public boolean prepareUpdate() throws Exception;

    /**
     * Returning false makes the caller skip execute for the current row.
     */
    public boolean handleMolFormatException(MolFormatException molFormatException) throws Exception;
    
    public void execute() throws Exception;
    
    public void close(boolean commit) throws Exception;

}
