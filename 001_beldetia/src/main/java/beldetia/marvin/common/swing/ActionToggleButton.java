package beldetia.marvin.common.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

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
    private transient PropertyChangeListener selectedListener;

    public ActionToggleButton(ToggleButtonAction a) {
        super(a);
        link(a);
    }

    private void link(ToggleButtonAction a) {
        setSelected(a.isSelected());
        selectedListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                if ("selected".equals(ev.getPropertyName())) {
                    setSelected(Boolean.TRUE.equals(ev.getNewValue()));
                }
            }
        };
        a.addPropertyChangeListener(selectedListener);
    }

    /** Unbinds the component from its action, so the action no longer keeps it alive. */
    public void removeFromAction() {
        javax.swing.Action a = getAction();
        if (a != null && selectedListener != null) {
            a.removePropertyChangeListener(selectedListener);
        }
        selectedListener = null;
        setAction(null);
    }

    public Object getCurrentTarget() {
        return null;
    }
}
