/*
 * Runs the jcman command-line tool. main scans the argument array once: long options become
 * entries in a Properties object or table-creation settings, and single-letter words select one
 * command string. It then lays these values over the settings read by SettingsHandler, opens a
 * database connection and dispatches on the command's first letter to one helper. Static flags for
 * duplicate, empty, chiral-flag and stereo handling are set during parsing and read later by the
 * import and table-creation helpers, so parsing must finish before any helper runs. Most helpers
 * report failure by printing a stack trace and exiting the JVM with status 1.
 */
package beldetia.jchem;

import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableCreateDialogData;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.modules.LicenseManager;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The definition of the command line version.
 * Parses arguments and calls basic methods of JChem Manager
 */
public class Command {
    
    //A configuration file in the dot directory with the default login properties
    final static String configFile = new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();
    
    /**
     * Help line for Markush tables, spliced into strhelp; it is kept only when the license check
     * below succeeds.
     */
    static String markushHelp = "          --t:markush      for the storage of Markush structures\n";
    static {
        // Static initializers run in textual order, so this check finishes before strhelp below
        // concatenates markushHelp. If this block were moved after strhelp, the Markush line would
        // appear in the help whatever the license says.
        if (!LicenseManager.get().checkLicense("MarkushSearch")) {
            markushHelp = "";
        }
    }
    //The help text.
    private static String strhelp = "JChemManager " + VersionInfo.JCHEM_VERSION +
        ", (C) 2000-2006 Example Software Ltd." + "\n" +
	"Usage of GUI program:\n" +
	"        jcman\n" +
	"Usage of command line program:\n" +
	"        jcman <command> [options]\n" +
	"\n" +
	"Commands:\n" +
	"c <table>                  create table in database\n" +
	"t                          list structure tables\n" +
	"t <table>                  show information on a structure table\n" +
	"t <table> <row>            show the specified row\n" +
	"a <table> < file>           import (add molecules) from a file into a table\n" +
	"x <table> <format>         export table to standard output.\n" +
	"                           format:\n" + 
	"                               sdf (MDL SDfile)\n" +
	"                               mol (MDL Molfile)\n" +
        "                               rdf (MDL RDMolfile)\n" +
        "                               smi (Daylight smiles)\n" +
        "                               mrv (Marvin document)\n" + 
	"x <table> < file>           export a table into a file. (The format will be\n" +
        "                           determined from the extension:.sdf/.mol/.smi\n" +
        "                           /.rdf/.mrv)\n" +
	"x <table> < file> <field>[:<field>]\n" + 
	"                           exports specific fields from a table into a file\n" +
	"d <table>                  drop (remove) a structure table\n" +
	"u                          updates database structure and regenerates old\n" +
        "                           tables if necessary (typically after upgrade)\n" +        
	"r                          regenerate all structure tables\n" +
	"r <table>                  regenerate a structure table\n" +
	"s <table>                  calculates and prints statistics for table\n" +
        "m <table>                  miscellaneous operations on the specified table\n" +
	"\n" +
	"Options (general):\n" +
	"-h --help                  this help message\n" +
	"   --driver <JDBC driver>  the JDBC driver to use\n" +
	"   --dburl <url>           the database URL to connect\n" +
	"   --proptable <table>     the name of property table\n" +
	"-l --login <login>         login name\n" +
	"-p --password <password>   password\n" +
	"-s --saveconf              save settings into\n" +
        "\"" + configFile + "\"\n" +
	"\n" +
	"Options for table creation:\n" +
        "   --fplength <n>          fingerprint size in bits    (default: 512)\n" +
        "   --bits <n>              bits to be set for patterns (default: 2)\n" +
        "   --bonds <n>             pattern length              (default: 6)\n" +
	"   --coldefs <column defs> column definitions. If not empty, then syntax is\n"+
        "                               \", name1 type1, name2 type2, ...\"\n"+
        "                           see doc of CREATE TABLE on how to define columns\n"+
        "   --stconfig < file>       standardizer configuration. If not given, default\n"+
        "                           standardization is used.\n"+
        "   --relative              only treats as absolute stereo if chiral flag set.\n"+
        "   --ctcolcfg <cols-exprs> a semicolon separated list of pairs of\n" +
        "                           column names and Chemical Terms expressions.\n" +
        "                           Each pair specifies that the values of the given\n" +
        "                           column should be automatically calculated using\n" +
        "                           the given Chemical Terms expression.\n" +
        "                           In each pair, the column name and the\n" +
        "                           Chemical Terms expression is separated with\n" +
        "                           an equal sign ('=').\n" +
        "   --t:<type>              the type of the structure table\n" +
        "          --t:molecules    Specific structures, like single molecules,\n" +
        "                           mixtures, salts, polymers\n" +
        "          --t:any          All types of structures are allowed, but no\n" + 
        "                           structure type-specific searching\n" + 
        "          --t:reactions    single step reactions\n" +
                    markushHelp +
	"\n" +
	"Option for regeneration :\n" +
        "   --stconfig < file>       standardizer configuration. If not given, there is\n"+
        "                           no change in the standardizer configuration.\n"+
        "                           Specify \"reset_to_default\" to change to default\n"+
        "                           standardization.\n"+

	"\n" +
	"Options for import:\n" +
	"   --connect <connections> non-default SDFile and table field connections\n" +
	"                           (identical field names paired otherwise)\n" +
	"   --skip <n>              skip the first n molecules in SD file\n" +
	"   --lines <n>             check only the first n lines for field names\n" +
	"   --nodup                 does not import molecules already in database\n" +
	"   --noempty               does not import empty molecules\n" +
        "   --setchiralflag         sets chiral flag for MDL file formats.\n" +
	"   --diff                  does not import ANY molecules, only output\n" +
	"   --duplicates            write duplicate molecules to output\n" +
	"   --nonduplicates         write non-duplicate molecules to output\n" +
	"   --output                redirects output to a file (otherwise stdout)\n" +
	"\n" +
	"Options for export:\n" +
	"   --where <condition>     where clause. Example: --where \"cd_id<1000\"\n" +
	"\n" + 
        "Options for miscellaneous table management operations (command 'm'):\n" +
        "   --add-ctcolcfg <opt>    adds Chemical Terms expressions to existing user-\n" +
        "                           defined columns. <opt> has the same format as the\n" +
        "                           argument to the --ctcolcfg parameter of the 'c'\n" +
        "                           (create table) command. The columns specified\n" +
        "                           must have no Chemical Terms expression\n" +
        "                           assigned to them.\n" +
        "   --set-ctcolcfg <opt>    sets Chemical Terms expressions to existing user-\n" +
        "                           defined columns. <opt> has the same format as the\n" +
        "                           argument to the --ctcolcfg parameter of the 'c'\n" +
        "                           (create table) command. The columns specified may\n" +
        "                           have Chemical Terms expressions already assigned\n" +
        "                           to them.\n" +
        "   --del-ctcolcfg <opt>    removes the assignment of Chemical Terms expressions\n" +
        "                           from existing user-defined columns. <opt> is\n" +
        "                           a semi-colon-separated list of column names.\n" +
        "\n" +
        
