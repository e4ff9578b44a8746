package beldetia.marvin.plugin;

import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  CommandPlugger handles the info about commands and their classes.
 */
public class CommandPlugger implements Serializable {
	private static final long serialVersionUID = 2693596825215818164L;
	
	private static final boolean JAVA11;

	static {
		String ver = System.getProperty("java.version");
		// A "1.1" version prefix selects the loader that reads the properties file directly,
		// without locale lookup.
		JAVA11 = ver.startsWith("1.1");
	}
	
	// optional default locales, may be null
    private transient String defaultLocales;
    
    private transient Vector commands; // of String
    private transient Vector commandModNames; // of String
    private transient Vector commandFolders; // of String
    private transient Vector commandLabels; // of String
    private transient Vector commandIcons; // of icon object, or Boolean.FALSE if none
    private transient Vector commandPluggerClasses; // of Class
    private transient Vector folders; // of String
    private transient Vector folderLabels; // of String
    private transient Vector folderPluggerClasses; // of Class

    /**
     *  Creates a CommandPlugger with no command added.
     */
    public CommandPlugger() {
        clear();
    }

    /**  Initializes the CommandPlugger for later addCommand()s 
     * @param defaultLocales the (optional) locales
     */
    public void init(String defaultLocales) {
        this.defaultLocales = defaultLocales;
    }


    /**
     *  Clears all data of the plugger.
     */
    protected final void clear() {
        folders = new Vector();
        folderLabels = new Vector();
        folderPluggerClasses = new Vector();
        commands = new Vector();
        commandModNames = new Vector();
        commandFolders = new Vector();
        commandLabels = new Vector();
        commandIcons = new Vector();
        commandPluggerClasses = new Vector();
    }

    /**
     *  Adds a new command to the plugger. Commands must be unique and should be in
     * a folder added before. The command label is obtained from the resource bundle
     * defined by the fully qualified class name of the plugger.
     *
     *@param  cmd          command name; should be one defined as Actions, but can
     *      be any string
     *@param  modname      name of the module that contains the command
     *@param  icon         icon to be used for graphical interfaces
     *@param  folder       name of a folder added before, or an empty string
     *@param  cl           plugger class which the Resource bundle defined by this classname is
     *      synchronized with
     */
    protected final void addCommand(String cmd, String modname, Object icon, 
            String folder, Class cl) {
        // Command names must be unique. A repeat throws and adds nothing.
        if (commands.contains(cmd)) {
            throw new IllegalArgumentException("Command \"" + cmd + "\" already added");
        }
        if (folder.length() > 1) {
            if (!folders.contains(folder)) {
                throw new IllegalArgumentException("Cannot add command to unknown folder \"" + 
                    folder + "\"");
            }
            commandFolders.addElement(folder); 	
        } else {
            commandFolders.addElement("");
        }

        commands.addElement(cmd);
        commandModNames.addElement(modname);

        // The label is read from the bundle of the given class, using the command name as key. A
        // missing key throws MissingResourceException.
        ResourceBundle rc = getResourceBundle(cl.getName(), defaultLocales);
		commandLabels.addElement(rc.getString(cmd));

        // Boolean.FALSE marks a missing icon, and getCommandIcon turns it back into null.
        commandIcons.addElement(icon != null ? icon : Boolean.FALSE);
        commandPluggerClasses.addElement(cl);
    }    

    /**
     *  Adds a new folder to the plugger. Folders are defined by path names
     *  whose separator character is the first character. The parent folders
     *  must be added first. A folder already added is ignored.
     *
     *@param  name         folder name
     *@param  cl           plugger class which the Resource bundle defined by this classname is
     *      synchronized with
     *@exception  IllegalArgumentException  if a parent folder has not been added
     */
	protected final void addFolder(String name, Class cl) throws IllegalArgumentException {
		// The first character is the path separator. For "/a/b", the prefix "/a" must already be a
		// folder. An empty name throws StringIndexOutOfBoundsException.
		char sep = name.charAt(0);
		for (int i=1; i<name.length(); i++) {
			if (name.charAt(i) == sep) {
				String s = name.substring(0, i);

				if (!folders.contains(s)) {
					throw new IllegalArgumentException("Cannot add unnamed folder \"" + 
						name + "\"");
				}
			}
		}
		// A repeated folder is ignored, and its label is not read again.
		if (!folders.contains(name)) {
			folders.addElement(name);
			
			ResourceBundle rc = getResourceBundle(cl.getName(), defaultLocales);
			folderLabels.addElement(rc.getString(name));
			
			folderPluggerClasses.addElement(cl);
		}    
    }


    /**
     *  Gets the number of commands in the plugger.
     *
     *@return                     added number of commands
     */
    public final int getCommandCount() {
        return commands.size();
    }


