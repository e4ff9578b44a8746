/*
 * Keeps two maps of named values: a working set of all properties and a subset marked persistent,
 * which is the only part written to disk. Loading an XML file replaces both maps with its
 * contents, so everything loaded becomes persistent again. Problems the XML decoder or encoder
 * reports go to a listener that does nothing.
 */
package beldetia.alchemist.utils;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AlchemistState {
	private HashMap properties = new HashMap();
	private HashMap persistentProperties = new HashMap();
	private StateExceptionListener dummyExceptionListener = new StateExceptionListener();
	
	public void loadProperties(String path) throws FileNotFoundException  {
		loadProperties(new File(path));
	}
	
	public void loadProperties(File file) throws FileNotFoundException {
		XMLDecoder xmlReader = new XMLDecoder(new FileInputStream(file), this, dummyExceptionListener);
		properties = (HashMap) xmlReader.readObject();
		// A separate copy, so later calls to setProperty change only the working map.
		persistentProperties = new HashMap(properties);
		xmlReader.close();
	}
	
	public void saveProperties(String path) throws FileNotFoundException {
		saveProperties(new File(path));
	}
	
	public void saveProperties(File file) throws FileNotFoundException {
		if(file.getParentFile() != null) {
			// Creates any missing parent folders so a nested save path can be written.
			file.getParentFile().mkdirs();
		}
		XMLEncoder xmlWriter = new XMLEncoder(new FileOutputStream(file));
		xmlWriter.setExceptionListener(dummyExceptionListener);
		xmlWriter.writeObject(persistentProperties);
		xmlWriter.close();
	}
	
	public Object getProperty(String key) {
		return properties.get(key);
	}
	
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
	
	public void setPersistentProperty(String key, Object value) {
		properties.put(key, value);
		persistentProperties.put(key, value);
	}
	
	/**
	 * Removes the key from both maps, so it is neither returned nor saved afterwards.
	 */
	public void removeProperty(String key) {
		properties.remove(key);
		persistentProperties.remove(key);
	}
	
	private class StateExceptionListener implements ExceptionListener {
		public void exceptionThrown(Exception e) {
		}
	}
}
