/*
 * Represents a functional group matched from GroupDictionary that prints as a prefix, a suffix, or
 * a parent name carrying its own substituents. create picks the name from the match, preferring
 * radical and turned variants, and rewrites a trailing "yl" to suit the bond order or radical
 * count. setSubstituents adjusts the endings of attached parts and nests any part rooted on
 * another part's radical atom. The name methods then format text through a Modifiers object,
 * taking locants from atoms' extra labels when the group cannot omit them.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

class CharacteristicGroup extends SubstituablePart {
    MolAtom alternateRoot;
    MolBond rootBond;
    String prefixName;

    static CharacteristicGroup create(MolAtom root, MolAtom alternateRoot, MolAtom start, GroupDictionary.Structure match, boolean asPrefix, boolean turned) {
      String prefixName = match.prefixName;

      // A real radical at start selects radicalName; turned names then override both and force
      // prefix form.
      if (match.radicalName != null && Chem.isRealRadical(start)) prefixName = match.radicalName;

      if (turned && match.turnedPrefixName != null) {
	if (match.turnedRadicalName != null && Chem.isRealRadical(start)) prefixName = match.turnedRadicalName;
	else prefixName = match.turnedPrefixName;
	asPrefix = true;
      }

      if (root != null && start != null && prefixName != null && prefixName.endsWith("yl")) {
	int type =-1;
	// A turned radical name uses the radical count of start, otherwise the root-to-start bond
	// type; with no bond or a count of zero the name is kept, e.g. bond type 2 replaces "yl" with
	// substituentEnding[2].
	if (prefixName == match.turnedRadicalName) type = Chem.effectiveRadicalCount(start, false); 
	else {
	  MolBond bond = (MolBond)root.getEdgeTo(start);
	  if (bond != null) type = bond.getType();
	}
	if (type > 0) prefixName = prefixName.substring(0, prefixName.length() - 2) + Chem.substituentEnding[type];
      }


      return new CharacteristicGroup(root, alternateRoot, start, match, match.eatCarbon, prefixName, asPrefix);
    }

    CharacteristicGroup(MolAtom root) {super(root);}

    CharacteristicGroup(MolAtom root, MolAtom alternateRoot, MolAtom start, GroupDictionary.Structure group, boolean eatCarbon, String prefixName, boolean asPrefix) {
      super(root);
      radical = start;

      this.alternateRoot = alternateRoot;
      this.group = group;
      this.eatCarbon = eatCarbon;
      this.prefixName = prefixName;
      this.asPrefix = asPrefix;
    }

    /**
     * Read by Chain, which moves the group off an end carbon and trims that carbon.
     */
    boolean eatCarbon = false;
    boolean asPrefix;
    GroupDictionary.Structure group;
    /**
     * Extra original atoms that getRealParent attributes to this group.
     */
    MolAtom[] atoms;

    void setRootBond(MolBond rootBond) {
      this.rootBond = rootBond;
    }

    /**
     * No root bond counts as single.
     */
    int getType() {return rootBond == null ? 1 : rootBond.getType();}

    String getName() {
      if (asPrefix) return getPrefixName();
      else return getSuffixName(true);
    }

    String substituents(String end, boolean asParent) {
      // With no substituents and no prefix the end is returned as is; otherwise locants are
      // computed only in parent form, and a hyphen precedes end when end contains one.
      if (substituents == null && getPrefix() == null) return end;
      StringBuffer res = new StringBuffer();

      Modifiers mod = new Modifiers(this);
      if (substituents != null) {
	int[] roots = asParent ? computeRoots() : null;
	mod.addSubstituents(false, roots, substituents);
      }
      mod.printStereoDescriptors(null, null, res);
      mod.printSubstituents(null, null, getPrefix(), res);

      if (end == "amido" && res.toString().endsWith("benzene"))
	res.delete(res.length()-3, res.length());

      if (end.indexOf('-') != -1) res.append('-');
      res.append(end);
      return res.toString();
    }

    /**
     * Locants are needed only when the group cannot omit them and some substituent's original
     * root, other than the radical atom, lacks an extra label.
     */
    boolean needLocants() {
      if (group == null) return false;
      if (group.canOmitLocants()) return false;
    
      boolean toLabelLess = false;
      for (int i = substituents.length; --i >= 0;) {
	MolAtom root = SubmoleculeBuilder.originalAtom(substituents[i].root);
	if (root != null && root.getExtraLabel() == null && root != SubmoleculeBuilder.originalAtom(radical)) toLabelLess = true;
      }
      return toLabelLess;
    }

    int[] computeRoots() {
      if (!needLocants()) return null;
      int[] res = new int[substituents.length];
      for (int i = substituents.length; --i >= 0;) {
	MolAtom root = SubmoleculeBuilder.originalAtom(substituents[i].root);
	// The radical atom or a missing root sorts last via MAX_VALUE, a blank label gives -900, any
	// other label throws, and unlabeled roots get Nlocant.
	if (root == null || root == SubmoleculeBuilder.originalAtom(radical)) {res[i] = Integer.MAX_VALUE; continue;}

	String label = root.getExtraLabel();
	if (label == " ") {res[i] = -900; continue;}
	if (label != null) throw new Error("Locants should assigned to all atoms in the group: " + group);
	res[i] = Nlocant(root);
      }
      return res;
    }

    String computePrefixName() {
      String end = getPrefixNameEnd();
      // Without substituents, "amido" becomes "formamido" and other amido ends not starting with
      // "carba" get "methan" before a vowel or "methane" otherwise.
      if (substituents == null) {
	if (end == "amido") return "formamido";
	if (end.endsWith("amido") && (!end.startsWith("carba"))) {
	  if (Util.isVowel(end.charAt(0))) return "methan" + end;
	  return "methane" + end;
	}
      }
      return substituents(end, false);
    }

    String getPrefixNameEnd() {
      if (prefixName != null) return prefixName;
      throw new Error("Group " + group + " cannot be expressed as a prefix");
    }

    String getSuffixName() {return getSuffixName(false);}
    String getSuffixName(boolean asParent) {
      // Throws unless the group has a suffix name or is printed as a parent with a radical.
      if (group.suffixName == null && !(asParent && hasRadical())) throw new Error("Group " + group + " cannot be a suffix");
      if (asParent) return substituents(getParentName(), asParent);
      if (asPrefix) return getPrefixNameEnd();
      return group.suffixName;
    }

    String getParentName() {
      // Radical groups use the prefix name as parent name; several carbon suffixes map to
      // one-carbon parents, e.g. carboxamide to formamide.
      String suffixName = hasRadical() ? prefixName : group.suffixName;
      if (suffixName == "carboxamide") return "formamide";
      if (suffixName == "carboximidamide") return "methanimidamide";
      if (suffixName == "carboxylate") return "formate";
      return suffixName;
    }

    boolean isKetone() {return group.suffixName == "one";}
    boolean isNonSuffixKetone() {
      if (!(isKetone() && root != null)) return false;
      int column = PeriodicSystem.getColumn(root.getAtno());
      // A ketone rooted in columns 14 to 16 counts as a suffix ketone; a non-suffix ketone gets
      // juniority -1.
      if (14 <= column && column <= 16) return false;
      return true;
    }
    boolean isEster() {return group != null && group.getSuffix1() == 9;}
    int suffixJuniority() {if (isNonSuffixKetone()) return -1; return group.suffixJuniority;}
    int parentSeniority() {if (group != null && group.suffixName == null) return Integer.MAX_VALUE; else return super.parentSeniority();}
    /**
     * Simple when nothing is attached or when a single substituent is methane on an accepting
     * group, or sits on an amido prefix; the dictionary's complex flag wins.
     */
    boolean complex() {
      if (group != null && group.complex) return true;
      if (substituents == null) return false;
      if (group == null) return true;
      if (group.acceptsSubstituents && substituents.length == 1 && substituents[0].isMethane()) return false;
      if (noYl() && substituents.length == 1) return false;
      return true;
    }

    boolean noYl() {return prefixName != null && prefixName.endsWith("amido");}

    void setSubstituents(Part[] newSubstituents) {
      // Null or empty lists are ignored. For accepting groups each SimplePart's ending is cleared;
      // for amido prefixes nitrogen roots are skipped and others hide or clear the ending
      // depending on canOmitLocant.
      if (newSubstituents == null || newSubstituents.length == 0) return;
      super.setSubstituents(newSubstituents);

      if (group != null && (group.acceptsSubstituents || noYl())) {
	for (int i = newSubstituents.length; --i >= 0;) {
	  if (!(newSubstituents[i] instanceof SimplePart)) continue;
	  SimplePart p = (SimplePart)newSubstituents[i];
	  if (group.acceptsSubstituents) p.modifiers.setEnding("");
	  else {
	    if (p.root.getAtno() == 7) continue;
	    if (p.canOmitLocant()) p.modifiers.noPrintedEnding(); else p.modifiers.setEnding("");
	  }
	}
      }
      findSubstituentsOnSubstituents();
    }

    /**
     * For each ordered pair, a part rooted on another part's radical atom is added to it at that
     * radical's index and dropped; survivors are rebuilt in reverse of their former order.
     */
    private void findSubstituentsOnSubstituents() {
      int nbRemoved = 0;
      for (int i = this.substituents.length; --i >= 0;) {
	for (int j = this.substituents.length; --j >= 0;) {
	  if (i == j) continue;
	  Part s1 = this.substituents[i];
	  Part s2 = this.substituents[j];
	  if (s1 == null || s2 == null) continue;

	  MolAtom root1 = SubmoleculeBuilder.originalAtom(s1.root);
	  MolAtom radical2 = SubmoleculeBuilder.originalAtom(s2.radical);

	  if (root1 == radical2) {
	    s2.addSubstituent(s1, s2.originalMolecule.indexOf(s2.radical));
	    this.substituents[i] = null;
	    nbRemoved++;
	  }
	}
      }
      if (nbRemoved > 0) {
	Part[] substituents = new Part[this.substituents.length - nbRemoved];
	int n = 0;
	for (int i = this.substituents.length; --i >= 0;) if (this.substituents[i] != null) substituents[n++] = this.substituents[i];
	this.substituents = substituents;
      }
    }

    /**
     * Passes the removal to each substituent without changing this group's own list.
     */
    void removeSubstituents(ArrayList substituents) {
      if (this.substituents == null) return;
      for (int i = this.substituents.length; --i >= 0;) this.substituents[i].removeSubstituents(substituents);
    }

    Part getRealParent(MolAtom atom) {
      // Claims the radical atom and the atoms array, then asks substituents in turn, then the
      // superclass.
      if (atom == SubmoleculeBuilder.originalAtom(radical)) return this;
      if (atoms != null) {
	for (int i = atoms.length; --i >= 0;) if (atom == atoms[i]) return this;
      }
      if (substituents != null) {
	for (int i = substituents.length; --i >= 0;) {
	  Part res = substituents[i].getRealParent(atom);
	  if (res != null) return res;
	}
      }
      return super.getRealParent(atom);
    }

    int getParentRootBondStereo() {
      if (rootBond == null) return 0;
      return Modifiers.getBondStereo(rootBond);
    }

    String getPrefix() {
      if (group == null) return null;
      return group.getPrefix();
    }

    int getCharge() {
      // The group's charge wins unless it is zero, then the superclass decides.
      int charge = group == null ? 0 : group.getCharge();
      if (charge == 0) charge = super.getCharge();
      return charge;
    }
}
