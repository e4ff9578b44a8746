package beldetia.clustering.gui.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The narrow strip beside the dendrogram with the level numbers at the height of their levels.
 * Clicking a number marks that level (clicking it again unmarks it); selected levels are shown
 * in the mark colour.
 */
public class LevelPanel extends JComponent {
    private DendogramViewer viewer;
    private boolean[] selected = new boolean[0];
    private final MouseAdapter clicks = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            if (viewer == null || viewer.getLevelCount() == 0) {
                return;
            }
            int l = viewer.getLevelFromCoord(e.getY());
            if (l < 1 || l > selected.length) {
                return;
            }
            selected[l - 1] = !selected[l - 1];
            if (selected[l - 1]) {
                viewer.markLevel(l);
            } else {
                viewer.unmarkLevel(l);
            }
            repaint();
        }
    };

    public LevelPanel(DendogramViewer viewer) {
        this.viewer = viewer;
        setOpaque(true);
        setBackground(new Color(235, 235, 235));
        addMouseListener(clicks);
    }

    /** Called when the viewer shows another graph: forgets the selected levels. */
    public void graphChanged() {
        selected = new boolean[viewer == null ? 0 : viewer.getLevelCount()];
        repaint();
    }

    public void clearSelection() {
        java.util.Arrays.fill(selected, false);
        repaint();
    }

    public void onRemove() {
        removeMouseListener(clicks);
        viewer = null;
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (viewer == null) {
            return;
        }
        int n = viewer.getLevelCount();
        for (int l = 1; l <= n; l++) {
            int y = viewer.getCoordOfLevel(l);
            String s = String.valueOf(l);
            int w = g.getFontMetrics().stringWidth(s);
            if (l <= selected.length && selected[l - 1]) {
                g.setColor(ClusterViewer.MARK_COLOR);
                g.fillRect(0, y - 8, getWidth(), 16);
            }
            g.setColor(Color.black);
            g.drawString(s, (getWidth() - w) / 2, y + 5);
        }
    }
}
