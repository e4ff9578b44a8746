/*
 * Reads search options from a command-line argument array into fields, then copies them onto a
 * MolSearch. setParameters must run first. It removes each recognised "--" option from the
 * caller's array by blanking it, and stores table-driven options as pairs of option number and
 * value index. It then hands the remaining arguments to CLQ to read the standardizer and
 * ignore-error switches. setSearchParameters later applies the two absolute stereo flags every
 * time, but applies each other setting only if its use flag is true or its marker is nonzero, so
 * options that were not given leave the MolSearch's own values alone.
 */
package beldetia.jchem;

import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.util.ArrayTools;
import beldetia.util.CLQ;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds parsed search settings as protected fields so subclasses can read them after setParameters
 * has run.
 */
public class SearchBase implements SearchConstants {

    /**
     * Used only to join the lines of the static help texts, so they print with the platform's line
     * ending.
     */
    protected static final String lineSep = System.getProperty("line.separator");
    /**
     * Usage text for the options that setParameters reads, both the explicit ones and those in the
     * searchOptions table; it is built once when the class loads.
     */
    public static final String searchOptionsHelp = new StringBuffer().
        append("--orderSensitive              Switches on order sensitive search").append(lineSep).
        append("--tautomer                    Switches on tautomer search").append(lineSep).
        append("--exactAtomMatching:y/n       Exact atom matching(y) or not(n). Default is n.").append(lineSep).
        append("                              (Deprecated.)").append(lineSep).
        append("--exactQueryAtomMatching:y/n  Exact query atom matching(y) or not(n).").append(lineSep).
        append("                              Default is n.").append(lineSep).
        append("--exactRadicalMatching:y/n    Exact radical matching(y) or not(n).").append(lineSep).
        append("                              Default is n. (--radical is preferred instead.)").append(lineSep).
        append("--exactIsotopeMatching:y/n    Exact isotope matching(y) or not(n).").append(lineSep).
        append("                              Default is n. (--isotope is preferred instead.)").append(lineSep).
        append("--exactChargeMatching:y/n     Exact charge matching(y) or not(n).").append(lineSep).
        append("                              Default is n. (--charge is preferred instead.)").append(lineSep).
        append("--charge:d/e/i                Charge matching mode: d-default,").append(lineSep).
        append("                              e-exact, i-ignore").append(lineSep).
        append("--isotope:d/e/i               Isotope matching mode: d-default,").append(lineSep).
        append("                              e-exact, i-ignore").append(lineSep).
        append("--radical:d/e/i               Radical matching mode: d-default,").append(lineSep).
        append("                              e-exact, i-ignore").append(lineSep).
        append("--valence:d/i                 Valence matching mode: d-default, i-ignore").append(lineSep).
        append("--vagueBond:n/1/2/3/4         Vague handling of bond types: n-off, 1-handling of").append(lineSep).
        append("                                certain 5-membered ambiguous aromatic rings,").append(lineSep).
        append("                                like [C,N]1C=CC=C1 (default)").append(lineSep).
        append("                                2-all ring single and double bonds match aromatic").append(lineSep).
        append("                                3-all single and double bonds match aromatic ").append(lineSep).
        append("                                4-ignore all bond types.").append(lineSep).
        append("--mix:d/i                     Handling of com, mix and for brackets: d-default,").append(lineSep).
        append("                                i-ignore").append(lineSep).
        append("--exactStereoSearch:y/n       Turns exact stereo search on/off.").append(lineSep).
        append("--doubleBondStereo:N/M/A      Double bond stereo Matching mode:None/Marked/All").append(lineSep).
        append("                              Default is M.").append(lineSep).
        append("--stereoSearch:y/n            Turns stereo feature checking on/off.").append(lineSep).
        append("--stereoModel:l/g             Sets the used stereo model (for tetrahedral and ").append(lineSep).
        append("                              double bond stereo). Possible values:").append(lineSep).
        append("                              l - local(default) and g - global").append(lineSep).
        append("--HCountMatching:G/E/A        Hydrogen count query property interpretation.").append(lineSep).
        append("      Values:").append(lineSep).
        append("        G    (greater or equal, mdl behaviour) target atom must have H-s").append(lineSep).
        append("             greater or equal to query H-s, in excess of explicit H-s. ").append(lineSep).
        append("             H0 means no extra H other than explicitly drawn.").append(lineSep).
        append("        E    (equal, daylight behaviour) target atom must have H-s equal to ").append(lineSep).
        append("             H count number.").append(lineSep).
        append("        A    automatically determine whether G or E should be used, from the").append(lineSep).
        append("             query source. (smiles and smarts source: E, all other: G).").append(lineSep).
        append("--keepQueryOrder              Does not rearrange the atoms of the query which ").append(lineSep).
        append("                              is done to achieve best search performance.").append(lineSep).
        append("--markush:n/y                 Disable/enable special handling of Markush targets.").append(lineSep).
        append("                              Default is n. Enabling requires special license. ").append(lineSep).
        append("--markushHitSupergraph        For Markush targets returns hits for the ").append(lineSep).
        append("                              supergraph, instead of original Markush diagram ").append(lineSep).
        append("                              hits (See --allHits).").toString();

