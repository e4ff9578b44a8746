package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Vector;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * MolPanel is a generic interface of the <I>MarvinSketch</I> and
 * <I>MarvinView</I> main panel.
 */
public abstract class MolPanel
		extends JPanel
		implements CallbackIface,
		           Runnable, ClipboardOwner, KeyListener, ActionListener,
		           DispOptConsts,
		           PropertyChangeListener,
		           ParentPanelIface
		           {
	/**
	 * This text is appended to the error shown when loading fails with a SecurityException.
	 */
	private static final String NEW_THREAD_BUG_DESC;

	public final MolPainterCommon painterCommon = new MolPainterCommon();

	private Color molbg;

	//======================================
	// Parent panel related stuff

	/**
	 * @serial
	 */
	public PropertyChangeSupport changeListeners = null;

	//======================================
	// Looks intern stuff
	protected boolean autoScale = false;

	//======================================
	// Menu related stuff
	protected Vector menuBarChangeListeners = new Vector();
	protected Vector actionListeners        = new Vector();

	//======================================

	private transient Vector loaders;

	private UserSettings userSettings;

	/**
	 * "DEFAULT" is the format id until setFormat is called.
	 */
	private String molFormat = "DEFAULT"; // the molecule format id

	//======================================
	// User menu actions here

	// File
	private MAction[] saveimgActions; // save image menuitems
	private MAction[] postimgActions; // post image menuitems

	// Edit
	private MAction[]   navigationActions;
	private MAction     copyAction;
	private MAction     copySMILESAction;
	private MAction     pasteAction;
	private MAction     editSourceAction;
	private MAction     editPreferencesAction;
	// Help
	private MAction     helpContentsAction;
	private MAction     helpQuickAction;
	private MAction     aboutJVMAction;
	private MAction     aboutMarvinAction;
	// View
	private MAction     choosebgAction;
	private MAction     whitebgAction;
	private MAction     blackbgAction;
	// Tools
	private MAction     aromatizeAction;
	private MAction     dearomatizeAction;
	private MAction     regenBondsAction;
	private MAction     hAtomsAddAction;
	private MAction     hAtomsRemoveAction;
	private MAction     contractSgroupAction;
	private MAction     expandSgroupAction;
	private MAction     clean2dAction;
	private MAction     clean3dAction;
	private MAction     clean2dWedgeBondsAction;
	private MAction     clean3dSelectConformerAction;
	private MAction     resetView;

	/**
	 * Window/Open new MoleculeSpace
	 */
	private MAction openMSpaceAction;

	// Navigation (toogle actions)
	protected ToggleButtonActionGroup navmodeActions; // navigation modes
	private ToggleButtonActionGroup clean2dOptActions;
	private ToggleButtonActionGroup clean3dOptActions;
	private ToggleButtonActionGroup aromatizeLevelActions;
	private ToggleButtonAction      animDragToSpinAction;

	private double animFPS;
	private double animDelay;


	private transient MAction[] pluginActions;


    /**
     * Registers new <I>listener</I> to receive property change events.
     * Listeners are notified about change of property as
     * <code>firePropertyChange("propertyName", old value, new value)</code>.
     * @see java.beans.PropertyChangeSupport
     */
    public void addPropertyChangeListener(final PropertyChangeListener l) {
		// changeListeners starts as null and is used right below, so createVecs runs first.
		createVecs();
		super.addPropertyChangeListener(l);
        changeListeners.addPropertyChangeListener(l);
        // The panel does not register itself with userSettings, and userSettings may still be null
        // here.
        if (l != this && userSettings != null) {
            userSettings.addPropertyChangeListener(l);
        }
    }


    /**
     * Removes <I>listener</I> from receiving property change events.
     * @see java.beans.PropertyChangeSupport
     */
    public void removePropertyChangeListener(final PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
		createVecs();
        changeListeners.removePropertyChangeListener(l);
        userSettings.removePropertyChangeListener(l);
    }


/**
 * Sets popup menu heavy weight. This is needed only if the menu contains a
 * heavy weight component.
 */
public static void setPopupHeavyWeight(final Component c){
    final JPopupMenu p;
    if (c instanceof JPopupMenu){
        p = (JPopupMenu)c;
    }else if (c instanceof JMenu){
        p = ((JMenu)c).getPopupMenu();
    }else{
        return;
    }
    p.setLightWeightPopupEnabled(false);
    // Nested JMenus are handled by recursion. Components that are neither a popup menu nor a menu
    // are left unchanged.
    for (int i=0; i<p.getComponentCount(); i++){
        setPopupHeavyWeight(p.getComponent(i));
    }
}

/**
 * Listen for menuBar changes.
 * <UL>
 * <B>Parameters:</B>
 *    <LI><B>l</B> object that implements
 *    {@link beldetia.marvin.common.swing.MenuBarChangeListener MenuBarChangeListener}
 * </UL>
 */
public void addMenuBarChangeListener(final MenuBarChangeListener l){
    // Adding the same listener twice has no effect.
    if (menuBarChangeListeners.contains(l)){
        return;
    }
    menuBarChangeListeners.addElement(l);
}

/**
 * Interface to catch menu or tool bar events (like Generate 2D coordinates).
 * Listen for menuBar actions (Menu actions and listener
 * relations are created simultaneously).
 * <UL>
 * <B>Parameters:</B>
 *    <LI><B>l</B> object that implements
 *    {@link java.awt.event.ActionListener ActionListener}
 * </UL>
 */
public void addActionListener(final ActionListener l){
    // Without this check, a repeated add would attach the listener to every action twice, and each
    // event would be delivered twice.
    if (actionListeners.contains(l)){
        return;
    }
    actionListeners.addElement(l);
    addActionListenerToMyActions(l);
}

/**
 * Every action field must already be set before a listener is added. Only pluginActions may be
 * null.
 */
private void addActionListenerToMyActions(final ActionListener l){
    for (int i = 0; i < saveimgActions.length; i++){
        saveimgActions[i].addActionListener(l);
    }

    for (int i = 0; i < postimgActions.length; i++){
        postimgActions[i].addActionListener(l);
    }

    for (int i = 0; i < navigationActions.length; i++){
        navigationActions[i].addActionListener(l);
    }

    copyAction.addActionListener(l);
    copySMILESAction.addActionListener(l);
    pasteAction.addActionListener(l);
    editSourceAction.addActionListener(l);
    editPreferencesAction.addActionListener(l);
    helpContentsAction.addActionListener(l);
    helpQuickAction.addActionListener(l);
    aboutJVMAction.addActionListener(l);
    aboutMarvinAction.addActionListener(l);
    choosebgAction.addActionListener(l);
    whitebgAction.addActionListener(l);
    blackbgAction.addActionListener(l);

    aromatizeAction.addActionListener(l);
    dearomatizeAction.addActionListener(l);
    regenBondsAction.addActionListener(l);
    hAtomsAddAction.addActionListener(l);
    hAtomsRemoveAction.addActionListener(l);
    contractSgroupAction.addActionListener(l);
    expandSgroupAction.addActionListener(l);
    clean2dAction.addActionListener(l);
    clean3dAction.addActionListener(l);
    clean2dOptActions.addActionListener(l);
    clean3dOptActions.addActionListener(l);
    clean2dWedgeBondsAction.addActionListener(l);
    clean3dSelectConformerAction.addActionListener(l);
    aromatizeLevelActions.addActionListener(l);
    resetView.addActionListener(l);

    animDragToSpinAction.addActionListener(l);

    if (pluginActions !=  null){
        for (int i = 0; i < pluginActions.length; i++){
            pluginActions[i].addActionListener(l);
        }
    }

        navmodeActions.addActionListener(l);
        openMSpaceAction.addActionListener(l);
}

/**
 * Remove listener to menu or tool bar events.
 * @see #addActionListener
 */
public void removeActionListener(final ActionListener l){
    // This must detach from the same actions that addActionListenerToMyActions attaches to, or a
    // removed listener would keep getting events.
    actionListeners.removeElement(l);
    for (int i = 0; i < saveimgActions.length; i++){
        saveimgActions[i].removeActionListener(l);
    }

    for (int i = 0; i < postimgActions.length; i++){
        postimgActions[i].removeActionListener(l);
    }

    for (int i = 0; i < navigationActions.length; i++){
        navigationActions[i].removeActionListener(l);
    }

    copyAction.removeActionListener(l);
    copySMILESAction.removeActionListener(l);
    pasteAction.removeActionListener(l);
    editSourceAction.removeActionListener(l);
    editPreferencesAction.removeActionListener(l);
    helpContentsAction.removeActionListener(l);
    helpQuickAction.removeActionListener(l);
    aboutJVMAction.removeActionListener(l);
    aboutMarvinAction.removeActionListener(l);
    choosebgAction.removeActionListener(l);
    whitebgAction.removeActionListener(l);
    blackbgAction.removeActionListener(l);

    aromatizeAction.removeActionListener(l);
    dearomatizeAction.removeActionListener(l);
    regenBondsAction.removeActionListener(l);
    hAtomsAddAction.removeActionListener(l);
    hAtomsRemoveAction.removeActionListener(l);
    contractSgroupAction.removeActionListener(l);
    expandSgroupAction.removeActionListener(l);
    clean2dAction.removeActionListener(l);
    clean2dWedgeBondsAction.removeActionListener(l);
    clean3dAction.removeActionListener(l);
    clean2dOptActions.removeActionListener(l);
    clean3dOptActions.removeActionListener(l);
    aromatizeLevelActions.removeActionListener(l);
    clean3dSelectConformerAction.removeActionListener(l);
    resetView.removeActionListener(l);

    animDragToSpinAction.removeActionListener(l);

    if (pluginActions !=  null){
        for (int i = 0; i < pluginActions.length; i++){
            pluginActions[i].removeActionListener(l);
        }
    }

        navmodeActions.removeActionListener(l);
        openMSpaceAction.removeActionListener(l);
}

public void setBackground(final Color c){
	// The old color is read before super.setBackground replaces it, so the event carries the real
	// previous value.
	final Object old = super.getBackground();
    super.setBackground(c);
	// The color is stored as a property in ColorParser string form, and the typed Color goes to
	// listeners.
	changeProperty("background", ColorParser.toString(c));
	if (changeListeners != null){
        changeListeners.firePropertyChange("background", old, c);
    }
	// A repaint happens only when the color changes, or when there was no previous color.
	if (old == null || !(c.equals(old))){
        repaintMols();
    }
}

/**
 * Get the number of the molecules managed in the MolPanel.
 */
public abstract int getMolCount();

/**
 * Get molecule by index.
 */
public abstract MDocument getDocument(int index);

/**
 * Repaint molecule's screen representation.
 */
public abstract void repaintMolComponent(int index);

protected abstract String getHelpPropertyName();

protected abstract String getQuickHelpPropertyName();

public Color getMolbg() {
	return molbg;
}

public void setMolbg(final Color c){
    final Object old = molbg;
	// The field and the painter are updated together, and the old value was captured before the
	// assignment.
	painterCommon.setBackground(molbg = c);
    if (changeListeners != null){
        changeListeners.firePropertyChange("molbg", old, c);
    }
    if (old == null || !(c.equals(old))){
        repaintMols();
    }
}

public final void setSketchMolbg2d(final Color c){
	// The property string is written before userSettings is updated.
	changeProperty("sketchMolbg2d", ColorParser.toString(c));
	userSettings.setSketchMolbg2d(c);
}

public final void setSketchMolbg3d(final Color c){
	changeProperty("sketchMolbg3d", ColorParser.toString(c));
	userSettings.setSketchMolbg3d(c);
}

public final void setViewMolbg2d(final Color c){
	changeProperty("viewMolbg2d", ColorParser.toString(c));
	userSettings.setViewMolbg2d(c);
}

public final void setViewMolbg3d(final Color c){
	changeProperty("viewMolbg3d", ColorParser.toString(c));
	userSettings.setViewMolbg3d(c);
}

public abstract Color getDefaultMolbg();

public abstract void setDefaultMolbg(Color c);

public int getDispopts(){
    return painterCommon.getDispopts();
}

public void setDispopts(final int opts,
                        final boolean save, final boolean setmenus){
    // The old options are kept so fireDispoptsChange and the saved user properties can compare old
    // and new values.
    final int opts0 = painterCommon.getDispopts();
    painterCommon.setDispopts(opts);
    if (setmenus) setDispoptsMenuItems();

    if (save) changeUserDispoptsProperties(opts0, opts);

    if (fireDispoptsChange(opts0)) repaintMols();
    // navigation mode bits changed
    if ((opts0 & 0x38) != (opts & 0x38)){
        initCursor();
    }
}

/**
 * Getter for property "implicitH".
 */
public String getImplicitH(){
    return painterCommon.getImplicitH();
}

/**
 * Setter for property "implicitH".
 * @param s one of valid implicit H property names defined in the class
 * MolPainterCommon.
 */
public void setImplicitH(final String s){
    final int i = MolPainterCommon.getImplicitHFlagsOf(s);
    // The implicit H mode takes the two lowest bits (mask 3). They are cleared first, so the old
    // mode cannot mix with the new flags.
    setDispopts((painterCommon.getDispopts() & (~3)) | i,
           false, true);
}

public void setSketchImplicitH(final String s){
    MolPainterCommon.getImplicitHFlagsOf(s);
    changeProperty("sketchImplicitH", s);
    userSettings.setSketchImplicitH(s);
}

public void setViewImplicitH(final String s){
    MolPainterCommon.getImplicitHFlagsOf(s);
    changeProperty("viewImplicitH", s);
    userSettings.setViewImplicitH(s);
}

protected abstract String getDefaultImplicitHPropertyName();

public abstract String getDefaultImplicitH();

public abstract void setDefaultImplicitH(String s);

/**
 * Is explicit H atom visibile?
 */
public boolean getExplicitH(){
    return painterCommon.isExplicitHVisible();
}

/**
 * Set visibility of explicit H atoms.
 */
public void setExplicitH(boolean show){
    // Explicit H visibility is bit 2 (value 4).
    final int h = (show) ? 4 : 0;
    setDispopts((painterCommon.getDispopts() & (~4)) | h,
           false, true);
}

public void setViewExplicitH(final boolean v){
    changeProperty("viewExplicitH", v ? "on" : "off");
    userSettings.setViewExplicitH(v);
}

/**
 * The base class always reports explicit H as the default and ignores changes. Subclasses may
 * override this.
 */
public boolean getDefaultExplicitH(){
	return true;
}

public void setDefaultExplicitH(final boolean v){
}

public String getDefaultExplicitHPropertyName(){
	return null;
}

public String getAnyBond(){
    return painterCommon.getAnyBond();
}

public void setAnyBond(final String s){
    // The options are captured before setAnyBond so that fireDispoptsChange can detect a change in
    // the any-bond flags.
    final int opts0 = painterCommon.getDispopts();
    painterCommon.setAnyBond(s);
    if (fireDispoptsChange(opts0)){
        repaintMols();
    }
}

public void setSketchAnyBond(final String s){
    MolPainterCommon.getAnyBondFlagsOf(s);
    changeProperty("sketchAnyBond", s);
    userSettings.setSketchAnyBond(s);
}

public void setViewAnyBond(final String s){
    MolPainterCommon.getAnyBondFlagsOf(s);
    changeProperty("viewAnyBond", s);
    userSettings.setViewAnyBond(s);
}

public abstract String getDefaultAnyBond();

public abstract String getDefaultAnyBondPropertyName();

/**
 * Test the visibility of an AtomBasicSet.
 * @param i bit number in the atomSets bit field.
 */
public boolean isAtomSetVisible(final int i){
	// A set bit means the set is hidden, so a clear bit means visible. Java uses only the low 6
	// bits of a long shift count, so i = 64 reads the same bit as i = 0.
	return (((painterCommon.invisibleSets >> i) & 1) == 0);
}

public void setAtomSetVisible(final int i, final boolean v){
    long sets = painterCommon.invisibleSets;
    // This shift also uses only the low 6 bits of i. Setting v = true clears the bit, which makes
    // the set visible.
    final long f = 1L << i;
    sets = (v) ? (sets & ~f) : (sets | f) ;
    setInvisibleSets(sets);
}

/**
 * Get bit string of invisible atom sets.
 */
public long getInvisibleSets(){
    return painterCommon.invisibleSets;
}

public void setInvisibleSets(final long v){
    final long old = painterCommon.invisibleSets;
    // The event is fired and the panel repainted only when the bit field actually changes.
    if (old != v){
        painterCommon.invisibleSets = v;
        changeListeners.firePropertyChange("invisibleSets",
            Long.valueOf(old), Long.valueOf(v));
        repaintMols();
    }
}

/**
 * Get default color of an arbitrary AtomBasicSet.
 * @param i bit number of the set in AtomBasicSet.
 */
public Color getAtomSetColor(final int i){
    return painterCommon.getAtomSetColor(i, null);
}

/**
 * Change default color of an arbitrary AtomBasicSet.
 * @param i bit number of the set in AtomBasicSet.
 */
public void setAtomSetColor(final int i, final Color color){
    final Color old = painterCommon.getAtomSetColor(i, null);
    // The panel is repainted only when the color differs from the current one.
    if (!color.equals(old)){
        painterCommon.setAtomSetColor(i, color);
        repaintMols();
    }
}

public Color getBondSetColor(final int i){
	return painterCommon.getBondSetColor(i, null);
}

public void setBondSetColor(final int i, final Color color){
	// Bond set numbers run from 1 to 63, so 0 and anything above 63 are rejected before any color
	// is looked up.
	if (i < 1 || i > 63){
		throw new IllegalArgumentException("invalid bond set sequence number "+
			    i);
    }
    final Color old = painterCommon.getBondSetColor(i, null);
    if (!color.equals(old)){
        painterCommon.setBondSetColor(i, color);
        repaintMols();
    }
}

public void setViewNavmode2d(final String s){
    userSettings.setViewNavmode2d(s);
}

public void setViewNavmode3d(final String s){
    userSettings.setViewNavmode3d(s);
}

public abstract void setDefaultNavmode(String s);

public String getNavmode(){
	// The mode index sits in bits 3 to 5. For example, dispopts 0x18 gives (0x18 >> 3) & 7 = 3,
	// which is MM_MODES[3].
	return DispOptConsts.MM_MODES[
        (painterCommon.getDispopts() >> 3) & 7];
}

public void setNavmode(final String s){
	final int m = getNavmodeFlags(s);
	if (m >= 0){
	    setDispopts((painterCommon.getDispopts() & (~0x38)) | m,
               false, true);
	}else{
		throw new IllegalArgumentException("setNavmode(\"" + s +
		    "\"): bad argument");
    }
}

private static int getNavmodeFlags(final String s){
	for (int i=0; i < DispOptConsts.MM_MODES.length; i++){
		if (DispOptConsts.MM_MODES[i].equals(s)){
			// Mode index i is stored as i << 3. Index 2, for example, becomes 0x10. A name that is
			// not found gives -1, and setNavmode rejects it.
			final int m = i << 3;
			return m;
        }
    }
	return -1;
}

protected abstract void nextTransformMode();

public void setAtomsize(final double l){
    userSettings.setAtomSize(l);
	changeProperty("atomsize", String.valueOf(l));
}

public double getBondSpacing(){
    return painterCommon.getBondSpacing();
}

public void setBondSpacing(final double w){
    painterCommon.setBondSpacing(w);
    userSettings.setBondSpacing(w);
	changeProperty("bondSpacing", String.valueOf(w));
}

public void setAtomFont(final Font f){
    painterCommon.getBaseFont();
	painterCommon.setBaseFont(f);
    userSettings.setAtomFont(f);
	// Only the font family is stored as the property, not its size or style.
	changeProperty("atomFont", f.getFamily());
}

public boolean getAutoScale(){
	return autoScale;
}

public void setAutoScale(final boolean as){
	final Object old = Boolean.valueOf(autoScale);
	autoScale = as;
	changeProperty("autoscale", String.valueOf(as));
	changeListeners.firePropertyChange("autoscale", old, Boolean.valueOf(as));
}

public void setWireThickness(final double d){
	painterCommon.setWireThickness(d);
    userSettings.setWireThickness(d);
	changeProperty("wireThickness", String.valueOf(d));
}

public void setStickThickness(final double d){
	painterCommon.setStickThickness(d);
    userSettings.setStickThickness(d);
	changeProperty("stickThickness", String.valueOf(d));
}

public double getBallRadius(){
    return painterCommon.getBallRadius();
}

public void setBallRadius(final double r){
	painterCommon.setBallRadius(r);
    userSettings.setBallRadius(r);
	changeProperty("ballRadius", String.valueOf(r));
}

public String getFormat(){
	return molFormat;
}

public void setFormat(final String s){
	// createVecs runs before changeListeners is used for the format event.
	createVecs();
	final String old = molFormat;
	molFormat = s;
    changeProperty("format", s);
    changeListeners.firePropertyChange("format", old, molFormat = s);
}

public int getChiralitySupport(){
    return painterCommon.getChiralitySupport();
}

/**
 * Setter for property chiralitySupport.
 *
 * @see beldetia.marvin.paint.DispOptConsts
 */
public void setChiralitySupport(final int l){
    // Chirality support takes bits 14 and 15 (mask 0xc000), so l must be 0 to 3. For example, l =
    // 2 gives 0x8000, while l = 4 would give 0x10000, the E/Z bit. This is the only bit setter
    // here that passes save = true.
    setDispopts((painterCommon.getDispopts() & ~0xc000) |
            (l << 14), true, true);
}

public boolean isAbsLabelVisible(){
    return painterCommon.isAbsLabelVisible();
}

public void setAbsLabelVisibility(final boolean l){
    // The absolute-stereo label flag is bit 25 (0x2000000).
    final int h = l ? 0x2000000 : 0;
	setDispopts((painterCommon.getDispopts() & ~0x2000000) | h,
           false, true);
}

public boolean isAtomSymbolsVisible(){
    return (painterCommon.getDispopts() & 0x400) != 0;
}

public void setAtomSymbolsVisible(final boolean v){
    // Atom symbol visibility is bit 10 (0x400).
    final int h = (v) ? 0x400 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x400)) | h,
           false, true);
}

