package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The body of the clustering window: the dendrogram on the left and, on the right, the marked
 * nodes in one of three views (structure table, R-group table, tree table). While a clustering
 * runs the progress panel takes the place of both.
 */
public class ClusterViewer extends JPanel {
    /** Colour of marked nodes. */
    public static Color MARK_COLOR = new Color(255, 200, 60);

    public static final int MVIEW_MODE = 0, RGROUP_MODE = 1, TREE_TABLE_MODE = 2;
    private static final String[] CARDS = {"mview", "rgroup", "treetable"};

    private final DendogramViewer dendogramViewer = new DendogramViewer();
    private final MViewTablePanel mviewPanel = new MViewTablePanel();
    private final RGroupTablePanel rgroupPanel = new RGroupTablePanel(this);
    private final JPanel treePanel = new JPanel(new BorderLayout());
    private TreeTable treeTable;
    private final ProgressMonitorPanel progressPanel = new ProgressMonitorPanel();
    private final CardLayout views = new CardLayout();
    private final JPanel viewPanel = new JPanel(views);
    private final CardLayout outer = new CardLayout();
    private MGraph graph;
    private int mode = MVIEW_MODE;

    public ClusterViewer() {
        setLayout(outer);
        dendogramViewer.setClusterViewer(this);
        dendogramViewer.addMouseMotionListener(mviewPanel);
        viewPanel.add(mviewPanel, CARDS[MVIEW_MODE]);
        viewPanel.add(rgroupPanel, CARDS[RGROUP_MODE]);
        treePanel.add(new JLabel("No clustering yet", JLabel.CENTER), BorderLayout.CENTER);
        viewPanel.add(treePanel, CARDS[TREE_TABLE_MODE]);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dendogramViewer, viewPanel);
        split.setResizeWeight(0.6);
        split.setDividerLocation(700);
        add(split, "view");
        add(progressPanel, "progress");
        outer.show(this, "view");
    }

    /** The panel that shows the progress of a clustering run. */
    public ProgressMonitorPanel getProgressPanel() {
        return progressPanel;
    }

    /** Shows a graph (a new clustering result). */
    public void setGraph(MGraph g) {
        graph = g;
        dendogramViewer.setGraph(g);
        if (treeTable != null) {
            treeTable.onRemove();
            treeTable = null;
        }
        treePanel.removeAll();
        if (g.getTopLevelClusterCount() > 0) {
            treeTable = new TreeTable(g);
            treePanel.add(new JScrollPane(treeTable), BorderLayout.CENTER);
        }
        treePanel.revalidate();
        update();
    }

    /** Shows the marked nodes in one of the views (MVIEW_MODE, RGROUP_MODE, TREE_TABLE_MODE). */
    public void setMode(int m) {
        mode = m;
        views.show(viewPanel, CARDS[m]);
        update();
    }

    /** Highlights a node in the dendrogram. */
    public void setActiveNode(MBaseNode node) {
        dendogramViewer.setActiveNode(node);
    }

    /** Brings the views up to date after the marks changed. */
    public void update() {
        if (graph != null) {
            if (mode == MVIEW_MODE) {
                dendogramViewer.updateMarvinViewPanel(mviewPanel);
            } else if (mode == RGROUP_MODE) {
                dendogramViewer.updateRGroupPanel(rgroupPanel);
            } else if (treeTable != null) {
                treeTable.repaint();
            }
        }
        dendogramViewer.repaint();
        viewPanel.repaint();
    }

    /** Shows the progress panel instead of the views (true) or the views again (false). */
    public void setProgressMode(final boolean b) {
        Runnable r = new Runnable() {
            public void run() {
                outer.show(ClusterViewer.this, b ? "progress" : "view");
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
