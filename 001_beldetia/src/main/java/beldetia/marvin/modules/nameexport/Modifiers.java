/*
 * Collects everything that modifies one part's parent name. That covers saturation groups, double
 * and triple bonds, stereo centres, prefix substituents, suffix groups, charge-like cumulative
 * suffixes and the ending. Builders first fill it through the add methods, findSuffixGroup,
 * addSubstituents and setEnding. compare then ranks candidate numberings by a fixed sequence of
 * criteria. printPrefix writes stereo descriptors, substituents and hydro prefixes, and
 * printSuffix writes ene/yne parts, cumulative suffixes and the located ending. The substituent
 * list is rewritten and sorted in place each time getSubstituents runs, and printPrefix records
 * suffixPrefixStart, which appendSuffixLocant later uses to insert locants into text already
 * written.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
   Class for storing all substitutions in the name: bond changes,
   saturation/unsaturation, suffixes, substituents and stereo descriptors. 
*/

class Modifiers extends NumberingComparator {

    /**
     * The part being named; every change that alters its prefix text ends with
     * part.resetPrefixName().
     */
    Part part;

    Modifiers(Part part) {
	this.part = part;
    }

    /**
     * One int[] of atom indices per addSaturatedAtoms call; a group with an odd size yields one
     * indicated hydrogen in analyseSaturatedAtoms.
     */
    private ArrayList saturatedAtomGroups = new ArrayList();
    /**
     * Flattened cache of all groups, built on the first compare and never rebuilt, so groups added
     * after that comparison are not seen by later comparisons.
     */
    private int[] saturatedAtoms = null;
    /**
     * Null until analyseSaturatedAtoms creates it and its companion below, so addHydro and
     * addIndicatedHydrogen only work after that call; hydro keeps insertion order while indicated
     * is kept ascending.
     */
    private IntVector hydro;
    private IntVector indicated;

    /**
     * Flat atom-index pairs: entries 2k and 2k+1 are the ends of the k-th double (bonds2) or
     * triple (bonds3) bond, so size()/2 is the bond count.
     */
    IntVector bonds2 = new IntVector();
    IntVector bonds3 = new IntVector();
    /**
     * Flat pairs of atom index then chirality value, read back two at a time by
     * getStereoDescriptors.
     */
    IntVector chiralAtoms = new IntVector();
    /**
     * Substituent entries, created lazily by addSubstituent; getSubstituents sorts it in place and
     * sets it back to null when rewriting leaves it empty.
     */
    ArrayList substituents;

    /**
     * Replaces parent name plus suffix (set by rewriteSuffix); fullRetainedName below replaces the
     * whole prefix output; printPrefix returns true when either is printed.
     */
    private String retainedNameAndSuffix;
    private String fullRetainedName;

    Substituent substituent(int index) {
	return (Substituent)substituents.get(index);
    }

    void addSaturatedAtoms(int[] saturatedAtoms) {
	saturatedAtomGroups.add(saturatedAtoms);
    }
    
    void addHydro(int locant) {
	hydro.add(locant);
    }

    void addIndicatedHydrogen(int locant) {
	Util.insertSorted(locant, indicated);
    }
    
    /**
     * Only types 2 and 3 are accepted; any other type throws Error before anything is stored.
     */
    void addBond(int type, int atom1, int atom2) {
	IntVector bonds;
	switch (type) {
	case 2:
	    bonds = bonds2;
	    break;
	case 3:
	    bonds = bonds3;
	    break;
	default:
	    throw new Error("Unhandled bond type: " + type);
	}
	bonds.add(atom1);
	bonds.add(atom2);
    }
    
    void addChiralAtom(int atom, int chirality) {
	chiralAtoms.add(atom);
	chiralAtoms.add(chirality);
    }
    

    ArrayList suffixes = new ArrayList();
    /**
     * A cumulative suffix string bound to an atom index; printSuffixes can only rank "ium",
     * "ylium", "ide" and "uide" and throws Error for any other string when it has to sort.
     */
    class Suffix {
	int atom;
	String suffix;
	Suffix(int atom, String suffix) {
	    this.atom = atom;
	    this.suffix = suffix;
	}
    }

    void addCumulativeSuffix(int atom, String suffix) {
	// A null suffix adds nothing, so callers may pass an absent lookup result straight through.
	if (suffix == null)
	    return;
	suffixes.add(new Suffix(atom, suffix));
    }

    boolean hasNoBonds() {
	return (bonds2.size() + bonds3.size() == 0);
    }

    /**
       Is there any modifiers?
    */
    boolean isEmpty() {
	// Chiral atoms and suffix groups are not consulted here; a set ending, retained name or
	// cumulative suffix already makes the modifiers non-empty.
	return saturatedAtomGroups.isEmpty()
	    && hasNoBonds()
	    && substituents == null && ending == null && retainedNameAndSuffix == null
	    && suffixes.isEmpty();
    }

    boolean canOmitLocants(boolean ignoreEnding) {
	// Locants are needed as soon as there is a suffix group, saturation, a multiple bond, a
	// non-empty ending (unless ignoreEnding) or any substituent with a real atom root.
	if (suffixGroups != null)
	    return false;
	if (!saturatedAtomGroups.isEmpty() || !hasNoBonds())
	    return false;
	if (!ignoreEnding && ending != null && ending != "")
	    return false;
	return noLocatedSubstituents();
    }

    boolean noLocatedSubstituents() {
	if (substituents == null)
	    return true;
	// A root of zero or more is an atom index; negative roots are group locants and do not force
	// locants.
	for (int i = substituents.size(); --i >= 0; ) 
	    if (substituent(i).root >= 0)
		return false;
	return true;
    }

    /**
       Differs in findSuffixGroup() in that suffixes are cross linked
       and rewritten immediately.
     */
    public void findSuffixGroup(Molecule m, IntVector roots, ArrayList substituents) {
	// Works on the caller's parallel lists, where roots.get(i) is the attachment of
	// substituents.get(i), rather than on the stored Substituent list; null entries are skipped.
	int bestJuniority = Integer.MAX_VALUE;

	// Suffix groups are only chosen while no ending has been set; the rewrites at the end run
	// either way.
	if (ending == null) {
	    for (int i = substituents.size(); --i >= 0; ) {
		Part substituent = (Part)substituents.get(i);
		if (substituent == null)
		    continue;
		// Once cumulative suffixes exist, only charged parts may compete for the suffix.
		if (suffixes.size() > 0 && !substituent.hasCharge())
		    continue;
		int juniority = substituent.suffixJuniority();
		// Finds the lowest positive juniority and counts its ties, e.g. juniorities [3,5,3,0]
		// scanned from the end give endingCount 1 at index 2 and 2 at index 0, with bestJuniority
		// 3.
		if (juniority > 0 && juniority <= bestJuniority) {
		    if (juniority < bestJuniority) {
			endingCount = 1;
		    } else
			endingCount++;
		    bestJuniority = juniority;
		}
	    }
	    for (int i = substituents.size(); --i >= 0; ) {
		Part substituent = (Part)substituents.get(i);
		if (substituent == null)
		    continue;
		if (substituent.suffixJuniority() == bestJuniority) {
		    CharacteristicGroup suffixGroup = (CharacteristicGroup)substituent;
		    if (suffixGroups == null)
			suffixGroups = new ArrayList();
		    suffixGroups.add(suffixGroup);
		    // Suffix atoms are handed to this part's ownership as each group is taken.
		    GroupMatch.setOwners(suffixGroup.atoms, part);
		    hasSuffixSubstituents |= suffixGroup.substituents != null;
		    // With at most two suffix groups the carbon stays in the parent; with more, the
		    // group's root is moved to the position of alternateRoot in the original chain so the
		    // carbon counts inside the suffix.
		    if (suffixGroup.eatCarbon) {
			if (endingCount <= 2)
			    suffixGroup.eatCarbon = false;
			else if (suffixGroup.alternateRoot != null) {
			    roots.set(i, Util.indexOf
				      (suffixGroup.alternateRoot, 
				       ((Chain)part).originalChain));
			}
		    }
		}
	    }
	}
	// Non-suffix groups are converted before the aniline rewrite so only true suffix groups remain
	// as CharacteristicGroup entries.
	rewriteSystematicSubstituents(roots, substituents);
	rewriteSuffix();
    }


