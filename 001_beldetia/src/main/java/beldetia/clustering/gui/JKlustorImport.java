/*
 * Loads molecule structures for library MCS clustering, runs the clustering in a worker and
 * reports its progress and results. Input arrives by URL, path, resource or literal text through
 * getInputStream. readStructures parses each molecule into storedMolecules and records each
 * property's type in a shared static table. A selection step then fixes selectedKeys and
 * selectedTypes before LibraryMCS receives them. calculateLibMCS configures libmcs from the
 * options dialog, starts a one-second timer that feeds either the progress panel or a progress
 * monitor, and runs the search; the timer ends the display when searchDone turns true or the user
 * cancels.
 */
package beldetia.clustering.gui;

import beldetia.calculations.ElementalAnalyser;
import beldetia.clustering.AdditiveLibraryMCS;
import beldetia.clustering.LibraryMCS;
import beldetia.clustering.MGraph;
import beldetia.clustering.MMoleculeNode;
import beldetia.clustering.MMultiMoleculeNode;
import beldetia.clustering.MultiSmilesNode;
import beldetia.clustering.SmilesNode;
import beldetia.clustering.gui.component.ProgressMonitorPanel;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Holds one libmcs run at a time: the import methods replace libmcs, and the progress, report and
 * worker code all read whichever instance is current.
 */
public class JKlustorImport{
  JKlustor jKlustor = null;
  /**
   * Current clustering engine. Every import replaces it and addStructures wraps it; the timer, the
   * report and the search all read it.
   */
  LibraryMCS libmcs;
  /**
   * Graph last read by loadGraph, kept in a field so the invokeLater runnable can hand it to
   * jKlustor.
   */
  MGraph workGraph;
	private JKlustorOptionsDialog optionsDialog;
	private ReportDialog reportDialog;
  private ProgressMonitorPanel progressPanel;
	private JKProgressMonitor progressMonitor;
	private Timer timer;
  private TimerListener timerListener;
  /**
   * Most recent SwingWorker, load or search. The timer interrupts this one on cancel, so starting
   * a load during a search moves cancellation to the load.
   */
  private SwingWorker worker;
  /**
   * False while a startLoad or LoadTask body runs. It returns to true only when reading completes
   * (in startLoad, also property selection), so it stays false after an interruption or an error.
   */
  boolean loadDone = true;
  /**
   * Set true when a search finishes and also by stopProgress; the timer ends the progress display
   * on the first tick that sees it true.
   */
  boolean searchDone = true;
  private String importedStructures;
  /**
   * Parallel arrays: selectedTypes[i] is the type code (2 int, 1 double, 3 string) of
   * selectedKeys[i]. Both go to libmcs.setPropertyKeys after loading.
   */
  String[] selectedKeys = null;
  int[] selectedTypes = null;
  
  /**
   * Shared by all instances and written by setMode. The local mode in selectProperties(Component)
   * is a different variable that holds the dialog result.
   */
  static int mode = 1;

  /**
   * Static map from property key to type code, shared by all instances and cleared at the start of
   * each readStructures. updateProperties fills it; getPropertyKeys and getPropertyTypes read it.
   */
  private static Hashtable properties = new Hashtable();
  /**
   * Molecules from the last readStructures, in input order. startSearch feeds them to libmcs and
   * the report counts them.
   */
  Vector storedMolecules = new Vector();

	/**
	 * SMILES inputs for createDefaultTestGraph, imported in this order.
	 */
	private static String[] DefaultMols = {
		"OC(=O)[C@@H]1CCCN1C(=O)NC2=CC=CC=C2",
		"[H][C@]1(CCCN1C(=O)CCS)C(O)=O",
		"C[C@H](CS)C(=O)N1CCC[C@H]1C(O)=O",
		"CC(S)C(=O)NCC(O)=O",
		"CCOC(=O)C(CC1=CC=CC=C1)NC(=O)NC(CC2=CC=CC=C2)C(=O)OCC",
		"OC(=O)[C@@H]1CCCN1C(=O)[C@@H]2CCC[C@H]2SC(=O)C3=CC=CC=C3",
		"[H][C@@]12CCCC[C@]1([H])N([C@@H](C2)C(O)=O)C(=O)CC[C@@H](NC(=O)C(CCCCN)NC(=O)C3=CN=CC=C3)C(O)=O",
		"C[C@H](N[C@@H](CCC1=CC=CC=C1)C(O)=O)C(=O)N2CCC[C@H]2C(O)=O",
		"NCCCC[C@H](NC(CCC1CCCCC1)C(O)=O)C(=O)N(CC(O)=O)C2CCCC2",
		"C[C@@H]1CSC(=O)[C@@H]2CCCN2C1=O",
		"CC(Cl)=NOC(N)=O",
		"C[C@@H]1CSC(=O)[C@@H]2CC3=C(CN2C1=O)C=CC=C3",
		"C[C@H](CS)C(O)=O",
		"CC1SC(=O)CNC1=O",
		"CC1SC(=O)C2CCCN2C1=O",
		"CC1CSC(=O)CN(C2CCCC2)C1=O",
		"C[C@@H]1SC(=O)[C@@]2(C)CC3=CC=CC=C3CN2C1=O",
		"OC(=O)[C@@H]1CCCN1C(=O)C2CCCCC2S",
		"OC(=O)[C@@H]1CSCCCCCCCC[C@@H](CS)C(=O)N1"
	};

  /**
   * The timer is created only here; startProgress starts it and stopProgress stops it. With zero
   * initial delay the first tick fires as soon as it starts, then every 1000 ms.
   */
  public JKlustorImport(JKlustor jKlustor){
  	this.jKlustor = jKlustor;

  	timerListener = new TimerListener();
  	timer = new Timer(1000, timerListener);
 		timer.setInitialDelay(0);
  }

