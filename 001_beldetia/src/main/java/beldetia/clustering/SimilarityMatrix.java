package beldetia.clustering;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

import java.util.Arrays;

/**
 * <p> This is a helper data structure for Jarvis-Patrick clustering
 * </p>
 * <p>
 * A min-heap (SimilarityMatrix.SimilarityPair) of the most similar molecule pairs is kept.
 * A pair is stored only if its common fingerprint bit count divided by the atom count
 * exceeds <i>mcsSimilarityThreshold</i>.
 * </p>
 * <p>
 * Only a fraction (<i>maxAllowedPairRatio</i>) of all pairs is intended to be stored
 * to reduce the memory consumption compared to a full-matrix data structure.
 * </p>
 * <p>
 * The <i>maxMemoryKB</i> parameter is used to determine the MAX number of most similar pairs based on
 * the molecule count and the <i>maxAllowedPairRatio</i>.
 * If the calculated similar-pair-count makes the helper data streutures larger then
 * <i>maxMemoryKB</i> then <i>maxMemoryKB</i> is used insted to calculate MAX number of pairs.
 * </p>
 */
public class SimilarityMatrix{

	//DEFAULT PARAMETER VALUES
	public static final float DEFAULT_MAX_DISSIMILARITY = 0.5f;
	
	public static final float DEFAULT_MAX_ALLOWED_PAIR_RATIO = 0.1f;
	
    public static final int DEFAULT_MAX_MEMORY_KB = 4 * 1024;
    
    public static final float DEFAULT_MCS_SIMILARITY_THRESHOLD=1.6f;

	//PARAMETERS WITH THEIR CHEMICAL MEANING
	/**
	 * CONTROL: the max dissimilarity of two compounds
	 */
	private float maxDissimilarity = DEFAULT_MAX_DISSIMILARITY;

	/**
	 * CONTROL: Only this (small) fraction of all possible molecule pairs are
	 * stored 'similars' min-heap
	 */
	private float maxAllowedPairRatio = DEFAULT_MAX_ALLOWED_PAIR_RATIO;

	/**
	 * Lower limit on heap capacity that applies even when the memory limit would allow fewer
	 * pairs.
	 */
	private static final int MIN_SIMILARS_STORED = 1000;

	/**
	 * CONTROL: Max memory allowed to utilise in kb.
	 * The memory used by the similars min-heap is this MAX value minus the
	 * internal size of this data structures (arrays) in kByte.
	 * @see #calcHeapSize()
	 * @see #MIN_SIMILARS_STORED
	 */
	private int maxMemoryKB = DEFAULT_MAX_MEMORY_KB;


	/**
	 * A pair is stored only if its common bit count per atom count
	 * is above this value.
	 */
	private float mcsSimilarityThreshold = DEFAULT_MCS_SIMILARITY_THRESHOLD;
	
	//INTERNAL STRUCTURES
	private int maxMolecules;
	/**
	 * index1 and index2 are not ordered: addMolecule stores (earlier, new) and renew stores
	 * (later, earlier). pairIndex normalizes the order.
	 */
	public class SimilarityPair{
		int index1;
		int index2;
		SimilarityPair(int index1,int index2){
			this.index1=index1;
			this.index2=index2;
		}
	}
	Heap similars;
	StaticMolecule[] mols;
	ChemicalFingerprint[] cfps;
	boolean[] deleted = null;
	int[] deletedPair = null;
	int deletedPairCount = 0;
	int molsCount;

	//METHODS
  	public SimilarityMatrix(int maxMolecules){
		this.maxMolecules=maxMolecules;
	}

	public void setMaxDissimilarity(float maxDissimilarity){
		this.maxDissimilarity = maxDissimilarity;
	}

	/**
	 * Set how big portion (fraction) of the pairs stored the similars-heap.
	 * @param maxAllowedPairRatio the maximum ratio of pairs stored
	 */
	public void maxPairRatio(float maxAllowedPairRatio){
		this.maxAllowedPairRatio = maxAllowedPairRatio;
	}

	/**
	 * @param maxMemoryKB the maximum memory to utilise in kilobyte.
	 * this is only a rough value
	 */
	public void maxMemoryKB(int maxMemoryKB){
		this.maxMemoryKB = maxMemoryKB;
	}

