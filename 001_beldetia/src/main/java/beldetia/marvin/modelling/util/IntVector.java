/*
 * Growable list of primitive ints: elements holds the data with spare capacity, and size counts
 * how many leading slots are in use, so reads past size yield 0 instead of failing and writes past
 * size grow the list. Capacity grows through ensure and newSize, and cloneMe copies the backing
 * array so a clone never shares storage with its source.
 */
package beldetia.marvin.modelling.util;

/**
 * like Vector but thight with primitive types
 */
public class IntVector implements Cloneable {
	private static final int INITIAL_ELEMENTS = 10;
	
	private int size;
	private int[] elements;

	public IntVector() {
		this(INITIAL_ELEMENTS);
	}
	
	public IntVector(int[] initialElements) {
		this.size = initialElements.length;
		this.elements = new int[Math.max(initialElements.length, INITIAL_ELEMENTS)];
		for (int i = 0; i < initialElements.length; i++)
			elements[i] = initialElements[i];
	}
	
	/**
	 * super.clone copies size and the array reference; replacing elements with a copy of it keeps
	 * later writes to either vector apart.
	 */
	public IntVector cloneMe() {
		try {
			IntVector res = (IntVector) super.clone();
			res.elements = (int[]) elements.clone();
			return res;
		} catch (CloneNotSupportedException e) {
			throw new Error(e.getMessage()); // should nev happen
		}
	}
	
	// remove element by index
	public int remove(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Cannot remove element " + index);
		int ret = get(index);
		// Shifts the tail one slot left over the removed element; the last element needs no shift.
		if (index != (size-1))
			System.arraycopy(elements, index+1, elements, index, size-index-1);
		--size;
		return ret;
	}

    public IntVector(int initialCapacity) {
    	this.size = 0;
    	elements = new int[initialCapacity]; 
    }
    /**
     * Only resets size; capacity is kept for reuse.
     */
    public void clear() {
    	size = 0;
    }
    /**
     * Grows to at least twice the current capacity and at least two past the requested address:
     * capacity 10 and address 10 give max(12, 20) = 20.
     */
    private int newSize(int address) {
        return Math.max((address + 2), elements.length * 2);
    }
    
    private void ensure(int address) {
    	if (address < elements.length)
    		return;
        int newSize = newSize(address);
        int[] newElements = new int[newSize];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        elements = newElements;
    }
    public int get(int index) {
    	if (index < size)
    		return elements[index];
    	return 0;
    }
    public int[] get() {
    	int[] ret = new int[size];
    	for (int i = 0; i < size; i++) 
    		ret[i] = get(i);
    	return ret;
    }
    // if index >= size then this function resizes
    public void add(int index, int value) {
    	// Writing at or past size puts value at index and makes size index + 1.
    	if (index >= size) {
    		ensure(index);
    		elements[index] = value;
    		size = index + 1;
    	} else {
	    	// When full, the array is rebuilt with a gap at index by copying the head and the tail
	    	// separately, which avoids a second copy after growing.
	    	if (size >= elements.length) {
	            int[] newElements = new int[newSize(size)];
	            if (index != 0) 
	            	System.arraycopy(elements, 0, newElements, 0, index);
	            if (index != size)
	            	System.arraycopy(elements, index, newElements, index + 1, size - index);
	            elements = newElements;
	            elements[index] = value;
	    	} else {
	            // shift elements
	            System.arraycopy(elements, index, elements, index + 1, size - index);
	            elements[index] = value;
	    	}
	        // Here index < size, so this is always size + 1.
	        size = Math.max(size+1,index+1);
    	}
    }
    public void add(int value) {
    	add(size, value);
    }
    public void set(int index, int value) {
    	if (index >= size) {
    		add(index, value);
    	} else {
    		elements[index] = value;
    	}
    }
    public void add(int[] values) {
    	// Grows once for the whole batch before appending in order.
    	ensure(size + values.length);
    	int p = size;
    	for (int i = 0; i < values.length; i++)
    		elements[p++] = values[i];
    	size = p;
    }
    public int size() {
    	return size;
    }
    public String toString() {
    	String ret = "{ ";
    	for (int i = 0; i < size; i++) {
    		if (i != 0) ret += " , ";
    		ret += elements[i];
    	}
    	ret += " }";
    	return ret;
    }
    // index of first occurence of value
    public int indexOf(int value) {
    	return indexOf(value, 0);
    }
    // index of first occurence of value. Begins search from fromIndex
    public int indexOf(int value, int fromIndex) {
    	for (int i = fromIndex; i < size; i++)
    		if (elements[i] == value)
    			return i;
    	return -1;
    }

    public int count(int value) {
    	int res = 0;
    	for (int i = size; --i >= 0; )
    		if (elements[i] == value)
    			res++;
    	return res;
    }

    /**returns true if not all elements have the same value
     */
    public boolean hasSeveralValues() {
        if (size == 0) return false;
        int firstValue = elements[0];
        for (int i=1; i<size; i++) if (elements[i] != firstValue) return true;
        return false;
    }
    
    /**reverse itself
     * (result will be the same as if the elements were added backward) */
    public void reverse()
    {
        // Fills a fresh array of the same capacity back to front, so [1,2,3] becomes [3,2,1];
        // slots past size stay 0.
        int[] newElements = new int[elements.length];
        for (int i=0; i<size; i++)
            newElements[size-1-i] = elements[i];
        elements = newElements;
    }
   
}
