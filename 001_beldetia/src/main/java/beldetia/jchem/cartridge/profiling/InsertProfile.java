/*
 * Serializable record of one profiled insert. It holds an id, a session id, the table name, the
 * table and insert sizes, and ten long timestamps taken at successive stages of the call.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class InsertProfile implements Serializable {

    public int  id;
    public int  sessionId;
    public String   tableName;
    public int      tableSize;
    public int      insertSize;
    public long plsqlEntered;
    public long jspEntered;
    public long leaveJspForServlet;
    public long servletEntered;
    public long leavingServlet;
    public long backFromServlet;
    public long insertPsReady;
    public long startUpdateTracking;
    public long leaveJspForPlsql;
    public long backInPlsql;


    /**
     * Prints the class name followed by the ten timestamp fields only. The id, sessionId,
     * tableName, tableSize and insertSize fields are left out.
     */
    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append( this.getClass().getName() ).append( "[plsqlEntered=" ).append( plsqlEntered );
        buffer.append( ", jspEntered=" ).append( jspEntered );
        buffer.append( ", leaveJspForServlet=" ).append( leaveJspForServlet );
        buffer.append( ", servletEntered=" ).append( servletEntered );
        buffer.append( ", leavingServlet=" ).append( leavingServlet );
        buffer.append( ", backFromServlet=" ).append( backFromServlet );
        buffer.append( ", insertPsReady=" ).append( insertPsReady );
        buffer.append( ", startUpdateTracking=" ).append( startUpdateTracking );
        buffer.append( ", leaveJspForPlsql=" ).append( leaveJspForPlsql );
        buffer.append( ", backInPlsql=" ).append( backInPlsql );
        return buffer.toString();
    }
    
}