    /**
     * Help for the two absolute stereo switches, for tools that have no database mode.
     */
    public static final String absoluteStereoHelp =
        new StringBuffer().
                append("--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or").append(lineSep).
                append("                              consider chiral flag(n) in case of MDL mol files").append(lineSep).
                append("                              w/o enhanced stereo labels.").append(lineSep).
                append("--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or").append(lineSep).
                append("                              consider chiral flag(n) in case of MDL mol files").append(lineSep).
                append("                              w/o enhanced stereo labels.").toString();
    /**
     * The database-mode form of the absolute stereo help; --DBAbsoluteStereo is only described
     * here and is not read by setParameters.
     */
    public static final String absoluteStereoDBIncludedHelp =
        new StringBuffer().
            append("--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or").append(lineSep).
            append("                              consider chiral flag(n) in case of MDL mol files").append(lineSep).
            append("                              w/o enhanced stereo labels. Has no effect in").append(lineSep).
            append("                              database mode.").append(lineSep).
            append("--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or").append(lineSep).
            append("                              consider chiral flag(n) in case of MDL mol files").append(lineSep).
            append("                              w/o enhanced stereo labels. Has no effect in").append(lineSep).
            append("                              database mode.").append(lineSep).
            append("--DBAbsoluteStereo:T/C/A      In database mode, sets the above two").append(lineSep).
            append("                              AbsoluteStereo flags.").append(lineSep).
            append("                                T:(default) as set for table in database.").append(lineSep).
            append("                                C: always check chiral flag(false)").append(lineSep).
            append("                                A: always absolute stereo(true)").toString();

