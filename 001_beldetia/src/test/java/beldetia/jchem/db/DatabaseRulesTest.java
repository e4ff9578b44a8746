/*
 * Checks database rules both with and without a live server. Engine detection uses proxy
 * connections and text conversion calls static methods, so neither needs a database. The type-name
 * check needs PostgreSQL and is skipped when the environment gives no URL. The registration-code
 * checks pass products of primes and expect a limit of 1 for each invalid code shown.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.db.sql.TypeConverter;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Rules the structure-database commands rest on: the engine is told from the product name the
 * driver reports, column types are the engine's own names (PostgreSQL has no VARBINARY, so the
 * structure column falls back to its binary type), text values are converted to the column
 * type, and the registration code limits the searches of a database.
 */
class DatabaseRulesTest {

    private static final String URL = System.getenv("BELDETIA_TEST_JDBC_URL");

    /** A connection that only reports a database product name. */
    private static Connection reporting(final String productName) {
        // Dynamic proxies implement the whole interface, but every method except the one named
        // throws UnsupportedOperationException. The test therefore fails loudly if detection asks
        // for anything beyond getMetaData and the product name.
        final DatabaseMetaData md = (DatabaseMetaData)Proxy.newProxyInstance(
                DatabaseRulesTest.class.getClassLoader(), new Class[] {DatabaseMetaData.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getDatabaseProductName")) {
                        return productName;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        return (Connection)Proxy.newProxyInstance(
                DatabaseRulesTest.class.getClassLoader(), new Class[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getMetaData")) {
                        return md;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void engineIsToldFromProductName() throws SQLException {
        assertEquals(DatabaseOptions.POSTGRESQL, DatabaseOptions.getDBMSType(reporting("PostgreSQL")));
        assertEquals(DatabaseOptions.ORACLE, DatabaseOptions.getDBMSType(reporting("Oracle")));
        assertEquals(DatabaseOptions.HSQLDB, DatabaseOptions.getDBMSType(reporting("HXSQL Database Engine")));
        assertEquals(DatabaseOptions.DERBY, DatabaseOptions.getDBMSType(reporting("Apache Derby")));
        // A product name that matches no engine must raise SQLException rather than fall back to
        // some engine.
        assertThrows(SQLException.class, () -> DatabaseOptions.getDBMSType(reporting("SQLite")));
    }

    @Test
    void postgresIsDetectedAndItsTypesUsed() throws Exception {
        Assumptions.assumeTrue(URL != null, "BELDETIA_TEST_JDBC_URL is not set");
        Class.forName("org.postgresql.Driver");
        try (Connection con = DriverManager.getConnection(URL, "postgres", "postgres")) {
            assertEquals(DatabaseOptions.POSTGRESQL, DatabaseOptions.getDBMSType(con));
            // TypeConverter is built on the live connection, and the expected names are
            // PostgreSQL's own, such as int4 and float8, not the standard SQL names.
            TypeConverter tc = new TypeConverter(con);
            assertEquals("bytea", tc.getLocalTypeByCode(Types.VARBINARY));
            assertEquals("bytea", tc.getLocalTypeByCode(Types.LONGVARBINARY));
            assertEquals("int4", tc.getLocalTypeByCode(Types.INTEGER));
            assertEquals("float8", tc.getLocalTypeByCode(Types.DOUBLE));
            assertEquals("varchar", tc.getLocalTypeByCode(Types.VARCHAR));
            assertEquals("timestamp", tc.getLocalTypeByCode(Types.TIMESTAMP));
        }
    }

    @Test
    void textIsConvertedToTheColumnType() throws SQLException {
        // Whitespace around a number is accepted.
        assertEquals(Integer.valueOf(42), TypeConverter.convert(" 42 ", Types.INTEGER));
        // BigDecimal.equals also compares scale, so the result must keep two decimals; 1.5 would
        // not be equal.
        assertEquals(new BigDecimal("1.50"), TypeConverter.convert("1.50", Types.NUMERIC));
        // A date on its own becomes a timestamp at midnight.
        assertEquals(Timestamp.valueOf("2006-01-02 00:00:00"),
                TypeConverter.convert("2006-01-02", Types.TIMESTAMP));
        // Empty text becomes null for a numeric column but stays an empty string for VARCHAR.
        assertEquals(null, TypeConverter.convert("", Types.INTEGER));
        assertEquals("", TypeConverter.convert("", Types.VARCHAR));
        // A binary column takes the bytes of the characters, here 'a' and 'b'.
        assertArrayEquals(new byte[] {'a', 'b'}, (byte[])TypeConverter.convert("ab", Types.BINARY));
        // Text that does not parse as a number comes back as SQLException.
        assertThrows(SQLException.class, () -> TypeConverter.convert("forty", Types.INTEGER));
    }

    @Test
    void registrationCodeLimitsSearches() {
        // no code or an invalid one: demo mode, one search
        assertEquals(1, DatabaseOptions.getMaxSearchCountFromRegistrationCode(0));
        // 997 * 2 lacks the version factor 499.
        assertEquals(1, DatabaseOptions.getMaxSearchCountFromRegistrationCode(997L * 2));
        // 997 * 499 + 1 is a multiple of neither prime.
        assertEquals(1, DatabaseOptions.getMaxSearchCountFromRegistrationCode(997L * 499 + 1));
        // valid codes: base prime 997 and version prime 499, the category prime sets the limit
        assertEquals(2, DatabaseOptions.getMaxSearchCountFromRegistrationCode(997L * 499 * 2));
        assertEquals(150, DatabaseOptions.getMaxSearchCountFromRegistrationCode(997L * 499 * 67));
        assertEquals(Integer.MAX_VALUE,
                DatabaseOptions.getMaxSearchCountFromRegistrationCode(997L * 499 * 71));
    }
}
