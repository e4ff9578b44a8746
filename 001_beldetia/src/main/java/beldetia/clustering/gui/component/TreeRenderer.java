package beldetia.clustering.gui.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * TreeRenderer class renders the tree to the table cell
 */
public class TreeRenderer extends JTree implements TableCellRenderer {
	/**
	 * the visible row of the tree
	 */
	protected int visibleRow;
	
	/**
	 * the corresponding row to the tree in the table
	 */
	protected int editedRow;
	
	/**
	 * The table where the nodes rendered
	 */
	protected JTable table;

	/**
	 * the left indent of the tree
	 */
	static int leftIndent;
    
    /**
     * the inner indent of the tree
     */
    static int indent;

    /**
     * color of lines of the tree
     */
	static Color treeColor;

    
    /**
     * @param model model of the tree
     * @param table
	 * 		reference to the table (in vertical direction) 
	 */
	public TreeRenderer(TreeModel model, JTable table) {
		super(model);
		this.table = table;

		setRootVisible(true);
		if (model.getRoot() != null) {
			expandPath(new TreePath(model.getRoot()));
		}
		setCellRenderer(new TreeCellRenderer(this));
		// One click expands or collapses a node.
		setToggleClickCount(1);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1,
				table.getGridColor()));
		setLargeModel(true);
		
		// This sets a look-and-feel default, so it applies to every tree created afterwards, not
		// only this one.
		UIManager.put("Tree.lineTypeDashed", Boolean.FALSE);
	}
	
    /**
     * Releases the references held by the renderer. Should be called when
     * discarding the object.
     */
    public void onRemove() {
        setModel(null);
        setCellRenderer(null);
        
        table = null;
    }
	
	static {
		leftIndent = UIManager.getInt("Tree.leftChildIndent");
		indent = leftIndent + UIManager.getInt("Tree.rightChildIndent");
		treeColor = UIManager.getColor("Tree.hash");
	}

	/**
	 * sets bounds of the cells
	 * @param x left-most coordinate of the tree
	 * @param y upper coordinate of the tree
	 * @param width width of the cell in the table (the tree has only one column)
	 * @param height total height of the tree
	 */
	public void setBounds(int x, int y, int width, int height) {
		// The tree is laid out from y 0 and is one row taller than the table, because its root row
		// has no table row. The y and height passed in are ignored.
		super.setBounds(x, 0, width, table.getHeight() + getRowHeight());
	}
	
	/**
	 * paints the tree
	 * @param g the current graphics component or application context
	 */
	public void paint(Graphics g) {
		// Shifts the tree up so that only the row chosen in getTableCellRendererComponent shows in
		// the cell.
		g.translate(0, -visibleRow * getRowHeight());
		super.paint(g);
		g.setColor(treeColor);

		/*
		 * draws a vertical line below each expanded node
		 */
		Enumeration e = getExpandedDescendants(getPathForRow(0));
		if (e != null) {
			while (e.hasMoreElements()) {
				TreePath desc = (TreePath) e.nextElement();
				Rectangle rect = getPathBounds(desc);
				// The line's x lies under the node's depth. For example, with leftChildIndent 7
				// and rightChildIndent 11, a depth-3 path gives 7 + 18 * 2 = 43. The line starts
				// 10 pixels below the node's middle and ends at its bottom.
				int x = leftIndent + indent * (desc.getPathCount() - 1);
				int y1 = rect.y + (rect.height / 2) + 10;
				int y2 = rect.y + rect.height;
				g.drawLine(x, y1, x, y2);
			}
		}
	}
	
	/**
	 * This overriding method uses the background color of the table for empty
	 * spaces.
	 * 
	 * @param bg The color to use for the tree background
	 * @see javax.swing.JTree#setBackground(java.awt.Color)
	 */
	public void setBackground(Color bg) {
		super.setBackground(bg);

		// Skipped while no renderer is set; otherwise the renderer's non-selected background
		// follows the tree's.
		if (getCellRenderer() != null) {
			((DefaultTreeCellRenderer) getCellRenderer())
					.setBackgroundNonSelectionColor(bg);
		}
	}
	
	/**
	 * @param table the JTable non-tree components
	 * @param value value for the tree to display
	 * @param isSelected dummy, not used
	 * @param hasFocus dummy, not used
	 * @param row the row of the requested tree component
	 * @param column dummy, not used 
	 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setRowHeight(table.getRowHeight(row));
		// Table row r shows tree row r + 1, since tree row 0 is the visible root.
		visibleRow = row + 1;
		return this;
	}
	
	/**
	 * this should be called while editing is active to get it to work on
	 * different rows
	 * 
	 * @param row set this to the current editing row
	 */
	public void setEditedRow(int row) {
		this.editedRow = row;
	}
	
	/**
	 * calculates the first y-coordinate of the row, that is edited now
     * 
	 * @return the coordinate
	 */
	private int yCoordTranslate() {
		int translate = 0;
        setRowHeight(table.getRowHeight(editedRow));
        
		for (int i = 0 ; i < editedRow ; i++) {
			translate -= table.getRowHeight(i);
		}
        
		// Maps table y to tree y when table rows differ in height, because the tree uses the
		// edited row's height. For example, rows of 20, 30 and 40 with row 2 edited give -50 + 80
		// + 40 = 70, so a click 5 pixels into row 2 (y 55) lands at 125, inside tree row 3.
		translate += table.getRowHeight(editedRow) * editedRow;
		translate += getRowHeight();
		
        return translate;
	}

	/**
	 * shifts the mouse event to the position of the edited row in the tree
	 */
	protected void processMouseEvent(MouseEvent e) {
		e.translatePoint(0, yCoordTranslate());
		super.processMouseEvent(e);
	}
	
	/**
	 *  renders the tree cells without icons
	 */
	static class TreeCellRenderer extends DefaultTreeCellRenderer {
	    private final TreeRenderer owner;

		/**
	     * @param owner
		 * 		reference to the {@link TreeRenderer}, to access non-static 
		 * 		fields
		 */
		public TreeCellRenderer(TreeRenderer owner) {
	        super();
	        this.owner = owner;
	        setLeafIcon(null);
	        setOpenIcon(null);
	        setClosedIcon(null);
	    }
	}
}
