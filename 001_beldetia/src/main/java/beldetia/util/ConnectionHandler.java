package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Settings of a JDBC connection (driver class, URL, login name, password and the name of the
 * program's property table) and the connection made from them. In a settings file the values
 * are stored under the keys "connection.jdbcDriver", "connection.jdbcUrl", "connection.login",
 * "connection.password" and "connection.propertyTable".
 */
public class ConnectionHandler {

    private static final String KEY_DRIVER = "connection.jdbcDriver";
    private static final String KEY_URL = "connection.jdbcUrl";
    private static final String KEY_LOGIN = "connection.login";
    private static final String KEY_PASSWORD = "connection.password";
    private static final String KEY_PROPERTY_TABLE = "connection.propertyTable";

    /** Property table used when none is set. */
    private static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";

    private String driver;
    private String url;
    private String loginName;
    private String password;
    private String propertyTable = DEFAULT_PROPERTY_TABLE;
    private Connection connection;

    public ConnectionHandler() {
    }

    /**
     * Copies the settings of another handler, but not its connection.
     */
    public ConnectionHandler(ConnectionHandler other) {
        driver = other.driver;
        url = other.url;
        loginName = other.loginName;
        password = other.password;
        propertyTable = other.propertyTable;
    }

    /**
     * Loads the named JDBC driver class (if a driver is set) and opens a connection to the URL
     * with the login name and password. A connection opened before is closed first.
     *
     * @throws ClassNotFoundException if the driver class is not found
     * @throws SQLException if no URL is set or the database refuses the connection
     */
    public void connect() throws SQLException, ClassNotFoundException {
        if (url == null || url.length() == 0) {
            throw new SQLException("No database URL is set");
        }
        if (driver != null && driver.length() > 0) {
            Class.forName(driver);
        }
        Properties info = new Properties();
        if (loginName != null) {
            info.setProperty("user", loginName);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        Connection c = DriverManager.getConnection(url, info);
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // the old connection is dropped anyway
            }
        }
        connection = c;
    }

    /**
     * Returns the connection, null if none is open.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Uses a connection opened elsewhere.
     */
    public void setConnection(Connection c) {
        connection = c;
    }

    /**
     * Tells whether an open connection is held.
     */
    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Closes the connection, if any.
     */
    public void close() throws SQLException {
        Connection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    /**
     * Takes the settings found in the properties; absent keys leave the current values.
     *
     * @return true if a database URL is known afterwards, so a connection can be tried
     */
    public boolean loadValuesFromProperties(Properties p) {
        String s;
        if ((s = p.getProperty(KEY_DRIVER)) != null) {
            driver = s;
        }
        if ((s = p.getProperty(KEY_URL)) != null) {
            url = s;
        }
        if ((s = p.getProperty(KEY_LOGIN)) != null) {
            loginName = s;
        }
        if ((s = p.getProperty(KEY_PASSWORD)) != null) {
            password = s;
        }
        if ((s = p.getProperty(KEY_PROPERTY_TABLE)) != null && s.length() > 0) {
            propertyTable = s;
        }
        return url != null && url.length() > 0;
    }

    /**
     * Stores the settings in the properties; unset values remove their keys.
     */
    public void storeValuesToProperties(Properties p) {
        put(p, KEY_DRIVER, driver);
        put(p, KEY_URL, url);
        put(p, KEY_LOGIN, loginName);
        put(p, KEY_PASSWORD, password);
        put(p, KEY_PROPERTY_TABLE, propertyTable);
    }

    private static void put(Properties p, String key, String value) {
        if (value == null) {
            p.remove(key);
        } else {
            p.setProperty(key, value);
        }
    }
}
