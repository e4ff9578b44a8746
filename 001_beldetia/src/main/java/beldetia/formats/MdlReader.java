/*
 * Turns the text of one MDL record into a molecule, reaction or R-group query. The text is split
 * into lines once, and a single cursor, pos, moves forward through them; every reader method
 * consumes lines from that cursor, so the caller's order of calls decides what each one sees.
 * readAny looks at the first lines to choose the route: RDfile wrappers recurse, "$RXN" goes to
 * readRxn, "$MDL" to readRgfile, and anything else is a molfile followed by SDF data fields. V2000
 * and V3000 connection tables build atoms and bonds on the given molecule, and flat coordinates
 * are rescaled from the MDL bond length to the internal one. Errors name the 1-based input line,
 * offset by firstLine.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses MDL CTfiles: molfiles (V2000 and V3000), SDfile records with their data fields,
 * RXN files, RDfile records and RGfiles. Errors give {@link MolFormatException} with the line.
 */
class MdlReader {

    /** Internal C-C bond length; 2D MDL coordinates are scaled from 0.825 to it. */
    static final double CC_INTERNAL = 1.54;
    /** C-C bond length of 2D MDL files. */
    static final double CC_MDL = 0.825;
    /** Component kind of reaction agents in {@link RxnMolecule#addComponent}. */
    static final int AGENT = 2;

    /**
     * The record's lines. They are never changed, and only pos moves over them.
     */
    private final String[] lines;
    /**
     * Index of the next unread line. Readers step it back by one to leave a line unread for the
     * next reader, or to blame the right line in an error.
     */
    private int pos;
    /**
     * Added to pos in messages, so that a record cut out of a larger file reports lines of that
     * file.
     */
    private final int firstLine;

    /**
     * @param text the record text
     * @param firstLine line number of the first line in the input (0-based), for messages
     */
    MdlReader(String text, int firstLine) {
        // Limit -1 keeps trailing empty strings, so blank value lines at the end are not lost.
        // "\r\n" comes first in the pattern so that a CRLF pair counts as one break. Even empty
        // text gives one empty line, so lines is never empty.
        this.lines = text.split("\r\n|\n|\r", -1);
        this.firstLine = firstLine;
    }

    /**
     * pos already points past the line just read, so firstLine + pos + 1 names the line after it.
     * That is why callers step pos back before throwing.
     */
    private MolFormatException error(String msg) {
        return new MolFormatException("Error in line " + (firstLine + pos + 1) + ": " + msg);
    }

    /**
     * At the end of input the cursor is pinned to the last line, so the message names that line
     * and not one past the end.
     */
    private String line() throws MolFormatException {
        if (pos >= lines.length) {
            pos = lines.length - 1;
            throw error("unexpected end of input");
        }
        return lines[pos++];
    }

    private boolean more() {
        return pos < lines.length;
    }

    private String peek() {
        return pos < lines.length ? lines[pos] : null;
    }

    /**
     * Reads whatever the record holds: a molfile (with SDF data), an RXN, an RGfile, or an
     * RDfile record.
     * @return the molecule
     * @throws MolFormatException on error
     */
    Molecule readAny() throws MolFormatException {
        skipBlankAtStart();
        // Null only when the cursor is past the last line, which cannot happen at the start of a
        // record.
        String l = peek();
        if (l == null) {
            throw error("empty record");
        }
        // "$RDFILE" and "$DATM" are file-level lines. Each is consumed on its own, and whatever
        // follows is then examined as usual.
        if (l.startsWith("$RDFILE")) {
            line();
            l = peek();
        }
        if (l != null && l.startsWith("$DATM")) {
            line();
            l = peek();
        }
        // The format line is consumed, then the structure is read by recursion, which chooses
        // between molfile and RXN. readRdfData then reads $DTYPE/$DATUM pairs from wherever the
        // cursor stands.
        if (l != null && (l.startsWith("$RFMT") || l.startsWith("$MFMT"))) {
            line();
            Molecule m = readAny();
            readRdfData(m);
            return m;
        }
        if (l != null && l.startsWith("$RXN")) {
            RxnMolecule r = readRxn();
            readSdfData(r);
            return r;
        }
        if (l != null && l.startsWith("$MDL")) {
            return readRgfile();
        }
        Molecule m = readMolfile(new Molecule());
        readSdfData(m);
        return m;
    }

    /**
     * Skips a blank line only when the next line starts with "$" and the last line is never
     * passed. A blank first line followed by anything else is the molfile's name line and has to
     * stay for readMolfile.
     */
    private void skipBlankAtStart() {
        while (pos < lines.length - 1 && lines[pos].trim().length() == 0
                && (pos + 1 < lines.length && lines[pos + 1].startsWith("$"))) {
            pos++;
        }
    }

