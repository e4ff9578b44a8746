/*
 * Keeps the editing state of one molecule sketch: the edited document and its selection document,
 * a floating template (piece), a dragged fragment (curfrag), the pointer position with a short
 * history, and an undo history of cloned documents. Each public edit, abEdit, command and
 * setScreenPointerPos call first writes an opcode and its arguments to an optional output stream
 * and then runs the matching private method, and read decodes the same records so a second editor
 * can replay them. Pointer events go to the current SketchMode, which calls back into pntAB,
 * putPiece, begB, doB, endB and moveOrRotateCurfrag; paint then draws the document plus these
 * transient states. Changes that should be undoable go through historize, which clones the
 * document into the slots that undo, redo and internalError read back. Molecule changes run inside
 * a synchronized block on the molecule's lock, and optional features are loaded as sketch modules
 * by name and reached through callBoolean.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serializable, but the pointer history, the atom map counters, the scratch transform and the
 * pointed Sgroup arrays are transient and are rebuilt by initTransient from readObject, so code
 * that runs right after deserialization sees empty pointer state.
 */
public class MolEditor implements Serializable, StereoConstants {
    private static final long serialVersionUID = 2463379690025911142L;

    /**
     * Modifier bits carried in the mod argument of command and read back by getModifiers;
     * isCopyDrag tests the CTRL bit (2) or, on Mac OS, the ALT bit (8).
     */
    public final static int MOD_SHIFT = 1;
    public final static int MOD_CTRL = 2;
    public final static int MOD_ALT = 8;
    public final static int MOD_BUTTON1 = 16;
    /**
     * Values of moveMode. paint, maybeDnDDrag and moveOrRotateCurfrag compare moveMode against the
     * raw numbers 0 to 3 rather than these names, so changing a value here would desynchronize
     * them.
     */
    public final static int MOV_NONE = 0;
    public final static int MOV_TRANSLATE = 1;
    public final static int MOV_ROTZ = 2;
    public final static int MOV_ROT3D = 3;
    /**
     * Codes for command and the first byte of a recorded stream record. POINTERPOS is followed by
     * three floats, and any other code below 10 by one modifier byte.
     */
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
     * Codes for edit(int). The groups below restart at 10 because each group belongs to a
     * different edit overload with its own stream opcode, so a code only has a meaning together
     * with the overload it is passed to.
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
    /**
     * Codes for edit(int, boolean), recorded with stream opcode 11.
     */
    public final static int ENDDRAG = 10;
    public final static int HYDROGENIZE = 11;
    public final static int LP_ADD_OR_REMOVE = 12;
    public final static int ABSSTEREO = 13;
    /**
     * Codes for edit(int, int), recorded with opcode 12; the int is an atom or bond index into the
     * union graph for most of them, a component type for RXN_GROUPFRAGS and an aromatization
     * argument for AROMATIZE.
     */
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
    /**
     * Codes for edit(int, double); they only store the value in the field of the same name and
     * take no undo step.
     */
    public final static int SETATOMSIZE = 10;
    public final static int SETBONDSPACING = 11;
    public final static int SETMERGEDST = 12;
    public final static int SETSTICKDST = 13;
    /**
     * Codes for edit(int, String), recorded with opcode 14; the string carries a subscript, a data
     * field list or an R-group label.
     */
    public final static int SGROUP_CREATE_SUP = 10;
    public final static int SGROUP_CREATE_MUL = 11;
    public final static int SGROUP_CREATE_DAT = 12;
    public final static int SGROUP_EDIT_DAT = 13;
    public final static int RGROUP_CREATE = 14;
    public final static int SGROUP_CREATE_COM = 15;
    public final static int SGROUP_CREATE_MIX = 16;
    public final static int SGROUP_CREATE_FOR = 17;
    /**
     * Codes for edit(int, Molecule) and edit(int, SketchMode); neither overload writes to the
     * output stream.
     */
    public final static int SETMOL = 4;
    public final static int SETSKETCHOBJ = 5;
    public final static int SELSETSKETCHOBJ = 6;
    /**
     * Codes for edit(int, MObject, int); the object is sent as its index in the document because
     * references cannot be replayed.
     */
    public final static int MOVEOBJECTINSTACK = 0;
    public final static int REMOVEOBJECT = 1;
    public final static int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public final static int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public final static int SET_OBJECT_LINE_FLAGS = 4;
    public final static int SET_OBJECT_BASE_FONT_STYLE = 5;
    public final static int SET_RECT_TOPTION = 6;
    public final static int SET_RECT_TCENTER = 7;
    /**
     * Codes for edit(int, MObject, Color).
     */
    public final static int SET_OBJECT_COLOR = 0;
    public final static int SET_OBJECT_LINE_COLOR = 1;
    public final static int SET_OBJECT_BG = 2;
    /**
     * Codes for edit(int, MObject, double); paired codes such as 2 and 3 differ only in the end
     * index passed to the polyline.
     */
    public final static int SET_OBJECT_LINE_THICKNESS = 0;
    public final static int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public final static int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public final static int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public final static int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public final static int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public final static int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public final static int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public final static int SET_OBJECT_FONT_SCALE = 8;
    /**
     * Code for edit(int, MObject, String).
     */
    public final static int SET_OBJECT_BASE_FONT_FAMILY = 0;
    /**
     * Codes for abEdit, all 20 or higher so that read can tell them apart from the edit opcodes 10
     * to 19 and pass them to abEdit0 together with an index and a value.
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

    /**
     * Object under the pointer, recomputed by pntAB; reset0, pointer enter or exit and
     * removeUngroupedSgroups clear it.
     */
    private transient PointedObject pntObject;

    /**
     * Sgroups whose screen box contains the pointer, filled by findSgroupAt and pruned by
     * removeUngroupedSgroups; it is kept as an empty array rather than null so its length can
     * always be read.
     */
    public transient Sgroup [] pntSgroups;
    /**
     * Current move mode; setMoveMode changes it together with persistentMoveMode and rotMethod.
     */
    private int moveMode = MOV_NONE;
    private boolean persistentMoveMode = false;
    /**
     * Becomes 1 once prepareToRotateCurfrag has chosen a rotation center for the current drag;
     * setMoveMode resets it to 0 so the next rotating drag chooses again.
     */
    private int rotMethod = 0;
    private MObjectPlugger mObjectPlugger;
    private MDocument document;
    private MSelectionDocument selectionDoc;

    /**
     * Allowed symbol lists built by initAllowedSyms from comma lists; a null list places no limit
     * in isAllowed.
     */
    private Vector elements = null, queryAtoms = null, extraBonds = null;
    private Vector atomStrings = null;
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;
    /**
     * Set through edit(int, double). stickdst and mergedst are multiplied by 1.54 wherever they
     * are used as screen distances for pointing and joining.
     */
    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;

    /**
     * mouseInside and dragged decide whether paint draws join highlights and move pictures;
     * buttonUp handling resets dragged.
     */
    boolean mouseInside;
    boolean dragged;

    /**
     * Modifier bits stored by command0 after the sketch mode has handled a modifier change.
     */
    private int modifiers;
    /**
     * Pointer position in screen coordinates and the position before the last setScreenPointerPos0
     * call; their difference drives dragging and rotation.
     */
    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;

    private transient Vector pntSgroupsV;
    /**
     * ptrHist holds up to 100 x,y pairs, newest first, with ptrHistLen of them valid; ptrPhi is
     * the drag direction derived from them and used to orient a floating bond.
     */
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient double ptrPhi = 0.0;

    /**
     * Counting buffer reused by findFreeAtomMap.
     */
    private transient int[] atomAtomMaps = null;

    /**
     * Undo slots. molHistCur is the current state and molHistMax the last state that redo can
     * reach, both -1 when empty; cornerHist keeps the panel corner for each slot.
     */
    private MDocument [] molHist;
    private Point [] cornerHist;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private int molHistLen = 100;
    private int molHistCur;
    private int molHistMax;
    /**
     * Scratch transform reused by alignToBond and moveOrRotateCurfrag to avoid allocating one per
     * event.
     */
    private transient CTransform3D transformMatrix;

    /**
     * Fragment being dragged or placed, joined to the molecule by putPiece or endB; flyingBondMol
     * is a clone of a bond being drawn whose end atom doB snaps to fixed angles and lengths.
     */
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    /**
     * canRotCurfrag and canMovCurfrag are the hover hints from pntAB when Shift is held near the
     * selection; curfragMoved records whether the last button press was followed by a move.
     */
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    /**
     * Radius and center of the move or rotation picture; rotO also serves as the pivot for
     * rotations.
     */
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    /**
     * Accumulated rotation angles shown in the rotation pictures.
     */
    private double rotateZPhi;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;

    /**
     * Atom template kept aside while a bond is drawn from it; endB restores it as the floating
     * piece.
     */
    Molecule atomBranchPiece;
    /**
     * Floating template in model coordinates; pieceOriginalObject is the molecule it was cloned
     * from, used again when that molecule has Sgroup ligands.
     */
    private Molecule piece;
    private Molecule pieceOriginalObject = null;
    private SketchMode sketchMode;
    /**
     * True while a bond is being drawn from its first atom to the pointer.
     */
    public boolean bondrawMode;
    /**
     * Target length of the bond being drawn, chosen in begB.
     */
    private double thisBondlen;
    /**
     * Flags of the last bond template chosen in setSketchMode.
     */
    private int lastBondFlags;
    /**
     * Atom that a join or rotation pivots on; pntAB clears it when no rotation is possible.
     */
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean bondDraggedAlong = true;

    /**
     * Streams for recording and replaying edits; once outputStream is set, every public edit,
     * command and pointer call is written to it before it runs.
     */
    private transient DataInputStream inputStream;
    private transient DataOutputStream outputStream;

    /**
     * Set when historize had to drop the oldest slot, so hasChanged stays true even after undoing
     * back to slot 0.
     */
    private boolean historyOverflow = false;
    private boolean historizeEnabled = true;

    /**
     * Set by every historize and cleared by SETMOL and savePerformed.
     */
    private boolean documentEdited = false;

    /**
     * True only while readObject rebuilds transient state; historize checks it to suppress
     * property change events.
     */
    private transient boolean deserializing = false;
    /**
     * isDataSgroupLabelPointed is set by findSgroupAt; dataSgroupObject is the group edited by
     * SGROUP_EDIT_DAT and moved by moveDataSgroupLabel.
     */
    private boolean isDataSgroupLabelPointed = false;
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject = null;
    /**
     * ObjectOverwriter module, loaded on first use by getObjectOverwriter and cached.
     */
    private transient CallbackIface objectOverwriter = null;
    /**
     * Selection state at the last selection event, so invokeSelectionChangedEvent can report the
     * change to no selection once.
     */
    private boolean hadSelection = false;


    /**
     * Bond template molecules shared by all editors, looked up by icon name or by bond flags.
     */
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

        // Filled once when the class loads; getBondLabel and getBondMol read them without locking
        // because they are never changed afterwards.
        bondMolNameHash = new Hashtable();  bondMolFlagsHash = new Hashtable();  bondLabelHash = new Hashtable();

