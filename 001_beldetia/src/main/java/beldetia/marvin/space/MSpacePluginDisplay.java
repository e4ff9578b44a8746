/*
 * Shows molecules and their per-atom result values in an MSpaceEasy 3D scene inside a dialog.
 * Callers fill in molecules, result values, precision, palette and property texts through the
 * setters or the string-keyed callback, then call getMSpaceDialog, which builds a fresh MSpaceEasy
 * and dialog and runs init. init puts each molecule into the scene twice: one copy carries value
 * labels and the other a molecular surface colored by the same values. It keeps the label colors
 * in labelColors. A popup menu forwards user choices to the scene as properties, while
 * LabelColorListener repaints the labels from labelColors under its current color mode.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * Answers string-named calls through callback, so a caller can drive it without compile-time
 * access to the typed methods.
 */
public class MSpacePluginDisplay implements CallbackIface {

	String title ="MarvinSpace";
	JDialog dialog=null;
	/**
	 * One entry per molecule index; entry i is an ArrayList of Numbers, one per atom label,
	 * feeding both the labels and the surface coloring.
	 */
	private ArrayList resultValues;		
	private Molecule[] mols;		
	private String[] propertyTexts;		
	private int precision=2;
	private String palette=null;
	/**
	 * Surface for molecule i, or null when computeSurface gave none; kept so that palette changes
	 * can recolor the labels later.
	 */
	private MolecularSurfaceComponent[] surfComponents;
	/**
	 * Per-molecule title labels made from propertyTexts; these follow only the white/black base
	 * color, never value colors.
	 */
	private ArrayList molecularLabels;
	/**
	 * labels[i] holds molecule i's atom labels, or null when it has no result values; a row may
	 * contain null entries, at which createPluginResultLabels and colorLabels stop.
	 */
	private Label[][] labels;
	/**
	 * Parallel to labels: labelColors[i][j] is the palette RGB of label j of molecule i as floats
	 * in 0..1; row i stays null when molecule i gets no surface coloring.
	 */
	private float[][][] labelColors;
	/**
	 * One listener shared by init and the popup, so the label color mode it holds applies both to
	 * labels colored at start and after each menu change.
	 */
	private LabelColorListener lcl = new LabelColorListener();
	/**
	 * Replaced on each getMSpaceDialog call; the dialog classes reach it through this field when
	 * they are disposed.
	 */
	MSpaceEasy mspace;
	/**
	 * install, codebase and verbose are only handed on to the MSpaceEasy constructor.
	 */
	boolean install;
	URL codebase;
	boolean verbose=false;

	/** constructor without optional parameters
	 */ 
      public MSpacePluginDisplay(boolean install, URL codebase){
	  this.install=install;
	  this.codebase=codebase;
      }

	/** constructor with all fields 
	 */ 
      public MSpacePluginDisplay(boolean install, URL codebase, boolean verbose){
	  this.install=install;
	  this.codebase=codebase;
	  this.verbose=verbose;  	
      }

      /**
       * Routes by name prefix: names starting with get return a value, names starting with set
       * store their argument and return null, and any other name does nothing; for example
       * ("setPrecision", Integer 3) ends in setPrecision(3).
       */
      public Object callback(String method, Object arg){
	  if(method.startsWith("get")) return get(method,arg);
	  else if(method.startsWith("set")) set(method,arg);
	  return null;
      } 

	/**	get the name of the window
	 * @return The title value
	 */
      public String getTitle () {
	  return title;
      }

	/**	set the name of the window
	 * @param title The title to set
	 */
      public void setTitle ( String title ) {
	  this.title=title;
      }


	/**	get the molecules
	 * @return The mols value
	 */
      public Molecule[] getMolecules () {
	  return mols;
      }

	/**	set the molecules	 
	 * @param mols The mols to set
	 */
      public void setMolecules ( Molecule[] mols ) {
	  this.mols=mols;
      }


