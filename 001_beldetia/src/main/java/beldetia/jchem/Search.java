/*
 * Implements a command-line structure search tool: it reads query structures and target molecules,
 * keeps the targets that match, and writes them out in a chosen format. setParameters fills
 * parallel vectors of inputs, queries and their format options. init must run next: it parses the
 * query text into molecules, precomputes fingerprints for similarity mode, and configures a
 * StandardizedMolSearch. run then calls convert repeatedly; each call reads one target through
 * convert0, which asks containsQuery whether it matches and exports hits. A "DB:" input instead
 * hands the whole search to searchInDatabase, which runs a JChemSearch and fetches each hit's
 * structure by id. Shared counters track file, molecule and hit positions across calls, and
 * totalMolIndex also enforces maxResults and holds the total for count mode.
 */
package beldetia.jchem;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * A converter and search command line utility.
 */
public class Search extends SearchBase 
{
	// specific to the search utility
	private RgMolecule molbuf = new RgMolecule();
	/**
	 * Reader for the input currently being scanned; convert replaces it for each new input and
	 * closes it once its molecules run out.
	 */
	private MolInputStream mis = null;
	private MolImporter molimp = null;
	private MolExporter exporter = null;
	private OutputStream ostream = null;
	private PrintWriter printwr = null;
	/**
	 * otell and close both refuse with an IOException while this is null.
	 */
	private RandomAccessFile oraf = null;
	/**
	 * Set by -2 or -3 so that every exported hit gets new coordinates, not only hits read from
	 * coordinate-less formats.
	 */
	private boolean forceCleaning = false;
	/**
	 * Coordinate dimension for Molecule.clean; 0 (option -0) turns off the automatic cleaning done
	 * for SMILES-like input.
	 */
	private int cleanDim = 2;
	private String cleanOpts = "01";
	/**
	 * When true, writeObject prints string output one line at a time through println instead of
	 * printing it as one block.
	 */
	private boolean textmode = false;
	/**
	 * Holds InputStreams, path strings or "DB:table" strings, and convert also accepts File
	 * objects; each entry's format options sit at the same index in inOptions.
	 */
	private Vector inFiles = new Vector();
    /**
     * Largest 1 - Tanimoto value accepted as a similarity hit; "-t:i:0.2" sets it to 0.2.
     */
    private float dissimilarityThreshold = 0.3f;

	// current state
	private int inFileIndex;
	/**
	 * Index of the last molecule read from the current input; reset to -1 when that input is
	 * exhausted.
	 */
	private int inMolIndex;
	/**
	 * Hits written from the current input only, used in the per-file "found/processed" report.
	 */
	private int outMolIndex;
	private int verbose = 0;
    /**
     * True while the current input may still hold molecules; convert uses it to pick up where the
     * previous call left off.
     */
    private boolean hasMoreMols;

	// parameters
	private String outfmt = "smiles";
	private String outfmtWithOpts = "smiles";
	
	/**
	 * queries, smartsQuery, queryOptions and querySources are appended together and share indices;
	 * queryStructures can hold more entries, since one query file may contain several molecules.
	 */
	private Vector queries = new Vector();
	private Vector smartsQuery = new Vector();
	private Vector queryStructures = new Vector();
	private StandardizedMolSearch msearch = null;
	/**
	 * Codes set by -t: 2 substructure, 3 similarity, 4 exact, 5 perfect, 6 superstructure, 7 exact
	 * fragment, or COUNTHITS.
	 */
	private int searchType = 2; // substructure search
	/**
	 * Set by -n; convert0 inverts each match result, so molecules that do not match are written.
	 */
	private boolean listNonHits = false;
	/**
	 * true requires every query to match and false needs only one; setParameters flips it when -n
	 * is given.
	 */
	private boolean andMultipleQueries = true;
	
	private static final String strhelp = 
		"JChem Search Utility " + VersionInfo.JCHEM_VERSION + ", (C) 2000-2006 Example Labs."+lineSep+
		"Usage: jcsearch [options] [files...]"+lineSep+
		"   or  jcsearch [options] DB:[table name]"+lineSep+
		"With no file, or when file is -, read standard input."+lineSep+
		"When DB is specified, search is done in the database, using connection"+lineSep+
		"  information saved by other jchem programs (e.g. jcman)"+lineSep+
		"Output format: mol, rgf, sdf, csmol, csrgf, cssdf, cml, smiles, smarts, sybyl,"+lineSep+
		"  pdb, pov or xyz (see -H)"+lineSep+
		"Options:"+lineSep+
		"-h         this help message"+lineSep+
		"-H         help on output file formats"+lineSep+
		"-q query   SMARTS string or name of file that contains the query structure(s)"+lineSep+
		"             (More than one can be specified.) In case of -t:p or --tautomer " + lineSep +
            "             expects SMILES instead of SMARTS." + lineSep +
		"-t:type    search type."+lineSep+
		"      -t:s                                substructure search (default)"+lineSep+
		"      -t:e                                exact search"+lineSep +
        "      -t:ef                               exact fragment search" + lineSep +
        "      -t:p                                \"perfect\" search"+lineSep+
		"      -t:i:[dissimilarity_threshold]      similarity search"+lineSep+
		"      -t:u                                superstructure search"+lineSep+
		"      -t:c                                count all hits"+lineSep+
		absoluteStereoDBIncludedHelp + lineSep + 
		searchOptionsHelp + lineSep +
        "--maxResults:<n>              Limits the number of molecules returned." + lineSep +
		"-f format  output format (default: smiles). Run jcsearch -H for details"+lineSep+
		"-o file    write output to file"+lineSep+
		"-s SMILES  read input from SMILES string"+lineSep+
		"-v         verbose"+lineSep+
		"-vv        very verbose, stack trace on error"+lineSep+
		"-0         skip coordinate calculation for SMILES input"+lineSep+
        "-d         use Daylight-type aromatization (Huckel-rule) instead of "+lineSep+
        "           the standard one. (This flag overrides flags -S and --standardize!)" + lineSep +
		"-2[:[On][e]]  2D coordinate calculation (useful if the input is SMILES)"+lineSep+
		"      -2      coordinate calculation with default options (O1)"+lineSep+
		"      -2:O0   no optimization    -2:O1  optimize if needed"+lineSep+
		"      -2:O2   optimize           -2:e   make double either (cis/trans) bonds"+lineSep+
		"-n         List non-hits. For using with multiple targets, see options --and"+lineSep+
		"           and --or."+lineSep+
		"--and      If two or more queries are present, all are required to match."+lineSep+
		"           (Default)"+lineSep+
		"           If used together with option -n , a hit is returned if none of the"+lineSep+
		"           query molecules match."+lineSep+
		"--or       If more than one queries are present, at least one is required to"+lineSep+
		"           match."+lineSep+
		"           If used together with option -n , a hit is returned if at least"+lineSep+
		"           one query molecules does not match."+lineSep + 
        "--allHits  Instead of checking the existence of matching, all matchings of"+lineSep+
        "            the query molecule(s) are reported."+lineSep+
		"-e \"expression\" | < file>               "+
		                      "A Chemical Terms filtering expression"+lineSep+"  or --expression \"expression\"|< file>  "+
		                      "for filtering hits. For syntax, see"+lineSep+
		"               http://www.vendor.example/jchem/doc/user/ChemicalTerms.html"+lineSep+
		"-c config file          Configuration xml file for Chemical Terms (optional)"+lineSep+"  or --config config file" + lineSep +
		"-S, --standardize < file/string>      standardize query and target" + lineSep + 
		"                                     according to configuration file/string" + lineSep +
        "-g, --ignore-error                   continue with next molecule on error" + lineSep +
		"Examples:"+lineSep +
		"1) Searching chlorobenzol in a SMILES file and sending the results to"+lineSep +
		"   the standard output in SMILES format:"+lineSep +
		"      jcsearch -q \"c1ccccc1Cl\" -f smiles input.smi"+lineSep +
		"2) Searching chlorobenzol in an SDfile file and writing the result"+lineSep +
		" (structures and all other data) into another SDfile:"+lineSep +
		"      jcsearch -q \"c1ccccc1Cl\" -f sdf -o hits.sdf input.sdf"+lineSep+
		"3) Like 2), but reading the query from a molfile and displaying"+lineSep +
		"   the results using mview:"+lineSep +
		"      jcsearch -q clbenz.mol -f sdf input.sdf | mview -f ID -"+lineSep;