  /**
   * Prefix test only and case-sensitive, so "HTTP:/" is treated as a local path. The single slash
   * also matches the usual double-slash forms.
   */
  public static boolean isURL(String path) {
		return (path.startsWith("http:/")  || path.startsWith("https:/") ||
			    path.startsWith("ftp:/")   || path.startsWith("file:/"));
  }

  /**
   * Tries each source in turn: a URL, the path as given, the same path under the code base
   * directory, a class-path resource at "/"+s, and last the argument's own bytes. So callers can
   * pass a file name or the structure text itself, e.g. a SMILES line that names no file.
   * Compression is chosen by the suffix of s, not by content.
   */
  public static InputStream getInputStream(String s) throws IOException {
  	InputStream is;
  	if (isURL(s)) {
  		URLConnection conn = new URL(s).openConnection();
  		is = conn.getInputStream();
  		is = new MonitorableInputStream(is, conn.getContentLength());
  	}
  	else {
  		File f = new File(s);
  		if (f.exists()) {
  			is = new FileInputStream(f);
  		} else {
  			File f2 = new File(
  				FindCodeBase.getCodeBaseDir() + File.separator + s
  			);
  			if(f2.exists()){
  				is = new FileInputStream(f2);
  			} else {
  				is = Environment.getResourceAsStream(
            jKlustorImportClass == null ? (jKlustorImportClass = classForName("beldetia.clustering.gui.JKlustorImport")) : jKlustorImportClass, 
  					"/"+ s
  				);
          // not a file or resource: the argument itself is taken as the structure data
          if (is == null) {
      	    is = new ByteArrayInputStream(s.getBytes());
  		    }
  			}
  		}
  	}
    is = new BufferedInputStream(
  	  new ProgressMonitorInputStream(
  		  null, "Reading " + s, is));

    // Decompression wraps the buffered, monitored stream, so progress tracks compressed bytes.
    // Example: "data.sdf.gz" yields a GZIPInputStream.
    if (s.endsWith(".gz")) {
  	  return new GZIPInputStream(is);
    } else if (s.endsWith(".zip")) {
      System.out.println("zipped");
  	  return new ZipInputStream(is);
    }
    return is;
  }

	/**
	 * Keeps the dialog that setOptions reads every clustering setting from. It must be set before
	 * calculateLibMCS, levelClustering or createDefaultTestGraph.
	 */
	public void setOptionsDialog(JKlustorOptionsDialog optionsDialog){
		this.optionsDialog = optionsDialog;
    optionsDialog.initClustering(1, 10, 255.0F);
	}



  /**
   * The four labels fix information slots 0 to 3. setProgress fills them in the same order: level
   * count, total cluster count, top-level cluster count, opened node count.
   */
  public void setProgressPanel(ProgressMonitorPanel progressPanel){
  	this.progressPanel = progressPanel;
  	
  	String[] progressInfo = new String[]{"Level count",
  	                                     "Total cluster count",
  	                                     "Top level cluster count",
  	                                     "Opened node count"};
  	
  	this.progressPanel.addInformationPanel(progressInfo);
  }

  public void setMode(int m){
    mode = m;
  }

  /**
   * A .gsf name is read as a serialized graph and leaves importedStructures untouched; any other
   * name goes through structure import.
   */
  public void importStructures(String fileName) throws IOException{
    if (fileName.endsWith(".gsf")) {
      loadGraph(getInputStream(fileName));
    } else {
      importStructures(getInputStream(fileName));
      // Set after the load has started, so it replaces the "Unknown" written by the stream
      // overload while the worker is still reading.
      importedStructures = fileName;
    }
  }

  /**
   * selectedProperties holds 1-based indices into the collected property list and replaces the
   * selection dialog.
   */
  public void importStructures(String fileName, int[] selectedProperties) throws IOException{
    if (fileName.endsWith(".gsf")) {
      loadGraph(getInputStream(fileName));
    } else {
      importStructures(getInputStream(fileName), selectedProperties);
      importedStructures = fileName;
    }
  }

  public void importStructures(InputStream is) throws IOException{
    importStructures(is, null);
  }
  
  /**
   * Starts a fresh LibraryMCS and discards earlier results. The load proceeds in the worker and
   * this method returns at once.
   */
  public void importStructures(InputStream is, int[] selectedProperties) throws IOException{
    importedStructures = "Unknown";
    libmcs = new LibraryMCS();
    startLoad(is, selectedProperties);
  }

  public void addStructures(String fileName) throws IOException{
    addStructures(getInputStream(fileName));
    importedStructures = fileName;
  }

  public void addStructures(InputStream is) throws IOException{
    addStructures(is, null);
  }

  /**
   * Needs an earlier import, because the new AdditiveLibraryMCS is built on the previous libmcs
   * result graph; a null libmcs fails here. readStructures still clears storedMolecules, so only
   * the new input's molecules are stored.
   */
  public void addStructures(InputStream is, int[] selectedProperties) throws IOException{
    importedStructures = "Unknown";
    libmcs = new AdditiveLibraryMCS(libmcs.getResultGraph());
    startLoad(is, selectedProperties);
  }

  /**
   * Snapshot of a finished run: it reads libmcs statistics and the storedMolecules size at call
   * time, so call it after the search ends. Running time is in milliseconds and becomes seconds
   * before formatting, e.g. 125000 ms shows as 00:02:05.
   */
  final void createReportDialog(){
		reportDialog = new ReportDialog(jKlustor.getClusterViewer());

		reportDialog.setTerminationCause(libmcs.getStopCauseExplanation());
		reportDialog.setImportedStructures(importedStructures);
		reportDialog.setImportedStructureCount(storedMolecules.size() + "");
		reportDialog.setRunningTime(formatProgressText(
			                      libmcs.getRunningTime() / 1000));
		reportDialog.setLevelCount(libmcs.getLevelCount() + "");
		reportDialog.setTopLevelClusterCount(libmcs.getTopLevelClusterCount() + "");
		reportDialog.setTotalClusterCount(libmcs.getTotalClusterCount() + "");

		reportDialog.pack();
		reportDialog.setLocationRelativeTo(jKlustor.getClusterViewer());		
  }

