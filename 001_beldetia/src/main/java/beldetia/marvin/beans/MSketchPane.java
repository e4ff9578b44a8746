package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MIntegerProp;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * This component displays and edits 2D chemical structures.
 *
 */
public class MSketchPane extends MarvinPane {

    private static final long serialVersionUID = 602496692422927170L;

    // The sketch modes can be obtained from getSketchMode()
    // and can be set by setSketchMode(int).
    // sm = sketch mode
    // sm & SM_MASK gives the sketch mode (one of SM_xxx)
    // sm >> SM_FLAGS_OFF gives the flags specific to the sketch mode
    /** sketch mode: select */
    public static final int SM_SELECT = 0;

    /** sketch mode: delete atom/bond */
    public static final int SM_DELETE = 1;

    /** sketch mode: add atom with flags = atom type. */
    public static final int SM_ATOM = 2;

    /** sketch mode: add bond with flags = type */
    public static final int SM_BOND = 3;

    /** SM_xxx & SM_MASK gives the sketch mode */
    public static final int SM_MASK = ((1 << 8) - 1);

    /** sm >> SM_FLAGS_OFF gives the flags */
    public static final int SM_FLAGS_OFF = 8;

    static {
        // set up property string resources
        readResources(MSketchPane.class, "MSketchPane.properties");
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors and initialization.
    //
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor.
     */
    public MSketchPane() {
        this(null, true);
    }

    /**
     * Construct the component with the given user settings.
     */
    public MSketchPane(UserSettings settings) {
        this(settings, true);
    }

    /**
     * Constructor. The toolbar is initialized always together with the template and
     * textfield toolbars.
     *
     * @param settings the settings of the new component
     * @param loadtmpl if true, the components's molecule list are initialists with
     * the default template list (templates.mol in beldetia.marvin package).
     */
    public MSketchPane(UserSettings settings, boolean loadtmpl) {
        super(settings);
        // molPanel is assigned inside the call, so init already sees it. The listener and the
        // auto-scale setting are added only after initialization.
        init(molPanel = new SketchPanel(null, 2, -1, this, settings), loadtmpl);
        molPanel.addPropertyChangeListener(this);
        // Panes built through these constructors start with automatic scaling off.
        molPanel.setAutoScale(false);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Properties:
    //
    // The following methods can be used to set the appearance of the
    // component:
    //   setBackground: Sets the background color of the component
    //   setMolbg: Sets the background color of the window
    //
    // The following methods can be used to change the behavior of the
    // component:
    //   setNavmode: sets the navigation mode (rotate, pan, zoom)
    //   setRendering: sets rendering (ball-stick, wireframe, etc.)
    //   setImplicitH: sets the implicit H mode
    //   setExplicitH: sets whether H counts are rendered as H-s
	//   setViewExplicitH: sets the atom count view to shows implicit hydrogens,(uses Implicit H)
    //   setAtomSymbolsVisible: whether to render atom symbols
    //   setAtomNumbersVisible: whether to render atom numbers
    //   setAtomMappingVisible: whether to render atom mapping numbers
    //   setGrinvVisible: whether to render dearomatized rings
    //   setCleanDim: sets the dimension for the clean function
    //   setDispQuality: sets the quality of image display
    //   setChiralitySupport: sets the chirality support mode (0, 1, 2)
    //   setInvisibleSets: sets the invisible atom and bond sets mask
    //   setAtomsize: sets the atom size scale factor
    //   setBondSpacing: sets the ratio of the shortest bond to the atomsize
    //   setWireThickness: sets the thickness of bonds in wireframe rendering
    //   setStickThickness: sets the width of bonds in the stick rendering
    //   setBallRadius: sets the atom radius in ball&stick mode
    //   setEzVisible: sets whether the EZ labels are rendered
    //   setBondLengthVisible: sets whether the bond length is rendered
    //   setDownWedge: sets the mode of rendering down bonds
    //   setFormat: sets the output format for getMol(), getSelection, getPiece
    //
    // The following two methods can be used to get/set the sketch document:
    //   setDocument: sets a new document
    //   getDocument: returns the current document
    //
    // See the documentation of the class Molecule for details on
    // molecule objects. You can use MolImporter and MolExporter
    // to read and write molecules in different formats:
    //   setMol, getMol: reads and writes a molecule in the current
    //                   MRV format
    //   setMol(String), getMol(String): reads and writes a structure
    //      in the specified format (Mol, GIF, PNG, JPEG, etc.)
    //   setMol(File, String): reads the content of the specified file in the
    //      specified format.
    //
    // Other properties:
    //   setScale, getScale: gets/sets absolute scale
    //   setMag, getMag: gets/sets relative scale
    //   getBoundRectSize: gets the bounding rectangle
    //   setSketchMode, getSketchMode: sets and gets sketch mode
    //   setSimpView, getSimpView: sets whether the simplified, non-interactive
    //                 view is displayed.
    //   getSelection: gets the selected molecule fragment
    //   getObjectAtPointer - returns the object below the mouse pointer
    //   getPiece(String): returns the region currently displayed as a string
    //   setPiece(String): prints the region currently displayed on
    //   getImage(double scale): returns an image of the document
    //   getImage(Dimension size): returns an image of the document
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Returns the component to be used in a ScrollPane.
     *
     * @return the canvas component
     */
    public JComponent getCanvasComponent() {
        return getSketchPanel().getCanvas();
    }

    /**
     * Sets automatic scaling on/off. If set on, when a molecule is loaded
     * it is zoomed in if scale is < 1, scaled automatically to fit
     * if the whole molecule would not fit with current scale, and scaled
     * down when making it undocked if it doesn't fit in the view.
     *
     * @param as the value to set
     */
    public void setAutoScale(boolean as) {
        molPanel.setAutoScale(as);
    }

    /**
     * Returns true if automatic scaling is on.
     * @return true if automatic scaling is on
     */
    public boolean getAutoScale() {
        return molPanel.getAutoScale();
    }

    /**
     * For internal use.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        // The superclass handles the event first, so this method only adds the window-closing
        // behavior.
        super.propertyChange(ev);

        String name = ev.getPropertyName();
        Object value = ev.getNewValue();

        // Switching winmode off closes this component's windows and then hides and disposes only
        // the nearest enclosing Window or JInternalFrame. The search stops at the first one found.
        // If neither exists, only closeWindows runs.
        if (name.equals("winmode") && value.equals(Boolean.FALSE)) {
            closeWindows();

            Container p = this;
            while ((p = p.getParent()) != null) {
                if (p instanceof Window) {
                    Window w = (Window)p;
                    w.setVisible(false);
                    w.dispose();
                    return;
                } else if (p instanceof JInternalFrame) {
                    JInternalFrame f = (JInternalFrame)p;
                    f.setVisible(false);
                    f.dispose();
                    return;
                }
            }
        }
    }

    /**
     * Returns the molecule currently shown in the component.
     *
     * @return the molecule
     */
    public Molecule getMol() {
        Molecule m = getSketchPanel().getMol();

        if (m != null) {
            MDocument doc = m.getDocument();
            // The caller gets the result of the clone call, never the panel's own molecule. When
            // the molecule belongs to a document, the document's main molecule is cloned. The
            // returned copy is marked not GUI-contracted.
            m = (doc != null) ? doc.cloneMainMolecule() : m.cloneMolecule();
            m.setGUIContracted(false);
        }
        return m;
    }

    /**
     * Returns the molecule currently shown in the component as a string
     * in the given format.
     *
     * @param fmt one of the supported output formats.
     * @return the moleucle in the requested format
     */
    public String getMol(String fmt) {
        try {
            return getMol().toFormat(fmt);
        } catch (SecurityException sex) {
            // A SecurityException is reported through the panel and turns into a null result
            // instead of propagating.
            molPanel.firewallError(sex, null);
            return null;
        }
    }

    /**
     * Sets the molecule to be displayed in the component.
     *
     * @param m the molecule
     * @see beldetia.struc.Molecule
     */
    public void setMol(Molecule m) {
        setMol(m, true);
    }

    /**
     * Sets the molecule to be displayed in the component.
     *
     * @param m the molecule
     * @param init whether to initialize the editor
     * @see beldetia.struc.Molecule
     */
    public void setMol(Molecule m, boolean init) {
        if (m != null) {
            MDocument doc = m.getDocument();
            // The panel receives a clone, so later changes to the caller's molecule are not shown.
            // The clone is marked GUI-contracted before display, the opposite of what getMol
            // returns.
            m = (doc != null) ? doc.cloneMainMolecule() : m.cloneMolecule();
            // A null molecule is passed on to the panel unchanged.
            m.setGUIContracted(true);
        }
        getSketchPanel().setMol(m, init);
    }

    /**
     * Sets the molecule to be displayed in the component.
     * @param s the molecule as a string
     */
    public void setMol(String s) {
        setMol(s, null);
    }

    /**
     * Sets the molecule to be displayed in the component.
     * @param s the molecule as a string
     * @param opts options for importers(for empty or null string options
     *             are not passed)
     */
    public void setMol(String s, String opts) {
        getSketchPanel().setMol(s, opts);
    }

    /**
     * Sets the molecule to be displayed in the component from the
     * file with the given filename.
     * @param f the file
     * @param opts options for importers (for empty or null string options
     * *             are not passed)
     */
    public void setMol(File f, String opts) {
        getSketchPanel().setMol(f, opts);
    }

    /**
     * Returns the document currently shown in the component. The documnet includes
     * the GUI settings plus information about the origin of the document.
     *
     * @return the document
     * @see beldetia.struc.MDocument
     */
    public MDocument getDocument() {
        Molecule m = getSketchPanel().getMol();
        MDocument doc = (m != null) ? m.getDocument() : null;
        return doc;
    }

    /**
     * Sets the document to be displayed in the component.
     *
     * @param doc the document
     * @see beldetia.struc.MDocument
     */
    public void setDocument(MDocument doc) {
        Molecule m = null;
        if (doc != null) {
            // A null document passes a null molecule on to setMol.
            m = (Molecule)doc.getMainMoleculeGraph();
        }
        setMol(m);
    }

    /**
     * Returns the part of the molecule currently selected by the user.
     *
     * @return the selected part
     * @see beldetia.struc.Molecule
     */
    public Molecule getSelection() {
        return getSketchPanel().getEditor().getMolSelection();
    }

    /**
     * This method gets an atom/bond object that is below the current position
     * of the mouse cursor in the component. The returned object is the
     * same as obtained with setSelectionAccess(1). The only difference is
     * that if nothing is selected the returned value is either the atom or
     * bond object under the cursor. Cursor location is maintained by
     * Marvin's mouse listener, if the mouse is outside the Marvin component,
     * null is returned.
     * For examples about how to use the returned objects please see the
     * description of the setSelectionAccess method.
     *
     * @return the object at the mouse pointer
     */
    public Object getObjectAtPointer() {
        return getSketchPanel().getObjectAtPointer();
    }

    /**
     * Returns the part of the structure currently shown in the component
     * in a string of the given format. Additionally to "get
     * Image" this method gives a molecule structure that can be further
     * used to get detailed information on the structure.
     *
     * @param fmt one of the supported output formats
     * @return the part of the structure as a string
     */
    public String getPiece(String fmt) {
        try {
            return getSketchPanel().getPiece().toFormat(fmt);
        } catch (SecurityException sex) {
            // As in getMol(String), a SecurityException is reported through the panel and null is
            // returned.
            molPanel.firewallError(sex, null);
            return null;
        }
    }

    /**
     * Directly loads a subset of the molecule currently loaded into the component.
     * Please note that this can possibly a damaged molecule, including
     * atoms outside the component. The input format is implicit: should
     * be the MRV format (default). The molpiece is joined with the molecule currently
     * loaded (that is molpiece should be a string representation of a Molecule of the
     * returned object of getPiece). Crossing bonds are broken if needed to maintain the
     * same valence.You can possibly avoid to destroy the original molecule by calling
     * setMol passing the original molecule to the component before the call of setPiece.
     * This ensures the the corresponding areas are covered by the molecule saved into
     * the current undo buffer, that is the structure is restored there instead of the
     * current damaged one. (getPiece does not maintain the undo buffers).
     * Other way, if we know the original molecule, and we know the crossing bonds we
     * want to break, this can be also done during the molecule assigned to the
     * component afterward.
     *
     * @param s the piece to load
     */
    public void setPiece(String s) {
        molPanel.startLoader(s, null, 131072L, false);
    }

    /**
     * Returns the canvas of the component as an Image.
     *
     * @param scale an optional scale factor
     * @return the image
     */
    public Image getImage(double scale) {
        return getSketchPanel().getCanvas().getImage(scale);
    }

    /**
     * Returns the canvas of the component as an Image. If the given dimension
     * differ from the original canvas size, the image is stretched to fit the
     * given dimensions.
     *
     * @param size the size of the requested image
     * @return the image
     */
    public Image getImage(Dimension size) {
        return getSketchPanel().getCanvas().getImage(size);
    }

    /**
     * Returns the size of the canvas at the current scale as a 2 element
     * double array. (Only the first 2 parameters are set, the others are
     * reserved for future use.This is the current canvas size. If the structure
     * is moved to the corner using with scrollbars, the part of the structure seen
     * in the window can be smaller than the size of the canvas returned by this method)
     *
     * @return the width and the height
     */
    public double[] getBoundRectSize() {
        return getSketchPanel().getCanvas().getBoundRectSize();
    }

    /**
     * Returns the scale of the canvas.
     *
     * @return the scale
     */
    public synchronized double getScale() {
        return getSketchPanel().getScale();
    }

    /**
     * Sets the scale of the canvas.
     *
     * @param m the scale
     */
    public synchronized void setScale(double m) {
        getSketchPanel().setScale(m);
    }

    /**
     * This stick distance property is the maximum distance in which atoms
     * are automatically joined during editing. For example, if the list of
     * atoms containes atoms 1,2,3, with position of atom 3 being close to
     * the middle of the bond 1-2, creating a bond from 2 to 4 will cause
     * removal atom 3 and connecting 1 and 4 (actually, atom 1 is moved to atom 3's position
     * in this case). There are similar cases related to three-membered rings:
     * if atom 1 if connected to atom 2, and atom 3 is just above atom 1, when drawing a
     * bond from atom 3 to atom 2, atom 1 will be removed, and the bond from 3 to 2
     * will be created, the bond type corresponding to the type of the bond drawn by the
     * user.
     *
     * @return the property
     */
    public double getStickdst() {
        return getSketchPanel().getStickdst();
    }

    /**
     * Sets the stickdst property.
     *
     * @param d the value to set
     * @see #getStickdst
     */
    public void setStickdst(double d) {
        getSketchPanel().setStickdst(d);
    }

    /**
     * Double property, distance
     */
    public double getMergedst() {
        return getSketchPanel().getMergedst();
    }

    public void setMergedst(double d) {
        getSketchPanel().setMergedst(d);
    }

    /**
     * Gets the undo memory for edit operations.
     */
    public int getUndo() {
        // The undo memory setting is held by the panel, which also owns the undo and redo history
        // below.
        return getSketchPanel().getUndo();
    }

    /**
     * Sets the undo memory used in edits.
     */
    public void setUndo(int u) {
        getSketchPanel().setUndo(u);
    }

    /**
     * Returns the reaction support flag. If the value of this flag is true
     * it is possible to edit reactions in the component.
     *
     * @return the flag
     */
    public boolean getReactionSupport() {
        return getSketchPanel().getReactionSupport();
    }

    /**
     * Sets the reaction support flag.
     *
     * @param v the value to set
     * @see #getReactionSupport
     */
    public void setReactionSupport(boolean v) {
        getSketchPanel().setReactionSupport(v);
    }

    /**
     * Returns true if set to color the reaction error mark with red.
     *
     * @return the value of the property
     */
    public boolean isReactionErrorVisible() {
        return getSketchPanel().getUserSettings().isReactionErrorVisible();
    }

    /**
     * Sets weather to color the reaction error mark with red when v is true.
     *
     * @param v the value to set
     */
    public synchronized void setReactionErrorVisible(boolean v) {
        getSketchPanel().setReactionErrorVisible(v);
    }

    /**
     * Returns true if set to color all atoms with ionic valence error red.
     *
     * @return the value of the property
     */
    public boolean isValenceErrorVisible() {
        return getSketchPanel().getUserSettings().isValenceErrorVisible();
    }

    /**
     * Sets weather to color all atoms with ionic valence error red.
     *
     * @param v the value to set
     */
    public synchronized void setValenceErrorVisible(boolean v) {
        getSketchPanel().setValenceErrorVisible(v);
    }

    /**
     * Returns whether to preserve ring angles (in the simplified view) when a
     * chain ring is dragged around.
     *
     * @return the flag
     */
    public boolean isBondDraggedAlong() {
        return getSketchPanel().getUserSettings().isBondDraggedAlong();
    }

    /**
     * Sets whether to preserve ring angles (in the simplified view) when a
     * chain ring is dragged around.
     *
     * @param v the value to set
     */
    public void setBondDraggedAlong(boolean v) {
        getSketchPanel().setBondDraggedAlong(v);
    }

    /**
     * Sets the sketch mode. Sketch modes can be obtained from getSketchMode
     * and can be set by setSketchMode. Their format is: sm = sketch mode.
     * sm & SM_MASK gives the sketch mode (one of SM_xxx)
     * sm >> SM_FLAGS_OFF gives the flags specific to the sketch mode.
     * Valid values of property are:
     * <ul><li>SM_SELECT: select mode
     * <li>SM_DELETE: delete mode
     * <li>SM_ATOM | (atno << SM_FLAGS_OFF): atom mode. The atno should be
     *     the atomic number of the desired atom.
     * <li>SM_BOND | (type << SM_FLAGS_OFF): bond mode. The type should be
     *     one of Molecule.SINGLE, Molecule.DOUBLE, etc.
     *
     * @param mode the mode to set
     */
    public void setSketchMode(int mode) {
        // The mode is unpacked into a kind in the low 8 bits and flags in the higher bits. Any
        // kind other than the four SM_xxx values is rejected.
        SketchPanel sp = getSketchPanel();
        MolEditor ed = sp.getEditor();
        SketchMode sm = null;
        // The flags must be taken before the mode is masked, because the next line overwrites
        // mode. For example, carbon in atom mode is (6 << 8) | 2 = 1538: 1538 >> 8 gives the
        // atomic number 6, and 1538 & 255 gives SM_ATOM (2).
        int flags = mode >> SM_FLAGS_OFF;
        mode &= SM_MASK;

        if (mode == SM_SELECT) {
            sm = new SelectSM(ed);
        } else if (mode == SM_DELETE) {
            sm = new RubberSM(ed);
        } else if (mode == SM_ATOM) {
            // For atom mode, the flags are taken as the atomic number of the atom to place.
            sm = new AtomSM(ed, new MolAtom(flags));
        } else if (mode == SM_BOND) {
            // For bond mode, the flags are passed on as the bond type.
            sm = new BondSM(ed, flags);
        } else {
            throw new IllegalArgumentException("invalid sketch mode " + mode);
        }
        sp.setSketchMode(sm, false, false, false, true);
    }

    // see the documentation of setSketchMode() for details
    public int getSketchMode() {
        SketchMode sm = getSketchPanel().getEditor().getSketchMode();

        if (sm != null) {
            if (sm instanceof SelectSM) {
                return SM_SELECT;
            }
            if (sm instanceof RubberSM) {
                return SM_DELETE;
            }
            if (sm instanceof AtomSM) {
                MolAtom a = ((AtomSM)sm).getAtom();
                // Shift binds tighter than OR, so this is SM_ATOM | (atno << SM_FLAGS_OFF). It is
                // the same packing that setSketchMode reads back, so carbon returns 1538.
                return SM_ATOM | a.getAtno() << SM_FLAGS_OFF;
            }
            if (sm instanceof BondSM) {
                int f = ((BondSM)sm).getType();
                return SM_BOND | f << SM_FLAGS_OFF;
            }
        }
        // A missing or unrecognized sketch mode gives -1. Since -1 & SM_MASK is 255, which is no
        // SM_xxx value, passing -1 back to setSketchMode throws IllegalArgumentException.
        return -1;
    }

    /**
     * The simplified view value is the inverse of bond dragging: 0 means bond dragged along and 1
     * means it is not. setSimpView reverses the same mapping.
     */
    public int getSimpView() {
        return isBondDraggedAlong() ? 0 : 1;
    }

    public void setSimpView(int v) {
        setBondDraggedAlong(v == 0);
    }

    /**
     * Magnification is the same value as scale, not a factor relative to it.
     */
    public double getMag() {
        return getScale();
    }

    public synchronized void setMag(double m) {
        setScale(m);
    }

    /**
     * The cast holds because the constructor always stores a SketchPanel in molPanel.
     */
    private SketchPanel getSketchPanel() {
        return (SketchPanel)molPanel;
    }

    /**
     * For internal use.
     * @param out For internal use.
     * @throws IOException For internal use.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        mrvSerialize(out);
    }

    /**
     * For internal use.
     * @param in For reading back object.
     * @throws IOException For reading back object.
     * @throws ClassNotFoundException For reading back object.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // The version int comes first in every stream. Versions 0 and 1 use the old field-by-field
        // layout. Version 2 and up carry an MRV document whose properties hold the settings.
        int version = in.readInt();
        if (version < 2) {
            readExternal0(in, version);
        } else {
            // Versions above 2 are rejected inside mrvDeserialize with an IOException.
            mrvDeserialize(in, version);
        }
    }

    private void readExternal0(ObjectInput in, int version)
        throws IOException, ClassNotFoundException {
        // Only versions 0 and 1 have the old layout, and any later version is refused here.
        if (version > 1) {
            throw new IOException(
                "Cannot deserialize MSketchPane with future version (" +
                version + ")");
        }
        // The read order here fixes the old stream layout: base-class state, scale, stickdst,
        // mergedst, a flags int, the document, and for version 1 a rotation transform.
        super.readExternal(in);
        setScale(in.readDouble());
        setStickdst(in.readDouble());
        setMergedst(in.readDouble());
        int flags = in.readInt();
        // Only bit 0 of the old flags int is used, and it holds reaction support.
        setReactionSupport((flags & 1) != 0);
        setDocument(readDoc(in));

        // Version 0 streams end after the document. Only version 1 adds the painter's rotation
        // transform.
        if (version > 0) {
            MolPainter p = getSketchPanel().getCanvas().getPainter();
            CTransform3D t = new CTransform3D();
            t.readExternal(in);
            p.setRTransform(t);
        }
    }

    private void mrvSerialize(ObjectOutput out) throws IOException {
        Molecule m = getMol();
        // The settings go into the document's property container before the molecule is written,
        // so they travel inside the serialized document rather than as separate stream fields.
        writeProperties(m.getDocument().properties());
        // This number must stay in step with readExternal, which sends 2 and up to mrvDeserialize,
        // and with the upper limit checked there.
        out.writeInt(2); // MRV serialization version
        writeMol(out, m);
    }

    private void mrvDeserialize(ObjectInput in, int version) throws IOException, ClassNotFoundException {
        // Streams written by a newer version are refused rather than read with a layout that may
        // not match.
        if (version > 2) {
            throw new IOException(
                "Cannot deserialize MSketchPane with future version (" +
                version + ")");
        }
        MDocument doc = readDoc(in);
        // setDocument clones the document's main molecule through setMol, so the settings are read
        // from the document returned by readDoc, not from the panel's copy.
        setDocument(doc);
        // The settings can only be read after readDoc returns the document that carries them. They
        // are applied after setDocument, so they act on the panel that now shows it.
        readProperties(doc.properties());
    }

    void writeProperties(MPropertyContainer ppc) {
        ppc.setString("beldetia.double.scale", Double.toString(getScale()));
        ppc.setString("beldetia.double.stickdst", Double.toString(getStickdst()));
        ppc.setString("beldetia.double.mergedst", Double.toString(getMergedst()));

        int flags = 0;

        if (getReactionSupport())
            flags |= 1;
        // Only bit 0 is used, and it holds reaction support. readProperties tests the same bit.
        ppc.setString("beldetia.int.reactionsupport", Integer.toString(flags));

        writeCommonProperties(ppc);

        MolPainter painter = getSketchPanel().getCanvas().getPainter();
        // The transform reference is only read here to take its text form, and it is not modified.
        CTransform3D t = painter.getRTransformRef();
        // The transform is stored as its toString text. readProperties parses that text back row
        // by row, so its one-row-per-line, bracketed layout must be kept.
        ppc.setString("beldetia.string.ctransform3d", t.toString());
    }


    private void writeCommonProperties(MPropertyContainer ppc) {

        int flags = 0;

        UserSettings settings = molPanel.getUserSettings();

        if (arePopupMenusEnabled())
           flags |= 1;
        if (isSetColoringEnabled())
           flags |= 1<<1;
        if (isAtomSymbolsVisible())
           flags |= 1<<2;
        if (isAtomNumbersVisible())
           flags |= 1<<3;
        if (isAtomMappingVisible())
           flags |= 1<<4;
        if (isGrinvVisible())
           flags |= 1<<5;
        if (getExplicitH())
           flags |= 1<<6;
        if (settings.getViewExplicitH())
           flags |= 1<<7;
        if (isEzVisible())
           flags |= 1<<8;
        if (isBondLengthVisible())
           flags |= 1<<9;
        if (settings.isBondDraggedAlong())
           flags |= 1<<10;
        if (settings.isValenceErrorVisible())
           flags |= 1<<11;
        if (settings.isReactionErrorVisible())
           flags |= 1<<12;


        // This is a bit set with one bit per boolean view setting: bit 0 popup menus, bit 1 set
        // coloring, bit 2 atom symbols, bit 3 atom numbers, bit 4 atom mapping, bit 5 grinv, bit 6
        // explicit H, bit 7 view explicit H, bit 8 E/Z, bit 9 bond length, bit 10 bond dragged
        // along, bit 11 valence error, bit 12 reaction error. For example, with only atom symbols
        // and E/Z on, the value is 4 + 256 = 260. readCommonProperties decodes the same bit
        // positions.
        ppc.setString("beldetia.int.flags",Integer.toString(flags));
        // getRGB packs alpha into the top byte, so opaque colors give negative numbers; opaque
        // white is "-1". new Color(int) on reading ignores the alpha byte, so colors come back
        // opaque.
        ppc.setString("beldetia.int.background",Integer.toString(getBackground().getRGB()));
        ppc.setString("beldetia.int.molbg",Integer.toString(getMolbg().getRGB()));
        ppc.setString("beldetia.int.sketchMolbg2d",Integer.toString(settings.getSketchMolbg2d().getRGB()));
        ppc.setString("beldetia.int.sketchMolbg3d",Integer.toString(settings.getSketchMolbg3d().getRGB()));
        ppc.setString("beldetia.int.viewMolbg2d",Integer.toString(settings.getViewMolbg2d().getRGB()));
        ppc.setString("beldetia.int.viewMolbg3d",Integer.toString(settings.getViewMolbg3d().getRGB()));
        ppc.setString("beldetia.int.cleanDim",Integer.toString(getCleanDim()));
        ppc.setString("beldetia.short.dispQuality",Integer.toString(getDispQuality()));
        int chir = getChiralitySupport();
        // Any chirality support value other than 1 or 2 is stored as 0. This keeps the stored
        // value within the 0..2 range that readCommonProperties indexes with.
        ppc.setString("beldetia.short.chiralitySupport",Integer.toString(chir == 1 ? 1 : ((chir == 2) ? 2 : 0)));
        ppc.setString("beldetia.long.invisibleSets",Long.toString(getInvisibleSets()));
        ppc.setString("beldetia.double.atomsize",Double.toString(getAtomsize()));
        ppc.setString("beldetia.double.bondSpacing",Double.toString(getBondSpacing()));
        ppc.setString("beldetia.double.wireThickness",Double.toString(getWireThickness()));
        ppc.setString("beldetia.double.stickThickness",Double.toString(getStickThickness()));
        ppc.setString("beldetia.double.ballRadius",Double.toString(getBallRadius()));


        ppc.setString("beldetia.double.sketchArrowHeadLength",Double.toString(settings.getSketchArrowHeadLength()));
        ppc.setString("beldetia.double.sketchArrowHeadWidth",Double.toString(settings.getSketchArrowHeadWidth()));
        ppc.setString("beldetia.double.sketchArrowTailLength",Double.toString(settings.getSketchArrowTailLength()));
        ppc.setString("beldetia.double.sketchArrowTailWidth",Double.toString(settings.getSketchArrowTailWidth()));


        ppc.setString("beldetia.string.colorScheme",molPanel.getColorScheme());
        ppc.setString("beldetia.string.sketchColorScheme",settings.getSketchColorScheme());
        ppc.setString("beldetia.string.viewColorScheme",settings.getViewColorScheme());
        ppc.setString("beldetia.string.rendering",molPanel.getRendering());
        ppc.setString("beldetia.string.sketchRendering2d",settings.getSketchRendering2d());
        ppc.setString("beldetia.string.sketchRendering3d",settings.getSketchRendering3d());
        ppc.setString("beldetia.string.viewRendering2d",settings.getViewRendering2d());
        ppc.setString("beldetia.string.viewRendering3d",settings.getViewRendering3d());
        ppc.setString("beldetia.string.navmode",molPanel.getNavmode());
        ppc.setString("beldetia.string.viewNavmode2d",settings.getViewNavmode2d());
        ppc.setString("beldetia.string.viewNavmode3d",settings.getViewNavmode3d());
        ppc.setString("beldetia.string.downWedge",getDownWedge());
        ppc.setString("beldetia.string.implicitH",molPanel.getImplicitH());
        ppc.setString("beldetia.string.sketchImplicitH",settings.getSketchImplicitH());
        ppc.setString("beldetia.string.viewImplicitH",settings.getViewImplicitH());
        ppc.setString("beldetia.string.anyBond",molPanel.getAnyBond());
        ppc.setString("beldetia.string.sketchAnyBond",settings.getSketchAnyBond());
        ppc.setString("beldetia.string.viewAnyBond",settings.getViewAnyBond());
        ppc.setString("beldetia.string.format",getFormat());
        ppc.setString("beldetia.string.clean2dOpts",settings.getClean2dOpts());
        ppc.setString("beldetia.string.clean3dOpts",settings.getClean3dOpts());
    }








    void readProperties(MPropertyContainer ppc) {
        String value=null;
        // An empty container restores nothing, and the painter transform is left alone. A
        // non-empty container without the transform key still replaces it with a freshly
        // constructed CTransform3D.
        if ( ppc.size()==0 ) {
            return;
        }

        // SketchInterface property
        if ((value = ppc.getString("beldetia.double.scale"))!=null)
        {
            setScale(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.stickdst"))!=null)
        {
            setStickdst(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.mergedst"))!=null)
        {
            setMergedst(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.int.reactionsupport"))!=null)
        {
            setReactionSupport(
                (
                    (
                    new Integer(value).intValue()
                    ) & 1
                ) != 0
            );
        }


        // Common view settings are restored before the transform, in the same grouping used by
        // writeProperties.
        readCommonProperties(ppc);


        CTransform3D t = new CTransform3D();

        double[][] matrix = new double[4][4];
        String arraystr=null;

        arraystr = ppc.getString("beldetia.string.ctransform3d");
        if ( arraystr!=null ) {

            // The transform string is split into lines, one matrix row per line. Each row's
            // numbers sit between the last '[' and the first ']' of the line, separated by commas
            // or spaces.
            StringTokenizer rowstkn = new StringTokenizer(arraystr,"\n");
            int rowi = 0;

            while (rowstkn.hasMoreTokens()) {
                String token = rowstkn.nextToken();
                // lastIndexOf is used so that a line opening with more than one '[' still yields
                // only the numbers. For example, "[[1.0, 0.0, 0.0, 0.0]" gives "1.0, 0.0, 0.0,
                // 0.0".
                String row = token.substring(token.lastIndexOf('[')+1,token.indexOf(']'));

                StringTokenizer elemtkn = new StringTokenizer(row,", ");
                int coli = 0;

                while (elemtkn.hasMoreTokens()) {
                    // Rows or columns missing from the string keep the array's default of 0.0. A
                    // line holding more than four rows or four values overruns the 4x4 array.
                    matrix[rowi][coli] = new Double(elemtkn.nextToken()).doubleValue();
                    coli++;
                }
                rowi++;
            }

            // The parsed matrix is copied element by element into the transform's public fields,
            // then applied to the painter below.
            t.m00 = matrix[0][0];
            t.m01 = matrix[0][1];
            t.m02 = matrix[0][2];
            t.m03 = matrix[0][3];
            t.m10 = matrix[1][0];
            t.m11 = matrix[1][1];
            t.m12 = matrix[1][2];
            t.m13 = matrix[1][3];
            t.m20 = matrix[2][0];
            t.m21 = matrix[2][1];
            t.m22 = matrix[2][2];
            t.m23 = matrix[2][3];
            t.m30 = matrix[3][0];
            t.m31 = matrix[3][1];
            t.m32 = matrix[3][2];
            t.m33 = matrix[3][3];
        }


        MolPainter p = getSketchPanel().getCanvas().getPainter();
        p.setRTransform(t);
    }

    private void readCommonProperties(MPropertyContainer ppc) {

        String value=null;

        UserSettings settings = getUserSettings();

        // The bit positions below must match those written in writeCommonProperties. The string is
        // parsed again for every bit, so a malformed value throws NumberFormatException at the
        // first setter. Settings applied before that point stay applied.
        if ((value = ppc.getString("beldetia.int.flags"))!=null)
        {
            setPopupMenusEnabled(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1
                    ) != 0
            );

            setSetColoringEnabled(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<1
                    ) != 0
            );
            setAtomSymbolsVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<2
                    ) != 0
            );
            setAtomNumbersVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<3
                    ) != 0
            );
            setAtomMappingVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<4
                    ) != 0
            );
            setGrinvVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<5
                    ) != 0
            );
            setExplicitH(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<6
                    ) != 0
            );
            // Bits 7, 10, 11 and 12 are applied through the panel directly, not through this
            // class's setters.
            molPanel.setViewExplicitH(
               (
                   (
                   new Integer(value).intValue()
                   ) & 1<<7
               ) != 0
           );
            setEzVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<8
                    ) != 0
            );
            setBondLengthVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<9
                    ) != 0
            );

            molPanel.setBondDraggedAlong(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<10
                    ) != 0
            );

            molPanel.setValenceErrorVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<11
                    ) != 0
            );

            molPanel.setReactionErrorVisible(
                    (
                        (
                        new Integer(value).intValue()
                        ) & 1<<12
                    ) != 0
            );
        }


        if ((value = ppc.getString("beldetia.int.background"))!=null)
        {
            setBackground(
                new Color(
                    new Integer(value).intValue()
                )
            );
        }

        if ((value = ppc.getString("beldetia.int.molbg"))!=null)
        {
            molPanel.setMolbg(
                new Color(
                    new Integer(value).intValue()
                )
            );
        }


        if ((value = ppc.getString("beldetia.int.sketchMolbg2d"))!=null)
        {
            settings.setSketchMolbg2d(
                new Color(
                    new Integer(value).intValue()
                )
            );
        }

        if ((value = ppc.getString("beldetia.int.sketchMolbg3d"))!=null)
        {
            settings.setSketchMolbg3d(
                new Color(
                    new Integer(value).intValue()
                )
            );
        }



        if ((value = ppc.getString("beldetia.int.viewMolbg2d"))!=null)
        {
            settings.setViewMolbg2d(
                new Color(
                    new Integer(value).intValue()
                )
            );
        }


        if ((value = ppc.getString("beldetia.int.viewMolbg3d"))!=null)
        {
            settings.setViewMolbg3d(
                new Color(
                    new Integer(value).intValue()
                )
            );
        }

        if ((value = ppc.getString("beldetia.int.cleanDim"))!=null)
        {
            setCleanDim(
                new Integer(value).intValue()
            );
        }

        if ((value = ppc.getString("beldetia.short.dispQuality"))!=null)
        {
            // The key is written from an int but parsed as a short. The stored value must lie
            // within the short range, or NumberFormatException is thrown.
            setDispQuality(
                new Short(value).shortValue()
            );
        }

        if ((value = ppc.getString("beldetia.short.chiralitySupport"))!=null)
        {
            // The stored value indexes a three-entry table that maps 0, 1 and 2 to themselves. A
            // value outside 0..2 throws ArrayIndexOutOfBoundsException.
            int chirsupsi = (new Short(value)).shortValue();

            int[] chirsups = new int[3];
            chirsups[0] = 0;
            chirsups[1] = 1;
            chirsups[2] = 2;

            setChiralitySupport(chirsups[chirsupsi]);
        }

        if ((value = ppc.getString("beldetia.long.invisibleSets"))!=null)
        {
            setInvisibleSets(new Long(value).longValue());
        }

        if ((value = ppc.getString("beldetia.double.atomsize"))!=null)
        {
            setAtomsize(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.bondSpacing"))!=null)
        {
            setBondSpacing(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.wireThickness"))!=null)
        {
            setWireThickness(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.stickThickness"))!=null)
        {
            setStickThickness(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.ballRadius"))!=null)
        {
            setBallRadius(
                new Double(value).doubleValue()
            );
        }

        if ((value = ppc.getString("beldetia.double.sketchArrowHeadLength"))!=null)
        {
            settings.setSketchArrowHeadLength(new Double(value).doubleValue());
        }

        if ((value = ppc.getString("beldetia.double.sketchArrowHeadWidth"))!=null)
        {
            settings.setSketchArrowHeadWidth(new Double(value).doubleValue());
        }

        if ((value = ppc.getString("beldetia.double.sketchArrowTailLength"))!=null)
        {
            settings.setSketchArrowTailLength(new Double(value).doubleValue());
        }

        if ((value = ppc.getString("beldetia.double.sketchArrowTailWidth"))!=null)
        {
            settings.setSketchArrowTailWidth(new Double(value).doubleValue());
        }

        if ((value = ppc.getString("beldetia.string.colorScheme"))!=null)
        {
            molPanel.setColorScheme(value);
        }

        if ((value = ppc.getString("beldetia.string.sketchColorScheme"))!=null)
        {
            settings.setSketchColorScheme(value);
        }

        if ((value = ppc.getString("beldetia.string.viewColorScheme"))!=null)
        {
            settings.setViewColorScheme(value);
        }

        if ((value = ppc.getString("beldetia.string.rendering"))!=null)
        {
            molPanel.setRendering(value);
        }

        if ((value = ppc.getString("beldetia.string.sketchRendering2d"))!=null)
        {
            settings.setSketchRendering2d(value);
        }

        if ((value = ppc.getString("beldetia.string.sketchRendering3d"))!=null)
        {
            settings.setSketchRendering3d(value);
        }

        if ((value = ppc.getString("beldetia.string.viewRendering2d"))!=null)
        {
            settings.setViewRendering2d(value);
        }

        if ((value = ppc.getString("beldetia.string.viewRendering3d"))!=null)
        {
            settings.setViewRendering3d(value);
        }

        if ((value = ppc.getString("beldetia.string.navmode"))!=null)
        {
            molPanel.setNavmode(value);
        }

        if ((value = ppc.getString("beldetia.string.viewNavmode2d"))!=null)
        {
            settings.setViewNavmode2d(value);
        }

        if ((value = ppc.getString("beldetia.string.viewNavmode3d"))!=null)
        {
            settings.setViewNavmode3d(value);
        }

        if ((value = ppc.getString("beldetia.string.downWedge"))!=null)
        {
            setDownWedge(value);
        }

        if ((value = ppc.getString("beldetia.string.implicitH"))!=null)
        {
            molPanel.setImplicitH(value);
        }

        if ((value = ppc.getString("beldetia.string.sketchImplicitH"))!=null)
        {
            settings.setSketchImplicitH(value);
        }

        if ((value = ppc.getString("beldetia.string.viewImplicitH"))!=null)
        {
            settings.setViewImplicitH(value);
        }

        if ((value = ppc.getString("beldetia.string.anyBond"))!=null)
        {
            molPanel.setAnyBond(value);
        }

        if ((value = ppc.getString("beldetia.string.sketchAnyBond"))!=null)
        {
            settings.setSketchAnyBond(value);
        }

        if ((value = ppc.getString("beldetia.string.viewAnyBond"))!=null)
        {
            settings.setViewAnyBond(value);
        }

        if ((value = ppc.getString("beldetia.string.format"))!=null)
        {
            setFormat(value);
        }

        if ((value = ppc.getString("beldetia.string.clean2dOpts"))!=null)
        {
            settings.setClean2dOpts(value);
        }

        if ((value = ppc.getString("beldetia.string.clean3dOpts"))!=null)
        {
            settings.setClean3dOpts(value);
        }
    }

     /**
     * This method provides possibility to read and write Marvin settings into MRV.
     * That MRV string contains all Marvin settings needed to reproduce the
     * view of original Marvin.
     * If a session was saved with MRV file, it can be restored with the MRV file
     * without any further user interaction.
     * Marvin views written into the MRV format with their actual properties:
     * <ul>
     * <li>scale (zoom)</li>
     * <li>stickdst (bond stick distance), mergedst (atom merge distance)</li>
     * <li>reactionsupport on sketching level</li>
     * <li>popupmenu enabled</li>
     * <li>setcoloring enabled</li>
     * <li>atom symbols(atom labels) visibility</li>
     * <li>atom numbers visibility</li>
     * <li>grinv - dearomatization of molecule (eg. benzene --> cyclo-1,3-hexadiene)</li>
     * <li>explicit and implicit H</li>
     * <li>E/Z labels</li>
     * <li>bond length value visibility</li>
     * <li>bond dragged along</li>
     * <li>valence and reaction error highlight</li>
     * <li>background color</li>
     * <li>molbg color</li>
     * <li>sketch and view molbg 2D</li>
     * <li>sketch and view molbg 3D</li>
     * <li>cleanDim</li>
     * <li>dispQuality</li>
     * <li>chiralitySupport</li>
     * <li>invisibleSets</li>
     * <li>atomsize</li>
     * <li>bondSpacing</li>
     * <li>wireThickness</li>
     * <li>stickThickness</li>
     * <li>ballRadius</li>
     * <li>sketch arrow properties (head and tail size)</li>
     * <li>color scheme</li>
     * <li>sketch and view color scheme</li>
     * <li>rendering</li>
     * <li>sketch and view rendering 2D</li>
     * <li>sketch and view rendering 3D</li>
     * <li>navmode</li>
     * <li>view navmode 2D</li>
     * <li>view navmode 3D</li>
     * <li>down wedge</li>
     * <li>implicit H</li>
     * <li>sketch and view implicit H</li>
     * <li>anybond</li>
     * <li>sketch and view anybond</li>
     * <li>format</li>
     * <li>clean2dopts, clean3dopts</li>
     * <li>window size</li>
     * </ul>
     *
     * @return MRV document that contains Marvin settings
     */
    public String getMrvWithSettings() {
        // A molecule must be loaded, since getDocument returns null otherwise. The settings are
        // written into the displayed document's own properties, which changes that document.
        MDocument d = getDocument();
        writeProperties(d.properties());
        MPropertyContainer guiProperties = getGUIProperties();
        // The window size goes into the GUI property container, separate from the view settings
        // stored in the document properties.
        d.setGUIProperyContainer(guiProperties);

        Molecule m = (Molecule) d.getMainMoleculeGraph();
        // The settings leave as part of the main molecule's MRV text, which carries both the
        // document properties and the GUI property container.
        return m.toFormat("mrv");
    }


     /**
     * This method provides possibility to read and write Marvin settings into MRV.
     * That MRV string contains all Marvin settings needed to reproduce the
     * view of original Marvin.
     * If a session was saved with MRV file, it can be restored with the MRV file
     * without any further user interaction.
     * The settings restored are the ones listed at getMrvWithSettings.
     *
     * @param mrvsource MRV document that contains Marvin settings
     *
     */
    public void setMrvWithSettings(String mrvsource) {
        // A null source is ignored and leaves the component unchanged.
        if (mrvsource ==null) {
            return;
        }

        MolImporter mi;
        try {
            // getBytes uses the platform's default charset, so non-ASCII content in the MRV string
            // depends on that charset matching what the importer expects.
            ByteArrayInputStream datain = new ByteArrayInputStream(mrvsource.getBytes());
            mi = new MolImporter(datain, "mrv");

            MDocument doc = mi.readDoc(null, null);

            // Global properties are available only after readDoc has run. The window size is
            // applied first, then the document, and last the settings stored in the document's
            // properties.
            MPropertyContainer gProperties = mi.getGlobalProperties();
            setGUIProperties(gProperties);
            // The document is set before its properties are read, matching the order used in
            // mrvDeserialize.
            setDocument(doc);
            readProperties(doc.properties());
        } catch (IOException ioe) {
            // An import failure is only reported on standard error. Nothing has been applied yet
            // when readDoc throws, so the component keeps its previous state.
            System.err.println("MRV import is failed.");
        }
    }

    /**
     * Returns true if the close button
     * of the component is enabled.
     * @return true if close enabled
     */
    public boolean isCloseEnabled() {
        // Close is enabled or disabled through the panel's close action, so the button and any
        // other users of that action stay in step.
        return ((SketchPanel)molPanel).getCloseAction().isEnabled();
    }

    /**
     * Sets the value of the flag which enables the close
     * button. Setting the flag false
     * and leaving the title bar on the screen can result
     * that a small and empty window stays on the screen.
     *
     * @param b the flag
     */
    public void setCloseEnabled(boolean b) {
        ((SketchPanel)molPanel).getCloseAction().setEnabled(b);
    }


    private MPropertyContainer getGUIProperties(){
        MPropertyContainer guiProperties = new MPropertyContainer();

        Rectangle bRect = topLevelContainer.getBounds();
        // The width and height are truncated to ints and stored under keys that setGUIProperties
        // reads back.
        MIntegerProp width = new MIntegerProp((int)bRect.getWidth());
        MIntegerProp height = new MIntegerProp((int)bRect.getHeight());

        guiProperties.set("windowwidth",width);
        guiProperties.set("windowheight",height);

        return guiProperties;
    }


    private void setGUIProperties(MPropertyContainer gp){
        // A null or empty container leaves the window size unchanged.
        if (gp == null || gp.size() <= 0)
            return;

        // When a key is missing, the matching dimension falls back to this pane's own current
        // size. The result is applied to the top-level container, and only when one exists.
        Rectangle bRect = getBounds();
        int width = (int)bRect.getWidth();
        int height = (int)bRect.getHeight();
        String value;

        // Integer.parseInt throws NumberFormatException for a malformed stored size.
        if ((value = gp.getString("windowwidth")) != null)
            width = Integer.parseInt(value);
        if ((value = gp.getString("windowheight")) != null)
            height = Integer.parseInt(value);

        Dimension d = new Dimension(width,height);
        if (topLevelContainer != null) {
            topLevelContainer.setSize(d);
            topLevelContainer.validate();
        }
    }

    /**
     * Undo, redo and history clearing all act on the panel's edit history, which getPiece does not
     * maintain.
     */
    public void undo() {
        ((SketchPanel)molPanel).undo();
    }

    public void redo() {
        ((SketchPanel)molPanel).redo();
    }

    public void clearHistory() {
        ((SketchPanel)molPanel).clearHistory();
    }
}
