package beldetia.marvin.common.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Keeps a button's selected state equal to its toggle action's "selected" property, until the
 * button is unbound from the action.
 */
final class SelectedStateLink implements PropertyChangeListener {
    private final AbstractButton button;

    private SelectedStateLink(AbstractButton button) {
        this.button = button;
    }

    static SelectedStateLink link(AbstractButton button, ToggleButtonAction a) {
        button.setSelected(a.isSelected());
        SelectedStateLink l = new SelectedStateLink(button);
        a.addPropertyChangeListener(l);
        return l;
    }

    public void propertyChange(PropertyChangeEvent ev) {
        if ("selected".equals(ev.getPropertyName())) {
            button.setSelected(Boolean.TRUE.equals(ev.getNewValue()));
        }
    }

    /** Unbinds the button from its action, so the action no longer keeps it alive. */
    static void unlink(AbstractButton button, SelectedStateLink l) {
        Action a = button.getAction();
        if (a != null && l != null) {
            a.removePropertyChangeListener(l);
        }
        button.setAction(null);
    }
}
