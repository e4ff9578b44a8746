/*
 * Renders each list cell as a molecule drawing: one MViewPane is reused for every cell, loaded
 * with the cell's molecule, given the list's normal or selection background and a one-pixel bottom
 * rule in the list's foreground colour.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.utils.ListableMolecule;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.MatteBorder;

public class MoleculeListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = -2565893715782310230L;
	// State properties
	private MViewPane mPane = new MViewPane();

	// implements interface: javax.swing.ListCellRenderer
	public Component getListCellRendererComponent(final JList list, Object value,
			int index, boolean isSelected, boolean hasFocus) {
		// add Molecule's image
		if (value instanceof ListableMolecule) {
			mPane.setM(0, ((ListableMolecule)value).getMolecule());			
		} else if (value instanceof Molecule) {
			mPane.setM(0, (Molecule)value);
		} else {
			// Any other value, null included, loads an empty Molecule so the shared pane does not
			// keep showing the previous cell's structure.
			mPane.setM(0, new Molecule());
		}
		if (isSelected) {
			mPane.setMolbg(list.getSelectionBackground());
		} else {
			mPane.setMolbg(list.getBackground());
		}
		mPane.setBorder(new MatteBorder(0,0,1,0,list.getForeground()));		
		return mPane;
	}
}
