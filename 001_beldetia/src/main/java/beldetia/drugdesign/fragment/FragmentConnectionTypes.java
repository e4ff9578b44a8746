/*
 * Builds a table of connection-point types from a fragmenter configuration's reaction rules, and
 * records which types may be joined and with what bond type. A bond between mapped atoms of a
 * rule's first reactant counts as broken by the rule when no product keeps it. Each end of a
 * broken bond becomes a type named by rule ID and map number, and the two ends are linked as
 * compatible. Types are addressed by their position in one vector, which the int-based accessors
 * and the search methods read.
 */
package beldetia.drugdesign.fragment;

import beldetia.reaction.FragmenterConfig;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.IntVector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Associates connection point types with their compatibility (participating in common reactions).
 */
public class FragmentConnectionTypes {
    /**
     * One connection type: the rule it came from, the map number of its atom and the partner types
     * it can bond to.
     */
    public static class FCTRecord {
        private String name = null;
        private int reactionNo = 0;
        private int map = 0;
        private Vector compatibleConnectionTypes = new Vector();
        /**
         * Kept in step with compatibleConnectionTypes: entry k is the bond type for partner k,
         * because both lists grow together in addCompatibleConnection.
         */
        private IntVector bondOrder = new IntVector();
        /**
         * Position of this record in the owning table's types vector, as set by addType.
         */
        private int index = -1;

        public FCTRecord(String name, int reactionNo, int map, int index) {
            this.name = name;
            this.reactionNo = reactionNo;
            this.map = map;
            this.index = index;
        }

        public String getName(){
            return name;
        }

        public int getReactionNo(){
            return reactionNo;
        }

        public int getMap(){
            return map;
        }

        public void addCompatibleConnection(FCTRecord c, int bondOrder){
           compatibleConnectionTypes.addElement(c);
           this.bondOrder.addElement(bondOrder);
        }

        public Vector getCompatibleConnectionTypes(){
           return compatibleConnectionTypes;
        }

        public IntVector getCompatibleBondOrders(){
            return bondOrder;
        }

        public int getIndex(){
            return index;
        }

        public String toString() {
            return "FCTRecord{" +
                    "name='" + name + "'" +
                    "}";
        }
    }

    /**
     * Size of the per-reaction lookup by map number; atom map numbers are used directly as indexes
     * into it, so they must be below this value.
     */
    private static int MAXMAPS = 1024;

    private Vector types = new Vector();

    public FragmentConnectionTypes(File file) throws IOException {
        this(new FragmenterConfig(file));
    }

    public FragmentConnectionTypes(FragmenterConfig config) throws IOException {
        RxnMolecule[] reactions = config.getReactions();
        String[] rids = config.getReactionIDs();

        ArrayList blist = new ArrayList();
        // map2type[m] holds the type index already created for map number m in the current
        // reaction, or -1. It is reset for each reaction, so the same map number in two rules
        // yields two distinct types.
        int[] map2type = new int[MAXMAPS];
            for (int i=0; i<reactions.length; i++) {
            // does this reaction have the same ID as an earlier reaction?
            // if so, that rule was already processed, so no connections
            // are added for it.
            boolean dup = false;
            for (int j=i-1; j>=0; j--) {
               if (rids[i].equals(rids[j])) {
                  dup = true;
                  break;
               }
            }
            if (dup) {
               continue;
            }

            // collect bonds between mapped atoms of the first reactant
            // as candidate connections.
            blist.clear();
            Arrays.fill(map2type, -1);
            // Only the first reactant is examined, and bonds with an unmapped end (map 0) are
            // ignored.
            Molecule reactant = reactions[i].getReactant(0);
               for (int j=reactant.getBondCount()-1; j>=0; j--) {
                  MolBond bond = reactant.getBond(j);
                int m1 = bond.getAtom1().getAtomMap();
                int m2 = bond.getAtom2().getAtomMap();
                if (m1 == 0 || m2 == 0) {
                   continue;
                }

                // is this bond among the added list of connections already?
                boolean stored = false;
                for (int t = blist.size()-1; t>=0; t--) {
                   int[] p = (int[])blist.get(t);
                   if ((p[0] == m1 && p[1] == m2) || (p[0] == m2 && p[1] == m1)){
                      stored = true;
                      break;
                   }

                }
                // store bond as connection if was not added already
                if (!stored) {
                   // Each entry is {map1, map2, bond type}. The pair is unordered, so a bond
                   // already stored as 2-1 blocks a later 1-2.
                   blist.add(new int[] {m1, m2, bond.getType()});
                }
            }

               // Removing each mapped bond that also appears in any product leaves only the bonds
               // this rule breaks. Example: reactant bonds 1-2 (type 1) and 2-3 (type 2), with 2-3
               // present in a product, leave just {1,2,1}.
               for (int k=reactions[i].getProductCount()-1; k>=0; k--) {
               Molecule product = reactions[i].getProduct(k);
                  for (int j=product.getBondCount()-1; j>=0; j--) {
                     MolBond bond = product.getBond(j);
                  int m1 = bond.getAtom1().getAtomMap();
                  int m2 = bond.getAtom2().getAtomMap();
                  if (m1 == 0 || m2 == 0) {
                     continue;
                  }
                  // a bond kept in a product is not broken by the reaction,
                  // so it is removed from the connections.
                  for (int t = blist.size()-1; t>=0; t--) {
                     int[] p = (int[])blist.get(t);
                     if ((p[0] == m1 && p[1] == m2) || (p[0] == m2 && p[1] == m1)){
                        blist.remove(t);
                        break;
                     }
                  }
               }
            }
            // Continuing the example with rule ID R1: types R1:1 and R1:2 are created and linked
            // both ways with bond type 1. A map number that is in several broken bonds reuses its
            // type from map2type.
            for (int t = blist.size()-1; t>=0; t--) {
               // register a type per map number and link the two types
               int[] p = (int[])blist.get(t);
            int m1 = p[0];
            int m2 = p[1];
               int btype = p[2];
               if (map2type[m1] == -1){
                   map2type[m1] = addType(rids[i] + ":" + m1, i, m1);
               }
               if (map2type[m2] == -1){
                  map2type[m2] = addType(rids[i] + ":" + m2, i, m2);
               }
               addCompatibleConnection(map2type[m1], map2type[m2], btype);
            }
         }

    }