    /**
     * Both absolute stereo flags default to true and have no use flag, so setSearchParameters
     * always passes them on, even when no argument changed them.
     */
    protected boolean queryAbsoluteStereo = true;
    protected boolean targetAbsoluteStereo = true;
    protected boolean exactAtomMatching = false;
    /**
     * Each use* flag records that its option appeared on the command line, so that "given as n"
     * can be told apart from "not given" and only given options reach the MolSearch.
     */
    protected boolean useExactAtomMatching = false;
    protected boolean exactRadicalMatching = false;
    protected boolean useExactRadicalMatching = false;
    protected boolean exactIsotopeMatching = false;
    protected boolean useExactIsotopeMatching = false;
    protected boolean exactChargeMatching = false;
    protected boolean useExactChargeMatching = false;
    protected boolean exactQueryAtomMatching = false;
    protected boolean useExactQueryAtomMatching = false;
    /**
     * Holds 1 for marked, 2 for none and 0 for all, as set from M, N and A in setParameters; it
     * reaches the search only when useDoubleBondStereo is true.
     */
    protected int doubleBondStereo = 1;
    protected boolean useDoubleBondStereo = false;
    protected boolean useHCountMatching = false;
    /**
     * Holds 2 for greater or equal, 1 for equal and 0 for automatic, and has no meaning unless
     * useHCountMatching is true.
     */
    protected int HCountMatching;
    protected boolean useExactStereoSearch = false;
    protected boolean useStereoSearch = false;
    /**
     * These keep their default false until a ":y" or "=y" suffix is parsed; a bare
     * --exactStereoSearch or --stereoSearch sets only the use flag, so false is what gets applied.
     */
    protected boolean exactStereoSearch, stereoSearch;
    protected boolean useOrderSensitiveSearch = false;
    protected boolean useTautomerSearch = false; //default tautomer search false
    /**
     * These act as 0/1 markers that become MolSearch options 0 and 2; only a nonzero value is
     * passed on.
     */
    protected int keepQueryOrder = 0;
    protected int markushHitSupergraph = 0;

    /**
     * These stay null unless -S/--standardize is given; the two instances are built from the same
     * configuration but set to different active groups.
     */
    protected Standardizer queryStandardizer = null;
    protected Standardizer targetStandardizer = null;
    /**
     * True when -g or --ignore-error was found among the arguments left over after option parsing.
     */
    protected boolean ignoreError = false;

    /**
     * Built at the end of setParameters from the partly blanked argument array, so it sees only
     * the arguments the explicit options and the table did not consume.
     */
    protected CLQ clq = null;
    /**
     * Holds int[]{MolSearch option number, value index} pairs added in argument order by the
     * searchOptions lookup below. In each row of that table, column 2 is the option number and the
     * allowed values start at column 3, the first being the default, so a value's index is its
     * column minus 3.
     */
    protected ArrayList searchIntOptions = new ArrayList();
    //       0: name, 1: flags (parsed here if it contains j), 2: MolSearch option, 3: default value, 4..: other values
    public static final String[][] searchOptions = {
    /* 0 */ {"vagueBond", "jc", "9",  "1", "n", "2", "3", "4"},
    /* 1 */ {"charge",     "jc", "5", "d", "e", "i"},
    /* 2 */ {"isotope",    "jc", "4", "d", "e", "i"},
    /* 3 */ {"radical",    "jc", "7", "d", "e", "i"},
    /* 4 */ {"valence",    "jc", "6", "d", "i"},
    /* 5 */ {"mix",        "jc", "11", "d", "i"},
    /* 6 */ {"markush",    "j",  "8", "n", "y"},
    /* 7 */ {"stereoModel",    "j",  "12", "l", "c", "g"}
    };

