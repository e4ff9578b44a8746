/*
 * Lays out the visible part of an MGraph hierarchy in a fixed model space and paints it.
 * layoutGraph walks the visible children down from the root: each leaf gets an evenly spaced x,
 * each cluster the mean x of its children, and y follows the node's depth. The parallel lists
 * nodes and coords, plus index from node to list position, are rebuilt on setGraph and again on
 * every paint, so each edge can look up its parent's coordinates. toPaintX and toPaintY map model
 * units to pixels through the zoom factors and offsets, and the hit tests use the same mapping, so
 * clicks line up with what was drawn.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Draws the visible part of a cluster hierarchy as a dendrogram: level 1 (top level clusters)
 * at the top, the leaves at the bottom, each cluster centred over its children and joined to
 * them by elbow lines. Marked nodes are filled with the mark colour, the active node is ringed.
 * The drawing lives in a model space of getHorizontalMaximum() x getVerticalMaximum() units;
 * zoom factors (the visible fraction) and painting offsets (in model units) select the part
 * shown.
 */
public class DendogramPanel extends JComponent {
    /**
     * Both axes span 0 to MODEL_SIZE model units, and getHorizontalMaximum and getVerticalMaximum
     * report this value.
     */
    private static final int MODEL_SIZE = 1000;
    private static final int RADIUS = 4;
    /**
     * Outline colours are picked by the low four bits of a node's colour value, so any int lands
     * in these sixteen entries; colour 18 gives 18 & 15 = 2, the darker green.
     */
    private static final Color[] COLORS = {
        Color.black, Color.red, Color.green.darker(), Color.blue, Color.orange, Color.magenta,
        Color.cyan.darker(), Color.pink, Color.gray, Color.yellow.darker(), new Color(128, 0, 0),
        new Color(0, 128, 0), new Color(0, 0, 128), new Color(128, 128, 0), new Color(128, 0, 128),
        new Color(0, 128, 128)
    };

    private MGraph graph;
    private MBaseNode activeNode;
    private boolean displayID = false;
    /**
     * A zoom factor is the visible fraction of the model, so 0.5 stretches half the model over the
     * full width; offsets are in model units and are added before scaling.
     */
    private float xZoom = 1, yZoom = 1, xOffset = 0, yOffset = 0;

    /** Laid out nodes and their model coordinates. */
    private final ArrayList nodes = new ArrayList();
    private final ArrayList coords = new ArrayList();
    /**
     * Keyed by object identity, so the lookup uses the node object itself rather than equals; maps
     * each stored node to its position in nodes and coords.
     */
    private final java.util.IdentityHashMap index = new java.util.IdentityHashMap();
    /**
     * Number of levels, taken from graph.getDepth(); it is 0 without a graph, which puts every
     * level at model y 0.
     */
    private int depth = 0;

    public DendogramPanel() {
        setBackground(Color.white);
        setOpaque(true);
    }

    public void setGraph(MGraph g) {
        graph = g;
        activeNode = null;
        layoutGraph();
        repaint();
    }

    public void setActiveNode(MBaseNode n) {
        activeNode = n;
        repaint();
    }

    public void setDisplayID(boolean b) {
        displayID = b;
        repaint();
    }

    public int getHorizontalMaximum() {
        return MODEL_SIZE;
    }

    public int getVerticalMaximum() {
        return MODEL_SIZE;
    }

    /**
     * Non-positive factors fall back to 1, which keeps the paint mapping from dividing by zero or
     * flipping; nothing is repainted here.
     */
    public void setZoomFactors(float x, float y) {
        xZoom = x <= 0 ? 1 : x;
        yZoom = y <= 0 ? 1 : y;
    }

    public void setPaintingOffsets(float x, float y) {
        xOffset = x;
        yOffset = y;
    }

    /** The y painting coordinate of a level (1: top level clusters). */
    public int getCoordOfLevel(int level) {
        return toPaintY(modelY(level));
    }

    /** The level drawn nearest to a y painting coordinate, 0 if there is none. */
    public int getLevelFromCoord(int y) {
        int best = 0, dist = Integer.MAX_VALUE;
        // Scans every level, and only a strictly smaller distance replaces the best, so on a tie
        // the lower level number wins.
        for (int l = 1; l <= depth; l++) {
            int d = Math.abs(getCoordOfLevel(l) - y);
            if (d < dist) {
                dist = d;
                best = l;
            }
        }
        return best;
    }

    /** The node drawn at a painting position (within a few pixels), or null. */
    public MBaseNode calculateNodeFromPaintCoordinates(int x, int y) {
        MBaseNode found = null;
        // Squared pick radius, (4 + 3)^2 = 49, so a hit lies within 7 pixels of a centre; each
        // closer node tightens the bound, so the nearest node in range is returned.
        int dist = (RADIUS + 3) * (RADIUS + 3);
        for (int i = 0; i < nodes.size(); i++) {
            float[] c = (float[]) coords.get(i);
            int dx = toPaintX(c[0]) - x, dy = toPaintY(c[1]) - y;
            if (dx * dx + dy * dy <= dist) {
                dist = dx * dx + dy * dy;
                found = (MBaseNode) nodes.get(i);
            }
        }
        return found;
    }