  /**
   * Does nothing until createReportDialog has run.
   */
  public void showReport(){
		if (reportDialog != null)
			reportDialog.setVisible(true);
  }
  
  /**
   * Copies every clustering setting from optionsDialog into mcs, so optionsDialog must already be
   * set.
   */
  private void setOptions(LibraryMCS mcs){
    mcs.setMode(optionsDialog.getMode(), true);
    mcs.setMinimumMCSSize(optionsDialog.getMinimalMCSSize());

    mcs.setAtomTypeMatch(optionsDialog.getAtomTypeMatch());
    mcs.setBondTypeMatch(optionsDialog.getBondTypeMatch());
    mcs.setChargeMatch(optionsDialog.getChargeMatch());
    mcs.setHybridizationMatch(optionsDialog.getHybridizationMatch());
    mcs.setIsotopeMatch(optionsDialog.getIsotopeMatch());

    mcs.setKeepRings(optionsDialog.isKeepRings());

    mcs.setRequiredClusterCount(optionsDialog.getRequiredClusterCount());
    mcs.setAllowedLevelCount(optionsDialog.getMaximumLevelCount());

    mcs.setMinimalSimilarityMeasurement(optionsDialog.getMinimalSimilarity());
  }

  /**
   * The worker body reads all molecules, then chooses properties either by dialog or from the
   * given indices, then hands the choice to libmcs. A monitor cancel ends the body quietly with
   * loadDone false; any other error goes to jKlustor.handleError.
   */
  private void startLoad(InputStream is, int[] selectedProperties){
    worker = new SwingWorker(){
    public Object construct(){
      loadDone = false;
      try{
        readStructures(is);

        if(selectedProperties == null)
          selectProperties(jKlustor.getClusterViewer());
        else
          selectProperties(selectedProperties);

        // Also runs when no property was found or the dialog was cancelled; then the keys from the
        // previous selection, or null, are passed.
        libmcs.setPropertyKeys(selectedKeys, selectedTypes);
        loadDone = true;
      } catch (InterruptedIOException ie) {
        
      } catch (Throwable t) {
        jKlustor.handleError(t);  
      }
      return null;
      }
    };
    worker.start();
  }

  /**
   * Molecules are added to libmcs only here, inside the worker, so calculateLibMCS must follow a
   * completed load. An interrupt from the timer's cancel arrives as InterruptedException; it stops
   * the display and marks the search unfinished.
   */
  private void startSearch(){
    worker = new SwingWorker() {
    public Object construct(){
      try {
        for (Iterator i = storedMolecules.iterator(); i.hasNext(); ) {
          libmcs.addMolecule((Molecule)i.next());
        }
        libmcs.search();

        searchDone = true;
      } catch (InterruptedException ie) {
      	stopProgress();
        searchDone = false;
      } catch (Throwable t) {
        jKlustor.handleError(t);  
        stopProgress();
      }
      return null;
      }
    };
    worker.start();
	}
  
  /**
   * setMCS also records the start time for the elapsed-time note. Without a panel, a
   * JKProgressMonitor pops up at once and starts at 1% of the task length, the same floor the
   * timer applies.
   */
  private void startProgress(){
		timerListener.setMCS(libmcs);

    if(progressPanel != null){
      progressPanel.setMessage("Calculating Library MCS");
      // The range runs from 0 to libmcs.getLengthOfTask(), the same scale the timer reads through
      // getCurrent.
      progressPanel.reset(0, libmcs.getLengthOfTask());
			jKlustor.getClusterViewer().setProgressMode(true);
    } else {
      progressMonitor = new JKProgressMonitor(
        jKlustor.getClusterViewer(), "Calculating Library MCS", " ",
			  0, libmcs.getLengthOfTask());
		  progressMonitor.setMillisToDecideToPopup(0);
	  	progressMonitor.setMillisToPopup(0);
		  progressMonitor.setProgress(libmcs.getLengthOfTask() / 100);
    }
    
		timer.start();
	}

  /**
   * Closes whichever display startProgress opened, marks the search done and stops the timer.
   */
  private void stopProgress(){
    if(progressPanel != null){
      jKlustor.getClusterViewer().setProgressMode(false);
    } else {
      progressMonitor.close();
    }

  	searchDone = true;
  	timer.stop();
	}

  /**
   * In panel mode each call also refreshes the four information slots from libmcs.
   */
  private void setProgress(int p){
    if(progressPanel != null){
      progressPanel.setProgressValue(p);
      progressPanel.setInformationString(0, libmcs.getLevelCount() + "");
      progressPanel.setInformationString(1, libmcs.getTotalClusterCount() + "");
      progressPanel.setInformationString(2, libmcs.getTopLevelClusterCount() + "");
      progressPanel.setInformationString(3, libmcs.getOpenedNodeCount() + "");
    } else {
      progressMonitor.setProgress(p);
    }
  }

  private void setProgressNote(String s){
    if(progressPanel != null){
      progressPanel.setNote(s);
    } else {
      progressMonitor.setNote(s);
    }
  }

  /**
   * Reads the cancel flag of whichever display is active; the timer polls this on every tick.
   */
  private boolean isProgressCanceled(){
    if(progressPanel == null)
      return progressMonitor.isCanceled();
    else
      return progressPanel.isCanceled();
  }

  /**
   * Synchronous variant of the startLoad body. It runs in the constructing thread and skips
   * property selection.
   */
  class LoadTask{
    LoadTask(InputStream is){
      try{
        loadDone = false;
        readStructures(is);
        loadDone = true;
      } catch (InterruptedIOException ie) {
      
      } catch (Throwable t) {
        jKlustor.handleError(t);  
      }
    }
  }

