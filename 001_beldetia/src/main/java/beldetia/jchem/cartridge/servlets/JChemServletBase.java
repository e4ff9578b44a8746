/*
 * Serves as the base for servlets that take a byte stream over HTTP POST and return a byte stream.
 * init records the JVM, servlet container and JDBC driver versions into static strings, and fills
 * a static mismatch text when a check fails. doPost then runs the steps in a fixed order: it
 * rejects the request if that mismatch text is set, and reads the JChem version header off the
 * request stream. It compares that header with the local JChem version and hands the rest of the
 * stream to the subclass's process method. doGet only serves two diagnostic HTML pages.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.driver.OracleDriver;

/**
 * Base class of the JChem Streams servlets.
 */
public abstract class JChemServletBase extends HttpServlet implements Debug {

    public static final boolean debugLog = false;
    /**
     * Timestamp format with millisecond precision, used only by trace.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Compared with java.vm.version through String.compareTo, which goes character by character,
     * so "1.4.2_04" passes because it starts with "1.4.2" and is longer.
     */
    public static final String REQUIRED_JAVAVM_VERSION = "1.4.2";

    public static final String[] SUPPORTED_JAVAVM_VENDORS = {"Sun Microsystems Inc.", 
    		                                          "Hewlett-Packard Company",
    	                                              };

    /**
     * Compared with the text after the '/' in the container's server info string.
     */
    public static final String REQUIRED_TOMCAT_VERSION = "4.1";


    /**
     * Collects failed checks, each entry joined by "\n"; any non-empty value makes
     * checkToolVersions throw on every POST.
     */
    public static String toolVersionMismatch = "";

    public static String toolVersions = "";


    public static String vmVersion;
    public static String vmVendor;
    public static String serverInfo;

    /**
     * Each thread sees its own value; getOracleSessionId sets it and trace prints it, showing
     * "null" on a thread where it was never set.
     */
    public static ThreadLocal oraSessionId = new ThreadLocal();


    /**
     * Initializes the servlet 
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        // Must run first so that HttpServlet keeps the config for later getServletConfig and
        // getServletContext calls.
        super.init(servletConfig);

        Logger logger = Logger.getLogger("beldetia");
        logger.setLevel(Level.WARNING);

        // probing tool versions, they are checked on each request
        toolVersionMismatch = "";
        // These fields are static, so they are shared by every instance in the class loader;
        // without the reset, a second init would append duplicate text.
        toolVersions = "";
        // Failures are printed and not thrown, so the servlet still starts; jchemVersion then
        // stays null and getJChemVersion retries the lookup later.
        try {
            probeToolVersions(servletConfig);
            jchemVersion = getJChemVersion();
        } catch(Throwable tbl) {
            tbl.printStackTrace();
        }
    }


    public void probeToolVersions(ServletConfig servletConfig) {
        vmVersion = System.getProperty("java.vm.version");
        String vmVersionTxt = "java.vm.version: " + vmVersion;
        // For example, "1.4.1_07" sorts below "1.4.2" and adds a mismatch entry; in that case the
        // VM version is not added to toolVersions.
        if ( vmVersion.compareTo(REQUIRED_JAVAVM_VERSION) < 0 ) {
            String s = vmVersionTxt + ", required version: " + REQUIRED_JAVAVM_VERSION + " or newer";
            toolVersionMismatch += s;
        } else {
            toolVersions += vmVersionTxt;
        }

        vmVendor = System.getProperty("java.vm.vendor");
        String vmVendorTxt = "java.vm.vendor: " + vmVendor;
        // The vendor is only recorded, never checked.
        toolVersions += "\n";
        toolVersions += vmVendorTxt;

        ServletContext ctx = servletConfig.getServletContext();
        serverInfo = ctx.getServerInfo();
        toolVersions += "\n";
        toolVersions += serverInfo;

        // Apache Tomcat/4.1.30
        if ( serverInfo.indexOf("Apache Tomcat") == -1 ) {
            String s = "Found " + serverInfo + " instead of 'Apache Tomcat";
            toolVersionMismatch += "\n";
            toolVersionMismatch += s;
        } else {
            int slashPos = serverInfo.indexOf('/');
            if ( slashPos == -1 ) {
                String s = "Unknown Tomcat version format: " + serverInfo;
                toolVersionMismatch += "\n";
                toolVersionMismatch += s;
            } else {
                // For example, "Apache Tomcat/4.1.30" gives "4.1.30".
                String tVer = serverInfo.substring(slashPos+1);
                // "4.1.30".compareTo("4.1") returns 3, the length difference, so no entry is
                // added; "4.0.6" returns -1 and adds one.
                if ( tVer.compareTo(REQUIRED_TOMCAT_VERSION) == -1 ) {
                    String s = "Tomcat version: " + tVer;
                    toolVersionMismatch += "\n";
                    toolVersionMismatch += s;
                }
            }
        }

        // Created only to read the driver's version numbers; if the driver class is missing, the
        // error propagates to the Throwable catch in init.
        OracleDriver odriver = new OracleDriver();
        String jdbcVersion = "Major JDBC version in Tomcat: " + odriver.getMajorVersion();
        jdbcVersion += "\n";
        jdbcVersion += "Minor JDBC version in Tomcat: " + odriver.getMinorVersion();
        toolVersions += "\n";
        toolVersions += jdbcVersion;
    }


    /**
     * Runs at the start of every POST; doPost catches the exception and writes "Exception: " plus
     * the collected text.
     */
    protected void checkToolVersions() {
        if ( toolVersionMismatch.length() > 0 ) {
            throw new RuntimeException(toolVersionMismatch);
        }
    }