    private float modelY(int level) {
        // Centres each level in a band of height MODEL_SIZE / depth; with depth 4, level 1 sits at
        // 125 and level 4 at 875.
        return depth == 0 ? 0 : MODEL_SIZE * (level - 0.5f) / depth;
    }

    private int toPaintX(float mx) {
        // Model x 500 with offset 0, zoom 0.5 and width 400 gives 500 / 0.5 * 400 / 1000 = 400,
        // the right edge.
        return Math.round((mx + xOffset) / xZoom * getWidth() / MODEL_SIZE);
    }

    private int toPaintY(float my) {
        return Math.round((my + yOffset) / yZoom * getHeight() / MODEL_SIZE);
    }

    private void layoutGraph() {
        nodes.clear();
        coords.clear();
        index.clear();
        // depth is set before the null checks, so a missing graph or root still resets it and
        // leaves the lists empty.
        depth = graph == null ? 0 : graph.getDepth();
        if (graph == null || graph.getRootNode() == null) {
            return;
        }
        int leaves = countLeaves(graph.getRootNode());
        // Math.max keeps the leaf slot width from dividing by zero; the one-element array is a
        // counter shared by all recursive calls, numbering leaves left to right.
        place(graph.getRootNode(), new int[1], Math.max(1, leaves));
    }

    private int countLeaves(MBaseNode n) {
        // Visible children form a ring: following getVisibleFollower from the last child leads
        // back to the first, which ends the loop. A node with no visible child counts as one leaf.
        MBaseNode first = n.getFirstVisibleChild();
        if (first == null) {
            return 1;
        }
        int c = 0;
        MBaseNode k = first;
        do {
            c += countLeaves(k);
            k = k.getVisibleFollower();
        } while (k != first);
        return c;
    }

    /** Places the subtree of n; returns the model x of n. */
    private float place(MBaseNode n, int[] nextLeaf, int leaves) {
        float x;
        MBaseNode first = n.getFirstVisibleChild();
        if (first == null) {
            // Leaf i of L sits at the centre of slot i; with 4 leaves the x values are 125, 375,
            // 625 and 875.
            x = MODEL_SIZE * (nextLeaf[0]++ + 0.5f) / leaves;
        } else {
            float sum = 0;
            int c = 0;
            MBaseNode k = first;
            do {
                sum += place(k, nextLeaf, leaves);
                c++;
                k = k.getVisibleFollower();
            } while (k != first);
            // A cluster sits at the mean of its children's x, not midway between its outer leaves;
            // children at 125, 375 and 875 put it at 458.33.
            x = sum / c;
        }
        // The root has no parent, so it is placed but never stored: it is neither drawn nor
        // pickable, and its children find no parent in index and get no edge.
        if (n.getParent() != null) {
            index.put(n, Integer.valueOf(nodes.size()));
            nodes.add(n);
            coords.add(new float[] {x, modelY(n.getDepth())});
        }
        return x;
    }

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (graph == null) {
            return;
        }
        // Layout is redone on every paint, so changes in the visible children appear without
        // another setGraph.
        layoutGraph();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // edges
        g.setColor(Color.gray);
        for (int i = 0; i < nodes.size(); i++) {
            MBaseNode n = (MBaseNode) nodes.get(i);
            // A parent missing from index, such as the root, yields null and the edge is skipped.
            Integer pj = (Integer) index.get(n.getParent());
            if (pj == null) {
                continue;
            }
            int j = pj.intValue();
            float[] c = (float[]) coords.get(i), p = (float[]) coords.get(j);
            int x = toPaintX(c[0]), y = toPaintY(c[1]);
            int px = toPaintX(p[0]), py = toPaintY(p[1]);
            // Each edge is an elbow: down from the parent to halfway, across, then down to the
            // child.
            int mid = (y + py) / 2;
            g.drawLine(px, py, px, mid);
            g.drawLine(px, mid, x, mid);
            g.drawLine(x, mid, x, y);
        }
        // nodes
        for (int i = 0; i < nodes.size(); i++) {
            MBaseNode n = (MBaseNode) nodes.get(i);
            float[] c = (float[]) coords.get(i);
            int x = toPaintX(c[0]), y = toPaintY(c[1]);
            Color col = COLORS[n.getColor() & 15];
            if (n.isMarked()) {
                g.setColor(ClusterViewer.MARK_COLOR);
                g.fillOval(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
                g.setColor(col);
                g.drawOval(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
            } else {
                g.setColor(Color.white);
                g.fillOval(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
                g.setColor(col);
                g.drawOval(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
            }
            // The active node is matched by identity and ringed 3 pixels outside its circle.
            if (n == activeNode) {
                g.setColor(Color.red);
                g.drawOval(x - RADIUS - 3, y - RADIUS - 3, 2 * RADIUS + 6, 2 * RADIUS + 6);
            }
            if (displayID) {
                g.setColor(Color.darkGray);
                // Clusters are labelled with their numeric ID, leaves with their "ID" property.
                String s = n.hasChildren() ? String.valueOf(n.getID()) : String.valueOf(n.getProperty("ID"));
                g.drawString(s, x + RADIUS + 2, y - RADIUS);
            }
        }
    }
}
