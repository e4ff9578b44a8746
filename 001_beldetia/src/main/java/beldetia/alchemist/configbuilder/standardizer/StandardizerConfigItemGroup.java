/*
 * Defines the standardizer's catalogue of configurable actions and the editor panel each action
 * type is shown in, and turns a saved standardizer XML document back into a list of configured
 * items. The constructor registers the item-class-to-panel mapping and builds the catalogue array
 * whose entries are looked up by tag during parsing. getHeader and getFooter wrap the serialized
 * actions in the document's two outer elements. Parsing collects group names from every action and
 * writes them to a per-user group dotfile, which the group editor later opens. The launcher
 * methods let the surrounding application list this tool and open a config builder window on it.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.AlchemistBanner;
import beldetia.alchemist.configbuilder.ConfigBuilder;
import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemGroup;
import beldetia.alchemist.configbuilder.EmptyPanel;
import beldetia.alchemist.configbuilder.GroupEditor;
import beldetia.alchemist.configbuilder.standardizer.configitems.AbsoluteStereoItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.AromatizeItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.CleanItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.ClearStereoItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.ConvertDoubleBondsItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.DehydrogenizeItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.ExpandItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.GroupItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.RemoveItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.SimpleItem;
import beldetia.alchemist.configbuilder.standardizer.configitems.TransformItem;
import beldetia.alchemist.configbuilder.standardizer.panels.AbsolutestereoPanel;
import beldetia.alchemist.configbuilder.standardizer.panels.AromatizePanel;
import beldetia.alchemist.configbuilder.standardizer.panels.CleanPanel;
import beldetia.alchemist.configbuilder.standardizer.panels.ClearStereoPanel;
import beldetia.alchemist.configbuilder.standardizer.panels.ConvertDoubleBondsPanel;
import beldetia.alchemist.configbuilder.standardizer.panels.DehydrogenizePanel;
import beldetia.alchemist.configbuilder.standardizer.panels.ExpandPanel;
import beldetia.alchemist.configbuilder.standardizer.panels.GroupPanel;
import beldetia.alchemist.configbuilder.standardizer.panels.RemovePanel;
import beldetia.alchemist.configbuilder.standardizer.panels.TransformPanel;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.util.DotfileUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.SwingPropertyChangeSupport;

import org.dom4j.Element;

/**
 * Item group contains all available modifications/actions within the
 * Standardizer
 * 
 */
public class StandardizerConfigItemGroup extends ConfigItemGroup implements AlchemistLaunchable{

    /**
     * Built once in the constructor from three header images under BANNER_DIR and handed out
     * unchanged by getAlchemistBanner.
     */
    private AlchemistBanner banner = null;
    private static final String BANNER_DIR = "configbuilder/standardizer/images/";
    /**
     * These three paths are relative names that DotfileUtil.getDotFile resolves to files in the
     * user's dotfile area; each getter and the parser resolve them again on every call.
     */
    private static final String LAST_USED_CONFIG_PATH = "/alchemist/.standardizer_config.xml";
    private static final String TRANSFORMATION_TEMPLATES_PATH = "/alchemist/.standardizer_transform_templates.xml";
    private static final String GROUP_CONFIGURATION_PATH = "/alchemist/.standardizer_itemgroups.xml";

    /**
     * Property name under which notifyAlchemist publishes the current item array to listeners.
     */
    public static final String PROPERTY_KEY_ITEMS_LIST = "StandardizerConfigItemGroup_ItemsList";
    