	 void setMCSSimilarityThreshold(float newMCSSimilarityThreshold){
	 	mcsSimilarityThreshold = newMCSSimilarityThreshold ;
	}

	/**
	 * call it before you use addMolecule()
	 */
	public void initialize(){
		//1. calc heap size
		int similarsHeapSize = calcHeapSize();
		//2. allocate memory
		allocate(similarsHeapSize);
	}

	public void clear(){
		similars.clear();
		Arrays.fill(mols ,null);
		Arrays.fill(deleted,false);
		deletedPairCount = 0;
		molsCount = 0;
	}

	/**
	 * Requires initialize() first and fewer than maxMolecules molecules already added. The heap
	 * key is the common bit count d. Example: d=24 with 12 atoms gives 2.0 > 1.6, so the pair is
	 * stored. With 0 atoms, d > 0 gives Infinity and is stored, while d = 0 gives NaN and is not.
	 */
	public void addMolecule(StaticMolecule mol,ChemicalFingerprint cfp){

		float maxbc=0;
		float maxr=0;
		for (int i=0;i<molsCount;i++){
			ChemicalFingerprint cfi = cfps[i];
			float d=cfp.getCommonBitCount(cfi);
			if (d>maxbc) maxbc=d;
			if (d/mol.getAtomCount()>mcsSimilarityThreshold){
				if (d/mol.getAtomCount()>maxr) maxr=d/mol.getAtomCount();
				similars.insert(d,new SimilarityPair(i,molsCount));
			}
		}
		mols[molsCount]=mol;
		cfps[molsCount]=cfp;
		molsCount++;

	}

	/**
	 * Order-independent and unique for indexes below maxMolecules. With maxMolecules=100, (7,3)
	 * and (3,7) both give 307.
	 */
	int pairIndex(int i, int j){
		return Math.min(j,i)*maxMolecules+Math.max(j,i);
	}

	public boolean isDeleted(int index){
		return deleted[index];
	}

	private boolean isDeletedPair(int i,int j){
		int pi = pairIndex(i,j);
		for (int s=0;s<deletedPairCount;s++)
			if (deletedPair[s]==pi) return true;
		return false;
	}

	public boolean empty(){
		return (similars==null||similars.size()==0);
	}

	public float getMostSimlarsScore(){
		return similars.findMin();
	}

	public int getSimIndex1(){
		return ((SimilarityPair)similars.getMinData()).index1;
	}

	public int getSimIndex2(){
		return ((SimilarityPair)similars.getMinData()).index2;
	}

	/**
	 * Removes every entry that shares a molecule with the top pair, then the top itself at index
	 * 0. One heapify restores heap order after the unsorted deletions. Both molecules are then
	 * excluded from renew.
	 */
	public void deleteMostSimilarMolecules(){
		SimilarityPair top = (SimilarityPair)similars.getMinData();

		for (int i = similars.size() - 1; i > 0; i--){
			SimilarityPair c = (SimilarityPair)similars.getData(i);
			if (c.index1 == top.index1 || c.index1 == top.index2
					|| c.index2 == top.index1 || c.index2 == top.index2){

				similars.deleteNoSort(i);

			}
		}
		similars.deleteNoSort(0);

		similars.heapify();

		deleted[top.index1]=true;
		deleted[top.index2]=true;
	}

	/**
	 * Records the pair so that renew will not insert it again. At most 10*maxMolecules pairs fit
	 * until clear() resets the count.
	 */
	public void deleteMostSimilarPair(){
		SimilarityPair top = (SimilarityPair)similars.getMinData();
		deletedPair[deletedPairCount++]=pairIndex(top.index1,top.index2);
		similars.deleteMin();
	}

	/**
	 * Drops all pairs involving the molecule and marks it deleted, so renew skips it.
	 */
	public void deleteItem(int index){
		for (int i = similars.size() - 1; i >= 0; i--){
			SimilarityPair c = (SimilarityPair)similars.getData(i);
			if ( c.index1 == index || c.index2 == index){
				similars.deleteNoSort(i);
			}
		}
		similars.heapify();
		deleted[index]=true;
	}

