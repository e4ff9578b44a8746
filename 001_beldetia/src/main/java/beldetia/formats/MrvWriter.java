/*
 * Builds MRV XML text in one growing buffer: each writeDocument call appends one MDocument
 * element, and result() returns everything appended so far. A molecule is written with its
 * document's property lists and drawn objects only when it is that document's main structure;
 * otherwise it stands alone as the main MChemicalStruct. structure() dispatches reactions, R-group
 * queries and plain molecules, and all of them end in molecule(). molecule() draws each molID from
 * a counter shared by every call on one writer. num() and esc() format every number and string
 * placed in the text.
 */
package beldetia.formats;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MIntegerProp;

import java.awt.Color;

/**
 * Writes MRV, the program's XML document format: a <code>cml</code> element holding one
 * <code>MDocument</code> per record, with the document and GUI property containers, the
 * structures (molecules, reactions, R-group queries) and the graphics objects (lines, arrows,
 * rectangles, text boxes).
 */
class MrvWriter {

    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml version=\"1\">\n";
    static final String FOOTER = "</cml>\n";

    /**
     * Every write method appends here and nothing is removed, so repeated writeDocument calls
     * concatenate their MDocument elements.
     */
    private final StringBuilder out = new StringBuilder();
    /**
     * Counter behind the molID attributes. It is never reset, so IDs keep rising (m1, m2, ...)
     * across all documents written by one instance, and nested molecules such as property values,
     * reaction components and R-group members each take their own number.
     */
    private int molCount;

    String result() {
        return out.toString();
    }

