/*
 * A Swing panel that draws a clustering dendrogram and lets the user mark nodes in the graph
 * behind it. Zoom sliders sit on the top and right edges, a level panel sits on the left, and
 * there are hover tooltips and a right-click menu. setGraph stores the graph, derives the shared
 * root and pushes the graph to the drawing panel and the level panel, then resets the sliders.
 * Mouse events find the node at the paint coordinates, mark or unmark nodes through MBaseNode
 * calls, then call clusterViewer.update(), so setClusterViewer must run before the user clicks.
 * Marked nodes are walked with the graph's firstMarked/nextMarked cursor to fill table panels.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.MultiNode;
import beldetia.clustering.gui.JDTSlider;
import beldetia.clustering.gui.ToolTipManager;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * The viewer registers itself as mouse, motion and focus listener on the drawing panel, and it is
 * passed as clipboard owner when the popup copies a molecule. Its focus and ownership callbacks do
 * nothing.
 */
public class DendogramViewer extends JPanel
							 implements MouseInputListener, ClipboardOwner, FocusListener {

	//--- Paint and terminology variables ---
	ClusterViewer clusterViewer;
    private DendogramPanel dendogramPanel = null; //panel which draws the dendogram
	private LevelPanel levelChooser = null;		//panel which displays the level-number next to the dendogram
    
    //--- Data variables
    MGraph graph;
    /**
     * The common parent of the top-level clusters, or null when the graph has none. Node parents
     * are compared with it to give the flag 0 for top-level clusters, 1 for inner clusters and 2
     * for leaves.
     */
    private MBaseNode root;
    
	//--- Zoom handling variables ---
	private JDTSlider horizontalSlider;
	private JDTSlider verticalSlider;
	private SliderHandler sliderHandler;
    
	//--- UI element variables ---
    private MBaseNode currentNode = null;
	private ToolTipManager tooltipManager;
	private ToolTipManager.MolToolTip tooltip = null;
	private boolean displayPropertiesInTooltips = true;

	/**
	 * The node under the last click, or null for a background click. It is set before the
	 * right-button check so the popup menu actions, which read it when they fire, work on the node
	 * that was right-clicked.
	 */
	MBaseNode clickedNode=null;
    private TreePopupMenu popupMenu = new TreePopupMenu(this);

	public DendogramViewer() {
        //Painting panel
		dendogramPanel = new DendogramPanel();
        dendogramPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		
		//Level panel
		levelChooser = new LevelPanel(this);
        levelChooser.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		// This has to come after dendogramPanel is built, because the handler's constructor reads
		// the panel's maxima. It also has to come before setLayout, because the constructor is
		// what creates both sliders that setLayout adds.
		sliderHandler = new SliderHandler();
		
		//Tooltip manager
        tooltipManager = new ToolTipManager(dendogramPanel);
        // The tooltip is fetched once here; mouseMoved only refreshes its image and text.
        tooltip = tooltipManager.getToolTip();
		
		//listeners
        dendogramPanel.addMouseListener(this);
        dendogramPanel.addMouseMotionListener(this);
        dendogramPanel.setRequestFocusEnabled(true);
        dendogramPanel.addFocusListener(this);		
        
        setLayout();
    }
    
    public DendogramViewer(MGraph g) {
        this();
        setGraph(g);
    }
	
	/**
	 * Most click and menu paths call update() or setActiveNode on this viewer without a null
	 * check. Only the table hover listener tests it for null.
	 */
	public void setClusterViewer(ClusterViewer clusterViewer){
		this.clusterViewer = clusterViewer;
	}
    
    /**
     * g is dereferenced at once, so it must not be null. The panel gets the graph before
     * initSliderValues so the slider maxima are read after the panel has the new graph.
     */
    public void setGraph(MGraph g) {
        graph = g;
        root = (graph.getTopLevelClusterCount() == 0) ? null : graph.getTopLevelCluster(0).getParent();
        dendogramPanel.setGraph(g);
		levelChooser.graphChanged();
		sliderHandler.initSliderValues();
    }

    /**
     * The tooltip is hidden first so a tip for the old hover node does not stay on screen while
     * another node is highlighted from outside.
     */
    public void setActiveNode(MBaseNode node){
		tooltipManager.hideTip();
        dendogramPanel.setActiveNode(node);
        dendogramPanel.repaint();
    }
	
	/**
	 * it needs when the dendogram viewer is removed from the parent
	 */
	public void onRemove(){
		// After this call the viewer can't be used again, because most methods dereference fields
		// that are set to null here.
		dendogramPanel.removeMouseListener(this);
        dendogramPanel.removeMouseMotionListener(this);
		
		tooltipManager.unregisterComponent(this);
		tooltipManager=null;
		tooltip=null;
		popupMenu = null;
		
		graph=null;
		root=null;
		currentNode=null;
		clickedNode=null;
		
		levelChooser.onRemove();
        levelChooser = null;
		dendogramPanel=null;
		clusterViewer = null;
		
		horizontalSlider.removeChangeListener(sliderHandler);
		verticalSlider.removeChangeListener(sliderHandler);
		horizontalSlider=null;
		verticalSlider=null;
		sliderHandler=null;
		
		removeAll();
	}

    /**
     * Extra width goes to the dendrogram because the resize weight is 0. The level panel keeps an
     * 18 pixel strip, and a zero divider size leaves no handle to drag.
     */
    private void setLayout() {
        setLayout(new BorderLayout());
        add(horizontalSlider,BorderLayout.NORTH);
        add(verticalSlider,BorderLayout.EAST);
        JSplitPane horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
														levelChooser,
														dendogramPanel);
        horizontalSplitPane.setResizeWeight(0.0d);
        horizontalSplitPane.setOneTouchExpandable(false);
        horizontalSplitPane.setDividerLocation(18);
        horizontalSplitPane.setDividerSize(0);
        horizontalSplitPane.setBorder(null);
        add(horizontalSplitPane,BorderLayout.CENTER);
    }

	public int getLevelCount(){
		return ((graph == null) ? 0 : graph.getDepth());
	}

	/**
	 * Builds a new level panel if onRemove has cleared the old one.
	 */
	public LevelPanel getLevelChooser() {
		if(levelChooser==null){
			levelChooser=new LevelPanel(this);
		}
		return levelChooser;
	}
    
    /**
     * Table row i holds the i-th marked node in the graph's cursor order. firstMarked must start
     * the walk, which is why index 0 is special-cased. The flag is 0 for a node whose parent is
     * root, 1 for an inner cluster and 2 for a leaf.
     */
    public void updateMarvinViewPanel(MViewTablePanel p) {
        if (p == null || graph ==null) return;
        int i, numOfMolecules = graph.getMarkedNodeCount();
        MBaseNode n = null;
        Molecule m = null;
        p.clear();
        p.setMolCount(numOfMolecules);
        for (i = 0; i < numOfMolecules; i++) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();
            m = n.getMoleculeWithProperty();
            int f = (n.getParent() == root) ? 0 : (n.hasChildren() ? 1 : 2);
            p.setMolecule(i, m, f);
            p.setText(i, getNodeText(n, p.isDisplayProperties()));
        }
    }
	
	/**
	 * Hovering over a table cell highlights the matching marked node, but only while this viewer
	 * has focus and a cluster viewer is set. activeCell belongs to this listener, so the node is
	 * looked up again only when the cell index changes. An index outside 0 to count-1, such as -1,
	 * never breaks the loop, so the last marked node is used, or null when nothing is marked.
	 */
	public void addMouseMotionListener(final MViewTablePanel tp){
		tp.mviewTable.addMouseMotionListener(new MouseMotionListener(){
			int activeCell=-1;
			public void mouseDragged(MouseEvent e){}
			public void mouseMoved(MouseEvent e){
				if ((clusterViewer == null)||(! isFocusOwner())) return;
				
				int r = tp.getActiveCellIndex(e.getPoint());
				if(r!=activeCell){
                    activeCell=r;
					MBaseNode node = null;
					for(int i=0;i<graph.getMarkedNodeCount();i++){
						node = (i == 0) ? graph.firstMarked() : graph.nextMarked();
						if(i==activeCell){
							break;
						}
					}
					clusterViewer.setActiveNode(node);
				}
			}
		});
	}

	/**
	 * The first pass only computes the row count passed to setMolCount. The second pass adds every
	 * leaf whose parent is not root, and every inner cluster whose parent has more than one child.
	 * For example, a cluster that is the only child of its parent is skipped, while one with two
	 * siblings gets a row.
	 */
	public void updateRGroupPanel(RGroupTablePanel p){
		if (p == null || graph ==null) return;
		int i, numOfMolecules = graph.getMarkedNodeCount();
		MBaseNode n = null;
		Molecule m = null;
		int rowCount=0;
		for (i = 0; i < numOfMolecules; i++) {
			n = (i == 0) ? graph.firstMarked() : graph.nextMarked();
			if(!n.hasChildren() || (n.getParent()!=root && n.getParent().getChildCount()!=1)){
				rowCount++;
			}
		}
		p.clear();
		p.setMolCount(rowCount);
		rowCount=0;
		for (i = 0; i < numOfMolecules; i++) {
			n = (i == 0) ? graph.firstMarked() : graph.nextMarked();
			int f = (n.getParent() == root) ? 0 : (n.hasChildren() ? 1 : 2);
			if(f==2 || (f!=0 && n.getParent().getChildCount()!=1)){
				p.setNode(rowCount, n, f);
				rowCount++;
			}
		}
	}

    
    /**
     * Clusters start with "ClusterID: " and the node ID, and leaves start with "ID: " and their ID
     * property. With properties off, that first line is the whole text. Property lines are
     * separated by newlines, with none after the last one.
     */
    private String getNodeText(MBaseNode n, boolean properties) {
		StringBuffer textBuffer = new StringBuffer();
		textBuffer.append((n.hasChildren())?"ClusterID: "+n.getID():"ID: "+n.getProperty("ID"));
		if(!properties) return(textBuffer.toString());

		textBuffer.append("\n");
        int j, countMolProp = graph.getPropertyCount();
		if(n.hasChildren()){
	        // For clusters, a ranged property shows "key: min, max, average" and any other
	        // property shows only its key. If IllegalArgumentException is thrown part-way, the
	        // line keeps whatever was appended before the failure.
	        for (j = 0; j < countMolProp; j++) {
				if(graph.isRangedProperty(j)){
					StringBuffer buffer2 = new StringBuffer();
					buffer2.append(graph.getPropertyKey(j));
					buffer2.append(": ");
					try{
						buffer2.append(TreeTableModel.format(graph.getPropertyMin(graph.getPropertyKey(j), n)));
						buffer2.append(", ");
						buffer2.append(TreeTableModel.format(graph.getPropertyMax(graph.getPropertyKey(j), n)));
						buffer2.append(", ");
						buffer2.append(TreeTableModel.format(graph.getPropertyAverage(graph.getPropertyKey(j), n)));
					}
					catch(IllegalArgumentException e){}
					textBuffer.append(buffer2);
				}
				else{
					textBuffer.append(graph.getPropertyKey(j));
				}
				if (j < countMolProp - 1) textBuffer.append("\n");
	        }
		}
		else{
	        // For leaves, ranged properties are formatted numbers and the rest are raw values. An
	        // exception skips the rest of that property's line, including its newline.
	        for (j = 0; j < countMolProp; j++) {
	            try{
					if(graph.isRangedProperty(j)){
						textBuffer.append(graph.getPropertyKey(j));
						textBuffer.append(": ");
						textBuffer.append(TreeTableModel.format(graph.getProperty(graph.getPropertyKey(j), n)));//simple number only for mol
					}
					else{
						textBuffer.append(graph.getPropertyKey(j));
						textBuffer.append(": ");
						textBuffer.append(n.getProperty(graph.getPropertyKey(j)));
					}
					if (j < countMolProp - 1) textBuffer.append("\n");
	            } catch (Exception e) {}
	        }
		}
        return textBuffer.toString();
    }
	
	public int getCoordOfLevel(int level){
		return dendogramPanel.getCoordOfLevel(level);
	}

    public int getLevelFromCoord(int yPaintCoord){
        return dendogramPanel.getLevelFromCoord(yPaintCoord);
    }
	
	/**
	 * This also clears the level panel's selection, so no level stays shown as chosen after a full
	 * unmark.
	 */
	public void unmarkAllNodes(){
		graph.unmarkAllNodes();
		levelChooser.clearSelection();
		clusterViewer.update();
	}
	
	public void markLevel(int level){
		graph.markLevel(level);
		clusterViewer.update();
	}
	
	public void unmarkLevel(int level){
		graph.unmarkLevel(level);
		clusterViewer.update();
	}
	
	public void setDisplayID(boolean b){
		dendogramPanel.setDisplayID(b);
	}
	
	public void setDisplayPropertiesInTooltips(boolean b){
		displayPropertiesInTooltips=b;
	}

	
	/*
	 *
     * MouseListener interface, MouseMotionListener interface
	 *
	 */
    
    public void mouseClicked(MouseEvent e) {
		// Clicks before any graph is set are ignored.
		if(graph == null) return;
		clickedNode = dendogramPanel.calculateNodeFromPaintCoordinates(e.getX(), e.getY());
		
		if((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0){
			processRighClick(e);
			return;
		}
		
		if(clickedNode == null) {
			if(!(e.isControlDown() || e.isShiftDown())){					/* click background */
				unmarkAllNodes();
				repaint();
			}
			return;
		}

        // This is the number of levels below the clicked node. With graph depth 5 and node depth 2
        // it is 3, so the loops that use it pass offsets 0 to 3 to markLevelUnder.
        int levelsUnder = graph.getDepth()-clickedNode.getDepth();
		clusterViewer.setActiveNode(clickedNode);

		// A double click also delivers a single click first, so processMouseClick runs before
		// processDoubleClick. Higher click counts only set the active node and repaint.
		if(e.getClickCount()==1){
			processMouseClick(e, levelsUnder);
		}
		else if(e.getClickCount()==2){
			processDoubleClick(e,levelsUnder);
		}
		repaint();
    }

	/**
	 * Tips are turned off so the tooltip does not cover the menu. mouseMoved turns them back on
	 * after the menu closes. The menu opens 15 pixels below and to the right of the click.
	 */
	private void processRighClick(MouseEvent e){
		if(clickedNode != null){
			tooltipManager.enableTips(false);
	        popupMenu.show(this, e.getX() + 15, e.getY() + 15);
		}
	}

	/**
	 * simple click marks only the clicked node; alt also marks the deepest level under it;
	 * shift marks every level under it; ctrl toggles the node;
	 * ctrl + shift unmarks the levels under a marked node
	 *
	 * @param e
	 * @param levelCountUnderClickedNode
	 */
	private void processMouseClick(MouseEvent e, int levelCountUnderClickedNode){
		// Marks are kept only when Ctrl or Shift is held, so a plain or Alt-only click starts from
		// an empty selection.
		if(!(e.isControlDown() || e.isShiftDown())){
			unmarkAllNodes();
		}

		if(e.isShiftDown()){
			// Shift with Ctrl on a node that is not marked falls through to the Alt branch or to
			// the mark-all-levels branch.
			if(e.isControlDown() && clickedNode.isMarked()){
				for (int i = 0; i <= levelCountUnderClickedNode; i++) { 	/* shift + control */
					clickedNode.unmarkLevelUnder(i);
				}
			}
			else if(e.isAltDown()){
				// Shift with Alt marks only the node and the deepest level, at offset
				// levelCountUnderClickedNode, and not the levels in between.
				clickedNode.mark();
				clickedNode.markLevelUnder(levelCountUnderClickedNode);
			}
			else{
				for (int i = 0; i <= levelCountUnderClickedNode; i++) { 	/* shift, mark child nodes */
					clickedNode.markLevelUnder(i);
				}
			}

		}
		else if(e.isControlDown()){
			if(clickedNode.isMarked()){
				clickedNode.unmark();
			}
			else{
				clickedNode.mark();
			}
		}
		else{
			if(e.isAltDown()){
				clickedNode.mark();
				clickedNode.markLevelUnder(levelCountUnderClickedNode);
			}
			else{
				clickedNode.mark();
			}
		}
		clusterViewer.update();
	}

	/**
	 * Marks every level under the node at offsets 0 up to the level count. Previous marks are
	 * cleared unless Ctrl or Shift is held.
	 */
	private void processDoubleClick(MouseEvent e, int levelCountUnderClickedNode){
		if(!(e.isControlDown() || e.isShiftDown())) {
			unmarkAllNodes();
		}

		for (int i = 0; i <= levelCountUnderClickedNode; i++) { 	/* under */
			clickedNode.markLevelUnder(i);
		}
		clusterViewer.update();
	}



    public void mouseEntered(MouseEvent e) {
        tooltipManager.enableTips(true);
    }
    public void mouseExited(MouseEvent e) {
        tooltipManager.enableTips(false);
    }
    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
    
    public void mouseDragged(MouseEvent e) {
    }
    
    /**
     * Moves are ignored while the popup is open, so the highlight stays on the node the menu acts
     * on.
     */
    public void mouseMoved(MouseEvent e) {
        if (graph == null || root == null|| popupMenu.isVisible()) return;
        if(!tooltipManager.isTipsEnabled()) tooltipManager.enableTips(true);
        // The previous hover node is kept so the tooltip image, which is rendered with toObject on
        // every change, is rebuilt only when the hover target changes.
        MBaseNode lastNode = currentNode;
        currentNode = dendogramPanel.calculateNodeFromPaintCoordinates(e.getX(), e.getY());

        dendogramPanel.setActiveNode(currentNode);

        if(currentNode != null){
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else{
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        if (tooltip != null) {
            if (currentNode != lastNode) {
                if (currentNode == null) {
                    tooltip.update(null, null);
                } else {
                    Image image = (Image)(currentNode.getMoleculeWithProperty().toObject("image:w100,h100,#ffffD7"));
                    tooltip.update(image, getNodeText(currentNode, displayPropertiesInTooltips));
                }
                repaint();
            }
        }
    }


	/*
	* Clipboard listener
	*
	*/
	public void lostOwnership(Clipboard cb, Transferable t) {
	}

    /**
     * Focus is used only through isFocusOwner in the table hover listener, so these callbacks do
     * nothing.
     */
    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Inherits ChangeListener to work when either slider is adjusted and
     * sets the zoom and painting offset in the containing DendogramPanel
     * object accordingly.
     */
    public class SliderHandler implements ChangeListener {

        /**
         * SliderHandler is an inner class, so this constructor fills the outer viewer's slider
         * fields and registers itself on both sliders before setting their first values.
         */
        public SliderHandler() {
            horizontalSlider = new JDTSlider(0, 0, 100, 0, 100);
            verticalSlider = new JDTSlider(1, 0, 100, 0, 100);

            horizontalSlider.addChangeListener(this);
            verticalSlider.addChangeListener(this);

            initSliderValues();
        }

        /**
         * Method called when either slider is adjusted. Updates the zoom
         * factors in the containing DendogramPanel object, and repaints
         * the panel
         *
         * @param  c
         */
        public void stateChanged(ChangeEvent c) {
            // Every slider change recomputes both zoom factors and both offsets, not just the ones
            // for the slider that moved.
            calculateZoom();
            repaint();
        }
        
        /**
         * Method to initialise the values of the sliders according to the
         * maximum values in the DendogramPanel
         *
         */
        private void initSliderValues() {
            // Each slider gets the panel's maximum and then selects its full range. That gives a
            // zoom of 1 and offsets of 0 for both axes.
            int horizontalMaximum = dendogramPanel.getHorizontalMaximum();
            int verticalMaximum = dendogramPanel.getVerticalMaximum();
            horizontalSlider.setMaximum(horizontalMaximum);
            verticalSlider.setMaximum(verticalMaximum);
            horizontalSlider.setValues(0, horizontalMaximum);
            verticalSlider.setValues(0, verticalMaximum);
            calculateZoom();
        }

        /**
         * Method to calculate the zoom and painting offsets according to the
         * maximum and minimum slider values from the sliders and updates the
         * zoom factors appropriately in the DendogramPanel object containing
         * the dendogram
         *
         */
        private void calculateZoom() {
            // Zoom is the selected span divided by the full span. With full range 0 to 100 and
            // selection 20 to 70 on both sliders, both zooms are 0.5. The vertical offset is
            // measured from the top end, so it is -(100-70) = -30. The horizontal offset is
            // measured from the low end, so it is -(20-0) = -20. If the maximum equals the
            // minimum, the float division gives infinity or NaN instead of throwing.
            float yZoom = (float)(verticalSlider.getMaxValue() - verticalSlider.getMinValue())
                        / (verticalSlider.getMaximum() - verticalSlider.getMinimum());
            float paintingOffsetY = -(float)(verticalSlider.getMaximum() - verticalSlider.getMaxValue());
            
            float xZoom = (float)(horizontalSlider.getMaxValue() - horizontalSlider.getMinValue())
                        / (horizontalSlider.getMaximum() - horizontalSlider.getMinimum());
            float paintingOffsetX = -(float)(horizontalSlider.getMinValue() - horizontalSlider.getMinimum());

            dendogramPanel.setZoomFactors(xZoom, yZoom);
            dendogramPanel.setPaintingOffsets(paintingOffsetX, paintingOffsetY);
        }
    }

    /**
     * The class is static and holds the viewer in a field. Each action reads the viewer's
     * clickedNode when it fires and then calls clusterViewer.update().
     */
    public static class TreePopupMenu extends JPopupMenu {
        JMenuItem mark;
        JMenuItem unmark;
        JMenuItem markLeaves;
        JMenuItem markChildren;
        JMenuItem multiMark;
        JMenuItem copyToClipboard;
		
		final DendogramViewer dendogramViewer;

        TreePopupMenu(final DendogramViewer dendogramViewer) {
			this.dendogramViewer = dendogramViewer;
            unmark = new JMenuItem("Unmark node");
            unmark.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dendogramViewer.clickedNode.unmark();
                    dendogramViewer.clusterViewer.update();

                }
            });

            mark = new JMenuItem("Mark node");
            mark.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dendogramViewer.clickedNode.mark();
					dendogramViewer.clusterViewer.update();
                }
            });

            markChildren = new JMenuItem("Mark children");
            markChildren.addActionListener(new ActionListener() { //popup 'mark children' which select clustered nodes
                public void actionPerformed(ActionEvent e) {
					// Marks every level under the clicked node, the same as a Shift click or a
					// double click.
					int levelsUnder=dendogramViewer.graph.getDepth()-dendogramViewer.clickedNode.getDepth();
					for(int i=0; i<=levelsUnder; i++){
                		dendogramViewer.clickedNode.markLevelUnder(i);
					}
					dendogramViewer.clusterViewer.update();
                }
            });

            markLeaves = new JMenuItem("Mark leaf nodes");
            markLeaves.addActionListener(new ActionListener() { //popup 'mark leaves' which select leaf nodes=last level
                public void actionPerformed(ActionEvent e) {
                    // Marks only the deepest level under the clicked node.
                    dendogramViewer.clickedNode.markLevelUnder(dendogramViewer.graph.getDepth()-dendogramViewer.clickedNode.getDepth());
					dendogramViewer.clusterViewer.update();
                }
            });

            multiMark = new JMenuItem("Mark instances");
            multiMark.addActionListener(new ActionListener() { //popup 'mark instances' which marks only the instances of the clicked multi node
                public void actionPerformed(ActionEvent e) {
                    dendogramViewer.clickedNode.getGraph().unmarkAllNodes();
                    for(int i=0;i<((MultiNode)dendogramViewer.clickedNode).countInstances();i++) {
                        ((MultiNode)dendogramViewer.clickedNode).instance(i).mark();
                    }
					dendogramViewer.clusterViewer.update();
                }
            });


        //copy to clipboard
            copyToClipboard = new JMenuItem("Copy to clipboard");
            copyToClipboard.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // If access to the system clipboard throws SecurityException, a private
                    // Clipboard is made instead, and the copied text stays only in that object.
                    // The molecule is serialized with toFormat.
                    Clipboard clipboard = null;
                    try {
                        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    }
                    catch (SecurityException sex) {
                        System.err.println("Warning: Cannot access system clipboard -> using local");
                        clipboard = new Clipboard("MCSClipboard");
                    }
                    StringSelection ss = new StringSelection(dendogramViewer.clickedNode.getMoleculeWithProperty().toFormat("mrv"));
                    clipboard.setContents(ss, dendogramViewer);
                }
            });
        }

        /**
         * The menu is rebuilt on every show. It offers unmark or mark to match the node's current
         * state, shows the leaf and children items only for nodes with children, and always shows
         * the copy item.
         */
        public void show(Component invoker, int x, int y) {
            removeAll();
            if (dendogramViewer.clickedNode.isMarked()) {
                add(unmark);
            }
            else {
                add(mark);
            }
            if (dendogramViewer.clickedNode.hasChildren()) {
                add(markLeaves);
                add(markChildren);
            }
            add(copyToClipboard);

            super.show(invoker, x, y);
        }
    }
}
