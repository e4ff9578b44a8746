/*
 * A base panel for configuration item editors that belong to a ConfigBuilder. It re-checks an
 * edited item, repaints the builder's selected-items list and notifies the builder. It also
 * forwards fullscreen toggles to the builder.
 */
package beldetia.alchemist.configbuilder;

import javax.swing.JList;
import javax.swing.JPanel;

public class ConfigBuilderItemPanelHolder extends JPanel {

	private static final long serialVersionUID = 1777890792661630429L;

	private JList listToValidate = null;
	private ConfigBuilder myBuilder = null;

	public ConfigBuilderItemPanelHolder(final ConfigBuilder myBuilder) {
		super();
		listToValidate = myBuilder.getLstSelected();
		this.myBuilder = myBuilder;
	}

	/**
	 * A correct item gets its normal icon back and an incorrect one gets the exclamation icon. The
	 * list is then repainted to show the new icon, and the builder is notified of the change.
	 */
	public void validateList(final ConfigItem myItem) {
		if (listToValidate != null && myItem != null) {
			if (myItem.isCorrect()) {
				myItem.restoreIcon();
			} else {
				myItem.setIconPath("/beldetia/alchemist/configbuilder/images/exclamation.jpg");
			}
			listToValidate.repaint();
			myBuilder.notifyAlchemist();
		}
	}

	public void toggleConfigFulscreen(final boolean fullscreen) {
		myBuilder.setConfigFullscreen(fullscreen);
	}
}
