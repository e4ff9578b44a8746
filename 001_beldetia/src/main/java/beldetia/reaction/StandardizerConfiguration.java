/*
 * Builds an ordered list of StandardizerData steps from a standardizer configuration given as a
 * string, file, stream or dom4j element. Text input is first tested for XML. XML goes through
 * readXML and read(Element), which maps each child of the Actions element to one record. Plain
 * text is split into items and parsed by read(String[]), which also accepts inline reaction
 * strings. Both parsers append to the shared data list in input order, so reading twice adds to
 * the earlier steps. The inherited dir field, set by read(File) or read(Element, String), is
 * passed along when template and reaction sources are loaded.
 */
package beldetia.reaction;

import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Relies on ReactorConfiguration for rootElementName, dir and the reaction helpers getReaction and
 * getReactionSearchAttributes.
 */
public class StandardizerConfiguration extends ReactorConfiguration {

    /**
     * Parsed steps in the order they were read, as a raw list of StandardizerData; null records
     * are never added, since the text parser skips them and every XML branch sets one or throws.
     */
    private ArrayList data = null;

    public StandardizerConfiguration() {
        // The XML form expects its steps under an element named Actions, matching what
        // read(Element) selects.
        rootElementName = "Actions";
        data = new ArrayList();
    }

    public StandardizerConfiguration(int style) {
        this();
    }

    /**
     * Returns a new array in read order; later reads do not change an array already returned,
     * though the record objects in it are shared.
     */
    public StandardizerData[] getData() {
        StandardizerData[] res = new StandardizerData[data.size()];
        data.toArray(res);
        return res;
    }

    /**
     * Chooses the parser by content. XML is re-encoded with the platform default charset and
     * parsed; anything else is split into items. A config with no line break after trimming is
     * split by ConfigTools.getItems with its own separators; with line breaks it is split on CR
     * and LF only, so each line is one item.
     */
    public void read(String config) throws StandardizerException {
        if (ConfigTools.isXML(config, "Standardizer")) {
            readXML(new BufferedInputStream(new ByteArrayInputStream(config.getBytes())));
        } else {
            String[] items;
            if (config.trim().indexOf("\n") == -1) {
                items = ConfigTools.getItems(config);
            } else {
                items = ConfigTools.getItems(config, "\r\n");
            }
            read(items);
        }
    }

