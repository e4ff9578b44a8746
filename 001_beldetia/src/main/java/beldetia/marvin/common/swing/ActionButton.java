package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A push button made for an action: label, icon, mnemonic and enabled state come from the
 * action, and a click fires it.
 */
public class ActionButton extends JButton implements MActionComponent {
    private static final long serialVersionUID = 1L;

    public ActionButton(Action a) {
        super(a);
    }

    /** Unbinds the button from its action. */
    public void removeFromAction() {
        setAction(null);
    }

    /** A button has no target of its own. */
    public Object getCurrentTarget() {
        return null;
    }
}
