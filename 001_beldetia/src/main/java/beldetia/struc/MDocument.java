package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document: a main molecule and an ordered list of objects (structures, lines, arrows,
 * rectangles, text boxes). The main molecule is held by a structure object in the list. Objects
 * are painted in list order, so the last one is in front.
 * <p>
 * The document also keeps the styles of atom and bond sets (the set number of an atom or bond
 * selects one), its properties and its page settings. Colour mode 0 of a set means not set
 * (the painter's set colour applies), 1 its own colour, 2 the normal colouring.
 */
public class MDocument implements Cloneable {

    private List<MObject> objects = new ArrayList<MObject>();
    private MChemicalStruct main;
    private MPropertyContainer properties = new MPropertyContainer();
    private MPropertyContainer guiProperties;
    private PageSettings pageSettings = new PageSettings();

    private int[] atomSetMode = new int[0];
    private int[] atomSetRGB = new int[0];
    private Font[] atomSetFont = new Font[0];
    private int[] bondSetMode = new int[0];
    private int[] bondSetRGB = new int[0];
    private double[] bondSetThickness = new double[0];

    private MObject focus;
    private MObject dragged;
    private MObject containingSelection;
    private List<MObject> highlighted = new ArrayList<MObject>();

    /**
     * A document of one molecule graph.
     */
    public MDocument(MoleculeGraph m) {
        main = new MChemicalStruct(m);
        objects.add(main);
        if (m != null) {
            m.setDocument(this);
        }
    }

    /**
     * A document of several molecules shown one after the other (a movie); a single molecule
     * gives a plain document.
     */
    public MDocument(Molecule[] m) {
        main = new MChemicalStruct(m.length > 0 ? m[0] : new Molecule());
        objects.add(main);
        if (m.length > 1) {
            objects.add(new MMoleculeMovie(m, main));
        }
        for (int i = 0; i < m.length; i++) {
            m[i].setDocument(this);
        }
        if (m.length == 0) {
            main.getMoleculeGraph().setDocument(this);
        }
    }

    /**
     * A document with copies of the objects of d and its styles, settings and properties. The
     * main molecule graph is shared, not copied.
     */
    public MDocument(MDocument d) {
        main = new MChemicalStruct(d.getMainMoleculeGraph());
        Map<Object, Object> map = new IdentityHashMap<Object, Object>();
        for (int i = 0; i < d.objects.size(); i++) {
            MObject o = d.objects.get(i);
            MObject c = o == d.main ? main : o.clone();
            map.put(o, c);
            objects.add(c);
        }
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).replaceRefs(map);
        }
        copyState(d, this);
    }

    private static void copyState(MDocument from, MDocument to) {
        to.properties = from.properties.clone();
        to.guiProperties = from.guiProperties != null ? from.guiProperties.clone() : null;
        to.pageSettings = from.pageSettings.clone();
        to.cloneSets(from);
    }

    // ---- molecules ----

    public MoleculeGraph getMainMoleculeGraph() {
        return main.getMoleculeGraph();
    }

    /**
     * Replaces the main molecule graph.
     */
    public void setMainMoleculeGraph(MoleculeGraph m) {
        MoleculeGraph old = main.getMoleculeGraph();
        if (old != null && old != m && old.getDocument() == this) {
            old.setDocument(null);
        }
        main.setMoleculeGraph(m);
        if (m != null) {
            m.setDocument(this);
        }
    }

    /**
     * Moves the main structure to the front (the end of the object list).
     */
    public void moveMainMoleculeGraphToFront() {
        moveObject(main, objects.size() - 1);
    }

    /**
     * The molecule shown: the current frame of a movie, else the main molecule (null if the
     * main graph is not a molecule).
     */
    public Molecule getPrimaryMolecule() {
        MMoleculeMovie mm = getMoleculeMovie();
        if (mm != null) {
            return mm.getCurrentMolecule();
        }
        MoleculeGraph g = getMainMoleculeGraph();
        return g instanceof Molecule ? (Molecule) g : null;
    }

    /**
     * All frames of a movie, else the main molecule.
     */
    public Molecule[] getPrimaryMolecules() {
        MMoleculeMovie mm = getMoleculeMovie();
        if (mm != null) {
            Molecule[] m = new Molecule[mm.getMoleculeCount()];
            for (int i = 0; i < m.length; i++) {
                m[i] = mm.getMolecule(i);
            }
            return m;
        }
        Molecule m = getPrimaryMolecule();
        return m != null ? new Molecule[] {m} : new Molecule[0];
    }

    /**
     * The molecules of all structures and movie frames.
     */
    public Molecule[] getAllMolecules() {
        List<Molecule> v = new ArrayList<Molecule>();
        boolean movie = getMoleculeMovie() != null;
        for (int i = 0; i < objects.size(); i++) {
            MObject o = objects.get(i);
            if (o == main && movie) {
                continue; // shows a frame of the movie
            }
            if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) o;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    if (!v.contains(mm.getMolecule(j))) {
                        v.add(mm.getMolecule(j));
                    }
                }
            } else if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g instanceof Molecule && !v.contains(g)) {
                    v.add((Molecule) g);
                }
            }
        }
        return v.toArray(new Molecule[v.size()]);
    }

    /**
     * The non-empty molecules of all structures and movie frames.
     */
    public Molecule[] getAllNonEmptyMolecules() {
        Molecule[] all = getAllMolecules();
        List<Molecule> v = new ArrayList<Molecule>();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].isEmpty()) {
                v.add(all[i]);
            }
        }
        return v.toArray(new Molecule[v.size()]);
    }

    /**
     * The movie object, or null.
     */
    public MMoleculeMovie getMoleculeMovie() {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof MMoleculeMovie) {
                return (MMoleculeMovie) objects.get(i);
            }
        }
        return null;
    }

    /**
     * Removes an atom from its graph, with the objects attached to it.
     */
    public void removeAtom(MolAtom a) {
        Object p = a.getParent();
        if (p instanceof MoleculeGraph) {
            ((MoleculeGraph) p).removeNode(a);
        } else if (getMainMoleculeGraph() != null && getMainMoleculeGraph().contains(a)) {
            getMainMoleculeGraph().removeNode(a);
        }
        for (int i = objects.size() - 1; i >= 0; i--) {
            MObject o = objects.get(i);
            if (o instanceof MChemicalStruct || o instanceof MMoleculeMovie) {
                continue;
            }
            if (refersTo(o, a)) {
                removeObject(i);
            }
        }
    }

    private static boolean refersTo(MObject o, MolAtom a) {
        for (int j = 0; j < o.getPointCount(); j++) {
            MPoint p = o.getPoint(j);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint) p).getAtoms();
                for (int k = 0; k < atoms.length; k++) {
                    if (atoms[k] == a) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the arrow of the reaction in the main graph (or in its R-group root) from doc.
     */
    public void removeReactionArrow(MDocument doc) {
        MoleculeGraph g = getMainMoleculeGraph();
        if (g instanceof RgMolecule) {
            g = ((RgMolecule) g).getRoot();
        }
        if (g instanceof RxnMolecule) {
            MObject arrow = ((RxnMolecule) g).getItsArrow();
            if (arrow != null) {
                doc.removeObject(arrow);
            }
        }
    }

    /**
     * The main molecule's input format (null if unknown).
     */
    public String getInputFormat() {
        MoleculeGraph g = getMainMoleculeGraph();
        return g instanceof Molecule ? ((Molecule) g).getInputFormat() : null;
    }

    /** Position of the document's first byte in its input. */
    public long getStartPosition() {
        MoleculeGraph g = getMainMoleculeGraph();
        return g instanceof Molecule ? ((Molecule) g).getStartPosition() : 0;
    }

    /** Position after the document's last byte in its input. */
    public long getEndPosition() {
        MoleculeGraph g = getMainMoleculeGraph();
        return g instanceof Molecule ? ((Molecule) g).getEndPosition() : 0;
    }

    /**
     * The main molecule, with this document's objects, in the given format.
     */
    public String exportToFormat(String fmt) throws IOException, MolExportException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(os, fmt);
        ex.write((Molecule) getMainMoleculeGraph());
        ex.close();
        return os.toString("UTF-8");
    }

    // ---- objects ----

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    public int indexOf(MObject o) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(MObject o) {
        return indexOf(o) >= 0;
    }

    /**
     * Adds an object at the end (in front).
     */
    public void addObject(MObject o) {
        objects.add(o);
    }

    /**
     * Replaces the object at index i.
     */
    public void setObject(MObject o, int i) {
        forget(objects.get(i));
        objects.set(i, o);
    }

    /**
     * Moves o to index i (0: to the back).
     */
    public void moveObject(MObject o, int i) {
        int k = indexOf(o);
        if (k < 0) {
            return;
        }
        objects.remove(k);
        objects.add(Math.max(0, Math.min(objects.size(), i)), o);
    }

    /**
     * Removes o. The main structure stays.
     */
    public void removeObject(MObject o) {
        int k = indexOf(o);
        if (k >= 0) {
            removeObject(k);
        }
    }

    /**
     * Removes the object at index i. The main structure stays.
     */
    public void removeObject(int i) {
        MObject o = objects.get(i);
        if (o == main) {
            return;
        }
        objects.remove(i);
        forget(o);
    }

    /** Drops the references of the document state to a removed object. */
    private void forget(MObject o) {
        if (focus == o) {
            setFocus(null);
        }
        if (dragged == o) {
            dragged = null;
        }
        if (containingSelection == o) {
            containingSelection = null;
        }
    }

    /**
     * True if the only object is the main structure.
     */
    public boolean isSimpleMolecule() {
        return objects.size() == 1 && objects.get(0) == main;
    }

    /**
     * True if the document, besides empty structures, holds exactly one object and that is
     * an instance of c.
     */
    public boolean containsOnlyOne(Class<?> c) {
        MObject found = null;
        for (int i = 0; i < objects.size(); i++) {
            MObject o = objects.get(i);
            if (o instanceof MChemicalStruct && o.isEmpty()) {
                continue;
            }
            if (found != null) {
                return false;
            }
            found = o;
        }
        return found != null && c.isInstance(found);
    }

    /**
     * True if no object has anything to show.
     */
    public boolean isEmpty() {
        for (int i = 0; i < objects.size(); i++) {
            if (!objects.get(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes all atoms of the structures and all other objects.
     */
    public void clear() {
        for (int i = 0; i < objects.size(); i++) {
            MObject o = objects.get(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g instanceof Molecule) {
                    ((Molecule) g).clear();
                } else if (g != null) {
                    g.removeAll();
                }
            }
        }
        dropObjects();
    }

    /**
     * Removes all objects but the main structure.
     */
    void dropObjects() {
        objects.clear();
        objects.add(main);
        setFocus(null);
        dragged = null;
        containingSelection = null;
        unhighlightAll();
    }

    /**
     * Selects or unselects every object (the atoms of the structures too).
     */
    public void selectAllObjects(boolean b) {
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).setSelected(b);
        }
    }

    /**
     * Marks o as pointed at.
     */
    public void highlight(MObject o) {
        o.highlighted = true;
        highlighted.add(o);
    }

    public void unhighlightAll() {
        for (int i = 0; i < highlighted.size(); i++) {
            highlighted.get(i).highlighted = false;
        }
        highlighted.clear();
    }

    /** The object with the keyboard focus (a text box being edited), or null. */
    public MObject getFocus() {
        return focus;
    }

    public void setFocus(MObject o) {
        if (focus != null) {
            focus.focused = false;
        }
        focus = o;
        if (o != null) {
            o.focused = true;
        }
    }

    /** The object being dragged, or null. */
    public MObject getDraggedObject() {
        return dragged;
    }

    public void setDraggedObject(MObject o) {
        dragged = o;
    }

    /** The object holding a selection of its own (a text box with selected text), or null. */
    public MObject getObjectContainingSelection() {
        return containingSelection;
    }

    public void setObjectContainingSelection(MObject o) {
        containingSelection = o;
    }

    // ---- geometry ----

    /**
     * Centre of the bounding box of all atoms and points.
     */
    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    /**
     * Centre of the bounding box of all atoms and points in the frame of t (null: molecule
     * coordinates).
     */
    public DPoint3 calcCenter(CTransform3D t) {
        double[] b = null;
        for (int i = 0; i < objects.size(); i++) {
            MObject o = objects.get(i);
            for (int j = 0; j < o.getPointCount(); j++) {
                b = MObject.addToBounds(b, o.getPoint(j).getLocation(t));
            }
        }
        if (b == null) {
            return new DPoint3();
        }
        return new DPoint3((b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2);
    }

    /**
     * Transforms all structures and objects.
     */
    public void transform(CTransform3D t) {
        transform(t, 0, null);
    }

    /**
     * Transforms all structures and objects.
     * @param opts bit 1: the document is one object dragged on its own
     * @param trot the view rotation, or null
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).transform(t, opts, trot);
        }
    }

    // ---- copies ----

    /**
     * A copy with copies of the molecules and objects; the copied objects refer to the copied
     * atoms.
     */
    public MDocument cloneDocument() {
        Map<Object, Object> map = new IdentityHashMap<Object, Object>();
        MMoleculeMovie movie = getMoleculeMovie();
        Molecule[] frames = null;
        if (movie != null) {
            frames = new Molecule[movie.getMoleculeCount()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = (Molecule) copyGraph(movie.getMolecule(i), map);
            }
        }
        MoleculeGraph mg = getMainMoleculeGraph();
        MoleculeGraph mc = map.containsKey(mg) ? (MoleculeGraph) map.get(mg) : copyGraph(mg, map);
        MDocument d = new MDocument(mc);
        d.objects.clear();
        for (int i = 0; i < objects.size(); i++) {
            MObject o = objects.get(i);
            MObject c;
            if (o == main) {
                c = d.main;
            } else if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                c = new MChemicalStruct(map.containsKey(g) ? (MoleculeGraph) map.get(g)
                                        : copyGraph(g, map));
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie m = new MMoleculeMovie(frames, d.main);
                m.setCurrentFrameIndex(movie.getCurrentFrameIndex());
                for (int k = 0; k < frames.length; k++) {
                    frames[k].setDocument(d);
                }
                c = m;
            } else {
                c = o.clone();
            }
            c.setSelected(o.isSelected());
            map.put(o, c);
            d.objects.add(c);
        }
        for (int i = 0; i < d.objects.size(); i++) {
            d.objects.get(i).replaceRefs(map);
        }
        copyState(this, d);
        if (focus != null && map.get(focus) != null) {
            d.setFocus((MObject) map.get(focus));
        }
        return d;
    }

    /**
     * A copy of g; its atoms are put into the map against the originals.
     */
    private static MoleculeGraph copyGraph(MoleculeGraph g, Map<Object, Object> map) {
        if (g == null) {
            return null;
        }
        MoleculeGraph c = g.clone();
        map.put(g, c);
        MoleculeGraph u = g.getGraphUnion(), cu = c.getGraphUnion();
        int n = Math.min(u.getAtomCount(), cu.getAtomCount());
        for (int i = 0; i < n; i++) {
            map.put(u.getAtom(i), cu.getAtom(i));
        }
        return c;
    }

    /**
     * The same as {@link #cloneDocument}.
     */
    public MDocument clone() {
        return cloneDocument();
    }

    /**
     * The main molecule of a copy of this document.
     */
    public Molecule cloneMainMolecule() {
        return (Molecule) cloneDocument().getMainMoleculeGraph();
    }

    // ---- properties and settings ----

    /** The document properties. */
    public MPropertyContainer properties() {
        return properties;
    }

    /** The properties of the editor window, or null. */
    public MPropertyContainer getGUIProperyContainer() {
        return guiProperties;
    }

    public void setGUIProperyContainer(MPropertyContainer p) {
        guiProperties = p;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public void setPageSettings(PageSettings ps) {
        pageSettings = ps;
    }

    // ---- atom and bond sets ----

    /**
     * Copies the set styles of d (nothing for null).
     */
    public void cloneSets(MDocument d) {
        if (d == null || d == this) {
            return;
        }
        atomSetMode = (int[]) d.atomSetMode.clone();
        atomSetRGB = (int[]) d.atomSetRGB.clone();
        atomSetFont = (Font[]) d.atomSetFont.clone();
        bondSetMode = (int[]) d.bondSetMode.clone();
        bondSetRGB = (int[]) d.bondSetRGB.clone();
        bondSetThickness = (double[]) d.bondSetThickness.clone();
    }

    /** The number of atom sets with a style. */
    public int getAtomSetSize() {
        return atomSetMode.length;
    }

    private void growAtomSets(int i) {
        if (i < atomSetMode.length) {
            return;
        }
        atomSetMode = java.util.Arrays.copyOf(atomSetMode, i + 1);
        atomSetRGB = java.util.Arrays.copyOf(atomSetRGB, i + 1);
        atomSetFont = java.util.Arrays.copyOf(atomSetFont, i + 1);
    }

    /** 0: not set, 1: the set's own colour, 2: normal colouring. */
    public int getAtomSetColorMode(int i) {
        return i >= 0 && i < atomSetMode.length ? atomSetMode[i] : 0;
    }

    public void setAtomSetColorMode(int i, int mode) {
        growAtomSets(i);
        atomSetMode[i] = mode;
    }

    public int getAtomSetRGB(int i) {
        return i >= 0 && i < atomSetRGB.length ? atomSetRGB[i] : 0;
    }

    /**
     * Sets the colour of an atom set and switches it to its own colour (mode 1).
     */
    public void setAtomSetRGB(int i, int rgb) {
        growAtomSets(i);
        atomSetRGB[i] = rgb;
        atomSetMode[i] = 1;
    }

    /** The colour of an atom set in mode 1, else null. */
    public Color getAtomSetColor(int i) {
        return getAtomSetColorMode(i) == 1 ? new Color(getAtomSetRGB(i)) : null;
    }

    /** The font of atom labels of the set, or null for the default. */
    public Font getAtomSetFont(int i) {
        return i >= 0 && i < atomSetFont.length ? atomSetFont[i] : null;
    }

    public void setAtomSetFont(int i, Font f) {
        growAtomSets(i);
        atomSetFont[i] = f;
    }

    /** The number of bond sets with a style. */
    public int getBondSetSize() {
        return bondSetMode.length;
    }

    private void growBondSets(int i) {
        if (i < bondSetMode.length) {
            return;
        }
        bondSetMode = java.util.Arrays.copyOf(bondSetMode, i + 1);
        bondSetRGB = java.util.Arrays.copyOf(bondSetRGB, i + 1);
        bondSetThickness = java.util.Arrays.copyOf(bondSetThickness, i + 1);
    }

    /** 0: not set, 1: the set's own colour, 2: normal colouring. */
    public int getBondSetColorMode(int i) {
        return i >= 0 && i < bondSetMode.length ? bondSetMode[i] : 0;
    }

    public void setBondSetColorMode(int i, int mode) {
        growBondSets(i);
        bondSetMode[i] = mode;
    }

    public int getBondSetRGB(int i) {
        return i >= 0 && i < bondSetRGB.length ? bondSetRGB[i] : 0;
    }

    /**
     * Sets the colour of a bond set and switches it to its own colour (mode 1).
     */
    public void setBondSetRGB(int i, int rgb) {
        growBondSets(i);
        bondSetRGB[i] = rgb;
        bondSetMode[i] = 1;
    }

    /** The colour of a bond set in mode 1, else null. */
    public Color getBondSetColor(int i) {
        return getBondSetColorMode(i) == 1 ? new Color(getBondSetRGB(i)) : null;
    }

    /** Line thickness of the bonds of the set, 0 for the default. */
    public double getBondSetThickness(int i) {
        return i >= 0 && i < bondSetThickness.length ? bondSetThickness[i] : 0;
    }

    public void setBondSetThickness(int i, double t) {
        growBondSets(i);
        bondSetThickness[i] = t;
    }
}
