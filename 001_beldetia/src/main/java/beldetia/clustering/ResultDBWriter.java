/*
 * Stores results in a database through a single prepared statement built from caller-supplied SQL.
 * Column values are bound in call order by `setInt`/`setFloat`, and `writeln` executes the
 * statement and resets binding to the first parameter. The SQL must contain as many placeholders
 * as values are bound per row.
 */
package beldetia.clustering;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ResultDBWriter implements ResultProcessor{

	/**
	 * One statement is reused for every row; it is closed only when the object is finalized.
	 */
	PreparedStatement pstmt;
	int index = 0;
	int col = 0;
	long start=System.currentTimeMillis();
	ResultDBWriter(Connection conn, String sql) throws SQLException{
		pstmt=conn.prepareStatement(sql);
	}
	public void printHeader(boolean printCentroid){

	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#process(int, int, int, boolean, int)
	 */
	public void process(int id, int clusterid, int clustersize,boolean centroid, int numofneighbours) throws SQLException {
		// Binds id, cluster id and the centroid flag (1 or 0) to parameters 1 to 3. The cluster
		// size and neighbour count are not stored.
		pstmt.setInt(1,id);
		pstmt.setInt(2,clusterid);
		pstmt.setInt(3,(centroid?1:0));
		pstmt.executeUpdate();
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#process(int, int, int, int)
	 */
	public void process(int id, int clusterid, int clustersize,int numofneighbours) throws SQLException {
		pstmt.setInt(1,id);
		pstmt.setInt(2,clusterid);
		pstmt.executeUpdate();
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#setInt(int)
	 */
	public void setInt(int value) throws SQLException {
		// Pre-increments `col`, so the first call after a `writeln` binds parameter 1.
		pstmt.setInt(++col,value);
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#setFloat(float)
	 */	
	public void setFloat(float value) throws SQLException {
		pstmt.setFloat(++col,value);
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#writeln()
	 */
	public void writeln() throws SQLException {
		// Executing the statement inserts one row; `col` is then reset so the next row starts at
		// parameter 1.
		pstmt.executeUpdate();
		col=0;
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#writeHeader(java.lang.String)
	 */
	public void writeHeader(String line) {

	}
	protected void finalize(){
		try{
			pstmt.close();
		}catch(SQLException exc){exc.printStackTrace();}
		
	}

}