  /**
   * Synchronous variant of the search. It does not add storedMolecules, so libmcs must already
   * hold molecules.
   */
  class SearchTask{

    SearchTask(){
      try{
        libmcs.search();
        searchDone = true;
      } catch (InterruptedException ie) {
        stopProgress();
        searchDone = false;
      } catch (Throwable t) {
        jKlustor.handleError(t);  
        stopProgress();
      }
    }
  }

	/**
	 * Order matters. reset clears the previous run, and options are applied before the search.
	 * startProgress binds the timer to this libmcs before the search worker starts.
	 */
	public void calculateLibMCS(){
  	libmcs.reset();
  	setOptions(libmcs); 
		startProgress();
		startSearch();
	}	

	/**
	 * Applies the current options and advances libmcs by one step in the caller's thread, with no
	 * progress display.
	 */
	public void levelClustering(){
  	setOptions(libmcs);
    libmcs.step();
	}
  
  /**
   * Runs once per timer tick and drives the progress display from the libmcs it was given.
   */
  class TimerListener implements ActionListener{
  	LibraryMCS mcs = null;
  	long initialTime;
  	long timeTotal = -1;

    public TimerListener(){
    }

    public void setMCS(LibraryMCS mcs){
      this.mcs = mcs;
      // initialTime is the zero point for the elapsed part of the note.
      initialTime = System.currentTimeMillis();
    }

    public void actionPerformed(ActionEvent evt){
    	int c = mcs.getCurrent();
    	// Progress never shows below 1% of the task length: with length 5000 and current 20, it
    	// shows 50.
    	c = (c >= (mcs.getLengthOfTask() / 100) ? c : (mcs.getLengthOfTask() / 100));
      setProgress(c);
      // The note reads elapsed / remaining, e.g. 00:01:30 / 00:04:00. formatProgressText treats
      // getRemainingTime as a count of seconds, like the elapsed value.
      String cs = formatProgressText((System.currentTimeMillis() - initialTime) / 1000);
      
      String s = formatProgressText(mcs.getRemainingTime());
      if(s != null)
        setProgressNote(cs + " / " + s);
      if (searchDone){
        stopProgress();
      }
      // Cancel interrupts the current worker; in the search this surfaces as InterruptedException.
      if (isProgressCanceled()){
        worker.interrupt();
        stopProgress();
      }
    }
  }

  /**
   * Splits a count of seconds into zero-padded hh:mm:ss. Example 3725: h = 1, m = (3725 - 3600) /
   * 60 = 2, s = 5, giving 01:02:05. Hours of 100 or more print with three digits.
   */
  private static String formatProgressText(long remainingTime){
    long h = remainingTime / 3600;
    long m = (remainingTime - (3600 * h) ) / 60;
    long s = remainingTime - (3600 * h) - (60 * m);
    String hs = (h < 10 ? "0" + h : "" + h);
    String ms = (m < 10 ? "0" + m : "" + m);
    String ss = (s < 10 ? "0" + s : "" + s);
    return hs + ":" + ms + ":" + ss;
  }

  /**
   * Maps 1-based indices to keys and types, e.g. selected {1, 3} picks positions 0 and 2 of
   * getPropertyKeys. An index of 0, or one above the property count, throws
   * ArrayIndexOutOfBoundsException. When no properties were found the previous selection is left
   * unchanged.
   */
  private void selectProperties(int[] selected){
    String[] propKeys = getPropertyKeys();
    int[] propTypes = getPropertyTypes();
    
    if(propKeys.length == 0)
      return;
    
    // selected indices are 1-based
    selectedKeys = new String[selected.length];
    selectedTypes = new int[selected.length];
    for(int i = 0; i < selected.length; i++){
      selectedKeys[i] = propKeys[selected[i] - 1];
      selectedTypes[i] = propTypes[selected[i] - 1];
    }
  }

  /**
   * Shows a modal OK/Cancel dialog with one check box per property key. Returns false on cancel
   * and leaves the selection untouched; otherwise returns true.
   */
  private boolean selectProperties(Component parent){
    final String[] propKeys = getPropertyKeys();
    final int[] propTypes = getPropertyTypes();
    
    if(propKeys.length == 0)
      return true;

    JPanel dp = new JPanel();
    JPanel propKeyPanel = new JPanel();
    propKeyPanel.setBorder(BorderFactory
      .createCompoundBorder(BorderFactory.createTitledBorder("Properties"),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    // Grid sizing: up to 8 rows per column, capped at 4 columns. For example, 5 keys give 5x1, 20
    // keys give 8x3 and 40 keys give 10x4. GridLayout derives columns from rows when rows is
    // nonzero, so 35 keys give 8 rows of 5.
    int r = 8;
    int c = propKeys.length / 8 + 1;
    if(c > 4){
      c = 4;
      r = propKeys.length / 4;
    }
    else if(c == 1){
      r = propKeys.length;
    }
    propKeyPanel.setLayout(new GridLayout(r, c));
    final JCheckBox[] propKeyCheckBox = new JCheckBox[propKeys.length];

    // string properties are not selected by default
    for(int i = 0; i < propKeys.length; i++){
      propKeyCheckBox[i] = new JCheckBox(propKeys[i],
        (propTypes[i] != 3));
      propKeyPanel.add(propKeyCheckBox[i]);
    }

    JCheckBox selectAll = new JCheckBox("Select all");
    // Sets every box to the state of Select all, so unticking it also clears every box.
    selectAll.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        JCheckBox cb = (JCheckBox)e.getSource();
        for(int i = 0; i < propKeyCheckBox.length; i++)
          propKeyCheckBox[i].setSelected(cb.isSelected());
      }
    });

