/*
 * Hosts a parameter panel above OK and Cancel buttons in a non-resizable dialog. OK verifies the
 * panel's parameters, then saves them and forwards the event to the caller's OK listener. Cancel
 * reloads the last saved values and hides the dialog, and closing the window acts as a Cancel
 * click. The OK button's action command is the pane's key prefixed with "plugin_", so the listener
 * can tell which pane fired.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Generic options pane for plugin dialogs.
 *
 */
public class OptionsPane
		extends JDialog
		implements ActionListener, WindowListener {

	/**
	 * Supplies the center component and does all the verify, save, reload and read work; the pane
	 * only routes button events to it.
	 */
	private ParameterPanelHandler parameterPanel = null;

	private ActionListener okActionListener = null;
	
	private String key = null;
	private String title = null;

	private JButton cancel = null;
	private JButton ok = null;

	public OptionsPane(String key, String title, ParameterPanelHandler parameterPanel,
							ActionListener okActionListener)
						throws PluginException {
		init(key, title, parameterPanel, okActionListener);
	}

	public OptionsPane(Dialog owner, String key, String title, ParameterPanelHandler parameterPanel,
							ActionListener okActionListener)
						throws PluginException {
		super(owner);
		init(key, title, parameterPanel, okActionListener);
	}

	public OptionsPane(Frame owner, String key, String title, ParameterPanelHandler parameterPanel,
							ActionListener okActionListener)
						throws PluginException {
		super(owner);
		init(key, title, parameterPanel, okActionListener);
	}

	private void init(String key, String title, ParameterPanelHandler parameterPanel,
							ActionListener okActionListener)
						throws PluginException {

		this.title = title;
		// Appends " Options" to the title, so the title "Blur" shows as "Blur Options".
		setTitle(title + " Options");
		this.key = key;
		this.parameterPanel = parameterPanel;
		this.okActionListener = okActionListener;

		GridBagLayout gbl = new GridBagLayout();
		getContentPane().setLayout(gbl);

		// The fields must be set before this call, since createCenterPanel reads parameterPanel
		// and key.
		JPanel panel = createCenterPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 5;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(panel, gbc);
		getContentPane().add(panel);

		addWindowListener(this);
		setResizable(false);
		pack();
	}

	//------------------------------------------------------------------------
	// Private Methods
	//------------------------------------------------------------------------

	private JPanel createCenterPanel() throws PluginException {
		JPanel center = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		center.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		// gridy starts at RELATIVE (-1), so these increments place the parameter panel in row 0
		// and the buttons in row 1.
		gbc.gridy++;
		center.add(parameterPanel.getComponent(), gbc);

		gbc.gridy++;
		// The button row takes no extra space and stretches only horizontally, which leaves spare
		// height to the parameter panel.
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		center.add(createButtonPanel(), gbc);
		return center;
	}

	private JPanel createButtonPanel() {

		JPanel buttonPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		buttonPanel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;

		ok = new JButton("OK");
		// actionPerformed dispatches on component names, so these names must stay "OK" and
		// "Cancel".
		ok.setName("OK");
		ok.setActionCommand("plugin_" + key);

		ok.addActionListener(this);
		buttonPanel.add(ok, gbc);

		cancel = new JButton("Cancel");
		cancel.setName("Cancel");
		cancel.addActionListener(this);
		buttonPanel.add(cancel, gbc);

		return buttonPanel;
	}

	//------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------

	public String getKey() {
		return key;
	}
	
	public void getParameters(Properties params) {
		parameterPanel.getParameters(params);
	}

	public LicenseFieldHandler getLicenseFieldHandler() {
		return parameterPanel.getLicenseFieldHandler();
	}

	// ActionListener implementation

	public void actionPerformed(ActionEvent ev) {
       	Object source = ev.getSource();
		if (source instanceof JComponent) {
			String name = ((JComponent)source).getName();
			if (name != null) {
				if (name.equals("OK")) {
					// On failure, ParameterPanel has already shown its error dialog, and the pane
					// stays open with OK still enabled.
					if (!parameterPanel.verifyParameters()) {
						return;
					}

					// The dialog is not hidden here; OK stays disabled with a wait cursor until
					// setOKButtonEnabled(true) is called.
					setOKButtonEnabled(false);
					parameterPanel.saveParameters();
					if (okActionListener != null) {
						okActionListener.actionPerformed(ev);
					}
				}
				else if (name.equals("Cancel")) {
					// Restores the saved values and re-fires item notifications so that dependency
					// enablement matches them.
					parameterPanel.reloadParameters();
					setVisible(false);
				}
			}
		}
	}

	public void setOKButtonEnabled(boolean enable) {
		int cursorType = enable
				? Cursor.DEFAULT_CURSOR
				: Cursor.WAIT_CURSOR;
		setCursor(Cursor.getPredefinedCursor(cursorType));
		ok.setEnabled(enable);
	}

	// WindowListener implementation

	public void windowOpened(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		// Routes the close box through the Cancel button, so closing discards edits the same way.
		cancel.doClick();
	}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