	/**	get the values
	 * @return The resultValue value
	 */
      public ArrayList getResultValues () {
	  return resultValues;
      }

	/**	set the values
	 */
      public void setResultValues ( ArrayList resultValues ) {
	  //make a copy
	  this.resultValues=new ArrayList(resultValues);
      }

	/**	get the precision
	 * @return The precision value
	 */
      public int getPrecision () {
	  return precision;
      }

	/**	set the precision
	 * @param p The precision value
	 */
      public void setPrecision (int p) {
	  precision=p;
      }


	/**	get the color palette name
	 * @return The palette value
	 */
      public String getPalette () {
	  return palette;
      }

	/**	set the color palette name
	 * @param palette The palette value
	 */
      public void setPalette ( String palette ) {
	  this.palette=palette;
      }

	/**	get the propertyTexts 
	 * @return The propertyTexts value
	 */
      public String[] getPropertyTexts () {
	  return propertyTexts;
      }

	/**	set the propertyTexts 
	 * @param pt The propertyTexts value
	 */
      public void setPropertyTexts ( String[] pt ) {
	  propertyTexts=pt;
      }

	/** creates a M-Space dialog containing the molecules rendered with M-Space
	 * @param parent component to calculate the parent frame/dialog of
	 * @return dialog containing the M-Space canvas
	 */
	public Dialog getMSpaceDialog(Component parent ) throws Exception{
		return getMSpaceDialog(parent,Color.black);
	}

	/** creates a M-Space dialog containing the molecules rendered with M-Space
	 * @return dialog containing the M-Space canvas
	 */
	public Dialog getMSpaceDialog() throws Exception{
		// With no parent the lookups find no window, so the dialog has no owner and a black
		// background.
		return getMSpaceDialog(null,Color.black);
	}

	/** creates a M-Space dialog containing the molecules rendered with M-Space
	 * @param bgcolor background color
	 * @return dialog containing the M-Space canvas
	 */
	public JDialog getMSpaceDialog(Color bgcolor) throws Exception{
		return getMSpaceDialog(null,bgcolor);
	}

	/** creates a M-Space dialog containing the molecules rendered with M-Space
	 * @param parent component to calculate the parent frame/dialog of
	 * @param bgcolor background color
	 * @return dialog containing the M-Space canvas
	 */
	public JDialog getMSpaceDialog(Component parent, Color bgcolor) throws Exception{
		// mols must be set before this call, since its length sizes the scene and init loops over
		// it; each call builds a new scene and dialog and overwrites the fields holding the
		// previous ones.
		mspace = new MSpaceEasy(mols.length, 2, install, verbose, codebase);
		// The dialog must exist before init, which adds the canvas to its content pane; pack runs
		// after init so the layout includes that canvas.
		createDialog(parent);
		dialog.setTitle(title);
		init(bgcolor);
		dialog.pack();
		return dialog;
	}
	
