/*
 * Holds Oracle connection settings and opens a single JDBC thin connection on first demand,
 * reusing it afterwards. getInstance builds the shared instance with an empty argument array, so
 * that instance keeps the default host, port, sid and credentials. printProgress writes to stdout
 * and print to stderr.
 */
package beldetia.jchem.cartridge.install;

import java.sql.Connection;
import java.sql.DriverManager;

public class Installer {

	private static Installer instance;

	public static Installer getInstance() throws Exception {
		if (instance == null) {
			instance = new Installer(new String[0]);
		}
		return instance;
	}
	
	
	private String hostName = "localhost";
	private int port = 1521;
	private String sid = "mydb";
	private String userName = "jchem";
	private String password = "tiger";
	
	private Connection conn;

	
	/**
	 * Each recognised flag consumes the next argument as its value, and unrecognised arguments are
	 * ignored. A flag given as the last argument throws ArrayIndexOutOfBoundsException.
	 */
	public Installer(String[] args) throws Exception {
		super();
		for (int ix=0; ix<args.length; ix++) {
			if (args[ix].equals("--hostname")) {
				hostName = args[++ix];
			} if (args[ix].equals("--port")) {
				port = Integer.parseInt(args[++ix]);
			} if (args[ix].equals("--sid")) {
				sid = args[++ix];
			} if (args[ix].equals("--username")) {
				userName = args[++ix];
			} if (args[ix].equals("--password")) {
				password = args[++ix];
			} 
		}
	}
	
	
	public Connection getConnection() throws Exception {
		if (conn == null) {
			String driver = "oracle.jdbc.driver.OracleDriver";
			String dbUrl = new StringBuffer().
								append("jdbc:oracle:thin:@")
								.append(hostName).append(":")
								.append(port).append(":").append(sid)
								.toString();
			Class.forName(driver);
			conn = DriverManager.getConnection(dbUrl, userName, password);
		}
		return conn;
	}
	
	
	public void printProgress(String msg) {
		System.out.println(msg);
	}
	
	
	public void print(String msg) {
		System.err.println(msg);
	}
}
