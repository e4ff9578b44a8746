package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Abstract base class for all plugin tab parameter items.
 *
 */
public abstract class ParameterItem implements ActionListener {
	
	protected String key = null;

	Component[] components = null;

	// dependency list (key-value range pairs)
	Properties dependencies = null;

	// list of action listeners
	ArrayList listeners = null;

	// if this item is disabled by a dependency item,
	// the corresponding item is set here
	ParameterItem disabledBy = null;

	public ParameterItem(String key) {
		this.key = key;
	}

	public final String getKey() {
		return key;
	}

	public final Component[] getComponents() {
		return components;
	}

	/**
	 * Returns the item's current value (stored or not).
	 */
	public abstract String getValue();

	public abstract void save();

	public abstract void reload();

	/**
	 * Verifies the current parameter value and returns an error message
	 * or null if no problem was detected.
	 *
	 * <p>By default no parameter verification is performed
	 * and null is returned.</p>
	 *
	 */
	public String verify() {
		return null;
	}

	/**
	 * Returns true if current parameter value is included in given range.
	 * The default implementation compares the formatted string representation
	 * with the given range.
	 *
	 */
	public boolean isValueInRange(String range) {
		return range.equals(getValue());
	}

	/**
	 * Sets item dependencies.
	 */
	public void setDependency(String depkey, String deprange) {
		if (dependencies == null) {
			dependencies = new Properties();
		}
		dependencies.setProperty(depkey, deprange);
	}

	public void setEnabled(boolean enabled) {
		for (int i = 0; i < components.length; i++) {
			components[i].setEnabled(enabled);
		}
	}

	public boolean isEnabled() {
		return disabledBy == null;
	}

	// Action listener interface implementation

	public void actionPerformed(ActionEvent e) {
		// this method is used for internal dependency checking

		Object o = e.getSource();
		if (o instanceof ParameterItem) {
			ParameterItem source = (ParameterItem)o;
			String range = dependencies.getProperty(source.getKey());
			if (range != null) {
				boolean inrange = source.isValueInRange(range);
				if (inrange) {
					// check enabled state
					if (disabledBy == source) {
						// enable if disabled by the given item
						setEnabled(true);
						disabledBy = null;
					}
				}
				else {
					// disable if not disabled by any other item
					if (disabledBy == null) {
						setEnabled(false);
						disabledBy = source;
					}
				}
			}
		}
	}

	public void addActionListener(ActionListener l) {
		if (listeners == null) {
			listeners = new ArrayList();
		}
		listeners.add(l);
	}

	protected final void notifyListeners() {
		if (listeners != null) {
			ActionEvent e = new ActionEvent(this, 0, null);
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				ActionListener l = (ActionListener)it.next();
				l.actionPerformed(e);
			}
		}
	}
}
