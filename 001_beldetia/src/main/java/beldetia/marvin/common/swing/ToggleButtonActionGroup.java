package beldetia.marvin.common.swing;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * A group of toggle actions of which at most one is selected, like radio buttons. Each entry has
 * a value and a label; entry i is a ToggleButtonAction whose command is
 * <code>name + "-" + value</code> (for example "clean2d-O1"). Choosing an entry (menu item or
 * accelerator) first selects it, which fires a property change named after the group with the old
 * and new values, and then passes the entry's action event on to the group's action listeners.
 */
public class ToggleButtonActionGroup implements ActionListener, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * addTo flag: the second argument of addTo gives the items per row instead of per column.
     */
    public static final int HORIZONTAL = 1;

    private final String name;
    private final Object[] values;
    private final ToggleButtonAction[] actions;
    private int selectedIndex = -1;
    private final Vector actionListeners = new Vector();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * The menu items made by addTo, unbound from their actions by cleanup.
     */
    private transient Vector items = new Vector();

    /**
     * Creates the group.
     * @param name   the group name: the property name of the change events and the command prefix
     * @param values the entry values (one may be null)
     * @param labels the entry labels, at least as many as values; a label may start with a
     *               'c' mnemonic prefix as in MAction
     */
    public ToggleButtonActionGroup(String name, Object[] values, String[] labels) {
        this.name = name;
        this.values = values;
        actions = new ToggleButtonAction[values.length];
        for (int i = 0; i < values.length; i++) {
            actions[i] = new ToggleButtonAction(name + "-" + values[i], labels[i]);
            actions[i].addActionListener(this);
        }
    }

    /** Returns the index of the selected entry, or -1 if none is selected. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects entry i (-1 selects none). The entries' selected states are always brought in line;
     * a property change is fired only when the selection changes.
     */
    public void setSelectedIndex(int i) {
        if (i < -1 || i >= actions.length) {
            throw new IllegalArgumentException("no entry " + i + " in group " + name);
        }
        int old = selectedIndex;
        selectedIndex = i;
        for (int j = 0; j < actions.length; j++) {
            actions[j].setSelected(j == i);
        }
        if (old != i) {
            changeSupport.firePropertyChange(name, old < 0 ? null : values[old],
                    i < 0 ? null : values[i]);
        }
    }

    /** Returns the value of the selected entry, or null if none is selected. */
    public Object getValue() {
        return selectedIndex < 0 ? null : values[selectedIndex];
    }

    /**
     * Selects the entry with the given value. Null selects the entry whose value is null, or none
     * if there is no such entry.
     * @throws IllegalArgumentException if no entry has the (non-null) value
     */
    public void setValue(Object v) {
        for (int i = 0; i < values.length; i++) {
            if (v == null ? values[i] == null : v.equals(values[i])) {
                setSelectedIndex(i);
                return;
            }
        }
        if (v != null) {
            throw new IllegalArgumentException(v + " is not a value of group " + name);
        }
        setSelectedIndex(-1);
    }

    /** Enables or disables every entry. */
    public void setEnabled(boolean b) {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setEnabled(b);
        }
    }

    /** Enables or disables entry i. */
    public void setEnabled(int i, boolean b) {
        actions[i].setEnabled(b);
    }

    public boolean isEnabled(int i) {
        return actions[i].isEnabled();
    }

    /** Sets the accelerator key shown for entry i (bound by initInputMap). */
    public void setAccelerator(int i, KeyStroke k) {
        actions[i].putValue(Action.ACCELERATOR_KEY, k);
    }

    /**
     * Binds the accelerators of the entries in the component's input map of the given condition,
     * so the keys choose the entries.
     */
    public void initInputMap(JComponent c, int condition) {
        for (int i = 0; i < actions.length; i++) {
            KeyStroke k = (KeyStroke) actions[i].getValue(Action.ACCELERATOR_KEY);
            if (k != null) {
                String cmd = actions[i].getActionCommand();
                c.getInputMap(condition).put(k, cmd);
                c.getActionMap().put(cmd, actions[i]);
            }
        }
    }

    /** Adds the entries to the menu, in one column, without target. */
    public void addTo(JMenu menu, int n, int flags) {
        addTo(menu, n, flags, null);
    }

    /**
     * Adds a radio button menu item for each entry.
     * @param menu  the menu
     * @param n     0 for one column; otherwise the items are laid out in columns of n items
     *              (rows of n items with the HORIZONTAL flag), and the menu should hold nothing
     *              else
     * @param flags HORIZONTAL and the MAction addTo flags (AUTORM, NO_MNEMONIC,
     *              DISABLE_ACCELERATOR, ...)
     * @param t     the target handed to the entry action when an item fires
     */
    public void addTo(JMenu menu, int n, int flags, Object t) {
        int count = actions.length;
        ActionRadioButtonMenuItem[] mis = new ActionRadioButtonMenuItem[count];
        for (int i = 0; i < count; i++) {
            mis[i] = new ActionRadioButtonMenuItem(actions[i], t);
            actions[i].setMenuItem(mis[i], flags);
            if (items == null) items = new Vector();
            items.addElement(mis[i]);
        }
        JPopupMenu popup = menu.getPopupMenu();
        if (n <= 0 || n >= count) {
            for (int i = 0; i < count; i++) menu.add(mis[i]);
        } else if ((flags & HORIZONTAL) != 0) {
            popup.setLayout(new GridLayout(0, n));
            for (int i = 0; i < count; i++) menu.add(mis[i]);
        } else {
            // GridLayout fills rows first, so the items are added row by row in column-major
            // order, with empty cells after the last item of the last column.
            int cols = (count + n - 1) / n;
            popup.setLayout(new GridLayout(n, cols));
            for (int r = 0; r < n; r++) {
                for (int c = 0; c < cols; c++) {
                    int i = c * n + r;
                    if (i < count) menu.add(mis[i]);
                    else popup.add(new JLabel());
                }
            }
        }
        if ((flags & MAction.AUTORM) != 0) {
            for (int i = 0; i < count; i++) new ActionMenuItemCleanUp(menu, mis[i]);
        }
    }

    /** Unbinds every menu item made by addTo from its action. */
    public void cleanup() {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            ((MActionComponent) items.elementAt(i)).removeFromAction();
        }
        items.removeAllElements();
    }

    /**
     * Called by the entry actions: selects the entry and passes its event on.
     */
    public void actionPerformed(ActionEvent ev) {
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] == ev.getSource()) {
                setSelectedIndex(i);
                break;
            }
        }
        Object[] ls = actionListeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((ActionListener) ls[i]).actionPerformed(ev);
        }
    }

    public void addActionListener(ActionListener l) {
        if (!actionListeners.contains(l)) actionListeners.addElement(l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.removeElement(l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }
}
