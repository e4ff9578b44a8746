/*
 * Swing action that asks the options panel's config builder to clear its configuration and then
 * has the panel change its card.
 */
package beldetia.alchemist.reactor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearConfigAction extends AbstractAction {

	private static final long serialVersionUID = -1330779633226180930L;

	private final ReactorOptionsPanel panel;

	ClearConfigAction(ReactorOptionsPanel panel ) {
		super();
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		panel.configBuilder.clearConfiguration();
		panel.changeCard();

	}
}