    JPanel cp = new JPanel();
    cp.setLayout(new BoxLayout(cp, BoxLayout.X_AXIS));
    cp.add(selectAll);
    dp.setLayout(new BoxLayout(dp, BoxLayout.Y_AXIS));
    dp.add(propKeyPanel);
    dp.add(cp);

    int mode = JOptionPane.showConfirmDialog(parent, dp, "Select properties to import",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

    // Two passes: the first counts checked boxes to size the arrays; the second copies key and
    // type together, so both arrays stay aligned in dialog order.
    if(mode == JOptionPane.OK_OPTION){
      int countSelected = 0;
      for(int i = 0; i < propKeyCheckBox.length; i++)
        if(propKeyCheckBox[i].isSelected())
          countSelected++;

      selectedKeys = new String[countSelected];
      selectedTypes = new int[countSelected];
      int actual = 0;

      for(int i = 0; i < propKeyCheckBox.length; i++)
        if(propKeyCheckBox[i].isSelected()){
          selectedKeys[actual] = propKeys[i];
          selectedTypes[actual] = propTypes[i];
          actual++;
        }

      return true;
    }
    return false;
  }

  /**
   * Replaces earlier contents: storedMolecules and the shared property table are cleared first.
   * Each molecule is prepared, its property types merged, then stored, until readNext returns
   * null. The sleep throws InterruptedException if the worker is interrupted, which ends the read.
   */
  public void readStructures(InputStream is) throws Exception {
    storedMolecules.clear();
    properties.clear();

    MolImporter molimp = getMolImporter(is);
    Molecule mol = readNext(molimp);
    while (mol != null) {
      updateProperties(mol);
      storedMolecules.add(mol);
      mol = readNext(molimp);

      //this turn is given to EventQueue thread
      Thread.sleep(1);
    }
  }

  /**
   * For each key, records the first guessed type; after that only getType can change it. As a
   * result, each key settles on one type across the whole input.
   */
  private void updateProperties(Molecule mol) {
    String[] pKeys = mol.properties().getKeys();

    for (int i = 0; i < pKeys.length; ++i) {
      String key = pKeys[i];
      int t0, tn;
      int type = guessType(mol.getProperty(key));

      if (!properties.containsKey(key)) {
        properties.put(key, new Integer(type));
      } else if ((t0 = ((Integer) properties.get(key)).intValue()) !=
          (tn = getType(type, ((Integer) properties.get(key)).intValue()))) {
        // remove the old one
        properties.remove(key);
        properties.put(key, new Integer(tn));
      }
    }
  }


  // 2: int, 1: double, 3: string
  private int guessType(String propertyValue) {
    // Tries the narrowest parse first: "42" gives 2, "4.2" or "1e3" gives 1, "abc" gives 3. A
    // whole number beyond int range, such as 9999999999, fails Integer.valueOf and counts as 1.
    try {
      Integer.valueOf(propertyValue);
      return 2;
    } catch (NumberFormatException e1) {
    }

    try {
      Double.valueOf(propertyValue);
      return 1;
    } catch (NumberFormatException e2) {
    }

    return 3;
  }


  /**
   * Combines a new value's type with the stored one; only an int key that meets a double value
   * changes, and it becomes double. Example: "5" then "5.5" stores 2, then 1. Every other
   * combination, including a string after an int, keeps currentType.
   */
  private int getType(int type, int currentType) {
    if (currentType == 2 && type == 1)
      // int widened to double
      return type;
    else if (currentType == 1 && type == 2)
      return currentType;
    else // otherwise the current type remains
      return currentType;
  }

  /**
   * Keys come out in the Hashtable's enumeration order, which is not insertion order. Callers pair
   * them with getPropertyTypes by index, so the table must not change between the two calls.
   */
  public String[] getPropertyKeys() {
    String[] keys = new String[properties.size()];
    int i = 0;

    for (Enumeration pKeys = properties.keys(); pKeys.hasMoreElements(); )
      keys[i++] = (String)pKeys.nextElement();

    return keys;
  }

  /**
   * Value side of the same table; index i matches index i of getPropertyKeys.
   */
  public int[] getPropertyTypes() {
    int[] types = new int[properties.size()];
    int i = 0;

    for (Enumeration pValues = properties.elements(); pValues.hasMoreElements(); )
      types[i++] = ((Integer)pValues.nextElement()).intValue();

    return types;
  }

  /**
   * A null stream falls back to standard input.
   */
  private MolImporter getMolImporter(InputStream is) throws Exception {
    if (is == null){
      is = System.in;
    }
    return new MolImporter(new MolInputStream(is));
  }

  /**
   * A null from the importer marks the end of input and is passed through unprepared.
   */
  private Molecule readNext(MolImporter molimp) throws IOException {
    Molecule mol = molimp.read();
    return (mol != null ? prepare(mol) : null);
  }

  /**
   * Changes the molecule in place and returns the same object: aromatized, given 2D coordinates
   * when its dimension is below two, and with hybridization computed.
   */
  private Molecule prepare(Molecule mol) {
    mol.aromatize();
    if (mol.getDim() < 2)
      mol.clean(2, "");
    mol.calcHybridization();
    return mol;
  }

  /**
   * Runs a full search on the DefaultMols list synchronously in the caller's thread, with no
   * progress display, and replaces libmcs. optionsDialog must be set.
   */
  public MGraph createDefaultTestGraph() throws Exception{

    libmcs = new LibraryMCS();
    setOptions(libmcs);

    for(int i = 0; i < DefaultMols.length; i++){
      libmcs.addMolecule(MolImporter.importMol(DefaultMols[i]));
    }

    libmcs.search();

    return libmcs.getResultGraph();
  }