	"Examples:\n" +
	"$ jcman c strdata --coldefs \", name CHAR(200), stock INTEGER\"\\\n" +
	"   --fplength 16 -l joe --driver org.gjt.mm.mysql.Driver\\\n" +
	"   --dburl jdbc:mysql://localhost/mydb -s\n" +
        "$ jcman c ctcols --coldefs \", logp numeric(18,9), rotbl_bnd_cnt numeric(1,0)\"\\\n" +
        "   --ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n" +
	"...\n" +
	"$ jcman a str3d str3d.sdf.gz\n" +
	"$ jcman a str3d str3d.sdf.gz --connect \"MOLNAME=NAME;PH=PH_VAL\"\n" +
	"$ jcman t\n" +
	"    Table name              Rows\n" +
	"  1 str3d                 198556\n" +
	"  2 testdata                4260\n" +
	"$ jcman t ncidata\n" +
	"    Column name     Type name\n" +
	"  1 cd_id           LONG\n" +
	"  2 cd_structure    BLOB\n" +
	"...\n" +
        " 18 cd_fp16         LONG\n" +
        "$ jcman m strtable --add-ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n" +
	"\n" +
        "See http://www.jchem-docs.example/jchem/doc/admin/index.html for more information." ;


    /**
     * Cleared by --nodup. importFromFile passes it to the Importer and, when it is false, adds a
     * "duplicates" count to the summary.
     */
    private static boolean duplicatesAllowed = true;
    /**
     * Cleared by --noempty. importFromFile passes it to the Importer and, when it is false, adds
     * an "empty" count to the summary.
     */
    private static boolean emptyAllowed = true;
    /**
     * Set by --setchiralflag and handed to the Importer unchanged.
     */
    private static boolean setChiralFlag = false;

    /*
     * Structures are imported with absolute stereo by default.
     * Relative stereo can be requested by the '--relative' command line switch.
     */
    private static boolean absoluteStereo = true;