	private void createDialog(Component parent) {
	    // Prefers the nearest enclosing Dialog, then the nearest Frame, so the new dialog stays
	    // tied to the window holding parent; with a null parent both lookups give null and the
	    // dialog is unowned.
	    Dialog ownerDialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, parent);
	    if (ownerDialog != null) {
	    	dialog = new DialogWithDialogOwner(this, ownerDialog);
	    } else {
	    	final Frame ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
	    	if (ownerFrame != null) {
	    		dialog = new DialogWithFrameOwner(this, ownerFrame);
	    	} else {
	    		dialog = new DialogWithoutOwner(this);
	    	}
	    }
	}
      
      /**
       * Sets up the canvas and scene-wide label properties, places the labeled molecules, then the
       * surface copies and their coloring, then the menu, and ends with a refresh.
       */
      private void init(Color bgcolor) throws Exception{
	  mspace.addCanvas(dialog.getContentPane());
	  mspace.setSize(800,600);
	  mspace.getGraphicScene().setBackgroundColor(bgcolor);
	  mspace.setProperty("SynchronousMode","true");
	  mspace.setProperty("Label.Draw2D","true");
	  mspace.setProperty("Label.BackgroundColor","#ffffff");
	  mspace.setProperty("Label.Size","small");
	  // All per-molecule arrays are sized from mols.length, so index i means the same molecule in
	  // each of them.
	  MoleculeComponent[] molComponents=new MoleculeComponent[mols.length];
	  surfComponents=new MolecularSurfaceComponent[mols.length];
	  labels=new Label[mols.length][];
	  molecularLabels=new ArrayList();
	  //create molecules
	  for (int i=0;i<mols.length;i++){
	      // Molecule i takes cell i*2 for the labeled copy and i*2+1 for the surface copy, so
	      // molecule 1 uses cells 2 and 3.
	      MoleculeComponent mc = mspace.addMoleculeTo(mols[i],i*2);
	      labels[i]=createPluginResultLabels(i, mc);
	      //molecule for creating surface
	      molComponents[i]=mspace.addMoleculeTo(mols[i] , i*2+1);	   
	  }

	  // Set after the molecules are placed and before surfaces are computed; the Hydrogens menu
	  // item starts checked to match.
	  mspace.setProperty("Ligand.Hydrogens","true");
	  labelColors=new float[molComponents.length][][];
	  //create surface
	  for (int i=0;i<molComponents.length;i++){
	      MolecularSurfaceComponent msc=mspace.computeSurface(molComponents[ i ]);
	      surfComponents[i]=msc;
	      // Surface coloring needs a surface, an entry for i and at least one value; otherwise
	      // labelColors[i] stays null and molecule i's labels are not value-colored. resultValues
	      // must be set here, since its size is read for every molecule.
	      if(msc!=null&&resultValues.size()>i&&((ArrayList)resultValues.get(i)).size()>0){
		  // The stored palette name is turned into a built-in palette id, so the surface and the
		  // labels share one palette.
		  msc.setPalette(ColorPaletteUtil.getBuiltInPaletteId(palette));
		  msc.callback("setAtomPropertyList",resultValues.get(i));
		  msc.callback("setDrawProperty",new Object[]{"Surface.ColorType","AtomProperty"});
		  // Label colors come from the surface's own palette, so a label and the surface get the
		  // same color for the same value.
		  labelColors[i]=colorLabels(labels[i],(ArrayList)resultValues.get(i),msc.getPalette());
	      }
	  }

	  // refresh is the last step, so the scene redraws with all molecules, surfaces and labels in
	  // place.
	  createMSpacePopupMenu(mspace);
	  mspace.callback("refresh",null);       

      }

    /**
     * Holds the label color mode. Monochrome uses only black and white; otherwise each atom label
     * takes its value color on the text, or on the background when invertColors is set;
     * baseColorWhite picks white or black as the neutral color.
     */
    public class LabelColorListener implements ActionListener{
	private String whiteString="#ffffff";
	private String blackString="#000000";
	private boolean baseColorWhite=true;
	private boolean invertColors=false;
	private boolean monochrome=false;

	public void register(AbstractButton b){
	    b.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e){
	    // Mode commands recolor only the atom labels; the #ffffff and #000000 commands, from the
	    // label White and Black items, change the neutral color and also recolor the molecule
	    // title labels.
	    if(e.getActionCommand().equals("Monochrome")){
		monochrome=true;
		invertColors=false;
		monochromeLabels();
	    }else if(e.getActionCommand().equals("ColoredBackground")){
		monochrome=false;
		invertColors=true;
		colorLabels();
	    }else if(e.getActionCommand().equals("ColoredForeground")){
		monochrome=false;
		invertColors=false;
		colorLabels();
	    }else if(e.getActionCommand().equals(whiteString)){
		baseColorWhite=true;
		if(monochrome)
		    monochromeLabels();
		else
		    colorLabels();
		colorMolecularLabels();
	    }else if(e.getActionCommand().equals(blackString)){
		baseColorWhite=false;
		if(monochrome)
		    monochromeLabels();
		else
		    colorLabels();
		colorMolecularLabels();
	    }
	}

	/**
	 * Sets only the value side of a label and leaves the other side alone; colorLabels uses it
	 * when labels are first colored.
	 */
	public void color(Label label, Color c){
	    if(invertColors){
		label.setBackgroundColor(c);
	    }else{
		label.setForegroundColor(c);
	    }
	}
	/**
	 * Same as the Color overload but takes RGB floats, which must lie in 0..1 for the Color
	 * constructor.
	 */
	public void color(Label label, float[] c){
	    if(invertColors){
		label.setBackgroundColor(new Color(c[0],c[1],c[2]));
	    }else{
		label.setForegroundColor(new Color(c[0],c[1],c[2]));
	    }
	}
      

	/**
	 * Sets the scene-wide label property on the side opposite the value color: foreground when
	 * values color the background, background when they color the text.
	 */
	public void setLabelProperty(String property){
	    if(invertColors){
		mspace.callback("setProperty",new String[]{"Label.ForegroundColor",property});
	    }else{
		mspace.callback("setProperty",new String[]{"Label.BackgroundColor",property});
	    }
	}

	/**
	 * Walks every atom label of every molecule, so it assumes each row labels[i] is present.
	 */
	private void setBackground(Color c){
	    for(int i=0;i<labels.length;i++)
		for(int j=0;j<labels[i].length;j++)
		    labels[i][j].setBackgroundColor(c);
	}
	private void setForeground(Color c){
	    for(int i=0;i<labels.length;i++)
		for(int j=0;j<labels[i].length;j++)
		    labels[i][j].setForegroundColor(c);
	}
      
	/**
	 * A white base gives black text on white; a black base gives white text on black.
	 */
	private void monochromeLabels(){
	    if(baseColorWhite){
		setBackground(Color.white);
		setForeground(Color.black);
	    }else{
		setBackground(Color.black);
		setForeground(Color.white);
	    }
	}

	/**
	 * Puts the value color on one side and the neutral color on the other: with invertColors and a
	 * white base, a red value gives a red background with white text; without invertColors it
	 * gives red text on a white background.
	 */
	private void setColor(Label label, Color c){
	    if(invertColors){
		label.setBackgroundColor(c);
		if(baseColorWhite)
		    label.setForegroundColor(Color.white);
		else
		    label.setForegroundColor(Color.black);
	    }else{
		label.setForegroundColor(c);
		if(baseColorWhite)
		    label.setBackgroundColor(Color.white);
		else
		    label.setBackgroundColor(Color.black);
	    }
	}

	/**
	 * Rebuilds each label's Color from the stored floats, so labelColors needs a row for every
	 * molecule as long as labels[i].
	 */
	private void colorLabels(){
	    for(int i=0;i<labels.length;i++){
		for(int j=0;j<labels[i].length;j++){
		    float[] col=labelColors[i][j];
		    setColor(labels[i][j],new Color(col[0],col[1],col[2]));
		}
	    }
	}

	/**
	 * Title labels only follow the base color: a white base gives black on white, a black base
	 * gives white on black.
	 */
	private void colorMolecularLabels(){
	    for(int i=0;i<molecularLabels.size();i++){
		Label label=(Label)molecularLabels.get(i);
		if(baseColorWhite){
		    label.setBackgroundColor(Color.white);
		    label.setForegroundColor(Color.black);
		}else{
		    label.setBackgroundColor(Color.black);
		    label.setForegroundColor(Color.white);
		}
	    }
	}

    }

