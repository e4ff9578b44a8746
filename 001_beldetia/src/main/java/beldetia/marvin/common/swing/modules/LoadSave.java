/*
 * Opens and saves molecules for a molecule panel using file chooser dialogs. Requests arrive
 * through callback("setCommand") as an Object array indexed by the I_* constants. In threaded mode
 * a one-shot Swing Timer hands the request back to the event loop, where actionPerformed
 * dispatches open, save, saveAs, saveAll or saveMore. The file work happens in run(), either
 * directly or in a child instance built by the private constructor, which copies the parent's
 * state and starts its own thread. After a successful open or saveAs, the child reschedules itself
 * on the event thread with secondRun set, copies its results back into the parent and notifies the
 * panel with "setFileFromLoadSave".
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as the panel's callback target, as the listener for its own one-shot Timer, and as the
 * Runnable body of the worker threads it starts.
 */
public class LoadSave extends LoadSaveBase 
                          implements beldetia.marvin.util.CallbackIface,  
                                     ActionListener, 
                                     Runnable {      
  
  /**
   * Result of prepareSaving or confirmOverwrite, acted on by save(). SAVE_NO makes each save-as
   * loop reopen the chooser, and SAVE_CANCEL ends the request without writing.
   */
  private static final int SAVE_CANCEL    = 0;
  private static final int SAVE_NO        = 1;
  private static final int SAVE_OVERWRITE = 2;
  private static final int SAVE_RECREATE  = 3;
  private static final int SAVE_APPEND    = 4;
  
  /**
   * Slots of the command array. Slot I_MOLCOUNT holds an Integer molecule count that only saveAll
   * and saveMore read.
   */
  protected static final int I_FILE     = 0;
  protected static final int I_FMT      = 1;
  protected static final int I_CMD      = 2;
  protected static final int I_MOL      = 3;
  protected static final int I_MOLCOUNT = 4;
  
  /**
   * Shared by reference with child instances; savePerformed may overwrite its I_CMD slot with
   * "saveAs" in place.
   */
  protected Object[] command;
  
  /**
   * Non-null only in child instances; the second pass of run() writes results back into it.
   */
  private LoadSave parent = null;
  /**
   * Set before a child reschedules itself with invokeLater, so the next run() copies state to the
   * parent instead of doing I/O again.
   */
  private boolean secondRun = false;

  /**
   * Zero-based index of the molecule last read by open; sdfOverwrite offers it as the default
   * record when a plain "save" targets a multi-molecule file.
   */
  private int importedMoleculeIndex = -1;
  /**
   * cwd is the directory the chooser starts in; setCwd keeps it in step with chosen files.
   */
  private File moleculeFile = null, cwd = null;
  /**
   * Current file format, null when unknown; makeChooser, saveAs and prepareSaving read it, and
   * open replaces it with the detected format.
   */
  private String format = null;

  private Molecule molecule = null;
  private boolean moleculeIsReaction = false;
  
  /**
   * True for saveAll and saveMore; run() then passes the target to the panel instead of writing,
   * and saveAs only confirms overwrite.
   */
  private boolean saveMoreMols = false;   
  /**
   * When true, I/O runs in child threads started by the private constructor; when false,
   * everything runs on the caller's thread.
   */
  private boolean inNewThread = true;
  /**
   * Header, body and footer text from the export module in prepareSaving. SAVE_RECREATE
   * concatenates all three, while overwrite and append use only the body.
   */
  private String  moleculeHeaderStr = null; 
  private String  moleculeStr = null; 
  private String  moleculeFooterStr = null;
  /**
   * Holds one of the SAVE_* values chosen by the last prepareSaving or confirmOverwrite call.
   */
  private int     saveMode = 0;  
  private int     debug = 0;
  
  /**
   * Sorted, distinct, zero-based molecule indices picked for saveMore; reset to null at the start
   * of each Timer-driven command.
   */
  private int[] icells = null;
    
  /**
   * Starts in the home directory for desktop applications or on macOS with a code base, and in the
   * working directory otherwise. A SecurityException leaves cwd null, so makeChooser falls back to
   * the chooser's default directory.
   */
  public LoadSave() {
    String s = null;
    try {
      if((Environment.MACOS && Environment.getCodeBase() != null) ||
         Environment.isDesktopApplication())
        cwd = new File(System.getProperty("user.home"));
      else cwd = new File(System.getProperty("user.dir"));
    } catch(SecurityException ex) {}
  }
  
  /**
   * Builds the worker for one file. Every field must be copied before start() because the new
   * thread calls run() at once. Arrays and the molecule are shared by reference, not duplicated.
   */
  private LoadSave(LoadSave p, File f) {
    parent = p;
    molPanel = p.molPanel;
    debug = p.debug;

    moleculeFile = f;
    cwd = p.cwd;
    format = p.format;
    command = p.command;
    molecule = p.molecule;
    moleculeIsReaction = p.moleculeIsReaction;
    saveMoreMols = p.saveMoreMols;
    icells = p.icells;
    moleculeHeaderStr = p.moleculeHeaderStr;
    moleculeStr = p.moleculeStr;
    moleculeFooterStr = p.moleculeFooterStr;
    importedMoleculeIndex = p.importedMoleculeIndex;
    saveMode = p.saveMode;
    
    (new Thread(this)).start();
  }

//______________________________________________________________ Callback Iface
  
  public Object callback(String cmd, Object arg) {
    // Reads the debug level from the panel; a null panel resets it to 0.
    if (cmd.equals("setMolPanel")) {
      molPanel = (MolPanel)arg;
      if (molPanel != null)
        debug = ((Integer)molPanel.callback("getDebug", null)).intValue();
      else
        debug = 0;
    } else if (cmd.equals("setFile")) {
      File f = (File)arg;
      // A directory is not kept as the target file, but it still becomes the chooser's directory.
      moleculeFile = f.isDirectory() ? null : f;
      setCwd(f);
    } else if (cmd.equals("setInNewThread")) {
      Boolean b = (Boolean)arg;
      inNewThread = b.booleanValue();
    } else if (cmd.equals("getFile")) {
      return moleculeFile;
    } else if (cmd.equals("getMol")) {
      return molecule;
    } else if (cmd.equals("setCommand")) {
      command = (Object[])arg;
      // The 20 ms one-shot Timer fires actionPerformed on the event thread after the current event
      // finishes.
      if (inNewThread) { // return to event loop
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
      } else { // do everything in this thread
        // Only saveAs and save are dispatched in this mode; open, saveAll and saveMore are handled
        // only by the Timer path.
        if (command[I_CMD].equals("saveAs"))
          saveAsPerformed(command);
        else if (command[I_CMD].equals("save"))
          savePerformed(command);
      }
    } else if (cmd.equals("simpleWrite")) {
      // Expects args as {File target, String text, Boolean append}.
      Object[] args = (Object[])arg;
      File f = (File)args[0];
      String molstr = (String)args[1];
      boolean append = ((Boolean)args[2]).booleanValue();
      simpleWrite(f, molstr, append);
    }
    return null;
  }
  
  
//______________________________________________________________ Dialogs
  protected JFileChooser makeChooser(boolean out, int molcount) {       
    // Uses the remembered directory when there is one; initFilters may preselect a file whose
    // extension was switched to match the molecule.
    File cwd = this.cwd;
    JFileChooser w = cwd != null ? new JFileChooser(cwd) : new JFileChooser();
    File selfile = initFilters(w, out, molcount);
    if (selfile != null) {
      w.setSelectedFile(selfile);
    }
    return w;
  }

  /**
   * Builds a space-separated list of format tokens and turns each into a filter. Output for one
   * molecule gets the full list; output for several gets multi-record formats only; input starts
   * with ALL_STRUCTURE_FILES and gzip. The first token that matches the current or default format
   * becomes the selected filter, and the returned file is the one to preselect.
   */
  private File initFilters(JFileChooser w, boolean out, int molcount) {
    StringBuffer   formats = new StringBuffer();
    if (out) {
      if (molcount == 1) {
        formats.append("mrv ");
        formats.append(" cxsmiles cxsmarts abbrevgroup");
        formats.append(" csmol cssdf csrdf csrxn");
        formats.append(" cml");
        formats.append(" cube");
        // InChI is offered only when Environment.UNTRUSTED is false.
        if (!Environment.UNTRUSTED) 
          formats.append(" inchi");
        formats.append(" name");
        formats.append(" mol mol:V3 sdf rdf rxn rxn:V3");
        formats.append(" peptide:1 peptide:3");        
        formats.append(" pdb smiles smarts");
        formats.append(" mol2 sybyl xyz");
      } else {
        formats.append(" mrv ");
        formats.append(" cxsmiles cxsmarts abbrevgroup");
        formats.append(" cml");
        formats.append(" cssdf csrdf");
        if (!Environment.UNTRUSTED) 
          formats.append(" inchi");
        // "name" is offered for several molecules only if the IUPACNaming license check returns
        // true; any Throwable from loading or checking just leaves it out.
        try {
          CallbackIface licenseLoader = (CallbackIface)MarvinModule.load(
            "LicenseManagerLoader", null, null, molPanel);
          Boolean b = (Boolean)licenseLoader.callback("checkLicense", "IUPACNaming");
          if (b.booleanValue()) {
            formats.append(" name");
          }          
        } catch (Throwable t) {}
        formats.append(" sdf rdf");
        formats.append(" smiles smarts");
      }
    } else {
      formats.append("ALL_STRUCTURE_FILES gzip mrv ");
      formats.append(" cxsmiles cxsmarts abbrevgroup");
      formats.append(" csmdl");
      formats.append(" cml");
      formats.append(" cube");
      if (!Environment.UNTRUSTED) 
        formats.append(" inchi");
      formats.append(" mol sdf rdf rxn");
      formats.append(" name");
      formats.append(" peptide");
      formats.append(" pdb smiles smarts");
      formats.append(" mol2 sybyl xyz");
    }
    
    StringTokenizer st = new StringTokenizer(formats.toString());

    FileFilter ff = w.getAcceptAllFileFilter();
    MolFileFilter mff;
    String fmt = format;
    // Needs a non-null molPanel even on the input path.
    String deffmt = molPanel.getUserSettings().getDefaultSaveFormat();
    File selfile = moleculeFile;
    
    if (fmt != null) {
      // Switches between single-structure and reaction formats to match the molecule.
      String newfmt = changeFormat(fmt, moleculeIsReaction);
      if (!newfmt.equals(fmt)) {
        // Example: format "mol", a reaction and file "x/a.mol" give newfmt "rxn". Cutting 3
        // characters leaves "x/a.", so "x/a.rxn" is preselected. Files with another extension keep
        // their name.
        String s = selfile.getPath();
        if (s.endsWith("."+fmt)) {
          selfile = new File(s.substring(0, s.length()-fmt.length()) + newfmt);
        }
        fmt = newfmt;
      }
    }
    String molfmt = molecule != null ? molecule.getInputFormat() : null;
    w.resetChoosableFileFilters();
    boolean defselected = false;
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      mff = new MolFileFilter(s);
      w.addChoosableFileFilter(mff);
      // Only the first matching token is selected. A token matches when the known format is a
      // subformat of it; or on output with no format when it equals the user's default save
      // format; or on input with no format when it is ALL_STRUCTURE_FILES; or on output when it is
      // a subformat of both the format and the molecule's input format.
      if(!defselected && 
         ((fmt != null && MFileFormatUtil.isSubFormatOf(fmt, s)) ||
          (out && fmt == null && s.equals(deffmt)) ||
          (!out && fmt == null && s.equals("ALL_STRUCTURE_FILES")) ||
          (out && MFileFormatUtil.isSubFormatOf(s, fmt) &&
                  MFileFormatUtil.isSubFormatOf(s, molfmt)))) {
        ff = mff;
        defselected = true;
      }
    }

    w.setFileFilter(ff);      
    
    if (out) {
      try {
        // On output, removing the All Files filter keeps a MolFileFilter selected so saveAs can
        // read a format from it. Any Throwable here is ignored.
        w.setAcceptAllFileFilterUsed(false);
      } catch(Throwable e) {}
    }    

    return selfile;
  }
  
  /**
   * Maps a format to its reaction or non-reaction counterpart, for example sdf to rdf and back.
   * rgf maps to rxn or mol, and any other format comes back unchanged.
   */
  private static String changeFormat(String fmt, boolean rxn) {
    if (rxn) {
      if (fmt.equals("mol") || fmt.equals("rgf")) return "rxn";
      if (fmt.equals("sdf")) return "rdf";
      if (fmt.equals("csmol")) return "csrxn";
      if (fmt.equals("cssdf")) return "csrdf";
    } else {
      if (fmt.equals("rxn") || fmt.equals("rgf")) return "mol";
      if (fmt.equals("rdf")) return "sdf";
      if (fmt.equals("csrxn")) return "csmol";
      if (fmt.equals("csrdf")) return "cssdf";
    }
    return fmt;
  }
  
