package beldetia.marvin.modelling.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

// ------------------------------------------------------------------------
// Substructure3DSearch : finds substructure matches of a query molecule
// in a target molecule. Matching can optionally be done subject to
// geometrical (distance) constraints.
// ------------------------------------------------------------------------

public class Substructure3DSearch
{
	/***** CONSTANTS ********************************************************/

	public static final int DEFAULT_MIN_COMMON_SIZE = 3;


	/*****  INNER CLASSES ***************************************************/  

	// A tricky queue implementation for storing integers + two
	// methods : clear() and setMaxSize() for speed. addLast() and
	// removeFirst() are the only modification methods.

	// -------------------------------------------------------------

	private class Queue
	{
		/**
		 * Ring buffer: head is the next slot to read and tail the last slot written. The empty
		 * flag is needed because head == (tail+1) % length holds both when empty and when full.
		 */
		private int[] values = null ;
		private int head = -1 ;       // position of the first element
		private int tail = -1 ;       // last full position
		private boolean empty = true ;

		/***** CONSTRUCTORS ***********************************************/  

		public Queue() { }

		/**
		 * The array only grows, never shrinks. Either way the queue is emptied, so call this only
		 * between traversals.
		 */
		public void setMaxSize(int maxSize)
		{
			if (values == null || maxSize > values.length)
				values = new int[maxSize] ;
			clear() ;
		}

		/**
		 * Clear the queue.
		 */

		public void clear()
		{
			head = 0 ;
			tail = -1 ;
			empty = true ;
		}

		/**
		 * Is the queue empty?
		 */

		public boolean isEmpty()
		{
			return empty ;
		}

		/**
		 * Append an integer to end of the Queue, that is,
		 * to the tail.
		 *
		 * @param value The integer in the queue.
		 * @exception RuntimeException if the Queue
		 * is too short
		 */

		public void addLast(int value) throws RuntimeException
		{
			if (overflow())
				throw new RuntimeException("Queue overflow.") ;
			tail = (tail + 1) % values.length ;
			values[tail] = value ;
			empty = false ;
		}

		/**
		 * Returns the first value in the Queue and removes
		 * it from the Queue.
		 *
		 * @exception RuntimeException if the Queue is empty.
		 */

		private int removeFirst() throws RuntimeException
		{
			if (empty)
				throw new RuntimeException("Queue underflow.") ;
			int r = values[head] ;
			// Checked before head advances: taking the element when head == tail leaves the queue
			// empty.
			empty = head == tail ;
			head = (head + 1) % values.length ;
			return r ;
		}

		/***** PRIVATE METHODS ********************************************/  

		private boolean overflow()
		{
			// Full when the slot after tail is head and something is stored. The empty check keeps
			// a cleared queue (head 0, tail -1) from reading as full.
			return (!empty &&
				(tail + 1) % values.length == head) ;
		}

	} // end Queue


	/***** VARIABLES ********************************************************/  

	private Molecule targetMol = null ;  // target molecule
	private Molecule queryMol = null ;   // query molecule

	private boolean   queryMolChanged = true;	    // did the query change?
	private int       minCommonSize   = DEFAULT_MIN_COMMON_SIZE; // minimal acceptable size of the common substructure.

	private boolean ignoreAtomType = false ;         // do we ignore atom type?
	private boolean ignoreBondType = false ;         // do we ignore bond type?
	private boolean ignoreCharge = true ;            // do we ignore charge?
	private boolean ignoreHybridization = true ;     // do we ignore hybridization?
	private boolean ignoreIsotopes = true ;          // do we ignore isotopes?
	private boolean ignoreQueryProperties = true ;   // do we ignore query properties defined as query attribute (?)?
	private boolean ignoreGeometryMatching = true ; // do we ignore geometry based matching?
	private boolean ignoreGeometryConstraints = true ; // do we ignore geometry based acceptance constraints?
	private boolean ignoreExactMatching = true ;	// do we ignore graph invariant matching?
	private double  geometryTolerance = 0.0;        // tolerance of atom positions

	private double[][] queryCoordinates = null ;  // atom coordinates for query molecule (np x 3)
	private double[][] targetCoordinates = null ; // atom coordinates for target molecule

	private int[] queryInvariant = null;      // rank vector of query molecule (for extra speed)
	private int[] targetInvariant = null;       // rank vector of target molecule (for extra speed)

	private JQuatFit jQF = null ; // Quaternion fitter.
	private int fitSize = 0 ;

	private int[] frozenMatch = null ;		// Frozen part of the mapping.

	private boolean ignoreRadicals = true;  // do we ignore radicalization

	private boolean[] allowedQueryAtoms = null;  // Which query atoms can be used for matching.
	private boolean[] allowedTargetAtoms = null;  // Which target atoms can be used for matching.

	private int[] highPriorityQueryAtoms = null; // Atoms indices of the priority atoms. These has to match.
	private int largestHighPriorityIndex = 0; // Highest index in the search tree of a priority atom.
	private int lowestHighPriorityIndex = -1; // Lowest index in the search tree of a priority atom.

	BitSet highPriority = null;
	boolean lowPrioritySearch = false;
	int maxVariation = 1000000;   // maximum number of high priority variations to explore

	private int[][] connectionMatrix = null; // Bond index matrix of the query molecule.

	private int[] lastSSMap = null;
	// lastSSMap[i]=j indicates that ith atom of the query molecule maps to j-th atom of the target

	private int[] startBFSFromAtom = null;

	/**
	 * Each entry is an int[] indexed by query atom, holding a target atom index or -1.
	 */
	private Vector  allHits = new Vector();  
	// all mappings found so far

	/***********************************************************************
	 * Everything is stored by tree node positions!
	 *******************************************************************/

	private int     treeSize = 0;      // Size of both trees: search and substitution.
	private int[] route = null;       // Mapping from position in search tree to query atom index
	private boolean[] visited = null; // Used by spanning tree algorithm.
	private Queue visitQueue = new Queue();

	/**
	 * With 5 target atoms, query atom 2 against target atom 3 is cell 2*5+3 = 13.
	 */
	private boolean[] adequateAtoms = null; // adequateAtoms[i*targetMol.getAtomCount()+j]
	// True if i-th query atom can be mapped to j-th target atom.
	// Easier in the later searches.

	private int[] baseNumber = null;  // Number of target atoms a query atom can be mapped to
	/**
	 * state[p] indexes valueToTargetAtomIndex[p]. The value baseNumber[p]-1 selects the -1
	 * sentinel, which good() always rejects, so it marks the position as exhausted.
	 */
	private int[] state = null;       // Current state of the search.
	private boolean carry = false;    // true when no more variation possible
	private int pos = 0;              // current position in search tree

	private int[][] valueToTargetAtomIndex = null;
	// Candidate target atom indices for each search tree position
	// (indexed by state[pos]); the last candidate is -1.

	private int[] parentQueryNode = null;     // Contains the parent node in the spanning tree.
	// -1 if connected to the previous position, -2 if undefined,
	// otherwise the position of the parent

	private boolean[] targetAtomMapped = null; 
	// targetAtomMapped[i]==true if ith target atom is already mapped

	private boolean[] mappedAtPos = null;     
	// mappedAtPos[i]==true if position in search tree is already mapped

	private int[] queryAtomIndexToPos = null;
	// indexed by query atom number contains position in search tree

	private int currentMapSize = 0;
	// The size of the mapping in the current state of the search

	private ElementalAnalyser  elemAnal  = new ElementalAnalyser();  
	// count atom types

	private int[] ringCountOfAtoms = null;

	private boolean isRingCountOfAtomsSet = false;


	/***** PUBLIC METHODS ***************************************************/  

	/***********************************************************************
	 * Set query and target together to avoid init twice in case of
	 * molecular change.
	 *
	 * @param query query molecule
	 * @param target target molecule
	 **********************************************************************/
 
