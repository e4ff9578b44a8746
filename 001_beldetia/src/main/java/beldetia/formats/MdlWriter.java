/*
 * Turns in-memory molecules, reactions and R-group queries into MDL connection-table text, all
 * built up in one shared string buffer. Each public write method renders its structure into that
 * buffer, and result() returns everything written so far, so several records can be written in a
 * row and then collected. V2000 or V3000 is chosen per structure from the V3 option and the atom
 * and bond counts. Coordinates of 2D structures are rescaled to the configured bond length, while
 * 3D ones are written unscaled. Shared helpers turn atom, bond and flag fields into MDL codes and
 * fixed-width fields.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes MDL CTfiles: molfiles (V2000, or V3000 with option V3), SDfile records, RXN files,
 * RDfile records and RGfiles. Option <code>bXXX</code> scales 2D structures so that C-C bonds
 * are XXX long (0.825 by default).
 */
class MdlWriter {

    private final boolean v3;
    private final double bondLength;
    /**
     * Receives the output of every write method; it is never cleared, so output from successive
     * calls is joined in call order.
     */
    private final StringBuilder out = new StringBuilder();

    /**
     * @param opts the format options (comma separated; V3, V2, bXXX)
     */
    MdlWriter(String opts) {
        boolean v = false;
        // Starts from the default scale and keeps it when no valid bXXX option is given.
        double b = MdlReader.CC_MDL;
        if (opts != null) {
            for (String o : opts.split(",")) {
                o = o.trim();
                if (o.equals("V3")) {
                    v = true;
                } else if (o.startsWith("b") && o.length() > 1) {
                    try {
                        b = Double.parseDouble(o.substring(1));
                        // Values above 10 are read as thousandths, so "b825" gives 0.825 while
                        // "b1.5" stays 1.5; text that is not a number leaves the previous value.
                        if (b > 10) {
                            b /= 1000.0;
                        }
                    } catch (NumberFormatException ex) {
                        // not a scale option
                    }
                }
            }
        }
        v3 = v;
        bondLength = b;
    }

    /** Forces V3000 when the structure does not fit V2000 (more than 999 atoms or bonds). */
    private boolean useV3(Molecule m) {
        return v3 || m.getAtomCount() > 999 || m.getBondCount() > 999;
    }

    /**
     * Returns all text written so far without clearing the buffer.
     */
    String result() {
        return out.toString();
    }

    /**
     * Writes a molfile.
     * @param m the molecule
     */
    void writeMolfile(Molecule m) {
        // Takes a copy with expanded S-groups if needed, so the caller's molecule is not changed
        // here.
        m = expanded(m);
        header(m.getName(), m.getDim(), m.getComment());
        if (useV3(m)) {
            // The V3000 counts line holds only the version marker; the real counts go in the
            // COUNTS line inside the CTAB block.
            out.append("  0  0  0     0  0            999 V3000\n");
            writeV3Ctab(m);
            out.append("M  END\n");
        } else {
            writeV2Ctab(m);
        }
    }

    /**
     * Writes the three header lines: the name, a program line with the date and 2D or 3D, and the
     * comment, each on one line.
     */
    private void header(String name, int dim, Object comment) {
        out.append(oneLine(name)).append('\n');
        String date = new SimpleDateFormat("MMddyyHHmm", Locale.ENGLISH).format(new Date());
        // The date is right-aligned in a ten-character field by pad with left set to false.
        out.append("  Beldetia").append(pad(date, 10, false)).append(dim == 3 ? "3D" : "2D").append('\n');
        out.append(comment == null ? "" : oneLine(comment.toString())).append('\n');
    }

