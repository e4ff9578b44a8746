/*
 * Asks the user to confirm, then ends the whole JVM with status 0 on "Yes"; "No" or closing the
 * dialog leaves everything running.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ExitAction extends AbstractAction {

	private static final long serialVersionUID = -5596812304091413641L;

	private final ConfigBuilder configBuilder;

	ExitAction(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	public void actionPerformed(final ActionEvent e) {
		int response = JOptionPane.showConfirmDialog(null, "Do you want to exit?", "Exit Confirmation", JOptionPane.YES_NO_OPTION);
		if (response == JOptionPane.YES_OPTION) {
			System.exit(0);
		}
	}
}