    public StandardizerConfigItemGroup() {
        super();
        // Registers this group as the chooser's property change listener before any mapping is
        // added.
        presentationChooser.setPropertyChangeListener(this);
        presentationChooser.put(SimpleItem.class,EmptyPanel.class);
        presentationChooser.put(AbsoluteStereoItem.class,AbsolutestereoPanel.class);
        presentationChooser.put(AromatizeItem.class,AromatizePanel.class);
        presentationChooser.put(ClearStereoItem.class,ClearStereoPanel.class);
        presentationChooser.put(CleanItem.class,CleanPanel.class);
        presentationChooser.put(ConvertDoubleBondsItem.class,ConvertDoubleBondsPanel.class);
        presentationChooser.put(ExpandItem.class,ExpandPanel.class);
        presentationChooser.put(GroupItem.class,GroupPanel.class);
        presentationChooser.put(DehydrogenizeItem.class,DehydrogenizePanel.class);
        presentationChooser.put(RemoveItem.class,RemovePanel.class);
        // Unlike the other entries, the transform action maps to a ready-built panel instance
        // rather than a panel class, constructed with this group and the absolute path of the
        // transformation templates dotfile.
        presentationChooser.put(TransformItem.class,new TransformPanel(this,DotfileUtil.getDotFile(TRANSFORMATION_TEMPLATES_PATH).getAbsolutePath()));
        // Catalogue of every action offered; getItemsFromXML matches tags against it, and actions
        // with no options use SimpleItem with a display name, tag, description and icon.
        configItemArray =
        	new ConfigItem[]{
                 new AbsoluteStereoItem(),
                 new SimpleItem("Add Explicit Hydrogens","AddExplicitH","Converts all implicit hydrogens to explicit.","images/Hydrogenize.gif"),
                 new AromatizeItem(),
                 new ClearStereoItem(),
                 new CleanItem(),
                 new ConvertDoubleBondsItem(),
                 new SimpleItem("Dearomatize","Dearomatize", "Converts the aromatic bonds to Kekule format with alternating single/double bonds.","images/Dearomatize.gif"),
                 new ExpandItem(),
                 new GroupItem(),
                 new SimpleItem("Map Reaction","MapReaction", "Maps reactions by identifying and assigning numbers to the corresponding "
                         + "atoms on the two sides of the reaction arrow.","images/Map.gif"),
                 new SimpleItem("Mesomerize","Mesomerize", "Generates a canonical resonance form of the molecule. Canonical resonance " +
                                "forms can be effectively used for full structure identification (duplicate recognition). For " +
                                "substructure matching, define your preferred resonance forms with the help of" +
                                "specific Transform actions.","images/Mesomer.gif"),
                 new DehydrogenizeItem(),
                 new RemoveItem(),
                 new SimpleItem("Tautomerize","Tautomerize","Generates a canonical tautomeric form of the molecule. The canonical " +
                                "tautomer can be effectively used for full structure identification (duplicate " +
                                "recognition). For substructure searching, define your preferred tautomeric forms " +
                                "with the help of specific Transform actions, or use tautomer search functionality of " +
                                "your database.","images/Tautomer.gif"),
                 new TransformItem(),
                 new SimpleItem("Unmap Reaction","UnmapReaction", "Removes all map numbers from the atoms.", "images/Unmap.gif")
        	};

        // The last argument is the link attached to the banner.
        banner = new AlchemistBanner(BANNER_DIR +"header_left.jpg",
                									  BANNER_DIR +"header_expand.jpg", 
                									  BANNER_DIR +"header_right.jpg",
                									  "http://www.vendor.example");
    }
    
    /**
     * Returns with the xml header as string
     */
    public String getHeader() {
	// The result is built by string concatenation using the inherited newLine separator.
	String retVal;
	
	retVal = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+newLine;
	retVal += "<!-- Standardizer configuration file -->"+newLine;
	retVal += "<!-- This configuration file is created with Molkit Config Builder -->"+newLine+newLine;
	
	// Leaves StandardizerConfiguration and Actions open; the action elements must be written after
	// this and before getFooter's output, which closes them in reverse order.
	retVal += "<StandardizerConfiguration Version =\"0.1\">"+newLine;
	retVal += "\t<Actions>"+newLine;
	
	return retVal;
    }
    
    /**
     * return with the xml footer as string
     */
    public String getFooter() {
	String retVal = "";
	
	// The empty initial value is overwritten here, so the footer is exactly the two closing tags.
	retVal = "\t</Actions>"+newLine;
	retVal += "</StandardizerConfiguration>"+newLine;
	
	return retVal;
    }
    
