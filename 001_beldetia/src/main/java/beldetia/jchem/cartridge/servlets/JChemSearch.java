/*
 * Runs chemical structure searches over a byte stream whose messages each end with two consecutive
 * underscores. A message containing the parameter end marker is parsed by initSearch into an
 * MSearchInfo that holds a configured MolSearch, a pooled Standardizer and match-count settings.
 * For an "eval" request it instead yields a number string, which is written back at once. Each
 * later message without the marker is one target, optionally prefixed by an identifier and "_+",
 * which matchTarget tests against the query, calling calcMatchCount when a match-count operator
 * was given. Results go out as bare integers or comma-terminated identifiers, and the Standardizer
 * goes back to its pool when the stream ends or fails.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.interop.core.InteropOptions;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.modules.CxsmilesExport;
import beldetia.marvin.modules.CxsmilesImport;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Per-request state lives in locals and in an MSearchInfo; the only static state is the learned
 * buffer size and the cached MolContext class.
 */
public class JChemSearch extends JChemServletBase
	implements SearchConstants {


    /**
     * Starting size for each request's read buffer. It only grows, taking the largest buffer
     * length any request has reached, so later requests need fewer enlargements. It is read and
     * written only under initBufferSizeLock.
     */
    private static int initBufferSize = 4096;
    private static Object initBufferSizeLock = new Object();


    public void process (InputStream in, OutputStream out) throws Exception {
	
	MSearchInfo mSearchInfo = null;
	byte[] buf = null;
	int i = 0;
	int sepIdx = -1;
	String data = "";
	int b;
	int count = 0;
	boolean goon = true;
	// The lock guards only the shared size; the buffer itself is local to this call.
	synchronized (initBufferSizeLock) {
	    buf = new byte[ initBufferSize ];
	}
	
	try {
	    
	    while ((b = in.read()) != -1 && goon) {
		
		// requireBufferSize gets the buffer and the index about to be written, and its return
		// value replaces buf, so the write below must go to the returned array.
		buf = requireBufferSize (buf, i);
		
		// The comparison sits inside the lock, so concurrent requests can only raise the shared
		// size, never lower it.
		synchronized (initBufferSizeLock) {
		    if (buf.length > initBufferSize) {
			initBufferSize = buf.length;
			trace ("New initBufferSize=" + initBufferSize);
		    }
		}
		
		buf[i++] = (byte) b;
		// sepIdx is the position just after the last underscore. Another underscore right there
		// ends the message, and one found later just moves sepIdx. For "ab_c__", the first '_'
		// sets sepIdx to 3, the second makes i 5, which is not 4, so sepIdx becomes 5, and the
		// third makes i 6, which ends the message.
		if ((char)b == '_') {
		    
		    
		    if (sepIdx == -1) {
			sepIdx = i;
		    }
		    else if (i == sepIdx + 1) {
			
			// The two terminating underscores are dropped, so "ab_c__" yields "ab_c" and keeps the
			// inner underscore. The bytes are decoded with the platform default charset.
			data = new String (buf, 0, i - 2);
			
			
			if (data.indexOf (
			    "{end_JChem_SOAP_params}") != -1) {
			    
			    Object obj = initSearch (data);
			    
			    // A String result means an "eval" request: its value is the whole response, and
			    // the rest of the stream is not read.
			    if (obj instanceof String) {
				// result of an "eval" expression
				String s = (String) obj;
				out.write (s.getBytes());
				
				return;
			    }
			    mSearchInfo = (MSearchInfo) obj;
			}
			else {
			    
			    // Without "_+", the whole message is a structure, and its result (0/1 or a match
			    // count) is always written with no separator. With "_+", the text before it is an
			    // identifier, echoed with a trailing comma only when the result is positive.
			    int smiIdx = data.indexOf ("_+");
			    
			    if (smiIdx == -1) {
				
				int res = matchTarget (data, mSearchInfo);
				
				out.write (String.valueOf (res).getBytes());
			    }
			    else {
				
				if (matchTarget (
				    data.substring (smiIdx + 2),
				    mSearchInfo) > 0) {
				    count++;
				    
				    String cd_id = data.substring (0, smiIdx) + ",";
				    out.write (cd_id.getBytes());
				    
				}
				
			    }
					    
			} // else of if (data.indexOf ("{end_JChem_SOAP_params}") != -1) 
			
			// Resets the framing state so the next message starts at buf[0]; the same buffer is
			// reused.
			i = 0;
			sepIdx = -1;
		    }
		    else {
			sepIdx = i;
		    }
		}
	    }
	    
	}
	finally {

// Runs even when reading, parsing or searching throws, and returns the standardizer to the pool
// under the config it was fetched with. Nothing is recycled if no search state was built.
if (mSearchInfo != null) {
    Standardizer st = mSearchInfo.standardizer;
    Pools.recycleStandardizer (mSearchInfo.standardizerConfig, st);
}
	    
	}
	    
	
    }


    
    /**
     * Processes initial string and returns the MSearch object.
     *
     * @param data string sent by the JChem Cartridge
     * @return MSearchInfo for a search, or a String object containing
     * the result of an "eval" expression.
     *
     * @exception Exception
     */
    private Object initSearch (String data) throws Exception {

	Standardizer standardizer = null;
	String standizerConfig = null;
	
	String opStr = null;
	boolean exactQueryAtomMatching = false;
	boolean exactRadicalMatching = false;
	boolean exactIsotopeMatching = false;
	boolean exactChargeMatching = false;
	boolean exactStereoMatching = false;
	
	boolean stereoSearch = true;
	
	int mixSGroupMatching = 0;
	
	// Integer.MAX_VALUE marks an option left unset; setOptionMaybe then skips it, so these
	// sentinels never reach setOption.
	final int ERROR_HANDLING_OPTION_UNDEF = Integer.MAX_VALUE;
	
	int exactRadicalMatchingOption = ERROR_HANDLING_OPTION_UNDEF;	
	int exactIsotopeMatchingOption = ERROR_HANDLING_OPTION_UNDEF;	
	int exactChargeMatchingOption = ERROR_HANDLING_OPTION_UNDEF;	
	
	final int TAUTOMER_SEARCH_UNDEF = Integer.MAX_VALUE;
	final int TAUTOMER_SEARCH_OFF = 0;
	final int TAUTOMER_SEARCH_ON = 1;
	
	int tautomerSearchOption = TAUTOMER_SEARCH_UNDEF;
	
	// Unless the doubleBondStereo option is given, this value is replaced by the format-based
	// choice after the query is parsed.
	int doubleBondStereoMode = 1;
	
	// H count matching: any
	int hcount = 0;
	
	// undefined
	int vagueBond = Integer.MAX_VALUE;
	
// use standardization from cartridge
	int strdStart = data.indexOf ("{STRDXML_START}");
	
	
	// The standardizer XML sits between {STRDXML_START} (15 characters) and {STRDXML_STOP} (14
	// characters), and the stop marker must follow or substring throws. Cutting the section out
	// leaves only the plain fields for the ';' tokenizer and the marker lookups below.
	// standardizer stays null when no section is present.
	if (strdStart != -1) { // recognized config string
	
	    int strdStop = data.indexOf ("{STRDXML_STOP}");
	    standizerConfig = data.substring (strdStart + 15, strdStop);
	    standardizer = Pools.getCreateStandardizer (standizerConfig);

	    // remove the config from the data string
	    data = data.substring (0,strdStart) + data.substring (strdStop + 14);
	}
	
	// Field order after the optional config: the search type, then for "mtcnt" an operator string,
	// then the absolute-stereo flag and the standardization flag. The query and option sections
	// are found by their markers, not by tokens.
	StringTokenizer st = new StringTokenizer (data, ";");
 	String token = st.nextToken();


        int queryTypeOption = 0;
	boolean isDoubleBondStereoMatchingMode_DBS_MARKED = false;

	boolean absStereo = false;
	
	int idx = data.indexOf ("{QUERY_START}");
	int idxQueryEnd =  data.indexOf ("{COMPARE_OPTS_BEGIN}");
	
	// {QUERY_START} is 13 characters long, so the query is everything between it and
	// {COMPARE_OPTS_BEGIN}. A query of " " or "null" is replaced by a molfile with zero atoms and
	// bonds.
	String query = data.substring (idx + 13, idxQueryEnd);
	
	if (query == null || query.equals (" ") || query.equals ("null")) {
	    query = 
		"\n" +
		"  Empty structure\n" +
		"\n" +
		"  0  0  0  0  0  0            999 V2000\n" +
		"M  END";
	}
	
	int optionsStartIdx = idxQueryEnd + "{COMPARE_OPTS_BEGIN}".length();
	int optionsEndIdx = data.indexOf ("{COMPARE_OPTS_END}");
	String options = data.substring (optionsStartIdx, optionsEndIdx);
	
	// The literal "null" stands for no options and becomes a real null.
	if (options.equals ("null")) {
	    options = null;
	}

	String searchTypeToken = null;
	
	if (token.equals ("mtcnt")) {
	    
	    // next entry is operator
            searchTypeToken = token;
	    opStr = st.nextToken();
	    
	} else {
	    searchTypeToken = token;
	}

	token = st.nextToken();
	// new Boolean(String) is true only for "true" in any letter case; every other token gives
	// false.
	absStereo = new Boolean (token).booleanValue();

	token = st.nextToken();
	boolean strdNeeded = new Boolean (token).booleanValue();
	
	int searchType = 2;
        boolean explicitDBSMMode = false;
	
	
	// An eval request builds no MolSearch. The query is imported and standardized with the flag
	// true, and the options string is compiled as an expression over a MolContext holding that
	// molecule.
	if (searchTypeToken.equals ("eval")) {
	    
		String expression = options;
		Molecule mol = null;
		
		try {
		    mol = MolImporter.importMol (query);
		    
		}
		catch (Exception e) {
		    
		    e.printStackTrace();
		    
		    throw new Exception ("Problem importing query structure: " +
						 query + ": " + e);
		}
		
		TableInfo.standardize (
		    mol,
		    standardizer,
		    true
		);
		
		Evaluator evaluator = new Evaluator();
		
		// The MolContext Class is loaded by name on first use and kept in the static
		// molContextClass for later evals.
		ChemJEP jep = 
		    evaluator.compile (
			expression,
			(molContextClass == null) ? 
			    (molContextClass = loadClass (
				"beldetia.jep.context.MolContext")) :
			    molContextClass
		    );
		
		MolContext context = new MolContext();
		context.setMolecule (mol);
		
		Object result = jep.evaluate (context);
		
		// Only the four boxed numeric types are accepted; any other result type is reported as an
		// error naming that type.
		if (!(result instanceof Double || result instanceof Integer ||
		    result instanceof Float || result instanceof Long)) {
		    throw new Exception ("Expression " + expression + 
					 " yields " + result.getClass().getName() + 
					 ". Expressions must yield one single number!");
		}

	    String strresult = null;
	    
	    // A Double or Float NaN is sent as the cartridge null marker instead of "NaN". Other
	    // numbers go through String.valueOf, so an Integer 3 becomes "3".
	    if (result == null) {
		return "{JCHEMCARTRIDGE_NULL}";
	    }
	    else if (result instanceof Double) {
		if (! ((Double)result).isNaN()) {
		    strresult = String.valueOf (result);
		}

		else {
		    return "{JCHEMCARTRIDGE_NULL}";
		}
	    }
	    else if (result instanceof Float) {
		if (! ((Float)result).isNaN()) {
		    strresult = String.valueOf (result);
		}
		else {
		    return "{JCHEMCARTRIDGE_NULL}";
		}
	    }
	    else {
		strresult = String.valueOf (result);
	    }


	    return strresult;


	}
	else if (searchTypeToken.equals ("sbstr") ||
	    searchTypeToken.equals ("mtcnt")) {
	    
	    // sbstr, mtcnt and perfect set this flag, which lets the format check after parsing pick
	    // stereo mode 1 for non-Daylight queries. Generic searches leave it false, so they get
	    // mode 0 unless doubleBondStereo is given.
	    isDoubleBondStereoMatchingMode_DBS_MARKED = true;
	    
	    searchType = 2;
	}
	else if (searchTypeToken.equals ("perfect")) {
	    
	    isDoubleBondStereoMatchingMode_DBS_MARKED = true;
	    
	    searchType = 5;
	    
	    // Perfect searches turn on every exact flag and read no options.
	    exactQueryAtomMatching = true;
	    exactRadicalMatching = true;
	    exactIsotopeMatching = true;
	    exactChargeMatching = true;
	    exactStereoMatching = true;
	}
	else if (searchTypeToken.equals ("generic")) {

	    // Only generic searches read the options string; the other search types ignore it.
	    JcOptions opts = new JcOptions (
		InteropOptions.allowedSearchOptions, options);

	    char[] optionChars = opts.getValue ("t");
	    
	    if (optionChars != null) {
	
		// Only the first character decides, except for 'e': "e" alone gives 4, "ef" gives 7, and
		// "ex" throws. So "substructure" gives 2, while upper-case 'R' is not accepted and reaches
		// the bad-value call.
		switch (optionChars[0]) {
		case 'S':
		case 's':
		    searchType = 2;
		    break;
		case 'E':
		case 'e':
		    if (optionChars.length == 1) {
			searchType = 4;
		    }
		    else if (optionChars.length == 2 && optionChars[1] == 'f') {
			searchType = 7;
		    }
		    else {
			throw new IllegalArgumentException (
			    "Invalid value for option 't': " +
			    new String (optionChars));
		    }
		    break;
		case 'r':
		    searchType = 6;
		    break;
		case 'P':
		case 'p':
		    searchType = 5;
		    break;
		default:
		    JcOptions.throwBadOptionValueException (optionChars, "t");
		    break;
		}
	    }
	    
	    // Type 5 sets the exact flags here, before the getBoolValue calls below, so an explicit
	    // exact... option can still switch each one off.
	    switch (searchType) {
	    case 5:
		exactQueryAtomMatching = true;
		exactRadicalMatching = true;
		exactIsotopeMatching = true;
		exactChargeMatching = true;
		exactStereoMatching = true;
		break;
	    }
	    
	    optionChars = opts.getValue ("queryType");
	    
	    if (optionChars != null) {
		
		switch (optionChars[0]) {
		case 'D':
		case 'd':
		    
		    queryTypeOption = 0;
		    
		    break;
		case 'L':
		case 'l': 
		    
		    queryTypeOption = 1; 

		    break;
		case 'R':
		case 'r': 
		    
		    queryTypeOption = 2; 
		    
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "queryType");
		    break;
		}
	    }
	    
	    // if it is reverse sub structure searching then
	    // the query type is forced to LYXE
	    if (searchType == 6) {
		
		queryTypeOption = 1;
	    }

	    // getBoolValue gets the current value as its default, so an absent option keeps what the
	    // search type chose.
	    exactQueryAtomMatching = opts.getBoolValue (
		"exactQueryAtomMatching",
		exactQueryAtomMatching
	    );
	    
	    exactRadicalMatching = opts.getBoolValue (
		"exactRadicalMatching",
		exactRadicalMatching
	    );
	    
	    exactIsotopeMatching = opts.getBoolValue (
		"exactIsotopeMatching",
		exactIsotopeMatching
	    );
	    
	    exactChargeMatching = opts.getBoolValue (
		"exactChargeMatching",
		exactChargeMatching
	    );

	    optionChars = opts.getValue ("doubleBondStereo");	    
	    if (optionChars != null) {
		
		doubleBondStereoMode = 1;
		
		switch (optionChars[0]) {
		case 'A':
		case 'a': 
		    
		    doubleBondStereoMode = 0;
		    
		    break;
		case 'M':
		case 'm': 
		    
		    doubleBondStereoMode = 1;
		    
		    break;
		case 'N':
		case 'n': 
		    
		    doubleBondStereoMode = 2;
		    
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "doubleBondStereo");
		    break;
		}
		
		// Marks the mode as user-chosen so the format-based choice after parsing leaves it alone.
		explicitDBSMMode = true;
	    }

	    optionChars = opts.getValue ("HCountMatching");
	    if (optionChars != null) {
		
		switch (optionChars[0]) {
		case 'A':
		case 'a': 
		    
		    hcount = 0;

		    break;
		case 'E':
		case 'e': 
		    
		    hcount = 1;

		    break;
		case 'G':
		case 'g': 
		    
		    hcount = 2;
		    
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "HCountMatching");
		    
		    break;
		}
	    }
	    exactStereoMatching = opts.getBoolValue (
		"exactStereoMatching", exactStereoMatching);
	    stereoSearch = opts.getBoolValue ("stereoSearch", stereoSearch);
	    boolean ignoreMixtureBrackets = 
		opts.getBoolValue ("ignoreMixtureBrackets", false);
	    // true maps to 1, false to 0; this value is always applied as option 11 below.
	    mixSGroupMatching = (ignoreMixtureBrackets) ? 1 : 0;
	    
	    optionChars = opts.getValue ("exactRadicalMatchingOption");	    
	    
	    if (optionChars != null) {
		// The three ...MatchingOption entries share one mapping on the lower-cased first letter: e
		// gives 1, i gives 2, d gives 0. An absent option keeps the MAX_VALUE sentinel.
		switch (Character.toLowerCase (optionChars[0])) {
		case 'e':
		    exactRadicalMatchingOption = 1; 
		    break;
		case 'i':
		    exactRadicalMatchingOption = 2; 
		    break;
		case 'd':
		    exactRadicalMatchingOption = 0; 
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "exactRadicalMatchingOption");
		    break;
		}
	    }
	    
	    optionChars = opts.getValue ("exactIsotopeMatchingOption");
	    
	    if (optionChars != null) {
		switch (Character.toLowerCase (optionChars[0])) {
		case 'e':
		    exactIsotopeMatchingOption = 1; 
		    break;
		case 'i':
		    exactIsotopeMatchingOption = 2; 
		    break;
		case 'd':
		    exactIsotopeMatchingOption = 0; 
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "exactIsotopeMatchingOption");
		    break;
		}
	    }
	    
	    optionChars = opts.getValue ("exactChargeMatchingOption");
	    
	    if (optionChars != null) {
		switch (Character.toLowerCase (optionChars[0])) {
		case 'e':
		    exactChargeMatchingOption = 1; 
		    break;
		case 'i':
		    exactChargeMatchingOption = 2; 
		    break;
		case 'd':
		    exactChargeMatchingOption = 0; 
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "exactChargeMatchingOption");
		    break;
		}
	    }
	    
	    optionChars = opts.getValue ("tautomerSearch");
	    
	    if (optionChars != null) {
		// y gives 1 and n gives 0. A value of 1 later forces queryType to false.
		switch (Character.toLowerCase (optionChars[0])) {
		case 'y':
		    tautomerSearchOption = TAUTOMER_SEARCH_ON; 
		    break;
		case 'n':
		    tautomerSearchOption = TAUTOMER_SEARCH_OFF; 
		    break;
		default:
		    JcOptions.throwBadOptionValueException (
			optionChars, "tautomerSearch");
		    break;
		}
	    }
	    
	    optionChars = opts.getValue ("vagueBond");
	    if (optionChars != null) {
		
		// The whole value is compared, not just its first character: "n" gives 1, "1" gives 0, and
		// "2" to "4" keep their own number.
		String s = new String (optionChars);
		if (s.equalsIgnoreCase ("n")) {
		    vagueBond = 1;
		}
		else if (s.equalsIgnoreCase ("1")) {
		    vagueBond = 0;
		}
		else if (s.equalsIgnoreCase ("2")) {
		    vagueBond = 2;
		}		
		else if (s.equalsIgnoreCase ("3")) {
		    vagueBond = 3;
		}		
		else if (s.equalsIgnoreCase ("4")) {
		    vagueBond = 4;
		}		
		else {
		    JcOptions.throwBadOptionValueException (
			optionChars, "vagueBond");
		}
	    }
	}
	    
	// queryTypeOption 0 gives true except for type 5, 1 gives false, and 2 gives true. Tautomer
	// search on or type 5 then forces false. For example, t=s with tautomerSearch=y starts true
	// and ends false.
	boolean queryType = true; // for type dot
	
	
	// compute query type dependent on queryTypeOption
	
	if (queryTypeOption == 0) {
            // dot
            if (searchType == 5) {
                queryType = false;
            }
	}
	else if (queryTypeOption == 1) {
            queryType = false; // lyxe
	}
	else if (queryTypeOption == 2) {
            queryType = true; // rot
	}	

	// tautomer search: query is not parsed as query molecule
	if (tautomerSearchOption == TAUTOMER_SEARCH_ON) {
	    queryType = false;
	}
	

	// No dot querys for perfect searches.
	if (searchType == 5) {
	    queryType = false;
	}
	
	// Every setter runs on each non-eval path. Values that the chosen search type never touched
	// keep the defaults declared at the top of this method.
	MolSearch msearch = new MolSearch();	
	
	msearch.setSearchType (searchType);
	msearch.setExactQueryAtomMatching (exactQueryAtomMatching);
	msearch.setExactRadicalMatching (exactRadicalMatching);
	msearch.setExactIsotopeMatching (exactIsotopeMatching);
	msearch.setExactChargeMatching (exactChargeMatching);
	msearch.setDoubleBondStereoMatchingMode (doubleBondStereoMode);
	msearch.setHCountMatching (hcount);
	msearch.setExactStereoMatching (exactStereoMatching);
	
	msearch.setStereoSearch (stereoSearch);
	// Option 11 is always set, while the options below are set only when their sentinel was
	// replaced.
	msearch.setOption (11, mixSGroupMatching);
	
	setOptionMaybe (msearch, 7, exactRadicalMatchingOption);
	setOptionMaybe (msearch, 4, exactIsotopeMatchingOption);
	setOptionMaybe (msearch, 5, exactChargeMatchingOption);	
	setOptionMaybe (msearch, 3, tautomerSearchOption);
	setOptionMaybe (msearch, 9, vagueBond);

	MolHandler mh_q = null;
	
	try {
		
		mh_q = new MolHandler (query, queryType);
		
		String format = mh_q.getMolecule().getInputFormat();
		
		// With no explicit doubleBondStereo option, the mode follows the query's input format. A
		// non-Daylight format with the marked flag gives 1, and anything else gives 0. So sbstr
		// with a non-Daylight query gets 1, and a generic search gets 0 for any format.
		if (!explicitDBSMMode) {
		    
		    boolean isDaylight = MolHandler.isDaylightFormat (format);
		    
		    if (! isDaylight && isDoubleBondStereoMatchingMode_DBS_MARKED) {
			
			msearch.setDoubleBondStereoMatchingMode (1);
		    }
		    else {
			msearch.setDoubleBondStereoMatchingMode (0);
		    }
		}
		
		// The query is standardized only when the request asks for it. The last argument is true
		// only for type 5, while matchTarget always passes true for prefixed targets.
		if (strdNeeded) {
		    boolean removeHydrogenesOrWhat = false;
		    if (searchType == 5) {
			removeHydrogenesOrWhat = true;
		    }
		    TableInfo.standardize (
			mh_q.getMolecule(), standardizer, removeHydrogenesOrWhat);
		}
		
		msearch.setQuery (mh_q.getMolecule());
		// One absolute-stereo flag from the request is applied to both query and target.
		msearch.setQueryAbsoluteStereo (absStereo);
		msearch.setTargetAbsoluteStereo (absStereo);
		
	}
	catch (MolFormatException ex) {
	    
	    // Rethrows with the query text in the message; other exceptions from parsing or
	    // standardizing propagate unchanged.
	    throw new MolFormatException ("Bad query structure: " + 
						  query + ": " + ex.getMessage());
	}

	
	// The result bundles the configured search with what later steps need. That is the
	// standardizer for targets and recycling, its config as the pool key, and the match-count
	// operator, which is null unless the type is mtcnt.
	MSearchInfo mSearchInfo = new MSearchInfo();
	
	mSearchInfo.msearch = msearch;
	mSearchInfo.standardizer = standardizer;
	
	mSearchInfo.matchCountOpString = opStr;
	
	mSearchInfo.standardizerConfig = standizerConfig;

        //stores the query as cxsmiles, if the search type is "perfect"
        //and the query can be described by cxsmiles
        if(msearch.getSearchType() == 5) {
            Molecule queryMol = mh_q.getMolecule();
            if(CxsmilesExport.canBeDescribedByCxsmiles(queryMol)) {
                mSearchInfo.queryAsCxSmiles = queryMol.toFormat("cxsmiles");
            }
        }

	return mSearchInfo;

	
    }

    /**
     * Applies an option only when it holds a real value; Integer.MAX_VALUE means unset, and
     * setOption is not called.
     */
    private static void setOptionMaybe (MolSearch msearch, int option_key, int option_value) {
	
	if (option_value != Integer.MAX_VALUE) {
	    msearch.setOption (option_key, option_value);
	}
    }    

    /**
     * Returns 1 or 0 for a plain match, or the calcMatchCount value when a match-count operator is
     * set. The parameter holds any target text, whatever its format.
     */
    private int matchTarget (String smiles, MSearchInfo mSearchInfo) throws Exception {
	
	MolSearch msearch = mSearchInfo.msearch;
	Standardizer standardizer = mSearchInfo.standardizer;

	Molecule mol = null;
	
	// Targets prefixed with {jc_strd!} (10 characters) are read by MolHandler and standardized
	// with the request's standardizer. "null", empty text or a single blank after the prefix gives
	// 0 without any search.
	if (smiles.startsWith ("{jc_strd!}")) {
	    
	    smiles = smiles.substring (10, smiles.length());
	    
	    if (smiles.equals ("null")) {
		
		return 0;
	    }
	    else if (smiles.length() == 0) {
		// Zero length smiles.
		return 0;
	    }
	    else if (smiles.equals (" ")) {
		// Blank smiles.
		return 0;
	    }
	    
	    MolHandler mh_t = new MolHandler();
	    
	    try {
		
		mh_t.setMolecule (smiles);
		
		mol = mh_t.getMolecule();
		
		TableInfo.standardize (mol, standardizer, true);
	    }
	    catch (MolFormatException ex) {

		    trace ("Offending structure: '" + smiles + "'");
		
		throw ex;
	    }
	}
	else {
	    
	    // Unprefixed targets are read as CXSMILES into an RgMolecule and are not standardized.
	    mol = new RgMolecule();
	    
	    CxsmilesImport cxsmi = new CxsmilesImport();
	    
	    cxsmi.readMol (smiles, mol);
	}
        
        
        // For type 5, equal cxsmiles strings for query and target give 1 at once. Unequal strings,
        // or a target that cannot be written as cxsmiles, fall through to the full search, so this
        // check never yields 0 by itself.
        if(msearch.getSearchType() == 5 && mSearchInfo.queryAsCxSmiles!=null && 
                CxsmilesExport.canBeDescribedByCxsmiles(mol)) {
            String targetAsCxSmi = mol.toFormat("cxsmiles");
            if(targetAsCxSmi.equals(mSearchInfo.queryAsCxSmiles)) {
                return 1;
            }
        }

	// The same MolSearch serves every target of the stream; only the target changes.
	msearch.setTarget (mol);
	
	try {
	    
	    // A match-count operator replaces the 0/1 answer with calcMatchCount's value. process
	    // counts any positive value as a hit when an identifier is present.
	    if (mSearchInfo.matchCountOpString != null) {
		
		return calcMatchCount (msearch, mSearchInfo.matchCountOpString);
	    }
	    
	    if (! msearch.isMatching()) {
		return 0;
	    }
	    return 1;
	}
	catch (SearchException ex) {
	    throw ex;
	}
    }


    /**
     * With "x", returns the raw match count; otherwise it expects "start/stop/op", with "null" for
     * a missing bound, and returns 1 or 0. For example, "2/5/12" gives 1 for counts 2 to 5,
     * "null/3/8" gives 1 for counts up to 3, and "4/null/0" gives 1 for counts above 4.
     */
    private int calcMatchCount(
	MolSearch msearch, String opStr) throws Exception {
	
	if (opStr.equals ("x")) { // "x" operator -> return the match count itself
	    return msearch.getMatchCount();
	}
	
	// Exactly three '/'-separated tokens are read, so fewer make nextToken throw. If both bounds
	// are "null", Integer.parseInt("null") throws.
	StringTokenizer st_ = new StringTokenizer (opStr, "/");
	
	String strtS = st_.nextToken();
	String stopS = st_.nextToken();
	String opS = st_.nextToken();
	
	boolean isOk;

	if (strtS.equals ("null")) {
	    
	    int stop = Integer.parseInt (stopS);
	    int op = Integer.parseInt (opS);
	    
	    isOk = (
		op == 8) ?
		msearch.isMatchCountInRelation ("<=", stop) :
		msearch.isMatchCountInRelation ("<", stop);
	}
	
	else if (stopS.equals ("null")) {
	    
	    int strt = Integer.parseInt (strtS);
	    int op = Integer.parseInt (opS);
	    
	    isOk = (
		op == 4) ?
		msearch.isMatchCountInRelation (">=", strt) :
		msearch.isMatchCountInRelation (">", strt);
	}
	
	else {
	    
	    int strt = Integer.parseInt (strtS);
	    int stop = Integer.parseInt (stopS);
	    int op = Integer.parseInt (opS);
	    
	    // Op 13 tests equality with the start bound only. 12 makes both bounds inclusive, 8 only
	    // the upper, 4 only the lower, and any other op code excludes both.
	    isOk = (
		op == 13) ?
		msearch.isMatchCountInRelation ("=", strt) :
		(op == 12) ?
		msearch.isMatchCountBetween (strt, true, stop, true) :
		(op == 8) ?
		msearch.isMatchCountBetween (strt, false, stop, true) :
		(op == 4) ?
		msearch.isMatchCountBetween (strt, true, stop, false) :
		// using '<' on the left and '<' on the right:
		msearch.isMatchCountBetween (strt, false, stop, false);
	}
	
	return (isOk) ? 1 : 0;
    }

    /**
     * Standalone check: a type 5 search of one SMILES query against each target, with both
     * standardized using the "aromatize:d" configuration, printing isMatching. The query is
     * standardized again on every pass of the loop.
     */
    public static void main (String args[]) throws Exception {
	
	String[] targets = new String[]{
	    "n1ccccc1"
	};
	
	String query = "n1ccccc1";
	
	
	MolSearch msearch = new MolSearch();
	
	msearch.setSearchType (5);
	
	MolHandler mh_q = new MolHandler (query, false);
	msearch.setQuery (mh_q.getMolecule());
	Standardizer stizer = new Standardizer ("aromatize:d");
	
	for (int ix = 0; ix < targets.length; ix++) {
	    
	    MolHandler mh_t = new MolHandler (targets[ix]);
	    
	    TableInfo.standardize (mh_t.getMolecule(), stizer, true);
	    TableInfo.standardize (mh_q.getMolecule(), stizer, true);
	    
	    msearch.setTarget (mh_t.getMolecule());
	    
	    System.out.println ("--->" + msearch.isMatching());
	}
    }


    /**
     * Cached MolContext Class for eval compilation; initSearch fills it on first use, and all
     * instances share it.
     */
    static Class molContextClass;
    

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * throws clause.
     */
    static Class loadClass (String className) {
	
	try {
	    return Class.forName (className);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError (e.getMessage());
	}
    }

	
    /**
     * Per-stream search state: initSearch builds it once, and matchTarget reads it for every
     * target. process gives its standardizer back to Pools when the stream ends.
     */
    private static class MSearchInfo {
	
	MolSearch msearch;
	Standardizer standardizer;
	String matchCountOpString;
	String standardizerConfig;

        String queryAsCxSmiles; //only if perfect search
    }
    
} // class
