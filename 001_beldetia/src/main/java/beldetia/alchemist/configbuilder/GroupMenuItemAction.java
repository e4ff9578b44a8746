/*
 * Menu action for one group checkbox in the list's popup. It adds or removes the selected
 * configuration item from the group named by the checkbox text, according to the checkbox state.
 * It then reopens the popup at the original mouse event and notifies the builder.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

class GroupMenuItemAction extends AbstractAction {

	private static final long serialVersionUID = 6035183294725825935L;

	private final MouseEvent mouseEvent;
	private final ConfigBuilder configBuilder;

	GroupMenuItemAction(final ConfigBuilder configBuilder, final MouseEvent mouseEvent) {
		this.configBuilder = configBuilder;
		this.mouseEvent = mouseEvent;
	}

	@Override
	public void actionPerformed(final ActionEvent evt) {
		// Assumes an item is selected; ListMouseHandler only opens the popup when the selected
		// index is not -1.
		ConfigItem configItem = (ConfigItem) configBuilder.lstSelected.getSelectedValue();
		JCheckBoxMenuItem item = (JCheckBoxMenuItem) evt.getSource();

		configItem.setMemberOfGroup(item.getText().toString().trim(), item.getState());
		configBuilder.popUpGroupMenu(mouseEvent);
		configBuilder.notifyAlchemist();
	}
}