	public void setMolecules(Molecule query, Molecule target)
	{
		queryMol = query;
		queryMolChanged = true ;

		targetMol = target;

		// Exclusions, supplied coordinates, the frozen match, the fitter and the graph invariants
		// belong to the old molecules and are dropped. Set them again after this call.
		allowedQueryAtoms = null ;
		allowedTargetAtoms = null ;

		queryCoordinates = null ;
		targetCoordinates = null ;

		frozenMatch = null ;
		jQF = null ;

		queryInvariant = null ;
		targetInvariant = null ;
	}

	/***********************************************************************
	 * Sets the query molecule.
	 *
	 * @param query query molecule
	 **********************************************************************/

	public void setQuery(Molecule query)
	{
		queryMol = query;
		allowedQueryAtoms = null;
		// queryMolChanged makes the next search recompute the start-node order. Exclusions and the
		// frozen match must be given again.
		queryMolChanged = true;
		queryCoordinates = null;
		frozenMatch = null;
		jQF = null;
		queryInvariant = null;
	}

	/***********************************************************************
	 * Sets the target molecule.
	 *
	 * @see search
	 * @param target target molecule
	 **********************************************************************/

	public void setTarget(Molecule target)
	{
		// Only the target side is reset; the query side and its fitter are kept.
		targetMol = target;
		allowedTargetAtoms = null;
		targetCoordinates = null;

		frozenMatch = null;

		targetInvariant = null;
	}

	public void setTargetCoordinates(double[][] coords)
	{
		// Setting coordinates also drops any target exclusions.
		allowedTargetAtoms = null;
		// clone() copies only the outer array, so the rows stay shared with the caller.
		targetCoordinates = (double[][])coords.clone();
	}

	public void setQueryCoordinates(double[][] coords)
	{
		allowedQueryAtoms = null;
		queryMolChanged = true;
		queryCoordinates = (double[][])coords.clone();
		// The fitter is built from query coordinates, so it has to be rebuilt.
		jQF = null;
	}

	public void setFrozenMatch(int[] frozen)
	{
		// frozen[i] >= 0 pins query atom i to that target atom, and a negative value leaves it
		// free. The array is kept by reference and needs an entry for every query atom; setQuery,
		// setTarget and setMolecules clear it.
		frozenMatch = frozen;
	}

	/***********************************************************************
	 * If atom type should be ignored.
	 **********************************************************************/

	public void setIgnoreAtomType(boolean ignore)
	{
		ignoreAtomType = ignore;
	}

	/***********************************************************************
	 * If hybridization should be ignored.
	 **********************************************************************/

	public void setIgnoreHybridization(boolean ignore)
	{
		ignoreHybridization = ignore;
	}

	/**
	 * If charge is ignored.
	 */

	public void setIgnoreCharge(boolean ignore)
	{
		ignoreCharge = ignore;
	}

	/***********************************************************************
	 * If isotopes are ignored.
	 * @param ignore do we ignore isotopes.
     **********************************************************************/

	public void setIgnoreIsotopes(boolean ignore)
	{
		ignoreIsotopes = ignore;
	}


	/***********************************************************************
	 * If bond order is ignored.
	 **********************************************************************/

	public void setIgnoreBondType(boolean ignore)
	{
		ignoreBondType = ignore;
	}

	/***********************************************************************
	 * If query properties are ignored.
	 **********************************************************************/

	public void setIgnoreQueryProperties(boolean ignore)
	{
		ignoreQueryProperties = ignore;
	}

	/***********************************************************************
	 * If geometry restrictions are ignored.
	 * If ignore is false, ignoreGeometryConstraints is set to true
	 * and the tolerance is stored; if ignore is true nothing else is changed.
	 **********************************************************************/

	public void setIgnoreGeometryMatching(boolean ignore, double tolerance)
	{
		ignoreGeometryMatching = ignore ;

		if (!ignore)
		{
			// Geometry matching and geometry constraints exclude each other: turning one on turns
			// the other off.
			ignoreGeometryConstraints = true ;
			geometryTolerance = tolerance ;
			if (CleanArgs.verboseLevel > 1)
			{
				CleanArgs.verbose("Set geometry tolerance to " +
						  geometryTolerance) ;
			}
		}
	}

	public void setIgnoreGeometryConstraints(boolean ignore)
	{
		ignoreGeometryConstraints = ignore ;

		if (!ignore)
		{
			ignoreGeometryMatching = true ;
			// Constraint mode uses a fixed tolerance, replacing any value given to
			// setIgnoreGeometryMatching.
			geometryTolerance = 0.001 ;
		}
	}

	public void setIgnoreExactMatching(boolean ignore)
	{
		ignoreExactMatching = ignore;
	}

	public void setIgnoreRadicals(boolean ignore)
	{
		ignoreRadicals = ignore;
	}

	public void setHighPriorityQueryAtoms(int[] queryAtoms)
	{
		highPriorityQueryAtoms = queryAtoms ;
		// The start-node order depends on the priority atoms, so it must be recomputed.
		queryMolChanged = true;
	}

	public void restrictMatching(int[] targetAtoms)
	{
		// This replaces earlier target exclusions: only the listed target atoms stay allowed. The
		// target must already be set.
		allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
		for (int i = 0 ; i < targetAtoms.length ; ++i)
		{
			allowedTargetAtoms[targetAtoms[i]] = true ;
		}
	}

	public void excludeAtoms(int[] excludedQueryAtoms, int[] excludedTargetAtoms)
	{
		// A missing array means every atom is allowed, so it is created all true before the listed
		// atoms are cleared. Both molecules must already be set.
		if (allowedQueryAtoms == null)
		{
			allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
			fill(allowedQueryAtoms,true);
		}

		if (allowedTargetAtoms == null)
		{
			allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
			fill(allowedTargetAtoms,true);
		}

		for (int i = 0 ; i < excludedQueryAtoms.length ; ++i)
		{
			allowedQueryAtoms[excludedQueryAtoms[i]] = false;
		}

		for (int i = 0 ; i < excludedTargetAtoms.length ; ++i)
		{
			allowedTargetAtoms[excludedTargetAtoms[i]] = false;
		}
	}

	public void excludeQueryAtom(int excludedQueryAtom)
	{
		if (allowedQueryAtoms == null)
		{
			allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
			fill(allowedQueryAtoms,true);
		}
		allowedQueryAtoms[excludedQueryAtom] = false;
	}

	public void excludeTargetAtom(int excludedTargetAtom)
	{
		if (allowedTargetAtoms == null)
		{
			allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
			fill(allowedTargetAtoms,true);
		}
		allowedTargetAtoms[excludedTargetAtom] = false;
	}

	/***********************************************************************
	 * Performs the search: calls findFirst() and then findNext()
	 * until no more results.
	 *
	 * @return <code>true</code> if pattern is found
	 */

	public boolean search()
	{

		/***** SEARCH FIRST RESULT **************************************/

		if (! findFirst())
		{
			return false;
		}

		/***** SEARCH ALL OTHER RESULTS *********************************/

		while (findNext())
		{
		}

		// The last findNext() call leaves lastSSMap null, so after search() the hits are read
		// through getResult(int).
		return true;

	} // end search
	
	
	/***********************************************************************
	 * Find the first substructure match.
	 *
	 * @return <code>true</code> if a match is found
	 **********************************************************************/

