/*
 * Loads fragmenter settings from an XML document and keeps them in fields for later reads. Each
 * constructor turns its source into a root element and hands it to readConfig(Element). That
 * method picks the Standardizer, Fragmenter and Reviser (or Revisers) children and processes them
 * in that order. The standardizer must come first because setActions runs it over each reaction's
 * molecules and setReviser passes it on. The dir field is set from a file's parent folder, or
 * cleared for streams, and is handed to all three steps. A missing Fragmenter element fails the
 * load with an IOException.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Structural Fragmenter configuration class.
 *
 */
public class FragmenterConfig {

    /**
     * Algorithm ID for the exhaustive fragmentation algorithm.
     */
    public static final int ALG_EXHAUSTIVE = 0;

    /**
     * Algorithm ID for the greedy fragmentation algorithm.
     */
    public static final int ALG_GREEDY = 1;
        
    /**
     * The default uid tag.
     */
    public static final String DEF_UIDTAG = "UID";

    
    /**
     * Built only when a Standardizer element is present; while it is null, setActions keeps
     * reactions as loaded.
     */
    private Standardizer standardizer = null;
    /**
     * Parallel to reactionIDs: index i holds the reaction whose ID is reactionIDs[i], and
     * setActions replaces both arrays together.
     */
    private RxnMolecule[] reactions = null;
    private String[] reactionIDs = null;
    /**
     * Stays at Integer.MAX_VALUE unless Fragmentation gives MaxFragmentCount; setParams never
     * resets it, so a value read earlier survives a later readConfig without the attribute.
     */
    private int maxfragmentcount = Integer.MAX_VALUE;
    private int maxsetcount = Integer.MAX_VALUE;
    /**
     * Either ALG_EXHAUSTIVE or ALG_GREEDY; setParams sets it back to ALG_EXHAUSTIVE whenever a
     * Params element is read.
     */
    private int algorithm = ALG_EXHAUSTIVE;
    private boolean extensive = false;
    /**
     * uidTag becomes DEF_UIDTAG whenever Params is present, while the other tag names are only set
     * from SDFTags attributes and otherwise keep their current value, null at first.
     */
    private String uidTag = null;
    private String cutidsTag = null;
    private String cutcountsTag = null;
    private String cutsumTag = null;
    private String fragmentsetsTag = null;
    private String countTag = null;

    /**
     * Parent folder of the config file, or null when reading from a stream, string or element;
     * passed to the Standardizer, ConfigTools.getQueryMolecule and CutBondReviser.create.
     */
    private String dir = null;
    /**
     * Cleared on every setReviser call, so a document without a reviser section leaves no reviser
     * from an earlier load.
     */
    private CutBondReviser reviser = null;


    
    /**
     * Parse errors come back as IOException, and dir is taken from the file's parent.
     */
    public FragmenterConfig(File file) throws IOException {
        readConfig(file);
    }

    public FragmenterConfig(InputStream is) throws IOException {
        readConfig(is);
    }

    /**
     * The string is turned into bytes with the platform default charset; dir ends up null because
     * readConfig(InputStream) clears it.
     */
    public FragmenterConfig(String xmlstr) throws IOException {
        InputStream is = new BufferedInputStream(new ByteArrayInputStream(xmlstr.getBytes()));
        readConfig(is);
    }

    /**
     * Takes an already parsed element; dir keeps whatever value it had, null for a new object.
     */
    public FragmenterConfig(Element root) throws IOException {
        readConfig(root);
    }

    public Standardizer getStandardizer() {
        return standardizer;
    }

    public RxnMolecule[] getReactions() {
        return reactions;
    }

    public String[] getReactionIDs() {
        return reactionIDs;
    }
    
    public int getMaxFragmentCount() {
        return maxfragmentcount;
    }
    
    public int getMaxSetCount() {
        return maxsetcount;
    }
    
    public int getAlgorithm() {
        return algorithm;
    }
    
    public boolean isExtensive() {
        return extensive;
    }
    
    public String getUidTag() {
        return uidTag;
    }
    
    public String getCutIdsTag() {
        return cutidsTag;
    }
    
    public String getCutCountsTag() {
        return cutcountsTag;
    }
    
    public String getCutSumTag() {
        return cutsumTag;
    }
    
    public String getFragmentSetsTag() {
        return fragmentsetsTag;
    }
    
