/*
 * Keeps the global settings as a Properties set stored in a .jchem file inside the directory from
 * DotfileUtil.getDotDir(), creating that directory if it is missing. When the directory has no
 * such file, the constructor first moves one from the parent directory. A missing file leaves the
 * settings empty. A loaded file without connection.propertyTable gets JChemProperties and is saved
 * at once. save writes the whole set, save(Properties) replaces the set before writing, and close
 * only saves.
 */
package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is for handling global properties of the whole ChemDB system.
 */
public class SettingsHandler {
    
    
    private String settingsPath;
    private Properties settings;
    
    private String fileSep = System.getProperty("file.separator");
    
    public SettingsHandler() throws IOException {
        settings = new Properties();
        
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
        
        // Removing a trailing separator keeps the path built below from containing a doubled
        // separator.
        if (chemDir.endsWith(fileSep))
            chemDir = chemDir.substring(0, chemDir.length() - 1);
        
        File dir = new File(chemDir);
        // mkdir creates only the last directory level.
        if(!dir.exists()) dir.mkdir();
        
        settingsPath = chemDir + fileSep + ".jchem";
        
        if(!(new File(settingsPath)).exists()){
          // move a settings file found in the parent directory
          // into the current settings directory
          File old = new File(chemDir).getParentFile();
          old = new File(old, ".jchem");
          if (old.exists()) {
              old.renameTo(new File(chemDir, ".jchem"));
          }
        }
        
        try {
            settings.load(new FileInputStream(new File(settingsPath)));
            
            if (settings.getProperty("connection.propertyTable") == null) {
                settings.put("connection.propertyTable", "JChemProperties");
                
                save();
            }
            
        } catch (FileNotFoundException e) { /* no settings file yet */
        } catch (IOException e) {
            System.err.println("Warning: settings could not be loaded. " + e.getMessage());
            // Other read errors are logged and rethrown, so construction fails.
            throw e;
        }
    }
    
    public void save() throws IOException {
        try {
            settings.store(new FileOutputStream(new File(settingsPath)), "Settings of the ChemDB system");
        } catch (IOException e) {
            System.err.println("Warning: settings could not be saved. " + e.getMessage());
            throw e;
        }
    }
    
    
    public void save(Properties settings) throws IOException {
        this.settings = settings;
        
        save();
    }
    
    public void close() throws IOException {
        save();
    }
    
    public Properties getSettings() {
        return settings;
    }
}
