/*
 * Holds one database's settings: stored license codes, how many update logs to keep, whether
 * structure compression is off, and SQL dialect choices such as auto-increment syntax and
 * bitwise-AND support. getFromDatabase first sets dialect defaults from the connection's product
 * name through getDBMSType, then reads the stored values through DatabaseProperties; save writes
 * those same five values back under the same keys. Registration codes are checked by divisibility
 * against the prime tables below, and a valid code's category picks its maximum search count. The
 * static helpers map a DBMS type constant to dialect facts and need no instance.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DatabaseOptions {

    /**
     * A registration code must be an exact multiple of this prime, and a cluster code of the next
     * one; both must also be multiples of a version code.
     */
    private static final int BASE_PRIM_FOR_REGISTRATION_CODE = 997;
    private static final int BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE = 991;
    /**
     * Index into CODES_FOR_VERSIONS; validation loops from this index down to 0, so with 0 only
     * the first entry (499) is checked and later entries are never reached.
     */
    private static final int CURRENT_VERSION = 0;
    private static final int CODES_FOR_VERSIONS[] = {
        499,
        503,
        509,
        521,
        523,
        541,
        547,
        557,
        563,
        569,
        571
    };
    /**
     * Category divisors, parallel to SEARCH_COUNTS_FOR_CATEGORIES (21 entries each); index 0 is
     * never used as a divisor because the category search starts at 1, which also avoids dividing
     * by zero.
     */
    private static final int[] CODES_FOR_CATEGORIES = {
        0,
       2,
       3,
       5,
       7,
      11,
      13,
      17,
      19,
      23,
      29,
      31,
      37,
      41,
      43,
      47,
      53,
      59,
      61,
      67,
      71
    };

    /**
     * Maximum search count per category; category 0 (no code, invalid code or no divisor matched)
     * allows 1 search, and category 20 is effectively unlimited.
     */
    private static final int[] SEARCH_COUNTS_FOR_CATEGORIES = {
           1,
           2,
           3,
           4,
           6,
           8,
          10,
          13,
          16,
          20,
          25,
          30,
          35,
          40,
          50,
          60,
          80,
          100,
          125,
          150,
      Integer.MAX_VALUE
    };

    /**
     * Values loaded by getFromDatabase and written by save; the initializers are the defaults used
     * when nothing is stored.
     */
    public long registrationCode = 0;
    public long clusterRegistrationCode = 0;
    public String cartridgeRegistrationCode = "0";
    public boolean doNotCompressStructureField = false;
    public int updatesToKeep = 1000;

    public static final int MAX_COUNT_CLUSTERING_DEMO = 1000;


    public static final int UNKNOWN = 0;
    public static final int ORACLE = 1;
    public static final int MSSQLSERVER = 2;
    public static final int MYSQL = 3;
    public static final int ACCESS = 4;
    public static final int INTERBASE = 5;
    public static final int DB2 = 6;
    public static final int POSTGRESQL = 7;
    public static final int HSQLDB = 8;
    public static final int DERBY = 9;

    /**
     * Indexed by the DBMS type constants above, so order must match them; getDBMSType returns the
     * index of the first entry that is a prefix of the upper-cased product name.
     */
    public static final String[] DBMSNAMES = {
        "UNKNOWN",
        "ORACLE",
        "MICROSOFT SQL SERVER",
        "MYSQL",
        "ACCESS",
        "INTERBASE",
        "DB2",
        "POSTGRESQL",
        "HSQL",
        "APACHE DERBY"
    };


    public static final String DUMMY_TRIGGER = "built-in value";



    /**
     * Auto-increment dialect settings, filled per DBMS by setDefaultOptions; for trigger-based
     * systems the trigger scripts stay null there.
     */
    public boolean isAutoIncrementProperty = false;
    public boolean isAutoIncrementByTrigger = false;
    public String  autoIncrementPropertyName = null;
    public String  autoIncrementTriggerCreation = null;
    public String  autoIncrementTriggerCleanup = null;

    public boolean constraintNeededForPrimaryKey = false;



    
    /**
     * When existsBitwiseAND is true, either an infix operator exists or nameOfBitwiseANDFunction
     * gives the function to call instead.
     */
    public boolean existsBitwiseAND = false;
    public boolean existsBitwiseANDOperator = false;
    public String  nameOfBitwiseANDFunction = "BITAND";



    public String propertyTableName;

    /**
     * Template with {TABLE} and {COLUMN} placeholders; the cleanup below deletes the generator row
     * of the same name.
     */
    public static final String INTERBASE_TRIGGER_CREATION
        = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";

    public static final String INTERBASE_TRIGGER_CLEANUP
        = "DELETE FROM RDB$GENERATORS\n"
        +" WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";


    // these commands get the {TABLE} and {COLUMN} entries substituted
    // when run, so don't edit them directly.

    public static final String ORACLE_TRIGGER_CREATION
        = "CREATE SEQUENCE {TABLE}_SQ\n"
	+ "INCREMENT BY 1 START WITH {START_VALUE};;\n"
	+ "\n"
        + "CREATE TRIGGER {TABLE}_TR\n"
	+ "   BEFORE INSERT OR UPDATE ON {TABLE}\n"
	+ "   FOR EACH ROW\n"
	+ "   DECLARE\n"
	+ "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n"
	+ "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n"
	+ "       CANNOT_CHANGE_VALUE EXCEPTION;\n"
	+ "   BEGIN\n"
	+ "       IF INSERTING THEN\n"
	+ "           IF :NEW.{COLUMN} IS NULL THEN\n"
	+ "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
	+ "               :NEW.{COLUMN} := ICOUNTER;\n"
	+ "           ELSE\n"
	+ "               BEGIN\n"
	+ "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n"
	+ "               EXCEPTION\n"
	+ "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n"
	+ "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n"
	+ "               END;\n"
	+ "               IF :NEW.{COLUMN} > ICURRENT THEN\n"
	+ "                   LOOP\n"
	+ "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
	+ "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n"
	+ "                   END LOOP;\n"
	+ "               END IF;\n"
	+ "           END IF;\n"
	+ "       END IF;\n"
	+ "       IF UPDATING THEN\n"
	+ "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n"
	+ "               RAISE CANNOT_CHANGE_VALUE;\n"
	+ "           END IF;\n"
	+ "       END IF;\n"
	+ "   EXCEPTION\n"
	+ "       WHEN CANNOT_CHANGE_VALUE THEN\n"
	+ "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n"
	+ "   END;\n";

    /**
     * Undoes ORACLE_TRIGGER_CREATION, whose trigger fills a null column from the sequence,
     * advances the sequence past any larger value inserted explicitly, and raises error -20000
     * when an update changes the column; statements are joined by a doubled semicolon.
     */
    public static final String ORACLE_TRIGGER_CLEANUP
        = "DROP TRIGGER {TABLE}_TR;;\n"
        + "DROP SEQUENCE {TABLE}_SQ\n";

    /**
     * Same cleanup for objects named with the column as a suffix ({TABLE}_TR_{COLUMN},
     * {TABLE}_SEQ_{COLUMN}).
     */
    public static final String OLD_ORACLE_TRIGGER_CLEANUP 
		= "DROP TRIGGER {TABLE}_TR_{COLUMN};;\n"
        + "DROP SEQUENCE {TABLE}_SEQ_{COLUMN}\n";



    /** Creates a new instance of DatabaseOptions */
    // With defaults values only.
    public DatabaseOptions() {
    }

    // With default values chosen by the DBMS of the connection.
    public DatabaseOptions(ConnectionHandler conh) throws SQLException {
        // An unrecognised product name makes getDBMSType throw, so the constructor fails with
        // SQLException.
        setDefaultOptions(conh);
    }




    /**
     * Dialect defaults come from the connection; stored values then override the registration,
     * compression and update-log fields.
     */
    public static DatabaseOptions getFromDatabase(ConnectionHandler conh)
                                                    throws SQLException {
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        DatabaseProperties prop = new DatabaseProperties(conh);

        dbOptions.registrationCode = getRegistrationCode(prop);
        dbOptions.clusterRegistrationCode = getClusterRegistrationCode(prop);
        dbOptions.cartridgeRegistrationCode = getCartridgeRegistrationCode(prop);

        dbOptions.doNotCompressStructureField
                    = isStructureCompressionDisabled(prop);

        dbOptions.updatesToKeep = getUpdatesToKeep(prop);
	
	// Keeps the cartridge code non-null so later string comparisons cannot fail on null.
	if (dbOptions.cartridgeRegistrationCode == null)
		dbOptions.cartridgeRegistrationCode = "0";

        return dbOptions;
    }








    /**
     * Two switches over the same type: the first sets auto-increment and primary-key settings, the
     * second sets bitwise-AND support; a type matching no case keeps the field initializers.
     */
    private void setDefaultOptions(ConnectionHandler conh)
                                                    throws SQLException {
        int dbmsType = getDBMSType(conh.getConnection());
        if (dbmsType == UNKNOWN)
            return;
        switch (dbmsType) {

            case ORACLE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case MSSQLSERVER:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case MYSQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "AUTO_INCREMENT";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case ACCESS:
                isAutoIncrementProperty = false;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case INTERBASE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case DB2:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED ALWAYS AS IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case POSTGRESQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case HSQLDB:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

            case DERBY:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;

        }

        // Oracle and HSQLDB call a BITAND function; SQL Server, MySQL and PostgreSQL use an
        // operator; the others have no bitwise AND.
        switch (dbmsType) {
            case ORACLE:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;

            case MSSQLSERVER:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;

            case MYSQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;

            case ACCESS:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;

            case INTERBASE:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;

            case DB2:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;

            case POSTGRESQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;

            case HSQLDB:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;

            case DERBY:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
        }



    }

    /**
     * Writes under the exact keys the static getters read, so changing a key here needs the
     * matching getter changed too; booleans are stored as "true" or "false".
     */
    public void save(ConnectionHandler conh) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh);

        prop.setProperty("registration.code",
                        Long.toString(registrationCode));
        prop.setProperty("registration.code.cluster",
                        Long.toString(clusterRegistrationCode));
        prop.setProperty("registration.code.cartridge",
                        cartridgeRegistrationCode);

        prop.setProperty("option.structureCompressionDisabled",
                        doNotCompressStructureField + "");
	prop.setProperty("update.logs.to.keep",
			updatesToKeep + "");
    }



    /**
     * Exact-multiple test by truncating integer division, e.g. 995006/997 = 998 and 998*997 =
     * 995006, so true; a divisor of 0 would throw ArithmeticException.
     */
    private static boolean isDivisible(long dividend, int divisor) {
        return (((dividend/divisor) * divisor) == dividend);
    }

    /**
     * Example: 995006 = 997 * 499 * 2 is divisible by 997 and by CODES_FOR_VERSIONS[0] = 499, so
     * it is valid.
     */
    public static boolean isValidRegistrationCode(long rCode) {
        if (!isDivisible(rCode, BASE_PRIM_FOR_REGISTRATION_CODE))
            return false;


        for (int i = CURRENT_VERSION; i >= 0; i--)
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i]))
                return true;

        return false;
    }

    /**
     * Same rule as isValidRegistrationCode with base 991, so one number cannot pass both checks
     * unless it is a multiple of both primes.
     */
    public static boolean isValidClusterRegistrationCode(long rCode) {
        if (!isDivisible(rCode, BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE))
            return false;


        for (int i = CURRENT_VERSION; i >= 0; i--)
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i]))
                return true;

        return false;
    }

    /**
     * Long.parseLong throws NumberFormatException for null, empty or non-numeric text, and the
     * catch turns any such failure into false.
     */
    public static boolean isValidRegistrationCode(String rCodeString) {
        long rCode;
        try {
            rCode = Long.parseLong(rCodeString);
            return isValidRegistrationCode(rCode);
        } catch (Exception e) {
            return false; //bad number format
        }
    }

    public static boolean isValidClusterRegistrationCode(String rCodeString) {
        long rCode;
        try {
            rCode = Long.parseLong(rCodeString);
            return isValidClusterRegistrationCode(rCode);
        } catch (Exception e) {
            return false; //bad number format
        }
    }

    /**
     * Exact, case-sensitive match against one fixed string; a null argument throws
     * NullPointerException.
     */
    public static boolean isValidCartridgeRegistrationCode(String rCodeString) {
        if (rCodeString.equals("fs56OC"))
            return true;
        return false;
    }




    /**
     * A failed read is printed and leaves 0; a stored Integer.MIN_VALUE is also turned into 0, so
     * 0 means no code.
     */
    public static long getRegistrationCode(DatabaseProperties prop) {
        int result = 0;

        try {
            result = prop.getIntProperty("registration.code");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == Integer.MIN_VALUE)
            result = 0;

        return result;
    }



    /**
     * Defaults to 1000, matching the field initializer, when the read throws or yields
     * Integer.MIN_VALUE.
     */
    public static int getUpdatesToKeep(DatabaseProperties prop) {
        int result = 1000;

        try {
            result = prop.getIntProperty("update.logs.to.keep");
        } catch (Exception e) {
            // do nothing
        }

        if (result == Integer.MIN_VALUE)
            result = 1000;

        return result;
    }


    /**
     * Like getRegistrationCode, but a failed read is silently ignored.
     */
    public static long getClusterRegistrationCode(DatabaseProperties prop) {
        int result = 0;

        try {
            result = prop.getIntProperty("registration.code.cluster");
        } catch (Exception e) {
            // do nothing
        }

        if (result == Integer.MIN_VALUE)
            result = 0;

        return result;
    }



    /**
     * Returns "0" rather than null when the key is absent or the read throws.
     */
    public static String getCartridgeRegistrationCode(DatabaseProperties prop) {
        String result = null;

        try {
            result = prop.getProperty("registration.code.cartridge");
        } catch (Exception e) {
            // do nothing 
        }

        if (result == null)
            result = "0";

        return result;
    }

    /**
     * Only a stored value equal to "true" ignoring case disables compression; null, any other text
     * or a read error gives false.
     */
    public static boolean isStructureCompressionDisabled(DatabaseProperties prop) {
        String ps;


        try {
            ps = prop.getProperty("option.structureCompressionDisabled");
            if (ps == null)
                return false;
            if (ps.equalsIgnoreCase("true"))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Returns the index of the first category divisor, from index 1 upward, that divides the code;
     * example: 995006 is valid and even, so category 1.
     */
    public static int getCategoryFromRegistrationCode(long registrationCode) {
        if ((registrationCode == 0) || !isValidRegistrationCode(registrationCode))
            return 0;

        int category = 1;
        boolean found = false;

        while (!found && (category < CODES_FOR_CATEGORIES.length))
            if (isDivisible(registrationCode, CODES_FOR_CATEGORIES[category]))
                found = true;
            else
                category++;

        // A valid code divisible by none of the category primes falls back to category 0.
        if (found)
            return category;
        else
            return 0;
    }

    /**
     * Example: 995006 has category 1, so SEARCH_COUNTS_FOR_CATEGORIES[1] gives 2 searches; 0 or an
     * invalid code gives 1.
     */
    public static int getMaxSearchCountFromRegistrationCode(long registrationCode) {
        int category = getCategoryFromRegistrationCode(registrationCode);
        return SEARCH_COUNTS_FOR_CATEGORIES[category];
    }

        // public getters follow

    public static int getDBMSType(ConnectionHandler conh) {
        // Returns -1, a value outside the type constants, when there is no connection or detection
        // fails, instead of throwing.
        try {
            Connection con = conh.getConnection();
            if (con == null)
                return -1;
            return getDBMSType(con);
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Never returns UNKNOWN: it either finds a name from index 1 upward or throws.
     */
    public static int getDBMSType(Connection con) throws SQLException {
        DatabaseMetaData dbmd;
        String dbmsName;

        dbmd = con.getMetaData();
        dbmsName = dbmd.getDatabaseProductName().toUpperCase();
        // Product names beginning with HXSQL are treated as HSQL so they match the HSQLDB entry.
        if (dbmsName.startsWith("HXSQL")) {
            dbmsName = "HSQL";
        }

        for (int i = 1; i < DBMSNAMES.length; i++)
            if (dbmsName.startsWith(DBMSNAMES[i]))
                return i;

        // Reached when no DBMSNAMES prefix matches the product name.
        throw new SQLException("Unknown or not supported database type: " + dbmsName);
    }


    /**
     * True for Oracle, DB2, SQL Server, PostgreSQL and InterBase; MySQL, Access, HSQLDB, Derby,
     * UNKNOWN and -1 give false.
     */
    public static boolean usesForeignKey(int dbmsType) {
        switch (dbmsType) {
            case DatabaseOptions.ORACLE:
            case DatabaseOptions.DB2:
            case DatabaseOptions.MSSQLSERVER:
            case DatabaseOptions.POSTGRESQL:
            case DatabaseOptions.INTERBASE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Answers from JDBC metadata for subqueries inside IN predicates; each call queries the
     * metadata again.
     */
    public static boolean isSubselectSupported(Connection con) throws SQLException {
        boolean result = con.getMetaData().supportsSubqueriesInIns();
        return result;
    }

    /**
     * Any other value, including UNKNOWN and -1, counts as supported.
     */
    public static boolean isSetFetchSizeSupported(int rdbms) {
        // fetch size is not set for DB2, ACCESS and MYSQL
        if ((rdbms == DatabaseOptions.DB2)
                || (rdbms == DatabaseOptions.ACCESS)
                || (rdbms == DatabaseOptions.MYSQL))
               return false;

        return true;
    }


    /**
     * Returns an SQL expression for the current time to embed in statements; types not listed,
     * including UNKNOWN, get NOW().
     */
    public static String getTimestamp(int dbms) {

        if (dbms == DatabaseOptions.ORACLE)
            return "SYSDATE";
        else if (dbms == DatabaseOptions.MYSQL)
            return "NOW()";
        else if (dbms == DatabaseOptions.ACCESS)
            return "NOW()";
        else if (dbms == DatabaseOptions.MSSQLSERVER)
            return "GETDATE()";
        else if (dbms == DatabaseOptions.INTERBASE)
            return "CURRENT_TIMESTAMP";
        else if (dbms == DatabaseOptions.DB2)
            return "CURRENT_TIMESTAMP";
        else if (dbms == DatabaseOptions.HSQLDB)
            return "NOW()";
        else if (dbms == DatabaseOptions.POSTGRESQL)
            return "NOW()";

        else if (dbms == DatabaseOptions.DERBY)
            return "CURRENT_TIMESTAMP";
        else
            return "NOW()"; // in case of UNKNOWN

    }



}