    public String getCountTag() {
        return countTag;
    }
    
    // reader that does not resolve external entities or DTDs
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            // All three features are set in one try, so if the parser rejects one name the ones
            // after it are not set either.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // the parser does not support these features; keep its defaults
        }
        return reader;
    }
    
    /**
     * dir is cleared because a stream has no folder; a DocumentException is printed and rethrown
     * as an IOException with a fixed message.
     */
    public void readConfig (InputStream is) throws IOException {
        dir = null;
        Element root = null;
        try {
            SAXReader reader = createReader();
            Document doc = reader.read(is);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new IOException("Error occured during XML parsing.");
        }
        readConfig(root);
    }

    /**
     * File.getParent gives null for a bare file name with no folder part, so dir can be null here
     * too.
     */
    public void readConfig (File file) throws IOException {
        dir = file.getParent();
        Element root = null;
        try {
            SAXReader reader = createReader();
            Document doc = reader.read(file);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new IOException("Error occured during XML parsing.");
        }
        readConfig(root);
    }

    /**
     * The XPaths are relative to root, so only direct children match; selectSingleNode takes the
     * first match, and the union accepts either a Reviser or a Revisers element.
     */
    public void readConfig (Element root) throws IOException {
        XPath path = DocumentHelper.createXPath("Standardizer");
        Element standardizerRoot = (Element)path.selectSingleNode(root);
        path = DocumentHelper.createXPath("Fragmenter");
        Element fragmenterRoot = (Element)path.selectSingleNode(root);
        path = DocumentHelper.createXPath("Reviser | Revisers");
        Element reviserRoot = (Element)path.selectSingleNode(root);

        // Standardizer first: setActions standardizes each reaction with it, and setReviser hands
        // it to CutBondReviser.create.
        setStandardizer(standardizerRoot);
        setFragmenter(fragmenterRoot);
        setReviser(reviserRoot);
    }

    /**
     * A null root leaves any earlier standardizer in place; a StandardizerException is rethrown as
     * an IOException carrying its message.
     */
    public void setStandardizer(Element root) throws IOException {
        if (root != null) {
            try {
                standardizer = new Standardizer(root, dir);
            } catch (StandardizerException e) {
                throw new IOException("Standardizer object creation failed: "+e.getMessage());
            }
        }
    }

    /**
     * Actions and Params are optional and their setters accept null; only the Fragmenter element
     * itself is required.
     */
    public void setFragmenter(Element root) throws IOException {
        if (root != null) {
            Element actionsRoot = (Element)root.selectSingleNode("Actions");
            Element paramsRoot = (Element)root.selectSingleNode("Params");
            setActions(actionsRoot);
            setParams(paramsRoot);
        } else {
            throw new IOException("invalid XML configuration");
        }
    }

    /**
     * Builds reactions and reactionIDs as parallel arrays in document order; with a null root both
     * become empty arrays, not null. Each Action needs a Structure attribute, loaded through
     * ConfigTools.getQueryMolecule with its Type, and the result must convert to a reaction. A
     * missing or empty ID defaults to the 1-based position, so the third Action without ID gets
     * "3"; duplicate IDs are kept as given.
     */
    public void setActions(Node root) throws IOException {
        ArrayList reactionList = new ArrayList();
        ArrayList ids = new ArrayList();
        if (root != null) {
            List actions = root.selectNodes("Action");
            int n = actions.size();
            for (int i = 0; i < n; i++) {
                Element element = (Element)actions.get(i);
                String type = element.attributeValue("Type");
                String structure = element.attributeValue("Structure");

                // get the structure                
                if (structure == null) {
                    throw new IOException("Structure attribute is mandatory for Action elements.");
                }
                Molecule rmol = ConfigTools.getQueryMolecule(structure, type, dir);
                
                // check it to be a reaction
                RxnMolecule rxmol = RxnMolecule.getReaction(rmol);
                if (rxmol == null) {
                    throw new IOException("reaction is not in rxn format");
                }

                // standardize it
                if (standardizer != null) {
                    try {
                        // Every reactant and product passes through the standardizer; the error
                        // message numbers actions from 1, matching the default IDs.
                        for (int j = rxmol.getReactantCount()-1; j >= 0; j--) {
                            standardizer.standardize(rxmol.getReactant(j));
                        }
                        for (int j = rxmol.getProductCount()-1; j >= 0; j--) {
                            standardizer.standardize(rxmol.getProduct(j));
                        }
                    } catch (SearchException e) {
                        throw new IOException("Standardization failed for action "+(i+1)+" in the Actions section: "+e.getMessage());
                    }
                }                
                
                // add rxmol to the reaction array
                reactionList.add(rxmol);
                String id = element.attributeValue("ID");
                if (id == null || id.length() == 0) {
                    id = ""+(i+1);
                }
                ids.add(id);
            }
        }
        // Any failure above throws before this point, so the fields keep their previous arrays
        // unless every Action loaded.
        reactions = new RxnMolecule[reactionList.size()];
        reactionIDs = new String[ids.size()];
        reactionList.toArray(reactions);
        ids.toArray(reactionIDs);
    }

    /**
     * A null root leaves every parameter untouched; with Params present, uidTag and algorithm are
     * first reset to their defaults and then overridden by the attributes found.
     */
    public void setParams(Element root) throws IOException {
        if (root != null) {
            XPath path = DocumentHelper.createXPath("SDFTags");
            Element sdftags = (Element)path.selectSingleNode(root);
            path = DocumentHelper.createXPath("Fragmentation");
            Element fragmentation = (Element)path.selectSingleNode(root);

            uidTag = DEF_UIDTAG;
            if (sdftags != null) {
                String uidTagAttr = sdftags.attributeValue("Uid");
                if (uidTagAttr != null) {
                    uidTag = uidTagAttr;
                }
                String cutidsTagAttr = sdftags.attributeValue("CutIds");
                if (cutidsTagAttr != null) {
                    cutidsTag = cutidsTagAttr;
                }
                String cutcountsTagAttr = sdftags.attributeValue("CutCounts");
                if (cutcountsTagAttr != null) {
                    cutcountsTag = cutcountsTagAttr;
                }
                String cutsumTagAttr = sdftags.attributeValue("CutSum");
                if (cutsumTagAttr != null) {
                    cutsumTag = cutsumTagAttr;
                }
                String fragmentsetsTagAttr = sdftags.attributeValue("FragmentSets");
                if (fragmentsetsTagAttr != null) {
                    fragmentsetsTag = fragmentsetsTagAttr;
                }
                String countTagAttr = sdftags.attributeValue("Count");
                if (countTagAttr != null) {
                    countTag = countTagAttr;
                }
            }
            algorithm = ALG_EXHAUSTIVE;
            if (fragmentation != null) {
                // A non-numeric value fails the whole load: Integer.parseInt rejects "10.0" or "
                // 10", while "-1" is stored unchanged.
                String maxfragmentsAttr = fragmentation.attributeValue("MaxFragmentCount");
                if (maxfragmentsAttr != null) {
                    try {
                        maxfragmentcount = Integer.parseInt(maxfragmentsAttr);
                    } catch (NumberFormatException e) {
                        throw new IOException("MaxFragmentCount is not an integer: "+maxfragmentsAttr);
                    }
                }
                String limitAttr = fragmentation.attributeValue("MaxSetCount");
                if (limitAttr != null) {
                    try {
                        maxsetcount = Integer.parseInt(limitAttr);
                    } catch (NumberFormatException e) {
                        throw new IOException("SetCount is not an integer: "+limitAttr);
                    }
                }
                // Only "greedy" in any letter case selects ALG_GREEDY; a missing or other value
                // such as "fast" gives the exhaustive algorithm.
                String algattr = fragmentation.attributeValue("Algorithm","");                
                algorithm = algattr.equalsIgnoreCase("greedy") ? ALG_GREEDY : ALG_EXHAUSTIVE;
                // Only "true" in any letter case turns this on; "yes" or "1" leave it false.
                String extattr = fragmentation.attributeValue("Extensive","");
                extensive = extattr.equalsIgnoreCase("true");
            }
        }
    }

    /**
     * Takes the first child element of the section, whatever its name, and builds it with the
     * standardizer already set; an empty section leaves the reviser null.
     */
    public void setReviser(Element root) throws IOException {
        reviser = null;
        if (root != null) {
            Element element = (Element)root.selectSingleNode("*");
            if (element != null) {
                reviser = CutBondReviser.create(element, standardizer, dir);
            }
        }
    }

    public CutBondReviser getReviser() {
        return reviser;
    }
}
