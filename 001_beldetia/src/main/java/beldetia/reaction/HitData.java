/*
 * Keeps an ordered list of pairs that link a map number to a target atom index, read back by
 * insertion position.
 */
package beldetia.reaction;

import java.util.ArrayList;

//! class for intermediate storage of hit map data
class HitData {

    /**
     * A non-static inner class, so each pair also holds a reference to its HitData; its values
     * never change after construction.
     */
    private class Map2Atom {
        private int map;
        private int targetAtomIndex;

        Map2Atom(int map, int targetAtomIndex) {
            this.map = map;
            this.targetAtomIndex = targetAtomIndex;
        }
        int getMap() {
            return map;
        }
        int getAtomIndex() {
            return targetAtomIndex;
        }
    }

    private ArrayList ma = null;

    HitData() {
        ma = new ArrayList();
    }

    HitData(int initialCapacity) {
        ma = new ArrayList(initialCapacity);
    }

    int size() {
        return ma.size();
    }

    /**
     * Duplicates are allowed; getMap(i) and getAtomIndex(i) read the i-th added pair and throw for
     * an index outside 0 to size()-1.
     */
    void add(int map, int targetAtomIndex) {
        ma.add(new Map2Atom(map, targetAtomIndex));
    }

    int getMap(int index) {
        return ((Map2Atom)ma.get(index)).getMap();
    }

    int getAtomIndex(int index) {
        return ((Map2Atom)ma.get(index)).getAtomIndex();
    }
}
