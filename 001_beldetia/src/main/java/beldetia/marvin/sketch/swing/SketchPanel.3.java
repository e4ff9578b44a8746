package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener{
    private SketchCanvas sketchCanvas = null;
    private transient KeyboardInput keyboardInput;
    private TemplateSetHandler largeTmplHandler = null;
    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;
    ReactionButton reactionButton;
    private boolean scrlpos;
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private CallbackIface attachDataDialogHandler = null;

    private transient ActionEvent lastAction = null;
    /**
     * Every command passes through super.actionPerformed before this method's own dispatch. The
     * hourglass started just above is ended in the finally block, even when a branch returns
     * early. A SecurityException from any branch goes to firewallError instead of propagating.
     */
    public void actionPerformed(ActionEvent ev){
	Object t = ev.getSource();
	if (t instanceof JMenuItem || t instanceof Action){
 	    lastAction = ev;
	}
	MAction mact = (t instanceof MAction)? (MAction)t : null;
	MolEditor medit = sketchCanvas.getEditor();
	int index = 0;
	Molecule mol = medit.getMol();
	// With a selection, mol is the selection molecule rather than the whole one. That affects the
	// pov export and the input-format reset on ungroup.
	if (medit.hasSelection()) {
	    mol = medit.getMolSelection();
	    index = 131073;
	}
	MolAtom atom = null;
	MolBond bond = null;
	Sgroup sgroup =null;
	// The action's current target must be a PointedObject, or this cast throws. With no target,
	// the editor's menu object is used instead.
	PointedObject ppo = (mact!=null)? (PointedObject)mact.getCurrentTarget() : null;

	if (ppo == null){
	    ppo = medit.getObjectForMenu();
	}
	if (ppo != null){
	    if (ppo instanceof AtomPO){
		atom = ((AtomPO)ppo).getAtom();
		// An atom that is an SgroupAtom also sets sgroup, so the Sgroup commands below act on the
		// group behind that atom.
		if (atom instanceof SgroupAtom){
		    sgroup = ((SgroupAtom)atom).getSgroup();
		}
	    } else if (ppo instanceof BondPO){
		bond = ((BondPO)ppo).getBond();		
	    } else if (ppo instanceof SgroupPO){
		sgroup = ((SgroupPO)ppo).getSgroup();
	    }
	}
	beginHourglass();
	super.actionPerformed(ev);
	try{
	    String cmd = ev.getActionCommand();
	    cmd = (cmd!=null)? cmd : "";
	    String loadSM = null;
	    if (cmd.equals("rlogic")){
		// The dialog is loaded and given this panel only once, then cached. Each call shows it
		// with the current molecule.
		CallbackIface f = rlogicDialog;
		if (rlogicDialog == null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.RlogicDialog",this);
		    f.callback("setSketchPanel",this);
		    rlogicDialog = f;
		}
		f.callback("show",medit.getMol());
	    } else if (cmd.equals("undo")) {
		// Undo and redo run under the panel lock, so they cannot interleave with other code
		// holding that lock.
		synchronized(getMolPanelLock()){ 
		    sketchCanvas.undo();
		}
	    } else if (cmd.equals("redo")) {
		synchronized(getMolPanelLock()){
		    sketchCanvas.redo();
		}
	    } else if (cmd.equals("new")){
		medit.edit(19);
		medit.edit(13,false);
		MDocument doc = medit.getDocument();
		if (null != doc ) {
		    PageSettings ps = doc.getPageSettings();
		    Molecule molecule = medit.getMol();
		    if (null!=molecule) {
			molecule.setName("");
		    }
		    if (ps.isMultiPageEnabled()) {
			ps.reset();
			updateStatusBarSettings(ps);
		    }
		}
		sketchCanvas.repaint();
		mbuttonfit();
		updateControls();
	    } else if (cmd.equals("close")){
		if (!isExitCanceled()){
		    setWinmode(false);
		}
	    } else if (cmd.equals("open")){
		openMolfile(null,null);
	    } else if (cmd.equals("save") || cmd.equals("saveAs")){
		saveMolfile(null,null,cmd, medit.getMol(),medit.getPainter(),false);
	    } else if (cmd.startsWith("saveimg") || cmd.startsWith("postimg")){
		// Both "saveimg" and "postimg" are 7 characters long. For example, "saveimgPNG" gives
		// format "png" and task "save".
		String fmt = cmd.substring(7).toLowerCase();
		String task = cmd.startsWith("saveimg")? "save" : "post";
		if(fmt.equals("pov")) {
		    showSaveImageDialog(mol, null, "pov", task, null, 0.0, null, null);
		}else{
		    sketchCanvas.saveImage(fmt,task);
		}
	    } else if (cmd.equals("print")){
		try{
		    // printing runs on its own thread
		    Thread thread = new Thread() {
			    public void run() {
				// A false result from printSetup cancels the print.
				if (!printSetup()) return;
				int sw = 1;
				printIt(sw,true, false);
			    }
			};
		    thread.start();
		} finally{
		    beginHourglass();
		}
	    } else if (cmd.equals("selectAll")) {
		synchronized(getMolPanelLock()){
		    // Selection mode is switched on before selecting all, under the lock. The menus are
		    // updated after the lock is released.
		    pressButton(new SelectSM(getEditor()),false);
		    sketchCanvas.selectAll();
		}
		updateSketcherMenus();
	    } else if (cmd.equals("cut") || cmd.startsWith("copy")) {
		int clpop;
		if (cmd.equals("cut")){
		    clpop = 3;
		} else if (cmd.equals("copyOle")){
		    clpop = 4;
		} else if (cmd.equals("copySMILES")){
		    clpop = 2;
		} else{
		    // Any other command starting with "copy" uses operation 1.
		    clpop = 1;
		}
		clipboardOp(clpop);
	    } else if (cmd.equals("paste")) {
		paste();
	    } else if (cmd.equals("source")){
		editSource(medit.getDocument(),0,medit.getPainter());
	    } else if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
		cleanActionPerformed(cmd,0);
	    } else if (cmd.startsWith("clean2d-")){
		cleanActionPerformed("clean2d",0);
	    } else if (cmd.startsWith("clean3d-")){
		cleanActionPerformed("clean3d",0);
	    } else if (cmd.equals("clean2dWedgeBonds")){
		clean2dWedgeBonds();
	    } else if (cmd.equals("clean3dSelConf")){
		clean3dSelConf();
	    } else if (cmd.equals("hflip")){
		medit.edit(16);
		sketchCanvas.repaint();
		mbuttonfit();
	    } else if (cmd.equals("vflip")){
		medit.edit(17);
		sketchCanvas.repaint();
		mbuttonfit();
	    } else if (cmd.startsWith("aromatize")) {
		sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
	    } else if (cmd.equals("dearomatize")) {
		sketchCanvas.dearomatize();
	    } else if (cmd.equals("regenBonds")) {
		startTimer("regenBonds0");
	    } else if (cmd.equals("hydrogenize")) {
		sketchCanvas.hydrogenize(11, true);
	    } else if (cmd.equals("dehydrogenize")) {
		sketchCanvas.hydrogenize(11, false);
	    } else if (cmd.equals("mapAtoms")){
		sketchCanvas.mapAtoms();
	    } else if (cmd.equals("unmapAtoms")){
		sketchCanvas.unmapAtoms();
	    } else if (cmd.equals("reactionGroupFrags")) {
		medit.edit(15,reactionButton.getIndex());
	    } else if (cmd.equals("createGroup")){
		CallbackIface f = groupCreationDialogHandler;
		if (f==null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.GroupCreationDialog",this);
		    f.callback("setSketchPanel",this);
		    groupCreationDialogHandler = f;
		}
		f.callback("show",medit.getMol());
	    } else if (cmd.startsWith("abbrevgroup.")) {
		// "abbrevgroup." is 12 characters, so "abbrevgroup.Ph" selects "Ph".
		String s = cmd.substring(12);
		selectAbbrevGroup(s);
		medit.copyDefaultSetColor();
	    } else if (cmd.equals("expandSgroup") || cmd.equals("contractSgroup") || cmd.equals("ungroupSgroup") || cmd.equals("removeSgroup")){
		// With a pointed Sgroup, its index in the molecule goes to edit. Without one, edit gets a
		// code with no index. Ungrouping then also changes a "peptide..." input format to "mrv".
		if (sgroup != null) {
		    Molecule m = medit.getMol();
		    int i = m.indexOf(sgroup);
		    if (cmd.equals("contractSgroup")) {
			medit.edit(17,i);
		    } else if (cmd.equals("expandSgroup")) {
			medit.edit(18,i);
		    } else if (cmd.equals("ungroupSgroup")) {
			medit.edit(19,i);
		    } else if (cmd.equals("removeSgroup")) {
			medit.edit(20,i);
		    }
		} else {
		    if (cmd.equals("ungroupSgroup")){
			medit.edit(22);
			String inf = mol.getInputFormat();
			if (inf.startsWith("peptide")){
			    mol.setInputFormat("mrv");
			}
		    } else {
			medit.edit(cmd.equals("expandSgroup")? 
				   21 : 20);
		    }
		}
		updateSketcherMenus();
		sketchCanvas.repaint();
		setScrollbars();
		mbuttonfit();
	    } else if (cmd.equals("attachData")){
		CallbackIface f = attachDataDialogHandler;
		if (f==null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.AttachDataDialog",this);
		    f.callback("setSketchPanel",this);
		    attachDataDialogHandler = f;
		}
		// attachData and editData share one cached dialog. Each call sets the data Sgroup and
		// editor action (12 for attach, 13 for edit) before show, so values from the previous use
		// do not carry over.
		f.callback("setDataSgroup",null);
		f.callback("setEditorAction",new Integer(12));
		f.callback("show",medit.getMol());
	    } else if (cmd.equals("editData")){
		CallbackIface f = attachDataDialogHandler;
		if (f==null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.AttachDataDialog",this);
		    f.callback("setSketchPanel",this);
		    attachDataDialogHandler = f;
		}
		DataSgroup currentDataSgroup = medit.getDataSgroupObject();
		f.callback("setDataSgroup",currentDataSgroup);
		
		f.callback("setEditorAction",new Integer(13));
		f.callback("show",medit.getMol());
	    } else if (cmd.equals("deleteData")){
		DataSgroup dsg = medit.getDataSgroupObject();
		if (dsg != null) {
		    Molecule m = medit.getMol();
		    int i = m.indexOf(dsg);
		    medit.edit(19,i);
		    updateSketcherMenus();
		    sketchCanvas.repaint();
		}
	    } else if (cmd.equals("formatMolecule")){
		Object molForFormat = null;
		SelectionMolecule selmol = medit.getSelectionMolecule();
		// The format target is the selection when it is non-empty, otherwise the atom or bond
		// under the popup, otherwise null.
		if (selmol.isEmpty()){
		    PointedObject po = getCanvas().getObjectForPopup();
		    if (po != null && po instanceof AtomPO) {
			MolAtom a = ((AtomPO)po).getAtom();
			molForFormat = a;
		    }else if (po instanceof BondPO){
			MolBond b = ((BondPO)po).getBond();
			molForFormat = b;
		    }
		} else{
		    molForFormat = selmol;
		}
		CallbackIface mm = (CallbackIface)MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
		mm.callback("setSketchPanel", this);
		mm.callback("setMolecule", molForFormat);
		mm.callback("show", null);

		repaint();
	    } else if (cmd.equals("format")){
		Object molForFormat = null;
		SelectionMolecule selmol = medit.getSelectionMolecule();
		if (selmol.isEmpty()){
		    PointedObject po = getCanvas().getObjectForPopup();
		    if (po != null && po instanceof AtomPO) {
			MolAtom a = ((AtomPO)po).getAtom();
			molForFormat = a;
		    }else if (po instanceof BondPO){
			MolBond b = ((BondPO)po).getBond();
			molForFormat = b;
		    }
		} else{
		    molForFormat = selmol;
		}

		MObject[] objs = medit.getSelectedMObjects();
		// The dialog opens only when some objects are selected. The module load may return null.
		if (objs.length != 0) {
		    CallbackIface mm = (CallbackIface)MarvinModule.load("sketch.swing.FormatDialog",this);
		    if (mm != null) {
			mm.callback("setSketchPanel",this);
			mm.callback("setMObjects",objs);
			mm.callback("setMolecule", molForFormat);
			mm.callback("show",null);
		    }
		}
		repaint();
	    } else if (cmd.equals("absc")){
		medit.edit(13,true);
		updateControls();
	    } else if (cmd.equals("delabsc")){
		medit.edit(13,false);
		updateControls();
	    } else if (cmd.startsWith("openMView")){
		setMarvinViewVisible(cmd.endsWith("3D"));
	    } else if (cmd.equals("openMSpace")){
                try {
                    openMSpace();
                }
                catch (Throwable th) {
                    error("Error opening MarvinSpace", th);
                }
            } else if (cmd.startsWith("plugin_")){
		pluginActionPerformed(cmd,0);
	    } else if ((loadSM = getMObjectPlugger().getModuleName(cmd)) != null){
		SketchMode so = medit.loadSM(loadSM, this);
		setSketchMode(so,false,false,false,true);
	    } else if (cmd.endsWith("LookAndFeel")){

	    } else if (t instanceof ToggleButtonAction){
		boolean s= ((ToggleButtonAction)t).isSelected();
		if (cmd.equals("moreVisible")){
		    synchronized(getMolPanelLock()) {
			setMoreVisible0(s);
			// This return skips the selectionMove check and templateMenuAction below. The finally
			// block still ends the hourglass.
			return;
		    }
		} else if (cmd.equals("toolbarVisible")){
		    setToolbarVisible0(s);
		} else if (cmd.equals("detachMode")){
		    synchronized(getMolPanelLock()){
			setWinmode(s);
			setButtonmode(s);
			Container p = this.getParent();
			if (p != null) {
			    p.validate();
			}
			if (applet != null) {
			    JMenuBar menuBar = applet.getJMenuBar();
			    if (menuBar != null){
				menuBar.repaint();
			    }
			}
			setDetached0(s);
			sketchCanvas.updateEditMenu();
		    }
		}
	    } else if (t instanceof JRadioButtonMenuItem){
		try{
		    // A ClassCastException from the canvas is swallowed, so the command ends quietly.
		    sketchCanvas.actionPerformed(ev);
		} catch (ClassCastException cce){
		}
	    } else if (cmd.equals("documentSettings")){	    
		CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.DocumentSettings", this);
		if (null != mm) {
		    mm.callback("setDocument", medit.getDocument());
		    mm.callback("setSketchPanel", this);
		    mm.callback("setSketchCanvas", sketchCanvas);
		    mm.callback("show",null);
		}
	    } else if (cmd.equals("fitPageWidth")) {
		fitPageWidth(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("fitPageHeight")) {
		fitPageHeight(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("fitPage")) {
		fitPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("previousPage")) {
		previousPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("nextPage")) {
		nextPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("firstPage")) {
		firstPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("lastPage")) {
		lastPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("goToPage")) {
		goToPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("goToPageFromMenu")) {
		CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
		if (null != mm) {
		    mm.callback("setDocument", medit.getDocument());
		    mm.callback("setSketchPanel", this);
		    mm.callback("setSketchCanvas", sketchCanvas);
		    mm.callback("show",null);
		}
	    } else if (cmd.equals("resetView")){
		resetView();
	    } else if (cmd.equals("fit")){
		CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Fit", this);
		if (null != mm) {
		    mm.callback("setSketchPanel", this);
		    mm.callback("show",null);
		}
	    } 
	    // This check sits outside the if-chain, so it runs whatever branch handled the command.
	    // templateMenuAction also runs for every source.
	    if (cmd.startsWith("selectionMove")){
		setSelectionMoveMode();
	    }
	    
	    this.templateMenuAction(t);
	    
	} catch(SecurityException sex){
	    firewallError(sex,null);
	} finally {
	    endHourglass();
	}
    }
    private void resetView(){
	MolEditor med = this.sketchCanvas.getEditor();
	MDocument document = med.getDocument();
	// The selected page is saved before the reset and restored afterwards. fitPage runs both
	// before and after restoring it.
	int selectedPage = 0;
	if (med.isMultipageEnabled()) {
	    selectedPage = document.getPageSettings().getSelectedPage();
	}
	MolPainter painter = med.getPainter();
	painter.resetMolPainter();

	sketchCanvas.reset();
	keyboardInput.clear();
	backToSketching(true);
	painter.setBoundsFor(document);
	this.autoScale();
	// This fixed scale replaces whatever autoScale set just before.
	setScale(26.4);
	// scrlpos is cleared before setScrollbars so the scrollbars are recomputed from the reset
	// view.
	scrlpos = false;
	setScrollbars();
	if (med.isMultipageEnabled()) {
	    fitPage(document.getPageSettings());
	    document.getPageSettings().setSelectedPage(selectedPage);
	    fitPage(document.getPageSettings());
	}
    }
    
    private void openMSpace() throws Exception {
        CallbackIface msw = loadMSpaceViewer();
        JDialog mspaceDialog = getMSpaceDialog(msw);
        msw.callback("setSketchPanel", this);
        // The dialog is shown before the molecule is added. An Exception returned by the callback
        // is rethrown, and actionPerformed reports it as a MarvinSpace error.
        mspaceDialog.setVisible(true);

        Molecule mol = sketchCanvas.getMol().cloneMolecule();
        Object o1 = msw.callback("addMoleculeToEmptyCell", mol);

        if (o1 != null && o1 instanceof Exception)
            throw (Exception)o1;
    }
    
    private ToggleButtonActionGroup selectionMoveActions;
    
    private void setSelectionMoveMode(){
	MolEditor med = getEditor();
	int moveMode = 0;
	// Selected indices 0, 1 and 2 map to move modes 1, 2 and 3. Any other index leaves the mode at
	// 0 and changes nothing.
	int i = selectionMoveActions.getSelectedIndex();
	if (i == 0){
	    moveMode = 1;
	} else if (i == 1){
	    moveMode = 2;
	} else if (i == 2){
	    moveMode = 3;	    
	}
	if (moveMode != 0){
	    backToSketching(false);
	    med.setMoveMode(moveMode,true);
	    sketchCanvas.repaint();
	}
    }

    private void templateMenuAction(Object t){
	synchronized (getMolPanelLock()) {
	    // tmplCheckBoxMenuItems must hold at least getSetCount entries. Only the first item
	    // matching the source is handled.
	    int n = largeTmplHandler.getSetCount();
	    for(int i=0;i<n;i++){
		JCheckBoxMenuItem cbmi = tmplCheckBoxMenuItems[i];
		if (t == cbmi){
		    TemplateSet tmpls = largeTmplHandler.getSet(i);
		    JCheckBoxMenuItem b = (JCheckBoxMenuItem)t;
		    if (b.getState()) {							   
			// An empty card is loaded with id 65792 + i (set 3 gives 65795). A filled card is
			// shown directly, and unchecking hides the set's frame.
			if (largeTmplHandler.tmplcards[i].getComponentCount() == 0) {
			    startLoader(tmpls.getPath(), null, 65792 + i, false);
			} else {
			    this.changeTmplPanel(i, false);
			}
		    } else {
			tmpls.getFrameCBI().callback("hide",null);
		    }
		    break;
		}
	    }
	}
    }
    
    /**
     * The first pass counts TemplateButtons so the array has exactly that length. The second pass
     * fills it in component order. Other components are skipped, and a card with no buttons gives
     * an empty array.
     */
    public Molecule[] getTemplateMolecules(JPanel card){
	int n=0;
	for(int j=0;j<card.getComponentCount();j++){
	    if (card.getComponent(j) instanceof TemplateButton){
		n++;
	    }
	}
	Molecule[] mols = new Molecule[n];
	int k =0;
	for(int j=0;j<card.getComponentCount();j++){
	    Component c = card.getComponent(j);
	    if (c instanceof TemplateButton){
		mols[k++] = ((TemplateButton)c).getMol();
	    }
	}
	return mols;
    }


}
