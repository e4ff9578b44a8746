/*
 * Contract for sources that hand out rowids in batches and report how many remain.
 */
package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

public interface JCCartResultSet {
    public ResultSet getRowids( int nrows ) throws Exception;
    public int getNrRemainingRowids();
}
