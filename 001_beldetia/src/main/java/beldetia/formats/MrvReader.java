/*
 * Parses MRV or CML bytes with dom4j into a list of MDocument objects. read picks the elements
 * that each become one document, document() sorts an MDocument's children into a main structure,
 * extra structures and graphics, and structure() sends reactions, R-group queries and plain
 * molecules to their builders. molecule() must read every atom before its bonds and S-groups,
 * because those refer to atoms through the id map built while reading atomArray. The dbl and
 * intAttr helpers turn a missing or empty attribute into zero and a non-numeric one into a
 * MolFormatException carrying the attribute name and value.
 */
package beldetia.formats;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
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
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads MRV documents as {@link MrvWriter} writes them (and plain CML molecules): one
 * document per <code>MDocument</code> element, or per top-level molecule or reaction.
 */
class MrvReader {

    /**
     * Parses the input.
     * @param b the XML bytes
     * @param query not used by this format
     * @return the documents
     * @throws MolFormatException if the XML or a structure is broken
     */
    List<MDocument> read(byte[] b, boolean query) throws MolFormatException {
        // The parser's DocumentException is turned into MolFormatException with the parser's
        // message, so callers see only one checked exception type.
        Document x;
        try {
            SAXReader r = new SAXReader();
            r.setEncoding("UTF-8");
            x = r.read(new ByteArrayInputStream(b));
        } catch (DocumentException ex) {
            throw new MolFormatException("Error in MRV: " + ex.getMessage());
        }
        Element root = x.getRootElement();
        List<MDocument> docs = new ArrayList<MDocument>();
        // An MDocument root gives exactly one document, and the child scan below is skipped.
        if (root.getName().equals("MDocument")) {
            docs.add(document(root));
            return docs;
        }
        // Only direct children of the root are checked; other element names are ignored, so
        // <cml><MDocument/><molecule/></cml> gives two documents.
        for (Element e : root.elements()) {
            String n = e.getName();
            if (n.equals("MDocument")) {
                docs.add(document(e));
            } else if (n.equals("molecule") || n.equals("reaction")) {
                Molecule m = structure(e);
                m.setInputFormat("mrv");
                docs.add(new MDocument(m));
            }
        }
        // This fallback runs only when no child gave a document, as for a bare <molecule> or
        // <reaction> root.
        if (docs.isEmpty() && (root.getName().equals("molecule") || root.getName().equals("reaction"))) {
            Molecule m = structure(root);
            m.setInputFormat("mrv");
            docs.add(new MDocument(m));
        }
        return docs;
    }

    /**
     * The objects list keeps document order. Boolean.TRUE marks the main structure's slot and is
     * skipped when objects are added, because the main molecule goes to the MDocument constructor
     * instead.
     */
    private MDocument document(Element e) throws MolFormatException {
        Molecule main = null;
        List<Object> objects = new ArrayList<Object>();
        for (Element c : e.elements()) {
            String n = c.getName();
            if (n.equals("MChemicalStruct")) {
                Molecule m = null;
                for (Element s : c.elements()) {
                    if (s.getName().equals("molecule") || s.getName().equals("reaction")) {
                        m = structure(s);
                        break;
                    }
                }
                // A chemical-struct element with no molecule or reaction child still counts, as an
                // empty Molecule.
                if (m == null) {
                    m = new Molecule();
                }
                // The first struct becomes main, and a later one marked main="true" replaces it.
                // The earlier main is then appended as a plain struct at that point. For A,
                // B(main), C the list becomes [TRUE, A, TRUE, C], so B is main and A and C are
                // added as MChemicalStruct.
                if (main == null || "true".equals(c.attributeValue("main"))) {
                    if (main != null) {
                        objects.add(main);
                    }
                    main = m;
                    objects.add(Boolean.TRUE);
                } else {
                    objects.add(m);
                }
            } else if (n.equals("MPolyline") || n.equals("MRectangle") || n.equals("MTextBox")) {
                // Graphics elements are kept raw and converted only after the MDocument exists, so
                // they keep their place among the structures.
                objects.add(c);
            }
        }
        // A document without any chemical struct still gets an empty main molecule.
        if (main == null) {
            main = new Molecule();
        }
        main.setInputFormat("mrv");
        MDocument d = new MDocument(main);
        for (Object o : objects) {
            if (o instanceof Molecule) {
                d.addObject(new MChemicalStruct((Molecule) o));
            } else if (o instanceof Element) {
                d.addObject(graphics((Element) o));
            }
        }
        // element() returns only the first child with this name, so only the first propertyList is
        // read.
        Element pl = e.element("propertyList");
        if (pl != null) {
            readProperties(pl, d.properties());
        }
        // GUI properties go into their own container, not into the document properties.
        Element gl = e.element("guiPropertyList");
        if (gl != null) {
            MPropertyContainer gp = new MPropertyContainer();
            readProperties(gl, gp);
            d.setGUIProperyContainer(gp);
        }
        return d;
    }