    /**
     * The main method.
     */
    public static void main(String args[]) {
        // Holds the chosen command letter. For t, s and r it may be followed by a space and a
        // table name, e.g. "t str3d"; the dispatch below uses length() > 2 to test for a name and
        // substring(2) to extract it.
        String command = null;
        // Stays -1 unless "t <table> <row>" supplies a row; viewRow is chosen only for row >= 0.
        int row = -1;
        // Number of leading structures to skip on import, from --skip; only values above zero
        // cause a skip.
        int offset = 0;
        // Set by -s/--saveconf. Saving is done only after the command-line values have been merged
        // into the stored settings.
        boolean saveprops = false;

        // Declared outside the loop so the catch blocks can name the argument being parsed. For
        // "--opt=value" forms it has already been cut down to "--opt" when a parse error occurs.
        String s = null;
        // Replaced by the stored settings once parsing ends; its initial value is never read.
        Properties props = new Properties();
        // Collects options given on the command line. Their keys override the stored settings.
        // Most values are strings, but "ctcolcfg" holds a Map for --add-ctcolcfg and
        // --set-ctcolcfg.
        Properties cmd = new Properties();
        // Collects table-creation settings. createTable treats a zero fingerprint field as unset
        // and fills it from UpdateHandler defaults for the chosen table type.
        TableCreateDialogData tcdd = new TableCreateDialogData();
        // An empty string is passed straight to createStructureTable when --coldefs is absent.
        String coldefs = "";
        // Null means no standardizer file. For regeneration, null also means the table's current
        // standardization is kept.
        String stconfig = null;

        // Without arguments the help goes to standard error and the process ends with status 0.
        if (args.length == 0) {
	    System.err.println(strhelp);
            System.exit(0);
        }
        
        //Parsing parameters. 
        try {
            // The loop index is also advanced inside the body whenever an option consumes
            // following arguments, so each iteration starts at the next unread word.
            for (int i = 0; i < args.length; i++) {
                s = args[i];
		//Help
                if (s.equals("--help")) {
                    // --help prints to standard error, while -h (handled in the single-letter
                    // branch) prints to standard output; both exit with status 0.
                    System.err.println(strhelp);
                    System.exit(0);
		//Save the login parameters into the config file
                } else if (s.equals("--saveconf") || s.equals("-s")) {
                    saveprops = true;
                } else if (s.equals("--nodup")) {
                    duplicatesAllowed = false;
                } else if (s.equals("--noempty")) {
                    emptyAllowed = false;
                } else if (s.equals("--diff")) {
                    // --diff, --duplicates and --nonduplicates store "true", but importFromFile
                    // only tests whether the key is present.
                    cmd.put("import.diff", "true");
                } else if (s.equals("--duplicates")) {
                    cmd.put("import.matching", "true");
                } else if (s.equals("--nonduplicates")) {
                    cmd.put("import.nonmatching", "true");
                } else if (s.equals("--relative")) {
                    absoluteStereo = false;
                } else if (s.equals("--setchiralflag")) {
                    setChiralFlag = true;
		//Multi-letter parameters begin with "--"
                } else if (s.startsWith("--")) {
            	    // The value may be attached with '=' or ':' in the same word, e.g. "--skip=10"
            	    // or "--t:markush". '=' is searched first, so "--where=a:b" splits at '=' and
            	    // the value is "a:b". Without either separator, the next argument is the
            	    // value.
            	    int j = s.indexOf('=');
            	    if (j == -1) {
            		j = s.indexOf(':');
            	    }
            	    String ss;
            	    // j is never 0 here because s starts with "--", so j > 0 just means a
            	    // separator was found.
            	    if (j > 0) {
            		ss = s.substring(j + 1);
            		// s is cut down to the bare option name so that the equality tests below match
            		// both the attached and the separate value forms.
            		s = s.substring(0, j);
            	    } else {
                        // Consumes the next argument as the value. If there is none, the index
                        // overflow is caught below and reported as a missing argument.
                        ss = args[++i];
            	    }
            	    if (s.equals("--dburl")) {
                        // Connection keys use the same names as the stored settings, so the merge
                        // after parsing replaces any saved value.
                        cmd.put("connection.jdbcUrl", ss);
                    } else if (s.equals("--driver")) {
                        cmd.put("connection.jdbcDriver", ss);
                    } else if (s.equals("--login")) {
                        cmd.put("connection.login", ss);
                    } else if (s.equals("--password")) {
                        cmd.put("connection.password", ss);
                    } else if (s.equals("--proptable")) {
                        cmd.put("connection.propertyTable", ss);
                    } else if (s.equals("--connect")) {
                        cmd.put("import.connections", ss);
                    } else if (s.equals("--where")) {
                        cmd.put("where.clause", ss);
                    } else if (s.equals("--skip")) {
            		// A non-integer value raises NumberFormatException, which the outer catch
            		// reports as "must be integer" and turns into exit status 1.
            		offset = Integer.parseInt(ss);
                    } else if (s.equals("--lines")) {
                        cmd.put("import.numberOfLines", ss);
                    } else if (s.equals("--output")) {
                        cmd.put("import.output", ss);
                    } else if (s.equals("--fplength")) {
                    	// The length is taken in bits; createTable checks its divisibility and
                    	// passes numberOfBits / 32 on as a count of 32-bit ints.
                    	int l = Integer.parseInt(ss);
                        tcdd.numberOfBits = l;
                    } else if (s.equals("--bits")) {
                        tcdd.numberOfOnes = Integer.parseInt(ss);
                    } else if (s.equals("--bonds")) {
                        tcdd.numberOfEdges = Integer.parseInt(ss);
                    } else if (s.equals("--coldefs")) {
                    	coldefs = ss;
                    } else if (s.equals("--stconfig")) {
                    	stconfig = ss;
                    } else if (s.equals("--ctcolcfg")) {
            		// Replaces any earlier --ctcolcfg value with a map from upper-cased column
            		// names to expressions.
            		tcdd.chemTermColsConfig = parseChemTermColsCfg(ss);
                    } else if (s.equals("--t")) {
                        // Maps the type word, compared case-insensitively, to a numeric code:
                        // molecules 0, reactions 1, any 2, markush 3. createTable uses the code to
                        // index UpdateHandler's default arrays, and viewTable uses the stored code
                        // to index TABLE_TYPE_NAMES.
                        String typeString = ss;
                        if (typeString.equalsIgnoreCase("any")) {
                            tcdd.tableType = 2;
                        } else if (typeString.equalsIgnoreCase("molecules")) {
                            tcdd.tableType = 0;
                        } else if (typeString.equalsIgnoreCase("markush")) {
                            tcdd.tableType = 3;
                        } else if (typeString.equalsIgnoreCase("reactions")) {
                            tcdd.tableType = 1;
                        } else {
                            System.err.println("Unknown table type: \"" +
                                               typeString + "\"");
                            System.exit(1);
                        }
            	    } else if (s.equals("--add-ctcolcfg")) {
                        // The operation name and its argument are stored together, so
                        // manageChemTermColsCfg can rely on both being present. If several of
                        // these three options are given, the last one wins.
                        cmd.put("ctcolcfg.op", "add");
        		cmd.put("ctcolcfg", parseChemTermColsCfg(ss));
            	    } else if (s.equals("--set-ctcolcfg")) {
                        cmd.put("ctcolcfg.op", "set");
            		cmd.put("ctcolcfg", parseChemTermColsCfg(ss));
            	    } else if (s.equals("--del-ctcolcfg")) {
                        cmd.put("ctcolcfg.op", "del");
            		// For deletion the raw semicolon-separated list is kept as a String;
            		// delChemTermColCfg splits it itself.
            		cmd.put("ctcolcfg", ss);
            	    } else {
                        // Any long option not listed above ends the program with status 1.
                        System.err.println("unknown option " + s);
                        System.exit(1);
                    }
		//Single letter parameters are special ones 
                } else {
                    // Each character of a single-letter word is handled separately, so "-lp joe
                    // secret" takes the login and then the password from the next two arguments.
                    // Only the first command letter counts. Once command is set, later command
                    // letters are ignored and consume no arguments.
                    for (int j = 0; j < s.length(); j++) {
                        switch (s.charAt(j)) {
                        case 'l':
                            // args[++i] consumes the following word; if it is missing, the outer
                            // catch reports the missing argument.
                            cmd.put("connection.login", args[++i]);
                            break;
                        case 'p':
                            cmd.put("connection.password", args[++i]);
                            break;
                       case 'h':
                            // Exits with status 0; the break after it is never reached.
                            System.out.println(strhelp); 
                            System.exit(0);
                            break;
                        case 'c':
                            if (command == null) {
                                command = "c";
                                // The create command always takes the next word as the table name.
                                tcdd.tableName = args[++i];
                            }
                            break;
                        case 't':
                            if (command == null) {
                                command = "t";
                                // The table name is optional and taken only if the next word does
                                // not start with '-'. A further non-dash word is parsed as the
                                // row, e.g. "t str3d 5" gives command "t str3d" and row 5.
                                if ((i + 1 < args.length)) {
            			    String ss = args[i+1];
                                    if (ss.charAt(0) != '-') {
                                        command += " " + ss;
                                        i++;
                                        if (i + 1 < args.length &&
                                                (ss = args[i + 1])
                                                .charAt(0) != '-') {
                                            // A non-numeric row raises NumberFormatException; the
                                            // error message then names this command word, e.g.
                                            // "t".
                                            row = Integer.parseInt(ss);
                                            i++;
                                        }
                                    }
                                }
                            }
                            break;
                        case 's':
                            if (command == null) {
                                command = "s";
                                if (i + 1 < args.length) {
                                    String ss = args[i + 1];
                                    // The table name for statistics is optional during parsing,
                                    // but the dispatch below does nothing when it is absent.
                                    if (ss.charAt(0) != '-') {
                                        command += " " + ss;
                                        i++;
                                    }
                                }
                            }
                            break;
                        case 'm':
                            if (command == null) {
                                command = "m";
                                // The manage command always consumes the next word as the table
                                // name; manageTable reads it back from cmd.
                                cmd.put("manage.table", args[++i]);
                            }
                            break;
                        case 'r':
                            if (command == null) {
                                command = "r";
                                if ((i + 1 < args.length)) {
            			    String ss = args[i+1];
                                    // Without a following table name, "r" regenerates every
                                    // registered structure table.
                                    if (ss.charAt(0) != '-') {
                                        command += " " + ss;
                                        i++;
                                    }
                                }
                            }
                            break;
                        case 'u':
                            if (command == null) {
                                // The update command takes no arguments.
                                command = "u";                                
                            }
                            break;
                        case 'x':
                            if (command == null) {
                                command = "x";
                                // Consumes two words: the table and then either a file name or a
                                // bare format word such as "sdf"; exportToFile decides which.
                                cmd.put("export.selectedTable", args[++i]);
                                cmd.put("export.fileName", args[++i]);
                                // The pre-increment moves past the file name. If no words remain,
                                // i equals args.length and the outer loop ends.
                                if (args.length > ++i) {
                                    String fields = args[i];

                                    //Optional field list
                                    if (!fields.startsWith("--")) {
                                        // Colons become spaces, e.g. "cd_id:name" turns into
                                        // "cd_id name", the form passed to Exporter.setFieldList.
                                        fields = fields.replace(':', ' ');
                                        cmd.put("export.selectedFields", fields);
                                    //Not a field list: process it in the next round
                                    } else {
                                        // Steps back so the outer loop's i++ lands on this option
                                        // and parses it normally in the next round.
                                        i--;
                                    }
                                }
                            }
                            break;
                        case 'd':
                            if (command == null) {
                                command = "d";
                                // The drop command always consumes the table name.
                                cmd.put("delete.selectedTable", args[++i]);
                            }
                            break;
                        case 'a':
                            if (command == null) {
                                command = "a";
                                // The import command consumes the table and the input file name,
                                // in that order.
                                cmd.put("import.selectedTable", args[++i]);
                                cmd.put("import.fileName", args[++i]);
                            }
                            break;
                        default:
                            // A leading '-' at position 0 is skipped so that "-l" reaches the 'l'
                            // case. Any other unrecognized character, including a '-' later in the
                            // word, ends the program with status 1.
                            if (s.charAt(0) == '-' && j == 0) {
                                break;
                            } else {
                                System.err.println("unknown option " + s.charAt(j));
                                System.exit(1);
                            }
                        }
                    }
                }
            } 
        } catch (NumberFormatException exc) {
            // s here is the whole word being parsed, so for combined words such as "-lp" the
            // message names the full word.
            System.err.println("Argument for option " + s + " must be integer");
            System.exit(1);
        } catch (ArrayIndexOutOfBoundsException exc) {
            // Missing option values are detected only through this index overflow from args[++i].
            System.err.println("Argument missing for option " + s);
            System.exit(1);
        }

        // Every path beyond this point needs a command; without one the program exits with status
        // 1.
        if (command == null) {
        	System.err.println("Command required: c, t, a, x, d, r, u");
        	System.exit(1);
        }

        //Reads connection information from file
        SettingsHandler settingsHandler = null;
        try {
            // Loads the stored login settings. A read failure ends the program with status 1 and
            // no message of its own.
            settingsHandler = new SettingsHandler();
            props = settingsHandler.getSettings();
        } catch (IOException exc) {
            System.exit(1);
        }
        // Lays command-line values over the stored settings key by key, so a value given on the
        // command line always wins over a saved one.
        Enumeration e = cmd.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            props.remove(key);
            props.put(key, cmd.get(key));
        }
        if (saveprops) {
            try {
                // Exits with status 1 without a message if saving fails.
                settingsHandler.save();
            } catch (IOException exc) {
                System.exit(1);
            }
        }