	/**
	 * Recomputes pairs among live molecules that are not in excluded pairs. Existing heap entries
	 * are kept, so pairs still in the heap are added again.
	 */
	public void renew(){
		for (int i=0;i<molsCount;i++){
			if (!deleted[i]){
				ChemicalFingerprint cfi = cfps[i];
				float maxbc=0;
				float maxr=0;
				for (int j=0;j<i;j++){
					if (!deleted[j]&&!isDeletedPair(i,j)){
						ChemicalFingerprint cfj = cfps[j];
						float d=cfj.getCommonBitCount(cfi);
						if (d>maxbc) maxbc=d;
						// Divides by the atom count of the later molecule, as addMolecule does
						// with the newly added one.
						if (d/mols[i].getAtomCount()>mcsSimilarityThreshold){
							if (d/mols[i].getAtomCount()>maxr) maxr=d/mols[i].getAtomCount();
							similars.insert(d,new SimilarityPair(i,j));
						}
					}
				}
			}
		}
	}

	private void allocate(int heapSize){
		similars = new Heap(heapSize,2);
		mols = new StaticMolecule[maxMolecules];
		cfps = new ChemicalFingerprint[maxMolecules];
		deleted = new boolean[maxMolecules];
		deletedPair = new int[10*maxMolecules];
	}

	/**
	 * Example with maxMolecules=1000: internal = 16000/1024 + 1 = 16 KB and the node size is 16
	 * bytes. Ratio 0.1 gives 499500 * 10 = 4995000 pairs, which need 78047 KB. That exceeds 4096,
	 * so the result is (4096-16)*1024/16 = 261120.
	 */
	private int calcHeapSize(){
		//NAME_KB means memory needed in kilobyte to store this
		int  wordSize = 4;//bytes

		int internal_NAME_KB =
				(
				maxMolecules * wordSize //mols[]
				+ maxMolecules * wordSize //cfps[]
				+ maxMolecules * (wordSize) //deleted[]
				+ maxMolecules * (wordSize) //deletedPair[]
				) / 1024
			+ 1;

		int similars_HeapNodeSize_NAME_bit = 
			4 + wordSize + (2 * wordSize); //heap node with its SimilarityPair

		{//The # of SimilarityPair-objects (Max Similars size) stored by the similars heap datastructure
			//depends on two factors: 
			//	1) the max allowed percent (ratio)
			//	2) and the max allowed memory
			//After calc both of them,Choose the smallest

			long similarsCountByPairRatio_NAME_kB =
				(long)(
					( ( maxMolecules * (maxMolecules - 1) / 2) //number of pairs
					* (maxAllowedPairRatio * 100)));//in percents


			if (similarsCountByPairRatio_NAME_kB < MIN_SIMILARS_STORED)
				similarsCountByPairRatio_NAME_kB=MIN_SIMILARS_STORED;

			long memoryKBByPairRatio_NAME_kB = 
				(similarsCountByPairRatio_NAME_kB * similars_HeapNodeSize_NAME_bit)/1024 + 1;

			// Caps the estimate so the sum and cast below stay within int.
			if (memoryKBByPairRatio_NAME_kB > Integer.MAX_VALUE)
				memoryKBByPairRatio_NAME_kB=Integer.MAX_VALUE;

			//Compare max simlars memory with the allowed memory
			if ((memoryKBByPairRatio_NAME_kB + internal_NAME_KB) <= maxMemoryKB )
				return (int)similarsCountByPairRatio_NAME_kB;

			//maxMemoryKB is too small
			if ( maxMemoryKB < internal_NAME_KB)
				maxMemoryKB =  internal_NAME_KB; //allocate minimum what we need

			{
				//useing all available memory
				int heapSize_NAME_romm = 
					(maxMemoryKB - internal_NAME_KB) * 1024 / similars_HeapNodeSize_NAME_bit;

				//cannot allocate so small heap
				if (heapSize_NAME_romm < MIN_SIMILARS_STORED)
					heapSize_NAME_romm = MIN_SIMILARS_STORED;

				return heapSize_NAME_romm;
			}
		}
	}
}