    /**
       Moves the most senior substituents (lowest suffix juniority)
       into the suffix groups and records their locants.
    */
    void findSuffixGroup() {
	// Same juniority scan as the list variant above, but over the stored Substituent entries;
	// without substituents nothing changes.
	if (substituents == null)
	    return;
	int bestJuniority = Integer.MAX_VALUE;
	for (Iterator it = substituents.iterator(); it.hasNext(); ) {
	    Substituent s = (Substituent)it.next();
	    Part substituent = s.part;

	    if (suffixes.size() > 0 && !substituent.hasCharge())
		continue;
	    int juniority = substituent.suffixJuniority();

	    // Zero or negative juniority means the part cannot be a suffix and never changes
	    // bestJuniority.
	    if (juniority > 0) {
		if (juniority <= bestJuniority) {
		    if (juniority < bestJuniority)
			endingCount = 1;
		    else
			endingCount++;
		    bestJuniority = juniority;
		}
	    }
	}

	IntVector suffixLocants = null;
	for (Iterator it = substituents.iterator(); it.hasNext(); ) {
	    Substituent s = (Substituent)it.next();
	    Part substituent = s.part;
	    int juniority = substituent.suffixJuniority();
	    
	    if (juniority != bestJuniority)
		continue;
	    // The chosen group leaves the prefix list so it is not printed twice.
	    it.remove();

	    CharacteristicGroup suffixGroup = (CharacteristicGroup)substituent;
	    if (suffixGroups == null)
		suffixGroups = new ArrayList();
	    suffixGroups.add(suffixGroup);
	    GroupMatch.setOwners(suffixGroup.atoms, part);
	    hasSuffixSubstituents |= suffixGroup.substituents != null;
	    
	    // Only rooted groups give suffix locants; when none has a root, registerSuffix is not
	    // called here and suffixLocants keeps its previous value.
	    if (s.hasRoot) {
		if (suffixLocants == null)
		    suffixLocants = new IntVector();
		suffixLocants.add(s.root);
	    }
	}
	if (suffixLocants != null) {
	    registerSuffix();
	    this.suffixLocants = suffixLocants.toArray();
	}
    }

    /**
       Replaces characteristic groups that are not suffixes and have
       no prefix name by systematically named acyclic branches.
    */
    void rewriteSystematicSubstituents(IntVector roots, ArrayList substituents) {
	// Scanning from the end keeps this safe: removing index i shifts only entries already visited,
	// and appended branches land beyond the current index.
	for (int i = substituents.size(); --i >= 0; ) {
	    if (!(substituents.get(i) instanceof CharacteristicGroup))
		continue;
	    CharacteristicGroup g = (CharacteristicGroup)substituents.get(i);
	    if (isSuffix(g) || g.group== null || g.prefixName != null)
		continue;
	    for (int a = g.atoms.length; --a >= 0; ) {
		// Extra labels on the group's atoms are cleared so the new acyclic branch is not printed
		// with the group's locant labels.
		g.atoms[a].clearExtraLabel();
	    }

	    // A group without alternateRoot becomes one acyclic branch grown from its root toward the
	    // radical, kept at the same index.
	    if (g.alternateRoot == null) {
		Part systematic = new Acyclic
		    (g.originalMolecule, null, g.root, g.radical, NamingCentral.topologyAnalyser).branch();
		substituents.set(i, systematic);
	    } else {
		// With alternateRoot the group is split, e.g. a root with three neighbours, one of them
		// alternateRoot, is replaced by two branches appended at the end, each with the removed
		// root value.
		int root = roots.remove(i);
		substituents.remove(i);
		for (int neighb = g.root.getBondCount(); --neighb >= 0; ) {
		    MolAtom start = (MolAtom)g.root.getLigand(neighb);
		    if (start == g.alternateRoot)
			continue;
		    Part systematic = new Acyclic
			(g.originalMolecule, null, g.root, start, NamingCentral.topologyAnalyser).branch();
		    roots.add(root);
		    substituents.add(systematic);
		}
	    }
	}
    }

    boolean isSuffix(CharacteristicGroup g) {
	// A group counts as suffix when its juniority equals that of the first suffix group, not only
	// when it is one of the stored groups.
	return suffixGroups != null && suffixGroupsJuniority() == g.suffixJuniority();
    }

    /**
     * Set by findSuffixGroup when any chosen suffix group carries its own substituents.
     */
    boolean hasSuffixSubstituents = false;
    /**
     * Starts true and is only ever ANDed, so once a call needs locants all later calls print them
     * too.
     */
    boolean canOmitLocants = true;

    public void addSubstituents(boolean canOmitLocants, int[] roots, Part[] substituents) {
	// Missing roots allow omission; suffix groups with their own substituents forbid it unless
	// there is just one substituent; the stored flag then overrides the local one.
	canOmitLocants |= roots == null;
	canOmitLocants &= !hasSuffixSubstituents || substituents.length == 1;
	this.canOmitLocants &= canOmitLocants;
	canOmitLocants = this.canOmitLocants;

	int bestJuniority = Integer.MAX_VALUE;
	IntVector suffixLocants = null;
	if (suffixGroups != null) {
	    bestJuniority = suffixGroupsJuniority();

	    // Suffix locants are only collected when locants will be printed and roots exist;
	    // otherwise suffixLocants keeps its previous value.
	    if (!canOmitLocants && roots != null)
		suffixLocants = new IntVector();
	    registerSuffix();
	    addSuffixPrefix();
	}
	
	for (int i = substituents.length; --i >= 0; ) {
	    Part substituent = substituents[i];
	    if (substituent == null)
		continue;
	    if (substituent.suffixJuniority() == bestJuniority) {
		CharacteristicGroup g = (CharacteristicGroup)substituent;
		// Substituents sitting on a suffix group are attached to this part with a locant derived
		// from the label on their root atom.
		if (g.substituents != null) {
		    for (int s = g.substituents.length; --s >= 0; ) {
			Part p = g.substituents[s];
			String label = p.root.getExtraLabel();
			// An unlabelled root defaults to "N" unless the suffix is of the unlocated kind, in
			// which case the nitrogen locant comes from Part.Nlocant.
			if (label == null && !hasUnlocatedSuffix())
			    label = "N";
			String extraLocant = null;
			int locant;
			if (label == null) {
			    locant = Part.Nlocant(p.root);
			} else if (endingCount == 1) {
			    locant = Util.groupLocant(label);
			} else {
			    locant = roots[i];
			    extraLocant = label;

			    if (label != " ") { // a blank label gets no primes
				// Primes count how many already-processed suffix groups sat on the same root, e.g.
				// two groups on one carbon give N for the first and N with one prime for the
				// second.
				extraLocant += Util.primes(suffixLocants.count(locant));
			    }
			}
			addSubstituent(true, locant, extraLocant, p);
		    }
		}
		// The root is recorded after the inner substituents so that the prime count above excludes
		// the current group.
		if (suffixLocants != null)
		    suffixLocants.add(roots[i]);
		continue;
	    }
	
	    String extraLocant = 
		substituent.root == null ? null : substituent.root.getExtraLabel();
	    // Plain substituents keep the root atom's extra label as their extra locant; without roots
	    // they get locant 0.
	    addSubstituent(!canOmitLocants, roots == null ? 0 : roots[i], extraLocant, substituent);
	}

	// An empty collection leaves the previous suffixLocants in place.
	if (suffixLocants != null && suffixLocants.size() > 0)
	    this.suffixLocants = suffixLocants.toArray();
	part.resetPrefixName();
    }
    

    private boolean hasGeminal(Part[] substituents, int bestJuniority, int[] roots) {
	// Reports whether two suffix-level substituents share a root, e.g. roots [4,2,4] at that
	// juniority return true at the second 4.
	if (substituents.length < 2)
	    return false;
	IntVector suffixLocants = new IntVector();
	for (int i = substituents.length; --i >= 0; ) {
	    Part substituent = substituents[i];
	    if (substituent == null)
		continue;
	    if (substituent.suffixJuniority() != bestJuniority)
		continue;
	    if (suffixLocants.indexOf(roots[i]) != -1)
		return true;
	    suffixLocants.add(roots[i]);
	}
	return false;
    }

    void addSubstituent(int root, Part substituent) {
	addSubstituent(true, root, null, substituent);
    }

    void addPrefix(final String prefix) {
	// A constant-name pseudo substituent with no atom and no located root, so it sorts and prints
	// like any other prefix.
	addSubstituent(false, 0, null, new Part((MolAtom)null) {
		String getName() {
		    return prefix;
		}
	    });
    }

    private void addSubstituent(boolean hasRoot, int root,
				String extraLocant, Part substituent) {
	substituent.parent = part;
	// A root of -900 turns the extra locant into a single space, which makes the printer follow
	// the name with a space instead of a dash.
	if (root == -900) {
	    extraLocant = " ";
	} else {
	    // Any other negative root forces hasRoot on, and Integer.MAX_VALUE forces it off.
	    hasRoot |= root < 0;
	    hasRoot &= root != Integer.MAX_VALUE; // main part & dummy substit.
	}
	// A negative root keeps hasRoot only when its extra locant is not the single space.
	hasRoot &= root >= 0 || extraLocant != " "; // substitution nitrogens
	if (substituents == null)
	    substituents = new ArrayList();
	substituents.add(new Substituent(substituent, root, hasRoot, extraLocant));
	part.resetPrefixName();
    }

    /**
       Returns the sorted substituent names, without locants.
    */
    List getSubstituents() {
	if (substituents == null) 
	    return Collections.EMPTY_LIST;
	// Rewriting may empty the list and null it, hence the second check.
	rewriteSubstituents();

	if (substituents == null)
	    return Collections.EMPTY_LIST;
	// Sorting happens in place, so index i of the stored list matches index i of the returned
	// names; printSubstituents relies on this pairing.
	Substituent.sort(substituents);
	ArrayList substituentNames = new ArrayList(substituents.size());
	for (int i=0; i<substituents.size(); i++) 
	    substituentNames.add(substituent(i).getName());
	return substituentNames;
    }