//______________________________________________________________ Actions
  private void setCwd(File f) {
    if (f != null) {
      if (f.isDirectory()) 
        cwd = f;              
      else {
        String s = f.getParent();
        if (s != null)
          cwd = new File(s);
      }
    }
  }
  /**
   * A null molecule is replaced by an empty one. The chooser reopens while saveAs leaves SAVE_NO
   * (unknown format or declined overwrite) and stops on cancel.
   */
  private void saveAsPerformed(Object[] cmdArgs) {
    Molecule m = (Molecule)cmdArgs[I_MOL];
    if (m == null) m = new Molecule();
    molecule = m;
    moleculeIsReaction = m.isReaction();
    JFileChooser w = makeChooser(true, 1);
    do { 
      saveAs(w);
    } while (saveMode == SAVE_NO);
  }
  
  /**
   * With a known file, no chooser is shown and prepareSaving decides directly. SAVE_NO falls back
   * to save-as by renaming the command. Without a file, the request is re-sent as "saveAs" through
   * setCommand, which goes through the Timer again in threaded mode.
   */
  private void savePerformed(Object[] cmdArgs) {
    Molecule m = (Molecule)cmdArgs[I_MOL];
    if (m == null) m = new Molecule();
    molecule = m;
    moleculeIsReaction = m.isReaction();
    if (moleculeFile != null) {
      saveMode = prepareSaving(moleculeFile);
      if (saveMode == SAVE_NO) {
        command[I_CMD] = "saveAs";
        JFileChooser w = makeChooser(true, 1);
        do { 
          saveAs(w);
        } while (saveMode == SAVE_NO);
      } else if (saveMode == SAVE_CANCEL) {
        return;
      } else {
        if (inNewThread) {
          new LoadSave(this, moleculeFile);
          // The child already holds its own reference to the molecule, so the parent drops its
          // reference.
          molecule = null;
        } else {
          run();
        }
      }
    } else {
      cmdArgs[I_CMD] = "saveAs";
      callback("setCommand", cmdArgs);
    }      
  }
  
  /**
   * Ignores events from any other source. Resets icells and saveMoreMols so a previous saveMore
   * cannot leak into this command.
   */
  public void actionPerformed(ActionEvent e) {
    Object t = e.getSource();
    if (t instanceof Timer) {
      Object[] cmdArgs = command;
      icells = null;
      saveMoreMols = false;
      if (cmdArgs[I_CMD].equals("open")) {
        File f = null;
        // A File supplied in slot I_FILE skips the open dialog.
        if (cmdArgs[I_FILE] != null && cmdArgs[I_FILE] instanceof File) 
          f = (File)cmdArgs[I_FILE];
        else {
          JFileChooser chooser = makeChooser(false, 1);
          int r = chooser.showOpenDialog(molPanel);
          if (r == JFileChooser.APPROVE_OPTION) {
            f = chooser.getSelectedFile();
            String prevformat = format;
            // The format is cleared so it can be detected from the file, unless a specific filter
            // other than ALL_STRUCTURE_FILES was chosen.
            format = null;
            FileFilter sfilter = chooser.getFileFilter();              
            if (sfilter instanceof MolFileFilter) {
              String sfmt = ((MolFileFilter)sfilter).getFormat();
              if (sfmt != null && !sfmt.equals("ALL_STRUCTURE_FILES"))
                format = sfmt;
            }
          }                  
        }
        // A four-slot command is loaded by a child thread. Otherwise the panel is handed this
        // object through "setFileFromLoadSave" to deal with the chosen file itself.
        if (f != null)
          if (command.length == 4)
            new LoadSave(this, f);
          else {
            moleculeFile = f;
            molPanel.callback("setFileFromLoadSave", this);
          }
            
      } else if (cmdArgs[I_CMD].equals("saveAs")) {
        saveAsPerformed(cmdArgs); 
      } else if (cmdArgs[I_CMD].equals("save")) {
        savePerformed(cmdArgs); 
      } else if (cmdArgs[I_CMD].equals("saveAll") || cmdArgs[I_CMD].equals("saveMore")) {
        saveMoreMols = true;
        // Slot 4 is I_MOLCOUNT, the number of molecules available for saving.
        int nmols = ((Integer)cmdArgs[4]).intValue();
        if (cmdArgs[I_CMD].equals("saveMore")) {
          while (!enterMoreMolIndex(nmols));
          if (icells == null) return;
          nmols = icells.length;
        }
        JFileChooser w = makeChooser(true, nmols);
        do { 
          saveAs(w);
        } while (saveMode == SAVE_NO);
      }     
    }
  }
  
  /**
   * saveMode starts as SAVE_CANCEL, so closing the dialog or selecting nothing ends the caller's
   * loop.
   */
  private void saveAs(JFileChooser w) {
    int r = w.showSaveDialog(molPanel);
    saveMode = SAVE_CANCEL;
    if (r == JFileChooser.APPROVE_OPTION) {
      File newfile, oldfile = moleculeFile;
      if ((newfile = w.getSelectedFile()) != null) {
        String ext, fmt = format;
        
        setCwd(newfile);
        // Lower-case extension of the chosen name, or null when it has none.
        ext = MFileFormatUtil.getFileExtensionLC(newfile); 
          
        MolFileFilter mff = null;
        FileFilter  ff = w.getFileFilter();    
        
        if (ff instanceof MolFileFilter) {
          mff = (MolFileFilter)ff;
          fmt = mff.getFormat();          
          // A name without an extension gets the selected filter's extension, and the filter's
          // format is used.
          if (ext == null) {
            ext = mff.getExtension();
            newfile = new File(newfile.getPath()+"."+ext);
          }
        }
                
        // With no filter and no extension, the remembered format doubles as the extension. An
        // existing extension that the selected filter rejects, or that has no filter, takes over
        // the format by guessing from the extension. The exception is sybyl output, which keeps
        // its format when the file ends in .mol.
        if (ext == null) {
          if (fmt != null) {
            ext = fmt;
            newfile = new File(newfile.getPath()+"."+ext);
          }
        } else if (
          (mff == null || !mff.accept(newfile)) &&
          (fmt == null || !fmt.equals("sybyl") || !ext.equals("mol"))) 
        {
          fmt = MFileFormatUtil.getMostLikelyMolFormat("."+ext);          
        }
        
        // An undeterminable format shows an error and returns SAVE_NO so the chooser opens again.
        if (fmt == null) {          
          JOptionPane.showMessageDialog(null,  
              "Cannot determine output format from extension for file "+newfile.getName(),                   
              "Unknown output file format", JOptionPane.ERROR_MESSAGE);
          saveMode = SAVE_NO;
          return;
        }
        String iformat = molecule != null ? molecule.getInputFormat() : null;

        // Prefers the molecule's input format when it is a subformat of the chosen one, so options
        // it carries are kept.
        format = getSubFormat(fmt, iformat);
        
        // Multi-molecule saves are converted by the panel, so only the overwrite question is asked
        // here.
        if (saveMoreMols) 
          saveMode = confirmOverwrite(newfile);
        else
          saveMode = prepareSaving(newfile);
        
        if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
          if (inNewThread)
            new LoadSave(this, newfile);
          else {
            moleculeFile = newfile;
            run();
          }
        }
        // Cleared on this instance after any child has copied them, so a later save cannot reuse
        // stale text.
        moleculeFooterStr = null;
        moleculeStr = null;
        moleculeHeaderStr = null;   
      }
    }
  }

  /**
   * First pass, in the worker: opens or saves. Second pass, on the event thread after invokeLater:
   * publishes moleculeFile, format, cwd, command, molecule and import index to the parent, then
   * tells the panel.
   */
  public void run() {   
   if (secondRun) {
    parent.moleculeFile = moleculeFile;
    parent.format = format;
    parent.cwd = cwd;
    parent.command = command;
    parent.molecule = molecule;
    parent.moleculeIsReaction = moleculeIsReaction;
    parent.importedMoleculeIndex = importedMoleculeIndex;
    molPanel.callback("setFileFromLoadSave", this);
    return;
   }
   String cmd = (String)command[I_CMD];
   if (cmd.equals("open")) {
    // open returns false only when the user cancels the molecule choice. Error paths return true,
    // so the panel is still notified with the cleared file or molecule.
    if (open(moleculeFile)) {
     secondRun = true;
     SwingUtilities.invokeLater((Runnable)this);
    }
   } else if (cmd.startsWith("save")) {
    // Hands {file, format, this, molecule, icells} to the panel under the command name, for
    // example "saveAll", and the panel does the writing.
    if (saveMoreMols) {
     Object[] args = new Object[5];
     args[0] = moleculeFile;
     args[1] = format;
     args[2] = this;
     args[3] = molecule;
     args[4] = icells;
     molPanel.callback((String)command[I_CMD], args);
     return;
    }
    boolean success = save(moleculeFile);
    // The molecule is released before the panel is told whether the write succeeded.
    molecule = null;
    molPanel.callback("savePerformed", new Boolean(success));
    // Results go back to the parent only after a successful threaded save-as-type command while
    // the panel holds at most one molecule; a plain "save" keeps the parent's file anyway.
    if (inNewThread && success && !cmd.equals("save") && molPanel.getMolCount() <= 1) {
     secondRun = true;
     SwingUtilities.invokeLater((Runnable)this);
    }
   }
  }

