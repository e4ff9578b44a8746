/*
 * Reads tags from a positioned XML stream through the inherited import methods and builds a
 * ParameterPanel of tabs, groups and items. createPanel is a flat tag loop: an opening tag builds
 * an object and holds it in a local variable, and a closing tag moves the collected children up
 * one level. Items go into groups, groups into tabs, and choices into selection items, and each
 * list is cleared after its contents move. Item values come first from the settings Properties and
 * otherwise from the tag's own attributes. initImport must run on the stream before any tag is
 * read.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.modules.XmlImport;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Imports the content of an XML file into a ParameterPanel.
 */
public class ParameterPanelCreator extends XmlImport {

    /**
     * Shared by all instances; it gives the license group that decides which license item the
     * LICENSE element produces.
     */
    private static LicenseManager LM = LicenseManager.get();

    /**
     * Creates a <code>ParameterPanelHandler</code> from the XML import passed 
     * through the given InputStream.
     */
    public ParameterPanelHandler createPanel(String cl, Component parent, 
            PositionedInputStream is, Properties settings) 
            throws PluginException {
        try {
            // Binds the inherited tag reader to this stream, so it must come before the private
            // createPanel, which only calls readNextTag and getTagProperty.
            initImport(is);
            ParameterPanel panel = createPanel(cl, parent, settings);
            is.close();
            return panel;
        } 
        catch (IOException ioe) {
            // Read and parse errors, including the IOExceptions thrown for malformed elements
            // below, reach callers only as PluginException.
            throw new PluginException(ioe);
        }
    }

