/*
 * Configures a JChemSearch from a compact option string, then runs it for each molecule parsed
 * from the query text and collects the matching IDs. The constructor binds the structure table and
 * passes the option string to setOptions, which turns each recognized key into a setter call on
 * the search. search runs search0 on the calling thread or on a new thread, setting and clearing
 * the running flag under runningMux around it. search0 reads the query molecules one by one, calls
 * run for each, appends the hits, and then commits or rolls back and always closes the connection
 * handler. Callers poll isRunning and then read getResults, which rethrows any error the
 * asynchronous thread captured.
 */
package beldetia.jchem.interop.core;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.servlets.JChemProfiler;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a JChemSearch with options given as an option string.
 */
public class InteropJChemSearch implements SearchConstants {
	
	
	/**
	 * logger object for logging
	 */
	private static Logger logger = Logger.getLogger("beldetia.jchem.interop.core.beans.InteropSearch");

	
	/**
	 * Supplies the reserved memory, thread count and stderr flag that run reads and applies to the
	 * search before every execution.
	 */
	private JChemServerProperties serverProperties;
	
	/**
	 * JChemSearch object
	 */
	private JChemSearch jChemSearch;
	
	/**
	 * Mutex for controlling running flag
	 */
	Object runningMux = new Object();

	/**
	 * Holds the running state of the search
	 */
	boolean running;
	
	/**
	 * Stores the search result
	 */
	private int[] results = new int[0];

	/**
	 * Stores the error object for asynch search
	 */
	Throwable error;

	/**
	 * Holds the query structure in string form.
	 */
	private String queryStructure;
	
	/**
	 * Constructs InteropSearch object.
	 * Search options are set if an option string is given.
	 */
	public InteropJChemSearch(JChemServerProperties serverProperties, JChemSearch jcSearch, String structureTable, String options, String queryStructure) {
		this.serverProperties = serverProperties;
		jChemSearch = jcSearch;
		jcSearch.setStructureTable(structureTable);
		// A null option string leaves the search's current settings as they are; the query text is
		// only stored here and is parsed later, in search0.
		if (options != null) {
			setOptions(jcSearch, options);			
		}
		this.queryStructure = queryStructure;	
	}
	
	/**
	 * @param jcSearch the search to configure
	 * @param options option string
	 */
	public void setOptions(JChemSearch jcSearch, String options) {
		
		// Options are parsed against the key list in InteropOptions; the null checks below treat a
		// null value as an absent key, which leaves that setting of the search unchanged.
		JcOptions optsForGeneric = new JcOptions(InteropOptions.allowedSearchOptions, options);

		// 't'
		char[] optChars = optsForGeneric.getValue("t");
		if (optChars != null) {
			// search type: structure by default
			int searchType = 2;
			// Only the first character decides, except that a value starting with 'e' and having a
			// second character 'f' selects code 7; any other second character goes to
			// throwBadOptionValueException.
			switch (optChars[0]) {
				case 's': case 'S':
                    searchType = 2;
					break;
				case 'f': case 'F':
                    searchType = 1;
					break;
				case 'p': case 'P':
					searchType = 5;
					break;
				case 'T': case 't':
					// Code 3 is the value that the simThreshold check further down treats as
					// similarity search, so choosing it makes simThreshold mandatory.
					searchType = 3;
					break;
				case 'e': case 'E':
					if (optChars.length == 1) {
						searchType = 4;
					} else if (optChars.length == 2) {
						if (optChars[1] == 'f') {
							searchType = 7;
						} else {
							JcOptions.throwBadOptionValueException(optChars, "t");
						}
					}
					break;
				case 'r':
					searchType = 6;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "t");
			}
			jcSearch.setSearchType(searchType);
		}
		