public boolean isEzVisible(){
    return (painterCommon.getDispopts() & 0x10000) != 0;
}

public void setEzVisible(final boolean v){
    // E/Z label visibility is bit 16 (0x10000).
    final int h = (v) ? 0x10000 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x10000)) | h,
           false, true);
}

public boolean isBondLengthVisible(){
    return (painterCommon.getDispopts() & 0x2000) != 0;
}

public void setBondLengthVisible(final boolean v){
    // Bond length visibility is bit 13 (0x2000).
    final int h = (v) ? 0x2000 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x2000)) | h,
           false, true);
}

/**
 * Are the rgroup labels of rgroup atoms visible?
 */
public boolean isRgroupsVisible(){
    return (painterCommon.getDispopts() & 0x4000000) != 0;
}

public void setRgroupsVisible(final boolean v){
    // R-group label visibility is bit 26 (0x4000000).
    final int h = (v) ? 0x4000000 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x4000000)) | h,
           false, true);
}

//================================================================
// Loader stuff

public final void startLoader(String s, String fmtopts, final long id,
                        final boolean script){

    InputStream in = null;
    // A null or blank source returns before beginHourglass, so no endHourglass is owed.
    if (s == null || s.trim().length() == 0){
    	return;
    }

    // For scripts, no stream is opened and s is passed on unchanged.
    if (!script){
    	// A null fmtopts means the options are still joined to the file name, so they are split
    	// off here. Missing options become "", so createLoader never gets null options on this
    	// path.
    	if (fmtopts == null){
    	    final String[] result = MFileFormatUtil.splitFileAndOptions(s);
    	    s = result[0];
    	    fmtopts = result[1] == null ? "" : result[1];
        }
    	in = tryToGetResource(s);
    }

    beginHourglass();
    MolLoader l = null;
    try{
        l = createLoader(in, s, id, fmtopts, script);
    }catch (SecurityException sex){
    	error("Cannot load molecule file " + s + "\n\n" + NEW_THREAD_BUG_DESC,
    			sex);
    }catch (MalformedURLException ex){
    	error("Cannot form valid URL for molecule file loading.\n"
    			+ "Filename: " + s + "\nInternal molecule id: " + id, ex);
    }finally{
        // Every path that ends without a loader, whether from one of the caught exceptions or a
        // null from createLoader, must end the hourglass begun above. Because this return is
        // inside finally, any other exception from createLoader is discarded as well.
        if (l == null){
        	endHourglass();
            return;
        }
    }
    // killLoaders0 is called with this id as both bounds; its return value is how many hourglass
    // calls must be matched, and those endHourglass calls run after the lock is released.
    int numKilled = 0;
    synchronized (loaders){
    	numKilled = killLoaders0(id, id);
    	loaders.addElement(l);
    	// A loader whose contents are already given runs on the calling thread, while the loaders
    	// lock is still held, so nothing else can change the list until it finishes.
    	if (l.contentsSpecified()){
        		l.run(); // do not start thread
    	}else{
            int n = 0;
            for (int i=0; i<loaders.size(); i++){
                if (((MolLoader)(loaders.elementAt(i))).
                	isAlive()){
                	n++;
                }
            }
            // At most two loader threads are started: a new loader gets a thread only if fewer
            // than two loaders in the list are alive. Otherwise it is only queued in the list.
            if (n < 2){
                l.startThread();
            }
    	}

    }
    for (int i=0; i<numKilled; i++){
        endHourglass();
    }
}