    private ParameterPanel createPanel(String cl, Component parent, Properties settings) throws IOException {
        // These lists collect the children of the element that is open at the moment; the matching
        // closing tag turns them into an array and clears the list for the next sibling.
        ArrayList tabList = new ArrayList();
        ArrayList groupList = new ArrayList();
        ArrayList itemList = new ArrayList();
        ArrayList choiceList = new ArrayList();

        ParameterTab pane = null;
        ParameterTab tab = null;
        ParameterGroup group = null;
        ParameterItem item = null;
        SingleSelectionItem single = null;
        MultipleSelectionItem multiple = null;
		RadioButtonGroupItem radioGroup = null;
		// some selected is necessary as default for radiobuttons.
		Choice defselectedChoice = null;

        String title, key, label, value, range, text;
        boolean selected;

        int type;
        String s = null;
        // readNextTag returns null at the end of input, which ends the loop and starts the final
        // assembly below.
        while ((s = readNextTag()) != null) {

            // element = Tab, attributes = (Title)
            if (s.equals("Tab")) {
                // This branch runs for an opening or self-closing tag, and the isTagClosing branch
                // runs for a closing one. A self-closing tag that also reports closing is
                // therefore built and stored in a single pass. The same pattern is used by every
                // item element below.
                if (!isTagClosing() || isTagSingle()) {
                    title = getTagProperty("Title");
                    tab = new ParameterTab(title);
                }
                if (isTagClosing()) {
                    // Items placed directly inside a Tab, outside any Group, are wrapped in an
                    // untitled group. That group is appended after the groups already closed in
                    // this tab.
                    if (!itemList.isEmpty()) {
                        group = new ParameterGroup(null);
                        group.items = new ParameterItem[itemList.size()];
                        itemList.toArray(group.items);
                        itemList.clear();
                        groupList.add(group);
                    }
                    tab.groups = new ParameterGroup[groupList.size()];
                    groupList.toArray(tab.groups);
                    groupList.clear();
                    tabList.add(tab);
                    tab = null;
                }
            }
            // element = Group, attributes = (Title)
            else if (s.equals("Group")) {
                if (!isTagClosing() || isTagSingle()) {
                    title = getTagProperty("Title");
                    group = new ParameterGroup(title);
                }
                if (isTagClosing()) {
                    // The group takes every item collected since the last flush, so items are
                    // never shared between groups.
                    group.items = new ParameterItem[itemList.size()];
                    itemList.toArray(group.items);
                    itemList.clear();
                    groupList.add(group);
                    group = null;
                }
            }
            // element = Text, attributes = (Key, [Label], [Value])
            else if (s.equals("Text")) {
                if (!isTagClosing() || isTagSingle()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    // The settings value wins over the Value attribute; an absent or empty setting
                    // falls back to the attribute, which may itself be null.
                    value = getValue(key, settings, getTagProperty("Value"));
                    item = new TextItem(key, label, value);
                }
                if (isTagClosing()) {
                    itemList.add(item);
                    item = null;
                }
            }
            // element = Boolean, attributes = (Key, [Label], [Value])
            else if (s.equals("Boolean")) {
                if (!isTagClosing() || isTagSingle()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    selected = getSelected(key, settings, getTagProperty("Value"));
                    item = new BooleanItem(key, label, selected);

                    // Only the item keyed "mspace" has its enabled state tied to
                    // Environment.isMSpaceEnabled(); other Boolean items keep their default.
                    if (key.equals("mspace")) {
                        item.setEnabled(Environment.isMSpaceEnabled());
                    }
                }
                if (isTagClosing()) {
                    itemList.add(item);
                    item = null;
                }
            }
            // element = Number, attributes = (Key, [Label], [Type], [Range], [Value])
            else if (s.equals("Number")) {
                if (!isTagClosing() || isTagSingle()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    // The Type attribute is compared case-insensitively, so "int", "INT" or
                    // "Integer" give INTEGER, while any other text or a missing attribute gives
                    // REAL.
                    type  = ("int".equalsIgnoreCase(getTagProperty("Type")) || "integer".equalsIgnoreCase(getTagProperty("Type"))) ? NumberItem.INTEGER : NumberItem.REAL;
                    range = getTagProperty("Range");
                    value = getValue(key, settings, getTagProperty("Value"));
                    item = new NumberItem(key, type, label, value, range);
                }
                if (isTagClosing()) {
                    itemList.add(item);
                    item = null;
                }
            }
            // element = Precision, attributes = (Key, [Label], [Value])
            else if (s.equals("Precision")) {
                if (!isTagClosing() || isTagSingle()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    value = getValue(key, settings, getTagProperty("Value"));
                    item = new PrecisionItem(key, label, value);
                }
                if (isTagClosing()) {
                    itemList.add(item);
                    item = null;
                }
            }
            // element = ColorPalette, attributes = (Key, [Label], [Value])
            else if (s.equals("ColorPalette")) {
                if (!isTagClosing() || isTagSingle()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    value = getValue(key, settings, getTagProperty("Value"));
                    item = new ColorPaletteItem(key, label, value);

                    if (key.equals("mspacePalette")) {
                        item.setEnabled(Environment.isMSpaceEnabled());
                    }
                }
                if (isTagClosing()) {
                    itemList.add(item);
                    item = null;
                }
            }
            // element = SingleSelection, attributes = (Key, [Label])
            // subnodes = (Choice+)
            else if (s.equals("SingleSelection")) {
                // Selection elements need Choice children, so a self-closing one is rejected
                // before anything is built.
                if (isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: " + s);
                }
                if (!isTagClosing()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    // item is also set so that a nested Item dependency element can attach to this
                    // selection.
                    item = single = new SingleSelectionItem(key, label);
                }
                else {
                    // On the closing tag, the Choices read since the opening tag become this
                    // selection's options, in document order.
                    Choice[] choices = new Choice[choiceList.size()];
                    choiceList.toArray(choices);
                    single.setChoices(choices);
                    choiceList.clear();
                    itemList.add(single);
                    single = null;
                }
            }
            // element = MultipleSelection, attributes = (Key, [Label], [Verify])
            // subnodes = (Choice+)
            else if (s.equals("MultipleSelection")) {
                if (isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: " + s);
                }
                if (!isTagClosing()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
                    label = getTagProperty("Label");
                    item = multiple = new MultipleSelectionItem(key, label);
                    // Verification is switched off only by an explicit Verify="false" in any
                    // letter case; any other value leaves the item's default.
                    if ("false".equalsIgnoreCase(getTagProperty("Verify"))) {
                        multiple.setVerifySelection(false);
                    }
                }
                else {
                    Choice[] choices = new Choice[choiceList.size()];
                    choiceList.toArray(choices);
                    multiple.setChoices(choices);
                    choiceList.clear();
                    itemList.add(multiple);
                    multiple = null;
                }
            }
			// <RadioButtonGroup Key="key" [Title="title"]></>
            else if (s.equals("RadioButtonGroup")) {
                if (isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: " + s);
                }
                if (!isTagClosing()) {
                    key   = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + s);
                    }
					title = getTagProperty("Title");
                    item = radioGroup = new RadioButtonGroupItem(key, title);
                }
                else {
                    Choice[] choices = new Choice[choiceList.size()];
                    choiceList.toArray(choices);
					// ensure that at least one choice is selected,
					// otherwise the default selected choice is selected
					Choice sel = null;
					for (int i = 0; i < choices.length; i++) {
						if (choices[i].selected) {
							sel = choices[i];
							break;
						}
					}
					if (sel == null) {
						defselectedChoice.selected = true;
					}
                    radioGroup.setChoices(choices);
                    choiceList.clear();
                    itemList.add(radioGroup);
                    radioGroup = null;
                }
            }
            // element = Choice, attributes = (Value, Text, [Selected]), no subnodes
			// used by SingleSelection, MultipleSelection and RadioButtonGroup
            else if (s.equals("Choice")) {
                // A Choice must be self-closing; an opening tag with children is rejected.
                if (!isTagSingle()) {
                    throw new IOException("Item element should not have subnodes: " + s);
                }
                value = getTagProperty("Value");
                if (value == null) {
                    throw new IOException("Value attribute is mandatory for element: " + s);
                }
                text = getTagProperty("Text");
                if (text == null) {
                    throw new IOException("Text attribute is mandatory for element: " + s);
                }
				
				// key of the enclosing selection element
				key = single != null ? single.key : (multiple != null ? multiple.key : radioGroup.key);
				
				// the Selected attribute serves as default when the settings hold no value
			    boolean defselected = "true".equalsIgnoreCase(getTagProperty("Selected"));
				// Without settings, a choice passes its own value as default only when marked
				// Selected, so it matches itself and comes out selected. Every unmarked choice
				// gets null and comes out unselected.
				String defval = defselected ? value : null;
				
				selected = getSelected(key, value, settings, defval);
                Choice choice = new Choice(value, text, selected);
                choiceList.add(choice);
				// remembered as default for radio button groups
				if (defselected) {
					// Holds the most recent Choice marked Selected, which is the fallback used
					// when a radio group closes with nothing selected.
					defselectedChoice = choice;
				}
            }
            // element = LICENSE, attributes = (Label)
            // no subnodes
            else if (s.equals("LICENSE")) {
                if (!isTagSingle()) {
                    throw new IOException("LICENSE element should not have subnodes: " + s);
                }
                label = getTagProperty("Label");
                // A non-null license group for the class yields a LicenseToolItem tied to the
                // parent component; otherwise a plain LicenseItem showing the label is added.
                String gr = LM.getGroup(cl);
                if (gr != null) {
                    itemList.add(new LicenseToolItem(label, gr, parent));
                }
                else {
                    itemList.add(new LicenseItem(label));
                }
            }
            // element = Dependencies, ignored
            else if (s.equals("Dependencies")) {
            }
            // element = Item, attributes = (Key, Range), no subnodes
            else if (s.equals("Item")) {
                if (!isTagSingle()) {
                    throw new IOException("Item element should not have subnodes: " + s);
                }
                key = getTagProperty("Key");
                if (key == null) {
                    throw new IOException("Key attribute is mandatory for element: " + s);
                }
                range = getTagProperty("Range");
                if (range == null) {
                    throw new IOException("Range attribute is mandatory for element: " + s);
                }
                // The dependency attaches to the object held in item, which is set by the opening
                // tag of the enclosing item element.
                if (item == null) {
                    throw new IOException("Dependency items should be subnodes of item elements: " + s);
                }
                item.setDependency(key, range);
            }
        }

        // Items left outside any Group or Tab at the end form a trailing untitled group, and loose
        // groups form an untitled pane. Either pane or tabs, or both, stay null when nothing was
        // collected for them.
        if (!itemList.isEmpty()) {
            group = new ParameterGroup(null);
            group.items = new ParameterItem[itemList.size()];
            itemList.toArray(group.items);
            groupList.add(group);
        }
        if (!groupList.isEmpty()) {
            pane = new ParameterTab(null);
            pane.groups = new ParameterGroup[groupList.size()];
            groupList.toArray(pane.groups);
        }

        ParameterTab[] tabs = null;
        if (!tabList.isEmpty()) {
            tabs = new ParameterTab[tabList.size()];
            tabList.toArray(tabs);
        }

        return new ParameterPanel(pane, tabs);
    }

    /**
     * Returns defval when settings is null, or when the key is missing or maps to an empty string.
     * For example, settings {k=""} with defval "3" gives "3".
     */
    private static String getValue(String key, Properties settings, String defval) {
        String value = defval;
        if (settings != null) {
            value = settings.getProperty(key);
            if (value == null || value.length() == 0) {
                value = defval;
            }
        }
        return value;
    }

    private static boolean getSelected(String key, Properties settings, String defval) {
		// True only when the resolved value equals "true" in any letter case; a null value gives
		// false.
		return "true".equalsIgnoreCase( getValue(key, settings, defval));
    }

	private static boolean getSelected(String key, String value, Properties settings, String defval) {
		String setval = getValue(key, settings, defval);
		
		if (setval == null) {
			return false;
		}
		// single value
		if (setval.equals(value)) {
			return true;
		}
		
		// multiple values are stored as value1,value2,...valuex
		char delim = ',';
		// Wrapping both sides in commas avoids partial matches. For the setting "a,bc", the value
		// "bc" finds ",bc," in ",a,bc," and is selected, while "b" looks for ",b," and is not.
		setval = delim + setval + delim;
		int k = setval.indexOf(delim + value + delim);
		return (k != -1);
	}
}
