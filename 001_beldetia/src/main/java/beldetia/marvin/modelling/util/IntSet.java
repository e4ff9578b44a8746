/*
 * Keeps a set of small non-negative ints in two forms: a BitSet answers membership in constant
 * time, and the items array lists members densely in insertion order so get(i) and get() can
 * enumerate them. weight counts the members, and both forms are changed together.
 */
package beldetia.marvin.modelling.util;

import java.util.BitSet;

public class IntSet {
    int size=-1;
    BitSet bitset=null;
    int weight=0;
    int []items=null;
    /**
     * Resets to empty with capacity s; items has exactly s slots, so at most s distinct values
     * fit, and removeAll reuses this with the old capacity.
     */
    void create (int s) {
        bitset=new BitSet(s);
        size=s;
        items=new int[s];
        weight=0;
    }
    public IntSet(int s) {
        create(s);
    }
    public IntSet(int[] nums) {
        this(nums.length,nums);
    }
    public IntSet(int s, int []nums) {
        create(s);
        for (int i=0;i<nums.length;i++)
            add(nums[i]);
    }
    public void removeAll() {
        create(size);
    }
    /**
     * Duplicates are ignored; the returned value is the member count after the call.
     */
    public int add(int num) {
        if (!bitset.get(num)) {
            bitset.set(num);
            items[weight++]=num;
        }
        return weight;
    }
    public int add(int []nums) {
        for (int i=0;i<nums.length;i++)
            add(nums[i]);
        return weight;
    }

    public boolean contains(int num) {
        return bitset.get(num);
    }
    public boolean contains(int []nums) {
        for (int i=0;i<nums.length;i++)
            if (!contains(nums[i]))
                return false;
        return true;
    }
    public boolean containsAny(int []nums) {
        for (int i=0;i<nums.length;i++)
            if (contains(nums[i]))
                return true;
        return false;
    }
    public int get(int i) {
        if (i>=weight)
            throw new IndexOutOfBoundsException();
        return items[i];
    }
    /**
     * Removal overwrites n's slot with the last member and shrinks weight, so order is not kept:
     * removing 3 from [3,5,7] leaves [7,5].
     */
    public int clear(int n) {
        if (bitset.get(n)) {
            for (int i=0;i<weight;i++)
                if (items[i]==n)
                    items[i]=items[weight-1];
            weight--;
            bitset.clear(n);
        }
        return weight;
    }
    /**
     * Needs a non-empty set; returns and drops the member at the end of items.
     */
    public int removeLast() {
        weight--;
        bitset.clear(items[weight]);
        return items[weight];
    }
    public int getWeight() {
        return weight;
    }
    public int [] get() {
        int []ret=new int[weight];
        System.arraycopy(items,0,ret,0,weight);
        return ret;
    }
}