    /**
     * Generates a Vector of ConfigItems from the dom element supplied with <b>rootElement</b>
     * @param rootElement
     * @return Vector of ConfigItems
     */
    public Vector getItemsFromXML (Element rootElement) {
    	// this list will contain all group names a given configuration has
    	LinkedList groupList = new LinkedList();

    	Element myElement = null;
    	boolean unknownTagFound = false;

    	// Items are appended in document order, so the returned Vector keeps the action sequence
    	// of the file.
    	Vector newConfig = new Vector();

    	// Before going deeper let's concentrate on highest level here.
    	if (!rootElement.getName().equalsIgnoreCase("StandardizerConfiguration")) {
    		return null;
    	}

    	myElement = (Element)rootElement.selectSingleNode("Actions");

    	if (myElement == null) {
    		return null;
    	}

    	// Every child element of Actions is an action, in document order.
    	List actions = myElement.selectNodes("*");

    	for (int i= 0; i<actions.size();i++) {

    		Element actionNode = (Element)actions.get(i);
    		// Legacy tag names are rewritten before lookup, so a Reaction element is handled
    		// exactly like Transformation, ImplH like RemoveExplicitH and Hydrogenize like
    		// AddExplicitH.
    		String actionName = actionNode.getName();

	        /* Special case for equivalence of Reaction and Transformation */
	        if (actionName.equalsIgnoreCase("Reaction"))
	            actionName = "Transformation";

	        /* Special case for migration from ImplH to RemoveExplicitH */
	        if (actionName.equalsIgnoreCase("ImplH"))
	            actionName = "RemoveExplicitH";

	        /* Special case for migration from Hydrogenize to AddExplicitH */
	        if (actionName.equalsIgnoreCase("Hydrogenize"))
	            actionName = "AddExplicitH";

    		ConfigItem newItem = null;

    		// A fresh item is requested from the catalogue entry matching the rewritten tag; the
    		// branches below then copy the element's attributes onto its properties.
    		newItem = getItemByTag(actionName).getNewInstance();

    		if(actionName.equalsIgnoreCase("AbsoluteStereo")) {
    			// Only Act="Clear", in any case, changes the stereo type; any other or absent Act
    			// keeps the item's default.
    			String act = actionNode.attributeValue("Act","");
    			if (act.equalsIgnoreCase("Clear")) {
    				((AbsoluteStereoItem)newItem).setProperty("StandardizerConfigBuilder_AbsoluteStereoType","Clear");
    			}
    		} else if (actionName.equalsIgnoreCase("Aromatize")) {
    			String type = actionNode.attributeValue("Type","");
		    	// "beldetia" and "basic" match in any case, but "1" must match exactly. Any other
		    	// Type keeps the item's default.
		    	if (type.equalsIgnoreCase("beldetia") || 
		    			type.equalsIgnoreCase("basic") || type.equals("1"))
		    		((AromatizeItem)newItem).setProperty("StandardizerConfigBuilder_AromatizeType", "basic");
    		} else if (actionName.equalsIgnoreCase("ClearStereo")) {
    			String type = actionNode.attributeValue("Type","");
    			// The two checks are independent but one Type value can match at most one, so
    			// Type="doublebond" sets only the double bond flag and any other Type sets
    			// neither.
    			if (type.equalsIgnoreCase("Chirality")) {
    				((ClearStereoItem)newItem).setProperty("StandardizerConfigBuilder_ClearStereoTetrahedral", new Boolean(true));
    			}
    			if (type.equalsIgnoreCase("DoubleBond")) {
    				((ClearStereoItem)newItem).setProperty("StandardizerConfigBuilder_ClearStereoDoubleBond", new Boolean(true));
    			}
    		} else if (actionName.equalsIgnoreCase("Clean")) {
    			// Absent attributes read as "", so TemplateFilePath is always set, to "" when
    			// TemplateFile is missing.
    			String dim = actionNode.attributeValue("Dim", "");
    			String type = actionNode.attributeValue("Type", "");
    			((CleanItem)newItem).setProperty("StandardizerConfigBuilder_TemplateFilePath", actionNode.attributeValue("TemplateFile", ""));

    			if (type.equalsIgnoreCase("Full")) {
    				((CleanItem)newItem).setProperty("StandardizerConfigBuilder_CleanMode", "Full");
    			} else if (type.equalsIgnoreCase("TemplateBased")) {
    				((CleanItem)newItem).setProperty("StandardizerConfigBuilder_CleanMode", "TemplateBased");
    			}
    			// The dimension match is exact, so Dim="3" switches to 3D while Dim="2" or no Dim
    			// keeps the default.
    			if (dim.equals("3")) {
    				((CleanItem)newItem).setProperty("StandardizerConfigBuilder_CleanDimension", "3");
    			}
    		} else if (actionName.equalsIgnoreCase("ConvertDoubleBonds")) {
    			// Only Type="Crossed", in any case, changes the double bond type.
    			String type = actionNode.attributeValue("Type", "");
    			if (type.equalsIgnoreCase("Crossed")) {
    				((ConvertDoubleBondsItem)newItem).setProperty("ConvertDoubleBondsItem_DoubleBondType","Crossed" );
    			}
    		} else if (actionName.equalsIgnoreCase("Dearomatize")) {
    			// nothing to do here
    		} else if (actionName.equalsIgnoreCase("Tautomerize")) {
    			// nothing to do here
    		} else if (actionName.equalsIgnoreCase("MapReaction")) {
    			// nothing to do here
    		} else if (actionName.equalsIgnoreCase("UnmapReaction")) {
    			// nothing to do here
    		} else if (actionName.equalsIgnoreCase("Mesomerize")) {
    			// nothing to do here
    		} else if (actionName.equalsIgnoreCase("Dehydrogenize")) {
    			((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeLonely", new Boolean(true));
    			((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeIsotope", new Boolean(true));
    			((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeCharged", new Boolean(true));
    			((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeRadical", new Boolean(true));
    			((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeMapped", new Boolean(true));
    			((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeWedged", new Boolean(true));
    		} else if (actionName.equalsIgnoreCase("RemoveExplicitH")) {
    			// attributeValue returns null for an absent attribute and
    			// "true".equalsIgnoreCase(null) is false, so each missing or non-true flag is set
    			// to false; a "true" value leaves the item's default, unlike the Dehydrogenize
    			// branch above, which sets all six flags to true.
    			if (!"true".equalsIgnoreCase(actionNode.attributeValue("Lonely")))
    				((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeLonely", new Boolean(false));
    			if (!"true".equalsIgnoreCase(actionNode.attributeValue("Isotope")))
    				((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeIsotope", new Boolean(false));
    			if (!"true".equalsIgnoreCase(actionNode.attributeValue("Charged")))
    				((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeCharged", new Boolean(false));
    			if (!"true".equalsIgnoreCase(actionNode.attributeValue("Radical")))
    				((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeRadical", new Boolean(false));
    			if (!"true".equalsIgnoreCase(actionNode.attributeValue("Mapped")))
    				((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeMapped", new Boolean(false));
    			if (!"true".equalsIgnoreCase(actionNode.attributeValue("Wedged")))
    				((DehydrogenizeItem)newItem).setProperty("StandardizerConfigBuilder_DehydrogenizeWedged", new Boolean(false));
    		} else if (actionName.equalsIgnoreCase("Expand")) {
    			String data = actionNode.attributeValue("Data","");
		      	// An empty Data or "Stoichiometry" keeps the default expand type; any other text,
		      	// e.g. Data="Abbrev", switches to the custom type and stores "Abbrev" as the
		      	// custom value.
		      	if(!data.equals("") && !data.equalsIgnoreCase("Stoichiometry")) {
		      		((ExpandItem)newItem).setProperty("StandardizerConfigBuilder_ExpandType", "StandardizerConfigBuilder_ExpandCustomType");
		      		((ExpandItem)newItem).setProperty("StandardizerConfigBuilder_ExpandCustom", data);
		      	}
    		} else if (actionName.equalsIgnoreCase("Sgroups")){
    			// Act selects Expand or Ungroup, matched ignoring case; other values keep the
    			// item's default group type.
    			String act = actionNode.attributeValue("Act", "");
    			if (act.equalsIgnoreCase("Expand")) {
    				((GroupItem)newItem).setProperty("StandardizerConfigBuilder_GroupType", "Expand");
    			} else if (act.equalsIgnoreCase("Ungroup")) {
    				((GroupItem)newItem).setProperty("StandardizerConfigBuilder_GroupType", "Ungroup");
    			}
    		} else if (actionName.equalsIgnoreCase("AddExplicitH")) {
    			// nothing to do here
    		} else if (actionName.equalsIgnoreCase("Transformation")){
    			String type = actionNode.attributeValue("Type", "");
    			String id = actionNode.attributeValue("ID", "");
    			// An empty ID leaves the transform name unset, while Exact is set only for the
    			// value "true" in any case.
    			if (!id.equals(""))
    				((TransformItem)newItem).setProperty("StandardizerConfigBuilder_TransformName", id);
    			if ("true".equalsIgnoreCase(actionNode.attributeValue("Exact")))
    				((TransformItem)newItem).setProperty("StandardizerConfigBuilder_TransformExact", new Boolean(true));
    			// With Type="path" the Structure attribute is stored as a file name; for any other
    			// Type it is stored as the structure itself.
    			if (type.equalsIgnoreCase("path")) {
    				((TransformItem)newItem).setProperty("StandardizerConfigBuilder_TransformType","path");
    				((TransformItem)newItem).setProperty("StandardizerConfigBuilder_TransformFileName", actionNode.attributeValue("Structure", ""));

    			} else {
    				((TransformItem)newItem).setProperty("StandardizerConfigBuilder_TransformStructure" ,actionNode.attributeValue("Structure",""));
    			}
    		} else if (actionName.equalsIgnoreCase("Removal")){
    			String method = actionNode.attributeValue("Method", "");
    			String measure = actionNode.attributeValue("Measure", "");

    			// Method is compared against four names ignoring case; at most one matches, and an
    			// unknown method keeps the item's default.
    			if (method.equalsIgnoreCase("removeSmallest")) {
    				((RemoveItem)newItem).setProperty("StandardizerConfigBuilder_RemoveMethod", "removeSmallest");
    			}
    			if (method.equalsIgnoreCase("keepSmallest")) {
    				((RemoveItem)newItem).setProperty("StandardizerConfigBuilder_RemoveMethod", "keepSmallest");
    			}
    			if (method.equalsIgnoreCase("removeLargest")) {
    				((RemoveItem)newItem).setProperty("StandardizerConfigBuilder_RemoveMethod", "removeLargest");
    			}
    			if (method.equalsIgnoreCase("rgroups")) {
    				((RemoveItem)newItem).setProperty("StandardizerConfigBuilder_RemoveMethod", "rgroups");
    			}
    			// Only molMass is recognised as a measure; anything else keeps the default
    			// measure.
    			if (measure.equalsIgnoreCase("molMass")) {
    				((RemoveItem)newItem).setProperty("StandardizerConfigBuilder_RemoveMeasure", "molMass");
    			}
    		} else {
    			// Marks the document for a single warning after the loop, however many
    			// unrecognised tags occur.
    			unknownTagFound = true;
    		}
    		if (newItem != null) {
    			// Groups is a comma-separated list; with no attribute it reads as "" and adds no
    			// memberships.
    			String groups = actionNode.attributeValue("Groups", "");
    			// Entries are trimmed only for the emptiness test, so Groups="A, ,B" yields "A"
    			// and "B" while the blank entry is skipped, and Groups="A, B" stores "A" and " B"
    			// with its leading space.
    			String[] groupArray = groups.split(",");
    			for (int j=0;j<groupArray.length;j++) {
    				if (!groupArray[j].trim().equals("")) {
    					newItem.setMemberOfGroup(groupArray[j], true);
    					// Names are appended once per occurrence, so a group used by several
    					// actions appears several times in groupList.
    					groupList.add(groupArray[j]);
    				}
    			}
    			// The item is added after its properties and group memberships are set.
    			newConfig.addElement(newItem);
    		}
    	}
    	// add all groups found in current configuration to the group xml file (locally)
    	beldetia.alchemist.configbuilder.GroupEditor.addGroupsToFile(DotfileUtil.getDotFile(GROUP_CONFIGURATION_PATH).getAbsolutePath(), groupList);      		

    	// By now the collected group names have already been written to the group dotfile, so the
    	// warning does not stop the load and newConfig is still returned.
    	if (unknownTagFound) {
    		JOptionPane.showMessageDialog(null,"Warning!\nUnrecognizable command found in configuration.\nFile may be corrupt, or wrong version.","Open Configuration", JOptionPane.WARNING_MESSAGE);
    	} 
    	return newConfig;
    }

	/**
	 * Returns the banner built in the constructor, the same object on every call.
	 */
	public AlchemistBanner getAlchemistBanner() {
		return banner;
	}

	/**
	 * Opens a new builder window backed by this group each time it is called.
	 */
	public void launch() {
		ConfigBuilder configBuilder = new ConfigBuilder(this);
		configBuilder.getConfigBuilderFrame().setVisible(true);
	}

	public String getLauncherName() {
		return "Manage configurations for Standardizer";
	}

	public String getLauncherImagePath() {
		return "images/launcher.gif";
	}

	/**
	 * Command line token that selects this launcher.
	 */
	public String getLaucherCommandLineParam() {
		return "standardizerconfig";
	}

	// sends event to alchemist
	protected void notifyAlchemist(SwingPropertyChangeSupport source, Object[] items) { 
		// With a null old value PropertyChangeSupport always fires, so every call delivers the
		// item array even when it matches the previous one.
		source.firePropertyChange(PROPERTY_KEY_ITEMS_LIST, null, items);
	}

	/**
	 * returns default absolute path to the last used Standardizer configuration file
	 */
	protected String getLastConfigPath() {
		// Resolved against the user's dotfile area on each call.
		return DotfileUtil.getDotFile(LAST_USED_CONFIG_PATH).getAbsolutePath();
	}
	
	/**
	 * Same group dotfile that getItemsFromXML writes the collected group names to.
	 */
	protected String getItemGroupConfigurationFilePath() {
		return DotfileUtil.getDotFile(GROUP_CONFIGURATION_PATH).getAbsolutePath();
	}
	
    public void startItemGroupEditor() {
    	// Opens the group editor on the group dotfile, which holds the groups gathered from loaded
    	// configurations.
    	beldetia.alchemist.configbuilder.GroupEditor.showGroupEditor(DotfileUtil.getDotFile(GROUP_CONFIGURATION_PATH).getAbsolutePath());
    }
	
}
