/*
 * Draws a close cross on each tab whose index is at least firstClosable, and removes that tab when
 * the cross is clicked. calculateTabWidth widens such a tab by CROSS plus GAP pixels. layoutLabel
 * keeps the title and icon out of that strip, and paintTab draws the cross inside it. The mouse
 * listener tests clicks against crossBounds. crossBounds must give the same rectangle paintTab
 * draws, or the visible cross and the clickable area drift apart.
 */
package beldetia.jchem.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane look that draws a small cross on each tab from a given index on; clicking the
 * cross removes the tab. The tabs before that index cannot be closed.
 */
public class ClosableTabbedPaneUI extends BasicTabbedPaneUI {

    /**
     * Side of the square cross in pixels. Together with GAP it gives the 12 extra pixels each
     * closable tab gets.
     */
    private static final int CROSS = 8;
    private static final int GAP = 4;

    private final int firstClosable;

    /**
     * @param firstClosable the index of the first tab that can be closed
     */
    public ClosableTabbedPaneUI(int firstClosable) {
        this.firstClosable = firstClosable;
    }

    public void installUI(JComponent c) {
        // The listener is added after super.installUI because that call sets tabPane.
        super.installUI(c);
        tabPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // tabForCoordinate gives -1 when the click hits no tab.
                int i = tabForCoordinate(tabPane, e.getX(), e.getY());
                if (i >= firstClosable && crossBounds(i).contains(e.getPoint())) {
                    tabPane.remove(i);
                }
            }
        });
    }

    /** The area of the cross on tab <code>i</code>. */
    private Rectangle crossBounds(int i) {
        Rectangle r = getTabBounds(tabPane, i);
        // For tab bounds x=100, width 72, y=2, height 20, the cross is the 8 by 8 square at x=160,
        // y=8. It ends 4 pixels before the right edge and is centred vertically.
        return new Rectangle(r.x + r.width - CROSS - GAP, r.y + (r.height - CROSS) / 2,
                CROSS, CROSS);
    }

    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
        int w = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        return tabIndex >= firstClosable ? w + CROSS + GAP : w;
    }

    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
                            Rectangle iconRect, Rectangle textRect) {
        super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
        if (tabIndex >= firstClosable) {
            Rectangle r = new Rectangle(rects[tabIndex].x + rects[tabIndex].width - CROSS - GAP,
                    rects[tabIndex].y + (rects[tabIndex].height - CROSS) / 2, CROSS, CROSS);
            // The old colour is restored so that later painting of the tab pane is not done in
            // dark grey.
            Color old = g.getColor();
            g.setColor(Color.DARK_GRAY);
            g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
            g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y);
            g.setColor(old);
        }
    }

    protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title,
                               javax.swing.Icon icon, Rectangle tabRect, Rectangle iconRect,
                               Rectangle textRect, boolean isSelected) {
        Rectangle r = tabRect;
        if (tabIndex >= firstClosable) {
            // The label is laid out in the tab minus the 12-pixel cross strip, so the title and
            // icon are centred clear of the cross.
            r = new Rectangle(tabRect.x, tabRect.y, tabRect.width - CROSS - GAP, tabRect.height);
        }
        super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, r, iconRect, textRect,
                isSelected);
    }
}