    private static String oneLine(String s) {
        if (s == null) {
            return "";
        }
        s = s.replace('\n', ' ').replace('\r', ' ');
        // Line breaks become spaces and the text is cut to 80 characters, so each value fills
        // exactly one header line.
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    /**
     * 3D coordinates stay as they are; 2D ones are multiplied by bondLength over the internal C-C
     * length so bonds come out at the chosen length.
     */
    private double factor(Molecule m) {
        return m.getDim() == 3 ? 1.0 : bondLength / MdlReader.CC_INTERNAL;
    }

    private void writeV2Ctab(Molecule m) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        // The chiral flag field is 1 when the molecule has absolute stereo, otherwise 0.
        out.append(String.format(Locale.ENGLISH, "%3d%3d  0  0%3d  0  0  0  0  0999 V2000\n",
            na, nb, m.isAbsStereo() ? 1 : 0));
        double f = factor(m);
        // Property entries are collected per atom and written after the bond block, since M lines
        // must follow the atom and bond tables.
        List<String> chg = new ArrayList<String>();
        List<String> rad = new ArrayList<String>();
        List<String> iso = new ArrayList<String>();
        List<String> rgp = new ArrayList<String>();
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            int ch = a.getCharge();
            int code = 0;
            // Only charges from -3 to +3 fit the old atom-line field, coded as 4 minus the charge:
            // +1 gives 3, -1 gives 5, +3 gives 1; any other charge leaves 0 there.
            if (ch >= -3 && ch <= 3 && ch != 0) {
                code = 4 - ch;
            }
            // Every nonzero charge also gets an M CHG entry, including those too large for the
            // atom-line code.
            if (ch != 0) {
                chg.add(String.format(Locale.ENGLISH, " %3d %3d", i + 1, ch));
            }
            if (a.getRadical() != 0) {
                rad.add(String.format(Locale.ENGLISH, " %3d %3d", i + 1, MdlReader.radicalToMdl(a.getRadical())));
            }
            if (a.getMassno() > 0) {
                iso.add(String.format(Locale.ENGLISH, " %3d %3d", i + 1, a.getMassno()));
            }
            // Atoms with code 115 are written as R# with their R-group number in M RGP.
            if (a.getAtno() == 115) {
                rgp.add(String.format(Locale.ENGLISH, " %3d %3d", i + 1, a.getRgroup()));
            }
            int val = a.getValenceProp();
            // A negative valence property means none and writes 0; zero valence writes 15; other
            // values are written as they are.
            int vcode = val < 0 ? 0 : val == 0 ? 15 : val;
            out.append(String.format(Locale.ENGLISH, "%10.4f%10.4f%10.4f %-3s 0%3d  0  0  0%3d  0  0  0%3d%3d  0\n",
                a.getX() * f, a.getY() * f, a.getZ() * f, symbol(a), code, vcode, a.getAtomMap(),
                a.getReactionStereo()));
            // List atoms write an M ALS line; code 238 sets the T flag for an excluded list, code
            // 110 the F flag, and each element symbol is padded to four characters.
            if (a.getAtno() == 110 || a.getAtno() == 238) {
                int[] l = a.getList();
                int n = l == null ? 0 : l.length;
                extra.append(String.format(Locale.ENGLISH, "M  ALS %3d%3d %s ", i + 1, n, a.getAtno() == 238 ? "T" : "F"));
                for (int k = 0; k < n; k++) {
                    extra.append(pad(MolAtom.symbolOf(l[k]), 4, true));
                }
                extra.append('\n');
            }
            // An alias is written as an A line unless the atom has code 117 and an alias of three
            // characters or fewer, which symbol() already put in the atom line.
            if (a.getAliasstr() != null && (a.getAtno() != 117 || a.getAliasstr().length() > 3)) {
                extra.append(String.format(Locale.ENGLISH, "A  %3d\n", i + 1)).append(a.getAliasstr()).append('\n');
            }
        }
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            int fl = b.getFlags();
            // Atom numbers are 1-based positions from indexOf; the topology field is 1 when the
            // 0x600 flag bits equal 0x200, 2 when they equal 0x400, else 0.
            out.append(String.format(Locale.ENGLISH, "%3d%3d%3d%3d  0%3d%3d\n",
                m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1, bondType(b),
                bondStereo(b), (fl & 0x600) == 0x200 ? 1 : (fl & 0x600) == 0x400 ? 2 : 0, reactingCenter(fl)));
        }
        // Order here is ALS and A lines, then charge, radical, isotope and R-group blocks, then
        // S-groups, then M END.
        out.append(extra);
        block("M  CHG", chg);
        block("M  RAD", rad);
        block("M  ISO", iso);
        block("M  RGP", rgp);
        sgroups(m);
        out.append("M  END\n");
    }

    /** Superatom and data S-groups (V2000 property lines). */
    private void sgroups(Molecule m) {
        // Only superatom and data S-groups are written; other kinds are skipped and get no id.
        List<String> sty = new ArrayList<String>();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            String type = sg instanceof SuperatomSgroup ? "SUP" : sg instanceof DataSgroup ? "DAT" : null;
            if (type == null) {
                continue;
            }
            // Ids are numbered only over the S-groups actually written, so they may differ from
            // S-group indexes in the molecule.
            int id = sty.size() + 1;
            sty.add(String.format(Locale.ENGLISH, " %3d %s", id, type));
            MolAtom[] as = sg.getAtomArray();
            // Member atoms go at most 15 per M SAL line: 20 atoms give one line of 15 and one of
            // 5.
            for (int k = 0; k < as.length; k += 15) {
                int n = Math.min(15, as.length - k);
                lines.append(String.format(Locale.ENGLISH, "M  SAL %3d%3d", id, n));
                for (int j = k; j < k + n; j++) {
                    lines.append(String.format(Locale.ENGLISH, " %3d", m.indexOf(as[j]) + 1));
                }
                lines.append('\n');
            }
            if (sg instanceof SuperatomSgroup) {
                lines.append(String.format(Locale.ENGLISH, "M  SMT %3d %s\n", id, sg.getSubscript()));
            } else {
                DataSgroup d = (DataSgroup) sg;
                // Field name and units are left-justified in 30- and 20-character columns, with
                // null written as blank.
                lines.append(String.format(Locale.ENGLISH, "M  SDT %3d %-30s  %-20s\n", id,
                    d.getFieldName() == null ? "" : d.getFieldName(), d.getUnits() == null ? "" : d.getUnits()));
                String data = d.getData() == null ? "" : d.getData();
                // Data is split into 69-character M SED lines, and the k == 0 test writes one
                // empty line for empty data; 150 characters give lines of 69, 69 and 12.
                for (int k = 0; k < data.length() || k == 0; k += 69) {
                    lines.append(String.format(Locale.ENGLISH, "M  SED %3d %s\n", id,
                        data.substring(k, Math.min(data.length(), k + 69))));
                }
            }
        }
        // The M STY type list is written before the per-group lines, which are buffered because
        // ids are only known once each group is visited.
        block("M  STY", sty);
        out.append(lines);
    }

    /**
     * Writes items at most eight per line, each line starting with the tag and a count: 10 items
     * give a line of 8 and a line of 2.
     */
    private void block(String tag, List<String> items) {
        for (int i = 0; i < items.size(); i += 8) {
            int n = Math.min(8, items.size() - i);
            out.append(tag).append(String.format(Locale.ENGLISH, "%3d", n));
            for (int k = i; k < i + n; k++) {
                out.append(items.get(k));
            }
            out.append('\n');
        }
    }

    private void writeV3Ctab(Molecule m) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        double f = factor(m);
        v30("BEGIN CTAB");
        // The COUNTS line gives atoms, bonds, two zero counts and the chiral flag.
        v30("COUNTS " + na + " " + nb + " 0 0 " + (m.isAbsStereo() ? 1 : 0));
        v30("BEGIN ATOM");
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            StringBuilder sb = new StringBuilder();
            sb.append(i + 1).append(' ');
            // List atoms are written as a bracketed comma-separated symbol list, with NOT in front
            // for code 238.
            if (a.getAtno() == 110 || a.getAtno() == 238) {
                if (a.getAtno() == 238) {
                    sb.append("NOT ");
                }
                sb.append('[');
                int[] l = a.getList();
                for (int k = 0; l != null && k < l.length; k++) {
                    sb.append(k > 0 ? "," : "").append(MolAtom.symbolOf(l[k]));
                }
                sb.append(']');
            } else {
                sb.append(symbol(a));
            }
            sb.append(String.format(Locale.ENGLISH, " %.4f %.4f %.4f %d", a.getX() * f, a.getY() * f, a.getZ() * f,
                a.getAtomMap()));
            if (a.getCharge() != 0) {
                sb.append(" CHG=").append(a.getCharge());
            }
            if (a.getRadical() != 0) {
                sb.append(" RAD=").append(MdlReader.radicalToMdl(a.getRadical()));
            }
            if (a.getMassno() > 0) {
                sb.append(" MASS=").append(a.getMassno());
            }
            // Only set valences are written; a zero valence becomes VAL=-1 here, unlike the 15 of
            // the V2000 line.
            if (a.getValenceProp() >= 0) {
                sb.append(" VAL=").append(a.getValenceProp() == 0 ? -1 : a.getValenceProp());
            }
            if (a.getReactionStereo() != 0) {
                sb.append(" INVRET=").append(a.getReactionStereo());
            }
            if (a.getAtno() == 115) {
                sb.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
            }
            v30(sb.toString());
        }
        v30("END ATOM");
        // With no bonds, the bond block is left out.
        if (nb > 0) {
            v30("BEGIN BOND");
            for (int i = 0; i < nb; i++) {
                MolBond b = m.getBond(i);
                int st = bondStereo(b);
                // Maps the V2000 stereo code to CFG: 1 gives 1, 6 gives 3, and 4 or 3 give 2;
                // anything else writes no CFG.
                int cfg = st == 1 ? 1 : st == 6 ? 3 : st == 4 || st == 3 ? 2 : 0;
                int fl = b.getFlags();
                StringBuilder sb = new StringBuilder();
                sb.append(i + 1).append(' ').append(bondType(b)).append(' ')
                    .append(m.indexOf(b.getAtom1()) + 1).append(' ').append(m.indexOf(b.getAtom2()) + 1);
                if (cfg != 0) {
                    sb.append(" CFG=").append(cfg);
                }
                int topo = (fl & 0x600) == 0x200 ? 1 : (fl & 0x600) == 0x400 ? 2 : 0;
                if (topo != 0) {
                    sb.append(" TOPO=").append(topo);
                }
                int rc = reactingCenter(fl);
                if (rc != 0) {
                    sb.append(" RXCTR=").append(rc);
                }
                v30(sb.toString());
            }
            v30("END BOND");
        }
        v30("END CTAB");
    }

    /**
     * Keeps each line within 80 characters: if prefix plus text is longer, 72 characters and a "-"
     * are written and the rest goes on the next line; 100 characters of text give a line of 72 and
     * one of 28.
     */
    private void v30(String s) {
        String p = "M  V30 ";
        while (p.length() + s.length() > 80) {
            out.append(p).append(s, 0, 72).append("-\n");
            s = s.substring(72);
        }
        out.append(p).append(s).append('\n');
    }

    /**
     * Writes SDF data fields and the record end.
     * @param m the molecule
     */
    void writeSdfData(Molecule m) {
        // Each property with a non-null value becomes a data item of header line, value lines and
        // a blank line; null values are left out.
        for (int i = 0; i < m.getPropertyCount(); i++) {
            String key = m.getPropertyKey(i);
            String v = m.getProperty(key);
            if (v == null) {
                continue;
            }
            out.append(">  <").append(key).append(">\n");
            for (String l : v.split("\r\n|\n|\r")) {
                // Empty value lines are written as a single space, because in an SDfile a blank
                // line ends the data item.
                out.append(l.length() == 0 ? " " : l).append('\n');
            }
            out.append('\n');
        }
        // The record always ends with $$$$, even when there are no properties.
        out.append("$$$$\n");
    }

    /**
     * Writes RDF data fields.
     * @param m the molecule or reaction
     */
    void writeRdfData(Molecule m) {
        for (int i = 0; i < m.getPropertyCount(); i++) {
            String key = m.getPropertyKey(i);
            String v = m.getProperty(key);
            if (v == null) {
                continue;
            }
            out.append("$DTYPE ").append(key).append('\n');
            out.append("$DATUM ").append(v).append('\n');
        }
    }

    /**
     * Writes an RXN file.
     * @param r the reaction
     */
    void writeRxn(RxnMolecule r) {
        int nr = r.getReactantCount();
        int np = r.getProductCount();
        int nag = r.getAgentCount();
        // V3000 is used for the whole reaction if the option is set or any reactant, product or
        // agent is too large for V2000.
        boolean v = v3;
        for (int i = 0; i < nr + np + nag && !v; i++) {
            v = useV3(component(r, i, nr, np));
        }
        if (v) {
            out.append("$RXN V3000\n");
            out.append(oneLine(r.getName())).append("\n  Beldetia\n\n");
            out.append("M  V30 COUNTS ").append(nr).append(' ').append(np).append('\n');
            String[] kinds = {"REACTANT", "PRODUCT", "AGENT"};
            int[] counts = {nr, np, nag};
            int k = 0;
            for (int g = 0; g < 3; g++) {
                // An empty agent block is left out, while reactant and product blocks are always
                // written even when empty.
                if (counts[g] == 0 && g == 2) {
                    continue;
                }
                v30("BEGIN " + kinds[g]);
                for (int i = 0; i < counts[g]; i++) {
                    // k runs over all components in order, so each block gets the next components:
                    // reactants, then products, then agents.
                    writeV3Ctab(component(r, k++, nr, np));
                }
                v30("END " + kinds[g]);
            }
            out.append("M  END\n");
            return;
        }
        out.append("$RXN\n");
        out.append(oneLine(r.getName())).append("\n  Beldetia\n\n");
        out.append(String.format(Locale.ENGLISH, "%3d%3d", nr, np));
        // The agent count is added to the counts line only when there are agents.
        if (nag > 0) {
            out.append(String.format(Locale.ENGLISH, "%3d", nag));
        }
        out.append('\n');
        for (int i = 0; i < nr + np + nag; i++) {
            out.append("$MOL\n");
            Molecule c = component(r, i, nr, np);
            // Each component gets its own header with name and dimension but no comment line.
            header(c.getName(), c.getDim(), null);
            writeV2Ctab(c);
        }
    }

    /**
     * Maps one running index to reactants, then products, then agents: with 2 reactants and 1
     * product, index 2 is product 0 and index 3 is agent 0.
     */
    private static Molecule component(RxnMolecule r, int i, int nr, int np) {
        if (i < nr) {
            return r.getReactant(i);
        }
        if (i < nr + np) {
            return r.getProduct(i - nr);
        }
        return r.getAgent(i - nr - np);
    }

    /**
     * Writes an RGfile.
     * @param rg the R-group query
     */
    void writeRgfile(RgMolecule rg) {
        Molecule root = rg.getRoot();
        // The RGfile header line holds the current time in MMddyyHHmm form.
        out.append("$MDL  REV  1 ").append(new SimpleDateFormat("MMddyyHHmm", Locale.ENGLISH).format(new Date())).append('\n');
        out.append("$MOL\n$HDR\n");
        header(root.getName(), root.getDim(), root.getComment());
        out.append("$END HDR\n$CTAB\n");
        StringBuilder logic = new StringBuilder();
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            int w = rg.getRlogic(i);
            int id = rg.getRgroupId(i);
            // Bit 15 of the logic word marks that bits 16 to 30 hold another R-group id: (1 << 15)
            // | (3 << 16) gives 3; without bit 15 it is 0.
            int other = (w & (1 << 15)) != 0 ? (w >> 16) & 0x7fff : 0;
            // Bit 31 of the logic word gives the rest-H flag.
            int restH = (w & (1 << 31)) != 0 ? 1 : 0;
            String range = rg.getRlogicRange(i);
            logic.append(String.format(Locale.ENGLISH, "M  LOG  1 %3d %3d %3d   %s\n", id, other, restH,
                range == null ? "" : range));
        }
        String ctab = ctabOnly(root);
        // The M LOG lines are put just before the root table's last M END, so they end up inside
        // its property block.
        int end = ctab.lastIndexOf("M  END");
        out.append(ctab, 0, end).append(logic).append(ctab.substring(end));
        out.append("$END CTAB\n");
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            out.append("$RGP\n").append(String.format(Locale.ENGLISH, "%4d\n", rg.getRgroupId(i)));
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                // Each member is written as its own table, wrapped in $CTAB and $END CTAB.
                out.append("$CTAB\n").append(ctabOnly(rg.getRgroupMember(i, j))).append("$END CTAB\n");
            }
            out.append("$END RGP\n");
        }
        out.append("$END MOL\n");
    }

    /** A copy with the S-groups expanded when the molecule has contracted ones. */
    static Molecule expanded(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 116) {
                Molecule c = m.cloneMolecule();
                c.expandSgroups();
                return c;
            }
        }
        return m;
    }

    private String ctabOnly(Molecule m) {
        m = expanded(m);
        // A separate writer keeps the table text out of this writer's buffer so it can be spliced;
        // only the V3 option is passed on.
        MdlWriter w = new MdlWriter(v3 ? "V3" : null);
        if (w.useV3(m)) {
            w.out.append("  0  0  0     0  0            999 V3000\n");
            w.writeV3Ctab(m);
            w.out.append("M  END\n");
        } else {
            w.writeV2Ctab(m);
        }
        return w.out.toString();
    }

    // ---- codes ----

    static String symbol(MolAtom a) {
        int n = a.getAtno();
        switch (n) {
        case 110:
        case 238:
            return "L";
        case 111:
            return "LP";
        case 112:
            return "A";
        case 113:
            return "Q";
        case 115:
            return "R#";
        case 117:
            return a.getAliasstr() != null && a.getAliasstr().length() <= 3 ? a.getAliasstr() : "*";
        case 207:
            return "A";
        default:
            String s = MolAtom.symbolOf(n);
            return s == null || s.length() == 0 ? "*" : s;
        }
    }

    /**
     * Bond type 0 is written as 8, other types as they are.
     */
    static int bondType(MolBond b) {
        int t = b.getType();
        return t == 0 ? 8 : t;
    }

    static int bondStereo(MolBond b) {
        int f = b.getFlags();
        int t = b.getType();
        // Double bonds only write 3, when both 0x60 bits or bit 0x80 are set, and skip the wedge
        // bits below.
        if (t == 2) {
            return (f & 0x60) == 0x60 || (f & 0x80) != 0 ? 3 : 0;
        }
        // The 0x18 bits pick the stereo code: 8 gives 1, 16 gives 6, 24 gives 4, 0 gives 0.
        switch (f & 0x18) {
        case 8:
            return 1;
        case 16:
            return 6;
        case 24:
            return 4;
        default:
            return 0;
        }
    }

    static int reactingCenter(int f) {
        // Only bits 0x1e000000 are used; each of the five values gives one reacting-center code,
        // and any other value gives 0.
        switch (f & 0x1e000000) {
        case 0x2000000:
            return 1;
        case 0x4000000:
            return 4;
        case 0x6000000:
            return 8;
        case 0x8000000:
            return 12;
        case 0xA000000:
            return -1;
        default:
            return 0;
        }
    }

    /**
     * left true adds spaces after the text and false adds them before: pad("C", 4, true) gives "C
     * ", and text already n long or longer is returned as it is.
     */
    private static String pad(String s, int n, boolean left) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            if (left) {
                sb.append(' ');
            } else {
                sb.insert(0, ' ');
            }
        }
        return sb.toString();
    }
}
