package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Reads and stores the fingerprint settings of structure tables in the property table, under
 * <code>table.&lt;name&gt;.fingerprint.*</code> (<code>idxtable.&lt;name&gt;.fingerprint.*</code>
 * for the index tables of the cartridge), and converts fingerprint sizes and data.
 */
public class FingerprintHandler {

    private static final String NUMBER_OF_BITS = "numberOfBits";
    private static final String NUMBER_OF_ONES = "numberOfOnes";
    private static final String NUMBER_OF_EDGES = "numberOfEdges";
    private static final String NUMBER_OF_STRUC_FP_COLS = "numberOfStrucFPCols";
    private static final String STRUCTURAL_KEYS = "structuralKeys";

    private FingerprintHandler() {
    }

    private static String key(String tableName, boolean indexTable, String name) {
        return (indexTable ? "idxtable." : "table.") + tableName + ".fingerprint." + name;
    }

    private static int getInt(ConnectionHandler conh, String tableName, boolean indexTable,
                              String name) throws SQLException {
        return new DatabaseProperties(conh).getIntProperty(key(tableName, indexTable, name));
    }

    /**
     * Gives the fingerprint length of a table in bits.
     * @return the length, or Integer.MIN_VALUE if the table has no fingerprint settings
     */
    public static int getNumberOfBits(ConnectionHandler conh, String tableName,
                                      boolean indexTable) throws SQLException {
        return getInt(conh, tableName, indexTable, NUMBER_OF_BITS);
    }

    /**
     * Gives the number of bits set for each pattern.
     * @return the number, or Integer.MIN_VALUE if not set
     */
    public static int getNumberOfOnes(ConnectionHandler conh, String tableName,
                                      boolean indexTable) throws SQLException {
        return getInt(conh, tableName, indexTable, NUMBER_OF_ONES);
    }

    /**
     * Gives the pattern length (number of bonds).
     * @return the length, or Integer.MIN_VALUE if not set
     */
    public static int getNumberOfEdges(ConnectionHandler conh, String tableName,
                                       boolean indexTable) throws SQLException {
        return getInt(conh, tableName, indexTable, NUMBER_OF_EDGES);
    }

    /**
     * Gives the number of int columns that the chemical fingerprint takes.
     * @return the number, or Integer.MIN_VALUE if the table has no fingerprint settings
     */
    public static int getNumberOfInts(ConnectionHandler conh, String tableName,
                                      boolean indexTable) throws SQLException {
        int bits = getNumberOfBits(conh, tableName, indexTable);
        return bits == Integer.MIN_VALUE ? bits : translateBitCountToIntCount(bits);
    }

    /**
     * Gives the number of int columns that hold structural keys after the chemical fingerprint.
     * A table stored without this setting has none, so 0 is returned for it.
     */
    public static int getNumberOfStructuralFPColumns(ConnectionHandler conh, String tableName,
                                                     boolean indexTable) throws SQLException {
        int n = getInt(conh, tableName, indexTable, NUMBER_OF_STRUC_FP_COLS);
        return n == Integer.MIN_VALUE ? 0 : n;
    }

    /**
     * Gives the structural key definitions of a table.
     * @return the definitions, or null if the table has none
     */
    public static String getStructuralKeys(ConnectionHandler conh, String tableName,
                                           boolean indexTable) throws SQLException {
        return new DatabaseProperties(conh).getProperty(key(tableName, indexTable, STRUCTURAL_KEYS));
    }

    /**
     * Stores the fingerprint settings of a structure table.
     * @param structuralKeys the structural key definitions, null for none
     */
    public static void save(ConnectionHandler conh, String tableName, int numberOfBits,
                            int numberOfOnes, int numberOfEdges, int numberOfStrucFPCols,
                            String structuralKeys) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh);
        prop.setProperty(key(tableName, false, NUMBER_OF_BITS), String.valueOf(numberOfBits));
        prop.setProperty(key(tableName, false, NUMBER_OF_ONES), String.valueOf(numberOfOnes));
        prop.setProperty(key(tableName, false, NUMBER_OF_EDGES), String.valueOf(numberOfEdges));
        prop.setProperty(key(tableName, false, NUMBER_OF_STRUC_FP_COLS),
                String.valueOf(numberOfStrucFPCols));
        prop.setProperty(key(tableName, false, STRUCTURAL_KEYS), structuralKeys);
    }

    /** Gives the number of 32-bit ints that hold the given number of bits (rounded up). */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + 31) / 32;
    }

    /** Gives the number of bits in the given number of 32-bit ints. */
    public static int translateIntCountToBitCount(int intCount) {
        return intCount * 32;
    }

    /**
     * Writes ints into bytes, most significant byte first.
     * @param ints the values
     * @return four bytes for each int
     */
    public static byte[] getFingerprintInBytes(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        for (int i = 0; i < ints.length; i++) {
            bytes[4 * i] = (byte)(ints[i] >>> 24);
            bytes[4 * i + 1] = (byte)(ints[i] >>> 16);
            bytes[4 * i + 2] = (byte)(ints[i] >>> 8);
            bytes[4 * i + 3] = (byte)ints[i];
        }
        return bytes;
    }
}
