/*
 * Sends structures, reactions, R-group queries and documents through the exporter and importer,
 * and compares unique SMILES before and after so that atom order and layout do not matter. Further
 * tests cover several records in one stream, going on after a broken record, seeking by record
 * index in a file or through a rewindable wrapper, guessing the format from content, compressed
 * and gzipped input, and the format-string helpers. They also cover the MolFormatException raised
 * on bad molfile and SMARTS text. MolImporter is the entry point throughout, and a null format
 * makes it guess from the text.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MIntegerProp;
import beldetia.util.MolHandler;
import beldetia.util.SmilesCompressor;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.RewindableMDocSource;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Round trips of structures through the formats, format guessing, multi-record input and
 * the error on a broken molfile.
 */
class FormatsTest {

    /** Aromatic, charged, isotopic and stereo structures. */
    private static final String[] SMILES = {
        "c1ccc2ccccc2c1O", "C[N+](C)(C)CC(=O)[O-]", "[13CH3]C([2H])=O", "C[C@H](N)C(=O)O", "F/C=C/Cl",
    };

    /**
     * Unique SMILES serves as a canonical key: equal graphs with equal charges, isotopes and
     * stereo give the same string. trim drops the line ending the writer adds.
     */
    private static String unique(Molecule m) {
        return m.toFormat("smiles:u").trim();
    }