    private void rewriteSuffix() {
	if (suffixGroups == null)
	    return;
	// Only a single suffix group on benzene is rewritten; the unmultiplied suffix name decides
	// which retained name is used.
	if (endingCount == 1 && part.isBenzene()) {
	    String suffixName = suffixGroup(0).getSuffixName(false);
	    if (suffixName.equals("amine"))
		retainedNameAndSuffix = "aniline";
	    else if (suffixName.equals("aminium"))
		retainedNameAndSuffix = "anilinium";
	    else if (suffixName.equals("aminide"))
		retainedNameAndSuffix = "anilinide";
	}
    }

    private void rewriteSubstituents() {
	if (suffixGroups == null && ending == null) {
	    // A benzene with one methoxy substituent and neither suffix group nor ending is printed as
	    // the retained whole name.
	    if (part.isBenzene() && substituents != null && substituents.size() == 1) {
		String substituentName = ((Substituent) substituents.get(0)).getName();
		if (substituentName.equals("methoxy"))
		    fullRetainedName = "anisole";
	    }
	}
	rewriteChainSubstituents();
	removeIndirectSubstituents();
	findSubstituentsNamedAsSuffixes();

	// An emptied list becomes null so later null checks mean "no substituents".
	if (substituents != null && substituents.size() == 0)
	    substituents = null;
    }


    /**
       Removes oxo substituents on the root of the single suffix group
       of a chain and turns them into an "oyl" ending.
    */
    private void rewriteChainSubstituents() {
	if (!(part instanceof Chain))
	    return;
	// Applies only when the chain has suffix groups and at most one suffix locant.
	if (suffixGroups == null || (suffixLocants != null && suffixLocants.length > 1))
	    return;

	for (Iterator it = substituents.iterator(); it.hasNext(); ) {
	    Substituent substituent = (Substituent) it.next();
	    // Each oxo on the first suffix group's root is removed and the ending becomes "oyl"
	    // followed by that group's name.
	    if (substituent.part.root != suffixGroup(0).root ||
		substituent.getName() != "oxo")
		continue;
	    it.remove();
	    setEnding("oyl" + suffixGroup(0).getName());
	}
    }

    private void removeIndirectSubstituents() {
	// Marking and removal are separate passes, so every part inspects the full list before the
	// second pass drops every entry flagged toRemove.
	for (int i = substituents.size(); --i >= 0; ) {
	    Substituent substituent = substituent(i);
	    substituent.part.removeSubstituents(substituents);
	}

	for (int i = substituents.size(); --i >= 0; ) {
	    Substituent substituent = substituent(i);
	    if (substituent.toRemove)
		substituents.remove(i);
	}
    }

    /**
       Finds substituents named after suffixes on the radical carbon of an
       "yl" chain, e.g. oxo or sulfanylidene substituents will
       be rewritten to "oyl" or "thioyl"
    */
    private void findSubstituentsNamedAsSuffixes() {
	if (suffixGroups != null)
	    return;
	if (ending != "yl")
	    return;
	if (!(part instanceof Chain))
	    return;
	if (part.radical.getAtno() != 6)
	    return;
	// Substituents are matched by their root's index in the original molecule against the radical
	// carbon.
	int radical = part.originalMolecule.indexOf(part.radical);
	for (int i = substituents.size(); --i >= 0; ) {
	    Substituent s = substituent(i);
	    if (s.root != radical)
		continue;
	    String name = s.getName();
	    String newEnding = null;
	    if (name.equals("oxo")) {
		newEnding = "oyl";
	    } else if (name.equals("sulfanylidene")) {
		newEnding = "thioyl";
	    } else if (name.equals("imino")) {
		newEnding = "imidoyl";
	    } else if (name.equals("hydrazinylidene")) {
		newEnding = "hydrazonoyl";
	    } else if (name.equals("selanylidene")) {
		newEnding = "selenoyl";
	    } else if (name.equals("telluranylidene")) {
		newEnding = "telluroyl";
	    }
	    if (newEnding != null) {
		substituents.remove(i);
		ending = newEnding;
		// The substituent is folded into the ending, and the ending's locant is suppressed because
		// the radical carbon is implied.
		omitSuffixLocant = true;
	    }
	}
    }

    void registerSuffix() {
	String suffix = suffixGroup(0).getSuffixName();
	if (canRemoveCarboFromSuffix()) {
	    // When the parent is a carbon chain with at most two endings, the carbon of the suffix is
	    // absorbed into the chain, e.g. "carbothialdehyde" keeps characters 5 up to length-6,
	    // giving "thial", and the generic branch drops "carbo", so "carbonitrile" becomes
	    // "nitrile".
	    if (suffix == "carboxylic acid")
		suffix = "oic acid";

	    else if (suffix == "carboxylic acidium")
		suffix = "oic acidium";

	    else if (suffix == "carboxylate")
		suffix = "oate";

	    else if (suffix == "carbaldehyde")
		suffix = "al";

	    else if (suffix == "carbothialdehyde" || 
			  suffix == "carboselenaldehyde" || suffix == "carbotelluraldehyde")
		suffix = suffix.substring(5, suffix.length()-6);

	    else if (suffix == "carboximidic acid")
		suffix = "imidic acid";

	    else if (suffix == "carbohydrazonic acid")
		suffix = "hydrazonic acid";

	    else if (suffix == "carboperoxoic acid")
		suffix = "peroxoic acid";

	    else if (suffix == "carbothioic S-acid")
		suffix = "thioic S-acid";

	    else if (suffix == "carbothioic O-acid")
		suffix = "thioic O-acid";

	    else if (suffix == "carboselenothioic S-acid")
		suffix = "selenothioic S-acid";

	    else if (suffix == "carbodithioic acid")
		suffix = "dithioic acid";

	    else if (suffix == "carboimidothioic acid")
		suffix = "imidothioic acid";

	    else if (suffix == "carboxamide")
		suffix = "amide";

	    else if (suffix == "carboxamidium")
		suffix = "amidium";

	    else if (suffix == "carboxamidylium")
		suffix = "amidylium";

	    else if (suffix == "carboximidamide")
		suffix = "imidamide";

	    else if (suffix.startsWith("carbo") &&
			  (suffix.endsWith("acid") || suffix.endsWith("amide") ||
			   suffix.endsWith("hydrazide") || suffix.endsWith("oate") ||
			   suffix.startsWith("carbonitril")))
		suffix = suffix.substring(5);

	    else {
		// A "carbonyl…ide" suffix keeps "yl…" from index 6 after an 'o', giving "oyl…ide".
		if (suffix.startsWith("carbonyl") && suffix.endsWith("ide"))
		    suffix = 'o' + suffix.substring(6);
	    }
	}
	// The ending is stored with locant -1; the suffix locants come from suffixLocants instead.
	setEnding(-1, suffix);
    }

    private boolean canRemoveCarboFromSuffix() {
	// More than two endings, a non-chain parent or a chain without carbon keep the "carbo" forms.
	if (endingCount > 2)
	    return false;
	if (!(part instanceof Chain))
	    return false;
	MolAtom[] chain = ((Chain) part).originalChain;
	for (int i=chain.length; --i>=0; ) 
	    if (chain[i].getAtno() == 6) 
		return true;
	return false;
    }

    /**
       Builds the prefix of the suffix group; for multiple suffix groups
       an "N-" prefix gets primed locants and a multiplier.
    */
    private void addSuffixPrefix() {
	String suffixPrefix = 
	    suffixGroup(0).group == null ? null : suffixGroup(0).group.suffixPrefix;
	if (suffixPrefix == null)
	    return;
	
	// A single suffix group takes the prefix unchanged.
	if (endingCount == 1) {
	    this.suffixPrefix = suffixPrefix;
	    return;
	}

	String head;
	// For several groups an "N-" head is expanded to one primed N per group, e.g. two groups and
	// "N-X" give "N,N'-" followed by the multiplier for 2 and "X".
	if (suffixPrefix.startsWith("N-")) {
	    head = "N";
	    suffixPrefix = suffixPrefix.substring(2);
	} else
	    head = null;

	StringBuffer res = new StringBuffer();
	if (head != null) {
	    for (int i=0; i < endingCount; i++) {
		if (i > 0)
		    res.append(',');
		res.append(head).append(Util.primes(i));
	    }
	    res.append('-');
	}
	res.append(Chem.diMultiplier(endingCount)).append(suffixPrefix);
	this.suffixPrefix = res.toString();
    }

    void sortMultipleSubstituents(int[] locants) {
	// The locants must be parallel to the sorted substituent names returned here.
	List substituents = getSubstituents();
	
	for (int i=0; i<substituents.size(); ) { 
	    String name = (String)substituents.get(i); 
	    int start = i;
	    do
		i++;
	    while (i < substituents.size() && name.equals(substituents.get(i)));
	    
	    // Within each run of equal names the locants are sorted ascending, e.g. names [chloro,
	    // chloro, methyl] with locants [5,2,3] become [2,5,3].
	    Arrays.sort(locants, start, i);
	}
    }

    int compare(int[] numbering1, int[] numbering2) {
	// Numberings without primes.
	return compare(numbering1, null, numbering2, null);
    }

