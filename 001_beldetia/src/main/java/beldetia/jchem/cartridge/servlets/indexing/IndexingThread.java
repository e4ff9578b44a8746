/*
 * Worker thread that drives an IndexHandler over a ResultSet. It advances the result set and loads
 * the current row while synchronized on the ResultSet, so threads holding the same instance never
 * interleave next() and the column reads. Preparing and executing the update happen outside that
 * lock. After the loop, the handler is closed, committing only when run0 returned normally.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.sql.ResultSet;

public class IndexingThread extends Thread {

    protected String idxTblQName;
    protected IndexingInfo ii;
    protected ResultSet rs;
    
    protected IndexHandler iHandler;
    
    /**
     * Checked before each row, so setGoOn(false) stops the loop after the row in progress.
     */
    protected boolean goOn = true;
    protected Throwable exception;
    
    public IndexingThread(IndexingInfo ii, String idxTblQName, IndexHandler iHandler, ResultSet rs) throws Exception {
        this.ii = ii;
        this.idxTblQName = idxTblQName;
        
        this.rs = rs;
        this.iHandler = iHandler;
    }
    
    /**
     * Any throwable from run0 is printed and stored as a new Exception carrying only its message,
     * and the handler then rolls back. A failure in close is stored only when no earlier exception
     * exists.
     */
    public void run() {
        boolean commit = false;
        try {
            run0();
            commit = true;
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            this.exception = new Exception(tbl.getMessage());
        } finally {
            try {
                iHandler.close(commit);
            } catch (Throwable tbl) {
                tbl.printStackTrace();
                if (this.exception == null) this.exception = tbl;
            }
        }
    }


    /**
     * A failure in execute does not end the loop. It is stored in exception, and each later
     * failure overwrites the earlier one. Because run0 still returns normally, run then commits.
     */
    public void run0() throws Exception {
        while (isGoOn()) {
            synchronized(rs) {
                if (rs.next()) {
                    iHandler.nextStructure(rs);
                } else {
                    break;
                }
            }
            try {
                iHandler.prepareUpdate();
            } catch (MolFormatException molFormException) {
                if (!iHandler.handleMolFormatException(molFormException)) continue;
            }
            
            try {
                iHandler.execute();
            } catch (Exception e) {
                e.printStackTrace();
                exception = new Exception("An error occurred while processing the structure (ROWID="+
                             iHandler.getCurrentRowid()+") '"+
                             new String(iHandler.getCurrentStructure())+"': "+e.getMessage());
            }
        }
    }

    public Throwable getException() {
        return exception;
    }

    public synchronized boolean isGoOn() {
        return goOn;
    }

    public synchronized void setGoOn(boolean goOn) {
        this.goOn = goOn;
    }
    
    /**
     * Prints "Checkpoint 1: 2" and then "Checkpoint 2: 1a". The rethrown e is the exception "1a"
     * from the first catch; the later "2" only reaches the println.
     */
    public static void main(String[] args) {
        try {
          try {
            try {
              throw new Exception("1");
            } catch (Throwable t1) {
              throw new Exception("1a");
            }
          } catch (Throwable e) {
            try {
                throw new Exception("2");
            } catch (Throwable tbl) {
                System.err.println("Checkpoint 1: "+tbl.getMessage());
                throw e;
            }
          }
      } catch (Throwable tbl) {
          System.err.println("Checkpoint 2: "+tbl.getMessage());
      }
    }

}