    /**
     * Reads the first structure from the text, guessing the format when fmt is null, and fails the
     * test when nothing is read, so callers always get a molecule.
     */
    private static Molecule read(String text, String fmt) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fmt);
        Molecule m = mi.read();
        assertNotNull(m, "no structure read from " + fmt);
        return m;
    }

    @Test
    void structuresRoundTripThroughEachFormat() throws IOException {
        for (String s : SMILES) {
            Molecule m = MolImporter.importMol(s);
            String u = unique(m);
            // Each output is read back with its format guessed, so this also checks that every
            // format is recognised from its own output.
            for (String fmt : new String[] {"mol", "mol:V3", "sdf", "mrv", "smiles", "cxsmiles", "csmol"}) {
                Molecule back = read(m.toFormat(fmt), null);
                assertEquals(u, unique(back), s + " through " + fmt);
            }
        }
        // A Kekulé ring and its aromatic form must give the same unique SMILES.
        assertEquals(unique(MolImporter.importMol("C1=CC=CC=C1O")), unique(MolImporter.importMol("Oc1ccccc1")));
    }

    @Test
    void cxsmilesKeepsCoordinates() throws IOException {
        Molecule m = MolImporter.importMol("CCO");
        // cxsmiles carries 2D coordinates in its extension, so each atom's x and y must come back
        // within 0.01.
        Molecule back = read(m.toFormat("cxsmiles"), "cxsmiles");
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(m.getAtom(i).getX(), back.getAtom(i).getX(), 0.01);
            assertEquals(m.getAtom(i).getY(), back.getAtom(i).getY(), 0.01);
        }
    }

    @Test
    void reactionsRoundTrip() throws IOException {
        Molecule r = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O");
        assertTrue(r instanceof RxnMolecule);
        String u = unique(r);
        for (String fmt : new String[] {"rxn", "rxn:V3", "rdf", "mrv", "smiles", "csrxn"}) {
            // Read with a guessed format, every reaction format must again give a reaction with
            // two reactants and the same unique SMILES.
            Molecule back = read(r.toFormat(fmt), null);
            assertTrue(back instanceof RxnMolecule, fmt);
            assertEquals(2, ((RxnMolecule) back).getReactantCount(), fmt);
            assertEquals(u, unique(back), fmt);
        }
        // Atom maps survive SMARTS reading: product atoms 0 and 2 keep maps 1 and 3.
        Molecule q = read("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O:3]C", "smarts");
        RxnMolecule rq = (RxnMolecule) q;
        assertEquals(1, rq.getProductCount());
        assertEquals(1, rq.getProduct(0).getAtom(0).getAtomMap());
        assertEquals(3, rq.getProduct(0).getAtom(2).getAtomMap());
        // Writing and re-reading this SMARTS gives the same text again.
        Molecule q2 = read(q.toFormat("smarts"), "smarts");
        assertEquals(q.toFormat("smarts"), q2.toFormat("smarts"));
        // A SMARTS atom with a ring condition is not stored as plain carbon: its atomic number
        // reads 207 and the molecule is a query.
        Molecule s = read("[#6;R1]~[N;H1]", "smarts");
        assertEquals(207, s.getAtom(0).getAtno());
        assertTrue(s.isQuery());
    }

    @Test
    void sdfCarriesDataFieldsRecordByRecord() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(os, "sdf");
        for (int i = 0; i < 3; i++) {
            Molecule m = MolImporter.importMol(SMILES[i]);
            m.setProperty("ID", "rec" + i);
            // A two-line value checks that the SD data field keeps its embedded newline.
            m.setProperty("NOTE", "line one\nline two");
            ex.write(m);
        }
        ex.close();
        String sdf = os.toString("UTF-8");
        // the second record is broken: its bond refers to atom 99
        int second = sdf.indexOf("$$$$") + 5;
        int bonds = sdf.indexOf("  1  2", second);
        String broken = sdf.substring(0, bonds) + " 99  2" + sdf.substring(bonds + 6);
        MolImporter mi = new MolImporter(new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8)));
        // No format is given, so sdf is guessed from the stream content.
        assertEquals("sdf", mi.getFormat());
        Molecule m0 = mi.read();
        assertEquals("rec0", m0.getProperty("ID"));
        assertEquals("line one\nline two", m0.getProperty("NOTE"));
        // The broken record throws with a message that mentions a line. skipToNext then moves past
        // it, rec2 follows, and null marks the end of input.
        MolFormatException e = assertThrows(MolFormatException.class, mi::read);
        assertTrue(e.getMessage().contains("line"), e.getMessage());
        assertTrue(mi.skipToNext());
        assertEquals("rec2", mi.read().getProperty("ID"));
        assertNull(mi.read());
        // All three records are counted, the one that failed included.
        assertEquals(3, mi.getRecordCountMax());
        assertTrue(mi.isEndReached());

        // a file can be sought in both directions; a stream through the rewindable wrapper
        File f = File.createTempFile("formats", ".sdf");
        f.deleteOnExit();
        Files.write(f.toPath(), sdf.getBytes(StandardCharsets.UTF_8));
        // A file path makes the importer rewindable, so seekRecord can move forward to record 2
        // and back to record 1. Record 5 lies past the three records and gives EOFException.
        MolImporter fi = new MolImporter(f.getPath());
        assertTrue(fi.isRewindable());
        fi.seekRecord(2, null);
        assertEquals("rec2", fi.read().getProperty("ID"));
        fi.seekRecord(1, null);
        assertEquals("rec1", ((Molecule) fi.nextDoc().getMainMoleculeGraph()).getProperty("ID"));
        assertThrows(EOFException.class, () -> fi.seekRecord(5, null));
        // A stream importer wrapped in RewindableMDocSource can likewise seek to record 2 and then
        // back to record 0.
        MDocSource src = new RewindableMDocSource(new MolImporter(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.UTF_8))), 10);
        src.seekRecord(2, null);
        src.seekRecord(0, null);
        assertEquals("rec0", ((Molecule) src.nextDoc().getMainMoleculeGraph()).getProperty("ID"));
    }

    @Test
    void brokenMolfileRaisesFormatException() {
        String mol = "name\n  prog\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.0000    0.0000    x.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\nM  END\n";
        MolFormatException e = assertThrows(MolFormatException.class, () -> MolImporter.importMol(mol));
        assertTrue(e.getMessage().contains("line 6"), e.getMessage());
        // An unknown format name already fails in the exporter's constructor.
        assertThrows(MolFormatException.class, () -> new MolExporter(new ByteArrayOutputStream(), "nosuchformat"));
    }

    @Test
    void brokenSmartsRaisesFormatException() {
        assertThrows(MolFormatException.class, () -> read("[", "smarts"));
        // MolHandler with the flag set rejects an unbalanced bracket and an unclosed parenthesis
        // in the same way.
        assertThrows(MolFormatException.class, () -> new MolHandler("C!=[", true));
        assertThrows(MolFormatException.class, () -> new MolHandler("C(", true));
    }

    @Test
    void substitutedAromaticAtomLosesItsHydrogen() throws IOException {
        // as the reactor puts a substituent on a ring atom of a read structure
        Molecule m = MolImporter.importMol("Cc1ccccc1");
        // In Cc1ccccc1, atom 1 is the ring carbon bearing the methyl, so atom 4 is the para
        // carbon, which has one implicit hydrogen.
        MolAtom ring = m.getAtom(4);
        assertEquals(1, ring.getImplicitHcount());
        MolAtom br = new MolAtom(35);
        m.add(br);
        m.add(new MolBond(ring, br, 1));
        // Adding the bond alone lowers the implicit hydrogen count, with no explicit
        // recalculation, and the result matches para-bromotoluene.
        assertEquals(0, ring.getImplicitHcount());
        assertEquals(unique(MolImporter.importMol("Cc1ccc(Br)cc1")), unique(m));
    }

    @Test
    void rgroupQueryRoundTrip() throws IOException {
        RgMolecule rg = new RgMolecule();
        Molecule root = MolImporter.importMol("c1ccccc1C");
        // The methyl carbon, atom 6, is given atomic number 115 and R-group 1; after the round
        // trip it must still carry R-group 1.
        root.getAtom(6).setAtno(115);
        root.getAtom(6).setRgroup(1);
        rg.setRoot(root);
        MdlReader.addRgroupMember(rg, 1, MolImporter.importMol("Cl"));
        MdlReader.addRgroupMember(rg, 1, MolImporter.importMol("OC"));
        // The R-logic range of the first group must come back as "1-3" in both rgf and mrv.
        rg.setRlogicRange(0, "1-3");
        for (String fmt : new String[] {"rgf", "mrv"}) {
            Molecule back = read(rg.toFormat(fmt), null);
            assertTrue(back instanceof RgMolecule, fmt);
            RgMolecule b = (RgMolecule) back;
            assertEquals(1, b.getRgroupCount(), fmt);
            assertEquals(1, b.getRgroupId(0), fmt);
            assertEquals(2, b.getRgroupMemberCount(0), fmt);
            assertEquals("1-3", b.getRlogicRange(0), fmt);
            assertEquals(7, b.getRoot().getAtomCount(), fmt);
            assertEquals(1, b.getRoot().getAtom(6).getRgroup(), fmt);
        }
    }

    @Test
    void mrvDocumentKeepsGraphicsAndProperties() throws IOException {
        Molecule m = MolImporter.importMol("CCO");
        MDocument d = new MDocument(m);
        MPolyline arrow = new MPolyline(new MPoint(0, 0, 0), new MPoint(3, 0, 0));
        arrow.setArrowFlags(MPolyline.HEAD, 0);
        arrow.setArrowLength(MPolyline.HEAD, 0.5);
        arrow.setArrowWidth(MPolyline.HEAD, 0.25);
        d.addObject(arrow);
        MTextBox t = new MTextBox();
        t.addString("note");
        d.addObject(t);
        // A string property on the document and an integer GUI property are both expected back
        // from mrv.
        d.properties().setString("beldetia.string.ctransform3d", "[1, 0, 0, 0]");
        MPropertyContainer gui = new MPropertyContainer();
        gui.set("windowwidth", new MIntegerProp(640));
        d.setGUIProperyContainer(gui);
        // The export is taken from m, which the document wraps, and the arrow, text box and
        // properties must still come back when it is read.
        String mrv = m.toFormat("mrv");
        MolImporter mi = new MolImporter(new ByteArrayInputStream(mrv.getBytes(StandardCharsets.UTF_8)), "mrv");
        // readDoc returns the whole document, while the GUI properties come back separately
        // through getGlobalProperties.
        MDocument back = mi.readDoc(null, null);
        assertEquals(unique(m), unique((Molecule) back.getMainMoleculeGraph()));
        MPolyline a = null;
        MTextBox tb = null;
        // Objects are picked out by type rather than position, so their order in the output does
        // not matter.
        for (int i = 0; i < back.getObjectCount(); i++) {
            MObject o = back.getObject(i);
            if (o instanceof MTextBox) {
                tb = (MTextBox) o;
            } else if (o instanceof MPolyline) {
                a = (MPolyline) o;
            }
        }
        assertNotNull(a);
        DPoint3 end = a.getPoint(1).getLocation();
        assertEquals(3.0, end.x, 1e-9);
        assertEquals(0.5, a.getArrowLength(MPolyline.HEAD), 1e-9);
        assertNotNull(tb);
        assertEquals("note", tb.getText());
        assertEquals("[1, 0, 0, 0]", back.properties().getString("beldetia.string.ctransform3d"));
        assertEquals(new MIntegerProp(640), mi.getGlobalProperties().get("windowwidth"));
    }

    @Test
    void formatsAreGuessedAndCompressedInputIsRead() throws IOException {
        Molecule m = MolImporter.importMol("CC(=O)Nc1ccc(O)cc1");
        // Each sample must be recognised from its content alone, with no file name to go by.
        String[][] cases = {
            {m.toFormat("mol"), "mol"}, {m.toFormat("sdf"), "sdf"}, {m.toFormat("mrv"), "mrv"},
            {"CCO\nCCN\n", "smiles"}, {"[#6]~[#7]", "smarts"}, {m.toFormat("csmol"), "csmol"},
        };
        for (String[] c : cases) {
            MolInputStream mis = new MolInputStream(new ByteArrayInputStream(c[0].getBytes(StandardCharsets.UTF_8)));
            assertEquals(c[1], mis.getFormat());
        }
        byte[] plain = m.toFormat("mol").getBytes(StandardCharsets.UTF_8);
        // COMPRESS must shrink the molfile and DECOMPRESS must restore it byte for byte; a mode of
        // 0 passes it through unchanged.
        byte[] packed = MdlCompressor.convert(plain, MdlCompressor.COMPRESS);
        assertTrue(packed.length < plain.length);
        assertEquals(new String(plain, "UTF-8"), new String(MdlCompressor.convert(packed, MdlCompressor.DECOMPRESS), "UTF-8"));
        assertEquals(new String(plain, "UTF-8"), new String(MdlCompressor.convert(plain, 0), "UTF-8"));
        SmilesCompressor sc = new SmilesCompressor();
        byte[] smi = "CC(=O)Nc1ccc(O)cc1".getBytes(StandardCharsets.UTF_8);
        // The SMILES compressor must likewise shrink the string and give back the same text.
        assertTrue(sc.compress(smi).length < smi.length);
        assertEquals("CC(=O)Nc1ccc(O)cc1", new String(sc.decompress(sc.compress(smi)), StandardCharsets.UTF_8));

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(gz);
        z.write("CCO\nc1ccccc1\n".getBytes(StandardCharsets.UTF_8));
        z.close();
        // The gzipped stream comes with no format. The importer must unpack it and guess smiles,
        // read two molecules with 3 and 6 atoms, and then report that there is no further record
        // to skip.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(gz.toByteArray()));
        assertEquals("smiles", mi.getFormat());
        assertEquals(3, mi.read().getAtomCount());
        assertEquals(6, mi.read().getAtomCount());
        assertFalse(mi.skipRecord());

        // "sdf:-a" splits at the colon into the format and its options, and a file name can carry
        // its format string in braces after it.
        assertEquals("sdf", MFileFormatUtil.splitFormatAndOptions("sdf:-a")[0]);
        assertEquals("-a", MFileFormatUtil.splitFormatAndOptions("sdf:-a")[1]);
        assertEquals("smiles:u", MFileFormatUtil.splitFileAndOptions("x.smi{smiles:u}")[1]);
        // A .sma name yields smarts, while a .sdf name yields null.
        assertEquals("smarts", MFileFormatUtil.getUnguessableFormat("q.sma"));
        assertNull(MFileFormatUtil.getUnguessableFormat("q.sdf"));
        // A bare SMILES string must not be taken for a URL or a file name.
        assertFalse(MFileFormatUtil.isURLOrFileName("CCO"));
    }

    @Test
    void threeDimensionalInputIsRead() throws IOException {
        // The XYZ text lists only the atom count, a title and coordinates; there are no bonds in
        // it, so the reader must derive the two O–H bonds itself and keep the structure 3D.
        Molecule w = read("3\nwater\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n", null);
        assertEquals(3, w.getDim());
        assertEquals(2, w.getBondCount());
        // The same water as PDB HETATM records, with no CONECT lines, must also give three atoms
        // and two bonds.
        String pdb = "HETATM    1  O   HOH A   1       0.000   0.000   0.000  1.00  0.00           O\n"
            + "HETATM    2  H1  HOH A   1       0.960   0.000   0.000  1.00  0.00           H\n"
            + "HETATM    3  H2  HOH A   1      -0.240   0.930   0.000  1.00  0.00           H\nEND\n";
        Molecule p = read(pdb, null);
        assertEquals(3, p.getAtomCount());
        assertEquals(2, p.getBondCount());
    }
}