    int compare(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
	int diff;

	// Saturated atoms are flattened once and reused by all later comparisons.
	if (saturatedAtoms == null) 
	    saturatedAtoms = Util.flatten(saturatedAtomGroups);

	int[] saturatedLocants1 = Util.locants(numbering1, primes1, saturatedAtoms);
	int[] saturatedLocants2 = Util.locants(numbering2, primes2, saturatedAtoms);

	// The criteria below are tried in a fixed order and the first nonzero difference decides; the
	// option moves indicated hydrogen and saturation from the end to the front.
	if (Options.minimizeSaturatedAtomsFirst) {
	    diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
	    if (diff != 0)
		return diff;
	}

	// The radical (ending) atom's locant is compared before anything else that can differ.
	diff = compareRadicalLocants(numbering1, primes1, numbering2, primes2);
	if (diff != 0)
	    return diff;

	// Cumulative suffixes are compared one by one in stored order before suffix-group locants.
	if (!suffixes.isEmpty()) { 
	    for (Iterator it = suffixes.iterator(); it.hasNext(); ) {
		Suffix s = (Suffix)it.next();
		int l1 = getLocant(numbering1, primes1, s.atom); 
		int l2 = getLocant(numbering2, primes2, s.atom);
		if ((diff = l1 - l2) != 0) 
		    return diff; 
	    } 
	} 
	diff = compareSuffixLocants(numbering1, primes1, numbering2, primes2); 
	if (diff != 0)
	    return diff;

	// lowest locants to double/triple bonds
	long[] positions1 = getPositions(numbering1, primes1);
	long[] positions2 = getPositions(numbering2, primes2);

	// Element 0 holds minus the count of non-consecutive bonds, so this difference is that count
	// for numbering 1 minus that count for numbering 2.
	diff = (int)(-positions1[0] + positions2[0]);
	if (diff != 0) 
	    return diff;
	// Then all multiple-bond positions together, then double bonds alone.
	diff = Util.setComparison(positions1, positions2); 
	if (diff != 0)
	    return diff;
	
	// double bonds only
	positions1 = getPositions2(numbering1, primes1);
	positions2 = getPositions2(numbering2, primes2);
	diff = Util.setComparison(positions1, positions2);
	if (diff != 0)
	    return diff;

	if (Options.minimizeSaturatedAtomsFirst) {
	    diff = Util.setComparison(saturatedLocants1, saturatedLocants2); 
	    if (diff != 0)
		return diff;
	    
	    if (primes1 != null) {
		diff = Util.setComparison(Util.apply(primes1, saturatedAtoms), 
					  Util.apply(primes2, saturatedAtoms)); 
		if (diff != 0)
		    return diff;
	    }
	}
	// Called for its side effect: the stored list is rewritten and sorted so the roots below line
	// up with the name order.
	getSubstituents(); // rewrites and sorts the substituents
	if (this.substituents != null) {
	    int[] substituents1 = Substituent.getSortedRoots(this.substituents);
	    int[] s1 = Util.locants(numbering1, primes1, substituents1);
	    int[] s2 = Util.locants(numbering2,	primes2, substituents1);
	    // Substituent locants are compared first in name order, then as a set after sorting within
	    // each run of equal names, then by extra locants.
	    diff = Util.orderedComparison(s1, s2);
	    if (diff != 0)
		return diff;

	    sortMultipleSubstituents(s1);
	    sortMultipleSubstituents(s2);

	    diff = Util.pointToPointComparison(s1, s2);
	    if (diff != 0)
		return diff;
	    
	    List extraLocants1 = sortExtraLocants(s1, numbering1);
	    List extraLocants2 = sortExtraLocants(s2, numbering2);
	    diff = Util.alphabeticalPointToPointComparison(extraLocants1, extraLocants2);
	    if (diff != 0)
		return diff;
	}
     
	// Stereo locants are compared before the descriptors themselves.
	int[][] stereoDescriptors1 = getStereoDescriptors(numbering1, primes1);
	int[][] stereoDescriptors2 = getStereoDescriptors(numbering2, primes2);
	int[] locants1 = stereoDescriptors1[0];
	int[] locants2 = stereoDescriptors2[0];
	int[] descriptors1 = stereoDescriptors1[1];
	int[] descriptors2 = stereoDescriptors2[1];

	diff = Util.pointToPointComparison(locants1, locants2); 
	if (diff != 0) 
	    return diff;
	
	diff = Util.pointToPointComparison(descriptors1, descriptors2);
	if (diff != 0) 
	    return diff;

	
	// Without the option, indicated hydrogen, then saturated locants, then their primes are the
	// last criteria.
	if (!Options.minimizeSaturatedAtomsFirst) {
	    diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
	    if (diff != 0)
		return diff;

	    diff = Util.setComparison(saturatedLocants1, saturatedLocants2);
	    if (diff != 0)
		return diff;

	    if (primes1 != null) {
		diff = Util.setComparison(Util.apply(primes1, saturatedAtoms), Util.apply(primes2, saturatedAtoms));
		if (diff != 0)
		    return diff;
	    }
	}
	return 0;
    }

    private int compareIndicatedHydrogen(int[] saturatedLocants1, int[] saturatedLocants2) {
	// An indicated hydrogen exists only when the total number of saturated atoms is odd; the
	// arrays are sorted in place and their lowest locants compared.
	if (saturatedAtoms.length % 2 == 1) {
	    Arrays.sort(saturatedLocants1); 
	    Arrays.sort(saturatedLocants2);
	    return (saturatedLocants1[0] - saturatedLocants2[0]);
	}
	return 0;
    }