    /**
     * Points come from MPoint children, and a missing coordinate becomes 0 through dbl.
     */
    private beldetia.struc.MObject graphics(Element c) throws MolFormatException {
        List<MPoint> pts = new ArrayList<MPoint>();
        for (Element p : c.elements("MPoint")) {
            pts.add(new MPoint(dbl(p, "x"), dbl(p, "y"), dbl(p, "z")));
        }
        String n = c.getName();
        MPolyline l;
        if (n.equals("MTextBox")) {
            MTextBox t = new MTextBox();
            Element f = c.element("Field");
            if (f != null && f.getText().length() > 0) {
                t.addString(f.getText());
            }
            t.setTOption(intAttr(c, "toption"));
            // The four corners are set only when exactly four points are given; otherwise the new
            // object keeps its own points.
            if (pts.size() == 4) {
                t.setPoints(pts.toArray(new MPoint[4]));
            }
            l = t;
        } else if (n.equals("MRectangle")) {
            MRectangle r = new MRectangle();
            r.setTOption(intAttr(c, "toption"));
            if (pts.size() == 4) {
                r.setPoints(pts.toArray(new MPoint[4]));
            }
            l = r;
        } else {
            // A polyline starts from its first two points, and each further point is passed with
            // the polyline built so far to the MPolyline constructor. Three points give one
            // two-point polyline, then one more constructor call.
            if (pts.size() < 2) {
                throw new MolFormatException("Error in MRV: a line needs two points");
            }
            MPolyline p = new MPolyline(pts.get(0), pts.get(1));
            for (int i = 2; i < pts.size(); i++) {
                p = new MPolyline(p, pts.get(i));
            }
            l = p;
        }
        // Line style and arrow settings are read only for rectangles and polylines. Absent
        // attributes set 0, except thickness, which is left alone when absent.
        if (!n.equals("MTextBox")) {
            if (c.attributeValue("thickness") != null) {
                l.setThickness(dbl(c, "thickness"));
            }
            l.setArcAngle(dbl(c, "arcAngle"));
            l.setFlags(intAttr(c, "flags"));
            // Pairs each attribute prefix with its end index, giving names such as tailLength,
            // tailWidth, headFlags and headSkip.
            String[] ends = {"tail", "head"};
            int[] idx = {MPolyline.TAIL, MPolyline.HEAD};
            for (int k = 0; k < 2; k++) {
                l.setArrowLength(idx[k], dbl(c, ends[k] + "Length"));
                l.setArrowWidth(idx[k], dbl(c, ends[k] + "Width"));
                l.setArrowFlags(idx[k], intAttr(c, ends[k] + "Flags"));
                l.setSkip(idx[k], dbl(c, ends[k] + "Skip"));
            }
        }
        // The hex digits after "#" are parsed as a long so values above 0x7FFFFFFF fit, then cast
        // to int with alpha enabled. For example, "#FF0000FF" has alpha FF, red 00, green 00 and
        // blue FF, which is opaque blue.
        String col = c.attributeValue("color");
        if (col != null && col.startsWith("#")) {
            l.setColor(new Color((int) Long.parseLong(col.substring(1), 16), true));
        }
        return l;
    }