	public boolean findFirst()
	{

		/***** DO NOTHING IF QUERY MOLECULE TOO BIG *********************/

		if (queryMol.getAtomCount() > targetMol.getAtomCount())
		{
    		// Query atoms map one-to-one onto distinct target atoms, so a larger query can never
    		// fit.
    		return false ;
		}

		/***** INITIALIZE (ALLOCATE ALL VARIABLES) **********************/

		init();

		/***** INITIALIZE highPriority BITSET FOR QUICK HIGH PRIORITY
         *****    ATOM TESTING *******************************************/

		if (highPriorityQueryAtoms != null)
		{
			highPriority = new BitSet();
			for (int i = 0;
				 i < highPriorityQueryAtoms.length; ++i)
			{
				highPriority.set(highPriorityQueryAtoms[i]);
			}
		}

		/***** FIND SPANNING TREE ***************************************/

		createSpannigTree(startBFSFromAtom[0]);
		// The candidate lists are built per route position, so the route has to be final first.
		setupConstrainedBacktrack();

		/***** CHECK IF TOO COMPLEX *************************************/

		if (highPriorityQueryAtoms != null)
		{
			// Record the first and last route positions holding a priority atom;
			// setHighPriorityIndex rewinds to the last one after each hit.
			for (int i = 0 ; i < route.length ; ++i)
			{
				if (highPriority.get(route[i]))
				{
					if (lowestHighPriorityIndex == -1)
					{
						lowestHighPriorityIndex = i;
					}
					largestHighPriorityIndex = i;
				}
			}

			if (tooManyHighPriorityVariations())
			{
				return false;
			}
		}

		carry =false;
		pos = 0;

		/***** FORWARD SEARCH PHASE **************************************/

		while (!carry)
		{
			// find() returns false at the first position that fails; next() then advances that
			// position or backtracks.
			if (find())
			{
				return true;
			}
			next();
		}

		return false;
 
	}

	/***********************************************************************
	 * Find next substructure match.
	 *
	 * @return <code>true</code> if a match is found
	 **********************************************************************/

	public boolean findNext()
	{

		/***** DO NOTHING IF CARRY **************************************/

		if (carry)
		{
			return false;
		}

		// Cleared so that a repeated map, which is not stored, shows as null in getResult().
		lastSSMap = null;
		// Advance past the current hit first; without this, find() would report the same map
		// again.
		next();

		while (!carry)
		{
			if (find())
			{
				return true;
			}
			next();
		}

		return false;
	}

    public int[] getResult()
	{
		return lastSSMap;
	}

	public int getResultCount()
	{
		return allHits.size();
	}

	public int[] getResult(int resultIndex)
	{
		// This returns the stored array itself; changing it also changes later duplicate checks in
		// isNewSolution.
		return (int[])allHits.get(resultIndex);
	}

	/***********************************************************************
	 * Backtrack-based search for search tree nodes from the node pointed by
	 * pos.
	 *
	 * @return <code>true</code> if a match is found
	 **********************************************************************/

	private boolean find()
	{
		// Positions before pos already passed good() and are kept; checking resumes at pos.
		while (pos != treeSize)
		{
			if (! good())
			{
				return false;
			}
			pos++;
		}
	
		// Leave pos on the last position so that next() advances it first.
		pos--;
		if (!isNewHighPrioritySolution())
		{
			return false;
		}

		addCommonSubstructure();
		setHighPriorityIndex();

		return true;

	} // end find

	/***********************************************************************
	 * Check if the candidate created by backtracking is OK. This function is
	 * called iteratively. The candidates are stored in the array
	 * valueToTargetAtomIndex, valueToTargetAtomIndex[pos][state[pos]] is the
	 * one mapped to by route[pos]. The candidate is bad if the same target
	 * atom is already mapped, if it does not match its parent in the search
	 * tree or if the geometry does not fit.
	 *
	 * @return <code>true</code> if mapping is OK.
	 **********************************************************************/

	private boolean good()
	{
		/***** GET INDICES ******************************************/

		int targetAtom = valueToTargetAtomIndex[pos][state[pos]];

		/***** STARTING ATOM ****************************************/

		if (pos == 0)
		{
			/***** DEAD END? ************************************/

			if (state[pos] == baseNumber[pos] - 1)
				return false;

			/***** CHECK ATOM TYPE ******************************/

			if (! matchAtoms(route[pos], targetAtom))
				return false;

			/***** YES, MATCHED *********************************/

			targetAtomMapped[targetAtom] = true;
			mappedAtPos[pos] = true;

			currentMapSize++;

			return true;
		}

		/***** NON-STARTING ATOM ************************************/

		/***** DEAD END? ********************************************/

		if (state[pos] == baseNumber[pos] - 1)
		{
			// The sentinel slot holds -1, so this return has to come before targetAtom is used as
			// an index below.
			return false;
		}


		/***** TARGET ATOM ALREADY MAPPED? **************************/

		if (targetAtomMapped[targetAtom])
			return false;

		/***** MATCH TO PARENT? *************************************/

		if (parentQueryNode[pos] != -2)
		{
			// -1 means the parent is the previous position; any other value is the parent's own
			// position.
			int predecessorPos
				= (parentQueryNode[pos] == -1)
				? pos - 1 : parentQueryNode[pos];

			// We did not give up mapping a not in query atom to previously
			// mapped atom.
			if ((state[predecessorPos] == baseNumber[predecessorPos] - 1) &&
				(state[pos] != baseNumber[pos] - 1))
				return false;

			/***** CHECK ATOM AND BOND TYPE *****************/

			if (! match(predecessorPos))
				return false;
		}

		/***** DECIDE IF GEOMETRY IS OK *****************************/

		if (! matchGeometry())
			return false;

		/***** IT'S OK! *********************************************/

		targetAtomMapped[targetAtom] = true;
		// next() undoes these three updates when it leaves this state.
		mappedAtPos[pos] = true;
		currentMapSize++;


		return true;

	} // end good

	/***********************************************************************
	 * Fast check if the connection of the atom pointed by position pos
	 * in the search tree can be mapped to the current target.
	 *
	 * @param predecessorPos position of the predecessor in the search tree
	 * @return <code>true</code> if both the atoms and the ties are OK for
	 *         the mapping
	 **********************************************************************/

	private boolean match(int predecessorPos)
	{

		/***** GET PREDECESSOR COORDINATES IN SOURCE ****************/
 
		int targetAtomMappedToPredecessor = (state[predecessorPos] == baseNumber[predecessorPos] - 1? -1:valueToTargetAtomIndex[predecessorPos][state[predecessorPos]]);
		int atomAtPos = route[pos] ;  
		int targetAtomMappedToAtomAtPos = (state[pos] == baseNumber[pos] - 1? -1:valueToTargetAtomIndex[pos][state[pos]]);
		int targetBondIndex = -1;

		/***** FIND TIE IN SOURCE ***********************************/

		if (targetAtomMappedToAtomAtPos != -1 && targetAtomMappedToPredecessor != -1)
		{
			// -1 from the bond table means the two target atoms are not bonded, which rejects the
			// candidate.
			targetBondIndex =
				targetMol.getBtab()
				[targetAtomMappedToAtomAtPos][targetAtomMappedToPredecessor];

			if (targetBondIndex == -1)
			{
				return false;
			}
		}

		// adequateAtoms already filtered the candidates, but matchAtoms also covers radicals,
		// isotopes and query properties.
		if (targetAtomMappedToAtomAtPos != -1 && ! matchAtoms(atomAtPos,targetAtomMappedToAtomAtPos))
		{
			return false;
		}
	
		/***** GET PREDECESSOR COORDINATES IN QUERY *****************/

		int predecessorAtom = route[predecessorPos] ;

		/***** IF WE SHOULD HANDLE BONDS ****************************/

		if ((targetBondIndex != -1) && !ignoreBondType)
		{
			int queryBondIndex;

			/***** GET BOND INDEX IN QUERY **********************/

			queryBondIndex = connectionMatrix[atomAtPos][predecessorAtom];

			/***** BOND TYPES MATCHING? *************************/

			if (!matchBonds(queryBondIndex,targetBondIndex))
			{
				return false;
			}

		}

		/***** MATCHED! *********************************************/

		return true;

	} // match


	/***********************************************************************
	 * Checks if a query atom can be mapped to target atom
	 * regarding atom type, charge, hybridization etc.
	 *
	 * @param queryAtomIndex query atom index
	 * @param targetAtomIndex target atom index
	 * @return <code>true</code> if atoms match
	 **********************************************************************/

