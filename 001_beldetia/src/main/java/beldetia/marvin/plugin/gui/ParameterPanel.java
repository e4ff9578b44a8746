package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * Parameter panel taking parameter descriptor tab and group arrays and building
 * the corresponding GUI dynamically.
 *
 */
public class ParameterPanel
		extends JPanel
		implements ParameterPanelHandler {

	private ParameterItem[] items = null;
	private LicenseItem licenseItem = null;

	public ParameterPanel(ParameterTab pane, ParameterTab[] tabs) {
		setLayout(new BorderLayout());

		ArrayList itemList = new ArrayList(); // ParameterItem list
		
		// base pane used for plugins with no tabs or information common for all tabs
		if (pane != null) {
			JPanel panel = new JPanel();
			initTabPanel(panel, pane, itemList);
			add(panel, ((tabs != null) ? BorderLayout.SOUTH : BorderLayout.CENTER));
		}

		if (tabs != null) {
			JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			for (int i = 0; i < tabs.length; i++) {
				JPanel panel = new JPanel();
				initTabPanel(panel, tabs[i], itemList);
				tabbedPane.add(tabs[i].title, panel);
			}
			Dimension dim = tabbedPane.getPreferredSize();
			int width = Math.max(tabs.length*80, dim.width); // max width: pane or all tabs (approx)
			tabbedPane.setPreferredSize(new Dimension(width, dim.height));
			add(tabbedPane, BorderLayout.CENTER);
		}
		items = new ParameterItem[itemList.size()];
		itemList.toArray(items); // convert to array
		addDependencyListeners();
	}
	
	private void initTabPanel(JPanel panel, ParameterTab tab, ArrayList itemList) {

		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		for (int i = 0; i < tab.groups.length; i++) {
			itemList.addAll(Arrays.asList(tab.groups[i].items));

			gbc.gridy++;
			JPanel subpanel = new JPanel();
			initTabPanelGroup(subpanel, tab.groups[i]);
			panel.add(subpanel, gbc);
		}
	}

	private void initTabPanelGroup(JPanel panel, ParameterGroup group) {
		if (group.title != null) {
			// create titled border
			TitledBorder border = BorderFactory.createTitledBorder(group.title);
			panel.setBorder(border);
		}

		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 0;

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		ParameterItem[] items = group.items;
		for (int i = 0; i < items.length; i++) {
			Component[] components = items[i].getComponents();
			for (int j = 0; j < components.length; j++) {
				gbc.gridwidth = (j == components.length-1)
						? GridBagConstraints.REMAINDER
						: 1;
				if(items[i] instanceof LicenseToolItem) {
					gbc.fill = GridBagConstraints.BOTH;
				} else {
					gbc.fill = components[j].getClass().isAssignableFrom(jTextFieldClass != null ? jTextFieldClass : (jTextFieldClass = classForName("javax.swing.JTextField"))) ?
							GridBagConstraints.HORIZONTAL:
							GridBagConstraints.NONE;
				}
				gbc.weightx = j;
				panel.add(components[j], gbc);
			}
			if(items[i] instanceof LicenseItem) {
				this.licenseItem = (LicenseItem) items[i];
			}
		}
	}

	private void fillParameters(Properties params, boolean all) {
		params.clear();
		for (int i = 0; i < items.length; i++) {
			if (all || items[i].isEnabled()) {
				params.put(items[i].getKey(), items[i].getValue());
			}
		}
	}

	/**
	 * Called after GUI building: all parameter items with setDependency() calls
	 * are added to listeners list of respective items.
	 *
	 */
	private void addDependencyListeners() {
		// listen on dependent items
		for (int i = 0; i < items.length; i++) {
			if (items[i].dependencies != null) {
				Enumeration depkeys = items[i].dependencies.keys();
				while (depkeys.hasMoreElements()) {
					String depkey = (String)depkeys.nextElement();
					// add dependent item as action listener
					for (int j = 0; j < items.length; j++) {
						if (items[j].getKey().equals(depkey)) {
							items[j].addActionListener(items[i]);
							break;
						}
					}
				}
			}
		}

		// sync enablement with current state
		for (int i = 0; i < items.length; i++) {
             items[i].notifyListeners();
		}
	}
	
	//------------------------------------------------------------------------
	// ParameterPanelHandler implementation
	//------------------------------------------------------------------------

	public Component getComponent() {
		return this;
	}

	public LicenseFieldHandler getLicenseFieldHandler() {
		return licenseItem;
	}

	/**
	 * Fills the given properties with the current values of enabled parameters.
	 */
	public void getParameters(Properties params) {
		fillParameters(params, false);
	}
	
	/**
	 * Fills the given properties with the current values of all parameters.
	 */
	public void getStoredParameters(Properties params) {
		fillParameters(params, true);
	}

	/**
	 * Saves parameter items' current values.
	 */
	public void saveParameters() {
		for (int i = 0; i < items.length; i++) {
			items[i].save();
		}
	}

	/**
	 * Reloads parameter values from the last saved values.
	 */
	public void reloadParameters() {
		for (int i = 0; i < items.length; i++) {
			items[i].reload();
			items[i].notifyListeners();
		}
	}

	/**
	 * Verifies current parameter values. If any of the values do not comply with
	 * restrictions, posts dialog with the error message and returns false.
	 */
	public boolean verifyParameters() {
		String error = null; // verification errors
		for (int i = 0; i < items.length; i++) {
            String vstr = items[i].verify();
			if (vstr != null) {
				if (error == null) {
					error = vstr;
				}
				else {
					 error += "\n" + vstr;
				}
			}
        }
		if (error != null) {
			JOptionPane.showMessageDialog(this, error, "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	static Class jTextFieldClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
