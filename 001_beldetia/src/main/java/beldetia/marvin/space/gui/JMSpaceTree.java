/*
 * Shows the components of a graphic scene as rows of a single-selection Swing tree under a hidden
 * root, and passes user actions on to the scene's event handler. Selection changes go to
 * selectionOccured. A press near a row's left edge toggles that node's visibility through
 * iconClicked, dragging then applies the same state to other rows through iconDragged, and the
 * release triggers a single refresh. A popup trigger on press or release selects the row under the
 * mouse and shows the popup menu, while drag exports the selected object's molecule as an "mrv"
 * string. Nodes are inserted and removed through the shared DefaultTreeModel so the JTree receives
 * change events.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.UsableObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JMSpaceTree extends JPanel {
	
	/**
	 * Popup whose extra menu is swapped on each popup trigger: the previous menu is removed and
	 * the menu from getMenu is added before showing.
	 */
	protected JMSpaceTreePopup popup;
	
	protected FixedHeightJTree tree;
	protected DefaultMutableTreeNode rootNode;
	protected DefaultTreeModel treeModel;
	
	protected MSpaceEventHandler eventHandler;
	
	/**
	 * Set when a press lands on a row icon and cleared on the next release; while set, mouse drags
	 * paint visibility and drag() starts no drag-and-drop.
	 */
	boolean visibilityChange = false;
	/**
	 * Visibility value returned by iconClicked, applied unchanged to every row the mouse is
	 * dragged across.
	 */
	boolean visibilityState;
	
	public JMSpaceTree(GraphicScene graphicScene) {
		// GridLayout with one row lets the single scroll pane fill the whole panel.
		super(new GridLayout(1,0));
		
		eventHandler = graphicScene.getEventHandler();
		popup = new JMSpaceTreePopup(graphicScene, this);

		setBackground(new Color(100, 0, 0));
		
		rootNode = new DefaultMutableTreeNode("Components");
		treeModel = new DefaultTreeModel(rootNode);
		
		tree = new FixedHeightJTree(this, treeModel);
		// Single selection means getLastSelectedPathComponent names the one node used by the
		// popup, drag, getLastSelectedObject and removeCurrentNode.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		// The root is hidden, so the scene's components appear as top-level rows with expand
		// handles.
		tree.setRootVisible(false);
		
		ColorRenderer renderer = new ColorRenderer(this);
		tree.setCellRenderer(renderer);
		
		JScrollPane scrollPane = new JScrollPane(tree);
		ImageIcon icon;
		icon =  new ImageIcon();
		// Icons are 2*height by height, 20 by 10 pixels, the same size as the leaf swatches drawn
		// in ColorRenderer.
		int height = 10;
		BufferedImage rect = new BufferedImage(2*height, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = rect.createGraphics();
		gr.setBackground(Color.WHITE);
		gr.fill3DRect(0, 0, 2*height, height, true);
		gr.setColor(Color.BLACK);
		gr.draw3DRect(0, 0, 2*height, height, true);
		
		icon.setImage(rect);
		// The open and closed icons apply only to non-leaf nodes, because the renderer replaces
		// the icon of every leaf.
		renderer.setOpenIcon(icon);
		
		ImageIcon cicon =  new ImageIcon();
		BufferedImage crect = new BufferedImage(2*height, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D cgr = crect.createGraphics();
		cgr.setColor(Color.BLACK);
		cgr.fill3DRect(0, 0, 2*height, height, true);
		
		cicon.setImage(crect);
		renderer.setClosedIcon(cicon);
		
		add(scrollPane);
		
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
				// The hidden root carries no component, so a selection of it is not reported.
				if (node == null || node == rootNode)
					return;
				eventHandler.selectionOccured(node);
			}
		});
		
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int selRow = tree.getRowForLocation(e.getX(), e.getY());
				// A press outside any row clears the selection and removes highlighting in the
				// scene.
				if (selRow == -1) {
					tree.clearSelection();
					eventHandler.clearHighLighting(null, true);
				}
				// The popup trigger is checked on both press and release because Swing platforms
				// differ on which of the two events reports it.
				if (e.isPopupTrigger()) {
					tree.setSelectionRow(selRow);
					if (getLastSelectedObject() == null)
						return;
					JMenu actMenu = popup.getMenu();
					popup.removePreviouslyAddedMenu();
					popup.addMenu(actMenu);
					popup.show(e.getComponent(), e.getX(), e.getY());
				} else {
					// a press on the icon area toggles visibility
					Rectangle rect = tree.getRowBounds(selRow);
					// The first 20 pixels of a row are the icon area. For example, a row starting
					// at x = 40 and a press at x = 55 gives 15 < 20, so visibility toggles.
					if (rect != null && e.getX() - rect.getMinX() < 20) {								
						DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
						if (node == null || node == rootNode)
							return;
						visibilityState = eventHandler.iconClicked(node);
						visibilityChange = true;
					}
				}
				// Repaints after every press that does not return early, so the renderer redraws
				// swatch colors and the visibility grid.
				refreshTree();
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				// The scene refreshes once on release instead of once for every row crossed during
				// the drag.
				if (visibilityChange) {
					eventHandler.refresh();
					visibilityChange = false;
				}
				int selRow = tree.getRowForLocation(e.getX(), e.getY());
				if (e.isPopupTrigger()) {
					tree.setSelectionRow(selRow);
					if (getLastSelectedObject() == null)
						return;
					JMenu actMenu = popup.getMenu();
					popup.removePreviouslyAddedMenu();
					popup.addMenu(actMenu);
					popup.show(e.getComponent(), e.getX(), e.getY());					
				}
			}
		});
		
		tree.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) { }
			public void mouseDragged(MouseEvent e) {
				// Only drags that began on an icon change visibility. Other drags are left to
				// drag-and-drop.
				if(!visibilityChange) return;
				TreePath path = tree.getPathForLocation(e.getX(), e.getY()); 
				if(path != null) {
					eventHandler.iconDragged((DefaultMutableTreeNode)path.getLastPathComponent(), visibilityState);
					refreshTree();
				}
			}
		});
	} // end of Constructor
	

	public void setDropTarget(DropTargetListener dl) {
		tree.setDropTarget(new DropTarget(tree, dl));
	}
	
	public Component getDragComponent() {
		return tree;
	}
	
	/**
	 * Only the last selected object is exported. A MoleculeComponent, PolymerVisualizer or
	 * MacroMoleculeComponent yields a molecule, and any other object or a null molecule starts no
	 * drag.
	 */
	public void drag(DragSource dragSource, DragGestureEvent dge, DragSourceListener dl) {
		if(visibilityChange) return;
		UsableObject cuo = getLastSelectedObject();
		if (cuo == null) 
			return;
		Molecule mol = null;
		if (cuo instanceof MoleculeComponent)
			mol = ((MoleculeComponent)cuo).getMolecule();
		else if (cuo instanceof PolymerVisualizer)
			mol = ((PolymerVisualizer)cuo).toMolecule();
		else if (cuo instanceof MacroMoleculeComponent) 
			mol = ((MacroMoleculeComponent)cuo).getMolecule();
		
		if (mol == null)
			return;
		
		Transferable t;
		// Any Throwable from the format conversion or startDrag is printed and goes no further, so
		// the drag gesture simply ends.
		try {
			t = new StringSelection(mol.toFormat("mrv"));
			dragSource.startDrag(dge, DragSource.DefaultCopyDrop, t, dl);
		} catch (Throwable t1) {
			t1.printStackTrace();
		}
	}	
	
	public void refreshTree() {
		// Reports a change on the root node only; the other nodes are not reported individually.
		treeModel.nodeChanged(rootNode);
	}
	
	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}
	
	/**
	 * Searches only the root's direct children, comparing user objects by identity (==). Every
	 * child's user object is cast to UsableObject.
	 */
	public DefaultMutableTreeNode getNode(Object o) {
		Object next;
    Enumeration children = rootNode.children();
    while (children.hasMoreElements()) {
    	next = children.nextElement();
    	if(next instanceof DefaultMutableTreeNode) {
    		UsableObject cuo = (UsableObject)((DefaultMutableTreeNode)next).getUserObject();
    			if (cuo == o)
    				return (DefaultMutableTreeNode)next;
    	}
    }
    // When no child matches, the root is returned instead of null.
    return rootNode;
	}
	
	public UsableObject getLastSelectedObject() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if (node == null || node == rootNode)
			return null;
		return (UsableObject)node.getUserObject();
	}
	
	public DefaultMutableTreeNode getLastSelectedNode() {
		return (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
	}
	
	public void removeCurrentNode() {
		removeNode((DefaultMutableTreeNode)tree.getLastSelectedPathComponent());
	}
	
	public void removeNode(DefaultMutableTreeNode node) {
		treeModel.removeNodeFromParent(node);
	}
	
	public void addSubTreeToParent(DefaultMutableTreeNode subtree) {
		// The new subtree is appended after the existing children and then expanded.
		treeModel.insertNodeInto(subtree, rootNode, rootNode.getChildCount());
		tree.expandPath(new TreePath(subtree.getPath()));
	}
	
	public void clear() {
		// removeAllChildren fires no model events, so reload is needed for the JTree to drop the
		// old rows.
		rootNode.removeAllChildren();
		treeModel.reload();
	}
	
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child, boolean shouldBeVisible) {
    DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
    treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
    // makeVisible expands the ancestors so the new row is shown.
    tree.makeVisible(new TreePath(childNode.getPath()));
    return childNode;
	}
	
	/**
	 * Measures the font on the first paint and after each setFont, and uses the font height as a
	 * fixed row height. The paint that measures draws nothing; later paints draw normally.
	 */
	public static class FixedHeightJTree extends JTree {
    private final JMSpaceTree jmSpaceTree;
    private boolean firstPaint;

    public FixedHeightJTree(final JMSpaceTree jmSpaceTree, TreeModel newModel) {
        super(newModel);
        this.jmSpaceTree = jmSpaceTree;
        firstPaint = true;
    }

    public void setFont(Font f) {
        firstPaint = true;
        super.setFont(f);
    }

    private void calcFixedHeight(Graphics g) {
        g.setFont(getFont());
        setRowHeight(g.getFontMetrics().getHeight());
        firstPaint = false;
    }

    public void paint(Graphics g) {
        if (firstPaint) {
            calcFixedHeight(g);
        }
        else super.paint(g);
    }
 }
	
	/**
	 * Leaf rows get a 20 by 10 swatch in the object's color, darker with a black grid when the
	 * object is hidden. Nodes whose cell is inactive get light gray text.
	 */
	public static class ColorRenderer extends DefaultTreeCellRenderer {
		private final JMSpaceTree jmSpaceTree;
		
		public ColorRenderer(JMSpaceTree jmSpaceTree) {
			this.jmSpaceTree = jmSpaceTree;
		}
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
					hasFocus);
			if (leaf) {
				int height = 10;
				ImageIcon icon;
				icon =  new ImageIcon();
				BufferedImage rect = new BufferedImage(2*height, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D gr = rect.createGraphics();
				gr.setColor(getColor(value));
				gr.fill3DRect(0,0,2*height,height,true);
				drawGrid(gr, value);
				icon.setImage(rect);
				setIcon(icon);
			}
			// Every value is cast to DefaultMutableTreeNode; rows whose user object is not a
			// UsableObject keep the default text color.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof UsableObject) {
				UsableObject cuo = (UsableObject) node.getUserObject();
				if (!cuo.getGraphicComponent().getCell().isActive())
					setForeground(Color.LIGHT_GRAY);
			}
				return this;
		}
		
		private Color getColor(Object value) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof UsableObject) {
				UsableObject uo = (UsableObject) node.getUserObject();
				if (!uo.isVisible())
					return uo.getColor().darker();
				return uo.getColor();
			}
			// Nodes without a UsableObject get a red swatch.
			return Color.red;	
		}
		
		/**
		 * For a hidden object, draws two horizontal lines at y = 4 and y = 6 from x = 2 to 18, and
		 * seven vertical lines at x = 4 to 16 in steps of 2 from y = 2 to 8, all inside the 20 by
		 * 10 swatch.
		 */
		private void drawGrid(Graphics2D gr, Object value) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof UsableObject) {
				UsableObject uo = (UsableObject) node.getUserObject();
				if (!uo.isVisible()) {
					gr.setColor(Color.black);
					gr.drawLine(2, 4, 18, 4);
					gr.drawLine(2, 6, 18, 6);
					gr.drawLine(4, 2, 4, 8);
					gr.drawLine(6, 2, 6, 8);
					gr.drawLine(8, 2, 8, 8);
					gr.drawLine(10, 2, 10, 8);
					gr.drawLine(12, 2, 12, 8);
					gr.drawLine(14, 2, 14, 8);
					gr.drawLine(16, 2, 16, 8);
				}
			}	
		}
	}
}