	/**
	 * Builds a fixed graph by hand from the first 986 molecules of ncitest10000.smiles; each gets
	 * an exact-mass property and a sequential ID from 0. The tree has 4 top-level clusters with
	 * 16, 64 and 256 clusters below them, and under fourth-level child l (0 to 3) sit l + 1
	 * molecule nodes, 640 in all. Three multi nodes and a fifth top-level chain five clusters deep
	 * follow.
	 */
	public MGraph createSmallTestGraph(){
    System.out.println(" - Creating new small test graph -");

    String[] propKeys = new String[2];
    propKeys[0] = "mass";
    propKeys[1] = "mass";

    int[] propTypes = new int[2];
    propTypes[0] = 1;
    propTypes[1] = 1;

		MGraph tempGraph = new MGraph(propKeys, propTypes);
    Molecule molec = new Molecule();
    MolImporter mip = null;
		ElementalAnalyser analyser = new ElementalAnalyser();

    int nextID = 0;

	    try{
        try{
          // If the file is not found in the working directory, the same file is read from a URL
          // instead.
          mip = new MolImporter("ncitest10000.smiles");
        }catch(FileNotFoundException e){
          mip = new MolImporter((new URL("http://data.example/shared/libMCS/ncitest10000.smiles")).openStream());
        }

        for(int i = 0; i < 4; i++){
          molec = mip.read();
          analyser.setMolecule(molec);
          molec.setPropertyObject("mass", new Double(analyser.exactMass()));
          molec.setProperty("ID", String.valueOf(nextID));
          nextID++;
          tempGraph.addCluster(new MMoleculeNode(molec));
        }

        for(int i = 0; i < 4; i++){
          for(int j = 0; j < 4; j++){
            molec = mip.read();
            analyser.setMolecule(molec);
            molec.setPropertyObject("mass", new Double(analyser.exactMass()));
            molec.setProperty("ID", String.valueOf(nextID));
            nextID++;
            // Parents are reached by index, so each level relies on the previous loops having
            // given every cluster exactly four children.
            tempGraph.addCluster(tempGraph.getTopLevelCluster(i), new MMoleculeNode(molec));
          }
        }

        for(int i = 0; i < 4; i++){
          for(int j = 0; j < 4; j++){
            for(int k = 0; k < 4; k++){
              molec = mip.read();
              analyser.setMolecule(molec);
              molec.setPropertyObject("mass", new Double(analyser.exactMass()));
              molec.setProperty("ID", String.valueOf(nextID));
              nextID++;
              tempGraph.addCluster(tempGraph.getTopLevelCluster(i).getChild(j),
                new MMoleculeNode(molec));
            }
          }
        }

        for(int i = 0; i < 4; i++){
          for(int j = 0; j < 4; j++){
            for(int k = 0; k < 4; k++){
              for(int l = 0; l < 4; l++){
                molec = mip.read();
                analyser.setMolecule(molec);
                molec.setPropertyObject("mass", new Double(analyser.exactMass()));
                molec.setProperty("ID", String.valueOf(nextID));
                nextID++;
                tempGraph.addCluster(tempGraph.getTopLevelCluster(i).getChild(j).getChild(k),
                  new MMoleculeNode(molec));
              }
            }
          }
        }

        for(int i = 0; i < 4; i++){
          for(int j = 0; j < 4; j++){
            for(int k = 0; k < 4; k++){
              for(int l = 0; l < 4; l++){
                // m runs up to l, so child l receives l + 1 molecules: 1 + 2 + 3 + 4 = 10 per
                // third-level cluster, times 64 clusters.
                for(int m = 0; m < l + 1; m++){
                  molec = mip.read();
                  analyser.setMolecule(molec);
                  molec.setPropertyObject("mass", new Double(analyser.exactMass()));
                  molec.setProperty("ID", String.valueOf(nextID));
                  nextID++;
                  tempGraph.addNode(
                    tempGraph.getTopLevelCluster(i).getChild(j).getChild(k).getChild(l),
                    new MMoleculeNode(molec));
                }
              }
            }
          }
        }

        molec = mip.read();
        analyser.setMolecule(molec);
        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
        molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        // One molecule backs three multi nodes, the first one and two built from it, all under the
        // first fourth-level cluster.
        MMultiMoleculeNode multi = new MMultiMoleculeNode(molec);
        tempGraph.addNode(
          tempGraph.getTopLevelCluster(0).getChild(0).getChild(0).getChild(0),
          multi);

        tempGraph.addNode(
          tempGraph.getTopLevelCluster(0).getChild(0).getChild(0).getChild(0),
          new MMultiMoleculeNode(multi));

        tempGraph.addNode(
          tempGraph.getTopLevelCluster(0).getChild(0).getChild(0).getChild(0),
          new MMultiMoleculeNode(multi));


        molec = mip.read();
        analyser.setMolecule(molec);
        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
        molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        tempGraph.addCluster(new MMoleculeNode(molec));

        molec = mip.read();
        analyser.setMolecule(molec);
        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
        molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        // Index 4 is the top-level cluster added just above, after the four earlier ones.
        tempGraph.addCluster(tempGraph.getTopLevelCluster(4), new MMoleculeNode(molec));

        molec = mip.read();
        analyser.setMolecule(molec);
        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
        molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        tempGraph.addCluster(tempGraph.getTopLevelCluster(4).getChild(0), new MMoleculeNode(molec));

        molec = mip.read();
        analyser.setMolecule(molec);
        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
        molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        tempGraph.addCluster(tempGraph.getTopLevelCluster(4).getChild(0).getChild(0),
          new MMoleculeNode(molec));

        molec = mip.read();
        analyser.setMolecule(molec);
        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
        molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        tempGraph.addCluster(tempGraph.getTopLevelCluster(4).getChild(0).getChild(0).getChild(0),
          new MMoleculeNode(molec));
	    }catch(Exception e){
    		e.printStackTrace();
	    }finally{
	    	try{
	    		mip.close();
	    	}catch(Exception e){
	    	}
	    }

    System.out.println("4x4x4x4x(1-4) molecule  graph created.");
    System.out.println();

    return tempGraph;
  }

