/*
 * Rewrites byte content held in a temporary BLOB table, where each row is an id plus a blob_loc
 * column. recode reads one row's bytes, shrinks them and writes them back into the same row, while
 * encode re-encodes a caller's BLOB and stores the result under a new id taken from a sequence.
 * Both pass table and sequence names through qualifiedSqlName before putting them into SQL text,
 * and both write by first setting the column to an empty BLOB and then selecting a locator to
 * stream into.
 */
package beldetia.jchem.cartridge;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.BLOB;

public class JcAspFunctions {
    public static void recode(String tmpTabName, long blobId) throws Exception {
        trace("JcAspFunctions.recode BEGIN");
        tmpTabName = qualifiedSqlName(tmpTabName);
        PreparedStatement pstm = JFunctions.jcSession.prepareStatement(new StringBuffer("SELECT blob_loc FROM ")
                .append(tmpTabName).append(" WHERE id = ?").toString());
        ResultSet rset = null;
        try {
            pstm.setLong(1, blobId);
            rset = pstm.executeQuery();
            rset.next();
            byte[] bytesIn = JFunctions.readBytes(rset, 1);
            // keep every second byte
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int dd;
            // Keeps the bytes at even indices only, so 6 input bytes at indices 0..5 become the 3
            // bytes from indices 0, 2 and 4; an odd count such as 5 also gives 3.
            for (dd = 0; dd < bytesIn.length; dd += 2) {
                baos.write((int)bytesIn[dd]);
            }
            bytesIn = baos.toByteArray();
            close(rset, pstm);
            rset = null;
            // Emptying the BLOB before writing means the shorter result replaces the old content
            // instead of overwriting only its first half and leaving the old tail behind.
            PreparedStatement pstmUpdate = JFunctions.jcSession.prepareStatement(new StringBuffer("UPDATE ")
                    .append(tmpTabName).append(" SET blob_loc = empty_blob() WHERE id = ?").toString());
            try {
                pstmUpdate.setLong(1, blobId);
                pstmUpdate.execute();
            } finally {
                JFunctions.closeStatement(pstmUpdate);
            }

            rset = pstm.executeQuery();
            rset.next();
            BLOB blob = (BLOB)rset.getBlob(1);
            // The locator is opened read-write before its output stream is taken, and the finally
            // blocks close the stream before the BLOB itself.
            blob.open(BLOB.MODE_READWRITE);
            try {
                OutputStream outstream = blob.getBinaryOutputStream();
                try {
                    blob.getBufferSize();
                    if (bytesIn == null) {
                        return;
                    }
                    outstream.write(bytesIn);
                } finally {
                    outstream.close();
                }
            } finally {
                blob.close();
            }
        } finally {
            close(rset, pstm);
        }
    }

    /**
     * Decodes the BLOB content as US-ASCII, re-encodes it with the given charset
     * and stores it as a new row of the temporary BLOB table.
     *
     * @return the id of the new row
     * @throws Exception
     */
    public static long encode(BLOB blob, String charsetName, String tmpTabName, String tmpSeqName)
            throws Exception {

        // LOB offsets start at 1, so this reads the whole BLOB; the int cast limits it to lengths
        // that fit in an int.
        byte[] bytes = blob.getBytes(1L, (int)blob.length());
        trace("length of \"raw\" bytes: " + bytes.length);
        // Every byte above 127 decodes to the replacement character, so the string has exactly one
        // char per input byte.
        String str0 = new String(bytes, "US-ASCII");
        trace("length of US-ASCII decoded string: " + str0.length());

        // With no charset name the JVM's default charset is used for the new bytes.
        if (charsetName == null) {
            bytes = str0.getBytes();
        } else {
            bytes = str0.getBytes(charsetName);
        }

        trace("length of " + charsetName + " encoded bytes: " + bytes.length);

        tmpSeqName = qualifiedSqlName(tmpSeqName);
        tmpTabName = qualifiedSqlName(tmpTabName);

        // The new row's id comes from the sequence; it stays -1 only if the query throws, and then
        // the method never returns it.
        long blobId = -1L;
        PreparedStatement pstm = JFunctions.jcSession.prepareStatement(new StringBuffer("SELECT ")
                .append(tmpSeqName).append(".nextval FROM dual").toString());
        ResultSet rset = null;
        try {
            rset = pstm.executeQuery();
            rset.next();
            blobId = rset.getLong(1);
        } finally {
            JFunctions.close(rset, pstm);
        }
        rset = null;
        pstm = null;

        // The insert supplies values by position, so the table must have the id column first and
        // the BLOB column second.
        pstm = JFunctions.jcSession.prepareStatement(new StringBuffer("INSERT INTO ")
                                                     .append(tmpTabName).append(
                                                     " VALUES(?, empty_blob())").toString());
        try {
            pstm.setLong(1, blobId);
            pstm.execute();
        } finally {
            JFunctions.closeStatement(pstm);
        }
        pstm = null;

        // The row is selected again to obtain a writable locator for the empty BLOB just inserted.
        PreparedStatement psSelectBlob =
                JFunctions.jcSession.prepareStatement(
                        new StringBuffer("SELECT blob_loc FROM ").append(tmpTabName).
                        append(" WHERE id = ?").toString());
        
        try {
            psSelectBlob.setLong(1, blobId);
            rset = psSelectBlob.executeQuery();
            rset.next();

            BLOB blob1 = (BLOB)rset.getBlob(1);
            blob1.open(BLOB.MODE_READWRITE);
            try {
                OutputStream outstream = blob1.getBinaryOutputStream();
                try {
                    blob1.getBufferSize();
                    if (bytes == null) {
                        return blobId;
                    }
                    outstream.write(bytes);
                } finally {
                    outstream.close();
                }
            } finally {
                blob1.close();
            }
            return blobId;
        } finally {
            close(rset, psSelectBlob);
        }
    }

    /**
     * DBMS_ASSERT raises a database error unless the name is a valid, possibly schema-qualified
     * SQL name, and returns the name it accepted, which the callers then put into SQL text.
     */
    private static String qualifiedSqlName(String name) throws Exception {
        PreparedStatement ps = JFunctions.jcSession.prepareStatement(
                "SELECT sys.dbms_assert.qualified_sql_name(?) FROM dual");
        ResultSet rs = null;
        try {
            ps.setString(1, name);
            rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            JFunctions.close(rs, ps);
        }
    }

    public static void close(ResultSet rset, PreparedStatement pstm) throws Exception {
        JFunctions.close(rset, pstm);
    }

    public static void trace(String traceStr) {
        JFunctions.trace(traceStr);
    }
}