	private boolean matchAtoms(int queryAtomIndex, int targetAtomIndex)
	{
		// Check atom type
		MolAtom qa = queryMol.getAtom(queryAtomIndex);
		MolAtom ta = targetMol.getAtom(targetAtomIndex);

		/***** MATCHING ATOM TYPE IF REQUIRED ***********************/

		if (! ignoreAtomType)
		{
			if (qa.getAtno() == 110)   // atom list
			{ 
				if (!atomInList(ta.getAtno(), qa.getList()))
					return false;
			}
			else if (qa.getAtno() == 238) // not-list
			{
				if (atomInList(ta.getAtno(), qa.getList()))
					return false;
			}
			else if (qa.getAtno()==113) // neither C nor H
			{
				if (ta.getAtno()==1 || ta.getAtno()==6)
					return false;
			}
			else if (qa.getAtno()!=112 && qa.getAtno() !=ta.getAtno()) // 112 matches any atom
				return false;
		}

		/***** MATCHING RADICAL (if required) *****/

		if (!ignoreRadicals && qa.getRadical() != ta.getRadical())
		{
			return false;
		}

		/***** MATCHING NORMAL ATOM PROPERTIES **********************/

		if (! ignoreHybridization && (qa.getHybridizationState() != ta.getHybridizationState()) )
			return false;
		if (! ignoreCharge && qa.getCharge() != ta.getCharge())
			return false;
		if (!ignoreIsotopes && qa.getMassno() != ta.getMassno())
            return false;
		
		if (!ignoreQueryProperties)
		{
			return matchQueryProperties(queryAtomIndex, targetAtomIndex);
		}
		return true;
	} // matchAtoms

	private boolean matchBonds(int queryBondIndex, int targetBondIndex)
	{
		// The bond type is stored in the lowest 3 bits of the flags.
		return ((targetMol.getBond(targetBondIndex).getFlags() & 7) == (queryMol.getBond(queryBondIndex).getFlags() & 7));
	}

	/***********************************************************************
	 * Matches query properties defined in query attributes.
	 *
	 * @param queryAtomIndex query atom index
	 * @param targetAtomIndex target atom index
	 * @return <code>true</code> if query properties match
	 **********************************************************************/

	private boolean matchQueryProperties(int queryAtomIndex, int targetAtomIndex)
	{
		MolAtom qa = queryMol.getAtom(queryAtomIndex);
		MolAtom ta = targetMol.getAtom(targetAtomIndex);

    	/***** CHECK CONNECTION COUNT *******************************/

		int cc = qa.getQPropAsInt("X");

		// -1 means the property is not set on the query atom, so no check is done.
		if (cc != -1)
		{
			// The connection count here is bonds plus implicit hydrogens.
			if (ta.getBondCount() + ta.getImplicitHcount() != cc)
			{
				return false;
			}
		}

    	/***** CHECK TOTAL H COUNT **********************************/

		int hc = qa.getQPropAsInt("H");

		if (hc != -1)
		{
			if (ta.getExplicitHcount() + ta.getImplicitHcount() != hc)
			{
				return false;
			}
		}

		/***** CHECK RINGNESS ***************************************/

		int rc = qa.getQPropAsInt("R");

		if (rc != -1)
		{
			// Filled once per search from the target's SSSR. Each ring adds one to each of its
			// atoms, so an atom in two SSSR rings counts 2.
			if (! isRingCountOfAtomsSet)
			{
				// Count the ring memberships of the target atoms once.
				int[][] rings = targetMol.getSSSR();

				for (int i = 0; i < rings.length; ++i)
				{
					int[] r = rings[i];
					for (int j = 0; j < r.length; ++j)
					{
						++ringCountOfAtoms[r[j]];
					}
				}

				isRingCountOfAtomsSet = true;
			}
			// A value of 256 accepts any atom in at least one ring; any other value needs exactly
			// that many rings.
			return ((rc == 256 && ringCountOfAtoms[targetAtomIndex] != 0) ||
					(rc != 256 && ringCountOfAtoms[targetAtomIndex] == rc));
		}

	   return true;

	} // matchQueryProperties

	/***********************************************************************
	 * Check geometry for the mapped candidate. Call this function only
	 * when there are at least two positions mapped (pos > 0).
	 *
	 * @return <code>true</code> if mapping is OK.
	 **********************************************************************/

	private boolean matchGeometry()
	{
		// No geometry match is required, always true
		if (ignoreGeometryMatching &&
			ignoreGeometryConstraints)
		{
			return true;
		}

		// Query or target not in 3D
		if (queryMol.getDim() != 3 && queryCoordinates == null)
		{
			return false;
		}
		// In constraint mode the target need not be 3D, since its coordinates are built from the
		// query's below.
		if (ignoreGeometryConstraints &&
			targetMol.getDim() != 3 && targetCoordinates == null)
		{
			return false;
		}

		// Check only if there are at least 2 atoms mapped
		if (pos < 2)  
		{
			return true;
		}

		// Calculate cooordinate if necessary
		if (queryCoordinates == null)
		{
			// The fitter was built from the old query coordinates, so it is dropped.
			queryCoordinates = getMolCoordinates(queryMol);
			jQF = null;
		}
		if (targetCoordinates == null)
		{
			if (!ignoreGeometryConstraints)
			{
				// Constraint mode starts from a fresh target array; rows of mapped atoms are
				// replaced with query rows below.
				targetCoordinates = new double[targetMol.getAtomCount()][3];
			}
			else
			{
				targetCoordinates = getMolCoordinates(targetMol);
			}
		}

		// Check distances if there is no fit possible
		if (currentMapSize == 1)  // first mapping to the target
		{
			// currentMapSize does not yet count this position, so 1 means a single earlier mapped
			// atom. That is too few for a fit, so only that pair distance is compared. Example:
			// query distance 1.54, target distance 1.60 and tolerance 0.05 differ by 0.06, which
			// fails.
			int qAt0 = route[pos];
			int tAt0 = valueToTargetAtomIndex[pos][state[pos]];

			for (int i = 0; i < pos; ++i)
			{
				if (mappedAtPos[i])
				{
					int qAt1 = route[i];
					int tAt1 = valueToTargetAtomIndex[i][state[i]];
					double dq = 0;
					double dt = 0;
					double dd = queryCoordinates[qAt0][0] -
						queryCoordinates[qAt1][0];
					dq += dd*dd;
					dd = queryCoordinates[qAt0][1] -
						queryCoordinates[qAt1][1];
					dq += dd*dd;
					dd = queryCoordinates[qAt0][2] -
						queryCoordinates[qAt1][2];
					dq += dd*dd;
					dq = Math.sqrt(dq);

					dd = targetCoordinates[tAt0][0] -
						targetCoordinates[tAt1][0];
					dt += dd*dd;
					dd = targetCoordinates[tAt0][1] -
						targetCoordinates[tAt1][1];
					dt += dd*dd;
					dd = targetCoordinates[tAt0][2] -
						targetCoordinates[tAt1][2];
					dt += dd*dd;
					dt = Math.sqrt(dt);

					if (Math.abs(dt - dq) > geometryTolerance)
					{
						return false;
					}
					// Returns after the first mapped earlier position; in this case only one
					// exists.
					return true;
				}
			}
		}

		// Compute Quaternion Fits
		if (jQF == null)
		{
			// Initialize JQuatFit
			jQF = new JQuatFit(queryCoordinates);
		}
		else // Try if we have to update the fitter
		{
			// Away from the ends of the route the refit is skipped if the new target atom lies
			// within tolerance of its query atom's coordinates. The two positions are compared as
			// given, with no fit applied.
			if (pos > 3 &&
				pos < treeSize - 2 &&
				fitSize <= pos)
			{
				// We do not take into account if the delta changed
				// due to some target molecule data modification.
				int qAt = route[pos];
				int tAt = valueToTargetAtomIndex[pos][state[pos]];
				double diff = 0.0;
				double dd = 0.0;

				dd = queryCoordinates[qAt][0] - targetCoordinates[tAt][0];
				diff += dd*dd;
				dd = queryCoordinates[qAt][1] - targetCoordinates[tAt][1];
				diff += dd*dd;
				dd = queryCoordinates[qAt][2] - targetCoordinates[tAt][2];
				diff += dd*dd;
				diff = Math.sqrt(diff);

				if (diff < geometryTolerance)
				{
					return true;
				}
			}
		}

		// fitSize records how many pairs the last fit used; the shortcut above applies only once
		// pos reaches it.
		fitSize = pos+1;
		int[][] pairs = new int[2][fitSize];

		for (int i = 0; i <= pos; ++i)
		{
			pairs[0][i] = route[i];
			pairs[1][i] = valueToTargetAtomIndex[i][state[i]];
		}

		if (!ignoreGeometryConstraints)
		{
			for (int i = 0; i < pairs[0].length; ++i)
			{
				// This assigns row references, not copies: afterwards these target rows are the
				// same arrays as the query rows. Rows of unmapped target atoms keep their earlier
				// values.
				targetCoordinates[pairs[1][i]] = queryCoordinates[pairs[0][i]]; 
			}
		}

		// The returned deviation is compared with geometryTolerance; a value equal to the
		// tolerance fails.
		double diff = jQF.quatfit(targetCoordinates, pairs);

		if (diff >= geometryTolerance)
		{
			if (CleanArgs.verboseLevel > 2)
			{
				CleanArgs.verbose("Geom fit failed for pos " + pos +
								  " diff is " + diff + " with tolerance of " +
								  geometryTolerance);
			}
			return false;
		}

		if (CleanArgs.verboseLevel > 2)
		{
			CleanArgs.verbose("Geom fit is OK for pos " + pos +
							  " diff is " + diff + " with tolerance of " +
							  geometryTolerance);
		}

		return true;
	}