    /**
     * Reads a molfile (header, counts line, connection table) into a molecule.
     * @param m the molecule to fill
     * @return the molecule
     * @throws MolFormatException on error
     */
    Molecule readMolfile(Molecule m) throws MolFormatException {
        // The three header lines are name, program line and comment. Blank name or comment leaves
        // the molecule unchanged.
        String name = line();
        String prog = line();
        String comment = line();
        if (name.trim().length() > 0) {
            m.setName(name.trim());
        }
        if (comment.trim().length() > 0) {
            m.setComment(comment.trim());
        }
        // Columns 20-22 of the program line carry the dimension code. Only the V3000 path uses it,
        // and the V2000 path decides by z coordinates instead.
        boolean threeD = prog.length() >= 22 && prog.substring(20, 22).equals("3D");
        String counts = line();
        // A V3000 counts line hands over to readV3Ctab. That method does its own scaling, and the
        // lines up to "M  END" are then skipped.
        if (counts.indexOf("V3000") >= 0) {
            readV3Ctab(m, threeD, null);
            while (more()) {
                String l = line();
                if (l.startsWith("M  END")) {
                    break;
                }
            }
            return m;
        }
        if (counts.length() < 6) {
            throw error("bad counts line");
        }
        // Counts line: atoms in columns 0-3, bonds in 3-6, and the chiral flag in 12-15, where 1
        // sets absolute stereo.
        int na = intField(counts, 0, 3);
        int nb = intField(counts, 3, 6);
        if (counts.length() >= 15 && intField(counts, 12, 15) == 1) {
            m.setAbsStereo(true);
        }
        MolAtom[] atoms = new MolAtom[na];
        boolean flat = true;
        for (int i = 0; i < na; i++) {
            String l = line();
            // 34 characters reach the end of the 3-character symbol at columns 31-34. Shorter
            // lines cannot name an element.
            if (l.length() < 34) {
                pos--;
                throw error("atom line too short");
            }
            double x = doubleField(l, 0, 10);
            double y = doubleField(l, 10, 20);
            double z = doubleField(l, 20, 30);
            // One non-zero z anywhere makes the whole molecule 3D, and then no scaling happens.
            if (z != 0) {
                flat = false;
            }
            String sym = l.substring(31, Math.min(34, l.length())).trim();
            MolAtom a = newAtom(sym);
            a.setXYZ(x, y, z);
            if (l.length() >= 36) {
                // Columns 34-36 hold a mass difference added to the rounded mass of the element.
                // For example, dm = 1 on an atom whose rounded mass is 12 gives mass number 13. It
                // applies only to element numbers 1 to 109.
                int dm = intField(l, 34, 36);
                if (dm != 0 && a.getAtno() >= 1 && a.getAtno() <= 109) {
                    a.setMassno(mostAbundantMassno(a.getAtno()) + dm);
                }
            }
            if (l.length() >= 39) {
                // Charge code 4 means a radical, and the other codes 1-7 map to 4 - c. So 1 gives
                // +3, 3 gives +1, 5 gives -1 and 7 gives -3, while 0 leaves the atom neutral.
                int c = intField(l, 36, 39);
                if (c == 4) {
                    a.setRadical(1);
                } else if (c >= 1 && c <= 7) {
                    a.setCharge(4 - c);
                }
            }
            if (l.length() >= 51) {
                int v = intField(l, 48, 51);
                if (v > 0) {
                    // Valence code 15 is stored as 0. Any other positive code is stored as it is.
                    a.setValenceProp(v == 15 ? 0 : v);
                }
            }
            if (l.length() >= 63) {
                int map = intField(l, 60, 63);
                if (map > 0) {
                    a.setAtomMap(map);
                }
            }
            if (l.length() >= 66) {
                int inv = intField(l, 63, 66);
                if (inv > 0) {
                    a.setReactionStereo(inv);
                }
            }
            atoms[i] = a;
            m.add(a);
        }
        for (int i = 0; i < nb; i++) {
            String l = line();
            // At least 9 characters are needed for the two atom numbers and the bond type. Stereo,
            // topology and reacting-centre columns default to 0 when the line ends before them.
            if (l.length() < 9) {
                pos--;
                throw error("bond line too short");
            }
            int a1 = intField(l, 0, 3);
            int a2 = intField(l, 3, 6);
            int t = intField(l, 6, 9);
            // Atom numbers are 1-based indices into this connection table's atoms. Self-bonds are
            // rejected as well.
            if (a1 < 1 || a1 > na || a2 < 1 || a2 > na || a1 == a2) {
                pos--;
                throw error("bond refers to a missing atom");
            }
            if (t < 1 || t > 8) {
                pos--;
                throw error("unknown bond type " + t);
            }
            int st = l.length() >= 12 ? intField(l, 9, 12) : 0;
            int topo = l.length() >= 18 ? intField(l, 15, 18) : 0;
            int rc = l.length() >= 21 ? intField(l, 18, 21) : 0;
            // Type 8 keeps 0 in the order bits. The stereo, topology and reacting-centre bits from
            // bondFlags are ORed above them.
            m.add(new MolBond(atoms[a1 - 1], atoms[a2 - 1], (t == 8 ? 0 : t) | bondFlags(t, st, topo, rc)));
        }
        Map<Integer, String> aliases = new HashMap<Integer, String>();
        Map<Integer, Sgroup> sgroups = new HashMap<Integer, Sgroup>();
        while (more()) {
            String l = line();
            if (l.startsWith("M  END")) {
                break;
            }
            // Each S-group entry takes 8 characters from column 9: a 4-character id, a space, then
            // the 3-letter type. With "   1 SUP", for example, id 1 becomes a superatom S-group.
            // Only SUP and DAT are kept.
            if (l.startsWith("M  STY")) {
                int n = intField(l, 6, 9);
                for (int k = 0; k < n; k++) {
                    int s = 9 + 8 * k;
                    int id = intField(l, s, s + 4);
                    String type = l.substring(Math.min(s + 5, l.length()), Math.min(s + 8, l.length())).trim();
                    if (type.equals("SUP")) {
                        sgroups.put(id, new SuperatomSgroup(m));
                    } else if (type.equals("DAT")) {
                        sgroups.put(id, new DataSgroup(m));
                    }
                }
                continue;
            }
            if (l.startsWith("M  SAL") || l.startsWith("M  SMT") || l.startsWith("M  SDT")
                    || l.startsWith("M  SED")) {
                // The S-group id sits in columns 7-10. Lines for ids that are not kept, or were
                // never declared, are skipped.
                Sgroup sg = sgroups.get(intField(l, 7, 10));
                if (sg == null) {
                    continue;
                }
                if (l.startsWith("M  SAL")) {
                    // Atom count in columns 10-13, then 4-character atom numbers from column 13.
                    // Each listed atom gets the S-group as its parent.
                    int n = intField(l, 10, 13);
                    for (int k = 0; k < n; k++) {
                        int s = 13 + 4 * k;
                        int ai = intField(l, s, s + 4);
                        if (ai < 1 || ai > na) {
                            pos--;
                            throw error("atom index out of range");
                        }
                        m.setSgroupParent(atoms[ai - 1], sg, true);
                    }
                } else if (l.startsWith("M  SMT")) {
                    sg.setSubscript(l.length() > 11 ? l.substring(11).trim() : "");
                } else if (l.startsWith("M  SDT") && sg instanceof DataSgroup) {
                    // After column 11 the first 30 characters are the field name, and characters
                    // 32-52 of the rest hold the units.
                    String f = l.length() > 11 ? l.substring(11) : "";
                    ((DataSgroup) sg).setFieldName((f.length() > 30 ? f.substring(0, 30) : f).trim());
                    if (f.length() > 32) {
                        String u = f.substring(32, Math.min(f.length(), 52)).trim();
                        if (u.length() > 0) {
                            ((DataSgroup) sg).setUnits(u);
                        }
                    }
                } else if (l.startsWith("M  SED") && sg instanceof DataSgroup) {
                    ((DataSgroup) sg).setData(l.length() > 11 ? l.substring(11).trim() : "");
                }
                continue;
            }
            // These four property lines share the count-then-pairs layout read by pairs(), and
            // each pair is an atom number and a value. M  CHG, M  RAD and M  ISO overwrite what
            // the atom block set. M  RGP turns the atom into the same atom number that "R#" gets
            // in newAtom.
            if (l.startsWith("M  CHG") || l.startsWith("M  RAD") || l.startsWith("M  ISO")
                    || l.startsWith("M  RGP")) {
                int[] v = pairs(l);
                for (int k = 0; k + 1 < v.length; k += 2) {
                    int ai = v[k];
                    if (ai < 1 || ai > na) {
                        pos--;
                        throw error("atom index out of range");
                    }
                    MolAtom a = atoms[ai - 1];
                    if (l.startsWith("M  CHG")) {
                        a.setCharge(v[k + 1]);
                    } else if (l.startsWith("M  RAD")) {
                        a.setRadical(radicalFromMdl(v[k + 1]));
                    } else if (l.startsWith("M  ISO")) {
                        a.setMassno(v[k + 1]);
                    } else {
                        a.setAtno(115);
                        a.setRgroup(v[k + 1]);
                    }
                }
            } else if (l.startsWith("M  ALS")) {
                // Atom in columns 7-10, entry count in 10-13, T or F in column 14, then
                // 4-character element symbols from column 16. T selects atom number 238 and F
                // selects 110. An atom number out of range is ignored here rather than raising an
                // error.
                int ai = intField(l, 7, 10);
                int n = intField(l, 10, 13);
                boolean not = l.length() > 14 && l.charAt(14) == 'T';
                int[] list = new int[n];
                for (int k = 0; k < n; k++) {
                    int s = 16 + 4 * k;
                    list[k] = MolAtom.numOf(l.substring(s, Math.min(s + 4, l.length())).trim());
                }
                if (ai >= 1 && ai <= na) {
                    atoms[ai - 1].setAtno(not ? 238 : 110);
                    atoms[ai - 1].setList(list);
                }
            } else if (l.startsWith("A  ")) {
                // The alias text is the whole next line, so it is consumed here.
                int ai = intField(l, 3, 6);
                String alias = line();
                aliases.put(ai, alias);
                if (ai >= 1 && ai <= na) {
                    atoms[ai - 1].setAliasstr(alias);
                }
            } else if (l.startsWith("$$$$") || l.startsWith("> ")) {
                pos--;
                throw error("M  END missing");
            }
        }
        // The molecule is marked 2D only when every z was 0. Then coordinates are scaled by 1.54 /
        // 0.825, so an MDL bond of 0.825 becomes 1.54.
        m.setDim(flat ? 2 : 3);
        if (flat) {
            scale(m, CC_INTERNAL / CC_MDL);
        }
        return m;
    }