//creates labels for the atoms, uses the propertyTexts if its not null
private Label[] createPluginResultLabels(int i,MoleculeComponent mc)throws Exception{
    // No labels for molecule i when result values are missing or too short; init then stores null
    // in labels[i].
    if(resultValues==null||resultValues.size()<=i)
	return null;
    Label[] labels=mspace.getEventHandler().createAtomLabels(mc, (ArrayList)resultValues.get(i),precision);
    if(labels==null)
	return null;
    // The loop ends at the first null entry, so labels after a gap keep their original border
    // mode.
    for(int j=0;j<labels.length&&labels[j]!=null;j++){
	labels[j].setBorderColorMode(3);
    }
    //create molecule label
    float[] c={10f,20f};             
    // Molecule i gets a title label only when propertyTexts is set; a non-null array then needs an
    // entry for each labeled molecule index.
    if(propertyTexts==null) return labels;
    String text=propertyTexts[i]; 
    if(text==null)return labels;
    // Each title label goes into molecularLabels so that the base color items can recolor it
    // later.
    Label label = mspace.getEventHandler().createLabel(text,c);
    molecularLabels.add(label);
    // Title labels start as black text on white, matching the initial White base color.
    label.ignoreDrawProperties(true);    
    label.setBorderColorMode(0);
    label.setBackgroundColor(Color.white);      
    label.setForegroundColor(Color.black);
    return labels;          	
}