    /**
     * Records the file's parent directory before reading, so sources named in the config are
     * looked up next to the file; read errors are wrapped in StandardizerException.
     */
    public void read(File file) throws StandardizerException {
        dir = file.getParent();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            read(ConfigTools.getContent(br));
        } catch (IOException e) {
            throw new StandardizerException(e);
        }
    }

    /**
     * Unlike read(File), leaves dir unchanged, so the dir set earlier stays in use. Text is
     * decoded with the platform default charset.
     */
    public void read(InputStream input) throws StandardizerException {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            read(ConfigTools.getContent(br));
        } catch (IOException e) {
            throw new StandardizerException(e);
        }
    }

    /**
     * Parse failures are rethrown as StandardizerException without the original cause; on success
     * the document root goes to read(Element).
     */
    public void readXML(InputStream input) throws StandardizerException {
        Element root = null;
        try {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(input);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new StandardizerException("Error occured during XML parsing.");
        }
        read(root);
    }

    /**
     * Sets the base directory first, then parses as read(Element) does.
     */
    public void read(Element root, String dir) throws StandardizerException {
        this.dir = dir;
        read(root);
    }

    /**
     * Maps each child element of root's Actions element to one StandardizerData, in document
     * order, dispatching on the element name without regard to case. ID (the record id, possibly
     * null), Groups and Optional apply to every action. An unknown element name or an invalid
     * attribute value throws and stops the loop, but records from earlier children stay in data.
     */
    public void read(Element root) throws StandardizerException {
        // selectSingleNode takes a relative path here, so Actions must be a direct child of the
        // given element.
        Element element = (Element) root.selectSingleNode("Actions");
        if (element == null) {
            throw new StandardizerException("No standardizer actions defined.");
        }
        List actions = element.selectNodes("*");
        int size = actions.size();
        for (int i = 0; i < size; i++) {
            Element actionNode = (Element) actions.get(i);
            StandardizerData record = null;
            String id = actionNode.attributeValue("ID");
            String name = actionNode.getName();
            // Groups is a comma, space or tab separated list, lower-cased; a missing or blank list
            // gives null.
            HashSet groups = getGroups(actionNode.attributeValue("Groups"));
            boolean optional = "true".equalsIgnoreCase(actionNode.attributeValue("Optional"));
            // Optional="true" discards any Groups list and uses Standardizer.SET_TARGET instead.
            if (optional) {
                groups = Standardizer.SET_TARGET;
            }
            if (name.equalsIgnoreCase("Reaction") || name.equalsIgnoreCase("Transformation")) {
                Reaction reaction = null;
                try {
                    reaction = getReaction(actionNode, true);
                    // Either rule set being present makes the action fail; only rule-free
                    // transforms become records.
                    if (reaction.rjep != null || reaction.sjep != null) {
                        throw new StandardizerException("Reaction rules are not supported by Standardizer.\n" +
                                                                "Use Reactor to process reactions with rules.");
                    }
                } catch (ReactionException e) {
                    throw new StandardizerException(e);
                }
                // Exact="true" turns subgraph search off for the reaction match; without it
                // subgraph search is on.
                boolean exact = actionNode.attributeValue("Exact", "").equalsIgnoreCase("true");
                record = createReactionRecord(id, reaction, exact, groups);
            } else if (name.equalsIgnoreCase("Action")) {
                String act = actionNode.attributeValue("Act", "");
                // Act="dehydrogenize" becomes an IMPLH record with no flags, the same as a bare
                // Dehydrogenize element.
                if (act.equalsIgnoreCase("dehydrogenize")) {
                    record = new StandardizerData(StandardizerData.IMPLH, id, 0, groups);
                } else {
                    if (act.equalsIgnoreCase("aromatize")) {
                        String param = actionNode.attributeValue("Type", "");
                        // Type basic, beldetia or 1 selects basic aromatization. Any other value
                        // leaves "aromatize", which maps to general. Any other Act string is
                        // checked by the StandardizerData constructor, which throws if it is
                        // unknown.
                        if (param.equalsIgnoreCase("basic") || param.equalsIgnoreCase("beldetia") || param.equals("1")) {
                            act = "aromatize:b";
                        }
                    }
                    record = new StandardizerData(StandardizerData.ACTION, id, act, groups);
                }
            } else if (name.equalsIgnoreCase("Aromatize")) {
                // Same Type rule as the Action form above, but no Act attribute is needed.
                String act = "aromatize";
                String param = actionNode.attributeValue("Type", "");
                if (param.equalsIgnoreCase("basic") || param.equalsIgnoreCase("beldetia") || param.equals("1")) {
                    act = "aromatize:b";
                }
                record = new StandardizerData(StandardizerData.ACTION, id, act, groups);
            } else if (name.equalsIgnoreCase("Dearomatize") || name.equalsIgnoreCase("Hydrogenize") || name.equalsIgnoreCase("AddExplicitH")) {
                // The element name itself is the act string; the StandardizerData constructor
                // lower-cases it, so Hydrogenize and AddExplicitH both map to ACT_HYDROGENIZE.
                record = new StandardizerData(StandardizerData.ACTION, id, name, groups);
            } else if (name.equalsIgnoreCase("Removal")) {
                // Method defaults to keepLargest, also for unrecognised values; Measure is molMass
                // or, by default, atom count.
                int rmethod = StandardizerData.RMETHOD_KEEP_LARGEST;
                String method = actionNode.attributeValue("Method", "");
                if (method.equalsIgnoreCase("removeSmallest")) {
                    rmethod = StandardizerData.RMETHOD_REMOVE_SMALLEST;
                } else if (method.equalsIgnoreCase("removeLargest")) {
                    rmethod = StandardizerData.RMETHOD_REMOVE_LARGEST;
                } else if (method.equalsIgnoreCase("keepSmallest")) {
                    rmethod = StandardizerData.RMETHOD_KEEP_SMALLEST;
                } else if (method.equalsIgnoreCase("rgroups")) {
                    rmethod = StandardizerData.RMETHOD_RGROUPS;
                }
                int rmeasure = ("molMass".equalsIgnoreCase(actionNode.attributeValue("Measure", ""))) ? StandardizerData.RMEASURE_MOL_MASS :
                        StandardizerData.RMEASURE_ATOM_COUNT;
                record = new StandardizerData(StandardizerData.REMOVAL, id, rmethod, rmeasure, groups);
            } else if (name.equalsIgnoreCase("Tautomerize")) {
                record = new StandardizerData(StandardizerData.TAUTOMERIZE, id, groups);
            } else if (name.equalsIgnoreCase("Mesomerize")) {
                record = new StandardizerData(StandardizerData.MESOMERIZE, id, groups);
            } else if (name.equalsIgnoreCase("Clean")) {
                // Dim must be 2, 3 or absent (-1); a non-numeric value throws
                // NumberFormatException, which is not wrapped.
                int dim = Integer.parseInt(actionNode.attributeValue("Dim", "-1"));
                if (dim != 2 && dim != 3 && dim != -1) {
                    throw new StandardizerException("Invalid clean dimension: " + dim);
                }
                int type = StandardizerData.CLEAN_PARTIAL;
                String typestr = actionNode.attributeValue("Type", "partial");
                TemplateBasedClean tbCleaner = null;
                // Only a full clean keeps Dim as given, so Type="full" with no Dim leaves -1.
                // Template-based and partial cleans reject Dim 3 and force 2. Any Type other than
                // full or templatebased is treated as partial.
                if (typestr.equalsIgnoreCase("full")) {
                    type = StandardizerData.CLEAN_FULL;
                } else if (typestr.equalsIgnoreCase("templatebased")) {
                    type = StandardizerData.CLEAN_TEMPLATE_BASED;
                    String templates = actionNode.attributeValue("Templates");
                    String file = actionNode.attributeValue("TemplateFile");
                    if (dim == 3) {
                        throw new StandardizerException("Template based clean is not available in 3D");
                    }
                    dim = 2;
                    // Inline Templates take precedence over TemplateFile; with neither, the record
                    // carries a null cleaner.
                    if (templates != null) {
                        tbCleaner = createTBCleanerFromString(templates);
                    } else if (file != null) {
                        tbCleaner = createTBCleanerFromFile(file);
                    }
                } else {
                    if (dim == 3) {
                        throw new StandardizerException("Partial clean is not available in 3D");
                    }
                    dim = 2;
                }
                record = new StandardizerData(StandardizerData.CLEAN, id, dim, type, tbCleaner, groups);
            } else if (name.equalsIgnoreCase("ImplH") || name.equalsIgnoreCase("Dehydrogenize") || name.equalsIgnoreCase("RemoveExplicitH")) {
                // Each true attribute sets one bit: Lonely 1, Isotope 2, Charged 4, Radical 8,
                // Mapped 0x10, Wedged 0x20. For example Lonely and Charged give 1 | 4 = 5; none
                // gives 0.
                int flags = 0;
                if ("true".equalsIgnoreCase(actionNode.attributeValue("Lonely"))) {
                    flags |= 1;
                }
                if ("true".equalsIgnoreCase(actionNode.attributeValue("Isotope"))) {
                    flags |= 2;
                }
                if ("true".equalsIgnoreCase(actionNode.attributeValue("Charged"))) {
                    flags |= 4;
                }
                if ("true".equalsIgnoreCase(actionNode.attributeValue("Radical"))) {
                    flags |= 8;
                }
                if ("true".equalsIgnoreCase(actionNode.attributeValue("Mapped"))) {
                    flags |= 0x10;
                }
                if ("true".equalsIgnoreCase(actionNode.attributeValue("Wedged"))) {
                    flags |= 0x20;
                }
                record = new StandardizerData(StandardizerData.IMPLH, id, flags, groups);
            } else if (name.equalsIgnoreCase("Sgroups")) {
                // Act must be Contract, Expand or Ungroup, case ignored; a missing Act reaches the
                // exception message as null.
                int flags = 0;
                String sgact = actionNode.attributeValue("Act");
                if ("Contract".equalsIgnoreCase(sgact)) {
                    flags = StandardizerData.SGROUPS_CONTRACT;
                } else if ("Expand".equalsIgnoreCase(sgact)) {
                    flags = StandardizerData.SGROUPS_EXPAND;
                } else if ("Ungroup".equalsIgnoreCase(sgact)) {
                    flags = StandardizerData.SGROUPS_UNGROUP;
                } else {
                    throw new StandardizerException("Invalid sgroups action: " + sgact);
                }
                record = new StandardizerData(StandardizerData.SGROUPS, id, flags, groups);
            } else if (name.equalsIgnoreCase("ClearStereo")) {
                // 3 is CLEARSTEREO_CHIRALITY | CLEARSTEREO_DOUBLEBOND. A missing Type or All keeps
                // both, Chirality or DoubleBond narrows to one, and anything else throws.
                int flags = 3;
                String csact = actionNode.attributeValue("Type");
                if (csact != null && !"All".equalsIgnoreCase(csact)) {
                    if ("Chirality".equalsIgnoreCase(csact)) {
                        flags = StandardizerData.CLEARSTEREO_CHIRALITY;
                    } else if ("DoubleBond".equalsIgnoreCase(csact)) {
                        flags = StandardizerData.CLEARSTEREO_DOUBLEBOND;
                    } else {
                        throw new StandardizerException("Invalid ClearStereo action: " + csact);
                    }
                }
                record = new StandardizerData(StandardizerData.CLEARSTEREO, id, flags, groups);
            } else if (name.equalsIgnoreCase("AbsoluteStereo")) {
                // Act has no default: a missing value becomes the empty string and throws.
                String act = actionNode.attributeValue("Act", "");
                int flags = 0;
                if ("Clear".equalsIgnoreCase(act)) {
                    flags = StandardizerData.ABSOLUTESTEREO_CLEAR;
                } else if ("Set".equalsIgnoreCase(act)) {
                    flags = StandardizerData.ABSOLUTESTEREO_SET;
                } else {
                    throw new StandardizerException("Invalid AbsoluteStereo action: " + act);
                }
                record = new StandardizerData(StandardizerData.ABSOLUTESTEREO, id, flags, groups);
            } else if (name.equalsIgnoreCase("Expand")) {
                // Data names the field to expand, kept as written, and defaults to Stoichiometry.
                // This local shadows the data field.
                String data = actionNode.attributeValue("Data", "Stoichiometry");
                record = new StandardizerData(StandardizerData.EXPAND, id, data, groups);
            } else if (name.equalsIgnoreCase("MapReaction")) {
                record = new StandardizerData(StandardizerData.MAPREACTION, id, groups);
            } else if (name.equalsIgnoreCase("UnmapReaction")) {
                record = new StandardizerData(StandardizerData.UNMAPREACTION, id, groups);
            } else if (name.equalsIgnoreCase("ConvertDoubleBonds")) {
                // Type must be Wiggly or Crossed; a missing Type becomes empty and throws.
                String typestr = actionNode.attributeValue("Type", "");
                int flags = 0;
                if ("Wiggly".equalsIgnoreCase(typestr)) {
                    flags = StandardizerData.CONVERTDOUBLEBONDS_WIGGLY;
                } else if ("Crossed".equalsIgnoreCase(typestr)) {
                    flags = StandardizerData.CONVERTDOUBLEBONDS_CROSSED;
                } else {
                    throw new StandardizerException("Invalid ConvertDoubleBonds action: " + typestr);
                }
                record = new StandardizerData(StandardizerData.CONVERTDOUBLEBONDS, id, flags, groups);
            } else {
                throw new StandardizerException("Invalid action element: " + name);
            }
            // Reached only with a non-null record, since every branch above assigns one or throws.
            data.add(record);
        }
    }

    /**
     * Parses plain-text items, one step each, in array order. An item may start with a
     * {group,list} prefix and end with :optional. The rest is lower-cased for matching and becomes
     * the record id, while origItem keeps its case for file paths, field names and reaction
     * strings. Keywords are matched as prefixes or substrings, and an item that matches none is
     * tried as a reaction.
     */
    public void read(String[] items) throws StandardizerException {
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() == 0) {
                continue;
            }
            HashSet groups = null;
            // The prefix counts only when the item starts with { and has a }; for
            // "{Salt,Neutral}keepone" the groups are salt and neutral and the item becomes
            // keepone.
            int groupsEnd = item.indexOf("}");
            if (item.startsWith("{") && groupsEnd != -1) {
                groups = getGroups(item.substring(1, groupsEnd));
                item = item.substring(groupsEnd + 1);
            }
            boolean optional = false;
            // The 9-character suffix is matched case-sensitively, before lower-casing, and
            // replaces any groups with Standardizer.SET_TARGET.
            if (item.endsWith(":optional")) {
                groups = Standardizer.SET_TARGET;
                item = item.substring(0, item.length() - 9);
            }
            String origItem = item;
            item = item.toLowerCase();

            StandardizerData record = null;
            // All aromatize variants share one branch: "aromatize:b…" or "aromatize:1" gives basic
            // aromatization in the StandardizerData constructor, and any other text starting with
            // aromatize gives general.
            if (item.startsWith("aromatize") || item.equals("dearomatize") || item.equals("hydrogenize") || item.equals("addexplicith")) {
                record = new StandardizerData(StandardizerData.ACTION, item, item, groups);
            } else if (item.startsWith("implh") || item.startsWith("removeexplicith") || item.startsWith("dehydrogenize")) {
                // Option words may appear anywhere in the item and set the same bits as the XML
                // attributes; "implh:lonely,charged" gives 1 | 4 = 5.
                int flags = 0;
                if (item.indexOf("lonely") != -1) {
                    flags |= 1;
                }
                if (item.indexOf("isotope") != -1) {
                    flags |= 2;
                }
                if (item.indexOf("charged") != -1) {
                    flags |= 4;
                }
                if (item.indexOf("radical") != -1) {
                    flags |= 8;
                }
                if (item.indexOf("mapped") != -1) {
                    flags |= 0x10;
                }
                if (item.indexOf("wedged") != -1) {
                    flags |= 0x20;
                }
                record = new StandardizerData(StandardizerData.IMPLH, item, flags,
                        groups);
            } else if (item.equals("tautomerize")) {
                record = new StandardizerData(StandardizerData.TAUTOMERIZE, item, groups);
            } else if (item.equals("mesomerize")) {
                record = new StandardizerData(StandardizerData.MESOMERIZE, item, groups);
            } else if (item.equals("clean")) {
                record = new StandardizerData(StandardizerData.CLEAN, item,
                        2, StandardizerData.CLEAN_PARTIAL, null, groups);
            } else if (item.equals("clean:full")) {
                record = new StandardizerData(StandardizerData.CLEAN, item,
                        2, StandardizerData.CLEAN_FULL, null, groups);
            } else if (item.equals("clean:3")) {
                record = new StandardizerData(StandardizerData.CLEAN, item,
                        3, StandardizerData.CLEAN_FULL, null, groups);
            } else if (item.equals("clean:tb")) {
                record = new StandardizerData(StandardizerData.CLEAN, item,
                        2, StandardizerData.CLEAN_TEMPLATE_BASED, null, groups);
            } else if (item.startsWith("clean:")) {
                // Any other clean: item names a template file, taken from origItem after the first
                // colon so its case is kept; "clean:Templates.mol" reads Templates.mol with dir
                // passed along.
                int sep = origItem.indexOf(":");
                String file = origItem.substring(sep + 1);
                TemplateBasedClean tbCleaner = createTBCleanerFromFile(file);
                record = new StandardizerData(StandardizerData.CLEAN, item,
                        2, StandardizerData.CLEAN_TEMPLATE_BASED, tbCleaner, groups);
            } else if (item.equals("keepone")) {
                // keepone keeps the largest fragment by atom count; keepone:mass measures by
                // molecular mass instead.
                record = new StandardizerData(StandardizerData.REMOVAL, item,
                        StandardizerData.RMETHOD_KEEP_LARGEST,
                        StandardizerData.RMEASURE_ATOM_COUNT, groups);
            } else if (item.equals("keepone:mass")) {
                record = new StandardizerData(StandardizerData.REMOVAL, item,
                        StandardizerData.RMETHOD_KEEP_LARGEST,
                        StandardizerData.RMEASURE_MOL_MASS, groups);
            } else if (item.startsWith("clearstereo")) {
                // Defaults to both kinds (3); if both words appear, chirality wins because it is
                // checked first.
                int flags = StandardizerData.CLEARSTEREO_CHIRALITY | StandardizerData.CLEARSTEREO_DOUBLEBOND;
                if (item.indexOf("chirality") != -1) {
                    flags = StandardizerData.CLEARSTEREO_CHIRALITY;
                } else if (item.indexOf("doublebond") != -1) {
                    flags = StandardizerData.CLEARSTEREO_DOUBLEBOND;
                }
                record = new StandardizerData(StandardizerData.CLEARSTEREO, item,
                        flags, groups);
            } else if (item.startsWith("absolutestereo")) {
                int flags = 0;
                // clear is tested before set, so an item containing both words clears.
                if (item.indexOf("clear") != -1) {
                    flags = StandardizerData.ABSOLUTESTEREO_CLEAR;
                } else if (item.indexOf("set") != -1) {
                    flags = StandardizerData.ABSOLUTESTEREO_SET;
                } else {
                    throw new StandardizerException("Invalid AbsoluteStereo action: " + item);
                }
                record = new StandardizerData(StandardizerData.ABSOLUTESTEREO, item,
                        flags, groups);
            } else if (item.startsWith("expand")) {
                // Text after the first colon of the item (without groups prefix and
                // optional suffix) is the field name, with case kept.
                // With no colon it defaults to Stoichiometry.
                int sep = origItem.indexOf(":");
                String data = sep != -1 ? origItem.substring(sep + 1) :
                        "Stoichiometry";
                record = new StandardizerData(StandardizerData.EXPAND, item, data, groups);
            } else if (item.startsWith("mapreaction")) {
                // Matched by prefix, so trailing text after the keyword is accepted and ignored.
                record = new StandardizerData(StandardizerData.MAPREACTION, item, groups);
            } else if (item.startsWith("unmapreaction")) {
                record = new StandardizerData(StandardizerData.UNMAPREACTION, item, groups);
            } else if (item.startsWith("mapping")) {
                // mapping items produce no record
            } else if (item.startsWith("convertdoublebonds")) {
                int flags = 0;
                // wiggly is checked before crossed; an item with neither throws.
                if (item.indexOf("wiggly") != -1) {
                    flags = StandardizerData.CONVERTDOUBLEBONDS_WIGGLY;
                } else if (item.indexOf("crossed") != -1) {
                    flags = StandardizerData.CONVERTDOUBLEBONDS_CROSSED;
                } else {
                    throw new StandardizerException("Invalid ConverDoubleBonds action: " + item);
                }
                record = new StandardizerData(StandardizerData.CONVERTDOUBLEBONDS, item,
                        flags, groups);
            } else {
                //reaction
                item = origItem;
                Molecule mol = null;
                try {
                    // The original-case item is read as a query molecule from a string, with dir
                    // passed along, and must be a reaction; other text ends with "reaction is not
                    // in rxn format".
                    mol = ConfigTools.getQueryMolecule(item, "string", dir);
                } catch (IOException e) {
                    throw new StandardizerException("Could not read reaction: " + item, e);
                }
                RxnMolecule rxn = RxnMolecule.getReaction(mol);
                if (rxn == null) {
                    throw new StandardizerException("reaction is not in rxn format");
                } else {
                    Reaction reaction = new Reaction(item);
                    try {
                        reaction.setReaction(rxn, true);
                    } catch (ReactionException e) {
                        throw new StandardizerException(e);
                    }
                    // Text reactions are never exact, so subgraph search stays on; the record id
                    // is the original string.
                    record = createReactionRecord(item, reaction, false, groups);
                }
            }
            // Only mapping items leave record null, and they add nothing.
            if (record != null) {
                data.add(record);
            }
        }
    }

    /**
     * Splits on commas, spaces and tabs and lower-cases each name; duplicates collapse in the set.
     * Returns null, not an empty set, for null input or input holding only separators, such as " ,
     * ".
     */
    private static HashSet getGroups(String groupList) {
        HashSet groups = null;
        if (groupList != null) {
            StringTokenizer tokenizer = new StringTokenizer(groupList, ", \t");
            int count = tokenizer.countTokens();
            if (count > 0) {
                groups = new HashSet(count);
                while (tokenizer.hasMoreTokens()) {
                    groups.add(tokenizer.nextToken().toLowerCase());
                }
            }
        }
        return groups;
    }

    /**
     * The file is loaded with dir passed as the base; a read failure is wrapped in
     * StandardizerException.
     */
    private TemplateBasedClean createTBCleanerFromFile(String file) throws StandardizerException {
        Molecule[] templates = null;
        try {
            templates = ConfigTools.getQueryMolecules(file, "path", dir);
        } catch (IOException e) {
            throw new StandardizerException("Could not read template file", e);
        }
        return new TemplateBasedClean(templates);
    }

    /**
     * Templates are parsed from the string itself, so no base directory is passed.
     */
    private TemplateBasedClean createTBCleanerFromString(String mols) throws StandardizerException {
        Molecule[] templates = null;
        try {
            templates = ConfigTools.getQueryMolecules(mols, "string", null);
        } catch (IOException e) {
            throw new StandardizerException("Could not read templates", e);
        }
        return new TemplateBasedClean(templates);
    }

    /**
     * Builds the REACTION record: the performer applies the transform, uniqueness is off, and
     * subgraph search is on unless exact is true.
     */
    private StandardizerData createReactionRecord(String id, Reaction reaction, boolean exact, HashSet groups) throws StandardizerException {
        ReactionPerformer performer = new ReactionPerformer(reaction);
        performer.setTransform(true);
        performer.setUnique(false);
        SearchAttributes attributes = getReactionSearchAttributes();
        // With no configured attributes a default SearchAttributes is used; either way exact
        // overrides its subgraph setting.
        if (attributes == null) {
            attributes = new SearchAttributes();
        }
        attributes.setSubgraphSearch(!exact);
        performer.setSearchAttributes(attributes);
        return new StandardizerData(StandardizerData.REACTION, id, performer, groups);
    }
}
