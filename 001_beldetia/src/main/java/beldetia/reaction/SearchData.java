package beldetia.reaction;

import java.util.ArrayList;

/**
 * The search hits of one query on one target, kept so that they can be replayed. The data
 * belongs to the target state given by its graph invariant change count; it is complete once
 * closed, that is when the search has found no more hits.
 */
class SearchData extends MoleculeData {

    private ArrayList hits = new ArrayList();
    private boolean complete = false;

    SearchData(long grinvCC) {
        super(grinvCC);
    }

    void add(HitData hd) {
        hits.add(hd);
    }

    HitData get(int i) {
        return (HitData) hits.get(i);
    }

    int size() {
        return hits.size();
    }

    /**
     * Marks the data complete: no hits follow the stored ones.
     */
    void close() {
        complete = true;
    }

    boolean isComplete() {
        return complete;
    }
}
