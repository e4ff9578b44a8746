package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serializable editor state. Pointer, history and stream fields marked transient are not
 * serialized and must be rebuilt after deserialization.
 */
public class MolEditor implements Serializable, StereoConstants {
    private static final long serialVersionUID = 2463379690025911142L;

    /**
     * Modifier bits, combined with OR in a single modifier value.
     */
    public final static int MOD_SHIFT = 1;
    public final static int MOD_CTRL = 2;
    public final static int MOD_ALT = 8;
    public final static int MOD_BUTTON1 = 16;
    public final static int MOV_NONE = 0;
    public final static int MOV_TRANSLATE = 1;
    public final static int MOV_ROTZ = 2;
    public final static int MOV_ROT3D = 3;
    public final static int POINTERPOS = 0;
    public final static int POINTERMOVE = 1;
    public final static int POINTERDRAG = 2;
    public final static int POINTERENTER = 3;
    public final static int POINTEREXIT = 4;
    public final static int BUTTONDOWN = 5;
    public final static int BUTTONDOWN2 = 6;
    public final static int BUTTONUP = 7;
    public final static int MODKEYCHANGE = 8;
    /**
     * Sub-codes restart in each group below, so one number stands for several operations (10 is
     * RESET0, ENDDRAG, RMNODE, SETATOMSIZE, SGROUP_CREATE_SUP). Compare a code only within the
     * group whose call it is passed to.
     */
    public final static int RESET0 = 10;
    public final static int RESET1 = 11;
    public final static int RESET = 12;
    public final static int SELECTALL = 13;
    public final static int UNSELECTALL = 14;
    public final static int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
    public final static int HFLIP = 16;
    public final static int VFLIP = 17;
    public final static int DELSEL = 18;
    public final static int CLEAR = 19;
    public final static int SGROUP_CONTRACT_ALL = 20;
    public final static int SGROUP_EXPAND_ALL = 21;
    public final static int SGROUP_UNGROUP_ALL = 22;
    public final static int MAPATOMS = 23;
    public final static int UNMAPATOMS = 24;
    public final static int ENDDRAG = 10;
    public final static int HYDROGENIZE = 11;
    public final static int LP_ADD_OR_REMOVE = 12;
    public final static int ABSSTEREO = 13;
    public final static int RMNODE = 10;
    public final static int RMEDGE = 11;
    public final static int RGROUP_APO = 12;
    public final static int HALIGNTOBOND = 13;
    public final static int VALIGNTOBOND = 14;
    public final static int RXN_GROUPFRAGS = 15;
    public final static int BRANCH = 16;
    public final static int SGROUP_CONTRACT = 17;
    public final static int SGROUP_EXPAND = 18;
    public final static int SGROUP_UNGROUP = 19;
    public final static int SGROUP_REMOVE = 20;
    public final static int AROMATIZE = 21;
    public final static int DEAROMATIZE = 22;
    public final static int SETATOMSIZE = 10;
    public final static int SETBONDSPACING = 11;
    public final static int SETMERGEDST = 12;
    public final static int SETSTICKDST = 13;
    public final static int SGROUP_CREATE_SUP = 10;
    public final static int SGROUP_CREATE_MUL = 11;
    public final static int SGROUP_CREATE_DAT = 12;
    public final static int SGROUP_EDIT_DAT = 13;
    public final static int RGROUP_CREATE = 14;
    public final static int SGROUP_CREATE_COM = 15;
    public final static int SGROUP_CREATE_MIX = 16;
    public final static int SGROUP_CREATE_FOR = 17;
    public final static int SETMOL = 4;
    public final static int SETSKETCHOBJ = 5;
    public final static int SELSETSKETCHOBJ = 6;
    public final static int MOVEOBJECTINSTACK = 0;
    public final static int REMOVEOBJECT = 1;
    public final static int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public final static int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public final static int SET_OBJECT_LINE_FLAGS = 4;
    public final static int SET_OBJECT_BASE_FONT_STYLE = 5;
    public final static int SET_RECT_TOPTION = 6;
    public final static int SET_RECT_TCENTER = 7;
    public final static int SET_OBJECT_COLOR = 0;
    public final static int SET_OBJECT_LINE_COLOR = 1;
    public final static int SET_OBJECT_BG = 2;
    public final static int SET_OBJECT_LINE_THICKNESS = 0;
    public final static int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public final static int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public final static int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public final static int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public final static int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public final static int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public final static int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public final static int SET_OBJECT_FONT_SCALE = 8;
    public final static int SET_OBJECT_BASE_FONT_FAMILY = 0;
    /**
     * These start at 20 because read() sends every command byte of 20 or more to abEdit0 with an
     * index and a value. The byte is read signed, so a code of 128 or more would come back
     * negative and fall into the modifier-command branch.
     */
    public final static int ATOM_CLEAR_SET_ATNO = 20;
    public final static int ATOM_MASSNO = 21;
    public final static int ATOM_CHARGE = 22;
    public final static int ATOM_RADICAL = 23;
    public final static int ATOM_RGROUP = 24;
    public final static int ATOM_STEREO = 25;
    public final static int ATOM_MAP = 26;
    public final static int ATOM_LINKNODE_MINREP = 27;
    public final static int ATOM_LINKNODE_MAXREP = 28;
    public final static int ATOM_RXNSTEREO = 29;
    public final static int ATOM_ENHANCEDSTEREO = 30;
    public final static int ATOM_VALENCE_PROP = 31;
    public final static int ATOM_QPROP_X = 32;
    public final static int ATOM_QPROP_D = 33;
    public final static int ATOM_QPROP_H = 34;
    public final static int ATOM_QPROP_IMP_H = 35;
    public final static int ATOM_QPROP_RINGS = 36;
    public final static int ATOM_QPROP_SRS = 37;
    public final static int ATOM_QPROP_AROM = 38;
    public final static int ATOM_MDL_SUBST = 39;
    public final static int ATOM_MDL_RBCOUNT = 40;
    public final static int ATOM_MDL_UNSAT = 41;
    public final static int BOND_FLAGS = 42;

