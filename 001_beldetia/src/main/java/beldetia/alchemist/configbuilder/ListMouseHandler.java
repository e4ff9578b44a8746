/*
 * Mouse handling for the selected-items list. A double click triggers the remove button while it
 * is enabled. Otherwise a right-button click opens the group popup, but only when an item is
 * selected and group editing is enabled. Leaving the list stops the tooltip timer.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ListMouseHandler extends MouseAdapter {
	private final ConfigBuilder configBuilder;

	ListMouseHandler(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void mouseClicked(final MouseEvent evt) {
		if (evt.getClickCount() == 2 && configBuilder.buttRemove.isEnabled()) {
			ActionListener[] myListener = configBuilder.buttRemove.getActionListeners();
			myListener[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		} else if (evt.getButton() == MouseEvent.BUTTON3 && configBuilder.lstSelected.getSelectedIndex() != -1 && configBuilder.groupEditorEnabled) {
			configBuilder.popUpGroupMenu(evt);
		}
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		configBuilder.toolTipTimer.stop();
	}
}