/**
 * Maps each value through the palette (value 1.5 becomes palette.getColor(1.5)), paints the label
 * on the side chosen by lcl, and returns the colors for later repaints. Values must be Numbers;
 * rows past the first null label keep zero-filled arrays.
 */
private float[][] colorLabels(Label[] labels, ArrayList resultValues, Palette palette)throws Exception{
    float[][] labelColors = new float[labels.length][3];
    for(int i=0;i<labels.length&&labels[i]!=null;i++){
	float[] c=palette.getColor(((Number)resultValues.get(i)).doubleValue());
	labelColors[i]=c;              
	lcl.color(labels[i],new Color(c[0],c[1],c[2]));
    }
    return labelColors;
}

/**
 * Every popup and submenu is made heavyweight, which Swing needs for menus to appear over a
 * heavyweight drawing surface; initial selections mirror the settings init applied.
 */
private void createMSpacePopupMenu(final CallbackIface mspace){

    JPopupMenu popup = new JPopupMenu();
    popup.setLightWeightPopupEnabled(false);
    JMenuItem bestFit = new JMenuItem("Best fit");
    // The action command doubles as a scene method name: the generic listener sends
    // callback("resetAll", null).
    bestFit.setActionCommand("resetAll");
    JMenu label = new JMenu("Label");
    label.getPopupMenu().setLightWeightPopupEnabled(false);
    JCheckBoxMenuItem draw2d = new JCheckBoxMenuItem ("Draw2D");
    draw2d.setActionCommand("Label.Draw2D");
    // Starts checked because init turned Label.Draw2D on; Small is preselected likewise, matching
    // Label.Size small.
    draw2d.setState(true);
    JRadioButtonMenuItem smallMenuItem = new JRadioButtonMenuItem("Small");
    smallMenuItem.setActionCommand("Small");
    smallMenuItem.setSelected(true);
    JRadioButtonMenuItem medMenuItem = new JRadioButtonMenuItem("Medium");
    medMenuItem.setActionCommand("Medium");
    JRadioButtonMenuItem largeMenuItem = new JRadioButtonMenuItem("Large");
    largeMenuItem.setActionCommand("Large");
    JRadioButtonMenuItem whiteMI = new JRadioButtonMenuItem("White");
    whiteMI.setActionCommand("#ffffff");
    // White here and Colored Foreground below start selected to match LabelColorListener's
    // starting flags.
    whiteMI.setSelected(true);
    JRadioButtonMenuItem blackMI = new JRadioButtonMenuItem("Black");
    blackMI.setActionCommand("#000000");    
    JRadioButtonMenuItem monoMI = new JRadioButtonMenuItem("Monochrome");
    monoMI.setActionCommand("Monochrome");
    JRadioButtonMenuItem colorMI = new JRadioButtonMenuItem("Colored Foreground");
    colorMI.setActionCommand("ColoredForeground");
    colorMI.setSelected(true);
    JRadioButtonMenuItem color2MI = new JRadioButtonMenuItem("Colored Background");
    color2MI.setActionCommand("ColoredBackground");
    JMenu mol = new JMenu("Molecule");
    mol.getPopupMenu().setLightWeightPopupEnabled(false);
    JRadioButtonMenuItem	wireMenuItem = new JRadioButtonMenuItem("Wire");
    wireMenuItem.setActionCommand("Wire");
    JRadioButtonMenuItem	ballMenuItem = new JRadioButtonMenuItem("Ball");
    ballMenuItem.setActionCommand("Ball");
    JRadioButtonMenuItem	stickMenuItem = new JRadioButtonMenuItem("Stick");
    stickMenuItem.setActionCommand("Stick");
    JRadioButtonMenuItem	ballAndWireMenuItem = new JRadioButtonMenuItem("Ball and wire");
    ballAndWireMenuItem.setActionCommand("BallAndWire");
    JRadioButtonMenuItem	ballAndStickMenuItem = new JRadioButtonMenuItem("Ball and stick");
    ballAndStickMenuItem.setSelected(true);
    ballAndStickMenuItem.setActionCommand("BallAndStick");
    JRadioButtonMenuItem spacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
    spacefillMenuItem.setActionCommand("Spacefill");
    JCheckBoxMenuItem hyd = new JCheckBoxMenuItem ("Hydrogens");
    hyd.setActionCommand("Ligand.Hydrogens");
    hyd.setState(true);

    JMenu surface = new JMenu("Surface");
    surface.getPopupMenu().setLightWeightPopupEnabled(false);
    JRadioButtonMenuItem 	dottedMenuItem = new JRadioButtonMenuItem("Dot");
    dottedMenuItem.setActionCommand("Dot");
    JRadioButtonMenuItem	meshMenuItem = new JRadioButtonMenuItem("Mesh");
    meshMenuItem.setActionCommand("Mesh");
    JRadioButtonMenuItem	filledMenuItem = new JRadioButtonMenuItem("Solid");
    filledMenuItem.setActionCommand("Solid");
    filledMenuItem.setSelected(true);
    JRadioButtonMenuItem	transparentMenuItem = new JRadioButtonMenuItem("Transparent");
    transparentMenuItem.setActionCommand("Transparent");
    
    JMenu palettePanel=new JMenu("Palette");
    // On a palette pick, the surface palette property is set and the scene refreshed, then label
    // colors are recomputed from each surface's palette; a failure there is printed and the menu
    // keeps working.
    ActionListener palal=new ActionListener(){
	    public void actionPerformed(ActionEvent e){
		mspace.callback("setProperty",new String[]{"Surface.Palette",e.getActionCommand()});
		mspace.callback("refresh",null);                           
		try{
		    updateLabelColors();
		}catch(Exception ex){ex.printStackTrace();}
	    }
	};
    palettePanel.getPopupMenu().setLightWeightPopupEnabled(false);
    String[] palettes=ColorPaletteUtil.getBuiltInPalettes();
    ButtonGroup palbg = new ButtonGroup();
    for(int i=0;i<palettes.length;i++){
	JRadioButtonMenuItem pali=new JRadioButtonMenuItem(palettes[i]);
	// Preselects the palette named by the palette field; when that is null or not built in, no
	// item starts selected.
	if(palettes[i].equals(palette))
	    pali.setSelected(true);
	pali.setActionCommand(palettes[i]);
	palbg.add(pali);
	palettePanel.add(pali);
	pali.addActionListener(palal);
    }

    JMenu background=new JMenu("Background");
    background.getPopupMenu().setLightWeightPopupEnabled(false);
    JRadioButtonMenuItem white = new JRadioButtonMenuItem("White");
    white.setActionCommand("#ffffff");
    // Black starts selected to match the default black background of getMSpaceDialog, though a
    // caller may have passed another color.
    JRadioButtonMenuItem black = new JRadioButtonMenuItem("Black",true);
    black.setActionCommand("#000000");
    

    //groups to make appropriate radiobuttons
    ButtonGroup modebg = new ButtonGroup();
    // Button groups make each submenu's choices mutually exclusive; the two checkboxes stay
    // outside any group.
    modebg.add(wireMenuItem);
    modebg.add(ballMenuItem);
    modebg.add(stickMenuItem);
    modebg.add(ballAndWireMenuItem);
    modebg.add(ballAndStickMenuItem);
    modebg.add(spacefillMenuItem);

    ButtonGroup bgbg = new ButtonGroup();
    bgbg.add(white);
    bgbg.add(black);

    ButtonGroup colorbg = new ButtonGroup();
    colorbg.add(monoMI);
    colorbg.add(colorMI);
    colorbg.add(color2MI);

    ButtonGroup lcbg = new ButtonGroup();
    lcbg.add(whiteMI);
    lcbg.add(blackMI);

    ButtonGroup labelsizebg=new ButtonGroup();
    labelsizebg.add(smallMenuItem);
    labelsizebg.add(medMenuItem);
    labelsizebg.add(largeMenuItem);

    ButtonGroup surfacebg = new ButtonGroup();
    surfacebg.add(dottedMenuItem);
    surfacebg.add(meshMenuItem);
    surfacebg.add(filledMenuItem);
    surfacebg.add(transparentMenuItem);

    //create popup menu tree
    popup.add(bestFit);
    popup.addSeparator();
    popup.add(mol);
    mol.add(wireMenuItem);
    mol.add(ballMenuItem);
    mol.add(stickMenuItem);
    mol.add(ballAndWireMenuItem);
    mol.add(ballAndStickMenuItem);
    mol.add(spacefillMenuItem);
    mol.add(hyd);
    popup.add(surface);
    surface.add(dottedMenuItem);
    surface.add(meshMenuItem);
    surface.add(filledMenuItem);
    surface.add(transparentMenuItem);
    popup.add(palettePanel);
    popup.add(label);
    label.add(draw2d);
    label.addSeparator();
    label.add(smallMenuItem);
    label.add(medMenuItem);
    label.add(largeMenuItem);
    label.addSeparator();
    label.add(whiteMI);
    label.add(blackMI);
    label.addSeparator();
    label.add(monoMI);
    label.add(colorMI);
    label.add(color2MI);
    popup.add(background);
    background.add(white);
    background.add(black);

    //add all the necessary actionlisteners and register the popupmenu
    ActionListener al=new ActionListener(){
	    // Sends the action command itself as the method name; only Best fit uses this listener.
	    public void actionPerformed(ActionEvent e){
		mspace.callback(e.getActionCommand(),null);
	    }
	};
    ActionListener chbal=new ActionListener(){
	    public void actionPerformed(ActionEvent e){
		JCheckBoxMenuItem chb=(JCheckBoxMenuItem)e.getSource();
		// Sends the property with the checkbox's new state as "true" or "false".
		mspace.callback("setProperty",new String[]{e.getActionCommand(),""+chb.getState()});                
	    }
	}            ;

    bestFit.addActionListener(al);
    hyd.addActionListener(chbal);
    draw2d.addActionListener(chbal);

    // Each radio item sets its property to its own action command; for example Spacefill sends
    // Ligand.DrawType = Spacefill.
    addActionListener(wireMenuItem,"Ligand.DrawType",mspace);
    addActionListener(ballMenuItem,"Ligand.DrawType",mspace);
    addActionListener(stickMenuItem,"Ligand.DrawType",mspace);
    addActionListener(ballAndWireMenuItem,"Ligand.DrawType",mspace);
    addActionListener(ballAndStickMenuItem,"Ligand.DrawType",mspace);
    addActionListener(spacefillMenuItem,"Ligand.DrawType",mspace);

    addActionListener(smallMenuItem,"Label.Size",mspace);
    addActionListener(medMenuItem,"Label.Size",mspace);
    addActionListener(largeMenuItem,"Label.Size",mspace);

    addActionListener(dottedMenuItem,"Surface.DrawType",mspace);
    addActionListener(meshMenuItem,"Surface.DrawType",mspace);
    addActionListener(filledMenuItem,"Surface.DrawType",mspace);
    addActionListener(transparentMenuItem,"Surface.DrawType",mspace);

    // Background items send #ffffff or #000000 as Background.Color; they share commands with the
    // label White and Black items but are not registered with lcl.
    addActionListener(white,"Background.Color",mspace);
    addActionListener(black,"Background.Color",mspace);

    // Hands the finished popup to the scene.
    mspace.callback("addPopupMenu",popup);

    //these menu items recolor the atom and molecule labels
    whiteMI.addActionListener(lcl);
    blackMI.addActionListener(lcl);
    monoMI.addActionListener(lcl);
    colorMI.addActionListener(lcl);
    color2MI.addActionListener(lcl);
}


