package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Helpers of the configurations and command lines of the reaction and standardization tools:
 * configuration items, structures given as text or as file paths, the target inputs of a command
 * line, and reading and writing structures with error records.
 * <p>
 * A structure reference has a type: "path" (a file, relative to the configuration's folder),
 * "string" (the structure text itself: SMILES, SMARTS, reaction SMARTS, MDL or MRV text), or
 * none (a path if such a file exists, the structure text otherwise). Query structures are read
 * with SMILES taken as SMARTS.
 */
public class ConfigTools {

    /** Separator of the items of a one-line configuration string. */
    private static final String ITEM_SEPARATOR = "..";

    private ConfigTools() {
    }

    /**
     * A molecule standing for a record that could not be read, carrying the error.
     */
    private static class ReadErrorMolecule extends Molecule {
        private final Exception error;

        ReadErrorMolecule(Exception error) {
            this.error = error;
        }
    }

    // ---- configuration text ----

    /**
     * Tells whether a configuration is an XML document with the given root element.
     */
    public static boolean isXML(String config, String rootName) {
        String s = config.trim();
        if (!s.startsWith("<")) {
            return false;
        }
        int i = 0;
        // skip the declaration, comments and the document type
        while (i < s.length()) {
            int lt = s.indexOf('<', i);
            if (lt < 0) {
                return false;
            }
            int end;
            if (s.startsWith("<?", lt)) {
                end = s.indexOf("?>", lt);
            } else if (s.startsWith("<!--", lt)) {
                end = s.indexOf("-->", lt);
            } else if (s.startsWith("<!", lt)) {
                end = s.indexOf('>', lt);
            } else {
                int e = lt + 1;
                while (e < s.length() && !Character.isWhitespace(s.charAt(e)) && s.charAt(e) != '>'
                       && s.charAt(e) != '/') {
                    e++;
                }
                return s.substring(lt + 1, e).equals(rootName);
            }
            if (end < 0) {
                return false;
            }
            i = end + 1;
        }
        return false;
    }

    /**
     * Splits a one-line configuration string into its items, which are separated by "..". For
     * example "[c:1][H]>>[c:1]Br..s:-charge(ratom(1))" gives the reaction and its rule.
     */
    public static String[] getItems(String s) {
        ArrayList list = new ArrayList();
        int from = 0;
        while (from <= s.length()) {
            int i = s.indexOf(ITEM_SEPARATOR, from);
            if (i < 0) {
                i = s.length();
            }
            String item = s.substring(from, i).trim();
            if (item.length() > 0) {
                list.add(item);
            }
            from = i + ITEM_SEPARATOR.length();
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Splits a configuration into items at any of the delimiter characters; items are trimmed
     * and empty ones left out.
     */
    public static String[] getItems(String s, String delimiters) {
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, delimiters);
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() > 0) {
                list.add(item);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Reads the whole text of a reader, each line ending with "\n", and closes the reader.
     */
    public static String getContent(BufferedReader r) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } finally {
            r.close();
        }
    }

    /**
     * Reads a configuration file and makes it self-contained: in an XML configuration every
     * structure given by a file path (an element with a "Structure" attribute and
     * Type="path", or a "TemplateFile" attribute) is replaced by the file's text (Type="string",
     * "Templates"). Paths are relative to the file's folder. Other configurations are returned
     * as they are.
     *
     * @throws IOException if a file cannot be read or the XML is invalid
     */
    public static String convertStructures(File file) throws IOException {
        String content = getContent(new BufferedReader(new FileReader(file)));
        if (!content.trim().startsWith("<")) {
            return content;
        }
        String dir = file.getAbsoluteFile().getParent();
        Document doc;
        try {
            doc = new SAXReader().read(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        } catch (DocumentException e) {
            throw new IOException("Invalid XML in " + file + ": " + e.getMessage(), e);
        }
        embed(doc.getRootElement(), dir);
        StringWriter w = new StringWriter();
        XMLWriter xw = new XMLWriter(w, OutputFormat.createCompactFormat()) {
            protected String escapeAttributeEntities(String text) {
                // line ends of molfiles must survive attribute value normalisation
                return super.escapeAttributeEntities(text).replace("\r", "&#13;")
                    .replace("\n", "&#10;").replace("\t", "&#9;");
            }
        };
        xw.write(doc);
        xw.flush();
        return w.toString();
    }

    private static void embed(Element e, String dir) throws IOException {
        Attribute structure = e.attribute("Structure");
        Attribute type = e.attribute("Type");
        if (structure != null && type != null && "path".equalsIgnoreCase(type.getValue())) {
            structure.setValue(readFile(structure.getValue(), dir));
            type.setValue("string");
        }
        Attribute templateFile = e.attribute("TemplateFile");
        if (templateFile != null) {
            if (e.attribute("Templates") == null) {
                e.addAttribute("Templates", readFile(templateFile.getValue(), dir));
            }
            e.remove(templateFile);
        }
        for (Iterator it = e.elementIterator(); it.hasNext();) {
            embed((Element) it.next(), dir);
        }
    }

    private static String readFile(String path, String dir) throws IOException {
        return getContent(new BufferedReader(new FileReader(resolve(path, dir))));
    }

    private static File resolve(String path, String dir) {
        File f = new File(path);
        if (!f.isAbsolute() && dir != null) {
            f = new File(dir, path);
        }
        return f;
    }

    // ---- query structures ----

    /**
     * Opens a query structure reference for reading.
     *
     * @param structure the file path or the structure text
     * @param type "path", "string" or null (see the class description)
     * @param dir the folder of relative paths, or null for the working directory
     */
    public static MolImporter getQueryMolImporter(String structure, String type, String dir)
            throws IOException {
        MolImporter mi;
        boolean path;
        if ("path".equalsIgnoreCase(type)) {
            path = true;
        } else if ("string".equalsIgnoreCase(type)) {
            path = false;
        } else {
            path = resolve(structure, dir).isFile();
        }
        if (path) {
            mi = new MolImporter(resolve(structure, dir).getPath());
        } else {
            mi = new MolImporter(new ByteArrayInputStream(structure.getBytes(StandardCharsets.UTF_8)));
        }
        mi.setQueryMode(true);
        return mi;
    }

    /**
     * Reads the first query structure of a reference.
     *
     * @throws IOException if it cannot be read or holds no structure
     */
    public static Molecule getQueryMolecule(String structure, String type, String dir)
            throws IOException {
        MolImporter mi = getQueryMolImporter(structure, type, dir);
        try {
            Molecule m = mi.read();
            if (m == null) {
                throw new MolFormatException("No structure in " + structure);
            }
            return m;
        } finally {
            mi.close();
        }
    }

    /**
     * Reads all query structures of a reference.
     */
    public static Molecule[] getQueryMolecules(String structure, String type, String dir)
            throws IOException {
        MolImporter mi = getQueryMolImporter(structure, type, dir);
        ArrayList list = new ArrayList();
        try {
            Molecule m;
            while ((m = mi.read()) != null) {
                list.add(m);
            }
        } finally {
            mi.close();
        }
        return (Molecule[]) list.toArray(new Molecule[list.size()]);
    }

    // ---- targets ----

    /**
     * Opens a target input: a file name or URL, or else the structure text itself.
     */
    public static MolImporter getTargetMolImporter(String s) throws IOException {
        if (MFileFormatUtil.isURLOrFileName(s)) {
            return new MolImporter(s);
        }
        return new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Opens the target inputs of a command line: each argument not used by the options (a file
     * name, a URL or structure text), or the standard input when there is none.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        ArrayList list = new ArrayList();
        String s;
        while ((s = clq.notUsed()) != null) {
            list.add(s.equals("-") ? new MolImporter(System.in) : getTargetMolImporter(s));
        }
        if (list.isEmpty()) {
            list.add(new MolImporter(System.in));
        }
        return (MolImporter[]) list.toArray(new MolImporter[list.size()]);
    }

    // ---- reading and writing with errors ----

    /**
     * Reads the next structure. With ignoreError, a record that cannot be parsed gives an error
     * record (see {@link #isReadErrorMol}) and reading can go on with the next one.
     *
     * @return the structure, an error record, or null at the end of the input
     * @throws IOException on a read error, or a parse error without ignoreError
     */
    public static Molecule readMol(MolImporter mi, boolean ignoreError) throws IOException {
        try {
            return mi.read();
        } catch (MolFormatException e) {
            if (!ignoreError) {
                throw e;
            }
            mi.skipToNext();
            return new ReadErrorMolecule(e);
        }
    }

    /**
     * Tells whether a molecule returned by {@link #readMol} is an error record.
     */
    public static boolean isReadErrorMol(Molecule m) {
        return m instanceof ReadErrorMolecule;
    }

    /**
     * Returns the error of an error record, null for a real molecule.
     */
    public static Exception getReadErrorMessage(Molecule m) {
        return m instanceof ReadErrorMolecule ? ((ReadErrorMolecule) m).error : null;
    }

    /**
     * Writes a structure. With ignoreError, a structure that cannot be written in the format is
     * reported on the standard error and left out.
     *
     * @throws IOException on a write error, or an export error without ignoreError
     */
    public static void writeMol(Molecule m, MolExporter exporter, boolean ignoreError)
            throws IOException {
        try {
            exporter.write(m);
        } catch (MolExportException e) {
            if (!ignoreError) {
                throw e;
            }
            System.err.println("Cannot write structure: " + e.getMessage());
        }
    }
}
