package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item made for an action. It takes its label, mnemonic, accelerator and enabled state from
 * the action, and it hands the action the target object given at construction when it fires.
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * The object the action works on, returned by getCurrentTarget; may be null.
     */
    private Object target;

    public ActionMenuItem(Action a) {
        this(a, null);
    }

    /**
     * @param a the action
     * @param t the target handed to the action when the item fires
     */
    public ActionMenuItem(Action a, Object t) {
        super(a);
        target = t;
    }

    /** Unbinds the item from its action, so the action no longer keeps it alive. */
    public void removeFromAction() {
        setAction(null);
        target = null;
    }

    public Object getCurrentTarget() {
        return target;
    }
}