	public static double[][] getMolCoordinates(Molecule m)
	{
		// Returns a new n x 3 array; changing it does not move the molecule's atoms.
		DPoint3[] c = m.getPoints();
		double[][] coord = new double[c.length][3];
		for (int i = 0; i < coord.length; ++i)
		{
			coord[i][0] = c[i].x;
			coord[i][1] = c[i].y;
			coord[i][2] = c[i].z;
		}
		return coord;
	}

	/***********************************************************************
	 * Find the next candidate.
	 **********************************************************************/

	private void next()
	{

		// Works like an odometer over the candidate indices. The current position is advanced;
		// when it is exhausted it is reset to 0 and the previous position is advanced. carry is
		// set only when position 0 runs out.
		while (true)
		{
			/***** DELETE PREV. STATE IF IT IS IN MAPPING ***********************/

			if (mappedAtPos[pos])
			{
				// Undo what good() recorded for this position before its state changes.
				int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
				targetAtomMapped[targetAtom] = false ;
				mappedAtPos[pos] = false;
				currentMapSize--;
			}

			/***** INCREMENT STATE? *************************************************/

			if (state[pos] < baseNumber[pos] - 1)
			{
				state[pos]++;
				carry = false;
				return;
			}

			/***** NO MORE NEW STATE ************************************************/

			if (pos == 0)
			{
				carry = true;
				return;
			}

			/***** RESET STATE AND GO ONE LEVEL BACK ********************************/

			state[pos--] = 0;
		}
  
	} // end next


	/***********************************************************************
	 * Create query molecule spanning tree starting from the given atom.
	 *
	 * @param startingNode start spanning tree creation from this atom
	 **********************************************************************/

	private void createSpannigTree(int startingNode)
	{
		treeSize = 0;

		for (int i = 0; i < visited.length ; ++i)
		{
			visited[i] = false;
		}

		// A disallowed start atom leaves treeSize at 0.
		if (!isAllowedQueryAtom(startingNode))
		{
			return;
		}

		// Entries are (parent, node) pairs. The root's parent -1 matches no atom, so none of its
		// neighbours is skipped as a parent.
		visitQueue.addLast(-1); // parent
		visitQueue.addLast(startingNode); // child

		if (highPriorityQueryAtoms != null)
		{
			visitHighPriority();
		}
		else
		{
			visit();
		}
	} // createSpannigTree

	/***********************************************************************
	 * Visit connected component of the graph from visitQueue.head.
	 **********************************************************************/

	private void visit()
	{
		while (!visitQueue.isEmpty())
		{
			int parent = visitQueue.removeFirst();
			int nodeIndex = visitQueue.removeFirst();

			if (visited[nodeIndex]) // If already visited
				continue;

			/***** INSERT PARENT AND CHILD INTO TREE ********************************/

			visited[nodeIndex] = true;
			route[treeSize++] = nodeIndex;
	
			/***** ADD LINKS REACHABLE FROM NODE ************************************/

			int[] neighbours = queryMol.getCtab()[nodeIndex];

			int ni = 0;
			while (ni < neighbours.length)
			{
				// Only the parent is left out. Other already visited neighbours are queued and
				// then dropped by the visited check, so ring closures never enter the route twice.
				if (neighbours[ni] != parent &&
					isAllowedQueryAtom(neighbours[ni]))
				{
					visitQueue.addLast(nodeIndex);
					visitQueue.addLast(neighbours[ni]);
				}
				++ni;
			}
		}
	} // visit

	/***********************************************************************
	 * Visit connected component of the graph from visitQueue.head,
	 * putting the high priority atoms first into the route.
	 **********************************************************************/

	private void visitHighPriority()
	{
		// Insert high prioritized atoms first
		int visitedCount = 1;

		while (!visitQueue.isEmpty())
		{
			int parent = visitQueue.removeFirst();
			int nodeIndex = visitQueue.removeFirst();

			if (visited[nodeIndex]) // If already visited
				continue;

			visited[nodeIndex] = true;

			// The first pass walks the whole reachable component but appends only priority atoms,
			// so they take the first route positions.
			if (highPriority.get(nodeIndex))
			{
				route[treeSize++] = nodeIndex;
			}

			/***** ADD LINKS REACHABLE FROM NODE ************************************/

			int[] neighbours = queryMol.getCtab()[nodeIndex];

			int ni = 0;
			while (ni < neighbours.length)
			{
				if (neighbours[ni] != parent &&
					isAllowedQueryAtom(neighbours[ni]))
				{
					visitQueue.addLast(nodeIndex);
					visitQueue.addLast(neighbours[ni]);
				}
				++ni;
			}
		}

		// Then the rest
		int i = 0;
		for (; i < visited.length ; ++i)
		{
			// The second pass restarts from the same root with visited cleared and appends only
			// the other atoms.
			visited[i] = false;
			visitQueue.addLast(-1); // parent
			visitQueue.addLast(startBFSFromAtom[0]); // child
		}

		while (!visitQueue.isEmpty())
		{
			int parent = visitQueue.removeFirst();
			int nodeIndex = visitQueue.removeFirst();

			if (visited[nodeIndex]) // If already visited
				continue;

			/***** INSERT PARENT AND CHILD INTO TREE ********************************/

			visited[nodeIndex] = true;
			// The priority nodes have already been inserted.
			if (! highPriority.get(nodeIndex))
				route[treeSize++] = nodeIndex;

			/***** ADD LINKS REACHABLE FROM NODE ************************************/

			int[] neighbours = queryMol.getCtab()[nodeIndex];
			int ni = 0;

			while (ni < neighbours.length)
			{
				if (neighbours[ni] != parent &&
					isAllowedQueryAtom(neighbours[ni]))
				{
					visitQueue.addLast(nodeIndex);
					visitQueue.addLast(neighbours[ni]);
				}
				++ni;
			}
		}
	} // visitHighPriority

