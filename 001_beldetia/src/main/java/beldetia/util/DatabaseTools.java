package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reading of result set columns.
 */
public class DatabaseTools {

    private DatabaseTools() {
    }

    /**
     * Reads a column of the current row as bytes, whatever its type: binary and BLOB columns
     * as they are, text and CLOB columns as UTF-8.
     *
     * @return the bytes, or null for SQL NULL
     */
    public static byte[] readBytes(ResultSet rs, int column) throws SQLException {
        int type = rs.getMetaData().getColumnType(column);
        switch (type) {
        case Types.BLOB:
            return toBytes(rs.getBlob(column));
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return rs.getBytes(column);
        case Types.CLOB:
        case Types.NCLOB:
            return toBytes(rs.getClob(column));
        default:
            String s = rs.getString(column);
            return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the named column of the current row as bytes; see {@link #readBytes(ResultSet, int)}.
     */
    public static byte[] readBytes(ResultSet rs, String column) throws SQLException {
        return readBytes(rs, rs.findColumn(column));
    }

    private static byte[] toBytes(Blob b) throws SQLException {
        if (b == null) {
            return null;
        }
        try (InputStream in = b.getBinaryStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new SQLException("Cannot read BLOB: " + e.getMessage(), e);
        }
    }

    private static byte[] toBytes(Clob c) throws SQLException {
        if (c == null) {
            return null;
        }
        try (Reader in = c.getCharacterStream()) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read CLOB: " + e.getMessage(), e);
        }
    }
}
