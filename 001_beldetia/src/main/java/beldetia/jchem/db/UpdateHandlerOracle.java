package beldetia.jchem.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * This class is used to operate with the given CLOB-s.
 *
 */
public class UpdateHandlerOracle {

    /**
     * Creates a temporary Oracle CLOB holding the given data.
     *
     * @param con
     *            JDBC connection
     * @param clobData
     *            The data which need to be inserted into the table in CLOB
     *            format.
     * @return The temporary CLOB
     */
    public static Clob getCLOB(Connection con, String clobData) throws SQLException {
        CLOB tempClob = null;
        // Exceptions are not rethrown here. The temporary CLOB is freed if it exists, and the
        // message goes to standard error.
        try {
            // Create temporary CLOB
            tempClob = CLOB.createTemporary(con, true, 1);
            // Open CLOB object.
            tempClob.open(1);
            // Get the output stream to write.
            Writer tempClobWriter = tempClob.getCharacterOutputStream();
            tempClobWriter.write(clobData);
            tempClobWriter.flush();
            // The writer is closed before the CLOB so that its buffered characters reach the LOB
            // first.
            tempClobWriter.close();
            tempClob.close();
        } catch (Exception exp) {
            // Free the temporary CLOB
            if (tempClob != null) {
                tempClob.freeTemporary();
            }
            System.err.println("Exception thrown in getCLOB method of given status : " + exp.getMessage());
        }
        return tempClob;
    }


    /**
     * Writes the given contents to the LOB fields of a record.
     *
     * @param con Database connection.
     * @param bigLOBs Array of fields that should be written.
     * @param tableName Name of the table that has the LOB fields.
     * @param id cd_id of the record.
     * @throws SQLException if JDBC error occured during operation.
     * @throws IOException if error occured while writing the contents to the LOBs.
     */
    public static void updateBigLOBs(Connection con, ArrayList bigLOBs, String tableName,
            int id) throws SQLException, IOException {
        //turn off autocommit, remembering the previous setting
        boolean prevAutoCommit = con.getAutoCommit();
        // Autocommit is off so that the row lock taken by FOR UPDATE lasts while the LOB locators
        // are written through.
        con.setAutoCommit(false);

        Statement stmt = con.createStatement();
        // Columns are selected in list order, so result column x+1 matches bigLOBs entry x. For
        // example, fields a and b of table T with id 7 give "select a,b from T where cd_id=7 for
        // update".
        String sql = "select ";
        int count = 0;
        for(int x=0;x<bigLOBs.size();x++){
            UpdateHandler.Field field = (UpdateHandler.Field)bigLOBs.get(x);
            if (count++ != 0)
                sql += ",";
            sql += field.name;
        }
        sql += " from " + tableName + " where cd_id=" + id + " for update";
        ResultSet rs = stmt.executeQuery(sql);
        boolean success = true;
        // Only the first matching row is written. With no row, nothing is written and an
        // SQLException is thrown after autocommit is restored.
        if (rs.next()) {
            for(int x=0;x<bigLOBs.size();x++){
                UpdateHandler.Field field = (UpdateHandler.Field)bigLOBs.get(x);
                OutputStream outstream = null;
                if (field.type == Types.CLOB) {
                    CLOB clob = ((OracleResultSet) rs).getCLOB(x+1);
                    Writer writer = clob.getCharacterOutputStream();
                    String text = null;
                    // Byte values are decoded as ASCII before being written as characters.
                    if (field.value instanceof byte[]) {
                        text = new String((byte[]) field.value, "ASCII");
                        writer.write(text,0,text.length());
                    } else if (field.value instanceof String) {
                        text = (String) field.value;
                        writer.write(text,0,text.length());
                    } else if (field.value instanceof Clob) {
                        Clob clobVal = (Clob)field.value;
                        Reader reader = clobVal.getCharacterStream();

                        int read = 0;
                        // Clob values are copied in 4096-character chunks until the reader reports
                        // end of stream.
                        char[] buffer = new char[4096];
                        while ((read = reader.read(buffer)) != -1)
                            writer.write(buffer, 0, read);
                    }

                    writer.flush();
                    writer.close();
                } else {
                    // Any type other than CLOB is written as a BLOB. The value must then be a
                    // String, encoded as ASCII, or a byte array.
                    BLOB blob = ((OracleResultSet) rs).getBLOB(x+1);
                    outstream = blob.getBinaryOutputStream();
                    byte[] bytes = null;
                    if (field.value instanceof String) {
                        bytes = ((String) field.value).getBytes("ASCII");
                    } else {
                        bytes = (byte[]) field.value;
                    }
                    outstream.write(bytes);
                    outstream.flush();
                    outstream.close();
                }
            }
        } else
            success = false;
        rs.close();
        stmt.close();

        // Switching autocommit back on commits the pending writes. If it was off before,
        // committing is left to the caller.
        if(prevAutoCommit)
            con.setAutoCommit(true);

        //if could not update big LOBs
        if (!success)
            throw new SQLException
                    ("ERROR: JChem could not set LOB values " +
                    "in table " + tableName + " cd_id=" + id);
    }

}
