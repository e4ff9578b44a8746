/*
 * Builds one labelled text field per property the objects share, each backed by an
 * MObjectDoubleProp at the same list index, plus a colour button. The kind of objects decides the
 * rows: all polylines give thickness and head and tail sizes, polylines of exactly two points add
 * the arc angle, and all text boxes give the font scale, so a mixed selection gets only the colour
 * button. hasBadValue must run first, since it parses the non-empty fields into the props and
 * stops at the first bad one; performChanges then sends each set prop and a chosen colour to the
 * editor for every object.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.MObjectDoubleProp;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The properties of graphics objects (lines and arrows, text boxes, shapes) as editable fields.
 * Only the properties that all the given objects have are shown; a field shows the value when
 * the objects agree and is empty otherwise. An empty field leaves the property unchanged.
 */
public class MObjectPropertiesPanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 2085316244722347516L;

    /** Title of the properties dialog. */
    public static final String TITLE = "Properties";

    private SketchPanel sketchPanel;
    private MObject[] objects;
    private JDialog dialog;
    /**
     * props and fields are parallel lists: index i of one belongs to index i of the other, and is
     * also the grid row.
     */
    private List<MObjectDoubleProp> props = new ArrayList<MObjectDoubleProp>();
    private List<JTextField> fields = new ArrayList<JTextField>();
    private JButton colorButton;
    private Color color;
    /**
     * Kept apart from color, which starts as the first object's colour; only a colour picked in
     * the chooser is applied.
     */
    private boolean colorSet = false;

    public MObjectPropertiesPanel(SketchPanel sp, MObject[] objs, JDialog d)
    {
        sketchPanel = sp;
        objects = (objs != null) ? objs : new MObject[0];
        dialog = d;
        setLayout(new GridBagLayout());

        // Each flag starts true only for a non-empty array and is cleared by the first object that
        // fails it, so an empty selection shows no property rows.
        boolean lines = objects.length > 0;
        boolean twoPointLines = objects.length > 0;
        boolean texts = objects.length > 0;
        for (int i = 0; i < objects.length; i++) {
            lines &= objects[i] instanceof MPolyline;
            twoPointLines &= objects[i] instanceof MPolyline && objects[i].getPointCount() == 2;
            texts &= objects[i] instanceof MTextBox;
        }
        if (lines) {
            // The third argument is the editor command passed to MolEditor.edit on apply; the
            // fifth is what performChanges sends when the prop is set but its value is null.
            addProp("Line thickness", "thickness", 0, thickness(), 0, MObjectDoubleProp.NONNEGATIVE);
            addProp("Head length", "headLength", 5, arrow(true, MPolyline.HEAD), 0,
                    MObjectDoubleProp.NONNEGATIVE);
            addProp("Head width", "headWidth", 7, arrow(false, MPolyline.HEAD), 0,
                    MObjectDoubleProp.NONNEGATIVE);
            addProp("Tail length", "tailLength", 4, arrow(true, MPolyline.TAIL), 0,
                    MObjectDoubleProp.NONNEGATIVE);
            addProp("Tail width", "tailWidth", 6, arrow(false, MPolyline.TAIL), 0,
                    MObjectDoubleProp.NONNEGATIVE);
        }
        if (twoPointLines) {
            addProp("Arc angle", "arcAngle", 1, arcAngle(), 0, MObjectDoubleProp.REAL);
        }
        if (texts) {
            // Font scale is not read from the objects, so its field always starts empty and has to
            // be typed to change anything.
            addProp("Font scale", "fontScale", 8, null, 1, MObjectDoubleProp.POSITIVE);
        }
        if (objects.length > 0) {
            color = objects[0].getColor();
            colorButton = new JButton("Color...");
            colorButton.setActionCommand("color");
            colorButton.addActionListener(this);
            // The colour button goes below the property rows, in column 1, which constraints
            // aligns right and stretches.
            GridBagConstraints gbc = constraints(props.size(), 1);
            add(colorButton, gbc);
        }
    }

    private GridBagConstraints constraints(int row, int col)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = col;
        gbc.gridy = row;
        gbc.anchor = (col == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        gbc.fill = (col == 0) ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
        gbc.weightx = col;
        // weightx equals the column number, so only column 1, the fields, takes extra width.
        gbc.insets = new Insets(2, 4, 2, 4);
        return gbc;
    }

    private void addProp(String label, String cmd, int medcmd, Double v, double defv2set,
                         int allowed)
    {
        // with differing values no typed value counts as the default
        double defv = (v != null) ? v.doubleValue() : Double.NaN;
        MObjectDoubleProp p = new MObjectDoubleProp(cmd, medcmd, v, defv, defv2set, allowed);
        JTextField f = new JTextField((v != null) ? format(v.doubleValue()) : "", 8);
        f.setActionCommand(cmd);
        int row = props.size();
        add(new JLabel(label), constraints(row, 0));
        add(f, constraints(row, 1));
        props.add(p);
        fields.add(f);
    }

    private static String format(double d)
    {
        // A whole number below 1e9 in size is shown without a fraction, e.g. 2.0 as "2", while 2.5
        // or 1e12 go through String.valueOf(double).
        return (d == Math.rint(d) && Math.abs(d) < 1e9) ? String.valueOf((long) d)
            : String.valueOf(d);
    }

    /** The common value of a property, or null if the objects differ. */
    private Double common(double[] v)
    {
        // Every value is compared with the first by ==; thicknesses {1, 1, 2} give null, so the
        // field starts empty, and an empty array also gives null.
        for (int i = 1; i < v.length; i++) {
            if (v[i] != v[0]) {
                return null;
            }
        }
        return (v.length > 0) ? Double.valueOf(v[0]) : null;
    }

    private Double thickness()
    {
        // Called only when every object is an MPolyline, which makes the cast hold; the same holds
        // for arrow and arcAngle.
        double[] v = new double[objects.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = ((MPolyline) objects[i]).getThickness();
        }
        return common(v);
    }

    private Double arrow(boolean length, int end)
    {
        double[] v = new double[objects.length];
        for (int i = 0; i < v.length; i++) {
            MPolyline l = (MPolyline) objects[i];
            v[i] = length ? l.getArrowLength(end) : l.getArrowWidth(end);
        }
        return common(v);
    }

    private Double arcAngle()
    {
        double[] v = new double[objects.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = ((MPolyline) objects[i]).getArcAngle();
        }
        return common(v);
    }

    public void actionPerformed(ActionEvent ev)
    {
        if ("color".equals(ev.getActionCommand())) {
            // The chooser is parented to the dialog when there is one and starts at the current
            // colour; Cancel returns null and keeps it.
            Color c = JColorChooser.showDialog(dialog != null ? dialog : this, "Color", color);
            if (c != null) {
                color = c;
                colorSet = true;
            }
        }
    }

    /**
     * Reads the fields. A field that is not a number of the allowed kind is reported in a message
     * box.
     * @return true if a field holds a bad value
     */
    public boolean hasBadValue()
    {
        // Empty fields are skipped, so setValue is never called for them; the first bad field gets
        // the focus and ends the check.
        for (int i = 0; i < props.size(); i++) {
            String s = fields.get(i).getText().trim();
            if (s.length() == 0) {
                continue;
            }
            try {
                props.get(i).setValue(s);
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dialog != null ? dialog : this, ex.getMessage(),
                                              TITLE, JOptionPane.ERROR_MESSAGE);
                fields.get(i).requestFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the changed values to the objects through the editor.
     */
    public void performChanges()
    {
        MolEditor med = sketchPanel.getEditor();
        for (MObjectDoubleProp p : props) {
            if (!p.isSet()) {
                continue;
            }
            Double v = p.getValue();
            // A set prop whose value is null gets the defv2set given in addProp, e.g. 0 for
            // thickness or 1 for font scale.
            double d = (v != null) ? v.doubleValue() : p.getDefaultValueToSet();
            for (int i = 0; i < objects.length; i++) {
                med.edit(p.getMolEditorCommand(), objects[i], d);
            }
        }
        if (colorSet) {
            for (int i = 0; i < objects.length; i++) {
                // The colour is applied with editor command 0 and the Color itself, one edit call
                // per object.
                med.edit(0, objects[i], color);
            }
        }
    }
}
