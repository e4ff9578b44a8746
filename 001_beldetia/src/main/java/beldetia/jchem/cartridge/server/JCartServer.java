/*
 * Holds a server host and port plus an Oracle host, port and database name.
 */
package beldetia.jchem.cartridge.server;

public class JCartServer {

    private String jcartServerHost;
    private int jcartServerPort;

    private String oracleHost;
    private int oraclePort;
    private String oracleDbName;

}