	/***********************************************************************
	 * Checks if query atom is allowed for matching.
	 *
	 * @param atom query atom index
	 * @return <code>true</code> if query atom is allowed
	 **********************************************************************/

	private boolean isAllowedQueryAtom(int atom)
	{
		return (allowedQueryAtoms == null || allowedQueryAtoms[atom]);
	}

	/***********************************************************************
	 * Checks if target atom is allowed for matching.
	 *
	 * @param atom target atom index
	 * @return <code>true</code> if target atom is allowed
	 **********************************************************************/

	private boolean isAllowedTargetAtom(int atom)
	{
		return (allowedTargetAtoms == null || allowedTargetAtoms[atom]);
	}

	/***********************************************************************
	 * Set up the backtrack algorithm arrays
	 **********************************************************************/
	private void setupConstrainedBacktrack()
	{

		int ts = targetMol.getAtomCount();

		for (int i = 0 ; i < treeSize ; ++i) 
		{
			// queryAtomIndexToPos is the inverse of route.
			queryAtomIndexToPos[route[i]] = i;
			baseNumber[i] = 0;

			for (int j = 0 ; j < ts ; ++j)
			{
				if (isAllowedTargetAtom(j) &&
					adequateAtoms[route[i]*ts+j]) 
				{
					// Candidates are listed in ascending target index. The row has tgSize + 1
					// slots, so all target atoms plus the -1 sentinel fit.
					valueToTargetAtomIndex[i][baseNumber[i]++] = j;
				}
			}

			// A query atom can always be mapped to a not
			// in query atom, so we set this value last.
			valueToTargetAtomIndex[i][baseNumber[i]++] = -1;
		}
 
		// The root has no parent.
		parentQueryNode[0]=-1 ;

		// Parents of all other atoms are undefined yet.
		for (int i = 1 ; i < treeSize ; ++i) 
		{
			parentQueryNode[i] = -2; 
		}

		// The parent of a position is the previous position if it is
		// connected to it, otherwise the nearest connected earlier one.

		for (int i = 1; i < treeSize ; ++i) 
		{
			/***** CHECK CONNECTED ******************************/

			if (connectionMatrix[route[i]][route[i - 1]] == -1)
			{
				// Scan back for the nearest earlier bonded position. In the plain breadth-first
				// route every atom after the root has its tree parent earlier, so only the
				// priority order can leave none.
				int j = i - 2;

				while (j>=0 && connectionMatrix[route[i]][route[j]]==-1)
				{
					--j;
				}

				if (j < 0)
				{
					if (highPriorityQueryAtoms == null)
					{
						throw new RuntimeException("Unrecoverable " +
												   "error: corrupt " +
												   "query graph.");
					}
					else
					{
						// With the high priority traversal order this
						// can happen. We do not set the parent.
						continue;
					}
				}

				parentQueryNode[i] = j;
			}
			else
			{ 
				// Connected atoms can be traversed with -1
				parentQueryNode[i] = -1;
			}
		}

		// Setting all variables to initial values
		for (int i = 0; i < state.length; ++i)
		{
			// These loops cover the whole arrays, which can be longer than treeSize after reuse.
			state[i] = 0;
			mappedAtPos[i]=false;
		}

		for (int i = 0 ; i < targetAtomMapped.length ; ++i)
		{
			targetAtomMapped[i] = false;
		}

		currentMapSize = 0;
	} // setup

	/***********************************************************************
	 * Checks if an query atom can be mapped to a target atom
	 * regarding their atom type, hybridization etc.
	 *
	 * @param queryAtom query atom
	 * @param targetAtom target atom
	 * @return <code>true</code> if atoms match
	 **********************************************************************/

	private boolean adequateAtoms(MolAtom queryAtom, MolAtom targetAtom)
	{
		// Check atom type
		int queryAtomType = queryAtom.getAtno();

		if (! ignoreAtomType)
		{
			// Reject only when no generic form accepts the target atom. The generic forms are any
			// atom (112), neither C nor H (113) with a target other than H or C, an atom list
			// (110) containing the target, and a not-list (238) that lacks it. Otherwise the
			// atomic numbers must be equal.
			if ((queryAtomType != 112) &&   // not any atom
					(queryAtomType != 113 || // not "neither C nor H" atom
							targetAtom.getAtno()==1 || targetAtom.getAtno()==6) &&
					(queryAtomType != 110 || // not atom list
							!atomInList(targetAtom.getAtno(), queryAtom.getList())) &&
					(queryAtomType != 238 || // not not-list
							atomInList(targetAtom.getAtno(), queryAtom.getList()))
					&& (targetAtom.getAtno() != queryAtomType))
				return false;
		}

		/***** PROPERTIES ***********************************************/

		if (! ignoreHybridization &&
			(queryAtom.getHybridizationState() != targetAtom.getHybridizationState()))
		{
			return false;
		}

		if (! ignoreCharge && queryAtom.getCharge() != targetAtom.getCharge())
		{
			return false;
		}

		// A query atom can map only to a target atom with at least as many bonds. This check
		// applies whatever the ignore flags are.
		if (queryAtom.getBondCount() > targetAtom.getBondCount())
		{
			return false;
		}

		return true;
	} // adequateAtoms

	private void addCommonSubstructure()
	{
		if (currentMapSize < minCommonSize)
		{
			return;
		}

		// Query atoms outside the route stay -1.
		int[] map = new int[queryMol.getAtomCount()];

		for (int i = 0; i < map.length; ++i)
		{
			map[i] = -1;
		}

		for (int i = 0 ; i < treeSize ; ++i) 
		{
			map[route[i]] = valueToTargetAtomIndex[i][state[i]];
		}

		// In case of different high priority solutions we should see both.
		if (isNewSolution(map))
		{
			lastSSMap = map;
			allHits.addElement(map);
		}
	} // addCommonSubstructure

	private boolean isNewSolution(int[] map)
	{
		// Linear scan over all stored hits; each comparison stops at the first differing atom.
		for (int i = 0; i < allHits.size(); ++i)
		{
			int[] m = (int[])allHits.elementAt(i);

			boolean same = true;
			int j = 0;

			while (same && j < m.length)
			{
				same = (m[j] == map[j]);
				++j;
			}

			if (same)
			{
				return false;
			}
		}

		return true;
	}

	// This is false if the high priority atoms are mapped as in a previous hit.
	private boolean isNewHighPrioritySolution()
	{
		if (highPriorityQueryAtoms == null)
		{
			return true;
		}

		int[] map = new int[queryMol.getAtomCount()];

		for (int i = 0; i < map.length; ++i)
		{
			map[i] = -1;
		}

		int nMatch = treeSize;
		if (pos  < nMatch)
		{
			nMatch = pos + 1;
		}

		for (int i = 0 ; i < nMatch ; ++i)
		{
			map[route[i]] = valueToTargetAtomIndex[i][state[i]];
		}

		for (int i = 0; i < allHits.size(); ++i)
		{
			int[] m = (int[])allHits.elementAt(i);
			boolean same = true;
			int j = 0;

			while (same && j < highPriorityQueryAtoms.length)
			{
				// A previous hit with -1 at a priority atom counts as equal to any mapping of that
				// atom.
				same = (m[highPriorityQueryAtoms[j]] == -1 ||
						m[highPriorityQueryAtoms[j]] == map[highPriorityQueryAtoms[j]]);
				++j;
			}

			if (same)
			{
				// Close the trailing positions so the search moves on to a new priority mapping
				// instead of returning this one.
				setHighPriorityIndex();
				return false;
			}
		}

		return true;
	} // isNewHighPrioritySolution()

