/*
 * Keeps the server settings as string properties in a file and adds typed accessors and derived
 * "effective" values. load creates the file when it is missing and reads it, and store rewrites
 * it; both hold the static clsLock, so these two calls run one at a time across all instances. The
 * other accessors synchronize on the instance. The stderr flag is a plain field rather than a
 * property, so store does not write it.
 */
package beldetia.jchem.interop.core;

import beldetia.util.StringConverter;
import beldetia.util.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class JChemServerProperties extends Properties {

	private static Object clsLock = new Object();

	private String propsFileName;
	
	/**
	 * If true, JChemSearch writes information to standard error.
	 */
	private boolean jcSearchInfoToStdError;

	/**
	 * The constructor does not read the file; load must be called before the getters return values
	 * from it.
	 */
	public JChemServerProperties(String propsFileName) {
		this.propsFileName = propsFileName;
	}

	/**
	 * Loads all server properties from file.
	 * The file is created if it does not exist.
	 * @throws IOException if the properties file can not be created or opened
	 */
	public void load() throws IOException {
		synchronized (clsLock) {
			File propsFile = new File(propsFileName);
			if (!propsFile.exists()) {
				// A newly created file is empty, so every getter then returns null and the
				// effective getters fall back to their defaults.
				propsFile.createNewFile(); /* IOException */
			}
			InputStream is = new FileInputStream(propsFile);
			try {
				load(is); /* IOException */
			} finally {
				is.close();
			}
		}
	}
	
	public void store() throws IOException {
		synchronized (clsLock) {
			// FileOutputStream truncates the file, so store replaces its whole content with the
			// current entries and the header comment.
			OutputStream ostream = new FileOutputStream(propsFileName);
			try {
				store(ostream, "Cartridge Configuration"); /* IOException */
			} finally {
				ostream.close();
			}
		}
	}
	
	public synchronized String getDriver() {
		return getProperty("driver");		
	}

	public synchronized void setDriver(String driver) {
		setProperty("driver", driver);
	}


	public synchronized String getUrl() {
		return getProperty("url");
	}


	public synchronized void setUrl(String url) {
		setProperty("url", url);
	}


	public synchronized String getLogin() {
		return getProperty("login");
	}


	public synchronized void setLogin(String login) {
		setProperty("login", login);
	}


	public synchronized String getPassword() {
		return getProperty("password");
	}


	public synchronized void setPassword(String password) {
		// A null or empty password is stored as an empty string rather than removed; any other
		// value goes through StringTools.encrypt, and getPassword returns that stored form
		// unchanged.
		String pw = "";
		if (password != null && password.length() > 0) {
			pw = StringTools.encrypt(password);
		}
		setProperty("password", pw);
	}


	public synchronized String getAdminPassword() {
		String pw = getProperty("adminPassword");
		if (pw == null) {
			return null;
		} else {
			// Only a non-null stored value is passed through StringConverter.megfejt; a missing
			// key returns null.
			return StringConverter.megfejt(pw);
		}
	}


	public synchronized void setAdminPassword(String adminPassword) {
		// A null or empty argument keeps the stored value, so this setter cannot clear the admin
		// password.
		if (adminPassword == null || adminPassword.length() == 0) {
			return;
		}
		setProperty("adminPassword", adminPassword);
	}


	public synchronized String getJcSearchThreadsPerCall() {
		return getProperty("jcSearchThreadsPerCall");
	}


	public synchronized void setJcSearchThreadsPerCall(String jcSearchThreadsPerCall) {
		setProperty("jcSearchThreadsPerCall", jcSearchThreadsPerCall);
	}


	public synchronized String getJcReactThreadsPerCall() {
		return getProperty("jcReactThreadsPerCall");
	}


	public synchronized void setJcReactThreadsPerCall(String jcReactThreadsPerCall) {
		setProperty("jcReactThreadsPerCall", jcReactThreadsPerCall);
	}


	public synchronized String getIndexingThreadsPerCall() {
		return getProperty("indexingThreadsPerCall");
	}


	public synchronized void setIndexingThreadsPerCall(String indexingThreadsPerCall) {
		setProperty("indexingThreadsPerCall", indexingThreadsPerCall);
	}


	public synchronized String getFallbackOnSuperUser() {
		return getProperty("fallbackOnSuperUser");
	}


	public synchronized void setFallbackOnSuperUser(String fallbackOnSuperUser) {
		setProperty("fallbackOnSuperUser", fallbackOnSuperUser);
	}


	public synchronized String getReservedMemory() {
		return getProperty("reservedMemory");
	}


	public synchronized void setReservedMemory(String reservedMemory) {
		setProperty("reservedMemory", reservedMemory);
	}


	public synchronized boolean isJcSearchInfoToStdError() {
		return jcSearchInfoToStdError;
	}


	public synchronized void setJcSearchInfoToStdError(boolean jcSearchInfoToStdError) {
		this.jcSearchInfoToStdError = jcSearchInfoToStdError;
	}
	
	/**
	 * Not synchronized, and read fresh on each call, so the caps below follow the processor count
	 * the runtime reports at that moment.
	 */
	public int getAvailableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * @return minimum of the JChem.Search threads per call property
	 * limited by the available processors
	 */
	public synchronized int getJcSearchThreadsPerCallEffective() {
		// A missing property falls back to the processor count; otherwise the value is capped. For
		// example, 16 on 8 processors gives 8, and 2 gives 2. Values of zero or below are returned
		// unchanged, and a non-numeric value throws NumberFormatException.
		String value = getJcSearchThreadsPerCall();
		if (value == null) {
			return getAvailableProcessors();
		} else {
			return Math.min(Integer.parseInt(value), getAvailableProcessors());
		}
	}


	/**
	 * @return minimum of the indexing threads per call property
	 * limited by the available processors
	 */
	public synchronized int getIndexingThreadsPerCallEffective() {
		// Same rule as the search thread count: the processor count when the property is absent,
		// otherwise the smaller of the two.
		String value = getIndexingThreadsPerCall();
		if (value == null) {
			return getAvailableProcessors();
		} else {
			return Math.min(Integer.parseInt(value), getAvailableProcessors());
		}
	}


	/**
	 * @return minimum of the JChem.React threads per call property
	 * limited by the available processors
	 */
	public synchronized int getJcReactThreadsPerCallEffective() {
		// Same rule again, applied to the React thread count property.
		String value = getJcReactThreadsPerCall();
		if (value == null) {
			return getAvailableProcessors();
		} else {
			return Math.min(Integer.parseInt(value), getAvailableProcessors());
		}
	}	
	
	/**
	 * @return the reserved memory (in MB)
	 */
	public synchronized int getReservedMemoryEffective() {
		// The default of 64 applies only through this getter; InteropJChemSearch.run reads the raw
		// getReservedMemory and sets nothing when it is null.
		String value = getReservedMemory();
		if (value == null) {
			// default value
			return 64;
		} else {
			return Integer.parseInt(value);
		}
	}
}