    /**
     *  Gets the command name in the plugger.
     *
     *@param  i                   index of command
     *@return                     command name
     */
    public final String getCommand(int i) {
        return (String) commands.elementAt(i);
    }


    /**
     *  Gets the label of the command at the given index.
     *
     *@param  i                   index of the command
     *@return                     label of the command from the plugger
     */
    public final String getCommandLabel(int i) {
        return (String) commandLabels.elementAt(i);
    }


    /**
     *  Gets the icon of the command at the given index.
     *
     *@param  i                   index of the command
     *@return                     icon of the command, or null if none
     */
    public final Object getCommandIcon(int i) {
        Object icon = commandIcons.elementAt(i);

        return (icon instanceof Boolean) ? null : icon;
    }


    /**
     *  Gets the folder name in the plugger.
     *
     *@param  cmd                 command name
     *@return                     folder name registered by plugger; null, if the
     *      command is not registered
     */
    public final String getCommandFolder(String cmd) {
        int i = commands.indexOf(cmd);

        return (i >= 0) ? (String) commandFolders.elementAt(i) : null;
    }


    /**
     *  Gets the class of the command plugger at given index.
     *
     *@param  i                   index of command
     *@return                     Class registered by plugger
     */
    public final Class getCommandPluggerClass(int i) {
        return (Class) commandPluggerClasses.elementAt(i);
    }


    /**
     *  Gets the number of folders in the plugger.
     *
     *@return                     added number of folders
     */
    public final int getFolderCount() {
        return folders.size();
    }


    /**
     *  Gets the folder name in the plugger.
     *
     *@param  i                   index of folder
     *@return                     folder name registered by plugger
     */
    public final String getFolderName(int i) {
        return (String) folders.elementAt(i);
    }


    /**
     *  Gets the label of the folder at the given index.
     *
     *@param  i                   index of the folder
     *@return                     label of the folder defined by some plugger
     */
    public final String getFolderLabel(int i) {
        return (String) folderLabels.elementAt(i);
    }


    /**
     *  Gets the label of the given folder.
     *
     *@param  folder              folder name
     *@return                     label of the folder registered by plugger; null if
     *      the folder is not registered
     */
    public final String getFolderLabel(String folder) {
        int i = folders.indexOf(folder);

        return (i >= 0) ? getFolderLabel(i) : null;
    }


    /**
     *  Gets the class of the folder plugger at given index.
     *
     *@param  i                   index of folder
     *@return                     Class registered by plugger
     */
    public final Class getFolderPluggerClass(int i) {
        return (Class) folderPluggerClasses.elementAt(i);
    }


    /**
     *  Gets the ResourceBundle of the folder plugger at given index.
     *
     *@param  i                   index of folder
     *@return                     ResourceBundle of plugger
     */
	public final ResourceBundle getFolderPluggerRC(int i) {
		Class cl = getFolderPluggerClass(i);
		return getResourceBundle(cl.getName(), defaultLocales);
	}


    /**
     *  Gets the ResourceBundle of the folder plugger for a given folder.
     *
     *@param  name                name of folder
     *@return                     ResourceBundle of plugger; null if the folder
     *      is not registered
     */
	public final ResourceBundle getFolderPluggerRC(String name) {
		int i = folders.indexOf(name);
		return (i >= 0) ? getFolderPluggerRC(i) : null;
	}


    /**
     *  Gets the ResourceBundle of the class of the command plugger at
     *  given index.
     *
     *@param  i                   index of command
     *@return                     ResourceBundle of plugger
     */
	public final ResourceBundle getCommandPluggerRC(int i) {
		Class cl = getCommandPluggerClass(i);
		return getResourceBundle(cl.getName(), defaultLocales);
	}


    /**
     *  Gets the module name of a given command.
     *
     *@param  cmd                 command name
     *@return                     module name of command; null, if the
     *      command is not registered
     */
	public final String getModuleName(String cmd) {
		int i = commands.indexOf(cmd);
		return (i >= 0) ? (String) commandModNames.elementAt(i) : null;
	}


