/*
 * Command-line installer helper with two actions, picked by the first argument; the second
 * argument supplies the schema as the text before its first "/", uppercased. "prepare-sqlscript"
 * copies an SQL script, swapping each placeholder line for a PL/SQL return of that schema name.
 * "register-urls" takes one endpoint from the third argument or many from service-urls.txt and
 * checks each with checkEndPoint. It then writes register-urls.sql, which clears old endpoint
 * properties and registers the endpoints under numbered keys.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.jcservcli.BlockingClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ChUrl {

	public static final String INSTALL_SCHEMA_PLACE_HOLDER = "&1";
	
	/**
	 * The whole line holding "&1" is replaced, not just the placeholder: with schema "JCHEM", "v
	 * := '&1';" becomes "return 'JCHEM';". Every output line, the last included, ends with CRLF
	 * when the file separator is a backslash and with LF otherwise.
	 */
	private static void prepareSqlScript(String schemaName, File infile, File outfile) throws Exception {
		String eol = "\n";
		if (File.separatorChar == '\\') eol = "\r\n";
		BufferedReader in = new BufferedReader(new FileReader(infile));
		BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			int idx = line.indexOf(INSTALL_SCHEMA_PLACE_HOLDER);
			if (idx != -1) {
				line = new StringBuffer("return '").append(schemaName).append("';").toString();
			}
			out.write(line);
			out.write(eol);
		} 
		in.close();
		out.close();
	}
	
	/**
	 * Thrown by checkEndPoint when an endpoint reports a version other than this build's.
	 */
	static public class BadServiceVersion extends Exception {
		public BadServiceVersion(String msg) {
			super(msg);
		}
	}
	
	
	/**
	 * Returns null when no URL is given and service-urls.txt is missing from the working
	 * directory. A given URL that fails the check throws, while bad lines in the file are only
	 * skipped.
	 */
	public static ArrayList getServiceEndPoints(String cmdUrl)
										throws Exception {
		ArrayList endPointList = null;
		if (cmdUrl != null) {
			checkEndPoint(cmdUrl);
			endPointList = new ArrayList();
			endPointList.add(cmdUrl);
		} else {
			File infile = new File("service-urls.txt");
			if (infile.exists()) {
				endPointList = getServiceEndPointsFromFile(infile);
			} 
		}
		return endPointList;
	}

	
	
	/**
	 * Each line is one endpoint, blank lines included. A line whose check throws is reported on
	 * stderr and left out, so the list may come back empty.
	 */
	public static ArrayList getServiceEndPointsFromFile(File infile)
										throws Exception {
		ArrayList endPointList = new ArrayList();
		BufferedReader br = new BufferedReader(new FileReader(infile));
		try {
			for (String endPoint = br.readLine(); endPoint != null; endPoint = br.readLine()) {
				try {
					checkEndPoint(endPoint);
					endPointList.add(endPoint);
				} catch (Exception e) {
					System.err.println(e.getMessage());
					System.err.println(new StringBuffer().append(">>>>> Service endpoint '")
						.append(endPoint).append("' not registered.").toString());
				}
			}
		} finally {
			br.close();
		}
		return endPointList;
	}
	
	
	/**
	 * Closing the reader also closes System.in, so no further console input can be read
	 * afterwards.
	 */
	public static ArrayList getServiceEndPointsInteract()
										throws Exception {
		ArrayList endPointList = new ArrayList();
		String endPoint = null;
		System.out.println("Please, enter a JChem Service endpoint");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			endPoint = br.readLine();
		} finally {
			br.close();
		}
		checkEndPoint(endPoint);
		endPointList.add(endPoint);
		return endPointList;
	}
	
	
	/**
	 * Asks the "misc" service with a fixed request string and requires the reply to equal
	 * VersionInfo.JCHEM_VERSION exactly; the BadServiceVersion message names both versions and the
	 * endpoint.
	 */
	public static void checkEndPoint(String endPoint)
							throws Exception {
		BlockingClient client = new BlockingClient();
		String version = client.callService(endPoint, "misc", "JChemVer{JCARTMIS~CRECORD_STOP}__");
		if (!version.equals(VersionInfo.JCHEM_VERSION)) {
			String errMsg = new StringBuffer().append("JChem Cartridge version installed: ")
								.append(VersionInfo.JCHEM_VERSION).toString();
			errMsg = new StringBuffer().append(errMsg).append(", version for service endpoint (")
											.append(endPoint).append("): ").append(version).toString();
			throw new BadServiceVersion(errMsg);
		} 
	}
	
	
	/**
	 * The leading block deletes old endpoint properties only when JC_IDX_PROPERTY exists, with
	 * doubled quotes escaping the LIKE literal inside execute immediate. Each statement is
	 * followed by "/" and the script ends with quit. Numbering starts at 1: endpoints [a, b]
	 * become jchem.service.endPoint.url.1 = a and jchem.service.endPoint.url.2 = b.
	 */
	private static void createEndPointInstallScript(ArrayList endPointList, File outputFile) throws Exception {
		FileWriter out = new FileWriter(outputFile);
		try {
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("declare\n"); 
			sqlBuffer.append("i number;\n");
			sqlBuffer.append("begin\n"); 
			sqlBuffer.append("select count(*) into i from user_tables where table_name = '");
			sqlBuffer.append("JC_IDX_PROPERTY");
			sqlBuffer.append("';\n");
			sqlBuffer.append("if (i > 0) then\n"); 
			sqlBuffer.append("execute immediate 'delete from jc_idx_property where prop_name like ''");
			sqlBuffer.append("jchem.service.endPoint.url");
			sqlBuffer.append(".%''';\n");
			sqlBuffer.append("end if;\n");
			sqlBuffer.append("end;\n");
			sqlBuffer.append("\n");
			sqlBuffer.append("/");
			sqlBuffer.append("\n");
			for (int ix=0; ix<endPointList.size(); ix++) {
				String endPoint = (String)endPointList.get(ix);
				sqlBuffer.append("call jchem_core_pkg.set_master_property(null, '");
				sqlBuffer.append("jchem.service.endPoint.url");
				sqlBuffer.append(".").append(ix+1).append("', '").append(endPoint).append("')");
				sqlBuffer.append("\n");
				sqlBuffer.append("/");
				sqlBuffer.append("\n");			
			}
			sqlBuffer.append("quit");
			out.write(sqlBuffer.toString());
		} finally {
			out.close();
		}
	}
	
	
	/**
	 * Any failure, such as missing arguments or a bad action, is printed and ends the process with
	 * exit status 1.
	 */
	public static void main(String [] args) {
		try {
			String action = args[0];
			// "jchem/tiger" yields "JCHEM"; an argument without "/" makes substring throw.
			String schema = args[1].substring(0, args[1].indexOf("/"));
			schema = schema.toUpperCase();
			if (action.equals("prepare-sqlscript")) {
				File inputFile = new File(args[2]);
				// The output sits beside the input with "_" appended, e.g. "install.sql" becomes
				// "install.sql_".
				File outputFile = new File(new StringBuffer().append(args[2]).append("_").toString());
				prepareSqlScript(schema, inputFile, outputFile);
			} else if (action.equals("register-urls")) {
				String cmdUrl = null;
				// A blank third argument counts as absent, so the endpoint file is used instead.
				if ((args.length > 2) && (args[2].trim().length() > 0))
					cmdUrl = args[2].trim();
				ArrayList endPointList = getServiceEndPoints(cmdUrl);
				File outputFile = new File("register-urls.sql");
				createEndPointInstallScript(endPointList, outputFile);
			} else {
				throw new IllegalArgumentException(new StringBuffer()
										.append("Bad argument: ").append(action).toString());
			}
		} catch(Throwable tbl) {
			tbl.printStackTrace();
			System.exit(1);
		}
	}
	
}
