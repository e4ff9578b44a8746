package beldetia.marvin.sketch.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * A border layout that allows several components on each edge: the sketcher's main toolbar,
 * the text box toolbar and the status bar can all sit on the north or south side. Components on
 * an edge are stacked from the edge inwards in the order of the container's children (so a
 * child added at index 0 is outermost); the center components share the remaining space.
 * Being a BorderLayout, it also works with the docking of JToolBar.
 */
public class MultiBorderLayout extends BorderLayout {
    private static final long serialVersionUID = 1L;

    /** Component to its constraint (NORTH, SOUTH, EAST, WEST or CENTER). */
    private final Hashtable constraints = new Hashtable();

    public MultiBorderLayout() {
        super();
    }

    public void addLayoutComponent(Component comp, Object c) {
        synchronized (comp.getTreeLock()) {
            if (c != null && !(c instanceof String)) {
                throw new IllegalArgumentException(
                        "cannot add to layout: constraint must be a string (or null)");
            }
            constraints.put(comp, normalize((String) c));
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        synchronized (comp.getTreeLock()) {
            constraints.remove(comp);
        }
    }

    /**
     * Returns the constraint the component was added with, or null if it is not in this layout.
     */
    public Object getConstraints(Component comp) {
        return constraints.get(comp);
    }

    /** Maps the relative names of BorderLayout to the compass ones (left-to-right). */
    private static String normalize(String c) {
        if (c == null || c.equals(CENTER)) return CENTER;
        if (c.equals(PAGE_START) || c.equals(BEFORE_FIRST_LINE)) return NORTH;
        if (c.equals(PAGE_END) || c.equals(AFTER_LAST_LINE)) return SOUTH;
        if (c.equals(LINE_START) || c.equals(BEFORE_LINE_BEGINS)) return WEST;
        if (c.equals(LINE_END) || c.equals(AFTER_LINE_ENDS)) return EAST;
        if (c.equals(NORTH) || c.equals(SOUTH) || c.equals(EAST) || c.equals(WEST)) return c;
        throw new IllegalArgumentException("cannot add to layout: unknown constraint: " + c);
    }

    private String constraintOf(Component c) {
        String s = (String) constraints.get(c);
        return s != null ? s : CENTER;
    }

    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int hgap = getHgap();
            int vgap = getVgap();
            int northH = 0, southH = 0, westW = 0, eastW = 0;
            int edgeMaxW = 0;
            int sideMaxH = 0, centerW = 0, centerH = 0;
            Component[] cs = target.getComponents();
            for (int i = 0; i < cs.length; i++) {
                Component c = cs[i];
                if (!c.isVisible()) continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                String k = constraintOf(c);
                if (k.equals(NORTH) || k.equals(SOUTH)) {
                    if (k.equals(NORTH)) northH += d.height + vgap;
                    else southH += d.height + vgap;
                    edgeMaxW = Math.max(edgeMaxW, d.width);
                } else if (k.equals(WEST) || k.equals(EAST)) {
                    if (k.equals(WEST)) westW += d.width + hgap;
                    else eastW += d.width + hgap;
                    sideMaxH = Math.max(sideMaxH, d.height);
                } else {
                    centerW = Math.max(centerW, d.width);
                    centerH = Math.max(centerH, d.height);
                }
            }
            Insets in = target.getInsets();
            int w = Math.max(edgeMaxW, westW + centerW + eastW) + in.left + in.right;
            int h = northH + Math.max(sideMaxH, centerH) + southH + in.top + in.bottom;
            return new Dimension(w, h);
        }
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int top = in.top;
            int bottom = target.getHeight() - in.bottom;
            int left = in.left;
            int right = target.getWidth() - in.right;
            int hgap = getHgap();
            int vgap = getVgap();
            Component[] cs = target.getComponents();
            // The edges are laid out first, north and south across the whole width, then west
            // and east between them.
            for (int i = 0; i < cs.length; i++) {
                Component c = cs[i];
                if (!c.isVisible()) continue;
                String k = constraintOf(c);
                if (k.equals(NORTH)) {
                    int h = c.getPreferredSize().height;
                    c.setBounds(left, top, right - left, h);
                    top += h + vgap;
                } else if (k.equals(SOUTH)) {
                    int h = c.getPreferredSize().height;
                    c.setBounds(left, bottom - h, right - left, h);
                    bottom -= h + vgap;
                }
            }
            for (int i = 0; i < cs.length; i++) {
                Component c = cs[i];
                if (!c.isVisible()) continue;
                String k = constraintOf(c);
                if (k.equals(WEST)) {
                    int w = c.getPreferredSize().width;
                    c.setBounds(left, top, w, Math.max(bottom - top, 0));
                    left += w + hgap;
                } else if (k.equals(EAST)) {
                    int w = c.getPreferredSize().width;
                    c.setBounds(right - w, top, w, Math.max(bottom - top, 0));
                    right -= w + hgap;
                }
            }
            for (int i = 0; i < cs.length; i++) {
                Component c = cs[i];
                if (c.isVisible() && constraintOf(c).equals(CENTER)) {
                    c.setBounds(left, top, Math.max(right - left, 0), Math.max(bottom - top, 0));
                }
            }
        }
    }
}
