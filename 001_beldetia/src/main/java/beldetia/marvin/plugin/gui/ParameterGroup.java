package beldetia.marvin.plugin.gui;

/**
 * A group of parameter items, with a titled border when the title is not null.
 *
 */
public class ParameterGroup {

	String title = null;

	ParameterItem[] items = null;

	ParameterGroup(String title) {
		this.title = title;
	}
}