    /**
     * For debugging purposes,
     * returns the required info if an admin page with the corresponding parameter
     * is called.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
                       throws IOException, ServletException {

        // Only the two values below, compared ignoring case, produce output; any other value or no
        // value leaves the response body empty.
        String value = request.getParameter("info");
        if ( value == null ) {
            // nothing to show
        }
        else if ( value.equalsIgnoreCase("jchemversion") ) {
            OutputStream out = response.getOutputStream();
            StringBuffer b = new StringBuffer("");
            b.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">");
            b.append("<HTML><HEAD><TITLE>JChem Streams</TITLE></HEAD>");
            b.append("<BODY BGCOLOR=\"#e1e1e1\">");
            b.append("JChem version: ");
            // Never throws; failures come back as an explanatory text.
            b.append(getJChemVersionChecked());
            b.append("<br/>JChem Streams version: ");
            b.append(getJChemStreamsVersion());
            
            // getBytes encodes with the platform default charset.
            out.write(b.toString().getBytes());
            out.flush();
            out.close();
        }
        else if ( value.equalsIgnoreCase("java_sysprops") ) {
            OutputStream out = response.getOutputStream();
            StringBuffer b = new StringBuffer("");
            b.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">");
            b.append("<HTML><HEAD><TITLE>JChem Streams</TITLE></HEAD>");
            b.append("<BODY BGCOLOR=\"#e1e1e1\">");
            b.append("Java system properties: ");
            Properties props = System.getProperties();
            for (Enumeration enume = props.propertyNames(); enume.hasMoreElements();) {
                String elem = (String)enume.nextElement();
                b.append("<br/>" + elem + " = " + props.getProperty(elem));
            }
            b.append(getJChemStreamsVersion());

            out.write(b.toString().getBytes());
            out.flush();
            out.close();
        }
    }

    
    /**
     * Cache for the version read by reflection; it is filled by init or on first use.
     */
    private String jchemVersion;


    /**
     * Gets the version of JChem in the servlet with Java reflection.
     */
    protected String getJChemVersion() throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {
        // The lookup runs only while the cache is null, so a failed lookup is tried again on the
        // next call.
        if ( jchemVersion == null ) {
            // throws ClassNotFoundException
            Class vinfo = Class.forName("beldetia.jchem.VersionInfo");
            Field jcVersionField = vinfo.getField("JCHEM_VERSION");
            // throws IllegalAccessException
            Object jcVersion = jcVersionField.get(null);
            // If the field is not a String, the ClassCastException reaches callers as a general
            // Exception.
            jchemVersion = (String)jcVersion;
        }
        
        return jchemVersion;
    }


    protected String getToolVersions() throws Exception {
        return toolVersions;
    }


