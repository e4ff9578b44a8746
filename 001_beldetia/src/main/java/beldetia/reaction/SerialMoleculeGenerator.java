package beldetia.reaction;

import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.Molecule;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * A specialization of the abstract MoleculeGenerator class for single-reactant
 * single-product reactions. The actions of this MoleculeGenerator are
 * modified by Params settings:
 * <ul>
 * <li> If the Multiple attribute equals to false, then every reaction result on a
 * reactant is added as a new product.
 * <li> Otherwise, the product is used as the reactant of the next reaction step, and
 * only the last product is added.
 * <li> If the HitCount attribute is set to a positive integer {@code n}, then at most
 * {@code n} reaction steps are performed for each reactant and reaction.
 * </ul>
 */
public class SerialMoleculeGenerator extends MoleculeGenerator {

	private static final LicenseManager LM = LicenseManager.get();
    private static int lmIndex = LM.register(SerialMoleculeGenerator.class, "Lo98w6ff", 2);

    private Molecule[] reactants = new Molecule[1];
	private Molecule[] products = new Molecule[1];
	private boolean multiple = true;
	private int hitCount = Integer.MAX_VALUE;

	protected void init(Element element) throws ReactionException {
		XPath path = DocumentHelper.createXPath("Params");
		Element pelem = (Element) path.selectSingleNode(element);
		if (pelem != null) {
			// Any value other than case-insensitive "false" keeps multiple mode on.
			multiple = !"false".equalsIgnoreCase(pelem.attributeValue("Multiple", "true"));
			String hitCountAttr = pelem.attributeValue("HitCount");
			if (hitCountAttr != null) {
				try {
					hitCount = Integer.parseInt(hitCountAttr);
					// Zero and negative counts are reported through the same exception as
					// non-integers.
					if (hitCount <= 0) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					throw new ReactionException(
						"HitCount should be a positive integer.");
				}
			}
		}
	}

	protected void checkReaction(Reaction reaction) throws ReactionException {
		if (reaction.getReactantCount() != 1 || reaction.getProductCount() != 1) {
			throw new ReactionException("Not a single-reactant single-product reaction.");
		}
	}

	public boolean step() throws ReactionException {
		LM.call(lmIndex);
		// Only molecules present when the pass starts are processed. Products added during it are
		// handled by the next call, and the return value tells whether any were added.
		int size = mols.size();
		for (int i = molindex; i < size; ++i) {
			reactants[0] = (Molecule) mols.get(i);
			String data = reactionsTag != null ? reactants[0].getProperty(reactionsTag) : null;
			for (int j = 0; j < reactors.length; ++j) {
				reactors[j].setReactants(reactants);
				Molecule product = null;
				Molecule[] result = null;
				int n = 0;
				// HitCount bounds the react calls per reactant and reaction.
				while (n++ < hitCount && (result = reactors[j].react()) != null) {
					product = result[0];
					products[0] = product;
					// Extra result fragments are fused into the first one, giving a single
					// product.
					for (int k = 1; k < result.length; ++k) {
						product.fuse(result[k]);
					}
					if (multiple) {
						// In multiple mode the product becomes the next reactant, and only the
						// last one is added below.
						reactors[j].setReactants(products);
					} else {
						addMol(product, data, reactionIDs[j]);
					}
				}
				if (multiple && product != null) {
					addMol(product, data, reactionIDs[j]);
				}
			}
		}
		molindex = size;
		return molindex < mols.size();
	}

	private void addMol(Molecule mol, String data, String rid) {
		if (reactionsTag != null) {
			mol.setProperty(reactionsTag, data + ":" + rid);
		}
		mols.add(mol);
	}
}
