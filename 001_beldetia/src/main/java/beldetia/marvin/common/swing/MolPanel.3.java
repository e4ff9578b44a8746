package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class MolPanel extends JPanel 
			implements CallbackIface, Runnable, ClipboardOwner,
				   KeyListener, ActionListener, DispOptConsts, 
				   PropertyChangeListener, ParentPanelIface
{
	private static final ResourceBundle RESOURCES;
	public final MolPainterCommon painterCommon = new MolPainterCommon();
	
	public PropertyChangeSupport changeListeners = null;
        
	protected JApplet applet = null;
	protected Vector actionListeners = new Vector();
	// running and waiting MolLoader instances
	private transient Vector loaders;
	
	private UserSettings userSettings;
	private boolean incompatibleClassErrorDisplayed = false;
	private int debug = 0;
	private Vector runArgs = new Vector();
        
	private transient JColorChooser backgroundColorChooserPane = null;
	private transient JColorChooser foregroundColorChooserPane = null;
	private File moleculeFile = null;
	private File moleculeDirectory = null;
	private File imageFile = null;
	private URL imageSaveURL = null;
	private URL imageShowURL = null;
	private transient CallbackIface loadsave = null;
	
	private ToggleButtonActionGroup[] rbPropActions;
	private ToggleButtonActionGroup implicitHActions;
	protected ToggleButtonActionGroup navmodeActions; 
	private int[] navmodeMap;
	private ToggleButtonAction[] flagPropActions;
	private Hashtable molCache = new Hashtable();
	private boolean cacheMols = false;

        
	/**
	 * Each display option field is compared under its own mask, and only changed fields are
	 * written to the user settings and passed on. For example, a newOpts of 0x80 gives (0x80 >> 6)
	 * = 2, so COLOR_SCHEMES[2] is used.
	 */
	private void changeUserDispoptsProperties(int oldOpts, int newOpts){
		String key, v;
		if((newOpts & 3) != (oldOpts & 3)){
			key = getDefaultImplicitHPropertyName();
			v = IMPLICITH_LEVELS[newOpts & 3];
			userSettings.put(key, v);
			changeProperty(key, v);
		}
		if((newOpts & 4) != (oldOpts & 4)){
			key = getDefaultExplicitHPropertyName();
			// A null property name means this panel has no such setting, and the change is
			// dropped.
			if(key != null){
				v = (newOpts & 4) != 0 ? "on" : "off";
				userSettings.put(key, v);
				changeProperty(key, v);
			}
		}
		if((newOpts & 0xc0) != (oldOpts & 0xc0)){
			key = getDefaultColorSchemePropertyName();
			String val = COLOR_SCHEMES[(newOpts & 0xc0) >> 6];
			userSettings.put(key, val);
			changeProperty(key, val);
		}
		if((newOpts & 0xe0000) != (oldOpts & 0xe0000)){
			key = getDefaultRenderingPropertyName();
			String val = RENDERING_STYLES[(newOpts & 0xe0000) >> 17];
			userSettings.put(key, val);
			changeProperty(key, val);
		}
		if((newOpts & 0x600000) != (oldOpts & 0x600000)){
			key = getDefaultAnyBondPropertyName();
			if(key != null){
				v = ANYBOND_STYLES[(newOpts & 0x600000) >> 21];
				userSettings.put(key, v);
				changeProperty(key, v);
			}
		}
		if((newOpts & 0x100000) != (oldOpts & 0x100000)){
			v = DOWNWEDGE_MODES[(newOpts & 0x100000) >> 20];
			userSettings.put("downWedge", v);
			changeProperty("downWedge", v);
		}
		if((newOpts & 0xc000) != (oldOpts & 0xc000)){
			v = RS_OPTIONS[(newOpts & 0xc000) >> 14];
			userSettings.put("chiralitySupport", v);
			changeProperty("chiralitySupport", v);
		}
		if((newOpts & 0x2000000) != (oldOpts & 0x2000000)){
			v = ((newOpts & 0x2000000) != 0) ? "on" : "off";
			userSettings.put("absLabel", v);
			changeProperty("absLabel", v);
		}
	}
	
	/**
	 * Returns false without firing anything when the options are equal. PropertyChangeSupport
	 * drops events whose old and new values are equal, so only changed fields reach the listeners.
	 */
	protected boolean fireDispoptsChange(int opts0){
		int opts = painterCommon.getDispopts();
		if(opts0 == opts) return false;
		changeListeners.firePropertyChange("implicitH", IMPLICITH_LEVELS[opts0&3], IMPLICITH_LEVELS[opts&3]);
		changeListeners.firePropertyChange("explicitH", new Boolean((opts0&4)!=0), new Boolean((opts&4)!=0));
		changeListeners.firePropertyChange("navmode", MM_MODES[(opts0>>3)&7], MM_MODES[(opts>>3)&7]);
		changeListeners.firePropertyChange("colorScheme", COLOR_SCHEMES[(opts0&0xc0)>>6],
		                                                 COLOR_SCHEMES[(opts&0xc0)>>6]);
		changeListeners.firePropertyChange("setColoringEnabled", new Boolean((opts0&0x100) != 0), new Boolean((opts&0x100) != 0));
		changeListeners.firePropertyChange("grinv", new Boolean((opts0&0x200) != 0), new Boolean((opts&0x200) != 0));
		changeListeners.firePropertyChange("atomNumbersVisible", new Boolean((opts0&0x800) != 0), new Boolean((opts&0x800) != 0));
		changeListeners.firePropertyChange("atomMappingVisible", new Boolean((opts0&0x1000) != 0), new Boolean((opts&0x1000) != 0));
		changeListeners.firePropertyChange("lonePairsVisible", new Boolean((opts0&0x1000000) != 0), new Boolean((opts&0x1000000) != 0));
		changeListeners.firePropertyChange("blens", new Boolean((opts0&0x2000) != 0), new Boolean((opts&0x2000) != 0));
		changeListeners.firePropertyChange("rgroupsVisible", new Boolean((opts0&0x4000000) != 0), new Boolean((opts&0x4000000) != 0));
		changeListeners.firePropertyChange("ezVisible", new Boolean((opts0&0x10000) != 0), new Boolean((opts&0x10000) != 0));
		changeListeners.firePropertyChange("atomSymbolsVisible", new Boolean((opts0&0x400) != 0), new Boolean((opts&0x400) != 0));
		changeListeners.firePropertyChange("rendering", RENDERING_STYLES[(opts0&0xe0000)>>17],
		                                                RENDERING_STYLES[(opts&0xe0000)>>17]);
		changeListeners.firePropertyChange("dispQuality", new Integer((opts0&0x800000)>>23), 
								new Integer((opts&0x800000)>>23));
		changeListeners.firePropertyChange("downWedge", DOWNWEDGE_MODES[(opts0&0x100000)>>20], 
								DOWNWEDGE_MODES[(opts&0x100000)>>20]);
		changeListeners.firePropertyChange("anyBond", ANYBOND_STYLES[(opts0&0x600000)>>21], 
								ANYBOND_STYLES[(opts&0x600000)>>21]);
		int oldi = (opts0 & 0xc000) >> 14;
		int newi = (opts & 0xc000) >> 14;
		if(oldi != newi){
			changeListeners.firePropertyChange("chiralitySupport", new Integer(oldi), new Integer(newi));
		}
		changeListeners.firePropertyChange("absLabel", new Boolean((opts0&0x2000000) != 0), new Boolean((opts&0x2000000) != 0));
		return true;
	}
	
	private void setDispoptsMenuItems(){
		int opts = painterCommon.getDispopts();
		createVecs();
		// mask and shift pairs of the radio button groups
		int[] maskoff = new int[]{
			3, 0, 
			0, 3, 
			192, 6,
			917504, 17,
			8388608, 23,
			49152, 14
		};
		// rbPropActions may not be longer than the six mask and shift pairs. For example, 917504
		// is 0xE0000 with shift 17, so the group holds the rendering bits.
		for(int i = 0; i < rbPropActions.length; i++){
			int mask = maskoff[2*i];
			int off = maskoff[2*i+1];
			int v = (opts & mask) >> off;
			// a zero mask means the group is not set from the display options
			if(mask != 0) rbPropActions[i].setSelectedIndex(v);
		}
		int nav = (opts >> 3) & 7;
		int navi = -1;
		// The last matching entry wins. If none matches, navi stays -1.
		for(int i = 0; i < navmodeMap.length; i++){
			if(navmodeMap[i] == nav){
				navi = i;
			}
		}
		navmodeActions.setSelectedIndex(navi);
		// display option bits in the order of flagPropActions
		int[] flags = new int[]{
			256,
			4,
			1024,
			512,
			2048,
			4096,
			16777216,
			8192,
			67108864,
			65536,
			33554432,
		};
		// flagPropActions must have at least as many entries as flags.
		for(int i = 0; i < flags.length; i++){
			boolean v = (opts & flags[i]) != 0; 
			flagPropActions[i].setSelected(v);
		}
		implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
	}
	
	private InputStream tryToGetResource(String s){
		InputStream in = null;
		if(MFileFormatUtil.isURLOrFileName(s)){
			beginHourglass();
			try{
				Object o = applet;
				String res = s;
				if(applet == null){
					o = this;
					// Class.getResourceAsStream resolves a name without a leading slash against
					// this class's package, so the slash makes it relative to the class path root.
					if(!s.startsWith("/")) res = "/" + s;
				}
				in = o.getClass().getResourceAsStream(res);
			}catch(Exception ex){
				// Failure gives null, as does a string that is neither a URL nor a file name. The
				// hourglass still ends in the finally block.
				return in;
			}finally{
				endHourglass();
			}
		}
		return in;
	}
	
	/**
	 * Errors are shown in a dialog and give null. An empty array is never returned.
	 */
	protected Molecule[] readMols(File f, String opts){
		MolInputStream mis = null;
		MolImportIface imp = null;
		int metaOpts = 0;
		try{
			String[] fopts = MFileFormatUtil.splitFormatAndOptions(opts);
			metaOpts = MFileFormatUtil.preprocessFormatAndOptions(fopts);
			FileInputStream fis = new FileInputStream(f);
			mis = new MolInputStream(fis, fopts[0]);
			imp = MolLoader.createImporter(mis, fopts[1], debug);
		}catch(SecurityException sex){
			JOptionPane.showMessageDialog(this,
				"Cannot load file "+f.getName()+":\n"+sex.toString(),
				"Security error", JOptionPane.ERROR_MESSAGE);
		}catch(IncompatibleClassChangeError ex){
			callback("error", ex);
		}catch(FileNotFoundException ex){
			JOptionPane.showMessageDialog(this,
				"File "+f.getName()+" not found",
				"File not found", JOptionPane.ERROR_MESSAGE);
		}catch(IOException ex){
			JOptionPane.showMessageDialog(this,
				"Cannot read file "+f.getName()+"\n"+ex.toString(),
				"File not found", JOptionPane.ERROR_MESSAGE);
		}
		if(imp != null){
			Molecule m = new RgMolecule();
			try{
				// Meta option bit 1 set: the whole file is read into a single molecule.
				if((metaOpts & 1) != 0){
					// all molecules of the file read into one
					if((m = MolLoader.readMultiSet(imp, m)) != null){
						Molecule[] mols = new Molecule[1];
						mols[0] = m;
						return mols;
					}
					return null;
				}
				Vector v = new Vector();
				// readMol fills the given molecule, so each loop needs a fresh one. The one left
				// after the failed read is dropped.
				for(; imp.readMol(m); m = new RgMolecule()){
					v.addElement(m);
				}
				if(v.size() <= 0) return null;
				Molecule[] mols = new Molecule[v.size()];
				v.copyInto(mols);
				return mols;
			}catch(IOException ex){
				JOptionPane.showMessageDialog(this,
					"Cannot read file "+f.getName()+"\nError in line "
					+mis.getLineCount()+"\n"+ex.toString(),
					"Read error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		return null;
	}
	
	private MolLoader createLoader(InputStream in, String location, 
			long id, String fmtopts, boolean script) throws MalformedURLException, SecurityException
	{
		MolLoader l = null;
		
		// Loader ids in [65792, 66047) get the "S" option added: null becomes "S", "" becomes "S",
		// and "mol" becomes "mol,S".
		if(id >= 65792L && id < 66047L){
			if(fmtopts == null) fmtopts = "S";
			else{
				if(fmtopts.length() > 0) fmtopts += ",";
				fmtopts += "S";
			}
		}
		if(in != null){
			String[] parts = MFileFormatUtil.splitFormatAndOptions(fmtopts);
			// With no format given, a format found from the location alone is put in front, as
			// "format:options".
			if(parts[0] == null){
				if((parts[0] = MFileFormatUtil.getUnguessableFormat(location)) != null){
					fmtopts = parts[0]+":";
					if(parts[1] != null) fmtopts += parts[1];
				}
			}
			l = new MolLoader(in, fmtopts, id, this, script);
		}else{
			URL base;
			if(applet == null) base = null;
			else{
				// In an applet, templates are resolved against the code base and all other
				// locations against the document base. Without an applet there is no base.
				if(location.startsWith("beldetia/marvin/templates/")){
					base = applet.getCodeBase();
				}else{
					base = applet.getDocumentBase();
				}
			}
			l = new MolLoader(base, location, id, this, fmtopts, script);
		}
		l.setExtra("common.swing.ExceptionFrame");
		return l;
	}
	
	/**
	 * Called outside the loaders lock: ends the hourglass once for each loader removed, so begin
	 * and end counts stay paired.
	 */
	protected final void killLoaders(long minId, long maxId){
		int numKilled = killLoaders0(minId, maxId);
		for(int i = 0; i < numKilled; i++) endHourglass();
	}
	
	private final int killLoaders0(long minId, long maxId){
		int numKilled = 0;
		synchronized(loaders){
			// Walks backwards so that removing an element does not skip the next one. Both id
			// bounds are inclusive.
			for(int i = loaders.size()-1; i >= 0; i--){
				MolLoader l = (MolLoader)loaders.elementAt(i);
				long id = l.getId();
				if(id >= minId && id <= maxId){
					loaders.removeElementAt(i);
					numKilled++;
					l.die();
				}
			}
		}
		return numKilled;
	}
	
	public File getFile(){
		return moleculeFile;
	}
	
	public Color showBackgroundColorChooserDialog(Component component, Color color)
	{
		JColorChooser pane = backgroundColorChooserPane;
		if(pane == null){
			backgroundColorChooserPane = pane = new JColorChooser();
		}
		return SwingUtil.showColorChooserDialog(component, "Choose Background Color", color, pane);
	}

	public JColorChooser getForegroundColorChooser(){
		JColorChooser pane = foregroundColorChooserPane;
		if(pane == null){
			foregroundColorChooserPane = pane = new JColorChooser();
		}
		return pane;
	}

	public Color chooseForegroundColor(Component parent, Color c){
		JColorChooser[] ccpane = new JColorChooser[1];
		ccpane[0] = foregroundColorChooserPane;
		c = chooseColor(parent, c, ccpane);
		// Keeps the pane made by chooseColor so later calls reuse it.
		if(foregroundColorChooserPane == null) foregroundColorChooserPane = ccpane[0];
		return c;
	}

	public static Color chooseColor(Component parent, Color c, JColorChooser[] ccpane){
		ResourceBundle rc = RESOURCES;
		String s = rc.getString("colorChooseDialogTitle");
		// A passed pane is reused only when the array has exactly one element. A newly made pane
		// is stored back in ccpane[0] for reuse.
		JColorChooser pane = (ccpane == null || ccpane.length != 1) ? null : ccpane[0];
		if(pane == null){
			pane = new JColorChooser();
			if(ccpane != null && ccpane.length > 0) ccpane[0] = pane;
		}
		return SwingUtil.showColorChooserDialog(parent, s, c, pane);
	}
	
	public final void setFile(File f){
		File old = moleculeFile;
		// A directory clears the file and becomes the working directory. A file sets the directory
		// to its parent. The event carries f as given.
		if(f == null){
			moleculeFile = null;
			setDirectory(null);
		}else{
			if(f.isDirectory()){
				moleculeFile = null;
				setDirectory(f);
			}else{
				moleculeFile = f;
				String dir = f.getParent();
				setDirectory(dir != null ? new File(dir) : null);
			}
		}
		changeListeners.firePropertyChange("file", old, f);
	}
	
	public File getDirectory(){
		return moleculeDirectory;
	}
	
	public final void setDirectory(File wd){
		File old = moleculeDirectory;
		moleculeDirectory = wd;
		changeListeners.firePropertyChange("directory", old, wd);
	}
	
	public File getImageFile(){
		return imageFile;
	}
	
	public URL getImageSaveURL(){
		return imageSaveURL;
	}
	
	public void setImageSaveURL(URL url){
		imageSaveURL = url;
	}
	
	public URL getImageShowURL(){
		return imageShowURL;
	}
	
	public void setImageShowURL(URL url){
		imageShowURL = url;
	}
	
	public final void setImageFile(File f){
		File old = imageFile;
		imageFile = f;
		changeListeners.firePropertyChange("imageFile", old, f);
	}
	
	public Object callback(String method, Object arg){
		if(method.equals("hourglass"))
		{
			// Always answers TRUE, whatever arg is.
			if(arg.equals("begin")){ beginHourglass(); }
			else if(arg.equals("end")){ endHourglass(); }
			return Boolean.TRUE;
		}
		if(method.equals("setFileFromLoadSave"))
		{
			File f = (File)loadsave.callback("getFile", null);
			setFile(f);
			ActionEvent ev = new ActionEvent(this, 0, "file");
			fireActionEvent(ev);
			return null;
		}
		if(method.equals("error"))
		{
			if(arg instanceof SecurityException){
				firewallError((SecurityException)arg, null);
			}else if(arg instanceof IncompatibleClassChangeError){
				// This error is reported only once per panel. The message is queued in runArgs and
				// shown later on the event thread.
				if(incompatibleClassErrorDisplayed) return null;
				incompatibleClassErrorDisplayed = true;
				System.err.println("Incompatible classes. Check your CLASSPATH.");
				((Throwable)arg).printStackTrace();
				String[] msg = new String[]{
					"I loaded a class file that is incompatible with me.\n"+
					"You might have the Marvin class library in your CLASSPATH,\n"+
					"and it interferes with my classes.\n"+
					"Please do not use global CLASSPATH settings!",
					"Incompatible class loaded"
				};
				runArgs.addElement(msg);
				SwingUtilities.invokeLater((Runnable)this);
			}else{
				// Otherwise arg is expected as {Throwable, message String} or {SecurityException,
				// URL}.
				Object[] args = (Object[])arg;
				if(args[0] instanceof Throwable){
					Throwable ex = (Throwable)args[0];
					if(args[1] instanceof String){ //message
						error((String)args[1], ex);
					}else if(args[1] instanceof URL){
						URL u = (URL)args[1];
						firewallError((SecurityException)ex, u.getProtocol());
					}
				}
			}
			return null;
		}
		if(method.equals("getFromMolCache")){
			Object cached = molCache.get(arg);
			if(cached != null && debug > 0){
				System.err.println("CACHE --> "+arg);
			}
			return cached;
		}
		if(method.equals("MolLoaderFinished")){
			MolLoader l = (MolLoader)arg;
			long id = l.getId();
			File f;
			if((f = l.getFile()) != null && id == 0 && l.isSecondRun())	{
				synchronized(getMolPanelLock()){
					setFile(f);
					if(loadsave != null) loadsave.callback("setFile", f);
				}
			}
			if(!l.isSecondRun()){
				// Results of loaders with ids in [196608, 262144) are always cached by path; other
				// results are cached only when cacheMols is set.
				boolean preloaded = (id >= 196608L && id < 262144L);
				if(!l.isSecondRun()){
					Molecule[] mols = l.getMols();
					String path = l.getPath();
					if((preloaded || cacheMols) && path != null && mols != null){
						int size = molCache.size();
						molCache.put(path, mols);
						if(debug > 0 && molCache.size() > size) System.err.println("CACHE <-- "+path);
					}
				}
				synchronized(loaders){
					int n = loaders.size();
					loaders.removeElement(l);
					// The loader was already removed by killLoaders, which also ended its
					// hourglass, so no second run is scheduled. The returned object is non-null
					// only in this case.
					if(loaders.size() != n - 1){ // loader was no longer in the list
						return new Object();
					}
					// start the next waiting loader
					Enumeration e = loaders.elements();
					while(e.hasMoreElements()){
						MolLoader ll = (MolLoader)e.nextElement();
						if(!ll.isAlive()){
							ll.startThread();
							break;
						}
					}
				}
				// The first run ends on the loader thread; the second run is done on the event
				// thread, and only that run ends the hourglass.
				l.initSecondRun(this);
				SwingUtilities.invokeLater(l); //second run by awt thread
			}else{
				endHourglass();
			}
		}else if(method.equals("getParameter")){
			return getParameter((String)arg);
		}else if(method.equals("setAutoScale")){
			setAutoScale(((Boolean)arg).booleanValue());
		}else if(method.equals("getApplet")){
			return getApplet();
		}else if(method.equals("getDebug")){
			return new Integer(debug);
		}
		return null;
	}
	
	private void fireActionEvent(ActionEvent ev){
		// Listeners are called in the order they were added, on the caller's thread.
		for(int i = 0; i < actionListeners.size(); i++){
			ActionListener l = (ActionListener)actionListeners.elementAt(i);
			l.actionPerformed(ev);
		}
	}
	
	public void setMarvinViewVisible(boolean in3d, MDocument doc,
                                        String text, String title)
	{
		new JFrame("Title");
		CallbackIface q = null;
		try
		{
			// On a SecurityException q stays null and no viewer is opened.
			q = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", this);
		}catch(SecurityException sex){
			firewallError(sex, null);
		}
		if(q != null){
			q.callback("setIndex", new Integer(0));
			q.callback("setMolPanel", this);
			q.callback("setSketchDoc", doc);
			q.callback("setText", text);
			// The panel dimension is given as 3 or 2, followed by the title.
			q.callback("newPanel", new Object[]{new Integer(in3d ? 3 : 2), title});
		}
	}
	
}
