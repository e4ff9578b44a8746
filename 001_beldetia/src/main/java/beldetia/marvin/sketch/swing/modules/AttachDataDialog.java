/*
 * Runs a modal Swing dialog that edits one data S-group of a molecule and hands the result to the
 * sketch editor as one delimited string. The host drives it through callback(): "setSketchPanel"
 * builds the window and controls, "setDataSgroup" loads an existing group or clears the form for
 * null, and "show" packs and places the window, then shows it through a one-shot timer. Key and
 * combo events re-run isValid() so the OK button is enabled only while the form can be parsed. OK
 * serializes the controls with fillValues() and passes them to the editor's edit(). Field-name and
 * unit choices live in static vectors shared by every instance.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * One instance is the listener for its own OK and Cancel actions, the show timer, the field-name
 * combo and the key events of several inputs; actionPerformed tells them apart by event source and
 * action command.
 */
public class AttachDataDialog 
	implements CallbackIface, Serializable,
		WindowListener, ActionListener, KeyListener {

	/**
	 * Loaded once per class; if the bundle is missing, the static block prints a message and ends
	 * the JVM with System.exit(1), so any later lookup can assume it is present.
	 */
	private static final ResourceBundle RESOURCES;

	static {
		ResourceBundle rc = null;
		try {
			rc = MolPanel.getResourceBundle(AttachDataDialog.class.getName());
		} catch (MissingResourceException mx) {
			System.err.println("AttachDataDialog.properties not found");
			System.exit(1);
		}
		RESOURCES = rc;
	}

	/**
	 * Index 0, "none", is the default query operator; fillControls and the empty-form reset both
	 * select it by index 0.
	 */
	private static final String[] QUERYVALUES = { "none", "<", ">", "<=", ">=", "<>", "between", "like", "contains", "=" };
	/**
	 * Static and shared by all dialogs, so a field name added by one dialog is kept for the rest
	 * of the run; element 0 is the empty string.
	 */
	private static Vector /*String*/ fieldNameValues = new Vector();
	private static Vector /*String*/ unitValues = new Vector();
	static {
		// The defaultNames resource is split on whitespace, so a bundle value of "a b c" yields
		// the choices "", "a", "b", "c".
		String defaultNames = RESOURCES.getString("defaultNames");
		fieldNameValues.add("");
		for (StringTokenizer st = new StringTokenizer(defaultNames); st.hasMoreTokens(); ) {
			String s = st.nextToken();
			fieldNameValues.add(s);
		}
		unitValues.add("");
	}

	private SketchPanel sketchPanel;
	private Molecule mol;
	private JDialog dialog = null;
	private MAction okAction;
	private MAction cancelAction;
	private JComboBox fieldNameCombo;
	private JTextArea fieldValueTextArea;
	private JComboBox queryCombo;
	private JComboBox unitsCombo;
	private JTextField tagTextField;
	private JRadioButton absPlButton;
	private JRadioButton relPlButton;
	private JRadioButton attPlButton;
	private JCheckBox dispUnitsChBox;
	private JTextField dispLinesTextField;
	private JTextField dispCharsTextField;

	/**
	 * Group being edited, or null when a new one is created; it goes to the editor on OK and is
	 * returned by the "getDataSgroup" callback.
	 */
	private DataSgroup dsg;
	/**
	 * Editor operation code passed unchanged to MolEditor.edit on OK; it is set by the
	 * "setEditorAction" callback.
	 */
	private int editorAction;
	private ActionButton okButton;

	public AttachDataDialog() {
		final ResourceBundle rc = RESOURCES;
		okAction = new MAction("ok", rc.getString("okLabel"));
		okAction.addActionListener(this);
		cancelAction = new MAction("cancel", rc.getString("cancelLabel"));
		cancelAction.addActionListener(this);
	}

	/**
	 * Expects "setSketchPanel" before "setDataSgroup" or "show", because only init0 creates the
	 * controls that fillControls and init1 use. Any exception, including a ClassCastException from
	 * a wrong signature type, is returned as the result rather than thrown, and unknown method
	 * names return null.
	 */
	public Object callback(final String method, final Object signature) {
		try {
			if (method.equals("setSketchPanel")) {
				sketchPanel = (SketchPanel)signature;
				// Clears any molecule from an earlier show before building a new window for the
				// new panel.
				mol = null;
				init0();
				return null;
			}
			if (method.equals("setEditorAction")) {
				editorAction = ((Integer)signature).intValue();
				return null;
			}
			if (method.equals("show")) {
				mol = (Molecule)signature;
				init1();
				return null;
			}

			if (method.equals("setDataSgroup")) {
				dsg = (DataSgroup)signature;
				fillControls();
				return null;
			}
			if (method.equals("getDataSgroup")) {
				return dsg;
			}
		} catch (final Exception ex) {
			return ex;
		}
		return null;
	}

	private String fillValues() {
		final ResourceBundle rc = RESOURCES;
		final StringBuffer sb = new StringBuffer(300); 
		sb.append(absPlButton.isSelected());
		sb.append('\u9999');
		sb.append(fieldValueTextArea.getText());
		sb.append('\u9999');
		// Writes the detached flag as the inverse of the attached button, so both absolute and
		// relative placement give "true".
		sb.append(!attPlButton.isSelected());
		sb.append('\u9999');
		String text = dispCharsTextField.getText();
		final String all = rc.getString("dispAllValue");
		// The "all" text, in any case, maps to 0, the same value fillControls turns back into that
		// text. Other text goes through parseInt, which isValid has already checked before OK is
		// enabled.
		sb.append(text.equalsIgnoreCase(all) ? 0 : Integer.parseInt(text));
		sb.append('\u9999');
		text = dispLinesTextField.getText();
		sb.append(text.equalsIgnoreCase(all) ? 0 : Integer.parseInt(text));

		sb.append('\u9999');
		// A typed field name is added to the shared list so later dialogs offer it.
		final String fieldName = (String)fieldNameCombo.getSelectedItem();
		if (!fieldNameValues.contains(fieldName)) {
			fieldNameValues.add(fieldName);
		}
		sb.append(fieldName);
		sb.append('\u9999');
		final String queryOp = (String)queryCombo.getSelectedItem();
		// Writes "none" when no operator is chosen and "mQ" otherwise; the operator follows either
		// way, so ">" gives "mQ" then ">".
		sb.append(queryOp.equals("none") ? "none" : "mQ");
		sb.append('\u9999');
		sb.append(queryOp);
		
		sb.append('\u9999');
		text = tagTextField.getText();
		// Only the first character is kept, with a space for an empty field; "AB" gives 'A'.
		sb.append(text.length() == 0 ? ' ' : text.charAt(0));
		sb.append('\u9999');
		sb.append(dispUnitsChBox.isSelected());
		sb.append('\u9999');
		final String unit = (String)unitsCombo.getSelectedItem();
		if (unit != null && !unitValues.contains(unit)) {
			unitValues.add(unit);
		}
		sb.append(unit == null || unit.length() == 0 ? "\u9998" : unit);
		
		return sb.toString();
	}

	/**
	 * Loads the controls from dsg, or for null resets them to the defaults of a new group. It ends
	 * with validate() so the OK button matches the loaded values.
	 */
	private void fillControls() {
		if (dsg == null) {
			fieldNameCombo.setSelectedIndex(0);
			fieldNameCombo.getEditor().selectAll();
			fieldValueTextArea.setText("");
			queryCombo.setSelectedIndex(0);
			unitsCombo.setSelectedIndex(0);

			tagTextField.setText("");
			relPlButton.setSelected(false);
			attPlButton.setSelected(false);
			absPlButton.setSelected(true);
			dispUnitsChBox.setSelected(true);
			dispLinesTextField.setText(RESOURCES.getString("dispAllValue"));
			dispCharsTextField.setText(RESOURCES.getString("dispAllValue"));
			return;
		}

		// Adds the group's field name to the shared list first, so setSelectedItem can find it
		// among the choices.
		if (!fieldNameValues.contains(dsg.getFieldName())) {
			fieldNameValues.add(dsg.getFieldName());
		}
		fieldNameCombo.setSelectedItem(dsg.getFieldName());
		fieldNameCombo.getEditor().selectAll();
		fieldValueTextArea.setText(dsg.getData());
		if (dsg.getQueryOp() != null) {
			queryCombo.setSelectedItem(dsg.getQueryOp());
		} else {
			queryCombo.setSelectedIndex(0);
		}

		if (dsg.getUnits() != null) {
			if (!unitValues.contains(dsg.getUnits())) {
				unitValues.add(dsg.getUnits());
			}
			unitsCombo.setSelectedItem(dsg.getUnits());
		} else {
			unitsCombo.setSelectedIndex(0);
		}
		tagTextField.setText(String.valueOf(dsg.getTag()));
		// Maps the two flags onto the three exclusive buttons: detached and absolute selects
		// absolute, detached and not absolute selects relative, not detached selects attached.
		relPlButton.setSelected(dsg.isDataDetached() && !dsg.isAbsolutePlacement());
		attPlButton.setSelected(!dsg.isDataDetached());
		absPlButton.setSelected(dsg.isDataDetached() && dsg.isAbsolutePlacement());
		dispUnitsChBox.setSelected(dsg.isUnitDisplayed());
		// A stored count of 0 is shown as the "all" text; any other count, such as 3, is shown as
		// "3".
		if (dsg.getDisplayedLines() == 0) {
			dispLinesTextField.setText(RESOURCES.getString("dispAllValue"));
		} else {
			dispLinesTextField.setText(String.valueOf(dsg.getDisplayedLines()));
		}

		if (dsg.getDisplayedChars() == 0) {
			dispCharsTextField.setText(RESOURCES.getString("dispAllValue"));
		} else {
			dispCharsTextField.setText(String.valueOf(dsg.getDisplayedChars()));
		}
		validate();
	}

	/**
	 * Ties the OK button's enabled state to isValid(); it must run after addOkCancelPanel has
	 * created okButton.
	 */
	private void validate() {
		okButton.setEnabled(isValid());
	}

	/**
	 * Walks up from the sketch panel to its enclosing window to choose the new dialog's owner.
	 */
	private void init0() {
		final ResourceBundle rc = RESOURCES;
		Component parent = sketchPanel;
		while (parent != null && !(parent instanceof Window)) {
			parent = parent.getParent();
		}
		if (parent instanceof Dialog) {
			try {
				// Searches JDialog's public constructors by reflection for one that takes a single
				// Dialog, and uses it to make the dialog owned by the enclosing Dialog.
				final Constructor[] constrs = JDialog.class.getConstructors();
				for (int i = 0; i < constrs.length && dialog == null; i++) {
					final Class[] paramTypes = constrs[i].getParameterTypes();
					if (paramTypes.length == 1 && paramTypes[0] == Dialog.class) {
						final Object[] args = new Object[1];
						args[0] = parent;
						dialog = (JDialog)constrs[i].newInstance(args);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// If no Dialog-owned instance could be made, the walk goes on up to a Frame so the
			// branch below can still create the dialog.
			if (dialog == null) {
				while (parent != null && !(parent instanceof Frame)) {
					parent = parent.getParent();
				}
			}
		}
		// With a Frame owner, the dialog is also made modal; a dialog created in the Dialog branch
		// above is not made modal here.
		if (parent instanceof Frame) {
			dialog = new JDialog((Frame)parent);
			dialog.setModal(true);
		}

		dialog.setTitle(rc.getString("title"));
		dialog.setResizable(false);
		addControls();
		// Starts with no group, so the form describes a new one until "setDataSgroup" supplies
		// one.
		dsg = null;
	}

	/**
	 * Places the field panel and appearance panel side by side in row 0 and the OK/Cancel row
	 * below them. The shared constraints object is changed between adds, so the order of these
	 * statements fixes each cell.
	 */
	private void addControls() {
		final Container contentPane = dialog.getContentPane();
		final GridBagLayout gbl = new GridBagLayout();
		contentPane.setLayout(gbl);
		final GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 0;
		gbl.setConstraints(contentPane.add(createFieldPanel()), gbc);

		gbc.gridx++;
		gbl.setConstraints(contentPane.add(createAppearancePanel()), gbc);

		gbc.gridx = 0;
		gbc.weightx = 2.0;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.insets.top = 2;
		gbc.insets.bottom = 1;
		gbc.weighty = 0.0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// addOkCancelPanel adds the panel to the content pane itself; the returned panel is only
		// used here to attach its constraints.
		gbl.setConstraints(addOkCancelPanel(dialog), gbc);
	}

	private JPanel addOkCancelPanel(final JDialog dialog) {
		final JPanel panel = new JPanel();
		dialog.getContentPane().add(panel);
		okButton = new ActionButton(okAction);
		okButton.setMnemonic('O');
		// OK starts disabled because the form is empty; validate() enables it once the inputs pass
		// isValid().
		okButton.setEnabled(false);
		panel.add(okButton);
		final ActionButton cancelButton = new ActionButton(cancelAction);
		panel.add(cancelButton);
		cancelButton.setMnemonic('C');
		return panel;
	}

	private JPanel createFieldPanel() {
		final ResourceBundle rc = RESOURCES;
		final JPanel panel = SwingUtil.createSubPanel(rc.getString("fieldLabel"));
		final GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		final GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
		JLabel jLabel;
		jLabel = new JLabel(rc.getString("nameLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		// Typing in the editable combo's editor fires keyReleased, and choosing an item fires
		// actionPerformed; both re-run validate().
		fieldNameCombo = new JComboBox(fieldNameValues);
		fieldNameCombo.setEditable(true);
		fieldNameCombo.addActionListener(this);
		fieldNameCombo.getEditor().getEditorComponent().addKeyListener(this);
		gbl.setConstraints(panel.add(fieldNameCombo), gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets.top = 5;
		jLabel = new JLabel(rc.getString("valueLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		fieldValueTextArea = new JTextArea(4, 16);
		fieldValueTextArea.addKeyListener(this);
		final JScrollPane scrollPane = new JScrollPane(fieldValueTextArea,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		gbl.setConstraints(panel.add(scrollPane), gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		jLabel = new JLabel(rc.getString("queryLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		// The operator strings are copied into a fresh vector because the combo constructor used
		// here takes a Vector.
		Vector qV = new Vector(QUERYVALUES.length);
		for (int i = 0; i < QUERYVALUES.length; i++) {
			qV.add(QUERYVALUES[i]);
		}
		queryCombo = new JComboBox(qV);
		gbl.setConstraints(panel.add(queryCombo), gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		jLabel = new JLabel(rc.getString("unitsLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		// Built on the shared unit list; a unit typed here is added to that list by fillValues on
		// OK.
		unitsCombo = new JComboBox(unitValues);
		unitsCombo.setEditable(true);
		gbl.setConstraints(panel.add(unitsCombo), gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		jLabel = new JLabel(rc.getString("tagLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		// One column wide, since fillValues keeps only the tag's first character.
		tagTextField = new JTextField(1);
		gbl.setConstraints(panel.add(tagTextField), gbc);
		return panel;
	}

	private JPanel createAppearancePanel() {
		final ResourceBundle rc = RESOURCES;
		final JPanel panel = SwingUtil.createSubPanel(rc.getString("appearanceLabel"));
		final GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		final GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
		final JPanel plPanel = createPlacementBox();
		gbl.setConstraints(panel.add(plPanel), gbc);
		gbc.gridy++;
		final JPanel dispPanel = createDisplayBox();
		gbl.setConstraints(panel.add(dispPanel), gbc);
		return panel;
	}

	private JPanel createDisplayBox() {
		final ResourceBundle rc = RESOURCES;
		final JPanel panel = SwingUtil.createSubPanel(rc.getString("displayLabel"));
		final GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		final GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
		dispUnitsChBox = new JCheckBox(rc.getString("dUnitsLabel"));
		dispUnitsChBox.setSelected(true);
		// Key listeners on the display inputs re-run validation as the counts are typed.
		dispUnitsChBox.addKeyListener(this);
		gbl.setConstraints(panel.add(dispUnitsChBox), gbc);
		gbc.gridy++;
		JLabel jLabel = new JLabel(rc.getString("dispLinesLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		dispLinesTextField = new JTextField(rc.getString("dispAllValue"));
		dispLinesTextField.addKeyListener(this);
		gbl.setConstraints(panel.add(dispLinesTextField), gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets.top = 5;
		jLabel = new JLabel(rc.getString("dispCharsLabel"));
		gbl.setConstraints(panel.add(jLabel), gbc);
		gbc.gridx++;
		dispCharsTextField = new JTextField(rc.getString("dispAllValue"));
		dispCharsTextField.addKeyListener(this);
		gbl.setConstraints(panel.add(dispCharsTextField), gbc);
		return panel;
	}

	private JPanel createPlacementBox() {
		final ResourceBundle rc = RESOURCES;
		final JPanel plPanel = SwingUtil.createSubPanel(rc.getString("placementLabel"));
		absPlButton = new JRadioButton(rc.getString("absolutePlLabel"));
		absPlButton.setSelected(true);
		plPanel.add(absPlButton);
		relPlButton = new JRadioButton(rc.getString("relativePlLabel"));
		plPanel.add(relPlButton);
		attPlButton = new JRadioButton(rc.getString("attachedPlLabel"));
		plPanel.add(attPlButton);

		// The group makes the three placement buttons exclusive, so fillControls and fillValues
		// can treat them as one three-way choice.
		ButtonGroup group = new ButtonGroup();
		group.add(absPlButton);
		group.add(relPlButton);
		group.add(attPlButton);

		return plPanel;
	}

	/**
	 * Packs the dialog and starts a non-repeating 20 ms Swing timer; its event reaches
	 * actionPerformed with a Timer source, which asks the sketch panel to show the window after
	 * this callback has returned.
	 */
	private void init1() {
		dialog.setLocationRelativeTo(sketchPanel);
		try {
			final Method m = JDialog.class.getMethod("setLocationRelativeTo", Component.class);
			m.invoke(dialog, sketchPanel);
		} catch (Exception ex) {
			// positioning is optional
		}
		dialog.pack();
		final Timer t = new Timer(20, this);
		t.setRepeats(false);
		t.start();
	}

	/* WindowListener implementation */

	public void windowOpened(final WindowEvent ev) {
	}

	/**
	 * Treats closing the window like Cancel, then also notifies the sketch panel.
	 */
	public synchronized void windowClosing(final WindowEvent ev) {
		cancel();
		sketchPanel.closeAttachDataDialog(dialog);
	}

	public void windowClosed(final WindowEvent ev) {
	}

	public void windowIconified(final WindowEvent ev) {
	}

	public void windowDeiconified(final WindowEvent ev) {
	}

	public void windowActivated(final WindowEvent ev) {
	}

	public void windowDeactivated(final WindowEvent ev) {
	}

	/**
	 * Timer events show the dialog; "ok" and "cancel" come from the MAction buttons; any other
	 * command, such as a field-name combo change, only re-validates.
	 */
	public void actionPerformed(final ActionEvent ev) {
		final Object source = ev.getSource();
		if (source instanceof Timer) {
			sketchPanel.showWindow(dialog);
		} else {
			String cmd = ev.getActionCommand();
			if (cmd.equals("ok")) {
				final String values = fillValues();
				final MolEditor medit = sketchPanel.getEditor();
				medit.setDataSgroupLabelMoving(false);
				// The edited group is given to the editor only for this edit() call and is cleared
				// right after. Label moving is switched off both before and after the call.
				medit.setDataSgroupObject(dsg);
				medit.edit(editorAction, values);
				medit.setDataSgroupLabelMoving(false);
				medit.setDataSgroupObject(null);
				sketchPanel.closeAttachDataDialog(dialog);
			} else if (cmd.equals("cancel")) {
				cancel();
			} else {
				validate();
			}
		}
	}

	/**
	 * Notifies the sketch panel, then hides the dialog; dsg is left unchanged.
	 */
	private void cancel() {
		sketchPanel.closeAttachDataDialog(dialog);
		dialog.setVisible(false);
	}

	/**
	 * Reads the combo's editor text rather than its selected item, so a name that is still being
	 * typed counts. The field name and value must be non-empty, and each display count must be
	 * either the "all" text or text that parseInt accepts: "12" passes, "abc" fails.
	 */
	private boolean isValid() {
		final String fieldName = (String)fieldNameCombo.getEditor().getItem();
		if (fieldName == null || fieldName.length() == 0) {
			return false;
		}
		final String value = fieldValueTextArea.getText();
		if (value == null || value.length() == 0) {
                    return false;
		}
                final ResourceBundle rc = RESOURCES;
		String text = dispCharsTextField.getText();
		final String all = rc.getString("dispAllValue");
		if (!text.equalsIgnoreCase(all)) {
			try {
				Integer.parseInt(text);
			} catch (final NumberFormatException nx) {
				return false;
			}
		}
		text = dispLinesTextField.getText();
		if (!text.equalsIgnoreCase(all)) {
			try {
				Integer.parseInt(text);
			} catch (final NumberFormatException nx) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Escape cancels; any other released key re-runs validation so OK follows what has been typed.
	 */
	public void keyReleased(final KeyEvent ev) {
		if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancel();
			sketchPanel.closeAttachDataDialog(dialog);
		} else {
			validate();
		}
	}
	public void keyPressed(final KeyEvent ev) {
	}
	public void keyTyped(final KeyEvent ev) {
	}
}
