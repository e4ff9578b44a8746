package beldetia.struc;

import java.io.Serializable;

/**
 * Page layout of a multipage document: a grid of pages of the same size, in molecule units,
 * starting at the upper left point. Heights and the top and bottom margins are negative, since
 * the pages run downwards (towards negative y). The default page is Letter size.
 */
public class PageSettings implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /** Letter width and height in molecule units (612 x 792 points). */
    private static final double LETTER_WIDTH = 35.7;
    private static final double LETTER_HEIGHT = -46.2;
    /** Half an inch. */
    private static final double MARGIN = 2.1;

    private boolean enabled;
    private int rowCount;
    private int columnCount;
    private double width;
    private double height;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;
    private int selectedPage;
    private DPoint3 upperLeftPoint;

    public PageSettings() {
        reset();
    }

    /**
     * Back to the defaults: multipage off, one Letter page at the origin.
     */
    public void reset() {
        enabled = false;
        rowCount = 1;
        columnCount = 1;
        width = LETTER_WIDTH;
        height = LETTER_HEIGHT;
        leftMargin = MARGIN;
        rightMargin = MARGIN;
        topMargin = -MARGIN;
        bottomMargin = -MARGIN;
        selectedPage = 0;
        upperLeftPoint = new DPoint3(0, 0, 0);
    }

    /** True if the document is set to be a multipage document. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    /** True if multipage is on and there is at least one page. */
    public boolean isMultiPageEnabled() {
        return enabled && rowCount > 0 && columnCount > 0;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int n) {
        rowCount = n;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int n) {
        columnCount = n;
    }

    /** Page width. */
    public double getWidth() {
        return width;
    }

    public void setWidth(double w) {
        width = w;
    }

    /** Page height (negative). */
    public double getHeight() {
        return height;
    }

    public void setHeight(double h) {
        height = h;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double m) {
        leftMargin = m;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double m) {
        rightMargin = m;
    }

    /** Top margin (negative). */
    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double m) {
        topMargin = m;
    }

    /** Bottom margin (negative). */
    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double m) {
        bottomMargin = m;
    }

    /** Index of the selected page, row by row from the upper left page. */
    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int i) {
        selectedPage = i;
    }

    /** The upper left corner of the page grid. */
    public DPoint3 getUpperLeftPoint() {
        return upperLeftPoint;
    }

    public PageSettings clone() {
        try {
            PageSettings ps = (PageSettings) super.clone();
            ps.upperLeftPoint = new DPoint3(upperLeftPoint);
            return ps;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }
}
