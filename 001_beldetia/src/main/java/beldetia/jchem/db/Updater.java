/*
 * Runs a fixed series of upgrades against an existing database. Each step first checks whether its
 * upgrade is needed and, if so, describes it in an UpdateInfo: a prompt, a progress text and the
 * tables involved. A caller alternates getNextUpdateInfo and performCurrentUpdate. The shared
 * currentStep counter and lastEntityList tie the two calls together, so performCurrentUpdate
 * always acts on the step and tables last returned. The steps run in this order: schema prefixes
 * in property names, the property table column, hash columns, log tables, then table regeneration.
 */
package beldetia.jchem.db;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A class to handle automatic updates to existing tables.
 * The Updater keeps track of which update steps were performed, and each
 * call of getNextUpdateInfo will return information for the next 
 * update step. When the update steps are finished it will always return null.
 */
public class Updater {

    /** Connection handler of the database to update. */
    private ConnectionHandler conh = null;
    
    /** Number of the last update step performed. */
    private int currentStep = 0;
    
    /** Upper limit of the step counter. */
    private static final int MAX_STEPS = 30;
    
    /** Last entity list returned by {@link #getNextUpdateInfo()} */
    private String[] lastEntityList = null;
    

    /**
     * Creates a new Updater.
     * 
     * @param conh  Connection handler
     */
    public Updater(ConnectionHandler conh) {
        this.conh = conh;
        // Starting at 0 means the first getNextUpdateInfo call begins with step 1, because the
        // loop pre-increments the counter before dispatching.
        currentStep = 0;
    }


    /**
     * Returns information for the first/next update step.
     * 
     * @return  Information for update
     * @throws  SQLException
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        UpdateInfo ui = null;
        // Steps whose check returns null are skipped in the same call, and the loop goes on until
        // a step needs work or the counter reaches MAX_STEPS. For example, if steps 1 and 2 need
        // nothing but step 3 does, one call moves the counter through 1, 2 and 3 and returns the
        // step-3 info with currentStep left at 3.
        while ((ui == null) && (currentStep < MAX_STEPS)) {
            switch (++currentStep) {
            // Only values 1 to 5 have a case. Once step 5 is passed, values 6 to 30 match nothing
            // and leave ui null, so the loop runs the counter up to MAX_STEPS and every later call
            // returns null at once.
            case 1:
                ui = getUpdateInfoForMissingPgSchemaPrefix();
                break;
            case 2:
                ui = getUpdateInfoForPropertyTableUpdate();
                break;
            case 3:
                ui = getUpdateInfoForAddingHashColumn();
                break;
            case 4:
                ui = getUpdateInfoForCreatingLogTables();
                break;
            case 5:
                ui = getUpdateInfoForRegeneratingTables();
                break;
            }
        }
        // The list is kept here because performCurrentUpdate takes no arguments. A null result
        // clears it, so a stale list cannot be reused.
        storeEntityList(ui);
        return ui;
    }

    
    /**
     * Performs the current update step.
     * 
     * @return   Result message of the update
     * @throws   SQLException
     */
    public String performCurrentUpdate() throws SQLException {
        // Dispatches on the counter as the last getNextUpdateInfo call left it, so it must be
        // called after that call and before the next one. With the counter at 0 (nothing fetched
        // yet) or past 5 (all steps done), no case matches and null is returned without touching
        // the database.
        switch (currentStep) {
        case 1:
            return addPgSchemaPrefix(conh, lastEntityList);
        case 2:
            // Step 2 works on the property table alone, and its UpdateInfo carries no entity list.
            return updatePropertyTable(conh);
        case 3:
            return addHashColumn(conh, lastEntityList);
        case 4:
            return createLogTables(conh, lastEntityList);
        case 5:
            return regenerateTables(conh, lastEntityList);
        }
        return null;
    }

    
    /** Stores the entity list of {@code ui} to be used for the next
     * update step. */
    private void storeEntityList(UpdateInfo ui) {
        if (ui == null) {
            lastEntityList = null;
        } else {
            lastEntityList = ui.entityList;
        }
    }
    
    
    /**
     * A simple struct containing the message to be shown
     * and the entities to be considered.
     */
    public class UpdateInfo implements Serializable {
        