	private static String fmthelp = 
		"Some output file formats. (See more in the help of molconvert):"+lineSep+
		"mol  MDL Molfile or RGfile (.mol)  csmol   Compressed Molfile (.csmol)"+lineSep+
		"rgf  MDL RGfile (.mol)             csrgf   Compressed RGfile (.csmol)"+lineSep+
		"sdf  MDL SDfile (.sdf)             cssdf   Compressed SDfile (.cssdf)"+lineSep+
		"cml  CML                           smiles  SMILES (.smiles)"+lineSep+
		"Export options for various formats:"+lineSep+
		"MDL:bXXX  scale molecule in such a way that the C-C bond lengths will be"+lineSep+
		"     XXX instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)"+lineSep + 
		"cml:A     use <atomArray> instead of <atom> tags in CML"+lineSep + 
		"smiles:0  do not write stereo information in SMILES";

    // db
    private Properties props;
    private ConnectionHandler conh;
    private String tableName;
    /**
     * 0, 1 or 2, set from the letters T, C or A of --DBAbsoluteStereo and passed to the database
     * search.
     */
    private int DBAbsoluteStereo = 0;
    private boolean allHits = false;
    private Vector inOptions = new Vector();
    private Vector queryOptions = new Vector();
    private boolean daylightAromatization = false;
    private String expression = null;
    private String expressionConfigFile = null;
    /**
     * One fingerprint per entry of queryStructures, in the same order; filled only for similarity
     * search.
     */
    private byte[][] queryFP;
    /**
     * Integer.MAX_VALUE means no limit, and searchInDatabase forwards the value only when it
     * differs from that.
     */
    private int maxResults = Integer.MAX_VALUE;  
    /**
     * Hits written across all inputs; it stops reading when it reaches maxResults and is the
     * number printed in count mode.
     */
    private int totalMolIndex = 0;
    private Vector querySources = new Vector();
    /**
     * Internal marker outside the real search type codes; before a search runs it is replaced by 2
     * (substructure), and the hit total is counted instead of written.
     */
    private static final int COUNTHITS = 100;
    
    /**
     * Lets a single query be handed to msearch only once instead of before every target.
     */
    private boolean firstQuery = true;
    /**
     * evaluator, context and jep are built lazily the first time an expression is used without any
     * query, then reused for every later target.
     */
    private Evaluator evaluator;
    private MolContext context;
    private ChemJEP jep;

     /**
      * Cleared by mainWithoutExit so that exit throws instead of stopping the JVM.
      */
     private static boolean isExitAllowed = true;
         
    /**
    * Whether a database search has been done.
    */
   private boolean hadDB = false;
 
 	/** 
 	 * Creates a converter.
	*/
	public Search()
	{
		super();
	}

