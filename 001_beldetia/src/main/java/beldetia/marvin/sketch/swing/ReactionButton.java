/*
 * Reaction button with two stages. The arrow stage uses behavior 2 and a popup of the four arrow
 * icons; the component stage, for reactant, product or agent, uses behavior 0 and has no menu. The
 * icons field doubles as the stage flag, since it always refers to either ARROW_ICONS or
 * COMPONENT_ICONS. Picking a menu item sets that arrow type on the button's ArrowSM sketch mode
 * and passes the mode to the sketch panel.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.modules.ArrowSM;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Reaction button: draws reaction arrows (type chosen from a popup menu)
 *  or inserts reaction components.
 */
public class ReactionButton extends MenuButton {

    /**
     * Each icon entry is an encoded image string followed by four null slots; setIcons receives
     * the whole array, while createPopup uses only slot 0.
     */
    private static final String ICON_ARROW0_[] = {
        "1000000000000000000300u000F00u3---y-----F0WF00F00E00C000000000000000",
        null, null, null, null};
    private static final String ICON_ARROW1_[] = {
        "1000000000000000000000000CC0SW3y--y--F--Fm1E0CC000000000000000000000",
        null, null, null, null};
    private static final String ICON_ARROW2_[] = {
        "1000000000000000000300u000Fm--3---00u---F--F00F00E00C000000000000000",
        null, null, null, null};
    private static final String ICON_ARROW3_[] = {
        "1000000000000000000300u000Fm--3---000m--Fy--0F00m100C000000000000000",
        null, null, null, null};

    private static final String ICON_REACTANT[] = {
        "10000000000W70000W7U0008C0i100C1m-70-F00C30R00W03C00000U000000000000",
        null, null, null, null};
    private static final String ICON_PRODUCT[] = {
        "100000000000W70000W7UW00060Cm00-F0+-08m00W10320003C00000U00000000000",
        null, null, null, null};
    private static final String ICON_AGENT[] = {
        "100000000000y00000ym3000W1W1000m3F00000F000000C00W1u-VW--10W10030000",
        null, null, null, null};

    /**
     * The array index is the arrow type given to ArrowSM.setType and also the popup item's action
     * command.
     */
    private static final String ARROW_ICONS[][] = {
        ICON_ARROW0_, ICON_ARROW1_, ICON_ARROW2_, ICON_ARROW3_};
    private static final String COMPONENT_ICONS[][] = {
        ICON_REACTANT, ICON_PRODUCT, ICON_AGENT};

    public static final String ARROW_LABEL = "React";
    public static final String COMPONENT_LABELS[] = {
        "Reactant", "Product", "Agent"};

    private static final Font BSFONT = new Font("SansSerif", Font.BOLD, 10);

    public static final int ARROW = 0;
    public static final int COMPONENT = 1;

    private String icons[][] = ARROW_ICONS;
    private int arrowIndex = 0;
    private int componentIndex = 0;
    private SketchPanel sketchPanel = null;
    /**
     * Built during field initialization, before the constructor body runs; createPopup reads only
     * static arrays, so it does not need sketchPanel.
     */
    private JPopupMenu popup = createPopup();
    //serial id
    private static final long serialVersionUID = 563158119930940699L;

    public ReactionButton(SketchPanel mpan, int aind) {
        super(" " + ARROW_LABEL + " ", 2,
                new ArrowSM.Reaction(mpan.getEditor(), Integer.MIN_VALUE));
        sketchPanel = mpan;
        setFont(BSFONT);
        // aind must lie between 0 and 3, because it indexes ARROW_ICONS, which is the current
        // table at this point.
        setArrowStage(aind);
    }

    public int getStage() {
        return icons == ARROW_ICONS ? ARROW : COMPONENT;
    }

    public int getIndex() {
        return icons == ARROW_ICONS ? arrowIndex : componentIndex;
    }

    /**
     * Sets the component stage with the given component index.
     * The button behavior is set as push button.
     */
    public void setComponentStage(int index) {
        // Skips the update when this component is already shown; index must lie between 0 and 2 to
        // match COMPONENT_LABELS and COMPONENT_ICONS.
        if (icons != COMPONENT_ICONS || componentIndex != index) {
            icons = COMPONENT_ICONS;
            componentIndex = index;
            setText(0, COMPONENT_LABELS[componentIndex]);
            setText(1, COMPONENT_LABELS[componentIndex]);
            setIcons(icons[componentIndex]);
            setBehavior(0);
        }
    }

    /**
     * Switches back to the arrow stage, keeping the last arrow index.
     */
    public void setArrowStage() {
        // icons has to be switched back first, because setArrowStage(int) indexes whichever table
        // is current.
        if (icons != ARROW_ICONS) {
            icons = ARROW_ICONS;
            setArrowStage(arrowIndex);
        }
    }

    /**
     * Sets the arrow stage with the given arrow type. Invoked when an item
     * of the popup menu is selected.
     * @param index The index of the arrow icon in the menu.
     */
    public void setArrowStage(int index) {
        // Indexes the current icons table, so it shows an arrow icon only in the arrow stage; from
        // the component stage, go through setArrowStage() instead.
        arrowIndex = index;
        setText(0, ARROW_LABEL);
        setText(1, ARROW_LABEL);
        setIcons(icons[arrowIndex]);
        setBehavior(2);
    }

    /**
     * The superclass handles the long-press timer; here only popup items change the arrow, because
     * their action command is the arrow index. For example, the third item parses "2", shows
     * ICON_ARROW2_ and sets type 2 on the ArrowSM before handing it to the sketch panel.
     */
    public void actionPerformed(ActionEvent ev) {
        super.actionPerformed(ev);
        if (ev.getSource() instanceof JMenuItem) {
            String cmd = ev.getActionCommand();
            setArrowStage(Integer.parseInt(cmd));
            ArrowSM so = (ArrowSM) getSketchMode();
            so.setType(arrowIndex);
            setSketchMode(so);
            sketchPanel.setSketchMode(so, false, false, false, false);
            repaint();
        }
    }

    /**
     * The popup and its corner triangle exist only in the arrow stage.
     */
    protected boolean isMenuEnabled() {
        return getStage() == ARROW;
    }

    protected JPopupMenu getPopup() {
        return popup;
    }

    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem mi;
        for (int i = 0; i < ARROW_ICONS.length; i++) {
            Icon icon = new ImageIcon(mkImg(ARROW_ICONS[i][0], 0xff000000));
            mi = new JMenuItem();
            mi.setIcon(icon);
            mi.addActionListener(this);
            mi.setActionCommand("" + i);
            popup.add(mi);
        }
        return popup;
    }
}
