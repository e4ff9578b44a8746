/*
 * Collects timing profiles of insert and search operations and reports host details. A request of
 * exactly four bytes starts a session by creating the shared static profileList. While the session
 * runs, other code appends profile objects and timestamp chunks to that list. A stop request
 * carries options and ';'-separated timestamp sets, which are matched by position to the collected
 * profiles and copied into them before the list is serialized back. Search profiles also get a row
 * count of their table, cached in tableSizeCache until the next start. doGet separately serializes
 * a HostEnv or JcsrvHost snapshot.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.InsertProfile;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.util.DotfileUtil;
import beldetia.util.StringConverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JChemProfiler extends JChemServletBase implements Debug {
	
	
	/** profiling list: holds the current profiling data,
	 * StringBuffer chunks and InsertProfile / SearchProfile objects;
	 * null while no profiling is in progress
	 * */
	public static ArrayList profileList;
	
	/** holds the cached table sizes */
	public static Map tableSizeCache = new HashMap();
	/**
	 * Server info of the servlet container, set in init and copied into each JcsrvHost; null until
	 * init has run.
	 */
	public String containerInfo;
	
	
	/**
	 * Only command=getdata is answered; datatype hostenv or jcsrvhost selects the object, and any
	 * other datatype serializes null. A missing parameter makes equals throw NullPointerException,
	 * which ends up wrapped in ServletException.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		try {
			String command = request.getParameter("command");
			if (command.equals("getdata")) {
				Object object = null;
				
				String dataType = request.getParameter("datatype");
				if (dataType.equals("hostenv")) {
					object = createHostEnv();
				} else if (dataType.equals("jcsrvhost")) {
					object = createJcsrvHost();
				}

				response.setContentType("application/octet-stream");
				OutputStream out = response.getOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(object);
				objOut.close();
			}
		} catch (IllegalStateException is) {
			throw is;
		} catch (Throwable tbl) {
			tbl.printStackTrace();
			throw new ServletException(tbl);
		}
	}

	public HostEnv createHostEnv() throws Exception {
		HostEnv hostEnv = new HostEnv();
		hostEnv.hostName = getHostName();
		hostEnv.osName = System.getProperty("os.name");
		hostEnv.osVersion = System.getProperty("os.version");
		hostEnv.nrOfCpus = Runtime.getRuntime().availableProcessors();
		hostEnv.cpuVendor = System.getProperty("sun.cpu.isalist");
		// CPU speed is not measured, so it is reported as zero.
		hostEnv.cpuSpeed = 0;
		
		return hostEnv;
	}
	
	public JcsrvHost createJcsrvHost() throws Exception {
		JcsrvHost jcsrvHost = new JcsrvHost(createHostEnv());
		jcsrvHost.jcsrvContainer = containerInfo;
		jcsrvHost.jvmVersion = System.getProperty("java.vm.version");
		jcsrvHost.jchemVersion = VersionInfo.JCHEM_VERSION;
		jcsrvHost.nrOfThreadsPerOp = JChemCached.getJChemServerProperties().getJcSearchThreadsPerCallEffective();
		
		return jcsrvHost;
	}
	
	public void process(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[20480000];
		int bufferIdx = 0;
		// Reads until end of stream or until the buffer is full; a full buffer only produces a
		// trace message and the remaining input is left unread.
		for (int readCount = in.read(buffer, bufferIdx, buffer.length - bufferIdx); readCount != -1 && bufferIdx < buffer.length; readCount = in.read(buffer, bufferIdx, buffer.length - bufferIdx) ) {
			bufferIdx += readCount;
		}
		if (bufferIdx == buffer.length) {
			trace("JChemProfiler.process: read buffer is full, there may be too much data received");
		}
		
		// The first 4 bytes are a header that is skipped. Exactly 4 bytes means start, and
		// anything longer means stop, with the rest decoded as ASCII.
		if (bufferIdx < 4) {
			throw new Exception("JChemMisc.profiling: read less then 4 bytes: " + bufferIdx);
		} 
		String pdata = null;
		if (bufferIdx > 4) {
			pdata = new String(buffer, 4, bufferIdx-4, "ASCII");
			List l = stopProfiling(pdata);
			// A force stop with no running session yields null, so an empty list is serialized
			// instead.
			if (l == null) {
				l = new ArrayList();
			}
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(l);
			
		} else {
			// A start writes nothing to the output stream.
			startProfiling();
		}
	}
	
	/** invoked when the request carries nothing beyond the 4-byte header */
	private synchronized static void startProfiling() throws Exception {
		// Only one session can exist at a time, so a second start fails until a stop.
		if (profileList != null) {
			throw new IllegalStateException("Profiling has already been started");
		} 
		
		profileList = new ArrayList();
		// Clearing the cache makes each session count table rows afresh.
		tableSizeCache.clear();
	}
	
	/** invoked when the request carries data after the 4-byte header */
	private synchronized static List stopProfiling(String data) throws Exception {
		// With no session, data beginning with force=true returns null quietly; any other data
		// fails.
		if (profileList == null) {
			// the profiling have already been stopped
			if (data.startsWith("force=true")) {
				return null;
			} else {
				throw new IllegalStateException("Profiling has already been stopped");
			}
		}
		// The list is detached under the lock; from here on isProfiling returns false.
		ArrayList l = profileList;
		// clear the profile list
		profileList = null;
		
		// The options text precedes the marker, and the timestamp sets follow it.
		int idxOptEnd = data.indexOf("{STOPPROFILE_OPTIONS_END}");
		String options = data.substring(0, idxOptEnd);
		// A force stop returns the collected profiles without filling in timestamps.
		if (options.startsWith("force=true")) {
			// this is a 'force stop' request, do not fill the whole set
			return l;
		}
		
		int idxPlainDataStart = idxOptEnd + "{STOPPROFILE_OPTIONS_END}".length();
		data = data.substring(idxPlainDataStart);
		ArrayList rawPointSetList = new ArrayList();
		StringTokenizer rowPointSetData = new StringTokenizer(data,"{END_PROFILE_SET}");
		while (rowPointSetData.hasMoreTokens() ) {
			rawPointSetList.add(rowPointSetData.nextToken());	
		}
		
		// Any options value other than search or insert returns the profiles as collected.
		if (options.equals("search")) {
			completeSearchProfiles(rawPointSetList, l);
		} else if (options.equals("insert")) {
			completeInsertProfiles(rawPointSetList, l);
		}
		
		return l; 
	}
	
	private static void completeSearchProfiles(ArrayList rawPointSetList, ArrayList searchProfileList) throws Exception {
		// Set i fills profile i, so both counts must match; for example, 3 sets against 2 profiles
		// throws.
		if (rawPointSetList.size() != searchProfileList.size()) {
			throw new Exception("rawPointSetList.size() = " + rawPointSetList.size() + ", searchProfileList.size() = " + searchProfileList.size());
		}
		for (int ix = 0; ix < rawPointSetList.size(); ix++) {
			String rawPointSet = (String) rawPointSetList.get(ix);
			SearchProfile sp = (SearchProfile) searchProfileList.get(ix);
			processSearchProfile(rawPointSet, sp);
		}
	}
	
	private static void processSearchProfile(String rawPointSet, SearchProfile sp) throws Exception {
		// Expects exactly six ';'-separated longs, assigned in field order. For example,
		// "1;2;3;4;5;6" gives sentFromOracle=1 up to endFetch=6. Fewer values make nextToken
		// throw, and more values throw below.
		StringTokenizer stRest = new StringTokenizer(rawPointSet, ";");
		
		// The table size is looked up first, which may run a count query.
		sp.tableSize = getTableSize(sp.tableName);
		sp.sentFromOracle = Long.parseLong(stRest.nextToken());
		sp.receivedByOracle = Long.parseLong(stRest.nextToken());
		sp.startCdid2Rowid = Long.parseLong(stRest.nextToken());
		sp.endCdid2Rowid = Long.parseLong(stRest.nextToken());
		sp.startFetch = Long.parseLong(stRest.nextToken());
		sp.endFetch = Long.parseLong(stRest.nextToken());
		
		if (stRest.hasMoreTokens()) {
			throw new Exception("Too many profile elements in set");
		}
	}
	
	private static void completeInsertProfiles(ArrayList rawPointSetList, ArrayList insertProfileList) throws Exception {
		if (rawPointSetList.size() != insertProfileList.size()) {
			throw new Exception("rawPointSetList.size() = " + rawPointSetList.size() + ", insertProfileList.size() = " + insertProfileList.size());
		}
		for (int ix = 0; ix < rawPointSetList.size(); ix++) {
			String rawPointSet = (String) rawPointSetList.get(ix);
			InsertProfile ip = (InsertProfile) insertProfileList.get(ix);
			processInsertProfile(rawPointSet, ip);
		}
	}
	
	private static void processInsertProfile(String rawPointSet, InsertProfile ip) throws Exception {
		// Expects exactly eight ';'-separated longs in the order plsqlEntered to backInPlsql.
		StringTokenizer stRest = new StringTokenizer(rawPointSet, ";");
		
		ip.plsqlEntered = Long.parseLong(stRest.nextToken());
		ip.jspEntered = Long.parseLong(stRest.nextToken());
		ip.leaveJspForServlet = Long.parseLong(stRest.nextToken());
		ip.backFromServlet = Long.parseLong(stRest.nextToken());
		ip.insertPsReady = Long.parseLong(stRest.nextToken());
		ip.startUpdateTracking = Long.parseLong(stRest.nextToken());
		ip.leaveJspForPlsql = Long.parseLong(stRest.nextToken());
		ip.backInPlsql = Long.parseLong(stRest.nextToken());
		
		if (stRest.hasMoreTokens()) {
			throw new Exception("Too many profile elements in set");
		}
	}
	
	private static int getTableSize(String tableName) throws Exception {
		// A cached count avoids a query until the next start clears the cache.
		Integer tableSize = (Integer) tableSizeCache.get(tableName);
		if (tableSize != null) {
			return tableSize.intValue();
		}
		
		
		Connection conn = getCartridgeConnection();
		
		try {
			String stmt = "SELECT count(*) FROM " + tableName;
			PreparedStatement ps = conn.prepareStatement(stmt);
			ResultSet rs = ps.executeQuery();
			// count(*) always returns a single row.
			rs.next();
			int tsize = rs.getInt(1);
			
			tableSizeCache.put(tableName, new Integer(tsize));
			
			return tsize;
			
		} finally {
			// The connection is closed whether or not the query succeeds.
			close(conn);
		}
	}
	
	/**
	 * Returns the text after the first occurrence of optName plus one separator character, up to
	 * the next comma or the end. For example, "a=1,b=2" with "b": index 4, start 6, no comma
	 * follows, so it returns "2". It returns null when optName is absent.
	 */
	private static String getOptionValue(String options, String optName) {
		int idxStart = options.indexOf(optName);
		if (idxStart == -1) {
			return null;
		}
		idxStart = idxStart + optName.length() + 1;
		
		int idxEnd = options.indexOf(",", idxStart);
		
		if (idxEnd == -1) {
			return options.substring(idxStart);
		} else {
			return options.substring(idxStart, idxEnd);
		}
	}
	
	/** this method returns whether profiling in progress */ 
	public static synchronized boolean isProfiling() {
		return profileList != null;
	}
	
	/** creates a new insert profile and adds it to the profiling list
	 * (profiling must be in progress)
	 * */
	public static InsertProfile createNewInsertProfile() {
		// profileList must be non-null here, otherwise add throws NullPointerException.
		InsertProfile ip = new InsertProfile();
		profileList.add(ip);
		return ip;
	}
	
	/** appends the current time as a new point to the last profile */
	public static void newProfilePoint() {
		// The timestamp is in milliseconds, taken from the system clock.
		addProfileChunk(String.valueOf(System.currentTimeMillis()));
	}
	
	
	public synchronized static SearchProfile createNewSearchProfile() {
		// profiling must be in progress
		SearchProfile sp = new SearchProfile();
		profileList.add(sp);
		return sp;
	}
	
	public synchronized static SearchProfile getLastSearchProfile() {
		// The last list element must be a SearchProfile.
		return (SearchProfile) profileList.get(profileList.size() - 1);
	}
	
	public static void addProfileChunk(String chunk) {
		// profiling must be in progress
		int lastIdx = profileList.size() - 1;
		// The last list element must be a StringBuffer, otherwise the cast throws
		// ClassCastException.
		StringBuffer b = (StringBuffer) profileList.get(lastIdx);
		// A separator goes only between chunks: appending "10" to an empty buffer gives "10", and
		// then "12" gives "10;12".
		if (b.length() > 0) {
			b.append(";");
		}
		b.append(chunk);
	}
	
	public synchronized static StringBuffer getLastProfile() {
		// profiling must be in progress
		return (StringBuffer) profileList.get(profileList.size() - 1);
	}

	private static void close(Connection conn) throws Exception {
		if (conn != null) {
			conn.close();
		}
	}
	
	public static Connection getCartridgeConnection() throws Exception {
		return getConnection(".cartridge");
	}
	
	
	public static Connection getTestDataConnection() throws Exception {
		return getConnection(".testdata");
	}
	
	public static Connection getConnection(String propExtension) throws Exception {
		// Builds the properties file path from the dot directory and propExtension, trimming a
		// trailing separator so it is not doubled. For example, with ".cartridge" the path is the
		// dot directory followed by a separator and ".cartridge".
		String fileSep =  System.getProperty("file.separator");
		String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
		
		if ( chemDir.endsWith(fileSep) ) chemDir = chemDir.substring(0, chemDir.length() - 1 );
		String propsFileName = chemDir + fileSep + propExtension;

			
		Properties props = new Properties();
		try {
			props.load(new FileInputStream(propsFileName));
		} catch (FileNotFoundException fnfExc) {
			// A missing file gets a configuration message; other IO errors are printed and
			// rethrown.
			throw new Exception("Please, set the JDBC connection properties for Tomcat");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		String url = props.getProperty("url");
		String driver = props.getProperty("driver");

		String login = props.getProperty("login");
		String password = props.getProperty("password");
		
		// Only the cartridge password passes through StringConverter.megfejt; the test data
		// password is used as stored.
		if (propExtension.equals(".cartridge")) {
			// the stored password is encoded
			password = StringConverter.megfejt(password);
		}
		// Loading the driver class lets DriverManager find it for the url.
		Class.forName(driver);

		return DriverManager.getConnection(url, login, password);

	}
	
	public static String getHostName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}
	
	public static void main(String[] args) {
		// Lists all JVM system properties on standard output.
		Properties props = System.getProperties();
		props.list(System.out);
	}
	
	public void init(ServletConfig servletConfig) throws ServletException {
		ServletContext ctx = servletConfig.getServletContext();
		// Container info is captured before super.init runs.
		containerInfo = ctx.getServerInfo();
		super.init(servletConfig);
	}
}
