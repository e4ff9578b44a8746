/*
 * Handles clicks on a reactant panel's "load from examples" checkbox. It first swaps in a fresh
 * viewer. When checked, it loads the examples; when unchecked, it restores the path held before
 * examples were chosen and re-imports it. In both cases it then announces the change to the
 * panel's listeners. It works directly on the panel's package-visible fields.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LoadExamplesAction extends AbstractAction {

    private static final long serialVersionUID = -7914218188279616330L;
    final private ReactorReactantPanel panel;

    LoadExamplesAction(ReactorReactantPanel panel) {
        this.panel = panel;
    }
    
   
    public void actionPerformed(ActionEvent e) {
        this.panel.resetViewer();
        // The checkbox already shows its new state when the action runs, so selected means the
        // user has just turned examples on.
        if (this.panel.builtInReactant.isSelected()) {
            this.panel.loadReactantFromExample();
        } else {
            // loadReactantFromExample stored the earlier text in oldPath before writing BUILT_IN,
            // so unchecking brings back the previously browsed file.
            this.panel.reactantFilePath.setText(this.panel.oldPath);
            this.panel.reactantPath = this.panel.oldPath;
            if (!this.panel.reactantPath.equalsIgnoreCase("") && !this.panel.reactantPath.equalsIgnoreCase(ReactorReactantPanel.BUILT_IN)) {
                try {
                    this.panel.getViewer().importMolecules(this.panel.reactantPath);
                } catch (Exception exc) {
                    AlchemistError.showError(exc);
                }
            } else if (this.panel.reactantPath.equalsIgnoreCase(ReactorReactantPanel.BUILT_IN)) {
                this.panel.reactantPath = "";
                this.panel.reactantFilePath.setText("");
            }
        }
        // Fired after every toggle, carrying no values, so listeners re-read the reactant paths
        // themselves.
        this.panel.getNotifier().firePropertyChange(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY, null, null);
    }

}
