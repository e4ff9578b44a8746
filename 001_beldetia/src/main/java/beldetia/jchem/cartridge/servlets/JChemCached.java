package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.interop.core.InteropConnectionFactory;
import beldetia.jchem.interop.core.InteropJChemSearch;
import beldetia.jchem.interop.core.JChemServerProperties;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * This class processes the search requests received via the Tunnel.
 * This class has the advantage over the base classes that DB connections are cached.
 *
 * Rules for User Authority based search:
 *  - username + password authentication is used if a password has been set for the user
 *  - only if username + password is not found then it
 *  will fall back on superuser connection
 *  If this is not allowed from the Oracle side either: exception is thrown
 */

public class JChemCached extends JChemServletBase
    implements InteropConnectionFactory, ServletContextListener {

  private static JChemServerProperties cartridgeProperties;

  public static volatile boolean traceDriverVersion = true;

  static final Hashtable userPasswords = new Hashtable();

  static{
    try{
      cartridgeProperties = new JChemCartProperties();
      cartridgeProperties.load();
    } catch(Throwable tbl){
      tbl.printStackTrace();
      throw new RuntimeException(tbl);
    }
  }

  public static JChemServerProperties getJChemServerProperties(){
    return cartridgeProperties;
  }

  public static synchronized void setJChemServerProperties(JChemServerProperties props){
    cartridgeProperties = props;
  }

  /**
   * Reads the request from the input stream, performs the search
   * and writes the hits to the output stream.
   * Takes care of the profiling, too.
   */
  public void process (InputStream in, OutputStream out) throws Exception {
    // Start collecting profiling information
    if(JChemProfiler.isProfiling()){
      SearchProfile sp = JChemProfiler.createNewSearchProfile();
      sp.receivedFromOracle = System.currentTimeMillis();
    }

    // Read the stream entirely to a String
    StringBuffer dataBuffer = new StringBuffer("");
    byte[] buffer = new byte[4096];
    int readCount = in.read(buffer);
    while (readCount != -1){
      dataBuffer.append(new String(buffer, 0, readCount));
      readCount = in.read(buffer);
    }
    String data = dataBuffer.toString();

    // Do the work
    int[] cdIds = doPerform(data);

    pumpHits(out, cdIds);

    if(JChemProfiler.isProfiling()){
      JChemProfiler.getLastSearchProfile().sentToOracle = System.currentTimeMillis();
    }
  }

  /**
   * Parses the tunneled request data and performs the search operation.
   */
  private int[] doPerform(String data) throws Exception {
    // Format of the tunneled data:
    // 'currentUserSchemaName{CURRENT_USER}' +
    // 'jcPropTabName{JCPROPTABNAME_END}' +
    // 'queryTypeToken{STRUCTURE_TABLE_START}' +
    // 'qualifiedTableName{' +
    // 'QUERY_START}' +
    // 'query' +
    // '{COMPARE_OPTS_BEGIN}' +
    // 'options' +
    // '{COMPARE_OPTS_END}' +
    // 'crdnPrdct/opSymbol';

    // Current user schema name
    int currentUserSchemaEnd = data.indexOf("{CURRENT_USER}");
    String currentUser = data.substring(0, currentUserSchemaEnd);

    // Property table name
    int idxPropTableNameStart = currentUserSchemaEnd + "{CURRENT_USER}".length();
    int idxPropTableNameEnd = data.indexOf("{JCPROPTABNAME_END");
    String propTableName = data.substring(idxPropTableNameStart, idxPropTableNameEnd);

    // JChem operator
    int idxSearchTypeStart = idxPropTableNameEnd + "{JCPROPTABNAME_END}".length();
    int idxSearchTypeEnd = data.indexOf("{STRUCTURE_TABLE_START}");
    String searchTypeToken = data.substring(idxSearchTypeStart, idxSearchTypeEnd);

    // Qualified table name that may optionally contain a semicolon ';'
    // followed by indexed column name and optional filter query table name
    // for chemical indexes, before the '{' character
    String qualifTableName = null;  // the structure table name, if a search with an index is done,
                                    // it will be the original structure table name

    String indexedColumn = null; //Column of the index, in which the index is to be used (only for chemical indexes)
    String indexTable = null; //Filter query table name if chemical index is used
    int idxTableNameStart = idxSearchTypeEnd + "{STRUCTURE_TABLE_START}".length();
    int idxTableNameEnd = -1;
    int idxDbObjectsEnd = data.indexOf("{QUERY_START}");
    int idxIndexedColStart = data.indexOf(';', idxTableNameStart);
    if(idxIndexedColStart == -1 || idxIndexedColStart >= idxDbObjectsEnd){ //no optional db object name has been passed
      idxTableNameEnd = idxDbObjectsEnd;
    } else {
      idxTableNameEnd = idxIndexedColStart;
      idxIndexedColStart++;
      int idxIndexedColEnd = data.indexOf(';', idxIndexedColStart);
      if(idxIndexedColEnd == -1){
        throw new Exception("Internal error: No index table specified");
      }
      indexedColumn = data.substring(idxIndexedColStart, idxIndexedColEnd);
      int idxIndexTableStart = idxIndexedColEnd + 1;
      int idxIndexTableEnd = idxDbObjectsEnd;
      indexTable = data.substring(idxIndexTableStart, idxIndexTableEnd);
    }
    qualifTableName = data.substring(idxTableNameStart, idxTableNameEnd);

    // Query as a String (SMARTS, SMILES, etc.)
    // The data after the '{QUERY_START}' is queryStructure in any cases
    int idxQueryStart = idxDbObjectsEnd + "{QUERY_START}".length();
    int idxQueryEnd = data.indexOf("{COMPARE_OPTS_BEGIN}");
    String query = data.substring(idxQueryStart, idxQueryEnd);

    // Search options
    // The data after '{COMPARE_OPTS_BEGIN}' is search options in certain cases
    int idxCmpOptsStart = idxQueryEnd + "{COMPARE_OPTS_BEGIN}".length();
    int idxCmpOptsEnd = data.indexOf("{COMPARE_OPTS_END}");
    String options = data.substring(idxCmpOptsStart, idxCmpOptsEnd);
    if(options != null
       && (options.equals("null") || options.length() == 0)){
      options = null;
    }
    // Screening parameters
    int idxSearchParamsStart = idxCmpOptsEnd + "{COMPARE_OPTS_END}".length();
    String searchParams = data.substring(idxSearchParamsStart);
    if(searchParams != null && searchParams.equals("null")){
      searchParams = null;
    }

    // Collecting data for profiling if needed
    if(JChemProfiler.isProfiling()){
      SearchProfile sp = JChemProfiler.getLastSearchProfile();
      sp.tableName = qualifTableName;
      sp.opType = searchTypeToken;
      sp.queryStructure = query;
      if(sp.opType.equals("generic")){
        sp.queryParams = options;
      } else if(searchParams != null && searchParams.length() > 0){
        sp.queryParams = searchParams;
      }
    }

    // Look at the search type and do what appropriate
    if(searchTypeToken.equals("tanimoto")){
      return similarity(currentUser, propTableName, qualifTableName, indexedColumn, indexTable, query, options);
    }

    int searchType = 2; // substructure
    boolean isGenericFunc = false;
    if(searchTypeToken.equals("sbstr")
       || searchTypeToken.equals("mtcnt")){
      searchType = 2; // substructure
    } else if(searchTypeToken.equals("perfect")){
      searchType = 5;  // perfect match
    } else if(searchTypeToken.equals("generic")){
      isGenericFunc = true;
    } else{
      throw new UnsupportedOperationException("Operation '" + searchTypeToken + "' is not supported.");
    }
    beldetia.jchem.db.JChemSearch jcSearch = null;
    InteropJChemSearch interopSearch = null;

    if(indexTable == null) {
      jcSearch = new beldetia.jchem.db.JChemSearch();
    } else {
      jcSearch = new beldetia.jchem.db.JChemSearch(qualifTableName, indexedColumn);
    }

    String structureTable = qualifTableName;
    if(indexTable != null){
      structureTable = indexTable;
    }
    interopSearch = new InteropJChemSearch(cartridgeProperties, jcSearch, structureTable, options, query);

    if(isGenericFunc){
      String filterQuery = jcSearch.getFilterQuery();
      if(filterQuery != null && filterQuery.length() > 0
         && indexTable != null){
        String stmt = "SELECT cd_id FROM " + indexTable + " WHERE rid IN (" + filterQuery + ")";
        jcSearch.setFilterQuery(stmt);
      }
    } else{
      jcSearch.setSearchType(searchType);
      jcSearch.setStructureTable(structureTable);
    }

    // Parsing the search parameters (count condition)
    String opStr = null;
    String strtS = null, stopS = null, opS = null;
    if(searchParams != null){
      StringTokenizer stSearchParams = new StringTokenizer(searchParams, ";");
      opStr = stSearchParams.nextToken();
      StringTokenizer stOpStr = new StringTokenizer(opStr, "/");
      strtS = stOpStr.nextToken();
      stopS = stOpStr.nextToken();
      opS = stOpStr.nextToken();
    }

    if(searchTypeToken.equals("mtcnt")){
      if(strtS.equals("null")){
        int stop = Integer.parseInt(stopS);
        int op = Integer.parseInt(opS);
        if(op == 8){
          jcSearch.setMatchCountInRelation("<=", stop);
        } else{
          jcSearch.setMatchCountInRelation("<", stop);
        }
      } else if(stopS.equals("null")){
        int strt = Integer.parseInt(strtS);
        int op = Integer.parseInt(opS);
        if(op == 4){
          jcSearch.setMatchCountInRelation(">=", strt);
        } else{
          jcSearch.setMatchCountInRelation(">", strt);
        }
      } else{
        int strt = Integer.parseInt(strtS);
        int stop = Integer.parseInt(stopS);
        int op = Integer.parseInt(opS);
        switch(op){
          case 4:
            jcSearch.setMatchCountBetween(strt, true, stop, false);
            break;
          case 8:
            jcSearch.setMatchCountBetween(strt, false, stop, true);
            break;
          case 12:
            jcSearch.setMatchCountBetween(strt, true, stop, true);
            break;
          case 13:  // '='
            jcSearch.setMatchCountInRelation("=", strt);
            break;
          default:
            jcSearch.setMatchCountBetween(strt, false, stop, false);
            break;
        }
      }
    } else{
      // Only '=' is accepted here; a zero value asks for
      // the molecules not matching the query (non-hits)
      int op = Integer.parseInt(opS);
      if(op == 13){  // '='
        int strt = Integer.parseInt(strtS);
        jcSearch.setReturnsNonHits(strt == 0);
      } else{
        throw new IllegalArgumentException("Invalid operator: " + op);
      }
    }

    return doSearch(currentUser, propTableName, interopSearch);
  }

  public static int changeUserInfo(UserInfo userInfo) throws Exception{
    synchronized(userConnPoolMap){
      return changeUserInfo0(userInfo);
    }
  }

  private static int changeUserInfo0(UserInfo userInfo) throws Exception{
    String userName = userInfo.getUserName();
    String newPassword = userInfo.getPassword();
    String oldPassword = (String)userPasswords.get(userName);
    if(! newPassword.equals(oldPassword)){
      //check if new user info works
      try{
        ConnectionHandler ch = new ConnectionHandler();
        ch.setUrl(cartridgeProperties.getUrl()); //do not use userInfo url
        ch.setLoginName(userName);
        ch.setPassword(newPassword);
        Connection c = getConnection(ch, false);
        try{
          //check if new user info actually works
          Statement stmt = c.createStatement();
          stmt.executeQuery("select sysdate from dual");
          userPasswords.put(userName, newPassword);
          retireOraCache(userName);
          createOraCache(ch);
        } finally{
          c.close();
        }
      } catch(SQLException sqlException){
        if(sqlException.getErrorCode() == 1017){//invalid username/password
          if(userInfo.isExcIfInvalid()){
            throw new IllegalArgumentException("Invalid password");
          } else{
            return -1;
          }
        } else{
          return -1;
        }
      }
    }
    return 0;
  }

  private static OracleConnectionCacheImpl getOraCache(String login){
    return (OracleConnectionCacheImpl)userConnPoolMap.get(login);
  }

  private static void createOraCache(ConnectionHandler ch) throws SQLException{
    String login = ch.getLoginName();
    if(login.equalsIgnoreCase("sys")){
      login = "sys as sysdba";
    }
    OracleConnectionCacheImpl oraCache = getOraCache(login);
    if(oraCache != null){
      return;
    }
    OracleConnectionPoolDataSource ocpds = new OracleConnectionPoolDataSource();
    ocpds.setDriverType("thin");
    ocpds.setURL(ch.getUrl());
    ocpds.setUser(login);
    ocpds.setPassword(ch.getPassword());
    OracleConnectionCacheImpl cache = new OracleConnectionCacheImpl(ocpds);
    cache.setMaxLimit(Integer.MAX_VALUE);
    userConnPoolMap.put(login, cache);
  }

  //this hashtable contains an OracleConnectionCacheImpl for each Oracle user
  //one user's DB connection is not shared with any other user's operations
  private static Hashtable userConnPoolMap = new Hashtable();

  public static ConnectionHandler createConnectionHandler(String userName,
                                                          String propTableName) throws Exception{
    JChemServerProperties props = cartridgeProperties;
    props.load();
    String login = null;
    String password = null;
    String url = props.getProperty("url");
    if(url == null){
      throw new Exception("Please, check the JDBC connection "
          + "properties for Tomcat.");
    }
    synchronized(userConnPoolMap){
      if(userName != null){
        //we have a non-superuser operator trying to initiate a DB connection
        //first, we try to open the DB connection with the username and password
        //provided to the cartridge through changeUserInfo
        login = userName;
        password = (String)userPasswords.get(userName); //null if changeUserInfo was not called first
      }
    }//synchronized

    boolean suForbidden = false;

    if(password == null){
      //we have to fall back onto the superuser account for this user's DB connections
      String suForbiddenStr = props.getFallbackOnSuperUser();
      suForbidden = suForbiddenStr != null
          && suForbiddenStr.equals("false");
      if(suForbidden){
        throw new Exception("User must use jchem_core_pkg.use_password");
      }//if

      login = props.getProperty("login");
      if(login == null){
        throw new IllegalArgumentException("No password found. Please, "
            + "set password by calling jchem_core_pkg.use_password or jchem_core_pkg.set_password.");
      }
      String pass = props.getProperty("password");
      if(pass == null){
        throw new IllegalArgumentException("No password found. Please, "
            + "set password by calling jchem_core_pkg.use_password or jchem_core_pkg.set_password.");
      }
      password = StringConverter.megfejt(pass);
    }//if
    ConnectionHandler ch = new ConnectionHandler();
    ch.setDriver("oracle.jdbc.OracleDriver");
    ch.setUrl(url);
    ch.setLoginName(login);
    ch.setPassword(password);
    ch.setPropertyTable(propTableName);
    createOraCache(ch);
    return ch;
  }

  public void setConnection(ConnectionHandler ch) throws SQLException{
    setConnectionStatic(ch);
  }

  public static void setConnectionStatic(ConnectionHandler ch) throws SQLException{
    synchronized(userConnPoolMap){
      setConnectionNonSynch(ch);
    }
  }

  private static Connection getConnection(ConnectionHandler ch, boolean useCachedPool) throws SQLException{
    Connection conn = null;
    String url = ch.getUrl();
    String login = ch.getLoginName();
    String password = ch.getPassword();
    if(login == null){
      throw new IllegalArgumentException("Login name should not be null");
    }
    if(password == null){
      throw new IllegalArgumentException("No password found. Please, "
          + "set password by calling jchem_core_pkg.use_password or jchem_core_pkg.set_password.");
    }

    //use the user's cached pool if requested and available,
    //otherwise a non-cached connection is created
    OracleConnectionCacheImpl oracache = null;
    if(useCachedPool){
      oracache = getOraCache(login);
    }

    try{
      if(oracache == null){//Oracache null can occur at 2 cases:
        //1st - useCachedPool is false, so we create the Connection via DriverManager
        //2nd - the Oracache is not created yet
        conn = createConnectionByDriverManager(url, login, password);
      } else{
        conn = oracache.getConnection();
      }
    } catch(SQLException sqlE){
      try{
        if(oracache != null){
          oracache.close();
        }
      } catch(SQLException e){
        e.printStackTrace();
      }
      sqlE.printStackTrace();
      if(sqlE.getErrorCode() == 1017){//specifically for invalid usr name-pass pair
        throw sqlE;
      } else{
        throw new SQLException("Problem connecting to the following"
            + "JDBC URL: " + url + ": " + sqlE.getMessage() + ". Please, check "
            + "the JDBC connection properties for Tomcat.");
      }
    }
    if(traceDriverVersion){
      DatabaseMetaData metaData = conn.getMetaData();
      trace("JDBC driver version: " + metaData.getDriverVersion());
    }

    conn.setAutoCommit(false);

    JFunctions.jcSession = new ClientSideSession(conn);
    return conn;
  }

  private static Connection createConnectionByDriverManager(String url,
      String login, String password) throws SQLException{

    try{
      Class.forName("oracle.jdbc.OracleDriver");
    } catch(Exception e){
      e.printStackTrace();
      throw new SQLException("Could not load JDBC driver class: " +
                              "oracle.jdbc.OracleDriver");
    }

    return DriverManager.getConnection(url, login, password);
  }

  private static void setConnectionNonSynch(ConnectionHandler ch) throws SQLException{
    ch.setConnection(getConnection(ch, true));
  }

  /**
   * Class containing the server side part of CardinalPredicat
   * syntax handling in the tunnel protocol that make possible
   * that all the assumptions about which ends of the operation
   * will be strict and together with their type
   * can be done only on the server side
   */
  public static class CardinalPredicat {
    /** NaN if unspecified */
    public double start;
    /** NaN if unspecified */
    public double stop;
    public int operator;

    public CardinalPredicat(String op_str){
      StringTokenizer st = new StringTokenizer(op_str, "/");

      String tmp = st.nextToken();
      start = (tmp.equals("null")) ? Double.NaN : new Double(tmp).doubleValue();
      tmp = st.nextToken();
      stop = (tmp.equals("null")) ? Double.NaN : new Double(tmp).doubleValue();
      tmp = st.nextToken();
      operator = Integer.parseInt(tmp);
    }

    public boolean isMatching(double value){
      boolean matches = false;

      //ONLY UPPER BOUND
      if(new Double(start).isNaN()){
        matches = (operator == 8)
            ? value <= stop
            : value < stop;

        //ONLY LOWER BOUND
      } else if(new Double(stop).isNaN()){
        matches = (operator == 4)
            ? value >= start
            : value > start;

        //TWO-SIDED BOUND
      } else{
        matches = (operator == 13) //if = operator
            ? value == start
            : (operator == 12)
            ? value <= stop && value >= start
            : (operator == 8)
            ? value <= stop && value > start
            : (operator == 4)
            ? value < stop && value >= start
            : value < stop && value > start;
      }

      return matches;
    }
  }

  private int[] similarity(String currentUser,
                           String propTableName,
                           String qualifTableName,
                           String indexedColumn,
                           String indexTable,
                           String query,
                           String options) throws Exception{
    // Parse the cardinality predicate and the similarity threshold
    // by constructing a new CardinalPredicat
    CardinalPredicat cp = new CardinalPredicat(options);
    double start = cp.start;
    double stop = cp.stop;

    beldetia.jchem.db.JChemSearch jcSearch = null;
    if(indexTable == null) {
      jcSearch = new beldetia.jchem.db.JChemSearch();
    } else {
      jcSearch = new beldetia.jchem.db.JChemSearch(qualifTableName, indexedColumn);
    }
    jcSearch.setSearchType(3); // similarity
    String structureTable = qualifTableName;
    if(indexTable != null){
      structureTable = indexTable;
    }

    if(new Double(start).isNaN()){ // ONLY UPPER BOUND
        jcSearch.setDissimilarityThreshold((float)(1.0 - stop));
        jcSearch.setReturnsNonHits(true);
    } else if(new Double(stop).isNaN()){ // ONLY LOWER BOUND
        jcSearch.setDissimilarityThreshold((float)(1.0 - start));
    } else { // TWO-SIDED BOUND
        throw new Exception("Equality (jc_tanimoto(...) = x) and double conditions (jc_tanimoto(...) < x AND jc_tanimoto(...) > x)"
                            + " are currently not supported for (dis)similarity search");
    }

    InteropJChemSearch interopSearch = new InteropJChemSearch(cartridgeProperties, jcSearch,
        structureTable, null, query);
    return doSearch(currentUser, propTableName, interopSearch);
  }

  private int[] doSearch(String currentUser, String propTableName,
      InteropJChemSearch interopSearch) throws Exception{
    beldetia.jchem.db.JChemSearch jcSearch = interopSearch.getJChemSearch();
    ConnectionHandler ch = createConnectionHandler(currentUser, propTableName);
    interopSearch.search(ch, this);
    int[] results = interopSearch.getResults();

    if(JChemProfiler.isProfiling()){
      long endSearch = System.currentTimeMillis();
      long startSearch = endSearch - jcSearch.getSearchTime();
      SearchProfile sp = JChemProfiler.getLastSearchProfile();
      sp.startSearch = startSearch;
      sp.endSearch = endSearch;
      sp.screeningTime = jcSearch.getScreeningTime();
      sp.screenedCount = jcSearch.getScreenedCount();
      sp.hitCount = results.length;
      if(jcSearch.getSearchType() == 3){ // similarity
        float simThreshold = 1 - jcSearch.getDissimilarityThreshold();
        sp.queryParams = " > " + simThreshold;
      }
    }
    return results;
  }

  private void pumpHits_(final OutputStream out, int[] cdIds) throws Exception{
    for(int ix = 0; ix < cdIds.length; ix++){
      final String cd_id = cdIds[ix] + ",";
      out.write((cd_id).getBytes());
    }
  }

  /**
   * Writes the hit ids to the stream in fingerprint byte format, in chunks.
   */
  public static void pumpHits(final OutputStream out, int[] cdIds) throws Exception{
    int intBufferSize = 1024;
    int[] intBuffer = new int[intBufferSize];
    int cdIdBufferIdx = 0;
    while(cdIds.length - cdIdBufferIdx > intBufferSize){
      for(int intBufferIdx = 0; intBufferIdx < intBufferSize; intBufferIdx++){
        intBuffer[intBufferIdx] = cdIds[cdIdBufferIdx];
        cdIdBufferIdx++;
      }
      out.write(FingerprintHandler.getFingerprintInBytes(intBuffer));
    }
    //Write the remaining ids in a buffer of the exact size
    int restSize = cdIds.length - cdIdBufferIdx;
    intBuffer = new int[restSize];
    for(int intBufferIdx = 0; intBufferIdx < restSize; intBufferIdx++){
      intBuffer[intBufferIdx] = cdIds[cdIdBufferIdx];
      cdIdBufferIdx++;
    }
    out.write(FingerprintHandler.getFingerprintInBytes(intBuffer));

  }

  public static void setSqlTrace(Connection conn, boolean on) throws Exception{
    String value = "false";
    if(on){
      value = "true";
    }
    String sql = "alter session set sql_trace = " + value;
    PreparedStatement ps = conn.prepareStatement(sql);
    try{
      ps.execute();
    } finally{
      ps.close();
    }
  }

  public void contextInitialized(ServletContextEvent arg0){

  }

  public void contextDestroyed(ServletContextEvent arg0){
    trace("ServletContext "
        + arg0.getServletContext().getServletContextName()
        + " destroyed...");
    Iterator iterator = userConnPoolMap.values().iterator();
    closeCaches(iterator);
    iterator = staleOracacheList.iterator();
    closeCaches(iterator);
    userConnPoolMap.clear();

  }

  private void closeCaches(Iterator iterator){
    while(iterator.hasNext()){
      OracleConnectionCacheImpl oraPool = (OracleConnectionCacheImpl)iterator.next();
      try{
        oraPool.close();
      } catch(Exception exc){
        exc.printStackTrace();
      }
    }
  }

  private static boolean testConnection(Connection conn) throws SQLException{
    int pingResult = ((OracleConnection)conn).pingDatabase(10);
    return pingResult != 0;
  }

  private static List staleOracacheList = new ArrayList();

  private static void retireOraCache(String userName){
    Object pool = userConnPoolMap.remove(userName);
    if(pool != null){
      staleOracacheList.add(pool);
    }
  }

  public static void main(String[] args){
    try{
      OracleConnectionPoolDataSource ocpds = new OracleConnectionPoolDataSource();
      ocpds.setDriverType("thin");
      ocpds.setURL("jdbc:oracle:thin:@dbhost.example:1521:mydb");
      ocpds.setUser("demo_user");
      ocpds.setPassword("PASSWORD_PLACEHOLDER");
      OracleConnectionCacheImpl cache = new OracleConnectionCacheImpl(ocpds);
      cache.setMaxLimit(Integer.MAX_VALUE);
      cache.setCacheInactivityTimeout(30);
      cache.setThreadWakeUpInterval(10);
      final Object lock = new Object();
      Connection conn = cache.getConnection();
      Connection conn1 = cache.getConnection();
      conn.close();
      for(int ix=0; ix < 5; ix++){
        Statement s = conn1.createStatement();
        ResultSet r = s.executeQuery("SELECT SYSTIMESTAMP FROM DUAL");
        r.next();
        r.close();
        s.close();
        Thread.sleep(10000);
      }
      conn1.close();
      synchronized(lock){
        lock.wait();
      }
    } catch(Throwable throwable){
      throwable.printStackTrace();
    }
  }
}