    private transient PointedObject pntObject;

    public transient Sgroup [] pntSgroups;
    private int moveMode = MOV_NONE;
    private boolean persistentMoveMode = false;
    private int rotMethod = 0;
    private MObjectPlugger mObjectPlugger;
    private MDocument document;
    private MSelectionDocument selectionDoc;

    private Vector elements = null, queryAtoms = null, extraBonds = null;
    private Vector atomStrings = null;
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;
    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;

    boolean mouseInside;
    boolean dragged;

    private int modifiers;
    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;

    private transient Vector pntSgroupsV;
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient double ptrPhi = 0.0;

    private transient int[] atomAtomMaps = null;

    private MDocument [] molHist;
    private Point [] cornerHist;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private int molHistLen = 100;
    private int molHistCur;
    private int molHistMax;
    private transient CTransform3D transformMatrix;

    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;

    Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject = null;
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    private int lastBondFlags;
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean bondDraggedAlong = true;

    private transient DataInputStream inputStream;
    private transient DataOutputStream outputStream;

    private boolean historyOverflow = false;
    private boolean historizeEnabled = true;

    private boolean documentEdited = false;

    private transient boolean deserializing = false;
    private boolean isDataSgroupLabelPointed = false;
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject = null;
    private transient CallbackIface objectOverwriter = null;
    private boolean hadSelection = false;


    private static Hashtable bondMolNameHash, bondMolFlagsHash;

    private static Hashtable bondLabelHash;


    static {
        // triples of label, icon name and query bond flags
        StringTokenizer st = new StringTokenizer (
            "Single:kot1:1:Double:kot2:2:Triple:kot3:3:Single/Double/Triple:kot123:1:Aromatic:kot4:4"
            + ":Single Up:kotup:9:Single Down:kotdn:17:Single Up or Down:kotei:25"
            + ":Double Cis or Trans:kotct:98:Double C/T or Unspec:kotctu:130"
            + ":Single or Double:kot5:5"
            + ":Single or Aromatic:kot6:6:Double or Aromatic:kot7:7:Any:kot0:0",
            ":"
        );

        // All three tables are keyed once here and only read afterwards. The icon name keys both
        // the label and the molecule tables.
        bondMolNameHash = new Hashtable();  bondMolFlagsHash = new Hashtable();  bondLabelHash = new Hashtable();

        while (st.hasMoreTokens()) {
            String label = st.nextToken();
            String name = st.nextToken();
            String val = st.nextToken();
            int flags = Integer.parseInt(val);
            // Single and Single/Double/Triple both carry flags 1, so the flags table keeps the
            // later kot123 molecule for 1.
            Molecule mol = BondSM.createBondMol(flags);
            bondMolNameHash.put(name, mol);
            bondMolFlagsHash.put(new Integer(flags), mol);
            bondLabelHash.put(name, label);
        }
    }

    public static String getBondLabel (String name) {
        return (String) bondLabelHash.get(name);
    }

    public static Molecule getBondMol (String name) {
        return (Molecule) bondMolNameHash.get(name);
    }

    /**
     * Returns null when no bond type in the table uses these flags.
     */
    public static Molecule getBondMol (int flags) {
        return (Molecule) bondMolFlagsHash.get(new Integer(flags));
    }


    public MolEditor (MolPainter p, CallbackIface c) {
        sketchCanvas = c;
        painter = p;
        molHist = new MDocument[molHistLen];
        cornerHist = new Point[molHistLen];
        // -1 marks an empty history. setCorner checks it before storing a corner.
        molHistMax = molHistCur = -1;
        initTransient();
        edit(SETMOL, new RgMolecule());
        curfrag = new MSelectionDocument(new SelectionMolecule());
    }

