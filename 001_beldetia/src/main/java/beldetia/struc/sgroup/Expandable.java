package beldetia.struc.sgroup;

/**
 * An S-group that can be shown expanded (its atoms) or contracted (one S-group atom).
 */
public interface Expandable {
    /**
     * Expands the group.
     * @param opts option bits (0 or 4), kept for callers
     * @return whether the group changed
     */
    boolean expand(int opts);

    /**
     * Contracts the group.
     * @param opts option bits (0 or 4), kept for callers
     * @return whether the group changed
     */
    boolean contract(int opts);

    boolean isExpanded();
}
