package beldetia.marvin.common.swing.modules;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A font family combo box and an editable font size combo box, each with an optional label.
 * A change made by the user marks the label (see {@link #setProp}) and is sent to the action
 * listeners with this object as source and the command "fontFamily" or "fontSize"; closing a
 * popup sends "fontFamilySizePopupClosed". Values set by the program send nothing.
 */
public class FontFamilySizeComponents implements ActionListener, PopupMenuListener {

    /** The sizes offered in the size box. */
    private static final double[] SIZES = {
        6, 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72
    };

    private static final DecimalFormat SIZE_FORMAT =
        new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));

    private final JLabel familyLabel;
    private final JLabel sizeLabel;
    private final JComboBox familyCombo;
    private final JComboBox sizeCombo;
    private final Vector listeners = new Vector();
    private boolean familyChanged = false;
    private boolean sizeChanged = false;
    private boolean setting = false;
    private double lastSize;

    /**
     * Creates the components.
     * @param familyText label of the family box, null for none
     * @param family the selected family, null for none
     * @param sizeText label of the size box, null for none
     * @param size the selected size, 0 for none
     */
    public FontFamilySizeComponents(String familyText, String family, String sizeText,
                                    double size) {
        familyLabel = familyText != null ? new JLabel(familyText) : null;
        sizeLabel = sizeText != null ? new JLabel(sizeText) : null;
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames();
        familyCombo = new JComboBox(names);
        String[] sizes = new String[SIZES.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = formatFontSize(SIZES[i]);
        }
        sizeCombo = new JComboBox(sizes);
        sizeCombo.setEditable(true);
        sizeCombo.setPrototypeDisplayValue("0000");
        Component editor = sizeCombo.getEditor().getEditorComponent();
        if (editor instanceof JTextField) {
            ((JTextField) editor).setColumns(4);
        }
        if (familyLabel != null) {
            familyLabel.setLabelFor(familyCombo);
        }
        if (sizeLabel != null) {
            sizeLabel.setLabelFor(sizeCombo);
        }
        setSelectedFontFamily(family);
        setSelectedSize(size);
        familyCombo.setActionCommand("fontFamily");
        sizeCombo.setActionCommand("fontSize");
        familyCombo.addActionListener(this);
        sizeCombo.addActionListener(this);
        familyCombo.addPopupMenuListener(this);
        sizeCombo.addPopupMenuListener(this);
    }

    /**
     * Formats a font size: whole sizes without decimals ("12"), others with one ("10.5").
     */
    public static String formatFontSize(double size) {
        synchronized (SIZE_FORMAT) {
            return SIZE_FORMAT.format(size);
        }
    }

    /**
     * Marks a label as belonging to a value the user has set: its text turns bold.
     */
    public static void setProp(JLabel label) {
        if (label != null) {
            Font f = label.getFont();
            if (f != null) {
                label.setFont(f.deriveFont(Font.BOLD));
            }
        }
    }

    /**
     * Returns the labels (those given) and the boxes in their order on screen.
     */
    public JComponent[] getJComponents() {
        Vector v = new Vector();
        if (familyLabel != null) {
            v.addElement(familyLabel);
        }
        v.addElement(familyCombo);
        if (sizeLabel != null) {
            v.addElement(sizeLabel);
        }
        v.addElement(sizeCombo);
        JComponent[] c = new JComponent[v.size()];
        v.copyInto(c);
        return c;
    }

    /**
     * Adds a listener of the user's changes.
     */
    public void addActionListener(ActionListener l) {
        listeners.addElement(l);
    }

    public String getSelectedFontFamily() {
        return (String) familyCombo.getSelectedItem();
    }

    /**
     * Selects a family; null or an unknown name clears the selection.
     */
    public void setSelectedFontFamily(String family) {
        setting = true;
        try {
            familyCombo.setSelectedItem(null);
            if (family != null) {
                familyCombo.setSelectedItem(family);
            }
        } finally {
            setting = false;
        }
    }

    /**
     * Returns the size shown, 0 if none or if the text is not a positive number.
     */
    public double getSelectedSize() {
        Object o = sizeCombo.getSelectedItem();
        if (o == null) {
            return 0.0;
        }
        try {
            double d = Double.parseDouble(o.toString().trim());
            return d > 0 ? d : 0.0;
        } catch (NumberFormatException ex) {
            return 0.0;
        }
    }

    /**
     * Shows a size; 0 clears the box.
     */
    public void setSelectedSize(double size) {
        setting = true;
        try {
            sizeCombo.setSelectedItem(size > 0 ? formatFontSize(size) : null);
            lastSize = size > 0 ? size : 0.0;
        } finally {
            setting = false;
        }
    }

    /**
     * Returns the selected font in the given style; null without a family or a size.
     */
    public Font getSelectedFont(int style) {
        String family = getSelectedFontFamily();
        double size = getSelectedSize();
        if (family == null || size <= 0) {
            return null;
        }
        return new Font(family, style, 1).deriveFont((float) size);
    }

    public boolean isFontFamilyChanged() {
        return familyChanged;
    }

    public boolean isFontSizeChanged() {
        return sizeChanged;
    }

    public void setFontFamilyLabel(String s) {
        if (familyLabel != null) {
            familyLabel.setText(s);
        }
    }

    public void setFontFamilyToolTip(String s) {
        familyCombo.setToolTipText(s);
    }

    public void setSizeLabel(String s) {
        if (sizeLabel != null) {
            sizeLabel.setText(s);
        }
    }

    public void setSizeToolTip(String s) {
        sizeCombo.setToolTipText(s);
    }

    /**
     * Handles the boxes' events: a user's change is marked and passed on.
     */
    public void actionPerformed(ActionEvent ev) {
        if (setting) {
            return;
        }
        String cmd;
        if (ev.getSource() == familyCombo) {
            if (familyCombo.getSelectedItem() == null) {
                return;
            }
            familyChanged = true;
            setProp(familyLabel);
            cmd = "fontFamily";
        } else {
            double size = getSelectedSize();
            if (size <= 0) {
                // not a size: the last valid one is shown again
                setSelectedSize(lastSize);
                return;
            }
            if (size == lastSize) {
                // the same size again (an edit fires twice)
                return;
            }
            lastSize = size;
            sizeChanged = true;
            setProp(sizeLabel);
            cmd = "fontSize";
        }
        fire(cmd);
    }

    private void fire(String cmd) {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
        for (int i = 0; i < listeners.size(); i++) {
            ((ActionListener) listeners.elementAt(i)).actionPerformed(e);
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        fire("fontFamilySizePopupClosed");
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
