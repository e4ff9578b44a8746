package beldetia.reaction;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * A helper class for reading recap configuration xml files. The conf file
 * should contain the following sections:
 * <ul>
 * <li> a Notlist section with molecules
 * <li> a Params section which contains the parameters for 'Recap splitting'
 * <ul>
 * <li> MaxCutCount (optional, in Limits): 		the exclusive upper bound of the cuttings on each side of the cut bond
 * <li> MinAtomCount (optional, in Limits): 		the minimal number of heavy atoms on both sides of the cut bond
 * <li> CutRingCHetero (optional, in Options, default is false)	Cut ring carbon - non-carbon bonds
 * </ul>
 * </ul>  
 */
public class RecapConfig {

	private Molecule[] notlist = null;
	private int maxcutcount = Integer.MAX_VALUE;
	private int minatomcount = 0;
	/**
	 * Default is false here; Recap itself defaults to true when configured without this class.
	 */
	private boolean cutRingCHetero = false;
	private String dir = null;

	public RecapConfig(File file) throws IOException {
		// The parent directory is passed on to resolve Structure attributes.
		dir = file.getParent();
		readConfig(file);
	}

	public RecapConfig(Element root, String dir) throws IOException {
		this.dir = dir;
		readConfig(root);
	}

	public Molecule[] getNotlist() {
		return notlist;
	}

	public int getMaxCutCount() {
		return maxcutcount;
	}

	public int getMinAtomCount() {
		return minatomcount;
	}

	public boolean getCutRingCHetero() {
		return cutRingCHetero;
	}

	public void readConfig(File file) throws IOException {
		Element root = null;
		try {
			SAXReader reader = new SAXReader();
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(file);
			root = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Error occured during XML parsing.");
		}
		readConfig(root);
	}

	public void readConfig(Element root) throws IOException {
		Element notlistRoot = (Element) root.selectSingleNode("Notlist");
		Element paramsRoot = (Element) root.selectSingleNode("Params");
		setNotlist(notlistRoot);
		setParams(paramsRoot);
	}

	/**
	 * A missing Notlist gives an empty array, not null. One Mol element may yield several
	 * molecules, and all of them are read.
	 */
	public void setNotlist(Node root) throws IOException {
		ArrayList molList = new ArrayList();
		if (root != null) {
			List children = root.selectNodes("Mol");
			int n = children.size();
			for (int i = 0; i < n; ++i) {
				Element element = (Element) children.get(i);
				// Type is optional and may be null here.
				String type = element.attributeValue("Type");
				String structure = element.attributeValue("Structure");
				if (structure == null) {
					throw new IOException("Structure attribute is mandatory for Mol elements.");
				}
				MolImporter importer = ConfigTools.getQueryMolImporter(structure, type, dir);
				Molecule mol = null;
				while ((mol = importer.read()) != null) {
					molList.add(mol);
				}
				importer.close();
			}
		}
		notlist = new Molecule[molList.size()];
		molList.toArray(notlist);
	}

	/**
	 * Missing elements or attributes keep the current values. Integers are parsed without range
	 * checks, so MaxCutCount 0 or less rejects every cut.
	 */
	public void setParams(Element root) throws IOException {
		if (root != null) {
			Element limits = (Element) root.selectSingleNode("Limits");
			Element options = (Element) root.selectSingleNode("Options");
			if (limits != null) {
				String maxcutsAttr = limits.attributeValue("MaxCutCount");
				if (maxcutsAttr != null) {
					try {
						maxcutcount = Integer.parseInt(maxcutsAttr);
					} catch (NumberFormatException e) {
						throw new IOException("MaxCutCount is not an integer: " + maxcutsAttr);
					}
				}
				String minatomsAttr = limits.attributeValue("MinAtomCount");
				if (minatomsAttr != null) {
					try {
						minatomcount = Integer.parseInt(minatomsAttr);
					} catch (NumberFormatException e) {
						throw new IOException("MinAtomCount is not an integer: " + minatomsAttr);
					}
				}
			}
			if (options != null) {
				// Any value other than case-insensitive "true", including a missing attribute,
				// gives false. Without an Options element the previous value is kept.
				String cutRingCHeteroStr = options.attributeValue("CutRingCHetero", "");
				cutRingCHetero = cutRingCHeteroStr.equalsIgnoreCase("true");
			}
		}
	}
}
