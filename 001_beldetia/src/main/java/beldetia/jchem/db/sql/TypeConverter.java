package beldetia.jchem.db.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates the generic JDBC type codes ({@link java.sql.Types}) into the type names of the
 * database at hand, as its driver lists them, and converts text values into the Java objects
 * that the JDBC driver expects for a column type.
 */
public class TypeConverter {

    /**
     * Names preferred for a type code, in order, where the database lists several types for the
     * same code. The standard name of the code is always tried first.
     */
    private static final Map PREFERRED_NAMES = new HashMap();

    /** Codes tried in turn when the database lists no type for a code. */
    private static final Map FALLBACK_CODES = new HashMap();

    static {
        PREFERRED_NAMES.put(Integer.valueOf(Types.INTEGER),
                new String[] {"INTEGER", "INT", "INT4", "NUMBER"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.DOUBLE),
                new String[] {"DOUBLE PRECISION", "DOUBLE", "FLOAT8", "FLOAT", "NUMBER"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.VARCHAR),
                new String[] {"VARCHAR", "VARCHAR2"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.CHAR),
                new String[] {"CHAR", "BPCHAR"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.TIMESTAMP),
                new String[] {"TIMESTAMP", "DATETIME", "DATE"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.LONGVARBINARY),
                new String[] {"LONG VARBINARY", "BYTEA", "LONG RAW", "IMAGE", "LONGBLOB"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.VARBINARY),
                new String[] {"VARBINARY", "BYTEA", "LONGBLOB", "IMAGE"});
        PREFERRED_NAMES.put(Integer.valueOf(Types.BINARY),
                new String[] {"BYTEA", "BINARY"});

        FALLBACK_CODES.put(Integer.valueOf(Types.LONGVARBINARY),
                new int[] {Types.VARBINARY, Types.BINARY, Types.BLOB});
        FALLBACK_CODES.put(Integer.valueOf(Types.VARBINARY),
                new int[] {Types.LONGVARBINARY, Types.BINARY, Types.BLOB});
        FALLBACK_CODES.put(Integer.valueOf(Types.BLOB),
                new int[] {Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY});
        FALLBACK_CODES.put(Integer.valueOf(Types.DOUBLE),
                new int[] {Types.FLOAT, Types.REAL, Types.NUMERIC});
        FALLBACK_CODES.put(Integer.valueOf(Types.INTEGER),
                new int[] {Types.NUMERIC, Types.DECIMAL});
        FALLBACK_CODES.put(Integer.valueOf(Types.TIMESTAMP),
                new int[] {Types.DATE});
        FALLBACK_CODES.put(Integer.valueOf(Types.CHAR),
                new int[] {Types.VARCHAR});
    }

    /** Type names listed by the database, grouped by type code (Integer to List of String). */
    private final Map localTypes = new HashMap();

    /**
     * Reads the type list of the database.
     * @param con an open connection
     * @throws SQLException if the type list cannot be read
     */
    public TypeConverter(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        ResultSet rs = dbmd.getTypeInfo();
        try {
            while (rs.next()) {
                String name = rs.getString("TYPE_NAME");
                Integer code = Integer.valueOf(rs.getInt("DATA_TYPE"));
                List names = (List)localTypes.get(code);
                if (names == null) {
                    names = new ArrayList();
                    localTypes.put(code, names);
                }
                names.add(name);
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Gives the name of the local type that stores values of a JDBC type.
     * @param code a {@link java.sql.Types} code
     * @return the type name to use in SQL statements
     * @throws SQLException if the database has no type for the code nor for its fallbacks
     */
    public String getLocalTypeByCode(int code) throws SQLException {
        String name = findLocalType(code);
        if (name == null) {
            int[] fallbacks = (int[])FALLBACK_CODES.get(Integer.valueOf(code));
            for (int i = 0; fallbacks != null && name == null && i < fallbacks.length; i++) {
                name = findLocalType(fallbacks[i]);
            }
        }
        if (name == null) {
            throw new SQLException("The database has no type for JDBC type " + typeName(code));
        }
        return name;
    }

    /** The listed name for a code: the standard name, else a preferred one, else the first. */
    private String findLocalType(int code) {
        List names = (List)localTypes.get(Integer.valueOf(code));
        if (names == null || names.isEmpty()) {
            return null;
        }
        String standard = typeName(code);
        for (int i = 0; i < names.size(); i++) {
            if (standard.equalsIgnoreCase((String)names.get(i))) {
                return (String)names.get(i);
            }
        }
        String[] preferred = (String[])PREFERRED_NAMES.get(Integer.valueOf(code));
        for (int p = 0; preferred != null && p < preferred.length; p++) {
            for (int i = 0; i < names.size(); i++) {
                if (preferred[p].equalsIgnoreCase((String)names.get(i))) {
                    return (String)names.get(i);
                }
            }
        }
        return (String)names.get(0);
    }

    private static String typeName(int code) {
        try {
            return JDBCType.valueOf(code).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(code);
        }
    }

    /**
     * Converts a text value into the object that a column of the given JDBC type takes.
     * Null and empty text give null.
     * @param value the text
     * @param sqlType a {@link java.sql.Types} code
     * @return an Integer, Long, Double, Float, BigDecimal, Boolean, Date, Time, Timestamp,
     *         byte array or the text itself
     * @throws SQLException if the text is not a value of the type
     */
    public static Object convert(String value, int sqlType) throws SQLException {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.length() == 0 && sqlType != Types.CHAR && sqlType != Types.VARCHAR
                && sqlType != Types.LONGVARCHAR && sqlType != Types.CLOB) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return Integer.valueOf(v);
                case Types.BIGINT:
                    return Long.valueOf(v);
                case Types.REAL:
                    return Float.valueOf(v);
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf(v);
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new BigDecimal(v);
                case Types.BIT:
                case Types.BOOLEAN:
                    return Boolean.valueOf(v.equalsIgnoreCase("true") || v.equals("1")
                            || v.equalsIgnoreCase("t") || v.equalsIgnoreCase("yes"));
                case Types.DATE:
                    return Date.valueOf(v);
                case Types.TIME:
                    return Time.valueOf(v);
                case Types.TIMESTAMP:
                    if (v.length() == 10) {
                        return new Timestamp(Date.valueOf(v).getTime());
                    }
                    return Timestamp.valueOf(v);
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    return value.getBytes("ISO-8859-1");
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException("Cannot convert \"" + value + "\" to " + typeName(sqlType));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new SQLException(e.getMessage());
        }
    }
}
