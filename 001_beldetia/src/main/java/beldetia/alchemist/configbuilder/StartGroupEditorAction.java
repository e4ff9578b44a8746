/*
 * Starts the item group editor of the builder's current configuration type.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class StartGroupEditorAction extends AbstractAction {

	private static final long serialVersionUID = 3714711746270015049L;

	private final ConfigBuilder configBuilder;

	StartGroupEditorAction(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	public void actionPerformed(final ActionEvent e) {
		configBuilder.configType.startItemGroupEditor();
	}
}
