/*
 * Enumerates combinations of substructure hits of a reaction's reactants, or its products in
 * reverse mode, with query i searched in target i. setTargets must run before find; it builds the
 * searchers on first use and restarts the enumeration. find then advances like an odometer: the
 * first call takes one hit for every position, and later calls advance the last position,
 * rewinding it and stepping to earlier ones as each runs out. Hits can be cached on each target as
 * a SearchData property or read from a fragment tag string. With overlap exclusion, atoms already
 * hit are withheld from later searches at that position.
 */
package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

class ReactionSearcher {

  /**
   * Prefix of the property key under which each target stores its SearchData; see getRID.
   */
  static String RID_PREFIX =  "RXN_";
  private Reaction reaction = null;
  private boolean reverse = false;
  private boolean cached = false;
  private String ftag = null;

  private MolSearch[] searchers = null;
  private SearchAttributes attributes = null;

  private Molecule[] queries = null;
  private Molecule[] targets = null;

  /**
   * qset and tset record whether searcher i already has its query and target; restarting[i] makes
   * its next search use findFirst instead of findNext.
   */
  private boolean[] qset = null;
  private boolean[] tset = null;
  private boolean[] restarting = null;

  /**
   * sd[i] holds stored hits for target i, set by restart only in cached or fragment mode; hd[i] is
   * the current hit and hitinds[i] counts hits used since the last restart.
   */
  private SearchData[] sd = null;
  private HitData[] hd = null;
  private int[] hitinds = null;

  private boolean start = true;
  private boolean inited = false;

  private int ctmode = 0;

  //atoms already covered by hits, excluded from further searches
  private HashSet[] excludeAtomSets = null;
  private int[] excludeAtomIndices = null;

  private boolean excludeOverlappingHits = false;


  ReactionSearcher(Reaction reaction) {
    setReaction(reaction);
  }


  void setExcludeOverlappingHits(boolean excludeOverlappingHits) {
    this.excludeOverlappingHits = excludeOverlappingHits;
  }

  void setDoubleBondStereoMatchingMode(int ctmode) {
    this.ctmode = ctmode;
  }


  void setCached(boolean cached) {
    this.cached = cached;
  }


  boolean isCached() {
    return cached;
  }


  /**
   * Makes the next setTargets rebuild the per-position arrays; called when the reaction or the
   * direction changes, since both decide the queries.
   */
  private void reset() {
    inited = false;
    searchers = null;
    qset = null;
    tset = null;
    restarting = null;
  }


  void setSearchAttributes(SearchAttributes attributes) {
    this.attributes = attributes;
    // Existing searchers get the new attributes as well, so they can change between searches.
    if(searchers != null) {
      for(int i = 0; i < searchers.length; ++i) {
        ReactionUtil.setSearchAttributes(searchers[i], attributes);
      }
    }
  }


  SearchAttributes getSearchAttributes() {
    return attributes;
  }


  private void setReaction(Reaction reaction) {
    this.reaction = reaction;
    reset();
  }


  void setFragmentTag(String ftag) {
    this.ftag = ftag;
  }


  String getFragmentTag() {
    return ftag;
  }


  void setReverse(boolean reverse) {
    if(reverse != this.reverse) {
      this.reverse = reverse;
      reset();
    }
  }


  boolean isReverse() {
    return reverse;
  }


  HitData[] getHitData() {
    return hd;
  }


  void setTargets(Molecule[] targets) {
    // The queries are chosen again on every call, since the direction may have changed since init.
    queries = reverse ? reaction.getProducts() : reaction.getReactants();
    this.targets = targets;

    if(!inited) {
      init();
    }

    // Clears every target flag so each searcher is given its new target on its next search.
    Arrays.fill(tset, false);
    if(excludeOverlappingHits) {
      int m = 0;
      excludeAtomSets = new HashSet[targets.length];

      for(int i = 0; i < targets.length; ++i) {
        excludeAtomSets[i] = new HashSet();
        m = Math.max(targets[i].getAtomCount(), m);
      }

    } else {
      excludeAtomSets = null;
      excludeAtomIndices = null;
    }

    restart();
  }



  private void init() {
    int n = reverse ? reaction.getProductCount() : reaction.getReactantCount();
    sd = new SearchData[n];
    hd = new HitData[n];
    hitinds = new int[n];
    for(int i = 0; i < n; ++i) {
      hd[i] = new HitData();
    }

    searchers = new MolSearch[queries.length];
    for(int i = 0; i < queries.length; ++i) {
      searchers[i] = new MolSearch();
      ReactionUtil.setSearchAttributes(searchers[i], attributes);
      searchers[i].setStandardizer(null, true, true);
      searchers[i].setOrderSensitiveSearch(true);
      searchers[i].setHitIncludesRNodes(true);
      searchers[i].setDoubleBondStereoMatchingMode(ctmode);

      searchers[i].setOption(8, 0);
    }
    qset = new boolean[queries.length];
    tset = new boolean[queries.length];
    restarting = new boolean[queries.length];
    inited = true;
  }


