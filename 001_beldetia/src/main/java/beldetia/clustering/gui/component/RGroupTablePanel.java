package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.marvin.beans.MViewPane;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A table that shows the R-Group decomposition of nodes relative to their
 * selected parent clusters. The left-most column shows the node itself, the
 * second shows its parent, the further columns show the decomposition of
 * the node by its parent and the R-Groups found.
 */
public class RGroupTablePanel extends JPanel {
    /**
     * column index for displaying the molecule itself
     */
    public static final int STRUCTURE_COLUMN = 0;
    /**
     * column index for displaying the parent molecule of the node
     */
    public static final int PARENT_COLUMN = 1;
    /**
     * column index of the first relation of the node to its parent
     */
    public static final int RELATION_1_COLUMN = 2;
    /**
     * column index of the second relation of the node to its parent
     */
    public static final int RELATION_2_COLUMN = 3;
    /**
     * column index of the third relation of the node to its parent
     */
    public static final int RELATION_3_COLUMN = 4;
    /**
     * the number of columns displayed when no R-Group decompositions exist.
     */
    public static final int DEFAULT_COLUMN_COUNT = 5;
    
    /**
     * the object that implements the R-Group decomposition
     */
    private RGroupDecomposition decompositor = new RGroupDecomposition();
    /**
     * the table model
     */
    protected RGroupTableModel model;
    /**
     * the table to display
     */
    protected JTable rGroupTable;
    /**
     * number of rows in the table
     */
    protected int molCount = 0;
    /**
     * count of molecule sets stored in the table (not used)
     */
    protected int molSet = 0;
    /**
     * the preset/actual number of rows
     */
    protected int rowCount = 2;
    /**
     * the preset/actual number of columns
     */
    protected int columnCount = DEFAULT_COLUMN_COUNT;
    /**
     * higlighted and non-highlighted molecules have different background color
     */
    protected ArrayList molFlag = new ArrayList();
    /**
     * cluster nodes
     */
    protected ArrayList nodes = new ArrayList();

    
    /**
     * keys of the coloring table, to compare with R-Group 
     * substitution pattern strings
     */
    private ArrayList colorKeys = new ArrayList();
    /**
     * a table that holds the colors for substitution patterns of the 
     * RGroups. The keys of the table are given by colorKeys
     */
    Hashtable colorTable = new Hashtable();
    
    
    
