/*
 * Holds one parsed standardizer step: an int type code, the settings that type uses, and an
 * optional set of group names. Each constructor sets type, id and groups through the
 * three-argument one and fills only its own fields, leaving the rest at their defaults, so a
 * reader must check type before relying on a field. toString prints the type name, id and action
 * code.
 */
package beldetia.reaction;

import beldetia.sss.search.TemplateBasedClean;

import java.util.HashSet;

public class StandardizerData {

    /**
     * Type codes, one per step kind; toString names each of them.
     */
    public static final int REACTION = 0;
    public static final int ACTION = 1;
    public static final int REMOVAL = 2;
    public static final int CLEAN = 3;
    public static final int IMPLH = 4;
    public static final int SGROUPS = 5;
    public static final int CLEARSTEREO = 6;
    public static final int ABSOLUTESTEREO = 7;
    public static final int EXPAND = 8;
    public static final int TAUTOMERIZE = 9;
    public static final int MESOMERIZE = 10;
    public static final int MAPREACTION = 11;
    public static final int UNMAPREACTION = 12;
    public static final int CONVERTDOUBLEBONDS = 13;

    /**
     * Setting codes; each run is meaningful only for its own step kind, so equal values in
     * different runs do not clash. The two CLEARSTEREO values are bits, combined as 3 for both.
     */
    public static final int ACT_AROMATIZE_BASIC = 1;
    public static final int ACT_AROMATIZE_GENERAL = 2;
    public static final int ACT_DEAROMATIZE = 3;
    public static final int ACT_HYDROGENIZE = 4;
    public static final int RMETHOD_REMOVE_SMALLEST = 1;
    public static final int RMETHOD_KEEP_LARGEST = 2;
    public static final int RMETHOD_REMOVE_LARGEST = 3;
    public static final int RMETHOD_KEEP_SMALLEST = 4;
    public static final int RMETHOD_RGROUPS = 5;
    public static final int RMEASURE_ATOM_COUNT = 1;
    public static final int RMEASURE_MOL_MASS = 2;
    public static final int SGROUPS_CONTRACT = 1;
    public static final int SGROUPS_EXPAND = 2;
    public static final int SGROUPS_UNGROUP = 3;
    public static final int CLEARSTEREO_CHIRALITY = 1;
    public static final int CLEARSTEREO_DOUBLEBOND = 2;
    public static final int ABSOLUTESTEREO_CLEAR = 1;
    public static final int ABSOLUTESTEREO_SET = 2;
    public static final int CLEAN_PARTIAL = 1;
    public static final int CLEAN_FULL = 2;
    public static final int CLEAN_TEMPLATE_BASED = 3;
    public static final int CONVERTDOUBLEBONDS_WIGGLY = 1;
    public static final int CONVERTDOUBLEBONDS_CROSSED = 2;

    /**
     * -1 marks unset for type, data, rmethod, rmeasure and dim; data is set only for ACTION
     * records and holds an ACT_ code.
     */
    protected int type = -1;
    protected String id = null;
    protected int data = -1;
    protected ReactionPerformer performer = null;
    protected int rmethod = -1;
    protected int rmeasure = -1;
    protected int dim = -1;
    /**
     * cleantype starts as CLEAN_PARTIAL rather than -1, so non-CLEAN records also report partial.
     */
    protected int cleantype = CLEAN_PARTIAL;
    /**
     * Holds the IMPLH bit mask or the SGROUPS, CLEARSTEREO, ABSOLUTESTEREO or CONVERTDOUBLEBONDS
     * code, depending on type.
     */
    protected int flags = 0;
    protected TemplateBasedClean tbCleaner = null;
    protected String datafield = null;
    /**
     * Null when no groups were given; the caller's set is stored as is.
     */
    protected HashSet groups = null;

    protected StandardizerData(int type, String id, HashSet groups) {
        this.type = type;
        this.id = id;
        this.groups = groups;
    }

    /**
     * For EXPAND the string is the field name, kept as given. Otherwise it is lower-cased and
     * mapped to an ACT_ code: "Aromatize:B" becomes "aromatize:b" and gives ACT_AROMATIZE_BASIC,
     * "aromatize" gives ACT_AROMATIZE_GENERAL, and unknown text throws. A null string leaves data
     * at -1.
     */
    protected StandardizerData(int type, String id, String datastr, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        if (type == EXPAND) {
            datafield = datastr;
        } else if (datastr != null) {
            datastr = datastr.toLowerCase();
            if (datastr.startsWith("aromatize:b") || datastr.equals("aromatize:1")) {
                data = ACT_AROMATIZE_BASIC;
            } else if (datastr.startsWith("aromatize")) {
                data = ACT_AROMATIZE_GENERAL;
            } else if (datastr.equals("dearomatize")) {
                data = ACT_DEAROMATIZE;
            } else if (datastr.equals("hydrogenize") || datastr.equals("addexplicith")) {
                data = ACT_HYDROGENIZE;
            } else {
                throw new StandardizerException("Standardizer action \"" + datastr + "\" is not implemented.");
            }
        }
    }

    protected StandardizerData(int type, String id, ReactionPerformer performer, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.performer = performer;
    }

    protected StandardizerData(int type, String id, int rmethod, int rmeasure, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.rmethod = rmethod;
        this.rmeasure = rmeasure;
    }

    protected StandardizerData(int type, String id, int dim, int cleantype,
            TemplateBasedClean tbCleaner, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.dim = dim;
        this.cleantype = cleantype;
        this.tbCleaner = tbCleaner;
    }

    /**
     * Used by IMPLH, SGROUPS, CLEARSTEREO, ABSOLUTESTEREO and CONVERTDOUBLEBONDS records; the
     * meaning of flags depends on type.
     */
    protected StandardizerData(int type, String id, int flags, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.flags = flags;
    }

    /**
     * Unknown type codes print as -. data is -1 for every type but ACTION; a general aromatize
     * action with id aromatize prints "ACTION - aromatize - 2".
     */
    public String toString() {
        String stype = "-";
        switch (type) {
            case REACTION:
                stype = "REACTION";
                break;
            case ACTION:
                stype = "ACTION";
                break;
            case REMOVAL:
                stype = "REMOVAL";
                break;
            case CLEAN:
                stype = "CLEAN";
                break;
            case IMPLH:
                stype = "IMPLH";
                break;
            case SGROUPS:
                stype = "SGROUPS";
                break;
            case CLEARSTEREO:
                stype = "CLEARSTEREO";
                break;
            case ABSOLUTESTEREO:
                stype = "ABSOLUTESTEREO";
                break;
            case EXPAND:
                stype = "EXPAND";
                break;
            case TAUTOMERIZE:
                stype = "TAUTOMERIZE";
                break;
            case MESOMERIZE:
                stype = "MESOMERIZE";
                break;
            case MAPREACTION:
                stype = "MAPREACTION";
                break;
            case UNMAPREACTION:
                stype = "UNMAPREACTION";
                break;
            case CONVERTDOUBLEBONDS:
                stype = "CONVERTDOUBLEBONDS";
                break;
            default:
                break;
        }
        return stype + " - " + id + " - " + data;
    }
}