    /**
     * The key is the title attribute, or dictRef when there is no title. Properties that are
     * neither of molecule type nor have a scalar child are skipped.
     */
    private void readProperties(Element pl, MPropertyContainer pc) throws MolFormatException {
        for (Element p : pl.elements("property")) {
            String key = p.attributeValue("title");
            if (key == null) {
                key = p.attributeValue("dictRef");
            }
            String type = p.attributeValue("type");
            Element sc = p.element("scalar");
            // Each molecule or reaction child is stored under the same key, so the last one wins.
            if ("molecule".equals(type)) {
                for (Element s : p.elements()) {
                    if (s.getName().equals("molecule") || s.getName().equals("reaction")) {
                        pc.setObject(key, structure(s));
                    }
                }
            } else if (sc != null) {
                String v = sc.getText();
                // Integer values are trimmed before parsing, and a bad one aborts the read. Any
                // other type is stored as the scalar text, untrimmed.
                if ("int".equals(type)) {
                    try {
                        pc.set(key, new MIntegerProp(Integer.parseInt(v.trim())));
                    } catch (NumberFormatException ex) {
                        throw new MolFormatException("Error in MRV: integer property " + key + " is " + v);
                    }
                } else {
                    pc.setString(key, v);
                }
            }
        }
    }

    /**
     * A molecule, reaction or R-group query element.
     */
    private Molecule structure(Element e) throws MolFormatException {
        // Reactants, agents and products come from their three list elements in that order. Only
        // molecule children of those lists are read.
        if (e.getName().equals("reaction")) {
            RxnMolecule r = new RxnMolecule();
            String t = e.attributeValue("title");
            if (t != null) {
                r.setName(t);
            }
            String[] lists = {"reactantList", "agentList", "productList"};
            int[] kinds = {RxnMolecule.REACTANT, MdlReader.AGENT, RxnMolecule.PRODUCT};
            for (int k = 0; k < 3; k++) {
                Element l = e.element(lists[k]);
                if (l != null) {
                    for (Element m : l.elements("molecule")) {
                        r.addComponent(molecule(m), kinds[k]);
                    }
                }
            }
            Element a = e.element("arrow");
            if (a != null) {
                // The arrow is flat: both ends get z = 0, and a missing coordinate becomes 0.
                r.setReactionArrow(new DPoint3[] {new DPoint3(dbl(a, "x1"), dbl(a, "y1"), 0),
                    new DPoint3(dbl(a, "x2"), dbl(a, "y2"), 0)});
                r.setReactionArrowType(intAttr(a, "type"));
            }
            Element pl = e.element("propertyList");
            if (pl != null) {
                readProperties(pl, r.properties());
            }
            return r;
        }
        // The first molecule child is the R-group root, or an empty Molecule when there is none.
        // Each Rgroup element adds its member molecules under its rgroupID.
        if ("RgroupQuery".equals(e.attributeValue("role"))) {
            RgMolecule rg = new RgMolecule();
            Element root = e.element("molecule");
            rg.setRoot(root != null ? molecule(root) : new Molecule());
            for (Element g : e.elements("Rgroup")) {
                int id = intAttr(g, "rgroupID");
                for (Element m : g.elements("molecule")) {
                    MdlReader.addRgroupMember(rg, id, molecule(m));
                }
                // The index is looked up after the members are added. The logic and range are set
                // only when findRgroupIndex gives a non-negative index.
                int idx = rg.findRgroupIndex(id);
                if (idx >= 0) {
                    rg.setRlogic(idx, intAttr(g, "rlogic"));
                    String range = g.attributeValue("rlogicRange");
                    if (range != null) {
                        rg.setRlogicRange(idx, range);
                    }
                }
            }
            Element pl = e.element("propertyList");
            if (pl != null) {
                readProperties(pl, rg.properties());
            }
            return rg;
        }
        // Any other element is read as a plain molecule.
        return molecule(e);
    }

