package beldetia.marvin.common.swing;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item made for a toggle action.
 * Besides the label, mnemonic, accelerator and enabled state, its selected state follows
 * the action's "selected" property, and clicking it sets that property (through
 * ToggleButtonAction.actionPerformed).
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * The object the action works on, returned by getCurrentTarget; may be null.
     */
    private Object target;

    /**
     * Copies the action's "selected" property to this component; removed again by
     * removeFromAction.
     */
    private transient SelectedStateLink selectedLink;

    public ActionCheckBoxMenuItem(ToggleButtonAction a) {
        this(a, null);
    }

    /**
     * @param a the toggle action
     * @param t the target handed to the action when the item fires
     */
    public ActionCheckBoxMenuItem(ToggleButtonAction a, Object t) {
        super(a);
        target = t;
        selectedLink = SelectedStateLink.link(this, a);
    }

    /** Unbinds the component from its action, so the action no longer keeps it alive. */
    public void removeFromAction() {
        SelectedStateLink.unlink(this, selectedLink);
        selectedLink = null;
        target = null;
    }

    public Object getCurrentTarget() {
        return target;
    }
}