    /**
     * Turns a missing class into an install hint and any other failure into an incompatibility
     * message.
     */
    protected String getJChemVersionChecked() {
        try {
            return getJChemVersion();
        } catch(ClassNotFoundException cnfe) {
            return "PLEASE, MAKE SURE jchem.jar IS INSTALLED IN TOMCAT!!";
        } catch(Exception e) {
            return "Could not determine the version of jchem.jar in Tomcat. "
                + "It is almost probably of an incompatible version.";
        }
    }


    protected String getJChemStreamsVersion() {
        return VersionInfo.JCHEM_VERSION;
    }


    public void doPost(HttpServletRequest request,
                      HttpServletResponse response)
                       throws IOException, ServletException {
        try {
        // Any failure here, including write errors, is printed and rethrown carrying only its
        // message.
        InputStream in = request.getInputStream();
        response.setContentType("application/octet-stream");
        OutputStream out = response.getOutputStream();

        // Output is buffered so that "null" can be sent when nothing was written; an error message
        // goes after any partial output already written by process.
        ByteArrayOutputStream outProxy = new ByteArrayOutputStream();

        try {
            // The order matters: the version header has to be consumed from the stream before
            // process reads it, or process would see the header as data.
            checkToolVersions();
            
            // it throws exception if inconsistent JChem versions
            checkJChemVersions(in);
            
            // it throws exception
            process(in, outProxy);
        } catch(Throwable tbl) {
            // The false return value is not used here.
            handleException(tbl, outProxy);    
        }
        
        in.close();

        // An empty result is sent as the four bytes "null".
        if ( outProxy.size() == 0 ) {
            out.write("null".getBytes());
        }
        else {
            out.write(outProxy.toByteArray());
        }

        out.flush();
        out.close();
        } catch(Throwable tbl) {
            tbl.printStackTrace();
            throw new RuntimeException(tbl.getMessage());
        }
    }


    /**
     * Reads one byte at a time; at each '}' it decodes the buffer and looks for the end marker,
     * and the text before it is the version, so "5.0{JCHEM_VERSION_END}data" yields "5.0" and
     * leaves "data" in the stream. The header, marker included, has to fit in 1024 bytes. If the
     * stream ends with no marker, it returns with everything consumed and no check made.
     */
    public void checkJChemVersions(InputStream in) throws IOException {
        String jcvEnd = "{JCHEM_VERSION_END}";
        int b = -1;
        byte[] buf = new byte[1024];
        int i = 0;

        while ( (b = in.read()) != -1 ) {
            buf[i++] = (byte)b;
            if ( b == (int)'}' ) {
                String head = new String(buf);
                int idx = head.indexOf(jcvEnd);
                if (idx >= 0) {
                    String jcv = head.substring(0, idx);
                    checkJChemJarVersion(jcv);
                    checkJChemStreamsVersion(jcv);
                    return;
                }
            }
        }
    }


    /**
     * The convention for getting all data in and out through streams.
     */
    public abstract void process(InputStream in, OutputStream out)
                                throws Exception;


    /**
     * Handles an exception, so that its stack trace gets written
     * to standard error and a short "Exception: " message to the output
     * stream. It returns false.
     */
    protected final static boolean handleException(Throwable tbl, OutputStream out)
                                          throws IOException {
        // The stack trace goes to standard error; a null message gives "Exception: null".
        tbl.printStackTrace();
        String msg = "Exception: " + tbl.getMessage();
        out.write(msg.getBytes());

        // Returns false so that callers can assign the result straight to a keep-going flag.
        return false;
    }


    /**
     * The same as above, but the message and the stack trace replace
     * the content of the given string buffer.
     */
    protected final static boolean handleException(Throwable tbl, StringBuffer sbuf) {
        tbl.printStackTrace();
        StackTraceHolder sth = new StackTraceHolder(tbl);
        // Clears the results gathered so far, so the buffer ends up holding only the error text
        // and its trace.
        sbuf.setLength(0);
        String msg = "Exception: " + tbl.getMessage() + "\n" + sth.getStackTrace();
        sbuf.append(msg);

        return false;
    }


