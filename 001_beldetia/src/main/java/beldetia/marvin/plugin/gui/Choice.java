package beldetia.marvin.plugin.gui;

/**
 * A choice of a selection item: the parameter value, the text shown and whether it is selected.
 *
 */
public class Choice {

	String value = null;

	String text = null;

	boolean selected = false;

	Choice(String value, String text, boolean selected) {
		this.value = value;
		this.text = text;
		this.selected = selected;
	}
}
