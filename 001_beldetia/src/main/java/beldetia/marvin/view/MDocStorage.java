package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Storage of molecule documents, optionally read from a document source
 * and cached in a bounded queue.
 */
public class MDocStorage {
	/**
	 * Default capacity for the no-argument constructor.
	 */
	private static int INITIAL_LENGTH = 10;

	private static int F_SGCONTREXP = 0x01;
	private static int F_HYDROGENIZE = 0x02;
	private static int F_AROMATIZE = 0x04;

	private int theSize;
	/**
	 * A storage without a source counts as complete. setDocSource clears the flag until the end of
	 * the input is seen.
	 */
	private boolean sizeIsFinal = true;

	/**
	 * Each slot holds a record index plus one; 0 marks an empty slot.
	 */
	private int[] accessQueue = null;
	private int accessQueuePointer = 0;
	/**
	 * Indexed by record: the queue slot of that record plus one, or 0 if it is not queued. Its
	 * length follows the storage capacity, not the cache size.
	 */
	private int[] accessQueueIndex = null;

	private MDocument[] mainDocuments;
	private MDocSource docSource = null;
	private int docSourceOffset = 0;
	/**
	 * 0 means no limit on the number of records taken from the source.
	 */
	private int docSourceMax = 0;

	private List listeners;
	
	private BitSet fixedFlag;

	/**
	 * Bits of the F_ constants. They record the commands applied to the whole collection so that
	 * newly read records receive them too.
	 */
	private int commandFlags = 0;
	private boolean contractExpandSwitch = true;
	private boolean hydrogenizeSwitch = true;
	private boolean aromatizeSwitch = true;
	private int aromatizeMethod = 0;
	
	private MDocument[][] fieldDocuments = null;
	private String[][] fieldDocumentKeys = null;
	/**
	 * In these per-record arrays, slot 0 belongs to the main document and slot i+1 to field
	 * document i.
	 */
	private MolPainter[][] moleculePainters = null;
	private DPoint3[][] moleculeCenters = null;
	private int[][][] selectedAtoms = null;
	private int[][][] atomSetSeqs = null;
	private Vector[][] bondSetSeqs = null;
	private String[][] labLabels = null;
	private String[][] txtStrings = null;
	private boolean[][] txtEnabled = null;


	/**
	 * Exception thrown when trying to get the
	 * molecule document at a given record number
	 * but for some reason it is not available.
	 * The <code>isEndReached</code> method distinguishes
	 * two cases: the record exceeds the end of the input,
	 * or it falls within the input but could not be accessed quickly.
	 *
	 * @see #getDoc
	 * @see #getMainDoc
	 */
	public static class RecordUnavailableException extends Exception {
		private int recordIndex;
		private final MDocStorage storage;
		private RecordUnavailableException(MDocStorage storage, int i, String msg) {
			super(msg); 
			this.storage = storage;
			recordIndex = i;
		}

		/**
		 * Gets the index of the unavailable molecule-document.
		 */
		public int getRecordIndex() { return recordIndex; }

		/**
		 * Gets the lowest valid value for <code>recordIndex</code>.
		 */
		public int getRecordIndexMin() {
			return storage.docSourceOffset; //does not count previous records
		}

		/**
		 * Gets the highest valid value for <code>recordIndex</code>.
		 */
		public int getRecordIndexMax() {
			int n = storage.docSource.getRecordCountMax();
			return storage.docSourceOffset + n - 1; //does not count previous records
		}

		/**
		 * Returns <code>true</code> if the record is just past the last
		 * record and the storage size is final, i.e. the end of the input
		 * has been reached.
		 *
		 * @see #getRecordIndex
		 * @see #getRecordIndexMin
		 * @see #getRecordIndexMax
		 */
		public boolean isEndReached() {
			// Example: offset 0 and 10 records make index 10 the end, but only once the size is
			// final.
			return (getRecordIndex() == getRecordIndexMax()+1) && storage.sizeIsFinal;
		}
	}

	/**
	 * Exception thrown when retrieving a file record is canceled.
	 */
	public static class CancellationException extends Exception {
		private final MDocStorage storage;
		private CancellationException(MDocStorage storage, String msg) {
			super(msg);
			this.storage = storage;
		}

		/**
		 * Sets the storage size
		 * to an estimate of the number of records.
		 */
		public void finishCancel() {
			// Resizes to the current estimate so records read before cancellation stay reachable.
			storage.setSizeAfterExtend();
		}
	}

	/**
	 * Listens for changes to <code>MDocStorage</code>.
	 */
	public static interface Listener {
		/**
		 * When a document has been read for the first time.
		 *
		 * @param s the event source
		 * @param d the read document
		 * @param i the index of the document
		 */
		public void docProduced(MDocStorage s,MDocument d, int i);

		/**
		 * When the storage size has changed,
		 * the interpretation is: documents with indices
		 * from <code>[newSize, oldSize)</code>
		 * are no longer in storage.
		 *
		 * @param s the event source.
		 * @param oldSize the old storage size.
		 * @param newSize the new storage size.
		 */
		public void storageSizeChanged(MDocStorage s,int oldSize,int newSize);
	}
	
	/**
	 * Constructs an empty <code>MDocStorage</code>
	 * with an initial capacity of <code>INITIAL_LENGTH</code>.
	 */
	public MDocStorage() {
		// Capacity becomes 10, and size is then reset to 0 so the storage starts empty.
		this(INITIAL_LENGTH);
		//override post-setting of size
		theSize = 0;
	}

	/**
	 * Constructs an empty <code>MDocStorage</code>.
	 * @param n the initial capacity.
	 */
	public MDocStorage(int n) {
		theSize = n;
		mainDocuments = new MDocument[n];

		moleculePainters = new MolPainter[n][];
		moleculeCenters = new DPoint3[n][];

		fixedFlag = new BitSet(n);
	}

	/*                                              *
	 * MOLECULE DOCUMENT PRODUCTION INITIALIZATION  *
	 *                                              */

	/**
	 * Returns the record source of this <code>MDocStorage</code>,
	 * or <code>null</code> if there isn't one.
	 */
	public MDocSource getDocSource() {
		return docSource;
	}

	/**
	 * Sets the record source of this <code>MDocStorage</code>.
	 * @param dp the source
	 * @param offset first record to use as a number in [0, recordcount]
	 * @param max max number of records to read as a number in [0, recordcount - offset]
	 */
	public synchronized void setDocSource(MDocSource dp, int offset, int max) {
		docSource = dp;
		//adjust the document source range before/after the range
		//to be exposed to MDocStorage
		//note: both offset and max should be checked to be non-negative,
		//and within the limits of recordcount in the MDocSource
		int oldoffset = docSourceOffset;
		docSourceOffset = offset;
		docSourceMax = max;
		sizeIsFinal = false;

		// Positive d means the window starts later, so stored records move toward index 0.
		// Negative d moves them up.
		shiftArrays(offset - oldoffset);
	}

	/*
	 * When the first document is at a larger index than 0,
	 * the record indices in the stack and the array
	 * need to be shifted to remain relative to the caller.
	 */

	private void shiftArrays(int d) {
		// Example: size 10, offset 0 to 3: records 3..9 move to 0..6, slots 7..9 are cleared, and
		// theSize itself stays 10.
		if (d>0) {
			//remove first document
			int n = theSize-d;
			if (n>0) {
				moveArrayElements(d, 0, n);
			}
			if (n>=0) {
				unsetArrayElements(n, d);
			}
			//removing first document also means the recently used queue should drop the first element only
			//update the indices of the rest in both queue and index-tab
			if (accessQueue != null) {
				for (int i=0;i<accessQueue.length;i++) {
					int k = accessQueue[i] -1;
					if (k>=0) {
						k -= d;
						if (k>=0) {
							accessQueue[i] = k+1;
						} else {
							// Queue entries whose record slid below index 0 are dropped. i is
							// decremented because the removal shifted a new entry into slot i.
							removeAccessQueueEntryOnly(i);
							i--; //stay on right place
						}
					}
				}
			}
		} else if (d<0) {
			d=-d;
			int n = theSize-d;
			if (n>0) {
				moveArrayElements(0, d, n);
			}
			// The first d slots are vacated by the upward shift. Records pushed past the old size
			// are not kept.
			unsetArrayElements(0, Math.min(d, theSize)); //theSize old size
			//removing first document also means the recently used queue should drop the first element only
			//update the indices of the rest in both queue and index-tab
			if (accessQueue != null) {
				for (int i=0;i<accessQueue.length;i++) {
					int k = accessQueue[i] -1;
					if (k>=0) {
						k += d;
						if (k<theSize) {
							accessQueue[i] = k+1;
						} else {
							removeAccessQueueEntryOnly(i);
							i--;
						}
					}
				}
			}
		}
	}

