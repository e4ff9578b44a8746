/*
 * Builds a scrollable grid of reusable cell panels for a molecule viewer and keeps the per-record
 * data behind them. init reads the cell layout and component parameters, sizes the record store,
 * and buildGrid makes visibleRows × cols panels; scrolling only moves topLeft and refills those
 * same panels through visibleCells and setVisibleCanvas. Documents, painters, centres, labels and
 * texts are kept in the MDocStorage, and button actions and check-box states in hashtables keyed
 * by value index, so values outlive the panel that shows them. A record may move into a detached
 * window, whose canvas then takes the place of the cell's canvas. parseLayout must run before any
 * cell is made, because its per-type counts size every cell's component arrays.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;

/**
 * The default cell layout of the viewer: records are shown in a grid of <code>cols</code>
 * columns, of which <code>visibleRows</code> rows are on the screen at a time and a scroll bar
 * moves through the rest. Each record (one molecule cell; cell index = record index) is a small
 * GridBagLayout panel whose components are described by panel parameters:
 * <ul>
 * <li><code>layout</code> (or <code>layout0</code>): <code>:rows:cols</code> of the cell's grid,
 *     then for each component <code>:type:row:col[:height:width[:anchor[:fill[:weighty:weightx]]]]</code>.
 *     Types: <code>M</code> molecule (exactly one), <code>L</code> label, <code>T</code> text,
 *     <code>B</code> button, <code>C</code> check box. Anchor: c, n, ne, e, se, s, sw, w, nw.
 *     Fill: n (none), h, v, b (both). For example <code>:2:1:M:1:0:1:1:c:b:1:1:L:0:0</code> puts
 *     a label above the molecule.</li>
 * <li><code>param</code> (or <code>param0</code>): per component type, in the same order as the
 *     types first appear, <code>:M:width:height</code> (cell size in pixels),
 *     <code>:L:size</code>, <code>:B:size</code>, <code>:C:size</code> (font size, followed by
 *     <code>b</code> for bold or <code>i</code> for italic) and <code>:T:size[:columns[:r]]</code>
 *     (<code>r</code>: read-only text).</li>
 * <li><code>rows</code>, <code>cols</code>, <code>visibleRows</code>: the record grid;
 *     <code>cell</code><i>i</i>: structure of record <i>i</i>.</li>
 * </ul>
 * The label, text, button-action and check-box values are per record: value <i>n</i> belongs to
 * record <i>n</i> / (number of such components in a cell), component <i>n</i> % (that number).
 */