		// "queryType"
		optChars = optsForGeneric.getValue("queryType");
		if (optChars != null) {
			// query structure: default
			int queryTypeOption = 0;
			int queryType = 0;
			switch (optChars[0]) {
				case 'd': case 'D':
					queryTypeOption = 0;
					break;
				case 'l': case 'L':
					queryTypeOption = 1;
					break;
				case 'r': case 'R':
					queryTypeOption = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "queryType");
			}
			// The letter is first mapped to an option and then to the query mode; 'd' falls to the
			// default branch and leaves 0. search0 later reads mode 1 to turn off query-mode
			// import.
			switch (queryTypeOption) {
				case 1:
					queryType = 1;
					break;
				case 2:
					queryType = 2;
					break;
				default:
					break;
			}
			jcSearch.setQueryMode(queryType);
		}

		// "absoluteStereo"
		optChars = optsForGeneric.getValue("absoluteStereo");
		if (optChars != null) {
			int absFlag = 0;
			switch (optChars[0]) {
				case 't': case 'T':
					absFlag = 0;
					break;
				case 'c': case 'C':
					absFlag = 1;
					break;
				case 'a': case 'A':
					absFlag = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "absoluteStereo");
			}
			jcSearch.setAbsoluteStereo(absFlag);
		}

		// "exactQueryAtomMatching"
		boolean flag = optsForGeneric.getBoolValue("exactQueryAtomMatching", false);
		jcSearch.setExactQueryAtomMatching(flag);

		// "exactRadicalMatching"
		flag = optsForGeneric.getBoolValue("exactRadicalMatching", false);
		jcSearch.setExactRadicalMatching(flag);

		// "exactIsotopeMatching"
		flag = optsForGeneric.getBoolValue("exactIsotopeMatching", false);
		jcSearch.setExactIsotopeMatching(flag);

		// "exactChargeMatching"
		flag = optsForGeneric.getBoolValue("exactChargeMatching", false);
		jcSearch.setExactChargeMatching(flag);

		// "doubleBondStereo"
		optChars = optsForGeneric.getValue("doubleBondStereo");
		if (optChars != null) {
			int dbs = 1;
			switch (optChars[0]) {
				case 'a': case 'A':
					dbs = 0;
					break;
				case 'm': case 'M':
					dbs = 1;
					break;
				case 'n': case 'N':
					dbs = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "doubleBondStereo");
			}
			jcSearch.setDoubleBondStereoMatchingMode(dbs);
		}

		// "HCountMatching"
		optChars = optsForGeneric.getValue("HCountMatching");
		if (optChars != null) {
			int hcount = 0;
			switch (optChars[0]) {
				case 'a': case 'A':
					hcount = 0;
					break;
				case 'e': case 'E':
					hcount = 1;
					break;
				case 'g': case 'G':
					hcount = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "HCountMatching");
			}
			jcSearch.setHCountMatching(hcount);
		}

		// "ctFilter"
		String ctFilter = optsForGeneric.getStringValue("ctFilter");
		// Empty strings are skipped as well as absent ones, so an empty ctFilter never replaces an
		// existing filter.
		if (ctFilter != null && ctFilter.length() > 0) {
			jcSearch.setFilter(ctFilter);
		}

		// "filterQuery"
		String filterQuery = optsForGeneric.getStringValue("filterQuery");
		if (filterQuery != null && filterQuery.length() > 0) {
			jcSearch.setFilterQuery(filterQuery);
		}

		// "simThreshold"
		String simThreshold = optsForGeneric.getStringValue("simThreshold");
		// This check reads the search type set by 't' above, so the order of these blocks matters.
		// The similarity value is stored as a dissimilarity: 0.8 becomes 1 - 0.8, about 0.2.
		if(simThreshold != null) {
			if(jcSearch.getSearchType() != 3) {
				throw new IllegalArgumentException("Option simThreshold is valid only with similarity search.");
			}
			jcSearch.setDissimilarityThreshold(1f - Float.parseFloat(simThreshold));
		} else if (jcSearch.getSearchType() == 3) {
			throw new IllegalArgumentException("With similarity search the option simThreshold must be specified.");
		}

		// "exactStereoMatching"
		optChars = optsForGeneric.getValue("exactStereoMatching");
		if (optChars != null) {
			switch (optChars[0]) {
				case 'y': case 'Y':
					jcSearch.setExactStereoMatching(true);
					break;
				case 'n': case 'N':
					jcSearch.setExactStereoMatching(false);
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "exactStereoMatching");
			}
		}

		// "stereoSearch"
		optChars = optsForGeneric.getValue("stereoSearch");
		if (optChars != null) {
			switch (optChars[0]) {
				case 'y': case 'Y':
					jcSearch.setStereoSearch(true);
					break;
				case 'n': case 'N':
					jcSearch.setStereoSearch(false);
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "stereoSearch");
			}
		}

		// "maxHitCount"
		optChars = optsForGeneric.getValue("maxHitCount");
		if (optChars != null) {
			try {
				// The whole value is parsed as a decimal int; a parse failure is rethrown as a
				// RuntimeException that names the bad value.
				int maxHitCount = Integer.parseInt(new String(optChars));
				jcSearch.setMaxResultCount(maxHitCount);
			} catch(NumberFormatException nfe) {
				throw new RuntimeException("Invalid maxHitCount value: "+new String(optChars));
			}
		}

		// "maxTime"
		String maxTimeString = optsForGeneric.getStringValue("maxTime");
		// maxTime is parsed as a long; an empty value is ignored rather than rejected.
		if(maxTimeString != null && maxTimeString.length() > 0) {
			try {
				long maxTime = Long.parseLong(maxTimeString);
				jcSearch.setMaxTime(maxTime);
			} catch(NumberFormatException ne) {
				throw new IllegalArgumentException("Invalid value for 'maxTime': "+maxTimeString);
			}
		}

		
		// "ignoreMixtureBrackets"
		boolean ignoreMixtureBrackets = optsForGeneric.getBoolValue("ignoreMixtureBrackets", false);
		// 0 means if mixture brackets are in query, they must also be in candidate structure.
		// 1 means if mixture bracket are in the query, they don't need to be in the candidate structure.
		int mixSGroupMatching = !ignoreMixtureBrackets ? 0: 1;

		// set mixture bracket setting
		jcSearch.setOption(11, mixSGroupMatching);
		
		
		
		// parse exactRadicalMatchingOption
		int exactRadicalMatchingOption = 0;
		// The radical, isotope and charge option keys share the letters d, e and i, compared
		// case-insensitively, which map to 0, 1 and 2. Each result goes to the generic setOption
		// (keys 7, 4 and 5) only when its key is present.
		optChars = optsForGeneric.getValue("exactRadicalMatchingOption");
		if (optChars != null) {
			switch (Character.toLowerCase(optChars[0])) {
				case 'd':
					exactRadicalMatchingOption = 0;
					break;
				case 'e':
					exactRadicalMatchingOption = 1;
					break;
				case 'i':
					exactRadicalMatchingOption = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "exactRadicalMatchingOption");
			}
			// set exact radical matching option
			jcSearch.setOption(7, exactRadicalMatchingOption);
		}
		
		// parse exactIsotopeMatchingOption
		int exactIsotopeMatchingOption = 0;
		optChars = optsForGeneric.getValue("exactIsotopeMatchingOption");
		if (optChars != null) {
			switch (Character.toLowerCase(optChars[0])) {
				case 'd':
					exactIsotopeMatchingOption  = 0;
					break;
				case 'e':
					exactIsotopeMatchingOption  = 1;
					break;
				case 'i':
					exactIsotopeMatchingOption  = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "exactIsotopeMatchingOption");
			}
			// set exact isotope matching option
			jcSearch.setOption(4, exactIsotopeMatchingOption);
		}		
		
		// parse exactChargeMatchingOption
		int exactChargeMatchingOption = 0;
		optChars = optsForGeneric.getValue("exactChargeMatchingOption");
		if (optChars != null) {
			switch (Character.toLowerCase(optChars[0])) {
				case 'd':
					exactChargeMatchingOption = 0;
					break;
				case 'e':
					exactChargeMatchingOption = 1;
					break;
				case 'i':
					exactChargeMatchingOption = 2;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "exactChargeMatchingOption");
			}
			// set exact charge matching option
			jcSearch.setOption(5, exactChargeMatchingOption);
		}
		
		String dissimilarityMetric = optsForGeneric.getStringValue("dissimilarityMetric");
		if (dissimilarityMetric != null) {
			jcSearch.setDissimilarityMetric(dissimilarityMetric);
		}
		
		
		// parse tautomerSearch
		optChars = optsForGeneric.getValue("tautomerSearch");
		if (optChars != null) {
			// Integer.MAX_VALUE is only the starting value; 'n' and 'y' give 0 and 1. search0
			// reads generic option 3 and turns off query-mode import when it equals 1.
			int tautomerSearchOption = Integer.MAX_VALUE;
			switch (Character.toLowerCase(optChars[0])) {
				case 'n':
					tautomerSearchOption = 0;
					break;
				case 'y':
					tautomerSearchOption = 1;
					break;
				default:
					JcOptions.throwBadOptionValueException(optChars, "tautomerSearch");
			}
			// set tautomer search
			jcSearch.setOption(3, tautomerSearchOption);
		}

		// parse vagueBond
		optChars = optsForGeneric.getValue("vagueBond");
		if (optChars != null) {
			int vagueBond = 0;
			// Unlike the other keys, the whole value is compared, so "n" maps to 1 and "1" maps to
			// 0, while "12" is rejected even though it starts with '1'.
			String text = new String(optChars);
			if (text.equalsIgnoreCase("n")) {
				vagueBond = 1;
			} else if (text.equalsIgnoreCase("1")) {
				vagueBond = 0;
			} else if (text.equalsIgnoreCase("2")) {
				vagueBond = 2;
			} else if (text.equalsIgnoreCase("3")) {
				vagueBond = 3;
			} else if (text.equalsIgnoreCase("4")) {
				vagueBond = 4;
			} else {
				JcOptions.throwBadOptionValueException(optChars, "vagueBond");
			}
			// set vague bond option
			jcSearch.setOption(9, vagueBond);
		}		
		
	}

	/**
	 * Performs synchron search
	 * @param connectionHandler ConnectionHandler
	 * @throws Exception if the search fails
	 */
	public void search(final ConnectionHandler connectionHandler, final InteropConnectionFactory connFactory) throws Exception{
		// The synchronous form: exceptions from search0 reach the caller directly, and the error
		// field is left untouched.
		search(connectionHandler, connFactory, false);
	}

	
	
	/**
	 * @param connectionHandler
	 * @param asynch
	 * @throws Exception
	 */
	public void search(final ConnectionHandler connectionHandler, final InteropConnectionFactory connFactory, boolean asynch) throws Exception {
		// after finishing the search we close the connection
		if (asynch) {
			// The worker thread sets and clears running inside itself, under runningMux, and
			// clears it in a finally block even when search0 fails. Any Throwable is stored in
			// error because no caller waits on this thread; getResults rethrows it later.
			Thread t = new Thread() {
				public void run() {
					try {
						synchronized (runningMux) {
							running = true;
						}
						try {
							search0(connectionHandler, connFactory);
						} finally {
							synchronized (runningMux) {
								running = false;
							}
						}
					} catch (Throwable t) {
						InteropJChemSearch.this.error = t;
					}
				}
			};
			t.start();
		} else {
			synchronized (runningMux) {
				running = true;
			}
			try {
				search0(connectionHandler, connFactory);
			} finally {
				synchronized (runningMux) {
					running = false;
				}
			}
		}
	}
	
	/**
	 * @param connectionHandler
	 * @throws Exception
	 */
	final void search0(ConnectionHandler connectionHandler, InteropConnectionFactory connFactory) throws Exception {
		// Resetting results means the ID exclusion list for the first molecule starts empty and
		// hits from an earlier call are dropped.
		results = new int[0];

		// parse query
		ByteArrayInputStream bis = new ByteArrayInputStream(queryStructure.getBytes());
		// The query text is converted with the platform default charset and may hold several
		// molecules; read returns each one in turn and then null.
		MolImporter molimp = new MolImporter(bis);
		
		// in case of property search or similarity search we always need SMILES parsing
		int alwaysSmiles = 1;
		// Query-mode import is off for search types 5 and 3, when generic option 3 equals 1, or
		// when the query mode equals 1. For example, a search with type code 3 from 't' always
		// imports the query without query mode.
		boolean importQueryMode =  jChemSearch.getSearchType() != 5
				&& jChemSearch.getSearchType() != 3
				&& !(jChemSearch.getOption(3) == 1)
				&& !(jChemSearch.getQueryMode() == alwaysSmiles);
		molimp.setQueryMode(importQueryMode);

		// committed decides in the finally block whether to roll back; it becomes true only after
		// every molecule was searched and the commit succeeded.
		boolean committed = false;
		connFactory.setConnection(connectionHandler);
		try {
			// open connection only if we are sure the query can be parsed
			// we want a commit on the transaction
			jChemSearch.setConnectionHandler(connectionHandler);
			
			// Each molecule is searched on its own. The IDs collected so far are passed as an
			// exclusion filter, so the next run is asked to skip them. For example, if the first
			// molecule hits {5, 9}, the second run excludes both, and if it returns {12} the
			// results become {5, 9, 12}.
			for (Molecule mol = molimp.read(); mol != null; mol = molimp.read()) {
				jChemSearch.setQueryStructure(mol);
				// we don't want any id result we already have
				jChemSearch.setFilterIDNotList(this.results);
				int[] hits = run();
				// The merge copies the old results first and the new hits after them, so IDs keep
				// the order of the query molecules.
				int[] merged = new int[results.length + hits.length];
				System.arraycopy(results,0,merged,0, results.length);
				System.arraycopy(hits,0,merged,results.length, hits.length);
				results = merged;
			}
			// The commit also happens when the query text yields no molecule at all; results then
			// stay empty.
			connectionHandler.getConnection().commit();
			committed = true;
		} finally {
			// Any failure before the commit rolls back. An SQLException from the rollback is only
			// printed, so the original exception still propagates, and the handler is closed in
			// every case.
			if (!committed) {
				try {
					connectionHandler.getConnection().rollback();
				} catch(SQLException sqlE) {
					sqlE.printStackTrace();
				}
			}
			connectionHandler.close();
		}
	}
	
	
	/**
	 * Performs the search
	 * @return results
	 * @throws Exception
	 */
	private int[] run() throws Exception {
		// This local variable shadows the field of the same name; run returns only this molecule's
		// hits, and search0 does the merging.
		int[] results = null;
		logger.finest("JChemCached.run BEGIN");
		// search
		jChemSearch.setWaitingForResult(true);

		// The server properties are read again on every run; a value that is not numeric makes
		// Integer.parseInt throw NumberFormatException before the search starts.
		String minNonCachedMemoryStr = serverProperties.getReservedMemory();
		if (minNonCachedMemoryStr != null) {
			int minNonCachedMemory = Integer.parseInt(minNonCachedMemoryStr);
			jChemSearch.setMinNonCachedMemory(minNonCachedMemory);
		}
		String searchThreadCountStr = serverProperties.getJcSearchThreadsPerCall();
		if (searchThreadCountStr != null) {
			int searchThreadCount = Integer.parseInt(searchThreadCountStr);
			jChemSearch.setNumberOfProcessingThreads(searchThreadCount);
		}

		jChemSearch.setInfoToStdError(serverProperties.isJcSearchInfoToStdError());
		
		logger.finest("JChemCached.run: start jcSearch...");

		jChemSearch.run();
		
		results = jChemSearch.getResults();

		// getLevel returns only a level set on this logger itself and is null when the level is
		// inherited, so the count message is built only when FINEST is set directly on this
		// logger.
		if (logger.getLevel() == Level.FINEST) {
			int count = 0;
			if (results != null) {
				count = results.length;
			}
			logger.finest("JChemCached.run: jcSearch returned " + count + " cd_ids.");
		}


		// The start time is derived backwards from the measured duration: an end of 10000 ms and a
		// search time of 250 ms give a start of 9750.
		if (JChemProfiler.isProfiling()) {
			long endSearch = System.currentTimeMillis();
			long startSearch = endSearch - jChemSearch.getSearchTime();
			SearchProfile sp = JChemProfiler.getLastSearchProfile();
			sp.startSearch = startSearch;
			sp.endSearch = endSearch;
			sp.screeningTime = jChemSearch.getScreeningTime();
			sp.screenedCount = jChemSearch.getScreenedCount();
			sp.hitCount = results.length;

			if (jChemSearch.getSearchType() == 3) {
				// The stored dissimilarity is turned back into the user's threshold, so 0.2 is
				// recorded as " > 0.8" (approximately, in float).
				float simThreshold = 1f - jChemSearch.getDissimilarityThreshold();
				sp.queryParams = " > " + simThreshold;
			}
		}		
		logger.finest("JChemCached.run END");
		return results;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		// Reading under runningMux makes sure the caller sees the latest value written by the
		// worker thread.
		synchronized(runningMux) {
			return running;
		}
	}
	/**
	 * @return the results
	 */
	public int[] getResults() {
		// error is never cleared, so after one asynchronous failure every later call throws,
		// wrapping that same Throwable.
		if (error != null) {
			throw new RuntimeException(error);
		} else {
			return results;
		}
	}
	
    public JChemSearch getJChemSearch() {
		return jChemSearch;
	}
	
    /**
     * Replacing the search does not reapply the structure table or the options from the
     * constructor; search0 and run use whatever the new object already holds.
     */
    public void setJChemSearch(JChemSearch jchemSearch) {
		this.jChemSearch = jchemSearch;
	}	

}