	/**
	 * @exception Exception if something went wrong (explanation is in the message)
	 */
	public void setParameters(String[] args)
		throws Exception
	{
		// The superclass parses the shared options first; this loop then scans every argument
		// again, so it must step over the values the superclass already took (-S, --standardize).
		super.setParameters(args);
		for (int i = 0; i < args.length; i++)
		{
			String s = args[i];
			// Null or empty arguments are skipped rather than treated as file names.
			if (s == null || s.length() == 0) continue;

			if (s.equals("-")) // std input
			{
				// An empty option string is added alongside so that inFiles and inOptions keep the
				// same indices.
				inFiles.addElement(System.in);				
				inOptions.addElement("");
			}
			else if (s.startsWith("--")) {
				// The character right after the flag name must be ':' or '=', so "--maxResults:50"
				// sets the limit to 50; a non-numeric value is a fatal error.
				if (s.startsWith("--maxResults")) {
			        int l = "--maxResults".length();
			        char c = s.charAt(l);
			        if (c != ':' && c != '='){
			            System.err.println("error: unknown flag:" + s);
			            System.err.println("Use -h for help.");
			            exit(1);
			        }else{
			            try {
                            maxResults = Integer.parseInt(s.substring(l+1));
                        }
                        catch (NumberFormatException e) {
                            maxResults = Integer.MAX_VALUE;
                            System.err.println("error: wrong maxResults flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
			        }
			    }
				else if (s.startsWith("--DBAbsoluteStereo")) 
                {
				    // Accepts a single letter in either case after ':' or '=': T gives 0, C gives
				    // 1, A gives 2; anything else exits.
				    int l = "--DBAbsoluteStereo".length();
				    char c = s.charAt(l);
				    if (c != ':' && c != '='){
				        System.err.println("error: unknown DBAbsoluteStereo matching flag:"+s);
				        System.err.println("Use -h for help.");
				        exit(1);
				    }
                    else if (s.substring(l+1).equals("T") || s.substring(l+1).equals("t"))
				        DBAbsoluteStereo = 0; 
                    else if (s.substring(l+1).equals("C") || s.substring(l+1).equals("c"))
                        DBAbsoluteStereo = 1;
                    else if (s.substring(l+1).equals("A") || s.substring(l+1).equals("a"))
                        DBAbsoluteStereo = 2;                        
				    else {
				        System.err.println("error: unknown DBAbsoluteStereo flag:"+s);
				        System.err.println("Use -h for help.");
				        exit(1); 
				    }
				}
                else if (s.startsWith("--and")) 
                {
                    andMultipleQueries = true;
                }
                else if (s.startsWith("--or")) 
                {
                    andMultipleQueries = false;
                }
				else if (s.equals("--allHits")) 
                {
				    allHits = true;
                }
                else if (s.equals("--expression")) 
                {
					// The expression argument must be followed by its value; otherwise the tool
					// exits with code 1.
					if (i >= args.length - 1)
					{
						System.err.println("error: No expression is specified!");
						exit(1);
					}
					i++;
                    String filter = args[i];
                    try {
                        // The value is first read as a file path; if that fails with an
                        // IOException, the value itself is used as the expression text.
                        expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
                    }
                    catch (IOException exc) {
                        expression = filter;
                    }
                }
				else if (s.equals("--config"))
				{
					if (i >= args.length - 1)
					{
						System.err.println("error: No config file is specified!");
						exit(1);
					}
					i++;
					expressionConfigFile = args[i];
				}
				else if (s.equals("--standardize")) 
                {
					// Skips the value that belongs to --standardize, because the superclass has
					// already consumed it.
					i++;
                    // handled by the superclass
				}
                else {
                    // Only a message is printed here; parsing goes on with the next argument.
                    System.err.println("error: unknown option:"+s);
                }
			}
			else if (s.charAt(0) == '-') // option(s)
			{			
				// Short flags can be grouped, e.g. "-nv" sets listNonHits and increments verbose;
				// flags that read a following argument move i forward.
				for (int j = 1; j < s.length(); j++)
				{
					char c = s.charAt(j);
					switch (c)
					{
						case '0': // no coordinate calculation
							cleanDim = 0;
							break;
						case '2': // 2D
							cleanDim = 2;
							forceCleaning = true;
							// Options follow only if at least two more characters come after the
							// '2'. For "-2:O2", j=1 and length 5, so 1 < 3, the next char is ':',
							// and cleanOpts becomes "O2"; j then jumps to the end so "O2" is not
							// read as flags.
							if (j < s.length() - 2)
							{
								c = s.charAt(j + 1);
								if (c == ':' || c == '=')
								{
									cleanOpts = s.substring(j + 2);
									j = s.length() - 1;
								}
							}
							break;
						case '3': // 3D
							cleanDim = 3;
							forceCleaning = true;
							// Same suffix handling as for '2', but for 3D coordinates.
							if (j < s.length() - 2)
							{
								c = s.charAt(j + 1);
								if (c == ':' || c == '=')
								{
									cleanOpts = s.substring(j + 2);
									j = s.length() - 1;
								}
							}
							break;
						case 'h': // help
							// No break follows, because exit never returns normally: it either
							// ends the JVM or throws.
							System.out.println(strhelp);
							exit(0);
						case 'H': // format help
							System.out.println(fmthelp);
							exit(0);
						case 'v': // verbose
							verbose++;
							break;
						case 'S': // standardize
							// The standardizer value was consumed by the superclass, so it is
							// skipped here.
							i++; // handled by the superclass
                            break;
						case 'c': // configFile
						    // A config file name must follow -c; it is only used when an
						    // expression is also set.
						    if (i >= args.length - 1)
						    {
						        System.err.println("error: No config file is specified!");
						        exit(1);
						    }
						    i++;
						    expressionConfigFile = args[i];
						    break;
						case 'd': 
						    daylightAromatization = true;
						    break;
						case 'e': // expression
                        {
						    if (i >= args.length - 1)
                            {
                                System.err.println("error: No expression is specified!");
                                exit(1);
                            }
						    i++;
						    String filter = args[i];
						    try {
						        // As with --expression, a readable file supplies the expression
						        // and any other value is taken literally.
						        expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
						    }
						    catch (IOException exc) {
						        expression = filter;
						    }
						    break;
                        }
                        case 'f': // output format
							try
							{
								// Takes the next argument; any failure, such as running off the
								// end of args, is reported as a missing format. For "smiles:0",
								// outfmt becomes "smiles".
								outfmtWithOpts = args[++i];
								int k = outfmtWithOpts.indexOf(':');
								outfmt = outfmtWithOpts.substring(0, k >= 0 ? k : outfmtWithOpts.length());
							}
							catch (Throwable t)
							{
								System.err.println("error: output format not specified");
								exit(1);
							}
							break;
						case 'g': // ignore error
							// Accepted so it is not reported as unknown; the ignoreError flag
							// itself comes from the superclass.
							break;
						case 'n': // list-nonhit
							listNonHits = true;
							break;
						case 'o':
							// Only one -o is allowed; the file is opened (and created) during
							// parsing, before any search runs.
							if (ostream != null) // if not default
							{
								System.err.println("error: more than one output file specified");
								exit(1);
							}
							if (i >= args.length - 1)
							{
								System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
								exit(1);
							}
							try
							{
								ostream = new FileOutputStream(args[++i]);
							}
							catch (IOException ex)
							{
								System.err.println(s.concat(": cannotopen for writing"));
								exit(1);
							}
							break;
						case 'q':
                        {
							String query = null;
                            String source = null;
                            boolean isSmartsQuery = true;
							try
							{
								query = args[++i];
							}
							catch (Throwable t)
							{
								System.err.println("error: query not specified");
								exit(1);
							}
                            
                            // Splits the argument into the query text or path and an optional
                            // format-with-options part.
                            String[] ss = MFileFormatUtil.splitFileAndOptions(query);
                            query = ss[0];
                            
                            source = query;
                            
                            // For a file query, the whole file is read into a string and parsed
                            // later in init; files with SMILES extensions are marked as
                            // non-SMARTS.
                            if(MFileFormatUtil.isURLOrFileName(query)) 
                            {
                                // reading a query from a file
                                StringBuffer sb = new StringBuffer();
                                try {
                                    File f = new File(query);
                                    if (ss[1] == null) {
                                        // Without explicit options, a format is taken from the
                                        // file name when MFileFormatUtil can tell it.
                                        ss[1] = MFileFormatUtil.getUnguessableFormat(f.getName());
                                    }
                                    LineNumberReader r = new LineNumberReader(new InputStreamReader(new FileInputStream(f)));
                                    for (String line = null; (line = r.readLine()) != null; ) {
                                        sb.append(line + "\n");
                                    }
                                    if (f.getName().endsWith(".smiles") || f.getName().endsWith(".smi")
                                            || f.getName().endsWith(".cxsmiles") || f.getName().endsWith("cxsmi")) {
                                        isSmartsQuery = false;
                                    }
                                    r.close();
                                }
                                catch (Exception ex) {
                                    System.err.println("error: query file " + query + " is not available");
                                    exit(1);
                                }
                                query = sb.toString();
                            }
                            else if (searchType == 5 ||
                                    (ss[1] != null && ss[1].startsWith("smiles")) ||
                                    useTautomerSearch) {
                                isSmartsQuery = false;
                            }
							// These four appends keep the parallel query vectors aligned by index.
							smartsQuery.addElement(new Boolean(isSmartsQuery));
							queries.addElement(query);
							queryOptions.addElement(ss[1] == null ? "" : ss[1]);
                            querySources.addElement(source);
							break;

                        }
						case 's':
                        {
							// The SMILES text becomes an in-memory input stream. "-s CCO" gets the
							// options "cxsmiles:", and options without a format name get
							// "cxsmiles:" put in front.
							String sml = args[++i];
                            String[] smiopts = MFileFormatUtil.splitFileAndOptions(sml);
							byte[] data = smiopts[0].getBytes();
							inFiles.addElement(new ByteArrayInputStream(data));
                            if (smiopts[1] == null) {
                                smiopts[1] = "cxsmiles:";
                            }
                            else {
                                String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(smiopts[1]);
                                if (fmtopts[0] == null){
                                    smiopts[1] = "cxsmiles:"+fmtopts[1];
                                }
                            }
							inOptions.addElement(smiopts[1]);
							break;
                        }                            
                        case 't': // search type
							// Needs at least two characters after 't'. For "-t:i:0.2", j=1,
							// substring(3) is "i:0.2", which starts with "i", and substring(5)
							// gives threshold 0.2.
							if (j < s.length() - 2) 
                            {
								c = s.charAt(j + 1);
								if (c == ':' || c == '=')
								{
									if (s.substring(j+2).equals("s"))
									    searchType = 2;
									else if (s.substring(j+2).equals("e"))
									    searchType = 4;
									else if (s.substring(j+2).equals("ef"))
									    searchType = 7;
									else if (s.substring(j+2).equals("u"))
									    searchType = 6;
									else if (s.substring(j+2).equals("p"))
                                        searchType = 5;									    
									else if (s.substring(j+2).startsWith("i"))
									{
									    searchType = 3;
									    if (s.length() > j + 4){
											String num = s.substring(j+4);
									        dissimilarityThreshold = new Float(num).floatValue();
									    }
									}                                    
                                    else if (s.substring(j+2).equals("c")) // count hits
                                        searchType = COUNTHITS;                                    
                                    else if (s.substring(j+2).equals("d")) { // handled by rgdecomp 
                                        System.err.println("error: rgroup decomposition is moved to a separate tool");
                                        System.err.println("       run rgdecomp instead of jcsearch");
                                        exit(1);
                                    }
									else {
  									    System.err.println("error: unknown search type");
									    exit(1);
									}
									// Consumes the rest of the argument so the type letters are
									// not parsed as further flags.
									j = s.length() - 1;
								}
							}
							break;
						default: // unknown
							System.err.println("Unknown option: -" + c);
							System.err.println("Use -h for help.");
							exit(1);
					}
				}
			}
			else if (s.startsWith("DB:"))  // database
			{
			    // Kept as a string; convert sees the "DB:" prefix and runs the database search
			    // when it reaches this entry.
			    inFiles.addElement(s);
                inOptions.addElement("");                       
            }
			else // filename
			{
                // Any format options are stored at the same index as the file name.
                String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                inFiles.addElement(ss[0]);
                inOptions.addElement(ss[1] == null ? "" : ss[1]);				
				try
				{
					// Probes the argument with an open; a missing file passes silently here, and
					// other I/O errors end the tool.
					InputStream is = new FileInputStream(s);
					is.close();
				}
				catch (FileNotFoundException ex) // we don't throw this...
				{}
				catch (IOException ex)
				{
					System.err.println(s.concat(": cannot open"));
					exit(1);
				}
			}
		}
        if(listNonHits) {
            // Because convert0 negates matches under -n, flipping AND/OR applies De Morgan's law:
            // with --and, a hit is a molecule that matches no query; with --or, one that misses at
            // least one query.
            andMultipleQueries = !andMultipleQueries;
        }
		// With no inputs named, standard input is read.
		if (inFiles.size() == 0)
		{
		    inFiles.addElement(System.in);
		    inOptions.addElement("");
		}
		if (ostream == null) ostream = System.out;
	}

	private void init() throws IOException
	{
		// -1 marks "before the first input" and "before the first molecule"; convert increments
		// both before use.
		inFileIndex = -1;
		inMolIndex = -1;
		outMolIndex = 0;
        hasMoreMols = false;

		// Autoflush makes each println from writeObject reach the stream right away, interleaved
		// with exporter output.
		printwr = new PrintWriter(ostream, true);
		exporter = new MolExporter(ostream, outfmtWithOpts);
		if (queries.size() == 0)
		{
			System.err.println("jcsearch: Warning: no query specified.");
		}
		String source = null;
        int molInSource = 1;
		// Each query text may hold several molecules; all of them are read and appended to
		// queryStructures.
		for (int j = 0; j < queries.size(); j++)
		{
			try
			{
                String inFormat = (String)queryOptions.elementAt(j);
				ByteArrayInputStream sr = new ByteArrayInputStream(((String)queries.elementAt(j)).getBytes());
			    source = (String)querySources.elementAt(j);
                // Counts for the error message: if the first read fails, the report says molecule
                // 1; after one successful read it says molecule 2.
                molInSource = 1;
                MolInputStream qmis;
                if (!inFormat.equals("")) {
                    qmis = new MolInputStream(sr, inFormat); 
                }
                else {
                    qmis = new MolInputStream(sr);
                }                
				MolImporter qmolimp = new MolImporter(qmis);
				// Query mode is used for SMARTS queries, except in similarity and perfect search.
				if (((Boolean)smartsQuery.elementAt(j)).booleanValue() && searchType != 3 && searchType != 5) {
					qmolimp.setQueryMode(true);
				}
				
                Molecule queryStructure = qmolimp.read();
				while (queryStructure != null) 
                {
					molInSource++;
					// Has an effect only in similarity mode; the other modes standardize through
					// msearch.
					standardize(queryStructure, true);
					queryStructures.addElement(queryStructure);
                    queryStructure = qmolimp.read();
				}
			}
			catch (IOException e)
			{
                String errorMsg = "Error in " + source + " at molecule " + molInSource + ".";
          		System.err.println(errorMsg);
                System.err.println(e.getMessage());				
                exit(1);
			}
        }
		// The fingerprint parameters (16, 2, 6) must match those used for targets in
		// containsQuery, or the Tanimoto values would compare different fingerprints.
		if (searchType == 3) {
            int count = queryStructures.size();
		    queryFP = new byte[count][];
		    for (int x = 0; x < count; x++) {
		        queryFP[x] = (new MolHandler((Molecule) queryStructures.get(x))).generateFingerprintInBytes(16, 2, 6);
		    }		    
		}
		// msearch is always created here, so after init the null test in convert0 never lets every
		// molecule through.
		msearch = new StandardizedMolSearch();
		try {
  		    // queryStandardizer comes from the superclass; when set it is given to msearch for
  		    // both query and target.
  		    if (queryStandardizer != null) {
		        msearch.setStandardizer(queryStandardizer, true, true);
		    }
		    if (expression != null) 
			{
			    if (expressionConfigFile != null) 
                {
			        // The config file is applied before the filter expression is set.
			        msearch.setFilterConfig(new File(expressionConfigFile));
			    }
			    msearch.setFilter(expression);
		    }
		} catch (SearchException e) {
			e.printStackTrace();
			exit(1);
        }
	}
    
    /**
     * used only with fingerprint searching 
     * 
     * @param m the molecule to standardize
     * @param query true for a query, false for a target
     */
    private void standardize(Molecule m, boolean query)
    {
        // Applies TableInfo standardization only for similarity search, choosing the query or the
        // target standardizer by the flag.
        if (searchType == 3){
            TableInfo.standardize(m, query ? queryStandardizer : targetStandardizer, false);
        }
    }
        
    private String currentFileName()
    {
        // For stream entries with no name, returns a 1-based label, e.g. "file 1" for index 0.
        if (inFileIndex >= 0 && inFileIndex < inFiles.size()) {
            Object o = inFiles.elementAt(inFileIndex);
            if (o instanceof String)
                return (String)o;
            else if (o instanceof File) 
                return ((File)o).getPath();
            else
                return "file "+(inFileIndex+1);
        }
        else{
            return "";
        }
    }

	/**
	 * Makes the conversion.
	 * @exception IOException
	 * @return true if there are more molecules to process
	 */
	public synchronized boolean convert() throws IOException, SearchException
	{		
            // A previous call stopped in the middle of an input, so the next molecule is read from
            // it; once it runs dry the per-file stats are printed and the counters reset.
            if(hasMoreMols) {
                inMolIndex++;
                hasMoreMols = convert0();
                if (!hasMoreMols)
                {
                    if (verbose > 0 && inFileIndex >= 0)
                    {
                        if (verbose > 1) {
                            System.err.print("... " + currentFileName() + ": ");
                        }
                        System.err.println("found/processed = " + outMolIndex + "/" + inMolIndex);
                    }
                    inMolIndex = -1;
                    outMolIndex = 0;
                    mis.close();
                }
            }
            // Opens the next inputs until one yields a molecule, none remain, or maxResults is
            // reached; empty inputs are passed over with their stats printed.
            while (!hasMoreMols && inFileIndex < inFiles.size() - 1 && totalMolIndex < maxResults)
            {
                inFileIndex++;
                Object in = inFiles.elementAt(inFileIndex);
                String format = (String)inOptions.elementAt(inFileIndex);
                
                if (in instanceof InputStream)
                {
                    // A MolInputStream is used as is; other streams are wrapped with the stored
                    // format, or left to detect their own format.
                    if (in instanceof MolInputStream)
                    {
                        mis = (MolInputStream)in;
                    }
                    else if (!format.equals(""))
                    {
                        mis = new MolInputStream((InputStream)in, format); 
                    }
                    else {
                        mis = new MolInputStream((InputStream)in); 
                    }
                    if (verbose > 1) 
                    {
                        System.err.println("Reading file "+(inFileIndex+1)+" ("+mis.getFormat()+" format) ... ");
                    }
                }
                else if (in instanceof File)
                {
                    File f = (File)in;
                    if(format.equals("")){
                        format = MFileFormatUtil.getUnguessableFormat(f.getName());
                    }
                    mis = new MolInputStream(new FileInputStream(f), format);
                    if (verbose > 1) 
                    {
                        System.err.println("Reading file "+(inFileIndex+1)+": "+f.getPath()+" ("+mis.getFormat()+" format) ... ");
                    }                    
                }
                else if (in instanceof String)
                { 
                    // DB table name
                    if (((String)in).startsWith("DB:")) 
                    {        
                        String sin  = (String)in;
                        tableName = sin.substring(3,sin.length());
                        SettingsHandler settingsHandler = null;
                        try {
                            settingsHandler = new SettingsHandler();                        
                            props = settingsHandler.getSettings();
                        }
                        catch (IOException exc)
                        {
                            System.err.println("Cannot read properties file ");
                            exit(1);
                        }
                        
						conh = new ConnectionHandler();					
						if (!conh.loadValuesFromProperties(props)) 
						{
							System.err.println("More properties needed to make the connection.");
							exit(1);
						}
						try
						{
							conh.connect();
							if (!DatabaseProperties.propertyTableExists(conh)) {
								DatabaseProperties.createPropertyTable(conh);
								System.err.println("Table " + conh.getPropertyTable()
										+ " has been created." + lineSep
										+ "It will store information on tables containing structures."
										+ lineSep
										+ "If necessary, please grant read/write"
										+ " access rights on this table to users." + lineSep);
							}
						}
						catch (Exception exc)
						{
							System.err.println("Cannot connect:");	
							exc.printStackTrace();						
                            exit(1);
						}
                        if (conh != null){
                            searchInDatabase();                                        
                        }
						
						// Returning false ends run's loop, so inputs listed after a DB entry are
						// not read.
						return false;
                    }                    
                    // A string that is not a file name or URL is parsed as inline structure text,
                    // by default in cxsmiles format.
                    if (!MFileFormatUtil.isURLOrFileName((String)in)){
                        String s = (String)in;
                        if (format.equals(""))
                            format = "cxsmiles";
                        mis = new MolInputStream(new ByteArrayInputStream(s.getBytes()), format);
                    }
                    else {
                        String s = (String)in;
                        if (format.equals("")){
                            format = MFileFormatUtil.getUnguessableFormat(s);
                        }
                        
                        // An empty format means the name gave no hint, so the stream detects the
                        // format itself.
                        if (format!=null&&format.equals("")){
                            mis = new MolInputStream(new FileInputStream(s));
                        }
                        else {
                            mis = new MolInputStream(new FileInputStream(s), format);
                        }
                        if (verbose > 1) 
                        {
                            System.err.println("Reading file "+(inFileIndex+1)+" "+s+" ("+mis.getFormat()+" format) ... ");
                        }
                        
                    }
                }
                else {
                    throw new IOException("internal error:bad object type in files vector: "+in.getClass().getName());
                }
                String infmt = mis.getFormat();
                // Gzip input is unwrapped and the format detected again from the decompressed
                // data.
                if(infmt.equals("gzip")) {
                    mis = new MolInputStream(new GZIPInputStream(mis));
                    infmt = mis.getFormat();
                }
                molimp = null;
                try
                {
                    molimp = new MolImporter(mis);
                }
                catch (IOException ex)
                {
                    // A MolFormatException is tolerated only when the output format equals the
                    // input format; molimp then stays null, convert0 returns false, and the input
                    // counts as finished.
                    if (!(ex instanceof MolFormatException) ||
                            !this.outfmt.equals(infmt)) {
                        throw ex;
                    }
                }
                // Moves from -1 to 0 for the first molecule of the newly opened input.
                inMolIndex++;
                hasMoreMols = convert0();
                if (!hasMoreMols)
                {
                    if (verbose > 0)
                    {
                        if (verbose > 1) {
                            System.err.print("... " + currentFileName() + ": ");
                        }
                        System.err.println("found/processed = " + outMolIndex + "/" + inMolIndex);
                    }
                    inMolIndex = -1;
                    outMolIndex = 0;
                    mis.close();
                }
            }
            return hasMoreMols;
            
	}
	
    private synchronized boolean convert0() 
        throws IOException, SearchException
    {
        // Returns true whenever a molecule was read, whether a hit, a non-hit or an error marker,
        // so run counts every molecule read; returns false at end of input or once maxResults hits
        // are written.
        if (molimp != null)
        {
            Molecule m = molbuf;
            // With ignoreError, a bad record comes back as a marker molecule, which is reported
            // instead of thrown.
            if ((m = ConfigTools.readMol(molimp, ignoreError)) != null)
            {
                if (ConfigTools.isReadErrorMol(m))
                {
                    printError(ConfigTools.getReadErrorMessage(m),verbose);
                }
                else
                {
                    boolean writeIt = msearch == null || containsQuery(m);
                    if (listNonHits) {
                        // Under -n the result is inverted so non-hits are written and counted.
                        writeIt = !writeIt;
                    }
                    if (writeIt) {
                        outMolIndex++;
                        totalMolIndex ++;
                        // Count mode only counts; nothing is exported per molecule.
                        if (searchType != COUNTHITS) { // not to display every molecule
                            String infmt = (String)m.getProperty("informat");
                            // Drops options from the input format name, e.g. "smiles:x" becomes
                            // "smiles".
                            int colon = infmt != null ? infmt.indexOf(':') : -1;
                            if (infmt != null && colon >= 0)
                                infmt = infmt.substring(0, colon);
                            // Coordinates are computed when MolHandler.isDaylightFormat holds for
                            // the input format but not the output format, unless -0 set cleanDim
                            // to 0.
                            boolean cleanNeeded = cleanDim > 0 && infmt != null && MolHandler.isDaylightFormat(infmt) &&
                                !MolHandler.isDaylightFormat(this.outfmt);
                            if (forceCleaning || cleanNeeded) {
                                m.clean(cleanDim, cleanOpts);
                            }
                            try
                            {
                                exporter.write(m);
                            }
                            catch (Exception e)
                            {
                                // Without ignoreError an export failure stops the run; with it, an
                                // error line is written into the output and reading goes on.
                                if (!ignoreError) throw new SearchException(e.getMessage());
                                String o = "Export error when writing molecule "+
                                    outMolIndex+": "+e.getMessage();
                                writeObject(o);
                            }
                            // Checked right after each write, so exactly maxResults hits are
                            // output.
                            if (totalMolIndex >= maxResults) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    private void searchInDatabase() 
    {
        if (verbose > 0) 
        {
            System.out.println("Searching in database table " + this.tableName + "\n");
        }
        // Search settings are copied from the command line into a JChemSearch that waits for the
        // result.
        JChemSearch searcher = new JChemSearch();
        searcher.setConnectionHandler(conh);
        searcher.setStructureTable(this.tableName);
        searcher.setSearchType(2);
        searcher.setWaitingForResult(true);
        searcher.setResultTableMode(0);
        if (verbose > 1) {
            searcher.setInfoToStdError(true);
        }
        // Count mode runs as a substructure search; the count comes from getResultCount.
        if (searchType == COUNTHITS) {
            searcher.setSearchType(2);
        }
        else {
            searcher.setSearchType(searchType);
        }
        searcher.setDissimilarityThreshold(dissimilarityThreshold);        
        searcher.setAbsoluteStereo(DBAbsoluteStereo);
		if (expression != null)
		{
			if (expressionConfigFile != null)
			{
				searcher.setFilter(expression);
				searcher.setFilterConfigFileName(expressionConfigFile);
			}
			else
			{	
				searcher.setFilter(expression);
			}
		}

		if (useExactStereoSearch) {
			searcher.setExactStereoMatching(exactStereoSearch);
		}
		if (useStereoSearch) {
			searcher.setStereoSearch(stereoSearch);
		}
		if (useTautomerSearch) {
			searcher.setTautomerSearch(true);
		}

		setJChemSearchParameters(searcher);

		Molecule query;
        // Only the first query structure is used against the database, and null is passed when no
        // query was given.
        if (queryStructures.size() > 0) {
            query = (Molecule)queryStructures.elementAt(0);
        }
        else {
            query = null;
        }
        searcher.setQueryStructure(query);
        searcher.setReturnsNonHits(listNonHits);
        // The limit is forwarded only when --maxResults was given.
        if (maxResults != Integer.MAX_VALUE) {
            searcher.setMaxResultCount(maxResults);
        }
        try {
        	searcher.run();          
        } catch (Exception e) {
        	e.printStackTrace();
        	exit(1);
        }
        try {
            if (searchType == COUNTHITS) {
                // The database count replaces totalMolIndex, and run prints it.
                totalMolIndex = searcher.getResultCount();
            }
            else {
                if( searcher.getResultCount() != 0) 
                {
                    Connection con = conh.getConnection();
                    MolHandler mh = new MolHandler();
                    // Each hit id is looked up again to fetch its stored structure; column 2 holds
                    // the structure bytes, which are decoded as ASCII and parsed.
                    for (int i = 0;i<searcher.getResultCount();i++) 
                    {
                        int id = searcher.getResult(i);
                        
                        String tableName = searcher.getStructureTable();
                        String sql = "SELECT "+tableName+".cd_id, "
                            + tableName + ".cd_structure "
                            + "FROM "+ tableName + " "
                            + "WHERE "+tableName+".cd_id = "+id;
                        
                        Statement stmt = null;
                        ResultSet rs = null;
                        stmt = con.createStatement();
                        rs = stmt.executeQuery(sql);
                        
                        if(rs.next()) {
                            byte []struc =  DatabaseTools.readBytes(rs,2);
                            String dbMolfile = new String(struc,"ASCII");
                            mh.setMolecule(dbMolfile);
                            // The row id is attached to the exported molecule as the CD_ID
                            // property.
                            mh.getMolecule().setProperty("CD_ID", Integer.toString(id));
                            outMolIndex++;
                            String infmt = (String)mh.getMolecule().getProperty("informat");
                            int colon = infmt != null ? infmt.indexOf(':') : -1;
                            if (infmt != null && colon >= 0)
                                infmt = infmt.substring(0, colon);
                            // Uses the same coordinate-cleaning rule as convert0.
                            boolean cleanNeeded = cleanDim > 0 && infmt != null && MolHandler.isDaylightFormat(infmt) &&
                                !MolHandler.isDaylightFormat(this.outfmt);
                            if (forceCleaning || cleanNeeded) {
                                mh.getMolecule().clean(cleanDim, cleanOpts);
                            }
                                          
                            try
                            {
                                exporter.write(mh.getMolecule());
                            }
                            catch (Exception e)
                            {
                                // When rethrown, the outer catch prints the stack trace and exits
                                // with code 1.
                                if (!ignoreError) throw e;
                                String o = "Export error when writing molecule "+
                                    outMolIndex+": "+e.getMessage();
                                writeObject(o);
                            }
                        }
                        rs.close();
                        stmt.close();
                    }
                    if (searcher.isMaxResultCountReached()) {
                        System.out.println("(Maximum hits reached)\n");
                    }    
                    if (searcher.isMaxTimeReached()) {
                        System.out.println("(Maximum searching time reached)\n");
                    }                                
                }
                if (verbose >= 1) {
                    System.err.println("Found " + searcher.getResultCount() + " hits in table " + this.tableName + ".");
                }            
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exit(1);
        }
        // hadDB tells run to skip its "molecules processed" summary, since convert returned false
        // without counting hits.
        conh = null;
                        
        hadDB = true;
    }
    
    private void setJChemSearchParameters(JChemSearch searcher) {
        // Each entry from the superclass is a pair {option id, value}; id 9 is routed to
        // setVagueBondLevel and all others to setOption.
        for (int i = 0; i < searchIntOptions.size(); i++) {
            int ints[] = (int[])searchIntOptions.get(i);
			switch (ints[0]) {
				case 9: { // vague bond recognition level
					searcher.setVagueBondLevel(ints[1]);
				} break;
				default: {
					searcher.setOption(ints[0], ints[1]);
				}
			}				
        } 
    }
    
    private void writeObject(Object o)
            throws IOException
    {
	    if (o == null) return;
		// Strings are written as text through printwr, and byte arrays go straight to ostream.
		if (o instanceof String)
		{
			String s = (String)o;
			if (textmode)
			{
				// Prints each '\n'-separated piece on its own line: "a\nb" prints "a" then "b",
				// and a trailing '\n' adds no empty line.
				int index = 0;
				do
				{
					int eolindex = s.indexOf('\n', index);
					if (eolindex == -1) eolindex = s.length();
					printwr.println(s.substring(index, eolindex));
					index = eolindex + 1;
				}
				while (index < s.length());
			}
			else
			{
				printwr.print(s);
				// Adds a newline when missing, so each message ends its own line.
				if (!s.endsWith("\n")) printwr.print("\n");
				printwr.flush();
			}
		}
		else if (o instanceof byte[])
		{
			byte[] d = (byte[])o;
			ostream.write(d);
			ostream.flush();
		}
    }
	private boolean containsQuery(Molecule m) throws SearchException
	{
        // Works on a clone so that standardization done for matching does not change the molecule
        // that convert0 exports.
        Molecule m1 = (Molecule)m.clone();
		prepareMolSearch(m1);

        int qn = queryStructures.size();
        // With no query structures, the expression alone decides the match; it is compiled once
        // and evaluated against each target.
        if (qn == 0 && expression != null)
        {
            try
            {
                if (evaluator == null)
                {
                	evaluator = new Evaluator();
                	context = new MolContext();
                	jep = evaluator.compile(expression, MolContext.class);
                }

	            context.setMolecule(m1);
	            boolean match = jep.evaluate_boolean(context);
	            return match;
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                throw new SearchException(e.getMessage());
            }    
        }
        
        for (int i = 0; i < qn; i++) {
            boolean match;
            // Similarity uses the precomputed query fingerprint: a Tanimoto of 0.75 gives
            // dissimilarity 0.25, which is a match under the default threshold of 0.3.
            if (searchType == 3) { // similarity search
                MolHandler mh = new MolHandler(m1);
                byte[] targetFP = mh.generateFingerprintInBytes(16, 2, 6);
                double dissim = 1 - Similarity.getTanimoto(queryFP[i], targetFP);
                match = dissim <= dissimilarityThreshold;
            }
            else {
                // With several queries, msearch must switch query before each test; a single query
                // is set only before the first target.
                if (qn > 1 || firstQuery) {
                    Molecule query = (Molecule)queryStructures.elementAt(i);
                    msearch.setQuery(query);
                    firstQuery = false;
                }                    
                if (allHits) {
                    // findAll returns every mapping or null; for output, a header is written and
                    // each mapping is then listed by sprintHits.
                    int[][] hit = msearch.findAll();
                    match = (hit != null);
                    try {
                        if (searchType != COUNTHITS) {
                            if (match) {
                                StringBuffer sb = new StringBuffer(200);
                                final int hl = hit.length;
                                writeObject("    Query "+
                                        (qn > 1 ? (i+1)+" " : "") +
                                        "has "+hl+
                                        (hl == 1 ? " match:" : " matches:"));
                                sprintHits(hit, sb);
                            }
                        }
                        // count all hits
                        else {
                            if (match) {
                                // Count mode adds all matches but one here, since convert0 adds
                                // one more: 3 matches gives +2 here and +1 there. It returns at
                                // once without testing later queries.
                                totalMolIndex += hit.length - 1;
                                return true;
                            }
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        exit(1);
                    }
                }
                else {
                    match = msearch.isMatching();
                }
            }
            // AND fails on the first query that does not match, and OR succeeds on the first that
            // does.
            if (andMultipleQueries) {
                if(match) continue;
                return false;
            }
            else { // query1 OR query2 ...
                if (match) {
                    return true;
                }
                continue;
            }
        }
        // After the loop, AND means every query matched (trivially so with none), and OR means
        // none did.
        if (andMultipleQueries) {
            return true;
        }
        else {
            return false;
        }
    }
                
    private void prepareMolSearch(Molecule m) 
    {
        // Reapplied before every target; count mode searches as substructure (2).
        if (searchType == COUNTHITS) {
            msearch.setSearchType(2);
        }
        else {
            msearch.setSearchType(searchType);
        }
        // Applies the search options collected by the superclass.
        setSearchParameters(msearch);
	    if (verbose > 2)
	    {
	        msearch.setVerbose(true);
	        System.out.println("verbose");
	    }
        // Targets use the target standardizer, which has effect only in similarity mode.
        standardize(m, false);
        msearch.setTarget(m);
    }
    
    private void sprintHits(int[][] hit, StringBuffer sb)
            throws IOException
    {
        // Writes one line per mapping, with atom indices changed to 1-based and each padded to
        // width 4: mapping {0, 5} gives "        Match 1:[    1,   6 ]".
        for (int j = 0; j < hit.length; j++)
        {
            sb.setLength(0);
            sb.append("        Match "+(j + 1)+":");
            sb.append("[ ");
            for (int k = 0; k < hit[j].length; k++)
            {
                String si;
                // Integer.MIN_VALUE is printed as "-1".
                if (hit[j][k] == Integer.MIN_VALUE)
                {
                    si = "-1";
                }
                else
                {
                    // Negative indices move away from zero by one, so -1 prints as -2.
                    si = Integer.toString(hit[j][k] >= 0 ? hit[j][k] + 1 : hit[j][k] - 1);
                }
                if (si.length() < 4)
                {
                    for (int l = 0; l < 4 - si.length(); l++) sb.append(" ");
                }
                sb.append(si);
                sb.append(",");
            }
            // Turns the last comma into a space before the closing bracket.
            sb.setCharAt(sb.length() - 1, ' ');
            sb.append("]");
            writeObject(sb.toString());
        }
    }
    
    /**
     * Returns (output) file pointer.
     */
    public long otell() throws IOException
    {
        if (oraf == null) throw new IOException("Search cannot determine output file position");
        // Reports the position in oraf.
        return oraf.getFilePointer();
    }

    /**
     * Closes the output file.
     */
    public void close() throws IOException
    {
        if (oraf == null) throw new IOException("Search cannot close file opened by someone else");
        oraf.close();
    }

    private void printError(Exception ex, int verbose) {
    	printError(ex, ex.getMessage(), verbose);    	
    }
    
    private void printError(String msg, int verbose) {
    	printError((Exception)null, msg, verbose);
    }
    
    private void printError(Exception ex, String msg, int verbose)
    {
       	// Builds a prefix with the input's name (for String and File entries only), its line
       	// count, and the 1-based molecule number when inMolIndex is above 0.
       	Object o = inFiles.elementAt(inFileIndex);		
     	String s = "";
		if (o instanceof String)
			s += (String)o + ":";
		else if (o instanceof File) 
			s += ((File)o).getPath() + ":";

        if (mis != null)
        {
               s += mis.getLineCount() + ": error in molecule";
               if (inMolIndex > 0)
                       s += " " + (inMolIndex + 1);
               s += ":";
        }
        // Above level 1, the prefix is printed with a stack trace instead of the message;
        // otherwise prefix and message share one line.
        if (verbose > 1) {
        	System.err.println(s);
        	if (ex != null) {
        		ex.printStackTrace();
        	}
        } 
        else {
           if (s.length() != 0) s += " ";
           System.err.println(s + msg);
        }
    }
	
	private int run()
	{
	    // n counts the convert calls that returned true, which is the number of molecules read,
	    // not the number of hits.
	    hadDB = false;
		int n = 0;
		try
		{
			while (convert())
				n++;
            // In count mode the total is the only output.
            if (searchType == COUNTHITS) {
                writeObject(Integer.toString(totalMolIndex));
            }
			// Standard output is left open; a file given with -o is closed here.
			if (ostream != System.out) ostream.close();
        }
		catch (IOException ex)
		{
		    printError(ex, verbose);
			return 1;
		}
		catch (SearchException sex) 
		{
			printError(sex, verbose);
			return 1;
		}
		finally {
			try
			{
				// The exporter is closed in finally, so it is closed on error paths too.
				exporter.close();
			}
			catch (IOException e)
			{
				printError(e, verbose);
			}			
		}
		// The summary is skipped after a database search, since n does not count database hits.
		if (verbose > 0 && !hadDB)
		{
			if (n == 0)
			    System.err.println("No structures found.");
			else
			{
			    System.err.print(n + " molecule");
			    if (n > 1) System.err.print("s");
			    System.err.println(" processed.");
			}
		}
		return 0;
	}
	
	public static void main(String[] args)
	{
		// no arguments: print help
		if (args.length == 0)
		{
			// With no arguments, prints the help and returns without calling exit.
			System.out.println(strhelp); return;
		}

		int ecode = 0;
		Search mc = new Search();
		try
		{
			mc = new Search();
			// Order matters: parameters fill the vectors, init builds the queries and the search,
			// and run processes the inputs.
			mc.setParameters(args);
			mc.init();
			ecode = mc.run();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ecode = 1;
		}
		// When exit is disallowed, this final call throws even for code 0, so a mainWithoutExit
		// caller always sees a RuntimeException carrying the code.
		exit(ecode);
	}
    
	private static void exit(int exitCode) {
		// When disallowed, throws instead, so exit calls made during parsing reach main's catch
		// and end with code 1.
		if (isExitAllowed) {
			System.exit(exitCode);
		} else {
			throw new RuntimeException("jcsearch exit:" + exitCode);
		}
	}
	
	public static void mainWithoutExit(String[] args) {
		// The flag is static and never set back here, so later calls to main in the same JVM also
		// throw instead of exiting.
		isExitAllowed = false;
		main(args);
	}

}