    /**
     * Reads a V3000 connection table (from "M  V30 BEGIN CTAB" to "M  V30 END CTAB").
     * @param m the molecule to fill
     * @param threeD the header says 3D
     * @param rgroupIds filled with the R-group ids of the R-group atoms, or null
     */
    private void readV3Ctab(Molecule m, boolean threeD, List<Integer> rgroupIds) throws MolFormatException {
        // Header lines before "BEGIN CTAB" are read and dropped, and each must still be a V30
        // line.
        String l = v30line();
        while (!l.startsWith("BEGIN CTAB")) {
            l = v30line();
        }
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        Map<Integer, MolAtom> byIndex = new HashMap<Integer, MolAtom>();
        boolean flat = true;
        while (true) {
            l = v30line();
            if (l.startsWith("END CTAB")) {
                break;
            }
            if (l.startsWith("COUNTS")) {
                // COUNTS tokens are the word itself, atoms, bonds, S-groups, 3D constraints and
                // the chiral flag. So t[5] equal to "1" sets absolute stereo.
                String[] t = l.split("\\s+");
                if (t.length > 5 && t[5].equals("1")) {
                    m.setAbsStereo(true);
                }
            } else if (l.startsWith("BEGIN ATOM")) {
                while (!(l = v30line()).startsWith("END ATOM")) {
                    // Atom tokens are index, symbol, x, y, z and map, then KEY=value options. The
                    // index is kept in byIndex because bonds refer to it and not to the position
                    // in the list.
                    List<String> t = v30tokens(l);
                    if (t.size() < 6) {
                        throw error("bad V3000 atom line");
                    }
                    int idx = parseInt(t.get(0));
                    String sym = t.get(1);
                    MolAtom a;
                    // An atom list is written "[C,N,O]" or "NOT [C,N]". For NOT, the bracketed
                    // list is the third token and is removed, so that coordinates again start at
                    // t.get(2).
                    if (sym.startsWith("[") || sym.startsWith("NOT")) {
                        boolean not = sym.startsWith("NOT");
                        String list = not ? t.get(2) : sym;
                        if (not) {
                            t.remove(2);
                        }
                        String[] els = list.substring(1, list.length() - 1).split(",");
                        int[] nums = new int[els.length];
                        for (int k = 0; k < els.length; k++) {
                            nums[k] = MolAtom.numOf(els[k].trim());
                        }
                        a = new MolAtom(not ? 238 : 110);
                        a.setList(nums);
                    } else {
                        a = newAtom(sym);
                    }
                    double z = parseDouble(t.get(4));
                    a.setXYZ(parseDouble(t.get(2)), parseDouble(t.get(3)), z);
                    if (z != 0) {
                        flat = false;
                    }
                    int map = parseInt(t.get(5));
                    if (map > 0) {
                        a.setAtomMap(map);
                    }
                    for (int k = 6; k < t.size(); k++) {
                        String kv = t.get(k);
                        int e = kv.indexOf('=');
                        if (e < 0) {
                            continue;
                        }
                        String key = kv.substring(0, e);
                        String val = kv.substring(e + 1);
                        if (key.equals("CHG")) {
                            a.setCharge(parseInt(val));
                        } else if (key.equals("RAD")) {
                            a.setRadical(radicalFromMdl(parseInt(val)));
                        } else if (key.equals("MASS")) {
                            a.setMassno(parseInt(val));
                        } else if (key.equals("VAL")) {
                            int v = parseInt(val);
                            // VAL=-1 stands for zero valence and is stored as 0, matching code 15
                            // of V2000.
                            a.setValenceProp(v == -1 ? 0 : v);
                        } else if (key.equals("INVRET")) {
                            a.setReactionStereo(parseInt(val));
                        } else if (key.equals("RGROUPS")) {
                            // RGROUPS=(1 2) gives the tokens "1" and "2". The first counts the
                            // ids, so the atom gets R-group 2.
                            String[] r = val.replace("(", "").replace(")", "").trim().split("\\s+");
                            if (r.length > 1) {
                                a.setAtno(115);
                                a.setRgroup(parseInt(r[1]));
                            }
                        }
                    }
                    atoms.add(a);
                    byIndex.put(idx, a);
                    m.add(a);
                }
            } else if (l.startsWith("BEGIN BOND")) {
                while (!(l = v30line()).startsWith("END BOND")) {
                    List<String> t = v30tokens(l);
                    if (t.size() < 4) {
                        throw error("bad V3000 bond line");
                    }
                    int type = parseInt(t.get(1));
                    MolAtom a1 = byIndex.get(parseInt(t.get(2)));
                    MolAtom a2 = byIndex.get(parseInt(t.get(3)));
                    if (a1 == null || a2 == null || a1 == a2) {
                        throw error("bond refers to a missing atom");
                    }
                    if (type < 1 || type > 10) {
                        throw error("unknown bond type " + type);
                    }
                    int cfg = 0;
                    int topo = 0;
                    int rc = 0;
                    for (int k = 4; k < t.size(); k++) {
                        String kv = t.get(k);
                        if (kv.startsWith("CFG=")) {
                            cfg = parseInt(kv.substring(4));
                        } else if (kv.startsWith("TOPO=")) {
                            topo = parseInt(kv.substring(5));
                        } else if (kv.startsWith("RXCTR=")) {
                            rc = parseInt(kv.substring(6));
                        }
                    }
                    // V3000 CFG codes are turned into V2000 stereo codes so that bondFlags serves
                    // both formats. For single bonds CFG 1 gives 1, 3 gives 6 and 2 gives 4; for a
                    // double bond CFG 2 gives 3.
                    int st = 0;
                    if (type == 1) {
                        st = cfg == 1 ? 1 : cfg == 3 ? 6 : cfg == 2 ? 4 : 0;
                    } else if (type == 2 && cfg == 2) {
                        st = 3;
                    }
                    // Types 9 and 10 pass the range check and then are stored as single bonds.
                    // This happens after the stereo step, so they get no stereo bits.
                    if (type > 8) {
                        type = 1;
                    }
                    m.add(new MolBond(a1, a2, (type == 8 ? 0 : type) | bondFlags(type, st, topo, rc)));
                }
            } else if (l.startsWith("BEGIN")) {
                String block = l.substring(6).trim();
                while (!(l = v30line()).startsWith("END " + block)) {
                    // skipped block (S-groups, collections)
                }
            }
        }
        // 2D needs both all-zero z and a header without the 3D code. Only then is the molecule
        // scaled.
        m.setDim(flat && !threeD ? 2 : 3);
        if (m.getDim() == 2) {
            scale(m, CC_INTERNAL / CC_MDL);
        }
    }