    private Molecule molecule(Element e) throws MolFormatException {
        Molecule m = new Molecule();
        String t = e.attributeValue("title");
        if (t != null) {
            m.setName(t);
        }
        Element cm = e.element("comment");
        if (cm != null) {
            m.setComment(cm.getText());
        }
        Element pl = e.element("propertyList");
        if (pl != null) {
            readProperties(pl, m.properties());
        }
        // The ids map links atom id attributes to atoms for the bond and S-group references. A
        // later atom with a repeated id replaces the earlier one in the map, but both atoms stay
        // in the molecule.
        Map<String, MolAtom> ids = new HashMap<String, MolAtom>();
        // The molecule is 3D when dim="3" or when any atom has an x3 attribute. Atoms without x3
        // take x2 and y2 with z = 0.
        boolean threeD = "3".equals(e.attributeValue("dim"));
        Element aa = e.element("atomArray");
        if (aa != null) {
            for (Element a : aa.elements("atom")) {
                MolAtom at = atom(a);
                if (a.attributeValue("x3") != null) {
                    threeD = true;
                    at.setXYZ(dbl(a, "x3"), dbl(a, "y3"), dbl(a, "z3"));
                } else {
                    at.setXYZ(dbl(a, "x2"), dbl(a, "y2"), 0);
                }
                m.add(at);
                ids.put(a.attributeValue("id"), at);
            }
        }
        Element ba = e.element("bondArray");
        if (ba != null) {
            for (Element b : ba.elements("bond")) {
                String refs = b.attributeValue("atomRefs2");
                // atomRefs2 must name exactly two distinct known atoms; anything else, including a
                // missing attribute, aborts the read.
                String[] r = refs == null ? new String[0] : refs.trim().split("\\s+");
                MolAtom a1 = r.length == 2 ? ids.get(r[0]) : null;
                MolAtom a2 = r.length == 2 ? ids.get(r[1]) : null;
                if (a1 == null || a2 == null || a1 == a2) {
                    throw new MolFormatException("Error in MRV: bond between unknown atoms " + refs);
                }
                int flags;
                // An explicit flags attribute wins over order and bondStereo. Otherwise the
                // letters A, S, D and T map to 4, 1, 2 and 3, any other value is parsed as an
                // integer, and stereo W or H ORs in 8 or 16. For example, order="D" with W gives 2
                // | 8 = 10.
                if (b.attributeValue("flags") != null) {
                    flags = intAttr(b, "flags");
                } else {
                    String o = b.attributeValue("order", "1");
                    flags = o.equals("A") ? 4 : o.equals("S") ? 1 : o.equals("D") ? 2 : o.equals("T") ? 3 : intAttr(b, "order");
                    Element st = b.element("bondStereo");
                    if (st != null) {
                        String s = st.getText().trim();
                        flags |= s.equals("W") ? 8 : s.equals("H") ? 16 : 0;
                    }
                }
                m.add(new MolBond(a1, a2, flags));
            }
        }
        // Only SUP and DAT S-groups are built; other S-group types are skipped.
        for (Element g : e.elements("sgroup")) {
            Sgroup sg;
            if ("SUP".equals(g.attributeValue("type"))) {
                sg = new SuperatomSgroup(m);
            } else if ("DAT".equals(g.attributeValue("type"))) {
                DataSgroup d = new DataSgroup(m);
                d.setFieldName(g.attributeValue("fieldName"));
                d.setData(g.attributeValue("data"));
                if (g.attributeValue("units") != null) {
                    d.setUnits(g.attributeValue("units"));
                }
                sg = d;
            } else {
                continue;
            }
            sg.setSubscript(g.attributeValue("subscript"));
            // Each atomRefs entry must be a known atom id, and a missing attribute gives an
            // S-group with no atoms.
            String refs = g.attributeValue("atomRefs", "").trim();
            for (String r : refs.length() == 0 ? new String[0] : refs.split("\\s+")) {
                MolAtom a = ids.get(r);
                if (a == null) {
                    throw new MolFormatException("Error in MRV: S-group refers to unknown atom " + r);
                }
                m.setSgroupParent(a, sg, true);
            }
        }
        // The dimension is set after all atoms are read, because any single x3 atom switches the
        // whole molecule to 3D.
        m.setDim(threeD ? 3 : 2);
        if ("true".equals(e.attributeValue("absStereo"))) {
            m.setAbsStereo(true);
        }
        return m;
    }