	private void setHighPriorityIndex()
	{
		// Start the search from the next index
		// pos > largestHighPriorityIndex tricks for first search
		if (highPriorityQueryAtoms != null && pos > largestHighPriorityIndex)
		{
			int targetAtom;
			// Every position after the last priority position is unmapped and set to its sentinel
			// state. The next next() call then runs back through them to largestHighPriorityIndex
			// and tries a new target there. Example: with priority atoms at positions 0 and 2 of
			// 6, positions 3 to 5 are closed and position 2 advances next.
			for (int i = largestHighPriorityIndex + 1; i < treeSize; ++i)
			{
				if (mappedAtPos[i])
				{
					targetAtom = valueToTargetAtomIndex[i][state[i]];
					targetAtomMapped[targetAtom] = false;
					mappedAtPos[i] = false;
					--currentMapSize;
				}
				state[i] = baseNumber[i] - 1;
			}
		}
	}

	/**
	 * Checks if an atomic number is in the list.
	 */

	private boolean atomInList(int atno, int[] atnoList)
	{
		for (int i = 0; i < atnoList.length; ++i)
		{
			if (atnoList[i] == atno)
			{
         		return true;
			}
		}
		return false;
	}

	/***********************************************************************
	 * Initializes attributes of this class. In case of multiple calls
	 * of function search or find* only the fast variants are searched.
	 **********************************************************************/

	private void init()
	{

		/***** ALLOCATE VARIABLES IF NECESSARY **********************/

		alloc();

		/***** INIT STATIC VARIABLES ********************************/

		lastSSMap = null;
		allHits.removeAllElements();

		connectionMatrix =  queryMol.getBtab();
		// This overrides any earlier minimum, so a map is stored only when every query atom is
		// mapped.
		minCommonSize = queryMol.getAtomCount();

		clear(ringCountOfAtoms);
		isRingCountOfAtomsSet = false;

		// The start-node order depends only on the query. The candidate table also depends on the
		// target, so it is rebuilt on every call.
		if (queryMolChanged)
		{
			findStartingNode();
		}

		initAdequateAtoms();

		queryMolChanged = false;

		// Constraint coordinates sized for another target are dropped and rebuilt in
		// matchGeometry.
		if (!ignoreGeometryConstraints &&
			targetCoordinates != null &&
			targetCoordinates.length != targetMol.getAtomCount())
		{
			targetCoordinates = null;
		}

	} // end init


	/***********************************************************************
	 * Orders the query atoms in startBFSFromAtom by their score, the
	 * best starting node of the spanning tree comes first.
	 **********************************************************************/

	private void findStartingNode()
	{
		boolean highPriorityMode = (highPriorityQueryAtoms != null);

		if (! ignoreExactMatching && queryInvariant == null)
		{
			queryInvariant = new int[queryMol.getAtomCount()];
			queryMol.getGrinv(queryInvariant, 0);
		}

		elemAnal.setMolecule(queryMol);
		int qgSize = queryMol.getAtomCount();

		for (int i=0 ; i<qgSize ; ++i) 
		{
			// Disallowed atoms are marked -1 and skipped by the sort below.
			startBFSFromAtom[i] = isAllowedQueryAtom(i)? i:-1;
		}

		int[] highPriorityFactor = null;

		if (highPriorityMode)
		{
			highPriorityFactor = new int[qgSize];

			for (int i = 0; i < qgSize; ++i)
			{
				int qi = 0;
				if (! ignoreExactMatching)
				{
					qi = (qgSize - queryInvariant[i]);
				}
				// Ordinary atoms get a factor of 1000 plus qi and priority atoms 1 plus qi, which
				// puts priority atoms ahead of ordinary atoms of similar score.
				highPriorityFactor[i] = 1000 + qi;
			}

			for (int i = 0; i < highPriorityQueryAtoms.length; ++i)
			{
				int qi = 0;
				if (! ignoreExactMatching)
				{
					qi = (qgSize - queryInvariant[highPriorityQueryAtoms[i]]);
				}
				highPriorityFactor[highPriorityQueryAtoms[i]] = 1 + qi;
			}
		}
		

		// Selection sort ascending by score. After pass i, position i holds the lowest remaining
		// score, so startBFSFromAtom[0] becomes the spanning tree root.
		for (int i = 0 ; i < qgSize - 1 ; ++i)
		{
			int ai = startBFSFromAtom[i] ;

			if (ai == -1)
			{
				continue;
			}

			int atnoi = queryMol.getAtom(ai).getAtno() ;
			double scorei = atomScore(ai, atnoi) ;

			if (highPriorityMode)
			{
				scorei *= highPriorityFactor[i];
			}

			for (int j = i + 1 ; j < qgSize ; ++j)
			{
				int aj = startBFSFromAtom[j] ;

				if (aj == -1)
				{
					continue;
				}

				int atnoj = queryMol.getAtom(aj).getAtno() ;
				double scorej = atomScore(aj, atnoj);
				if (highPriorityMode)
				{
					scorej *= highPriorityFactor[j];
				}

				if (scorej < scorei)
				{
					//we need the best node for BFS
					int w = startBFSFromAtom[i];

					startBFSFromAtom[i] = startBFSFromAtom[j];
					startBFSFromAtom[j] = w;

					// Factors are indexed by position, so they move together with the atoms they
					// belong to.
					if (highPriorityMode)
					{
						w = highPriorityFactor[i];
						highPriorityFactor[i] = highPriorityFactor[j];
						highPriorityFactor[j] = w;
					}

					ai = startBFSFromAtom[i];
					scorei = scorej;
				}
			}
		}

	} // end findStartingNode

	/**
	 * The atom score for the spanning tree root algorithm.
	 */

	private int atomScore(int atomIndex, int atno)
	{
		// Lower is better. Carbon, lists, any-atom and neither-C-nor-H count as 3; other elements
		// use elemAnal's count for that atomic number. Example: an element counted once with 2
		// bonds scores 2*1+2 = 4, and a carbon with 3 bonds scores 2*3+3 = 9.
		return 2 * ((atno == 6 || atno == 110)
					? 3 :((atno == 112 || atno == 113)
						  ?3 :elemAnal.atomCount(atno)))
			+ queryMol.getAtom(atomIndex).getBondCount();
	}

	/**
	 * Initialize <code>adequateAtoms</code> array.
	 */

	private void initAdequateAtoms()
	{
		if (! ignoreExactMatching)
		{
			if (queryInvariant == null)
			{
				queryInvariant = new int[queryMol.getAtomCount()];
				queryMol.getGrinv(queryInvariant, 0);
			}

			if (targetInvariant == null)
			{
				targetInvariant = new int[targetMol.getAtomCount()];
				targetMol.getGrinv(targetInvariant, 0);
			}
		}

		for (int i = 0; i < queryMol.getAtomCount(); ++i)
		{
			MolAtom queryAtom = queryMol.getAtom(i);

			// A frozen query atom gets exactly one candidate, its pinned target atom, whatever the
			// other checks say.
			if (frozenMatch != null && frozenMatch[i] >= 0)
			{
				for (int j = 0 ; j < targetMol.getAtomCount() ; ++j)
				{
					adequateAtoms[i*targetMol.getAtomCount()+j] = false;
				}

				adequateAtoms[i*targetMol.getAtomCount() + frozenMatch[i]] = true;
			}
			else if (! ignoreExactMatching)
			{
				for (int j = 0; j < targetMol.getAtomCount(); ++j)
				{
					// With exact matching, only target atoms with an equal graph invariant are
					// considered.
					if (queryInvariant[i] == targetInvariant[j])
					{
						MolAtom targetAtom = targetMol.getAtom(j);
						adequateAtoms[i*targetMol.getAtomCount()+j] = adequateAtoms(queryAtom, targetAtom);
					}
					else
					{
						adequateAtoms[i*targetMol.getAtomCount()+j] = false;
					}
				}
			}
			else
			{
				for (int j = 0; j < targetMol.getAtomCount(); ++j)
				{
					MolAtom targetAtom = targetMol.getAtom(j);
					adequateAtoms[i*targetMol.getAtomCount()+j] = adequateAtoms(queryAtom, targetAtom);
				}
			}
		}
	} // end initAdequateAtoms