  /**
   * Same shape and molecule count as createSmallTestGraph, but with SmilesNode leaves and a
   * MultiSmilesNode whose two copies are wrapped as MMultiMoleculeNode.
   */
  public MGraph createSmilesTestGraph(){
	    System.out.println(" - Creating new small test graph -");

	    String[] propKeys = new String[2];
	    propKeys[0] = "mass";
	    propKeys[1] = "mass";

	    int[] propTypes = new int[2];
	    propTypes[0] = 1;
	    propTypes[1] = 1;

			MGraph tempGraph = new MGraph(propKeys, propTypes);
	    Molecule molec = new Molecule();
	    MolImporter mip = null;
			ElementalAnalyser analyser = new ElementalAnalyser();

	    int nextID = 0;

		    try{
	        try{
	          mip = new MolImporter("ncitest10000.smiles");
	        }catch(FileNotFoundException e){
	          mip = new MolImporter((new URL("http://data.example/shared/libMCS/ncitest10000.smiles")).openStream());
	        }

	        for(int i = 0; i < 4; i++){
	          molec = mip.read();
	          analyser.setMolecule(molec);
	          molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	          molec.setProperty("ID", String.valueOf(nextID));
	          nextID++;
	          tempGraph.addCluster(new SmilesNode(molec));
	        }

	        for(int i = 0; i < 4; i++){
	          for(int j = 0; j < 4; j++){
	            molec = mip.read();
	            analyser.setMolecule(molec);
	            molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	            molec.setProperty("ID", String.valueOf(nextID));
	            nextID++;
	            tempGraph.addCluster(tempGraph.getTopLevelCluster(i), new SmilesNode(molec));
	          }
	        }

	        for(int i = 0; i < 4; i++){
	          for(int j = 0; j < 4; j++){
	            for(int k = 0; k < 4; k++){
	              molec = mip.read();
	              analyser.setMolecule(molec);
	              molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	              molec.setProperty("ID", String.valueOf(nextID));
	              nextID++;
	              tempGraph.addCluster(tempGraph.getTopLevelCluster(i).getChild(j),
	                new SmilesNode(molec));
	            }
	          }
	        }

	        for(int i = 0; i < 4; i++){
	          for(int j = 0; j < 4; j++){
	            for(int k = 0; k < 4; k++){
	              for(int l = 0; l < 4; l++){
	                molec = mip.read();
	                analyser.setMolecule(molec);
	                molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	                molec.setProperty("ID", String.valueOf(nextID));
	                nextID++;
	                tempGraph.addCluster(tempGraph.getTopLevelCluster(i).getChild(j).getChild(k),
	                  new SmilesNode(molec));
	              }
	            }
	          }
	        }

	        for(int i = 0; i < 4; i++){
	          for(int j = 0; j < 4; j++){
	            for(int k = 0; k < 4; k++){
	              for(int l = 0; l < 4; l++){
	                for(int m = 0; m < l + 1; m++){
	                  molec = mip.read();
	                  analyser.setMolecule(molec);
	                  molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	                  molec.setProperty("ID", String.valueOf(nextID));
	                  nextID++;
	                  tempGraph.addNode(
	                    tempGraph.getTopLevelCluster(i).getChild(j).getChild(k).getChild(l),
	                    new SmilesNode(molec));
	                }
	              }
	            }
	          }
	        }

	        molec = mip.read();
	        analyser.setMolecule(molec);
	        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	        molec.setProperty("ID", String.valueOf(nextID));
	        nextID++;
	        MultiSmilesNode multi = new MultiSmilesNode(molec);
	        tempGraph.addNode(
	          tempGraph.getTopLevelCluster(0).getChild(0).getChild(0).getChild(0),
	          multi);

	        tempGraph.addNode(
	          tempGraph.getTopLevelCluster(0).getChild(0).getChild(0).getChild(0),
	          new MMultiMoleculeNode(multi));

	        tempGraph.addNode(
	          tempGraph.getTopLevelCluster(0).getChild(0).getChild(0).getChild(0),
	          new MMultiMoleculeNode(multi));


	        molec = mip.read();
	        analyser.setMolecule(molec);
	        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	        molec.setProperty("ID", String.valueOf(nextID));
	        nextID++;
	        tempGraph.addCluster(new SmilesNode(molec));

	        molec = mip.read();
	        analyser.setMolecule(molec);
	        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	        molec.setProperty("ID", String.valueOf(nextID));
	        nextID++;
	        tempGraph.addCluster(tempGraph.getTopLevelCluster(4), new SmilesNode(molec));

	        molec = mip.read();
	        analyser.setMolecule(molec);
	        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	        molec.setProperty("ID", String.valueOf(nextID));
	        nextID++;
	        tempGraph.addCluster(tempGraph.getTopLevelCluster(4).getChild(0), new SmilesNode(molec));

	        molec = mip.read();
	        analyser.setMolecule(molec);
	        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	        molec.setProperty("ID", String.valueOf(nextID));
	        nextID++;
	        tempGraph.addCluster(tempGraph.getTopLevelCluster(4).getChild(0).getChild(0),
	          new SmilesNode(molec));

	        molec = mip.read();
	        analyser.setMolecule(molec);
	        molec.setPropertyObject("mass", new Double(analyser.exactMass()));
	        molec.setProperty("ID", String.valueOf(nextID));
	        nextID++;
	        tempGraph.addCluster(tempGraph.getTopLevelCluster(4).getChild(0).getChild(0).getChild(0),
	          new SmilesNode(molec));
		    }catch(Exception e){
	    		e.printStackTrace();
		    }finally{
		    	try{
		    		mip.close();
		    	}catch(Exception e){
		    	}
		    }

	    System.out.println("4x4x4x4x(1-4) molecule  graph created.");
	    System.out.println();

	    return tempGraph;
	  }  

