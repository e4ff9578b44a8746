/*
 * Builds a Swing panel for editing text font attributes: family and size through
 * FontFamilySizeComponents, style through a combo of four localized names, and color through a
 * chooser button with a reset button. The constructor places the font row, an optional color row
 * and a message panel in a GridBagLayout, arranged by the option bit flags. User actions arrive in
 * actionPerformed, which raises per-attribute "changed" flags and marks the matching label through
 * FontFamilySizeComponents.setProp; callers then read the selections and the is...Changed getters.
 * The color chooser pane may be shared with other panels.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;

//implements GUI with properties: font family, style, size, color
public class FontAttrPanel extends JPanel implements ActionListener {
    /**
     * Bit flags combined with | into the constructor's opts. F_NO_STYLE leaves out the style
     * controls, F_COLOR adds the color controls, F_FONT_LINE keeps the style on the family/size
     * row, and F_COLOR_LINE puts the color row under the font controls. For example, opts =
     * F_COLOR | F_COLOR_LINE = 10.
     */
    public static final int F_NO_STYLE = 1;
    public static final int F_COLOR = 2;
    public static final int F_FONT_LINE = 4;
    public static final int F_COLOR_LINE = 8;


    private static final ResourceBundle RESOURCES;
    /**
     * Index 0..3 is plain, bold, italic, bold-italic, which matches the values of java.awt.Font's
     * PLAIN, BOLD, ITALIC and BOLD|ITALIC, so a combo index is passed on directly as a Font style.
     */
    private static final String[] FONT_STYLES;
    private String panelTitle;
    private JColorChooser colorChooserPane; //not owned by this FontAttrPanel


    //font property gui components
    private FontFamilySizeComponents fontFamilySizeComps;
    private JLabel fontStyleLabel;
    /**
     * actionPerformed compares the combo's index with this value, so only a selection that differs
     * from it counts as a style change.
     */
    private int lastStyleVal; //in order to get the changes of the style
    private JComboBox fontStyleCombo;
    private String defaultFontType;
    /**
     * Once true it stays true; no shown method clears it.
     */
    private boolean fontStyleSet = false;
    //color property gui components
    private JLabel textColorLabel;
    private JButton textColorButton;
    private Color textColorVal;
    private boolean textColorSet = false;
    private JButton resetColorButton;

    /**
     * Lazily filled cache of this class, shared by the static initializer and createColorChooser.
     */
    static Class fontAttrPanelClass;

    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle((fontAttrPanelClass == null ? (fontAttrPanelClass = classForName("beldetia.marvin.common.swing.modules.FontAttrPanel")) : fontAttrPanelClass).getName());
        } catch (MissingResourceException ex) {
            System.err.println("FontAttrPanel.properties not found");
            // The JVM exits here, so RESOURCES is never null once the class has loaded.
            System.exit(1);
        }
        RESOURCES = rc;
        FONT_STYLES = new String[4];
        FONT_STYLES[0] = rc.getString("fontStyle.Plain");
        FONT_STYLES[1] = rc.getString("fontStyle.Bold");
        FONT_STYLES[2] = rc.getString("fontStyle.Italic");
        FONT_STYLES[3] = rc.getString("fontStyle.BoldItalic");
    }

    /**
     * style is used as a combo index and must be 0..3, since JComboBox rejects an index at or
     * above the item count; opts is an OR of the F_ flags.
     */
    public FontAttrPanel(String title, int opts,
                         String fontFamily, int style, double size,
                         Color color, Component msgcomponent,
                         JColorChooser colorchpane) {
        panelTitle = title;
        colorChooserPane = colorchpane;

        if (title != null)
            SwingUtil.decorateSubPanel(this, title);

        ResourceBundle rc = RESOURCES;

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();


        //font property GUI elements
        JPanel fpanel = new JPanel();
        GridBagLayout fgbl = new GridBagLayout();
        GridBagConstraints fgbc = SwingUtil.createTopLeftConstraints();

        fpanel.setLayout(fgbl);
        fgbc.insets.right = 10;

        fontFamilySizeComps = new FontFamilySizeComponents(rc.getString("fontLabel"), fontFamily,
                rc.getString("fontSizeLabel"), size);
        JComponent[] comps = fontFamilySizeComps.getJComponents();
        // Each family/size component takes the next column of the first row, so gridx ends equal
        // to the component count.
        for (int i = 0; i < comps.length; ++i) {
            fgbl.setConstraints(fpanel.add(comps[i]), fgbc);
            ++fgbc.gridx;
        }

        // The combo is built and listens even when F_NO_STYLE hides it, so getSelectedStyle still
        // returns the initial style.
        fontStyleCombo = new JComboBox<>(FONT_STYLES);
        lastStyleVal = style;
        // Set before the listener is attached, so the initial selection does not reach
        // actionPerformed as a change.
        fontStyleCombo.setSelectedIndex(style);
        fontStyleCombo.setActionCommand("fontStyle");
        fontStyleCombo.addActionListener(this);
        if ((opts & F_NO_STYLE) == 0) {
            fontStyleLabel = new JLabel(rc.getString("fontStyleLabel"));
            // F_FONT_LINE continues the first row; otherwise the style starts a new row at column
            // 0, where the label right-aligns and takes the spare width so it sits against the
            // combo.
            if ((opts & F_FONT_LINE) != 0) {
                ++fgbc.gridx;
            } else {
                fgbc.gridx = 0;
                ++fgbc.gridy;
                fgbc.insets.top = 5;
                fgbc.fill = GridBagConstraints.HORIZONTAL;
                fgbc.weightx = 1.0;
                fontStyleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            fgbl.setConstraints(fpanel.add(fontStyleLabel), fgbc);
            ++fgbc.gridx;
            // Fill and weight are reset so the combo keeps its preferred size.
            fgbc.fill = GridBagConstraints.NONE;
            fgbc.weightx = 0.0;
            fgbl.setConstraints(fpanel.add(fontStyleCombo), fgbc);
        }

        // The font panel spans two columns and two rows, which leaves room for the color panel
        // either beside it or below it.
        gbc.gridwidth = 2;
        gbc.gridheight = 2;

        gbl.setConstraints(add(fpanel), gbc);


        JPanel cpanel = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();
        GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();
        cgbc.insets.right = 10;

        cpanel.setLayout(cgbl);

        // Label and button are built whatever the flags, so setTextColorProp and setTextColor
        // still act on them when F_COLOR is clear.
        textColorLabel = new JLabel(rc.getString("colorLabel"));
        textColorVal = color;
        textColorButton = createColorChooser(this, "textColor", textColorVal);
        textColorSet = false;

        // Only with F_COLOR does the color panel get controls and shrink to a single cell.
        if ((opts & F_COLOR) != 0) {
            gbc.gridwidth = 1;
            gbc.gridheight = 1;


            // With F_COLOR_LINE the color panel moves two rows down, under the font panel;
            // otherwise it moves two columns right, beside it.
            if ((opts & F_COLOR_LINE) != 0) {
                cgbc.gridx = 0;
                gbc.insets.top = 5;
                gbc.gridy += 2;
            } else {
                ++cgbc.gridx;
                cgbc.insets.top = 0;
                gbc.insets.left = 10;
                gbc.gridx += 2;
            }

            cgbl.setConstraints(cpanel.add(textColorLabel), cgbc);
            ++cgbc.gridx;
            cgbl.setConstraints(cpanel.add(textColorButton), cgbc);
            ++cgbc.gridx;
            cgbc.weightx = 1.0;
            cgbc.weighty = 1.0;
            resetColorButton = createResetColorButton(this, "resetTextColor");
            cgbl.setConstraints(cpanel.add(resetColorButton), cgbc);
        }


        // The color panel is added even when it holds no controls.
        gbl.setConstraints(add(cpanel), gbc);


        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // With F_COLOR_LINE the message panel goes one column right of the color panel's cell;
        // otherwise one row below it. Its weights give it the leftover space.
        if ((opts & F_COLOR_LINE) != 0) {
            ++gbc.gridx;
        } else {
            ++gbc.gridy;
        }
        JPanel msgpanel = createMessagePanel(msgcomponent);
        gbl.setConstraints(add(msgpanel), gbc);
    }

    //creates the panel containg a single component (for displaying cursor icon, flag icon etc.)
    private static JPanel createMessagePanel(Component comp) {
        JPanel p = new JPanel();
        GridBagLayout gbl = new GridBagLayout();

        p.setLayout(gbl);

        if (comp != null) {
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;

            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.SOUTHEAST;

            comp.setBackground(p.getBackground());
            comp.setForeground(p.getForeground());

            gbl.setConstraints(p.add(comp), gbc);
        }
        return p;
    }


    /**
     * Sets the set flag
     */
    public void actionPerformed(ActionEvent ev) {
        ev.getSource();
        String cmd = ev.getActionCommand();

        // The three commands come from the style combo, the color button and the reset button set
        // up in the constructor; any other command is ignored.
        if (cmd.equals("fontStyle")) {
	        // Only the first differing selection is recorded. With initial style 1, picking 2
	        // stores 2, sets the flag and marks the label; later picks change nothing here.
	        if (!fontStyleSet)
	            if (lastStyleVal != fontStyleCombo.getSelectedIndex()) {
	                lastStyleVal = fontStyleCombo.getSelectedIndex();
	                fontStyleSet = true;
	                FontFamilySizeComponents.setProp(fontStyleLabel);
	            }
	    } else if (cmd.equals("textColor")) {
	        // A null result leaves the color and its flag unchanged.
	        Color c = chooseColor(this, textColorVal);
	        if (c != null)
	            setTextColorProp(c);
	    } else if (cmd.equals("resetTextColor")) {
	        // Reset stores a null color and still counts as a change, so isColorChanged can be
	        // true while getSelectedColor returns null.
	        setTextColorProp(null);
	    }
    }

    ////////////FONT FAMILY, STYLE, SIZE////////////////////

    public String getSelectedFontFamily() {
        return fontFamilySizeComps.getSelectedFontFamily();
    }

    public void setFontFamilyLabel(String s) {
        fontFamilySizeComps.setFontFamilyLabel(s);
    }

    public void setFontFamilyToolTip(String s) {
        fontFamilySizeComps.setFontFamilyToolTip(s);
    }

    public void setSizeLabel(String s) {
        fontFamilySizeComps.setSizeLabel(s);
    }

    public void setSizeToolTip(String s) {
        fontFamilySizeComps.setSizeToolTip(s);
    }

    public void setSelectedFontFamily(String name) {
        fontFamilySizeComps.setSelectedFontFamily(name);
    }

    public int getSelectedStyle() {
        return fontStyleCombo.getSelectedIndex();
    }

    /**
     * lastStyleVal is updated first, so the event the combo fires for the new index matches it and
     * is not counted as a user change.
     */
    public void setSelectedStyle(int style) {
        lastStyleVal = style;
        fontStyleCombo.setSelectedIndex(style);
    }

    public String getSelectedStyleStr() {
        return (String) fontStyleCombo.getSelectedItem();
    }

    /**
     * Matches against the localized style names; an unknown string leaves the selection as it was.
     * Unlike setSelectedStyle it does not update lastStyleVal.
     */
    public void setSelectedStyleStr(String str) {
        for (int i = 0; i < fontStyleCombo.getItemCount(); i++) {
            if (fontStyleCombo.getItemAt(i).equals(str))
                fontStyleCombo.setSelectedItem(str);
        }
    }

    public double getSelectedSize() {
        return fontFamilySizeComps.getSelectedSize();
    }

    public void setSelectedSize(double size) {
        fontFamilySizeComps.setSelectedSize(size);
    }

    /**
     * The combo index serves as the Font style value.
     */
    public Font getSelectedFont() {
        return fontFamilySizeComps.getSelectedFont(getSelectedStyle());
    }

    public Color getSelectedColor() {
        return textColorVal;
    }

    /**
     * Only stores the value; unlike setTextColor it leaves the button background alone, and unlike
     * setTextColorProp it leaves the changed flag alone.
     */
    public void setSelectedColor(Color c) {
        this.textColorVal = c;
    }

    public boolean isFontFamilyChanged() {
        return fontFamilySizeComps.isFontFamilyChanged();
    }

    public boolean isFontStyleChanged() {
        return fontStyleSet;
    }

    public boolean isFontSizeChanged() {
        return fontFamilySizeComps.isFontSizeChanged();
    }

    public boolean isColorChanged() {
        return textColorSet;
    }

    /**
     * Static so other panels can reuse it: the label and tooltip come from the bundle, the palette
     * icon is loaded from the classpath, and the background previews the color c.
     */
    public static JButton createColorChooser(ActionListener l, String cmd, Color c) {
        ResourceBundle rc = RESOURCES;
        JButton b = new JButton(rc.getString("colorChoose"));
        b.setToolTipText(rc.getString("colorChooseToolTip"));
        b.setActionCommand(cmd);
        b.addActionListener(l);
        Class cl = fontAttrPanelClass == null ? (fontAttrPanelClass = classForName("beldetia.marvin.common.swing.modules.FontAttrPanel")): fontAttrPanelClass;
        b.setIcon(new ImageIcon(cl.getResource("/beldetia/marvin/common/images/palette_16x16.png")));
        b.setBackground(c);

        return b;
    }

    /**
     * The one-element array lets MolPanel.chooseColor pass a pane back. It is kept only when none
     * was supplied, so later calls reuse the same pane; c is the starting color.
     */
    public Color chooseColor(Component parent, Color c) {
        JColorChooser[] ccpane = new JColorChooser[1];
        ccpane[0] = colorChooserPane;
        c = MolPanel.chooseColor(parent, c, ccpane);
        if (colorChooserPane == null) {
            colorChooserPane = ccpane[0];
        }
        return c;
    }

    public static JButton createResetColorButton(ActionListener l, String cmd) {
        return createResetButton(l, cmd, RESOURCES.getString("colorResetToolTip"));
    }

    /**
     * Shared builder for reset buttons: the caption comes from the bundle and the caller supplies
     * the tooltip.
     */
    private static JButton createResetButton(ActionListener l, String cmd, String tip) {
        ResourceBundle rc = RESOURCES;
        JButton b = new JButton(rc.getString("reset"));
        b.setActionCommand(cmd);
        b.setToolTipText(tip);
        b.addActionListener(l);
        return b;
    }

    /**
     * Sets the color and marks it as changed, highlighting the label only on the first change.
     */
    public void setTextColorProp(Color c) {
        if (textColorButton != null) {
            textColorVal = c;
            textColorButton.setBackground(c);
            if (!textColorSet) {
                textColorSet = true;
                FontFamilySizeComponents.setProp(textColorLabel);
            }
        }
    }

    /**
     * Sets the color silently: neither the changed flag nor the label is touched.
     */
    public void setTextColor(Color c) {
        if (this.textColorButton != null) {
            this.textColorVal = c;
            this.textColorButton.setBackground(c);
        }
    }

    /**
     * Requires a color chooser pane, F_COLOR set and F_NO_STYLE clear, since the pane, the reset
     * button and the style label are all dereferenced. The border is swapped for a gray title when
     * disabling and restored when enabling.
     */
    public void setPanelEnabled(boolean enabled) {
        this.setEnabled(enabled);
        if (!enabled) {
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(null, panelTitle,
                            TitledBorder.LEADING, TitledBorder.TOP, null, Color.gray),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));            
        } else {
            SwingUtil.decorateSubPanel(this, panelTitle);
        }
        int compn = getComponentCount();
        // Disabling a JPanel does not cascade to its children, so each level is walked in turn:
        // direct children here, then the chooser pane, then the family/size components and their
        // children, then the controls inside the subpanels.
        for (int i = 0; i < compn; i++) {
            Component c = getComponent(i);
            c.setEnabled(enabled);
        }
        // The chooser pane may be shared, so this also enables or disables it for its other users.
        AbstractColorChooserPanel cps[] = colorChooserPane.getChooserPanels();
        for (int i = 0; i < cps.length; i++) {
            AbstractColorChooserPanel cp = cps[i];
            cp.setEnabled(enabled);
        }
        int cpn = colorChooserPane.getComponentCount();
        for (int i = 0; i < cpn; i++) {
            Component c = colorChooserPane.getComponent(i);
            c.setEnabled(enabled);
        }
        JComponent jcs[] = this.fontFamilySizeComps.getJComponents();
        for (int i = 0; i < jcs.length; i++) {
            JComponent jcp = jcs[i];
            int jcpn = jcp.getComponentCount();
            for (int j = 0; j < jcpn; j++) {
                Component c = jcp.getComponent(j);
                c.setEnabled(enabled);
            }
            jcp.setEnabled(enabled);
        }
        this.fontStyleLabel.setEnabled(enabled);
        this.fontStyleCombo.setEnabled(enabled);
        this.textColorLabel.setEnabled(enabled);
        this.textColorButton.setEnabled(enabled);
        this.resetColorButton.setEnabled(enabled);
    }

    /**
     * Get the Class related to the given class name.
     *
     * @param      className  the name of the class to get.
     * @return     the <code>Class</code> related to the given class name.
     * @exception  NoClassDefFoundError  if the class was not found.
     */
    static Class classForName(String className) {
        // The checked exception becomes an Error, so the method can be called inside the static
        // initializer and field expressions without a try block.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
