/*
 * Standalone sketcher application. main parses command-line options and inputs, then builds one
 * Sketch frame per input; each frame wraps an MSketchPane whose menu bar is moved onto the frame
 * and given a New submenu and an Exit item. All frames are kept in the static sketchWindows
 * vector. Closing a frame removes it from that vector, and closing the last one exits the process,
 * first serializing the pane state when --serialize was given. With --deserialize, each pane is
 * read back from that file instead of being built fresh. Frames are packed and shown later on the
 * event thread through ShowWindow.
 */
package beldetia.marvin;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Sketch
	extends JFrame
	implements WindowListener, ActionListener, PropertyChangeListener, Serializable {

	/**
	 * Packs, shows and focuses a frame; it is posted with invokeLater so this work happens on the
	 * event thread.
	 */
	static class ShowWindow implements Runnable {
        private JFrame win;
        ShowWindow(JFrame w){
            win = w;
        }
        public void run() {
            win.pack();
            win.setVisible(true);
            win.requestFocus();
        }
    }

	/**
	 * Localized labels for the actions and menus added here, loaded once in the static block; if
	 * the bundle is missing, the process exits with status 1.
	 */
	private static final ResourceBundle RESOURCES;

	static {
		// Mac look and feel
		String jver = System.getProperty("java.version");
		// Turns on the Mac screen menu bar; Java 1.3 uses a different property name, and
		// customizeMenuBar reads the same property back.
		System.setProperty(jver.startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar",
		                   "true");
		ResourceBundle rc = null;
		try {
			rc = MarvinPane.getResourceBundle("beldetia/marvin/dict");
		} catch (MissingResourceException ex) {
			System.err.println("generic.properties not found");
			System.exit(1);
		}
		RESOURCES = rc;
	}

	// ============================= actions =================================

	private final Action newWindowAction = new NewWindowAction(this);

	/**
	 * Like newWindowAction, it gets its label and its Q or N command key stroke in initActions.
	 */
	private final Action exitAction = new ExitAction(this);

	// ============================== fields =================================

	static Vector sketchWindows = new Vector();

	/**
	 * Either freshly built or deserialized in the constructor; it also serves as the frame's
	 * content pane and key listener.
	 */
	MSketchPane sketchPane;
	/**
	 * File the pane state is written to when the last window closes; null means nothing is saved.
	 * main sets it after construction.
	 */
	private String outSerName;

	// ============================== constructor =================================

	Sketch(String inSerName, UserSettings settings, boolean devel) {
		// Labels the actions first, because customizeMenuBar later turns them into menu items.
		initActions();

		// Each frame joins the shared list; close removes it, and an empty list ends the program.
		sketchWindows.addElement(this);

		setTitle("MarvinSketch "+VersionInfo.MARVIN_VERSION);
		// Closing goes through windowClosing and close, where the pane can veto it through
		// isExitCanceled.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		if (inSerName != null) {
			sketchPane = loadBeanState(inSerName);
			// An unreadable state file, or one holding an unexpected type, ends the process with
			// status 1.
			if (sketchPane == null) System.exit(1);
		}
		else {
			Environment.setSkinEnabled(true);
			sketchPane = new MSketchPane(settings);
			sketchPane.setExperimentalEnabled(devel);
			sketchPane.setSaveIniEnabled(true);
		}

		addKeyListener(sketchPane);
		setContentPane(sketchPane);
		// The pane's "close" commands and "file" property changes reach actionPerformed and
		// propertyChange below.
		sketchPane.addActionListener(this);
		sketchPane.addPropertyChangeListener(this);

		// For a deserialized pane, loadBeanState has already moved the menu bar to the frame, so
		// only a fresh pane's bar is customized and moved here.
		if (inSerName == null) {
			JMenuBar menubar = sketchPane.getJMenuBar();
			customizeMenuBar(menubar);
			sketchPane.setJMenuBar(null);
			setJMenuBar(menubar);
		}
		// Each time the pane swaps its menu bar, the New submenu and the Exit check are applied to
		// the new bar.
		sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
			public void menuBarChanged(JMenuBar menubar) {
				customizeMenuBar(menubar);
			}
		});

		try {
			// If loading the icon throws an IOException, the trace is printed and the frame keeps
			// its default icon.
			URL u = getClass().getResource("/beldetia/marvin/beans/msketch16.gif");
			Toolkit tk = Toolkit.getDefaultToolkit();
			Image img = tk.createImage((ImageProducer)u.getContent());
			setIconImage(img);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Treats menu 0 as the File menu. The item with command "new" is put inside a New submenu,
	 * relabeled clearDesk and followed by a New Window item. An Exit item is appended unless one
	 * already exists or the Mac screen menu bar is active.
	 */
	private void customizeMenuBar(JMenuBar menubar) {
		boolean ismac = System.getProperty("os.name").indexOf("Mac")>=0;
		String jver = System.getProperty("java.version");
		String macmenu = System.getProperty(jver.startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar");

		JMenu filemenu = menubar.getMenu(0);
		boolean hasExit = false;
		// The submenu replaces item j at the same index, so the loop continues with the next
		// original item.
		for (int j=0; j<filemenu.getItemCount(); j++) {
			JMenuItem mi;
			// getItem gives null for separators and other non-JMenuItem entries, so those are
			// skipped.
			if ((mi=filemenu.getItem(j))!=null) {
				String cmd = mi.getActionCommand();
				if (cmd.equals("new")) {
					filemenu.remove(j);
					JMenu newMenu = SwingUtil.createMenu(RESOURCES, "new");
					filemenu.insert(newMenu, j);
					newMenu.add(mi);
					SwingUtil.initButton(mi, RESOURCES, "clearDesk");

					newMenu.add(new ActionMenuItem(newWindowAction));
				}
				else if (cmd.equals("exit")) hasExit = true;
			}
		}
		if (!hasExit) {
			// Example: on a Mac with the property set to "true", no Exit item is added; on any
			// other system, or when the property is unset, one is added.
			if (!ismac || (macmenu==null || !macmenu.equals("true"))) {
				filemenu.addSeparator();
				JMenuItem mi;
				filemenu.add(mi = new ActionMenuItem(exitAction));
				// The "exit" command lets a later pass over this bar find the item and not add a
				// second one.
				mi.setActionCommand("exit");
			}
		}
	}

	private void initActions() {
		SwingUtil.initAction(exitAction, RESOURCES, "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
		SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow", SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
	}

	/**
	 * Does nothing if the pane cancels the exit. When this was the last registered window, it
	 * saves state if outSerName is set and exits with 0, or with 1 if saving failed.
	 */
	final void close() {
		if (sketchPane.isExitCanceled()) return;
		sketchPane.exit();
		setVisible(false);
		dispose();
		sketchWindows.remove(this);
		if (sketchWindows.size()==0) {
			boolean success = true;
			if (outSerName!=null) {
				sketchPane.removeActionListener(this);
				sketchPane.removePropertyChangeListener(this);
				success = saveBeanState(outSerName);
			}
			System.exit(success ? 0 : 1);
		}
	}

	// window listener:

	public void windowOpened(WindowEvent ev) {}

	public void windowClosed(WindowEvent ev) {}

	/**
	 * The event is ignored, so a null event works too.
	 */
	public void windowClosing(WindowEvent ev) {
		close();
	}

	public void windowIconified(WindowEvent ev) {}

	public void windowDeiconified(WindowEvent ev) {}

	public void windowActivated(WindowEvent ev) {}

	public void windowDeactivated(WindowEvent ev) {}

	// action listener

	public void actionPerformed(ActionEvent ev) {
		// Only the "close" command is handled; any other command, or null, is ignored.
		String cmd = ev.getActionCommand();
		if (cmd != null) {
			if (cmd.equals("close")) close();
		}
	}

	public void propertyChange(PropertyChangeEvent ev) {
		String name = ev.getPropertyName();
		// Retitles the frame, for example "mol.mrv - MarvinSketch 4.1.14"; a null file leaves the
		// title as it is.
		if (name.equals("file")) {
			File f = (File)ev.getNewValue();
			if (f != null)
				setTitle(f.getName()+" - MarvinSketch "+VersionInfo.MARVIN_VERSION);
		}
	}

	// ---------------------------- bean serialization -----------------------------

	private boolean saveBeanState(String fname) {
		try {
			FileOutputStream out = new FileOutputStream(fname);
			ObjectOutputStream oos = new ObjectOutputStream(out);

			// Puts the frame's menu bar back on the pane for the write and returns it to the frame
			// afterwards, so the saved pane carries the bar that loadBeanState moves back.
			JMenuBar menubar = getJMenuBar();
			sketchPane.setJMenuBar(menubar);
			setJMenuBar(null);

			// Wrapped in an MSketch; loadBeanState also accepts a bare MSketchPane.
			oos.writeObject(new MSketch(sketchPane));

			setJMenuBar(menubar);
			sketchPane.setJMenuBar(null);
			out.close();
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads one object and returns its pane after moving the pane's menu bar to this frame;
	 * returns null for a missing file, an unexpected type or any other exception.
	 */
	private MSketchPane loadBeanState(String fname) {
		try {
			FileInputStream in = new FileInputStream(fname);
			ObjectInputStream ois = new ObjectInputStream(in);
			Object o = ois.readObject();

			MSketchPane mSketchPane;
			if (o instanceof MSketch) mSketchPane = ((MSketch)o).getMSketchPane();
			else if (o instanceof MSketchPane) mSketchPane = (MSketchPane)o;
			else {
				System.err.println("Cannot deserialize "+o);
				return null;
			}
			setJMenuBar(mSketchPane.getJMenuBar());
			mSketchPane.setJMenuBar(null);
			in.close();
			return mSketchPane;
		}
		catch (FileNotFoundException ex) {
			System.err.println(fname+" not found");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	// ---------------------------- static functions ----------------------------------

	public static void main(String args[]) {
		Vector molstrs = new Vector();
		int debug = 0;
		boolean devel = false;
		String inSerName = null;
		String outSerName = null;

		final String strhelp =
			"MarvinSketch "+MSketchPane.VERSION+", (C) 2000-2007 Example Software Inc.\n"+
			"Usage: msketch [options] [files or URLs...]\n"+
			"Options:\n"+
			"-h  --help     this help message\n"+
			"-              import a structure from standard input\n"+
			"--debug        debug mode\n"+
			"--serialize    write state into the file MarvinSketch.ser at exit\n"+
			"--deserialize  read state from the file MarvinSketch.ser at start";

		// Long options set flags, "-" queues standard input, short options are read letter by
		// letter, and anything else is queued as a file, directory or molecule string that gets
		// its own window.
		for (int i=0; i<args.length; i++) {
			String arg = args[i];

			if (arg.startsWith("--")) { // long option format
				if (arg.equals("--help")) {
					System.out.println(strhelp);
					return;
				}
				else if (arg.equals("--debug")) debug++;
				else if (arg.equals("--serialize")) outSerName = "MarvinSketch.ser";
				else if (arg.equals("--deserialize")) inSerName = "MarvinSketch.ser";
				else if (arg.equals("--devel")) devel = true;
				else if (arg.equals("--desktoplauncher")) {
					Environment.registerAsDesktopApplication();
				}
				else System.err.println("WARNING: Unknown option "+args[i]);
			}
			else if (arg.equals("-")) {
				molstrs.addElement("-");
			}
			else if (arg.startsWith("-")) {
				// Each letter after "-" counts as its own option and only h is known; for example
				// "-xh" warns about x and then prints help.
				for (int j=1; j<arg.length(); j++) {
					char c = arg.charAt(j);
					switch (c) {
					case 'h':
						System.out.println(strhelp);
						return;
					default:
						System.err.println("WARNING: Unknown option -"+c);
						break;
					}
				}
			}
			else { // not an option
				molstrs.addElement(arg);
			}
	    }

		// With no inputs, one empty entry still opens a single blank window.
		if (molstrs.size() == 0) {
			molstrs.addElement("");
		}

		UserSettings settings = new UserSettings();
		// Loaded once and shared by every window created below.
		settings.tryToLoad();

		for (int i=0; i<molstrs.size(); i++) {
			String s = (String)molstrs.elementAt(i);
			// With --deserialize, every window reads the same state file.
			Sketch w = new Sketch(inSerName, settings, devel);
			if (debug > 0) w.sketchPane.setDebug(debug);
			w.outSerName = outSerName;

			// The window is shown on the event thread while this loop keeps loading its content.
			SwingUtilities.invokeLater(new ShowWindow(w));

			boolean isdir = false;
			// Standard input is read as one document into an RgMolecule; if the molecule has fewer
			// than 2 dimensions, clean(2, null) is called on it before display.
			if (s.equals("-")) {
				MolImporter mi = null;
				try {
					w.sketchPane.beginHourglass();
					mi = new MolImporter(System.in, /*fmt*/null);
					Molecule m = new RgMolecule();
					MDocument doc = mi.readDoc(null, m);
					if (m.getDim()<2) m.clean(2, null);
					w.sketchPane.setDocument(doc);
				}
				catch (IOException ioe) {
					w.sketchPane.showErrorDialog("Read error on the standard input:\n"+ioe.getMessage(), ioe);
				}
				finally {
					if (mi!=null) {
						try {
							mi.close();
						} catch (IOException ex) { ex.printStackTrace(); }
					}
					// endHourglass is in finally, so the busy state ends even after a read error.
					w.sketchPane.endHourglass();
				}
			}
			else if (s.length()!=0) {
				// A directory becomes the pane's directory and opens the file dialog at 499; an
				// existing file is loaded; any other text goes to setMol as a string.
				File f = new File(s);
				if (f.isDirectory()) {
					isdir = true;
					w.sketchPane.setDirectory(f);
				}
				else if (f.isFile()) w.sketchPane.setMol(f, null);
				else w.sketchPane.setMol(s);
			}
			if (isdir) w.sketchPane.showFileOpenDialog();
		}
	}
}
