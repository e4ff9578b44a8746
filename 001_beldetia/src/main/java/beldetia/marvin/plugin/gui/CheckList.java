package beldetia.marvin.plugin.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A list of check boxes with any number selected.
 *
 */
public class CheckList extends JPanel {

	private JCheckBox[] boxes = null;

	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	public CheckList(String[] items) {
		super(new GridLayout(0, 1));
		boxes = new JCheckBox[items.length];
		for (int i = 0; i < items.length; i++) {
			boxes[i] = new JCheckBox(items[i]);
			boxes[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ActionEvent ev = new ActionEvent(CheckList.this, 0, null);
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).actionPerformed(ev);
					}
				}
			});
			add(boxes[i]);
		}
	}

	/**
	 * The indices of the selected boxes, in increasing order.
	 */
	public int[] getSelectedIndices() {
		int n = 0;
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i].isSelected()) {
				n++;
			}
		}
		int[] r = new int[n];
		for (int i = 0, k = 0; i < boxes.length; i++) {
			if (boxes[i].isSelected()) {
				r[k++] = i;
			}
		}
		return r;
	}

	/**
	 * Selects exactly the boxes of the given indices.
	 */
	public void setSelectedIndices(int[] indices) {
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].setSelected(false);
		}
		for (int i = 0; i < indices.length; i++) {
			boxes[indices[i]].setSelected(true);
		}
	}

	/**
	 * Adds a listener told of every change of the selection.
	 */
	public void addSelectionListener(ActionListener l) {
		listeners.add(l);
	}
}
