/*
 * Loads chemical structure records from a file, URL, standard input or literal command-line text
 * and shows them in a grid of cells inside an MViewPane hosted by a Swing frame. main parses the
 * options into locals and into static fields (maxSize, startAt, the coloring tag and palette),
 * builds the frame, creates a MolImporter, and then either readStream fills the MDocStorage cache
 * or readStreamRT starts a thread that keeps replacing a single cell. showMolecules rebuilds the
 * layout through initTable, a properties text passed to setParams, and then fills cells from the
 * cached documents. It runs from main and from ShowMoleculesThread, which is started by file
 * changes, the table check boxes and the options callback. The frame is also an MDocStorage
 * listener, so docProduced fills a cell whenever the storage produces a record.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * Simple viewer for displaying a set of chemical structures read from a file.
 */
public class View extends JFrame
	implements WindowListener,
			   CallbackIface,
			   MDocStorage.Listener {

	static {
		// toolkit prop for OSX class
		String jver = System.getProperty("java.version");
		// This runs in a static initializer, so the property is set before any frame exists. The
		// property name depends on whether the Java version string starts with "1.3". The
		// constructor reads the same property later to decide whether to add an Exit item.
		System.setProperty(
			jver.startsWith("1.3") ?
			"com.apple.macos.useScreenMenuBar" :
			"apple.laf.useScreenMenuBar",
			"true");
	}

	/**
	 * The bundle is loaded once per class. If it is missing, the process exits with status 1, so
	 * code that runs afterwards never sees a null RESOURCES.
	 */
	private static final ResourceBundle RESOURCES;
	static {
		ResourceBundle rc = null;
		try {
			rc = MarvinPane.getResourceBundle("beldetia/marvin/dict");
		} catch (MissingResourceException ex) {
			System.err.println("generic.properties not found");
			System.exit(1);
		}
		RESOURCES = rc;
	}

	/**
	 * The default numbers of visible columns and rows in the table. main uses them unless -c or -r
	 * is given.
	 */
	private static final int VCOLS_DEFAULT = 2;
	private static final int VROWS_DEFAULT = 2;
	/**
	 * A value of 0 means no -n limit was given. initCache overwrites it with the options' maximum
	 * size, or with rows*cols, and readStream lowers it to the storage size when reading stops
	 * early.
	 */
	private static int maxSize = 0;	//--- |viewer cache| == maxSize * 3
	/**
	 * The buffer size handed to RewindableMDocSource when the importer cannot rewind by itself.
	 */
	private static int tempCacheSize = 512;
	/**
	 * One-based. readStream turns it into the zero-based storage offset startAt-1, and fillCell
	 * labels cells with startAt + i.
	 */
	private static int startAt = 1; //--- first molecule's index

	/**
	 * Both fields are set together by setColoring. An entry at index k of colorKeys stands for
	 * atom set k+1, and sdfColoring relies on that mapping.
	 */
	private String tagName = null;
	private ArrayList colorKeys = null;

	//--- help string
	private static String help = 
		"MarvinView " + MViewPane.VERSION + ", (C) 2000-2007 Example Corp.\n" +
		"Displays chemical structures from a file.\n" +
		"Usage: mview [options] [structure file or URL]\n" +
		"Options:\n" +
		"-h  --help      this help message\n" +
		"-               import structures from standard input\n" +
		"--real-time     display input stream in real time as a movie\n" +
		"-c <number>     the maximum number of visible columns" +
		" (default: " + VCOLS_DEFAULT + ")\n" +
		"-r <number>     the maximum number of visible rows" +
		" (default: " + VROWS_DEFAULT + ")\n" +
		"-n <number>     the maximum number of molecules to import" +
		"(default: " + maxSize + ")\n" +
		"-s <number>     start at the molecule specified by the number" +
		" (default: " + startAt + ")\n" +
		"-S              display unique SMILES code\n" +
		"-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n" +
		"                from an SDfile. Field names are separated by colons.\n" +
		"\n" +
		"Options for displaying additional atomic properties stored in SDfile:\n" +
		"-p < file>       palette definition property file\n" +
		"-t <tagName>    name of the tag in the SDfile that contains property symbols" + "\n\n" +
		"The structure file may be SDfile, SMILES, or other format supported" +
		" by Marvin\n" +
		"Examples:\n" +
		"1) Displaying the first 1000 structures from str.smi:\n" +
		"     mview str.smi\n" +
		"2) Viewing 500 structures starting at the 9500-th one from str.smi:\n" +
		"     mview -n 500 -s 9500 str.smi\n" +
		"3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n" +
		"     mview -f \"ID:name:stock\" stock.sdf\n" +
		"4) Display in 2 columns, show SMILES code:\n" +
		"     mview -Sc 2 stock.sdf\n" +
		"5) Search using JChem's command line search module and display the\n" +
		"   structure and the ID field from the results:\n" +
		"     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n" +
		"6) Displaying the progress of a molecular dynamics simulation in real time:\n" +
		"     program_producing_molfiles_on_stdout | mview --real-time -\n" +
		"7) Atom coloring according to property symbols in SDFile:\n" +
		"     mview -p colors.ini -t PPL stock.sdf\n";

	/**
	 * Package-private because the nested thread classes reach into it directly.
	 */
	MViewPane viewPane = null;
	/**
	 * Starts at -1, and showMolecules always passes a value of at least 2, so the first
	 * non-preserving display always applies its dimension.
	 */
	private int spaceDimensions = -1;
	/**
	 * The three Table menu entries. setMenusEnabled switches them off while showMolecules rebuilds
	 * the table.
	 */
	private JMenuItem tableMenuItems[];
	private JCheckBoxMenuItem showFieldsCB;
	private JCheckBoxMenuItem showSmilesCB;
	/**
	 * Holds the layout and subset settings (start, maximum size, rows, columns, shown fields,
	 * SMILES, font sizes). initTable, initCache, readStream and fillCell all read these settings.
	 */
	TableOptions tableOptions;
	/**
	 * Filled in by main and initSdfColoring, then applied in every showMolecules call through
	 * setColoring.
	 */
	private static String sdfColoringPropertyTag = null;
	private static Properties sdfColoringProps = null;
	/**
	 * When true, initTable forces a 1x1 table. It is set by readStream for the "xyz" format and by
	 * main for --real-time.
	 */
	private boolean isMovie = false;
	/**
	 * Cleared by --disposeonexit. windowClosing then only disposes the frame and does not call
	 * System.exit.
	 */
	private static boolean shouldExit = true;

	/**
	 * Reloads or redisplays the table off the event thread. It chooses between the pane's cached
	 * storage and a fresh import of the current file.
	 */
	static class ShowMoleculesThread extends Thread {
		/**
		 * True when only display options changed. It allows the cached storage to be reused if the
		 * start index and maximum size are unchanged.
		 */
		private boolean update;
		final View view;

		ShowMoleculesThread(View view, boolean update) {
			this.view = view;
			this.update = update;
		}

		/**
		 * Without a backing file, the only data is the cached storage, because stdin or literal
		 * text cannot be read again.
		 */
		public void run() {
			File f = view.viewPane.getFile();
			MDocStorage ds = null;
			if (f == null) {
				//--- use cached ds
				ds = view.viewPane.getDocStorage();
			}
			else if (update && view.tableOptions.getStartAt() == startAt &&
					view.tableOptions.getMaxSize() == maxSize) {
				//--- use cached ds, update cached fields
				ds = view.viewPane.getDocStorage();
				// The cached documents are kept, but the list of available fields is recomputed
				// from them.
				view.tableOptions.updateFields(ds);
			}
			else {
				//--- load ds subset
				MolImporter mi = null;
				try {
					String path = f.getPath();
					// A recognized format is appended to the path in braces, so a path P with
					// recognized format F becomes "P{F}" and the importer does not have to guess
					// again.
					String format = view.recognizeFormat(f);
					if (format != null) {
						path = path+"{"+format+"}";
					}
					mi = new MolImporter(path, this, "Reading %p");

					ds = view.readStream(mi);
				}
				catch (Exception ex) {
					// The message is shown on the event thread. It is shown directly when already
					// there, and otherwise posted with invokeLater.
					StringBuffer s = new StringBuffer("Cannot load subset ");
					s.append("from ");
					s.append(f != null ? f.getPath() : "STDIN");
					if (EventQueue.isDispatchThread())
						view.viewPane.showErrorDialog(s.toString(), ex);
					else
						SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									view.viewPane.showErrorDialog(s.toString(), ex);
								}
							}
						);
				}
			}
			// ds is null when the load failed or readStream found no records. In that case a
			// single-cell layout replaces the old table.
			if (ds != null) {
				view.viewPane.beginHourglass();
				try {
					view.showMolecules(ds, true);
				}
				finally {
					view.viewPane.endHourglass();
				}
			}
			else {
				view.initTable(1, null); // to be clean
			}
		}
	}

	/**
	 * Reads newly appended records in real time
	 */
	private static class RealTimeMovieThread extends Thread {
		/**
		 * Replaces cell 0 with each newly read record until the importer reports end of input.
		 */
		MolImporter mi;
		private final View view;

		RealTimeMovieThread(View view, MolImporter mi) {
			this.view = view;
			this.mi = mi;
		}

		/**
		 * i counts the documents read so far, so a read error can report roughly where the stream
		 * broke.
		 */
		public void run() {
			int i = 1;
			try {
				view.viewPane.beginHourglass();
				MDocument doc;	
				// readDoc returns null at end of input, which ends the movie loop.
				while((doc = mi.readDoc(null, null)) != null) {
					++i;
					// Passing n = 1 makes fillCell skip the index label, because a movie occupies
					// one cell.
					view.fillCell(0, doc, 1);	
					view.viewPane.repaint();
				}
			} catch (IOException ex) {
				view.viewPane.showErrorDialog("Read error after molecule " +
																		 i + ":\n" + ex.getMessage(), ex);
			} finally {
				view.viewPane.endHourglass();
				// The importer is closed on every exit path. A failure to close is ignored.
				try { mi.close(); } catch(IOException ex) {}
			}
		}
	}

	/**
	 * Open action.
	 */
	private final Action openAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			viewPane.open();
		}
	};

	/**
	 * Print action.
	 */
	private final Action printAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			print();
		}
	};

	/**
	 * Exit action.
	 */
	private final Action exitAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			viewPane.exit();
		}
	};

	/**
	 * Shows the dialog for configuring the table layout and input molecule source.
	 */
	private final Action tableOptionsAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// The dialog edits tableOptions. The changes are applied through
			// callback("showMolecules"), which reloads the table.
			tableOptions.showDialog();
		}
	};

	/**
	 * The order of steps matters. The actions are initialized before menu items wrap them,
	 * tableOptions exists before the check boxes read their initial state, and viewPane exists
	 * before the listeners and menus that use it.
	 */
	public View(boolean shSmiles, boolean shFields,
				String incFields[], int maxCols, int maxRows) {

		initActions();
		try {
			// Any IOException from loading the icon is printed, and the frame is still built
			// without an icon.
			URL u = getClass().getResource("/beldetia/marvin/beans/mview16.gif");
			Toolkit tk = Toolkit.getDefaultToolkit();
			Image img = tk.createImage((ImageProducer)u.getContent());
			setIconImage(img);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}

		// The defaults come from static startAt and maxSize, so main must finish parsing before
		// the constructor runs.
		tableOptions = new TableOptions(this, this);
		//--- set default table options
		tableOptions.setShowFields(shFields);
		tableOptions.setShowSmiles(shSmiles);
		tableOptions.setStartAt(startAt);
		tableOptions.setMaxSize(maxSize);
		tableOptions.setMaxCols(maxCols);
		tableOptions.setMaxRows(maxRows);
		tableOptions.setFieldFontSize(10);
		tableOptions.setSmilesFontSize(10);
		// When incFields is null, setSelectedFields is not called and the options keep their own
		// field selection.
		if(incFields != null) {
			tableOptions.setSelectedFields(incFields);
		}

		setTitle("MarvinView "+VersionInfo.MARVIN_VERSION);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridLayout(1,1));
		Environment.setSkinEnabled(true);
		contentPane.add(viewPane = new MViewPane());
		addKeyListener(viewPane);

		addWindowListener(this);
		viewPane.setBorderWidth(1);
		viewPane.setBackground(new Color(204, 204, 204));
		viewPane.setEditable(1);
		viewPane.setSaveIniEnabled(true);

		// The "file" command means a new file was opened in the pane. update=false forces a full
		// reload of that file.
		viewPane.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				String cmd = ev.getActionCommand();
				if (cmd.equals("file")) {
						File f = viewPane.getFile();
						if (f != null) {
							(new ShowMoleculesThread(View.this,false)).start();
						}
				}
			}
		});
		// The field list is rebuilt from the new documents. Subset changes are allowed only when a
		// real file backs the data and can be read again.
		viewPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				String name = ev.getPropertyName();
				if (name.equals("file")) {
						File f = viewPane.getFile();
						tableOptions.updateFields(viewPane.getDocuments());
						tableOptions.setSubsetChangable(f != null);
				}
			}
		});

		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);
		JMenu menu; 
		menubar.add(menu = SwingUtil.createMenu(RESOURCES, "file"));
		menu.add(new ActionMenuItem(openAction));
		viewPane.makeSaveAsMenu(menu);
		viewPane.addSaveImageMenu(menu);
		menu.add(new ActionMenuItem(printAction));
		// On a Mac where the screen menu bar property is "true", no Exit item is added to the File
		// menu.
		boolean ismac = System.getProperty("os.name").indexOf("Mac") >= 0;
		String jver = System.getProperty("java.version");
		String macmenu = System.getProperty(jver.startsWith("1.3") ?
			"com.apple.macos.useScreenMenuBar" :
			"apple.laf.useScreenMenuBar");
		if(!ismac || macmenu == null || !macmenu.equals("true")) {
			menu.add(new ActionMenuItem(exitAction));
		}

		menubar.add(menu = SwingUtil.createMenu(RESOURCES, "edit"));
		viewPane.makeEditMenu(menu);

		menubar.add(menu = SwingUtil.createMenu(RESOURCES, "view"));
		viewPane.makeViewMenu(menu);

		// Keeps references to the three Table entries so they can be disabled together.
		tableMenuItems = new JMenuItem[3]; // for disabling
		JMenuItem mi;
		menubar.add(menu = SwingUtil.createMenu(RESOURCES, "table"));
		menu.add(mi = new ActionMenuItem(tableOptionsAction));
		tableMenuItems[0] = mi;

		showFieldsCB = new JCheckBoxMenuItem("Show Fields");
		menu.add(showFieldsCB);
		showFieldsCB.setMnemonic('F');
		showFieldsCB.setSelected(tableOptions.getShowFields());
		// A reload starts only when the check box state differs from the stored option, so
		// repeated events with the same value do nothing.
		showFieldsCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
			    boolean v = showFieldsCB.isSelected();
				if (tableOptions.getShowFields() != v) {
					tableOptions.setShowFields(v);
					(new ShowMoleculesThread(View.this, true)).start();
				}
			}
		});
		tableMenuItems[1] = showFieldsCB;

		showSmilesCB = new JCheckBoxMenuItem("Show SMILES");
		menu.add(showSmilesCB);
		showSmilesCB.setMnemonic('S');
		showSmilesCB.setSelected(tableOptions.getShowSmiles());
		showSmilesCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
			    boolean v = showSmilesCB.isSelected();
				if (tableOptions.getShowSmiles() != v) {
					tableOptions.setShowSmiles(v);
					(new ShowMoleculesThread(View.this, true)).start();
				}
			}
		});
		tableMenuItems[2] = showSmilesCB;

		viewPane.addToolsMenu(menubar);
		viewPane.addHelpMenu(menubar);
	}

       /**
        * Reads the actions from the properties file and puts them into their Actions,
        * that are to be used later as a parameter of menu items or the constructor of a Button.
        * Also does the linking to the keys
        *
        *@see javax.swing.Action
        *@see javax.swing.KeyStroke
        *@see java.util.ResourceBundle
        */
	private void initActions() {
		// Each action gets its text from RESOURCES under the given key and a platform command-key
		// shortcut. The options action gets no shortcut.
		SwingUtil.initAction(openAction,  RESOURCES, "open",  SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
		SwingUtil.initAction(printAction, RESOURCES, "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
		SwingUtil.initAction(exitAction,  RESOURCES, "exit",  SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
		SwingUtil.initAction(tableOptionsAction,  RESOURCES, "options", (KeyStroke)null);
	}

	/**
	 * Sets atom coloring based on the specified property and color strings.
	 */
	public void setColoring(String tagName, Properties colorProp) {
		// When either argument is null, the method returns early and any earlier tagName and
		// colorKeys stay in effect. showMolecules calls it on every display with the static
		// settings.
		if(tagName == null || colorProp == null) {
			return;
		}

		this.tagName = tagName;

		//-- register the colors to the atom color set
		colorKeys = new ArrayList();
		// Keys are visited in the Properties enumeration order. Each ordinary key receives the set
		// number colorKeys.size()+1 just before it is appended, so the first ordinary key gets set
		// 1 at index 0.
		Enumeration e = colorProp.keys();
		while(e.hasMoreElements()) {
			String key = (String)(e.nextElement());
			String colorSt = (String)(colorProp.get(key));
			Color color;
			try {
				// A color string that cannot be parsed is reported and replaced by black, so one
				// bad entry does not stop the palette from loading.
				color = ColorParser.parseColor(colorSt);
			} catch(java.lang.IllegalArgumentException ex) {
				System.err.println("Unknown color string: \""+colorSt+"\".");
				color = Color.black;
			}

			// "other" fills set 63, which sdfColoring uses for symbols not found in colorKeys.
			// "empty" fills set 0.
			if(key.equals("other")) { // set the default color for the unassigned atoms
				viewPane.setAtomSetColor(63, color);
			}	else if(key.equals("empty")) { // set the default color for the empty atoms
				viewPane.setAtomSetColor(0, color);
			}	else {
				viewPane.setAtomSetColor(colorKeys.size()+1, color);
				// Keys are normalized the same way as the SDfile symbols, so "b/a" in the palette
				// matches "a/b" in a record.
				colorKeys.add(orderTokens(key, "/"));
			}
		}
	}

	/**
	 * Rearranges the elements of a string by sorting them alphabetically.
	 * The elements in the string are separated by a delimiter string.
	 */
	private static String orderTokens(String input, String delimiter) {
		// Tokens are split on the first character of the delimiter only and joined with the whole
		// delimiter. Empty tokens vanish, so "C//A/B" becomes "A/B/C". An empty input gives "",
		// and a null or empty delimiter gives null.
		StringTokenizer st = null;
		if(delimiter == null) return null;
		if(delimiter.length() == 0) return null;
		st = new StringTokenizer(input, delimiter.substring(0,1));

		ArrayList list = new ArrayList();
		while(st.hasMoreTokens()) {
			list.add(st.nextToken());
		}

		Collections.sort(list);
		String newSt = "";
		for(int y = 0; y < list.size(); y++) {
			if(y > 0) {
				newSt = newSt + delimiter;
			}
			newSt = newSt + (String)(list.get(y));
		}

		return newSt;
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mouseClicked(MouseEvent e) {}

	public void windowOpened(WindowEvent e) {}

	/**
	 * If the pane cancels the exit, the window stays open. Otherwise the frame is hidden, emptied
	 * and disposed, and the JVM exits only when shouldExit is still true.
	 */
	public synchronized void windowClosing(WindowEvent e) {
		if (viewPane != null) {
			if (viewPane.isExitCanceled())
				return;
			viewPane.exit();
		}
		setVisible(false);
		getContentPane().removeAll();
		dispose();
		if (shouldExit)
			System.exit(0);
	}

	public void windowClosed(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowActivated(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}


	/**
	 * Only "showMolecules" is handled, and the method always returns null. The check boxes are
	 * synchronized first because the options dialog may have changed the values behind them.
	 */
	public Object callback(String method, Object arg) {
		if (method.equals("showMolecules")) {
			Object args[] = {"showMolecules", "preserveSettings"};
			showFieldsCB.setSelected(tableOptions.getShowFields());
			showSmilesCB.setSelected(tableOptions.getShowSmiles());
			(new ShowMoleculesThread(this, true)).start();
		}
		return null;
	}

	final void print() {
		viewPane.print();
	}

	/**
	 * Imports records until the |viewer cache| is full.
	 */
	private MDocStorage readStream(MolImporter mi) {

		// Copies the start index into static startAt, which fillCell later uses for the cell
		// labels.
		startAt = tableOptions.getStartAt();

		MDocStorage ds = viewPane.getDocStorage();
		ds.setSize(0); // finalize previous doc producer, set size 0
		// Fixes maxSize and the cache capacity before the new source is attached and the prefetch
		// loop reads records.
		initCache();

		// A non-rewindable importer is wrapped in a buffer of tempCacheSize records, so the
		// storage can go back to earlier records.
		MDocSource dp = mi.isRewindable() ? (MDocSource)mi :
											new RewindableMDocSource((MDocSource)mi, tempCacheSize);
		// The option -s 9500 becomes storage offset 9499, and the options' maximum size limits how
		// many records are taken.
		ds.setDocSource(dp, startAt-1, tableOptions.getMaxSize());
		// The listener is detached while records are prefetched below, so docProduced does not
		// fill cells of a table that is not built yet. It is attached again once prefetching ends.
		ds.removeListener(this);

		tableOptions.initFields();

		// Input in the "xyz" format switches the importer flags to 1 and turns on the single-cell
		// movie layout. Any other format resets both.
		if(mi.getFormat().equals("xyz")) {
			mi.setOptionFlags(1);
			isMovie = true;
		} else {
			mi.setOptionFlags(0);
			isMovie = false;
		}

		try {
			// Prefetches up to maxSize records from index startAt-1 and updates the field list
			// from each one. It stops at the first null document.
			for(int k = 0; k < maxSize; k++) {
				MDocument doc = ds.getMainDoc(startAt-1+k, null);
				if(doc == null) {
					break;
				}
				tableOptions.updateFields(doc);
			}
			// When the storage filled up to exactly maxSize and no explicit limit is set, its size
			// becomes (3*maxSize+2)/2. For example, maxSize 4 gives 14/2 = 7.
			if(ds.getSize() == maxSize && tableOptions.getMaxSize() == 0) {
				//--- set the size temporarily to max. 3/2 times cache size
				ds.setSize(((maxSize*3)+2)/2);
			}
		} catch (MDocStorage.RecordUnavailableException ex) {
			// On an unavailable record, a cancellation or a read error, maxSize shrinks to the
			// number of records actually held. Only the read error is shown to the user.
			maxSize = ds.getSize();
		} catch (MDocStorage.CancellationException ex) {
			maxSize = ds.getSize();
		} catch (IOException ex) {
			maxSize = ds.getSize();
			viewPane.showErrorDialog("Read error after molecule " + ds.getSize() + ":\n" + ex.getMessage(), ex);
		}
		ds.addListener(this);

		// Returns null when nothing was read. The title shows the file name only when a real file
		// backs the data.
		if (ds.getSize() > 0) {
			File f = viewPane.getFile();
			if (f != null)
				setTitle(f.getName()+" - MarvinView "+VersionInfo.MARVIN_VERSION);
			else
				setTitle("MarvinView "+VersionInfo.MARVIN_VERSION);
			return ds;
		}
		return null;
	}

	/**
	 * An explicit maximum size sets the cache to exactly that many records. Otherwise the visible
	 * grid decides: 2 rows by 2 columns gives maxSize 4 and a cache capacity of 12.
	 */
	private void initCache() {
		MDocStorage ds = viewPane.getDocStorage();
		if (tableOptions.getMaxSize() != 0) {
			maxSize = tableOptions.getMaxSize();
			ds.setCacheCapacity(maxSize);
		}
		else {
			maxSize = tableOptions.getMaxRows() * tableOptions.getMaxCols();
			ds.setCacheCapacity(3*maxSize);
		}
	}

	/**
	 * Imports molecules in real time and displays data as they are received.
	 */
	private void readStreamRT(MolImporter mi) {
		// The first record is read on the calling thread to build a one-record storage and a
		// one-cell table. The movie thread then continues from the same importer. If the first
		// read returns null, nothing is shown.
		int i = 1;
		try {
			MDocument doc = mi.readDoc(null, null);
			++i;
			if(doc != null) {
				File f = viewPane.getFile();
				if (f != null)
					setTitle(f.getName()+" - MarvinView "+VersionInfo.MARVIN_VERSION);
				else
					setTitle("MarvinView "+VersionInfo.MARVIN_VERSION);
				MDocStorage ds = new MDocStorage(1); // there will be 1 record
				ds.storeMainDoc(doc, 0);
				showMolecules(ds, false);
				(new RealTimeMovieThread(this, mi)).start();
			}
		} catch (IOException ex) {
			viewPane.showErrorDialog("Read error after molecule " + i + ":\n" + ex.getMessage(), ex);
		}
	}

	/**
	 * Appends value for the specified key to the string buffer,
	 * rounding the value to integer or double if possible.
	 *@return the field's value
	 */
	private String appendField(Molecule mol, String key, StringBuffer sb) {
		// Numeric values are rewritten in canonical form, so " 007 " becomes "7", "1.50" becomes
		// "1.5" and "1e3" becomes "1000.0". Other text is only trimmed. A blank value is returned
		// but adds no line.
		String value = mol.getProperty(key);
		if(value != null) {
			Integer inum; Double dnum;
			value = value.trim();
			try {
				inum = Integer.valueOf(value);
				value = inum.toString();
			} catch (NumberFormatException ex) {
				try {
					dnum = Double.valueOf(value);
					value = dnum.toString();
				} catch (NumberFormatException exe) {}
			}
			if (!value.equals("")) {
				sb.append(key+": "+value+"\n");
			}
		}
		return value;
	}

	/**
	 * Returns text for the "Fields" column based on the properties
	 * of this view's molecules' metadata (retrieved according to the
	 * tableOptions' selectedFields property).
	 */
	private String getFields(Molecule mol) {
		// Produces one "key: value" line for each selected field that has a non-blank value, in
		// the selected order.
		StringBuffer sb = new StringBuffer();
		String incFields[] = tableOptions.getSelectedFields();
		for(int i = 0; i < incFields.length; i++) {
			appendField(mol, incFields[i], sb);
		}
		// Drops the final newline, so the text never ends with an empty line. An empty buffer
		// stays empty.
		sb.setLength((sb.length() == 0) ? 0 : sb.length()-1);
		return sb.toString();
	}

	/**
	 * Shows chemical structures of the specified molecule source (MDocStorage).
	 */
	private void showMolecules(final MDocStorage ds, boolean preserveSettings) {

		// Does nothing for empty storage, so initTable below always gets a size of at least 1.
		if (ds.getSize() < 1)
			return;
		// The background color, rendering and navigation mode are captured before the table is
		// rebuilt. They are restored afterwards only when preserveSettings is true.
		Color savedMolbg = viewPane.getMolbg();
		String savedRendering = viewPane.getRendering();
		String savedNavmode = viewPane.getNavmode();

		// The scroll position is kept, so a rebuilt table still starts at the same cell.
		final int topLeft = viewPane.getTopLeftIndex();

		//--- Init table
		try {
			// The layout must change on the event thread. From a background thread, invokeAndWait
			// blocks until the new layout exists, so fillCells never writes into the old table.
			// Errors from the wait are only printed.
			if (EventQueue.isDispatchThread()) {
				setMenusEnabled(false);
				viewPane.setVisible(false);
				initTable(ds.getSize(), ds);
				viewPane.setTopLeftIndex(topLeft);
			} else
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {
							setMenusEnabled(false);
							viewPane.setVisible(false);
							initTable(ds.getSize(), ds);
							viewPane.setTopLeftIndex(topLeft);
						}
					}
				);
		}
		catch (InterruptedException ex) {
			System.err.println("View.showMolecules: "+ex.toString());
		}
		catch (InvocationTargetException ex) {
			System.err.println("View.showMolecules: "+ex.toString());
		}

		// At least 2, so the value used for the dimension setting is never below two.
		int dim = Math.max(2, ds.getMaxDimCached());

		// This must come before fillCells, because fillCell uses tagName and colorKeys through
		// sdfColoring.
		setColoring(sdfColoringPropertyTag, sdfColoringProps);

		try {
			viewPane.beginHourglass();
			fillCells(ds);
		} finally {
			viewPane.endHourglass();
		}

		// A first display (preserveSettings false) sets the dimension only when it differs from
		// the last one applied.
		if (preserveSettings) {
			viewPane.setMolbg(savedMolbg);
			viewPane.setNavmode(savedNavmode);
			viewPane.setRendering(savedRendering);
		}
		else
			if (dim != spaceDimensions)
				setSpaceDimensions(dim);

		// The pane is shown and the menus are enabled again on the event thread, which undoes the
		// hiding done before the rebuild.
		try {
			viewPane.repaint();
			if (EventQueue.isDispatchThread()) {
				viewPane.setVisible(true);
				setMenusEnabled(true);
			} else
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {
							viewPane.setVisible(true);
							setMenusEnabled(true);
						}
					}
				);
		}
		catch (InterruptedException ex) {
			System.err.println("showMolecules: "+ex.toString());
		}
		catch (InvocationTargetException ex) {
			System.err.println("showMolecules: "+ex.toString());
		}
	}

	/**
	 * Sets the number of the space dimensions used for the
	 * rendering of the molecules.
	 */
	private void setSpaceDimensions(int dim) {
		String rendering = viewPane.getRendering();
		// Records the applied dimension so that showMolecules can skip an unchanged value.
		spaceDimensions = dim;
		viewPane.setCleanDim(dim);
	}

	/**
	 * Constructs the table layout and triggers repainting the table.
	 */
	private void initTable(int size, MDocStorage ds) {

		int vCols = tableOptions.getMaxCols();
		int vRows = tableOptions.getMaxRows();

		//--- a movie is shown in a single cell
		if(isMovie) {
			vRows = 1;
			vCols = 1;
		}

		// Requires size ≥ 1, because cols is used as a divisor. For size 5 with 2 columns and 2
		// visible rows, this gives cols 2 and rows 3, and since 3 is not below 2, visibleRows
		// stays 2.
		int cols = size < vCols ? size : vCols;
		int rows = (size%cols) == 0 ? (size/cols) : ((size/cols)+1);
		// Fewer visible rows than requested are used only when the storage size is final (or there
		// is no storage). A storage that may still grow keeps the full visible row count.
		int actualVRows = rows < vRows && (ds == null || ds.isSizeFinal()) ?
						  rows : vRows;

		int row = 0;

		boolean shSmiles = tableOptions.getShowSmiles();
		boolean shFields = tableOptions.getShowFields();
		int nf = (shFields ? tableOptions.getSelectedFields().length : 0);
		int fieldFontSize = tableOptions.getFieldFontSize();
		int smilesFontSize = tableOptions.getSmilesFontSize();

		// Cell rows are numbered in order: label (only when size > 1), molecule, SMILES, then
		// fields spanning nf rows. The row total is 2 + SMILES + nf. For example, size > 1 with
		// SMILES and 3 fields gives a total of 6, with L at row 0, M at 1, SMILES at 2 and fields
		// starting at 3.
		String params =
			"#\n"+
			"# MarvinView properties\n"+
			"#\n"+
			"cols="+cols+"\n"+
			"visibleRows="+actualVRows+"\n"+
			"layout0=:"+(2+(shSmiles?1:0)+nf)+":1"+
				((size > 1) ? (":L:"+(row++)+":0:1:1:c:n:0:0") : "")+
				":M:"+(row++)+":0:1:1:c:b:1:1"+
				(shSmiles ? (":T:"+(row++)+":0:1:1:nw:h:0:0") : "")+
				((shFields && nf != 0) ? (":T:"+(row++)+":0:"+nf+":1:nw:b:0:0") : "")+"\n"+
			"param0="+((size > 1) ? ":L:10b" : "")+":M:100:100"+
				(shSmiles ? (":T:"+smilesFontSize+":10:r") : "")+
				((shFields && nf != 0) ? (":T:"+fieldFontSize+":10:r") : "")+"\n";

		viewPane.setParams(params);
		// The cache is recomputed after every layout change, so its capacity follows the current
		// rows, columns and maximum size.
		initCache();
	}

	/**
	 * Called by the storage as record i is produced. Passing the current size lets fillCell decide
	 * whether to draw an index label.
	 */
	public void docProduced(MDocStorage ds, MDocument doc, int i) {
		fillCell(i, doc, ds.getSize());
	}

	public void storageSizeChanged(MDocStorage ds, int oldsz, int newsz) {
	}

	/**
	 * Fills up a table cell with the specified molecule.
	 */
	private void fillCell(int i, MDocument doc, int n) {
		// Coloring must change the atom sets before the document is handed to the pane.
		if (doc != null)
			sdfColoring(doc);
		viewPane.setDocument(i, doc);

		// Labels appear only when there is more than one record. With startAt 1, cell 0 is
		// labelled "1".
		if (n > 1)
			viewPane.setL(i, String.valueOf(startAt + i));

		if (doc != null) {
			boolean shSmiles = tableOptions.getShowSmiles();
			boolean shFields = tableOptions.getShowFields();
			int nf = (shFields ? tableOptions.getSelectedFields().length : 0);
			// textCount is the number of text slots per cell (0 to 2), and slot indexes are
			// i*textCount + textI. With both shown, cell 3 puts SMILES at slot 6 and fields at
			// slot 7. The field slot is counted even when the molecule has no properties.
			int textCount = (shSmiles?1:0)+((nf > 0) ?1:0);
			int textI = 0;

			if (shSmiles) {
				String smilesstr;
				// Any failure while producing SMILES, including Errors, leaves an empty string in
				// that slot.
				try {
					String[] res = ViewPanel.
							trySmilingFormats(doc.getPrimaryMolecule());
					smilesstr = res[0];
				}
				catch (Throwable e) {
					smilesstr = "";
				}
				viewPane.setT(i*textCount+(textI++), smilesstr);
			}

			Molecule mainmol = (Molecule) doc.getMainMoleculeGraph();
			if (shFields && mainmol.getPropertyCount() > 0)
				viewPane.setT(i*textCount+(textI++), getFields(mainmol));
		}
	}

	/**
	 * Fills the table cells with the cached molecules.
	 */
	private void fillCells(MDocStorage ds) {
		// Only records already in the cache are filled. One progress monitor is shared by all
		// reads. A record that fails is reported in a dialog and skipped, and the loop goes on.
		int n = ds.getSize();
		int[] indices = ds.getCachedDocIndices();
		MProgressMonitor pmon = new MDialogProgressMonitor(viewPane, "Reading input");
		for (int i = 0; i < indices.length; i++) {
			int k = indices[i];
			MDocument doc = null;

			try {
				doc = ds.getMainDoc(k, pmon);
			}
			catch (MDocStorage.RecordUnavailableException ex) {
				viewPane.showErrorDialog("Cannot get non-existent record", ex);
			}
			catch (MDocStorage.CancellationException ex) {
				viewPane.showErrorDialog("Cannot get record because operation "+
										 "was cancelled", ex);
			} catch (IOException ex) {
				viewPane.showErrorDialog("Read error before getting molecule " +
																k + ":\n" + ex.getMessage(), ex);
			}
			if (doc != null) {
				fillCell(k, doc, n);
			}
		}
		requestFocus();
	}

	//--- SDfile-based molecule coloring
	private boolean sdfColoring(MDocument doc) {
		// The ";" delimiters are returned as tokens so that empty entries survive. "A;;B" gives
		// ["A","","B"], a trailing ";" adds a final empty entry, and an empty value gives one
		// empty entry.
		boolean changed = false;
		Molecule mainmol = (Molecule) doc.getMainMoleculeGraph();
		Molecule primol = doc.getPrimaryMolecule();

		if(tagName != null) {
			String symbols = mainmol.getProperty(tagName);
			if(symbols != null) {
				//--- parse the property string
				StringTokenizer st = new StringTokenizer(symbols, ";", true);
				ArrayList atoms = new ArrayList();
				String token;
				boolean lastWasDelim = true;
				while(st.hasMoreTokens()) {
					token = st.nextToken();
					if(token.equals(";")) {
						if(lastWasDelim) {
							atoms.add(new String());
						}
						lastWasDelim = true;
						continue;
					}
					lastWasDelim = false;
					atoms.add(token);
				}
				if(lastWasDelim) {
					atoms.add(new String());
				}

				// The symbol list must have exactly one entry per atom of the primary molecule.
				// Otherwise only a warning is printed and no atom changes.
				if(atoms.size() != primol.getAtomCount()) {
					System.err.println("Warning : Property count" +
									   " and molecule number mismatch.");
				} else {
				    for(int x = 0; x < atoms.size(); x++) {
						String atomSt = (String)(atoms.get(x));
						// An empty entry leaves that atom's set alone. A symbol found at index k
						// of colorKeys goes to set k+1, and an unknown symbol goes to set 63, the
						// "other" color.
						if(atomSt.length() > 0) {
							String newAtomSt = orderTokens(atomSt, "/");
							atoms.set(x, newAtomSt);
							int num;
							if((num = colorKeys.indexOf(newAtomSt)) != -1) {
								primol.getAtom(x).setSetSeq(num + 1);
							} else {
								primol.getAtom(x).setSetSeq(63);
							}
							changed = true;
						}
					}
				}
			}
		}
		return changed;
	}

	private void setMenusEnabled(boolean v) {
		for (int i = 0; i < tableMenuItems.length; i++)
			tableMenuItems[i].setEnabled(v);
	}

	/**
	 * Creates MolImporter object based on the command-line parameter
	 * specified as filename, URL, or "-" (stdin).
	 */
	private MolImporter createCmdLineMolImporter(Vector files, String stdinOpts,
												 boolean realTime) {
		// Only the first collected input is used, and with none the method returns null. An
		// importer for standard input receives the text from "-(...)" or "-{...}" as its options.
		MolImporter mi = null;
		if (files.size() == 0)
			return mi;

		Object f = files.elementAt(0);
		try {

			if (f == System.in)
				mi = new MolImporter((InputStream)f, stdinOpts);
			else {
				// Real-time mode uses the plain constructor, without the progress-reporting
				// variant.
				if (realTime)
					mi = new MolImporter((String)f);
				else
					mi = new MolImporter((String)f, this, "Reading %p");

				File file = mi.getFile();
				// Registering a real file with the pane lets later reloads read subsets from the
				// same file.
				if (file != null) { // there is support for real filenames
					viewPane.setFile(file);
				}
			}
		}
		catch (FileNotFoundException ex) {

			// try parsing the argument itself as structure input
			ByteArrayInputStream bin = new ByteArrayInputStream(((String)f).getBytes());
			try {
				mi = new MolImporter(bin, stdinOpts);
			} catch (IOException ioex) {
				System.err.println(f.toString()+": not found");
				System.exit(1);
			}

		}
		catch (MolFormatException ex) {
			// Format errors and any other failure end the process with status 1.
			System.err.println(f.toString()+": "+ex.getMessage());
			System.exit(1);
		} catch (Exception ex) {
			System.err.println("Error: " + f + " is not a structure file.");
			System.exit(1);
		}
		return mi;
	}

	private static void initSdfColoring(String paletteFileName) {
		// -p and -t must be given together. Either one alone ends the process with status 1, and
		// with neither the method returns without loading anything.
		if (sdfColoringPropertyTag == null && paletteFileName != null) {
			System.err.println("Error: cannot specify palette file without "+
							   "property tag.\n --- Use -h for help.");
			System.exit(1);
		}
		if (sdfColoringPropertyTag != null && paletteFileName == null) {
			System.err.println("Error: cannot specify property tag without "+
							   "palette file.\n --- Use -h for help.");
			System.exit(1);
		}

		if (sdfColoringPropertyTag == null || paletteFileName == null)
			return;

		// The palette is a Properties file of key=color entries. setColoring reads it later,
		// treating "other" and "empty" as special keys.
		sdfColoringProps = new Properties();
		try {
			sdfColoringProps.load(new FileInputStream(paletteFileName));
		}
		catch (FileNotFoundException e) {
			System.err.println("Error: cannot find palette file:"+
							   paletteFileName);
			System.exit(1);
		}
		catch (java.io.IOException e2) {
			System.err.println("Error during parse of palette file.");
			System.exit(1);
		}
	}

	/**
	 * Parses command-line arguments and creates a View object.
	 */
	public static void main(String[] args) {

		String[] incFields = null;	//--- include all fields by default
		boolean shSmiles = false;	//--- do not show SMILES by default
		boolean shFields = false;	//--- do not show fields (if any) by default
		Vector files = new Vector();
		String stdinOpts = null;
		int vRows = VROWS_DEFAULT;
		int vCols = VCOLS_DEFAULT;
		int debug = 0;
		double tabScale = -1.0;
		String paletteFileName = null;
		boolean realTime = false;

		// Any Throwable from an option, such as a missing value after -n, ends the process with
		// status 1.
		for(int i = 0; i < args.length; i++) {
			String arg = args[i];
			try {
				if(arg.startsWith("--")) {
					if(arg.equals("--help")) {
							System.out.print(help);
							System.out.flush();
							return;
					} else if(arg.equals("--debug")) {
							debug++;
					} else if(arg.toLowerCase().equals("--tabscale")) {
							String s = args[++i];
							// The word "uniform" maps to a fixed scale. Any other value must parse
							// as a double.
							if(s.equals("uniform")) {
								tabScale = 26.4;
							} else {
								try {
									tabScale = Double.valueOf(s).doubleValue();
								} catch(NumberFormatException ex) {
									System.err.println("Error in option --tabScale: value can only be a number or \"uniform\"");
									System.exit(1);
								}
							}
					} else if(arg.equals("--real-time")) {
							realTime = true;
					} else if(arg.equals("--disposeonexit")) {
							shouldExit = false;
					} else if (arg.equals("--desktoplauncher")) {
							Environment.registerAsDesktopApplication();
					} else {
							System.err.println("WARNING: Unknown option "+arg+
											   " --- Use -h for help.");
					}
				} else if(arg.equals("-")) {
					files.addElement(System.in);
				} else if(arg.startsWith("-(") && arg.endsWith(")") ||
						  arg.startsWith("-{") && arg.endsWith("}")) {
					// The text between the brackets becomes the stdin options, so "-(x)" passes
					// "x".
					files.addElement(System.in);
					stdinOpts = arg.substring(2, arg.length()-1);
				} else if(arg.startsWith("-")) { // command
					// Short options can be clustered: "-Sc 2" sets SMILES and then, because
					// nothing follows c, takes the next argument. "-c3" consumes the rest of the
					// argument by jumping j to the end.
					for(int j = 1; j < arg.length(); j++) {
						char c = arg.charAt(j);
						switch(c) {
						    case 'S': shSmiles = true; break;
							case 'c':
								try {
									vCols = Integer.parseInt(arg.substring(j+1));
									j = arg.length();
								} catch (Throwable e) {
									vCols = Integer.parseInt(args[++i]);
								}
								break;
							case 'f':
								String s = arg.substring(j+1);
								j = arg.length();
								// Field names may be attached or come from the next argument. With
								// "all", incFields stays null, but fields are still switched on.
								if(s.equals("")) s = args[++i];
								if(!s.equals("all")) {
									StringTokenizer st = new StringTokenizer(s, ":");
									int n = st.countTokens();
									incFields = new String[n];
									for(int t = 0; t < n; t++) {
										incFields[t] = st.nextToken();
									}
								}
								shFields = true;
								break;
							case 'h':
								System.out.println(help); return;
							case 'n':
								try {
									maxSize = Integer.parseInt(arg.substring(j+1));
									j = arg.length();
								} catch (Throwable e) {
									maxSize = Integer.parseInt(args[++i]);
								}
								break;
							case 'p':
								try {
									paletteFileName = arg.substring(j+1);
									// An empty attached value is thrown on purpose so that the
									// catch block takes the next argument instead.
									if (paletteFileName.length() == 0)
										throw new Exception();
									j = arg.length();
								} catch (Throwable e) {
									paletteFileName = args[++i];
								}
								break;
							case 'r':
								try {
									vRows = Integer.parseInt(arg.substring(j+1));
									j = arg.length();
								} catch (Throwable e) {
									vRows = Integer.parseInt(args[++i]);
								}
								break;
							case 's':
								try {
									startAt = Integer.parseInt(arg.substring(j+1));
									j = arg.length();
								} catch (Throwable e) {
									startAt = Integer.parseInt(args[++i]);
								}
								break;
							case 't':
								try {
									sdfColoringPropertyTag = arg.substring(j+1);
									if (sdfColoringPropertyTag.length() == 0)
										throw new Exception();
									j = arg.length();
								} catch (Throwable e) {
									sdfColoringPropertyTag = args[++i];
								}
								break;
							// Unknown letters only produce a warning. The remaining letters of the
							// cluster are still processed.
							default:
								System.err.println("WARNING: Error in option "+
												   arg+" --- Use -h for help.");
						}
					}
				} else { // file
					files.addElement(arg);
				}
			} catch (Throwable e) {
				System.err.println("Error in option: "+arg+
								   " --- Use -h for help.");
				System.exit(1);
			}
		}

		// Validation runs after all arguments are read, so -p and -t may appear in any order.
		initSdfColoring(paletteFileName);

		View w = new View(shSmiles, shFields, incFields, vCols, vRows);
		// tabScale stays -1.0 when --tabscale was not given.
		w.viewPane.setTabScale(tabScale);
		w.viewPane.setDebug(debug);
		MolImporter mi = null;
		mi = w.createCmdLineMolImporter(files, stdinOpts, realTime);
		// A one-element array lets the Runnable below read the storage that readStream assigns.
		final MDocStorage[] ds = new MDocStorage[1];

		//--- This is for real time movie
		if (mi != null) {
			if (realTime) {
				// Set before readStreamRT so that initTable builds the single-cell layout.
				w.isMovie = true;
				w.readStreamRT(mi);
			} else {
				ds[0] = w.readStream(mi);
			}
		}

		// The records are read on the main thread before the frame is shown. Showing, pack and
		// setVisible then run on the event thread, either directly or posted there.
		if (EventQueue.isDispatchThread()) {
			if (ds[0] != null)
				w.showMolecules(ds[0], false);
			w.pack();
			w.setVisible(true);
		}
		else
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						if (ds[0] != null)
							w.showMolecules(ds[0], false);
						w.pack();
						w.setVisible(true);
					}
				}
			);
	}

	/**
	 * Tries to recognize the format for importing. 
	 * The actual import will be done by MolImporter, producing the
	 * ProgressMonitorInputStream for reading the file.
	 */
	private String recognizeFormat(File f) {
		String format = null;
		String filename = f.getPath();
		// An options suffix on the path is split off, and the file part then names the real file.
		// The format comes from those options, or from getUnguessableFormat when they name none.
		String[] fileopts = MFileFormatUtil.splitFileAndOptions(filename);

		String[] fmtopts;
		if (fileopts[1] != null) {
			fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
			f = new File(fileopts[0]);
		}
 		else {
			fmtopts = new String[2];
		}

		if (fmtopts[0] == null) {
			fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
		}

		try {
			MolInputStream mis = new MolInputStream(new FileInputStream(f));
			RandomAccessFile raf = new RandomAccessFile(f.getPath(), "r");
			FileInputStream fis = new FileInputStream(raf.getFD());
			ProgressMonitorInputStream pis =
				new ProgressMonitorInputStream(this, "Examining "+f.getPath(), fis);

			// Reads through a ProgressMonitorInputStream, so a slow examination of a large file
			// shows a progress dialog owned by this frame.
			mis = new MolInputStream(new BufferedInputStream(pis), fmtopts[0], null, f.getPath());
			format = mis.getFormat();
			mis.close();
		}
		catch (IOException ioex) {
			// On an I/O error the trace is printed and null is returned, so ShowMoleculesThread
			// leaves the path without a format suffix.
			ioex.printStackTrace();
		}
		return format;
	}
}
