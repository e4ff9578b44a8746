package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JRootPane;

/**
 * Base of the Marvin beans: a root pane whose content is one structure panel (the editor's
 * SketchPanel or the viewer's ViewPanel). It passes the display settings, the listeners, the
 * menu bar notifications and the keys of its window on to that panel, and forwards the panel's
 * property changes to its own listeners.
 * <p>
 * Default parameters of a bean class are read from a properties file beside the class (see
 * {@link #readResources}); each line is <code>name=value</code> with a parameter name of the
 * panel, as in {@link #setParams}.
 */
public abstract class MarvinPane extends JRootPane
    implements KeyListener, PropertyChangeListener, Externalizable {

    private static final long serialVersionUID = 7120553468305472010L;

    /** The version of the beans. */
    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    /** Default panel parameters of each bean class, filled by readResources. */
    private static final Hashtable DEFAULT_PARAMS = new Hashtable();

    /** The structure panel shown in the pane. */
    protected MolPanel molPanel = null;

    /** The window (or applet) that holds the pane, set when the pane is added to it. */
    protected Container topLevelContainer = null;

    /**
     * Creates an empty pane; the subclass builds its panel and calls {@link #init}.
     */
    protected MarvinPane() {
        this(null);
    }

    /**
     * Creates an empty pane; the subclass builds its panel with the given settings and calls
     * {@link #init}.
     * @param settings the user settings the subclass gives its panel, may be null
     */
    protected MarvinPane(UserSettings settings) {
        super();
        getContentPane().setLayout(new BorderLayout());
    }

    /**
     * Returns the resource bundle of the given name in the locales Marvin is set up for.
     * @param name the bundle name, e.g. "beldetia/marvin/dict"
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return MolPanel.getResourceBundle(name);
    }

    /**
     * Reads the default panel parameters of a bean class from a properties file beside the
     * class. Panes of that class give them to their panel before it starts.
     * @param c the bean class
     * @param name the file name, relative to the class's package
     */
    protected static void readResources(Class c, String name) {
        Properties p = new Properties();
        InputStream in = c.getResourceAsStream(name);
        if (in == null) {
            System.err.println(name + " not found");
            return;
        }
        try {
            p.load(in);
            in.close();
        } catch (IOException ex) {
            System.err.println("Cannot read " + name + ": " + ex.getMessage());
            return;
        }
        DEFAULT_PARAMS.put(c, p);
    }

    /**
     * Puts the panel into the pane and starts it: the default parameters of the bean class are
     * given to it, then it is initialised and started.
     * @param p the panel
     * @param loadtmpl whether the panel loads its templates and its "mol" parameter
     */
    protected void init(MolPanel p, boolean loadtmpl) {
        molPanel = p;
        p.setLoadingEnabled(loadtmpl);
        getContentPane().add(p, BorderLayout.CENTER);
        Properties defaults = (Properties) DEFAULT_PARAMS.get(getClass());
        if (defaults != null && !defaults.isEmpty()) {
            // setProperties runs the first init stage itself
            p.setProperties(defaults);
        } else {
            p.init();
        }
        p.init();
    }

    /**
     * Sets panel parameters and initialises the panel again with them.
     * @param s the parameters, one <code>name=value</code> a line; empty lines and lines
     *          starting with '#' are skipped
     */
    public void setParams(String s) {
        Properties p = new Properties();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0) {
                continue;
            }
            p.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        molPanel.setProperties(p);
    }

    public void addNotify() {
        super.addNotify();
        topLevelContainer = getTopLevelAncestor();
    }

    /**
     * Forwards the panel's property changes to the listeners of the pane.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        firePropertyChange(ev.getPropertyName(), ev.getOldValue(), ev.getNewValue());
    }

    // ------------------------------------------------------------ keys of the window

    public void keyPressed(KeyEvent ev) {
        molPanel.keyPressed(ev);
    }

    public void keyReleased(KeyEvent ev) {
        molPanel.keyReleased(ev);
    }

    public void keyTyped(KeyEvent ev) {
        molPanel.keyTyped(ev);
    }

    // ------------------------------------------------------------ listeners and windows

    public void addActionListener(ActionListener l) {
        molPanel.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        molPanel.removeActionListener(l);
    }

    /**
     * The listener is told whenever the panel replaces its menu bar.
     */
    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        molPanel.addMenuBarChangeListener(l);
    }

    /** Closes the windows opened by the panel. */
    public void closeWindows() {
        molPanel.closeWindows();
    }

    /**
     * Whether the panel refuses to exit (for instance the user cancelled saving).
     */
    public boolean isExitCanceled() {
        return molPanel.isExitCanceled();
    }

    /**
     * Saves the settings if enabled and releases the panel.
     */
    public void exit() {
        molPanel.exit();
    }

    public void beginHourglass() {
        molPanel.beginHourglass();
    }

    public void endHourglass() {
        molPanel.endHourglass();
    }

    /**
     * Shows an error message with the exception in a dialog.
     */
    public void showErrorDialog(String msg, Exception ex) {
        molPanel.error(msg, ex);
    }

    /**
     * Opens the file dialog and loads the chosen file.
     */
    public void showFileOpenDialog() {
        molPanel.openMolfile(null, null);
    }

    public int getDebug() {
        return molPanel.getDebug();
    }

    public void setDebug(int d) {
        molPanel.setDebug(d);
    }

    /** Whether the functions still under development are enabled. */
    public boolean isExperimentalEnabled() {
        return molPanel.experimentalEnabled;
    }

    /** Enables the functions still under development. */
    public void setExperimentalEnabled(boolean v) {
        molPanel.experimentalEnabled = v;
    }

    public boolean isSaveIniEnabled() {
        return molPanel.isSaveIniEnabled();
    }

    /** Whether the user settings are saved when the pane exits. */
    public void setSaveIniEnabled(boolean v) {
        molPanel.setSaveIniEnabled(v);
    }

    public UserSettings getUserSettings() {
        return molPanel.getUserSettings();
    }

    public File getFile() {
        return molPanel.getFile();
    }

    public void setFile(File f) {
        molPanel.setFile(f);
    }

    public File getDirectory() {
        return molPanel.getDirectory();
    }

    /** Sets the working directory of the file dialogs. */
    public void setDirectory(File d) {
        molPanel.setDirectory(d);
    }

    // ------------------------------------------------------------ display settings

    public Color getBackground() {
        return molPanel != null ? molPanel.getBackground() : super.getBackground();
    }

    public void setBackground(Color c) {
        super.setBackground(c);
        if (molPanel != null) {
            molPanel.setBackground(c);
        }
    }

    /** The background of the molecule area. */
    public Color getMolbg() {
        return molPanel.getMolbg();
    }

    public void setMolbg(Color c) {
        molPanel.setMolbg(c);
    }

    public String getRendering() {
        return molPanel.getRendering();
    }

    public void setRendering(String s) {
        molPanel.setRendering(s);
    }

    public String getNavmode() {
        return molPanel.getNavmode();
    }

    public void setNavmode(String s) {
        molPanel.setNavmode(s);
    }

    public String getColorScheme() {
        return molPanel.getColorScheme();
    }

    public void setColorScheme(String s) {
        molPanel.setColorScheme(s);
    }

    public String getImplicitH() {
        return molPanel.getImplicitH();
    }

    public void setImplicitH(String s) {
        molPanel.setImplicitH(s);
    }

    public boolean getExplicitH() {
        return molPanel.getExplicitH();
    }

    public void setExplicitH(boolean v) {
        molPanel.setExplicitH(v);
    }

    public String getAnyBond() {
        return molPanel.getAnyBond();
    }

    public void setAnyBond(String s) {
        molPanel.setAnyBond(s);
    }

    public String getDownWedge() {
        int opts = molPanel.getDispopts();
        return DispOptConsts.DOWNWEDGE_MODES[(opts & 0x100000) >> 20];
    }

    public void setDownWedge(String s) {
        molPanel.setDownWedge(s);
    }

    public int getCleanDim() {
        return molPanel.getCleanDim();
    }

    public void setCleanDim(int dim) {
        molPanel.setCleanDim(dim);
    }

    public int getDispQuality() {
        return molPanel.getDispQuality();
    }

    /**
     * Sets the display quality: 0 low (fast), 1 high (antialiased).
     */
    public void setDispQuality(int q) {
        molPanel.setDispQuality(q);
    }

    public int getChiralitySupport() {
        return molPanel.getChiralitySupport();
    }

    public void setChiralitySupport(int l) {
        molPanel.setChiralitySupport(l);
    }

    public long getInvisibleSets() {
        return molPanel.getInvisibleSets();
    }

    public void setInvisibleSets(long v) {
        molPanel.setInvisibleSets(v);
    }

    public Color getAtomSetColor(int i) {
        return molPanel.getAtomSetColor(i);
    }

    public void setAtomSetColor(int i, Color c) {
        molPanel.setAtomSetColor(i, c);
    }

    /** The size of atom labels, in C-C bond lengths. */
    public double getAtomsize() {
        return molPanel.getUserSettings().getAtomSize();
    }

    public void setAtomsize(double l) {
        molPanel.setAtomsize(l);
    }

    public double getBondSpacing() {
        return molPanel.getBondSpacing();
    }

    public void setBondSpacing(double w) {
        molPanel.setBondSpacing(w);
    }

    public double getWireThickness() {
        return molPanel.getUserSettings().getWireThickness();
    }

    public void setWireThickness(double d) {
        molPanel.setWireThickness(d);
    }

    public double getStickThickness() {
        return molPanel.getUserSettings().getStickThickness();
    }

    public void setStickThickness(double d) {
        molPanel.setStickThickness(d);
    }

    public double getBallRadius() {
        return molPanel.getBallRadius();
    }

    public void setBallRadius(double r) {
        molPanel.setBallRadius(r);
    }

    /** The output format of the getMol-like methods. */
    public String getFormat() {
        return molPanel.getFormat();
    }

    public void setFormat(String s) {
        molPanel.setFormat(s);
    }

    public boolean arePopupMenusEnabled() {
        return molPanel.arePopupMenusEnabled();
    }

    public void setPopupMenusEnabled(boolean b) {
        molPanel.setPopupMenusEnabled(b);
    }

    public boolean isSetColoringEnabled() {
        return molPanel.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean v) {
        molPanel.setSetColoringEnabled(v);
    }

    public boolean isAtomSymbolsVisible() {
        return molPanel.isAtomSymbolsVisible();
    }

    public void setAtomSymbolsVisible(boolean v) {
        molPanel.setAtomSymbolsVisible(v);
    }

    public boolean isAtomNumbersVisible() {
        return molPanel.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean v) {
        molPanel.setAtomNumbersVisible(v);
    }

    public boolean isAtomMappingVisible() {
        return molPanel.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean v) {
        molPanel.setAtomMappingVisible(v);
    }

    public boolean isGrinvVisible() {
        return molPanel.isGrinvVisible();
    }

    public void setGrinvVisible(boolean v) {
        molPanel.setGrinvVisible(v);
    }

    public boolean isEzVisible() {
        return molPanel.isEzVisible();
    }

    public void setEzVisible(boolean v) {
        molPanel.setEzVisible(v);
    }

    public boolean isBondLengthVisible() {
        return molPanel.isBondLengthVisible();
    }

    public void setBondLengthVisible(boolean v) {
        molPanel.setBondLengthVisible(v);
    }

    // ------------------------------------------------------------ serialization

    /**
     * Writes the display settings shared by the beans: background and molecule background,
     * display options, clean dimension, invisible sets, sizes, colour scheme and format.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(getBackground().getRGB());
        out.writeInt(getMolbg().getRGB());
        out.writeInt(molPanel.getDispopts());
        out.writeInt(getCleanDim());
        out.writeLong(getInvisibleSets());
        out.writeDouble(getAtomsize());
        out.writeDouble(getBondSpacing());
        out.writeDouble(getWireThickness());
        out.writeDouble(getStickThickness());
        out.writeDouble(getBallRadius());
        out.writeUTF(getColorScheme());
        out.writeUTF(getFormat());
    }

    /**
     * Reads the settings written by {@link #writeExternal} and applies them.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        setBackground(new Color(in.readInt()));
        setMolbg(new Color(in.readInt()));
        molPanel.setDispopts(in.readInt(), false, true);
        setCleanDim(in.readInt());
        setInvisibleSets(in.readLong());
        setAtomsize(in.readDouble());
        setBondSpacing(in.readDouble());
        setWireThickness(in.readDouble());
        setStickThickness(in.readDouble());
        setBallRadius(in.readDouble());
        setColorScheme(in.readUTF());
        setFormat(in.readUTF());
    }

    /**
     * Writes a molecule with its document (graphic objects and document properties) as MRV
     * text; null is written as null.
     */
    protected void writeMol(ObjectOutput out, Molecule m) throws IOException {
        String s = null;
        if (m != null) {
            try {
                s = m.toFormat("mrv");
            } catch (IllegalArgumentException ex) {
                throw new IOException("Cannot write the molecule: " + ex.getMessage());
            }
        }
        out.writeObject(s);
    }

    /**
     * Reads a document written by {@link #writeMol}.
     * @return the document, or null if null was written
     */
    protected MDocument readDoc(ObjectInput in) throws IOException, ClassNotFoundException {
        String s = (String) in.readObject();
        if (s == null) {
            return null;
        }
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes("UTF-8")), "mrv");
        try {
            return mi.readDoc(null, null);
        } finally {
            mi.close();
        }
    }
}