public class GridBagView extends ViewHandler
        implements ActionListener, AdjustmentListener, MDocStorage.Listener {

    private static final long serialVersionUID = 1L;

    /**
     * Anchor codes in the same order as ANCHOR_VALUES; anchor() maps the i-th code to the i-th
     * value, so the two lists must stay aligned (for example "se", the fifth code, gives
     * SOUTHEAST).
     */
    private static final String ANCHORS = "c:n:ne:e:se:s:sw:w:nw";
    private static final int[] ANCHOR_VALUES = {
        GridBagConstraints.CENTER, GridBagConstraints.NORTH, GridBagConstraints.NORTHEAST,
        GridBagConstraints.EAST, GridBagConstraints.SOUTHEAST, GridBagConstraints.SOUTH,
        GridBagConstraints.SOUTHWEST, GridBagConstraints.WEST, GridBagConstraints.NORTHWEST};

    /** The panel; also read by the button action thread (GridBagView$2). */
    ViewPanel viewPanel;

    /** Records of the view, kept when the layout is initialised again. */
    private final MDocStorage docStorage = new MDocStorage();

    // Layout of one cell
    private char[] compTypes;
    /**
     * One constraint per component, parallel to compTypes and in layout order.
     */
    private GridBagConstraints[] compConstraints;
    /**
     * Number of labels, texts, buttons and check boxes per cell, set by parseLayout; they size
     * each cell's arrays and split a value index n into record n / count and component n % count.
     */
    private int nL, nT, nB, nC;
    /**
     * Requested canvas size; stays 200×200, or at whatever an earlier parseParams set, unless the
     * M parameter gives new numbers.
     */
    private Dimension cellSize = new Dimension(200, 200);
    private Font labelFont, textFont, buttonFont, checkFont;
    /**
     * 0 leaves the text area at its default column count.
     */
    private int textColumns = 0;
    private boolean textReadOnly = false;

    // Record grid
    private int cols = 1;
    private int visibleRows = 1;
    /**
     * Absolute index of the record in the first visible cell; setTopLeft, setVisibleSize and init
     * only ever set it to a multiple of cols.
     */
    private int topLeft = 0;
    /**
     * Reusable visible cells, visibleRows × cols of them, in row-major order; cell k shows record
     * topLeft + k.
     */
    private Cell[] cells = new Cell[0];
    private JPanel gridPanel;
    private JScrollBar scrollBar;
    /**
     * Border thickness in pixels; cellBorder reads it, so it must be set before cells are built.
     */
    private int borderWidth = 0;

    /** Button actions (JavaScript) and check-box states, by value index. */
    private final Hashtable actionsB = new Hashtable();
    /**
     * Check-box states by value index; an index with no entry reads as unchecked in getC.
     */
    private final Hashtable statesC = new Hashtable();

    /** Detached windows, at most one per cell, and the last bounds of closed ones. */
    private final Vector molFrames = new Vector();
    /**
     * Last bounds of a closed window keyed by record index, restored when that record is detached
     * again.
     */
    private final Hashtable molFrameRectangles = new Hashtable();
    /**
     * Maps each open detached window to its canvas; findViewFrame finds a record's window through
     * this map.
     */
    private final Hashtable frameCanvases = new Hashtable();
    /**
     * Per-record window scales, grown on demand by winScale.
     */
    private float[] winScales = new float[0];

    /**
     * @param args the text after the colon of the "viewHandler" parameter; this layout takes
     *             its settings from the panel parameters instead
     */
    public GridBagView(String args) {
    }

    /**
     * The visible cell: one record's panel with its components.
     */
    private static class Cell {
        JPanel panel;
        ViewCanvas canvas;
        /**
         * Components by their position among components of the same type, so labels[j] holds value
         * j of the record shown.
         */
        JLabel[] labels;
        JTextArea[] texts;
        JButton[] buttons;
        JCheckBox[] checks;
        /** Record shown, or -1. */
        int record = -1;
        /** The size last requested for the canvas. */
        Dimension reqSize;
    }

    //
    // Initialisation
    //

    protected void destruct() {
        // Stops storage events first so no callback reaches the grid while it is torn down.
        docStorage.removeListener(this);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].canvas != null)
                destroyViewCanvas(cells[i].canvas);
        }
        // An empty array makes every later loop over cells do nothing until buildGrid runs again.
        cells = new Cell[0];
        if (viewPanel != null)
            viewPanel.removeAll();
        gridPanel = null;
        scrollBar = null;
    }

    protected void init(ViewPanel panel, JFrame frame) {
        // Set first, because parseParams reads the panel's font and buildGrid adds components to
        // this panel.
        viewPanel = panel;
        String s;
        // The layout is read before the params so the per-type counts exist when cells are
        // created.
        parseLayout(panel.getParameter("layout0|layout"));
        parseParams(panel.getParameter("param0|param"));
        cols = 1;
        if ((s = panel.getParameter("cols")) != null)
            cols = Math.max(1, Integer.parseInt(s.trim()));
        int rows = -1;
        // A negative rows value is clamped to 0, which still counts as given and empties the
        // store; without the parameter, rows stays -1 and the record count is left as it is.
        if ((s = panel.getParameter("rows")) != null)
            rows = Math.max(0, Integer.parseInt(s.trim()));
        if (rows >= 0)
            setNumRecords(rows * cols);
        // With rows given, all rows are visible unless visibleRows overrides it; for example rows
        // 4, cols 3 gives 12 records and 4 visible rows.
        visibleRows = rows > 0 ? rows : 1;
        if ((s = panel.getParameter("visibleRows")) != null)
            visibleRows = Math.max(1, Integer.parseInt(s.trim()));
        int nrec = getNumRecords();
        panel.initMolArrays(nrec, 1);
        // structures given as parameters, for a grid given by its rows
        for (int i = 0; rows >= 0 && i < nrec; i++) {
            if ((s = panel.getParameter("cell" + i)) != null)
                panel.setMolString(i, s);
        }
        // Read before buildGrid because every cell's border is built from it.
        borderWidth = panel.getBorderWidth();
        topLeft = 0;
        buildGrid();
        // Registered last, after the grid exists, so storageSizeChanged always finds a scroll bar
        // to update.
        docStorage.addListener(this);
    }

    /**
     * Reads the cell layout. Without a layout the cell holds the molecule only.
     */
    private void parseLayout(String s) {
        // The default is one molecule filling a 1×1 cell: row 0, column 0, span 1×1, centred, fill
        // both, weights 1 and 1.
        if (s == null || s.trim().length() == 0)
            s = ":1:1:M:0:0:1:1:c:b:1:1";
        // StringTokenizer skips empty tokens, so a leading colon or doubled colons add no fields.
        StringTokenizer st = new StringTokenizer(s, ":");
        // the cell grid size is implied by the components' positions
        if (st.hasMoreTokens()) st.nextToken();
        if (st.hasMoreTokens()) st.nextToken();
        Vector types = new Vector();
        Vector constraints = new Vector();
        GridBagConstraints c = null;
        int field = 0;
        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim();
            // A single capital from MLTBC starts a new component with a 1×1 span, centred, no
            // fill; anchor and fill codes are lowercase, so they are never taken for a type.
            if (t.length() == 1 && "MLTBC".indexOf(t.charAt(0)) >= 0) {
                c = new GridBagConstraints();
                c.gridwidth = 1;
                c.gridheight = 1;
                c.anchor = GridBagConstraints.CENTER;
                c.fill = GridBagConstraints.NONE;
                types.addElement(new Character(t.charAt(0)));
                constraints.addElement(c);
                field = 0;
                continue;
            }
            if (c == null)
                throw new IllegalArgumentException("Bad layout \"" + s + "\": no component type before \"" + t + "\"");
            // Fields after a type are taken in order: row, column, height, width, anchor, fill,
            // weighty, weightx; a ninth field is an error, and fields left out keep the defaults
            // above.
            switch (field++) {
                case 0: c.gridy = Integer.parseInt(t); break;
                case 1: c.gridx = Integer.parseInt(t); break;
                case 2: c.gridheight = Integer.parseInt(t); break;
                case 3: c.gridwidth = Integer.parseInt(t); break;
                case 4: c.anchor = anchor(t, s); break;
                case 5: c.fill = fill(t, s); break;
                case 6: c.weighty = Double.valueOf(t).doubleValue(); break;
                case 7: c.weightx = Double.valueOf(t).doubleValue(); break;
                default:
                    throw new IllegalArgumentException("Bad layout \"" + s + "\": too many fields");
            }
        }
        // The vectors are copied into arrays and counted per type; for
        // ":2:1:M:1:0:1:1:c:b:1:1:L:0:0" this gives one molecule and nL = 1.
        int n = types.size();
        compTypes = new char[n];
        compConstraints = new GridBagConstraints[n];
        int nm = 0;
        nL = nT = nB = nC = 0;
        for (int i = 0; i < n; i++) {
            compTypes[i] = ((Character)types.elementAt(i)).charValue();
            compConstraints[i] = (GridBagConstraints)constraints.elementAt(i);
            switch (compTypes[i]) {
                case 'M': nm++; break;
                case 'L': nL++; break;
                case 'T': nT++; break;
                case 'B': nB++; break;
                case 'C': nC++; break;
            }
        }
        // Exactly one canvas per cell is assumed everywhere a cell's canvas is used.
        if (nm != 1)
            throw new IllegalArgumentException("Bad layout \"" + s + "\": a cell needs exactly one molecule (M)");
    }

    private static int anchor(String t, String s) {
        // Walks the codes with a running index so the position of the match picks the constant.
        StringTokenizer st = new StringTokenizer(ANCHORS, ":");
        for (int i = 0; st.hasMoreTokens(); i++) {
            if (st.nextToken().equals(t))
                return ANCHOR_VALUES[i];
        }
        throw new IllegalArgumentException("Bad anchor \"" + t + "\" in layout \"" + s + "\"");
    }

    /**
     * Codes n, h, v and b give NONE, HORIZONTAL, VERTICAL and BOTH; any other code is an error.
     */
    private static int fill(String t, String s) {
        if (t.equals("n")) return GridBagConstraints.NONE;
        if (t.equals("h")) return GridBagConstraints.HORIZONTAL;
        if (t.equals("v")) return GridBagConstraints.VERTICAL;
        if (t.equals("b")) return GridBagConstraints.BOTH;
        throw new IllegalArgumentException("Bad fill \"" + t + "\" in layout \"" + s + "\"");
    }

    /**
     * Reads the component parameters (sizes and fonts).
     */
    private void parseParams(String s) {
        // Every font starts from the panel's font, or 12-point SansSerif when it has none, so a
        // type with no size keeps that base.
        Font base = viewPanel.getFont();
        if (base == null)
            base = new Font("SansSerif", Font.PLAIN, 12);
        labelFont = textFont = buttonFont = checkFont = base;
        // Text settings are reset on each call, so a parameter string without them restores the
        // defaults.
        textColumns = 0;
        textReadOnly = false;
        if (s == null)
            return;
        StringTokenizer st = new StringTokenizer(s, ":");
        char type = 0;
        int field = 0;
        // Tokens after a type letter are counted in field; ":M:250:180:L:10b:T:12:30:r" gives a
        // 250×180 cell, a 10-point bold label font, a 12-point text font with 30 columns, and
        // read-only text.
        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim();
            if (t.length() == 1 && "MLTBC".indexOf(t.charAt(0)) >= 0) {
                type = t.charAt(0);
                field = 0;
                continue;
            }
            if (type == 'M') {
                int v = Integer.parseInt(t);
                // For M the first number is the width and every later one sets the height.
                if (field++ == 0)
                    cellSize = new Dimension(v, cellSize.height);
                else
                    cellSize = new Dimension(cellSize.width, v);
            } else if (field++ == 0) {
                // For the other types the first token is the font; later tokens are used only by
                // T, where "r" marks read-only and a number sets the columns.
                Font f = font(base, t);
                if (type == 'L') labelFont = f;
                else if (type == 'T') textFont = f;
                else if (type == 'B') buttonFont = f;
                else if (type == 'C') checkFont = f;
            } else if (type == 'T') {
                if (t.equals("r"))
                    textReadOnly = true;
                else
                    textColumns = Integer.parseInt(t);
            }
        }
    }

    /**
     * Font of the given size, "b" suffix for bold, "i" for italic.
     */
    private static Font font(Font base, String t) {
        // Letters are stripped from the end one at a time, so "12bi" gives BOLD | ITALIC at size
        // 12; any other letter is dropped without effect.
        int style = Font.PLAIN;
        while (t.length() > 0 && Character.isLetter(t.charAt(t.length() - 1))) {
            char c = t.charAt(t.length() - 1);
            if (c == 'b') style |= Font.BOLD;
            else if (c == 'i') style |= Font.ITALIC;
            t = t.substring(0, t.length() - 1);
        }
        // A token of letters only, such as "b", keeps the base font's size.
        float size = t.length() > 0 ? Float.parseFloat(t) : base.getSize2D();
        return base.deriveFont(style, size);
    }

    /**
     * Creates the visible cells and the scroll bar.
     */
    private void buildGrid() {
        // The old canvases are destroyed before their panels are removed, so none outlives the
        // grid.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].canvas != null)
                destroyViewCanvas(cells[i].canvas);
        }
        viewPanel.removeAll();
        viewPanel.setLayout(new BorderLayout());
        // One panel per visible position; for 3 visible rows and 2 columns this makes 6 cells.
        int n = visibleRows * cols;
        gridPanel = new JPanel(new GridLayout(visibleRows, cols));
        gridPanel.setBackground(viewPanel.getBackground());
        cells = new Cell[n];
        for (int k = 0; k < n; k++) {
            cells[k] = createCell();
            gridPanel.add(cells[k].panel);
        }
        viewPanel.add(gridPanel, BorderLayout.CENTER);
        // The scroll bar moves by rows, not records; updateScrollBar needs it, so it is created
        // before that call.
        scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        scrollBar.addAdjustmentListener(this);
        viewPanel.add(scrollBar, BorderLayout.EAST);
        updateScrollBar();
    }

    private Cell createCell() {
        Cell c = new Cell();
        GridBagLayout gbl = new GridBagLayout();
        c.panel = new JPanel(gbl);
        c.panel.setBackground(viewPanel.getBackground());
        c.panel.setBorder(cellBorder());
        // Arrays are sized by the counts from parseLayout; the running indexes il, it, ib, ic fill
        // them in layout order.
        c.labels = new JLabel[nL];
        c.texts = new JTextArea[nT];
        c.buttons = new JButton[nB];
        c.checks = new JCheckBox[nC];
        int il = 0, it = 0, ib = 0, ic = 0;
        for (int i = 0; i < compTypes.length; i++) {
            JComponent comp;
            switch (compTypes[i]) {
                case 'M':
                    // The canvas starts with no document and cell index -1 until setVisibleCanvas
                    // gives it a record.
                    c.canvas = new ViewCanvas(viewPanel, null, null, -1);
                    c.canvas.setReqSize(cellSize);
                    c.reqSize = cellSize;
                    // The window action, which detaches the cell, is enabled only when the panel
                    // allows detached windows.
                    c.canvas.getWindowAction().setEnabled(viewPanel.isDetachable());
                    comp = c.canvas;
                    break;
                case 'L':
                    comp = c.labels[il++] = new JLabel("", JLabel.CENTER);
                    comp.setFont(labelFont);
                    break;
                case 'T':
                    JTextArea ta = c.texts[it++] = new GridBagView$3(this, "");
                    ta.setFont(textFont);
                    ta.setEditable(!textReadOnly);
                    ta.setLineWrap(true);
                    ta.setWrapStyleWord(false);
                    ta.setBackground(viewPanel.getBackground());
                    if (textColumns > 0)
                        ta.setColumns(textColumns);
                    comp = ta;
                    break;
                case 'B':
                    JButton b = c.buttons[ib++] = new JButton();
                    b.setFont(buttonFont);
                    b.addActionListener(this);
                    comp = b;
                    break;
                default:
                    JCheckBox cb = c.checks[ic++] = new JCheckBox();
                    cb.setFont(checkFont);
                    cb.setBackground(viewPanel.getBackground());
                    cb.addActionListener(this);
                    comp = cb;
                    break;
            }
            // GridBagLayout.setConstraints stores a copy, so sharing compConstraints among all
            // cells is harmless.
            gbl.setConstraints(comp, compConstraints[i]);
            c.panel.add(comp);
        }
        // Hidden until a record is put into it, so empty positions at the end of the grid show
        // nothing.
        c.panel.setVisible(false);
        return c;
    }

    private javax.swing.border.Border cellBorder() {
        int w = borderWidth;
        // A matte border of the panel's border colour on all four sides, or an empty border when
        // the width is 0 or less.
        return w > 0 ? BorderFactory.createMatteBorder(w, w, w, w, viewPanel.getBorderColor())
                     : BorderFactory.createEmptyBorder();
    }

    protected void setDebug() {
    }

    protected void setMarvinCursor() {
        // Only the cells' canvases get the cursor; detached windows are not touched here.
        for (int k = 0; k < cells.length; k++) {
            if (cells[k].canvas != null)
                cells[k].canvas.setCursor(viewPanel.getCurrentCursor());
        }
    }

    protected void initTransientC() {
    }

    //
    // Records
    //

    public boolean isIncrementable() {
        return true;
    }

    public MDocStorage getStorage() {
        return docStorage;
    }

    public int getNumRecords() {
        return docStorage.getSize();
    }

    protected void setNumRecords(int nrec) {
        // Taken before the resize so the loop below knows whether records were dropped.
        int old = getNumRecords();
        docStorage.setSize(nrec);
        if (nrec < old) {
            // close the windows of the records dropped
            for (int i = molFrames.size() - 1; i >= 0; i--) {
                ViewCanvas c = frameCanvas((JFrame)molFrames.elementAt(i));
                if (c != null && c.getCellIndex() >= nrec)
                    setWinmode(0, c.getCellIndex());
            }
        }
        updateScrollBar();
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    protected void setMainDocumentInRecord(int irec, MDocument doc) {
        // Stores first so the title update below and any later read see the new document.
        docStorage.storeMainDoc(doc, irec);
        // A detached window of the record gets the new document's title.
        int j = findViewFrame(irec);
        if (j >= 0 && doc != null)
            ((CallbackIface)molFrames.elementAt(j)).callback("setTitle", doc);
    }

    protected void initMainDocumentInRecord(int irec, boolean init) {
    }

    /**
     * Cancellation and read errors are reported and give null; only an unavailable record
     * propagates.
     */
    protected MDocument getMainDocumentInRecord(int irec) throws MDocStorage.RecordUnavailableException {
        // Called without a progress monitor; cancellation and read errors are shown by the panel
        // and return null.
        try {
            return docStorage.getMainDoc(irec, null);
        } catch (MDocStorage.CancellationException ex) {
            viewPanel.error("Cannot get record because operation was cancelled", ex);
        } catch (IOException ex) {
            viewPanel.error("Cannot get document in record", ex);
        }
        return null;
    }

    protected void setDocument(int irec, int im, MDocument doc) {
        docStorage.storeMainDoc(doc, irec);
    }

    protected MDocument getDocument(int irec, int im, MProgressMonitor pmon)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        try {
            // Unlike getMainDocumentInRecord, cancellation passes to the caller here; only a read
            // error is printed and gives null.
            return docStorage.getMainDoc(irec, pmon);
        } catch (IOException ex) {
            System.err.println("getDocument(" + irec + ", " + im + "): " + ex.getMessage());
        }
        return null;
    }

    protected void setMolPainter(int irec, int im, MolPainter p) {
        // All record data use a null key, as each record holds a single molecule.
        docStorage.setMolPainter(irec, null, p);
    }

    public MolPainter getMolPainter(int icell) {
        return docStorage.getMolPainter(icell, null);
    }

    public void setMolCenter(int icell, DPoint3 p) {
        docStorage.setMolCenter(icell, null, p);
    }

    public DPoint3 getMolCenter(int icell) {
        return docStorage.getMolCenter(icell, null);
    }

    /**
     * Stores the record's document and applies the atom selections and set sequences kept for
     * it.
     */
    protected void molLoaded(MDocument doc, int irec) {
        // Stored before the null check, so a null document also replaces the record's document.
        setMainDocumentInRecord(irec, doc);
        if (doc == null)
            return;
        Molecule[] m = doc.getPrimaryMolecules();
        // Atom indexes kept for a record not yet loaded; each is selected in every primary
        // molecule that has that many atoms, and indexes out of range are skipped.
        int[] sel = docStorage.getSelectedAtoms(irec, null);
        if (sel != null) {
            for (int j = 0; j < sel.length; j++) {
                for (int k = 0; k < m.length; k++) {
                    if (sel[j] >= 0 && sel[j] < m[k].getNodeCount())
                        m[k].getAtom(sel[j]).setSelected(true);
                }
            }
            // Cleared so the kept selection is applied only once.
            docStorage.setSelectedAtoms(irec, null, (int[])null);
        }
        // Set sequences kept for the record are applied, then palette entries not yet set are
        // filled for each molecule.
        docStorage.doSetSetSeqs(m, irec, null);
        for (int i = 0; i < m.length; i++)
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(m[i]);
    }

    public void setAtomSetSeq(int icell, int atom, int seq) {
        // When the document is at hand the sequence is set on every primary molecule; otherwise it
        // is kept in the storage for the record.
        MDocument d = loadedDocument(icell, "Cannot set atom set sequence numbers in non-existent record");
        if (d != null) {
            Molecule[] m = d.getPrimaryMolecules();
            for (int j = 0; j < m.length; j++) {
                MolAtom a = m[j].getAtom(atom);
                a.setSetSeq(seq);
            }
            // Only a canvas that shows the record, in the grid or a window, is repainted.
            repaintMolComponent(icell);
        } else {
            docStorage.setAtomSetSeq(icell, null, atom, seq);
        }
    }

    public void setBondSetSeq(int icell, int atom1, int atom2, int seq) {
        // The pair is ordered smaller first, so (7, 3) and (3, 7) name the same bond for both the
        // bond table and the storage.
        if (atom2 < atom1) {
            int t = atom2; atom2 = atom1; atom1 = t;
        }
        MDocument d = loadedDocument(icell, "Cannot set bond set sequence numbers in non-existent record");
        if (d != null) {
            Molecule[] m = d.getPrimaryMolecules();
            for (int j = 0; j < m.length; j++) {
                int[][] btab = m[j].getBtab();
                // The bond table maps an atom pair to a bond index in each primary molecule.
                MolBond b = m[j].getBond(btab[atom1][atom2]);
                b.setSetSeq(seq);
            }
            repaintMolComponent(icell);
        } else {
            docStorage.setBondSetSeq(icell, null, atom1, atom2, seq);
        }
    }

    public void setBondSetSeqAll(int icell, int seq) {
        MDocument d = loadedDocument(icell, "Cannot set bond set sequence numbers in non-existent record");
        if (d != null) {
            // Every bond of every non-empty molecule gets the sequence, not only those of the
            // primary molecules.
            Molecule[] m = d.getAllNonEmptyMolecules();
            for (int j = 0; j < m.length; j++) {
                for (int k = 0; k < m[j].getBondCount(); k++)
                    m[j].getBond(k).setSetSeq(seq);
            }
            repaintMolComponent(icell);
        } else {
            docStorage.setBondSetSeqAll(icell, null, seq);
        }
    }

    /**
     * The record's document, or null when it is not read (cancelled) or does not exist.
     */
    private MDocument loadedDocument(int icell, String msg) {
        // Cancellation gives null without a message; a missing record is reported and also gives
        // null, so callers then keep the value in the storage.
        try {
            return getDocument(icell, 0, null);
        } catch (MDocStorage.RecordUnavailableException ex) {
            viewPanel.error(msg, ex);
        } catch (MDocStorage.CancellationException ex) {
        }
        return null;
    }

    public void docProduced(MDocStorage s, MDocument d, int i) {
    }

    public void storageSizeChanged(MDocStorage s, int oldSize, int newSize) {
        // A grown or shrunk store changes the number of rows the scroll bar spans.
        updateScrollBar();
    }

    //
    // Visible cells
    //

    public int getVisibleRows() {
        return visibleRows;
    }

    public int getVisibleCols() {
        return cols;
    }

    public int getVisibleCellIndex(int absindex) {
        // With topLeft 6, six cells and 10 records: record 8 gives 2, record 11 gives -1 as it
        // does not exist, record 13 gives -1 as it lies past the grid.
        int k = absindex - topLeft;
        return (k >= 0 && k < cells.length && absindex < getNumRecords()) ? k : -1;
    }

    public int getAbsoluteCellIndex(int visindex) {
        // No range check: the result may name a record that does not exist.
        return topLeft + visindex;
    }

    public int getCellCount() {
        return getNumRecords();
    }

    public int getTopLeft() {
        return topLeft;
    }

    /**
     * Scrolls so that the row of the given record is the top visible row.
     */
    public void setTopLeft(int irec) {
        // Rows needed, rounded up; 10 records in 2 columns make 5 rows.
        int nrows = (getNumRecords() + cols - 1) / cols;
        // The row is clamped so the last page stays full: with 5 rows and 3 visible, setTopLeft(9)
        // gives row 2 and shows records 4 to 9; with fewer rows than visible ones it gives row 0.
        int row = Math.max(0, Math.min(irec / cols, nrows - visibleRows));
        if (row * cols == topLeft)
            return;
        topLeft = row * cols;
        // Changing the scroll bar calls adjustmentValueChanged, which returns at once because
        // topLeft is already updated.
        if (scrollBar != null && scrollBar.getValue() != row)
            scrollBar.setValue(row);
        try {
            visibleCells(true);
        } catch (MDocStorage.CancellationException ex) {
        }
    }

    protected void setVisibleSize(int vrows, int vcols) {
        // The grid keeps at least one row and one column.
        visibleRows = Math.max(1, vrows);
        cols = Math.max(1, vcols);
        // Rounds down to a row start for the new column count; topLeft 7 with 3 columns becomes 6.
        topLeft = (topLeft / cols) * cols;
        // The cell count changes with the size, so the cells are built anew and filled again.
        buildGrid();
        try {
            visibleCells(true);
        } catch (MDocStorage.CancellationException ex) {
        }
        viewPanel.revalidate();
    }

    /**
     * Fills every visible cell with its record, or hides it when there is no such record.
     */
    protected void visibleCells(boolean set) throws MDocStorage.CancellationException {
        // Only a request to set the cells does anything.
        if (!set)
            return;
        int nrec = getNumRecords();
        for (int k = 0; k < cells.length; k++) {
            int icell = topLeft + k;
            if (icell < nrec) {
                try {
                    // The panel fills cell k; a record that is no longer available leaves the cell
                    // cleared.
                    viewPanel.setVisibleCanvas(k, icell);
                } catch (MDocStorage.RecordUnavailableException ex) {
                    clearCell(k);
                }
            } else {
                clearCell(k);
            }
        }
        updateScrollBar();
        viewPanel.revalidate();
        viewPanel.repaint();
    }

    private void clearCell(int k) {
        Cell c = cells[k];
        // Record -1 keeps setL, setT, setActionB, setC and getCanvas from treating this cell as
        // showing a record.
        c.record = -1;
        c.canvas.setDocument(null, null, -1);
        c.panel.setVisible(false);
    }

    /**
     * Shows record icell in visible cell k.
     */
    public void setVisibleCanvas(MolPainterCommon common, int k, int icell)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        // An index outside the grid is ignored.
        if (k < 0 || k >= cells.length)
            return;
        Cell c = cells[k];
        MDocument doc = getDocument(icell, 0, null);
        MolPainter p = getMolPainter(icell);
        // The first show of a record makes its painter and stores it, so later shows and windows
        // reuse the same transform.
        if (p == null && doc != null) {
            p = new MolPainter(common);
            p.setIdentityTransform();
            p.setRTransformFromDocument(doc);
            p.setAtomSize(viewPanel.getUserSettings().getAtomSize());
            p.setCentralized(true);
            setMolPainter(icell, 0, p);
        }
        // The centre is computed once and kept for the record.
        if (doc != null && getMolCenter(icell) == null)
            setMolCenter(icell, doc.calcCenter(null));
        c.record = icell;
        // With a constant scale, the cell grows to hold the drawing at that scale.
        Dimension size = cellSize;
        // With a constant scale above 0, the request grows to the drawing's bounds but never below
        // cellSize: 200×200 and bounds 260×150 give 260×200.
        double x = viewPanel.getTabScale(true);
        if (x > 0 && doc != null && p != null) {
            Rectangle r = p.getBoundsFor(doc, x);
            size = new Dimension(Math.max(size.width, r.width), Math.max(size.height, r.height));
        }
        // A new size is requested only when it differs from the last, and only if the canvas has a
        // document or no painter yet.
        if (!size.equals(c.reqSize) && (c.canvas.getDocument() != null || c.canvas.getPainter() == null)) {
            c.canvas.setReqSize(size);
            c.reqSize = size;
        }
        c.canvas.initCellRendering();
        c.canvas.setCenter(getMolCenter(icell));
        c.canvas.setDocument(doc, p != null ? p : new MolPainter(common), icell);
        // While the record has a detached window, its grid canvas is disabled.
        c.canvas.setEnabled(findViewFrame(icell) < 0);
        for (int j = 0; j < nL; j++) {
            // Labels and texts come from the storage by record and component.
            String s = docStorage.getL(icell, j);
            c.labels[j].setText(s != null ? s : "");
        }
        for (int j = 0; j < nT; j++) {
            String s = docStorage.getT(icell, j);
            c.texts[j].setText(s != null ? s : "");
        }
        for (int j = 0; j < nB; j++) {
            // Button texts come from actionsB at record × nB + component; with nB 2, record 5's
            // second button uses key 11.
            String s = (String)actionsB.get(new Integer(icell * nB + j));
            c.buttons[j].setText(s != null ? s : "");
        }
        for (int j = 0; j < nC; j++)
            c.checks[j].setSelected(getC(icell * nC + j));
        c.panel.setVisible(true);
        c.panel.revalidate();
        c.canvas.repaint();
    }

    /**
     * Records outside the visible grid are skipped.
     */
    protected void setVisibleCell(int icell)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        int k = getVisibleCellIndex(icell);
        if (k >= 0)
            viewPanel.setVisibleCanvas(k, icell);
    }

    protected void updateRecord(int irec) {
        int k = getVisibleCellIndex(irec);
        if (k < 0)
            return;
        try {
            // Called directly with the shared painter settings; an unavailable record leaves the
            // cell cleared, a cancelled read leaves it as it was.
            setVisibleCanvas(viewPanel.painterCommon, k, irec);
        } catch (MDocStorage.RecordUnavailableException ex) {
            clearCell(k);
        } catch (MDocStorage.CancellationException ex) {
        }
    }

    private void updateScrollBar() {
        JScrollBar sb = scrollBar;
        if (sb == null)
            return;
        // Scroll bar values count rows: 10 records in 2 columns with 3 visible rows give value 0
        // to 2, extent 3, maximum 5.
        int nrows = (getNumRecords() + cols - 1) / cols;
        int row = topLeft / cols;
        // A maximum of at least 1 keeps the model valid when there are no records.
        sb.setValues(row, Math.min(visibleRows, Math.max(nrows, 1)), 0, Math.max(nrows, 1));
        sb.setBlockIncrement(visibleRows);
        // Shown only when not all rows fit.
        sb.setVisible(nrows > visibleRows);
    }

    public void adjustmentValueChanged(AdjustmentEvent ev) {
        int row = ev.getValue();
        // Only a real change of row scrolls, which also stops the loop with setTopLeft.
        if (row * cols != topLeft)
            setTopLeft(row * cols);
    }

    protected void keyPressed(int key) {
        int n = getNumRecords();
        switch (key) {
            // Each key gives a record index and setTopLeft clamps it to a valid row, so Down on
            // the last page changes nothing.
            case KeyEvent.VK_DOWN: setTopLeft(topLeft + cols); break;
            case KeyEvent.VK_UP: setTopLeft(Math.max(0, topLeft - cols)); break;
            case KeyEvent.VK_PAGE_DOWN: setTopLeft(topLeft + cols * visibleRows); break;
            case KeyEvent.VK_PAGE_UP: setTopLeft(Math.max(0, topLeft - cols * visibleRows)); break;
            case KeyEvent.VK_HOME: setTopLeft(0); break;
            // The last record's row is clamped so the final page is full.
            case KeyEvent.VK_END: setTopLeft(Math.max(0, n - 1)); break;
            default: break;
        }
    }

    public boolean setSelectedCellIndex(int icell) {
        // -1 is accepted for no selection and returns true without repainting; any index past the
        // records returns false.
        if (icell < -1 || icell >= getNumRecords())
            return false;
        if (icell >= 0) {
            repaintMolComponent(icell);
            // The selected record is animated for the length the panel keeps for it.
            viewPanel.setAnimated(icell, viewPanel.getAnimLength(icell));
        }
        return true;
    }

    public void unselectMoleculeCell(int icell) {
        repaintMolComponent(icell);
    }

    public int molCellIndexFromCellIndex(int icell) {
        return icell;
    }

    public int recordIndexFromMolCellIndex(int icell) {
        return icell;
    }

    public String fieldKeyFromMolCellIndex(int icell) {
        return null;
    }

    protected void repaintMolComponent(int icell) {
        // Repaints the window's canvas when the record is detached, else the visible cell's
        // canvas, else nothing.
        ViewCanvas c = getCanvas(icell);
        if (c != null)
            c.repaint();
    }

    protected void repaintMols() {
        // Every cell canvas is repainted, shown or not, followed by each detached window's canvas.
        for (int k = 0; k < cells.length; k++)
            cells[k].canvas.repaint();
        for (int i = 0; i < molFrames.size(); i++) {
            ViewCanvas c = frameCanvas((JFrame)molFrames.elementAt(i));
            if (c != null)
                c.repaint();
        }
    }

    public void setBorderWidth(int w) {
        // Stored first so cellBorder builds the new border for each cell.
        borderWidth = w;
        for (int k = 0; k < cells.length; k++)
            cells[k].panel.setBorder(cellBorder());
    }

    /**
     * Nothing to do: an animated record keeps the canvas of its visible cell.
     */
    public void setAnimated(int icell, boolean animated) {
    }

    /** Returns the canvas of visible cell <code>k</code>. */
    public ViewCanvas getVisibleCanvas(int k) {
        // k is a position in the grid, not a record index.
        return cells[k].canvas;
    }

    /**
     * The canvas of a detached window takes precedence over the visible cell's canvas.
     */
    public ViewCanvas getCanvas(int icell) {
        // A detached record is painted only in its window.
        JFrame f = getFrame(icell);
        if (f != null)
            return frameCanvas(f);
        int k = getVisibleCellIndex(icell);
        // The record check excludes a cleared cell, whose record is -1.
        return (k >= 0 && cells[k].record == icell) ? cells[k].canvas : null;
    }

    protected void removeCellFromPanel(int icell) {
        int k = getVisibleCellIndex(icell);
        // The canvas stays in the grid but is disabled while a window shows the record;
        // addCanvasAgain undoes this.
        if (k >= 0)
            cells[k].canvas.setEnabled(false);
    }

    protected void addCanvasAgain(int irec, int im) {
        int k = getVisibleCellIndex(irec);
        if (k >= 0) {
            cells[k].canvas.setEnabled(true);
            cells[k].canvas.repaint();
        }
    }

    /**
     * Returns -1 when the record is missing, unread, empty or has no painter yet.
     */
    public double getBestTabScale(int irec, int im) {
        MolPainter p = getMolPainter(irec);
        MDocument doc;
        try {
            doc = getDocument(irec, im, null);
        } catch (MDocStorage.RecordUnavailableException ex) {
            return -1;
        } catch (MDocStorage.CancellationException ex) {
            return -1;
        }
        if (p == null || doc == null || doc.isEmpty())
            return -1;
        // The bounds are computed first so maxScale can fit the drawing into cellSize.
        p.setBoundsFor(doc);
        return p.maxScale(cellSize);
    }

    //
    // Labels, texts, buttons and check boxes
    //

    public String getL(int n) {
        // Value n is component n % nL of record n / nL; with nL 2, value 7 is label 1 of record 3.
        return nL > 0 ? docStorage.getL(n / nL, n % nL) : null;
    }

    public void setL(int n, String s) {
        if (nL == 0)
            return;
        // The value is always stored; the visible label is updated only when its cell shows that
        // record.
        int irec = n / nL;
        docStorage.setL(irec, n % nL, s);
        int k = getVisibleCellIndex(irec);
        if (k >= 0 && cells[k].record == irec)
            cells[k].labels[n % nL].setText(s != null ? s : "");
    }

    public String getT(int n) {
        return nT > 0 ? docStorage.getT(n / nT, n % nT) : null;
    }

    public void setT(int n, String s) {
        if (nT == 0)
            return;
        // Same split as setL; the panel is revalidated since wrapped text can change the cell's
        // height.
        int irec = n / nT;
        docStorage.setT(irec, n % nT, s);
        int k = getVisibleCellIndex(irec);
        if (k >= 0 && cells[k].record == irec) {
            cells[k].texts[n % nT].setText(s != null ? s : "");
            cells[k].panel.revalidate();
        }
    }

    /**
     * Sets the JavaScript run by button n; the button shows it as its text too.
     */
    public void setActionB(int n, String s) {
        if (nB == 0)
            return;
        // A null action removes the entry, which leaves the button blank.
        if (s == null)
            actionsB.remove(new Integer(n));
        else
            actionsB.put(new Integer(n), s);
        // The text is updated only when the record is in a visible cell that shows it.
        int irec = n / nB;
        int k = getVisibleCellIndex(irec);
        if (k >= 0 && cells[k].record == irec)
            cells[k].buttons[n % nB].setText(s != null ? s : "");
    }

    public void setActionC(int n, String s) {
        // Check-box actions share the button action table and are split by nB, not nC.
        setActionB(n, s);
    }

    public boolean getC(int n) {
        Boolean b = (Boolean)statesC.get(new Integer(n));
        return b != null && b.booleanValue();
    }

    public void setC(int n, boolean v) {
        if (nC == 0)
            return;
        // Stored first, then shown only if the record's cell is visible.
        statesC.put(new Integer(n), Boolean.valueOf(v));
        int irec = n / nC;
        int k = getVisibleCellIndex(irec);
        if (k >= 0 && cells[k].record == irec)
            cells[k].checks[n % nC].setSelected(v);
    }

    public AbstractButton getVisibleButtonB(int i) {
        // i counts over visible cells, not records: cell i / nB, button i % nB; indexes past the
        // grid give null.
        return nB > 0 && i >= 0 && i / nB < cells.length ? cells[i / nB].buttons[i % nB] : null;
    }

    public AbstractButton getVisibleButtonC(int i) {
        return nC > 0 && i >= 0 && i / nC < cells.length ? cells[i / nC].checks[i % nC] : null;
    }

    public int indexOfButtonB(AbstractButton b) {
        // Gives the visible index k × nB + j of a button, or -1 when it is not a cell button.
        for (int k = 0; k < cells.length; k++)
            for (int j = 0; j < nB; j++)
                if (cells[k].buttons[j] == b)
                    return k * nB + j;
        return -1;
    }

    public int indexOfButtonC(AbstractButton b) {
        // Same as indexOfButtonB for check boxes, using nC.
        for (int k = 0; k < cells.length; k++)
            for (int j = 0; j < nC; j++)
                if (cells[k].checks[j] == b)
                    return k * nC + j;
        return -1;
    }

    /**
     * Button press: runs its JavaScript on a separate thread; check box: stores its state.
     */
    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        int i = indexOfButtonB((AbstractButton)src);
        if (i >= 0) {
            // The visible index becomes a value index: topLeft × nB + k × nB + j = (topLeft + k) ×
            // nB + j; with topLeft 4, nB 2 and the second button of cell 1 this gives 11, record
            // 5's second button.
            String action = (String)actionsB.get(new Integer(topLeft * nB + i));
            if (action != null)
                new GridBagView$2(this, action).start();
            // A button source ends here, so it is never searched for among the check boxes.
            return;
        }
        i = indexOfButtonC((AbstractButton)src);
        if (i >= 0) {
            // Same conversion with nC; the new state is stored before any action kept under that
            // index is run.
            int n = topLeft * nC + i;
            statesC.put(new Integer(n), Boolean.valueOf(((AbstractButton)src).isSelected()));
            String action = (String)actionsB.get(new Integer(n));
            if (action != null)
                new GridBagView$2(this, action).start();
        }
    }

    //
    // Detached windows
    //

    protected void setWinScale(double sc) {
        // Sets only records that already have an entry; records added later start from the panel's
        // window scale in winScale.
        for (int i = 0; i < winScales.length; i++)
            winScales[i] = (float)sc;
    }

    protected void setWinScale(int icell, double sc) {
        // Grows the array first so icell is a valid index.
        winScale(icell);
        winScales[icell] = (float)sc;
    }

    private float winScale(int icell) {
        // The array grows to icell + 1 and new entries start at the panel's window scale.
        if (icell >= winScales.length) {
            float[] a = new float[icell + 1];
            System.arraycopy(winScales, 0, a, 0, winScales.length);
            for (int i = winScales.length; i < a.length; i++)
                a[i] = (float)viewPanel.getWinScale();
            winScales = a;
        }
        return winScales[icell];
    }

    protected void setDetachable(boolean b) {
        // Each cell's detach action follows the flag.
        for (int k = 0; k < cells.length; k++)
            cells[k].canvas.getWindowAction().setEnabled(b);
    }

    /**
     * Mode 1 shows the cell in a separate window (MViewFrame), mode 0 closes it and gives the
     * cell back to the grid.
     */
    protected void setWinmode(int mode, int icell) {
        // At most one window per record: an existing window is reused for mode 1 and closed for
        // mode 0.
        int j = findViewFrame(icell);
        JFrame frame = (j >= 0) ? (JFrame)molFrames.elementAt(j) : null;
        if (mode == 1) {
            MolPainter p = getMolPainter(icell);
            MDocument doc;
            try {
                doc = getDocument(icell, 0, null);
            } catch (MDocStorage.RecordUnavailableException ex) {
                viewPanel.error("Cannot set window mode for non-existent record", ex);
                return;
            } catch (MDocStorage.CancellationException ex) {
                return;
            }
            // A record with no document is not detached.
            if (doc == null)
                return;
            if (p == null)
                p = new MolPainter(viewPanel.painterCommon);
            // A new canvas each time, sharing the record's painter and centre with the grid cell.
            ViewCanvas canv = new ViewCanvas(viewPanel, doc, p, icell);
            canv.setCenter(getMolCenter(icell));
            if (frame == null) {
                CallbackIface f = null;
                try {
                    // The window is loaded as a module and set up by callbacks in this order:
                    // index, panel, init, title. When loading fails or is refused the record stays
                    // in the grid.
                    f = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", viewPanel);
                } catch (SecurityException sex) {
                    viewPanel.firewallError(sex, null);
                }
                if (f == null)
                    return;
                f.callback("setIndex", new Integer(icell));
                f.callback("setViewPanel", viewPanel);
                f.callback("init", null);
                f.callback("setTitle", doc);
                frame = (JFrame)f;
                // The frame is listed before its canvas is mapped below; until then findViewFrame
                // skips it.
                molFrames.addElement(frame);
            }
            // Opens at the record's own window scale.
            canv.setReqScale(winScale(icell));
            removeCellFromPanel(icell);
            frame.getContentPane().setFont(viewPanel.getFont());
            // The mapping is what makes findViewFrame, getFrame and getCanvas see the record as
            // detached.
            frameCanvases.put(frame, canv);
            ((CallbackIface)frame).callback("setViewCanvas", canv);
            frame.pack();
            // Saved bounds are applied after pack so they replace the packed size.
            Rectangle r = (Rectangle)molFrameRectangles.get(new Integer(icell));
            if (r != null) {
                frame.setLocation(r.x, r.y);
                frame.setSize(new Dimension(r.width, r.height));
            }
            viewPanel.showWindow(frame);
            ViewPanel.changeFocus(frame);
        } else if (mode == 0 && frame != null) {
            // The bounds are saved before closing so the next detach reopens the window in the
            // same place.
            Point loc = frame.getLocation();
            Dimension sz = frame.getSize();
            molFrameRectangles.put(new Integer(icell), new Rectangle(loc.x, loc.y, sz.width, sz.height));
            molFrames.removeElement(frame);
            frameCanvases.remove(frame);
            // The grid canvas is enabled and repainted again once the window is no longer listed.
            addCanvasAgain(icell, 0);
            viewPanel.unregWindow(frame);
        }
        // Runs for every mode, including values other than 0 and 1, which change nothing else.
        viewPanel.repaint();
    }

    public JFrame getFrame(int icell) {
        int j = findViewFrame(icell);
        return (j >= 0) ? (JFrame)molFrames.elementAt(j) : null;
    }

    /**
     * Linear search by the cell index of each window's canvas; -1 when the record has no window.
     */
    private int findViewFrame(int icell) {
        for (int i = 0; i < molFrames.size(); i++) {
            ViewCanvas c = frameCanvas((JFrame)molFrames.elementAt(i));
            if (c != null && c.getCellIndex() == icell)
                return i;
        }
        return -1;
    }

    /**
     * The canvas shown in a detached window.
     */
    private ViewCanvas frameCanvas(JFrame frame) {
        // null for a frame whose canvas is not yet mapped or was removed.
        return (ViewCanvas)frameCanvases.get(frame);
    }
}