    /**
     * Writes one MDocument element: the molecule's document when the molecule is its main
     * structure, otherwise a document of the molecule alone.
     * @param m the molecule
     */
    void writeDocument(Molecule m) {
        MDocument d = m.getDocument();
        // A document whose main structure is a different graph is ignored, so the molecule is not
        // written with objects and properties that belong to another structure.
        if (d != null && d.getMainMoleculeGraph() != m) {
            d = null;
        }
        out.append("<MDocument>\n");
        if (d != null) {
            properties("propertyList", d.properties());
            if (d.getGUIProperyContainer() != null) {
                properties("guiPropertyList", d.getGUIProperyContainer());
            }
            for (int i = 0; i < d.getObjectCount(); i++) {
                MObject o = d.getObject(i);
                // Objects are written in document order, and an object matching none of the four
                // branches is left out. A structure whose graph is not a Molecule still gets an
                // empty MChemicalStruct element.
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                    out.append(g == m ? "<MChemicalStruct main=\"true\">\n" : "<MChemicalStruct>\n");
                    if (g instanceof Molecule) {
                        structure((Molecule) g);
                    }
                    out.append("</MChemicalStruct>\n");
                } else if (o instanceof MTextBox) {
                    MTextBox t = (MTextBox) o;
                    out.append("<MTextBox toption=\"").append(t.getTOption()).append('"');
                    color(o);
                    out.append(">\n<Field name=\"text\">").append(esc(t.getText())).append("</Field>\n");
                    points(t);
                    out.append("</MTextBox>\n");
                } else if (o instanceof MRectangle) {
                    MRectangle r = (MRectangle) o;
                    out.append("<MRectangle toption=\"").append(r.getTOption()).append('"');
                    polylineAttrs(r);
                    out.append(">\n");
                    points(r);
                    out.append("</MRectangle>\n");
                } else if (o instanceof MPolyline) {
                    MPolyline p = (MPolyline) o;
                    out.append("<MPolyline");
                    polylineAttrs(p);
                    out.append(">\n");
                    points(p);
                    out.append("</MPolyline>\n");
                }
            }
        } else {
            out.append("<MChemicalStruct main=\"true\">\n");
            structure(m);
            out.append("</MChemicalStruct>\n");
        }
        out.append("</MDocument>\n");
    }

    /**
     * Appends attributes only; the caller closes the start tag. Thickness is always written,
     * arcAngle and flags only when non-zero. For each end the length, width and flags go out
     * together once any of them is non-zero: a head of length 0.5 and width 0.25 gives
     * headLength="0.5" headWidth="0.25" headFlags="0".
     */
    private void polylineAttrs(MPolyline p) {
        out.append(" thickness=\"").append(num(p.getThickness())).append('"');
        if (p.getArcAngle() != 0) {
            out.append(" arcAngle=\"").append(num(p.getArcAngle())).append('"');
        }
        if (p.getFlags() != 0) {
            out.append(" flags=\"").append(p.getFlags()).append('"');
        }
        String[] ends = {"tail", "head"};
        int[] idx = {MPolyline.TAIL, MPolyline.HEAD};
        for (int k = 0; k < 2; k++) {
            int e = idx[k];
            if (p.getArrowLength(e) != 0 || p.getArrowWidth(e) != 0 || p.getArrowFlags(e) != 0) {
                out.append(' ').append(ends[k]).append("Length=\"").append(num(p.getArrowLength(e))).append('"');
                out.append(' ').append(ends[k]).append("Width=\"").append(num(p.getArrowWidth(e))).append('"');
                out.append(' ').append(ends[k]).append("Flags=\"").append(p.getArrowFlags(e)).append('"');
            }
            // The skip value is independent of the arrowhead group and is written whenever it is
            // non-zero.
            if (p.getSkip(e) != 0) {
                out.append(' ').append(ends[k]).append("Skip=\"").append(num(p.getSkip(e))).append('"');
            }
        }
        color(p);
    }

    private void color(MObject o) {
        Color c = o.getColor();
        if (c != null) {
            // getRGB packs alpha, red, green and blue, so the colour has eight hex digits with
            // alpha first: opaque red gives #ffff0000.
            out.append(" color=\"").append(String.format("#%08x", c.getRGB())).append('"');
        }
    }

    private void points(MObject o) {
        for (int i = 0; i < o.getPointCount(); i++) {
            DPoint3 p = o.getPoint(i).getLocation();
            out.append("<MPoint x=\"").append(num(p.x)).append("\" y=\"").append(num(p.y)).append("\" z=\"")
                .append(num(p.z)).append("\"/>\n");
        }
    }

    private void properties(String tag, MPropertyContainer pc) {
        // A null or empty container still yields a self-closing tag, unlike molProps, which writes
        // nothing in that case.
        if (pc == null || pc.size() == 0) {
            out.append('<').append(tag).append("/>\n");
            return;
        }
        out.append('<').append(tag).append(">\n");
        for (String k : pc.getKeys()) {
            Object v = pc.getObject(k);
            // Keys with null values produce no property element.
            if (v == null) {
                continue;
            }
            String type = v instanceof MIntegerProp ? "int" : v instanceof Molecule ? "molecule" : "string";
            out.append("<property title=\"").append(esc(k)).append("\" type=\"").append(type).append("\">");
            // A molecule-valued property nests a full structure, so this recurses through
            // structure() and molecule() and uses up molIDs.
            if (v instanceof Molecule) {
                out.append('\n');
                structure((Molecule) v);
            } else {
                out.append("<scalar>").append(esc(v.toString())).append("</scalar>");
            }
            out.append("</property>\n");
        }
        out.append("</").append(tag).append(">\n");
    }

    /**
     * Writes a molecule, reaction or R-group query.
     * @param m the structure
     */
    void structure(Molecule m) {
        if (m instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) m;
            out.append("<reaction title=\"").append(esc(r.getName())).append("\">\n");
            molProps(r);
            // Components go out as reactants, agents, then products, and list() writes no element
            // at all for a side with no components.
            list("reactantList", r, RxnMolecule.REACTANT, r.getReactantCount());
            list("agentList", r, MdlReader.AGENT, r.getAgentCount());
            list("productList", r, RxnMolecule.PRODUCT, r.getProductCount());
            DPoint3[] arrow = r.getReactionArrow();
            // The arrow is written only when both end points exist, and only their x and y are
            // kept.
            if (arrow != null && arrow.length >= 2 && arrow[0] != null && arrow[1] != null) {
                out.append("<arrow type=\"").append(r.getReactionArrowType()).append("\" x1=\"").append(num(arrow[0].x))
                    .append("\" y1=\"").append(num(arrow[0].y)).append("\" x2=\"").append(num(arrow[1].x))
                    .append("\" y2=\"").append(num(arrow[1].y)).append("\"/>\n");
            }
            out.append("</reaction>\n");
        } else if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            out.append("<molecule role=\"RgroupQuery\">\n");
            molProps(rg);
            // The root comes first, then one Rgroup element per R-group holding its members, each
            // written as a separate molecule with its own molID.
            molecule(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                out.append("<Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append("\" rlogic=\"")
                    .append(rg.getRlogic(i)).append('"');
                String range = rg.getRlogicRange(i);
                if (range != null) {
                    out.append(" rlogicRange=\"").append(esc(range)).append('"');
                }
                out.append(">\n");
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    molecule(rg.getRgroupMember(i, j));
                }
                out.append("</Rgroup>\n");
            }
            out.append("</molecule>\n");
        } else {
            molecule(m);
        }
    }

    private void list(String tag, RxnMolecule r, int kind, int n) {
        if (n == 0) {
            return;
        }
        out.append('<').append(tag).append(">\n");
        for (int i = 0; i < n; i++) {
            // Any kind other than REACTANT or PRODUCT reads agents.
            Molecule c = kind == RxnMolecule.REACTANT ? r.getReactant(i)
                : kind == RxnMolecule.PRODUCT ? r.getProduct(i) : r.getAgent(i);
            molecule(c);
        }
        out.append("</").append(tag).append(">\n");
    }

    private void molProps(Molecule m) {
        if (m.getPropertyCount() > 0) {
            properties("propertyList", m.properties());
        }
    }

    private void molecule(Molecule m) {
        // Everything below, including atom and bond indices, works on the molecule returned by
        // MdlWriter.expanded rather than on the argument.
        m = MdlWriter.expanded(m);
        String id = "m" + (++molCount);
        out.append("<molecule molID=\"").append(id).append('"');
        if (m.getName() != null && m.getName().length() > 0) {
            out.append(" title=\"").append(esc(m.getName())).append('"');
        }
        out.append(" dim=\"").append(m.getDim()).append('"');
        if (m.isAbsStereo()) {
            out.append(" absStereo=\"true\"");
        }
        out.append(">\n");
        if (m.getComment() != null) {
            out.append("<comment>").append(esc(m.getComment())).append("</comment>\n");
        }
        molProps(m);
        out.append("<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Atom IDs are a1..aN by index, the same numbering that bonds and sgroups reach
            // through indexOf + 1.
            out.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(esc(elementType(a))).append('"');
            // Only dimension 3 gets x3/y3/z3; any other dimension, 0 included, writes x2 and y2.
            if (m.getDim() == 3) {
                out.append(" x3=\"").append(num(a.getX())).append("\" y3=\"").append(num(a.getY()))
                    .append("\" z3=\"").append(num(a.getZ())).append('"');
            } else {
                out.append(" x2=\"").append(num(a.getX())).append("\" y2=\"").append(num(a.getY())).append('"');
            }
            // attr omits zero values, so a neutral atom with no isotope, radical or map gets none
            // of these attributes.
            attr("formalCharge", a.getCharge());
            attr("isotope", a.getMassno());
            attr("radical", a.getRadical());
            attr("mrvMap", a.getAtomMap());
            // The R-group reference is written only for atom number 115, the one elementType
            // writes as R.
            attr("rgroupRef", a.getAtno() == 115 ? a.getRgroup() : 0);
            attr("queryAromaticity", a.getQueryAromaticity());
            attr("reactionStereo", a.getReactionStereo());
            attr("attach", a.getAttach());
            // Zero is written here; only negative values are left out.
            if (a.getValenceProp() >= 0) {
                out.append(" mrvValence=\"").append(a.getValenceProp()).append('"');
            }
            if (a.getAliasstr() != null) {
                out.append(" mrvAlias=\"").append(esc(a.getAliasstr())).append('"');
            }
            if (a.getQuerystr() != null) {
                out.append(" mrvQueryProps=\"").append(esc(a.getQuerystr())).append('"');
            }
            // The list is written only for the two atom numbers that elementType writes as L and
            // NOTL, as element symbols separated by spaces.
            if (a.getList() != null && (a.getAtno() == 110 || a.getAtno() == 238)) {
                out.append(" atomList=\"");
                int[] l = a.getList();
                for (int k = 0; k < l.length; k++) {
                    out.append(k > 0 ? " " : "").append(MolAtom.symbolOf(l[k]));
                }
                out.append('"');
            }
            String[] qp = a.getQPropNames();
            for (String q : qp) {
                // Characters other than letters, digits and underscore become underscores in the
                // attribute name, so a property named rb* is written as qp_rb_. The value goes
                // through String.valueOf, which gives the text null for a null value.
                out.append(" qp_").append(q.replaceAll("[^A-Za-z0-9_]", "_")).append("=\"").append(esc(String.valueOf(a.getQProp(q))))
                    .append('"');
            }
            out.append("/>\n");
        }
        out.append("</atomArray>\n<bondArray>\n");
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            // Type 4 is written as A, 0 as 0, and every other type as its number.
            String order = t == 4 ? "A" : t == 0 ? "0" : String.valueOf(t);
            out.append("<bond atomRefs2=\"a").append(m.indexOf(b.getAtom1()) + 1).append(" a")
                .append(m.indexOf(b.getAtom2()) + 1).append("\" order=\"").append(order).append("\" flags=\"")
                .append(b.getFlags()).append('"');
            // Bits 0x18 of the flags select the bondStereo child: 8 gives W, 16 gives H and 24
            // gives E. With both bits clear the bond element is self-closing. The whole flag word
            // is still written in the flags attribute.
            int st = b.getFlags() & 0x18;
            out.append(st == 0 ? "/>\n" : ">\n<bondStereo>" + (st == 8 ? "W" : st == 16 ? "H" : "E") + "</bondStereo>\n</bond>\n");
        }
        out.append("</bondArray>\n");
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // Only superatom and data sgroups are written; all other kinds are skipped.
            if (!(sg instanceof SuperatomSgroup) && !(sg instanceof DataSgroup)) {
                continue;
            }
            out.append("<sgroup type=\"").append(sg instanceof SuperatomSgroup ? "SUP" : "DAT").append("\" atomRefs=\"");
            MolAtom[] as = sg.getAtomArray();
            for (int k = 0; k < as.length; k++) {
                out.append(k > 0 ? " " : "").append('a').append(m.indexOf(as[k]) + 1);
            }
            out.append("\" subscript=\"").append(esc(sg.getSubscript())).append('"');
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                out.append(" fieldName=\"").append(esc(d.getFieldName())).append("\" data=\"").append(esc(d.getData()))
                    .append('"');
                if (d.getUnits() != null) {
                    out.append(" units=\"").append(esc(d.getUnits())).append('"');
                }
            }
            out.append("/>\n");
        }
        out.append("</molecule>\n");
    }

    private void attr(String name, int v) {
        if (v != 0) {
            out.append(' ').append(name).append("=\"").append(v).append('"');
        }
    }

    static String elementType(MolAtom a) {
        // Maps the special atom numbers to their MRV element names and every other number to its
        // symbol.
        switch (a.getAtno()) {
        case 110:
        case 238:
            return a.getAtno() == 238 ? "NOTL" : "L";
        case 111:
            return "LP";
        case 112:
            return "A";
        case 113:
            return "Q";
        case 115:
            return "R";
        case 117:
            return "*";
        case 207:
            return "SMARTS";
        default:
            return MolAtom.symbolOf(a.getAtno());
        }
    }

    static String num(double d) {
        // Integral values are written without a fraction: 2.0 gives 2 and -3.0 gives -3, while 1.5
        // stays 1.5. NaN fails the equality and infinities fail the 1e15 bound, so both fall
        // through to Double.toString, and the bound also keeps the long cast in range.
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return String.valueOf((long) d);
        }
        return Double.toString(d);
    }

    static String esc(String s) {
        // A null string becomes empty text, so a missing name or unit never prints as null.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            // Newline, carriage return and tab become character references because XML parsers
            // turn literal whitespace inside attribute values into spaces.
            case '\n':
                sb.append("&#10;");
                break;
            case '\r':
                sb.append("&#13;");
                break;
            case '\t':
                sb.append("&#9;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
