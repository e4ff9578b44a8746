/*
 * Enumerates all orderings of 0..n-1 by recursion: each level fixes one position, myIndex, to one
 * of its remaining numbers and hands the rest to a child Permutations built over those numbers
 * minus the chosen one. All levels write into one shared int array, which next returns each time,
 * so a caller must copy it to keep a result. For n = 3 the sequence is [0,1,2], [0,2,1], [1,0,2],
 * and so on.
 */
package beldetia.marvin.modelling.util;

import java.util.Iterator;
import java.util.Vector;

public class Permutations implements Iterator {
	MyIntVec numbers;
	int[] actualPermutations = null;
	boolean doInit = false;
	Permutations myPermutations = null;
	int counter = 0;
	int myIndex = 0;
	
	public Permutations(int n) {
		this.actualPermutations = new int[n];
		numbers = new MyIntVec(n);
		for (int i=0; i<n; i++) {
			actualPermutations[i] = i;
			numbers.add(i);
		}
		init();
	}
	Permutations(MyIntVec numbers, int[] actual, boolean init) {
		this.actualPermutations = actual;
		this.doInit = init;
		this.numbers = numbers;
		init();
	}
	
	Permutations(MyIntVec numbers, int newCounter, int[] actual, boolean init) {
		this.doInit = init;
		this.actualPermutations = actual;
		this.numbers = numbers;
		this.counter = newCounter;
		
		initRemove();
	}
	/**
	 * myIndex is the count of positions fixed by outer levels; a level with one number left gets
	 * no child and just writes that number.
	 */
	void init() {
		myIndex = actualPermutations.length - numbers.size();
		MyIntVec lessNumber = (MyIntVec)numbers.clone();
		if (lessNumber.size() > 1) {
			lessNumber.remove(0);
			myPermutations = new Permutations(lessNumber, actualPermutations,doInit);
		}
		doInit = false;
	}
	
	/**
	 * Used when stepping back: the child starts on its last remaining number, which places it at
	 * the end of its own sequence.
	 */
	void initRemove() {
		myIndex = actualPermutations.length - numbers.size();
        for (int i=0; i<numbers.size(); i++) System.err.print(" " + numbers.get(i));
        System.err.println();
		MyIntVec lessNumber = (MyIntVec)numbers.clone();
		if (lessNumber.size() > 1) {
			lessNumber.remove(counter);
			myPermutations = new Permutations(lessNumber, lessNumber.size()-1, actualPermutations,doInit);
		}
		doInit = false;
	}
	
	public void reset() {
		if (myIndex == 0) {
			counter = 0;
			init();
		}
	}

	public boolean hasNext() {
		boolean ok = (counter < numbers.size());
		return ok;
	}

	/**
	 * Call only while hasNext is true; the level advances counter, and rebuilds its child for the
	 * next choice, only once the child is exhausted.
	 */
	public Object next() {
		boolean ok = (counter < numbers.size());
		
		actualPermutations[myIndex] = numbers.get(counter);
		
		if (myPermutations != null) {
			myPermutations.next();
			if (!myPermutations.hasNext()) {
				counter++;
				ok = (counter < numbers.size());
				if (ok) {
					MyIntVec lessNumber = (MyIntVec)numbers.clone();
					lessNumber.remove(counter);
					myPermutations = new Permutations(lessNumber,actualPermutations,doInit);
				}
				
			}
		} else
			counter++;
		
		return actualPermutations;
	}

	/**
	 * Steps back recursively, starting from the innermost level; the positioning constructor
	 * rebuilds a child set to its last number when a level moves back a choice.
	 */
	public void remove() {
		if (myPermutations == null) {
				if (counter > 0)
					counter--;
				else
					doInit=true;
		}	else {
				myPermutations.remove();
				if (!doInit) {
					if (!hasNext())
						counter--;
				}		else {
					if (counter > 0) {
						counter--;
						MyIntVec lessNumber = (MyIntVec)numbers.clone();
						lessNumber.remove(counter);
						myPermutations = new Permutations(lessNumber, lessNumber.size()-1, actualPermutations, doInit);
						doInit = false;
					}
				else if (myIndex == 0)
					init();
		}
		}

	}
	
	/**
	 * Holds each int as a one-element array inside a Vector; clone copies the Vector, so removing
	 * from the copy leaves the source list intact.
	 */
	public class MyIntVec {
		public Vector numbers = null;
		MyIntVec(){}

		MyIntVec(int n) {
			numbers = new Vector(n);
		}

		MyIntVec(int [] manyNumber) {
			numbers = new Vector(manyNumber.length);
			for (int i=0; i<manyNumber.length; i++) add(manyNumber[i]);
		}
		
		public void add(int i) {
			int[] num = new int[1];
			num[0] = i;
			
			numbers.add(num);
		}
		
		public int get(int i) {
			int [] num =(int[])numbers.get(i);
			return num[0];
		}
		
		public int remove(int i) {
			int [] num =(int[])numbers.remove(i);
			return num[0];
		}
		
		public int size() {
			return numbers.size();
		}
		
		public Object clone() {
			MyIntVec newIntVec = new MyIntVec();
			newIntVec.numbers = (Vector)numbers.clone();
			return newIntVec;
		}
	}
}
