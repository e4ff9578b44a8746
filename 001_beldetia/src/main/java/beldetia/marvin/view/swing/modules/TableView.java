/*
 * Shows a list of records as a Swing JTable whose columns are either molecule cells or text cells,
 * built from a comma-separated spec such as "M,T:NAME,M:PROD". Documents live in an MDocStorage
 * keyed by record and field key; the table model reads a row-major cache (cellValues) that
 * showFields fills from storage and from the main molecule's properties, and that setValueAt
 * writes back. Molecule cells are addressed by a molecule-cell index irec*nm+im, which the
 * record/field helpers split into a record and a field key. Any molecule cell can be detached into
 * its own frame and put back; text columns offer a popup that switches line wrapping. init must
 * run before setNumRecords, because setNumRecords reads the window scale through viewPanel.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableView extends ViewHandler
                       implements ComponentListener,
                                  MouseListener,
                                  ActionListener
{
    /**
     * Cell type codes stored in cellTypes; the spec letters "M" and "T" map to these.
     */
    private static final int T_MOLECULE = 0;
    private static final int T_TEXT     = 1;
    
    private static final ResourceBundle RESOURCES;
    
    static {
        // The lookup works during static initialization because tableViewClass is declared later
        // with no initializer, so the value it caches is not reset to null afterwards.
        RESOURCES = MolPanel.getResourceBundle(tableViewClass().getName());
    }
    
    private ViewPanel viewPanel;
    private JTable theTable;
    private JScrollPane scrollPane;
    private MTableModel tableModel = new MTableModel(this);
    private MoleculeCellRenderer moleculeCellRenderer;
    // molComponentIndices is the columns (or indexes within record (row)) of the
    // molecules, which determines the multiplicity of MDocuments in a record
    private int[] molComponentIndices;
    /**
     * One entry per table column: its type code, its option text after ':' (null when none) and,
     * in cellValues, the cached cell contents.
     */
    private int[] cellTypes;
    private String[] cellOptions;
    /**
     * Row-major cache of cell contents, indexed row*cellTypes.length+col; updateCapacity sizes it
     * to the storage capacity times the column count.
     */
    private Object[] cellValues;
    // array of line-wrap flags for columns
    private boolean[] columnLineWrap;
    
    // docStorage stores the JTable contents (and their state)
    private MDocStorage docStorage = new MDocStorage(1);
    
    /**
     * Detached frames, one per detached molecule cell; findViewFrame locates them by the cell
     * index of the ViewCanvas in each frame.
     */
    private Vector molFrames = new Vector();
    /**
     * Last bounds of each closed detached frame, keyed by molecule-cell index, so that reopening a
     * cell puts its frame back where it was.
     */
    private Hashtable molFrameRectangles = new Hashtable();
    private JFrame molFrame0 = null;
    
    // window scales, one for each molecule cell
    private float[] winScales = null;
    
    private MAction wrapLinesAllOnAction;
    private MAction wrapLinesAllOffAction;
    private ToggleButtonAction wrapLinesColumnAction;
    
    /**
     * Holds the most recently shown popup menu.
     */
    private transient JPopupMenu currentPopup;
    
    /**
     * Parses the column spec. For "M,T:NAME,M:PROD" this gives cellTypes {0,1,0}, cellOptions
     * {null,"NAME","PROD"} and molComponentIndices {0,2}, so nm is 2.
     */
    public TableView(String args){
        StringTokenizer st = new StringTokenizer(args,",");
        int n = st.countTokens();
        cellTypes = new int[n];
        cellOptions = new String[n];
        cellValues = new Object[n];
        columnLineWrap = new boolean[n];
        int nc = 0;
        for(int col = 0;col<n;col++){
            String s = st.nextToken();
            // optional options after type
            int k = s.indexOf(':');
            String type;
            if(k>=0){
                type = s.substring(0,k);
                cellOptions[col] = s.substring(k+1);
            }else{
                type = s;
            }
            int t = 0;
            if(type.equals("M")){
                t = T_MOLECULE;
                nc++;
            }else if(type.equals("T")){
                t = T_TEXT;
            }else{
                // Type letters are case-sensitive; anything other than exactly "M" or "T" rejects
                // the whole spec.
                throw new IllegalArgumentException("Invalid cell type \""+type+"\"");
            }
            cellTypes[col] = t;
        }
        
        // A second pass fills the array, since its size (the number of molecule columns) is known
        // only after the first pass.
        molComponentIndices = new int[nc];
        int ic = 0;
        for(int col = 0;col<n;col++)
        {
            if(cellTypes[col]==T_MOLECULE)
            {
                molComponentIndices[ic++] = col;
            }
        }
        initActions();
    }
    
    protected void destruct(){
        moleculeCellRenderer = null;
    }
    
    /**
     * Builds the table and scroll pane and installs per-column renderers and editors, then creates
     * one record. The table and moleculeCellRenderer must exist before setCellRendererInColumn
     * runs, because it reads the column model and installs the shared renderer.
     */
    protected void init(ViewPanel panel, JFrame frame){
        viewPanel = panel;
        molFrame0 = frame;
        panel.setLayout(new GridLayout(1,1));
        theTable = new JTable(tableModel);
        // The header and the table both report to this listener so that handlePopupTrigger can
        // tell column popups from cell popups.
        theTable.getTableHeader().addMouseListener(this);
        theTable.setRowSelectionAllowed(true);
        theTable.setColumnSelectionAllowed(true);
        theTable.addMouseListener(this);
        
        scrollPane = new JScrollPane(theTable);
        // Resizes of the scroll pane go to componentResized, which stretches the rows to fill the
        // visible height.
        scrollPane.addComponentListener(this);
        panel.add(scrollPane);
        
        int nm = getNumMoleculesInRecord();
        moleculeCellRenderer = new MoleculeCellRenderer(panel);
        // set up renderers and editors for all columns
        int im = 0;
        for(int i = 0;i<cellTypes.length;i++){            
            setCellRendererInColumn(i);
        }
        setNumRecords(1);
        viewPanel.initMolArrays(1,nm);
    }
    
    protected void setDebug(){
    }
	
	protected void setMarvinCursor() { }
 
    protected void initTransientC(){
    }
    
    public boolean isIncrementable(){
        return true;
    }
    
    public MDocStorage getStorage(){
        return docStorage;
    }
    
    public int getNumRecords(){
        // Returns 0 when no storage exists; the record count is the storage size, not the
        // capacity.
        return (docStorage!=null) ? docStorage.getSize() : 0;
    }
    
    /**
     * Resizes the storage to nrec records while keeping the first nrecmin records and their
     * nm*nrecmin molecule cells. When shrinking, detached frames and saved frame bounds of dropped
     * cells are discarded; new records get selections, atom sets, bond sets and window scales from
     * the panel parameters.
     */
    protected void setNumRecords(int nrec){
        int nm = getNumMoleculesInRecord();
        int nrecmin = Math.min(nrec,getNumRecords());
        int nmmin = nm*nrecmin;
        if(docStorage!=null) docStorage.setSize(nrec);
        else docStorage = new MDocStorage(nrec);
        
        // Called after the storage has been resized, so the cellValues cache follows the new
        // storage capacity.
        updateCapacity();
        
        // True when nrec is not larger than the old count. Example: 3 records shrinking to 1 with
        // nm 2 gives nmmin 2, so frames of cells 2..5 are closed.
        if(nrec==nrecmin){
            // Walks backwards because setWinmode(0, ...) removes the frame from molFrames while
            // the loop runs.
            for(int i = molFrames.size()-1;i>=0;i--){
                ViewCanvas c = getViewCanvas((JFrame)molFrames.elementAt(i));
                int icell = c.getCellIndex();
                if(icell>=nmmin){
                    setWinmode(0,icell);
                }
            }
            for(Enumeration en = molFrameRectangles.keys();en.hasMoreElements();){
                Integer key = (Integer)en.nextElement();
                int icell = key.intValue();
                if(icell>=nmmin){
                    molFrameRectangles.remove(key);
                }
            }
        }
        
        float[] newwinsc = new float[nrec*nm];
        if(winScales!=null){
            // Only the scales of kept cells are copied; new cells receive the panel's current
            // scale in the loop below.
            System.arraycopy(winScales,0,newwinsc,0,nmmin);
        }
        winScales = newwinsc;
        float winScale = (float)(viewPanel.getWinScale());
        // init new components: atom sets, bond sets, selections and window scales
        for(int irec = nrecmin;irec<docStorage.getSize();irec++){
            for(int im = 0;im<nm;im++){
                int icell = irec*nm+im;
                String key = fieldKeyFromMolCellIndex(im);
                // initialize atom selections
                String s;
                // Parameter names use the molecule-cell index; with nm 2, record 1's second
                // molecule reads "selection3".
                if((s=viewPanel.getParameter("selection"+icell))!=null){
                    docStorage.setSelectedAtoms(irec,key,s);
                }
                // initialize atom sets
                for(int setSeq = 0;setSeq<=63;setSeq++){
                    String ss = String.valueOf(icell)+"."+setSeq;
                    if((s=viewPanel.getParameter("set"+ss+"|atomSet"+ss))!=null){
                        docStorage.setAtomSetSeq(irec,key,s,setSeq);
                    }
                }
                // initialize bond sets
                for(int setSeq = 0;setSeq<=63;setSeq++){
                    String ss = String.valueOf(icell)+"."+setSeq;
                    if((s=viewPanel.getParameter("bondSet"+ss))!=null){
                        docStorage.setBondSetSeq(irec,key,s,setSeq);
                    }
                }
                winScales[icell] = winScale;
            }
        }
    }
    
    public int getNumMoleculesInRecord(){
        return molComponentIndices.length;
    }
    
    protected void setMainDocumentInRecord(int irec,MDocument doc){
        // The main document is stored first; the loop then retitles any detached frames of this
        // record from the storage.
        docStorage.storeMainDoc(doc,irec);
        // get all components which are at a molecule at row irec.
        int nm = getNumMoleculesInRecord();
        for(int im = 0;im<nm;im++){
            int icell = irec*nm+im;
            // fieldKeyFromMolCellIndex reduces its argument modulo nm, so passing icell here
            // yields the same key as passing im.
            String key = fieldKeyFromMolCellIndex(icell);
            // search for a frame for this cell
            int j = findViewFrame(icell);
            if(j>=0){
                JFrame f = (JFrame)molFrames.elementAt(j);
                try{
                    MDocument d = docStorage.getDoc(irec,key,null);
                    ((CallbackIface)f).callback("setTitle",d);
                }catch(MDocStorage.RecordUnavailableException ex){
			System.err.println("setMainDocumentInRecord("+irec+", doc): cannot getDoc("+irec+", "+key+")");
			return;
                }catch(MDocStorage.CancellationException ex){
                    return;
                }catch(IOException ex){
                    System.err.println("setMainDocumentInRecord("+irec+", doc): cannot getDoc("+irec+", "+key+")");
                }
            }
        }
    }
    
    public int getTopLeft(){
        return 0;
    }

    public void setTopLeft(int row){
        System.err.println("setTopRow not implemented");
    }
    
    protected void initMainDocumentInRecord(int irec, boolean init)
    { }
    
    /**
     * Returns null and reports through viewPanel.error when loading is cancelled or fails with an
     * I/O error; only RecordUnavailableException reaches the caller.
     */
    protected MDocument getMainDocumentInRecord(int irec) throws MDocStorage.RecordUnavailableException
    {
        MDocument doc = null;
        try
        {
            doc = docStorage.getMainDoc(irec,null);
        }
        catch(MDocStorage.CancellationException ex)
        {
            viewPanel.error(
                    "Cannot get record because operation was cancelled",ex);
        }
        catch(java.io.IOException ex)
        {
            viewPanel.error("Cannot get document in record",ex);
        }
        return doc;
    }
    
    /**
     * Looks up the document of slot im in record irec; an I/O failure is printed and yields null,
     * while unavailable-record and cancellation exceptions propagate.
     */
    protected MDocument getDocument(int irec, int im, MProgressMonitor pmon)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException{
    
        String key = fieldKeyFromMolCellIndex(im);
        try{
            return docStorage.getDoc(irec,key,pmon);
        }catch(java.io.IOException ex){
			System.err.println("getDocument("+irec+", "+im+"): cannot getDoc("+irec+", "+key+")");
		}
		return null;
    }
    
    protected void setDocument(int irec,int im,MDocument doc)
    {
        // Slot 0 always holds the record's main document; the other slots are stored under their
        // column option as key.
        if(im==0)
        {
            docStorage.storeMainDoc(doc,irec);
        }
        else
        {
            String key = fieldKeyFromMolCellIndex(im);
            docStorage.storeDoc(doc,irec,key);
        }
    }
    
    protected void setMolPainter(int irec, int im, MolPainter p){
        String key = fieldKeyFromMolCellIndex(im);
        docStorage.setMolPainter(irec,key,p);
    }
    
    /**
     * Splits the molecule-cell index into record (icell/nm) and field key; for example, with nm 2,
     * cell 5 is record 2, slot 1.
     */
    public MolPainter getMolPainter(int icell){
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        String key = fieldKeyFromMolCellIndex(icell);
        return docStorage.getMolPainter(irec,key);
    }
 
	public void setMolCenter(int icell, DPoint3 p){
		int nm = getNumMoleculesInRecord();
		int irec = icell/nm;
		String key = fieldKeyFromMolCellIndex(icell);
		docStorage.setMolCenter(irec,key,p);
	}
	
    public DPoint3 getMolCenter(int icell){
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        String key = fieldKeyFromMolCellIndex(icell);
        return docStorage.getMolCenter(irec,key);
    }
	
    /**
     * Maps the molecule cell to its table row and column, refreshes the cached document and fires
     * an update for that one cell. On any storage exception it returns without firing.
     */
    protected void repaintMolComponent(int icell){
        int nm = getNumMoleculesInRecord();
        int row = icell/nm;
        // icell-row*nm is the slot within the record; molComponentIndices turns it into the table
        // column.
        int col = molComponentIndices[icell-row*nm];
        // update value in JTable also...
        try{
            String key = fieldKeyFromMolCellIndex(icell);
            MDocument newdoc = docStorage.getDoc(row,key,null);
            int i = row*cellTypes.length+col;
            if(cellValues[i]!=newdoc){
                cellValues[i] = newdoc;
            }
        }catch(MDocStorage.RecordUnavailableException ex){
            return;
        }catch(MDocStorage.CancellationException ex){
            return;
        }catch(java.io.IOException ex){
            return;
        }
        tableModel.fireTableCellUpdated(row,col);
    }
    
    protected void repaintMols(){
        int rows = theTable.getRowCount();
        // repaint the whole columns at Molecule columns..
        for(int i = 0;i<molComponentIndices.length;i++){
            int col = molComponentIndices[i];
            TableModelEvent ev = new TableModelEvent(tableModel,0,rows-1,col);
            tableModel.fireTableChanged(ev);
        }
    }
    
    /**
     * Only a 1x1 visible size is accepted; any other size throws.
     */
    protected void setVisibleSize(int vrows, int vcols){
        if(vrows==1 && vcols==1) return;
        throw new IllegalArgumentException("Visible size cannot be set in SingleView.");
    }
    
    /**
     * Binds canvas i to molecule slot i for each slot of the record, then refreshes the cache of
     * record 0 only; storage exceptions during the binding are ignored.
     */
    protected void visibleCells(boolean set){
        if(set){
            // for <set>visible: all fields must be shown 
            int nm = getNumMoleculesInRecord();
            try{
                for(int i = 0;i<nm;i++){
                    viewPanel.setVisibleCanvas(i,i);
                }
            }catch(MDocStorage.RecordUnavailableException ex){
            }catch(MDocStorage.CancellationException ex){
            }
            showFields(0);
        }
    }
    
    /**
     * Once a record's main document is loaded, applies the atom selections held in storage to each
     * primary molecule, clears them so they are applied only once, applies stored set sequences
     * and resizes the rows. A null document only resets the main document.
     */
    protected void molLoaded(MDocument maindoc, int irec){
        int nm = getNumMoleculesInRecord();
        if(maindoc==null){
            setMainDocumentInRecord(irec,null);
        }else{
            setMainDocumentInRecord(irec,maindoc);
            for(int im = 0;im<nm;im++){
                String key = fieldKeyFromMolCellIndex(im);
                int[] sel = docStorage.getSelectedAtoms(irec,key);
                MDocument doc = null;
                try{
                    doc = docStorage.getDoc(irec,key,null);
                }catch(MDocStorage.RecordUnavailableException ex){
                    throw JavaLangUtil.newRuntimeException(ex);
                }catch(MDocStorage.CancellationException ex){
                    return;
                }catch(java.io.IOException ex){
                    throw JavaLangUtil.newRuntimeException(ex);
                }
                Molecule[] m = (doc!=null) ? doc.getPrimaryMolecules() : null;
                if(m!=null && sel!=null){
                    for(int j = 0;j<sel.length;j++){
                        int atom = sel[j];
                        for(int k = 0;k<m.length;k++){
                            // A stored atom index is applied only when it is within the atom count
                            // of that molecule; other indices are skipped silently.
                            if(atom>=0 && atom<m[k].getNodeCount()){
                                m[k].getAtom(atom).setSelected(true);
                            }
                        }
                    }
                }
                docStorage.setSelectedAtoms(irec,key,(int[])null);
                if(m!=null) doSetSetSeqs(m,irec,im);
            }
        }
        resizeRows();
    }
    
    /**
     * Sets an atom's set sequence number directly on the loaded document, or, if no document is
     * available yet, keeps it in storage for doSetSetSeqs to apply when molLoaded runs.
     */
    public void setAtomSetSeq(int icell, int atom, int seq){
        int nrec = getNumRecords();
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        int im = icell-irec*nm;
        String key = fieldKeyFromMolCellIndex(im);
        MDocument d = null;
        try{
            d = getDocument(irec,im,null);
        }catch(MDocStorage.RecordUnavailableException ex){
            viewPanel.error("Cannot set atom set sequence numbers in non-existent record",ex);
            return;
        }catch(MDocStorage.CancellationException ex){
        }
        if(d!=null){
            Molecule[] m = d.getPrimaryMolecules();
            for(int j = 0;j<m.length;j++){
                MolAtom a = m[j].getAtom(atom);
                a.setSetSeq(seq);            
            }
            ViewCanvas canv = getCanvas(icell);
            if(canv!=null) canv.repaint();
        }else{
            docStorage.setAtomSetSeq(irec,key,atom,seq);
        }
    }
    
    public void setBondSetSeq(int icell, int atom1, int atom2, int seq){
        // Orders the pair so that storage always sees the smaller atom index first.
        if(atom2<atom1){
            int t = atom2;atom2 = atom1;atom1 = t;
        }
        int nrec = getNumRecords();
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        int im = icell-irec*nm;
        String key = fieldKeyFromMolCellIndex(im);
        MDocument d = null;
        try{
            d = getDocument(irec,im,null);
        }catch(MDocStorage.RecordUnavailableException ex){
            viewPanel.error("Cannot set bond set sequence numbers in non-existent record",ex);
            return;
        }catch(MDocStorage.CancellationException ex){
        }
        if(d!=null){
            Molecule[] m = d.getPrimaryMolecules();
            for(int j = 0;j<m.length;j++){
                // The bond table maps a pair of atom indices to a bond index.
                int[][] btab = m[j].getBtab();
                MolBond b = m[j].getBond(btab[atom1][atom2]);
                b.setSetSeq(seq);
            }
            ViewCanvas canv = getCanvas(icell);
            if(canv!=null) canv.repaint();
        }else{
            docStorage.setBondSetSeq(irec,key,atom1,atom2,seq);
        }
    }
    
    /**
     * Like setBondSetSeq but for every bond of every non-empty molecule, not only the primary
     * ones.
     */
    public void setBondSetSeqAll(int icell, int seq){
        int nrec = getNumRecords();
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        int im = icell-irec*nm;
        String key = fieldKeyFromMolCellIndex(im);
        MDocument d = null;
        try{
            d = getDocument(irec,im,null);
        }catch(MDocStorage.RecordUnavailableException ex){
            viewPanel.error("Cannot set bond set sequence numbers in non-existent record",ex);
            return;
        }catch(MDocStorage.CancellationException ex){
        }
        if(d!=null){
            Molecule[] m = d.getAllNonEmptyMolecules();
            for(int j = 0;j<m.length;j++){
                for(int k = 0;k<m[j].getBondCount();k++){
                    MolBond b = m[j].getBond(k);
                    b.setSetSeq(seq);
                }
            }
            ViewCanvas canv = getCanvas(icell);
            if(canv!=null) canv.repaint();
        }else{
            docStorage.setBondSetSeqAll(irec,key,seq);
        }
    }
    
    /**
     * Applies the set sequences kept in storage to the molecules, then lets the common painter
     * fill palette entries that are still unset.
     */
    private void doSetSetSeqs(Molecule[] mols,int irec,int im){
        String key = fieldKeyFromMolCellIndex(im);
        docStorage.doSetSetSeqs(mols,irec,key);
        for(int i = 0;i<mols.length;i++){
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i]);
        }
    }
    
    /**
     * Applies one scale to every molecule cell; the overload below changes one cell only.
     */
    protected void setWinScale(double sc){
        if(winScales!=null){
            for(int i = 0;i<winScales.length;i++){
                winScales[i] = (float)sc;
            }
        }
    }
    
    protected void setWinScale(int icell, double sc){
        winScales[icell] = (float)sc;
    }
    
    /**
     * Enables or disables the detach action on the editor of each molecule column; the editor
     * installed by setCellRendererInColumn is cast to ViewCanvas.
     */
    protected void setDetachable(boolean b){
        for(int i = 0;i<molComponentIndices.length;i++){
            int col = molComponentIndices[i];
            TableColumn tcol = theTable.getColumnModel().getColumn(col);
            TableCellRenderer tcr = tcol.getCellRenderer();
            TableCellEditor e = tcol.getCellEditor();
            ((ViewCanvas)e).getWindowAction().setEnabled(b);
        }
    }
    
    /**
     * Mode 1 detaches a molecule cell into its own frame, and mode 0 with an existing frame puts
     * it back; other combinations only repaint. Detaching builds a new ViewCanvas for the cell,
     * creates the frame when none exists, disables the in-table canvas and restores saved bounds;
     * reattaching saves the bounds, re-enables the in-table canvas and forgets the frame.
     */
    protected void setWinmode(int mode, int icell){
        int j = findViewFrame(icell);
        JFrame frame = (j>=0) ? (JFrame)molFrames.elementAt(j) : null;
        if(mode==1){
            // setting window...
            int nm = getNumMoleculesInRecord();
            int irec = icell/nm;
            int im = icell-irec*nm;
            String key = fieldKeyFromMolCellIndex(im);
            MolPainter p = docStorage.getMolPainter(irec,key);
            MDocument doc = null;
            try{
                doc = getDocument(irec,im,null);
            }catch(MDocStorage.RecordUnavailableException ex){
                viewPanel.error("Cannot set window mode for non-existent record",ex);
                return;
            }catch(MDocStorage.CancellationException ex){
                return;
            }
            ViewCanvas canv = new ViewCanvas(viewPanel,doc,p,icell);
            canv.setCenter(docStorage.getMolCenter(irec,key));
            if(doc!=null){
                if(frame==null){
                    // create the detached window (MViewFrame) for this cell
                    CallbackIface f = null;
                    try{
                        // The frame class is loaded by name; a SecurityException is reported and
                        // leaves f null.
                        f = (CallbackIface)MarvinModule.load("view.swing.MViewFrame",viewPanel);
                    }catch(java.lang.SecurityException sex){
                        viewPanel.firewallError(sex, null);
                    }
                    if(f!=null){
                        // The callbacks run in this order: index, panel, init, then title from the
                        // document.
                        f.callback("setIndex",new Integer(icell));
                        f.callback("setViewPanel",viewPanel);
                        f.callback("init",null);
                        f.callback("setTitle",doc);
                    }
                    // Registers the frame in molFrames so that findViewFrame and getFrame can find
                    // it by cell index.
                    setFrame(icell,frame = (JFrame)f);
                }
                // The detached canvas starts at the scale kept for this cell in winScales.
                canv.setReqScale(winScales[icell]);
            }
            if(frame!=null){
                removeCellFromPanel(icell);
                Font f = viewPanel.getFont();
                frame.getContentPane().setFont(f);
                ((CallbackIface)frame).callback("setViewCanvas",canv);
                frame.pack();
                // Bounds saved when this cell's frame was last closed; without them the size from
                // pack() is kept.
                Rectangle r = (Rectangle)(molFrameRectangles.get(new Integer(icell)));
                if(r!=null){
                    frame.setLocation(r.x,r.y);
                    frame.setSize(new Dimension(r.width,r.height));
                }
                ViewCanvas origcanv = getCanvasInTable(icell);
                if(origcanv!=null) origcanv.setEnabled(false);
                viewPanel.showWindow(frame);
                ViewPanel.changeFocus(frame);
            }
        }else if(mode==0 && frame!=null){
            // final remove of frame
            Point loc = frame.getLocation();
            Dimension sz = frame.getSize();
            // The bounds are kept before the frame is dropped so that the next detach of the same
            // cell reopens it in place.
            Rectangle r = new Rectangle(loc.x,loc.y,sz.width,sz.height);
            molFrameRectangles.put(new Integer(icell),r);
            ViewCanvas canv = getViewCanvas(frame);
            int nm = getNumMoleculesInRecord();
            int irec = icell/nm;
            int im = icell-irec*nm;
            addCanvasAgain(irec,im);
            viewPanel.validate();
            if(frame!=null){
                viewPanel.unregWindow(frame);
                setFrame(icell,null);
            }
        }    
		viewPanel.repaint();
    }
    
    public JFrame getFrame(int icell){
        int j = findViewFrame(icell);
        return (j>=0) ? (JFrame)molFrames.elementAt(j) : null;
    }
    
    /**
     * Replaces the frame for a cell, removes it when f is null, or appends a new one; at most one
     * frame per cell is kept.
     */
    private void setFrame(int icell,JFrame f){
        int j = findViewFrame(icell);
        if(j>=0){
            if(f!=null){
                molFrames.setElementAt(f,j);
            }else{
                molFrames.removeElementAt(j);
            }
        }else if(f!=null){
            molFrames.addElement(f);
        }
    }
    
    /**
     * Refills the cache for record irec and rebuilds the table structure. The structure change
     * recreates the columns, so renderers and editors have to be installed again afterwards.
     */
    protected void updateRecord(int irec){
        showFields(irec);
        tableModel.fireTableStructureChanged();
        for(int i = 0;i<cellTypes.length;i++){
            setCellRendererInColumn(i);
        }
    }
    
    /**
     * Before installing new objects, any old renderer or editor that is a ViewCanvas is destroyed.
     * Molecule columns share one renderer but each gets its own editor; text columns get a fresh
     * renderer and editor carrying the column's wrap flag.
     */
    private void setCellRendererInColumn(int i){
        TableColumn col = theTable.getColumnModel().getColumn(i);
        TableCellRenderer oldtcr = col.getCellRenderer();
        if(oldtcr!=null && oldtcr instanceof ViewCanvas){
            destroyViewCanvas((ViewCanvas)oldtcr);
        }
        TableCellEditor oldtce = col.getCellEditor();
        if(oldtce!=null && oldtce instanceof ViewCanvas){
            destroyViewCanvas((ViewCanvas)oldtce);
        }
        if(cellTypes[i]==T_MOLECULE){
            col.setCellRenderer(moleculeCellRenderer);
            MoleculeCellEditor mce = new MoleculeCellEditor(viewPanel);
            // The detach action of a new editor follows the panel's current detachable setting.
            mce.getWindowAction().setEnabled(viewPanel.isDetachable());
            col.setCellEditor(mce);
        }else{
            TextCellRenderer cr = new TextCellRenderer();
            cr.setLineWrap(columnLineWrap[i]);
            col.setCellRenderer(cr);
            TextCellEditor ce = new TextCellEditor();
            ce.setLineWrap(columnLineWrap[i]);
            col.setCellEditor(ce);
        }
    }
    
    /**
     * Stores the wrap flag, then rebuilds the structure and reinstalls every column's renderer and
     * editor so that the new flag takes effect.
     */
    private void setLineWrapInColumn(int i, boolean wrap){
        columnLineWrap[i] = wrap;
        TableColumn col = theTable.getColumnModel().getColumn(i);
        TableCellRenderer tcr = col.getCellRenderer();
        TableCellEditor tce = col.getCellEditor();
        tableModel.fireTableStructureChanged();
        for(int j = 0;j<cellTypes.length;j++){
            setCellRendererInColumn(j);
        }
    }
    
    /**
     * Fills the cache row for record irec: molecule columns get the document stored under the
     * column's option key, and text columns get text derived from the main molecule's properties.
     * The used table is shared across columns left to right, so a wildcard column does not repeat
     * a property already shown by an earlier column.
     */
    private void showFields(int irec){
        // for the cell values for Molecules...
        MDocument doc = null;
        try{
            doc = getMainDocumentInRecord(irec);
        }catch(MDocStorage.RecordUnavailableException ex){
        }
        Molecule mol = (doc!=null) ? (Molecule)doc.getMainMoleculeGraph() : null;
        StringBuffer sb = new StringBuffer();
        Hashtable used = new Hashtable();
        int nm = getNumMoleculesInRecord();
        for(int i = 0;i<cellTypes.length;i++){
            String key = cellOptions[i];
            boolean left = false;
            boolean right = false;
            // Option "[*" marks a left-bounded wildcard, "*]" a right-bounded one, and "[*]" sets
            // both flags.
            if(key!=null){
                left = key.equals("[*");
                right = key.equals("*]");
                left = left||(key.equals("[*]"));
                right = right||(key.equals("[*]"));
            }
            if(cellTypes[i]==T_MOLECULE){
                MDocument d = null;
                try{
                    d = docStorage.getDoc(irec,key,null);
                }catch(MDocStorage.RecordUnavailableException ex){
                    throw JavaLangUtil.newRuntimeException(ex);
                }catch(MDocStorage.CancellationException ex){
                    // A cancelled load ends the refill early, leaving the later columns of this
                    // row unchanged.
                    return;
                }catch(java.io.IOException ex){
                    throw JavaLangUtil.newRuntimeException(ex);
                }
                cellValues[irec*cellTypes.length+i] = d;
            }else if(cellTypes[i]==T_TEXT){
                // Without a main molecule, text cells show an empty string.
                String value = (mol!=null) ? textFieldValue(mol,irec,i,left,right,used) : "";
                cellValues[irec*cellTypes.length+i] = value;
            }
        }
    }
    
    /**
     * A named column returns its property value. A null, "*" or bounded-wildcard column lists "key
     * = value" lines for String-valued properties that no text column names and no earlier column
     * has shown, skipping $REGNO.
     */
    private String textFieldValue(Molecule mol, int irec, int i, boolean left, boolean right, Hashtable used){
        // a named column shows its own property; "*" style columns list the
        // properties not shown in other text columns
        StringBuffer sb;
        String key = cellOptions[i];
        if(key==null || key.equals("*") || left || right){
            sb = new StringBuffer();
            boolean foundfirst = false;
            for(int j = 0;j<mol.getPropertyCount();j++){
                key = mol.getPropertyKey(j);
                if(key.equalsIgnoreCase("$REGNO")) continue;
                // With a left bound, properties are skipped up to and including the one named by
                // the previous column. Example: columns "A","[*]","B" and properties X, A, Y, B, Z
                // give the middle column only "Y = ..." since X precedes A and B ends the list.
                if(left && !foundfirst){
                    if(i!=0 && key.equals(cellOptions[i-1])) foundfirst = true;
                }else if(right && i<cellOptions.length-1 && key.equals(cellOptions[i+1])){
                    break;
                }else{
                    if(used.get(key)==null){
                        int k = findCellL(key);
                        if(k<0){
                            // only String-valued properties are listed
                            Object oval = mol.getPropertyObject(key);
                            if(oval instanceof String){
                                if(sb.length()!=0) sb.append('\n');
                                sb.append(key);
                                sb.append(" = ");
                                sb.append(oval.toString());
                                used.put(key,Boolean.TRUE);
                            }
                        }
                    }
                }
            }
            return sb.toString();
        }else{
            used.put(key,Boolean.TRUE);
            return mol.getProperty(key);
        }
    }
    
    /**
     * Returns the index of the first text column whose option equals key, or -1 when no text
     * column names it.
     */
    private int findCellL(String key){
        for(int i = 0;i<cellTypes.length;i++) if(cellTypes[i]==T_TEXT){
            String k = cellOptions[i];
            if(k!=null && k.equals(key)) return i;
        }
        return -1;
    }
    
    public void setAnimated(int icell, boolean v){
        moleculeCellRenderer.setAnimated(icell,v);
    }
    
    /**
     * Returns the detached frame's canvas when the cell is detached, otherwise the canvas in the
     * table.
     */
    public ViewCanvas getCanvas(int icell){
        ViewCanvas canv = null;
        JFrame f = getFrame(icell);
        if(f==null){
            canv = getCanvasInTable(icell);
        }else{
            canv = getViewCanvas(f);
        }
        return canv;
    }
    
    /**
     * Prefers the active editor when it is editing exactly this molecule cell; otherwise asks the
     * shared renderer for the cell's animated canvas, which may be null.
     */
    private ViewCanvas getCanvasInTable(int icell){
        if(theTable.isEditing()){
            TableCellEditor tce = theTable.getCellEditor();
            if(tce instanceof MoleculeCellEditor){
                MoleculeCellEditor mce = (MoleculeCellEditor)tce;
                if(mce.getCellIndex()==icell) return mce;
            }
        }
        return moleculeCellRenderer.getAnimatedCanvas(icell);
    }
    
    public int getVisibleRows(){
        return getNumRecords();
    }
    
    public int getVisibleCols(){
        return getNumMoleculesInRecord();
    }
    
    /**
     * Detaching does not remove anything from the table; the in-table canvas is only disabled, and
     * addCanvasAgain enables it again.
     */
    protected void removeCellFromPanel(int icell){
        ViewCanvas canv = getCanvasInTable(icell);
        if(canv!=null) canv.setEnabled(false);
    }
    
    protected void addCanvasAgain(int irec, int im){
        int nm = getNumMoleculesInRecord();
        int icell = irec*nm+im;
        ViewCanvas canv = getCanvasInTable(icell);
        if(canv!=null) canv.setEnabled(true);
    }
    
    public boolean setSelectedCellIndex(int icell){
        viewPanel.setAnimated(icell,viewPanel.getAnimLength(icell));
        return true;
    }
    
    /**
     * Splits the index into row and slot with nm and fires a change event for that one cell.
     */
    public void unselectMoleculeCell(int icell){
        int nm = getNumMoleculesInRecord();
        int row = icell/nm;
        int col = icell-nm*row;
        TableModelEvent ev = new TableModelEvent(tableModel,row,row,col);
        tableModel.fireTableChanged(ev);
    }
    
    /**
     * Converts a table cell index (row*ncols+col) to a molecule-cell index, or -1 for a text
     * column. Example: types M,T,M and icell 5 give row 1, column 2, slot 1 and result 2*1+1 = 3.
     */
    public int molCellIndexFromCellIndex(int icell){
        int irec = icell/cellTypes.length;
        int col = icell-irec*cellTypes.length;
        int im = -1;
        if(cellTypes[col]!= T_MOLECULE) return -1;
        for(int i = 0;i<=col;i++) if(cellTypes[i]== T_MOLECULE) im++;
        int nm = getNumMoleculesInRecord();
        return nm*irec+im;
    }
    
    public int recordIndexFromMolCellIndex(int icell){
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        return irec;
    }
    
    /**
     * Slot 0 maps to a null key, meaning the main document; other slots use the option of their
     * molecule column. Example: nm 2 and icell 3 give slot 1, the key of the second molecule
     * column.
     */
    public String fieldKeyFromMolCellIndex(int icell){
        int nm = getNumMoleculesInRecord();
        int irec = icell/nm;
        int im = icell-irec*nm;
        String key = (im==0) ? null : cellOptions[molComponentIndices[im]];
        return key;
    }
    
    /**
     * Resizes the cache to the storage capacity, keeping the first min(old, new) rows. Example:
     * capacity going from 2 to 4 with 3 columns gives 12 entries, of which the first 6 are copied.
     */
    private void updateCapacity(){
        int ncellvals = (cellValues!=null) ? cellValues.length/cellTypes.length : 0;
        int nrec = docStorage.getCapacity();
        if(ncellvals!=nrec){ // capacity is increased or decreased
            int nmin = Math.min(ncellvals,nrec);
            Object[] newvals = new Object[nrec*cellTypes.length];
            if(nmin!=0) System.arraycopy(cellValues,0,newvals,0,nmin*cellTypes.length);
            cellValues = newvals;
        }
    }
    
    public void componentResized(ComponentEvent e){
        if(e.getSource()==scrollPane) resizeRows();
    }
    
    public void componentMoved(ComponentEvent e){}
    
    public void componentShown(ComponentEvent e){}
    
    public void componentHidden(ComponentEvent e){}
    
    // MouseListener
    public void mousePressed(MouseEvent ev){
        // Both press and release are checked because which of them is the popup trigger depends on
        // the platform.
        handlePopupTrigger(ev,true);
    }
    
    public void mouseReleased(MouseEvent ev){
        handlePopupTrigger(ev,false);
    }
    
    public void mouseClicked(MouseEvent ev){
    }
    
    public void mouseEntered(MouseEvent ev){
    }
    
    public void mouseExited(MouseEvent ev){
    }
    
    /**
     * The commands match those given to the actions in initActions; the column toggle gets its
     * column from the target set when the popup was built.
     */
    public void actionPerformed(ActionEvent ev){
        String cmd = ev.getActionCommand();
        if(cmd.equals("wrapLinesColumn")){
            Object t = wrapLinesColumnAction.getCurrentTarget();
            int col = ((Integer)t).intValue();
            setLineWrapInColumn(col,wrapLinesColumnAction.isSelected());
        }else if(cmd.equals("wrapLinesAllOn")){
            for(int i = 0;i<cellTypes.length;i++){
                setLineWrapInColumn(i,true);
            }
        }else if(cmd.equals("wrapLinesAllOff")){
            for(int i = 0;i<cellTypes.length;i++){
                setLineWrapInColumn(i,false);
            }
        }
    }
    
    /**
     * On the table, selects and starts editing the clicked cell, then shows this view's popup or
     * else forwards the event to a molecule editor. On the header, only the popup is tried.
     */
    private void handlePopupTrigger(MouseEvent ev,boolean pressed){
        Object src = ev.getSource();
        JTable table = theTable;
        JTableHeader header = table.getTableHeader();
        if(ev.isPopupTrigger()){
            Point p = ev.getPoint();
            if(src==table){
                int row = table.rowAtPoint(p);
                int col = table.columnAtPoint(p);
                table.setRowSelectionInterval(row,row);
                table.setColumnSelectionInterval(col,col);
                table.editCellAt(row,col);
                if(!showPopup(ev,col)){
                    // no popup of our own: forward the event to the molecule editor
                    Rectangle r = table.getCellRect(row,col,false);
                    TableCellEditor tce = table.getCellEditor(row,col);
                    if(tce instanceof MoleculeCellEditor){
                        MoleculeCellEditor mce = (MoleculeCellEditor)tce;
                        MouseEvent ev2 = new MouseEvent(mce,ev.getID(),ev.getWhen(),ev.getModifiers(),
                                                            p.x-r.x,p.y-r.y,
                                                            ev.getClickCount(),true);
                        if(pressed){
                            mce.mousePressed(ev2);
                        }else{
                            mce.mouseReleased(ev2);
                        }
                    }
                }
            }else if(src==header){
                int col = header.columnAtPoint(p);
                showPopup(ev,col);
            }
        }
    }
    
    /**
     * Builds a popup with the line-wrap menu for text columns only; molecule columns get an empty
     * popup, which is not shown, and the method returns false so the caller forwards the event.
     */
    private boolean showPopup(MouseEvent ev, int col){
        int dis = 44;
        JPopupMenu popup = new JPopupMenu();
        JMenu menu;
        if(cellTypes[col]==T_TEXT){
            popup.add(menu = SwingUtil.createMenu(RESOURCES,"wrapLinesMenuLabel",false));
            // The toggle is shown with the clicked column's current wrap state and is bound to
            // that column as its target.
            wrapLinesColumnAction.setSelected(columnLineWrap[col]);
            wrapLinesColumnAction.addTo(menu,dis,new Integer(col));
            menu.addSeparator();
            wrapLinesAllOnAction.addTo(menu,dis,null);
            wrapLinesAllOffAction.addTo(menu,dis,null);
        }
        if(popup.getComponentCount()!=0){
            popup.show(ev.getComponent(),ev.getX(),ev.getY());
            currentPopup = popup;
            return true;
        }
        return false;
    }
    
    /**
     * Splits the visible height below the header evenly among all records. Example: pane height
     * 600, header 20, 2 records, margin 1 give rows of (600-20)/2-1 = 289 pixels.
     */
    private void resizeRows(){
        Dimension size = scrollPane.getSize();
        int nrows = getNumRecords();
        int h0 = theTable.getTableHeader().getSize().height;
        int margin = theTable.getRowMargin();
        int h = (size.height-h0)/nrows-margin;
        theTable.setRowHeight(h);
    }
    
    /**
     * Relies on each detached frame holding its ViewCanvas as the first component of its content
     * pane.
     */
    private int findViewFrame(int icell){
        for(int i = 0;i<molFrames.size();i++){
            ViewCanvas c = getViewCanvas((JFrame)molFrames.elementAt(i));
            if(c.getCellIndex()==icell) return i;
        }
        return -1;
    }
    
    private static ViewCanvas getViewCanvas(JFrame frame){
        Container pane = frame.getContentPane();
        return (ViewCanvas)pane.getComponent(0);
    }
    
    /**
     * Creates the three wrap actions with labels from the resource bundle; their command strings
     * are the ones actionPerformed checks.
     */
    private void initActions(){
        wrapLinesAllOnAction = new MAction("wrapLinesAllOn",RESOURCES.getString("wrapLinesAllOnLabel"));
        wrapLinesAllOnAction.addActionListener(this);
        wrapLinesAllOffAction = new MAction("wrapLinesAllOff",RESOURCES.getString("wrapLinesAllOffLabel"));
        wrapLinesAllOffAction.addActionListener(this);
        wrapLinesColumnAction = new ToggleButtonAction("wrapLinesColumn",RESOURCES.getString("wrapLinesColumnLabel"));
        wrapLinesColumnAction.addActionListener(this);
    }

    /**
     * Table model that reads and writes the owning TableView's arrays; rows are records and
     * columns follow the spec.
     */
    private static class MTableModel extends AbstractTableModel
    {
        private final TableView tableView;

        private MTableModel(TableView tableView)
        {
            this.tableView = tableView;
        }
        
        /**
         * The option text is the header; unnamed columns are headed "structure" for molecules and
         * "*" for text.
         */
        public String getColumnName(int i){
            String name = tableView.cellOptions[i];
            if(name!=null) return name;
            return (tableView.cellTypes[i]==T_MOLECULE) ? "structure" : "*";
        }
        
        public int getRowCount(){
            return tableView.getNumRecords();
        }
        
        public int getColumnCount(){
            return tableView.cellTypes.length;
        }
        
        /**
         * Column classes are looked up once by name and cached in static fields.
         */
        public Class getColumnClass(int i){
            final int cellType = tableView.cellTypes[i];
            if(cellType==T_MOLECULE){
                return moleculeArrayClass==null?(moleculeArrayClass=classForName("[Lbeldetia.struc.Molecule;")):moleculeArrayClass;
            } else{
                return stringClass==null?(stringClass=classForName("java.lang.String")):stringClass;
            }
        }
        
        public Object getValueAt(int row, int col){
            return tableView.cellValues[row*tableView.cellTypes.length+col];
        }
        
        /**
         * Stores the value in the cache, then writes it into the record. In a molecule column, the
         * first molecule slot replaces the main document and other slots store the value under a
         * named key; in a text column, a named key sets the property on the main molecule. Values
         * in wildcard columns stay in the cache only.
         */
        public void setValueAt(Object val, int row, int col){
            super.setValueAt(val, row, col);
            tableView.cellValues[row*tableView.cellTypes.length+col] = val;
            // propagate the new value to the stored documents
            MDocument maindoc = null;
            try{
                maindoc = tableView.getMainDocumentInRecord(row);
            }catch(MDocStorage.RecordUnavailableException ex){
                tableView.viewPanel.error("Cannot get non-existent record",ex);
                return;
            }
            Molecule mainmol = (maindoc!=null) ? (Molecule)maindoc.getMainMoleculeGraph() : null;
            String key = tableView.cellOptions[col];
            int t = tableView.cellTypes[col];
            if(t==T_MOLECULE){
                int nm = tableView.getNumMoleculesInRecord();
                int im = 0;
                // Counts the molecule columns left of col to find this column's slot within the
                // record.
                for(int i = 0;i<col;i++){
                    if(tableView.cellTypes[i]== T_MOLECULE) im++;
                }
                MDocument doc = null;
                if(val!=null) if(!(val instanceof MDocument)){
                    throw new IllegalArgumentException("cannot assign "+val+" to molecule cell");
                }else{
                    doc = (MDocument)val;
                }
                if(im==0){
                    tableView.setMainDocumentInRecord(row,doc);
                }else if(key!=null && key.length()!=0 && !key.equals("*") && !key.equals("[*") && !key.equals("*]") && !key.equals("[*]")){
                    tableView.docStorage.storeDoc(doc,row,key);
                }
            }else if(t== T_TEXT){
                if(maindoc!=null){
                    if(key!=null && key.length()!=0 && !key.equals("*") && !key.equals("[*") && !key.equals("*]") && !key.equals("[*]")){
                        mainmol.setPropertyObject(key,val);
                    }
                }
            }
        }
        
        public boolean isCellEditable(int row,int col){
            return true;
        }
    }	// end class MTableModel
    
    static Class tableViewClass() {
        return tableViewClass == null
            ? tableViewClass = classForName("beldetia.marvin.view.swing.modules.TableView")
            : tableViewClass;
    }
    
    static Class tableViewClass;
    static Class moleculeArrayClass;
    static Class stringClass;
    

    /**
     * Turns a missing class into NoClassDefFoundError so that callers need no checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