  /**
   * fmode needs both a fragment tag and a reaction FID. A stored SearchData is reused only while
   * its grinvCC equals the target's current one; otherwise a fresh one is stored under the key
   * and, in fragment mode, filled from the tag property.
   */
  void restart() {
    start = true;
    boolean fmode = ftag != null && reaction.getFID() != null;
    for(int i = 0; i < targets.length; ++i) {
      String rid = getRID(i);
      if(cached || fmode) {
        long grinvCC = targets[i].getGrinvCC();
        sd[i] = (SearchData)targets[i].getPropertyObject(rid);
        if(sd[i] == null || sd[i].getGrinvCC() != grinvCC) {
          sd[i] = new SearchData(grinvCC);
          targets[i].setPropertyObject(rid, sd[i]);
          if(fmode) {
            String data = targets[i].getProperty(ftag);
            if(data != null) {
              fillSearchData(i, data);
            }
          }
        }
      }
    }

    for(int i = 0; i < sd.length; ++i) {
      restart(i);
    }
  }


  void restart(int i) {
    hitinds[i] = 0;
    restarting[i] = true;

    if(excludeOverlappingHits) {
      excludeAtomSets[i].clear();
    }
  }


  /**
   * Each ';' advances the atom index i, and every occurrence of the pattern in a field adds a
   * one-entry hit pairing map with atom i. For example, with pattern "F:2" and data "F:2;;F:2F:2"
   * there is one hit on atom 0 and two on atom 2.
   */
  private void fillSearchData(int k, String data) {

    String delim = ";";
    String fid = reaction.getFID();
    int map = reverse ? reaction.pindex2map[k] : reaction.rindex2map[k];
    map = reaction.getBaseMap(map);

    // every occurrence of "fid:map" in the i-th ';'-separated field is a hit on atom i
    String pattern = fid + ":" + map;
    int len = pattern.length();

    int i = 0;
    StringTokenizer st = new StringTokenizer(data, delim, true);
    while(st.hasMoreTokens()) {
      String token = st.nextToken();
      if(token.equals(delim)) {
        ++i;
      } else {
        for(int t = 0; (t = token.indexOf(pattern, t)) != -1; t += len) {
          HitData hd = new HitData(1);
          hd.add(map, i);
          sd[k].add(hd);
        }
      }
    }
    sd[k].close();
  }


  boolean find() throws SearchException {
    if(start) {
      for(int i = 0; i < sd.length; ++i) {
        if(!find(i)) {
          return false;
        }
      }
      start = false;
      return true;
    }

    for(int i = sd.length - 1; i >= 0; --i) {
      if(find(i)) {
        return true;
      }
      restart(i);
      // Refills position i with its first hit before the loop moves to an earlier position; the
      // result is not checked.
      find(i);
    }
    return false;
  }


  private boolean find(int i) throws SearchException {
    int[] hit = null;
    if(sd[i] != null) {

      // Stored hits are served first; a complete store ends the position without searching, and
      // otherwise a live search continues and appends to the store, so the next enumeration can be
      // served from it.
      if(hitinds[i] < sd[i].size()) {
        hd[i] = sd[i].get(hitinds[i]);
        ++hitinds[i];
        return true;

      } else if(sd[i].isComplete()) {
        return false;
      }
    }

    if(!qset[i]) {
      searchers[i].setQuery(queries[i]);
      qset[i] = true;
    }

    if(!tset[i]) {
      searchers[i].setTarget(targets[i]);
      tset[i] = true;

    } else if(excludeOverlappingHits) {
      // With exclusion on, later calls reset the target without the atoms of earlier hits, so each
      // new hit avoids them.
      searchers[i].setTarget(targets[i], getExcludeAtomIndices(i));
    }

    if(restarting[i]) {
      hit = searchers[i].findFirst();
      restarting[i] = false;
    } else {
      hit = searchers[i].findNext();
    }

    if(hit != null) {

      if (excludeOverlappingHits) {
        exclude(i, hit);
      }

      HitData hitData = reaction.convert(hit, i, reverse);
      if(sd[i] != null) {
        sd[i].add(hitData);
      }
      hd[i] = hitData;
      ++hitinds[i];
      return true;
    }

    // On exhaustion the exclusions are cleared; a store is closed, while a searcher without one is
    // set to begin again with findFirst.
    if(excludeOverlappingHits) {
      excludeAtomSets[i].clear();
    }

    if(sd[i] != null) {
      sd[i].close();

    } else {
      restarting[i] = true;
    }
    return false;
  }


  private void exclude(int i, int[] hit) {
    for(int j = 0; j < hit.length; ++j) {
      // Negative entries in a hit are skipped and add no atom.
      if(hit[j] >= 0) {
        excludeAtomSets[i].add(targets[i].getAtom(hit[j]));
      }
    }
  }


  void exclude(int i, MolAtom a) {
    excludeAtomSets[i].add(a);
  }


  private int[] getExcludeAtomIndices(int i) {
    // One buffer is shared by all positions and grows only when too small; the -1 fill marks slots
    // past the current set's size.
    if(excludeAtomIndices == null || excludeAtomIndices.length < excludeAtomSets[i].size()) {
      excludeAtomIndices = new int[excludeAtomSets[i].size()];
    }

    Arrays.fill(excludeAtomIndices, -1);

    int j = 0;
    for(Iterator it = excludeAtomSets[i].iterator(); it.hasNext();) {
      MolAtom atom = (MolAtom)it.next();
      excludeAtomIndices[j++] = targets[i].indexOf(atom);
    }
    return excludeAtomIndices;
  }


  private String getRID(int i) {
    String rp = reverse ? "P" : "R";
    // For a reaction with ID "A" in forward mode, position 1 gives "RXN_A(R,1)".
    return RID_PREFIX + reaction.getID() + "(" + rp + "," + i + ")";
  }


}
