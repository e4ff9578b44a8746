package beldetia.marvin.common.swing;

import javax.swing.JToggleButton;

/**
 * A toggle button made for a toggle action.
 * Besides the label, mnemonic, accelerator and enabled state, its selected state follows
 * the action's "selected" property, and clicking it sets that property (through
 * ToggleButtonAction.actionPerformed).
 */
public class ActionToggleButton extends JToggleButton implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Copies the action's "selected" property to this component; removed again by
     * removeFromAction.
     */
    private transient SelectedStateLink selectedLink;

    public ActionToggleButton(ToggleButtonAction a) {
        super(a);
        selectedLink = SelectedStateLink.link(this, a);
    }

    /** Unbinds the component from its action, so the action no longer keeps it alive. */
    public void removeFromAction() {
        SelectedStateLink.unlink(this, selectedLink);
        selectedLink = null;
    }

    public Object getCurrentTarget() {
        return null;
    }
}