	boolean tooManyHighPriorityVariations()
	{
		if (highPriority != null)
		{
			int[][] cTab = queryMol.getCtab();
			boolean tooMuch = false;
			long nVariations = 1;
			int count = 0;
			int mNeigh = 0;

			for (int i = 0; i < route.length ; ++i)
			{
				if (highPriority.get(route[i]))
				{
					if (mNeigh < cTab[route[i]].length)
					{
						mNeigh = cTab[route[i]].length;
					}

					++count;
					// Candidate count without the -1 sentinel.
					int nVar = baseNumber[i] - 1;
					nVariations *= nVar;

					// When the product passes the limit it restarts at 1, so the logged number is
					// only the part after the last reset. Example: three positions with 200
					// candidates each give 200*200*200 = 8,000,000, which is over 1,000,000.
					if (nVariations > maxVariation)
					{
						tooMuch = true;
						nVariations = 1;
					}
				}
			}

			if (CleanArgs.verboseLevel > 0)
			{
				CleanArgs.verbose(
					"Number of high priority variations in " +
					"in Substructure3DSearch: " + nVariations + " (" +
					maxVariation + ")");
			}

			// Exceeding the limit alone is not enough; some priority atom must also have more than
			// 5 neighbours.
			if (mNeigh > 5 && tooMuch)
			{
				if (CleanArgs.verboseLevel > 0)
				{
					CleanArgs.verbose(
						"Too many possibilities in Substructure3DSearch: " +
						nVariations + " > " + maxVariation);
				}
				return true;
			}
		}

		return false;
	}


	/***** UTILITY FUNCTIONS ************************************************/  

	/**
	 * Fills a boolean array with <code>v</code> value.
	 */

	private void fill(boolean[] a, boolean v)
	{
		for (int i = 0; i < a.length; ++i)
		{
			a[i] = v;
		}
	}

	/**
	 * Fills an int array with zeros.
	 */

	private void clear(int[] a)
	{
		for (int i = 0; i < a.length; ++i)
		{
			a[i] = 0;
		}	
	}

	/**
	 * Allocates necessary arrays. If an old one is sufficiently big
	 * than uses it.
	 */

	private void alloc()
	{
		int qgSize = queryMol.getAtomCount();
		int tgSize = targetMol.getAtomCount();

		/***** CHECK IF OLD ALLOCATION CAN BE REUSED ****************/

		if (route != null && qgSize <= route.length)
		{
			int minLength = 0;

			if (valueToTargetAtomIndex != null)
			{
				minLength = valueToTargetAtomIndex[0].length;

				for (int i = 1; i < valueToTargetAtomIndex.length; ++i)
				{
					if (valueToTargetAtomIndex[i].length < minLength)
					{
						minLength = valueToTargetAtomIndex[i].length;
					}
				}

				if (targetAtomMapped.length < minLength)
				{
					minLength = targetAtomMapped.length;
				}
			}

			if (valueToTargetAtomIndex == null || tgSize > minLength)
			{
				// One extra slot per row for the -1 sentinel.
				valueToTargetAtomIndex = new int[route.length][tgSize + 1];
				targetAtomMapped = new boolean[tgSize];
				ringCountOfAtoms = new int[tgSize];
			}

			if (qgSize * tgSize > adequateAtoms.length)
			{
				adequateAtoms = new boolean[qgSize * tgSize];
			}

			return;
		}

		/***** ALLOCATE NEW VARIABLES *******************************/

		startBFSFromAtom = new int[qgSize];
		route = new int[qgSize];
		visited = new boolean[qgSize];
		baseNumber = new int[qgSize];
		state = new int[qgSize];
		parentQueryNode = new int[qgSize];
		mappedAtPos = new boolean[qgSize];
		valueToTargetAtomIndex = new int[qgSize][tgSize + 1];
		targetAtomMapped = new boolean[tgSize];
		queryAtomIndexToPos = new int[qgSize];

		// Capacity counts slots, and each queued entry is a parent/node pair taking two of them.
		// addLast throws once the slots run out.
		visitQueue.setMaxSize(10 * qgSize);

		ringCountOfAtoms = new int[tgSize];

		// we use an lower-dimensional array for adequateAtoms here
		if (adequateAtoms == null || qgSize * tgSize > adequateAtoms.length)
     		adequateAtoms = new boolean[qgSize*tgSize];

	} // end alloc

	public void dump()
	{

		/***** DUMP EVERY DATA  *************************************/

		System.err.println("=== dump ===");

		System.err.println("treeSize = "+treeSize);

		for (int i=0 ; i<treeSize ; ++i) {
			System.err.println("route[ "+i+" ] = "+route[i]);
		}

		for (int i=0 ; i<treeSize ; ++i) {
			System.err.println("baseNumber[ "+i+" ] = "+baseNumber[i]);
		}

		for (int i=0 ; i<treeSize ; ++i) {
			System.err.println("state[ "+i+" ] = "+state[i]);
		}

		for (int i=0 ; i<treeSize ; ++i) {
			System.err.print("valueToTargetAtomIndex[ "+i+" ] = ");
			// Stops at the -1 sentinel.
			for (int j=0 ; j<valueToTargetAtomIndex[i].length && valueToTargetAtomIndex[i][j] != -1 ; ++j) 
			{
				System.err.print(valueToTargetAtomIndex[i][j]+" ");
			}
			System.err.println();
		}
 
		for (int i=0 ; i<treeSize ; ++i) 
		{
			System.err.println("parentQueryNode[ "+i+" ]= "+parentQueryNode[i]);
		}

		for (int i=0 ; i<treeSize ; ++i) 
		{
			System.err.println("queryAtomIndexToPos[ "+i+" ]= "+queryAtomIndexToPos[i]);
		}

		if (lastSSMap != null)
		{
			for (int i = 0; i < lastSSMap.length; ++i)
			{
				System.err.println("lastSSMap["+i+"]="+lastSSMap[i]);
			}
		}

		System.err.println("=== ---- ===");

	} // end dump

	/***********************************************************************
	 * Test driver: prints the SMILES of every target molecule that
	 * contains the query, then the hit and processed counts.
	 *
	 * @param args args[0] is the query file, args[1] the target file
	 **********************************************************************/
	
	public static void main(String[] args)
	{
		/***** VARIABLES ********************************************************/  

		MolImporter   mi;           // Molecule importer
		Molecule      q;            // query molecule
		Molecule      t;            // target molecule

		Substructure3DSearch    ss2d4;        // search engine

		int    hc=0, sc=0;   // counters

		/***** SEARCH AND OUTPUT RESULTS ****************************************/

		ss2d4 = new Substructure3DSearch();

		ss2d4.setIgnoreHybridization(true) ;
        try {
			mi = new MolImporter();

			mi.setFileName(args[0]);
			q = mi.read();

			// Query and target are both aromatized, so their bond flags are compared in the same
			// form.
			q.aromatize() ;

			ss2d4.setQuery(q);

			mi.setFileName(args[1]);

			t = mi.read();

			while (t!=null)
			{
				t.aromatize() ;
				ss2d4.setTarget(t);

				++sc;

				// The first match per target is enough to count a hit.
				if (ss2d4.findFirst())
				{
					System.out.println(t.toFormat("smiles"));
					++hc;
				}

				t = mi.read();
			}

			System.out.println("found/processed = "+hc+"/"+sc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ss2d4.dump();
		}

	} // end main
	
	
	/***********************************************************************
	 * Prints result.
	 **********************************************************************/

	private static void printResults(Substructure3DSearch mcs)
	{
		int[] m = mcs.getResult();
		if (m == null)
		{
			System.out.println("no hit found\n");
		}
		else
		{
			System.out.println("hit found");
			for (int j = 0; j < m.length; ++j)
			{
				if (m[j] != -1)
				{
 					System.out.println((j+1) + " -> " + (m[j]+1));
				}
			}
			System.out.println();
		}
	} // end printResults

} // end Substructure3DSearch