    /** Reads a V30 line with its continuation lines, without the "M  V30 " prefix. */
    private String v30line() throws MolFormatException {
        // Each V30 line must start with "M  V30". The first 7 characters are dropped.
        String l = line();
        if (!l.startsWith("M  V30")) {
            pos--;
            throw error("V3000 line expected");
        }
        StringBuilder sb = new StringBuilder(l.substring(Math.min(7, l.length())));
        // A trailing '-' joins the next line, minus its own 7-character prefix. This repeats for
        // chains of continuations.
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
            sb.setLength(sb.length() - 1);
            String n = line();
            sb.append(n.substring(Math.min(7, n.length())));
        }
        return sb.toString().trim();
    }

    /**
     * Splits on spaces, but not inside parentheses or double quotes. So RGROUPS=(1 2) and a quoted
     * label with spaces each stay one token, and nested parentheses are tracked by depth.
     */
    private static List<String> v30tokens(String l) {
        List<String> t = new ArrayList<String>();
        int i = 0;
        int n = l.length();
        while (i < n) {
            while (i < n && l.charAt(i) == ' ') {
                i++;
            }
            if (i >= n) {
                break;
            }
            int s = i;
            int depth = 0;
            boolean q = false;
            while (i < n && (depth > 0 || q || l.charAt(i) != ' ')) {
                char c = l.charAt(i);
                if (c == '"') {
                    q = !q;
                } else if (c == '(' && !q) {
                    depth++;
                } else if (c == ')' && !q) {
                    depth--;
                }
                i++;
            }
            t.add(l.substring(s, i));
        }
        return t;
    }

    /**
     * Reads SDF data fields up to "$$$$" or the end of the record into the properties.
     * @param m the molecule
     */
    void readSdfData(Molecule m) throws MolFormatException {
        // Lines outside data items are skipped. Reading stops after "$$$$" or at the end of input.
        while (more()) {
            String l = line();
            if (l.startsWith("$$$$")) {
                return;
            }
            if (l.startsWith(">")) {
                // The key is the text between the first '<' and the next '>'. For example "> 25
                // <MW>" gives MW.
                int s = l.indexOf('<');
                int e = l.indexOf('>', s + 1);
                if (s < 0 || e < 0) {
                    pos--;
                    throw error("bad data header");
                }
                String key = l.substring(s + 1, e);
                StringBuilder v = new StringBuilder();
                while (more()) {
                    String d = line();
                    // A value runs until a blank line, and its lines are joined with '\n'. A
                    // "$$$$" that ends a value is stepped back over, so the outer loop sees it and
                    // returns.
                    if (d.length() == 0 || d.startsWith("$$$$")) {
                        if (d.startsWith("$$$$")) {
                            pos--;
                        }
                        break;
                    }
                    if (v.length() > 0) {
                        v.append('\n');
                    }
                    v.append(d);
                }
                m.setProperty(key, v.toString());
            }
        }
    }

    private void readRdfData(Molecule m) throws MolFormatException {
        String key = null;
        while (more()) {
            String l = line();
            // Each $DTYPE names the key for the next $DATUM. The value starts after column 7 of
            // the $DATUM line and takes following lines up to one that starts with "$".
            if (l.startsWith("$DTYPE")) {
                key = l.substring(6).trim();
            } else if (l.startsWith("$DATUM") && key != null) {
                StringBuilder v = new StringBuilder(l.substring(Math.min(7, l.length())));
                while (more() && !peek().startsWith("$")) {
                    v.append('\n').append(line());
                }
                m.setProperty(key, v.toString());
                key = null;
            } else if (l.startsWith("$RFMT") || l.startsWith("$MFMT")) {
                pos--;
                return;
            }
        }
    }

    /**
     * Reads an RXN file (V2000 or V3000).
     * @return the reaction
     */
    RxnMolecule readRxn() throws MolFormatException {
        // The lines are "$RXN" (which may say V3000), then the name, then the program and comment
        // lines, which are dropped.
        String head = line();
        RxnMolecule r = new RxnMolecule();
        String name = line();
        line();
        line();
        if (name.trim().length() > 0) {
            r.setName(name.trim());
        }
        if (head.indexOf("V3000") >= 0) {
            String l = v30line();
            while (!l.startsWith("COUNTS")) {
                l = v30line();
            }
            // Each BEGIN REACTANT, PRODUCT or AGENT block holds connection tables until its own
            // END line. Any other block ends the loop, and the remaining lines up to and including
            // "M  END" are consumed.
            while (more() && !peek().startsWith("M  END")) {
                l = v30line();
                int kind;
                if (l.startsWith("BEGIN REACTANT")) {
                    kind = RxnMolecule.REACTANT;
                } else if (l.startsWith("BEGIN PRODUCT")) {
                    kind = RxnMolecule.PRODUCT;
                } else if (l.startsWith("BEGIN AGENT")) {
                    kind = AGENT;
                } else {
                    break;
                }
                String end = "END " + l.substring(6).trim();
                while (true) {
                    String p = peek();
                    if (p == null) {
                        throw error("unexpected end of input");
                    }
                    if (p.startsWith("M  V30 " + end)) {
                        line();
                        break;
                    }
                    Molecule c = new Molecule();
                    // readV3Ctab skips the component's lines up to its own "BEGIN CTAB", so each
                    // pass reads one component.
                    readV3Ctab(c, false, null);
                    r.addComponent(c, kind);
                }
            }
            while (more() && !peek().startsWith("M  END")) {
                line();
            }
            if (more()) {
                line();
            }
            placeArrow(r);
            return r;
        }
        String counts = line();
        // Counts line: reactants in columns 0-3, products in 3-6, and agents in 6-9 when present.
        // The components follow in that order, each after a "$MOL" line. For example, 2 1 0 makes
        // components 0 and 1 reactants and component 2 a product.
        int nr = intField(counts, 0, 3);
        int np = intField(counts, 3, 6);
        int nag = counts.length() >= 9 ? intField(counts, 6, 9) : 0;
        for (int i = 0; i < nr + np + nag; i++) {
            String l = line();
            if (!l.startsWith("$MOL")) {
                pos--;
                throw error("$MOL expected");
            }
            Molecule c = readMolfile(new Molecule());
            int kind = i < nr ? RxnMolecule.REACTANT : i < nr + np ? RxnMolecule.PRODUCT : AGENT;
            r.addComponent(c, kind);
        }
        placeArrow(r);
        return r;
    }

    /**
     * Reads an RGfile: the root structure and the members of each R-group, with R-logic.
     * @return the R-group query
     */
    RgMolecule readRgfile() throws MolFormatException {
        // The "$MDL" line is dropped. Header lines are skipped, and reading stops at "$END MOL".
        line();
        RgMolecule rg = new RgMolecule();
        Molecule root = null;
        while (more()) {
            String l = line();
            if (l.startsWith("$MOL") || l.startsWith("$HDR") || l.startsWith("$END HDR")) {
                continue;
            }
            if (l.startsWith("$CTAB")) {
                root = readCtabBlock();
            } else if (l.startsWith("$RGP")) {
                // The line after "$RGP" holds the R-group number. Every $CTAB up to "$END RGP"
                // becomes one member of that group.
                int id = parseInt(line().trim());
                while (more()) {
                    String p = line();
                    if (p.startsWith("$END RGP")) {
                        break;
                    }
                    if (p.startsWith("$CTAB")) {
                        Molecule member = readCtabBlock();
                        addRgroupMember(rg, id, member);
                    }
                }
            } else if (l.startsWith("$END MOL")) {
                break;
            }
        }
        if (root == null) {
            throw error("RGfile without root structure");
        }
        rg.setRoot(root);
        // logicLines is filled by readCtabBlock with every "M  LOG" line met in V2000 blocks, both
        // root and members. It is kept on the reader, so lines gathered so far all apply here.
        for (String l : logicLines) {
            // M  LOG  1 rrr iii hhh ooo: R-group, if-then partner, rest H, occurrence range
            int id = intField(l, 9, 13);
            int other = intField(l, 13, 17);
            int restH = intField(l, 17, 21);
            int idx = rg.findRgroupIndex(id);
            if (idx >= 0) {
                // The rule word packs the id in bits 0-14. An if-then partner sets bit 15 and puts
                // its id in bits 16-30, and a rest-H value sets bit 31. For example, id 1 with
                // partner 2 and rest H gives 0x80028001. Text after column 21 is the occurrence
                // range, such as ">0".
                int w = id & 0x7fff;
                if (other > 0) {
                    w |= (1 << 15) | ((other & 0x7fff) << 16);
                }
                if (restH != 0) {
                    w |= 1 << 31;
                }
                rg.setRlogic(idx, w);
                if (l.length() > 21 && l.substring(21).trim().length() > 0) {
                    rg.setRlogicRange(idx, l.substring(21).trim());
                }
            }
        }
        return rg;
    }

    /**
     * Shared by readCtabBlock and readRgfile for the life of this reader.
     */
    private final List<String> logicLines = new ArrayList<String>();

    /** Reads a "$CTAB ... $END CTAB" block (a molfile without header) into a molecule. */
    private Molecule readCtabBlock() throws MolFormatException {
        Molecule m = new Molecule();
        // The first line of the block is its counts line, and "V3000" there selects the V3000
        // route.
        String counts = peek();
        if (counts != null && counts.indexOf("V3000") >= 0) {
            line();
            readV3Ctab(m, false, null);
            while (more() && !peek().startsWith("$END CTAB")) {
                line();
            }
        } else {
            // Three empty lines stand in for the molfile header that a $CTAB block lacks, so
            // readMolfile can read the block unchanged. Its first line number is moved back by 3
            // so that errors still name lines of this input.
            StringBuilder sb = new StringBuilder("\n\n\n");
            int start = pos;
            while (more() && !peek().startsWith("$END CTAB")) {
                String l = line();
                if (l.startsWith("M  LOG")) {
                    logicLines.add(l);
                }
                sb.append(l).append('\n');
            }
            MdlReader sub = new MdlReader(sb.toString(), firstLine + start - 3);
            sub.readMolfile(m);
        }
        // Consumes the "$END CTAB" line.
        if (more()) {
            line();
        }
        return m;
    }

    // ---- helpers ----

    /**
     * Sets the reaction arrow between the reactants and the products when they stand apart
     * from left to right; otherwise places the components side by side first.
     */
    static void placeArrow(RxnMolecule r) {
        // Tracks the rightmost reactant x and the leftmost product x, and averages y over the
        // atoms of both sides.
        double rmax = -Double.MAX_VALUE;
        double pmin = Double.MAX_VALUE;
        double ysum = 0;
        int n = 0;
        for (int i = 0; i < r.getReactantCount(); i++) {
            Molecule c = r.getReactant(i);
            for (int k = 0; k < c.getAtomCount(); k++) {
                rmax = Math.max(rmax, c.getAtom(k).getX());
                ysum += c.getAtom(k).getY();
                n++;
            }
        }
        for (int i = 0; i < r.getProductCount(); i++) {
            Molecule c = r.getProduct(i);
            for (int k = 0; k < c.getAtomCount(); k++) {
                pmin = Math.min(pmin, c.getAtom(k).getX());
                ysum += c.getAtom(k).getY();
                n++;
            }
        }
        // Reactions without reactant or product atoms, and 3D reactions, are left as they are.
        if (n == 0 || r.getDim() == 3) {
            return;
        }
        // An arrow is drawn only when reactants end more than one bond length left of products.
        // The gap at each end is a quarter of the space, but no more than half a bond. For
        // example, rmax 2 and pmin 8 give gap min(0.77, 1.5) = 0.77, so the arrow runs from 2.77
        // to 7.23 at the mean y.
        if (rmax < pmin - CC_INTERNAL) {
            double y = ysum / n;
            double gap = Math.min(CC_INTERNAL / 2, (pmin - rmax) / 4);
            r.setReactionArrow(new beldetia.struc.DPoint3[] {new beldetia.struc.DPoint3(rmax + gap, y, 0),
                new beldetia.struc.DPoint3(pmin - gap, y, 0)});
        } else {
            SmilesIO.arrange(r);
        }
    }

    /**
     * Adds a member to R-group <code>id</code> of an R-group query: the member's atoms are put
     * into the root and moved out again as a new member.
     */
    static void addRgroupMember(RgMolecule rg, int id, Molecule member) {
        Molecule root = rg.getRoot();
        // The member's atoms are listed from the member itself before fusing. The selection then
        // holds exactly those atoms, not the whole root.
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < member.getAtomCount(); i++) {
            atoms.add(member.getAtom(i));
        }
        root.fuse(member);
        SelectionMolecule sel = new SelectionMolecule();
        for (MolAtom a : atoms) {
            sel.add(a);
        }
        rg.replaceAtomsWithNewRgroup(sel, id);
    }

    /**
     * Maps MDL symbols to atom numbers: "D" and "T" become hydrogen with mass 2 or 3, and known
     * elements 1-109 of up to 3 characters keep their number. Any other symbol becomes atom 117
     * with the symbol kept as its alias string.
     */
    static MolAtom newAtom(String sym) {
        if (sym.equals("R#")) {
            return new MolAtom(115);
        }
        if (sym.equals("D") || sym.equals("T")) {
            MolAtom a = new MolAtom(1);
            a.setMassno(sym.equals("D") ? 2 : 3);
            return a;
        }
        if (sym.equals("A") || sym.equals("*")) {
            return new MolAtom(112);
        }
        if (sym.equals("Q")) {
            return new MolAtom(113);
        }
        if (sym.equals("LP")) {
            return new MolAtom(111);
        }
        if (sym.equals("L")) {
            return new MolAtom(110);
        }
        int n = MolAtom.numOf(sym);
        if (n >= 1 && n <= 109 && sym.length() <= 3) {
            return new MolAtom(n);
        }
        MolAtom a = new MolAtom(117);
        a.setAliasstr(sym);
        return a;
    }

    /**
     * Bond flag word from MDL bond type, stereo, topology and reacting centre codes.
     */
    static int bondFlags(int type, int stereo, int topo, int rc) {
        // Single-bond stereo 1, 6 and 4 give bits 8, 16 and 24, and double-bond stereo 3 gives
        // 0x60. Topology 1 or 2 sets 0x200 or 0x400. Reacting centre -1 wins, then the bits 4 and
        // 8 together, then 8, then 4, then exactly 1. For example, rc = 13 has 12 set and gives
        // 0x8000000.
        int f = 0;
        if (type == 1) {
            f |= stereo == 1 ? 8 : stereo == 6 ? 16 : stereo == 4 ? 24 : 0;
        } else if (type == 2 && stereo == 3) {
            f |= 0x60;
        }
        f |= topo == 1 ? 0x200 : topo == 2 ? 0x400 : 0;
        if (rc == -1) {
            f |= 0xA000000;
        } else if ((rc & 12) == 12) {
            f |= 0x8000000;
        } else if ((rc & 8) != 0) {
            f |= 0x6000000;
        } else if ((rc & 4) != 0) {
            f |= 0x4000000;
        } else if (rc == 1) {
            f |= 0x2000000;
        }
        return f;
    }

    /**
     * Swaps MDL codes 1 and 2 and keeps 3, while other codes give 0. The swap is its own inverse,
     * so radicalToMdl uses the same table.
     */
    static int radicalFromMdl(int r) {
        return r == 1 ? 2 : r == 2 ? 1 : r == 3 ? 3 : 0;
    }

    static int radicalToMdl(int r) {
        return r == 1 ? 2 : r == 2 ? 1 : r == 3 ? 3 : 0;
    }

    /**
     * Rounds the mass of a fresh atom of that number to the nearest integer, as the base for V2000
     * mass differences.
     */
    static int mostAbundantMassno(int atno) {
        return (int) Math.round(new MolAtom(atno).getMass());
    }

    /**
     * Scales x, y and z alike. z is 0 for the flat molecules this is called on.
     */
    static void scale(Molecule m, double f) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(a.getX() * f, a.getY() * f, a.getZ() * f);
        }
    }

    /**
     * Count in columns 6-9, then twice that many 4-character fields from column 9. Fields past the
     * line's end read as 0, so a short line gives atom number 0, which the caller rejects.
     */
    private int[] pairs(String l) throws MolFormatException {
        int n = intField(l, 6, 9);
        int[] v = new int[2 * n];
        for (int k = 0; k < 2 * n; k++) {
            int s = 9 + 4 * k;
            v[k] = intField(l, s, s + 4);
        }
        return v;
    }

    /**
     * Missing or blank fields give 0, so optional trailing columns may be left out. pos has
     * already passed the line, so firstLine + pos is that line's 1-based number.
     */
    private int intField(String l, int s, int e) throws MolFormatException {
        if (s >= l.length()) {
            return 0;
        }
        String f = l.substring(s, Math.min(e, l.length())).trim();
        if (f.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(f);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Error in line " + (firstLine + pos) + ": number expected, found \"" + f + "\"");
        }
    }

    /**
     * Unlike intField, a blank coordinate field is an error, since Double.parseDouble rejects the
     * empty string.
     */
    private double doubleField(String l, int s, int e) throws MolFormatException {
        String f = l.substring(s, Math.min(e, l.length())).trim();
        try {
            return Double.parseDouble(f);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Error in line " + (firstLine + pos) + ": coordinate expected, found \"" + f + "\"");
        }
    }

    private int parseInt(String s) throws MolFormatException {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Error in line " + (firstLine + pos) + ": number expected, found \"" + s + "\"");
        }
    }

    private double parseDouble(String s) throws MolFormatException {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Error in line " + (firstLine + pos) + ": number expected, found \"" + s + "\"");
        }
    }
}
