/*
 * Holds the default display, sketch, clipboard and file-format settings that components share, and
 * keeps a string copy of each changed value in a Properties table that is persisted to the
 * "marvin.properties" dotfile. Most setters compare the new value with the current one, update the
 * typed field, write its string form into userprops and, for many keys, fire a PropertyChangeEvent
 * to registered listeners; each owner is also registered as such a listener. tryToLoad fills only
 * the raw table from the dotfile and records the file's modification time. checkBeforeSave uses
 * that time to decide whether to overwrite and which keys changed on disk, and save writes through
 * reflection. A static initializer loads a resource bundle whose "order" entry ranks keys and
 * which also supplies descriptions.
 */
package beldetia.marvin.common;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.ColorParser;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A storage for Marvin default settings of various components
 * and persistence support tools.
 *
 */
public class UserSettings implements Serializable, DispOptConsts, CopyOptConstants {
    /**
     * Fixed so that serialized instances stay readable while the class's serial form is unchanged.
     */
    private static final long serialVersionUID = 845433654876173303L;
    
    /**
     * Initial values for sketchArrowHeadLength and sketchArrowHeadWidth below; the tail fields use
     * the same numbers as plain literals.
     */
    public static final double DEFAULT_SKETCH_ARROW_HEAD_LENGTH = 0.6;
    public static final double DEFAULT_SKETCH_ARROW_HEAD_WIDTH = 0.4;

    /** the index of that entry that refers to the personal list of tempaltes. */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;
    