public double getAnimFPS(){
	return animFPS;
}

public void setAnimFPS(final double r){
	final Object old = Double.valueOf(animFPS);
	animFPS = r;
	final Object val = Double.valueOf(r);
	// PropertyChangeSupport does not fire when the old and new values are equal and non-null, so
	// setting the same rate sends no event.
	changeListeners.firePropertyChange("animFPS", old, val);
}

public double getAnimDelay(){
	return animDelay;
}

public void setAnimDelay(final double d){
	final Object old = Double.valueOf(animDelay);
	animDelay = d;
	final Object val = Double.valueOf(d);
	changeListeners.firePropertyChange("animDelay", old, val);
}


/**
 * Get Edit->Copy action.
 */
public MAction getCopyAction(){
	return copyAction;
}

/**
 * Get Edit->Copy SMILES action.
 */
public MAction getCopySMILESAction(){
	return copySMILESAction;
}

/**
 * Get Edit->Paste action.
 */
public MAction getPasteAction(){
	return pasteAction;
}

/**
 * Get Edit->Source action.
 */
public MAction getEditSourceAction(){
	return editSourceAction;
}

/**
 * Get Edit->Preferences action.
 */
public MAction getEditPreferencesAction(){
	return editPreferencesAction;
}

/**
 * Get Navigation->Drag to Spin action
 */
public ToggleButtonAction getDragToSpinAction(){
	return animDragToSpinAction;
}

protected abstract void repaintMols();

protected abstract void repaintStatusBar();


}