    /**
     * Increases the buffer size by 50 per cent, if necessary.
     */
    protected final static byte[] requireBufferSize(byte[] oldBuffer, int newCapacity) {
        // Grows only when newCapacity reaches the current length; for example, 4096 becomes 6144,
        // and all old bytes are copied.
        if ( newCapacity >= oldBuffer.length ) {
            int newBufferSize = (int)(oldBuffer.length * 1.5);
            byte[] newBuffer = new byte[newBufferSize];
            System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
            
            return newBuffer;
        }
        else {
            return oldBuffer;
        }
    }


    /**
     * Compares the header version with the one read by reflection.
     */
    private void checkJChemJarVersion(String jcv) {
        try {
            if ( !jcv.equals(getJChemVersion()) ) {
                throw new RuntimeException("INCONSISTENT JCHEM VERSIONS:\n"
                    + "JChem version in Oracle: " + jcv 
                    + ", JChem version in servlet: " + getJChemVersion());
            }
        } catch(RuntimeException re) {
            // The version mismatch is passed on as it is
            throw re;
        } catch(ClassNotFoundException cnfe) {
            throw new RuntimeException("PLEASE, MAKE SURE jchem.jar IS INSTALLED IN TOMCAT!!");
        } catch(Exception e) {
            throw new RuntimeException("Could not determine the version of jchem.jar in Tomcat. "
                + "It is almost probably of an incompatible version.");
        }
    }


    private void checkJChemStreamsVersion(String jcv) {
        // Compares the header version with the constant read directly, without reflection.
        if ( !jcv.equals(getJChemStreamsVersion()) ) {
            throw new RuntimeException("INCONSISTENT JCHEM VERSIONS:\n"
                + "JChem version in Oracle: " + jcv 
                + ", JChem version in servlet: " + getJChemStreamsVersion());
        }
    }


    /**
     * Uses the same framing as checkJChemVersions with the marker "{ORACLE_SESSION_ID_END}", and
     * stores the id for the calling thread only, so later trace calls on that thread show it.
     */
    public void getOracleSessionId(InputStream in) throws IOException {
        String jcvEnd = "{ORACLE_SESSION_ID_END}";
        int b = -1;
        byte[] buf = new byte[1024];
        int i = 0;

        while ( (b = in.read()) != -1 ) {
            buf[i++] = (byte)b;
            if ( b == (int)'}' ) {
                String head = new String(buf);
                int idx = head.indexOf(jcvEnd);
                if ( idx >= 0 ) {
                    String jcv = head.substring(0, idx);
                    System.err.println("oraSessionId=" + jcv);
                    synchronized (oraSessionId) {
                        oraSessionId.set(jcv);
                    }
                    return;
                }
            }
        }
    }


    /**
     * The exception stack trace is formatted into an internal 
     * string buffer. This string buffer can be handled easily 
     * for exception handling purposes. For instance, it can be
     * written to an outpustream or inserted into table column
     * which is not a BLOB or CLOB value.
     */
    static class StackTraceHolder {

        /**
         * Filled once by the constructor and only read afterwards.
         */
        private StringWriter sw = new StringWriter();

        public StackTraceHolder(Throwable tbl) {
            PrintWriter pw = new PrintWriter(sw);
            tbl.printStackTrace(pw);
        }

        public String getStackTrace() {
            return sw.getBuffer().toString();
        }
    }



    /**
     * Prints -1 for the comparison, because '4' minus '5' is -1 at the first differing character.
     * It then calls the container's ServerInfo by reflection, which needs that class on the
     * classpath.
     */
    public static void main(String[] args) throws Exception {

String v1 = "1.4.2_04-b05";
String v2 = "1.5.1";
System.err.println(v1.compareTo(v2));

        Class srvInfoClass = Class.forName("org.apache.catalina.util.ServerInfo");
        Method  m = srvInfoClass.getMethod("getServerInfo", null);
        String tomcatVersion = (String)m.invoke(null, null);
System.err.println("invocation result: " + tomcatVersion);
    }


    /**
     * Writes one line to standard error: timestamp, the thread's session id in brackets, the
     * thread name, then the message.
     */
    public static void trace(String msg) {
        StringBuffer sb = new StringBuffer("");
        sb.append(sdf.format(new Date()));
        sb.append(" [").append(oraSessionId.get()).append("] ");
        sb.append(" [").append(Thread.currentThread().getName()).append("]: ");
        sb.append(msg);

        System.err.println(sb.toString());
    }
}
