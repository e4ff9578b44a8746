/*
 * Starts the standalone 3D molecule viewer. main copies the command line into static settings
 * through processCmdLine, loads partial charges, may switch the look and feel, and then builds the
 * frame. The constructor reads those statics to create an MSpaceEasy viewer, attach its panels and
 * bars, load the requested structures and replay an optional log. processCmdLine must therefore
 * run before any constructor; MSpaceJWS reads the same statics. The remaining methods implement
 * ParentPanelIface by showing, hiding or disposing windows and reporting the program name and
 * version.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.modules.PDBResidues;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.FindCodeBase;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * <p> MarvinSpace standalone application</p>
 */
public class MSpace extends JFrame implements ParentPanelIface {
  /**
   * Shared with MSpaceApplet and returned by getVersion.
   */
  public static final String version = VersionInfo.MARVIN_VERSION;
  public static final String programName = "MarvinSpace";

  /**
   * Assigned in the constructor; it stays null if MSpaceEasy construction throws.
   */
  protected MSpaceEasy mspace;

  public static void main(String[] args) {
    // processCmdLine reads every option from this object, so it has to be set first.
    cmdLine = new CLQ(args, null);
    processCmdLine();

    if (verbose) {
      System.setProperty("jogl.verbose", "true");
    }
    PDBResidues.readPartialCharges();

    //move all swing components to use windows style
    String lookandfeel = UIManager.getSystemLookAndFeelClassName();
    // The look and feel is changed only when the system one is the Windows class; on other
    // platforms the Swing default stays.
    if (lookandfeel.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The constructor uses the static settings that processCmdLine filled in above.
    new MSpace();
  }

  protected static CLQ cmdLine = null;
  /**
   * Set by -a but used only by MSpaceJWS, which starts the animation from it.
   */
  protected static boolean animation = false; //MarvinSpace starts with animation option
  protected static boolean idleRotation = false; //MarvinSpace starts with low speed rotation
  protected static final String HELP_MESSAGE =
          "MarvinSpace 3D Molecular Structure Viewer, (C) 2007 Example Software Inc.\n" +
          "Usage: mspace [options] [files...] [smiles...]\n" +
          "Options:\n" +
          "  -h, --help                   this help message\n" +
          "  -v, --verbose                verbose mode\n" +
          "  -r, --rows <rowcount>        number of rows in multiple cell display\n" +
          "  -c, --columns <colcount>     number of columns in multiple cell display\n" +
          "  -n, --nMols <molcount>       maximum number of molecules to display (default: 1000)\n" +
          "  -q, --quality ( L[ow], M[ed], H[igh] )\n" +
          "                       display quality (default: Med)\n" +
          "  -                            read stuctures from standard input\n";
  protected static final int MAX_COLUMN_COUNT = 5;
  protected static final int MAX_ROW_COUNT = 4;
  protected static final int MAX_MOL_COUNT = 1000;
  static boolean verbose = false;
  static boolean skipinstall = false;
  protected static int rowCount = 1;
  protected static int colCount = 1;
  protected static boolean multicell = false;
  protected static boolean singleCell = false;
  /**
   * The default of 1 never survives parsing: processCmdLine sets it to -n or to MAX_MOL_COUNT.
   */
  protected static int maxMolCount = 1;
  protected static String displayQuality = "Medium";
  protected static Properties sceneProperties = new Properties();

  protected static boolean readStdin = false;
  /**
   * Holds leftover arguments that name an existing file or pass MSpaceEasy.isURL.
   */
  protected static ArrayList infileName = new ArrayList();
  /**
   * Holds leftover arguments that are neither an existing file nor a URL, so they are passed on as
   * molecule strings.
   */
  protected static ArrayList moleculesFromStIn = new ArrayList();
  protected static boolean processLogFile = false;
  protected static boolean processLogFileRepeat = false;
  /**
   * Opened by processCmdLine from the -l or -lr value; the constructor hands it to processLog.
   */
  protected static InputStream logIs = null;

  /**
   * No arg MSpace constructor
   */
  public MSpace() {
    MSpaceEasy.setIconImage(this);
    setTitle("MarvinSpace " + version);
    setSize(800, 750);
    setLocationRelativeTo(null);
    setVisible(true);

    try {
      // skipinstall from -s is inverted here, so the install step runs unless -s was given.
      mspace = new MSpaceEasy(rowCount, colCount, !skipinstall, verbose, null);
    } catch (Exception e) {
      // On failure the constructor returns at once, skipping the panels, argument loading, log
      // replay and close listener.
      return;
    }

    mspace.setSize(600, 600);

    mspace.addSelectionPanelAndProgressBar(this);
    mspace.addMenuBar(this);
    mspace.addToolBar(this);
    mspace.addPopupMenu();
    // pack runs after every panel and bar is added, so the frame is sized to fit them.
    pack();

    //parse cmd line args
    try {
      // Loads the files, URLs, molecule strings and optional stdin structures, applying the cell
      // layout, -p properties and quality.
      mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell, sceneProperties, displayQuality);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (idleRotation) {
      mspace.getEventHandler().idleRotation(true);
    }
    if (processLogFile) {
      mspace.getEventHandler().processLog(logIs, processLogFileRepeat);
    }

    // Closing the window disposes the frame and ends the JVM.
    addWindowListener(new MSpaceWindowCloseListener(this));
  }

  /**
   * Processes the command line parameters
   */
  protected static void processCmdLine() {
    try {
      if (cmdLine.lookup("-h", "--help", "", 1, false, false) != null) {
        System.out.println(HELP_MESSAGE);
        // Help is checked first and exits with status -1, so no other option is read.
        System.exit(-1);
      }

      verbose = (cmdLine.lookup("-v", "--verbose", "", 1, false, false) != null);
      if (!skipinstall) {
        skipinstall = (cmdLine.lookup("-s", "--skipinstall", "", 1, false, false) != null);
      }
      animation = (cmdLine.lookup("-a", "--animate", "", 1, false, false) != null);
      idleRotation = (cmdLine.lookup("-i", "--idleRotation", "", 1, false, false) != null);

      // -lr is tried before -l. Only -lr sets processLogFileRepeat, so "-lr run.log" replays the
      // log repeatedly and "-l run.log" replays it once.
      CLQ.Parameter lParam = cmdLine.lookup("-lr", "--log", "", 2, false, false);
      if (lParam == null) {
        lParam = cmdLine.lookup("-l", "--log", "", 2, false, false);
      } else {
        processLogFileRepeat = true;
      }
      if (lParam != null) {
        String logFileName = lParam.getString();
        if (MSpaceEasy.isURL(logFileName)) {
          try {
            URL url = new URL(logFileName);
            URLConnection conn = url.openConnection();
            logIs = conn.getInputStream();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          File logFile = new File(logFileName);
          // A relative name that is not found from the working directory is retried under the code
          // base directory.
          if (!logFile.exists()) { //try it relative to the code base directory
            logFile = new File(FindCodeBase.getCodeBaseDir() + File.separator + logFileName);
          }
          try {
            logIs = new FileInputStream(logFile);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // The log is replayed only if a stream actually opened; a failed URL or file only prints
        // the stack trace and the invalid message.
        processLogFile = (logIs != null);
        if (!processLogFile) {
          System.out.println("Invalid Log Param: " + logFileName);
        } else {
          System.out.println("Log Param Found: " + logFileName);
        }
      }

      CLQ.Parameter cParam = cmdLine.lookup("-c", "--columns", "", 2, false, false);
      // Values above the cap are clamped, so "-c 9" gives 5 columns; a missing -c gives 1.
      colCount = (cParam != null) ? cParam.getInt() : 1;
      if (colCount > MAX_COLUMN_COUNT) {
        colCount = MAX_COLUMN_COUNT;
      }

      CLQ.Parameter rParam = cmdLine.lookup("-r", "--rows", "", 2, false, false);
      rowCount = (rParam != null) ? rParam.getInt() : 1;
      if (rowCount > MAX_ROW_COUNT) {
        rowCount = MAX_ROW_COUNT;
      }

      CLQ.Parameter nParam = cmdLine.lookup("-n", "--nMols", "", 2, false, false);
      // Without -n the limit is 1000, and "-n 5000" is clamped to 1000.
      maxMolCount = (nParam != null) ? nParam.getInt() : MAX_MOL_COUNT;
      if (maxMolCount > MAX_MOL_COUNT) {
        maxMolCount = MAX_MOL_COUNT;
      }

      multicell = (cmdLine.lookup("--multiCell", "", 1, false, false) != null);
      singleCell = (cmdLine.lookup("--singleCell", "", 1, false, false) != null);

      // Giving a row or column count forces multi-cell mode and caps molecules at the grid size:
      // "-r 3 -c 2" without -n cuts 1000 to 6.
      if (rParam != null || cParam != null) {
        multicell = true;
        if (maxMolCount > rowCount * colCount) {
          maxMolCount = rowCount * colCount;
        }
      }

      CLQ.Parameter qParam = cmdLine.lookup("-q", "--quality", "", 2, false, false);
      if (qParam != null) {
        String q = qParam.getString();
        // Both the full word and the initial letter are accepted in any case, so "H" and "high"
        // both give "High"; any other value prints an error and leaves "Medium".
        if (q.equalsIgnoreCase("low") || q.equalsIgnoreCase("l")) {
          displayQuality = "Low";
        } else if (q.equalsIgnoreCase("med") || q.equalsIgnoreCase("m")) {
          displayQuality = "Medium";
        } else if (q.equalsIgnoreCase("high") || q.equalsIgnoreCase("h")) {
          displayQuality = "High";
        } else {
          System.err.println("Invalid display quality: " + q + ", using default value.");
        }
      }

      CLQ.Parameter pParam = cmdLine.lookup("-p", "", 3, false, false);
      // Each -p carries a key and a value. Lookups repeat until one returns null, and every pair
      // found is stored in sceneProperties.
      while (pParam != null) {
        sceneProperties.setProperty(pParam.getString(0), pParam.getString(1));
        pParam = cmdLine.lookup("-p", "", 3, false, false);
      }

      readStdin = (cmdLine.lookup("-", "", 1, false, false) != null);

      // Leftover arguments are sorted one by one: "ring.mol" that exists goes to infileName, while
      // "CCO" that is not a file or URL goes to moleculesFromStIn.
      String s = cmdLine.notUsed();
      while (s != null) {
        File f = new File(s);
        if (!f.exists() && !MSpaceEasy.isURL(s)) { //try the molecule string
          moleculesFromStIn.add(s);
        } else {
          infileName.add(s);
        }
        s = cmdLine.notUsed();
      }
    } catch (ArgumentException e) {
      // When an option fails to parse, the stack trace is printed and the options after it keep
      // their defaults.
      e.printStackTrace();
    }
  }

  /**
   * Sets the frame visible
   * @param f component to display
   */
  public void showWindow(Window f) {
    f.setVisible(true);
  }

  /**
   * Sets the frame invisible
   * @param f component to hide
   */
  public void hideWindow(Window f) {
    f.setVisible(false);
  }

  /**
   * Disposes frame
   * @param f component to dispose
   */
  public void unregWindow(Window f) {
    // dispose releases the window's native resources instead of only hiding it.
    f.dispose();
  }

  /**
   * @return MarvinSpace
   */
  public String getProgName() {
    return programName;
  }

  /**
   * @return MarvinSpace version number
   */
  public String getVersion() {
    return MSpace.version;
  }
}
