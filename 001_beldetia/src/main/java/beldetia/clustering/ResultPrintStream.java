/*
 * Writes results as tab-separated text to a PrintStream. Cell values are appended with
 * `setInt`/`setFloat` and ended by `writeln`, which keeps the row's column counter in step. The
 * `process` overloads each print one complete cluster-membership line at once.
 */
package beldetia.clustering;

import java.io.PrintStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ResultPrintStream implements ResultProcessor{

	protected PrintStream ps = null;
	protected int index = 0;
	protected int col = 0;
	/**
	 * Formats floats with at least one integer digit and exactly four decimals; for example, 0.5
	 * prints as "0.5000".
	 */
	protected NumberFormat nf=new DecimalFormat("#0.0000");
	protected boolean isFormating=true;
	protected long start=System.currentTimeMillis();

	ResultPrintStream(PrintStream ps){
		this.ps = ps;
	}
	public void setFormating(boolean isFormating){
		this.isFormating=isFormating;
	}
	public void printHeader(boolean printCentroid){
		// The header columns match the lines `process` prints, with `centr` added only when the
		// centroid flag is written.
		ps.println("id\tclid"+(printCentroid?"\tcentr":""));
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#process(int, int, int, boolean, int)
	 */
	public void process(int id, int clusterid, int clustersize,boolean centroid, int numofneighbours) throws SQLException {
		// A centroid is marked by "@" in the third column; for other compounds that column is
		// empty but its tab is still printed.
		ps.println(id+"\t"+clusterid+"\t"+(centroid?"@":""));
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#process(int, int, int, int)
	 */
	public void process(int id, int clusterid, int clustersize,int numofneighbours) throws SQLException {
		ps.println(id+"\t"+clusterid);
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#setInt(int)
	 */
	public void setInt(int value) throws SQLException {
		// A tab is printed before every cell except the first one in a row, so rows have no
		// leading or trailing separator.
		if(col++>0) ps.print("\t");
		ps.print(value);
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#setFloat(float)
	 */	
	public void setFloat(float value) throws SQLException {
		if(col++>0) ps.print("\t");
		// With formatting turned off, the float is printed in Java's default form, so the number
		// of digits varies.
		if (isFormating) ps.print(nf.format(value)); else ps.print(value);
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#writeln()
	 */
	public void writeln() throws SQLException {
		// Resetting `col` makes the next cell the first in its row, so it gets no leading tab.
		ps.println();
		col=0;
	}
	/*(non-Javadoc)
	 * @see beldetia.clustering.ResultProcessor#writeHeader(java.lang.String)
	 */
	public void writeHeader(String line) {
		ps.println(line);
	}
}
