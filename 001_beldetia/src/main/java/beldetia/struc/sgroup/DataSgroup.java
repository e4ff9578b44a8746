/*
 * Holds a data S-group's field values and display settings as plain fields, and copyShell copies
 * them all into a new group for another molecule. The label position is kept only as a private
 * copy: setAbsoluteXY stores a copy of its argument, and getAbsoluteXY returns a copy, so callers
 * cannot change the stored point in place. While no position is stored, getAbsoluteXY works out a
 * default from the atoms' middle.
 */
package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A data S-group: a named data field attached to atoms, with its display settings.
 */
public class DataSgroup extends Sgroup {
    private String fieldName;
    private String data;
    private String units;
    private String queryCode;
    private String queryOp;
    /**
     * The tag starts as a space, so getTag returns 32 until setTag is called.
     */
    private char tag = ' ';
    private int displayedChars;
    private int displayedLines;
    private boolean absolutePlacement;
    private boolean dataDetached;
    private boolean unitDisplayed;
    private DPoint3 absoluteXY;

    public DataSgroup(Molecule m) {
        super(m, 10);
    }

    protected Sgroup copyShell(Molecule m) {
        DataSgroup c = new DataSgroup(m);
        // Settings kept by the Sgroup base class are copied first; the fields of this class
        // follow.
        copySettings(c);
        c.fieldName = fieldName;
        c.data = data;
        c.units = units;
        c.queryCode = queryCode;
        c.queryOp = queryOp;
        c.tag = tag;
        c.displayedChars = displayedChars;
        c.displayedLines = displayedLines;
        c.absolutePlacement = absolutePlacement;
        c.dataDetached = dataDetached;
        c.unitDisplayed = unitDisplayed;
        // The point is copied so the two groups never share one mutable DPoint3; null stays null,
        // so the copy keeps the default position.
        c.absoluteXY = absoluteXY == null ? null : new DPoint3(absoluteXY);
        return c;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public String getData() {
        return data;
    }

    public void setData(String s) {
        data = s;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String s) {
        queryCode = s;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        queryOp = s;
    }

    /**
     * The tag character as a number.
     */
    public int getTag() {
        // The char widens to its character code, e.g. 'A' gives 65.
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int n) {
        displayedChars = n;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int n) {
        displayedLines = n;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    /**
     * Position of a detached label; by default one unit right of and above the atoms'
     * middle.
     */
    public DPoint3 getAbsoluteXY() {
        // With no stored point, the default is computed afresh on each call, so it follows the
        // atoms' current middle.
        if (absoluteXY == null) {
            DPoint3 p = new DPoint3();
            getObjectsMiddle(p);
            // E.g. a middle at (2.0, 3.0) gives (3.0, 4.0); z is left as getObjectsMiddle set it.
            p.x += 1.0;
            p.y += 1.0;
            return p;
        }
        return new DPoint3(absoluteXY);
    }

    public void setAbsoluteXY(DPoint3 p) {
        // Passing null clears the stored point and brings back the default position.
        absoluteXY = p == null ? null : new DPoint3(p);
    }

    /**
     * The mean position of the group's atoms, stored in <code>p</code>.
     */
    public void getObjectsMiddle(DPoint3 p) {
        middle(p);
    }
}