    private int compareRadicalLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
	// endingLocant indexes the numberings directly, e.g. locants 2 and 5 give -3; a negative
	// endingLocant skips this criterion.
	if (ending != null && endingLocant >= 0)
	    return numbering1[endingLocant] - numbering2[endingLocant];
	return 0;
    }
    
    private int compareSuffixLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
	// Compared as sets of locants, so order within suffixLocants does not matter.
	if (suffixGroups != null && 
	    suffixLocants != null) {
	    int[] l1 = Util.locants(numbering1, primes1, suffixLocants);
	    int[] l2 = Util.locants(numbering2, primes2, suffixLocants);
	    return Util.setComparison(l1, l2);
	}
	return 0;
    }

    /**
       Collects the extra locants of the substituents in the order
       of the given locants.
    */
    List sortExtraLocants(int[] locants, int[] numbering) {
	ArrayList res = new ArrayList();
	for (int i=0; i<locants.length; i++) {
	    int locant = locants[i];
	    if (locant < 0)
		continue;
	    // Primes are stripped, so substituents are matched to the locant only by its number.
	    locant = Util.getNumber(locant);
	    for (int s=substituents.size(); --s >=0; ) { 
		Substituent sub = substituent(s);
		 if (sub.root >= 0 && numbering[sub.root] == locant)
		    res.add(sub.extraLocant); 
	    } 
	} 
	return res;
    }

    long[] getPositions2(int[] numbering, int[] primes) {
	// Double bonds only, without stereo marks.
	return getPositions(bonds2, numbering, primes, false); 
    }
    
    long[] getPositions(int[] numbering, int[] primes) {
	// Double and triple bonds together, with the non-consecutive counter at element 0.
	return getAllPositions(bonds2, bonds3, numbering, primes);
    }

    void analyseSaturatedAtoms(int[] numbering, int[] primes) {
	// Both vectors are rebuilt on every call, so output reflects the numbering passed last.
	hydro = new IntVector();
	indicated = new IntVector();

	if (saturatedAtomGroups.size() == 0)
	    return;

	for (Iterator it = saturatedAtomGroups.iterator(); it.hasNext(); ) {
	    int[] saturatedAtoms = (int[])it.next();
	    // Locants are sorted so the lowest one becomes the indicated hydrogen.
	    int[] locants = Util.locants(numbering, primes, saturatedAtoms);
	    Arrays.sort(locants);


	    // When the part suppresses hydro prefixes and the molecule is not saturated, all locants
	    // of this group become indicated hydrogens and the remaining groups are skipped.
	    if (part.noHydro()) {
		if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
		    for (int i=0; i<locants.length; i++) 
			addIndicatedHydrogen(locants[i]);
		    break;
		}
	    }


	    // Even groups print all locants as hydro; odd groups print the lowest as indicated
	    // hydrogen and the rest as hydro, e.g. locants {4,2,3} give 2H and hydro at 3 and 4.
	    int start = saturatedAtoms.length % 2; // == 1 indicated

	    // A group of one locant gives no hydro, only its indicated hydrogen.
	    if (locants.length > 1) {
		for (int i = start; i < locants.length; i++)
		    addHydro(locants[i]);
	    }
	    if (start == 1)
		addIndicatedHydrogen(locants[0]);
	}
    }

    boolean printPrefix(int[] numbering, int[] primes, StringBuffer res) {
	// A whole retained name ends the prefix output at once and tells the caller the name is
	// complete.
	if (fullRetainedName != null) {
	    res.append(fullRetainedName);
	    return true;
	}
	if (suffixPrefix != null) {
	    // The position is kept so appendSuffixLocant can later insert the suffix locants in front
	    // of the suffix prefix.
	    suffixPrefixStart = res.length();
	    res.append(suffixPrefix);
	}

	StringBuffer mainPrefixes = new StringBuffer();

	// The group prefix and stereo descriptors are handed to printSubstituents, which places them
	// before the first run that does not end in a space.
	String groupPrefix = suffixGroups == null ? null : suffixGroup(0).getPrefix();

	if (groupPrefix != null) 
	    mainPrefixes.append(groupPrefix);

	printStereoDescriptors(numbering, primes, mainPrefixes);
	printSubstituents(numbering, primes, mainPrefixes.toString(), res);

	// Hydro and indicated vectors are built here, so they belong to this numbering.
	analyseSaturatedAtoms(numbering, primes);

	if (this.hydro.size() > 0) {
	    Util.appendDash(res);
	    int len = this.hydro.size();
	    // For a saturated molecule hydro locants are dropped and only the multiplied "hydro" is
	    // written.
	    if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
		int[] hydro = this.hydro.toArray();

		for (int i=0; i<len; i++) {
		    if (i > 0) 
			res.append(',');
		    res.append(Util.locant(hydro[i]));
		}
		res.append('-');
	    }
	    res.append(Chem.diMultiplier(len)).append("hydro");
	}

	// Indicated hydrogens print as ascending locants each followed by 'H', then a dash.
	if (this.indicated.size() > 0) {
	    Util.appendDash(res);

	    int[] indicated = this.indicated.toArray();
	    for (int i=0; i<indicated.length; i++) {
		if (i > 0) 
		    res.append(',');
		res.append(Util.locant(indicated[i]));
		res.append('H');
	    }
	    res.append('-');
	}

	// Returns true only when a retained name plus suffix was written, so the caller skips the
	// parent name.
	if (retainedNameAndSuffix == null)
	    return false;
	res.append(retainedNameAndSuffix);
	return true;
    }

    private int[][] getStereoDescriptors(int[] numbering, int[] primes) {
	IntVector locants = new IntVector();
	IntVector descriptors = new IntVector();
	// Chiral locants become 0 when the simple part allows omitting them.
	boolean canOmitChiralLocants = part instanceof SimplePart && 
	    ((SimplePart)part).canOmitLocant();
	
	
	for (int i=0; i < chiralAtoms.size(); ) {
	    int atom = chiralAtoms.get(i++);
	    int chirality = chiralAtoms.get(i++);
	    int locant = canOmitChiralLocants ? 0 : getLocant(numbering, primes, atom);
	    // The index returned by insertSorted is reused as the descriptor's position, keeping
	    // locants and descriptors parallel and ordered by locant.
	    int rank = Util.insertSorted(locant, locants);
	    
	    descriptors.add(rank, Chem.chiralStereoConstant(chirality));
	}
	// A single unlocated multiple bond also prints its stereo mark without a locant.
	boolean canOmitBondLocants = noBondLocant(false);
	long[] positions = getPositions(bonds2, numbering, primes, true);
	for (int i=0; i < positions.length; i++) {
	    long position = positions[i];
	    int locant1;
	    if (canOmitBondLocants)
		locant1 = 0;
	    else 
		locant1 = (int)(position >> 33);
	    // The low two bits hold the mark written by position: 2 becomes descriptor 0 and 3 becomes
	    // descriptor 1.
	    int mark = (int)position & 3;
	    
	    if (mark != 0) {
		// NOT 0, hence cis or trans (isomers)
		int rank = Util.insertSorted(locant1, locants);
		descriptors.add(rank, mark == 2 ? 0 : 1);
	    }
	}
	
	return new int[][] {locants.toArray(), descriptors.toArray()};
    }

    void printStereoDescriptors(int[] numbering, int[] primes, StringBuffer to) {
	int[][] locantsAndDescriptors = getStereoDescriptors(numbering, primes);
	int[] locants = locantsAndDescriptors[0];
	int[] descriptors = locantsAndDescriptors[1];
	
	// Output is '(' then each optional locant with its descriptor string separated by commas, then
	// ")-"; nothing is written when there are no descriptors.
	for (int i=0; i<locants.length; i++) {
	    if (i == 0)
		to.append('(');
	    
	    int locant = locants[i];
	    if (locant != 0) 
		to.append(Util.locant(locant));
	    
	    to.append(Chem.stereoDescriptorString(descriptors[i]));
	    
	    if (i == locants.length-1)
		to.append(")-");
	    else
		to.append(',');
	}
    }


    void printSubstituents(int[] numbering, StringBuffer res) {
	printSubstituents(numbering, null, null, res);
    }

    void printSubstituents(int[] numbering, int[] primes, String mainPrefixes, StringBuffer res) {
	// i walks the sorted Substituent list in step with the names from the iterator; Nprimes and
	// lastNlocant number distinct unlabelled N locants.
	int i=0;
	int firstNonDetached = 0;

	boolean useParenthesesAroundNonLocated = false;
	int Nprimes = -1;
	int lastNlocant = 0;
	
	// getSubstituents rewrites and sorts the list first, so substituent(i) matches the current
	// name.
	for (ListIterator it = getSubstituents().listIterator(); it.hasNext(); ) {
	    int start = i;
	    
	    int repeat = 1;
	    String name = (String)it.next();
	    IntVector locants = null;
	    ArrayList extraLocants = new ArrayList();
	    // extraLocants is kept parallel to locants: each new extra locant goes in at the rank
	    // where its locant was inserted.
	    extraLocants.add(substituent(i).extraLocant);

	    // collect the run of equally named substituents
	    while (it.hasNext()) {
		String nextName = (String)it.next();
		// A run ends at a new name or when detached status changes; the iterator is stepped back
		// so the next name starts the next run.
		if (!nextName.equals(name) ||
		    substituent(start).isDetached() != substituent(i+1).isDetached()) {
		    it.previous();
		    break;
		}
		i++;
		
		repeat++;
		if (substituent(start).hasRoot) {
		    if (locants == null) {
			// get the first item in:
			int index = substituent(i-1).root;
			// The locant list is created only once a nonzero locant appears; with locant 0
			// everywhere the run is printed without a locant list.
			int locant = getLocant(numbering, primes, index);
			if (locant != 0) {
			    locants = new IntVector();
			    locants.add(locant);
			}
		    }
		    
		    int index =	substituent(i).root;
		    int locant = getLocant(numbering, primes, index);
		    if (locant == 0)
			continue;
		    
		    index = Util.insertSorted(locant, locants);
		    if (extraLocants != null)
			extraLocants.add(index, substituent(i).extraLocant);
		}
	    }
	    
	    boolean addParenthesis = false;
	    boolean addSpace = false;
	    int beforeSubstituents = res.length();

		// Without a locant list the run is printed from its extra locants, from a group locant, or
		// from its single root.
		if (locants == null) {
		    if (!substituent(start).hasRoot) {
			if (extraLocants != null && extraLocants.get(0) != null) {
			    for (int j=0; j < repeat; j++) {
				String extraLocant = substituent(start+j).extraLocant;
				
				if (extraLocant != null) { 
				    if (extraLocant == " ") {
					addSpace = true;
				    } else {
					if (j > 0) {
					    res.append(',');
					} else if (start > firstNonDetached) 
					    res.append('-');
					res.append(extraLocant);
				}	    
			    }
			}
			    
			if (!addSpace)
			    res.append('-');
		    } else if (start >= firstNonDetached) {
			// Unlocated runs after the last space alternate parentheses: the first gets none, the
			// next gets them, and so on.
			addParenthesis = useParenthesesAroundNonLocated;
			useParenthesesAroundNonLocated = !useParenthesesAroundNonLocated;
		    }
		} else {
		    // i is the last index of the run here, which is its only entry whenever a single root
		    // is printed.
		    int root = substituent(i).root;

		    if (root < 0) {
			String locant = Util.groupLocantString(root);
			if (locant == null) {
			    // Unlabelled group locants print as N, with one more prime for each new negative
			    // root value met, e.g. roots -3, -3, -5 print N, N, then N with one prime.
			    if (root != lastNlocant) {
				lastNlocant = root;
				Nprimes++;
			    }
			    locant = "N" + Util.primes(Nprimes);
			}
			// A single-space label means the run is followed by a space instead of a dash.
			if (locant == " ") {
			    addSpace = true;
			} else {
			    if (start > firstNonDetached)
				res.append('-');
			    res.append(locant).append('-');
			}
		    } else {
			// Without a numbering the run is a detached substituent and gets no numeric locant.
			if (numbering != null) {
			    if (i > firstNonDetached) 
				res.append('-');
			    int locant = getLocant(numbering, primes, root);
			    res.append(Util.locant(locant)).append('-');
			    
			    if (extraLocants != null && extraLocants.get(0) != null) {
				if (extraLocants.get(0) == " ") {
				    addSpace = true;
				} else
				    res.append(extraLocants.get(0)).append('-');
			    }
			}
		    }
		}
	    } else {
		// A dash separates this run from earlier text unless it is the first run after a space.
		if (start > firstNonDetached) 
		    res.append('-');
		for (int l=0; l < locants.size(); l++) {
		    if (l > 0)
			res.append(',');
		    
		    int locant = locants.get(l);
		    // Negative locants are group locants, printed as their label or as a primed N.
		    if (locant < 0) {
			String label = Util.groupLocantString(locant);
			if (label != null)
			    res.append(label);
			else {
			    if (locant != lastNlocant) {
				lastNlocant = locant;
				Nprimes++;
			    }
			    res.append('N').append(Util.primes(Nprimes));
			}
		    } else {
			res.append(Util.locant(locant));
			
			// An atom locant may carry an extra locant joined by a dash; a single-space extra
			// locant instead turns on the trailing space.
			if (extraLocants != null && extraLocants.get(l) != null) {
			    if (extraLocants.get(l) == " ") {
				addSpace = true;
			    } else
				res.append('-').append(extraLocants.get(l));
			}
		    }
		}
		res.append('-');
	    }

	    // Main prefixes go in once, before the first run that is not space-terminated; if every
	    // run ends in a space they are appended after all runs.
	    if (mainPrefixes != null && !addSpace) {
		res.insert(beforeSubstituents, mainPrefixes);
		mainPrefixes = null;
	    }

	    // Runs of more than one take a multiplier: names already in brackets get the complex
	    // multiplier, "tert-butyl" gets the plain multiplier and a dash, names starting "dec" or
	    // holding a dash get the complex multiplier and are parenthesized, others get the plain
	    // multiplier.
	    if (repeat > 1) {
		if (hasParentheses(name)) {
		    res.append(Chem.complexMultiplier(repeat));
		    addParenthesis = false;
		}
		else if (name == "tert-butyl")
		    res.append(Chem.diMultiplier(repeat)).append('-');
		else if (needsParentheses(name)) {
		    res.append(Chem.complexMultiplier(repeat));
		    name = Util.parenthesize(name);
		} else {
		    res.append(Chem.diMultiplier(repeat));
		    addParenthesis = false;
		}
	    } else if (addParenthesis && !hasParentheses(name))
		res.append('(');
	    else
		addParenthesis = false;

	    res.append(name);
	    if (addParenthesis)
		res.append(')');
	    else if (addSpace) {
		// After a space the following runs are treated as starting fresh and get no leading dash.
		res.append(' ');
		firstNonDetached = i+1;
	    }
	    
	    i++;
	}

	// Prefixes not yet placed are appended after the last substituent.
	if (mainPrefixes != null) {
	    res.append(mainPrefixes);
	}
    }

    private static int getLocant(int[] numbering, int[] primes, int index) {
	// index is a group locant if negative
	if (index < 0)
	    return index;
	// Negative group locants pass through unchanged even without a numbering.
	if (numbering == null) // detached substituent without locants
	    return 0;
	
	// Prime counts are decoded from the primes array when present; otherwise the locant is
	// unprimed.
	int p = primes == null ? 0 : GeneralSpiroNamer.decode2(primes[index]);
	
	return Util.locant(numbering[index], p);
    }

    boolean hasParentheses(String substituent) {
	// Expects a non-empty name; charAt(0) throws on an empty string.
	char start = substituent.charAt(0); 
	return start == '(' || start == '['; 
    }


    boolean needsParentheses(String substituent) {
	// A name starting "dec" or containing a dash is bracketed when multiplied.
	if (substituent.startsWith("dec")) 
	    return true;
	
	if (substituent.indexOf('-') != -1)
	    return true;
	
	return false;
    }

    static long position(int atom1, int atom2, int[] numbering, int[] primes,
			 long[] compound, int mark) {
	int locant1, locant2;

	// Without a numbering both locants are 0, so all positions share the same locant fields.
	if (numbering != null) {
	    locant1 = getLocant(numbering, primes, atom1);
	    locant2 = getLocant(numbering, primes, atom2);
	} else {
	    locant1 = 0;
	    locant2 = 0;
	}

	// The lower locant always goes into the high field, so sorting orders bonds by their first
	// locant.
	if (locant2 < locant1) {
	    int tmp = locant2;
	    locant2 = locant1;
	    locant1 = tmp;
	}
	// Each non-consecutive pair decrements the counter at compound[0].
	if (compound != null) 
	    if (!consecutive(locant1, locant2))
		compound[0]--;
	// Mark 64 is stored as 2 and any other nonzero mark as 3, fitting the two-bit field.
	if (mark != 0) // cis or trans
	    mark = mark == 64 ? 2 : 3;
	
	// Layout is locant1 from bit 33, locant2 masked to 31 bits from bit 2, mark in bits 0-1, e.g.
	// locants 3 and 5 with mark 64 give (3<<33)|(5<<2)|2.
	long res = ((long)locant1) << 33 | (( (long)locant2) & 0x7fffffffL ) << 2 | mark;
	
	return res;
    }



    static int getBondStereo(MolBond b) {
	// The bond may belong to a submolecule, so its ends are mapped to original atoms and the
	// stereo is read from the bond between them there; no such bond gives 0.
	MolAtom a1 = SubmoleculeBuilder.originalAtom(b.getAtom1());
	MolAtom a2 = SubmoleculeBuilder.originalAtom(b.getAtom2());
	b = (MolBond)a1.getEdgeTo(a2);
	int mark;
	if (b == null)
	    mark = 0;
	else
	    mark = Canonicalizer.getStereo(b);
	return mark;
    }
    

    /**
       Get positions represented as long[], each element contains 3 fields:
       <pre>
       | locant 1 | locant 2 | mark |
                    31 bits   2 bits
       </pre>
       mark field is used for cis/trans isomeric marks
    */
    long[] getPositions(IntVector bonds, int[] numbering, int[] primes, boolean cistrans) {
	// Pairs index atoms of part.originalMolecule.
	int len = bonds.size() / 2;

	LongVector positions = new LongVector();

	for (int i=0; i<len; i++) {
	    int atom1 = bonds.get(2*i);
	    int atom2 = bonds.get(2*i+1);
	    
	    Molecule m = part.originalMolecule;
	    MolAtom a1 = m.getAtom(atom1);
	    MolAtom a2 = m.getAtom(atom2);
	    MolBond b = (MolBond)a1.getEdgeTo(a2);
	    int mark = b == null ? 0 : getBondStereo(b);

	    // When cistrans is set, only bonds with a cis/trans mark are kept.
	    if (!cistrans || cisOrTrans(mark))
		positions.add(position(atom1, atom2, numbering, primes, null, mark));
	}

	// The root bond, the parent root bonds of substituents and those of suffix groups are added
	// with the same atom as both ends, so they sort by that single locant.
	if (cistrans && !rootBondDescribedInParent && cisOrTrans(rootBondStereo)) {
	    int radicalIndex = part.getRadicalIndex();
	    positions.add(position(radicalIndex, radicalIndex, numbering, primes, null, 
				   rootBondStereo));
	}

	if (cistrans && substituents != null) {
	    for (Iterator it = substituents.iterator(); it.hasNext(); ) {
		Substituent s = (Substituent)it.next();
		int mark = s.part.getParentRootBondStereo();
		if (!cisOrTrans(mark))
		    continue;
		positions.add(position(s.root, s.root, numbering, primes, null, mark));
	    }
	}

	// suffixLocants is read at the same index as the suffix group.
	if (cistrans && suffixGroups != null) {
	    for (int i=suffixGroups.size(); --i >= 0; ) {
		int mark = suffixGroup(i).getParentRootBondStereo();
		if (cisOrTrans(mark))
		    positions.add(position(suffixLocants[i], suffixLocants[i], numbering, primes, 
					   null, mark));
	    }
	}

	long[] res = positions.toArray();
	// Sorting longs orders by first locant, then second locant, then mark.
	Arrays.sort(res);

	return res;
    }

    static boolean cisOrTrans(int mark) {
	return (mark == 64 || mark == 32);
    }

    static long[] getAllPositions(IntVector bondsA, IntVector bondsB, int[] numbering, int[] primes) {
	// element 0 counts the non-consecutive bonds (negated)
	long[] positions = new long[(bondsA.size() + bondsB.size()) / 2 + 1];

	// Slot 0 is reserved for the counter; bonds are read backwards, so atom1 is the pair's second
	// entry, which position reorders anyway.
	int n = 1;
	for (int i=bondsA.size(); i > 0; ) {
	    int atom1 = bondsA.get(--i);
	    int atom2 = bondsA.get(--i);
	    positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
	}
	
	for (int i=bondsB.size(); i > 0; ) {
	    int atom1 = bondsB.get(--i);
	    int atom2 = bondsB.get(--i);
	    positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
	}


	// The counter is zero or negative, and compare reads it from index 0 after this sort.
	Arrays.sort(positions);
	return positions;
    }

    /**
       Input: list of atom indices coded on intvector (2 elements/bond) 
    */
    String[] orderBonds(IntVector bonds, int[] numbering, int[] primes) {
	long[] positions = getPositions(bonds, numbering, primes, false);
	
	int len = positions.length;
	String[] res = new String[len];
	for (int i=0; i<len; i++) {
	    long position = positions[i];
	    // The second locant is a 31-bit field; values at or above 2^30 are sign-extended back to
	    // negative by subtracting Integer.MIN_VALUE.
	    int locant1 = (int)(position >> 33);
	    int locant2 = (int)((position >> 2) & 0x7fffffff );
	    if (locant2 >= 1<<30)
		    locant2 -= Integer.MIN_VALUE;
	    res[i] = bondString(locant1, locant2);
	}
	return res;
    }
    
    String bondString(int locant1, int locant2) {
	int n1 = Util.getNumber(locant1);
	int n2 = Util.getNumber(locant2);
	int prime1 = Util.getPrime(locant1);
	int prime2 = Util.getPrime(locant2);
	String rep1 = Integer.toString(n1);
	if (prime1 > 0) 
	    rep1 += Util.primes(prime1);
	String rep2 = Integer.toString(n2);
	if (prime2 > 0)
	    rep2 += Util.primes(prime2);
	// Consecutive locants print the first only, otherwise the second goes in parentheses, e.g. 3
	// and 4 give "3" while 3 and 8 give "3(8)".
	if (consecutive(locant1, locant2))
	    return rep1;
	else
	    return rep1 + "(" + rep2 + ")";
    }

    static boolean consecutive(int locant1, int locant2) {
	// Order matters: locant2 must be exactly one above locant1 with the same prime count.
	return (Util.getNumber(locant2) == 1 + Util.getNumber(locant1) && 
		Util.getPrime(locant1) == Util.getPrime(locant2));
    }

    private boolean noBondLocant(boolean isHetero) {
	// True for exactly one multiple bond with no cumulative suffixes, and either a one-bond
	// molecule or a locant-free monocycle with no ending, no suffix group and no heteroatom.
	int nBonds = (bonds2.size() + bonds3.size()) / 2;
	return (nBonds == 1 &&
	    suffixes.isEmpty() &&
	    (part.originalMolecule.getBondCount() == 1 ||
	    (ending == null && suffixGroups == null) &&
	    !isHetero &&
	    canOmitLocants && part instanceof Monocycle));
    }
    
    void printSuffix(int[] numbering, int[] primes, boolean ellide, boolean isHetero,
		     StringBuffer res) {
	if (noBondLocant(isHetero)) {
	    String current = res.toString();
	    // A trailing "hydrazine" is replaced by "diaz", so one double bond gives "diazene".
	    if (current.endsWith("hydrazine")) {
		res.delete(res.length() - 9, res.length());
		res.append("diaz");
	    }
	    res.append(bonds2.size() > 0 ? "ene" : "yne");
	    printEnding(numbering, primes, false, isHetero, res);
	    return;
	}

	// An 'a' is inserted before ene/yne parts when there are at least two double bonds, or no
	// double and at least two triple bonds, unless ellision was requested.
	if (!ellide &&
	    (bonds2.size() > 2 ||
	     (bonds2.size() == 0 && bonds3.size() > 2)))
	    res.append('a');
	
	// Start of the bond part, used by the vowel ellision check below.
	int suffix = res.length();

	int count = bonds2.size() / 2;
	if (count > 0) {
	    res.append('-');

	    String[] enes = orderBonds(bonds2, numbering, primes);

	    for (int i=0; i<count; i++) {
		res.append(enes[i]);
		if (i+1 < count)
		    res.append(',');
	    }
	    
	    res.append('-');
	    res.append(Chem.diMultiplier(count));
	    // "en" is used when a "yne" part follows, "ene" otherwise.
	    if (bonds3.size() == 0)
		res.append("ene");
	    else
		res.append("en");
	}

	count = bonds3.size() / 2;
	if (count > 0) {
	    res.append('-');

	    String[] ynes = orderBonds(bonds3, numbering, primes);
	    
	    for (int i=0; i<count; i++) {
		res.append(ynes[i]);
		if (i+1 < count)
		    res.append(',');
	    }

	    res.append('-');
	    res.append(Chem.diMultiplier(count));
	    res.append("yne");
	}

	if (ellide && Util.startsWithVowel(res, suffix))
	    res.deleteCharAt(suffix - 2);
	
	// Cumulative suffixes come after the bond part and before the ending.
	printSuffixes(numbering, primes, res);
	printEnding(numbering, primes, true, isHetero, res);
    }

    void printSuffixes(int[] numbering, int[] primes, final StringBuffer res) {
	if (suffixes.isEmpty())
	    return;
	// Locants are needed unless a simple part allows omitting them.
	boolean needLocants = !(part instanceof SimplePart) ||
	    !((SimplePart) part).canOmitLocant(-2);

	if (suffixes.size() > 1) 
	    Collections.sort(suffixes, new Comparator() {
		    public int compare(Object o1, Object o2) {
			Suffix s1 = (Suffix)o1;
			Suffix s2 = (Suffix)o2;
			// Sorted by rank (ium, then ylium, then ide and uide) and then by locant, using primes
			// when present.
			int diff = rank(s1.suffix) - rank(s2.suffix);
			if (diff != 0) return diff;
			if (primes == null) {
			    diff = numbering[s1.atom] - numbering[s2.atom];
			} else {
			    diff = Util.locant(numbering[s1.atom], primes[s1.atom]) - 
				Util.locant(numbering[s2.atom], primes[s2.atom]);
			}
			return diff;
		    }
		    private int rank(String suffix) {
			if (suffix == "ium") 
			    return 1;
			if (suffix == "ylium") 
			    return 2;
			if (suffix == "ide")
			    return 3;
			if (suffix == "uide")
			    return 3;
			throw new Error();
		    }
		});

	for (ListIterator it = suffixes.listIterator(); it.hasNext(); ) {
	    Suffix s = (Suffix)it.next();
	    String suffix = s.suffix;
	    String locants = null;

	    if (needLocants) {
		locants = Util.locant(getLocant(numbering, primes, s.atom));
	    }
	    // Equal consecutive suffixes are merged into one multiplied suffix with joined locants.
	    int repeat = 1;
	    while (it.hasNext()) {
		s = (Suffix)it.next();
		if (s.suffix != suffix) {
		    it.previous();
		    break;
		}
		repeat++;
		if (needLocants)
		    locants += "," + Util.locant(getLocant(numbering, primes, s.atom));
	    }

	    // Repeated "ylium" takes the complex multiplier and parentheses; every other suffix takes
	    // the plain multiplier.
	    if (repeat > 1 && suffix == "ylium")
		suffix = Chem.complexMultiplier(repeat) + "(" + suffix + ")";
	    else
		suffix = Chem.diMultiplier(repeat) + suffix;
	    
	    // An unlocated "yl…" suffix on an alkane name loses the last two characters of that name.
	    if (locants == null && canGiveAlkylName() && res.toString().endsWith("ane") &&
		suffix.startsWith("yl"))
		res.delete(res.length()-2, res.length());

	    if (Util.isVowel(suffix.charAt(0)))
		Util.removeTrailingVowel(res);
	    if (locants != null)
		res.append('-').append(locants).append('-');
	    res.append(suffix);
	}
    }

    private boolean canGiveAlkylName() {
	// Alkyl forms are allowed without heteroatoms, or for a single silicon, germanium, tin or lead
	// atom.
	if (!HeteroAnalyser.hasHeteroAtoms(part.originalMolecule))
	    return true;
	if (part.originalMolecule.getAtomCount() > 1)
	    return false;
			       
	int atno = part.originalMolecule.getAtom(0).getAtno();
	return (atno == 14 || 
		atno == 32 ||
		atno == 50 ||
		atno == 82);
    }
    
    void printEnding(int[] numbering, int[] primes,
		     boolean	printLocant, 
		     boolean isHetero, StringBuffer res
		     ) {

	// No ending and the single-space ending set by noPrintedEnding both print nothing.
	if (ending == null || ending == " ") 
	    return;
	
	if (writeSpecialEndings(res))
	    return;

	String end = getMultipliedEnding();
	
	// Suppressed suffix locants give the bare multiplied ending.
	if (omitSuffixLocant(isHetero, numbering)) {
	    Util.appendRemovingVowel(end, res);
	    return;
	}

	// The locant is printed for parts other than chains and monocycles, for heteroatoms, when
	// saturation or multiple bonds exist with printLocant set, when locant one must be shown, or
	// when the locant is not 1.
	if (!((part instanceof Chain) || (part instanceof Monocycle)) || isHetero ||
	    (printLocant && 
	     (!saturatedAtomGroups.isEmpty() || !hasNoBonds())) ||
	    printLocantOne() ||
	    !locantOne(numbering)) {
	    if (end != "" && 
		Util.isVowel(end.charAt(0)) && 
		Util.isVowel(res.charAt(res.length()-1))) 
		res.deleteCharAt(res.length()-1);

	    appendSuffixLocant(numbering, primes, res);
	} else if (hasNoBonds() && ending.startsWith("yl")) {
	    // Otherwise a bond-free "yl" ending drops the last three characters, e.g. "propane"
	    // becomes "prop" before the ending is appended.
	    res.delete(res.length()-3, res.length());
	}
	Util.appendRemovingVowel(end, res);
    }

    private boolean printLocantOne() {
	// Cumulative suffixes always require the 1 locant, and "yl" endings never do.
	if (!suffixes.isEmpty()) 
	    return true;
	if (part.complex() && ending == "")
	    return false;
	if (ending.startsWith("yl")) 
	    return false;
	if (Options.strictLocants)
	    return true;
	// Short chains of at most two atoms and benzene skip locant 1 unless strict locants are
	// requested.
	if (part instanceof Chain && ((Chain)part).chain.length <= 2)
	    return false;
	if (part.isBenzene())
	    return false;
	return true;
    }


    private boolean locantOne(int[] numbering) {
	// With no suffix locants the ending atom decides; otherwise there must be exactly one suffix
	// locant and it must be numbered 1.
	if (suffixLocants == null)
	    return numbering == null || numbering[endingLocant] == 1;
	else
	    return suffixLocants.length == 1 &&
		numbering[suffixLocants[0]] == 1;
    }

    private boolean writeSpecialEndings(StringBuffer res) {
	String base = res.toString();

	if (base.endsWith("benzene")) {
	    // benzene + "yl"/"ol" is written as phen + ending
	    if (ending.startsWith("yl") || 
		ending.equals("ol") && (suffixLocants == null || suffixLocants.length == 1)) {
		// "benzene" is replaced by "phen" before the ending, e.g. "ol" gives phenol.
		res.delete(res.length()-7, res.length());
		res.append("phen");
		Util.appendRemovingVowel(getMultipliedEnding(), res);
		return true;
	    } else if ((ending == "carboxylic acid" ||
			ending == "carboxylate" ||
			ending == "carboxamide" ||
			ending == "carboxamidium" ||
			ending.startsWith("carbonitril") ||
			ending == "carbohydrazide" ||
			ending == "carbaldehyde") &&
		       endingCount == 1) {
		// Only "ene" is removed, leaving "benz"; the ending field itself is rewritten, e.g.
		// "carboxylic acid" becomes "oic acid" for benzoic acid, so later calls see the shortened
		// ending.
		res.delete(res.length()-3, res.length());
		if (ending == "carboxylic acid")
		    ending = "oic acid";
		else if (ending == "carboxylate")
		    ending = "oate";
		else if (ending == "carboxamide")
		    ending = "amide";
		else if (ending == "carboxamidium")
		    ending = "amidium";
		else if (ending.startsWith("carbonitril")) 
		    ending = "o" + ending.substring(5);
		else if (ending == "carbaldehyde")
		    ending = "aldehyde";
		else
		    ending = "ohydrazide";
		Util.appendRemovingVowel(getMultipliedEnding(), res);
		return true;
	    }
	} else if (base.endsWith("amine") && 
		   (ending == "yl" || ending == "ylidene")) {
	    // "amine" with ending "yl" or "ylidene" becomes "amino" or "imino".
	    res.delete(res.length()-5, res.length());
	    res.append(ending == "yl" ? "amino" : "imino");
	    return true;
	} 
	if (base.endsWith("methane") && ending.startsWith("oyl")) {
	    res.delete(res.length()-7, res.length());
	    MolAtom a = SubmoleculeBuilder.originalAtom(part.originalMolecule.getAtom(0));
	    // A methane carbon with no hydrogens gives "carbon" and otherwise "form", followed by the
	    // ending without its leading 'o', e.g. "oyl" gives formyl or carbonyl.
	    if (a.getImplicitHcount() + a.getExplicitHcount() == 0)
		res.append("carbon");
	    else
		res.append("form");
	    res.append(ending.substring(1));
	    return true;
	}
	return false;
    }

    private void appendSuffixLocant(int[] numbering, int[] primes, StringBuffer res) {
	// A simple part that allows omitting locants gets no locant at all.
	if (part instanceof SimplePart &&
	    ((SimplePart) part).canOmitLocant()) 
	    return;

	res.append('-');
	if (suffixGroups == null) {
	    res.append(Util.locant(numbering[endingLocant]));
	} else {
	    // Suffix locants are mapped through the numbering and sorted before printing.
	    int[] suffixLocants = Util.locants(numbering, primes, this.suffixLocants);
	    Arrays.sort(suffixLocants);

	    String suffixLocantString = suffixLocantString(suffixLocants);

	    // With saturation or substituents the suffix prefix written earlier also receives the
	    // locants, at the position saved by printPrefix.
	    if (suffixPrefix != null && (!saturatedAtomGroups.isEmpty() || substituents != null)) {
		// the suffix prefix also gets the suffix locants
		res.insert(suffixPrefixStart, suffixLocantString + '-');
	    }
	    res.append(suffixLocantString);

	} 
	res.append('-');
    }

    private String getMultipliedEnding() {
	// A single ending needs no multiplier.
	if (endingCount <= 1)
	    return ending;
	int space = ending.lastIndexOf(' ');
	// A "di… acid" ending takes the complex multiplier on its first word, giving multiplier, then
	// "(di…)", then " acid".
	if (ending.endsWith(" acid") && ending.startsWith("di")) {
	    return Chem.complexMultiplier(endingCount) + '(' + ending.substring(0, space) + ") acid"; 
	} else if (space != -1 && !ending.endsWith(" acid")) {
	    // multiply both words of the ending
	    StringBuffer res = new StringBuffer();
	    String mult = Chem.diMultiplier(endingCount);
	    res.append(mult).append(ending.substring(0, space));
	    res.append(' ');
	    res.append(mult).append(ending.substring(space+1));
	    return res.toString();
	} else if ((ending == "imidamide") ||
		   (ending == "olate") ||
		   ending.endsWith("ium"))
	    return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
	else {
	    String end = Chem.diMultiplier(endingCount);
	    // A multiplier ending in 'a' loses it before a vowel-initial ending.
	    if (end.charAt(end.length()-1) == 'a' && Util.isVowel(ending.charAt(0)))
		end = end.substring(0, end.length()-1);
	    end +=  ending;
	    return end;
	}
    }

    private String suffixLocantString(int[] suffixLocants) {
	if (suffixLocants.length == 1)
	    return Util.locant(suffixLocants[0]);

	StringBuffer res = new StringBuffer();
	for (int i=0; i < suffixLocants.length; i++) {
	    if (i > 0)
		res.append(',');
	    res.append(Util.locant(suffixLocants[i]));
	}
	return res.toString();
    }

    private boolean hasUnlocatedSuffix() {
	// An unlocated suffix needs a group that does not require a locant, at most two endings and a
	// chain parent.
	return (suffixGroups != null && 
		suffixGroup(0).group != null && !suffixGroup(0).group.needLocant &&
		endingCount <= 2 && part instanceof Chain);
    }

    private boolean omitSuffixLocant(boolean isHetero, int[] numbering) {
	// Set by findSubstituentsNamedAsSuffixes; suffix groups with no recorded locants are also
	// printed without one.
	if (omitSuffixLocant)
	    return true;
	
	if (suffixGroups == null)
	    return false;
	if (suffixLocants == null)
	    return true;
	
	if (!hasUnlocatedSuffix())
	    return false;

	// For an unlocated suffix the locant is dropped on bond-free non-hetero parts, or when any
	// suffix atom is numbered 1.
	if (!isHetero && hasNoBonds())
	    return true;

	for (int i = suffixLocants.length; --i >= 0; ) {
	    if (numbering[suffixLocants[i]] == 1)
		return true;
	}
	return false;
    }

    /**
     * Atom index of the ending in the numbering arrays; -1 means no atom, as set by
     * registerSuffix.
     */
    int endingLocant = -1;
    /**
     * Null means no ending, a single space means an ending that must not be printed, and the empty
     * string is tested separately by canOmitLocants and printLocantOne.
     */
    private String ending = null;
    private boolean omitSuffixLocant = false;
    /**
     * CharacteristicGroup entries that share the lowest suffix juniority; the first entry supplies
     * the suffix name and prefix.
     */
    ArrayList suffixGroups;

    CharacteristicGroup suffixGroup(int i) {
	return (CharacteristicGroup)suffixGroups.get(i);
    }

    int suffixGroupsJuniority() {
	return suffixGroup(0).suffixJuniority();
    }

    /**
     * Number of suffix groups sharing the best juniority; it selects multipliers and the carbo
     * rewrites.
     */
    int endingCount = 0;
    int[] suffixLocants;
    String suffixPrefix;
    /**
     * Offset in the output buffer where the suffix prefix starts; valid only after printPrefix.
     */
    int suffixPrefixStart;
    /**
     * Stereo mark of the bond to the parent, added as a position unless rootBondDescribedInParent
     * is set.
     */
    int rootBondStereo;
    boolean rootBondDescribedInParent;

    public void setEnding(int loc, String ending) {
	setEndingLocant(loc);
	setEnding(ending);
    }

    void setEndingLocant(int loc) {
	endingLocant = loc;
	part.resetPrefixName();
    }
    
    void setEnding(String ending) {
	this.ending = ending;
    }
    
    void noPrintedEnding() {
	// The single space keeps the ending non-null, for the checks that need one, while printEnding
	// prints nothing.
	ending = " ";
    }

    String getEnding() {
	return ending;
    }
    
    void setRootBond(MolBond rootBond, boolean describedInParent) {
	rootBondStereo = getBondStereo(rootBond);
	rootBondDescribedInParent = describedInParent;
    }

    int getNumberOfSubstituents() {
	return getNumberOfSubstituents(-1);
    }

    int getNumberOfSubstituents(int numSubstituents) {
	// An explicit count replaces the list size; any other negative value except -1 counts no
	// prefix substituents.
	int res = 0;
	if (numSubstituents >= 0)
	    res += numSubstituents;
	else if (numSubstituents == -1 && substituents != null)
	    res += substituents.size();
	// Suffix groups add their locant count, or 1 when none were recorded; otherwise a non-"yl"
	// ending adds 1, e.g. two substituents, ending "ol" and one cumulative suffix give 4.
	if (suffixGroups != null)
	    res += (suffixLocants == null ? 1 : suffixLocants.length);
	else if (ending != null && !ending.startsWith("yl"))
	    res += 1;
	res += suffixes.size();
	return res;
    }
}
