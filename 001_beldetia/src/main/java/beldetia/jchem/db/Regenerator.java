/*
 * Rebuilds every row of a structure table by resubmitting each stored structure through
 * UpdateHandler on several worker threads, each with its own connection. run() opens one cursor
 * over all cd_id values and a prepared lookup statement on the main connection. Workers pull
 * records through the synchronized getNextMolData, so one thread at a time uses the shared cursor
 * and statement. The calling thread polls the workers' isRunning flags every 100 ms and reports
 * the shared counter to the ProgressWriter. When no worker is running, it records the table
 * version unless cancelled, then closes the extra connections and statements.
 */
package beldetia.jchem.db;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class Regenerator {
	private String tableName = null;
	private boolean changeStandardization = false;
	private String standardizerConfig = null;
	private Map chemTermColCfg = null;
	private ProgressWriter pw = null;
	private ConnectionHandler ch = null;
	private ConnectionHandler[] connections = null;
	private RegenThread[] regenThreads = null;
	private static final int MAX_AUTO_THREADS = 8;
	private static final int DEFAULT_THREADS = 2;
	private int threadCount = DEFAULT_THREADS;

	private ResultSet idResultSet = null;
	private PreparedStatement readerStatement = null;
	private Statement idReaderStmt = null;
	/**
	 * Workers increment this under the lock on pw; the polling thread reads it through volatile.
	 */
	private volatile int counter = 0;
	
	private static class RegenThread extends Thread {
		private ConnectionHandler ch = null;
		private UpdateHandler uh = null;
		// contains the occured exception (if any)
		public Throwable error = null; 
		public volatile boolean canRun = true;
		public volatile boolean isRunning = false;
		private final Regenerator regenerator;

		public RegenThread(Regenerator regenerator, ConnectionHandler ch) {
			this.regenerator = regenerator;
			this.ch = ch;
		}
		
		public void run() {
			try {
				// Each worker builds its own UpdateHandler on its own connection; allowing empty
				// structures and ignoring chemical terms exceptions keeps single bad rows from
				// ending the loop.
				uh = new UpdateHandler(ch, 0, regenerator.tableName, "", true, false);
				uh.setEmptyStructuresAllowed(true);
				uh.setIgnoreChemicalTermsExceptions(true);
				MolData md = null;
				while (canRun && (md = regenerator.getNextMolData()) != null) {
					try {
						uh.setSetChiralFlag(md.chiralFlag);
						uh.setID(md.id);
						uh.setStructure(md.molString);
						uh.execute();					
					} catch (Throwable e) { // log any error occured during the process of a molecule and continue
						String message = "Error at molecule with cd_id: " + md.id; 
						regenerator.pw.log(0, message, e);
					}
					synchronized (regenerator.pw) {
						regenerator.counter++;
					}
				}
			} catch (Throwable e) {
				// Failures outside a single molecule, such as building the UpdateHandler, are kept
				// in error and end this worker.
				e.printStackTrace();
				error = e;
			} finally {
				try {
					if (uh != null) {
						uh.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Clearing isRunning here lets the polling loop in run finish even after an error.
				canRun = false;
				isRunning = false;
			}
		}
	}	
	
	private class MolData {
		public int id = 0;
		public byte[] molString = null;
		public boolean chiralFlag = false;
	}
	
	/**
	 * IDs whose lookup finds no row or a null cd_structure are skipped and the next ID is tried.
	 * It returns null once the cursor is exhausted or pw is cancelled, which ends the worker loop.
	 * The chiral flag is set when cd_flags contains 'c'.
	 */
	private synchronized MolData getNextMolData() throws SQLException {
		MolData result = null;
		while (!pw.isCanceled() && idResultSet.next()) {
			int id = idResultSet.getInt(1);
			byte[] molfile = null;
			boolean chiralFlag = false;
			readerStatement.setInt(1, id);
			ResultSet rs = readerStatement.executeQuery();
			try {
				if (rs.next()) {
					molfile = DatabaseTools.readBytes(rs, 1);
					String flags = rs.getString(2);
					if (flags != null && flags.indexOf('c') != -1) {
						chiralFlag = true;
					}
				}
			} finally {
				rs.close();
			}
			if (molfile != null) {
				result = new MolData();
				result.molString = molfile;
				result.chiralFlag = chiralFlag;
				result.id = id;
				break;
			}
		}
		return result;
	}
	
	public Regenerator(ConnectionHandler ch, String tableName,
					   boolean changeStandardization, String standardizerConfig, 
					   Map chemTermColCfg, 
					   ProgressWriter pw, int threadCount) {
		// Starts from DEFAULT_THREADS (2), replaced by availableProcessors when that method exists
		// and capped at 8, e.g. 16 cores give 8. A positive argument overrides this without the
		// cap, e.g. 12 gives 12. A handler lacking driver or URL forces 1, since extra connections
		// are copies of ch that must connect.
		try {
			this.threadCount = Runtime.getRuntime().availableProcessors();
		} catch (NoSuchMethodError e) {
		}
		if (this.threadCount > MAX_AUTO_THREADS) {
			this.threadCount = MAX_AUTO_THREADS;
		}
		this.tableName = tableName;		
		this.changeStandardization = changeStandardization;
		this.standardizerConfig = standardizerConfig;
		this.chemTermColCfg = chemTermColCfg;
		this.pw = pw;
		if (threadCount > 0) {
			this.threadCount = threadCount;
		}
		if (ch.getDriver() == null || ch.getUrl() == null) {
			this.threadCount = 1;
		}
		this.ch = ch;
	}
	
	public void run() throws SQLException, PropertyNotSetException {
		Connection con = ch.getConnection();
		tableName = TableInfo.getTableNameWithSchema(con, tableName);
		// Without a caller's writer, a placeholder is created so workers can log and check
		// cancellation.
		if (pw != null) {
			int rowCount = DBUtil.getRowCount(con, tableName);
			pw.setMaximum(rowCount);
		} else {
			pw = new ProgressWriter("", 0L, 1L);
		}
		
		if (chemTermColCfg != null) {
			TableInfo.saveChemTermColNamesAndExprs(ch, new DatabaseProperties(ch), tableName, chemTermColCfg);
		}
		String sql = "SELECT cd_id FROM " + tableName;
		idReaderStmt = con.createStatement();
		idResultSet = idReaderStmt.executeQuery(sql);
		sql = "SELECT cd_structure, cd_flags FROM " + tableName + " WHERE cd_id=?";
		readerStatement = con.prepareStatement(sql);
		// The standardizer config property is written before any worker is created.
		if (changeStandardization) {
			DatabaseProperties prop = new DatabaseProperties(ch);
			prop.setProperty("table." + tableName + ".standardizerConfig", standardizerConfig);
		}
		connections = new ConnectionHandler[threadCount];
		// Slot 0 reuses the caller's handler, which also holds the ID cursor; only slots 1 and up
		// are new and closed in the finally block below.
		connections[0] = ch;
		for (int x = 1; x < threadCount; x++) {
			connections[x] = new ConnectionHandler(ch);
			try {
				connections[x].connect();
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
		}
		regenThreads = new RegenThread[threadCount];
		for (int x = 0; x < threadCount; x++) {
			regenThreads[x] = new RegenThread(this, connections[x]);
		}
		for (int x = 0; x < threadCount; x++) {
			// isRunning is set before start so that the polling loop cannot see every flag false
			// before the threads begin.
			regenThreads[x].isRunning = true;
			regenThreads[x].start();
		}
		final String notePrefix = "Molecule count: ";
		while (true) {
			boolean finished = true;
			for (int x = 0; x < threadCount; x++) {
				if (regenThreads[x].isRunning) {
					finished = false;
					break;
				}
			}
			if (finished) {
				break;
			}
			try {
				pw.setProgress(counter);
				pw.setNote(notePrefix + counter);
				Thread.sleep(100);				
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
		try {
			// The table version is recorded only when the run was not cancelled.
			if (!pw.isCanceled()) {
				DatabaseProperties prop = new DatabaseProperties(ch);
				prop.setProperty("table." + tableName + ".version", "" + VersionInfo.JCHEM_TABLE_VERSION);
			}
		} finally {
			for (int x = 1; x < connections.length; x++) {
				connections[x].close();
			}
			readerStatement.close();
			idReaderStmt.close();
		}
		return;
	}	
}