//______________________________________________________________ I/O
  private boolean open(File f) {
    setCwd(f);
    Molecule mol = new RgMolecule();
    MolImportIface imp = null;
    
    String filename = f.getPath();
    // fmtopts[0] is the format, fmtopts[1] its options
    String[] fmtopts = null;

    // fileopts[0] is the file name, fileopts[1] the appended format options
    String[] fileopts = MFileFormatUtil.splitFileAndOptions(filename);

    // A name may carry format options after the file name; the plain name is then used to open the
    // file.
    if (fileopts[1] != null) {
      fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
      f = new File(fileopts[0]);
    }
    else 
      fmtopts = new String[2];

    // Without an explicit format, the name is tried; a null result leaves detection to
    // MolInputStream.
    if (fmtopts[0] == null)
      fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
     
    RandomAccessFile raf;
    try {
      //construct random access file
      raf = new RandomAccessFile(f.getPath(), "r");
      FileInputStream fis = new FileInputStream(raf.getFD());
      InputStream pis = new ProgressMonitorInputStream(molPanel,
        "Examining "+f.getPath(), fis);      
      MolInputStream mis = new MolInputStream(new BufferedInputStream(pis),
        fmtopts[0], null, f.getPath());

      String[] fmtopts2 = null;
      //get detected format
      format = mis.getFormat();
      // A detected format without ':' has no options; otherwise it is split into format and
      // options.
      if (format.indexOf(':') < 0)
      {
        fmtopts2 = new String[2];
        fmtopts2[0] = format;
        fmtopts2[1] = null;
      }
      else
        fmtopts2 = MFileFormatUtil.splitFormatAndOptions(format);

      //combine options
      if (fmtopts[0] == null) 
        fmtopts[0] = fmtopts2[0];

      if (fmtopts[1] == null) 
        fmtopts[1] = fmtopts2[1];

      // check molecule list
      try {
        imp = MolLoader.createImporter(mis, 
         fmtopts[1], debug);
      }
      catch(SecurityException sex) {
        // Security and class-loading failures are reported to the panel instead of propagating.
        molPanel.firewallError(sex, "file");
      }
      catch(IncompatibleClassChangeError ex) {
        molPanel.callback("error", ex);
      }
    } catch (FileNotFoundException ex) {
      // A missing file clears the molecule but still returns true, so the second pass runs.
      JOptionPane.showMessageDialog(molPanel, 
                                    "File "+f.getName()+" not found", 
                                    "File not found",
                                    JOptionPane.ERROR_MESSAGE);            
      molecule = null;
      return true;
    } catch (IOException ex) {
      molPanel.error("Cannot import file " + f.getName(), ex);
      molecule = null;
      return true;
    }
    
    //scan molecules in file
    Vector positions = new Vector();

    try {
      examine(imp, positions, true);
    } catch (IOException ex) {
      // positions holds a start and end offset for each molecule, so half its size is the count
      // read before the error. Molecules read before the failure can still be loaded.
      int nmols = positions.size()/2;
      String msg;
      if (nmols == 0) {
        msg = "Cannot read file " + f.getName();          
      } else {
        msg = "Read error after molecule " + nmols;
      }
      molPanel.error(msg, ex);
      if (nmols == 0) {
        moleculeFile = null;
        return true;
      }
    }

    //decide which molecule from file
    int nmols = positions.size()/2;
    int k = 0;

    // An empty file is still set as the current file, and the molecule is left unchanged.
    if (nmols == 0) {
      JOptionPane.showMessageDialog(molPanel,
         "Cannot read molecule from empty file", 
            "Empty file", JOptionPane.WARNING_MESSAGE);            
      moleculeFile = f;
      molPanel.setFile(f);
      return true;
    } else if (nmols > 1) {
      // Asks for a one-based number; a cancel returns false, so no second pass runs.
      k = enterMolIndex("Please enter molecule number to load (1-"+nmols+")", 
              "Load which molecule", nmols, -1);
      if (k < 0) return false;
    }
    
    // Start offset of molecule k, for example k = 2 reads element 4.
    long pos = positions.size()>0 ? ((Long)positions.elementAt(2*k)).longValue() : 0;
    
    // import molecule
    try {
      // Reads again from the file start, this time without a progress monitor.
      raf.seek(0);
      FileInputStream fis = new FileInputStream(raf.getFD());
      InputStream is = fis;
      MolInputStream mis = new MolInputStream(is, 
        fmtopts[0], null, f.getPath());
      imp = MolLoader.createImporter(mis, fmtopts[1], debug);
      // Document importers may wrap their own stream, and its file pointer is the one that counts.
      if (imp instanceof MDocumentImportIface) {
        mis = ((MDocumentImportIface)imp).getMolInputStream();
      }
      // Creating the importer already consumed hdrlen bytes, so only pos - hdrlen remain to skip;
      // with pos 1200 and hdrlen 200, 1000 bytes are skipped. The loop repeats because skip may
      // return fewer bytes than asked.
      long hdrlen = mis.getFilePointer();
      // skip to the start of the chosen molecule
      for (long skip = pos-hdrlen; skip != 0; skip -= mis.skip(skip));
      if (imp instanceof MDocumentImportIface) {
        // For document importers, the main molecule graph of the document becomes the loaded
        // molecule.
        MDocument doc = ((MDocumentImportIface)imp).readDocument(null);
        if (doc != null) {
          mol = (Molecule)doc.getMainMoleculeGraph();
        }
      } else {
        imp.readMol(mol);
      }
      // Remembered so a later "save" can offer this record for overwrite.
      importedMoleculeIndex = k;
    } catch (Exception ex) {
      molPanel.error("Cannot read molecule "+(k+1), ex);
      moleculeFile = null;
      return true;
    }
    moleculeFile = f;
    molecule = mol;
    moleculeIsReaction = mol.isReaction();
    molPanel.setFile(f);
    return true;
  }
  
  /**
   * Converts the molecule to header, body and footer text through the export module for the
   * format, then picks a SAVE_* mode from the file's existence, the format and the command. Needs
   * molecule non-null; a null format falls back to the molecule's input format.
   */
  private int prepareSaving(File f) {
    Molecule mol = molecule;
    moleculeFooterStr = null;
    moleculeStr = null;
    moleculeHeaderStr = null;
            
    if (format == null)
      format = mol.getInputFormat();
    // Warns before writing a 2D structure as xyz or pov. Yes (OK_OPTION, the same value as
    // YES_OPTION) continues, No gives SAVE_NO, and Cancel or close gives SAVE_CANCEL.
    if (mol.getDim() <= 2 && (format.equals("xyz") || format.equals("pov"))) {
      String msg = "Are you sure you want to save this 2D structure in "+format.toUpperCase()+" format?!?";
      int r = JOptionPane.showConfirmDialog(molPanel, msg,  
            "Don't save a 2D molecule in a 3D format",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE); 
      if (r != JOptionPane.OK_OPTION) return (r == JOptionPane.NO_OPTION) ? SAVE_NO : SAVE_CANCEL;
    }

    CallbackIface licenseLoader = null;
    Object clm = null;
    boolean tempNamingLicenseRequired = false;
    try {
      MolExportModule cv = MolExportModule.loadMarvinModule(format);
      if (cv == null) {
        throw new Exception("Cannot load export module for `"+format+"'");
      }
      moleculeHeaderStr = (String)cv.open(format);
      // For "name" without an IUPACNaming license, a temporary license is set for the conversion;
      // the finally block removes it whether or not conversion succeeds.
      if (format.equals("name")) {
        licenseLoader = (CallbackIface)MarvinModule.load(
          "LicenseManagerLoader", null, null, molPanel);
        Boolean b = (Boolean)licenseLoader.callback("checkLicense", "IUPACNaming");
        tempNamingLicenseRequired = !b.booleanValue();
        if (tempNamingLicenseRequired) {
          clm = licenseLoader.callback("currentLicenseManager", null);
          Object[] l = {clm, "IUPACNaming", "LICENSE_KEY_PLACEHOLDER"};
          licenseLoader.callback("setLicense", l);
        }
      }
      moleculeStr = (String)cv.convert(mol);
      moleculeFooterStr = (String)cv.close();
    } catch (SecurityException sex) {
      molPanel.firewallError(sex, null);
      molPanel.callback("setFileFromLoadSave", this);
      molecule = null;
      return SAVE_CANCEL;
    } catch (Throwable ex) {
      molPanel.error("Cannot convert molecule to `" + format + "' format", ex);
      molPanel.callback("setFileFromLoadSave", this);
      molecule = null;
      return SAVE_CANCEL;
    } finally {
      if (format.equals("name") && tempNamingLicenseRequired 
          && licenseLoader != null && clm != null) {
        Object[] largs = {clm, "IUPACNaming"};
        licenseLoader.callback("removeLicense", largs);
      }
    }
    // An existing file in one of these multi-record formats offers Yes (replace one record),
    // Append or No, and closing the dialog cancels. Other formats ask a plain overwrite question
    // under saveAs and overwrite silently under save. A new file gets SAVE_RECREATE.
    if (f.exists()) {
      String fmt = format;
      if( fmt.equals("cml") || fmt.equals("mrv") 
          || fmt.equals("sdf") || fmt.equals("cssdf") 
          || fmt.equals("rdf") || fmt.equals("csrdf") 
          || fmt.equals("smiles") || fmt.equals("abbrevgroup") 
          || fmt.equals("smarts")
          || fmt.equals("cxsmiles") || fmt.equals("cxsmarts") 
          || fmt.equals("inchi")) {
            String[] opts = {"Yes", "Append", "No"};
            int mode = JOptionPane.showOptionDialog(molPanel, 
                "File "+f.getName()+" exists.\n"+
                "Overwrite a molecule in this file?",
                    "File exists",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, opts, opts[0]);
            switch (mode) {
              case 0:
                return SAVE_OVERWRITE;
              case 1:
                return SAVE_APPEND;
              case 2:
                return SAVE_NO;
              default:
                return SAVE_CANCEL;
            }
          } else if (command[I_CMD].equals("saveAs")) {
            int mode = JOptionPane.showConfirmDialog(molPanel, 
                "File "+f.getName()+" exists. Overwrite?",
                    "File exists", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                return (mode == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;            
          } else return SAVE_OVERWRITE;
    } else return SAVE_RECREATE;          
  }

  /**
   * Used for multi-molecule saves: a yes/no overwrite question for an existing file and
   * SAVE_RECREATE otherwise; saveAs turns No into another chooser round.
   */
  private int confirmOverwrite(File f) {
    if (f.exists()) {
      int mode = JOptionPane.showConfirmDialog(molPanel, 
          "File "+f.getName()+" exists. Overwrite?",
              "File exists", JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE);
              return (mode == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
    } else return SAVE_RECREATE;          
  }

  /**
   * Acts on the mode from prepareSaving. Overwrite replaces one record with the body, recreate
   * writes header, body and footer, and append adds only the body. Formats with a footer are not
   * appended and return false.
   */
  private boolean save(File f) {
    StringBuffer sb = new StringBuffer();
     
    switch (saveMode) {
      case SAVE_CANCEL:
      case SAVE_NO:
        return false;
      case SAVE_OVERWRITE:
        return sdfOverwrite(f, moleculeStr);
      case SAVE_RECREATE:      
        if (moleculeHeaderStr != null) {
          sb.append(moleculeHeaderStr);
        }
        if (moleculeStr != null) {
          sb.append(moleculeStr);
        }
        if (moleculeFooterStr != null) {
          sb.append(moleculeFooterStr);
        }
        return simpleWrite(f, sb.toString(), false);
      case SAVE_APPEND:
        if (moleculeFooterStr == null) 
          return simpleWrite(f, moleculeStr, true);
        else {
          return false;
        }
    }
    return false;
  }
  
  /**
   * Scans the existing file for record ranges and adopts its line ending for the new text. It asks
   * which record to replace when there are several, then swaps that byte range for the new bytes.
   */
  private boolean sdfOverwrite(File f, String molstr) {
    RandomAccessFile raf = null;
    byte[] data;
    
    //scan molecules in sdfile
    Vector positions = new Vector();

    try {
      FileInputStream fis = new FileInputStream(f);
      InputStream pis = new ProgressMonitorInputStream(molPanel,
        "Examining "+f.getPath(), fis);
      if (format == null)
        format = MFileFormatUtil.getUnguessableFormat(f.getPath());      
      MolInputStream mis = new MolInputStream(pis, format, null, f.getPath());
      MolImportIface mi = MolLoader.createImporter(mis, null, debug);
      Molecule mol = new RgMolecule();
      examine(mi, positions, false);
      //change string for line ending      
      raf = new RandomAccessFile(f, "rw");
      raf.seek(0);
      int c, cc;
      String eol = "";
      // The line ending is the first CR or LF, plus the next byte if it is the other one; "\r\n"
      // gives "\r\n", while "\n\n" gives "\n".
      while ((c = raf.read()) != -1) {
        if(c == 13 || c == 10) {
          eol = eol + String.valueOf((char)c);
          cc = raf.read();
          if (cc == 13 || cc == 10) {
            if (cc != c)
              eol = eol + String.valueOf((char)cc);
          }
          break;
        }
      }
      // A file with no line break gets "\n".
      if (eol.length() == 0)
        eol = "\n";
      
      StringBuffer molstr2 = new StringBuffer();
      
      // Each '\n' in the new text becomes the file's line ending, and a trailing one is added when
      // missing.
      for (int i = 0; i < molstr.length(); ++i) {
        c = molstr.charAt(i);
        molstr2.append(c == '\n' ? eol : String.valueOf((char)c));
      }
      if (!molstr.endsWith("\n")) 
        molstr2.append(eol);

      molstr = molstr2.toString();
      data = molstr.getBytes("UTF-8"); 
      
    } catch (Exception ex) {
      // Any failure while scanning or preparing offers to overwrite the whole file; Yes writes the
      // unconverted text, while No or Cancel writes nothing.
      int r = JOptionPane.showConfirmDialog(molPanel,   
        "Cannot read file "+f.getName()+" in "+format+" format.\n"+
          "Overwrite?",  "Cannot read file",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE); 
      if (r == JOptionPane.OK_OPTION) {
        try {
          if (raf != null) raf.close();
        } catch (IOException ex2) {}
        return simpleWrite(f, molstr, false);
      } else return false; 
    }

    //decide which molecule from sdfile
    int nmols = positions.size()/2;
    
    int k = 0;
    if (nmols > 1) {
      String msg = "Please enter molecule number to overwrite";
      // A plain "save" proposes the imported record, while saveAs proposes none.
      k = command[I_CMD].equals("save") ? importedMoleculeIndex : -1;     
      k = enterMolIndex(msg+" (1-"+nmols+")", "Enter position", nmols, k);
      if (k < 0) return false;
    }

    //overwrite
    long start = 0, end = 0;
    // With no records found, start and end stay 0, so the new bytes go into an empty range at the
    // file start.
    if (nmols > 0) {
      start = ((Long)positions.elementAt(2*k)).longValue();
      end = ((Long)positions.elementAt(2*k+1)).longValue();
    }
    
    try {
      // Replaces bytes start to end with data, then closes the file; an IOException is reported
      // and gives false.
      replaceFileContents(raf, start, end, data);
      raf.close();
      return true;
    } catch (IOException ex) {
      molPanel.error("Cannot write file " + f.getName(), ex);
    }    
    return false;
  }
  
  /**
   * defi is zero-based and is shown one-based only when above 0, so index 0 shows an empty field.
   * Returns null on cancel.
   */
  private String inputDialog(String msg, String title, int nmols, int defi) {
    String s  = (defi > 0) ? String.valueOf(defi+1) : null;
    s = (String)JOptionPane.showInputDialog(
     molPanel, msg, title, JOptionPane.QUESTION_MESSAGE, null, null, s);
    return s;
  }
  
  /**
   * Parses one-based lists such as "4-7,9,11" into sorted zero-based indices {3,4,5,6,8,10} stored
   * in icells. Ranges are clamped to 1..nmols; with nmols 5, "0-9" gives 0 to 4. Single numbers
   * outside the range are skipped with a warning. Returns false to ask again on empty or
   * unparsable input, and true with icells null on cancel.
   */
  private boolean enterMoreMolIndex(int nmols) {
    icells = null;
    String s = inputDialog(
      "Please enter molecule numbers to save (min: 1 max: "+nmols+").\n"+
      "( e.g.: 4-7,9,11 )", "Save which molecules", nmols, -1);
    if (s == null) return true;
    StringTokenizer stk = new StringTokenizer(s,",");
    int i,x, index, start, end;
    try {
      TreeSet scells = new TreeSet();
      Integer im;
      while (stk.hasMoreTokens()) {
        String tk = stk.nextToken();
        x = tk.indexOf("-");
        if (x > -1) {
          start = Integer.parseInt(tk.substring(0,x)) - 1;
          end = Integer.parseInt(tk.substring(x+1)) - 1;
          if (start < 0) start = 0;
          if (end >= nmols) end = nmols-1;
          for(i = start; i<= end; i++) {
            im = new Integer(i);
            scells.add(im);
          }
        } else {
          // Integer.decode also accepts forms such as "0x10" or "#10" for single numbers, unlike
          // the range ends.
          index = Integer.decode(tk).intValue() - 1;
          if (0 <= index && index < nmols)
            scells.add(new Integer(index));
          else
            System.err.println("Warning:"+(index+1)+" is out of range (1-"+nmols+").");
        }
      }
      if (scells.size() <= 0) return false;
      icells = new int[scells.size()];
      Iterator it = scells.iterator();
      for (i = 0; i<icells.length;i++) 
        icells[i] = ((Integer)it.next()).intValue();
      
      return true;
    } catch(NumberFormatException ex) {
      JOptionPane.showMessageDialog(null,
         "Invalid input number(s)", "Input warning", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
  }
  
  /**
   * Asks until the answer is a number from 1 to nmols and returns it zero-based; non-numbers ask
   * again, and cancel returns -1.
   */
  private int enterMolIndex(String msg, String title, int nmols, int defi) {
    String s;
    int k;
    do {
      try {
        s = inputDialog(msg, title, nmols, defi);
        if (s == null) return -1;
        k = Integer.parseInt(s) - 1;
      } catch (NumberFormatException ex) {
        k = -1;
      }
    } while (k < 0 || k >= nmols);
    return k;  
  }
  
  /**
   * Reads every record, appending its start and end offsets to positions as a pair. When setformat
   * is true, the first record's input format becomes format. An IOException stops the scan and
   * keeps the pairs already recorded.
   */
  private void examine(MolImportIface imp, Vector positions, boolean setformat) 
                                                            throws IOException {
    if (imp instanceof MDocumentImportIface) {
      MDocumentImportIface mdi = (MDocumentImportIface)imp;
      MDocument doc = new MDocument(new Molecule());   
      while (mdi.readDocument(doc) != null) {
        if (positions.size() == 0 && setformat)
          format = doc.getInputFormat();
        positions.addElement(new Long(doc.getStartPosition()));    
        positions.addElement(new Long(doc.getEndPosition()));
      }
    } else {
      Molecule mol = new RgMolecule();
      while (imp.readMol(mol)) {
        if (positions.size() == 0 && setformat)
          format = mol.getInputFormat();
        positions.addElement(new Long(mol.getStartPosition()));    
        positions.addElement(new Long(mol.getEndPosition()));
      }
    }
  }
  
  /**
   * A single non-null argument is returned as is. With both present, fmt2 wins only when
   * isSubFormatOf(fmt2, fmt1) holds, otherwise fmt1.
   */
  private static String getSubFormat(String fmt1, String fmt2) {
    if (fmt1 == null && fmt2 == null) return null;
    if (fmt1 != null && fmt2 == null) return fmt1;
    if (fmt1 == null && fmt2 != null) return fmt2;
            
    if (MFileFormatUtil.isSubFormatOf(fmt2, fmt1))
      return fmt2;
    else
      return fmt1;
  }
}
