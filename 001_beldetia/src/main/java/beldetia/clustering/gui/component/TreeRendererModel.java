package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.MWrapNode;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model over MWrapNode wrappers of the clustering graph. No method here notifies the
 * registered listeners, so sorting does not by itself tell a view about the new order.
 */
public class TreeRendererModel implements TreeModel {

    /** 
     * the top level cluster (a placeholder) 
     */
	private MWrapNode root;

	/**
	 * listens to events
	 */
	private EventListenerList listenerList = new EventListenerList();
	
	static Class treeModelListenerClass;
	
    
	/**
	 * @param g the clustering tree
	 */
	public TreeRendererModel(MGraph g) {
		// The root wraps the parent of the first top-level cluster. With no top-level clusters it
		// is null, and TreeRenderer then expands nothing.
		this.root = g.getTopLevelClusterCount() == 0 ? null : new MWrapNode(g
				.getTopLevelCluster(0).getParent());
	}
	
    /**
     * Releases the root. Should be called when discarding the object.
     */
    public void onRemove() {
        root = null;
    }

    /**
	 *
	 * @param listener the listener to add
	 * @see TreeModel#addTreeModelListener(TreeModelListener)
	 */
	public void addTreeModelListener(TreeModelListener listener) {
		// The listener class is loaded once and cached. It is the key under which
		// EventListenerList keeps the listeners, so add and remove must use the same one.
		listenerList.add(treeModelListenerClass == null
				? (treeModelListenerClass
						= loadClass("javax.swing.event.TreeModelListener"))
				: treeModelListenerClass,
				listener);
	}

	/**
	 *
	 * @param listener the listener to remove
	 * @see TreeModel#removeTreeModelListener(TreeModelListener)
	 */
	public void removeTreeModelListener(TreeModelListener listener) {
		listenerList.remove(treeModelListenerClass == null
				? (treeModelListenerClass
						= loadClass("javax.swing.event.TreeModelListener"))
				: treeModelListenerClass,
				listener);
	}
	
	/**
	 *
	 * @return the root, that is a dummy node
	 * @see TreeModel#getRoot()
	 */
	public Object getRoot() {
		return this.root;
	}

	/**
	 *
	 * @param parent the parent node
	 * @return the number of children
	 * @see TreeModel#getChildCount(Object)
	 */
	public int getChildCount(Object parent) {
		return ((MWrapNode) parent).getChildCount();
	}

	/**
	 * @param node a node to query
	 * @return <code>true</code> if has no children
	 * @see TreeModel#isLeaf(Object)
	 */
	public boolean isLeaf(Object node) {
		// A cluster without children shows as a leaf.
		return (getChildCount(node) == 0);
	}
	
	/**
	 * Returns the child of the given node at the given index.
	 *
	 * @param parent the parent node
	 * @param num the index of the node
	 * @return the child
	 * @see javax.swing.tree.TreeModel#getChild(Object, int)
	 */
	public Object getChild(Object parent, int num) {
		return ((MWrapNode) parent).getChild(num);
	}
	
	/**
     * @param parent the parent node
	 * @param child the child node
     * @return the index of the child, or -1 if it is not found
     * @see TreeModel#getIndexOfChild(Object, Object)
     */
    public int getIndexOfChild(Object parent, Object child) {
        int numOfChildren = ((MWrapNode) parent).getChildCount();
		for (int i = 0 ; i < numOfChildren; i++) {
            // Compared by identity, so a child is found only if getChild returns the same wrapper
            // object on each call.
            if (child == ((MWrapNode) parent).getChild(i)) {
            	return i;
            }
        }
        return -1;
    }

    /**
	 * This method does nothing.
	 *
	 * @param path dummy
	 * @param newValue dummy
	 * @see javax.swing.tree.TreeModel#valueForPathChanged(TreePath, Object)
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}
    
    /**
     * Sorts the tree recursively by the given property.
     * 
     * @param rule the key of the property to sort by
     */
    public void sortByProperty(final String rule) {
        ((MWrapNode) getRoot()).sortRecursively(rule);
    }

    /**
     * Sorts nodes by the number of members
     */
    public void sortBySize() {
        ((MWrapNode) getRoot()).sortRecursivelyBySize();
    }
    
    /**
     * @param className name of the class to load
     * @return Class object of the loaded class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