    /**
     * mouse motion listener for activating the row under the mouse pointer
     */
    private MouseMotionListener mml = null;
    /**
     * the row under the mouse pointer
     */
    private int activeRow = -1;
    /**
     * permanent array of booleans to show, which R-Groups have to be 
     * enabled and which could be hidden
     */
    private boolean[] enabledRGroups = null;
    /**
     * reference to the cluster viewer
     */
    private ClusterViewer clusterViewer;
    /**
     * cached Class object of {@link Molecule}
     */
    static Class moleculeClass;
    
    
    /**
     * Object of the panel {@link RGroupTablePanel}.
     * 
     * @param clusterViewer the cluster viewer, that displays the clustering 
     * 		session the nodes of which are to be displayed in this table.
     * @see RGroupTablePanel
     */
    public RGroupTablePanel(final ClusterViewer clusterViewer) {
        // Must run before the MolRenderer below is built. Its constructor reads colorTable and
        // fills colorKeys, which colorMolecule uses to look up atom tokens.
        initColorTable();
        this.clusterViewer = clusterViewer;

        model = new RGroupTableModel(this);
        rGroupTable = new JTable(model);
        rGroupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        createMouseMotionListener();
        rGroupTable.addMouseMotionListener(mml);
        // Rows are tall so each cell can hold a drawn structure.
        rGroupTable.setRowHeight(150);
        rGroupTable.setRowSelectionAllowed(false);

        MolRenderer molRenderer = new MolRenderer(this);
        // The model reports Molecule as the class of every column, so this one renderer paints
        // every cell. The Class object is loaded once and cached in the static field.
        rGroupTable.setDefaultRenderer(
                moleculeClass == null ? moleculeClass = loadClass(
                        "beldetia.struc.Molecule") : moleculeClass,
                molRenderer);

        JScrollPane scrollPane = new JScrollPane(rGroupTable);
        
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    /** 
     * Releases the references held by the panel. Should be called when
     * discarding the object. 
     */
    public void onRemove() {
        // The listener is removed first so that no mouse event reaches the table while it is being
        // taken apart.
        rGroupTable.removeMouseMotionListener(mml);
        rGroupTable.setModel(null);
        
        clusterViewer = null;
        rGroupTable = null;
        // clear() calls model.clear(), so it has to run before model is set to null.
        clear();
        model = null;
    }
    
    /**
     * creates the coloring table
     */
    private void initColorTable() {
    	// Keys "0" to "12" and "-" end up in colorKeys. MolRenderer maps "empty" and "other" to
    	// atom sets 0 and 63 and leaves them out of colorKeys. setRGroupedTarget writes "0" for
    	// core atoms and "-" for R-atoms whose index is -1.
    	colorTable.put("0", Color.blue);
        colorTable.put("-", Color.lightGray);

        colorTable.put("1", new Color(255, 178, 0));
        colorTable.put("2", Color.green);
        colorTable.put("3", new Color(42, 181, 193));
        colorTable.put("4", Color.magenta);
        colorTable.put("5", new Color(39, 143, 36));
        colorTable.put("6", new Color(155, 144, 239));
        colorTable.put("7", new Color(155, 144, 7));
        colorTable.put("8", new Color(177, 45, 193));
        colorTable.put("9", new Color(222, 198, 56));
        colorTable.put("10", new Color(218, 148, 130));
        colorTable.put("11", new Color(204, 72, 76));
        colorTable.put("12", new Color(76, 76, 76));
        
        colorTable.put("empty", Color.red);
        colorTable.put("other", Color.lightGray);
    }
    
    /**
     * clears the table
     */
    public void clear() {
    	// After this the model holds no cell array, and setMolCount allocates a new one. With
    	// columnCount at 5 and enabledRGroups null, there are no R columns until a decomposition
    	// adds them.
    	columnCount = DEFAULT_COLUMN_COUNT;
        enabledRGroups = null;
        
        nodes.clear();
        molFlag.clear();
        model.clear();
    }
    
    /**
     * sets row number in the table model
     * 
     * @param c count of the rows
     */
    public void setMolCount(int c) {
        molCount = c;
        rowCount = molCount;
        columnCount = getColumnCount();

        // model.set allocates storage only when its array is null, that is after clear();
        // otherwise the old array is kept as it is.
        this.model.set(rowCount, columnCount);
        // With only the default columns, setColumnWidths never reads enabledRGroups, so it may
        // still be null here.
        setColumnWidths();
    }
    
    /**
     * changes visibility of a column (not implemented)
     * @param column which column
     * @param visible display or hide it
     */
    public void setColumnVisible(int column, boolean visible) {
        
    }

    /**
     * @return column count in the table
     */
    private int getColumnCount() {
        return columnCount;
    }
    
    
    /**
     * @param row one row of the table will be stored in a list
     * @param node contains the molecules and their parents
     * @param flag marks nodes, so they can be shown in different 
     * 		background-color
     */
    public void setNode(int row, MBaseNode node, int flag) {
        // This is a list insert, so rows must arrive in order, each index at most the current
        // size. molFlag is filled the same way so both lists stay aligned with the table rows.
        nodes.add(row, node);
        
        Molecule structure = node.getMolecule();
        // The parent column shows the uppermost selected cluster, or the top-level cluster when
        // the node itself is the uppermost selected one.
        Molecule parent = getSelectedParentOfNode(node).getMolecule();
        
        this.model.setValueAt(structure, row, STRUCTURE_COLUMN);
        this.model.setValueAt(parent, row, PARENT_COLUMN);

        // creates the 3 level R-Group decomposition
        decomposition(row, parent, structure);

        // The renderer reads this flag by row to choose the cell background.
        molFlag.add(row, new Integer(flag));
    }
    
    
    /**
     * @param n node, the parent of which is looked for
     * @return the uppermost selected cluster of node n, or the top-level
     * 		cluster of n if that is n itself
     */
    private MBaseNode getSelectedParentOfNode(MBaseNode n) {
        MBaseNode pn = n.getGraph().getUppermostSelectedCluster(n);
        return pn == n ? n.getGraph().getTopLevelCluster(n) : pn;
    }
    
    
    /**
     * the decomposition is done in three steps:
     * <ol>
     * <li>creates the decomposition of the parent (query) by the node (target)</li>
     * <li>adds R-Group atoms to the query and does the decomposition again on
     *     the node with this query</li>
     * <li>sets the R-Group map of the target</li>
     * </ol>
     * @param row row, in which the result of this decomposition is displayed
     * @param query R-Group decomposition of the target will be done by this
     * @param target target molecule
     * @return <code>true</code> if a R-Group decomposition was found, 
     * 		<code>false</code> otherwise. 
     */
    private boolean decomposition(int row, Molecule query, Molecule target) {
        try {
            int[] hit;
            String dmap;
            int[] rmap;
            // Step one: the parent molecule is the query and the node's own structure is the
            // target.
            decompositor.setQuery(query);
            decompositor.setTarget(target);

            hit = decompositor.findNext();
            if (hit == null) {
                setMolecule(row, 2, target);
                return false;
            }

            int[] ligandIds = decompositor.findLigandIds(hit);

            // dmap is the substitution pattern string for the molecule
            dmap = decompositor.getTargetRMapString(ligandIds);
            // The DMAP property and the atom coloring go onto a clone, so the structure in column
            // 0 keeps neither.
            Molecule mol = (Molecule) target.clone();
            // rmap is the pattern of the R-Group atoms in the molecule
            rmap = decompositor.getTargetRMap(ligandIds);

            // the substitution pattern is added as a property to mol
            mol.setProperty("DMAP", dmap);
            // Column 2 is RELATION_1_COLUMN; 3 and 4 below are RELATION_2_COLUMN and
            // RELATION_3_COLUMN.
            setMolecule(row, 2, mol);

            // Step two works on copies, so the parent in column 1 and the node in column 0 get no
            // R-atoms or added hydrogens.
            Molecule rgMol = query.cloneMolecule();
            RGroupDecomposition.addRGroups(rgMol, 0);
            decompositor.setQuery(rgMol);

            Molecule rgTarget = target.cloneMolecule();
            rgTarget.valenceCheck();
            // Explicit hydrogens are added to the copy, so a ligand can consist of one hydrogen
            // atom. Such ligands are treated as no substitution below.
            rgTarget.hydrogenize(true);
            decompositor.setTarget(rgTarget);

            // The query has changed, so the search starts over with findFirst.
            hit = decompositor.findFirst();
            if (hit == null) {
                // With no match, Relation II is built from step one's rmap and Relation III shows
                // the clone colored in step one.
                setRGroupedTarget(row, mol, rmap);
                setMolecule(row, 4, mol);
                return false;
            }

            ligandIds = decompositor.findLigandIds(hit);
            dmap = decompositor.getTargetRMapString(ligandIds);
            rmap = decompositor.getTargetRMap(ligandIds);
            rgTarget.setProperty("DMAP", dmap);
            setRGroupedTarget(row, rgTarget, rmap);
            setMolecule(row, 4, rgTarget);

            // Ligand li goes with query atom li: hit[li] and rmap[li] below use the same index.
            Molecule[] ligands = decompositor.findLigands(hit);

            /* adds columns for the R-Groups, if there are more ligands than
             * query atoms beyond the current columns, keeping the enabled
             * state of the existing R-Group columns
             */
            int extraColumns = ligands.length - query.getAtomCount();
            // Extra columns are the ligands beyond the query's atom count. For example, a 6-atom
            // query with 9 ligands needs 3 R columns, 8 columns in all. Columns only grow, and the
            // old flags are copied, so a column enabled by an earlier row stays enabled.
            if (columnCount < DEFAULT_COLUMN_COUNT + extraColumns) {
                columnCount = 
                	DEFAULT_COLUMN_COUNT + extraColumns;
                // Rebuilds the cell array with the wider rows, keeping each cell in place, and
                // fires a structure change that recreates the table columns.
                model.setColumnCount(columnCount);
                
                // The new array is never shorter than the old one, whose length is the old column
                // count minus DEFAULT_COLUMN_COUNT.
                boolean[] enabledRs = new boolean[extraColumns];
                if (enabledRGroups != null) {
                    System.arraycopy(
                    	enabledRGroups, 0, enabledRs, 
                    	0, enabledRGroups.length);	
                }
                enabledRGroups = enabledRs;
            }
            
            // Entries of 0 are core atoms of the query. They and null ligands get no column, and
            // molIndex counts only the ligands placed, so R columns fill from column 5 without
            // gaps.
            rmap = decompositor.getQueryRMap();
            int molIndex = DEFAULT_COLUMN_COUNT;
            for (int li = 0; li < ligands.length; li++) {
                if (rmap[li] == 0) {
                    continue;
                }
                
                if (ligands[li] == null) {
                    continue;
                }
                
                // A ligand of one hydrogen atom is no substitution, so its column stays narrow
                // unless another row enables it.
                if (
                	(ligands[li].getAtomCount() > 1) || 
                	(ligands[li].getAtom(0).getAtno() != 1)) {
                    enabledRGroups[molIndex 
                    	- DEFAULT_COLUMN_COUNT] = true;
                }

                int rootRindex;
                // If query atom li matched a target atom, the R index is taken through that atom's
                // ligand id; otherwise it comes from query atom li's own entry.
                if (hit[li] >= 0) {
                    rootRindex = rmap[ligandIds[hit[li]]];
                } else {
                    rootRindex = rmap[li];
                }

                dmap = RGroupDecomposition.getUniformRMapString(
                        rootRindex, ligands[li]);
                ligands[li].setProperty("DMAP", dmap);
                setMolecule(row, molIndex++, ligands[li]);
            }
            // Runs after any column change, because the structure change event recreates the
            // columns and drops earlier preferred widths.
            setColumnWidths();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * the third step of {@link decomposition(int, Molecule, Molecule)}
     * Set the R-Group map of the target
     * 
     * @param row the row in the table
     * @param rgTarget Molecule to add the R-Groups to
     * @param rmap the R-Group map
     */
    private void setRGroupedTarget(int row, Molecule rgTarget, int[] rmap) {
        // Relation II holds the core atoms of rgTarget (rmap 0) with their bonds, plus one R-atom
        // for each bond from a core atom to a non-hydrogen atom outside the core.
        Molecule rgMol = new Molecule();

        ArrayList rgaAtoms = new ArrayList();
        ArrayList rgbAtoms = new ArrayList();

        for (int i = 0; i < rgTarget.getAtomCount(); i++) {
            if (rmap[i] == 0) {
                // A core atom with two such neighbours gives two pairs and so two R-atoms.
                for (int j = 0; j < rgTarget.getNeighborCount(i); j++) {
                    int n = rgTarget.getNeighbor(i, j);
                    if ((rgTarget.getAtom(n).getAtno() != 1) && 
                    		(rmap[n] != 0)) {
                        rgaAtoms.add(new Integer(i));
                        rgbAtoms.add(new Integer(n));
                    }
                }
            }
        }

        // Indexed by target atom. Entries stay null for non-core atoms, which appear only through
        // their R-atoms.
        MolAtom[] ma = new MolAtom[rgTarget.getAtomCount()];

        for (int i = 0; i < rgTarget.getAtomCount(); i++) {
            if (rmap[i] == 0) {
                MolAtom at = rgTarget.getAtom(i);
                ma[i] = new MolAtom(at.getAtno(), at.getX(), at.getY(), 
                		at.getZ());
                rgMol.add(ma[i]);
            }
        }

        int[][] btab = rgTarget.getBtab();
        for (int i = 0; i < rgTarget.getAtomCount(); i++) {
            if (rmap[i] == 0) {
                // j < i visits each atom pair once, so each bond is added once.
                for (int j = 0; j < i; j++) {
                    if ((rmap[j] == 0) && (btab[i][j] != -1)) {
                        rgMol.add(new MolBond(ma[i], ma[j], rgTarget.getBond(
                                    btab[i][j]).getFlags()));
                    }
                }
            }
        }

        // One token per rgMol atom, in the order atoms are added: "0" for each core atom, then the
        // R index or "-" for each R-atom. For example, 3 core atoms and R-atoms with indices 1 and
        // -1 give "0;0;0;1;-". colorMolecule colors nothing if the counts differ.
        String rgString = "";

        for (int i = 0; i < rgMol.getAtomCount(); i++) {
            rgString += (i > 0) ? ";0" : "0";
        }

        for (int i = 0; i < rgaAtoms.size(); i++) {
            int atomIndex = ((Integer) rgbAtoms.get(i)).intValue();
            MolAtom oN = rgTarget.getAtom(atomIndex);
            // The new atom sits at the position of the outside neighbour it stands for.
            MolAtom a = new MolAtom(115, oN.getX(), oN.getY(), 
            		oN.getZ());
            // An index of -1 becomes R-group 0 on the atom but "-" in the string, which is colored
            // light gray.
            a.setRgroup((rmap[atomIndex] == -1) ? 0 : rmap[atomIndex]);
            rgString += ";";
            rgString += (rmap[atomIndex] == -1) ? "-" : "" + rmap[atomIndex];
            rgMol.add(a);

            MolAtom scA = (MolAtom) ma[((Integer) rgaAtoms.get(i)).intValue()];
            rgMol.add(new MolBond(scA, a, 1));
        }

        rgMol.setProperty("DMAP", rgString);
        setMolecule(row, 3, rgMol);
    }

    /**
     * shrinks the R-Group columns that have no substitution.
     */
    private void setColumnWidths() {
        // Default columns and R columns holding a substitution get 100 pixels, the rest 10.
        // enabledRGroups needs at least columnCount - DEFAULT_COLUMN_COUNT entries.
        for (int i = 0; i < getColumnCount(); i++) {
            if ((i < DEFAULT_COLUMN_COUNT) || (enabledRGroups[i
                    - DEFAULT_COLUMN_COUNT])) {
                rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(
                    100);
            } else {
                rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(10);
            }
        }
    }

    /**
     * this is the right way to set the model.
     * 
     * @param r row in the table
     * @param c column number in the table
     * @param m molecule to set
     * @see beldetia.clustering.gui.component.RGroupTablePanel.RGroupTableModel
     */
    public void setMolecule(int r, int c, Molecule m) {
        // The cell is stored first and the molecule is then colored in place. The model holds the
        // same object, so the coloring shows when the cell is painted. A molecule without a DMAP
        // property stays uncolored.
        this.model.setValueAt(m, r, c);
        colorMolecule(m, (String) m.getProperty("DMAP"));
    }

    /**
     * @param mol molecule to color. First atom will be colored by the first 
     * 		item of the string, etc. If a property item does not equal any
     * 		in the color table, the atom will be "colored" gray.
     * @param symbols color map
     * @return <code>true</code> if the molecule has been colored, <code>
     * 	false</code> otherwise. 
     */
    private boolean colorMolecule(Molecule mol, String symbols) {
        boolean changed = false;

        if (symbols == null) {
            return (changed);
        }

        // Delimiters are returned as tokens so that empty fields count. For example, "0;;1;"
        // yields "0", "", "1", "" for four atoms.
        StringTokenizer st = new StringTokenizer(symbols, ";", true);
        ArrayList atoms = new ArrayList();
        boolean lastWasDelim = true;

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(";")) {
                if (lastWasDelim) {
                    atoms.add("");
                }

                lastWasDelim = true;
            } else {
                lastWasDelim = false;
                atoms.add(token);
            }
        }

        if (lastWasDelim) {
            atoms.add("");
        }

        // On a count mismatch nothing is colored, and the warning goes to standard error.
        if (atoms.size() != mol.getAtomCount()) {
            System.err.println("Warning : Property count (" + atoms.size() + 
                ") and " + "molecule atom count (" + mol.getAtomCount() + 
                ") mismatch.");
        } else {
            for (int x = 0; x < atoms.size(); x++) {
                String atomSt = (String) atoms.get(x);

                // An empty field leaves that atom's set as it was.
                if (atomSt.length() > 0) {
                    // Sorting the parts lets "2/1" match a key stored as "1/2".
                    String newAtomSt = orderTokens(atomSt, "/");

                    atoms.set(x, newAtomSt);

                    int num;
                    if ((num = colorKeys.indexOf(newAtomSt)) != -1) {
                        // colorKeys position n is atom set n+1 in MolRenderer, the set carrying
                        // that key's color. Set 63 has the "other" color.
                        mol.getAtom(x).setSetSeq(num + 1);
                    } else {
                        mol.getAtom(x).setSetSeq(63);
                    }

                    changed = true;
                }
            }
        }

        return (changed);
    }

    /**
     * @param input an input string
     * @param delimiter the delimiter
     * @return the tokens of the input sorted and joined by the delimiter,
     * 		e.g. c/a/b becomes a/b/c; <code>null</code> if the delimiter is
     * 		<code>null</code> or empty
     */
    private static String orderTokens(String input, String delimiter) {
        if (delimiter == null) {
            return (null);
        }

        if (delimiter.length() == 0) {
            return (null);
        }

        // Only the first character splits the input, while the whole delimiter joins the result.
        // The sort is by string, so "10/9" stays "10/9", and empty parts vanish, so "b//a" becomes
        // "a/b".
        StringTokenizer st = new StringTokenizer(input, 
        		delimiter.substring(0, 1));
        ArrayList list = new ArrayList();

        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }

        Collections.sort(list);

        String newSt = "";

        for (int y = 0; y < list.size(); y++) {
            if (y > 0) {
                newSt += delimiter;
            }

            newSt += (String) list.get(y);
        }

        return (newSt);
    }
    