        /** Message to be shown interactively. */
        public String message = null;

        /** List of entities to be updated. */
        public String[] entityList = null;

        /** Message to be shown during the processing. */
        public String processingMessage = null;
        
        /** Indicates that the update processes table regeneration. */
        public boolean isRegeneration = false;
    }
    
    
    /**
     * Returns the information for property table update.
     */
    private UpdateInfo getUpdateInfoForPropertyTableUpdate() 
                                                          throws SQLException {
        // Step 2 is offered only when the property table's column count says it needs altering.
        // Its entityList and isRegeneration keep their defaults.
        if (!propertyTableUpdateNeeded(conh)) {
            return null;
        }
        String propTable = conh.getPropertyTable();
        UpdateInfo ui = new UpdateInfo();
        // The prompt and the progress text both embed the property table name returned by the
        // connection handler.
        ui.message = new StringBuffer()
            .append("\nJChem has detected that property table \"")
            .append(propTable)
            .append("\" was created with an older version of JChem.\n")
            .append("Do you want JChem to update the table now?\n")
            .append("Before you select YES, please stop all other ")
            .append("JChem applications.\n")
            .append("NOTE: You must have the sufficient rights to ")
            .append("ALTER this table.").toString();
        ui.processingMessage = new StringBuffer()
            .append("Updating property table \"").append(propTable).append("\"").toString();
        return ui;
    }
    

    /**
     * Returns the information for adding hash columns to the structure tables.
     */
    private UpdateInfo getUpdateInfoForAddingHashColumn() throws SQLException {
        // Each structure table found without the hash column becomes one entry. If there are no
        // structure tables, or every table already has the column, the step is skipped.
        ArrayList oldTables = getTablesWithNoHashColumn(conh);
        if (oldTables.isEmpty()) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "\nJChem has detected that some tables were created with an older " +
            "version of JChem, and should be altered to be usable with this " +
            "version.\nDo you want JChem to update these tables now?\n" +
            "Before you select YES, please stop all other JChem applications." +
            "\nNOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        // The untyped list is copied element by element into a String array, which
        // performCurrentUpdate later hands to addHashColumn.
        int count = oldTables.size();
        String[] tables = new String[count];
        for (int x = 0; x < count; x++) {
            tables[x] = (String) oldTables.get(x);
        }
        ui.entityList = tables;
        return ui;
    }


    /**
     * Returns the information for creating structure table log tables.
     */
    private UpdateInfo getUpdateInfoForCreatingLogTables() throws SQLException {
        // Tables for which TableInfo reports no log table are collected. An empty result skips
        // step 4.
        ArrayList oldTables = getTablesWithNoLogTables(conh);
        if (oldTables.isEmpty()) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older " +
            "version of JChem, and log tables should be created for them to " +
            "be usable with this version.\nDo you want JChem to create these " +
            "log tables now?\nBefore you select YES, please stop all other " +
            "JChem applications.\nNOTE: You must have the CREATE TABLE " +
            "right for this.";
        ui.processingMessage = "Creating log tables";
        int count = oldTables.size();
        String[] tables = new String[count];
        for (int x = 0; x < count; x++) {
            tables[x] = (String) oldTables.get(x);
        }
        ui.entityList = tables;
        return ui;
    }
        

    /**
     * Returns the information for regenerating the structure tables.
     */
    private UpdateInfo getUpdateInfoForRegeneratingTables() throws SQLException {
        // Tables whose stored table version is below VersionInfo.JCHEM_TABLE_VERSION are
        // collected. If none are older, step 5 is skipped.
        ArrayList oldTables = getTablesToRegenerate(conh);
        if (oldTables.isEmpty()) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = 
            "JChem has detected that some tables were created with an older " +
            "version of JChem,\n and may contain obsolete data." +
            "\nDo you want JChem to regenerate these tables ?\n" +
            "(this may take some time, possibly hours, depending on the size " +
            "of your database)\n" +
            "If you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Regenerating structure tables";
        int count = oldTables.size();
        String[] tables = new String[count];
        for (int x = 0; x < count; x++) {
            tables[x] = (String) oldTables.get(x);
        }
        ui.entityList = tables;
        // Only this step sets the flag, so a caller can tell regeneration apart from the other
        // steps.
        ui.isRegeneration = true;
        return ui;
    }


