/*
 * Recomputes chemical-term columns for every row of a structure table, using several worker
 * threads. run() resolves the table name, looks up one expression per column, reads the columns'
 * JDBC types and caches all cd_id values. It then obtains one Standardizer per thread and prepares
 * a read and an update statement before starting the workers. Workers pull ids through a shared
 * cursor, standardize the stored structure, evaluate each expression and write the row back. The
 * cursor, the reads and the updates are synchronized on this object, so only parsing and
 * evaluation run in parallel while the calling thread polls progress.
 */
package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class CTColumnRegenerator {
    
    private String tableName = null;

    /**
     * An array containing the names of columns to be regenerated.
     */
    private String[] ctColumns = null;

    /**
     * Expressions corresponding to the columns in "ctColumns" array.
     */
    private String[] expressions = null;
    /**
     * JDBC type of each column, read by getCTFieldTypes and used by updateRow to bind SQL NULL
     * when an expression gives no value.
     */
    private int[] fieldTypes = null;

    /**
     * Number of columns to be regnerated.
     */
    private int colCount = 0;

    private ProgressWriter pw = null;
    private ConnectionHandler ch = null;
    private Connection con = null;
    
    private static final int DEFAULT_THREADS = 2;
    private int threadCount = DEFAULT_THREADS;
    
    /**
     * Reads a molfile by the molecule id (cd_id).
     */
    private PreparedStatement readerStmt = null;
    /**
     * Updates the calculated properties for a given molecule.
     */
    private PreparedStatement updaterStmt = null;
    
    /**
     * Number of molecules processed so far; written by the workers and read by the polling loop in
     * createRunRegenThreads.
     */
    private volatile int counter = 0;
    
    /**
     * Worker that processes molecules until the shared cursor runs dry, the progress writer is
     * canceled or canRun is cleared. In its finally block it clears isRunning, and error keeps the
     * throwable that ended its loop.
     */
    private static class RegenThread extends Thread {
        public Throwable error;
        public volatile boolean canRun;
        public volatile boolean isRunning;
        public Standardizer standardizer;
        
        private final CTColumnRegenerator owner;
        private RegenThread(final CTColumnRegenerator owner) {
            this.owner = owner;
            error = null;
            canRun = true;
            isRunning = false;
            standardizer = null;
        }
        
        @Override
        public void run() {
            try {
                MolContext molContext = new MolContext();
                MolData md = null;
                while (canRun && (md = owner.getNextMolData()) != null){
                    final Object[] values = new Object[owner.colCount];

                    // parsing and standardizing the structure
                    final Molecule mol = new MolHandler(md.molString).getMolecule();
                    // Each worker uses its own Standardizer, assigned by index in
                    // createRunRegenThreads, and one MolContext reused for every molecule.
                    standardizer.standardize(mol);
                    molContext.setMolecule(mol);
                    
                    // calculating the properties
                    for (int x = 0; x < owner.colCount; x++) {
                        // A failing expression is logged with the molecule id and leaves its value
                        // null, so the other columns and the row update still go ahead.
                        try {
                            final String expression = owner.expressions[x];
                            // A parser for the expression is borrowed from the shared cache and
                            // handed back after evaluation.
                            final ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                            values[x] = UpdateHandler.checkChemTermColValue( chemJep.evaluate(molContext) );
                            ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                        } catch (Throwable e) {
                            final String msg = "Error at molecule with cd_id: "+md.id;
                            owner.pw.log(0, msg, e);
                        }
                    }
                    // update the db
                    owner.updateRow(md.id, values);
                    
                    // counter++ is a read-modify-write, so locking on pw keeps concurrent workers
                    // from losing increments. The volatile field lets the polling thread see the
                    // latest value.
                    synchronized (owner.pw) {
                        owner.counter++;
                    }
                }
            } catch (Throwable e){
                e.printStackTrace();
                this.error = e;
            } finally {
                this.canRun = false;
                this.isRunning = false;
            }
        }
    }
    
    private class MolData {
        public int id = 0;
        public byte[] molString = null; // binary molecule
    }
    
    /**
     * Binds the values in column order and the id last: with two columns, positions 1 and 2 take
     * the values and position 3 takes cd_id. Being synchronized, it lets workers use the single
     * prepared statement one at a time.
     */
    private synchronized void updateRow(final int id, final Object[] values) throws SQLException {
        for (int x = 0; x < colCount; x++){
            final Object value = values[x];
            if (value == null) {
                updaterStmt.setNull(x+1, fieldTypes[x]);
            } else {
                updaterStmt.setObject(x+1, value);
            }
        }
        updaterStmt.setInt( colCount + 1, id );
        updaterStmt.execute();        
    }
    
    /**
     * Returns the next id whose structure can be read, or null once the ids run out or progress is
     * canceled. When the query finds no row, molfile stays null and the loop tries the next id, so
     * a row deleted after the ids were cached is skipped.
     */
    private synchronized MolData getNextMolData() throws SQLException {
        MolData result = null;
        int id = -1;
        while (!pw.isCanceled() && (id = getNextID()) != -1){
            byte[] molfile = null;
            
            // read the molfile from the database
            readerStmt.setInt(1, id);
            final ResultSet rs = readerStmt.executeQuery();
            try {
                if (rs.next()){
                    molfile = DatabaseTools.readBytes(rs, 1);
                }
            } finally {
                rs.close();
            }
            
            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.id = id;
                return result;
            }
        }
        return result;
    }
    
    /**
     * Advances the shared position over the cached id list; -1 signals that every id has been
     * handed out. Each id is returned once, since the increment happens under the lock.
     */
    private synchronized int getNextID() {
        if (pos >= idList.size()) {
            return -1;
        } else {
            return idList.get(pos++);
        }
    }
    
    public CTColumnRegenerator(final ConnectionHandler ch,
            final String tableName, final String[] ctColumns, 
            final ProgressWriter pw,
            final int threadCount) {
        // The default thread count is the processor count; if that call is unavailable,
        // DEFAULT_THREADS stays. A positive threadCount argument overrides either.
        try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e){
        }
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        this.pw = pw;
        if (threadCount > 0) this.threadCount = threadCount;
        this.ch = ch;
        this.con = ch.getConnection();
    }

    /**
     * Performs the regeneration.
     * @throws SQLException
     * @throws PropertyNotSetException 
     */
    public void run() throws SQLException, PropertyNotSetException {
        final Connection con = ch.getConnection();
        // Qualifies the table name with its schema; every SQL string built later uses this
        // resolved name.
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        
        {
            // retrieving the chem term expressions for the CT columns
            final DatabaseProperties dbProps = new DatabaseProperties(ch);
            this.colCount = ctColumns.length;
            this.expressions = new String[colCount];
            for(int x = 0; x < colCount; x++){
                this.expressions[x] = dbProps.getChemTermForColumn(tableName, this.ctColumns[x]);
                // Every column must have a configured expression; the first one without fails the
                // run before anything is read or written.
                if (this.expressions[x] == null) {
                    throw new IllegalArgumentException("No chemical terms configured for "+this.ctColumns[x]);
                }
            }
        }
        
        // Must follow the expression loop, because it relies on colCount being set.
        getCTFieldTypes();
        
        // With a progress writer, its maximum becomes the table's row count. Without one, a
        // placeholder writer is created, because workers log through pw, lock on it and check its
        // cancel flag.
        if (pw != null) {
            int rowCount = DBUtil.getRowCount(con, tableName);
            pw.setMaximum(rowCount);
        } else {
            pw = new ProgressWriter("", 0L, 1L);
        }
        
        readIDValues(); // reads the id's of the mols to be processed
        
        Standardizer[] standardizers = null;
        try {
            // One Standardizer is requested per thread; createRunRegenThreads indexes this array
            // up to threadCount.
            standardizers = TableInfo.getStandardizers(ch, tableName, false, this.threadCount);
        } catch (StandardizerException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        createStatements();
        
        // Both statements are closed after the workers finish, even if starting or polling them
        // throws. The nested finally still closes the update statement when closing the reader
        // fails.
        try {
            createRunRegenThreads(standardizers);
        } finally {
            try {
                if (readerStmt != null) {
                    readerStmt.close();
                }
            } finally {
                if (updaterStmt != null) {
                    updaterStmt.close();
                }
            }
        }
    }
    
    /**
     * Retrieves the JDBC types for the CT columns.
     * @throws SQLException 
     */
    private void getCTFieldTypes() throws SQLException{
        // query the CT columns only for their metadata
        final Statement stmt = con.createStatement();
        final StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        for (int x = 0; x < colCount; x++) {
            if (x > 0) {
                sql.append(",");
            }
            sql.append(this.ctColumns[x]);
        }
        sql.append(" FROM ");
        sql.append(tableName);
        // Only the result metadata is used, so the condition merely limits which rows the query
        // may return.
        sql.append(" WHERE cd_id=0");
        final ResultSet rs = stmt.executeQuery(sql.toString());
        final ResultSetMetaData rmd = rs.getMetaData();
        
        // reads in the types
        fieldTypes = new int[colCount];
        for (int i = 0; i < colCount; i++) {
            fieldTypes[i] = rmd.getColumnType(i+1);
        }
        
        rs.close();
        stmt.close();
    }

    /**
     * Creates the prepared statements for reading mols and updating rows.
     * @throws SQLException
     */
    private void createStatements() throws SQLException {
        String sql = null;

        String fieldName = "cd_structure";
        
        sql = "SELECT " + fieldName + " FROM " + tableName + " where cd_id = ?";
        readerStmt = con.prepareStatement(sql);
        // If building or preparing the update fails, the reader statement is closed and the
        // failure is rethrown unchecked.
        try {
            // creating the updaterStmt
            sql = "UPDATE " + tableName + " SET ";
            for (int x = 0; x < colCount; x++){
                if (x > 0){
                    sql += ", ";
                }
                sql += ctColumns[x] + "=?";
            }
            // The id placeholder follows the colCount SET placeholders, matching the positions
            // bound in updateRow.
            sql += " where cd_id = ?";
            updaterStmt = con.prepareStatement(sql);
        } catch (Throwable tbl){
            tbl.printStackTrace();
            try {
                readerStmt.close();
                readerStmt = null;
            } finally {
                if (updaterStmt != null){
                    updaterStmt.close();
                    updaterStmt = null;
                }
            }
            throw new RuntimeException(tbl);
        }
    }
    
    private void createRunRegenThreads(final Standardizer[] standardizers) {
        final RegenThread[] regenThreads = new RegenThread[this.threadCount];
        for (int x = 0; x < this.threadCount; x++) {
            regenThreads[x] = new RegenThread(this);
            regenThreads[x].standardizer = standardizers[x];
        }
        // start all threads
        for (int x = 0; x < this.threadCount; x++) {
            // Flagged before start() so the polling loop below does not take a thread that has not
            // begun yet as finished.
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }
        // waiting for the threads to complete
        Throwable firstError = null;
        final String notePrefix = "Molecule count: ";
        while (true) {
            boolean finished = true;
            for (int x = 0; x < this.threadCount; x++) {
                if (regenThreads[x].isRunning) {
                    finished = false;
                    break;
                }
                if ((regenThreads[x].error != null) && (firstError == null)) {
                    firstError = regenThreads[x].error;
                }
            }
            if (finished) {
                break;
            }
            try {
                // Every 100 ms the progress bar and note show the counter, for example "Molecule
                // count: 250" after 250 rows. An interrupted sleep is printed and polling
                // continues.
                pw.setProgress(this.counter);
                pw.setNote(notePrefix+this.counter);
                Thread.sleep(100);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Every cd_id of the table, loaded by readIDValues before any worker starts. Workers walk this
     * fixed snapshot, so rows inserted later are not processed.
     */
    private IntArray idList = null;
    /**
     * Caches the cd_id values for each row to iterate.
     * @throws SQLException
     */
    private void readIDValues() throws SQLException {
        final String sql = "SELECT cd_id FROM "+this.tableName;
        ResultSet rs = null;
        final Statement stmt = con.createStatement();
        try {
            rs = stmt.executeQuery(sql);
            this.idList = new IntArray();
            while (rs.next()) {
                this.idList.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();            
        } finally {
            try{
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }        
    }
    
    /**
     * Index of the next idList entry; starts at 0 and changes only inside the synchronized
     * getNextID.
     */
    private int pos;

}
