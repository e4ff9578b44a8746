/*
 * Stores a part's substituents in a plain array, and each call that stores them sets this part as
 * their parent, then calls resetPrefixName.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * A part that keeps its substituents itself (characteristic groups) rather than in modifiers.
 */
abstract class SubstituablePart extends Part {

    Part[] substituents;

    SubstituablePart(MolAtom root) {
        super(root);
    }

    /**
     * Keeps the caller's array itself, not a copy; null entries stay in it but get no parent.
     */
    void setSubstituents(Part[] newSubstituents) {
        this.substituents = newSubstituents;
        for (int i = newSubstituents.length; --i >= 0;) {
            if (newSubstituents[i] != null) newSubstituents[i].parent = this;
        }
        resetPrefixName();
    }

    void setSubstituents(ArrayList newSubstituents) {
        // A null list changes nothing, while an empty list clears the substituents to a
        // zero-length array.
        if (newSubstituents == null) return;
        setSubstituents((Part[])newSubstituents.toArray(new Part[newSubstituents.size()]));
    }

    /** Adds one substituent (the root is given by its atom). */
    void addSubstituent(Part substituent, int root) {
        Part[] res;
        if (substituents == null) res = new Part[] {substituent};
        else {
            // Copies into an array one longer with the new part last, so two substituents become
            // three.
            res = new Part[substituents.length + 1];
            System.arraycopy(substituents, 0, res, 0, substituents.length);
            res[substituents.length] = substituent;
        }
        substituents = res;
        substituent.parent = this;
        resetPrefixName();
    }
}