        ConnectionHandler conh = new ConnectionHandler();
        // A false result means required connection values are missing from both the command line
        // and the stored settings.
        if (!conh.loadValuesFromProperties(props)) {
            System.err.println("More properties needed to make the connection.");
            System.exit(1);
        }

        //Connects to database.
        //Tests if the global property table exists. 
        //If global table is missing, then creates it.
        try {
            // Connects, then makes sure the global property table exists, creating it on first
            // use. Any failure here prints a trace and exits, so the helpers below always receive
            // an open connection.
            conh.connect();
            if (!DatabaseProperties.propertyTableExists(conh)) {
                DatabaseProperties.createPropertyTable(conh);
                System.out.println("Table " + conh.getPropertyTable() + " has been created.\n" +
                		   "It will store information on tables containing structures.\n" +
                		   "If necessary, please grant read/write access rights on this table to users.\n");
            }
        } catch (Exception exc) {
            System.err.println("Cannot connect:");
            exc.printStackTrace();
            System.exit(1);
        }

        //Processes command
        switch (command.charAt(0)) {

	    //Import from file
        case 'a':
            // importFromFile reads its import.* keys from the merged props; the skip count comes
            // from --skip.
            importFromFile(conh, props, offset);
            break;
            
	    //Create table
        case 'c':
        	// Creation uses the parsed tcdd settings, the --coldefs text and the optional
        	// standardizer file.
        	createTable(conh, tcdd, coldefs, stconfig);
            break;
            
	    //Delete table
        case 'd':
            deleteTable(conh, props);
            break;
            
        case 'm': 
            // manageTable is given cmd rather than props, so only values from this command line
            // are used.
            manageTable(conh, cmd);
            break;
        
	    //Regenerate table
        case 'r':
            // A length above 2 means "r " is followed by a table name; otherwise all tables are
            // regenerated.
            if (command.length() > 2) {
                String tableName = command.substring(2);
                regenerateTable(conh, tableName, stconfig);
            } else {
                regenerateTables(conh, stconfig);
            }
            break;
            
	    //Export to file
        case 'x': 
            exportToFile(conh, props);
            break;
            
	    //Print table statistics
        case 's':
            // "s" without a table name falls through without doing anything.
            if (command.length() > 2) {
                String tableName = command.substring(2);
                printTableStatistics(conh, tableName);
            }
            break;
	    
	    //Show information about database table
        case 't':
            if (command.length() > 2) {
                String tableName = command.substring(2);
                // row is non-negative only when "t <table> <row>" was given.
                if (row >= 0) {
                    viewRow(conh, tableName, row);
                } else {
                    viewTable(conh, props, tableName);
                }
            } else {
                listTables(conh);
            }
            break;
	    
	    //Update database
        case 'u':
            updateTables(conh);
            break;
        default:
            break;
        }
        try {
            // Reached only when the chosen helper returned normally; close errors are ignored
            // because the program ends right after.
            conh.close();
        } catch (SQLException e1) {}

    }

    /**
     * Splits the option on ';' and each piece at its first '='. The column name is upper-cased and
     * the expression kept verbatim, so "logp=logp();rb=rotatableBondCount()>4" yields LOGP ->
     * "logp()" and RB -> "rotatableBondCount()>4". Empty pieces are skipped by StringTokenizer, a
     * repeated name keeps its last expression, and a piece without '=' ends the program with
     * status 1.
     */
    private static Map parseChemTermColsCfg(String ctColCfgString) {
        Map map = new HashMap();
        StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
        while (tokenizer.hasMoreTokens()) {
            String ss = tokenizer.nextToken();
            int eqsPos = ss.indexOf('=');
            if (eqsPos == -1) {
                System.err.println("Invalid format for --ctcolcfg: " + ss);
                System.exit(1);
            }
            // Splitting at the first '=' lets an expression contain further '=' characters. The
            // upper-casing matches delChemTermColCfg, which upper-cases the names it looks up.
            map.put(ss.substring(0, eqsPos).toUpperCase(), ss.substring(eqsPos + 1));
        }
        return map;
    }

    /**
     * Walks the Updater's pending updates one at a time, asking the user before each. Declining
     * any update returns at once, so later updates are not performed. Any exception prints a trace
     * and exits with status 1.
     */
    private static void updateTables(ConnectionHandler conh) {
        try {
            
            Updater ud = new Updater(conh);
            Updater.UpdateInfo ui = null;
            
            while ((ui = ud.getNextUpdateInfo()) != null) {
                
                // Blocks on standard input until the user answers yes or no.
                boolean choseYes = displayMessage(ui);
                if (!choseYes) {
                    return;
                }
                
                // Tables listed for regeneration are rebuilt with their current standardization
                // before the update itself runs.
                if (ui.isRegeneration) {
                    regenerateTables(conh, ui.entityList);
                }
                
                System.out.println("\n" + ui.processingMessage + "\n");
                // performCurrentUpdate returns a text that is printed as-is after the processing
                // message.
                String message = ud.performCurrentUpdate();
                System.out.println(message);
            }
            
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    
    
    /**
     * Shows the update's message and keeps prompting until the answer is Y/YES or N/NO, in any
     * case. L/LIST prints the affected objects only when the update has an entity list; any other
     * input simply repeats the prompt.
     */
    private static boolean displayMessage(Updater.UpdateInfo ui) throws IOException {
        System.out.println("\n\n\n");
        System.out.println(ui.message);
        
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        
        boolean perform = false;
        String[] objects = ui.entityList;
        
        while (true) {
            
            if (objects != null) {
                System.out.print("Perform operation  ([Y]es / [N]o / [L]ist objects) ? : ");
            } else {
                System.out.print("Perform operation  ([Y]es / [N]o) ? : ");
            }
            
            // At end of input readLine returns null, and the toUpperCase call below then throws;
            // updateTables catches that and exits with status 1.
            String line = in.readLine();
            
            line = line.toUpperCase();
            
            if (line.equals("Y") || line.equals("YES")) {
                perform = true;
                break;
            } else if (line.equals("N") || line.equals("NO")) {
                perform = false;
                break;
            } else if ((line.equals("L") || line.equals("LIST")) && objects != null) {
                listTables(objects);
            }
        }
        
        
        return perform;
    }
    
    
    
    
    /**
     * Prints the names and pauses after every block: the pause happens before index 19, 39 and so
     * on. The first screen therefore shows 19 names and later screens show 20. Each pause reads
     * one line from a fresh reader on System.in.
     */
    private static void listTables(String[] oldTables) throws IOException {
        System.out.println("\n");
        
        for (int x = 0; x < oldTables.length; x++) {
            if (x % 20 == 19) {
                System.out.print("Press [enter] to continue ...");
                (new BufferedReader(new InputStreamReader(System.in))).readLine();
            }
            System.out.println(oldTables[x]);
            
        }
        
        System.out.println("\n");
    }
    
    
    
    /**
     * For reading standardizer data from file
     */
    private static String getStandardizerConfig(String configFileName) throws IOException {
    	// Returns null when no file name is given. Otherwise it returns the file's lines, each
    	// followed by "\n": a file with lines "a" and "b" gives "a\nb\n", and an empty file gives
    	// "". A read error is reported and rethrown to the caller.
    	String standardizerConfig = null;
        if (configFileName != null) {
            File configFile = new File(configFileName);
            try { 
                BufferedReader br = new BufferedReader(new FileReader(configFile));
                standardizerConfig = "";
                String line = null;
                while ((line = br.readLine()) != null) {
                    standardizerConfig += line + "\n";
                }
                br.close();
            } catch (IOException e) {
                System.err.println("Error while reading custom standardizer configuration from file.");
                throw e;
            }    
        }
        return standardizerConfig;
    }
    
    /**
     * Creates table in database
     *
     * @param conh a database connection handler instance
     * @param tcdd a {@link TableCreateDialogData} instance to create table with
     * @param coldefs a column definition to create table with
     * @param stconfig a standadizer configuration to create table with
     */
    private static void createTable(ConnectionHandler conh, TableCreateDialogData tcdd,
                                    String coldefs, String stconfig) {
        // Zero means the option was not given. The defaults are indexed by table type, so
        // tableType must already be in the range 0 to 3.
        if (tcdd.numberOfOnes == 0) {
            tcdd.numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tcdd.tableType];
        } 
        if (tcdd.numberOfEdges == 0) {
            tcdd.numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tcdd.tableType];
        }
        if (tcdd.numberOfBits == 0) {
            // The default length is stored as a count of 32-bit ints, so it is multiplied by 32 to
            // get bits.
            tcdd.numberOfBits = 32 * UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tcdd.tableType];
        }
        
        // table type 1: reactions
        if (tcdd.tableType == 1) {
            // Reaction tables require a positive multiple of 512 bits, e.g. 1024 passes and 768
            // fails. Other types need a positive multiple of 32. Zero or negative lengths fail
            // both checks and exit with status 1.
            if (tcdd.numberOfBits > 0 && tcdd.numberOfBits % 512 == 0) {
            } else {
                System.err.println("Fingerprint length must be dividable with 512 for reaction tables");
                System.exit(1);
            }
        } else {
        
            if (tcdd.numberOfBits > 0 && tcdd.numberOfBits % 32 == 0) {
            } else {
                System.err.println("Fingerprint length must be dividable with 32");
                System.exit(1);
            }
        }
        try{
            // A null stconfig gives a null configuration here, which createStructureTable receives
            // unchanged.
            String standardizerConfig = getStandardizerConfig(stconfig);
            				
            // The fingerprint length is passed in 32-bit ints, e.g. 512 bits becomes 16.
            // absoluteStereo reflects the --relative switch.
            UpdateHandler.createStructureTable(conh, tcdd.tableName, tcdd.numberOfBits / 32, 
            				       tcdd.numberOfOnes, 
            				       tcdd.numberOfEdges, coldefs, standardizerConfig, absoluteStereo, 
            				       tcdd.chemTermColsConfig, tcdd.tableType); 
        }catch(Exception e){
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Provides list of tables in database.
     *
     * @param conh a database connection handler
     */
    private static void listTables(ConnectionHandler conh) {
        // Lists the registered structure tables with a 1-based index and the row count of each;
        // DBUtil.getRowCount is called once per table. Any SQL error exits with status 1.
        try {
            Enumeration e = new beldetia.jchem.db.DatabaseProperties(conh).getStructureTableNames().elements();
            if (e.hasMoreElements()) {
            	// Prints the header with the same column widths as the rows below: 3 for the
            	// index, 45 for the name and 10 for the count.
            	print("", 3);
	        System.out.print(" ");
	        print("Table name", 45);
	        System.out.print(" ");
	        print("      Rows", 10);
        	System.out.println();
            	for(int i = 0; e.hasMoreElements(); i++) {
        		String tableName = (String)e.nextElement();
                    print(i + 1, 3);
                    System.out.print(" ");
                    print(tableName, 45);
                    System.out.print(" ");
                    int rowCount = DBUtil.getRowCount(conh.getConnection(), tableName);
                    print(rowCount, 10);
                    System.out.println("");
                }
            } else {
        	System.out.println("There are no structure tables in the database.");
            }
        } catch (SQLException exc) {
            System.err.println("Cannot get table information:");
            exc.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Displays specific information about a given table
     *
     * @param conh a database connection handler
     * @param props general properties regarding the connection
     * @param tableName the name of the table
     */
    private static void viewTable(ConnectionHandler conh, Properties props,
                                  String tableName) {
    	try {
            String standardizerConfig = null;
            // The name is replaced by its schema-qualified form before the property and
            // fingerprint lookups below use it.
            tableName=TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
    		String tableTypeString; 
    		int tableType;
    		DatabaseProperties dbProp = new DatabaseProperties(conh);
			tableType = dbProp.getTableType(tableName);
			// The stored table type is used directly as an index into the type-name array.
			tableTypeString = UpdateHandler.TABLE_TYPE_NAMES[tableType];
    		System.out.println("\nTable type: " + tableTypeString + "\n");
        	
            TableInfo tableFields = TableInfo.getTableInfo(conh, props, tableName);
            int numberOfBits  = FingerprintHandler.getNumberOfBits(conh, tableName, false);
            int numberOfOnes  = FingerprintHandler.getNumberOfOnes(conh, tableName, false);
            int numberOfEdges = FingerprintHandler.getNumberOfEdges(conh, tableName, false);
        	System.out.println("Fingerprint settings:\n");
            System.out.println("" +
            		   "\tLength (bits): " + numberOfBits +
            		   "\n\tPattern length: " + numberOfEdges +
            		   "\n\tBits per pattern: " + numberOfOnes);
            // A null result means the table uses default standardization.
            standardizerConfig = TableInfo.getStandardizerConfig(conh, tableName);
            if (standardizerConfig != null){
            	System.out.println("\nCustom standardization configuration:\n" +
            			   "----------------------------------------\n" + standardizerConfig + "\n" +
            			   "----------------------------------------\n");
            } else {
            	System.out.println("\nTable uses default standardization.\n");
            }
            
            
            Enumeration e = tableFields.elements();
            print("", 3);
	        System.out.print(" ");
	        print("Column name", 15);
	        System.out.print(" ");
	        print("Type name", 15);
	        System.out.println();
            
            // Columns are numbered from 1, matching the header printed above; name and type are
            // cut or padded to 15 characters.
            for (int i = 1;e.hasMoreElements(); i++) {
                FieldInfo fi = (FieldInfo)e.nextElement();
                String name = fi.getName();
                String tname = fi.getTypeName();
                print(i, 3);
	        System.out.print(" ");
                print(name, 15);
	        System.out.print(" ");
                print(tname, 15);
	        System.out.println();
            }
        } catch (Exception exc) {
            System.err.println("Cannot get field information.");
            exc.getMessage();
            exc.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Displays information about one row of a table
     *
     * @param conh a database connection handler
     * @param tableName the name of the table
     * @param row the row index
     */
    private static void viewRow(ConnectionHandler conh, String tableName, int row) {
        try {
        	// row is a zero-based offset, so row 0 shows the first row returned.
        	String ss = "SELECT * FROM " + tableName + " LIMIT 1 OFFSET " + row;
        	Statement st = conh.getConnection().createStatement();
            ResultSet rs = st.executeQuery(ss);
        		
	        rs.next();
            ResultSetMetaData rsmd = rs.getMetaData();
            int cols = rsmd.getColumnCount();
            // JDBC column indexes start at 1. A NULL value prints only the column's header line.
            for (int i = 1; i <= cols; i++) {
                String name = rsmd.getColumnName(i);
                System.out.print("--------------------");
                print(i, 3);
	        System.out.print(" ");
                print(name, 15);
	        System.out.println(" --------------------");
                String s = rs.getString(i);
                if (s != null) {
                    System.out.println(s);
                }
            }
        } catch (SQLException exc) {
            System.err.println("Cannot get row information:");
            exc.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Right-aligns by prefixing 32 spaces and keeping the last w characters: print(7, 3) gives "
     * 7". Longer numbers lose their leading digits, e.g. 12345 with width 3 prints "345".
     */
    private static void print(int i , int w) {
    	String s = "                                " + i;
    	System.out.print(s.substring(s.length() - w));
    }
    
    /**
     * Left-aligns by appending spaces and keeping the first w characters: "Table name" with width
     * 15 becomes "Table name" plus five spaces. Null prints as "-", and longer strings are cut to
     * w.
     */
    private static void print(String s , int w) {
    	if (s == null) {
    	    s = "-";
    	}
    	s += "                                                                                             "; 
    	System.out.print(s.substring(0, w));
    }
    
    /**
     * Imports structures from file to database
     *
     * @param conh a database connection handler
     * @param props general properties regarding the connection
     * @param offset number of structures to skip at the beginning
     */
    private static void importFromFile(ConnectionHandler conh, Properties props, int offset) {
        // All import settings come from the merged properties, filled by the "a" command and the
        // import options.
        String fname = (String)props.get("import.fileName");
        String tname=(String)props.get("import.selectedTable");
        String connections = (String)props.get("import.connections");
        // The three flags depend only on whether the key is present, not on its value.
        boolean diffMode = (props.get("import.diff") != null);
	String output = (String)props.get("import.output");
    boolean exportMatching = (props.get("import.matching") != null);
    boolean exportNonMatching = (props.get("import.nonmatching") != null);
        try {
        	// nl stays 0 when --lines is absent or not a number; an invalid value is ignored
        	// silently.
        	int nl = 0;
	        String snl = (String)props.get("import.numberOfLines");
	        if (snl != null) {
	            try {
	                nl = Integer.parseInt(snl);
	            } catch (NumberFormatException exc) {
	            }
	        }
            
            Importer importer = new Importer();

            importer.setConnectionHandler(conh);
            importer.setInput(fname);
            importer.setTableName(tname);
	        importer.setLinesToCheck(nl);
            // With halting off, failing structures are skipped and counted among the errors in the
            // summary.
            importer.setHaltOnError(false);
            importer.setDuplicateImportAllowed(duplicatesAllowed);
            importer.setEmptyStructuresAllowed(emptyAllowed);
            importer.setSetChiralFlag(setChiralFlag);
            importer.setFieldConnections(connections);
            importer.setInfoStream(System.err);
        
            System.err.println("Collecting file information ...");
            // init must run before skip and importMols. Progress text goes to standard error so
            // that standard output stays free for the molecule output.
            importer.init();
            System.err.println(" Done.");
            if (offset > 0) {
            	System.err.println("Skipping " + offset + " structures ...");
            	// Skipping happens after init and before import, so the skipped structures are
            	// neither imported nor counted as errors.
            	importer.skip(offset);
            	System.err.println(" Done.");
            }
            String msg = "structures from " + fname + " ...";
            if (!diffMode) {
                 msg = "Importing " + msg;
            } else {
                 msg = "Collecting " + msg;
            }
            System.err.println(msg);
            OutputStream os = System.out;
    	    // Molecule output requested by --duplicates, --nonduplicates or --diff goes to
    	    // standard output unless --output names a file.
    	    if (output != null) {
        		os = new FileOutputStream(output);
            }
            importer.setOutputOptions(exportMatching, exportNonMatching, os, diffMode);
    	    
            long start = System.currentTimeMillis();
            int imported = importer.importMols();
            long end = System.currentTimeMillis();
            long time = end - start;
            int duplicates = importer.getDuplicates();
            int processed = importer.getStructCount();
            int empties = importer.getEmptyStructures();
    	    String results = "";
    	    results += "\nTotal number of processed molecules: " + processed + "\n";
    	    
    	    if (!duplicatesAllowed) {
                results += "Not imported (duplicates): " + duplicates + "\n";
    	    }
    	    if (!emptyAllowed) {
                results += "Not imported (empty): " + empties + "\n";
    	    }
            // Errors are what remains after the other outcomes: 100 processed, 5 duplicates, 2
            // empty and 90 imported give 3 errors.
            results += "Not imported (error): " + (processed - duplicates - empties - imported) + "\n";
    	    results += "Successfully imported: " + imported;
            // Rounds up to whole seconds: 1500 ms reports 2 and 0 ms reports 0.
            String timeString = "" + ((int)Math.ceil(time/1000.0));
            results += ("\nElapsed time: " + timeString + " seconds");
            System.err.println(results);
            System.err.println(" Done.");
        } catch (Throwable exc) {
            System.err.print("Cannot import to table.\n" + exc.getMessage());
            exc.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Used by updateTables. A null stconfig keeps each table's current standardization.
     */
    private static void regenerateTables(ConnectionHandler conh, String[] oldTables) {
        for (int x = 0; x < oldTables.length; x++) {
            regenerateTable(conh, oldTables[x], null);
        }
    }
    
    /**
     * Regenerates all registered tables in the database
     *
     * @param conh a database connection handler
     * @param stconfig a standadizer configuration to regenerate tables with
     */
    private static void regenerateTables(ConnectionHandler conh, String stconfig) {
        try {
    		// Regenerates every registered structure table in turn. regenerateTable exits the
    		// program on the first failure, so the remaining tables are left as they are.
    		Enumeration e = new DatabaseProperties(conh).getStructureTableNames().elements();
        	while(e.hasMoreElements()) {
        	    String tableName = (String)e.nextElement();
        	    regenerateTable(conh, tableName, stconfig);	
            } 
        } catch (SQLException exc) {
            exc.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Regenerates one given table
     *
     * @param conh a database connection handler
     * @param tableName the name of the table
     * @param stconfig a standadizer configuration to regenerate table with
     */
    private static void regenerateTable(ConnectionHandler conh, String tableName, String stconfig) {
        // Passes no Chemical Terms configuration.
        regenerateTable(conh, tableName, stconfig, null);
    }
    
    
    /**
     * Regenerates one given table
     *
     * @param conh a database connection handler
     * @param tableName the name of the table
     * @param stconfig a standadizer configuration to regenerate table with
     * @param chemTermColCfg Chemical Terms column configuration, may be null
     */
    private static void regenerateTable(ConnectionHandler conh, String tableName, String stconfig, Map chemTermColCfg) {
	
    System.out.print("Regenerating " + tableName + " ... ");
	try {
		boolean changeStandardization = false;
		String standardizerConfig = null;

		// A null stconfig leaves standardization unchanged. "reset_to_default" switches to default
		// standardization with a null configuration. Any other value is read as a file whose
		// contents become the new configuration.
		if (stconfig != null) {
			changeStandardization = true;
			if (!stconfig.equals("reset_to_default")){
				standardizerConfig = getStandardizerConfig(stconfig);
			}
		}
		
            UpdateHandler.regenerateTable(
                conh,
                tableName,
                changeStandardization,
                standardizerConfig,
                chemTermColCfg,
                new ProgressWriter("", 1L,
                        1L)
                    );
            
    } catch (Throwable e) {
		e.printStackTrace();
		System.exit(1);
	}
	// Printed only on success, because a failure exits the program first.
	System.out.println("  Done.");
    }
    
    /**
     * Calculates and prints statistics for table
     *
     * @param conh a database connection handler instance
     * @param tableName the name of the table
     */
    private static void printTableStatistics(ConnectionHandler conh, String tableName) {
		System.out.print("\nCollecting statistics for table: " + tableName + " ... \n");
		try {
		    TableStatistics ts = new TableStatistics();
                    // Errors of any kind, including non-Exception throwables, print a trace and
                    // exit with status 1.
                    ts.collectStatisitcs(conh, tableName);
		} catch(Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
    }

    
    /**
     * Exports table to a file or to stdout in the given format
     *
     * @param props general properties regarding the connection
     * @param conh a database connection handler instance
     */
    private static void exportToFile(ConnectionHandler conh, Properties props) {
        String fname = (String)props.get("export.fileName");
        String tname=(String)props.get("export.selectedTable");
	String fieldString = (String)props.get("export.selectedFields");
	String whereClause = (String)props.get("where.clause");
        try {
	    // A file name equal to a bare format word, in any case, sends output to standard output.
	    // So "x tbl sdf" prints to the console and "x tbl out.sdf" writes a file.
	    boolean toStdOut = (
		fname.toLowerCase().equals("smi") ||
		fname.toLowerCase().equals("mol") ||
		fname.toLowerCase().equals("sdf") ||  
		fname.toLowerCase().equals("jtf") ||  
		fname.toLowerCase().equals("mrv") || 
		fname.toLowerCase().equals("rdf"));   
	    
	    // The format is checked before any output file is created, so an unknown format leaves no
	    // empty file behind.
	    int format = FileInfo.getFormat(fname);
	    if (format == -1) {
                System.err.println("Unrecognized file format");
                System.exit(1);
	    }

	    OutputStream os;
	    if (toStdOut) { 
		os = System.out;
	    } else {
		File file = new File(fname);
		os = new FileOutputStream(file);
                // Status messages go to standard error so they never mix with exported data on
                // standard output.
                System.err.println("Exporting structures into " + fname + " ...");
	    }
                
            Exporter ex = new Exporter();
            
            ex.setConnectionHandler(conh);
            ex.setTableName(tname);
	    ex.setFieldList(fieldString);
            ex.setOutputStream(os);
	    ex.setFormat(format);
	    if (whereClause != null && whereClause.length() > 0) {
		// The user's condition is given without the keyword; "where " is prepended here, e.g.
		// "cd_id<1000" becomes "where cd_id<1000".
		ex.setConditions("where " + whereClause);
	    }
	    ex.setDefaults(true);
            int written = ex.writeAll();
            System.err.println(written + " molecules were exported.");
	    // The closing message is skipped for standard output; the exported count is printed in
	    // both cases.
	    if (!toStdOut) {
	        System.err.println(" Done.");
	    }
        } catch (Throwable e2) {
            e2.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Removes given table from database (e.g. {@link UpdateHandler#dropStructureTable}) 
     *
     * @param props general properties regarding the connection
     * @param conh a database connection handler instance
     */
    private static void deleteTable(ConnectionHandler conh, Properties props) {
        String tname = (String)props.get("delete.selectedTable");
        try {
            // Any failure while dropping prints a trace and exits, so the confirmation line
            // appears only on success.
            UpdateHandler.dropStructureTable(conh, tname);
            System.out.println("Table " + tname + " dropped.");
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Checks the table is registered, then applies the Chemical Terms column operation requested
     * on the command line. A missing table name or missing operation ends with status 1.
     */
    private static void manageTable(ConnectionHandler conh, Properties cmd) {
        String tableName = cmd.getProperty("manage.table");
        if (tableName == null) {
            System.err.println("Missing table name.");
            System.exit(1);
        }
        try {
            // Runs before any change, so an unknown table fails without touching the database.
            checkTableExists(conh, tableName);
            if (cmd.get("ctcolcfg") != null) {
                manageChemTermColsCfg(conh, tableName, cmd);
            } else {
                System.err.println("Missing parameter for command 'm' (manage JChem table)");
                System.exit(1);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Looks the name up among registered structure tables, ignoring case. When the argument has no
     * '.', the schema prefix of each registered name is dropped first, so "strtable" matches
     * "SCHEMA.STRTABLE". A qualified argument must match the whole name. No match throws
     * IllegalArgumentException naming the property table.
     */
    private static void checkTableExists(ConnectionHandler ch, String argTableName)
               throws Exception {
        boolean found = false;
        DatabaseProperties dbProps = new DatabaseProperties(ch);
        Vector tableNames = dbProps.getStructureTableNames();
	for (int i = 0; i < tableNames.size(); i++) {
	    String tableName = (String)tableNames.get(i);
	    if (argTableName.indexOf('.') == -1) {
                // no schema name was given
                int dotPos = tableName.indexOf('.');
                if (dotPos != -1) {
                    tableName = tableName.substring(dotPos + 1);
                }
            }
	    if (tableName.equalsIgnoreCase(argTableName)) {
		found = true;
		break;
	    }
	}
	if (!found) {
            throw new IllegalArgumentException(
                    "JChem table " + argTableName + " cannot be found in JChem properties table " +
                    ch.getPropertyTable());
        }
    }
    
    
    private static void manageChemTermColsCfg(ConnectionHandler conh, String tableName, Properties cmd) throws Exception {
        // Resolves the schema-qualified name so that all three operations use the same table name.
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        String op = (String) cmd.getProperty("ctcolcfg.op");
        // op is always set together with "ctcolcfg" during parsing, so it is non-null whenever
        // this method is reached.
        if (op.equals("add")) {
            Map ctColCfg = (Map) cmd.get("ctcolcfg");
            addChemTermColCfg(conh, tableName, ctColCfg);
        } else if (op.equals("set")) {
            Map ctColCfg = (Map) cmd.get("ctcolcfg");
            setChemTermColCfg(conh, tableName, ctColCfg);
        } else if (op.equals("del")) {
            String ctColList = (String) cmd.get("ctcolcfg");
            delChemTermColCfg(conh, tableName, ctColList);
        }
    }
    
    /**
     * Refuses any column that already has a Chemical Terms expression and only then delegates to
     * setChemTermColCfg. The first conflict throws before anything is written. Names are compared
     * exactly, and the new names were upper-cased by parseChemTermColsCfg.
     */
    private static void addChemTermColCfg(ConnectionHandler conh, String tableName, Map ctColCfg)
               throws Exception {
        /*
         * Make sure that none of the columns that are part of the new
         * specifications have a Chemical Terms expression assigned to them
         * yet. Give an error if they do.
         */
        Set newCtColNames = ctColCfg.keySet();
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        String[] ctColNames = dbProps.getChemTermColumns(tableName);
        for (int i = 0; i < ctColNames.length; i++) {
            String ctColName = ctColNames[i];
            // The error message includes the expression already stored for the column.
            if (newCtColNames.contains(ctColName)) {
                String existingCtExpression = dbProps.getChemTermForColumn(tableName, ctColName);
                throw new IllegalArgumentException(
                        "Column " + ctColName + " is already configured to use " +
                        existingCtExpression);
            }
        }
        
        /*
         * The columns doen't have Chemical Terms expressions assigned to them
         * yet; ergo we can merely call setChemTermColCfg() to do the rest.
         */
        setChemTermColCfg(conh, tableName, ctColCfg);
    }

    /**
     * Saves the names and expressions first, then runs CTColumnRegenerator over exactly those
     * columns to calculate their values. The save must come first so the regenerator works with
     * the new configuration.
     */
    private static void setChemTermColCfg(ConnectionHandler conh, String tableName, Map ctColCfg)
               throws Exception {
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        TableInfo.saveChemTermColNamesAndExprs(conh, dbProps, tableName, ctColCfg);
        
        // Only the columns named in this call are regenerated; other Chemical Terms columns of the
        // table are not passed to the regenerator.
        String[] ctColNames = (String[])ctColCfg.keySet().toArray(new String[0]);
        CTColumnRegenerator ctColumnRegenerator = new CTColumnRegenerator(conh, tableName, ctColNames, null, 0);
        ctColumnRegenerator.run();
    }
    
    /**
     * Validates every listed name before deleting anything, so a single unassigned name throws and
     * leaves all assignments in place. Names are upper-cased before the check, and a name listed
     * twice is queued twice.
     */
    private static void delChemTermColCfg(ConnectionHandler conh, String tableName, String ctColList)
               throws Exception {
        /*
         * Make sure that each column to be deleted has a Chemical Terms
         * expression assigned to it
         */
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        String[] ctColNames = dbProps.getChemTermColumns(tableName);
        List ctColNameList = Arrays.asList(ctColNames);
        List delCtColList = new ArrayList(); 
        StringTokenizer stringTokenizer = new StringTokenizer(ctColList, ";");
        while (stringTokenizer.hasMoreTokens()) {
            String delCtColName = stringTokenizer.nextToken().toUpperCase();
            if (!ctColNameList.contains(delCtColName)) {
                throw new IllegalArgumentException(
                        "Column " + delCtColName + " has no Chemical Terms expression assigned to it");
            } else {
                delCtColList.add(delCtColName);
            }
        }
        
        /*
         * Each column to be deleted has a Chemical Terms expression assigned;
         * ergo we can delete them all without further exceptional checks.
         */
        Iterator iter = delCtColList.iterator();
        while (iter.hasNext()) {
            String delCtColName = (String) iter.next();
            // Removes the expression assignment one column at a time, in the order the names were
            // listed.
            dbProps.deleteChemTermForColumn(tableName, delCtColName);
        }
    }
    
}