    /**
     * Returns the information for the properties to be updated by adding 
     * a proper schema-prefix before table names.
     */
    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix() throws SQLException {
        // Step 1 applies only when the connection's DBMS type code is 7. For any other type it
        // returns before the property table is read.
        if (DatabaseOptions.getDBMSType(conh.getConnection()) != 7) {
            return null;
        }
        ArrayList tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh);
        if (tablesToProcess.isEmpty()) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older " +
            "version of JChem,\nand their names in the JChemProperties table are not schema-prefixed." +
            "\n In order for these tables to work properly with the current version of JChem, " +
            "\nthe names of these tables must be prefixed with the proper schema name." +
            "\nDo you want JChem to add the schema-prefixes now?\n" +
            "Before you select YES, please stop all other " +
            "JChem applications.\n";
        ui.processingMessage = "Prefixing names of structure tables";
        int count = tablesToProcess.size();
        String[] tables = new String[count];
        // The array is sized exactly to the list, so toArray fills it in place and returns that
        // same array.
        tablesToProcess.toArray(tables);
        ui.entityList = tables;
        return ui;
    }   
    

    /**
     * Returns true if the property table does not have exactly three columns.
     */
    private static boolean propertyTableUpdateNeeded(
            ConnectionHandler conh) throws SQLException {
        String propTable = conh.getPropertyTable();
        Connection con = conh.getConnection();
        // The condition 1=2 matches no row, so the query is used only for its result metadata,
        // that is, the column list of the property table.
        String sql = 
            new StringBuffer()
                .append("SELECT * FROM ")
                .append(propTable)
                .append(" WHERE 1=2")
                .toString();
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean result = true;
        // Any column count other than exactly 3, whether fewer or more, is treated as needing the
        // update.
        if (rsmd.getColumnCount() == 3) {
            // three columns: no update needed
            result = false;
        }
        rs.close();
        stmt.close();
        return result;
    }
    
    
    /**
     * Updates the property table by adding the prop_value_ext column.
     */
    private static String updatePropertyTable(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();        
        int dbmsType =
            DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con); 
        // The column type is the driver's local name for LONGVARBINARY. Only for type code 6 is
        // the size suffix (1M) appended to that name.
        String typeName = tc.getLocalTypeByCode(java.sql.Types.LONGVARBINARY);
        if (dbmsType == 6) {
            typeName += "(1M)"; 
        }
        String sql = 
            new StringBuffer()
                .append("ALTER TABLE ")
                .append(propTable)
                .append(" ADD ")
                .append("prop_value_ext")
                .append(" ")
                .append(typeName)
                .toString();
                
        // An explicit NULL is appended for every type except 5 and 6. For type 1 the statement
        // therefore reads ALTER TABLE <props> ADD prop_value_ext <local binary type> NULL.
        if (dbmsType != 6 &&
            dbmsType != 5) {
            sql = sql + " NULL"; 
        }

        Statement stmt = con.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();

        return new StringBuffer()
            .append("Property table ")
            .append(propTable)
            .append(" was updated sucessfully").toString();
    }
    

    /**
     * Returns the tables which should be regenerated 
     */
    private static ArrayList getTablesToRegenerate(ConnectionHandler conh) throws SQLException {
        // Each structure table's stored version is read through TableInfo and compared with the
        // current version constant. A table at or above it is left out.
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList oldTables = new ArrayList();
        for (int x = 0; x < tables.size(); x++) {
            String tName = (String) tables.get(x);
            int version = TableInfo.getTableVersion(conh, tName);
            int currentVersion = VersionInfo.JCHEM_TABLE_VERSION;
            if (version < currentVersion) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }
    

    /**
     * Returns the tables with no hash column.
     */
    private static ArrayList getTablesWithNoHashColumn(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList oldTables = new ArrayList();
        for (int x = 0; x < tables.size(); x++) {
            String tName = (String) tables.get(x);
            boolean containsHashColumn = false;
            // A failure on one table is printed and that table is dropped from the result, so step
            // 3 neither reports nor alters it. The loop goes on to check the remaining tables.
            try {
                containsHashColumn =
                    TableInfo.containsHashColumn(conh, tName);
            } catch (SQLException e) {
                System.err.println("Error for table " + tName);
                e.printStackTrace();
                continue; // let us check the others
            }                    
            if (!containsHashColumn) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }


    /**
     * Adds the hash, flags and timestamp columns to the given tables. 
     */
    private static String addHashColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType =
            DatabaseOptions.getDBMSType(con);

        // The timestamp expression depends on the DBMS type. It serves both as the column default
        // and as the value written into existing rows further down.
        String timeStamp = DatabaseOptions.getTimestamp(dbmsType);

        Statement stmt = con.createStatement();
        for (int x = 0; x < oldTables.length; x++) {
            String sql = "";
            String tableName = oldTables[x];
            
            String hashDef;
            String flagsDef;
            String timeStampDef;
            String column;

            TypeConverter tc
                    = new TypeConverter(con);     
            // cd_hash
            String typeName = tc.getLocalTypeByCode(java.sql.Types.INTEGER);
            hashDef = "cd_hash" + " " + typeName;

            // For type 7 the column is added bare, and its NOT NULL is set later. Other types
            // declare NOT NULL inline, with DEFAULT 0 except type 4. For type 1, with a local
            // integer type INTEGER, hashDef becomes "cd_hash INTEGER DEFAULT 0  NOT NULL".
            if (dbmsType != 7) {
                if (dbmsType == 4) {
                    // no default value for this DBMS
                } else {
                    hashDef += " DEFAULT 0 ";
                }
                hashDef += " NOT NULL";
            }
            
            // cd_flags
            typeName
                = tc.getLocalTypeByCode(java.sql.Types.VARCHAR);
            // cd_flags is a 20-character varchar. It is declared NULL explicitly for every type
            // except 5 and 6, and it never gets NOT NULL.
            String length = "20";
            flagsDef = "cd_flags" + " " + typeName + "(" + length + ")";
            if (dbmsType != 6 && 
                    dbmsType != 5) {
                flagsDef += " NULL";            
            }

            // cd_timestamp
            typeName
                = tc.getLocalTypeByCode(java.sql.Types.TIMESTAMP);
            timeStampDef = "cd_timestamp" + " " + typeName;
            // Type 7 again gets a bare column. Types 3 and 4 get NOT NULL without a default, and
            // all other types get DEFAULT with the timestamp expression plus NOT NULL.
            if (dbmsType != 7) {
                if (dbmsType == 3 ||
                    dbmsType == 4) {
                    // no default value for these DBMS-s
                } else {
                    timeStampDef += " DEFAULT " + timeStamp;                        
                }
                timeStampDef += " NOT NULL";
            }
            
            // Types 4 to 7 add one column per ALTER statement, and only type 4 inserts the COLUMN
            // keyword. Other types add all three columns in a single statement, wrapped in
            // parentheses except for type 2. For type 1 this gives ALTER TABLE T ADD (cd_hash ...,
            // cd_flags ..., cd_timestamp ...).
            if (dbmsType == 4 ||
                    dbmsType == 5 || 
                    dbmsType == 6 || 
                    dbmsType == 7) {
                // one column per 'ALTER TABLE ADD' statement
                column = "";
                if (dbmsType == 4) {
                    column = "COLUMN ";
                }
                
                sql = "ALTER TABLE " + tableName + " ADD " + column + hashDef;
                stmt.executeUpdate(sql);
                // flags
                sql = "ALTER TABLE " + tableName + " ADD " + column
                        + flagsDef;
                stmt.executeUpdate(sql);
                // timestamp
                sql = "ALTER TABLE " + tableName + " ADD " + column
                        + timeStampDef;
                stmt.executeUpdate(sql);
            } else {
                sql = "ALTER TABLE " + tableName + " ADD ";
                if (dbmsType != 2) {
                    sql += "(";
                }
                sql += hashDef + ", " + flagsDef + ", " + timeStampDef;
                if (dbmsType != 2) {
                    sql += ")";
                }
                stmt.executeUpdate(sql);
            }
            
            // For types 3, 4, 5 and 7, cd_timestamp is set explicitly in every existing row. For
            // type 7 this must run before the SET NOT NULL below, since the column was added
            // without a default.
            if (dbmsType == 3 || 
                    dbmsType == 4 || 
                    dbmsType == 7 || 
                    dbmsType == 5) {
                // Fill the column by a new value (to avoid integrity constraint violation)
                sql = "UPDATE " + tableName + " SET "
                        + "cd_timestamp" + "=" + timeStamp;
                stmt.executeUpdate(sql);
            }            
            // The order matters here: the constraints are added only after the UPDATE above has
            // given cd_timestamp a value in the existing rows.
            if (dbmsType == 7) {
                // set the NOT NULL constraints after the columns are filled
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + "cd_hash" + " SET NOT NULL";
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + "cd_timestamp" + " SET NOT NULL";
                stmt.executeUpdate(sql);
            } 

            // drop the old _fp index if present, then create the hash index
            try {
                // The old index name is the table name plus _fp. Type 2 qualifies it with the
                // table name, and types 3 and 4 append ON <table>. For table T and type 2 the
                // statement is DROP INDEX T.T_fp. Any failure, such as the index being absent, is
                // printed and ignored.
                sql = "DROP INDEX ";
                if (dbmsType == 2) {
                    sql += tableName + ".";
                }
                sql += tableName + "_fp";
                if (dbmsType == 3 || 
                        dbmsType == 4) {
                    sql += " ON " + tableName;
                }
                stmt.execute(sql);
            } catch (SQLException e) {
                e.printStackTrace();
                //do nothing and continue the process
            }                        
            
            // The statement that creates the index on the hash column comes from TableInfo for
            // this connection. Unlike the drop above, a failure here ends the whole step.
            sql = TableInfo.createCreateIndexOnHashStatement(con, tableName);
            stmt.execute(sql);

           // Only for type 1 is a sequence created, named after the table plus _USQ and starting
           // at 1. For table T it is T_USQ.
           if (dbmsType == 1) {
                // create a sequence for the table
                sql = "CREATE SEQUENCE " + tableName + "_USQ\n"
                        + "INCREMENT BY 1 START WITH 1";

                stmt.execute(sql);
            }
        }
        // The one Statement is reused for every table and closed only after the loop. The result
        // text is returned only if no statement failed.
        stmt.close();
        return "New columns were successfully added to structure tables";
    }


    /**
     * Returns the tables with no log tables.
     */
    private static ArrayList getTablesWithNoLogTables(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList oldTables = new ArrayList();
        for (int x = 0; x < tables.size(); x++) {
            String tName = (String) tables.get(x);
            // Only tables for which hasLogTable reports false are listed.
            if (!TableInfo.hasLogTable(conh, tName)) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }


    /**
     * Creates log tables for the given tables.
     */
    private static String createLogTables(ConnectionHandler conh, String[] oldTables) 
                                          throws SQLException {
        Connection con = conh.getConnection();
        
        // create log tables
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            // A fresh DatabaseOptions is built on each pass and handed, together with the raw
            // connection, to TableInfo.createLogTable.
            DatabaseOptions dbOptions = new DatabaseOptions(conh);
            TableInfo.createLogTable(con, dbOptions, tableName);
        }

        // delete update records from property table
        String propTable = conh.getPropertyTable();
        Statement stmt = con.createStatement();    
        // After the log tables are created, property rows whose names match table.%.updateCounter
        // or start with update. are deleted. The pattern covers the records of every table, not
        // only the tables just processed.
        String sql = "DELETE FROM " + propTable + " WHERE " +
            "prop_name LIKE 'table.%.updateCounter' OR " +
            "prop_name LIKE 'update.%'";
        stmt.execute(sql);
        stmt.close();
        return "Log tables were created successfully";
    }


    /**
     * Regenerating structure tables.
     */
    private static String regenerateTables(ConnectionHandler conh, String[] oldTables) 
                                                 throws SQLException {
        // Tables are regenerated one by one through UpdateHandler. The first failure is printed
        // and rethrown as an SQLException carrying its message, so earlier tables stay regenerated
        // and later ones are not touched.
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            try {
                UpdateHandler.regenerateTable(conh, tableName, null);
            } catch (UpdateHandlerException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }                
        }
        return "Tables were regenerated successfully";
    }


    /**
     * Returns the structure tables without proper schema prefix before
     * table names.
     */
    private static ArrayList getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh) 
            throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector tables = dp.getStructureTableNames();
        ArrayList tablesWithMisingPrefix = new ArrayList();
        for (int x = 0; x < tables.size(); x++) {
            String tName = (String) tables.get(x);
            // A name that already contains a dot counts as prefixed. An unprefixed name is listed
            // only when TableInfo finds a schema name for it.
            if (tName.indexOf('.') == -1) { // schema name is missing
                String schemaName = TableInfo.getPgSchemaName(conh.getConnection(), tName);
                if (schemaName != null) {
                    tablesWithMisingPrefix.add(tName);
                }
            }
        }
        return tablesWithMisingPrefix;
    }
    
    
    /**
     * Adding schema names before table names in properties
     * in order to specify which tables correspond to which properties.
     */
    private static String addPgSchemaPrefix(ConnectionHandler conh, String[] tables) 
            throws SQLException {
        Connection con = conh.getConnection();
        // Names are matched case-insensitively, since both the column and the pattern are
        // upper-cased. For table mols the bound pattern is TABLE.MOLS%.
        String sqlSelect = "select " + "prop_name" +
                   " from " + conh.getPropertyTable() + 
                   " where upper(" + "prop_name" +
                   ") like ?";
        PreparedStatement psSelect = con.prepareStatement(sqlSelect);
        try {
            String sqlUpdate = "update " + conh.getPropertyTable() +
                   " set " + "prop_name" +
                   " = ? where " + "prop_name" +
                   " = ?";
            PreparedStatement psUpdate = con.prepareStatement(sqlUpdate);
            try {            
            
                for (int x = 0; x < tables.length; x++) {
                    String tableName = tables[x];
                    // The schema name is looked up again here, so it reflects the database state
                    // at the time of the update rather than at the time of the check.
                    String schemaName = TableInfo.getPgSchemaName(con, tableName);
                    String propNamePattern = 
                        new StringBuffer().append("table.").append(tableName).append("%").toString();
                    propNamePattern = propNamePattern.toUpperCase();
                    psSelect.setString(1, propNamePattern);
                    ResultSet rs = psSelect.executeQuery();
                    try {
                        while (rs.next()) {
                            String oldPropName = rs.getString(1);
                            StringBuffer propName = new StringBuffer(oldPropName);
                            // The schema goes right after the first dot, which ends the leading
                            // "table" part. With schema s, table.mols.x becomes table.s.mols.x.
                            int firstDotPos = propName.indexOf(".");
                            propName.insert(firstDotPos + 1, 
                                    new StringBuffer().append(schemaName).append(".").toString());
                            psUpdate.setString(1, propName.toString());
                            psUpdate.setString(2, oldPropName);
                            // Each row is updated by its exact old name, which the SELECT has just
                            // read.
                            psUpdate.execute();
                        }
                    } finally {
                        rs.close();
                    }
                }
                // A single commit covers the renames from all tables. If an exception is thrown
                // before this point, it propagates and no commit is issued here.
                con.commit();
                
            } finally {
                // Both prepared statements are closed in nested finally blocks, so each is closed
                // even when the loop throws.
                psUpdate.close();            
            }
        } finally {
            psSelect.close();
        }
        return "Schema-prefixes were added successfully";       
    }    
}