  /**
   * All 3 top-level clusters and their 30 sub-clusters wrap the same clstr molecule. Two passes
   * over the first 10000 molecules of ncitest10000.smiles then fill them with 30000 nodes in
   * total.
   */
  public MGraph createTestGraph(){
    System.out.println(" - Creating a test Graph -");

    String[] propKeys = new String[1];
    propKeys[0] = "mass";

    int[] propTypes = new int[1];
    propTypes[0] = 1;

		MGraph tempGraph = new MGraph(propKeys, propTypes);
    Molecule molec = new Molecule();
    MolImporter mip = null;
		ElementalAnalyser analyser = new ElementalAnalyser();
		
    Molecule clstr = null;
    int nextID = 0;

    try{
    	clstr = MolImporter.importMol("CCCCCCCCCCCC");
    }catch(Exception e){
    	e.printStackTrace();
    }

    analyser.setMolecule(clstr);
    clstr.setPropertyObject("mass", new Double(analyser.exactMass()));
    molec.setProperty("ID", String.valueOf(nextID));
    nextID++;
    tempGraph.addCluster(new MMoleculeNode(clstr));

    molec.setProperty("ID", String.valueOf(nextID));
    nextID++;
    tempGraph.addCluster(new MMoleculeNode(clstr));

    molec.setProperty("ID", String.valueOf(nextID));
    nextID++;
    tempGraph.addCluster(new MMoleculeNode(clstr));
    //the 12 carbon molecule
    System.out.println("3 main clusters added.");

    for(int i = 0; i < 3; i++){
      for(int j = 0; j < 10; j++){
	      molec.setProperty("ID", String.valueOf(nextID));
        nextID++;
        tempGraph.addCluster(tempGraph.getTopLevelCluster(i), new MMoleculeNode(clstr));
      }
    }
    System.out.println("10-10-10 sub clusters added.");

    System.out.println("Importing 30000 nodes...");

      try{
        try{
          mip = new MolImporter("ncitest10000.smiles");
        }catch(FileNotFoundException e){
          mip = new MolImporter(Environment.getCodeBase() + "ncitest10000.smiles");
        }

        // First pass: molecule i goes under sub-cluster i % 10 of top-level cluster 0, so each
        // sub-cluster gets 1000.
        for(int i = 0; i < 10000; i++){
          molec = mip.read();
          analyser.setMolecule(molec);
          molec.setPropertyObject("mass", new Double(analyser.exactMass()));
          molec.setProperty("ID", String.valueOf(nextID));
          nextID++;
          tempGraph.addNode(
            tempGraph.getTopLevelCluster(0).getChild(i % 10),
            new MMoleculeNode(molec));
        }
        
  	    mip.close();
        // The second pass reopens the file by its bare name, without the code-base fallback, and
        // reads again from the first molecule.
        mip = new MolImporter("ncitest10000.smiles");
        
        // Each molecule lands under sub-cluster i % 10 of top-level cluster 1. Those with i % 10
        // == 3 also get copies in the five even sub-clusters of top-level cluster 2, and those
        // with i % 10 == 6 in the five odd ones: 1000 x 5 + 1000 x 5 = 10000 nodes there.
        for(int i = 0; i < 10000; i++){
          if(i % 10 == 3){
            molec = mip.read();
            analyser.setMolecule(molec);
            molec.setPropertyObject("mass", new Double(analyser.exactMass()));
            molec.setProperty("ID", String.valueOf(nextID));
            nextID++;
            MMultiMoleculeNode tmp = new MMultiMoleculeNode(molec);

            tempGraph.addNode(
              tempGraph.getTopLevelCluster(1).getChild(i % 10), tmp);

            for(int j = 0; j < 10; j += 2){
              tempGraph.addNode(
                tempGraph.getTopLevelCluster(2).getChild(j), new MMultiMoleculeNode(tmp));
            }
          }else if(i % 10 == 6){
            molec = mip.read();
            analyser.setMolecule(molec);
            molec.setPropertyObject("mass", new Double(analyser.exactMass()));
            molec.setProperty("ID", String.valueOf(nextID));
            nextID++;
            MMultiMoleculeNode tmp = new MMultiMoleculeNode(molec);

            tempGraph.addNode(
              tempGraph.getTopLevelCluster(1).getChild(i % 10), tmp);
            
            for(int j = 1; j < 10; j += 2){
              tempGraph.addNode(
                tempGraph.getTopLevelCluster(2).getChild(j), new MMultiMoleculeNode(tmp));
            }
          }else{
            molec = mip.read();
            analyser.setMolecule(molec);
            molec.setPropertyObject("mass", new Double(analyser.exactMass()));
            molec.setProperty("ID", String.valueOf(nextID));
            nextID++;
            tempGraph.addNode(
              tempGraph.getTopLevelCluster(1).getChild(i % 10),
              new MMoleculeNode(molec));
          }
        }

      }catch(Exception e){
        e.printStackTrace();
      }finally{
        try{
          mip.close();
        }catch(Exception e){
        }
      }

    System.out.println("Graph ready.");
    System.out.println();

    return tempGraph;
  }

  /**
   * Reads a serialized graph with MGraph.loadGraph and hands it to jKlustor on the event dispatch
   * thread through invokeLater. Errors are printed and leave workGraph and the viewer unchanged.
   */
  public void loadGraph(InputStream is){
    try{
			ObjectInputStream oi = new ObjectInputStream(is);
      MGraph g = new MGraph();
      g.loadGraph(oi);
      oi.close();
      workGraph = g;
      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          jKlustor.setGraph(workGraph);
        }
      });

    }catch(Exception e){
      e.printStackTrace();
    }

  }

  /**
   * Cache for the Class lookup made in getInputStream.
   */
  static Class jKlustorImportClass;


  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
   * the same message.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException x1) {
      throw new NoClassDefFoundError(x1.getMessage());
    }
  }
  
}
