package beldetia.marvin.modules.nameexport;

import java.util.ArrayList;

/**
 * For a sparse array of candidate numberings, an array of at least
 * the best numberings is returned according to the comparator.
 */
abstract class NumberingComparator {
    /**
     * @return negative if and only if a is "better" than b
     */
    abstract int compare(int[] a, int[] b);

    /**
     * @param candidates Array containing some solutions (not null), the input
     *      of the comparator is the second column of the array, the first columns
     *      are descriptors
     * @return A new array containing the best solutions,
     *      sorting is not performed among the best solutions
     */
    int[][][] bestNumberings(int[][][] candidates) {
        // An empty input is returned as is.
        if (candidates.length == 0) {
            return candidates;
        }
        final ArrayList res = new ArrayList();

        int[] best = candidates[0][1];
        res.add(candidates[0]);

        for (int i=1; i < candidates.length; i++) {
            int[][] candidate = candidates[i];
            // A positive diff means the candidate beats the current best, so earlier ties are
            // dropped. Zero means a tie and it is kept. Ties stay in input order.
            int diff = compare(best, candidate[1]);
            if (diff >= 0) {
                if (diff > 0) {
                    res.clear();
                    best = candidate[1];
                }
                res.add(candidate);
            }
        }
        return Util.intArrayArrayArray(res);
    }
}