    /**
     *  Gets a PropertyResourceBundle belonging to a given plugger class.
     *
     *@param  locales  suggested locales list, used if the bundle defines no LOCALES
     *@param  name  The classname of the plugger (e.g. beldetia.command.CommandPlugger)
     *@return   The resource bundle; the program exits if it cannot be loaded.
     *@see java.util.ResourceBundle#getString(String)
     *@see java.util.PropertyResourceBundle
     */
	public static ResourceBundle getResourceBundle(String name, String locales) {
		ResourceBundle rc = null;
	
		if (JAVA11) {
			try {
				// Dots become slashes, so "a.b.C" is read as "/a/b/C.properties" relative to this
				// class.
				String s = "/" + name.replace('.', '/') + 
					".properties";

				InputStream in = Environment.getResourceAsStream(commandPluggerClass == null ? 
					(commandPluggerClass = classForName("beldetia.marvin.plugin.CommandPlugger")) : 
				    commandPluggerClass, s);
				if (in == null) {
					throw new IOException();
				}
				return new PropertyResourceBundle(in);
				
			} catch (IOException ex) {
				System.err.println(name + ".properties cannot be loaded");
				// A missing bundle ends the whole program with exit status 1 instead of throwing.
				System.exit(1);
			}
		} else { // locale loader when it's possible
			try {
				// The empty locale loads the base bundle only.
				rc = java.util.ResourceBundle.getBundle(name, new java.util.Locale("", ""));

			} catch (java.util.MissingResourceException ex) {
				System.err.println(name + ".properties not found");
				System.exit(1);
			}
			try {
				// A LOCALES entry in the base bundle replaces the locales argument.
				locales = rc.getString("LOCALES");
			} catch (java.util.MissingResourceException ex) {} 

			if (locales != null && !JAVA11) {
				String[] desc = new String[3];
				Locale l = Locale.getDefault();
				desc[0] = l.getLanguage(); 
				desc[1] = l.getCountry();
				desc[2] = l.getVariant();

				// Each comma-separated entry is split at "_" and compared part by part with the
				// default locale's language, country and variant. For example, "hu" matches any
				// Hungarian default. Parts the entry leaves out are cleared, so "hu" loads the
				// bundle for locale "hu" alone.
				StringTokenizer st = new StringTokenizer(locales, ",");
				while (st.hasMoreTokens()) {
					String l2 = st.nextToken();
					
					StringTokenizer st2 = new StringTokenizer(l2, "_");
					boolean eq = true; 
					int i = 0;
					while (st2.hasMoreTokens()) {
						String s = st2.nextToken();
						eq &= s.equals(desc[i]);
						i++;
					}
					if (eq) {
						while (i<3) {
							desc[i++] = "";
						}
						l = new Locale(desc[0], desc[1], desc[2]);
						return ResourceBundle.getBundle(name, l);
					}
				}
			}
		}
		// If no entry matches, the base bundle is returned.
		return rc;
    }


	/**
	 * Writes the size first, then each element, so deserializeVec knows how many to read.
	 */
	private static void serializeVec(Vector v, ObjectOutputStream oos) throws IOException {
		oos.writeInt(v.size());
		for (int i=0; i<v.size(); i++) {
			oos.writeObject(v.elementAt(i));
		}
	}

	private static Vector deserializeVec(ObjectInputStream ois) throws IOException,ClassNotFoundException {
		int n = ois.readInt();
		Vector v = new Vector();
		for (int i=0; i<n; i++) {
			v.addElement(ois.readObject());
		}
		return v;
	}
	
    private void writeObject(ObjectOutputStream oos) throws IOException {
		// Version byte. Readers reject any higher value.
		oos.writeByte(0); // version
		
		// Bit 0x0001 means defaultLocales follows. Without it, defaultLocales stays null on
		// reading.
		int flags = defaultLocales != null ? 0x0001 : 0;
		oos.writeInt(flags);
		if ((flags & 0x0001) != 0) {
			oos.writeObject(defaultLocales);
		}

		// The order of the vectors here must match readObject exactly.
		serializeVec(folders, oos);
		serializeVec(folderLabels, oos);
		serializeVec(folderPluggerClasses, oos);
		serializeVec(commands, oos);
		serializeVec(commandLabels, oos);
		serializeVec(commandIcons, oos);
		serializeVec(commandPluggerClasses, oos);
		serializeVec(commandFolders, oos); 	
		serializeVec(commandModNames, oos);
    }
    
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException,IOException {
		int version = ois.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize plugger with future version (" + version + ")");
		}
		int flags = ois.readInt();
		if ((flags & 0x0001) != 0) {
			defaultLocales = (String)ois.readObject();
		}
		
		// Same vector order as writeObject.
		folders = deserializeVec(ois);
		folderLabels = deserializeVec(ois);
		folderPluggerClasses = deserializeVec(ois);
		commands = deserializeVec(ois);
		commandLabels = deserializeVec(ois);
		commandIcons = deserializeVec(ois);
		commandPluggerClasses = deserializeVec(ois);
		commandFolders = deserializeVec(ois); 	
		commandModNames = deserializeVec(ois);
    }

	static Class commandPluggerClass;
	
	static Class classForName(String className) {
	  try {
		return Class.forName(className);
	  } catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	  }
	}
}