    /**
     * Appends a record whose stored index equals its position and returns that position; names are
     * not checked for duplicates.
     */
    public int addType(String name, int reactionNo, int map) {
        FCTRecord fctr = new FCTRecord(name, reactionNo, map, types.size());
        types.addElement(fctr);
        return types.size()-1;
    }

    /**
     * Links both records symmetrically, except that a type joined to itself is recorded only once.
     * Returns the position of the new partner entry in type1's list.
     */
    public int addCompatibleConnection(int type1, int type2, int bondType) {
        FCTRecord fct1 = (FCTRecord)(types.elementAt(type1));
        FCTRecord fct2 = (FCTRecord)(types.elementAt(type2));
        fct1.addCompatibleConnection(fct2, bondType);
        if (fct2 != fct1) fct2.addCompatibleConnection(fct1, bondType);
        return fct1.compatibleConnectionTypes.size()-1;
    }

    public String getName(int i) {
        FCTRecord fctr = (FCTRecord)(types.elementAt(i));
        return fctr.getName();
    }

    public int getReactionNo(int i) {
        FCTRecord fctr = (FCTRecord)(types.elementAt(i));
        return fctr.getReactionNo();
    }

    public int getMap(int i) {
        FCTRecord fctr = (FCTRecord)(types.elementAt(i));
        return fctr.getMap();
    }

    public Vector getCompatibleConnectionTypes(int i) {
        FCTRecord fctr = (FCTRecord)(types.elementAt(i));
        return fctr.getCompatibleConnectionTypes();
    }

    public IntVector getBondOrders(int i){
        FCTRecord fctr = (FCTRecord)(types.elementAt(i));
        return fctr.bondOrder;
    }




    public int getCount() {
        return types.size();
    }

    /**
     * Returns the first type, in creation order, whose map equals reactionMap and whose name is
     * reactionName followed directly by ':'. The colon test keeps R1 from matching R10:3. Returns
     * -1 when nothing matches.
     */
    public int searchTypeIndex(String reactionName, int reactionMap) {
        int j = reactionName.length();
        for (int i=0; i<types.size(); i++) {
            FCTRecord fctr = (FCTRecord)(types.elementAt(i));
            String s = fctr.getName();
            if (reactionMap == fctr.getMap() &&
                        s.startsWith(reactionName) && s.charAt(j) == ':') return i;
        }
        return -1;
    }

    public FCTRecord searchType(String reactionName, int reactionMap) {
        int index = searchTypeIndex(reactionName, reactionMap);
        return (FCTRecord)(index == -1 ? null : types.elementAt(index));
    }

    /**
     * Tab-separated table with one row per type. Partners are joined by ';', each followed by its
     * bond type in parentheses, as in R1:2(1).
     */
    public String toString(){
        StringBuffer s = new StringBuffer();
        s.append("Rno\tRname        \tRmap\tCtypes\tBtypes");
        for (int i=0; i<types.size();i++){
        FCTRecord fctr = (FCTRecord)(types.elementAt(i));
        s.append("\n");
        s.append(fctr.getReactionNo() + "\t" + fctr.getName() + " \t" +
          fctr.getMap() + "\t");
        if (fctr.getCompatibleConnectionTypes().size() != 0) {
        FCTRecord compF;
        for (int j=0; j<getCompatibleConnectionTypes(i).size(); j++){
                if (j>0) s.append(";");
                compF = (FCTRecord)(this.getCompatibleConnectionTypes(i).elementAt(j));
                s.append(compF.getName());
                s.append("(" + getBondOrders(i).elementAt(j) + ")");
        }
        }
        s.append("\t");
        }
        return new String(s);
    }
}