    /**
     * Scans every argument once and blanks each option it recognises, so the caller's array is
     * changed in place. The else-if chain tests exact names and prefixes first, and anything else
     * starting with "--" goes through the table. An unrecognised "--" argument is left as it is
     * for CLQ. A bad value for a known option throws IllegalArgumentException before CLQ is built,
     * so no standardizer is created.
     */
    public void setParameters(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // Only double-dash arguments are inspected here; single-dash switches such as -S and
            // -g are left for CLQ.
            if (s.startsWith("--")) {
                if (s.equals("--orderSensitive")) {
                    // Blanking rather than removing keeps the array length and indexes stable
                    // while the loop runs.
                    args[i] = "";
                    useOrderSensitiveSearch = true;
                } else if ("--tautomer".equals(s)) {
                    args[i] = "";
                    useTautomerSearch = true;
                } else if (s.startsWith("--exactStereoSearch")) {
                    args[i] = "";
                    useExactStereoSearch = true;
                    // ind points just past the option name, so charAt(ind) is the separator and
                    // substring(ind + 1) is the value.
                    int ind = "--exactStereoSearch".length();
                    // The length check lets the bare option pass with separator 0, which skips the
                    // value parsing and leaves exactStereoSearch at its current value.
                    char ch = s.length() > ind ? s.charAt(ind) : 0;
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            exactStereoSearch = true;
                        } else if (s.substring(ind + 1).equals("n") || s.substring(ind + 1).equals("N")) {
                            exactStereoSearch = false;
                        } else {
                            throw new IllegalArgumentException("error: unknown exactStereoSearch matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    }
                } else if (s.startsWith("--stereoSearch")) {
                    args[i] = "";
                    useStereoSearch = true;
                    int ind = "--stereoSearch".length();
                    char ch = s.length() > ind ? s.charAt(ind) : 0;
                    // For example, "--stereoSearch=N" sets stereoSearch to false, and
                    // useStereoSearch was already set above.
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            stereoSearch = true;
                        } else if (s.substring(ind + 1).equals("n") || s.substring(ind + 1).equals("N")) {
                            stereoSearch = false;
                        } else {
                            throw new IllegalArgumentException("error: unknown stereoSearch matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    }
                } else if (s.startsWith("--keepQueryOrder")) {
                    args[i] = "";
                    keepQueryOrder = 1;
                } else if (s.startsWith("--markushHitSupergraph")) {
                    args[i] = "";
                    markushHitSupergraph = 1;
                } else if (s.startsWith("--queryAbsoluteStereo")) {
                    args[i] = "";
                    // Unlike the two stereo search options, this one has no length guard and needs
                    // a ":" or "=" followed by y/Y or n/N; any other character after the name
                    // throws IllegalArgumentException.
                    int ind = "--queryAbsoluteStereo".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            queryAbsoluteStereo = true;
                        } else if (s.substring(ind + 1).equals("n") || s.substring(ind + 1).equals("N")) {
                            queryAbsoluteStereo = false;
                        } else {
                            throw new IllegalArgumentException("error: unknown queryAbsoluteStereo matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown queryAbsoluteStereo matching flag:" + s +
                        "\nUse -h for help.");
                    }
                } else if (s.startsWith("--targetAbsoluteStereo")) {
                    args[i] = "";
                    int ind = "--targetAbsoluteStereo".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            targetAbsoluteStereo = true;
                        } else if (s.substring(ind + 1).equals("n") || s.substring(ind + 1).equals("N")) {
                            targetAbsoluteStereo = false;
                        } else {
                            throw new IllegalArgumentException("error: unknown targetAbsoluteStereo matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown targetAbsoluteStereo matching flag:" + s +
                        "\nUse -h for help.");
                    }
                } else if (s.startsWith("--exactAtomMatching")) {
                    //--exactAtomMatching(deprecated, affects exact{Radical,Isotope,Charge}Matching)
                    args[i] = "";
                    // The deprecated form still works; it only prints a warning to standard error
                    // before being parsed.
                    System.err.println("warning: deprecated flag:" + s);
                    int ind = "--exactAtomMatching".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            // Setting exactAtomMatching drives radical, charge, isotope and exact
                            // query atom matching together in setSearchParameters, where the
                            // individual options can later override it.
                            exactAtomMatching = true;
                            useExactAtomMatching = true;
                        } else if (s.substring(ind + 1).equals("n") || s.substring(ind + 1).equals("N")) {
                            exactAtomMatching = false;
                            useExactAtomMatching = true;
                        } else {
                            throw new IllegalArgumentException("error: unknown exact atom matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown exact atom matching flag:" + s +
                        "\nUse -h for help.");
                    }

                } else if (s.startsWith("--exactQueryAtomMatching")) {
                    args[i] = "";
                    int ind = "--exactQueryAtomMatching".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            exactQueryAtomMatching = true;
                            useExactQueryAtomMatching = true;
                        } else if (s.substring(ind + 1).equals("N") || s.substring(ind + 1).equals("n")) {
                            exactQueryAtomMatching = false;
                            useExactQueryAtomMatching = true;
                        } else {
                            throw new IllegalArgumentException("error: unknown exactQueryAtom matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown exactQueryAtom matching flag:" + s +
                        "\nUse -h for help.");
                    }
                } else if (s.startsWith("--exactRadicalMatching")) {
                    args[i] = "";
                    int ind = "--exactRadicalMatching".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            exactRadicalMatching = true;
                            useExactRadicalMatching = true;
                        } else if (s.substring(ind + 1).equals("N") || s.substring(ind + 1).equals("n")) {
                            exactRadicalMatching = false;
                            useExactRadicalMatching = true;
                        } else {
                            throw new IllegalArgumentException("error: unknown exact radical matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown exact radical matching flag:" + s +
                        "\nUse -h for help.");
                    }
                } else if (s.startsWith("--exactIsotopeMatching")) {
                    args[i] = "";
                    int ind = "--exactIsotopeMatching".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            exactIsotopeMatching = true;
                            useExactIsotopeMatching = true;
                        } else if (s.substring(ind + 1).equals("N") || s.substring(ind + 1).equals("n")) {
                            exactIsotopeMatching = false;
                            useExactIsotopeMatching = true;
                        } else {
                            throw new IllegalArgumentException("error: unknown exact isotope matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown exact isotope matching flag:" + s +
                        "\nUse -h for help.");
                    }
                } else if (s.startsWith("--exactChargeMatching")) {
                    args[i] = "";
                    int ind = "--exactChargeMatching".length();
                    char ch = s.charAt(ind);
                    if (ch == ':' || ch == '=') {
                        if (s.substring(ind + 1).equals("Y") || s.substring(ind + 1).equals("y")) {
                            exactChargeMatching = true;
                            useExactChargeMatching = true;
                        } else if (s.substring(ind + 1).equals("N") || s.substring(ind + 1).equals("n")) {
                            exactChargeMatching = false;
                            useExactChargeMatching = true;
                        } else {
                            throw new IllegalArgumentException("error: unknown exact charge matching flag:" + s +
                            "\nUse -h for help.");
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown exact charge matching flag:" + s +
                        "\nUse -h for help.");
                    }
                } else if (s.startsWith("--doubleBondStereo")) {
                    args[i] = "";
                    int ind = "--doubleBondStereo".length();
                    char ch = s.charAt(ind);
                    // The separator check comes before the value is taken, so
                    // "--doubleBondStereoX" is rejected rather than misread.
                    if (ch != ':' && ch != '=') {
                        throw new IllegalArgumentException("error: unknown flag: " + s + "\nUse -h for help.");
                    }
                    String s1 = s.substring(ind + 1);
                    // Values are case-sensitive here: "m" is rejected, whereas --HCountMatching
                    // below accepts either case.
                    boolean ok = s1.equals("M") || s1.equals("N") || s1.equals("A");
                    if (ok) {
                        // 1: marked, 2: none, 0: all
                        if (s1.equals("M")) {
                            // Every accepted value sets useDoubleBondStereo, so
                            // "--doubleBondStereo:M" is still applied even though 1 is already the
                            // field default.
                            useDoubleBondStereo = true;
                            doubleBondStereo = 1;
                        } else if (s1.equals("N")) {
                            useDoubleBondStereo = true;
                            doubleBondStereo = 2;
                        } else {
                            useDoubleBondStereo = true;
                            doubleBondStereo = 0;
                        }
                    } else {
                        throw new IllegalArgumentException("error: unknown flag: " + s + "\nUse -h for help.");
                    }
                } else if (s.startsWith("--HCountMatching")) {
                    args[i] = "";
                    int ind = "--HCountMatching".length();
                    char ch = s.charAt(ind);
                    if (ch != ':' && ch != '=') {
                        throw new IllegalArgumentException("error: unknown flag: " + s + "\nUse -h for help.");
                    }
                    // For example, "--HCountMatching:e" maps to 1, equal matching, because
                    // equalsIgnoreCase is used.
                    String s1 = s.substring(ind + 1);
                    // 2: greater or equal, 1: equal, 0: automatic
                    if (s1.equalsIgnoreCase("G")) {
                        useHCountMatching = true;
                        HCountMatching = 2;
                    } else if (s1.equalsIgnoreCase("E")) {
                        useHCountMatching = true;
                        HCountMatching = 1;
                    } else if (s1.equalsIgnoreCase("A")) {
                        useHCountMatching = true;
                        HCountMatching = 0;
                    } else {
                        throw new IllegalArgumentException("error: unknown flag: " + s + "\nUse -h for help.");
                    }
                } else {
                    // Only ":" separates name from value in this path. "--charge=e" keeps the
                    // whole text as the name, matches no row and is left unblanked.
                    String[] nv = splitNV(s);
                    for (int j = 0; j < searchOptions.length; j++) {
                        // Only rows whose flags contain 'j' are parsed here; names are compared
                        // ignoring case. Since the names in the table differ, at most one row
                        // matches.
                        if (searchOptions[j][0].equalsIgnoreCase(nv[0]) && searchOptions[j][1].indexOf((int)'j') >= 0) {
                            // The value is looked up only among the allowed values, from index 3
                            // to the end of the row, so a value equal to the name, flags or option
                            // number cannot match.
                            int ind = ArrayTools.indexInArray(searchOptions[j], 3,
                                searchOptions[j].length, nv[1]);
                            // A known option name with a value not in its row, such as
                            // "--valence:e", is rejected rather than ignored.
                            if (ind < 0) {
                                throw new IllegalArgumentException("error: wrong value for parameter " + s + "\n use -h for help.");
                            }
                            // For example, "--charge:e" finds e at column 4 of the charge row,
                            // which stores {5, 1}; "--vagueBond:1" finds the default at column 3
                            // and stores {9, 0}.
                            searchIntOptions.add(new int[] {Integer.parseInt(searchOptions[j][2]), ind
                                - 3});
                            args[i] = "";
                        }
                    }
                }
            }
        }
        // CLQ receives the blanked array, so options already handled above cannot be read a second
        // time as CLQ parameters.
        clq = new CLQ(args, null);
        CLQ.Parameter param;
        // lookup returns null when the switch is absent, in which case both standardizers stay
        // null.
        if ((param = clq.lookup("-S", "--standardize", "", 2, false, false)) != null) {
            String stconfig = param.getString();
            // A present switch with no value is an error instead of a silent fallback to no
            // standardization.
            if (stconfig == null) {
                throw new IllegalArgumentException("error: no standardizer configuration supplied after " +
                        param.getString());
            } else {
                File stfile = new File(stconfig);
                // If the value names an existing file, the standardizers load from that file;
                // otherwise the same text is passed to the String constructor.
                if (stfile.exists()) {
                    queryStandardizer = new Standardizer(stfile);
					targetStandardizer = new Standardizer(stfile);
                } else {
					queryStandardizer = new Standardizer(stconfig);
					targetStandardizer = new Standardizer(stconfig);
                }
				// The query and target objects differ only in which group is made active after
				// they are built.
				queryStandardizer.setActiveGroup("query");
				targetStandardizer.setActiveGroup("target");
            }
        }
        // Only whether the switch is present matters here; its value is not read.
        ignoreError = null != clq.lookup("-g", "--ignore-error", "", 1, false, false);
    }

    /**
     * Splits "--name:value" into {name, value} after dropping the first two characters, which the
     * caller has already checked are "--". Examples: "--vagueBond:3" gives {"vagueBond", "3"}, and
     * "--markush" gives {"markush", ""}.
     */
    private String[] splitNV(String nv) {
        int ind = nv.indexOf(':');
        String[] ret = new String[2];
        if (ind == -1) {
            ret[0] = nv.substring(2);
            ret[1] = "";
        } else {
            ret[0] = nv.substring(2, ind);
            // Because indexOf never returns the string length, the right-hand side is always used;
            // a trailing ":" still yields "", since substring at the end returns an empty string.
            ret[1] = ind == nv.length() ? "" : nv.substring(ind + 1);
        }
        return ret;
    }

    /**
     * Copies the parsed settings onto msearch and is meant to run after setParameters. The order
     * matters because several settings write the same MolSearch option and the last write wins:
     * the deprecated exact atom flag comes first, the single radical, isotope and charge flags
     * next, and the table options last.
     */
    public void setSearchParameters(MolSearch msearch) {
        // These two are applied on every call, so their defaults of true replace whatever msearch
        // held before.
        msearch.setQueryAbsoluteStereo(queryAbsoluteStereo);
        msearch.setTargetAbsoluteStereo(targetAbsoluteStereo);

        // Options 7, 5 and 4 are set to 1 together for y and to 0 together for n; the exact query
        // atom setting follows the same flag.
        if (useExactAtomMatching) {
            // options 7: radical, 5: charge, 4: isotope matching
            if (exactAtomMatching) {
                msearch.setOption(7, 1);
                msearch.setOption(5, 1);
                msearch.setOption(4, 1);
            } else {
                msearch.setOption(7, 0);
                msearch.setOption(5, 0);
                msearch.setOption(4, 0);
            }
            msearch.setExactQueryAtomMatching(exactAtomMatching); //radical, isotope, charge done in lines above
        }

        // This runs after the deprecated block, so "--exactQueryAtomMatching:n" overrides a y
        // given through "--exactAtomMatching".
        if (useExactQueryAtomMatching) {
            msearch.setExactQueryAtomMatching(exactQueryAtomMatching);
        }

        // Each single flag runs after the deprecated block, so "--exactAtomMatching:y
        // --exactRadicalMatching:n" leaves option 7 at 0 while options 5 and 4 stay at 1.
        if (useExactRadicalMatching) {
            msearch.setOption(7,
                exactRadicalMatching ? 1 : 0);
        }

        if (useExactIsotopeMatching) {
            msearch.setOption(4,
                exactIsotopeMatching ? 1 : 0);
        }

        if (useExactChargeMatching) {
            msearch.setOption(5,
                exactChargeMatching ? 1 : 0);
        }

        // The stored codes 1, 2 and 0 are passed through unchanged.
        if (useDoubleBondStereo) {
            msearch.setDoubleBondStereoMatchingMode(doubleBondStereo);
        }
        if (useHCountMatching) {
            msearch.setHCountMatching(HCountMatching);
        }
        if (useExactStereoSearch) {
            msearch.setExactStereoMatching(exactStereoSearch);
        }
        if (useStereoSearch) {
            msearch.setStereoSearch(stereoSearch);
        }

        // Nonzero markers go straight through as option values, so --keepQueryOrder sets option 0
        // to 1.
        if (0 != keepQueryOrder) {
            msearch.setOption(0, keepQueryOrder);
        }
        if (0 != markushHitSupergraph) {
            msearch.setOption(2, markushHitSupergraph);
        }
        // Order-sensitive search also turns on the inclusion of R nodes in hits; the two are set
        // together.
        if (useOrderSensitiveSearch) {
            msearch.setOrderSensitiveSearch(true);
            msearch.setHitIncludesRNodes(true);
        }

        // Tautomer search is passed as option 3 with value 1; without --tautomer, option 3 is not
        // touched.
        if (useTautomerSearch) {
            msearch.setOption(3, 1);
        }
        // Table options are applied last and in the order given on the command line. So
        // "--charge:i" overrides "--exactChargeMatching", since both write option 5, and a
        // repeated option such as "--radical:e --radical:i" ends with the later value.
        for (int i = 0; i < searchIntOptions.size(); i++) {
            int[] option = (int[])searchIntOptions.get(i);
            msearch.setOption(option[0], option[1]);
        }
    }
}
