/*
 * Placeholder local worker that only logs each call, tagged with the current thread's name, and
 * always reports no match.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

public class TestLocalWorker implements LocalJcSearchWorker
{
    public boolean isMatching(String structure) {
        print("isMatching: " + structure);

        return false;
    }

    public void setQuery(Molecule query) {
        // The query is dereferenced here, so a null query throws NullPointerException.
        print("setQuery: " + query.toFormat("cxsmiles"));
    }

    public void setSearchType(int searchType) {
        print("setSearchType: " + searchType);
    }

    private void print(String message) {
        System.out.println("[" + Thread.currentThread().getName() +
                "]: " + message);
    }
}