	private void unsetArrayElements(int offset, int len) {
		int end = offset + len;
		// Slots past the capacity do not exist, so the range is clipped.
		if (end > mainDocuments.length) end = mainDocuments.length; //up to capacity
		if (accessQueueIndex != null) {
			for	(int i=offset;i<end;i++) {
				accessQueueIndex[i] = 0;
			}
		}
		for (int i=offset;i<end;i++) {
			mainDocuments[i] = null;
			moleculePainters[i] = null;
			moleculeCenters[i] = null;
			fixedFlag.clear(i);
		}
		if (fieldDocuments != null) {
			for (int i=offset;i<end;i++) {
				fieldDocuments[i] = null;
				fieldDocumentKeys[i] = null;
			}
		}
		if (selectedAtoms != null) {
			for (int i=offset;i<end;i++) {
				selectedAtoms[i] = null;
			}
		}
		if (atomSetSeqs != null) {
			for (int i=offset;i<end;i++) {
				atomSetSeqs[i] = null;
			}
		}
		if (bondSetSeqs != null) {
			for (int i=offset;i<end;i++) {
				bondSetSeqs[i] = null;
			}
		}
		if (labLabels != null) {
			for (int i=offset;i<end;i++) {
				labLabels[i] = null;
			}
		}
		if (txtStrings != null) {
			for (int i=offset;i<end;i++) {
				txtStrings[i] = null;
			}
		}
		if (txtEnabled != null) {
			for (int i=offset;i<end;i++) {
				txtEnabled[i] = null;
			}
		}
	}

	
	private void moveArrayElements(int si, int ti, int n) {
		if (accessQueueIndex != null) {
			System.arraycopy(accessQueueIndex, si, accessQueueIndex, ti, n);
		}
		// System.arraycopy copies overlapping ranges as if through a temporary buffer.
		System.arraycopy(mainDocuments, si, mainDocuments, ti, n);
		if (fieldDocuments != null) {
			System.arraycopy(fieldDocuments, si, fieldDocuments, ti, n);
			System.arraycopy(fieldDocumentKeys, si, fieldDocumentKeys, ti, n);
		}
		System.arraycopy(moleculePainters, si, moleculePainters, ti, n);
		System.arraycopy(moleculeCenters, si, moleculeCenters, ti, n);
		if (selectedAtoms != null) {
			System.arraycopy(selectedAtoms, si, selectedAtoms, ti, n);
		}
		if (atomSetSeqs != null) {
			System.arraycopy(atomSetSeqs, si, atomSetSeqs, ti, n);
		}
		if (bondSetSeqs != null) {
			System.arraycopy(bondSetSeqs, si, bondSetSeqs, ti, n);
		}
		if (labLabels != null) {
			System.arraycopy(labLabels, si, labLabels, ti, n);
		}
		if (txtStrings != null) {
			System.arraycopy(txtStrings, si, txtStrings, ti, n);
		}
		if (txtEnabled != null) {
			System.arraycopy(txtEnabled, si, txtEnabled, ti, n);
		}
		for (int i=0;i<n;i++) {
			if (fixedFlag.get(si+i)) {
				fixedFlag.set(ti+i);
			} else {
				fixedFlag.clear(ti+i);
			}
		}
	}

	/**
	 * Gets the position in the source file.
	 *
	 * @return number of molecules that have been read
	 */
	public int getDocSourcePosition() {
		MDocSource dp = docSource;
		// -1 means there is no source.
		return (dp!=null)?dp.getRecordCount():-1;
	}