    /**
     * Loaded once by the static initializer; it supplies both the "order" key list and the text
     * returned by getDescription. If it cannot be loaded, the initializer exits the process.
     */
    private static ResourceBundle resources;
    /**
     * Maps a property key to its position in the bundle's "order" list. addPropertyNameInOrder
     * sorts any key missing here after all ranked keys.
     */
    private static Hashtable propertyOrder = new Hashtable();
    /*
     * Stored properties.
     */
    private Properties userprops = new Properties();
    /**
     * Fires events with this object as the source. Owners and plain listeners both land here, but
     * only some setters fire: the colour scheme, background, hydrogen and any-bond setters only
     * update fields and userprops.
     */
    private PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);
    
    /**
     * Each element was also added to changeListeners by addOwner; getOwnerCount reports this
     * vector's size.
     */
    private Vector owners = new Vector(); // the components that belong to this settings.

    /**
     * Both schemes start as the second entry of COLOR_SCHEMES.
     */
    private String sketchColorScheme =  DispOptConsts.COLOR_SCHEMES[1];
    private String viewColorScheme =    DispOptConsts.COLOR_SCHEMES[1];
    private Color sketchMolbg2d = Color.white;
    private Color sketchMolbg3d = Color.black;
    private Color viewMolbg2d = Color.white;
    private Color viewMolbg3d = Color.black;
    private boolean sketchBondDraggedAlong = true;
    private boolean sketchValenceErrorVisible = true;
    private boolean sketchReactionErrorVisible = true;
    /**
     * The hydrogen display modes are passed to MolPainterCommon.getImplicitHFlagsOf by their
     * setters before being stored.
     */
    private String sketchImplicitH = "heteroterm";
    private String viewImplicitH = "heteroterm";

    private boolean viewExplicitH = true; 
    private String viewAnyBond = DispOptConsts.ANYBOND_STYLES[0];

    private String sketchAnyBond = DispOptConsts.ANYBOND_STYLES[0];
    
    private String downWedge = "mdl";
    
    private String sketchRendering2d = "wireframe";
    private String sketchRendering3d = "wireframe";
    private String viewRendering2d =   "wireframe";
    private String viewRendering3d =   "ballstick";
    
    private String viewNavmode2d = "rotZ";
    private String viewNavmode3d = "rot3d";
    
    private String clean2dOpts = "O1";
    private String clean3dOpts = "S{fine}";
    /**
     * Filled per platform at construction, so a fresh instance gets "emf", "bitmap", "text,bitmap"
     * or "text" depending on the Environment flags.
     */
    private String copyOpts = getDefaultCopyOpts();
    private String defaultSaveFormat = "mrv";

    /**
     * Exposed as getAromatizeMethod/setAromatizeMethod under the event name "aromatize"; the
     * setter does not write it into userprops.
     */
    private int aromatizeLevel = 2;
    
    private Font atomFont = MolPainterCommon.DEFAULT_BASE_FONT;
    private double atomSize = 0.4;
    private double bondSpacing = 0.18;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;
    
    private double sketchArrowHeadLength = DEFAULT_SKETCH_ARROW_HEAD_LENGTH;
    private double sketchArrowHeadWidth = DEFAULT_SKETCH_ARROW_HEAD_WIDTH;
    private double sketchArrowTailLength = 0.6;
    private double sketchArrowTailWidth = 0.4;
    
    /**
     * Modification time of the dotfile as seen by the last tryToLoad. checkBeforeSave compares it
     * with the file's current time to tell whether something else changed the file since it was
     * read.
     */
    private long lastModified = 0;

    /**
     * Registers the component both as an owner and as a change listener; synchronized so the two
     * lists change together.
     */
    public synchronized void addOwner(PropertyChangeListener o) {
        owners.addElement(o);
        changeListeners.addPropertyChangeListener(o);
    }

    /**
     * Mirror of addOwner: removes the component from both the owner list and the listeners.
     */
    public synchronized void removeOwner(PropertyChangeListener o) {
        owners.removeElement(o);
        changeListeners.removePropertyChangeListener(o);
    }

    public int getOwnerCount() {
        return owners.size();
    }

    /**
     * Raw write into the persisted table; the typed fields and their getters are not affected, and
     * no event is fired. A null key or value throws NullPointerException, as in any Hashtable.
     */
    public synchronized void put(String key, String v) {
        userprops.put(key, v);
    }

    public synchronized String get(String key) {
        return userprops.getProperty(key);
    }

    /**
     * Copies every stored entry into p, replacing any value p already had under the same key.
     */
    public synchronized void addTo(Properties p) {
        Enumeration e = userprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            p.put(key, userprops.getProperty(key));
        }
    }

    /**
     * Same copy with lower-cased keys. If two keys differ only in case, whichever Hashtable
     * enumerates last wins.
     */
    public synchronized void addWithLCKeysTo(Properties p) {
        Enumeration e = userprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            p.put(key.toLowerCase(), userprops.getProperty(key));
        }
    }

    /**
     * Reads the dotfile into the caller's table instead of userprops, yet still updates
     * lastModified. Returns false on an I/O or security failure, leaving props with whatever was
     * read before the failure.
     */
    public boolean tryToLoad(final Properties props) {
        try {
            lastModified = DotfileUtil.lastModified("marvin.properties");
            InputStream is = DotfileUtil.open("marvin.properties");
            props.load(is);
            return true;
        } catch (IOException ex) {
            return false;
        } catch (SecurityException sex) {
            return false;
        }
    }

    /**
     * Merges the dotfile into userprops: keys in the file replace stored values, and other keys
     * are kept. Only the raw table changes; the typed fields keep their current values.
     */
    public boolean tryToLoad() {
        try {
            lastModified = DotfileUtil.lastModified("marvin.properties");
            InputStream is = DotfileUtil.open("marvin.properties");
            userprops.load(is);
            return true;
        } catch (IOException ex) {
            return false;
        } catch (SecurityException sex) {
            return false;
        }
    }

    /**
     * Writes the whole userprops table.
     */
    public void save(String comment) throws IOException {
        save(comment, false);
    }

    /**
     * With templatesOnly, the file's current contents are reloaded into a fresh table, only the
     * personal template entry is replaced from userprops, and that table is written back, so every
     * other key on disk is preserved. Otherwise userprops is written as it is.
     */
    public void save(String comment, boolean templatesOnly) throws IOException {
        Properties props = null;
        if (templatesOnly) {
            props = new Properties();
            tryToLoad(props);
            // With MYTEMPLATES_GROUP_INDEX at 128 the key is "tmpls128". If userprops has no such
            // entry, Hashtable.put on the next line throws NullPointerException.
            String pname = ("tmpls" + String.valueOf(MYTEMPLATES_GROUP_INDEX));
            props.put(pname, userprops.getProperty(pname));
        }
        OutputStream fos = DotfileUtil.create("marvin.properties");
        // Parameter types (OutputStream, String) for the reflective lookup. The Class objects are
        // resolved on first use and cached in static fields.
        Class[] argcl = {classOutputStream == null ?
                         (classOutputStream = classForName("java.io.OutputStream"))
                         : classOutputStream,
                         classString == null ?
                         (classString = classForName("java.lang.String"))
                         : classString};
        // "store" is tried first and "save" only if it cannot be used; both take (OutputStream,
        // String) on Properties.
        String[] methods = {"store", "save"};
        Object[] args = {fos, comment};

        // use the first of the listed Properties methods that is available
        for (int i = 0; i < methods.length; i++) {
            try {
                Method m = (classProperties == null ?
                        (classProperties = classForName("java.util.Properties"))
                        : classProperties).getMethod(methods[i], argcl);
                if (templatesOnly) {
                    m.invoke(props, args);
                } else {
                    m.invoke(userprops, args);
                }
                return;
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (IllegalArgumentException ex) {
            } catch (InvocationTargetException ex) {
            }                
        }
        // Reached only when no method call returned normally; a successful write returns inside
        // the loop above.
        lastModified = DotfileUtil.lastModified("marvin.properties");
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        changeListeners.addPropertyChangeListener(l);
    }
    
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        changeListeners.removePropertyChangeListener(l);
    }

    public String getViewColorScheme() {
        return viewColorScheme;
    }
    
    /**
     * Changes only the field and userprops; no event is fired. A null argument is assigned to the
     * field before Hashtable.put throws NullPointerException.
     */
    public synchronized void setViewColorScheme(String c) {
        Object old = this.viewColorScheme;
        if (old == null || !old.equals(c)) {
            this.viewColorScheme = c;
            userprops.put("viewColorScheme", c);
        }
    }
    
    public String getSketchColorScheme() {
        return sketchColorScheme;
    }
    
    public synchronized void setSketchColorScheme(String c) {
        Object old = this.sketchColorScheme;
        if (old == null || !old.equals(c)) {
            this.sketchColorScheme = c;
            userprops.put("sketchColorScheme", c);
        }
    }

    public Color getSketchMolbg2d() {
        return sketchMolbg2d;
    }
    
    /**
     * Colours are persisted as their ColorParser string form and fire no event. A null colour is
     * assigned to the field before ColorParser and the put run.
     */
    public synchronized void setSketchMolbg2d(Color c) {
        Object old = this.sketchMolbg2d;
        if (old == null || !old.equals(c)) {
            this.sketchMolbg2d = c;
            userprops.put("sketchMolbg2d", ColorParser.toString(c));
        }
    }

    public Color getSketchMolbg3d() {
        return sketchMolbg3d;
    }
    
    public synchronized void setSketchMolbg3d(Color c) {
        Object old = this.sketchMolbg3d;
        if (old == null || !old.equals(c)) {
            this.sketchMolbg3d = c;
            userprops.put("sketchMolbg3d", ColorParser.toString(c));
        }
    }

    public Color getViewMolbg2d() {
        return viewMolbg2d;
    }
    
    public synchronized void setViewMolbg2d(Color c) {
        Object old = this.viewMolbg2d;
        if (old == null || !old.equals(c)) {
            this.viewMolbg2d = c;
            userprops.put("viewMolbg2d", ColorParser.toString(c));
        }
    }

    public Color getViewMolbg3d() {
        return viewMolbg3d;
    }
    
    public synchronized void setViewMolbg3d(Color c) {
        Object old = this.viewMolbg3d;
        if (old == null || !old.equals(c)) {
            this.viewMolbg3d = c;
            userprops.put("viewMolbg3d", ColorParser.toString(c));
        }
    }

    public String getSketchImplicitH() {
        return sketchImplicitH;
    }
    
    public synchronized void setSketchImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s);
        Object old = this.sketchImplicitH;
        if (old == null || !old.equals(s)) {
            this.sketchImplicitH = s;
            userprops.put("sketchImplicitH", s);
        }
    }
    
    public String getViewImplicitH() {
        return viewImplicitH;
    }
    
    public synchronized void setViewImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s);
        Object old = this.viewImplicitH;
        if (old == null || !old.equals(s)) {
            this.viewImplicitH = s;
            userprops.put("viewImplicitH", s);
        }
    }

    public boolean getViewExplicitH() {
        return this.viewExplicitH;
    }
    
    /**
     * Persisted as "on"/"off", unlike the other booleans here, which use String.valueOf and so
     * store "true"/"false".
     */
    public synchronized void setViewExplicitH(boolean v) {
        boolean old = this.viewExplicitH;
        if (old != v) {
            this.viewExplicitH = v;
            userprops.put("viewExplicitH", (v ? "on" : "off"));
        }
    }

    public String getViewAnyBond() {
        return this.viewAnyBond;
    }
    
    /**
     * Stores a canonical style rather than the argument: the flag bits from bit 21 upward index
     * ANYBOND_STYLES. For example, if getAnyBondFlagsOf(v) >> 21 is 0, ANYBOND_STYLES[0] is stored
     * whatever spelling v used. No event is fired.
     */
    public synchronized void setViewAnyBond(String v) {
        String old = this.viewAnyBond;
        if (!old.equals(v)) {
            int i = MolPainterCommon.getAnyBondFlagsOf(v) >> 21;
            String s = DispOptConsts.ANYBOND_STYLES[i];
            this.viewAnyBond = s;
            userprops.put("viewAnyBond", s);
        }
    }
    
    public String getSketchAnyBond() {
        return this.sketchAnyBond;
    }
    
    /**
     * Same normalisation as setViewAnyBond. This key is written to userprops here, but
     * getAllProperties does not add it.
     */
    public synchronized void setSketchAnyBond(String v) {
        String old = this.sketchAnyBond;
        if (!old.equals(v)) {
            int i = MolPainterCommon.getAnyBondFlagsOf(v) >> 21;
            String s = DispOptConsts.ANYBOND_STYLES[i];
            this.sketchAnyBond = s;
            userprops.put("sketchAnyBond", s);
        }
    }
    
    public String getDownWedge() {
        return downWedge;
    }
    
    /**
     * The argument must be non-null because equals is called on it. Only a real change is stored
     * and announced.
     */
    public synchronized void setDownWedge(String s) {
        String old = this.downWedge;
        if (!s.equals(old)) {
            this.downWedge = s;
            userprops.put("downWedge", s);
            changeListeners.firePropertyChange("downWedge", old, s);
        }
    }
    
    public boolean isBondDraggedAlong() {
        return sketchBondDraggedAlong;
    }
    
    /**
     * The field is named sketch... but it is persisted and announced as "bondDraggedAlong"; the
     * boolean values are boxed for the event.
     */
    public synchronized void setBondDraggedAlong(boolean v) {
        boolean old = this.sketchBondDraggedAlong;
        if (old != v) {
            this.sketchBondDraggedAlong = v;
            userprops.put("bondDraggedAlong", String.valueOf(v));
            changeListeners.firePropertyChange("bondDraggedAlong", new Boolean(old), new Boolean(v));
        }
    }

    /**
     * Returns true when at least one comma-separated token was not supported; such tokens are
     * dropped and the rest are kept in their original order. For example, with image copy
     * disabled, "text,foo,bitmap" becomes "text" and the method returns true. Empty tokens are
     * skipped by StringTokenizer, duplicates are kept, and null or "" yields an empty option list.
     */
    public boolean setCopyOpts(String s) {
        boolean hasError = false;
        String old = this.copyOpts;
        // An argument equal to the current value returns false at once, without validating its
        // tokens.
        if (old.equals(s)) {
            return hasError;
        }
        String opt;
        String tmp = "";
        if (s != null && !s.equals("")) {
            StringTokenizer stk = new StringTokenizer(s, ",");
            while (stk.hasMoreTokens()) {
                opt = stk.nextToken();
                if (isSupportedCopyOpt(opt)) {
                    tmp = (tmp.equals("") ? opt : (tmp + "," + opt));
                } else if (!hasError) {
                    hasError = true;
                }
            }
        }
        // The filtered result can match the old value even though the argument differed: old
        // "text" and s "text,foo" give tmp "text", so nothing is stored or fired, yet true is
        // returned.
        if (old.equals(tmp)) {
            return hasError;
        }
        this.copyOpts = tmp;
        userprops.put("copyOpts", copyOpts);
        changeListeners.firePropertyChange("copyOpts", old, tmp);
        return hasError;
    }

    public String getCopyOpts() {
        return this.copyOpts;
    }
    
    /**
     * With image copy enabled, Windows gets "emf", macOS gets "bitmap" and other systems get
     * "text,bitmap". Without it, "text" is used.
     */
    public static String getDefaultCopyOpts() {
        String s = "text";
        if (Environment.IMAGECOPY_ENABLED) {
            if (Environment.MSWINDOWS) {
                s = "emf";
            } else if (Environment.MACOS) {
                s = "bitmap";
            } else {
                s += "," + "bitmap";
            }
        }
        return s;
    }

    /**
     * "text" is always accepted, "bitmap" only with image copy, and "emf" only with image copy on
     * Windows. The match is case-sensitive, and null or any other string is rejected.
     */
    public static boolean isSupportedCopyOpt(String s) {
        if (s == null) return false;
        if (s.equals("text")) return true;
        if (s.equals("bitmap")) {
            if (Environment.IMAGECOPY_ENABLED) return true;
        } else if (s.equals("emf")) {
            if (Environment.IMAGECOPY_ENABLED && Environment.MSWINDOWS) return true;
        }
        return false;
    }
    
    public String getDefaultSaveFormat() {
        return this.defaultSaveFormat;
    }
    
    /**
     * Null falls back to "mrv", so the stored format is never null. This setter is not
     * synchronized.
     */
    public void setDefaultSaveFormat(String s) {
        if (s == null) s = "mrv";
        String old = this.defaultSaveFormat;
        if (!s.equals(old)) {
            this.defaultSaveFormat = s;
            userprops.put("defaultSaveFormat", s);
            changeListeners.firePropertyChange("defaultSaveFormat", old, s);
        }
    }

    public boolean isValenceErrorVisible() {
        return sketchValenceErrorVisible;
    }
    
    public synchronized void setValenceErrorVisible(boolean v) {
        boolean old = this.sketchValenceErrorVisible;
        if (old != v) {
            this.sketchValenceErrorVisible = v;
            userprops.put("valenceErrorVisible", String.valueOf(v));
            changeListeners.firePropertyChange("valenceErrorVisible", new Boolean(old), new Boolean(v));
        }
    }
    
    public boolean isReactionErrorVisible() {
        return sketchReactionErrorVisible;
    }
    
    public synchronized void setReactionErrorVisible(boolean v) {
        boolean old = this.sketchReactionErrorVisible;
        if (old != v) {
            this.sketchReactionErrorVisible = v;
            userprops.put("reactionErrorVisible", String.valueOf(v));
            changeListeners.firePropertyChange("valenceErrorVisible", new Boolean(old), new Boolean(v));
        }
    }

    public String getSketchRendering2d() {
        return sketchRendering2d;
    }
    
    /**
     * The argument must be non-null. Each rendering setter first hands it to
     * MolPainterCommon.getRenderingFlagsOf, then stores and announces only a real change.
     */
    public synchronized void setSketchRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = this.sketchRendering2d;
        if (!s.equals(old)) {
            this.sketchRendering2d = s;
            userprops.put("sketchRendering2d", s);
            changeListeners.firePropertyChange("sketchRendering2d", old, s);
        }
    }

    public String getSketchRendering3d() {
        return sketchRendering3d;
    }
    
    public synchronized void setSketchRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = this.sketchRendering3d;
        if (!s.equals(old)) {
            this.sketchRendering3d = s;
            userprops.put("sketchRendering3d", s);
            changeListeners.firePropertyChange("sketchRendering3d", old, s);
        }
    }
    
    public String getViewRendering2d() {
        return viewRendering2d;
    }
    
    public synchronized void setViewRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = this.viewRendering2d;
        if (!s.equals(old)) {
            this.viewRendering2d = s;
            userprops.put("viewRendering2d", s);
            changeListeners.firePropertyChange("viewRendering2d", old, s);
        }
    }

    public String getViewRendering3d() {
        return viewRendering3d;
    }
    
    public synchronized void setViewRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = this.viewRendering3d;
        if (!s.equals(old)) {
            this.viewRendering3d = s;
            userprops.put("viewRendering3d", s);
            changeListeners.firePropertyChange("viewRendering3d", old, s);
        }
    }
    
    public String getViewNavmode2d() {
        return viewNavmode2d;
    }
    
    /**
     * The navigation modes are not passed to any MolPainterCommon check, unlike the rendering
     * modes, and must be non-null.
     */
    public synchronized void setViewNavmode2d(String s) {
        String old = this.viewNavmode2d;
        if (!s.equals(old)) {
            this.viewNavmode2d = s;
            userprops.put("viewNavmode2d", s);
            changeListeners.firePropertyChange("viewNavmode2d", old, s);
        }
    }

    public String getViewNavmode3d() {
        return viewNavmode3d;
    }
    
    public synchronized void setViewNavmode3d(String s) {
        String old = this.viewNavmode3d;
        if (!s.equals(old)) {
            this.viewNavmode3d = s;
            userprops.put("viewNavmode3d", s);
            changeListeners.firePropertyChange("viewNavmode3d", old, s);
        }
    }

    public String getClean2dOpts() {
        return this.clean2dOpts;
    }
    
    /**
     * Null is ignored. The new value is announced but not written into userprops, so it does not
     * reach the dotfile through save.
     */
    public synchronized void setClean2dOpts(String s) {
        if (s != null && !s.equals(this.clean2dOpts)) {
            String old = this.clean2dOpts;
            this.clean2dOpts = s;
            changeListeners.firePropertyChange("clean2dOpts", old, s);
        }
    }

    public String getClean3dOpts() {
        return this.clean3dOpts;
    }
    
    /**
     * Maps "O0" to "S{fast}" and "OD" to "S{fine}" before comparing. For example, with the default
     * "S{fine}", passing "OD" maps to "S{fine}", equals the current value, and fires nothing. Null
     * is ignored, and the value is not written into userprops.
     */
    public synchronized void setClean3dOpts(String s) {
        if (s != null && s.equals("O0")) {
            s = "S{fast}";
        } else if (s != null && s.equals("OD")) {
            s = "S{fine}";
        }
        if (s != null && !s.equals(this.clean3dOpts)) {
            String old = this.clean3dOpts;
            this.clean3dOpts = s;
            changeListeners.firePropertyChange("clean3dOpts", old, s);
        }
    }

    public int getAromatizeMethod() {
        return this.aromatizeLevel;
    }
    
    /**
     * Any int is accepted without a range check, and the old and new values are boxed for the
     * event.
     */
    public void setAromatizeMethod(int method) {
        int old = this.aromatizeLevel;
        if (old != method) {
            this.aromatizeLevel = method;
            changeListeners.firePropertyChange("aromatize", new Integer(old), new Integer(method));
        }
    }

    public Font getAtomFont() {
        return this.atomFont;
    }
    
    /**
     * The font must be non-null. Only the family name goes into userprops, so style and size are
     * not persisted, while listeners receive the full Font.
     */
    public void setAtomFont(Font f) {
        Object old = this.atomFont;
        if (!f.equals(old)) {
            this.atomFont = f;
            userprops.put("atomFont", GraphicsUtil.getFontFamily(f));
            changeListeners.firePropertyChange("atomFont", old, f);
        }
    }

    public double getAtomSize() {
        return this.atomSize;
    }
    
    /**
     * Persisted under the lower-case key "atomsize", and the value is written with String.valueOf,
     * so 0.4 becomes "0.4". The values are compared with !=, so a NaN argument counts as a change
     * on every call.
     */
    public void setAtomSize(double r) {
        Double old = new Double(this.atomSize);
        if (r != this.atomSize) {
            this.atomSize = r;
            userprops.put("atomsize", String.valueOf(r));
            changeListeners.firePropertyChange("atomsize", old, new Double(r));
        }
    }

    public double getBondSpacing() {
        return this.bondSpacing;
    }
    
    /**
     * Same pattern as setAtomSize: store the String.valueOf form and fire with boxed old and new
     * values only when the double differs.
     */
    public void setBondSpacing(double w) {
        Double old = new Double(this.bondSpacing);
        if (w != this.bondSpacing) {
            this.bondSpacing = w;
            userprops.put("bondSpacing", String.valueOf(w));
            changeListeners.firePropertyChange("bondSpacing", old, new Double(w));
        }
    }

    public double getWireThickness() {
        return this.wireThickness;
    }
    
    public void setWireThickness(double d) {
        Double old = new Double(this.wireThickness);
        if (d != this.wireThickness) {
            this.wireThickness = d;
            userprops.put("wireThickness", String.valueOf(d));
            changeListeners.firePropertyChange("wireThickness", old, new Double(d));
        }
    }

    public double getStickThickness() {
        return this.stickThickness;
    }
    
    public void setStickThickness(double d) {
        Double old = new Double(this.stickThickness);
        if (d != this.stickThickness) {
            this.stickThickness = d;
            userprops.put("stickThickness", String.valueOf(d));
            changeListeners.firePropertyChange("stickThickness", old, new Double(d));
        }
    }

    public double getBallRadius() {
        return this.ballRadius;
    }
    
    public void setBallRadius(double r) {
        Double old = new Double(this.ballRadius);
        if (r != this.ballRadius) {
            this.ballRadius = r;
            userprops.put("ballRadius", String.valueOf(r));
            changeListeners.firePropertyChange("ballRadius", old, new Double(r));
        }
    }

    public double getSketchArrowHeadLength() {
        return this.sketchArrowHeadLength;
    }
    
    /**
     * The four arrow setters follow the numeric pattern above. getAllProperties does not add their
     * keys, so they reach it only through userprops after a setter has written them.
     */
    public void setSketchArrowHeadLength(double d) {
        Double old = new Double(this.sketchArrowHeadLength);
        if (d != this.sketchArrowHeadLength) {
            this.sketchArrowHeadLength = d;
            userprops.put("sketchArrowHeadLength", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowHeadLength", old, new Double(d));
        }
    }

    public double getSketchArrowHeadWidth() {
        return this.sketchArrowHeadWidth;
    }
    
    public void setSketchArrowHeadWidth(double d) {
        Double old = new Double(this.sketchArrowHeadWidth);
        if (d != this.sketchArrowHeadWidth) {
            this.sketchArrowHeadWidth = d;
            userprops.put("sketchArrowHeadWidth", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowHeadWidth", old, new Double(d));
        }
    }

    public double getSketchArrowTailLength() {
        return this.sketchArrowTailLength;
    }
    
    public void setSketchArrowTailLength(double d) {
        Double old = new Double(this.sketchArrowTailLength);
        if (d != this.sketchArrowTailLength) {
            this.sketchArrowTailLength = d;
            userprops.put("sketchArrowTailLength", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowTailLength", old, new Double(d));
        }
    }

    public double getSketchArrowTailWidth() {
        return this.sketchArrowTailWidth;
    }
    
    public void setSketchArrowTailWidth(double d) {
        Double old = new Double(this.sketchArrowTailWidth);
        if (d != this.sketchArrowTailWidth) {
            this.sketchArrowTailWidth = d;
            userprops.put("sketchArrowTailWidth", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowTailWidth", old, new Double(d));
        }
    }

    /**
     * Starts from a copy of userprops and overlays the current string form of each typed field
     * listed below, so the result reflects the typed state even for keys no setter has written
     * yet. Keys not listed, such as sketchAnyBond, the navigation modes and the arrow sizes, come
     * only from userprops.
     */
    private Properties getAllProperties() {
        Properties p = (Properties) userprops.clone();
        p.put("sketchColorScheme", sketchColorScheme);
        p.put("viewColorScheme", viewColorScheme);
        p.put("sketchMolbg2d", ColorParser.toString(sketchMolbg2d));
        p.put("sketchMolbg3d", ColorParser.toString(sketchMolbg3d));
        p.put("viewMolbg2d", ColorParser.toString(viewMolbg2d));
        p.put("viewMolbg3d", ColorParser.toString(viewMolbg3d));
        p.put("bondDraggedAlong", String.valueOf(sketchBondDraggedAlong));
        p.put("valenceErrorVisible", String.valueOf(sketchValenceErrorVisible));
        p.put("reactionErrorVisible", String.valueOf(sketchReactionErrorVisible));
        p.put("sketchImplicitH", sketchImplicitH);
        p.put("viewImplicitH", viewImplicitH);
        p.put("viewExplicitH", (viewExplicitH ? "on" : "off"));
        p.put("viewAnyBond", viewAnyBond);
        p.put("downWedge", downWedge);
        p.put("sketchRendering2d", sketchRendering2d);
        p.put("sketchRendering3d", sketchRendering3d);
        p.put("viewRendering2d", viewRendering2d);
        p.put("viewRendering3d", viewRendering3d);
        p.put("atomFont", GraphicsUtil.getFontFamily(atomFont));
        p.put("atomsize", String.valueOf(atomSize));
        p.put("bondSpacing", String.valueOf(bondSpacing));
        p.put("wireThickness", String.valueOf(wireThickness));
        p.put("stickThickness", String.valueOf(stickThickness));
        p.put("ballRadius", String.valueOf(ballRadius));
        p.put("copyOpts", copyOpts);
        p.put("defaultSaveFormat", defaultSaveFormat);
        
        return p;
    }

    /**
     * Loads the dotfile into p (merging with anything p already holds) and returns whether a save
     * should write. A missing or unreadable file (IOException) gives true, and a SecurityException
     * gives false. When writing is needed and the file's time differs from lastModified, keys
     * whose value on disk differs from memory are added to changed in bundle order. For example,
     * if memory has atomsize "0.4", the file has "0.5" and its time moved since loading, the
     * result is true and "atomsize" is added.
     */
    public boolean checkBeforeSave(final Properties p, Vector changed) {
        long t = DotfileUtil.lastModified("marvin.properties");
        try {
            InputStream is = DotfileUtil.open("marvin.properties");
            p.load(is);
        } catch (IOException ex) {
            return true;
        } catch (SecurityException sex) {
            return false;
        }
        if (p == null) {
            return true;
        }

        boolean overwrite = false;
        Properties my = getAllProperties();
        // Stops at the first in-memory key that is missing from the file or has a different value;
        // this pass only decides whether to overwrite.
        for (Enumeration en = my.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            String v1 = my.getProperty(key);
            String v2 = p.getProperty(key);
            if (v2 == null || !v1.equals(v2)) {
                overwrite = true;
                break;
            }
        }
           
        if (overwrite) {
            // Conflicts are reported only when the file changed after it was last loaded.
            // Otherwise changed is left untouched even though true is returned.
            if (t != lastModified) {
                String key;
                String v1;
                String v2;
                // Walks the keys found on disk, so a key that exists only in memory is never added
                // to changed, while a key that exists only on disk is (v1 is null).
                for (Enumeration en = p.keys(); en.hasMoreElements(); ) {
                    key = (String) en.nextElement();
                    v1 = my.getProperty(key);
                    v2 = p.getProperty(key);
                    if (v1 == null || !v1.equals(v2)) {
                        addPropertyNameInOrder(changed, key);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * One insertion-sort step: the key goes before the first element with a higher rank, and
     * unranked keys, treated as Integer.MAX_VALUE, go to the end in arrival order. For example,
     * with order "a, b, c" and v = [a, c], inserting b (rank 1) passes a (0) and is placed before
     * c (2), giving [a, b, c]. Duplicates are not checked.
     */
    private static void addPropertyNameInOrder(Vector v, String key) {
        Integer order = (Integer) propertyOrder.get(key);
        int o = (order == null ? Integer.MAX_VALUE : order.intValue());
        for (int i = 0; i < v.size(); i++) {
            order = (Integer) propertyOrder.get((String) v.elementAt(i));
            int oi = (order == null ? Integer.MAX_VALUE : order.intValue());
            if (o < oi) {
                v.insertElementAt(key, i);
                return;
            }
        }
        v.addElement(key);
    }

    /**
     * Looks up "key.val" first, then "key", and finally returns the key itself. For example, key
     * "downWedge" with val "mdl" tries "downWedge.mdl", then "downWedge", else returns
     * "downWedge". A null val skips the first lookup.
     */
    public static String getDescription(String key, String val) {
        String s = null;
        if (val != null) {
            try {
                s = resources.getString(key + "." + val);
            } catch (MissingResourceException ex) {}
        }
        if (s == null) {
            try {
                s = resources.getString(key);
            } catch (MissingResourceException ex) {}
        }
        return (s != null ? s : key);
    }
    
    /**
     * Stored as the string "true" or "false" in userprops, so it is persisted with the other raw
     * entries.
     */
    public void setSaveGUIPropertiesInMRV(boolean flag) {
        String propStr = (flag) ? "true" : "false";
        userprops.setProperty("saveGUIProperties", propStr);
    }  

    /**
     * A missing entry is written as "false" as a side effect, so the next save includes it. Any
     * stored text other than exactly "true" reads as false.
     */
    public boolean getSaveGUIPropertiesInMRV() {
        String propStr = (String) userprops.get("saveGUIProperties");
        if (propStr == null) {
            propStr = "false";
            userprops.setProperty("saveGUIProperties", propStr);
        }
        boolean flag = propStr.equals("true");
        return flag;
    }      

    /**
     * Lazily filled caches of Class objects used by save and the static initializer. Each is
     * filled on first use through classForName.
     */
    static Class classOutputStream;
    static Class classString;
    static Class classProperties;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError. Being an Error, it is not caught by
	 * the exception handlers in save or in the static initializer.
	 */
	static Class classForName(String className) {
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class classUserSettings;

    static {
        // The bundle's base name is this class's fully qualified name, requested for the empty
        // (root) locale.
        try {
            resources = ResourceBundle.getBundle((classUserSettings == null ?
                    (classUserSettings = classForName("beldetia.marvin.common.UserSettings"))
                    : classUserSettings).getName(), new Locale("", ""));
            // A missing "order" entry throws MissingResourceException just like a missing bundle,
            // so either case prints a message and ends the process.
            String order = resources.getString("order");
            // Both comma and space act as delimiters, so "a, b" yields "a" with rank 0 and "b"
            // with rank 1, with no empty tokens. A key listed twice keeps its later rank.
            StringTokenizer st = new StringTokenizer(order, ", ");
            int i = 0;
            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                propertyOrder.put(key, new Integer(i));
                i++;
            }
        } catch (MissingResourceException ex){
            System.err.println("UserSettings.properties not found");
            System.exit(1);
        }
    }

}
