package beldetia.marvin.plugin.gui;

/**
 * A tab of a parameter panel: a title (null for the untabbed part) and its groups.
 *
 */
public class ParameterTab {

	String title = null;

	ParameterGroup[] groups = null;

	ParameterTab(String title) {
		this.title = title;
	}
}