    /**
     * creates the {@link MouseMotionListener} for the table
     * 
     */
    private void createMouseMotionListener() {
        /*
         * activates the node of the row under the mouse pointer in the
         * cluster viewer
         */
        mml = new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                }

                /*
                 * called if the user has moved the mouse over the table.
                 * @param e a MouseEvent object to get the position of the event
                 */
                public void mouseMoved(MouseEvent e) {
                    // onRemove sets this to null; events after that are ignored.
                    if (clusterViewer == null) {
                        return;
                    }
                	
                    int r = rGroupTable.rowAtPoint(e.getPoint());
                    // Only a change of row calls the viewer, so moving within one row does not
                    // repeat setActiveNode.
                    if (r != activeRow) {
                        activeRow = r;
                        
                        MBaseNode node = (MBaseNode) nodes.get(activeRow);
                        clusterViewer.setActiveNode(node);
                    }
                }
            };
    }
    
    /**
     * @param className the name of the class to load
     * @return {@link java.lang.Class} object of the class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an error, so callers need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
	 * The custom renderer class for the table. Paints the cell contents, if
	 * it is a molecule, using {@link beldetia.marvin.beans.MViewPane} for drawing.
	 */
	static class MolRenderer extends MViewPane implements TableCellRenderer {
	    
	    private final RGroupTablePanel panel;

		/**
	     * @param panel
		 * 		reference to the main table panel
		 */
		public MolRenderer(RGroupTablePanel panel) {
			super();
            this.panel = panel;
	        // Each key other than "empty" and "other" gets the next set index from 1 and is
	        // appended to colorKeys in the same pass, so colorKeys position n is set n+1.
	        // Hashtable order is not fixed, but the pairing holds because both come from one loop.
	        Enumeration e = panel.colorTable.keys();

	        int i = 1;
	        while (e.hasMoreElements()) {
	            String key = (String) e.nextElement();
	            Color color = (Color) panel.colorTable.get(key);

	            if (key.equals("other")) {
	                setAtomSetColor(63, color);

	                continue;
	            } else if (key.equals("empty")) {
	                setAtomSetColor(0, color);

	                continue;
	            }

	            setAtomSetColor(i++, color);
	            panel.colorKeys.add(orderTokens(key, "/"));
	        }
	    }

	    /**
	     * returns the cell renderer
		 * @param table the table
		 * @param value of the cell with coordinates given by row and 
		 * 		column number
		 * @param isSelected this cell is selected
		 * @param hasFocus if the cell has focus
		 * @param row row number
		 * @param column column number
		 * @return the renderer component of the cell
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
	        // One pane serves every cell; it is loaded with the cell's molecule each time and
	        // returned.
	        setM(0, (Molecule) value);

	        // Columns 0 and 1 show structures without R-group coloring.
	        setSetColoringEnabled(!((column == PARENT_COLUMN) || 
	        	(column == STRUCTURE_COLUMN)));

	        int f;
	        /* on the PARENT_COLUMN the flag depends on the depth of the
	         * node's parent, on other columns the flag stored for the row
	         * is used.
	         */
			if (column == PARENT_COLUMN) {
	            MBaseNode n = (MBaseNode) panel.nodes.get(row);
	            // Flag 0 when the node has no parent or no grandparent, else 1.
	            f = (n.getParent() == null) ? 0
	                    : ((n.getParent().getParent() == null) ? 0 : 1);
			} else {
				f = ((Integer) panel.molFlag.get(row)).intValue();
			}

	        try {
	            // 0 gives the top-level color, 1 the inner-level color, anything else white.
	            if (f == 0) {
	                setMolbg(MViewTablePanel.topLevelColor);
	            } else if (f == 1) {
	                setMolbg(MViewTablePanel.innerLevelColor);
	            } else {
	                setMolbg(Color.white);
	            }
	        } catch (java.lang.IndexOutOfBoundsException ie) {
	            setMolbg(Color.white);
	        }
			return this;
		}
	}
	
    /**
	 * data model for the table
	 */
	static class RGroupTableModel extends AbstractTableModel {
	   
		/**
		 * Cells are stored row by row in one array at row * cc + col. For example, with 7 columns,
		 * row 2 column 3 is at index 17.
		 */
		Object[] data;
		int rc, cc;

	    private final RGroupTablePanel panel;
	    
	    /**
	     * @param panel
		 * 		reference to the panel that contains the table, for accessing 
		 * 		public fields.
		 */
		RGroupTableModel(RGroupTablePanel panel) {
	        super();
	        this.panel = panel;
			data = new Object[0];
			rc = 0;
			cc = 0;
	    }
	
		/**
		 * this actually creates a new array to keep the data. The size of the
		 * array depends on the column count.
		 * 
		 * @param c column count
		 */
		public void setColumnCount(int c) {
			// Each old cell goes to the same row and column at the new width. Here it is called
			// only with a larger count.
			Object[] newData = new Object[rc*c];
			for (int i = 0; i < rc; i++) {
				for (int j = 0; j < cc; j++) {
					newData[i*c + j] = data[i*cc + j];
				}
			}
			data = newData;
			cc = c;
			fireTableStructureChanged();
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			return cc;
		}
		
		/**
		 * returns row count
		 * 
		 * @return row count
		 */
		public int getRowCount() {
			return rc;
		}
	
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		public String getColumnName(int col) {
		    String s = "";
		    switch (col) {
		    case STRUCTURE_COLUMN:
		        s+="Structure";
		        break;

		    case PARENT_COLUMN:
		        s+="Parent";
		        break;

		    case RELATION_1_COLUMN:
		        s+="Relation I";
		        break;

		    case RELATION_2_COLUMN:
		        s+="Relation II";
		        break;

		    case RELATION_3_COLUMN:
		        s+="Relation III";
		        break;

		    default:
		        // Columns from DEFAULT_COLUMN_COUNT on are R columns: 5 is "R1", 6 is "R2".
		        s+="R" + ((col - DEFAULT_COLUMN_COUNT) + 1);
		    }
		    
		    return s;
		}
	
		/**
		 * this actually empties the model.
		 */
		public void clear() {
			// There is no cell array until set() runs again.
			data = null;
			fireTableStructureChanged();
		}
		
		/**
		 * this actually resets the model with new number of cells
		 * @param rc row count 
		 * @param cc column count 
		 */
		public void set(int rc, int cc) {
			// An existing array is kept whatever its size; a new one is made only after clear().
			this.rc = rc; this.cc = cc;

			if (data == null) {
				data = new Object[rc*cc];
			}
			fireTableStructureChanged();
		}
		
		/**
		 * returns a value to display in a given cell
		 * 
		 * @param rowIndex a row
		 * @param columnIndex a column
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
	        // A flat index outside the array gives null rather than an exception.
	        return (rowIndex * cc + columnIndex) < 0 ? null 
	        		: ((rowIndex * cc + columnIndex) >= data.length ? null 
	        		: data[rowIndex * cc + columnIndex]);
		}
	
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		public Class getColumnClass(int c) {
			return moleculeClass == null
					? moleculeClass = loadClass("beldetia.struc.Molecule")
					: moleculeClass;
		}
	
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	
		/**
		 * sets the coordinates of a cell and fires the event of changes.
		 * 
		 * @param value the data to set
		 * @param row row coordinate
		 * @param col colum coordinate
		 */
		public void setValueAt(Object value, int row, int col) {
			// There is no bounds check here: row and column must fall inside the array made by
			// set() or setColumnCount().
			data[row * cc + col] = value;
			fireTableCellUpdated(row, col);
		}
		
		/**
		 * Sets the value of the first column in the given row.
		 * @param value the data to set
		 * @param idx row of the changing cell
		 * @see RGroupTableModel#setValueAt(Object, int, int)
		 */
		public void setValueAt(Object value, int idx) {
			setValueAt(value, idx, 0);
		}
	}
}
