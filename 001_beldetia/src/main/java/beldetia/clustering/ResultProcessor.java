package beldetia.clustering;

import java.sql.SQLException;

/**
 * Receives the results of the clustering tools: either whole result rows (process) or rows built
 * value by value (setInt, setFloat, writeln).
 */
public interface ResultProcessor {
    /** Writes the column header of the process rows. */
    void printHeader(boolean printCentroid);

    /** Writes a compound with its cluster, marking centroids. */
    void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException;

    /** Writes a compound with its cluster. */
    void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException;

    /** Appends an integer to the current row. */
    void setInt(int value) throws SQLException;

    /** Appends a float to the current row. */
    void setFloat(float value) throws SQLException;

    /** Ends the current row. */
    void writeln() throws SQLException;

    /** Writes a header line. */
    void writeHeader(String line);
}
