package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.SlabComponent;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.util.StringUtil;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *  Embeds the MSpace viewer in applet environment.
 */
public class MSpaceApplet extends JApplet implements ParentPanelIface {
  /**
   * Null if MSpaceEasy construction fails with UnsatisfiedLinkError; the add and set methods check
   * for this and then do nothing.
   */
  MSpaceEasy mspace;

  MolecularSurfaceComponent msc = null;

  /**
   * Collects whatever the add and open calls return; setMolecule and setMoleculeString clear it
   * first.
   */
  ArrayList molecules = new ArrayList();

  /**
   * Enables verbose JOGL output
   */
  public MSpaceApplet() {
    try {
      // Setting a system property can be refused inside an applet sandbox; the SecurityException
      // is only printed.
      System.setProperty("jogl.verbose", "true");
    } catch (SecurityException ex) {
      ex.printStackTrace();
    }
  }

  public synchronized void init() {
    try {
      // A missing rowCount or columnCount defaults to 1. A non-numeric value throws
      // NumberFormatException, which the outer catch prints, and init stops there.
      String rc = getParameter("rowCount");
      String cc = getParameter("columnCount");
      int rowCount = (rc == null) ? 1 : Integer.parseInt(rc);
      int columnCount = (cc == null) ? 1 : Integer.parseInt(cc);

      String v = getParameter("verbose");
      boolean verbose = (v != null && v.equals("true"));

      try {
        mspace = new MSpaceEasy(rowCount, columnCount, true, verbose, getCodeBase());
      } catch (UnsatisfiedLinkError ule) {
        // Only a message containing "already loaded" past its first character gets a dialog; other
        // link errors show nothing and mspace stays null.
        if (ule.getMessage().lastIndexOf("already loaded") > 0) {
          JOptionPane.showMessageDialog(this, "Native libraries are already loaded by another applet. " +
                  "You need to restart your browser before starting MarvinSpace applet");
        }
      }

      // The selection panel is added unless the parameter is exactly "false". By contrast,
      // menubar, toolbar and popupmenu need exactly "true".
      if (getParameter("selectionpanel") != null && getParameter("selectionpanel").equals("false")) {
        mspace.addCanvas(getContentPane());
      } else {
        mspace.addSelectionPanelAndProgressBar(this);
      }

      if (getParameter("menubar") != null && getParameter("menubar").equals("true")) {
        mspace.addMenuBar(this);
      }
      if (getParameter("toolbar") != null && getParameter("toolbar").equals("true")) {
        mspace.addToolBar(this);
      }
      if (getParameter("popupmenu") != null && getParameter("popupmenu").equals("true")) {
        mspace.addPopupMenu();
      }

      setVisible(true);

      String mol = getParameter("molecule");
      if (mol != null) {
        addMolecule(mol);
      }
      String mols = getParameter("molecules");
      if (mols != null) {
        // Defaults to a single space, so "molecules" is split on spaces unless molSeparator is
        // given.
        String molSeparator = getParameter("molSeparator");
        if (molSeparator == null) {
          molSeparator = " ";
        }
        addMolecules(mols, molSeparator);
      }
      // Cells are read as cell0, cell1, ... up to rows times columns, stopping at the first
      // missing one; a 2x2 grid reads at most cell0 to cell3.
      for (int n = 0; n < rowCount * columnCount; ++n) {
        String moln = getParameter("cell" + n);
        if (moln == null) {
          break;
        }
        mspace.addMoleculeToEmptyCell(moln);
      }
      String log = getParameter("log");
      if (log != null) {
        // The log is replayed later on the event dispatch thread, so its errors go to the event
        // handler rather than to init's catch. Without a log, the view is reset immediately.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try {
              processLog(log);
            } catch (Throwable t) {
              mspace.getEventHandler().handleMyErrors(t, "Error processing log");
            }
          }
        });
      } else {
        mspace.resetAll();
      }
      mspace.refresh();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }


  /**
   * URLs and existing local paths are returned as given. Anything else is appended to the code
   * base with one leading slash removed, e.g. "/data/x.mol" becomes codebase + "data/x.mol". An
   * empty name makes charAt(0) throw.
   */
  private String getAbsoluteFileName(String fileName) {
    if (MSpaceEasy.isURL(fileName)) {
      return fileName; //fileName is an URL, not a file name
    }

    try {
      // files not found locally are resolved against the codebase
      File f = new File(fileName);
      if (f.exists()) {
        return fileName;
      } else {
        return getCodeBase() + ((fileName.charAt(0) != '/') ? fileName : fileName.substring(1));
      }
    } catch (Exception e) {
      // If checking the local file throws, e.g. a SecurityException in a sandbox, the name is
      // resolved against the code base too.
      return getCodeBase() + ((fileName.charAt(0) != '/') ? fileName : fileName.substring(1));
    }
  }

  public void setProperty(String propertyName, String propertyValue) {
    mspace.setProperty(propertyName, propertyValue);
  }

  /**
   *  Returns the embedded MSpaceEasy instance
   *
   * @return    the embedded MSpaceEasy instance
   */
  public MSpaceEasy getMSpaceEasy () {
    return mspace;
  }


  /**
   *  Loads a PDB structure
   *
   * @param pdbId     the entrie id of the requested PDB structure
   * @exception Exception is thrown if the file system is not accessible or badly
   * configured
   */
  public void addPDB(String pdbId) throws Exception {
    if (mspace != null) {
      mspace.addPDB(pdbId);
    }
  }

  /**
   * Unlike addPDB, this removes every component first, so only the new structure remains.
   */
  public void setPDB(String pdbId) throws Exception {
    if (mspace != null) {
      mspace.removeAllComponents();
      mspace.addPDB(pdbId);
    }
  }

  /**
   *  Splits the string at the separator and loads each molecule into the displayer
   *  panel
   *
   * @param  mols              molecules in Mol, Smiles etc. format
   * @param  separator          separator string
   * @exception  Exception is thrown if the string is badly formatted
   */
  public void addMolecules(String mols, String separator) throws Exception {
    String[] molecules = StringUtil.split(mols, separator);
    for (int i=0; i<molecules.length; i++) {
        addMolecule(molecules[i]);
    }
  }

  /**
   * Opens a molecule file on the browsers file system and loads it into the displayer
   * panel
   *
   * @param fileName the name of the file to be loaded. In case of relative file names
   * the file path is assumed to be relative to the installation folder of the viewer.
   * @exception Exception is thrown if the file system is not accessible or badly
   * configured
   */
  public void addMolecule(String fileName) throws Exception {
    if (mspace != null) {
      molecules.addAll(mspace.addMolecule(getAbsoluteFileName(fileName)));
      mspace.refresh();
    }
  }

  /**
   *  Loads a molecule from a string and loads it into the displayer panel
   *
   * @param  smiles             molecule in Mol, Smiles etc. format
   * @exception  Exception is thrown if the string is badly formatted
   */
  public void addMoleculeString(String smiles) throws Exception {
    if (mspace != null) {
      molecules.addAll(mspace.addMolecule(smiles));
      mspace.refresh();
    }
  }

  /**
   * Opens a molecule file on the browsers file system and loads it into the displayer
   * panel
   *
   * @param fileName the name of the file to be loaded. In case of relative file names
   * the file path is assumed to be relative to the installation folder of the viewer.
   * @exception Exception is thrown if the file system is not accessible or badly
   * configured
   */
  public void setMolecule(String fileName) throws Exception {
    // Replaces rather than appends: the tracked list is cleared and openMolecule is used instead
    // of addMolecule.
    if (mspace != null) {
      molecules.clear();
      molecules.addAll(mspace.openMolecule(getAbsoluteFileName(fileName)));
      mspace.refresh();
    }
  }

  /**
   *  Loads a molecule from a string and loads it into the displayer panel
   *
   * @param  smiles             molecule in Mol, Smiles etc. format
   * @exception  Exception is thrown if the string is badly formatted
   */
  public void setMoleculeString(String smiles) throws Exception {
    if (mspace != null) {
      molecules.clear();
      molecules.addAll(mspace.openMolecule(smiles));
      mspace.refresh();
    }
  }

  public void refresh() {
    mspace.getEventHandler().refresh();
  }

  /**
   *  Processes the log file through the embedded MSpaceEasy instance.
   *
   * @param  filename           the full path of the log file
   * @exception  IOException read errors thrown
   */
  public synchronized void processLog(String filename) throws IOException {
    if (mspace != null) {
      mspace.getEventHandler().processLog(MSpaceEasy.getInputStream(getAbsoluteFileName(filename)), false);
    }
  }

  /**
   *  Computes a Connolly surface and maps the property file onto it
   *
   * @param  filename           the full path of the property file
   */
  public synchronized void mapPropertyFile(String filename, float min, float max) {
    // A Connolly surface is computed on every call, before the property values are mapped onto it
    // with min and max passed through.
    mspace.computeSurface("Connolly");
    mspace.mapPropertyFile(getAbsoluteFileName(filename), min, max);
  }

  /**
   *  Convenience method for setting the surface (solid) precision
   *
   * @param  filename            the full path of the property file
   * @param  surfacePrecision    the surface resolution, automatic resolution is turned off
   */
  public synchronized void mapPropertyFile(String filename, float min, float max, float surfacePrecision) {
    // Automatic resolution is turned off so the given precision takes effect; both settings
    // persist for later calls.
    setProperty("Surface.AutoResolution", "false");
    setProperty("Surface.Resolution", ""+surfacePrecision);
    mapPropertyFile(filename, min, max);
  }

  /**
   * Creates a slab
   * @return the slab if successful
   */
  public SlabComponent createSlabComponent() {
    try {
      SlabComponent sc = new SlabComponent();
      mspace.getEventHandler().addComponent(sc, true, null, true);
      return sc;
    } catch (Exception ex) {
      mspace.getEventHandler().handleMyErrors(ex, "Error creating slab component");
      return null;
    }
  }

  /**
   * Creates a named slab
   * @param name name
   * @return the slab if successful
   */
  public SlabComponent createSlabComponent(String name) {
    // Returns null without naming anything when creation failed and the error went to the event
    // handler.
    SlabComponent sc = createSlabComponent();
    if (sc != null) {
      sc.setName(name);
      return sc;
    }
    return null;
  }

  /**
   * Creates a named slab with color
   * @param name name
   * @param r red component
   * @param g green component
   * @param b blue component
   * @return the slab if successful
   */
  public SlabComponent createSlabComponent(String name, int r, int g, int b) {
    SlabComponent sc = createSlabComponent();
    if (sc != null) {
      sc.setName(name);
      sc.setColor(r,g,b);
      return sc;
    }
    return null;
  }

  /**
   * Creates a slab from vertices
   * @param vertices of boxes
   * @return the slab if successful
   */
  public SlabComponent createSlabComponent(float[][] vertices) {
     try {
      SlabComponent sc = new SlabComponent(vertices);
      mspace.getEventHandler().addComponent(sc, true, null, true);
      return sc;
    } catch (Exception ex) {
      mspace.getEventHandler().handleMyErrors(ex, "Error creating slab component");
      return null;
    }
  }

  /**
   * Creates a slab from vertices
   * @param vertices of boxes
   * @return the slab if successful
   */
  public SlabComponent createSlabComponent(float[] vertices) {
     try {
      SlabComponent sc = new SlabComponent(vertices);
      mspace.getEventHandler().addComponent(sc, true, null, true);
      return sc;
    } catch (Exception ex) {
      mspace.getEventHandler().handleMyErrors(ex, "Error creating slab component");
      return null;
    }
  }

  public void showWindow(Window f) {
    f.setVisible(true);
  }

  public void hideWindow(Window f) {
    f.setVisible(false);
  }

  public void unregWindow(Window f) {
    f.dispose();
  }

  public String getProgName() {
    return MSpace.programName;
  }
  public String getVersion() {
    return MSpace.version;
  }
}