/**
 * Builds one listener per item that captures the property name, so many items can share one
 * property key.
 */
private void addActionListener(final AbstractButton b, final String property, final CallbackIface mspace){
    b.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                mspace.callback("setProperty",new String[]{property,e.getActionCommand()});
            }
        });
}


    /**
     * Uses the same test as init, so only molecules that were surface-colored get new label
     * colors; other rows are left as they were.
     */
    private void updateLabelColors()throws Exception{
	for(int i=0;i<surfComponents.length;i++){
	    MolecularSurfaceComponent msc=surfComponents[i];
	    if(msc!=null&&resultValues.size()>i&&((ArrayList)resultValues.get(i)).size()>0)
		labelColors[i]=colorLabels(labels[i],(ArrayList)resultValues.get(i),msc.getPalette());
	}
    }
       
    /**
     * getMSpaceDialog takes the argument as the parent Component and builds with a black
     * background; a failure is printed and gives null. getPrecision is boxed as an Integer, and
     * unknown names give null.
     */
    private Object get(String method, Object arg){
	if(method.equals("getMSpaceDialog")){
	    try{
		return getMSpaceDialog((Component)arg);
	    }catch(Exception e){
		e.printStackTrace();
		return null;
	    }
	}
	else if(method.equals("getTitle"))
	    return getTitle();
	else if(method.equals("getMolecules"))
	    return getMolecules();
	else if(method.equals("getResultValues"))
	    return getResultValues();
	else if(method.equals("getPrecision"))
	    return new Integer(getPrecision());
	else if(method.equals("getPalette"))
	    return  getPalette();
	else if(method.equals("getPropertyTexts"))
	    return getPropertyTexts();	
	return null;
	
    }

    /**
     * Each argument is cast to the setter's type, so a wrong type throws ClassCastException;
     * setPrecision needs a non-null Integer to unbox, and unknown names are ignored.
     */
    private void set(String method, Object arg){
	if(method.equals("setTitle"))
	  setTitle((String) arg);
	else if(method.equals("setMolecules"))
	    setMolecules ( (Molecule[]) arg);
	else if(method.equals("setResultValues"))
	    setResultValues ( (ArrayList) arg);
	else if(method.equals("setPrecision"))
	    setPrecision ( (Integer) arg);
	else if(method.equals("setPalette"))
	    setPalette ( (String) arg);
	else if(method.equals("setPropertyTexts"))
	    setPropertyTexts ( (String[]) arg);
    }
}