    /**
     * Parses a comma list into Integer codes, or returns null for a null list, which isAllowed
     * treats as "no restriction". With elem set, only element symbols are looked up. Otherwise
     * named symbols are tried first.
     */
    private static Vector readsyms(String param, boolean isatom, boolean elem) {
        if (param == null) {
            return null;
        }

        Vector v = new Vector();
        // Delimiters are returned as tokens so that "-" can mark a range.
        StringTokenizer st = new StringTokenizer(param, ",-", true);
        int preva = 0;
        boolean sh = false;
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("-")) {
                sh = true;
                continue;
            }
            if (t.equals(",")) {
                continue;
            }
            int a = 0;
            if (!elem) {
                StringTokenizer syms = new StringTokenizer(isatom ? "any,112,hetero,113,list,110,notlist,238" +
                                ",Rgroup,115,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207" +
                                ",alias,208,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,117"
                        : "arom,4,any,0,wedge,9,wedge,17,either,25,either,98,ctu,130,1or2,5,aromany,6,aromany,7,topology,513,topology,1025", ",");
                // Some names appear twice (arom, wedge, either, aromany, topology), so one token
                // adds every matching code. a ends up holding the last one.
                while (syms.hasMoreTokens()) {
                    String sym = syms.nextToken();
                    int asym = Integer.parseInt(syms.nextToken());
                    if (t.equals(sym)) {
                        a = asym;
                        v.addElement(new Integer(asym));
                    }
                }
            }
            if (a == 0) {
                a = MolAtom.numOf(t);
                // A range covers preva+1 up to a, because preva was already added. For example
                // "H-C" gives 1, then 2 to 6.
                if (sh) {
                    for (int i = preva + 1; i <= a; i++) {
                        v.addElement(new Integer(i));
                    }
                    sh = false;
                } else {
                    v.addElement(new Integer(a));
                }
            }
            preva = a;
        }

        return v;
    }

    /**
     * Checks a template against the lists set by initAllowedSyms. A null list allows everything in
     * its class.
     */
    public final boolean isAllowed(Molecule m) {
        if (m.isSgroup()) {
            return true;
        } else if (m.isAtom()) {
            MolAtom a = m.getAtom(0);
            int atno = a.getAtno();
            String aliasstr = a.getAliasstr(), valueString = a.getExtraLabel();
            String querystr = a.getQuerystr();

            // Atoms without an element number are mapped to the pseudo codes of readsyms' query
            // table (200 H, 201 val, 202 conn, ...). The first matching property wins, so this
            // order decides the code. Charged atoms, atoms with an extra label and stereo-group
            // atoms are accepted outright.
            if (atno == 0) {
                int arom = a.getQueryAromaticity();
                if (a.getCharge() != 0) {
                    return true;
                }
                if (a.getQProp("H") != null) {
                    atno = 200;
                } else if (a.getValenceProp() >= 0) {
                    atno = 201;
                } else if (a.getQProp("X") != null) {
                    atno = 202;
                } else if (a.getQProp("R") != null) {
                    atno = 203;
                } else if (a.getQProp("r") != null) {
                    atno = 204;
                } else if (a.getQProp("u") != null) {
                    atno = 213;
                } else if (a.getQProp("s") != null) {
                    atno = 211;
                } else if (a.getQProp("rb") != null) {
                    atno = 212;
                } else if (a.getQProp("h") != null) {
                    atno = 212;
                } else if (a.getQProp("D") != null) {
                    atno = 212;
                } else if (arom == 2) {
                    atno = 205;
                } else if (arom == 1) {
                    atno = 206;
                } else if (aliasstr != null) {
                    atno = 208;
                } else if (valueString != null) {
                    return true;
                } else if (a.getStereoGroupType() != 0) {
                    return true;
                }
            } else if (atno == 6) {
                // A carbon carrying a query string is checked as smarts (207).
                if (querystr != null) {
                    atno = 207;
                }
            } else if (atno == 111) {
                return true;
            }
            Integer i = new Integer(atno);
            // 1 to 109 are real elements. Other codes go to queryAtoms unless the atom has an
            // alias or query string, in which case they go to atomStrings.
            if (atno > 0 && atno < 110) {
                return elements == null || elements.contains(i);
            } else if (aliasstr == null && querystr == null) {
                if (atno == 209) {
                    return true;
                } else if (atno == 210) {
                    return true;
                }
                return queryAtoms == null || queryAtoms.contains(i);
            } else {
                return atomStrings == null || atomStrings.contains(i);
            }
        } else if (m.isBond()) {
            MolBond bond = m.getBond(0);
            int f = bond.getFlags();
            // Reaction bonds (top bit) pass only when reactions are supported. Single, double and
            // triple bonds always pass. The bits 0x1e000000 and 0x100 bypass extraBonds.
            return (f & 0x80000000) != 0 && reactionSupported ||
                            f >= 1 && f <= 3 ||
                            extraBonds == null || extraBonds.contains(new Integer(f)) ||
                            (f & 0x1e000000) != 0 || (f & 0x100) != 0;
        } else {
            return true;
        }
    }

    /**
     * Each argument may be null to leave that class unrestricted.
     */
    public void initAllowedSyms(String elementsStr, String extraBondsStr, String queryAtomsStr, String anyatomStr, String atomStringsStr) {
        elements = readsyms(elementsStr, true, true);
        extraBonds = readsyms(extraBondsStr, false, false);
        // "any" and "hetero" are added only when both strings are given. The content of anyatomStr
        // is not used.
        if (queryAtomsStr != null && anyatomStr != null) {
            queryAtomsStr = "any,hetero," + queryAtomsStr;
        }
        queryAtoms = readsyms(queryAtomsStr, true, false);
        atomStrings = readsyms(atomStringsStr, true, false);
    }

    public Point getCorner() {
        return painter.getCorner();
    }

    public MObjectPlugger getMObjectPlugger() {
        return mObjectPlugger;
    }

    public void setMObjectPlugger(MObjectPlugger plugger){
        mObjectPlugger = plugger;
    }

    public void setCorner(Point p) {
        painter.setCorner(p);
        // Stores the corner in the current history slot, and does nothing while the history is
        // still empty.
        if (cornerHist.length != 0 && molHistCur != -1) {
            cornerHist [molHistCur] = getCorner();
        }
    }

    public MolPainter getPainter() {
        return painter;
    }


    public void setPainter(MolPainter p) {
        painter = p;
    }


    public void setReactionSupported(boolean r) {
        reactionSupported = r;
    }

    public boolean isReactionSupported() {
        return reactionSupported;
    }

    public void setChiralitySupport(int r) {
        chiralitySupport = r;
    }

    public int getChiralitySupport() {
        return chiralitySupport;
    }

    public int getLastBondFlags() {
        return lastBondFlags;
    }

    public synchronized void setInput(InputStream in) {
        inputStream = new DataInputStream(in);
    }

    public synchronized void setOutput(OutputStream out) {
        outputStream = new DataOutputStream(out);
    }

    /**
     * Indexes within the union of all fragments, read under the molecule lock so the graph cannot
     * change meanwhile.
     */
    public final int indexOf(MolAtom a) {
        Molecule m = getMol();
        synchronized (m.getLock()) {

            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(a);
        }
    }

    public final int indexOf(MolBond b) {
        Molecule m = getMol();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(b);
        }
    }

    /**
     * Replays one recorded command. The first byte picks the layout: POINTERPOS is followed by
     * three floats, below 10 by a modifier byte, 10 to 19 by a sub-code byte and a typed value,
     * and 20 or more by two ints.
     */
    public void read(DataInputStream in) throws IOException {
        int cmd = in.readByte();
        if (cmd == POINTERPOS) {
            float x = in.readFloat();
            float y = in.readFloat();
            float z = in.readFloat();
            setScreenPointerPos0(x, y, z);
        } else if (cmd < 10) {
            int mod = in.readByte();
            command0(cmd, mod);
        } else if (cmd < 20) {
            // Codes 15 to 19 consume only the sub-code byte and run nothing.
            int arg = in.readByte();
            // the command code selects the type of the argument that follows
            switch (cmd) {
                case 10:
                    edit0(arg);
                    break;
                case 11:
                    edit0(arg, in.readBoolean());
                    break;
                case 12:
                    edit0(arg, in.readInt());
                    break;
                case 13:
                    edit0(arg, in.readDouble());
                    break;
                case 14:
                    int l = in.readInt();
                    // A negative length is rejected before any chars are read.
                    if (l < 0) {
                        throw new IOException("Invalid string length: " + l);
                    }
                    StringBuffer s = new StringBuffer();
                    for (int i = 0; i < l; i++) {
                        s.append(in.readChar());
                    }
                    edit0(arg, s.toString());
                    break;
            }
        } else {
            int index = in.readInt();
            int val = in.readInt();
            abEdit0(cmd, index, val);
        }
    }

    /**
     * Writes the command in the layout read() expects for codes of 20 or more, so another editor
     * can replay it. A failed write is only printed, and the edit is still applied locally.
     */
    public synchronized boolean abEdit(int cmd, int index, int val) {
        if (outputStream != null) {
            try {
                outputStream.writeByte(cmd);
                outputStream.writeInt(index);
                outputStream.writeInt(val);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return abEdit0(cmd, index, val);
    }

}
