/*
 * Installs PL/SQL objects from a script file through the connection of the shared Installer. Lines
 * from a "create" line up to a "/" line are trimmed, lowercased, joined and executed as one
 * statement. After each run, user_errors is queried for the object named in the create line. Any
 * error aborts with an exception, while success prints a progress line. DbObject carries the type
 * and name used for that lookup and for messages.
 */
package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

public class ParseInstallPlsqlFile {

	private String path;
	
	public ParseInstallPlsqlFile(String path) {
		super();
		this.path = path;
	}
	
	
	/**
	 * Lines outside a create…"/" span are ignored, and text after the last "/" is never executed.
	 * Every "/" line must follow a "create" line, since it reads the open buffer.
	 */
	public void parseInstall() throws Exception {
		FileReader freader = new FileReader(path);
		try {
			BufferedReader breader = new BufferedReader(freader);
			String line = breader.readLine();
			DbObject dbObject = null;
			StringBuffer installTextBuffer = null;
			while (line != null) {
				line = line.trim().toLowerCase();
				if (line.startsWith("create")) {
					installTextBuffer = new StringBuffer();
					installTextBuffer.append("\n").append(line);
					dbObject = extractObject(line);
				} else if (line.startsWith("/")) {
					installPlsql(dbObject, installTextBuffer.toString());
					installTextBuffer = null;
				} else if (installTextBuffer != null) {
					installTextBuffer.append("\n").append(line);
				}
				line = breader.readLine();
			}
		} finally {
			freader.close();
		}
	}
	
	
	/**
	 * "create or replace package body foo as" gives type "package body" and name "foo"; "create
	 * function bar return number" gives ("function", "bar"). The line must hold enough tokens, or
	 * nextToken throws.
	 */
	private DbObject extractObject(String line) {
		String typeName = null;
		String objectName = null;
		line = line.trim();
		
		StringTokenizer tokenizer = new StringTokenizer(line);
		String token = tokenizer.nextToken();						// create
		token = tokenizer.nextToken();				// or / package
		if (token.equals("or")) {
			token = tokenizer.nextToken();			// replace
			typeName = tokenizer.nextToken();		// function/ procedure ...
		} else {
			typeName = token;
		}
		token = tokenizer.nextToken();				// type name or 'body' if "create or replace package" syntax
		if (token.equals("body")) {
			typeName = new StringBuffer().append(typeName).append(" body").toString();
			token = tokenizer.nextToken();			// type name
		}
		objectName = token;
		
		return new DbObject(typeName, objectName);
	}
	
	
	/**
	 * The object is checked in user_errors after executing because Oracle can create a PL/SQL
	 * object that has compilation errors. The check matches the lowercased type and name that
	 * parseInstall produced.
	 */
	public void installPlsql(DbObject dbObject, String installText) throws Exception {
		Statement stmt = getConnection().createStatement();
		try {
			stmt.execute(new StringBuffer().append(installText).append("\n").toString());
		} finally {
			stmt.close();
		}
		String errors = getErrors(dbObject);
		if (errors != null) {
			throw new Exception(new StringBuffer().append("Could not create object: ").append(dbObject).append(":\n").append(errors).toString());
		} else {
			String progress = new StringBuffer().append(dbObject).append(" created ").toString();
			Installer.getInstance().printProgress(progress);
		}
	}
	
	
	/**
	 * Returns null when no error rows exist; otherwise it reports only the first row as its text,
	 * a newline, then "line:position", e.g. "…\n12:5". Both sides are lowercased so that the
	 * lowercased DbObject matches.
	 */
	public String getErrors(DbObject dbObject) throws Exception {
		String errors = null;
		String sql = "select text, line, position from user_errors where lower(name) = ? and lower(type) = ?";
		PreparedStatement ps = getConnection().prepareStatement(sql);
		try {
			ps.setString(1, dbObject.getName());
			ps.setString(2, dbObject.getType());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				errors = rs.getString(1);
				errors = new StringBuffer().append(errors).append("\n").append(rs.getInt(2)).append(":").append(rs.getInt(3)).toString();
			}
		} finally {
			ps.close();
		}
		return errors;
	}
	
	
	private Connection getConnection() throws Exception {
		return Installer.getInstance().getConnection();
	}
	
	
	
	public static class DbObject {
		
		private String type;
		
		private String name;
		
		
		public DbObject(String type, String name) {
			super();
			this.type = type;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String toString() {
			return new StringBuffer().append(type).append(" '").append(name).append("'").toString();
		}
	}

	/**
	 * Runs the installer on one fixed local script path against the default connection settings.
	 */
	public static void main(String [] args) throws Exception {
		String testPath = "C:\\users\\jdoe\\work\\cvs.main\\jchem\\jchemsite\\cartridge\\jchem_util.sql";
		
		ParseInstallPlsqlFile plsqlInstaller
						= new ParseInstallPlsqlFile("C:\\users\\jdoe\\work\\cvs.main\\jchem\\jchemsite\\cartridge\\jchem_util.sql");
		plsqlInstaller.parseInstall();
		
	}
}