    private MolAtom atom(Element a) throws MolFormatException {
        String el = a.attributeValue("elementType", "C");
        MolAtom at;
        // The atom-list kinds L and NOTL get different fixed atom numbers, and each symbol in
        // atomList is converted with MolAtom.numOf.
        if (el.equals("L") || el.equals("NOTL")) {
            at = new MolAtom(el.equals("L") ? 110 : 238);
            String l = a.attributeValue("atomList", "");
            String[] s = l.trim().length() == 0 ? new String[0] : l.trim().split("\\s+");
            int[] nums = new int[s.length];
            for (int i = 0; i < s.length; i++) {
                nums[i] = MolAtom.numOf(s[i]);
            }
            at.setList(nums);
        } else if (el.equals("SMARTS")) {
            at = new MolAtom(207);
        } else if (el.equals("R")) {
            at = new MolAtom(115);
        } else if (el.equals("*")) {
            at = new MolAtom(117);
        } else {
            // Element symbols other than the special kinds above are created through
            // MdlReader.newAtom.
            at = MdlReader.newAtom(el);
        }
        at.setCharge(intAttr(a, "formalCharge"));
        // The isotope attribute is used when present; otherwise isotopeNumber is used, and 0 when
        // neither exists.
        at.setMassno(a.attributeValue("isotope") != null ? intAttr(a, "isotope") : intAttr(a, "isotopeNumber"));
        at.setRadical(intAttr(a, "radical"));
        at.setAtomMap(intAttr(a, "mrvMap"));
        // rgroupRef is read only for atoms created with the same atom number as the "R" element
        // type.
        if (at.getAtno() == 115) {
            at.setRgroup(intAttr(a, "rgroupRef"));
        }
        at.setQueryAromaticity(intAttr(a, "queryAromaticity"));
        at.setReactionStereo(intAttr(a, "reactionStereo"));
        // The attach and valence settings are applied only when their attributes exist, so the
        // atom's own values stay otherwise.
        if (a.attributeValue("attach") != null) {
            at.setAttach(intAttr(a, "attach"));
        }
        if (a.attributeValue("mrvValence") != null) {
            at.setValenceProp(intAttr(a, "mrvValence"));
        }
        if (a.attributeValue("mrvAlias") != null) {
            at.setAliasstr(a.attributeValue("mrvAlias"));
        }
        if (a.attributeValue("mrvQueryProps") != null) {
            at.setQuerystr(a.attributeValue("mrvQueryProps"));
        }
        // Attributes prefixed qp_ become query properties with the prefix removed. qp_H="2" stores
        // the integer 2 under "H", while a non-numeric value is stored as its string.
        for (org.dom4j.Attribute x : a.attributes()) {
            if (x.getName().startsWith("qp_")) {
                String v = x.getValue();
                String key = x.getName().substring(3);
                try {
                    at.setQProp(key, Integer.parseInt(v));
                } catch (NumberFormatException ex) {
                    at.setQProp(key, v);
                }
            }
        }
        return at;
    }

    /**
     * The value is not trimmed here, though Double.parseDouble itself ignores surrounding
     * whitespace.
     */
    private static double dbl(Element e, String name) throws MolFormatException {
        String v = e.attributeValue(name);
        if (v == null || v.length() == 0) {
            return 0;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Error in MRV: " + name + "=\"" + v + "\" is not a number");
        }
    }

    /**
     * The value is trimmed before parsing, so " 3 " gives 3.
     */
    private static int intAttr(Element e, String name) throws MolFormatException {
        String v = e.attributeValue(name);
        if (v == null || v.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Error in MRV: " + name + "=\"" + v + "\" is not a number");
        }
    }
}