        // Three tokens are read per entry, so the table string must hold a multiple of three
        // tokens or nextToken throws while the class initializes.
        while (st.hasMoreTokens()) {
            String label = st.nextToken();
            String name = st.nextToken();
            String val = st.nextToken();
            int flags = Integer.parseInt(val);
            // Each entry gets its own bond molecule. Single and Single/Double/Triple both carry
            // flags 1, so the later entry is the one getBondMol(1) returns, while both remain
            // reachable by name.
            Molecule mol = BondSM.createBondMol(flags);
            bondMolNameHash.put(name, mol);
            bondMolFlagsHash.put(new Integer(flags), mol);
            bondLabelHash.put(name, label);
        }
    }

    /**
     * Label of a bond icon name, for example "kot2" gives "Double"; unknown names give null.
     */
    public static String getBondLabel (String name) {
        return (String) bondLabelHash.get(name);
    }

    public static Molecule getBondMol (String name) {
        return (Molecule) bondMolNameHash.get(name);
    }

    public static Molecule getBondMol (int flags) {
        return (Molecule) bondMolFlagsHash.get(new Integer(flags));
    }


    /**
     * The undo arrays get the default 100 slots. initTransient has to run before edit(SETMOL),
     * because setDocument calls setIdentityTransform on transformMatrix, and historize inside
     * SETMOL calls back into the canvas, so c must already be usable.
     */
    public MolEditor (MolPainter p, CallbackIface c) {
        sketchCanvas = c;
        painter = p;
        molHist = new MDocument[molHistLen];
        cornerHist = new Point[molHistLen];
        molHistMax = molHistCur = -1;
        initTransient();
        edit(SETMOL, new RgMolecule());
        curfrag = new MSelectionDocument(new SelectionMolecule());
    }

    /**
     * Turns a comma list such as "C,N-P" into Integer codes. With that input C adds 6, N adds 7,
     * and the dash makes P add every number from 8 through 15, since a range starts after the
     * previous token's value. A null list gives null, meaning no limit.
     */
    private static Vector readsyms(String param, boolean isatom, boolean elem) {
        if (param == null) {
            return null;
        }

        Vector v = new Vector();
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
            // Named query symbols are looked up only when elem is false. A symbol listed twice in
            // the table adds both codes, so "wedge" adds 9 and 17.
            if (!elem) {
                StringTokenizer syms = new StringTokenizer(isatom ? "any,112,hetero,113,list,110,notlist,238" +
                                ",Rgroup,115,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207" +
                                ",alias,208,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,117"
                        : "arom,4,any,0,wedge,9,wedge,17,either,25,either,98,ctu,130,1or2,5,aromany,6,aromany,7,topology,513,topology,1025", ",");
                while (syms.hasMoreTokens()) {
                    String sym = syms.nextToken();
                    int asym = Integer.parseInt(syms.nextToken());
                    if (t.equals(sym)) {
                        a = asym;
                        v.addElement(new Integer(asym));
                    }
                }
            }
            // A token not found among the named symbols is read as an element symbol, and only
            // element tokens can end a range.
            if (a == 0) {
                a = MolAtom.numOf(t);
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
     * Decides whether a template may be used under the lists set by initAllowedSyms. Sgroups and
     * molecules that are neither one atom nor one bond always pass.
     */
    public final boolean isAllowed(Molecule m) {
        if (m.isSgroup()) {
            return true;
        } else if (m.isAtom()) {
            MolAtom a = m.getAtom(0);
            int atno = a.getAtno();
            String aliasstr = a.getAliasstr(), valueString = a.getExtraLabel();
            String querystr = a.getQuerystr();

            // A query atom with atomic number 0 is tested under a pseudo code taken from its first
            // matching query property, in the same numbering as the atom table in readsyms; for
            // example an atom whose only property is "R" is tested as 203, the "rings" code,
            // against queryAtoms.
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
                if (querystr != null) {
                    atno = 207;
                }
            } else if (atno == 111) {
                return true;
            }
            Integer i = new Integer(atno);
            // Codes 1 to 109 are checked against elements, codes without alias or query string
            // against queryAtoms, and the rest against atomStrings; in each case a null list
            // allows everything.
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
            // A bond passes if its top bit is set while reactions are supported, if its flags are
            // 1 to 3, if no extraBonds list exists or the list holds its exact flags, or if any
            // bit of 0x1e000000 or 0x100 is set.
            MolBond bond = m.getBond(0);
            int f = bond.getFlags();
            return (f & 0x80000000) != 0 && reactionSupported ||
                            f >= 1 && f <= 3 ||
                            extraBonds == null || extraBonds.contains(new Integer(f)) ||
                            (f & 0x1e000000) != 0 || (f & 0x100) != 0;
        } else {
            return true;
        }
    }

    public void initAllowedSyms(String elementsStr, String extraBondsStr, String queryAtomsStr, String anyatomStr, String atomStringsStr) {
        elements = readsyms(elementsStr, true, true);
        extraBonds = readsyms(extraBondsStr, false, false);
        // The any and hetero codes are put in front of the query list only when both strings are
        // given; the content of anyatomStr itself is not read.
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

    /**
     * Also overwrites the corner stored in the current undo slot, so undo and redo return to the
     * view as last scrolled rather than as it was when the slot was written.
     */
    public void setCorner(Point p) {
        painter.setCorner(p);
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

    /**
     * Every later public edit, abEdit, command and setScreenPointerPos call writes its record to
     * this stream before running, in the format read expects.
     */
    public synchronized void setOutput(OutputStream out) {
        outputStream = new DataOutputStream(out);
    }

    /**
     * Index in the union graph, the numbering that abEdit, edit(int, int) and the recorded stream
     * use for atoms and bonds.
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
     * Decodes one record written by the public methods: opcode 0 carries a pointer position, 1 to
     * 9 a command with a modifier byte, 10 to 19 an edit whose argument type depends on the
     * opcode, and 20 or more an atom or bond edit with two ints. The private methods are called
     * directly, so replaying does not write the record again.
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
                    // edit(int, String) writes the length as an int and then each char as two
                    // bytes; a negative length can only come from a corrupt stream.
                    int l = in.readInt();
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
     * Records the opcode, index and value and then applies them; a write failure is only printed,
     * and the edit still runs locally.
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


    /**
     * Applies an atom or bond block command to the atom and bond with the
     * given index. Index -1 means the first atom/bond of the current piece.
     * @return true if the molecule has been changed
     */
    private boolean abEdit0(int cmd, int i, int val) {
        Molecule edited = getMol();
        Molecule m = edited;
        // With index -1 the floating piece is edited instead of the document, yet the lock taken
        // below is still the document molecule's.
        if (i == -1) {
            m = getPiece();
            i = 0;
        }

        // BEGIN critical region

        boolean changed = false;
        synchronized (edited.getLock()) {
            MoleculeGraph u = m.getGraphUnion();
            // An index past the atom or bond count leaves a or b null, and the cases that check
            // for null then change nothing and report false.
            MolAtom a = (i < u.getAtomCount() ? u.getAtom(i) : null);
            MolBond b = (i < u.getBondCount() ? u.getBond(i) : null);

            switch (cmd) {
                case 20: // atom type
                    if (a != null) {
                        // The atom is reset from a fresh MolAtom of the new number, while the atom
                        // object and its bonds stay in the graph, so indexes stay valid.
                        a.set(new MolAtom(val));
                        ungroupSgroupOf(a);
                        changed = true;
                        a.valenceCheck();
                    }
                    break;

                case 21: // mass number
                    if (a != null) {
                        a.setMassno(val);
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 22: // charge
                    if (a != null) {
                        a.setCharge(val);
                        a.valenceCheck();
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 23: // radical
                    if (a != null) {
                        a.setRadical(val);
                        a.valenceCheck();
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 24: // R-group, keeping link node repetitions
                    if (a != null) {
                        // Link node repetitions are saved before clear() and put back afterwards,
                        // so turning a link node into an R-atom keeps its repetition range.
                        int lnkmin = a.getMinRepetitions();
                        int lnkmax = a.getMaxRepetitions();

                        a.clear();
                        a.setMinRepetitions(lnkmin);
                        a.setMaxRepetitions(lnkmax);
                        a.setAtno(115);
                        a.setMassno(0);
                        a.setRgroup(val);
                        a.valenceCheck();
                        ungroupSgroupOf(a);
                        changed = true;
                    }
                    break;

                case 25: // chirality
                    // A value of 0 is ignored; changed reports whatever setChirality returns, so a
                    // request that the graph refuses takes no undo step.
                    if (a != null && val != 0) {
                        ungroupSgroupOf(a);
                        changed = u.setChirality(i, val);
                    }
                    break;

                case 26: // atom map
                    if (a != null) {
                        if (a.getAtomMap() != val) {
                            a.setAtomMap(val);
                            changed = true;
                        }
                    }
                    break;

                // createLinkNode historizes by itself when it changes something, so changed stays
                // false here to avoid a second undo step; it may also throw
                // IllegalArgumentException for an invalid configuration.
                case 27:
                    createLinkNode(cmd, i, val);
                    changed = false;
                    break;

                case 28:
                    createLinkNode(cmd, i, val);
                    changed = false;
                    break;
                case 29: // reaction stereo
                    if (a != null && a.getReactionStereo() != val) {

                        ungroupSgroupOf(a);
                        a.setReactionStereo(val);
                        changed = true;
                    }
                    break;

                case 30: // stereo group: type in the low 16 bits, number above
                    if (a != null) {
                        // The old value is packed the same way as val before comparing. For
                        // example type 2 with group 3 is 2 | 3 << 16 = 196610; for types other
                        // than 2 and 3 the group number is neither compared nor set.
                        int old = a.getStereoGroupType() & 0xffff;
                        if (old == 2 || old == 3) old |= a.getStereoGroupNumber() << 16;
                        if (old != val) {
                            ungroupSgroupOf(a);
                            int g = val & 0xffff;
                            a.setStereoGroupType(g);
                            if (g == 2 || g == 3) a.setStereoGroupNumber(val >> 16);
                            changed = true;
                        }
                    }
                    break;

                case 31: // valence
                    // Codes 31 to 41 each set the valence or one single-letter query property key
                    // and re-run valenceCheck, always reporting a change.
                    a.setValenceProp(val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 32: // query properties
                    a.setQProp("X", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 33:
                    a.setQProp("D", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 34:
                    a.setQProp("H", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 35:
                    a.setQProp("h", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 36:
                    a.setQProp("R", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 37:
                    a.setQProp("r", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 38:
                    a.setQProp("a", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 39:
                    a.setQProp("s", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 40:
                    a.setQProp("rb", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 41:
                    a.setQProp("u", val);
                    a.valenceCheck();
                    changed = true;
                    break;

                case 42: // bond flags
                    if (b != null && b.getFlags() != val) {
                        ungroupSgroupOf(b);
                        // A bond's flags are changed by swapping in a new MolBond through
                        // setBondFlags, so b is reassigned before the valence of both end atoms is
                        // checked.
                        b = setBondFlags(b, val);
                        MolAtom a1 = b.getAtom1();
                        MolAtom a2 = b.getAtom2();
                        a1.valenceCheck();
                        a2.valenceCheck();
                        changed = true;
                    }
                    break;
            }
        }

        // END critical region
        if (changed) {
            // historize runs after the lock is released and takes the lock of the document's main
            // graph itself.
            historize();
        }

        return changed;
    }

    /**
     * Records opcode 10 and the command byte, then runs edit0; the return value tells whether the
     * document changed.
     */
    public synchronized boolean edit(int cmd)
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.writeByte(10);
                outputStream.writeByte(cmd);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return edit0(cmd);
    }

    /**
     * Performs an edit command without recording it.
     * @param cmd Command
     * @return True if the command has been performed and changed the state.
     */
    public boolean edit0(int cmd)
    {
        // doc starts as the whole document; flipping switches it to the selection when there is
        // one.
        MDocument doc = document;
        Molecule mol = getMol();
        boolean changed = false;

        // BEGIN critical region

        synchronized (mol.getLock())
        {

            switch (cmd)
            {
                case 10: // reset
                {
                    // Reset returns at once, without an undo step, because it only clears the
                    // pointer and gesture state.
                    reset0();
                    return true;
                }
                case 11: // clear current fragment
                {
                    clearCurfrag();
                    bondrawMode = false;
                    return true;
                }
                case 12: // clear template
                {
                    // Clearing the template also unselects everything through code 14 before the
                    // state reset.
                    clearCurfrag();
                    bondrawMode = false;
                    edit0(14);
                    reset0();
                    invokeSelectionChangedEvent();
                    return true;
                }

                case 13: // select all
                {
                    // The whole union graph is copied into the selection graph, and every other
                    // document object is added, skipping the MChemicalStruct holding mol because
                    // its atoms are already selected through the graph.
                    selectionDoc.clear();
                    sketchMode.reset();
                    MoleculeGraph u = mol.getGraphUnion();
                    selectionDoc.getMainMoleculeGraph().fuse(u);
                    for (int i = 0; i < document.getObjectCount(); i++) {
                        MObject o = document.getObject(i);
                        if (o instanceof MChemicalStruct) {
                            MChemicalStruct mcs = (MChemicalStruct) o;
                            if (mcs.getMoleculeGraph() != mol) {
                                selectionDoc.addObject(o);
                            }
                        } else {
                            selectionDoc.addObject(o);
                        }
                    }
                    select();
                    invokeSelectionChangedEvent();
                    return true;
                }

                case 14: // unselect all
                {
                    unselect();
                    select();
                    invokeSelectionChangedEvent();
                    return true;
                }

                case 15: // keep only the selected text box selected
                {
                    // The selected text box must be read before the selection is cleared, since
                    // getTheSelectedMTextBox looks at selectionDoc.
                    MObject t = getTheSelectedMTextBox();
                    selectionDoc.clear();
                    selectionDoc.setObjectContainingSelection(getDocument().getObjectContainingSelection());
                    if (t != null) {
                        selectionDoc.addObject(t);
                    }
                    getDocument().selectAllObjects(false);
                    selectionDoc.selectAllObjects(true);
                    rationalizeSelectionWithoutUpdateFocus();
                    return true;
                }

                case 16: // flip horizontally
                case 17: // flip vertically
                    if (!selectionDoc.isEmpty()) doc = selectionDoc;
                    if (!doc.isEmpty()) {
                        // The mirror matrix p is wrapped between the painter rotation and its
                        // inverse, with translations by the center c around it, so the flip runs
                        // along the screen axes through the center of what is flipped even when
                        // the view is rotated.
                        CTransform3D tr_ = new CTransform3D();

                        DPoint3 c = doc.calcCenter(null);
                        tr_.setTranslation(-c.x, -c.y, -c.z);
                        CTransform3D tr2 = tr_;
                        CTransform3D p = new CTransform3D();
                        if (cmd == 16)
                            p.m00 = -1.;
                        else  {
                            p.m11 = -1.;
                        }
                        // z is always negated together with x or y, making the flip a 180 degree
                        // turn about a screen axis.
                        p.m22 = -1.;

                        p.setTranslation(c);
                        p.mul(tr2);
                        p.mul(painter.getRTransformRef());

                        tr2 = tr_;
                        painter.getInvRTransform(tr2);
                        tr2.mul(p);

                        doc.transform(tr2);
                        changed = true;
                    }

                    break;
                case 18: // delete selection
                {
                    // Deleting also fires the selection event even when nothing was selected, so
                    // listeners see the empty selection.
                    if (!selectionDoc.isEmpty()) {
                        deleteSelection();
                        changed = true;
                    }
                    invokeSelectionChangedEvent();
                    break;
                }
                case 19: // new document
                {
                    // A new document clears the content and selection, drops an emptied reaction,
                    // and resets the view to the identity transform.
                    doc.clear();
                    selectionDoc.clear();
                    restoreNonReactionIfPossible();
                    reset0();
                    setIdentityTransform();
                    changed = true;
                    invokeSelectionChangedEvent();
                    break;
                }

                case 20: {
                    // Contracting, expanding and ungrouping all Sgroups and atom mapping are
                    // handled by optional modules; when a module cannot be loaded callBoolean
                    // gives false and no undo step is taken.
                    changed = callBoolean("SgroupUtil.contractAll", null);
                    break;
                }

                case 21:
                case 22: {
                    changed = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(cmd));
                    break;
                }

                case 23:
                case 24: {
                    changed = callBoolean("AtomMapper.mapAtoms", new Integer(cmd));
                    break;
                }
            }
        }

        // The undo step is taken after the lock is released, only for commands that reported a
        // change.
        if (changed) historize();

        // END critical region

        return changed;
    }

    
   
    /**
     * Deletes selection
     */
    private void  deleteSelection() {
        // Removal runs in three passes: selected graphs and objects, then the collected atoms,
        // then the reaction components that may have fallen apart.
        MDocument doc = document;
        Molecule mol = getMol();
        final RxnMolecule rxn = RxnMolecule.getReaction(mol);

        MoleculeGraph s;
        MolAtom a;
        ArrayList atoms = new ArrayList();
        ArrayList conncomps = new ArrayList();

        // remove (and collect) selected mol-graphs and objects
        for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--) {
            MObject o = selectionDoc.getObject(i);

            if (o instanceof MChemicalStruct) {
                MChemicalStruct m = (MChemicalStruct) o;
                s = m.getMoleculeGraph();

                for (int j = s.getAtomCount() - 1; j >= 0; j--) {
                    a = s.getAtom(j);
                    atoms.add(a);

                    // For a reaction, each component that was one fragment is remembered, so it
                    // can be split afterwards if removing atoms disconnects it.
                    if (rxn != null) {
                        long comp = rxn.getComponentID(a);

                        if (comp != -1) {
                            Molecule mm = rxn.getComponent(comp);

                            // if not yet added, and connected
                            if (!conncomps.contains(mm) && mm.getFragCount() == 1)
                                conncomps.add(mm);
                        }
                    }
                }

                // Only the selection's own graph is emptied here; the atoms themselves leave the
                // document in the next loop.
                s.removeAll();
            } else if (rxn != null && (o instanceof MPolyline) && rxn.getItsArrow() == o) {
                doc.removeObject(o);
                selectionDoc.removeObject(o);
                restoreMolFromReaction();
            } else {
                doc.removeObject(o);
                selectionDoc.removeObject(o);
            }
        }

        // Snapshot of the atoms before ungrouping, used to detect atoms that ungrouping creates.
        Vector atoms2 = getMol().getNodeVector(); 
         
        // remove collected atoms
        for (int i = 0; i < atoms.size(); i++) {
            a = (MolAtom) atoms.get(i);            
            // Ungrouping can expand an Sgroup into new atoms; any atom present now but in neither
            // the snapshot nor the list is appended, so this loop deletes it too.
            if (ungroupSgroupOf(a)) {
                // something ungrouped => new atoms created...
                Vector atoms3 = getMol().getNodeVector(); 
                for (int j = 0; j < atoms3.size(); j++) {
                    MolAtom aa = (MolAtom) atoms3.elementAt(j);
                    if (!atoms2.contains(aa) && !atoms.contains(aa)) {
                        atoms.add(aa);
                    }
                }
                atoms2 = atoms3;
            }
            
            doc.removeAtom(a);
        }

        // split reaction components that became disconnected
        for (int i = conncomps.size() - 1; i >= 0; i--) {
            Molecule mm = (Molecule) conncomps.get(i);
            long comp = rxn.getComponentID(mm);

            if (comp != -1)
                rxn.splitDisconnectedComponent(comp);
        }

        // Reaction structures are rebuilt after all removals, and an emptied document resets the
        // view.
        rebuildReaction();

        if (doc.isEmpty())
            setIdentityTransform();

        reset0();
    }

    
    
    /**
     * Checks the selected atoms, or the whole molecule when nothing is selected; only map numbers
     * above 0 count.
     */
    public boolean hasMappedAtom() {
        boolean enable = false;
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph m = (sel != null && !sel.isEmpty() ? sel : getMol());
        
        for (int i = 0; !enable && i < m.getAtomCount(); i++)
            if (m.getAtom(i).getAtomMap() > 0) enable = true;
        return enable;
    }

    
    /**
     * With no selection the whole molecule is searched: contract true asks whether a contractable
     * group exists, false whether an expandable one does. With a selection, a selected superatom
     * or an atom in a collapsed Expandable group enables expanding, and an atom in an expanded
     * group enables contracting.
     */
    public boolean hasContractableOrExpandableSgroup(boolean contract) {
        boolean enable = false;
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        if (mol.getSgroupCount() != 0) {
            if (sel.isEmpty()) {
                boolean cg = (mol.findExpandableSgroup() != null);
                boolean xg = (mol.findContractableSgroup() != null);
                enable = (cg && !contract) || (xg && contract);
            } else {
                boolean cg = false, xg = false;
                for (int j = 0; j < sel.getAtomCount(); j++) {
                    MolAtom a = sel.getAtom(j);
                    if (a instanceof SgroupAtom) {
                        cg = true;
                    } else {
                        Sgroup g = mol.findSgroupContaining(a);
                        if (g != null) {
                            if (g instanceof Expandable)
                                cg |= !((Expandable) g).isExpanded();
                            if (g instanceof Expandable)
                                xg |= ((Expandable) g).isExpanded();
                        }
                    }
                }
                enable = (cg && !contract) || (xg && contract);
            }
        }
        return enable;
    }

    /**
     * True at the first checked atom that is a superatom or belongs to an Sgroup other than a
     * DataSgroup; checks the selection, or the whole union graph when nothing is selected.
     */
    public boolean hasUngroupableSgroup() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph mg = (sel.isEmpty() ? mol.getGraphUnion() : sel);
        for (int j = 0; j < mg.getAtomCount(); j++) {
            MolAtom a = mg.getAtom(j);
            if (a instanceof SgroupAtom) {
                return true;
            }
            Sgroup sg = mol.findSgroupContaining(a);
            if (sg != null && !(sg instanceof DataSgroup)) {                
                return true;
            }
        }
        return false;
    }

    
    /**
     * Only requires at least one selected atom.
     */
    public boolean isSgroupCreationPossible() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = sel.getAtomCount();
        boolean enable = n != 0;
        CGraph parent = null;
        return enable;
    }

    /**
     * Falls back to the whole molecule when nothing is selected, as SGROUP_CREATE_DAT does when it
     * creates the group.
     */
    public boolean isDataSgroupCreationPossible() {
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = sel.getAtomCount();
        if (n == 0) {
            n = getMol().getAtomCount();
        }
        return n != 0;
    }

    
    
    public boolean hasDataSgroup() {
        DataSgroup dsg = getCurrentDataSgroup();
        return dsg != null;
    }

    
    
    /**
     * Searched in order: the DataSgroup of a selected atom, a DataSgroup under the pointer, then
     * that of the pointed atom, the pointed Sgroup, or either atom of the pointed bond.
     */
    public DataSgroup getCurrentDataSgroup() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph mg = (sel.isEmpty() ? mol.getGraphUnion() : sel);
        for (int j = 0; j < sel.getAtomCount(); j++) {
            DataSgroup dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
            if (dsg != null) return dsg;
        }
        DPoint3 pp = getPointerPos();
        // findSgroupAt also refills pntSgroups and the data label flag, so this query changes
        // pointing state.
        Sgroup s = findSgroupAt(pp.x, pp.y);
        if (s instanceof DataSgroup) {
            return (DataSgroup) s;
        }
        PointedObject po = getPointedObject();
        if (po instanceof AtomPO) {
            AtomPO apo = (AtomPO) po;
            MolAtom ma = apo.getAtom();            
            DataSgroup dsg = getDataSgroupOfAtom(ma, mol);
            if (dsg != null) return dsg;
        } else if (po instanceof SgroupPO) {
            SgroupPO sgpo = (SgroupPO) po;
            if (sgpo.getSgroup() instanceof DataSgroup) {
                return (DataSgroup) sgpo.getSgroup();
            }            
        } else if (po instanceof BondPO) {
            BondPO bpo = (BondPO) po;
            DataSgroup dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
            if (dsg != null) return dsg;
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
            if (dsg != null) return dsg;
        }
        return null;
    }

    
    /**
     * A superatom never gives a group; otherwise the first DataSgroup listing the atom is
     * returned.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol) {
        DataSgroup dsg = null;
        if (!(a instanceof SgroupAtom)) {
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1) {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }

    
    
    /**
     * Allows one selected atom, or three selected atoms forming one fragment, the shapes
     * createLinkNode handles with index -1.
     */
    public boolean isLinkNodeCreationPossible() {
        Molecule mol = getMol();
        MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
        int n = sel.getAtomCount();        
        return (n == 1 || n == 3) && sel.getFragCount() == 1;
    }

    /**
     * Records opcode 11, the command byte and the boolean, then applies them.
     */
    public synchronized boolean edit(int cmd, boolean val) {
        if (outputStream != null) {
            try {
                outputStream.writeByte(11);
                outputStream.writeByte(cmd);
                outputStream.writeBoolean(val);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return edit0(cmd, val);
    }


    /**
     * Performs a boolean edit command without recording it.
     * @param cmd Command
     * @param val Value to be applied
     * @return True if the command has been performed
     */
    private boolean edit0(int cmd, boolean val) {
        // Cases 11 to 13 end in an undo step below; case 10 returns before it.
        boolean changed = false;
        Molecule mol = getMol();
        switch (cmd) {
            case 10: // mouse button released
                sketchMode.buttonUp(0, val);
                dragged = false;
                mouseInside = true;
                // false cancels the gesture: the document is replaced by a clone of the current
                // undo slot, dropping whatever the drag changed, and the sketch mode is reset.
                if (!val) {
                    MDocument doc =
                            molHist.length != 0 ? 
                                molHist[molHistCur].cloneDocument() : 
                                null;
                    setDocument(doc, false);
                    sketchMode.reset();
                }
                return true;

            case 11: // add or remove explicit hydrogens
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph m = mol;
                        // The selection is edited if there is one, else the whole molecule; a
                        // false result from hydrogenize returns without an undo step.
                        if (hasSelection())
                            m = getSelectionMolecule();

                        if (!m.hydrogenize(val))
                            return false;
                    }
                } catch (Throwable e) {
                    internalError(e);
                    return false;
                }
                break;

            case 12: // add or remove explicit lone pairs
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph m = mol;
                        if (hasSelection())
                            m = getSelectionMolecule();

                        // Change is detected by comparing atom counts, so adding or removing lone
                        // pairs must change the number of atoms.
                        int na = m.getAtomCount();
                        if (val)
                            m.addExplicitLonePairs();
                        else
                            m.removeExplicitLonePairs();

                        if (m.getAtomCount() == na)
                            return false;
                    }
                } catch (Throwable e) {
                    internalError(e);
                    return false;
                }
                break;

            case 13: // absolute stereo flag
                synchronized (mol.getLock()) {
                    SelectionMolecule selmol = getSelectionMolecule();
                    // Without a selection the flag goes on the whole molecule. With one, only an
                    // RgMolecule is changed: the root if selected and each selected R-group member
                    // by (group, member) index; an RgMolecule without R-groups sets it on the
                    // whole molecule.
                    if (selmol.isEmpty()) {
                        mol.setAbsStereo(val);
                    } else if (mol instanceof RgMolecule) {
                        RgMolecule rgmol = (RgMolecule) mol;
                        if (rgmol.getRgroupCount() > 0) {
                            Molecule rootmol = rgmol.getRoot();
                            if (selmol.contains(rootmol)) {
                                rgmol.setAbsStereo(val, -1, -1);
                            }
                            for (int n = rgmol.getRgroupCount(), i = 0; i < n; i++) {
                                for (int k = rgmol.getRgroupMemberCount(i), j = 0; j < k; j++) {
                                    Molecule rgroup = rgmol.getRgroupMember(i, j);
                                    if (selmol.contains(rgroup)) {
                                        rgmol.setAbsStereo(val, i, j);
                                    }
                                }
                            }
                        } else {
                            mol.setAbsStereo(val);
                        }
                    }
                }
                break;

            default:
                return false;
        }
        // Any failure above was passed to internalError, which rolls back to the last undo state
        // before returning false.
        historize();
        return true;
    }

    /**
     * Records opcode 12, the command byte and the int argument, then applies them.
     */
    public synchronized boolean edit(int cmd, int arg) {
	if (outputStream != null) {
	    try {
		outputStream.writeByte(12);
		outputStream.writeByte(cmd);
		outputStream.writeInt(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	return edit0(cmd, arg);
    }

    private boolean edit0(int cmd, int arg) {
	Molecule mol = getMol();
	MoleculeGraph umol = mol.getGraphUnion();	
	Object molLock = mol.getLock();

	switch (cmd) {
	case 10:  {
	    MolAtom a = umol.getAtom(arg);
	    ungroupSgroupOf(a);
	    // Atom removal is delegated to the AtomActions module after ungrouping the atom's Sgroup;
	    // a false result skips the undo step.
	    if (!callBoolean("AtomActions.remove", a))
		return false;
	    break;
	}

	case 11: {
	    synchronized (molLock) {
		removeEdge(umol, arg);
	    }
	    break;
	}

	case 12:
	    changeAttach(arg);
	    break;

	case 13:
	    alignToBond(arg, false);
	    break;

	case 14:
	    alignToBond(arg, true);
	    break;

	case 15:
	    rxnGroupFrags(arg);
	    break;

	case 16:
	    return (branch(umol.getAtom(arg)) != 0); //returns without historizing

	case 17:
	case 18:
	case 19:
	case 20: {
	    // The Sgroup module receives the command and the atom index packed in an int array.
	    if (!callBoolean("SgroupUtil.editSgroup", new int[]{cmd, arg}))
		return false;
	    break;
	}

	case 21:
	case 22:{
	    try {
		synchronized (mol.getLock()) {
		    MoleculeGraph m = mol;
		    if (hasSelection())
			m = getSelectionMolecule();
		    // Code 21 aromatizes with arg as the method, code 22 calls aromatize(false).
		    if (cmd == 21)
			m.aromatize(arg);
		    else
			m.aromatize(false);
		} // synchronized
	    } catch (Throwable ex) {
		internalError(ex);
		return false;
	    }
	    break;
	}

	default:
	    return false;
	} // switch

	historize();
	return true;
    }

    //-----------------------------------------------------------------

    private void removeEdge(MoleculeGraph umol, int arg) {
	// Removes a bond from the selection and the molecule; removing it from the selection first
	// keeps the selection graph free of bonds the molecule no longer has.
	Molecule mol = getMol();
	MDocument doc = getDocument();
	MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	
	MolBond b = umol.getBond(arg);
	RxnMolecule rxn = RxnMolecule.getReaction(mol);
	long rxnid = -1;
	// rxnid is kept only for a reaction component that is one fragment, so only such a component
	// is split afterwards if the bond was its bridge.
	if (rxn != null && (rxnid = rxn.getComponentID(b)) != -1) {
	    Molecule frag = rxn.getComponent(rxnid);
	    if (frag.getFragCount() > 1)
		rxnid = -1;
	}

	ungroupSgroupOf(b);

	sel.removeEdge(b);
	mol.removeEdge(b);
	// Removing an arrow bond also removes its two end atoms from the selection and the document.
	if (b.isArrow()) {
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();
	    sel.removeNode(a1);
	    sel.removeNode(a2);
	    doc.removeAtom(a1);
	    doc.removeAtom(a2);
	} else if (rxnid != -1)
	    rxn.splitDisconnectedComponent(rxnid);
    }

    /**
     * Moves the selected atoms into a new reaction component of the given type: clonelesscopy
     * fills a fresh Molecule with the selection, addComponent adds it, and the selection graph is
     * emptied. Nothing happens when the molecule is not a reaction.
     */
    private void rxnGroupFrags(int type) {
	Molecule mol = getMol();
	synchronized (mol.getLock()) {
	    RxnMolecule rxmol = null;
	    RgMolecule rgmol = null;
	    if (mol instanceof RxnMolecule)
		rxmol = (RxnMolecule)mol;
	    else if (mol instanceof RgMolecule) {
		rgmol = (RgMolecule)mol;
		CGraph m = rgmol.getRoot();
		if (m instanceof RxnMolecule)
		    rxmol = (RxnMolecule)m;
	    }

	    if (rxmol == null)
		return;
	    
	    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	    Molecule m = new Molecule();
	    // For an RgMolecule the reaction is its root, which is set back after the change.
	    sel.clonelesscopy(m);
	    
	    rxmol.addComponent(m, type, true);
	    if (rgmol != null)
		rgmol.setRoot(rxmol);
	    sel.removeAll();
	}
    }

    /**
     * Cycles attachment point values among the atoms of one fragment. Clicking an atom with value
     * 1 makes it 3 and clears every other atom; clicking one with 2 or 3 clears it and turns any
     * other 2 into 1.
     */
    private void changeAttach(int atomIndex) {
	Molecule mol = getMol();
	MoleculeGraph umol = mol.getGraphUnion();	
	int[] fragIds = umol.getFragIds();
	int fragId = fragIds[atomIndex];
	MolAtom atom = umol.getAtom(atomIndex);
	Sgroup psg = mol.findSgroupContaining(atom);
	
	int apo = atom.getAttach();
	Vector tocheck = new Vector();
	tocheck.addElement(atom);

	if (apo != 0) {
	    // turn off/invert current node
	    // and all other nodes in the same fragment
	    atom.setAttach(apo = (apo == 1 ? 3 : 0), psg); 
	    for (int i = fragIds.length-1; i >= 0; --i) {
		if (fragIds[i] == fragId && i != atomIndex) {
		    psg = mol.findSgroupContaining(atom);
		    MolAtom a = (MolAtom)umol.getAtom(i);
		    int aapo = a.getAttach();
		    if (aapo > 0) {
			if (apo == 0) {
			    if (aapo == 2)
				aapo = 1;
			} else
			    aapo = 0;
			a.setAttach(aapo, psg);
			tocheck.addElement(a);
		    }
		}
	    }
	} else {
	    // find the atom with the highest attachment value in the same fragment
	    int max = 0;
	    MolAtom amax = null;
	    for (int i = fragIds.length-1; i >= 0; --i) {
		if (fragIds[i] == fragId && i != atomIndex) {
		    MolAtom a = (MolAtom)umol.getAtom(i);
		    if ((apo = a.getAttach()) > max) {
			max = apo;
			amax = a;
		    }
		}
	    }

	    // An atom with 0 gets one more than the highest other value, so with two atoms the first
	    // click gives 1 and the next click on the other gives 2. If another atom already has 2 or
	    // 3, that atom is cleared and this one takes 2 or 1.
	    if (max < 2)
		atom.setAttach(max+1, psg);
	    else {
		// clear the attachment of that atom
		// and give this one the other value
		amax.setAttach(0);
		atom.setAttach((max == 2) ? 2 : 1, psg);
		tocheck.addElement(amax);
	    }
	}

	// The implicit H count is reset and valence re-checked for each atom whose value changed, so
	// hydrogens follow the new attachment.
	atom.setImplicitHcount(0);
	for (int i = 0; i < tocheck.size(); ++i)
	    ((MolAtom)tocheck.elementAt(i)).valenceCheck();
    }

    /**
     * Rotates the bond's fragment, plus the fragments of all selected atoms, about the bond
     * midpoint so the bond becomes horizontal or vertical. No undo step is taken here; edit0 takes
     * it.
     */
    private void alignToBond(int bondIndex, boolean vertical)
    {
	Molecule mol = getMol();
	MoleculeGraph umol = mol.getGraphUnion();	
	synchronized (umol.getLock()) {
	    MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	    MolBond bond = umol.getBond(bondIndex);
	    MolAtom a1 = bond.getAtom1();
	    MolAtom a2 = bond.getAtom2();

	    // additional fragment(s)
	    SelectionMolecule frag = new SelectionMolecule();
	    umol.findFrag(umol.indexOf(a1), frag);
	    for (int i = sel.getAtomCount()-1; i >= 0; --i) {
		MolAtom a = sel.getAtom(i);
		umol.findFrag(umol.indexOf(a), frag);
	    }
	    
	    // check bond length
	    bond.getLength();
	    
	    // get rotation trasform
	    double dx, dy;
	    dx = a2.getX()-a1.getX();
	    dy = a2.getY()-a1.getY();
	    double cf, sf; //cosine, sine of the amount of rotation
	    // cf and sf are the unnormalized cosine and sine of the needed turn, which atan2 accepts.
	    // For a bond from (0,0) to (1,1), horizontal alignment gives cf = 1, sf = -1, phi = -45
	    // degrees, and vertical alignment gives phi = 45 degrees.
	    if (vertical) {
		if (dy > 0.0) {
		    cf = dy;
		    sf = dx;
		} else {
		    cf = -dy;
		    sf = -dx;
		}
	    } else {
		if (dx > 0.0) {
		    cf = dx;
		    sf = -dy;
		} else {
		    cf = -dx;
		    sf = dy;
		}
	    }
	    double phi = Math.atan2(sf, cf);
	    
	    // transform
	    DPoint3 o = new DPoint3((a1.getX()+a2.getX())/2.0,
				    (a1.getY()+a2.getY())/2.0, 0.0);

	    // Reuses the scratch transformMatrix instead of allocating one for each alignment.
	    CTransform3D T = transformMatrix;
	    T.setRotation(0.0, 0.0, 1.0, phi);
	    T.setRotationCenter(o);
	    frag.transform(T);
	}
    }

    //-----------------------------------------------------------------

    public synchronized void edit(int cmd, double arg) {
	// Records opcode 13, the command byte and the double; the sizes are stored without an undo
	// step.
	if (outputStream != null) {
	    try {
		outputStream.writeByte(13);
		outputStream.writeByte(cmd);
		outputStream.writeDouble(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	edit0(cmd, arg);
    }

    public synchronized boolean edit(int cmd, String arg) {
	if (outputStream != null) {
	    try {
		outputStream.writeByte(14);
		outputStream.writeByte(cmd);
		// The length is the char count, and writeChars writes two bytes per char, matching the
		// loop in read.
		outputStream.writeInt(arg.length());
		outputStream.writeChars(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	return edit0(cmd, arg);
    }

    private boolean edit0(int cmd, String arg) {
	Molecule mol = getMol();
	Object molLock = mol.getLock();

	switch (cmd) {
	case 10:
	    synchronized (molLock) {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		// Superatom group: graphics attached to the selected atoms are removed first, top-level
		// Sgroups touching the selection become children, and arg becomes the subscript. The
		// parent molecule comes from the first selected atom, so a selection is required.
		removeGraphicsObjectsFrom(sel);
		
		Molecule p = (Molecule)sel.getAtom(0).getParent();
		Sgroup sg = new SuperatomSgroup(p);
		addChildSgroups(p, sg);
                sg.setSubscript(arg);
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    p.setSgroupParent(a, sg, true);
		}
		unselect();
		historize();
	    }
	    return true;

	case 11:
	    synchronized (molLock) {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		Molecule p = (Molecule)sel.getAtom(0).getParent();
		MultipleSgroup sg = new MultipleSgroup(p, false);
		addChildSgroups(p, sg);
                sg.setSubscript(arg);
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    p.setSgroupParent(a, sg, true);
		}
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    // Every selected atom is also marked as a repeating unit atom of the multiple group.
		    sg.setRepeatingUnitAtom(a, true);
		}
		unselect();
		historize();
	    }
	    return true;

	case 12:
	    synchronized (molLock) {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		// Without a selection the data group covers the whole molecule.
		if (sel.getAtomCount() == 0)
                    sel = getMol();
		Molecule p = (Molecule)sel.getAtom(0).getParent();
		DataSgroup sg = new DataSgroup(p);
		fillDataSgroupFromString(sg, arg);
		for (int i = 0; i < sel.getAtomCount(); ++i) {
		    MolAtom a = sel.getAtom(i);
		    p.setSgroupParent(a, sg, true);
		}
		
		// A detached label is placed one unit right and one up from the middle of its atoms, in
		// model coordinates.
		if (sg.isDataDetached()) {
		    DPoint3 middle = new DPoint3();
		    sg.getObjectsMiddle(middle);
		    middle.x += 1.0;
		    middle.y += 1.0;
		    sg.setAbsoluteXY(middle);
		}
		unselect();
		historize();
	    }
	    return true;

	case 13: {
	    synchronized (molLock) {
		DPoint3 origPosition = null;
		DataSgroup sg = dataSgroupObject;
		// Editing keeps an already detached label where it was; only a label that has just become
		// detached gets the default offset from the middle.
		if (sg.isDataDetached())
		    origPosition = sg.getAbsoluteXY();
		boolean changed = fillDataSgroupFromString(sg, arg);
		if (changed && sg.isDataDetached()) {
		    if (origPosition == null) {
			origPosition = new DPoint3();
			sg.getObjectsMiddle(origPosition);
			origPosition.x += 1.0;
			origPosition.y += 1.0;
		    }
		    sg.setAbsoluteXY(origPosition);
		}

		unselect();
		if (changed)
		    historize();
		return changed;
	    } 
	}

	case 14: {
	    synchronized (molLock) {
		MolAtom a = new MolAtom(115);
		int rgid = 0; // R or ""
		// "R" alone gives group 0, "R3" or "3" give 3, and any other non-numeric text makes
		// parseInt throw.
		if (!arg.equals("R")) {
		    String s = 
			(arg.startsWith("R") ? arg.substring(1) : arg);
		    rgid = Integer.parseInt(s);
		}
		a.setRgroup(rgid);
		Molecule m = new Molecule(null, a);
		boolean changed = callBoolean("ChangeSelection.changeSelection", m);
		if (changed) {
		    unselect();
		    historize();
		}
		return changed;
	    }
	}

	case 15:
	    synchronized (molLock) {
		// Codes 15 to 17 pass a fixed Sgroup type to createComponentSgroup, which takes the undo
		// step itself.
		createComponentSgroup(13, arg);
	    }
	    return true;

	case 16:
	    synchronized (molLock) {
		createComponentSgroup(8, arg);
	    }
	    return true;

	case 17:
	    synchronized (molLock) {
		createComponentSgroup(9, arg);
	    }
	    return true;

	}
	return false;
    }

    private void createComponentSgroup(int type, String subscript) {
	MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	
	Molecule p = (Molecule)sel.getAtom(0).getParent();
	MoleculeGraph umol = p.getGraphUnion();
	// The selection is first grown by findFrag to the whole fragment of its first atom, so a
	// component group always covers complete fragments.
	umol.findFrag(umol.indexOf(sel.getAtom(0)), sel);
	Sgroup sg = new Sgroup(p, type);
	addChildSgroups(p, sg);
	sg.setSubscript(subscript);
	for (int i = 0; i < sel.getAtomCount(); ++i) {
	    MolAtom a = sel.getAtom(i);
	    p.setSgroupParent(a, sg, true);
	}
	unselect();
	historize();
    }

    /**
     * Every top-level Sgroup of p with an atom in the selection becomes a child of sg; nothing is
     * nested when sg already has a parent.
     */
    private void addChildSgroups(Molecule p, Sgroup sg) {
	MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
	int n = p.getSgroupCount();
	for (int i = 0;i < n; ++i) {
	    if (sg.getParentSgroup() == null
		&& isSelectedSgroup(p.getSgroup(i), sel)) {
		if (p.getSgroup(i).getParentSgroup() == null)
		    sg.addChildSgroup(p.getSgroup(i));
	    }
	}
    }

    /**
     * True when any selected atom belongs to sg.
     */
    private boolean isSelectedSgroup(Sgroup sg, MoleculeGraph sel) {
	for (int i = sel.getAtomCount() - 1; i >= 0; --i)
	    if (sg.indexOf(sel.getAtom(i)) >= 0)
		return true;
	return false;
    }

    /* a dataSgroup consists of the following properties where the order is 
       important and they are separated by a separator character which is 
       not allowed to appear in a field
         1. absolute placement (boolean)
         2. data field value
         3. detached data field?
         4. number of displayed characters
         5. number of displayed lines
         6. field name
         7. query code
         8. query operator
         9. tag
        10. is unit displayed
        11. units
    */

    private boolean fillDataSgroupFromString(DataSgroup dsg, String arg) {
	// Fields are read in the order listed above, and only fields that differ are written; the
	// return value reports whether any did.
	boolean changed = false;
	// StringTokenizer merges adjacent separators, so an empty field would shift all later fields;
	// the caller must send a token in every field, and fewer than eleven tokens make nextToken
	// throw.
	StringTokenizer st = new StringTokenizer(arg, "\u9999", false); //separated by a not printed symbol
	String nextValue = st.nextToken();
	boolean b = booleanValue(nextValue);
	if (dsg.isAbsolutePlacement() != b) {
	    dsg.setAbsolutePlacement(b);
	    changed = true;
	}

	nextValue = st.nextToken();
	if (dsg.getData() == null || !dsg.getData().equals(nextValue)) {
	    dsg.setData(nextValue);
	    changed = true;
	}

	nextValue = st.nextToken();
	b = booleanValue(nextValue);
	if (dsg.isDataDetached() != b) {
	    dsg.setDataDetached(b);
	    changed = true;
	}
	
	nextValue = st.nextToken();
	int i = Integer.parseInt(nextValue);
	if (dsg.getDisplayedChars() != i) {
	    dsg.setDisplayedChars(i);
	    changed = true;
	}

	nextValue = st.nextToken();
	i = Integer.parseInt(nextValue);
	if (dsg.getDisplayedLines() != i) {
	    dsg.setDisplayedLines(i);
	    changed = true;
	}

	nextValue = st.nextToken();
	if (dsg.getFieldName() == null || !dsg.getFieldName().equals(nextValue)) {
	    dsg.setFieldName(nextValue);
	    changed = true;
	}

	nextValue = st.nextToken();
	// "none" as the query code keeps the old code, while "none" as the query operator clears it.
	if (!nextValue.equals("none") && (dsg.getQueryCode() == null || !dsg.getQueryCode().equals(nextValue))) {
		dsg.setQueryCode(nextValue);
		changed = true;
	    }

	nextValue = st.nextToken();
	if (nextValue.equals("none"))
	    nextValue = null;
	if (dsg.getQueryOp() == null || !dsg.getQueryOp().equals(nextValue)) {
	    dsg.setQueryOp(nextValue);
	    changed = true;
	}

	nextValue = st.nextToken();
	// Only the first char of the tag field is stored.
	if (dsg.getTag() != nextValue.charAt(0)) {
	    dsg.setTag(nextValue.charAt(0));
	    changed = true;
	}
	
	nextValue = st.nextToken();
	b = booleanValue(nextValue);
	if (dsg.isUnitDisplayed() != b) {
	    dsg.setUnitDisplayed(b);
	    changed = true;
	}

	nextValue = st.nextToken();
	// A separate marker token in the units field stands for empty units.
	if (nextValue.equals("\u9998"))
	    nextValue = "";
	if (dsg.getUnits() == null || !dsg.getUnits().equals(nextValue)) {
	    dsg.setUnits(nextValue);
	    changed = true;
	}

	return changed;
    }

    /**
     * true only for the text "true" in any letter case; anything else, including null, is false.
     */
    private boolean booleanValue(String value) {
	return Boolean.valueOf(value).booleanValue();
    }

    
    //-----------------------------------------------------------------

    private void edit0(int cmd, double arg) {
	// Only stores the value; no repaint or undo step follows, and unknown codes are ignored.
	switch (cmd) {
	case 10:
	    atomSize = arg;
	    break;
	case 11:
	    bondSpacing = arg;
	    break;
	case 12:
	    mergedst = arg;
	    break;
	case 13:
	    stickdst = arg;
	    break;
	}
    }

    //-----------------------------------------------------------------

    public synchronized boolean edit(int cmd, Molecule arg) {
	// Not recorded to the output stream. SETMOL installs arg, or a new empty RgMolecule for null,
	// in its own document or a new one, resets the view, takes the first undo step and clears the
	// edited flag so loading counts as unedited; it returns false in every case.
	MoleculeGraph mol =
	    (document == null ? null : document.getMainMoleculeGraph());

	switch (cmd) {
	case 4:
	    if (arg == null)
		arg = new RgMolecule();
	    if (arg.getDocument() != null)
		setDocument(arg.getDocument(), false);
	    else
		setDocument(new MDocument(arg), false);
	    reset0();
	    historize();
	    documentEdited = false;
	    return false;
	}

	return false;
    }

    /**
     * The two codes differ only in whether the new mode may change the current selection.
     */
    public synchronized boolean edit(int cmd, SketchMode arg) {
	switch (cmd) {
	case 5:
	    return setSketchMode(arg, false);
	case 6:
	    return setSketchMode(arg, true);
	}
	    
	return false;
    }

    //--------------------------------------------------------------

    public synchronized boolean edit(int cmd, MObject mo, int arg) {
	// Returns false without recording when the object is not in the document; otherwise the object
	// is recorded by its index.
	MDocument doc = document;
	int i = doc.indexOf(mo);
	if (i < 0)
	    return false;

	if (outputStream != null) {
	    try {
		outputStream.writeByte(15);
		outputStream.writeByte(cmd);
		outputStream.writeInt(i);
		outputStream.writeInt(arg);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
	
	return edit0(cmd, i, arg);
    }

    /**
     * Codes 2 to 4 need an MPolyline and 5 an MTextBox; 6 and 7 do nothing for objects other than
     * MRectangle. Each call with an existing object takes an undo step, whatever cmd is.
     */
    private synchronized boolean edit0(int cmd, int i, int arg) {
	MObject mo = document.getObject(i);
	if (mo != null) {
	    switch (cmd) {
	    case 0:
		document.moveObject(mo, arg);
		break;
		
	    case 1:
		// A removed object also leaves the selection, pointer state is reset, and an emptied
		// document gets the identity view.
		document.removeObject(mo);
                
		selectionDoc.removeObject(mo);
		
		reset0();
		if (document.isEmpty())
		    setIdentityTransform();
		break;
		
	    case 2:
		((MPolyline)mo).setArrowFlags(0, arg);
		break;
		
	    case 3:
		((MPolyline)mo).setArrowFlags(1, arg);
		break;
			
	    case 4:
		((MPolyline)mo).setFlags(arg);
		break;
	    case 5:
		((MTextBox)mo).setBaseFontStyle(arg);
		break;
	    case 6:
		if (mo instanceof MRectangle) {
		    ((MRectangle)mo).setTOption(arg);
		}
		break;
	    case 7:
		if (mo instanceof MRectangle) {
		    ((MRectangle)mo).setTCenter(arg);
		}
		break;
	    }
	    historize();
	    return true;
	}
	return false;
    }

    /**
     * Edits an attribute of an object.
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final Color arg) {
        // A null color is recorded as byte 0; otherwise byte 1 is followed by the RGB int.
        final int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        if (outputStream != null) {
            try {
                outputStream.writeByte(17);
                outputStream.writeByte(cmd);
                outputStream.writeInt(i);
                if (arg == null) {
                    outputStream.writeByte(0);
                } else {
                    outputStream.writeByte(1);
                    outputStream.writeInt(arg.getRGB());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(cmd, i, arg);
    }

    /**
     * Sets fill, line or background color; each call with an existing object takes an undo step.
     */
    private synchronized boolean edit0(final int cmd, final int i, final Color arg) {
        final MObject mo = document.getObject(i);
        if (mo != null) {
            switch (cmd) {
            case 0:
                mo.setColor(arg);
                break;
            case 1:
                mo.setLineColor(arg);
                break;
            case 2:
                mo.setBackground(arg);
                break;
            }
            historize();
            return true;
        }
        return false;
    }

    
    /**
     * Edits double ~MObject attribute.
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final double arg) {
        final int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        if (outputStream != null) {
            try {
                outputStream.writeByte(18);
                outputStream.writeByte(cmd);
                outputStream.writeInt(i);
                outputStream.writeDouble(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return edit0(cmd, i, arg);
    }

    /**
     * For the paired codes the end index is cmd minus the pair's first code, so 3 calls setSkip(1,
     * arg), 5 calls setArrowLength(1, arg) and 7 calls setArrowWidth(1, arg).
     */
    private synchronized boolean edit0(final int cmd, final int i, final double arg) {
        final MObject mo = document.getObject(i);
        if (mo != null) {
            switch (cmd) {

            
            case 0:
                ((MPolyline)mo).setThickness(arg);
                break;
            case 1:
                // The arc angle is applied only to polylines with exactly two points.
                if (mo instanceof MPolyline) {
                    MPolyline pl = (MPolyline)mo;
                    if (pl.getPointCount() == 2) {
                        pl.setArcAngle(arg);
                    }
                }
                break;

            case 2:
            case 3:
                final int j = cmd - 2;
                ((MPolyline)mo).setSkip(j, arg);
                break;
            case 4:
            case 5:
                ((MPolyline)mo).setArrowLength(cmd - 4, arg);
                break;
            case 6:
            case 7:
                ((MPolyline)mo).setArrowWidth(cmd - 6, arg);
                break;
            case 8:
                ((MTextBox)mo).setFontScale(arg);
                break;
            }
            historize();
            return true;
        }
        return false;
    }

    
    /**
     * Selects the bound molecule and all objects into one group,
     * making possible to move them with mouse in one operation.
     * Of the bound molecule, selects all atoms and bonds.
     */
    void select() {
        // All document objects are deselected before selectionDoc's are selected, then
        // half-selected arrows are dropped and focus is cleared by rationalizeSelection.
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            getDocument().selectAllObjects(false);
            selectionDoc.selectAllObjects(true);
            rationalizeSelection();
        }
    }

    
    /**
     * Edits String ~MObject attribute.
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final String arg) {
        final int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        // The string is written as chars right after the index, with no length before it.
        if (outputStream != null) {
            try {
                outputStream.writeByte(19);
                outputStream.writeByte(cmd);
                outputStream.writeInt(i);
                outputStream.writeChars(arg);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return editMObject0(cmd, i, arg);
    }

    
    /**
     * Code 0 needs an MTextBox; each call with an existing object takes an undo step.
     */
    private synchronized boolean editMObject0(final int cmd, final int i, final String arg) {
        final MObject mo = document.getObject(i);
        if (mo != null) {
            switch (cmd) {
            case 0:
                ((MTextBox)mo).setBaseFontFamily(arg);
                break;
            }
            historize();
            return true;
        }
        return false;
    }

    
    /**
     * Deselects all objects.
     */
    public void unselect() {
        // A focused text box that is the single selected object loses focus first, so setFocus can
        // drop it if empty or historize its edited text.
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MTextBox t = getTheSelectedMTextBox();
            if (t != null) {
                if (t == document.getFocus()) {
                    setFocus(null);
                }
            }
            selectionDoc.selectAllObjects(false);
            selectionDoc.clear();
            document.setObjectContainingSelection(null);
        }
    }

    /**
     * Clears the focus after a change of the document selection,
     * so a focused MTextBox loses focus.
     */
    public void updateFocus() {
        // Passing null through setFocus also removes a focused text box that is empty.
        MTextBox t = null;
        setFocus(t);
    }

    /**
     * Sets the focus to an MObject.
     * Defocus the MObject which is a MTextBox and is empty,
     * and remove it from the internal and selection documents.
     * Historize the current state on change.
     */
    public void setFocus(final MObject o) {
        // The old focus is read before the new one is set, because an empty old text box has to be
        // removed from both documents.
        final MDocument doc = document;
        MObject old = doc.getFocus();
        /* remove the old TextBox if it is unused */
        if ((old != null) && (old != o) && old instanceof MTextBox) {
            if (old.isEmpty()) {
                doc.removeObject(old);
                selectionDoc.removeObject(old);
                old = null;
            }
        }

        doc.setFocus(o);
        final MTextBox t = ((o != null) && (o instanceof MTextBox)) ? (MTextBox)o : null;
        doc.setObjectContainingSelection((t != null) && t.hasSelection() ? t : null);

        // Edited text gets an undo step only when it differs from the text of the object at the
        // same index in the previous slot; with no text box there it always does. A box removed
        // for being empty left old null, so it takes no step.
        if ((old != null) && (old != o) && old instanceof MTextBox) {
            String s = ((MTextBox)old).getText();

            int i = doc.indexOf(old);
            MDocument prevdoc = (molHist.length == 0 || molHistCur <= 0)? null
                        : molHist[molHistCur - 1];
            if   ((prevdoc != null)
                  && (i < prevdoc.getObjectCount() )
                  && prevdoc.getObject(i) instanceof MTextBox ) {
                String prevs = ((MTextBox)prevdoc.getObject(i)).getText();
                if (!prevs.equals(s)) {
                    historize();
                }
            } else {
                historize();
            }
        }
     }

	
    
    /**
     * The single selected object if it is a text box, else null.
     */
    private MTextBox getTheSelectedMTextBox() {
        final MObject o = getTheSelectedMObject();
        return (o != null && o instanceof MTextBox) ? (MTextBox)o : null;
    }

    MObject getTheSelectedMObject() {
        /* Returns a single selected MObject.
         * A selected graph and an empty MObject (MTextBox) are neglected here.
         */
        int nm = 0;
        MObject o = null;
        for (int i = 0; i < selectionDoc.getObjectCount(); ++i) {
            final MObject mo = selectionDoc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                if (mo.isEmpty()) {
                    ++nm;   /* empty MChemicalStructs are OK */
                } else {
                    return null;
                }
            } else {
                if (o != null) {
                    return null;
                }
                o = mo;
            }
        }
        // A text box selected with at most one empty graph is returned, while with two empty
        // graphs the result is null.
        return (nm < 2) ? o : null;
    }

    
    /**
     * Objects that report isInternalSelectable are skipped as well.
     */
    public MObject[] getSelectedMObjects() {
        /* Returns the (non-graph) MObjects in the selection document. */
        Vector v = new Vector();
        for (int i = 0; i < selectionDoc.getObjectCount(); ++i) {
            MObject o = selectionDoc.getObject(i);
            if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                v.addElement(o);
            }
        }
        final MObject[] objs = new MObject[v.size()];
        v.copyInto(objs);
        return objs;
    }

        
    /**
     * Sum of the points of every object in the selection document, graphs included.
     */
    public int getSelectedPointCount() {
        final MDocument seldoc = getSelectionDocument();
        int npoints = 0;        
        for (int i = 0; i < seldoc.getObjectCount(); ++i) {
            npoints += seldoc.getObject(i).getPointCount();
        }
        return npoints;
    }

    
    public MDocument join(MolJoin j, MDocument gdoc, 
            boolean aromerge, boolean bondmerge) {
        /* 
         * join the molecule graphs in the gdoc document
         * placed into the original pointer center point 
         */
        final MoleculeGraph g = (gdoc == null ? null 
                                 : gdoc.getMainMoleculeGraph());
        // Without a MolJoin nothing is joined, and the object count of gdoc alone decides whether
        // the graphics are pasted.
        SelectionMolecule sg = (j != null) ? j.join(g, aromerge, bondmerge)
                                           : null;
        if (sg == null && gdoc.getObjectCount() > 1) {
            /* ensure pasting of objects */
            sg = new SelectionMolecule();
        }
        // The returned document holds the join's selection graph plus gdoc's graphics, ready to
        // become the new curfrag.
        if (sg != null) {
            MDocument doc = new MSelectionDocument(sg);

            // now add the objects of gdoc except the graph
            for (int i = 0; i < gdoc.getObjectCount(); ++i) {
                MObject o = gdoc.getObject(i);
                if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                    doc.addObject(o);
                }
            }

            /* delete selected but detached atoms */
            MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
            Molecule mol = getMol();
            // The loop runs backwards so removeNode(i) does not shift atoms not yet visited.
            for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
                if (!mol.contains(sel.getAtom(i))) {
                    sel.removeNode(i);
                }
            }
            return doc;
        }
        return null;
    }


    /**
     * Drops half-selected arrows, clears any text selection when more than one thing is selected,
     * and then clears the focus.
     */
    void rationalizeSelection() {
        rationalizeSelectionWithoutUpdateFocus();
        final MDocument seldoc = selectionDoc;
        final MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        /* no object holds a text selection if more objects or atoms are selected */
        if (seldoc.getObjectCount() > 1 || !sel.isEmpty() ) {
            getDocument().setObjectContainingSelection(null);
            selectionDoc.setObjectContainingSelection(null);
        }
        updateFocus();
    }

        
    
    /**
     * Unselects an attached arrow whose atoms are only partly selected.
     */
    private void rationalizeSelectionWithoutUpdateFocus() {
        // Only free-standing arrows count, arrow bonds whose atoms have no other bond; the single
        // selected end is deselected so such an arrow is either fully selected or not at all.
        Molecule mol = getMol();
        final MDocument seldoc = selectionDoc;
        final MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        final MoleculeGraph umol = mol.getGraphUnion();

        for (int i = umol.getBondCount() - 1; i >= 0; --i) {
            final MolBond b = umol.getBond(i);
            if (b.isArrow()) {
                final MolAtom a1 = b.getAtom1();
                final MolAtom a2 = b.getAtom2();
                if (a1.getBondCount() == 1 && a2.getBondCount() == 1) {
                    final boolean sel1 = a1.isSelected();
                    final boolean sel2 = a2.isSelected();
                    if (sel1 && !sel2) {
                        a1.setSelected(false);
                        sel.removeNode(a1);
                    } else if (!sel1 && sel2) {
                        a2.setSelected(false);
                        sel.removeNode(a2);
                    }
                }
            }
        }
    }

    
    /** 
     * select a node then
     * select the edges between it and the already selected nodes
     */
    static void selectNode(final CNode node, final CGraph sel) {
        // A bond is added when its second atom is selected, so selecting atoms one at a time, as
        // createSelectionMol does, collects each bond between selected atoms once.
        if (!sel.contains(node)) {
            sel.add(node);
        }
        for (int j = 0; j < node.getEdgeCount(); ++j) {
            final CEdge edge = node.getEdge(j);
            final CNode a = edge.getOtherNode(node);
            if (sel.contains(a) && !sel.contains(edge)) {
                sel.add(edge);
            }
        }
    }

    
    /**
     * Unselects an atom from the selection document.
     */
    void unselectAtom(final MolAtom a) {
        // Removes the atom from the graphs of the selection document, clears its flag and clears
        // the focus.
        selectionDoc.removeNodeFromGraphs(a);
        a.setSelected(false);
        updateFocus();
    }


    /**
     * Location of the document's main graph.
     */
    public DPoint3 getO() {
        return document.getMainMoleculeGraph().getLocation();
    }

    
    /**
     * @return an object near the pointer if defined
     */
    public Object getObjectAtPointer() {
        // The object held by the pointed object, or null when nothing is pointed.
        final PointedObject so = pntObject;
        return (so != null) ? so.getContainedObject() : null;
    }

    
    /**
     * Falls back to the plain pointer position in model coordinates unless objectOnly is set.
     */
    public MPoint getMPointerPos(final boolean objectOnly) {
        final PointedObject so = pntObject;
        MPoint p = (so != null) ? so.getContainedObjectMPointerPos() : null;
        if (p == null && !objectOnly) {
            p = new MPoint(getPointerPos());
        }
        return p;
    }

    
    /**
     * -1 when the molecule is not an RgMolecule or atom is null.
     */
    public int rgroupIdOf(final MolAtom atom) {
        Molecule mol = getMol();
        if(mol instanceof RgMolecule && atom != null) {
            RgMolecule rmol = (RgMolecule)mol;
            synchronized (mol.getLock()) {
                return rmol.rgroupIdOf(atom);
            }
        }
        return -1;
    }

    
    /**
     * R-groups are shown when bit 0x4000000 of the painter's display options is set.
     */
    public boolean enableRgroups() {
    	return (painter.getCommon().getDispopts() & 0x4000000) != 0;
    }

    
    
    
    /**
     * @return the most structured molecule
     */
    public Molecule getMol() {
        // When that option is off, an R-group wrapper is bypassed and its root is returned, so
        // every caller edits the plain root molecule.
        Molecule mol = (Molecule)document.getMainMoleculeGraph();
        if (!enableRgroups() && mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        }
        return mol;
    }

    
    
    public MDocument getDocument() {
        return document;
    }

    /**
     * The view is reset unless keepView is set and the document has content. A fresh selection
     * document is built from the atoms already flagged selected in doc, and the old one is cleared
     * to detach it.
     */
    private void setDocument(MDocument doc, boolean keepView) {
        if(!keepView || doc.isEmpty()) {
            setIdentityTransform();
        }

        final MDocument olddoc = document;
        if (olddoc != doc) {
            final MDocument oldsel = selectionDoc;
            document = doc;
            final MSelectionDocument sel = createSelectionDoc(doc);
            selectionDoc = sel;
            if (oldsel != null) {
                oldsel.clear();     /* detach */
            }
        }
    }

    /**
     * Retrieves a molecules' selection as a new MoleculeGraph instance.
     * @return new instance of MoleculeGraph
     */
    public Molecule getMolSelection() {
        // Works on a clone: unselected atoms are removed and the kept ones lose their selected
        // flag, so the copy carries no selection state.
        if (selectionDoc.isEmpty()) {
            return new Molecule();
        }
        final Molecule mol = getMol();
        Molecule s = mol.cloneMolecule();
        /* remove the not selected atoms */
        mol.getGraphUnion();
        MoleculeGraph us = s.getGraphUnion();
        for (int i = us.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = us.getAtom(i);
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                s.removeNode(a);
            }
        }

        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;
        if (s instanceof RgMolecule) {
            rgmol = (RgMolecule)s;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }
        } else if(s instanceof RxnMolecule) {
            rxmol = (RxnMolecule)s;
        }
        if(rxmol != null) {
            rxmol.removeEmptyComponents();
            int nr = rxmol.getReactantCount();
            int np = rxmol.getProductCount();
            int na = rxmol.getAgentCount();
            // A reaction with only one non-empty component left becomes a plain molecule; a
            // selection inside one reactant yields that reactant alone.
            if (nr + np + na == 1) {
                Molecule m = new Molecule();
                Molecule mm = rxmol.simplifyIncompleteReactionToMolecule();
                mm.clonelesscopy(m);
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    s  = m;
                }
            }
        }
        

        // The result is placed as main graph of a document built from the selection, with the
        // edited document's atom and bond set styles copied and every object deselected.
        final MDocument sdoc = (MDocument)(new MDocument(selectionDoc));
        copySets(sdoc, document);
        sdoc.setMainMoleculeGraph(s);

        for (int i = 0; i < sdoc.getObjectCount(); ++i) {
            /* deselect all MObject in the cloned document */
            sdoc.getObject(i).setSelected(false);
        }
        return s;
    }

    

    public MSelectionDocument getSelectionDocument() { return selectionDoc; }

    
    /**
     * @return the document and all objects are selected
     */
    public boolean isAllSelected() {
        // Compares counts only: the same number of objects and the same number of atoms in both
        // union graphs.
        MDocument doc = document;
        MDocument sel = selectionDoc;
        if (doc.getObjectCount() == sel.getObjectCount()) {
            MoleculeGraph m  = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            return m.getAtomCount() == sm.getAtomCount();
        }
        return false;
    }

    
    
    /**
     * The previous curfrag is emptied after being replaced, so nothing else should still rely on
     * its content.
     */
    public void setCurfrag(final MDocument doc) {
        final MDocument old = curfrag;
        if (old != doc) {
            curfrag = doc;
            old.clear(); /* detach it from selection */
        }
    }

    public MDocument getCurfrag() { return curfrag; }

    public MolJoin getCurfragJoin() { return curfragJoin; }

    public void setCurfragJoin(MolJoin j) { curfragJoin = j; }

    
    
    public int getMoveMode() { return moveMode; }

    
    
    /**
     * Also forgets the chosen rotation center, so the next rotating drag computes it again.
     */
    public void setMoveMode(final int mode, final boolean persistent) {
        moveMode = mode;
        persistentMoveMode = persistent;
        rotMethod = 0;
    }

    
    
    public boolean isMoveModePersistent() {
        return persistentMoveMode;
    }

    
    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule)selectionDoc.getMainMoleculeGraph();
    }

    
    
    /**
     * null when the primary molecule has no atoms; otherwise six values, minimum x, y, z then
     * maximum, as calcMolBoundingRectangle reads them.
     */
    public double[] calcMolBoundsInMolCoords() {
        final Molecule mol = getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            MoleculeGraph umol = mol.getGraphUnion();
    
            if (umol.getAtomCount() == 0) {
                return null;
            }
    
            final double[] borders = painter.preCalcBounds(mol);
            return borders;
        }
    }

    
    /**
     * Both corners are converted to panel pixels by calcGP and shifted by the panel corner; an
     * empty molecule gives an empty rectangle at 0,0.
     */
    public Rectangle calcMolBoundingRectangle() {
        double[] borders = calcMolBoundsInMolCoords();
        if (borders == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        final Point corner = getCorner();
        final DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
        final DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
        painter.calcGP(point1);
        painter.calcGP(point2);
        int xmin = (int)Math.round(point1.x + corner.x); 
        int width = (int)Math.round(point2.x - point1.x);
        int ymin = (int)Math.round(point1.y + corner.y);
        int height = (int)Math.round(point2.y - point1.y);
        return new Rectangle(xmin, ymin, width, height);
    }

    
    private Object[] calcRotGeom(MDocument doc) {
        /* returns a point with the geometrical center of the doc's objects in
         * array element [0] where element [1] is its 'radius'
         * (present unless there is only one point).
         *
         * the atom is returned in [0] if exactly one atom has a ligand
         * outside the selection
         */
        double x = 0, y = 0, z = 0;
        // aa is the last atom found with a bond leaving the document, and nrotc counts such atoms.
        MolAtom aa = null;
        int nrotc = 0;

        int n = 0;
        int n2 = 0;
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            final MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                final MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
                final MoleculeGraph u = m.getGraphUnion();
                for (int j = 0; j < u.getAtomCount(); ++j) {
                    final MolAtom a = u.getAtom(j);
                    x += a.getX();
                    y += a.getY();
                    z += a.getZ();
                    /* is there a ligand outside selection? */
                    for (int k = a.getBondCount() - 1; k >= 0; --k) {
                        if (!u.contains(a.getLigand(k))) {
                            aa = a; ++nrotc; k = 0;
                        }
                    }
                    ++n;
                    ++n2;
                }
            } else {
                final DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                x += p.x;
                y += p.y;
                z += p.z;
                ++n;
                n2 += o.getPointCount();
            }
        }

        if (n == 0) {
            return null;
        }
        x /= n;
        y /= n;
        z /= n;

        final Object[] g = new Object[(n2 == 1) ? 1 : 2];
        // When exactly one atom bonds outside, it becomes the pivot; a selected group hanging off
        // a ring turns about its attachment atom.
        if (nrotc == 1) {
            x = aa.getX();
            y = aa.getY();
            z = aa.getZ();
            g[0] = aa;
        } else {
            /* selection is connected or multiple: use geometric center */
            g[0] = new DPoint3(x, y, z);
        }

        // The radius is the root mean square distance of all object points from the center, taken
        // through the painter rotation and back into model coordinates; two points 1 away on
        // either side give sqrt((1 + 1) / 2) = 1.
        double x2 = 0;
        double y2 = 0;
        double z2 = 0;
        CTransform3D trot = painter.getRTransformRef();
        CTransform3D tinvrot = painter.getInvRTransformRef();
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            final MObject o = doc.getObject(i);
            for (int j = 0; j < o.getPointCount(); ++j) {
                final DPoint3 p = o.getPoint(j).getLocation(trot);
		tinvrot.transform(p);
                double dx = (p.x - x);
                double dy = (p.y - y);
                double dz = (p.z - z);
                x2 += dx * dx;
                y2 += dy * dy;
                z2 += dz * dz;
            }
        }
        if (n2 != 1) {
            g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
        }
        return g;
    }

    /**
     * Transforms p in place and returns the same object.
     */
    DPoint3 getScreenFromMolPos(final DPoint3 p) {
        painter.getRTransformRef().transform(p);
        return p;
    }

    /** @return true if document has no child molecules (atoms) or graphics. */
    public boolean isEmpty() { return document.isEmpty(); }

    
    public boolean hasSelection() { return !selectionDoc.isEmpty(); }

    
    public double getAtomSize() { return atomSize; }

    
    public double getBondSpacing() { return bondSpacing; }

    
    
    public double getMergedst() { return mergedst; }

    
    public double getStickdst() { return stickdst; }

    
    /**
     * Transforms a fresh copy of the screen position, so callers may change the result.
     */
    public DPoint3 getPointerPos() {
        final DPoint3 p = getScreenPointerPos();
        painter.getInvRTransformRef().transform(p);
        return p;
    }

    
    /** @return pointer pos in screen coord system */
    public DPoint3 getScreenPointerPos() { return new DPoint3(ptrX, ptrY, ptrZ); }

    
    public DPoint3 getPrevPointerPos() {
        final DPoint3 p = getPrevScreenPointerPos();
        painter.getInvRTransformRef().transform(p);
        return p;
    }

    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }

    /** Gets the difference of mouse position (in model coordinates) */
    public DPoint3 getPointerPosDiff() {
        // Both positions are converted with the current rotation, so the difference is in model
        // coordinates.
        DPoint3 p = getPointerPos();
        DPoint3 q = getPrevPointerPos();
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    /**
     * Angle swept about the screen image of rotO between the previous and the current pointer; it
     * is the raw difference of two atan2 values, so it lies between -2π and 2π.
     */
    public double getPointerAngleDiff() {
        DPoint3 o = new DPoint3(rotO);
        painter.getRTransformRef().transform(o);
        return Math.atan2(ptrY - o.y, ptrX - o.x)
                - Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
    }

    // Sets the pointer position (in model coordinates)
    public boolean setPointerPos(DPoint3 p) {
        // Converts p to screen coordinates in place and passes it on as floats.
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos((float) q.x, (float) q.y, (float) q.z);
    }

    /**
     * Records opcode 0 and the three floats, then updates the pointer.
     */
    public synchronized boolean setScreenPointerPos(
            float x, float y, float z) {
        if (outputStream != null) {
            try {
                outputStream.writeByte(0);
                outputStream.writeFloat(x);
                outputStream.writeFloat(y);
                outputStream.writeFloat(z);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return setScreenPointerPos0(x, y, z);
    }

    public boolean setScreenPointerPos0(float x, float y, float z) {
        boolean sketchModePointerMove;
        // save the previous position of the pointer
        // hist[0] contains the last position
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        // The arraycopy has moved every pair one slot older; the count grows until all 100 pairs
        // are in use.
        if (ptrHistLen < ptrHist.length / 2) {
            ptrHistLen++;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;

        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;
        int i;
        for (i = 1; i < ptrHistLen; i++) {
            // find first sufficiently far point that isn't
            // close to the last point
            double dx = (ptrX - ptrHist[2 * i]);
            double dy = (ptrY - ptrHist[2 * i + 1]);
            double r = dx * dx + dy * dy;
            // r is a squared screen distance, so the first stored point more than one unit away
            // sets ptrPhi, pointing from that point towards the pointer.
            if (r > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // When all stored points are that close, the oldest is used instead, with the vector
        // running from the pointer to it; the direction is kept unchanged when either difference
        // is zero.
        if (i == ptrHistLen && ptrHistLen > 1) {
            double px = (ptrHist[2 * ptrHistLen - 2] - ptrX);
            double py = (ptrHist[2 * ptrHistLen - 1] - ptrY);
            if (px != 0 && py != 0) {
                // all were close, use the oldest
                ptrPhi = Math.atan2(py, px);
            }
        }
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            // initAtNewPos runs under the lock of the main graph and tells whether the sketch mode
            // must repaint.
            sketchModePointerMove = initAtNewPos();
        }
        return sketchModePointerMove;
    }

    public boolean setPointerPos0(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos0((float) q.x, (float) q.y, (float) q.z);
    }

    /**
     * Recomputes the join of curfrag with the molecule on every pointer move. Without a piece only
     * the pointed object is updated through pntAB; otherwise the piece follows the pointer.
     */
    private boolean initAtNewPos() {
        boolean sketchModePointerMove;
        Molecule mol = getMol();
        // If the current fragment is empty, then there is no join.
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = painter.getRTransformRef();
        curfragJoin = curfrag.isEmpty() ? null :
                new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54,
                        jointAtom, trot);

        if (piece == null) {
            return pntAB(true);
        }
        MoleculeSM.moveTo(getPointerPos(), piece);
        canMovCurfrag = false;
        canRotCurfrag = false;

        if (bondrawMode) {
            if (piece != null &&
                    (piece.isBond() ||
                            atomBranchPiece != null &&
                                    atomBranchPiece.isAtom())) {

                // While a bond is drawn, the piece's bond type is copied onto curfrag and the
                // flying clone, reporting true only when the type changed.
                int t = piece.getBond(0).getType();
                MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                if (b.getType() != t) {
                    flyingBondMol.getBond(0).setType(t);
                    b.setType(t);
                    sketchModePointerMove = true;
                } else {
                    sketchModePointerMove = false;
                }
            } else {
                // Bond drawing is cancelled when the piece is neither a bond nor backed by an atom
                // branch piece.
                clearCurfrag();
                bondrawMode = false;
                sketchModePointerMove = false;
            }
        } else {
            sketchModePointerMove = false;
        }
        return sketchModePointerMove;
    }

    /**
     * The modifier bits are recorded as one byte.
     */
    public synchronized int command(int cmd, int mod) {
        if (outputStream != null) {
            try {
                outputStream.writeByte(cmd);
                outputStream.writeByte((byte) (mod & 0xff));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return command0(cmd, mod);
    }

    /**
     * Movement handlers return 1 to ask for a repaint and 0 otherwise; other commands return the
     * sketch mode's result, and unknown codes give -1.
     */
    private int command0(int cmd, int mod) {
        int ret = -1;
        switch (cmd) {
            case 1: // pointer move
                return pointerMove0(mod);

            case 2: // pointer drag
                return pointerDrag0(mod);

            case 3: // pointer enter
                return pointerEnterExit0(true);

            case 4: // pointer exit
                return pointerEnterExit0(false);

            case 5: // button down
                return buttonDown0(false, mod);

            case 6: // double click
                return buttonDown0(true, mod);

            case 7: // button up
                return sketchMode.buttonUp(mod, true);

            case 8: // modifier key change
                ret = sketchMode.modkeyChange(mod);
                // Stored after the sketch mode has seen the change, so during modkeyChange
                // getModifiers still gives the old state.
                modifiers = mod;
                break;
            default:
        }
        return ret;
    }

    private int pointerMove0(int mod) {
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            // A sketch mode returning true indicates its wish to
            // REPAINT the screen.
            return sketchMode.pointerMove(mod) ? 1 : 0;
        }
    }

    /**
     * Applies the pointer move since the last event to curfrag: screen-plane rotation in mode 2
     * before a pivot is chosen, free 3D rotation in mode 3, pivot rotation when force_rot is set
     * outside translate mode, and translation otherwise.
     */
    boolean moveOrRotateCurfrag(boolean force_rot) {
        if (curfrag.isEmpty()) {
            return false;
        }
        DPoint3 dptr = getPointerPosDiff();
        // all transformations are relative to current position
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }

        CTransform3D t = transformMatrix;
        t.setIdentity();
        // Rotations are built in screen space and wrapped between the painter's inverse rotation
        // and the rotation, so the fragment turns the way it looks on screen.
        if (moveMode == 2 && rotMethod == 0) {
            // rotate curfrag in the screen plane
            double df = getPointerAngleDiff();
            t.setRotation(0, 0, 1, df);
            CTransform3D t2 = painter.getInvRTransform();
            t2.mul(t);
            t2.mul(painter.getRTransformRef());
            t2.setRotationCenter(rotO);
            t = t2;
            rotateZPhi += df;
        } else if (moveMode == 3) {
            // 2D -> 3D rotation
            getPainter().getScale();
            // The 3D axis is perpendicular to the drag and the angle is half its length: a drag of
            // 4 to the right gives yphi = 2, axis (0, -2, 0) and angle 2.
            double xphi = (ptrY - prevPtrY) / 2;
            double yphi = (ptrX - prevPtrX) / 2;

            double phi = Math.sqrt(xphi * xphi + yphi * yphi);
            t.setRotation(xphi, -yphi, 0, phi);
            CTransform3D t2 = painter.getInvRTransform();
            t2.mul(t);
            t2.mul(painter.getRTransformRef());
            t2.setRotationCenter(rotO);
            t = t2;
            // The X and Y angles are smoothed, 95% old and 5% new, for the rotation picture, while
            // rotate3dPhi adds up the total angle.
            rotate3dPhiX = rotate3dPhiX * 0.95 + xphi * 0.05;
            rotate3dPhiY = rotate3dPhiY * 0.95 + yphi * 0.05;
            rotate3dPhi += phi;
            Molecule m = getMol();
            // Rotating out of the screen plane makes the molecule three-dimensional.
            if (m.getDim() < 3) {
                m.setDim(3);
            }
        } else if (moveMode != 1 && force_rot) {
            prepareToRotateCurfrag(t, dptr);
        } else {
            prepareToMoveCurfrag(t, dptr);
        }

        // move curfrag
        int opts = 0;
        if (curfrag.getObjectCount() == 2 &&
                curfrag.getMainMoleculeGraph().isEmpty()) {
            // the dragged fragment is an empty molecule and a single
            // other object
            opts |= 1;
        }
        // Returns true whenever a transform was applied, even a rotation step that
        // prepareToRotateCurfrag skipped.
        curfrag.transform(t, opts, getPainter().getRTransformRef());
        curfragMoved = true;
        return true;
    }

    /**
     * The rotation center moves with the fragment, so a later rotation still pivots on the same
     * point.
     */
    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        DPoint3 o = rotO;
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
    }

    private void prepareToRotateCurfrag(CTransform3D t, DPoint3 dptr) {
        // On the first call of a drag the center and radius come from calcRotGeom; a fragment
        // hanging on one atom is moved instead, and rotMethod then stays 0, so the check repeats
        // on each move.
        if (rotMethod != 1) {  // init rotation
            Object[] geom = calcRotGeom(curfrag);
            if (geom[0] instanceof MolAtom) {
                prepareToMoveCurfrag(t, dptr);
                return;
            }
            rotMethod = 1;
            rotO = (DPoint3) geom[0];
            if (geom.length == 2) {
                curfragR = 1.5 * ((Double) geom[1]);
            }
        }

        // Switching to mode 2 makes paint show the rotation picture.
        moveMode = 2;
        double r1 = rotO.distance(getPointerPos()) / 1.54;
        double r2 = rotO.distance(getPrevPointerPos()) / 1.54;
        double df;
        // The turn is scaled by the product of both pointer distances divided by 1.54, capped at
        // 1: at 0.5 and 0.6 a sweep of 10 degrees turns 3 degrees. Steps of 20 degrees or more are
        // dropped.
        df = (getPointerAngleDiff() * Math.min(r1 * r2, 1.0));
        final double maxPhi = Math.PI / 9; //+-20deg
        if (Math.abs(df) < maxPhi) {
            t.setRotation(0, 0, 1, df);
            t.setRotationCenter(rotO);
            rotateZPhi += df;
        }
    }

    /**
     * The sketch mode handles the drag under the main graph's lock, and dragged is set for paint
     * and for buttonUp handling.
     */
    private int pointerDrag0(int mod) {
        boolean dirty = false;
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            dirty = sketchMode.pointerDrag(mod);
            dragged = true;
            return dirty ? 1 : 0;
        }
    }

    /**
     * CTRL (bit 2) starts a copy drag; on Mac OS it is ALT (bit 8) instead.
     */
    public boolean isCopyDrag(int mod) {
        return (!Environment.MACOS && ((mod & 2) != 0))
                || (Environment.MACOS &&
                ((mod & 8) != 0));
    }

    /**
     * Builds the sketch mode for a copy drag from the first case that applies: the selection when
     * a move drag of it is possible, a clone of the pointed atom, the pointed bond with its atoms,
     * or a clone of the pointed graphic. null means nothing can be copied.
     */
    public SketchMode ctrlOptDrag(CallbackIface hourglass, int x, int y) {
        PointedObject po = getPointedObject();
        Molecule mol = null;
        SketchMode sm = null;
        if ((hasSelection() && maybeDnDDrag()) || po instanceof AtomPO ||
                po instanceof BondPO || po instanceof MObjectPO) {
            if (hasSelection() && maybeDnDDrag()) {
                mol = getMolSelection();
                sm = createSM(mol, true, hourglass);
            } else if (po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                MolAtom ma = (MolAtom) a.clone();
                ma.valenceCheck();
                mol = new Molecule(null, ma);
                sm = new MoleculeSM(this, mol);
            } else if (po instanceof BondPO) {
                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();
                // The bond molecule holds the original bond and atoms, not copies.
                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);
                sm = new MoleculeSM(this, mol);
            } else if (po instanceof MObjectPO) {
                MObject object = ((MObjectPO) po).getMObject();

                // A control point is replaced by the rectangle, line or top-level object that owns
                // it, and the whole owner is cloned; an unowned point gives null.
                if (object instanceof MRectanglePoint) {
                    object = ((MRectanglePoint) object).getParentRect();
                } else if (object instanceof MMidPoint) {
                    object = ((MMidPoint) object).getParentLine();
                } else if (object instanceof MPoint) {
                    MObject parentObject = null;
                    for (int n = getDocument().getObjectCount(), i = 0;
                         i < n && parentObject == null;
                         ++i) {
                        parentObject = object.isChildOf(
                                getDocument().getObject(i)) ?
                                getDocument().getObject(i) : null;
                    }
                    if (parentObject == null) {
                        return null;
                    }
                    object = parentObject;
                }
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);

                MObject mo = (MObject) (object.clone());
                mol = new Molecule();
                MDocument mdoc = new MDocument(mol);
                mdoc.addObject(mo);
                // Graphics get their sketch mode from the canvas callback "createMsm".
                sm = (SketchMode) sketchCanvas.callback("createMsm", mol);
            }

            MDocument doc = (mol != null) ? mol.getDocument() : null;
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                DPoint3 p;
                if (po instanceof MObjectPO) {
                    p = painter.calcMolP(x, y);
                } else {
                    // The copy is placed at its own center, or at the pointer for graphics,
                    // converted by calcMolP.
                    p = (doc != null) ? doc.calcCenter() : mol.calcCenter();
                }

                mol.setLocation(p);
            }
            return sm;
        }
        return null;
    }

    /**
     * Entering or leaving the panel forgets all pointed objects, and a floating bond piece is
     * re-evaluated by pntAB; a repaint is always requested.
     */
    private int pointerEnterExit0(boolean enter) {
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            mouseInside = enter;
            // clear the pointed objects
            setPointedObject(null);
            setPntbond(null);
            pntSgroups = new Sgroup[0];

            if (piece != null && piece.isBond()) {
                pntAB(false);
            }
        }
        return 1;
    }

    private int buttonDown0(boolean dblClick, int mod) {
        // The flag is cleared at each press so it records only the movement that follows this
        // press.
        curfragMoved = false;
        return sketchMode.buttonDown(dblClick, mod);
    }

    public void rebuildReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            // Rebuilds the reaction's structures; does nothing when the molecule is not a
            // reaction.
            rxmol.rebuildStructures();
        }
    }

    public boolean canHaveMoreBonds(MolAtom a) {
        // A superatom can take more bonds only while it has a free legal attachment atom; any
        // other atom always can.
        if (a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            SuperatomSgroup ss = sa.getSgroup();
            MolAtom[] free = ss.getFreeLegalAttachAtoms();
            // return false if there aren't free attachment points
            return free.length != 0;
        }
        return true;
    }

    /**
     * Delegates to the AtomActions module; 0 when it cannot be loaded or returns null.
     */
    int branch(MolAtom atom) {
        CallbackIface module = loadModule("AtomActions", null);
        if (module != null) {
            Integer i = (Integer) module.callback("branch", atom);
            if (i != null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A plain atom can branch only if it still has implicit hydrogens, no arrow is being drawn,
     * and no neighbour or second neighbour lies within 0.0154 of it; squared distances are
     * compared with epsilon squared to avoid square roots.
     */
    public boolean isBranchable(MolAtom atom) {
        boolean arrow = piece != null && piece.isBond() &&
                piece.getBond(0).isArrow();
        if (atom instanceof SgroupAtom) {
            return canHaveMoreBonds(atom);
        } else if (!arrow && atom.getImplicitHcount() != 0) {
            double x0 = atom.getX();
            double y0 = atom.getY();
            double z0 = atom.getZ();
            final double epsilon = 0.0154;
            final double epsilon2 = epsilon * epsilon;
            for (int i = 0; i < atom.getBondCount(); i++) {
                // case 1: a ligand overlaps the atom
                MolAtom ligand = (MolAtom) atom.getLigand(i);
                double x1 = ligand.getX();
                double y1 = ligand.getY();
                double z1 = ligand.getZ();
                double dx10 = (x1 - x0);
                double dy10 = (y1 - y0);
                double dz10 = (z1 - z0);
                if (dx10 * dx10 + dy10 * dy10 + dz10 * dz10 < epsilon2) {
                    return false;
                }
                for (int j = 0; j < ligand.getBondCount(); j++) {
                    // case 2: a second neighbour overlaps the atom
                    MolAtom second = (MolAtom) ligand.getLigand(j);
                    if (second != atom) {
                        double x2 = second.getX();
                        double y2 = second.getY();
                        double z2 = second.getZ();
                        double dx20 = (x2 - x0);
                        double dy20 = (y2 - y0);
                        double dz20 = (z2 - z0);
                        if (dx20 * dx20 + dy20 * dy20 + dz20 * dz20 < epsilon2) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * With no selection only a focused text box qualifies. A simple molecule selection gives one
     * atom, one bond with up to its two atoms, or the Sgroup shared by every selected atom; atoms
     * of different groups give null. One graphic selected beside an empty graph gives that
     * graphic.
     */
    public PointedObject getObjectForMenu() {
        MDocument seldoc = selectionDoc;
        if (seldoc.isEmpty()) { // check for focused MTextBox
            MTextBox tbox = getFocusedMTextBox();
            return (tbox != null) ? new MObjectPO(tbox) : null;
        }
        if (seldoc.isSimpleMolecule()) { // AtomPO, BondPO, Sgroup
            MoleculeGraph mol = seldoc.getMainMoleculeGraph();
            if (mol.isAtom()) {
                return new AtomPO(mol.getAtom(0));
            } else if (mol.getAtomCount() <= 2 && mol.getBondCount() == 1) {
                // single bond or 2 atoms and a bond
                return new BondPO(mol.getBond(0));
            } else { // check Sgroups
                Sgroup sg = null;
                Molecule mol1 = getMol();
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    Sgroup g = mol1.findSgroupOf(mol.getAtom(i));
                    if (i == 0) {
                        sg = g;
                    } else if (sg != g) {
                        return null;
                    }
                }
                if (sg != null) {
                    return new SgroupPO(sg);
                }
            }
        } else if (seldoc.getObjectCount() == 2 && // one MolGraph and another
                // MObject
                seldoc.getMainMoleculeGraph().isEmpty()) {
            for (int i = 0; i < 2; i++) {
                MObject mo = seldoc.getObject(i);
                if (!(mo instanceof MChemicalStruct)) {
                    return createMObjectPO(mo);
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the pointed object only when nothing is selected.
     */
    public PointedObject getObjectForPopup() {
        PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        return selectionDoc.isEmpty() ? getPointedObject() : null;
    }

	public synchronized void paint(Graphics g, Dimension d, int dispopts, boolean popvis,
			boolean saveImage, double relScale, Color transBg, Component transImgCreator) {

		// Paints the background, the document or bare molecule, then, while the pointer is inside
		// or dragging and no 0x38 display bit is set, the join highlights and floating piece, and
		// last the move or rotation picture.
		MolPainterCommon common = painter.getCommon();

		if (d.width <= 0 || d.height <= 0) {
			return;
		}

		synchronized (this) {
			Color origBg = common.getBackground();
			Point corner = getCorner();
			double origScale = painter.getScale();
			// For an image the scale and corner are multiplied by relScale, so a corner of (10,
			// 20) at relScale 2 becomes (20, 40); both are restored at the end.
			if (saveImage) {
				painter.setScale(origScale * relScale);
				painter.setCorner(new Point((int) ((corner.x) * relScale + 0.5),
						(int) ((corner.y) * relScale + 0.5)));
				common.setTransparentMode(transBg, transImgCreator);
			}
			else {

				// clear background
				g.setColor(common.getBackground());
				g.fillRect(0, 0, d.width, d.height);
				common.setTransparentMode(null, null);
			}

			Molecule mol = getMol();
			Molecule piece = this.piece;
			MDocument curfrag = this.curfrag;

			/* The variables below may be modified in paint()
			 * by other threads. Thus, work with their copies.
			 */
			double sr = stickdst * 1.54;
			double mr = mergedst * 1.54;
			double ptrX = this.ptrX;
			double ptrY = this.ptrY;

			double ptrPhi = this.ptrPhi;
			boolean mouseInside = this.mouseInside;
			boolean dragged = this.dragged;

			// setup sketchmode before begin painting
			sketchMode.prepareMolPaint();

			int prevdispopts = common.getDispopts();
			common.setDispopts(dispopts);

			// paint mol
			MDocument doc = mol.getDocument();
			if (doc != null) {
				painter.paintDocument(g, doc, selectionDoc);
				painter.paintMultipage(g, doc);
				painter.paintMultipageHeader(g, doc);
			}
			else {
				painter.paintMolecule(g, mol);
			}

			// paint the 'join candidate' highlighting and the moved selection  
			if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {

				common.setErrorVisible(false);

				// frag is curfrag's graph when it has content, otherwise the floating piece.
				MoleculeGraph frag = !curfrag.isEmpty() ? curfrag.getMainMoleculeGraph() : piece != null ? piece
						: null;
				MolJoin j = null;
				if (frag != null && sketchMode.isCurrentJoinHighlighted()
						&& (piece == null || !piece.isBond() || curfrag.getMainMoleculeGraph().isBond())) {
					// The joint atom constrains the join only while a rotation is running or
					// possible.
					MolAtom joint = moveMode != 2 && !canRotCurfrag ? null : jointAtom;
					// clear the atom corners of 'frag' before computing the joins
					for (int i = 0; i < frag.getAtomCount(); i++) {
						frag.getAtom(i).setCorners(0, 0, 0, 0);
					}
					j = new MolJoin(mol, frag, sr, mr, joint, painter.getRTransformRef());
				}

				// Three cases: nothing dragged, a bond or branch being drawn, or a dragged
				// fragment whose joins are highlighted.
				if (curfrag.isEmpty()) {
					paintAnythingOverSomethingElse(g, frag, j, popvis);
				}
				else if (piece != null
						&& (piece.isBond() && curfrag.getMainMoleculeGraph().isBond() || atomBranchPiece != null)) {
					paintBondWhileDrawing(g, frag, j, popvis);
				}
				else if (j != null && !popvis) {
					sketchMode.hilitJoins(j, painter, mol, frag, sr, g);
				}
				common.setErrorVisible(true);

				if (sketchMode.isTemporaryObjectPaintingNeeded()) {
					sketchMode.paintTemporaryObject(g);
				}
			}

			// paint the drag'n'drop, move, rotation pics
			if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {

				MObject mo = null;
				if (pntObject != null && (pntObject instanceof MObjectPO)) {
					mo = ((MObjectPO) pntObject).getMObject();
				}
				// The picture is hidden while the pointer is on the focused graphic or an
				// internally selectable one.
				if (mo == null || (mo != document.getFocus() && !mo.isInternalSelectable())) {
					// Mode 0 with canRotCurfrag or canMovCurfrag is the hover hint pntAB sets
					// before any drag begins.
					if (moveMode == 2 || (moveMode == 0 && canRotCurfrag)) {
						painter.rot2dPic(rotO, curfragR, rotateZPhi, g);
					}
					else if (moveMode == 3) {
						painter.rot3dPic(rotO, curfragR, rotate3dPhiX, rotate3dPhiY, rotate3dPhi, g);
					}
					else if (moveMode == 1 || (moveMode == 0 && canMovCurfrag)) {
						painter.movPic(rotO, curfragR, g);
					}
				}
				sketchMode.paintTemps1(g);
			}

			common.setDispopts(prevdispopts);
			common.setBackground(origBg);
			if (saveImage) {
				painter.setScale(origScale);
				painter.setCorner(corner);
				common.setTransparentMode(null, null);
			}
		}
	}

	/** Paints the hilites and such objects on the molecule pointed by the cursor.
	 * <p>
	 * @param frag atoms to highlight for join
	 * @param j valid joins
	 * @param popvis a popup menu above the panel? 
	 */
	private void paintAnythingOverSomethingElse(Graphics g, MoleculeGraph frag, MolJoin j, boolean popvis) {

		// Highlights the pointed object and Sgroups and paints the floating piece at the pointer.
		Molecule mol = getMol();
		PointedObject po = pntObject;

		MolPainterCommon common = painter.getCommon();

		// The reaction arrow does not get the pointed highlight.
		if (po != null && !isReactionArrow(po.getContainedObject(), mol)) {
			// highlightMe may return a different join, which is then drawn at the end.
			j = po.highlightMe(g, sketchMode, j, piece, this);
		}

		if (pntSgroups != null) {
			for (int i = pntSgroups.length - 1; i >= 0; i--) {
				painter.hilitSgroup(mol, pntSgroups[i], g);
			}
		}

		if (piece != null && po == null && !popvis) {

			MolBond bond = piece.isBond() ? piece.getBond(0) : null;
			// A floating bond trails the pointer: its second atom is put 1.54 screen units from
			// the first, at ptrPhi + π.
			if (bond != null && bondDraggedAlong) {
				double l = 1.54;
				regularize(piece.getAtom(0), piece.getAtom(1), l, ptrPhi + Math.PI);
			}

			// Display options are changed only for painting the piece and restored right after.
			common = painter.getCommon();
			int dispopts = common.getDispopts(), o = dispopts;

			// Turn off some display options while dragging a single atom or bond
			if (piece.isAtom() || piece.isBond()) {
				o &= ~0x2a00;
			}

			if (sketchMode.isFloatingObjectPainted()) {
				common.setDispopts(o);

				MDocument piecedoc = piece.getDocument();
				if (piecedoc != null) {
					painter.paintDocument(g, piecedoc, null);
				}
				else {
					// lone pairs are not painted on the floating piece
					boolean lpvisible = common.areLonePairsVisible();
					common.setLonePairsVisible(false);
					painter.paintMolecule(g, piece);
					common.setLonePairsVisible(lpvisible);
				}
				common.setDispopts(dispopts);
			}
		}
		if (j != null && !popvis) {
			double sr = stickdst * 1.54;
			sketchMode.hilitJoins(j, painter, mol, frag, sr, g);
		}
	}

	private static boolean isReactionArrow(Object containedObject, Molecule mol) {
		MoleculeGraph rmol = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
		return rmol instanceof RxnMolecule && containedObject instanceof MPolyline
				&& containedObject == ((RxnMolecule) rmol).getItsArrow();
	}

	/**
	 * Draw additional info if we are drawing a bond or atom-fragment
	 */
	private void paintBondWhileDrawing(Graphics g, MoleculeGraph frag, MolJoin j, boolean popvis) {
		// Paints the bond being drawn and its joins.
		Molecule mol = getMol();
		double sr = stickdst * 1.54;
		double mr = mergedst * 1.54;

		// When the join from curfrag is missing, or it attaches to the bond's first atom, the
		// flying clone and its join are used instead, the same choice endB makes.
		if (sketchMode.isCurrentJoinHighlighted() && flyingBondMol != null) {
			MolAtom[] p = null;
			MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, painter.getRTransformRef());
			p = j.getPrimary();
			MolAtom[] p2 = j2.getPrimary();
			if (p == null || (p.length == 2 && p[1] == frag.getAtom(0))) {
				frag = flyingBondMol;
				j = j2;
				p = p2;
			}
		}

		MolAtom a = frag.getAtom(0);
		DPoint3 pa = a.getLocation();
		painter.getRTransformRef().transform(pa);
		double dx = ptrX - pa.x, dy = ptrY - pa.y;

		boolean isArrow = false;
		if (piece != null && piece.isBond()) {
			int bflags = piece.getBond(0).getFlags();
			isArrow = (bflags & 0x80000000) != 0;
		}

		// Within the stick distance of the start atom, and not for an arrow, only that atom is
		// highlighted and no join is drawn; farther away the bond is painted with bits 0xa00 of
		// the display options off.
		if (dx * dx + dy * dy < sr * sr && !isArrow) {
			painter.hilitAtom(a, sr, g);
			j = null;
		}
		else {
			MolPainterCommon common = painter.getCommon();
			int dispopts = common.getDispopts();
			int o = dispopts & ~0xa00;
			common.setDispopts(o);
			painter.paintMolecule(g, frag);
			common.setDispopts(dispopts);
		}
		if (j != null && !popvis) {
			sketchMode.hilitJoins(j, painter, mol, frag, sr, g);
		}
	}

	/**
	 * At least 2, even for a molecule of dimension 0 or 1.
	 */
	public int getMolDim() {
		int d = getMol().getDim();
		return d >= 2 ? d : 2;
	}

	/**
	 * Number of undo slots.
	 */
	public int getUndo() {
		return molHistLen;
	}

	/**
	 * Resizing discards the history and stores the current document as its first slot; with 0
	 * slots, historize, undo and redo all do nothing.
	 */
	public void setUndo(int l) {
		molHist = new MDocument[l];
		molHistLen = l;
		molHistMax = -1;
		molHistCur = -1;
		cornerHist = new Point[l];
		historize();
	}

	public void clearHistory() {
		// Unlike setUndo, no first slot is taken, so undo stays disabled until the next historize.
		molHist = new MDocument[molHistLen];
		molHistMax = -1;
		molHistCur = -1;
		cornerHist = new Point[molHistLen];
	}

	/**
	 * True after any historize, including the one SETMOL takes, or after the oldest slot was
	 * dropped.
	 */
	public boolean hasChanged() {
		return molHistCur >= 0 || historyOverflow;
	}

	/** 
	 * Returns <code>true</code> if the molecule has changed by editing
	 * since it was last saved.
	 */
	public boolean hasChangedByEditing() {
		// Reflects edits since the last SETMOL or savePerformed.
		return documentEdited;
	}

	/**
	 * Slot 0 is the oldest state, so undo needs a current slot of at least 1.
	 */
	public boolean isUndoEnabled() {
		return molHistCur > 0;
	}

	public synchronized boolean isRedoEnabled() {
		return molHistCur < molHistMax;
	}

	/**
	 * undo
	 */
	public synchronized boolean undo() {
		// A non-empty focused text box is historized first, so text being typed becomes its own
		// undo step.
		MObject focusedo = document.getFocus();

		if (focusedo != null && (focusedo instanceof MTextBox) && !focusedo.isEmpty()) {
			historize();
		}

		if (molHist.length == 0 || molHistCur <= 0) {
			return false;
		}

		Molecule[] propChangeArgs = new Molecule[2];

		propChangeArgs[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].getMainMoleculeGraph() : null;

		// The previous slot is cloned, so later edits do not alter the history; its saved corner
		// is restored and the view kept.
		MDocument doc = molHist[--molHistCur].cloneDocument();

		painter.setCorner(cornerHist[molHistCur]);

		setDocument(doc, true);

		// edit(10) resets pointer state and is recorded to the output stream like any edit.
		edit(10);

		propChangeArgs[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
		sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
		return true;
	}

	/**
	 * Returns atom <code>i</code> of the union graph of the document stored
	 * <code>delta</code> steps back in history, or null if there is no history.
	 * 
	 * @param delta steps back in history.
	 */
	public MolAtom getPreviousAtom(int i, int delta) {
		// delta 0 reads the current slot; molHistCur - delta must stay within 0 and molHistCur.
		if (molHist.length == 0) {
			return null;
		}

		MoleculeGraph m = molHist[molHistCur - delta].getMainMoleculeGraph();

		m = m.getGraphUnion();

		return m.getAtom(i);
	}

	/**
	 * Same as undo in the other direction, without the text box flush or the pointer reset.
	 */
	public synchronized boolean redo() {
		if (molHist.length == 0 || molHistCur >= molHistMax) {
			return false;
		}
		Molecule[] propChangeArgs = new Molecule[2];

		propChangeArgs[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].getMainMoleculeGraph() : null;

		MDocument doc = molHist[++molHistCur].cloneDocument();

		doc.getMainMoleculeGraph();

		painter.setCorner(cornerHist[molHistCur]);

		setDocument(doc, true);

		propChangeArgs[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
		sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
		return true;
	}

	/**
	 * Rolls back to a clone of the current slot, discarding the partial change, then reports the
	 * exception to the canvas.
	 */
	public void internalError(Throwable ex) {
		if (molHist.length != 0) {
			setDocument(molHist[molHistCur].cloneDocument(), true);
		}
		sketchCanvas.callback("internalError", ex);
	}

	/**
	 * Enables or disables saving to the undo history.
	 * @returns old setting value
	 */
	public boolean setHistorizeEnabled(boolean v) {
		// Lets a caller group several changes into one undo step by turning historize off and
		// restoring the returned value.
		boolean old = historizeEnabled;
		historizeEnabled = v;
		return old;
	}

	/**
	 * Saves a copy of the current document and the panel corner to the undo history.
	 */
	public void historize() {

		// Nothing is stored while disabled or when the history has no slots.
		if (!historizeEnabled || molHist.length == 0) {
			return;
		}
		Molecule[] propChangeArgs = new Molecule[2];

		propChangeArgs[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].getMainMoleculeGraph() : null;

		MDocument doc = document;
		MoleculeGraph mol = doc.getMainMoleculeGraph();
		synchronized (mol.getLock()) { // prevent changes by another thread
			if (molHistCur > 0 && molHist[molHistCur].isEmpty() && doc.isEmpty()) {
				// overwrite the previous empty state
				molHistCur--;
			}
			// While slots remain the clone goes after the current one, which drops any redo
			// states. A full history shifts every slot down: with 100 slots the 101st step loses
			// slot 0 and sets historyOverflow.
			if (molHistCur < molHist.length - 1) {
				MDocument theClone = doc.cloneDocument();
				molHist[++molHistCur] = theClone;
				cornerHist[molHistCur] = painter.getCorner();
			}
			else {
				System.arraycopy(molHist, 1, molHist, 0, molHist.length - 1);
				molHist[molHist.length - 1] = doc.cloneDocument();
				System.arraycopy(cornerHist, 1, cornerHist, 0, cornerHist.length - 1);
				cornerHist[molHist.length - 1] = painter.getCorner();
				historyOverflow = true;
			}
			molHistMax = molHistCur;
			propChangeArgs[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
		}
		// No property change event while readObject runs.
		if (!deserializing) {
			sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
		}
		documentEdited = true;
	}

	/** 
	 * Trim undo history to make undo not to return to current document. 
	 */
	public void unhistorize() {
		// Only moves the current slot back; the slot and molHistMax stay, so redo can still reach
		// it until the next historize overwrites it.
		if (molHistCur > 0) {
			molHistCur--;
		}
	}

	/** 
	 * Reset the "document changed" flag.
	 */
	public void savePerformed() {
		// Only clears the edited flag; the undo history is kept.
		documentEdited = false;
	}

	public boolean isBondDraggedAlong() {
		return bondDraggedAlong;
	}

	public void setBondDraggedAlong(boolean v) {
		bondDraggedAlong = v;
	}

	public void setDragged(boolean v) {
		dragged = v;
	}

	public boolean isDragged() {
		return dragged;
	}

	public int getModifiers() {
		return modifiers;
	}

	public boolean maybeDnDDrag() {
		// A drag moves the selection in translate mode or when hovering in the move zone, never in
		// the rotate zone.
		return (moveMode == 1 || (canMovCurfrag && moveMode == 0)) && !canRotCurfrag;
	}

	/** 
	 * Detect kind of the clicked object 
	 * and create the matching sketch mode.
	 * 
	 * @param m the clicked object / initial piece
	 * @param paste loading as regular molecule
	 */
	public SketchMode createSM(Molecule m, boolean paste, CallbackIface hourglass) {
		// detect clean (simple-molecule) contents
		MDocument doc = m.getDocument();
		// A template is clean when it has no document or only a simple molecule in it.
		boolean nodoc = doc == null || doc.isSimpleMolecule();

		// A single atom or bond gets its own mode, with Sgroups contracted on a clone so the
		// caller's template stays unchanged.
		if (m.isAtom() && nodoc) {
			if (m.isSgroup()) {
				// shrink Sgroups to a normal atom
				m = m.cloneMolecule();
				m.contractSgroups();
			}
			return new AtomSM(this, m.getAtom(0));
		}
		if (m.isBond() && nodoc) {
			return new BondSM(this, m.getBond(0));
		}

		/* Empty molecule in a document: use the sketch mode of the first
		 * non-empty document object. */
		if (m.isEmpty() && doc != null && !paste) {

			for (int i = 0; i < doc.getObjectCount(); i++) {
				MObject mo = doc.getObject(i);
				if (!mo.isEmpty()) {
					// mObjectPlugger maps the object to a command and module name, so it must be
					// set before a graphics-only template is used.
					String cmd = mObjectPlugger.getCommand(mo);
					String mod = mObjectPlugger.getModuleName(cmd);
					MObjectSM msm = (MObjectSM) loadSM(mod, hourglass);
					msm.initMObject(mo);
					return msm;
				}
			}
		}

		return new MoleculeSM(this, m);
	}

	public SketchMode loadSM(@SuppressWarnings("hiding") String name, CallbackIface hourglass) {
		SketchMode so = null;
		// Names starting with "beldetia." are full class names; others are loaded from the
		// "sketch." package.
		if (name.startsWith("beldetia.")) {
			so = (SketchMode) MarvinModule.loadClass(name, hourglass);
		}
		else {
			so = (SketchMode) MarvinModule.load("sketch." + name, hourglass);
		}
		if (so != null) {
			// Each loaded mode is bound to this editor before it is returned; null when loading
			// fails.
			so.initSketchMode(this);
		}
		return so;
	}

	public MObjectSM loadSM(@SuppressWarnings("hiding") String name, MObject mo, CallbackIface hourglass) {
		// The cast requires the named module to be an MObjectSM.
		MObjectSM so = (MObjectSM) loadSM(name, hourglass);
		if (so != null) {
			so.initMObject(mo);
		}
		return so;
	}

	private CallbackIface getObjectOverwriter() {
		// Loaded on first use and cached, so every overwrite call goes to the same module.
		CallbackIface o = objectOverwriter;
		if (o == null) {
			objectOverwriter = o = loadModule("ObjectOverwriter", null);
		}
		return o;
	}

	private CallbackIface loadModule(String name, CallbackIface hourglass) {
		// Loads "sketch." plus the name and sends "init" with this editor, each time it is called.
		String modname = "sketch." + name;
		CallbackIface c = (CallbackIface) MarvinModule.load(modname, hourglass);
		if (c != null) {
			c.callback("init", this);
		}
		return c;
	}

	/**
	 * Calls a method of a sketch module.
	 * @param modmethod module and method name separated by the last dot
	 */
	private Object callMethod(String modmethod, Object arg) {
		// Splits at the last dot, so "SgroupUtil.contractAll" loads module SgroupUtil and calls
		// contractAll; a module that cannot be loaded gives null.
		int i = modmethod.lastIndexOf('.');
		String modname = modmethod.substring(0, i);
		CallbackIface mod = loadModule(modname, null);
		if (mod != null) {
			String method = modmethod.substring(i + 1);
			return mod.callback(method, arg);
		}
		return null;
	}

	/**
	 * null, or a module that cannot be loaded, counts as false; any other result must be a
	 * Boolean.
	 */
	public boolean callBoolean(String modmethod, Object arg) {
		Boolean r = (Boolean) callMethod(modmethod, arg);
		return r != null && r;
	}

	/**
	 * null, or a module that cannot be loaded, counts as 0.
	 */
	public int callInteger(String modmethod, Object arg) {
		Integer r = (Integer) callMethod(modmethod, arg);
		return r != null ? r.intValue() : 0;
	}

	public SketchMode getSketchMode() {
		return sketchMode;
	}

	public boolean setSketchMode(SketchMode so, boolean changeSel) {
		// Switching modes always drops the dragged fragment, bond drawing and any atom branch
		// piece.
		boolean changed = false;
		Molecule m = so != null ? so.getMol() : null;
		MDocument d = m != null ? m.getDocument() : null;
		boolean empty = d != null ? d.isEmpty() : m == null || m.isEmpty();
		clearCurfrag();

		bondrawMode = false;
		atomBranchPiece = null;

		// try to point to the clicked item if the new type matches its type
		if ((m != null && !m.isEmpty()) || so instanceof MoleculeSM) {

			// With a template the pointed atom or bond is first offered to the ObjectOverwriter
			// module; r[1] reports whether it changed the document.
			boolean[] r = pointToObjectAndChangeItsType(m);

			changed |= r[1];
			if (!r[0]) {
				// When not handled, the template becomes the floating piece; a bond template is
				// laid out 1.54 long along x from the piece location.
				sketchMode = so;
				setPiece0(MoleculeSM.cloneMol(m), m);

				MDocument mdoc = m.getDocument();

				if (mdoc == null || mdoc.isSimpleMolecule()) {

					m = piece;
					if (m.isAtom() || m.isBond()) {
						if (m.isBond()) {
							MolAtom a1 = piece.getAtom(0), a2 = piece.getAtom(1);
							DPoint3 p = piece.getLocation();

							a1.setXY(p.x, p.y);
							a2.setXY(p.x + 1.54, p.y);
							int f = m.getBond(0).getFlags();

							// Flags equal to Integer.MIN_VALUE are not remembered as the last bond
							// flags.
							if (f != Integer.MIN_VALUE) {
								lastBondFlags = f;
							}
						}
						// With changeSel, a one-atom or one-bond template is also applied to the
						// current selection.
						if (changeSel && hasSelection()) {
							changed = callBoolean("ChangeSelection.changeSelection", m);
						}
					}
				}
			}
		}
		else {
			sketchMode = so;
			setPiece0(null, null);
			int dispopts = painter.getCommon().getDispopts();

			// Selection handling happens only when no 0x38 display bit is set: a rubber mode with
			// changeSel deletes the selection, any other mode clears it.
			if ((dispopts & 0x38) == 0) {
				if (so.isRubber()) {
					if (changeSel && !selectionDoc.isEmpty()) {
						bondrawMode = false;
						clearCurfrag();
						// Deletes without recording to the stream and returns at once, skipping
						// the pointer refresh and the undo step below.
						edit0(18);
						return true;
					}
				}
				else {
					unselect();
				}
			}

			document.unhighlightAll();
			setFocus(null);
		}
		// Refreshes the pointed object and join for the new mode at the current pointer.
		initAtNewPos();

		if (changed) {
			historize();
		}

		return changed;
	}


    /**
     * Returns whether the object has been processed or not.
     * (true, false) means we processed the object and the non overwriter's
     * <code>overwriteX()</code> function returned <code>false</code>, a.k.a.
     * sorry, I don't want to change the object.
     *
     * @param m molecule which describes the object that is pointed.
     * @return {handled, boolean result of overwriteX()}
     */
    private boolean[] pointToObjectAndChangeItsType(Molecule m) {
        // Only simple templates are offered, and only atom onto atom or bond onto bond.
        MDocument mdoc = m.getDocument();
        boolean handled = false;
        boolean changed = false;
        PointedObject pnto = pntObject;
        if (pnto != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object ret = null;

            if (m.isAtom() && pnto instanceof AtomPO) {
                ret = getObjectOverwriter().callback("overwriteAtom", new Object[]{pnto, m.getAtom(0)});
                handled = true;
            } else if (m.isBond() && pnto instanceof BondPO) {
                ret = getObjectOverwriter().callback("overwriteBond", new Object[]{pnto, m.getBond(0)});
                handled = true;
            }

            if (ret != null) {
                changed = ((Boolean) ret).booleanValue();
            }
        }
        return new boolean[]{handled, changed};
    }



    public void copyDefaultSetColor() {
        // Copies set 0's atom and bond styles from the edited document to the piece's document,
        // creating one if needed; an RGB value is copied only when the color mode is 1.
        if (piece == null) return;
        MDocument to = piece.getDocument();
        if (to == null) to = new MDocument(piece);

        if (getDocument() != null) {
            to.setAtomSetColorMode(0,getDocument().getAtomSetColorMode(0));
            if (getDocument().getAtomSetColorMode(0) == 1) {
                to.setAtomSetRGB(0,getDocument().getAtomSetRGB(0));
            }
            to.setAtomSetFont(0,getDocument().getAtomSetFont(0));
            to.setBondSetColorMode(0,getDocument().getBondSetColorMode(0));
            if (getDocument().getBondSetColorMode(0) == 1) {
                to.setBondSetRGB(0,getDocument().getBondSetRGB(0));
            }
            to.setBondSetThickness(0,getDocument().getBondSetThickness(0));
        }
    }

    void setPiece0(Molecule p, Molecule orig) {
        // The piece is converted in place from screen into model coordinates with the inverse
        // rotation.
        if (p != null) {
            p.transform(painter.getInvRTransformRef());
        }
            piece = p;
            pieceOriginalObject= orig;
    }


    public void setPntbond(MolBond b) {
        // Replaces the pointed object only when it differs; null clears it only if a bond is
        // pointed.
        PointedObject po = pntObject;
        BondPO bpo = (po instanceof BondPO) ? (BondPO) po : null;
        if (b == null && bpo != null) {
            setPointedObject(null);
        } else if (b != null && (bpo == null ||
                bpo.getBond() != b)) {
            setPointedObject(new BondPO(b));
        }
    }

    /**
     * Returns the object under the pointer.
     *
     * @return the pointed object
     */
    public PointedObject getPointedObject() {
        // Kept up to date by pntAB on pointer moves.
        return pntObject;
    }


    /**
     * Sets the pointed object.
     *
     * @param po object to point
     */
    public void setPointedObject(PointedObject po) {
        pntObject = po;
    }


    private void reset0() {
        // Clears everything about the current gesture while keeping the document, selection, piece
        // and curfrag.
        setPointedObject(null);
        setPntbond(null);
        pntSgroups = new Sgroup[0];
        if (sketchMode != null)
            sketchMode.reset();
        canMovCurfrag = false;
        canRotCurfrag = false;
        setMoveMode(0, false);
        jointAtom = null;
        dragged = false;
    }


    public void clearCurfrag() {
        // Drops the dragged fragment and the flying bond clone.
        curfrag.clear();
        flyingBondMol = null;
    }


    void putPiece() {
        // Drops a copy of the floating piece into curfrag and joins it to the molecule at once;
        // does nothing without a piece.
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            if (piece == null) {
                return;
            }
            if(!(piece.isEmpty())) {
                document.moveMainMoleculeGraphToFront();
            }
            // Templates with Sgroup ligands are cloned again from the original and moved to the
            // pointer.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = beldetia.marvin.sketch.MoleculeSM.cloneMol(pieceOriginalObject);
                beldetia.marvin.sketch.MoleculeSM.moveTo(getPointerPos(), piece);
                copyDefaultSetColor();
            }
            MoleculeGraph mcf = beldetia.marvin.sketch.MoleculeSM.cloneMol(piece);

            //contract or expand sgroups
            String sgrs = ((Molecule) mcf).getProperty("sgroupState");
            // Sgroups are contracted unless the copy's "sgroupState" property is "expand".
            if (piece.isSgroup() && ((sgrs == null) || !sgrs.equals("expand"))) {
                ((Molecule) mcf).contractSgroups();
            } else if (piece.isSgroup()) {
                ((Molecule) mcf).expandSgroups();
            }


            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }

            setCurfrag(mcfdoc);

            // Attachment points outside R-groups and Sgroups are cleared from the copy.
            removeSuperfluousAttachmentPoints(mcf);
            
            
            // The copy's atom and bond set numbers are remapped into the edited document's sets.
            if(mol.getDocument()!=null&&(mcf.getDocument()!=null))
                 mergeSets(mcf.getDocument(),mol.getDocument());
                                  
            MolJoin j = new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom, painter.getRTransformRef());
                        
            curfragJoin = j;
            
            MolAtom[] pri = j != null ? j.getPrimary() : null;
            boolean isAtom = piece.isAtom();
            boolean isProperty = false;
    
    
            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();
    
                // Atoms with number 0, 209 or 210 are only applied onto an existing atom; with no
                // join target the drop is cancelled.
                if (atno == 0 || atno == 209 || atno == 210) {
                    isProperty = true;
                    if (pri == null) {
                        bondrawMode = false;
                        clearCurfrag();
                        curfragJoin = null;
                        mcf = null;
                        return;
                    }
                }
    
            }
    
    
            MolAtom atom = null;
            MolAtom patom = null;
    
            // With a join, the first primary pair gives the document atom and the piece atom.
            if (mcf != null && isAtom) {
                atom = (pri != null) ? pri[0] : mcf.getAtom(0);
                patom = (pri != null) ? pri[1] : mcf.getAtom(0);
            }
    
    
            //join fragment
            MDocument scf = join(j, curfrag, true, false);
            if (scf != null) {
                mcf = scf.getMainMoleculeGraph();
                setCurfrag(scf);
                restoreNonReactionIfPossible();
                // An R-atom dropped onto an atom of the same R-group cycles that atom's attachment
                // value.
                if ((patom != null) && (patom.getAtno() == 115) && rgroupIdOf(atom) == patom.getRgroup())
                    changeAttach((mol.getGraphUnion()).indexOf(atom));
            } else {
                if (atom != null) {
                    atom.valenceCheck();
                }
            }
    
            if (isAtom) {
                // Bond lengths are corrected on whichever of the two atoms is still in the
                // document after joining.
                MolAtom a = (document.getMainMoleculeGraph().contains(atom)) ? atom : patom;
                if (a != null && !isProperty) {
                    int nb = a.getEdgeCount();
                    if (nb == 1)
                        correctBondlen1(a); //correcting bond length (the bond whose one end is fixed)
                    else if (nb == 2)
                        correctBondlen2(a); //(the bond whose both ends are fixed)
                }
    
                PointedObject po = getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO) po).getAtom();
                    // If the pointed atom was replaced by the join at the same place, pointing
                    // moves to the surviving atom.
                    if (pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }
    
            setMoveMode(0, false); //curfrag move or rotate (when joining)
    
            if (pri != null) {
                Object[] g = calcRotGeom(this.curfrag);
                if (g.length > 1) { //centre and radius of a circle
                    // A single joined pair rotates about the piece atom it joined; more pairs only
                    // translate.
                    setMoveMode(pri.length == 2 ? 2 : 1, false);
                    if (this.moveMode == 2) {
                        this.rotMethod = 0;
                        MolAtom center = pri[1];
                        rotO.x = center.getX();
                        rotO.y = center.getY();
                        rotO.z = center.getZ();
                        rotateZPhi = 0;
                        jointAtom = center;
                    } else { //moveMode == 1
                        if (g[0] instanceof DPoint3) {
                            DPoint3 p = (DPoint3) g[0];
                            rotO.x = p.x;
                            rotO.y = p.y;
                            rotO.z = p.z;
                        } else if (g[0] instanceof MolAtom) {
                            MolAtom a = (MolAtom) g[0];
                            rotO.x = a.getX();
                            rotO.y = a.getY();
                            rotO.z = a.getZ();
                        }
                    }
                    curfragR = ((Double) g[1]).doubleValue();
                }
            }


        }



    }

    /**
     * Clears attachment values of atoms in neither an R-group nor an Sgroup, re-checking their
     * valence.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {

        MoleculeGraph umol = g.getGraphUnion();

        Molecule mol = g instanceof Molecule ? (Molecule) g : null;
        RgMolecule rgmol = g instanceof RgMolecule ? (RgMolecule) g : null;

        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);

            if (a.getAttach() != 0) {
                boolean inRg = rgmol != null && rgmol.rgroupIndexOf(a) >= 0;
                boolean inSg = mol != null && mol.findSgroupContaining(a) != null;
                if (!(inRg || inSg)) {
                    a.setAttach(0);
                    a.valenceCheck();
                }
            }
        }
    }


    /**
     * Moves the atom along its only bond so the bond gets the desired length with the other end
     * fixed: desired 1.54 over actual 0.77 gives q = 2 and doubles the offset.
     */
    private void correctBondlen1(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom a = bond.getOtherAtom(atom);
        if (a != null) {
            Molecule mol = getMol();
            double desired = mol.getDesiredLength(bond);
            double actual = bond.getLength();
            double q = desired / actual;
            atom.setXYZ(a.getX() + (atom.getX() - a.getX()) * q, a.getY() + (atom.getY() - a.getY()) * q, a.getZ() + (atom.getZ() - a.getZ()) * q);
        }
    }

    private void correctBondlen2(MolAtom atom) {
    }

    /**
     * Starts drawing without a prepared bond molecule; one is built from the piece's flags.
     */
    void begB(MolAtom a1, MolAtom a2) {
        begB(a1, a2, null);
    }

    void begB(Molecule bondMol) {
        begB(bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    /**
     * The start snaps to a pointed atom, whose element sets the length, otherwise carbon is
     * assumed; an end atom of number 0 also counts as carbon, and arrows get twice the length.
     */
    private void begB(MolAtom a1, MolAtom a2, Molecule bondMol) {
        Molecule mol = getMol();
        MolBond pb = piece.getBond(0);
        int atno2 = a2.getAtno();
        if (atno2 == 0) {
            atno2 = 6;
        }
        PointedObject po = pntObject;
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            a1.setLocation(a.getLocation());
            thisBondlen = mol.getDesiredLength(a.getAtno(), atno2, pb.getType());
        } else {
            thisBondlen = mol.getDesiredLength(6, atno2, pb.getType());
        }
        if (pb.isArrow()) {
            thisBondlen *= 2;
        }
        if (bondMol == null) {
            bondMol = BondSM.createBondMol(pb.getFlags(), a1, a2);
        }

        // curfrag holds the bond being drawn and flyingBondMol a clone whose end doB snaps.
        setCurfrag(new MDocument(bondMol));
        flyingBondMol = bondMol.cloneMolecule();
        bondrawMode = true; //drawing bond from atom 1 to atom 2
        doB();
    }

    /**
     * Moves curfrag's end atom to the pointer and snaps the clone's end to a multiple of 15
     * degrees on screen, so a drag at 40 degrees gives 45. The return value is true when the
     * pointer moved.
     */
    boolean doB() {
        MolAtom a = curfrag.getMainMoleculeGraph().getAtom(1);
        a.setLocation(getPointerPos());
        MolAtom a1 = flyingBondMol.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 pa1 = a1.getLocation();
        if (a1.isPseudo()) {
            a.setAliasstr(a1.getAliasstr());
        }
        CTransform3D trot = painter.getRTransformRef();
        trot.transform(pa);
        trot.transform(pa1);
        double dx = pa.x - pa1.x, dy = pa.y - pa1.y;
        double f = (dx != 0 || dy != 0) ? Math.atan2(dy, dx) : 0;
        double df = Math.PI / 12; //15 deg
        boolean isArrow = curfrag.getMainMoleculeGraph().getBond(0).isArrow();
        double l = thisBondlen; //bond calculated length
        // Arrows keep the drawn length rounded to a multiple of 0.77, at least one: a drag of 2.0
        // gives 3 × 0.77 = 2.31.
        if (isArrow) {
            l = Math.sqrt(dx * dx + dy * dy); //bond original drawn length
            double d = 0.77;
            int n = (int) (l / d + 0.5);
            if (n == 0) {
                n = 1;
            }
            l = n * d;
        }
        regularize(a1, flyingBondMol.getAtom(1), l, (Math.round(f / df)) * df);
        return this.ptrX != this.prevPtrX || this.ptrY != this.prevPtrY;
    }

    /**
     * Bond drawing end
     * @return something has happened or not
     */
    public boolean endB() {
        // Finishes a drawn bond: adds it if it is long enough and joinable, then resets the
        // drawing state in every case.
        boolean changed = false;
        double sr = stickdst * 1.54, mr = mergedst * 1.54;
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
                    MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
                    CTransform3D trot = painter.getRTransformRef();
                    MolJoin j = new MolJoin(mol, mcf, sr, mr, jointAtom, trot);
                    MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, trot);
            
                    MolAtom[] pri = j.getPrimary();
                    MolAtom[] pri2 = j2.getPrimary();
            
                    MolAtom a1 = mcf.getAtom(0), a2 = mcf.getAtom(1);
                    boolean a2isnew = !mol.contains(a2);
            
                    if (pri == null || (pri.length == 2 && pri[1] == a1)) {
                        //a1 is pointed (both a1 and a2 are pointed)
                        //setting drawing order (a2 - a1) instead of (a1 - a2)
                        setCurfrag(new MDocument(flyingBondMol));
                        mcf = flyingBondMol;
                        j = j2;
                        pri = pri2;
                    }
            
                    if (pri != null && pri.length > 2 && !MolJoin.canBeBound(pri[2])) {
                        //multiple-merge but not trivial merge, doing nothing
                        return false;
                    }
            
                    MolBond b = mcf.getBond(0);
                    a1 = b.getAtom1();
                    a2 = b.getAtom2();
                    DPoint3 pa1 = a1.getLocation();
                    DPoint3 pa2 = a2.getLocation();
                    trot.transform(pa1);
                    trot.transform(pa2);
                    // lscr is the bond's screen length and drsq1 the squared pointer distance from
                    // its start; the bond counts as drawn when drsq1 exceeds 0.25 × lscr or when
                    // there was no drag at all.
                    double lscr = pa1.distance(pa2);
                    double dx = ptrX - pa2.x, dy = ptrY - pa2.y;
                    double dx1 = ptrX - pa1.x, dy1 = ptrY - pa1.y;
                    double drsq1 = dx1 * dx1 + dy1 * dy1;
                    // Odd entries of pri are compared with the bond's own atoms, so pri.length / 2
                    // is the number of joined ends, and a2isjoin tells whether a2 is one of them.
                    int connections = pri != null ? pri.length / 2 : 0;
                    boolean a2isjoin = connections != 0 && (pri[1] == a2 || (connections == 2 && pri[3] == a2));
                    boolean isArrow = b.isArrow();
                    if (isArrow) {
                        changed = endArrowDrawing(mol, b, connections, pri);
                    } else if (drsq1 > .25 * lscr || !dragged) {
                        if (connections == 0) {
                             //adding a bond drawn far from the document
                            if (a1.getAtno() == 0) {
                                a1.setAtno(6);
                            }
                            if (a2.getAtno() == 0) {
                                a2.setAtno(6);
                                PointedObject po = pntObject;
                                // A bond started and released near its start atom over empty space
                                // gets its end moved by -(1 - cos 30°) × lscr in x and +0.5 × lscr
                                // in y, the shift that turns a horizontal bond by 30 degrees.
                                if (drsq1 < sr * sr && !isArrow
                                        && (po == null || !(po instanceof AtomPO))) {
                                    pa2.x -= lscr - Math.cos(Math.PI / 6) * lscr;
                                    pa2.y += Math.sin(Math.PI / 6) * lscr;
                                    painter.getInvRTransformRef().transform(pa2);
                                    a2.setLocation(pa2);
                                }
                            }
                        } else {
                            // An end that is not joined and still has number 0 becomes carbon.
                            if (pri[1] != a1 && (connections == 1 || pri[3] != a1)) {
                                if (a1.getAtno() == 0) {
                                    a1.setAtno(6);
                                }
                            }
                            if (!a2isjoin && a2.getAtno() == 0) {
                                a2.setAtno(6);
                            }
            
                             //resetting the attachment of all joined atoms
                            for (int i = 0; i < pri.length; i++) {
                                MolAtom a = pri[i];
                                if (a != a1 && a != a2) {
                                    int atc = a.getAttach();
                                    if (atc == 1 || atc == 2) {
                                        a.setAttach(0);
                                    } else if (atc == 3) {
                                        a.setAttach(1);
                                    }
                                }
                            }
            
                        }
            
                        // The bond is dropped if the join would corrupt it or if it is no longer
                        // than the stick distance on screen.
                        MolBond C[] = j.getCorrupt();
                        boolean okay = true;
                        if (C != null) {
                            for (int i = 0; i < C.length; i++) {
                                if (C[i] == b) {
                                    okay = false;
                                    break;
                                }
                            }
                        }
                        if (okay && lscr > sr) { //append bond
                             //joining the new curfrag (might be different if a2 is pointed)
                            MDocument scf = join(j, curfrag, true, true);
                            if (scf != null) {
                                setCurfrag(scf);
                            }
                            restoreNonReactionIfPossible();
                            a1.valenceCheck();
                            a2.valenceCheck();
                            if (!j.isJoin(a1) && a1.getZ() == 0 && j.isJoin(a2)) {
                                //corrections to z-coord of new atoms:
                                a1.setZ(a2.getZ());
                            }
            
                            // Existing atoms that received the new bond get their implicit H count
                            // reset and valence re-checked.
                            if (pri != null) {
                                for (int i = 0; i < pri.length; i++) {
                                    MolAtom a = pri[i];
                                    if (a != a1 && a != a2 && a.getParent() != mcf) {
                                        a.setImplicitHcount(0);
                                        a.valenceCheck();
                                    }
                                }
                            }
            
                            ungroupSgroupOf(b);
                            changed = true;
            
                        }
                    }
        
                    // A bond drawn in a view rotated out of the screen plane makes the molecule
                    // three-dimensional.
                    if (mol.getDim() < 3 && isTransform3D()) {
                        mol.setDim(3);
                    }
        }
        // Cleanup runs whether or not a bond was added; an atom branch piece becomes the floating
        // piece again at the pointer.
        if (changed) {
            historize();
        }
        pntAB(false);
        clearCurfrag();
        curfragJoin = null;
        setPntbond(null);
        bondrawMode = false;
        if (atomBranchPiece != null) {
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }
        return changed;
    }


    /**
     * Makes the molecule a reaction split by the arrow from startPoint to endPoint, or rebuilds an
     * existing reaction around it. Outside the R-group path the arrow type comes from the sketch
     * mode, which must then be an ArrowSM. Always returns 2.
     */
    public int endArrowDrawing(MPolyline polyline, DPoint3 startPoint, DPoint3 endPoint) {
        MoleculeGraph mol = getDocument().getMainMoleculeGraph();
        RxnMolecule rxmol = null;
        DPoint3 pos[] = {startPoint, endPoint};

        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
                rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
            } else {
                rxmol = RxnMolecule.createReaction(mol, pos);
                rxmol.setReactionArrow(polyline);
                rgmol.setRoot(rxmol);
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
            int type = ((ArrowSM)sketchMode).getType(); //type of arrow drawn
            rxmol.setReactionArrowType(type); //update if needed;

            rxmol.rebuildStructures(pos, type);
        } else {
            rxmol = RxnMolecule.createReaction(mol, pos);
            rxmol.setReactionArrow(polyline);
            rxmol.setReactionArrowType(((ArrowSM)sketchMode).getType());
            document.setMainMoleculeGraph(rxmol);
        }
        return 2;
    }

    /**
     * Called when an arrow drawn as a bond is finished
     * @param mol the edited molecule
     * @param b the drawn arrow bond
     * @param connections number of joins of the arrow
     * @param pri primary join atoms, or null
     * @return whether something changed
     */
    private boolean endArrowDrawing(Molecule mol, MolBond b, int connections, MolAtom[] pri) {
        // Handles an arrow drawn as a bond between atoms or in empty space.
        boolean changed =false;

        // An arrow joined at both ends gives both document atoms one map number, the first end's
        // number or a free one.
        if (connections == 2) {

            int aamap;
            aamap = pri[0].getAtomMap();
            if (aamap == 0) {
                aamap = findFreeAtomMap();
            }

            pri[0].setAtomMap(aamap);

            //now maps the atom in piece
            pri[2].setAtomMap(aamap);
            changed = true;

        } else if (connections == 0) {

            RxnMolecule rxmol = null;
            DPoint3 arw[] = new DPoint3[2];
            arw[0] = b.getAtom1().getLocation();
            arw[1] = b.getAtom2().getLocation();
            int btype = b.getType();
            if (mol instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule) mol;
                Molecule m = rgmol.getRoot();
                if (m instanceof RxnMolecule) {
                    rxmol = (RxnMolecule) m;
                    rxmol.rebuildStructures(arw,btype);                    
                } else {
                    rxmol = RxnMolecule.createReaction(m, arw, btype);
                    rgmol.setRoot(rxmol);
                }
                changed =true;
            } else  if (mol instanceof RxnMolecule) {
                rxmol = (RxnMolecule) mol;
                rxmol.rebuildStructures(arw,btype);                    
            } else {
                rxmol = RxnMolecule.createReaction(mol, arw, btype);
                document.setMainMoleculeGraph( rxmol );
            }
            changed =true;
        }

        return changed;
    }

	/**
	 * Finds the object under the pointer and marks it as pointed.
	 * @return true if the pointed state has changed
	 */
	boolean pntAB(boolean shiftON) {

		// The previous pointing and rotation state is copied first so any change can be reported
		// as dirty.
		Molecule mol = getMol();

		double sr = stickdst * 1.54;

		boolean dirty = false;
		synchronized (mol.getLock()) {
			boolean rc = canRotCurfrag;
			boolean mc = canMovCurfrag;
			double rf = rotateZPhi;
			double cfr = curfragR;
			double rox = rotO.x;
			double roy = rotO.y;
			double roz = rotO.z;

			PointedObject prevObject = pntObject;
			int nPrevSgroups = pntSgroups.length;

			setPointedObject(null);
			document.unhighlightAll();
			MObject pobj = null;
			MolAtom patom = null;
			MolBond pbond = null;
			MolAtom[] p2atoms = null;
			Sgroup psgroup = null;
			canMovCurfrag = false;
			canRotCurfrag = false;

			MolBond bondPiece = piece != null && piece.isBond() ? piece
					.getBond(0) : null;
			boolean isArrow = bondPiece != null && bondPiece.isArrow();

			SelectUtil selectUtil = sketchMode.getSelectUtil();
			// Nothing is pointed while moving or rotating, or during a rubber band selection.
			if (moveMode == 0 && (selectUtil == null || !selectUtil.isSelecting())) {
				CTransform3D trot = painter.getRTransformRef();

				MolAtom patom_nl = null;
				if (sketchMode.canPointToAtom()) {
					MolAtom[] pa = sketchMode.getPointableAtoms(mol);
					// An atom found by the second search, with the flag false, blocks bond, pair
					// and rotation pointing.
					patom = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
					patom_nl = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot);

				}
				// Arrow pieces never point at bonds or atom pairs.
				if (patom_nl == null && !isArrow) {
					if (patom == null && sketchMode.canPointToBond()) {
						MolBond[] pb = sketchMode.getPointableBonds(mol);
						pbond = MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot);
					}

					if (pbond == null && sketchMode.canPointToAtomPair()) {
						MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
						double c2 = sketchMode.getPointedAtomPairMinDstRatio2();
						MolAtom[] a2 = MolJoin.findNearAtomPair(pp, ptrX, ptrY, sr, c2,
								trot);
						// A found atom pair replaces a single atom; when no atom was found, the
						// pair result is taken even if it is null.
						if (patom == null || patom != null && a2 != null) {
							patom = null; 
							p2atoms = a2;
						}
					}

					// With Shift over empty space near the selection, a radius of 4 gives the move
					// zone within 2 of the center and the rotate zone from 2 to 4; curfragR
					// becomes the square root of the radius, here 2.
					if (patom == null && shiftON && !dragged) {
						Object[] g = calcRotGeom(selectionDoc);
						if (g != null && g.length == 2) {
							rotateZPhi = 0.;
							if (g[0] instanceof DPoint3) {
								DPoint3 p = (DPoint3) g[0];
								rotO.x = p.x;
								rotO.y = p.y;
								rotO.z = p.z;

								jointAtom = null;
							} else if (g[0] instanceof MolAtom) {
								MolAtom p = (MolAtom) g[0];
								rotO.x = p.getX();
								rotO.y = p.getY();
								rotO.z = p.getZ();

								jointAtom = p;
							}

							double dx = ptrX - rotO.x, dy = ptrY - rotO.y;
							double rsq = Math.sqrt(dx * dx + dy * dy), Rsq = ((Double) g[1])
									.doubleValue();
							curfragR = Math.sqrt(Rsq);

							// No move or rotate zones while a single text box is selected.
							if (getTheSelectedMTextBox() == null) {
								canMovCurfrag = rsq < 0.5 * Rsq;
								canRotCurfrag = rsq < Rsq && !canMovCurfrag;
							}

							if (canRotCurfrag || canMovCurfrag) {
								pbond = null;
								p2atoms = null;
							}
						}
					}
				}

				MObject focus = document.getFocus();
				// Graphics are pointed only when no object, or a selected one, has focus; a hit at
				// distance exactly 0 is skipped, and a transformable control point near the
				// pointer replaces its object.
				if (sketchMode.canPointToMObject()
						&& (focus == null || focus.isSelected())) {
					double[] dist = new double[1];
					if ((pobj = findObjectAt(ptrX, ptrY, dist)) != null
							&& dist[0] != 0) {
						MObject o = findPointAt(pobj, ptrX, ptrY);
						if (o != null && o.isTransformable())
							pobj = o;
						dirty = true;
					}
				}

				if (sketchMode.canPointToSgroup() && !canRotCurfrag
						&& !canMovCurfrag)
					psgroup = findSgroupAt(ptrX, ptrY);
			}

			// jointAtom is kept only while a rotation is possible or running.
			if (!canRotCurfrag && moveMode != 2)
				jointAtom = null;

			// Priority: atom, bond, atom pair, graphic, then Sgroup.
			PointedObject po = null;
			if (patom != null)
				po = new AtomPO(patom);
			else if (pbond != null)
				po = new BondPO(pbond);
			else if (p2atoms != null)
				po = new AtomPairPO(p2atoms, sketchMode
						.getAtomPairLocationWeights());
			else if (pobj != null) {
				po = createMObjectPO(pobj);
				document.highlight(pobj);
			} else if (psgroup != null) {
				po = new SgroupPO(psgroup);
				if (isDataSgroupLabelPointed)
					((SgroupPO) po).isDataLabelPointed = true;
			}
			// Dirty if the pointed object or the rotation state changed
			if (prevObject == null && po != null
					|| prevObject != null
					&& (po == null || prevObject.getContainedObject() != po
							.getContainedObject())
					|| nPrevSgroups != pntSgroups.length || rc != canRotCurfrag
					|| mc != canMovCurfrag || rf != rotateZPhi || rox != rotO.x
					|| roy != rotO.y || roz != rotO.z || cfr != curfragR)
				dirty = true;
			// The pointed bond is set again so setPntbond's bookkeeping matches the new object.
			setPointedObject(po);
			setPntbond(po != null && po instanceof BondPO ? pbond : null);
		}
		return dirty;
	}

	private MObjectPO createMObjectPO(MObject mo) {
		return new MObjectPO(mo);
	}

	/**
	 * Puts one free map number on the piece, its original and the AtomSM's atom; the sketch mode
	 * must be an AtomSM.
	 */
	public void setFreePieceMap() {
		int map = findFreeAtomMap();
		piece.getAtom(0).setAtomMap(map);
		pieceOriginalObject.getAtom(0).setAtomMap(map);
		((AtomSM) sketchMode).getAtom().setAtomMap(map);
	}

	/**
	 * Counts the map numbers in use and returns the smallest from 1 without an atom, so maps {0,
	 * 1, 2, 4} give 3; 0 when all up to 1023 are taken. Map numbers must stay below 1024 to index
	 * the counters.
	 */
	public int findFreeAtomMap() {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		for (int i = 0; i < atomAtomMaps.length; i++)
			atomAtomMaps[i] = 0;
		for (int i = 0; i < umol.getAtomCount(); i++) {
			MolAtom a = umol.getAtom(i);
			atomAtomMaps[a.getAtomMap()]++;
		}
		for (int i = 1; i < atomAtomMaps.length; i++)
			if (atomAtomMaps[i] == 0)
				return i;
		return 0;
	}

	/**
	 * @return focused MTextBox or null if there is none
	 */
	public MTextBox getFocusedMTextBox() {
		MObject mo = document.getFocus();
		if (mo != null && mo instanceof MTextBox)
			return (MTextBox) mo;
		return null;
	}

	/**
	 * Searches from the topmost object down for the nearest one within the stick distance. While
	 * an object is dragged, the nearest object that is neither it nor its container is preferred,
	 * so a dragged point can snap onto something else.
	 */
	public MObject findObjectAt(double x, double y, double[] dist) {
		MDocument doc = getDocument();
		MObject dragged = doc.getDraggedObject();

		MObject closest = null;
		MObject closestNonDragged = null;
		double dmin = Double.MAX_VALUE;
		double dminNonDragged = Double.MAX_VALUE;
		CTransform3D trot = painter.getRTransformRef();
		for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
			MObject o = doc.getObject(i);
			double d = o.distanceFrom(x, y, trot);
			if (d < dmin && d < stickdst * 1.54) {
				dmin = d;
				closest = o;
				if (doc.getDraggedObject() != o)
					closestNonDragged = o;
			}
			if (dragged != null && o != dragged && !dragged.isChildOf(o)
					&& d < dminNonDragged && d < stickdst * 1.54) {
				dminNonDragged = d;
				closestNonDragged = o;
			}
		}
		// dist[0] gets the nearest distance found, or Double.MAX_VALUE when nothing is near.
		if (dist != null)
			dist[0] = dmin;
		return closestNonDragged != null ? closestNonDragged : closest;
	}

	/**
	 * returns the top level MObject in MDocument which contains an object
	 * 
	 * @param o
	 * @return an instance of MObject top level container instance
	 */
	public MObject getContainerMObject(MObject o) {
		// Returns o itself when no document object contains it.
		MDocument doc = getDocument();
		for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
			MObject p = doc.getObject(i);
			if (o.isChildOf(p))
				return p;
		}
		return o;
	}

	/**
	 * ungroups from an Sgroup (if exists) the one of the parameter.
	 * Followed by removing from the array point array the Sgroups not
	 * in this molecule.
	 * 
	 * @param a
	 *            atom of which the Sgroup has to be ungrouped
	 * @return true if the ungrouping was successful
	 */
	public boolean ungroupSgroupOf(MolAtom a) {
		// Also prunes pointed Sgroups that ungrouping removed, so highlights never refer to a
		// removed group.
		boolean ungrouped = MolJoin.ungroupSgroupOf(a, getMol());
		removeUngroupedSgroups();
		return ungrouped;
	}

	public void ungroupSgroupOf(MolBond b) {
		MolJoin.ungroupSgroupOf(b, getMol());
		removeUngroupedSgroups();
	}

	/**
	 * Once ungroupSgroupOf() has done removing the Sgroup, we should check in
	 * pntObject and in the array of pntSgroups, as well, if the Sgroup has been
	 * referenced and remove it, if yes.
	 */
	private void removeUngroupedSgroups() {
		// pntSgroups is replaced by a new array holding only the Sgroups still in the molecule.
		Molecule mol = getMol();
		PointedObject po = pntObject;
		if (po != null && po instanceof SgroupPO) {
			Sgroup sg = ((SgroupPO) po).getSgroup();
			if (mol.indexOf(sg) < 0)
				pntObject = null;
		}
		Vector v = new Vector();
		for (int i = 0; i < pntSgroups.length; i++) {
			if (mol.indexOf(pntSgroups[i]) >= 0)
				v.addElement(pntSgroups[i]);
		}
		v.copyInto(pntSgroups = new Sgroup[v.size()]);
	}

	/**
	 * Remove graphic objects MAtomSetPoint in the document of an atom set
	 * residing in a molecule. The MChemicalStruct and MMoleculeMovie objects
	 * are skipped.
	 */
	private void removeGraphicsObjectsFrom(MoleculeGraph m) {
		// An object goes when any of its atom set points refers to an atom of m; going backwards
		// keeps indexes valid while removeObject(i) runs.
		MDocument doc = getDocument();
		for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
			MObject o = doc.getObject(i);

			if (o instanceof MChemicalStruct || o instanceof MMoleculeMovie)
				continue;

			boolean remove = false;

			for (int j = 0; j < o.getPointCount() && !remove; j++) {
				MPoint p = o.getPoint(j);
				if (p instanceof MAtomSetPoint) {
					MolAtom[] atoms = ((MAtomSetPoint) p).getAtoms();
					for (int k = 0; k < atoms.length && !remove; k++)
						if (m.contains(atoms[k]))
							remove = true;
				}
			}
			if (remove)
				doc.removeObject(i);
		}
	}

	MPoint findPointAt(MObject o, double x, double y) {
		// Compares squared screen distances; each closer reference point narrows the limit, so the
		// nearest within the stick distance wins.
		double dmaxsq = stickdst * 1.54;
		dmaxsq *= dmaxsq;
		MPoint q = null;
		CTransform3D trot = painter.getRTransformRef();
		for (int i = 0; i < o.getPointRefCount(); i++) {
			MPoint p = o.getPointRef(i, trot);
			DPoint3 pp = p.getLocation(trot);
			double dx = pp.x - x, dy = pp.y - y, dsq = dx * dx + dy * dy;
			if (dsq < dmaxsq) {
				q = p;
				dmaxsq = dsq;
			}
		}
		return q;
	}

	/**
	 * @return an Sgroup due to the input point. Method acquires the lock
	 *         of mol
	 */
	private Sgroup findSgroupAt(double x, double y) {
		//initialize with false
		isDataSgroupLabelPointed = false;
		// Hidden groups and superatom groups whose superatom is in the molecule are skipped.
		Molecule mol = getMol();
		double smallestarea = Double.MAX_VALUE;
		Sgroup smallest = null;

		pntSgroupsV.removeAllElements();
		synchronized (mol.getLock()) {

			DPoint3 p = new DPoint3();
			CTransform3D trot = painter.getRTransformRef();

			for (int i = 0; i < mol.getSgroupCount(); i++) {
				Sgroup sg = mol.getSgroup(i);
				//don't consider hidden Sgroups
				if (!sg.isVisible()) {
					continue;
				}
				//don't consider superatom Sgroups if their superatom
				//is in the molecule-s atom list
				if (sg instanceof SuperatomSgroup) {
					SuperatomSgroup supsg = (SuperatomSgroup) sg;
					if (mol.contains(supsg.getSuperAtom())) {
						continue;
					}
				}
				//if Data Sgroup label is selected (pointed)
				if(sg instanceof DataSgroup) {
					DataSgroup dsg = (DataSgroup)sg;
					if(isInDataSgroupLabel(dsg,x,y)) {
						smallestarea = 0;
						smallest = sg;
						pntSgroupsV.addElement(sg);
						isDataSgroupLabelPointed = true;
					}
				} 
				// Each group's box is its atoms' screen bounding box grown by the stick distance
				// on each side; the smallest box containing the point wins, so a nested group
				// beats its parent, but a pointed data label sets the area to 0 and takes
				// precedence.
				double minxi = Double.MAX_VALUE;
				double minyi = Double.MAX_VALUE;
				double maxxi = -Double.MAX_VALUE;
				double maxyi = -Double.MAX_VALUE;

				for (int j = 0; j < sg.getAtomCount(); j++) {
					MolAtom a = sg.getAtom(j);
					a.getLocation(p);
					trot.transform(p);
					if (p.x < minxi)
						minxi = p.x;
					if (p.y < minyi)
						minyi = p.y;
					if (p.x > maxxi)
						maxxi = p.x;
					if (p.y > maxyi)
						maxyi = p.y;
				}

				double d = stickdst * 1.54;

				minxi -= d;
				minyi -= d;
				maxxi += d;
				maxyi += d;

				if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
					pntSgroupsV.addElement(sg);
					double area = (maxxi - minxi) * (maxyi - minyi);
					if (area < smallestarea) {
						smallestarea = area;
						smallest = sg;
					}
				}
			}
			// pntSgroups is replaced by all hits, sorted by Sgroup.sort with mode 2.
			pntSgroupsV.copyInto(pntSgroups = new Sgroup[pntSgroupsV.size()]);
			Sgroup.sort(pntSgroups, 2);
			return smallest;
		}
	}

	/**
	 * to check whether the drawn label of DataSgroup is selected
	 * @param dsg DataSgroup object
	 * @param x x-coordinate of drawn label
	 * @param y y-coordinate of drwn label
	 * @return is label of DataSgroup selected 
	 */
	public boolean isInDataSgroupLabel(DataSgroup dsg,double x, double y) {
		// A detached label is tested at its absolute position, an attached one at each of its
		// atoms; any hit counts.
		DPoint3 p = new DPoint3();
		boolean isInDsgLabel = false;
		Rectangle labelBounds = painter.getDataLabelBounds(dsg);
		if(dsg.isDataDetached()) {
			p = dsg.getAbsoluteXY();
			if(isInThisDataSgroupLabel(p,labelBounds,x,y))
				isInDsgLabel = true;
		} else { 
			for(int j=0; j<dsg.getAtomCount(); j++) {
				MolAtom atom = dsg.getAtom(j);
				atom.getLocation(p);
				if(isInThisDataSgroupLabel(p,labelBounds,x,y))
					isInDsgLabel = true;
			}
		}
		return isInDsgLabel;
	}

	/**
	 * to check whether this is the label of the DataSgroup selected
	 * @param p point
	 * @param labelBounds bounded rectangle around the label
	 * @param x x-coordinate to compare
	 * @param y y-coordinate to compare
	 * @return is this is clicked label of DataSgroup
	 */
	private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle labelBounds,double x,double y) {
		// Converts p to screen space in place, then maps the pixel label bounds by dividing by
		// scale / 1.54, with y flipped so the box spans from p.y - (y + height) / scale up to p.y
		// - y / scale.
		boolean insideLabel = false;
		CTransform3D trot = painter.getRTransformRef();
		trot.transform(p);
		
		double scale = painter.getScale()/1.54;
		DPoint3 p1 = new DPoint3((p.x+labelBounds.x/scale),(p.y-labelBounds.y/scale),0.0f);
		double p2x  = p.x+(labelBounds.x+labelBounds.width)/scale;
		double p2y = p.y-(labelBounds.y+labelBounds.height)/scale;
		DPoint3 p2 = new DPoint3(p2x,p2y,0.0f);
		if(p1.x < x && x < p2.x && p2.y < y && y < p1.y) {
			insideLabel = true;
		}
		return insideLabel;
	}

	/**
	 * Modify the flags of a bond.
	 */
	public MolBond setBondFlags(MolBond oldb, int flags) {
		// The old bond is replaced, not changed, in the molecule and the selection, so callers
		// must continue with the returned bond.
		MolAtom a1 = oldb.getAtom1();
		MolAtom a2 = oldb.getAtom2();

		MolBond b = new MolBond(a1, a2, flags);
		Molecule mol = getMol();

		SelectionMolecule sel = getSelectionMolecule();
		mol.replaceEdge(oldb, b);
		sel.replaceEdge(oldb, b);

		return b;
	}

	/**
	 * Places a2 at distance l from a1 at screen angle phi and a1's screen depth, then converts
	 * back to model coordinates.
	 */
	private void regularize(MolAtom a1, MolAtom a2, double l, double phi) {
		DPoint3 pa1 = a1.getLocation();
		painter.getRTransformRef().transform(pa1);
		DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi), pa1.y + l
				* Math.sin(phi), pa1.z);
		painter.getInvRTransformRef().transform(pa2);
		a2.setLocation(pa2);
	}

	/**
	 * Fuses products, agents and reactants into one plain molecule and installs a clone of it,
	 * below the R-group wrapper when there is one.
	 */
	public void restoreMolFromReaction() {
		Molecule mol = getMol();
		RxnMolecule rxmol = null;
		RgMolecule rgmol = null;
		if (mol instanceof RxnMolecule)
			rxmol = (RxnMolecule) mol;
		else if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
			CGraph m = rgmol.getRoot();
			if (m instanceof RxnMolecule)
				rxmol = (RxnMolecule) m;
		}

		if (rxmol != null) {
			Molecule m = new Molecule();
			rxmol.properties();
			for (int i = 0; i < rxmol.getProductCount(); i++)
				m.fuse(rxmol.getProduct(i));
			for (int i = 0; i < rxmol.getAgentCount(); i++)
				m.fuse(rxmol.getAgent(i));
			for (int i = 0; i < rxmol.getReactantCount(); i++)
				m.fuse(rxmol.getReactant(i));
			m = m.cloneMolecule();
			if (rgmol != null)
				rgmol.setRoot(m);
			else
				document.setMainMoleculeGraph(m);
		}
	}

	/**
	 * A reaction with exactly one component, or none, becomes a plain molecule, an empty one in
	 * the latter case, and the document's reaction arrow is removed; one product alone gives that
	 * product.
	 */
	public void restoreNonReactionIfPossible() {
		Molecule mol = getMol();
		RxnMolecule rxmol = null;
		RgMolecule rgmol = null;
		if (mol instanceof RxnMolecule)
			rxmol = (RxnMolecule) mol;
		else if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
			CGraph m = rgmol.getRoot();
			if (m instanceof RxnMolecule)
				rxmol = (RxnMolecule) m;
		}

		if (rxmol != null) {
			Molecule m = null;
			int nr = rxmol.getReactantCount(), np = rxmol.getProductCount(), na = rxmol
					.getAgentCount();
			if (nr == 0 && np == 1 && na == 0)
				m = rxmol.getProduct(0);
			else if (nr == 1 && np == 0 && na == 0)
				m = rxmol.getReactant(0);
			else if (nr == 0 && np == 0 && na == 1)
				m = rxmol.getAgent(0);
			else if (nr == 0 && np == 0 && na == 0)
				m = new Molecule();
			if (m != null) {
				document.removeReactionArrow(document);
				m = m.cloneMolecule();
				if (rgmol != null)
					rgmol.setRoot(m);
				else
					document.setMainMoleculeGraph(m);
			}
		}
	}

	/**
	 * Resets both the painter rotation and the scratch transform.
	 */
	public void setIdentityTransform() {
		getPainter().setIdentityTransform();
		transformMatrix.setIdentity();
	}

	/**
	 * Rebuilds a selection graph from the selected flags of the atoms, adding bonds between
	 * selected atoms through selectNode.
	 */
	static SelectionMolecule createSelectionMol(MoleculeGraph m) {
		if (m instanceof Molecule)
			m = m.getGraphUnion();
		SelectionMolecule sel = new SelectionMolecule();
		for (int i = m.getAtomCount() - 1; i >= 0; i--) {
			MolAtom a = m.getAtom(i);
			if (a.isSelected())
				MolEditor.selectNode(a, sel);
		}
		return sel;
	}

	/**
	 * Builds the selection document for a document from its already selected atoms.
	 */
	static MSelectionDocument createSelectionDoc(MDocument doc) {
		SelectionMolecule smol = createSelectionMol(doc
				.getMainMoleculeGraph());
		return new MSelectionDocument(smol);
	}

    /**
     * True when any matrix entry links z with x or y, meaning the view is not a rotation within
     * the screen plane.
     */
    public boolean isTransform3D() {
        CTransform3D t = getPainter().getRTransformRef();
        return t.m02 != 0 || t.m12 != 0 || t.m20 != 0 || t.m21 != 0;
    }

    /**
     * Room for 100 pointer pairs and 1024 atom map counters, a scratch transform and empty pointed
     * Sgroups.
     */
    private void initTransient() {
        ptrHistLen = 0;
        ptrHist = new double[200];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new Vector<>();
    }

    /**
     * Restores the transient state after deserialization.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // deserializing is raised around initTransient so that historize fires no property change
        // event meanwhile.
        deserializing = true;
        initTransient();
        deserializing = false;
    }

    /**
     * Creates or updates a link node and sets its repetition range.
     *
     * @param cmd   the command that tells which repetition bound is set
     * @param index the index of the node atom, or -1 to take it and its outer atoms from the selection
     * @param val   the new repetition bound
     */
    public void createLinkNode(int cmd, int index, int val) {
        MolAtom linkAtom = null;

        MoleculeGraph umol = getMol().getGraphUnion();
        int linkAtomIdx = index;

        int[] outers = {-1, -1};
        boolean defaultOuters = false;
        int min = 1;
        int max = 1;

        // From the selection, the atom bound to all others is the link atom, and up to two other
        // selected atoms become outer atoms as ligand indexes.
        if (index == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            linkAtom = getMiddleSelectionAtom();
            linkAtomIdx = umol.indexOf(linkAtom);
            int k = 0;
            for (int i = 0; i < selectionMol.getAtomCount() && k < 2; i++) {
                MolAtom atom = selectionMol.getAtom(i);
                if (atom != linkAtom) {
                    outers[k] = linkAtom.getLigandIndex(atom);
                    k++;
                }
            }
        } else {
            defaultOuters = true;
            linkAtom = umol.getAtom(index);
        }

        // 27 sets the minimum and keeps the stored maximum, 28 the reverse; other codes leave both
        // at 1.
        switch (cmd) {
            case 27:
                max = linkAtom.getMaxRepetitions();
                min = val;
                break;
            case 28:
                max = val;
                min = linkAtom.getMinRepetitions();
                break;
        }

        boolean changed = false;

        // With an explicit index and at least two bonds, default outer atoms are chosen by the
        // graph; otherwise the outer pair is checked, and an invalid one throws
        // IllegalArgumentException.
        if (linkAtom != null && defaultOuters && linkAtom.getBondCount() >= 2) {
            umol.setLinkNodeDefaultOuters(linkAtom);
            changed = true;
        } else {
            if (!umol.isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
                throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
            }

            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                changed = true;
            }

            if (linkAtom != null && linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                changed = true;
            }
        }

        if ((linkAtom != null && linkAtom.getMaxRepetitions() != val)) {
            linkAtom.setMaxRepetitions(max);
            changed = true;
        }

        if ((linkAtom != null && linkAtom.getMinRepetitions() != val)) {
            linkAtom.setMinRepetitions(min);
            changed = true;
        }

        if (changed) {
            historize();
        }
    }

    /**
     * The first selected atom bonded to every other selected atom, or null: for a selected
     * three-atom chain it is the middle atom, and a single selected atom is returned as it is.
     */
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom linkAtom = null;
        boolean isMiddleAtom;
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom linkAtomCandidate = selectionMol.getAtom(i);
            isMiddleAtom = true;
            for (int i1 = 0; i1 < selectionMol.getAtomCount(); i1++) {
                MolAtom atom = selectionMol.getAtom(i1);

                if (atom != linkAtomCandidate && !atom.isBoundTo(
                        linkAtomCandidate)) {
                    isMiddleAtom = false;
                    break;
                }
            }

            if (isMiddleAtom) {
                linkAtom = linkAtomCandidate;
                break;
            }
        }

        return linkAtom;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Shifts the detached label by the pointer move in model coordinates; false when the pointer
     * did not move. dataSgroupObject must be set.
     */
    public boolean moveDataSgroupLabel() {
        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }
        DPoint3 o = dataSgroupObject.getAbsoluteXY();
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
        dataSgroupObject.setAbsoluteXY(o);
        return true;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }

    /**
     * 1.54 when multipage is off.
     */
    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getHeightFitScale(size, document);
        }
        return 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getSelectedMultipageCell(ps);
        }
        return new DPoint3(0.0, 0.0, 0.0);
    }

    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getWidthFitScale(size, document);
        }
        return 1.54;
    }

    /**
     * An empty size when multipage is off.
     */
    public Dimension getMultipageCellBounds() {
        Dimension bounds = new java.awt.Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return painter.getMultipageCellBounds(ps);
        }
        return bounds;
    }

    /**
     * Union of the molecule rectangle and the page grid rectangle, both in panel pixels; with no
     * rows or columns only the molecule rectangle is returned.
     */
    public Rectangle calcMultipageBoundingRectangle() {
        PageSettings ps = document.getPageSettings();
        Rectangle t = calcMolBoundingRectangle();
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            return t;
        }
        Point corner = getCorner();
        DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x, ps.getUpperLeftPoint().y, 0.0);
        DPoint3 point2 = new DPoint3(ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(), ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(), 0.0);
        painter.calcGP(point1);
        painter.calcGP(point2);
        int xmin = (int) Math.round(point1.x + corner.x);
        int width = (int) Math.round(point2.x - point1.x);
        int ymin = (int) Math.round(point1.y + corner.y);
        int height = (int) Math.round(point2.y - point1.y);
        int xmax = Math.max(xmin + width, t.x + t.width);
        int ymax = Math.max(ymin + height, t.y + t.height);
        xmin = Math.min(xmin, t.x);
        ymin = Math.min(ymin, t.y);
        return new Rectangle(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
    }

    public boolean isMultipageEnabled() {
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Set 0 may stay 0 when both documents have no bond sets, or when one has set 0 in color mode
     * 2 and the other has no sets.
     */
    private boolean leaveDefaultBondSet(MDocument doc1, MDocument doc2) {
        boolean change1 = false;
        boolean change2 = false;
        if (doc1.getBondSetSize() != 0) {
            change1 = (doc1.getBondSetColorMode(0) == 2 && doc2.getBondSetSize() == 0);
        }
        if (doc2.getBondSetSize() != 0) {
            change2 = (doc2.getBondSetColorMode(0) == 2 && doc1.getBondSetSize() == 0);
        }
        return (doc1.getBondSetSize() == 0 && doc2.getBondSetSize() == 0) || change1 || change2;
    }

    /**
     * doc1 is the incoming fragment and doc2 the target; doc1's atom and bond set numbers are
     * rewritten into doc2's sets.
     */
    public void mergeSets(MDocument doc1, MDocument doc2) {
        mergeAtomSets(doc1, doc2);
        mergeBondSets(doc1, doc2);
    }

    /**
     * Each set of doc1 is mapped once, cached in setRefs: to a doc2 set with the same RGB and
     * thickness, to 0 when leaveDefaultBondSet allows, or else to the first index not used by
     * doc2's bonds, with its style copied. If doc2 uses sets 0 and 1 and doc1's set 3 has no
     * match, it becomes 2.
     */
    private void mergeBondSets(MDocument doc1, MDocument doc2) {
        MoleculeGraph m = doc1.getMainMoleculeGraph();
        MoleculeGraph mg = doc2.getMainMoleculeGraph();
        int[] setRefs = new int[64];
        for (int i = 0; i < setRefs.length; i++) {
            setRefs[i] = -1;
        }
        boolean[] usedSet = new boolean[64];
        int usedSetIndex = 0;
        for (int j = 0, seq; j < mg.getBondCount(); j++) {
            seq = mg.getBond(j).getSetSeq();
            if (seq >= 0) {
                usedSet[seq] = true;
            }
        }
        usedSet[0] = true;
        for (int j = 0, seq; j < m.getBondCount(); j++) {
            seq = m.getBond(j).getSetSeq();
            if (seq >= 0) {
                if (setRefs[seq] == -1) {
                    for (int k = 0; k < doc2.getBondSetSize()
                            && setRefs[seq] == -1; k++) {
                        if (doc2.getBondSetRGB(k) == doc1.getBondSetRGB(seq) &&
                                doc2.getBondSetThickness(k) == doc1.getBondSetThickness(
                                        seq)) {
                            setRefs[seq] = k;
                            m.getBond(j).setSetSeq(k);
                        }
                    }
                    if (seq == 0) {
                        if (leaveDefaultBondSet(doc1, doc2)) {
                            setRefs[0] = 0;
                        }
                    }
                    if (setRefs[seq] == -1) {
                        int newIndex = -1;
                        int l = usedSetIndex;
                        // find the first unused set index from usedSetIndex on
                        for (; l <= 63 && newIndex < 0; newIndex = usedSet[l] ? -1 : l, l++) {
                        }
                        // Only indexes 1 to 63 are given out; when none is free the bond keeps its
                        // number.
                        if (newIndex > 0 && newIndex <= 63) {
                            usedSet[newIndex] = true;

                            if (doc1.getBondSetSize() == 0) {
                                doc2.setBondSetColorMode(newIndex, 2);
                            } else {
                                doc2.setBondSetColorMode(newIndex, doc1.getBondSetColorMode(seq));
                            }

                            if (doc1.getBondSetColorMode(seq) == 1) {
                                doc2.setBondSetRGB(newIndex, doc1.getBondSetRGB(seq));
                            }
                            doc2.setBondSetThickness(newIndex, doc1.getBondSetThickness(seq));
                            m.getBond(j).setSetSeq(newIndex);
                            usedSetIndex = newIndex;
                            setRefs[seq] = newIndex;
                        }
                    }
                } else {
                    m.getBond(j).setSetSeq(setRefs[seq]);
                }
            }
        }
    }

    /**
     * Same RGB and equal fonts, where two null fonts count as equal.
     */
    private boolean isSameAtomSet(MDocument doc1, MDocument doc2, int seq1,
                                  int seq2) {
        boolean fontEquals = false;
        if (doc1.getAtomSetFont(seq1) == null) {
            if (doc2.getAtomSetFont(seq2) == null) {
                fontEquals = true;
            }
        } else {
            fontEquals = doc1.getAtomSetFont(seq1).equals(doc2.getAtomSetFont(
                    seq2));
        }
        return doc1.getAtomSetRGB(seq1) == doc2.getAtomSetRGB(seq2) &&
                fontEquals;
    }

    /**
     * Set 0 may stay 0 when both documents have no atom sets, or when one has set 0 in color mode
     * 2 and the other has no sets.
     */
    private boolean leaveDefaultAtomSet(MDocument doc1, MDocument doc2) {
        boolean change1 = false;
        boolean change2 = false;
        if (doc1.getAtomSetSize() != 0) {
            change1 = (doc1.getAtomSetColorMode(0) == 2 && doc2.getAtomSetSize() == 0);
        }
        if (doc2.getAtomSetSize() != 0) {
            change2 = (doc2.getAtomSetColorMode(0) == 2 && doc1.getAtomSetSize() == 0);
        }
        return (doc1.getAtomSetSize() == 0 && doc2.getAtomSetSize() == 0) || change1 || change2;
    }

    /**
     * Same scheme as mergeBondSets, matching RGB and font instead of RGB and thickness.
     */
    private void mergeAtomSets(MDocument doc1, MDocument doc2) {
        MoleculeGraph m = doc1.getMainMoleculeGraph();
        MoleculeGraph mg = doc2.getMainMoleculeGraph();
        int[] setRefs = new int[64];
        for (int i = 0; i < setRefs.length; i++) {
            setRefs[i] = -1;
        }
        boolean[] usedSet = new boolean[64];
        int usedSetIndex = 0;
        for (int j = 0, seq; j < mg.getAtomCount(); j++) {
            seq = mg.getAtom(j).getSetSeq();
            if (seq >= 0) {
                usedSet[seq] = true;
            }
        }
        usedSet[0] = true;
        for (int j = 0, seq; j < m.getAtomCount(); j++) {
            seq = m.getAtom(j).getSetSeq();
            if (seq >= 0) {
                if (setRefs[seq] == -1) {
                    for (int k = 0; k < doc2.getAtomSetSize()
                            && setRefs[seq] == -1; k++) {
                        if (isSameAtomSet(doc2, doc1, k, seq)) {
                            setRefs[seq] = k;
                            m.getAtom(j).setSetSeq(k);
                        }
                    }
                    if (seq == 0) {
                        if (leaveDefaultAtomSet(doc1, doc2)) {
                            setRefs[0] = 0;
                        }
                    }
                    if (setRefs[seq] == -1) {
                        int newIndex = -1;
                        int l = usedSetIndex;
                        // find the first unused set index from usedSetIndex on
                        for (; l <= 63 && newIndex < 0; newIndex = usedSet[l] ? -1 : l, l++) {
                        }
                        if (newIndex > 0
                                && newIndex <= 63) {
                            usedSet[newIndex] = true;
                            if (doc1.getAtomSetSize() == 0) {
                                doc2.setAtomSetColorMode(newIndex, 2);
                            } else {
                                doc2.setAtomSetColorMode(newIndex, doc1.getAtomSetColorMode(seq));
                            }

                            if (doc1.getAtomSetColorMode(seq) == 1) {
                                doc2.setAtomSetRGB(newIndex, doc1.getAtomSetRGB(seq));
                            }
                            doc2.setAtomSetFont(newIndex, doc1.getAtomSetFont(seq));
                            m.getAtom(j).setSetSeq(newIndex);
                            usedSetIndex = newIndex;
                            setRefs[seq] = newIndex;
                        }
                    }
                } else {
                    m.getAtom(j).setSetSeq(setRefs[seq]);
                }
            }
        }
    }

    /**
     * Copies styles only for the set numbers that source's main graph atoms and bonds actually
     * use.
     */
    public void copySets(MDocument doc, MDocument source) {
        if (source != null) {
            MoleculeGraph m = source.getMainMoleculeGraph();
            for (int j = 0, seq; j < m.getAtomCount(); j++) {
                seq = m.getAtom(j).getSetSeq();
                if (seq >= 0) {
                    doc.setAtomSetColorMode(seq, source.getAtomSetColorMode(
                            seq));
                    if (source.getAtomSetColorMode(seq) == 1) {
                        doc.setAtomSetRGB(seq, source.getAtomSetRGB(seq));
                    }
                    doc.setAtomSetFont(seq, source.getAtomSetFont(seq));
                }
            }
            for (int j = 0, seq; j < m.getBondCount(); j++) {
                seq = m.getBond(j).getSetSeq();
                if (seq >= 0) {
                    doc.setBondSetColorMode(seq, source.getBondSetColorMode(
                            seq));
                    if (source.getBondSetColorMode(seq) == 1) {
                        doc.setBondSetRGB(seq, source.getBondSetRGB(seq));
                    }
                    doc.setBondSetThickness(seq, source.getBondSetThickness(
                            seq));
                }
            }
        }
    }

    /**
     * Fires "selected" on every call with a selection but "unselected" only on the change from a
     * selection to none, and nothing before the first history slot exists.
     */
    public void invokeSelectionChangedEvent() {
        boolean hasSelection = !selectionDoc.isEmpty();

        if (hasChanged() && (hasSelection || (hadSelection != hasSelection))) {
            String s = hasSelection ? "selected" : "unselected";
            hadSelection = hasSelection;
            if (hasSelection) {
                selectionDoc.selectAllObjects(true);
            }
            sketchCanvas.callback("fireSelectionPropertyChange", s);
        }
    }

    /**
     * True for the midpoint handle of the polyline that is the reaction's arrow, looking through
     * an R-group wrapper.
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        if (o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) o).getParentLine();
            if (parentLine != null) {
                MDocument doc = getDocument();
                MoleculeGraph docMol = doc.getMainMoleculeGraph();
                if (docMol instanceof RgMolecule) {
                    docMol = ((RgMolecule) docMol).getRoot();
                }
                isRMidPoint = docMol instanceof RxnMolecule
                                      && ((RxnMolecule) docMol).getItsArrow() == parentLine;
            }
        }
        return isRMidPoint;
    }
}