	/**
	 * Adds a <code>Listener</code> to this <code>MDocStorage</code>.
	 *
	 */
	public synchronized void addListener(Listener l) {
		if (listeners == null) listeners = new ArrayList();
		// A listener added twice is notified only once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Removes a <code>Listener</code> from this <code>MDocStorage</code>.
	 * Does nothing if the <code>Listener</code> was not on the list.
	 *
	 */
	public synchronized void removeListener(Listener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
	}

	/**
	 * Gets the storage size.
	 * This is $not$ the maximum number of records in the file,
	 * use <code>getDocSource().getRecordCountMax()</code> for that.
	 */
	public int getSize() { return theSize; }

	/**
	 * Sets the storage size.
	 * To growing documents are null. <br>
	 * The document-array is resized if necessary.
	 */
	public synchronized void setSize(int n) {
		//enlarge to at least n; no shrinking here!
		ensureCapacity(n,true);
		setSize0(n);
	}

	/**
	 * Gets the flag indicating the final size
	 * of this <code>MDocStorage</code>
	 * has been reached, i.e. all records have been read.
	 */
	public boolean isSizeFinal() { return sizeIsFinal; }

	private void setSize0(int n) {
		// Listeners are notified of growth as well as shrinkage. They are not notified when the
		// size does not change.
		int old = theSize;
		if (old==n) return;
		theSize = n;
		if (n<old) {
			// Shrinking drops every stored item and every queue entry at or past the new size.
			unsetArrayElements(n, old-n);
			if (accessQueue != null) {
				for (int i=0;i<accessQueue.length;i++) {
					int k = accessQueue[i]-1;
					if (k >= n) {
						removeAccessQueueEntryOnly(i);
						i--; //stay in place
					}
				}
			}
		}
		if (listeners != null) {
			for (int i=0;i<listeners.size();i++) {
				Listener l = (Listener) listeners.get(i);
				l.storageSizeChanged(this,old,n);
			}
		}
	}

	/**
	 * Final size from the record-source.
	 * Shrink and cut the documents.
	 */
	private void setFinalSize(int n) {
		int capacity = getCapacity();
		// Reallocates only if the capacity is too small or more than about 1.5 times the need.
		// Example: n=10 keeps capacity 10..15 but shrinks 16 to 10.
		if (capacity<n || capacity > (3*n+1)/2) {
			setCapacity(n); //may call setSize0()
		}
		if (getSize()!=n) {
			setSize0(n);
		}
		sizeIsFinal = true;
	}

	private int estimateNumRecords() {
		// With docSourceMax set, the estimate is capped at offset+max, which is the last record
		// the window can reach.
		int n = docSource.estimateNumRecords();
		if (docSourceMax == 0) return n;
		int max = docSourceOffset+docSourceMax;
		return (n<max)?n:max;
	}

	/**
	 * Resize after DocSource.extend.
	 * Do not lose any record.
	 */
	private void setSizeAfterExtend() {
		// The estimate is relative to the source, so the offset is subtracted. A negative result
		// leaves the size unchanged.
		int n = estimateNumRecords() - docSourceOffset;
		if (n<0) return;
		ensureCapacity(n,true);
		setSize0(n);
	}

	/**
	 * Gets the capacity.
	 */
	public int getCapacity() { return mainDocuments.length; }

	//Sets the capacity
	private void setCapacity(int n) {
		// Only entries below the current size are carried over, so anything stored past theSize is
		// lost on reallocation.
		int nmin = Math.min(theSize,n);
		MDocument[] newmaindocs = new MDocument[n];
		String[][] newfielddockeys = (fieldDocuments != null)?(new String[n][]):null;
		MDocument[][] newfielddocs = (fieldDocuments != null)?(new MDocument[n][]):null;
		long[] newpos = new long[n];
		int[] newlcounts = new int[n];
		MolPainter[][] newmolp = new MolPainter[n][];
		DPoint3[][] newmolc = new DPoint3[n][];
		int[][][] newselat = (selectedAtoms != null)?(new int[n][][]):null;
		int[][][] newatsetseqs = (atomSetSeqs != null)?(new int[n][][]):null;
		Vector[][] newbondsetseqs = (bondSetSeqs != null)?(new Vector[n][]):null;
		int[][] newfieldselat = new int[n][];
		String[][] lab = (labLabels != null)?(new String[n][]):null;
		String[][] txts= (txtStrings != null)?(new String[n][]):null;
		boolean[][] txten= (txtEnabled != null)?(new boolean[n][]):null;
		//copy shared part
		System.arraycopy(mainDocuments,0,newmaindocs,0,nmin);
		if (fieldDocuments != null) {
			System.arraycopy(fieldDocuments,0,newfielddocs,0,nmin);
			System.arraycopy(fieldDocumentKeys,0,newfielddockeys,0,nmin);
		}
		System.arraycopy(moleculePainters,0,newmolp,0,nmin);
		System.arraycopy(moleculeCenters,0,newmolc,0,nmin);
		if (selectedAtoms != null) {
			System.arraycopy(selectedAtoms,0,newselat,0,nmin);
		}
		if (atomSetSeqs != null) {
			System.arraycopy(atomSetSeqs,0,newatsetseqs,0,nmin);
		}
		if (bondSetSeqs != null) {
			System.arraycopy(bondSetSeqs,0,newbondsetseqs,0,nmin);
		}
		if (labLabels != null) {
			System.arraycopy(labLabels,0,lab,0,nmin);
		}
		if (txtStrings != null) {
			System.arraycopy(txtStrings,0,txts,0,nmin);
		}
		if (txtEnabled != null) {
			System.arraycopy(txtEnabled,0,txten,0,nmin);
		}
		//final
		mainDocuments = newmaindocs;
		fieldDocuments = newfielddocs;
		fieldDocumentKeys = newfielddockeys;
		moleculePainters = newmolp;
		moleculeCenters = newmolc;
		selectedAtoms = newselat;
		atomSetSeqs = newatsetseqs;
		bondSetSeqs = newbondsetseqs;
		labLabels = lab;
		txtStrings = txts;
		txtEnabled = txten;

		// accessQueueIndex is indexed by record, so it must follow the capacity. Queue entries for
		// records that no longer fit are dropped.
		if (accessQueue != null) {
			int[] tmp = new int[n];
			System.arraycopy(accessQueueIndex,0,tmp,0,nmin);
			accessQueueIndex = tmp;
			//remove non-existing docs from cache (greater indices)
			for (int i=0;i<accessQueue.length;i++) {
				if (accessQueue[i]-1 >= n) {
					removeAccessQueueEntryOnly(i);
					i--;
				}
			}
		}
		//must reset size to within capacity
		if (theSize>n) {
			setSize0(n);
		}
	}

	/**
	 * On <i>extend</i>, new capacity of <code>3n/2</code> is used.
	 */
	private void ensureCapacity(int n, boolean more) {
		if (mainDocuments.length < n) {
			// Example: needing 10 with more=true allocates (3*10+1)/2 = 15, which avoids a
			// reallocation for every new record.
			setCapacity(more?((3*n+1)/2):n);
		}
	}

	/**
	 * Gets the cache-capacity. <br>
	 * This is the number of document stored in memory.
	 * <ul>
	 * <li><code>0</code> means there is no limit, all documents are stored in memory.
	 * </ul>
	 *
	 * @see #setCacheCapacity
	 */
	public int getCacheCapacity() {
		int[] a = accessQueue;
		return (a != null)?(a.length):0;
	}

	/**
	 * Sets the cache-capacity. <br>
	 *
	 * The recently used main documents are stored in a queue. For each new record read,
	 * the oldest document in the queue is discarded.
	 *
	 * @param max the cache capacity, <code>0</code> for no limit (default).
	 *
	 * @see #getCacheCapacity
	 */
	public synchronized void setCacheCapacity(int max) {
		if (getCacheCapacity() == max) return;

		// The cache can never hold more records than the arrays have room for.
		if (getCapacity() < max) setCapacity(max);

		if (max == 0) {
			// 0 disables eviction. The documents already cached are kept, but the recency order is
			// forgotten.
			accessQueue = null;
			accessQueueIndex = null;
			accessQueuePointer = 0;
		} else if (accessQueue != null) {
			int d = max-accessQueue.length;
			if (d>0) {
				growCache(d);
			} else if (d<0) {
				shrinkCache(-d);
			}
		} else {
			accessQueue = new int[max];
			accessQueueIndex = new int[mainDocuments.length];
			accessQueuePointer = 0;
		}
	}

	/**
	 * The d new empty slots are inserted at the pointer, so they count as the oldest and are
	 * filled before any cached record is evicted.
	 */
	private void growCache(int d) {
		int max = accessQueue.length + d;
		int[] tmp = new int[max];
		System.arraycopy(accessQueue,0, tmp,0, accessQueuePointer);
		System.arraycopy(accessQueue,accessQueuePointer, tmp,accessQueuePointer+d, accessQueue.length-accessQueuePointer);
		accessQueue = tmp;
		for (int i=0;i<theSize;i++) {
			int j = accessQueueIndex[i] - 1;
            // Entries at or after the pointer moved right by d, so their stored slot numbers grow
            // by d as well.
            if (j >= accessQueuePointer) {
				accessQueueIndex[i] += d; //shift (+)
			}
		}
	}

	/**
	 * Drops d of the oldest entries and releases their main documents.
	 */
	private void shrinkCache(int d) {
		int max = accessQueue.length - d;
		int[] tmp = new int[max];
		// The pointer still fits, so the d slots starting at the pointer (the oldest) are cut out
		// and everything after them moves left by d.
		if (accessQueuePointer<max) {
			System.arraycopy(accessQueue,0, tmp,0, accessQueuePointer);
			System.arraycopy(accessQueue,accessQueuePointer+d, tmp,accessQueuePointer, max-accessQueuePointer);
			//release unused range
			for (int i=accessQueuePointer;i<accessQueuePointer+d;i++) {
				int k = accessQueue[i]-1;
				if (k>=0) {
					mainDocuments[k] = null;
					accessQueueIndex[k] = 0;
				}
			}
			//update queue-index table
			for (int i=0;i<theSize;i++) {
				int j = accessQueueIndex[i] - 1;
				if (j >= accessQueuePointer+d) {
					accessQueueIndex[i] -= d; //shift to left
				} else if (j>= accessQueuePointer) {
					accessQueueIndex[i] = 0; // nonexistent
				}
			}
		} else {
			// Otherwise only the max newest entries, slots d2 to pointer-1, are kept. They move to
			// the front, and the pointer restarts at 0 on the oldest of them.
			int d2 = accessQueuePointer - max;
			System.arraycopy(accessQueue,d2, tmp,0, max);
			//release unused ranges
			for (int i=0;i<d2;i++) {
				int k = accessQueue[i]-1;
				if (k>=0) {
					mainDocuments[k] = null;
					accessQueueIndex[k] = 0;
				}
			}
			for (int i=accessQueuePointer;i<accessQueue.length;i++) {
				int k = accessQueue[i]-1;
				if (k>=0) {
					mainDocuments[k] = null;
					accessQueueIndex[k] = 0;
				}
			}
			//update queue-index table
			for (int i=0;i<accessQueueIndex.length;i++) {
				int j = accessQueueIndex[i] - 1;
				if ((j >= d2) && (j < accessQueuePointer)) {
					accessQueueIndex[i] -= d2; //shift to left
				} else {
					accessQueueIndex[i] = 0; // nonexistent
				}
			}
			accessQueuePointer = 0;
		}
		accessQueue = tmp;
	}

	/**
	 * Returns the record indices of the cached molecule-documents,
	 * if there is a bounded cache, else an array of all indices.
	 */
	public synchronized int[] getCachedDocIndices() {
		int[] tmp;
		if (accessQueueIndex != null) {
			int n=0;
			// Lists indices in slot order from slot 0, not in recency order.
			for (int i=0;i<accessQueue.length;i++) {
				int k = accessQueue[i]-1;
				if (k>=0) n++;
			}
			tmp = new int[n];
			int j=0;
			for (int i=0;i<accessQueue.length;i++) {
				int k = accessQueue[i]-1;
				if (k >= 0) tmp[j++] = k;
			}
		} else {
			tmp = new int[getSize()];
			for (int i=0;i<tmp.length;i++) tmp[i]=i;
		}
		return tmp;
	}

	public boolean isRewindable() {
		// A fully cached source can be revisited without rereading, so it counts as rewindable.
		return (docSource==null) || docSource.isRewindable() || (getCacheCapacity()>=getCapacity());
	}

	/**
	 * For molecule field documents.
	 * @param k record index
	 * @param key field key, or <code>null</code> for the main document
	 */
	public synchronized MDocument getDoc(int k, String key, MProgressMonitor pmon)
		throws RecordUnavailableException, CancellationException, IOException
	{
		if (key == null) {
			return getMainDoc(k, pmon);
		}
		MDocument d = null;
		// Once field keys exist for record k, only the cache is consulted, and an unknown key
		// returns null.
		if (fieldDocumentKeys != null && fieldDocumentKeys[k] != null) {
			d = getCachedDoc(k, key);
			if (d != null) {
				//accessQueue works only for main-docs (k index)
				accessCachedDoc(k);
			}
			return d;
		}
		// Field documents are built from the main document's properties, so the main document has
		// to be read first.
		if (mainDocuments[k] == null && docSource != null) {
			getMainDoc(k, pmon); //read main doc, load fields
			d = getCachedDoc(k, key);
		}
		return d;
	}

	//will return null for higher records even if they are already in cache
	/**
	 * Gets the molecule-document at record <code>k</code>.
	 *
	 * @throws RecordUnavailableException
	 * @throws CancellationException
	 */
	public synchronized MDocument getMainDoc(int k, MProgressMonitor pmon)
		throws RecordUnavailableException, CancellationException, IOException
	{
		MDocument d = null;
		// Fixed records are kept outside the queue and are never reread, so only the stored array
		// is consulted.
		if (isFixed(k)) {
			d = (k<theSize)?mainDocuments[k]:null;
		} else if (k<theSize && mainDocuments[k] != null) {
			accessCachedDoc(k);
			d = mainDocuments[k]; //already exists
		} else if (docSource != null && k >= docSource.getRecordCountMax()-docSourceOffset) {
			tryToExtend(k+1, pmon);
			d = mainDocuments[k]; //extended
		} else if (docSource != null && docSource.isRewindable()) {
			docSource.seekRecord(docSourceOffset + k, null);
			if (mainDocuments[k] == null) {
				readDoc();
			}
			d = mainDocuments[k];
		}
		return d;
	}

	//extend to newsz or as much as possible
	private void tryToExtend(int newsz, MProgressMonitor pmon)
		throws RecordUnavailableException, CancellationException, IOException
	{
		if (docSource==null) return;
		int k = newsz-1;
		int kmax = docSource.getRecordCountMax()-docSourceOffset;

		// With docSourceMax set, both the target and the reachable end are clipped to the window.
		if (docSourceMax != 0) {
			if (k>=docSourceMax) {
				k=docSourceMax-1;
			}
			if (kmax > docSourceMax) {
				kmax = docSourceMax;
			}
		}
		//seek
		try {
			// An EOFException here is ignored. The record count checked afterwards shows how far
			// the seek got.
			docSource.seekRecord(docSourceOffset + k, pmon);
		} catch (java.io.EOFException ex) {}
		// The source stands just before record k, so reading one document stores it.
		if (docSource.getRecordCount() == docSourceOffset + k) {
			if ((k >= kmax && isSizeFinal()) || (docSourceMax != 0 && newsz - 1 >= docSourceMax)) {
				int n = docSource.getRecordCountMax();
				throw new RecordUnavailableException(this,docSourceOffset+k,"Cannot extend storage beyond end of input source. ("
					+(docSourceOffset+k)+" is out of range ["+docSourceOffset+", "+(docSourceOffset+n-1)+"])");
			}
			readDoc();
		}
		//read KO or canceled
		if (docSource.getRecordCount() != docSourceOffset + k+1) {
			if (pmon != null && pmon.isCanceled()) {
				throw new CancellationException(this,"Reading canceled");
			} else {
				int n = docSource.getRecordCountMax() - docSourceOffset;
				if (n<0) n = 0;
				setFinalSize(n);
				throw new RecordUnavailableException(this,docSourceOffset+k,"Cannot extend storage beyond end of input source. ("
					+(docSourceOffset+k)+" is out of range ["+docSourceOffset+", "+(docSourceOffset+n-1)+"])");
			}
		}
		// On success the size becomes the estimate of the total, not just k+1.
		setSizeAfterExtend();
	}

	/**
	 * Counts records by proportion.
	 *
	 * @param q must be between <b>0.0</b> and <b>1.0</b>.
	 * @param ncols the result is rounded down to a multiple of this number,
	 * for instance the number of columns.
	 */
	public synchronized int countRecordsInFraction(double q, int ncols, MProgressMonitor pmon) throws IOException {
		if (docSource==null) return getSize();
		if (docSource.isEndReached()) {
			// Once the end is known, the count is computed without seeking. Example: q=0.5, 103
			// records, ncols=4 gives 51.5/4 = 12.875, so 12*4 = 48.
			return ((int)((q*docSource.getRecordCountMax()) / ncols)) * ncols;
		} else {
			int k = docSource.getRecordCount();
			// The seek reads records up to the fraction. The count before the seek is saved so the
			// source can be returned to its former position.
			docSource.seekRecordAtFraction(q, docSourceOffset, docSourceMax, ncols, pmon);
			int k2 = docSource.getRecordCount();
			if (pmon != null && pmon.isCanceled()) {
				//just shrink
				setSize(estimateNumRecords()-docSourceOffset);
				// -1 signals cancellation. The size still follows the estimate of what has been
				// read.
				return -1;
			} else {
				//try to go back fast
				docSource.seekRecord(k, null);
				if (docSource.isEndReached()) {
					//must resize
					setFinalSize(docSource.getRecordCountMax()-docSourceOffset);
				} else {
					setSize(estimateNumRecords()-docSourceOffset); //est
				}
	    	    return k2;			
			}
		}
	}

	public synchronized boolean isFractionQuicklyAvailable(double x) {
		if (docSource==null) return true;
		int max = estimateNumRecords()-docSourceOffset;
		// True when the records already read cover fraction x of the estimated total.
		return (docSource.getRecordCountMax()-docSourceOffset >= x*max);
	}

	public synchronized int getMaxDimCached() {
		int dim = 0;
		if (accessQueue != null) {
			for (int i=0;i<accessQueue.length;i++) {
				int k = accessQueue[i]-1;
				if (k>=0) {
					MDocument doc = mainDocuments[k];
					dim = getMaxDim(doc, dim);
				}
			}
		} else {
			for (int k=0;k< getSize();k++) {
				MDocument doc = mainDocuments[k];
				dim = getMaxDim(doc, dim);
			}
		}
		return dim;
	}

	/**
	 * Returns the larger of dim and the highest dimension of the non-empty molecules, so it can be
	 * folded over several documents.
	 */
	private static int getMaxDim(MDocument doc, int dim) {
		if (doc == null) return dim;
		Molecule[] m = doc.getAllNonEmptyMolecules();
		for (int j=0;j<m.length;j++) {
			int d = m[j].getDim();
			if (d>dim) {
				dim = d;
			}
		}
		return dim;
	}

	private MDocument getCachedDoc(int k, String key) {
		if (key==null) return mainDocuments[k];
		int i = getExistingMolFieldIndex(k, key);
		if (i>=0) {
			return fieldDocuments[k][i];
		}
		return null;
	}

	/**
	 * Stores a molecule-document.
	 * If <code>key</code> is <code>null</code>, the main document is being stored,
	 * otherwise it is a molecule being set for the field key.
	 */
	public synchronized void storeDoc(MDocument doc, int k, String key) {
		if (key==null) { //regular
			storeMainDoc(doc, k);
		} else {
			if (fieldDocuments==null) {
				fieldDocuments = new MDocument[getCapacity()][];
				fieldDocumentKeys = new String[getCapacity()][];
			}
			//ensure molecule property exists in main
			MDocument maindoc = null;
			Molecule mainmol = null;
			try {
				// Reads the main document first so the field can be mirrored into its property. A
				// failure is only logged, and the field is then stored without that property.
				maindoc = getMainDoc(k,null);
				mainmol =(maindoc!=null)?(Molecule) maindoc.getMainMoleculeGraph():null;
			} catch (Exception ex) {
				System.err.println("storeDoc(doc, "+k+", "+key+"): cannot getMainDoc("+k+")");
			}
			int i = getMolFieldIndex(k, key);
			fieldDocumentKeys[k][i] = key;
			fieldDocuments[k][i] = doc;
			if (maindoc!=null) {
				MoleculeGraph m = (doc!=null)?(doc.getMainMoleculeGraph()):null;
				// The main molecule's property is set to the field's main graph, or to null when
				// doc is null.
				mainmol.setPropertyObject(key,m);
			}
		}
	}

	/**
	 * Stores main document for record <code>k</code>.
	 * <ul>
	 * <li> see <i>accessCachedDoc</i>.
	 * </ul>
	 */
	public synchronized void storeMainDoc(MDocument doc, int k) {
		if (doc==null) {
			//invalidate
			mainDocuments[k] = null;
			if (fieldDocuments != null) {
				fieldDocuments[k] = null;
				fieldDocumentKeys[k] = null;
			}
			if (accessQueue != null) {
				int i = accessQueueIndex[k]-1;
				if (i != -1) {
					removeAccessQueueEntry(i);
					i--;
				}
			}
			if (labLabels != null) {
				labLabels[k] = null;
			}
			if (txtStrings != null) {
				txtStrings[k] = null;
			}
			if (txtEnabled != null) {
				txtEnabled[k] = null;
			}
		} else {
			// Fixed records bypass the queue. The capacity is grown first because accessCachedDoc
			// indexes accessQueueIndex by k.
			if (!isFixed(k)) {
				ensureCapacity(k+1,true);
				//track cached-docs
				accessCachedDoc(k);
			}
			mainDocuments[k] = doc;
			// Field documents are rebuilt from the new document's properties, which replaces any
			// previously stored field documents.
			retrieveFields(k);
			if (k>=theSize) {
				//size: +1 from current record index
				setSize0(k+1);
			}
		}
	}

	private int getExistingMolFieldIndex(int k, String key) {
		String[] keys = (fieldDocumentKeys!=null)?fieldDocumentKeys[k]:null;
		if (keys != null) {
			for (int i=0;i<keys.length;i++) {
				// Field keys are matched without regard to case.
				if (keys[i].equalsIgnoreCase(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	//return index of fielddoc for key, adding the field if it does not exist
	private int getMolFieldIndex(int k, String key) {
		int i = getExistingMolFieldIndex(k ,key);
		if (i>=0) return i;

		//not found
		String[] keys = (fieldDocuments!=null)?fieldDocumentKeys[k]:null;
		MDocument[] docs = (fieldDocuments!=null)?fieldDocuments[k]:null;
		MolPainter[] painters = moleculePainters[k];
		DPoint3[] centers = moleculeCenters[k];
		int[][] selat = (selectedAtoms!=null)?selectedAtoms[k]:null;
		int[][] atsetseqs = (atomSetSeqs!=null)?atomSetSeqs[k]:null;
		Vector[] bondsetseqs = (bondSetSeqs!=null)?bondSetSeqs[k]:null;
		if (keys!=null) { //expand existing
			int n = keys.length;
			String[] tmpkeys = new String[n+1];
			MDocument[] tmpdocs = new MDocument[n+1];
			System.arraycopy(keys,0,tmpkeys,0,n);
			System.arraycopy(docs,0,tmpdocs,0,n);
			tmpkeys[n] = key;
			tmpdocs[n] = null;
			fieldDocumentKeys[k] = tmpkeys;
			fieldDocuments[k] = tmpdocs;
			if (painters != null) {
				// Per-document arrays carry one slot for the main document plus one per field, so
				// n+1 fields need n+2 slots.
				MolPainter[] tmp = new MolPainter[n+2];
				System.arraycopy(painters, 0, tmp, 0, n+1);
				moleculePainters[k] = tmp;
			}
			if (centers != null) {
				DPoint3[] tmp = new DPoint3[n+2];
				System.arraycopy(centers, 0, tmp, 0, n+1);
				moleculeCenters[k] = tmp;
			}
			if (selat != null) {
				int[][] tmp = new int[n+2][];
				System.arraycopy(selat, 0,tmp, 0,n+1);
				selectedAtoms[k] = tmp;
			}
			if (atsetseqs != null) {
				int[][] tmp = new int[n+2][];
				System.arraycopy(atsetseqs, 0,tmp, 0,n+1);
				atomSetSeqs[k] = tmp;
			}
			if (bondsetseqs != null) {
				Vector[] tmp = new Vector[n+2];
				System.arraycopy(bondsetseqs, 0,tmp, 0,n+1);
				bondSetSeqs[k] = tmp;
			}
			return n;
		} else { //new
			if (fieldDocuments==null) {
				fieldDocuments = new MDocument[getCapacity()][];
				fieldDocumentKeys = new String[getCapacity()][];
			}
			keys = new String[1];
			keys[0] = key;
			fieldDocumentKeys[k] = keys;
			fieldDocuments[k] = new MDocument[1];
			if (painters != null) {
				MolPainter[] tmp = new MolPainter[2];
				// Only the main document's entry is kept. The new field gets slot 1.
				tmp[0] = painters[0]; //main
				moleculePainters[k] = tmp;
			}
			if (centers != null) {
				DPoint3[] tmp = new DPoint3[2];
				tmp[0] = centers[0]; //main
				moleculeCenters[k] = tmp;
			}
			if (selat != null) {
				int[][] tmp = new int[2][];
				tmp[0] = selat[0]; //main
				selectedAtoms[k] = tmp;
			}
			if (atsetseqs != null) {
				int[][] tmp = new int[2][];
				tmp[0] = atsetseqs[0]; //main
				atomSetSeqs[k] = tmp;
			}
			if (bondsetseqs != null) {
				Vector[] tmp = new Vector[2];
				tmp[0] = bondsetseqs[0]; //main
				bondSetSeqs[k] = tmp;
			}
			return 0;
		}
	}

	/**
	 * Retrieve fields of a main document into new documents.
	 * @param k record index
	 */
	private void retrieveFields(int k) {
		MDocument doc = mainDocuments[k];
		Molecule mol = (Molecule) doc.getMainMoleculeGraph();
		MPropertyContainer props = mol.properties();
		List keylist = new ArrayList();
		List doclist = new ArrayList();
		for (int i=0;i<props.size();i++) {
			String key = props.getKey(i);
			Object o = props.getObject(key);
			// A property that is null still yields a field with an empty molecule.
			if (o==null) {
				keylist.add(key);
				doclist.add(new MDocument(new Molecule()));
			} else if (o instanceof Molecule) {
				// Molecules are cloned, so editing a field document leaves the main molecule's
				// property unchanged. Property values of other types produce no field.
				Molecule m = (Molecule) ((Molecule) o).clone();
				keylist.add(key);
				doclist.add(new MDocument(m));
			} else if (o instanceof Molecule[]) {
				Molecule[] m = (Molecule[]) o;
				Molecule[] m2 = new Molecule[m.length];
				for (int j=0;j<m.length;j++) {
					m2[j] = (Molecule) m[j].clone();
				}
				keylist.add(key);
				doclist.add(new MDocument(m2));
			}
		}
		int n = keylist.size();
		if (n!=0) {
			//non-null
			if (fieldDocuments==null) {
				fieldDocuments = new MDocument[getCapacity()][];
				fieldDocumentKeys = new String[getCapacity()][];
			}
			keylist.toArray(fieldDocumentKeys[k] = new String[n]);
			doclist.toArray(fieldDocuments[k] = new MDocument[n]);
		} else {
			if (fieldDocuments!=null) {
				fieldDocuments[k] = null;
				fieldDocumentKeys[k] = null;
			}
		}
	}

	/**
	 * Checks if a record has been permanently stored in memory.
	 */
	public synchronized boolean isFixed(int k) {
		//permanently stored in array
		if (k >= mainDocuments.length) return false;
		return fixedFlag.get(k);
    }
    
    /**
    * Sets the document as permanently stored in memory.
    */
    public synchronized void setFixed(int k) {
		if (k>= mainDocuments.length) {
			// Only records within the capacity can be fixed.
			throw new IndexOutOfBoundsException("index "+k+" is larger than the capacity ("+mainDocuments.length+")");
		}
		if (!fixedFlag.get(k)) {
			fixedFlag.set(k);
			if (accessQueue != null) {
				for (int i=0;i<accessQueue.length;i++) {
					if (accessQueue[i] == k+1) {
						// A fixed record leaves the queue so it can never be evicted. Each record
						// appears in the queue at most once, so the search can stop here.
						removeAccessQueueEntry(i);
						//can just return with the check
						return;
					}
				}
            }
        }
    }

    /**
     * Gets the MolPainter for a molecule document.
     *
	 * @param k record index.
	 * @param key field key, null for the main document.
     * @return the MolPainter associated with the requested document, or null.
     */
    public MolPainter getMolPainter(int k, String key) {
	    MolPainter[][] p = moleculePainters;
	    // The array reference is read once because setCapacity can replace the field at any time.
	    if (k<p.length && p[k] != null) {
		    if (key==null) return p[k][0];
		    MolPainter painter;
		    synchronized (this) {
			    int i = getExistingMolFieldIndex(k,key);
			    painter = (i>=0)?moleculePainters[k][i+1]:null;
		    }
		    return painter;
	    }
	    return null;
    }

    /**
     * Associates the <code>MolPainter</code> with a molecule document.
     *
     * @param k record index.
     * @param key field key, or null for the main document.
     * @param p MolPainter to associate with the molecule document, or null.
     */
    public synchronized void setMolPainter(int k,String key, MolPainter p) {
    	// Clearing a painter beyond the capacity is a no-op. Setting one grows the storage.
    	if (k >= moleculePainters.length && p == null) return;
		ensureCapacity(k+1,true);
		if (moleculePainters[k] == null) {
			int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
			moleculePainters[k] = new MolPainter[nf+1];
		}
		if (key==null) {
			moleculePainters[k][0] = p;
		} else {
			int i = getExistingMolFieldIndex(k,key);
			if (i>=0) {
				moleculePainters[k][i+1] = p;
			} else {
				throw new IllegalArgumentException("cannot set molecule painter in record "+k+" for non-existent field "+key);
			}
		}
    }

    /**
     * Gets the rotation center of a molecule document in screen coordinates.
     *
     * @param k the record index.
     * @param key field key, or null for the main document.
     * @return the rotation center, or <code>null</code> if it has not been set.
     *
     */
    public DPoint3 getMolCenter(int k, String key) {
	    DPoint3[][] c = moleculeCenters;
	    if (c[k] == null) return null;
	    if (key == null) return c[k][0];
	    DPoint3 point;
	    synchronized (this) {
		    int i = getExistingMolFieldIndex(k,key);
		    point = (i>=0)?moleculeCenters[k][i+1]:null;
	    }
	    return point;
    }

    /**
     * Sets the rotation center of a molecule document in screen coordinates.
     *
     * @param k record index.
     * @param key field key, or null for the main document.
     * @param p the rotation center.
     */
    public synchronized void setMolCenter(int k,String key, DPoint3 p) {
    	// Unlike setMolPainter, this does not grow the capacity, so k must be below it.
    	if (moleculeCenters[k] == null) {
			int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
			moleculeCenters[k] = new DPoint3[nf+1];
    	}
		if (key == null) {
	        moleculeCenters[k][0] = p;
		} else {
			int i = getExistingMolFieldIndex(k,key);
			if (i>=0) {
	   			moleculeCenters[k][i+1] = p;
			} else {
				throw new IllegalArgumentException("cannot set molecule center in record "+k+" for non-existent field "+key);
			}
		}
    }

    /**
     * Gets the indices of selected atoms in a molecule document.
     *
     * @param k record index.
     * @param key field key, or null for the main document.
     *
     * @return the indices of selected atoms, or <code>null</code> if the molecule hasn't been selected
     */
    public synchronized int[] getSelectedAtoms(int k, String key) {
	    int[][] selk = (selectedAtoms!=null)?selectedAtoms[k]:null;
	    if (selk==null) return null;
	    if (key==null) return selk[0];
	    int i = getExistingMolFieldIndex(k,key);
	    return (i>=0)?selk[i+1]:null;
    }

    /**
     * Sets the indices of selected atoms in a molecule document.
     *
     * @param k record index.
     * @param key field key, or null for the main document.
     * @param sel the indices of selected atoms, or null.
     */
    public synchronized void setSelectedAtoms(int k, String key, int[] sel) {
	// Clearing a selection that was never stored is a no-op.
	if (sel==null && (selectedAtoms == null || k >= selectedAtoms.length)) return;
	if (selectedAtoms == null) {
		selectedAtoms = new int[getCapacity()][][];
	}
	ensureCapacity(k+1,false);
	int[][] selk = selectedAtoms[k];
	int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
	if (selk==null) {
		if (sel==null) return;
		selectedAtoms[k] = selk = new int[nf+1][];
	}
	if (key==null) {
		selk[0] = sel;
	} else {
		// Setting a selection for an unknown key creates the field. Clearing it never does.
		int i = (sel!=null)?getMolFieldIndex(k,key):getExistingMolFieldIndex(k,key);
		if (i>=0) {
			selk[i+1] = sel;
		}
	}
	// When the last selection of the record is removed, the whole row is dropped.
	if (sel==null) { //selectedAtoms!=null
		for (int i=0;i<selk.length;i++) {
			if (selk[i] != null) return;
		}
		selectedAtoms[k] = null; //last sel removed
	}
    }

    public synchronized void setSelectedAtoms(int k, String key, String str) {
	    StringTokenizer st = new StringTokenizer(str, ",");
	    Vector v = new Vector();
	    int i = 0;
	    while (st.hasMoreTokens()) {
		    // Example: "1, 4,7" gives [1,4,7]. A token that is not an integer throws
		    // NumberFormatException.
		    i = Integer.valueOf(st.nextToken().trim()).intValue();
		    v.addElement(Integer.valueOf(i));
	    }

	    int[]sel = new int[i=v.size()];
	    for (int j=0;j<i;j++) {
			int l = ((Integer) v.elementAt(j)).intValue();
			sel[j] = l;
	    }
    	setSelectedAtoms(k, key, sel);
    }

    /**
     * Sets the atomic set IDs for a molecule document.
     *
     * @param k record index.
     * @param key field key, or null for the main document.
     * @param seqs the set IDs, or null.
     */
     public synchronized void setAtomSetSeqs (int k, String key, int[] seqs) {
		if (seqs==null && (atomSetSeqs == null || k >= atomSetSeqs.length)) return;
		if (atomSetSeqs == null) atomSetSeqs = new int[getCapacity()][][];
		ensureCapacity(k+1,false);

		int[][] seqk = atomSetSeqs[k];
		int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
		if (seqk==null) {
			if (seqs==null) return;
			atomSetSeqs[k] = seqk = new int[nf+1][];
		}
		if ( key == null )
			seqk[0] = seqs;
		else {
			int i = (seqs!=null)?getMolFieldIndex(k,key):getExistingMolFieldIndex(k,key);
			if (i>=0) {
				seqk[i+1] = seqs;
			}
		}
		if (seqs==null) { //atomSetSeqs!=null
			for (int i=0;i<seqk.length;i++) {
				if (seqk[i] != null) return;
			}
			atomSetSeqs[k] = null; //last sel removed
		}
	}

	public synchronized void setAtomSetSeq( int k, String key, String str, int setSeq)
	{
		StringTokenizer st = new StringTokenizer(str, ",");
		Vector v = new Vector();
		int i = 0;
		int max = -1;
		while (st.hasMoreTokens()) {
			i = Integer.valueOf(st.nextToken().trim()).intValue();
			if ( i > max ) max = i;
			v.addElement(Integer.valueOf(i));
		}
		// The array grows to the largest listed atom index plus one. Example: "0,5" gives length
		// 6, with atoms 1..4 left at 0.
		int[] seqk = atomSetSeqArray(k, key, max);
		i = v.size();
		for (int j=0;j<i;j++) {
			seqk[((Integer) v.elementAt(j)).intValue()] = setSeq;
		}
	}

	public synchronized void setAtomSetSeq( int k, String key, int atom, int seq) {
		int[] v = atomSetSeqArray(k, key, atom);
		v[atom] = seq;
	}
	
	private int[] atomSetSeqArray(int k, String key, int max) {
		if (atomSetSeqs == null)
			atomSetSeqs = new int[getCapacity()][][];
		ensureCapacity(k+1,false);
		
		int i = 0;
		if ( key != null )
			i = getMolFieldIndex(k,key)+1;

		int[][] seqk = atomSetSeqs[k];
		int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
		if (seqk==null) {
			atomSetSeqs[k] = seqk = new int[nf+1][];
		}

		// An existing array is only grown, never shrunk, so earlier set IDs are kept.
		if (seqk[i] == null) {
			seqk[i] = new int[max+1];
		} else if (seqk[i].length <= max) {
			int[] tmp = new int[max+1];
			System.arraycopy(seqk[i],0,tmp,0,seqk[i].length);
			seqk[i] = tmp;
		}

		return seqk[i];
	}

	public synchronized void setBondSetSeqs (int k, String key, Vector seqs) {
		if (seqs==null && (bondSetSeqs == null || k >= bondSetSeqs.length)) return;
		if (bondSetSeqs == null) bondSetSeqs = new Vector[getCapacity()][];
		ensureCapacity(k+1,false);

		Vector[] bseqv = bondSetSeqs[k];
		int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
		if (bseqv==null) {
			if (seqs==null) return;
			bondSetSeqs[k] = bseqv = new Vector[nf+1];
		}
		if (key == null)
			bseqv[0] = seqs;
		else {
			int i = (seqs!=null)?getMolFieldIndex(k,key):getExistingMolFieldIndex(k,key);
			if (i >= 0) {
				bseqv[i+1] = seqs;
			}
		}
		if (seqs==null) { //bondSetSeqs!=null
			for (int i=0;i<bseqv.length;i++) {
				if (bseqv[i] != null) return;
			}
			bondSetSeqs[k] = null; //last sel removed
		}
    }

	/*
	 * Sets the bond set IDs. Format:
	 * ...,2-3,4-6-7,...
	 * each pair of consecutive atom indices in a dash-separated path
	 * stands for a bond.
	 */
	public synchronized void setBondSetSeq(int k, String key, String str, int setSeq) {
		// Example: "2-3,4-6-7" with setSeq 5 appends {5,2,3}, {5,4,6} and {5,6,7}. Each bond is
		// stored as {setSeq, lower atom, higher atom}.
		Vector v = bondSetSeqVector(k, key);

		StringTokenizer st = new StringTokenizer(str, ",");
		while (st.hasMoreTokens()) {
			String ss = st.nextToken();

			StringTokenizer st2 = new StringTokenizer(ss, "-");
			int prev = -1;
			while (st2.hasMoreTokens()) {
				String s2 = st2.nextToken();
				int j = Integer.parseInt(s2);
				if (prev < 0) {
					prev = j;
				} else {
					int[] w = new int[3];
					w[0] = setSeq;
					if (prev < j) {
						w[1] = prev;
						w[2] = j;
					} else {
						w[1] = j;
						w[2] = prev;
					}
					prev = j;
					v.addElement(w);
				}
			}
		}
	}

	/**
	 * The atom pair is ordered, so an entry for the same bond is updated in place rather than
	 * added again.
	 */
	public synchronized void setBondSetSeq(int k, String key, int j1, int j2, int seq) {
		Vector v = bondSetSeqVector(k, key);
		if (j2 < j1) {
			int t = j2;
			j2 = j1;
			j1 = t;
		}

		for (int j=0;j<v.size();j++) {
			int[] w = (int[]) v.elementAt(j);
			if (w[1] == j1 && w[2] == j2) {
				w[0] = seq;
				return;
			}
		}

		int[] w = new int[3];
		w[0] = seq;
		w[1] = j1;
		w[2] = j2;
		v.addElement(w);
    }

	public synchronized void setBondSetSeqAll(int k, String key, int seq) {
		Vector v = bondSetSeqVector(k, key);
		v.removeAllElements();
		// A one-element entry means every bond. doSetSetSeqs checks for this by array length.
		int[] w = new int[1];
		w[0] = seq;
		v.addElement(w);
	}

	//gets the bond set ID vector of a record field
	//lazy init
	private Vector bondSetSeqVector(int k, String key) {
		if (bondSetSeqs == null) bondSetSeqs = new Vector[getCapacity()][];
		ensureCapacity(k+1,false);

		int i = 0;
		if (key != null) i = getMolFieldIndex(k,key)+1;

		Vector[] bseqv = bondSetSeqs[k];
		int nf = (fieldDocuments!=null && fieldDocuments[k]!=null)?fieldDocuments[k].length:0;
		if (bseqv==null) {
			bondSetSeqs[k] = bseqv = new Vector[nf+1];
		}

		if (bseqv[i] == null) bseqv[i] = new Vector();

		return bseqv[i];
	}

	/**
	 * Applies the pending atom and bond set IDs to the molecules, then clears the stored ones. A
	 * key with no field does nothing.
	 */
	public synchronized void doSetSetSeqs(Molecule[] mols, int k, String key) {
		int i = 0;
		if (key != null) {
			i = getExistingMolFieldIndex(k, key) + 1;
			if (i == 0) return; // molekula nem letezik
		}

		int[][] aseqk = (atomSetSeqs != null) ? atomSetSeqs[k] : null;
		if (aseqk != null && aseqk[i] != null) {
			int[] aseqki = aseqk[i];
			for (int j=0;j<mols.length;j++) {
				int na;
				Molecule m = mols[j];
				// Atoms beyond the stored array keep their current set ID.
				if ((na = m.getAtomCount()) > aseqki.length)
					na = aseqki.length;
				for (int l=0;l<na;l++) {
					m.getAtom(l).setSetSeq(aseqki[l]);
				}
			}
		}
		setAtomSetSeqs(k, key, (int[]) null);

		Vector[] bseqv = (bondSetSeqs != null) ? bondSetSeqs[k] : null;
		if (bseqv != null && bseqv[i] != null) {
			Vector v = bseqv[i];
			for (int j=0;j<mols.length;j++) {
				Molecule m = mols[j];
				int[][] btab = m.getBtab();
				for (int kv=0;kv<v.size();kv++) {
					int[] w = (int[]) v.elementAt(kv);
					if (w.length == 1) {
						for (int l=0;l<m.getBondCount();l++) {
							MolBond b = m.getBond(l);
							b.setSetSeq(w[0]);
						}
					} else {
						MolBond b = m.getBond(btab[w[1]][w[2]]);
						b.setSetSeq(w[0]);
					}
				}
			}
		}
		setBondSetSeqs(k, key, (Vector) null);
		// The record is fixed so the applied set IDs are not lost through eviction and rereading.
		if (aseqk != null || bseqv != null) {
			setFixed(k);
		}
	}


	/**
	 * Gets an atom label.
	 * @param k record index.
	 * @param j atom index.
	 */
	public String getL(int k, int j) {
		String[] lab = (labLabels != null)?labLabels[k]:null;
		return (lab != null)?lab[j]:null;
	}

	/**
	 * Sets an atom label.
	 * @param k record index.
	 * @param j atom index.
	 * @param l the label's string value.
	 */
	public synchronized void setL(int k, int j, String l) {
		if (l==null && (labLabels == null || k >= labLabels.length)) return;
		if (labLabels == null) labLabels = new String[getCapacity()][];
		String[] lab = labLabels[k];
		if (lab == null) { //no labels yet
			if (l != null) {
				// The label array is sized to the highest atom index labelled so far.
				lab = new String[j+1]; //new
				lab[j] = l;
				labLabels[k] = lab;
			}
			return;
		}
		//so lab!=null here
		if ( l==null ) {
			if (j < lab.length) lab[j] = null; //else already null
			//delete lab if all labels null, check
			for (int i=0; i<lab.length; i++) {
				if (lab[i] != null) return;
			}
			// Once no label remains, the row is dropped.
			labLabels[k] = null;
			return;
		}
		//l!=null
		//set lab[j] to l
		if (j < lab.length) {
			lab[j] = l;
		} else {
			String[] tmp = new String[j+1];
			System.arraycopy(lab,0, tmp,0, lab.length);
			tmp[j] = l;
			labLabels[k] = lab = tmp;
		}
	}

	/**
	 * Gets a T string value.
	 * @param k record index.
	 * @param j atom index.
	 */
	public String getT(int k, int j) {
		String[] s = (txtStrings != null)?txtStrings[k]:null;
		return (s != null)?s[j]:null;
	}
	/**
	 * Set a T string value.
	 * @param k record index.
	 * @param j atom index.
	 * @param l the string value.
	 */
	public synchronized void setT(int k, int j, String l) {
		if ( txtStrings == null) {
			if (l==null) return;
			txtStrings = new String[getCapacity()][];
		}
		String[] txt = txtStrings[k];
		if (txt == null) { //no strings yet
			if (l != null) {
				txt = new String[j+1]; //new
				txt[j] = l;
				txtStrings[k] = txt;
			}
			return;
		}
		//so txt!=null here
		if ( l==null ) {
			if (j < txt.length) txt[j] = null; //else already null
			//delete txt if all strings null, check
			for (int i=0; i<txt.length; i++) {
				if (txt[i] != null) return;
			}
			txtStrings[k] = null;
			return;
		}
		//l!=null
		//set txt[j] to l
		if (j < txt.length) {
			txt[j] = l;
		} else {
			String[] tmp = new String[j+1];
			System.arraycopy(txt,0, tmp,0, txt.length);
			tmp[j] = l;
			txtStrings[k] = txt = tmp;
		}
	}

	/**
	 * Gets a T string enabled
	 * @param k record index.
	 * @param j atom index.
	 */
	public boolean isEnabledT(int k, int j) {
		boolean[] s = (txtEnabled != null)?txtEnabled[k]:null;
		// Missing arrays and indices past the end read as disabled.
		return (s != null && j<s.length && s[j]);
	}
	/**
	 * Set a T String enabled
	 * @param k record index.
	 * @param j atom index.
	 * @param l the enabled flag.
	 */
	public synchronized void setEnabledT(int k, int j, boolean l) {
		if ( txtEnabled == null) {
			// Disabled is the default, so clearing a flag never allocates.
			if (!l) return; //default is disabled
			txtEnabled = new boolean[getCapacity()][];
		}
		boolean[] txt = txtEnabled[k];
		if (txt == null) { //no flags yet
			if (l) {
				txt = new boolean[j+1]; //new
				txt[j] = l;
				txtEnabled[k] = txt;
			}
			return;
		}
		//so txt!=null here
		if ( !l ) {
			if (j < txt.length) txt[j] = false; //else already false
			//delete txt if all flags false, check
			for (int i=0; i<txt.length; i++) {
				if (txt[i]) return;
			}
			txtEnabled[k] = null;
			return;
		}
		//l is true
		//set txt[j] to l
		if (j < txt.length) {
			txt[j] = l;
		} else {
			boolean[] tmp = new boolean[j+1];
			System.arraycopy(txt,0, tmp,0, txt.length);
			tmp[j] = l;
			txtEnabled[k] = txt = tmp;
		}
	}

	/**
	 * Sets all the cached documents in the storage to null.
	 */
	public synchronized void fillWithNulls() {
		// With a bounded cache, only queued records are cleared and the queue is emptied. Fixed
		// records are not queued and survive.
		if (accessQueue != null) {
			for (int i=0;i<accessQueue.length;i++) {
				int k = accessQueue[i]-1;
				if (k != -1) {
					accessQueue[i] = 0;
					mainDocuments[k] = null;
					if (fieldDocuments != null) {
						fieldDocuments[k] = null;
						fieldDocumentKeys[k] = null;
					}
					accessQueueIndex[k] = 0;
					if (labLabels != null) {
						labLabels[k] = null;
					}
					if (txtStrings != null) {
						txtStrings[k] = null;
					}
					if (txtEnabled != null) {
						txtEnabled[k] = null;
					}
				}
			}
		} else {
			// Without a bounded cache, every slot up to the capacity is cleared, fixed records
			// included.
			int n = getCapacity();
			for (int k=0;k<n;k++) {
				mainDocuments[k] = null;
			}
			if (fieldDocuments != null) {
				for (int k=0;k<n;k++) {
					fieldDocuments[k] = null;
					fieldDocumentKeys[k] = null;
				}
			}
			if (labLabels != null) {
				for (int k=0;k<n;k++) {
					labLabels[k] = null;
				}
			}
			if (txtStrings != null) {
				for (int k=0;k<n;k++) {
					txtStrings[k] = null;
				}
			}
			if (txtEnabled != null) {
				for (int k=0;k<n;k++) {
					txtEnabled[k] = null;
				}
			}
		}
	}

	/**
	 * Contract or expand all sgroups in the collection document.
	 *
	 * @param contr <b>true</b> for contract.
	 *
	 * @return <b>true</b> if at least one s-group was contracted or expanded
	 *
	 * @see #contractOrExpandSgroups
	 */
	public synchronized boolean contractOrExpandSgroupsAll(boolean contr) {
		int n = getSize();
		boolean r;
		// A single record with no field documents is handled as a one-record command: it is fixed,
		// and no collection-wide flag is recorded.
		if ( n==1 && (fieldDocuments == null || fieldDocuments[0] == null)) {
			r = contractOrExpandSgroups(0, null, contr);
		} else {
			r = false;
			for (int k=0;k<n;k++) {
				// In the collection case, records are not fixed. The recorded flag lets
				// performCommandsOnNewDoc reapply the command to records read later.
				r |= contractOrExpandSgroups(k, null, contr, false);
				String[] keys = (fieldDocumentKeys!=null)?fieldDocumentKeys[k]:null;
				if (keys != null) {
					for (int i=0;i<keys.length;i++) {
						r |= contractOrExpandSgroups(k, keys[i], contr, false);
					}
				}
			}
			contractExpandSwitch = contr;
			commandFlags |= F_SGCONTREXP;
		}
		return r;
	}

	/**
	 * Contract or expand all sgroups in a record.
	 *
	 * @param k record index.
	 * @param key field key, or null for the record main document.
	 * @param contr <b>true</b> for contract.
	 *
	 * @return <b>true</b> if at least one s-group was contracted or expanded
	 */
	public synchronized boolean contractOrExpandSgroups(int k, String key, boolean contr) {
		return contractOrExpandSgroups(k, key, contr, true);
	}

	//fix: whether to lock the changed doc in storage
	private boolean contractOrExpandSgroups(int k, String key, boolean contr, boolean fix) {
		MDocument doc = getCachedDoc(k, key);
		Molecule[] mols = (doc != null)?(doc.getAllNonEmptyMolecules()):null;
		boolean r = false;
		if (mols != null) {
			for (int i = 0;i<mols.length;i++) {
				if (contr) {
					r |= mols[i].contractSgroups();
				} else {
					r |= mols[i].expandSgroups();
				}
			}
			if (r && fix) setFixed(k);
		}
		return r;
	}

	/**
	 * Hydrogenize or de-hydrogenize all molecules in a collection.
	 *
	 * @param hydr <b>true</b> to hydrogenize.
	 * @param warn <code>String[]</code> of length 1, the warn
	 * message is put in the first place (as in <i>hydrogenize)</i>.
	 *
	 * @return <b>true</b> if at least one molecule was hydrogenized or de-hydrogenized.
	 */
	public synchronized boolean hydrogenizeAll(boolean hydr, String[] warn) {
		int n = getSize();
		boolean r;
		if (n==1 && (fieldDocuments==null || fieldDocuments[0]==null)) {
			r =  hydrogenize(0, null, hydr, warn);
		} else {
			r = false;
			for (int k=0;k<n;k++) {
				r |= hydrogenize(k, null, hydr, null, false);
				String[] keys = (fieldDocumentKeys!=null)?fieldDocumentKeys[k]:null;
				if (keys != null) {
					for (int i=0;i<keys.length;i++) {
						r |= hydrogenize(k, keys[i], hydr, null, false);
					}
				}
			}
			hydrogenizeSwitch = hydr;
			commandFlags |= F_HYDROGENIZE;
		}
		return r;
	}

	/**
	 * Hydrogenize or de-hydrogenize a molecule document.
	 *
	 * @param k record index.
	 * @param key molecule field key, or null.
	 * @param hydr <b>true</b> to hydrogenize.
	 * @param warn <code>String[]</code> of length 1, the warn message
	 * is put in the first place if nothing was changed.
	 *
	 * @return <b>true</b> if at least one molecule was hydrogenized or de-hydrogenized.
	 */
	public synchronized boolean hydrogenize(int k, String key, boolean hydr, String[] warn) {
		return hydrogenize(k, key, hydr, warn, true);
	}

	private boolean hydrogenize(int k, String key, boolean hydr, String[] warn, boolean fix) {
		MDocument doc = getCachedDoc(k, key);
		Molecule[] mols = (doc != null)?(doc.getAllNonEmptyMolecules()):null;
		if (mols != null) {
			int dN = 0;
			boolean hadH = false;
			for (int i = 0;i<mols.length;i++) {
				int n0 = mols[i].getNodeCount();
				for (int j = 0; j<n0; j++)
				{
					int atno = mols[i].getAtom(j).getAtno();
					// Whether explicit hydrogens were present only affects the wording of the
					// warning.
					hadH |= (atno == 1);
				}
				MoleculeGraph m = mols[i];
				m.hydrogenize(hydr);
				// Change is measured by node count, so a call that adds or removes no atom counts
				// as unchanged and produces the warning.
				dN += m.getNodeCount() - n0;
			}
			if (dN != 0) {
				if (fix) setFixed(k);
				return true;
			}
			if (warn != null) {
				String msg = null;
				if ( hydr ) {
					msg = "Cannot add ";
					if ( hadH ) msg += "more ";
					msg += "Hydrogens to this structure";
				} else {
					msg = "No explicit Hydrogens to remove";
				}
				warn[0] = msg;
			}
		}
		return false;
	}

	/**
	 * Aromatize or de-aromatize  all molecules in a collection.
	 *
	 * @param v <b>true</b> to aromatize, <b>false</b> to de-aromatize
	 * @param method the aromatization method.
	 * @param warn <code>String[]</code> of length 1, the warn message is put in the first place.
	 *
	 * @return <b>true</b> if at least one molecule was aromatized or de-aromatized.
	 */
	public synchronized boolean aromatizeAll(boolean v, int method, String[] warn) {
		int n = getSize();
		boolean r;
		if (n==1 && (fieldDocuments==null || fieldDocuments[0]==null)) {
			r = aromatize(0, null, v, method, warn);
		} else {
			r = false;
			for (int k=0;k<n;k++) {
				r |= aromatize(k, null, v, method, null, false);
				String[] keys = (fieldDocumentKeys!=null)?fieldDocumentKeys[k]:null;
				if (keys != null) {
					for (int i=0;i<keys.length;i++) {
						r |= aromatize(k, keys[i], v, method, null, false);
					}
				}
			}
			aromatizeSwitch = v;
			aromatizeMethod = method;
			commandFlags |= F_AROMATIZE;
		}
		return r;
	}

	/**
	 * Aromatize or de-aromatize a molecule.
	 *
	 * @param k record index.
	 * @param key molecule field key, or null for the main document.
	 * @param v <b>true</b> to aromatize, <b>false</b> to de-aromatize
	 * @param method the aromatization method.
	 * @param warn <code>String[]</code> of length 1, the warn message is put in the first place.
	 *
	 * @return <b>true</b> if at least one molecule was aromatized or de-aromatized.
	 */
	public synchronized boolean aromatize(int k, String key, boolean v, int method, String[] warn) {
		return aromatize(k, key, v, method, warn, true);
	}

	private boolean aromatize(int k, String key, boolean v, int method, String[] warn, boolean fix) {
		MDocument doc = getCachedDoc(k, key);
		Molecule[] mols = (doc != null)?(doc.getAllNonEmptyMolecules()):null;
		if (mols != null) {
			int dn = 0;
			for (int i = 0;i<mols.length;i++) {
				MoleculeGraph m = mols[i];
				int nb = m.getBondCount();
				int n0 = 0;
				//bond type 4: aromatic
				for (int j=0;j<nb;j++) if (m.getBond(j).getType() == 4) n0++;
				if (v) m.aromatize(method);
				else   m.dearomatize();
				int n1 = 0;
				for (int j=0;j<nb;j++) if (m.getBond(j).getType() == 4) n1++;
				dn += Math.abs(n1-n0);
			}
			if (dn != 0) {
				if (fix) setFixed(k);
				return true;
			}
			if (warn != null) {
				String msg = null;
				if (v) msg = "Cannot aromatize this structure";
				else   msg = "Cannot dearomatize this structure";
				warn[0] = msg;
			}
		}
		return false;
	}

	/**
	 * On record->main-document conversion.
	 * Returns the new main doc, or <code>null</code> if the source
	 * produced no document.
	 *
	 * @throws RecordUnavailableException when have reached end of source.
	 */
	private MDocument readDoc() throws IOException, RecordUnavailableException {
		// The index of the next record relative to the window, clipped to the last slot of a
		// limited window.
		int k = docSource.getRecordCount()-docSourceOffset;
		int kmax = docSource.getRecordCountMax()-docSourceOffset;

		if (docSourceMax != 0) {
			if (k >= docSourceMax) {
				k=docSourceMax-1;
			}
			if (kmax > docSourceMax) {
				kmax = docSourceMax;
			}
		}

		MDocument doc = docSource.nextDoc();
		int reccountmax = docSource.getRecordCountMax();
		// A null document with the source at its end makes the size final before throwing.
		if ((doc == null) && (docSource.getRecordCount() >= reccountmax) && docSource.isEndReached()) {
			setFinalSize(reccountmax - docSourceOffset);
			throw new RecordUnavailableException(this,docSourceOffset+k,"Cannot read document beyond end of input source. ("
				+(docSourceOffset+k)+" is out of range ["+docSourceOffset+", "+reccountmax+"])");
		}
		//check range and extend
		if (mainDocuments.length < kmax) {
			// Grows to hold every record the source has seen, not just record k.
			ensureCapacity(kmax,true);
		}
		if ((mainDocuments[k] == null && doc != null) || (mainDocuments[k] == null || doc != null)) {
			storeMainDoc(doc, k);
			if (doc == null) return null;
			//do commands on new document
			performCommandsOnNewDoc(k);
			//end-of-mol
			int n = docSource.getRecordCount()-docSourceOffset;
			// The size follows the records read, but never beyond docSourceMax.
			if (n > theSize && (docSourceMax == 0 || n <= docSourceMax)) {
				setSize0(n);
			}
			//observers
			if (listeners != null) {
				for (int i=0;i<listeners.size();i++) {
					Listener l = (Listener) listeners.get(i);
					l.docProduced(this,doc,k);
				}
			}
			return doc;
		}
		throw new IOException("Cannot read molecule in a previously readable position "+k+" (file truncated?)");
	}

	private void performCommandsOnNewDoc(int k) {
		String[] fieldkeys = (fieldDocumentKeys!=null)?fieldDocumentKeys[k]:null;
		// Commands run in a fixed order: s-groups, then hydrogens, then aromatization. The records
		// are not fixed.
		if ((commandFlags & F_SGCONTREXP) !=0) {
			contractOrExpandSgroups(k, null, contractExpandSwitch, false); //not fixed doc
			if (fieldkeys != null) {
				for (int i=0;i<fieldkeys.length;i++) {
					contractOrExpandSgroups(k, fieldkeys[i], contractExpandSwitch, false);
				}
			}
		}
		if ((commandFlags & F_HYDROGENIZE) != 0) {
			hydrogenize(k, null, hydrogenizeSwitch, null, false);
			if (fieldkeys != null) {
				for (int i=0;i<fieldkeys.length;i++) {
					hydrogenize(k, fieldkeys[i], hydrogenizeSwitch, null, false);
				}
			}
		}
		if ((commandFlags & F_AROMATIZE) != 0) {
			aromatize(k, null, aromatizeSwitch, aromatizeMethod, null, false);
			if (fieldkeys != null) {
				for (int i=0;i<fieldkeys.length;i++) {
					aromatize(k, fieldkeys[i], aromatizeSwitch, aromatizeMethod, null, false);
				}
			}
		}
	}

	//*****************
	//Access/value-Queue
	//*****************

	//Track docs for storage-capacity issue: note that indices here are main-record indices (diff from index-tab)
	//Recently used "big doc" object removed when capacity reached.

	private void accessCachedDoc(int k) {
		// The access queue is a circular buffer of recently used main records: accessQueuePointer
		// marks the oldest slot, which is overwritten next, and the slot before it holds the
		// newest. Only a bounded cache (a non-null accessQueue) tracks or evicts anything.
		if (accessQueue == null) return;

		int n = accessQueue.length;
		int i = accessQueuePointer;

		//check if exists and move up
		int oldestk = accessQueue[i]-1; //if not set, will be 0-1 = -1

		// The oldest slot already holds k, so advancing the pointer past it turns that slot into
		// the newest one without moving any entry.
		if (k==oldestk) { //was this-rec at right place
			accessQueuePointer = (i+1)%n;
			return;
		} else if (k < accessQueueIndex.length && accessQueueIndex[k] != 0) {
			//maybe somewhere else in queue ....
			int i0 = accessQueueIndex[k] - 1;
			// If the slot after k's slot is the pointer, k is already the newest entry and nothing
			// moves.
			if ((i0+1)%n == accessQueuePointer) {
				//already the most recent
				return;
			} else { //exists---shift validly
				// dn is the number of entries newer than k. Example: n=5, pointer=3, k in slot 0
				// gives dn=(3-0-1+5)%5=2, so slots 1 and 2 move to 0 and 1 and k lands in slot 2.
				int dn = (accessQueuePointer-i0-1+n) % n;
				//shift cir.left/up
				for (int j=0;j<dn;j++) {
					int kk = accessQueue[(i0+1+j)%n]-1;
					int ii = (i0+j)%n;
					accessQueue[ii] = kk+1;
					// accessQueueIndex stores slot+1 so that 0 can mean "not queued".
					if (kk>=0) accessQueueIndex[kk]=ii+1;
				}
				//set pivot/gate
				int ii = (accessQueuePointer-1+n)%n;
				accessQueue[ii] = k+1;
				accessQueueIndex[k] = ii+1;
			}
			return;
		}
		//not exists anywhere---overwrite oldest
		if (oldestk >= 0) {
			//release index, release entries
			accessQueueIndex[oldestk] = 0;
			mainDocuments[oldestk] = null;
			//release cached fields
			if (fieldDocuments != null) {
				fieldDocuments[oldestk] = null;
				fieldDocumentKeys[oldestk] = null;
			}
			if (labLabels != null) {
				labLabels[oldestk] = null;
			}
			if (txtStrings != null) {
				txtStrings[oldestk] = null;
			}
			if (txtEnabled != null) {
				txtEnabled[oldestk] = null;
			}
		}
		//remove from other place in queue
		if (accessQueueIndex[k] != 0) {
			removeAccessQueueEntry(accessQueueIndex[k]-1);
		}
		//add to queue and move pointer
		i = accessQueuePointer;
		// The record is written into the freed oldest slot, and advancing the pointer makes it the
		// newest.
		setAccessQueueEntry(i, k);
		accessQueuePointer = (i+1) % n;
	}

	//remove entry and shift
	private void removeAccessQueueEntry(int i) {
		setAccessQueueEntry(i,-1);
		if (i<accessQueuePointer) {
			for (int j=i+1;j<accessQueuePointer;j++) {
				int k = accessQueue[j]-1; //knows k==-1 (means not set)
				if (k!=-1 && k<theSize) { //do not index after-end records
					// After the left shift, entry j sits in slot j-1, which is stored as (j-1)+1.
					accessQueueIndex[k] = j;
				}
			}
			accessQueuePointer--;
			System.arraycopy(accessQueue, i+1, accessQueue, i, accessQueuePointer-i);
			accessQueue[accessQueuePointer] = 0; //old excess value (index)
		} else if (i>accessQueuePointer) {
			for (int j=accessQueuePointer;j<i;j++) {
				int k = accessQueue[j]-1;
				if (k!=-1) {
					// Entries from the pointer up to i-1 move one slot right, so entry j goes to
					// slot j+1, stored as j+2.
					accessQueueIndex[k] = j+2; //shift(+);
				}
			}
			System.arraycopy(accessQueue, accessQueuePointer, accessQueue, accessQueuePointer+1, i-accessQueuePointer);
			accessQueue[accessQueuePointer] = 0; //old excess value (index)
		}
	}

	/**
	 * Same shift as removeAccessQueueEntry, but accessQueueIndex is left untouched.
	 */
	private void removeAccessQueueEntryOnly(int i) {
		//old oldindex was handled
		accessQueue[i] = 0;
		//shift accessQueue only
		if (i<accessQueuePointer) {
			accessQueuePointer--;
			System.arraycopy(accessQueue, i+1, accessQueue, i, accessQueuePointer-i);
			accessQueue[accessQueuePointer] = 0; // old excess value (index);
		} else if (i>accessQueuePointer) {
			System.arraycopy(accessQueue, accessQueuePointer, accessQueue, accessQueuePointer+1, i-accessQueuePointer);
			accessQueue[accessQueuePointer] = 0; // old excess value (index);
		}
	}

	/**
	 * Keeps both directions in step: the previous occupant of slot i loses its index, and k (if
	 * not -1) points back to slot i. Passing k=-1 empties the slot.
	 */
	private void setAccessQueueEntry(int i, int k) {
		int oldk = accessQueue[i]-1;
		if (oldk >=0 && oldk < accessQueueIndex.length) {
			accessQueueIndex[oldk] = 0;
		}
		accessQueue[i] = k+1; //value (index+1) or 0
		if (k>=0) {
			accessQueueIndex[k] = i+1;
		}
	}

}
