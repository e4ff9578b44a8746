package beldetia.util;

/**
 * Structure search settings of a reaction: stereo search, double bond stereo matching mode
 * (0 none, 1 marked bonds only, 2 all), subgraph (substructure) or exact search, exact atom
 * matching (charge, isotope, radical) and exact stereo matching.
 */
public class SearchAttributes {
    private boolean stereoSearch = true;
    private int doubleBondStereoMatchingMode = 1;
    private boolean subgraphSearch = true;
    private boolean exactAtomMatching = false;
    private boolean exactStereoMatching = false;

    public SearchAttributes() {
    }

    public boolean isStereoSearch() {
        return stereoSearch;
    }


    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }


    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean b) {
        subgraphSearch = b;
    }

    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }


    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

}
