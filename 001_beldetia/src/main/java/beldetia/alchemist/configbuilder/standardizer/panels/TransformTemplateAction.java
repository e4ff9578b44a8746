/*
 * Handles saving and removing transform templates in the TransformPanel name combo box; the event
 * source is the template and the action command selects the operation. Saving either inserts a
 * template with a new name or, after a yes/no confirmation, replaces entries with the same name
 * ignoring case. Both operations call panel.saveTransformTemplates.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.standardizer.TransformInformation;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * Transform template event handling.
 */
class TransformTemplateAction extends AbstractAction {

	private static final long serialVersionUID = 8667848335005693403L;
	private final TransformPanel panel;

	TransformTemplateAction(TransformPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		DefaultComboBoxModel transformTemplatesModel = (DefaultComboBoxModel) panel.getTransformName().getModel();
		if (e.getActionCommand().equals("StandardizerConfigBuilder_TransformTemplateActionCommandSave")) {
			if (transformTemplatesModel.getSize() > 0) {
				// Scans while a next item exists and the new template sorts before the item at
				// insertPos, then inserts after that item. For example, with items a and c and new
				// template b, the scan stops at 0 because b follows a, so b goes to index 1.
				if (!panel.isNameExists(e)) { // nem volt ilyen
					int insertPos = 0;
					while (((insertPos + 1) < transformTemplatesModel.getSize())
							&& (e.getSource().toString().compareTo(
								transformTemplatesModel.getElementAt(insertPos).toString()) < 0)) {
						insertPos++;
					}
					transformTemplatesModel.insertElementAt(e.getSource(), insertPos + 1);				
				} else { // volt ilyen, rakerdezzunk????
					// Zero is YES_OPTION; any other answer leaves the model unchanged.
					if (0 == JOptionPane.showConfirmDialog(null, "Do you want to overwrite this transform template?",
							"Overwrite confirmation", JOptionPane.YES_NO_OPTION)) { // overwrite
						for (int i = 0; i < transformTemplatesModel.getSize(); i++) {
							if (((TransformInformation) transformTemplatesModel.getElementAt(i)).getName().equalsIgnoreCase(
									((TransformInformation) e.getSource()).getName())) {
								// Replaces the entry at the same index and selects the new
								// template, so the list order is kept.
								transformTemplatesModel.removeElementAt(i);
								transformTemplatesModel.insertElementAt(e.getSource(), i);
								transformTemplatesModel.setSelectedItem(e.getSource());
							}
						}
					}
				}
			} else {
				// An empty model takes the template directly, without a name check.
				transformTemplatesModel.addElement(e.getSource());
			}

			panel.saveTransformTemplates();

		} else if (e.getActionCommand().equals("StandardizerConfigBuilder_TransformTemplateActionCommandRemove")) {
			// Matches by equals on the template object itself rather than by name.
			for (int i = 0; i < transformTemplatesModel.getSize(); i++) {
				if (transformTemplatesModel.getElementAt(i).equals(e.getSource())) {
					transformTemplatesModel.removeElementAt(i);
				}

				panel.saveTransformTemplates();
			}
		}
	}
}
