/*
 * Static helpers for the servlets. They cut parameters out of delimited request text, read
 * one-character yes/no options, turn molecules into text and text into molecules, and split
 * separated lists. Export has two layouts: one exporter stream for all molecules, or one record
 * per molecule, each ending in "{OUTMOL_STOP}". createConnectionHandler also makes the new handler
 * the static connection of JChemCached, so JChemCached calls made after it use that connection.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JcUtil {

    private JcUtil() {}

    /**
     * Returns the text between the end of the first occurrence of start and the first occurrence
     * of stop. stop is searched from the beginning of data, not from after start. For example,
     * data "<x>1</x>" with start "<x>" and stop "</x>" gives "1".
     */
    public static String extractParam(String data, String start, String stop) {
        int startPos = data.indexOf(start)+start.length();
        int stopPos = data.indexOf(stop);
        return data.substring(startPos, stopPos);
    }
    
    /**
     * Lower-cases both strings, so the lookup ignores case. It returns the single character that
     * directly follows the first match of optionName, or null when options is null or the name is
     * absent. For example, options "Check:Y" with name "check:" gives 'y'. A name at the very end
     * of options leaves no character, and substring then throws StringIndexOutOfBoundsException.
     */
    static char[] getOptionValue(String options, String optionName) {
        if (options == null) return null;
        options = options.toLowerCase();
        optionName = optionName.toLowerCase();
        int startIx = options.indexOf(optionName);
        if (startIx < 0) return null;
        int optIx = startIx + optionName.length();
        String optString = options.substring(optIx, optIx+1);
        char[] carr = new char[1];
        carr[0] = optString.toCharArray()[0];
        return carr;
    }
    
    /**
     * Because getOptionValue lower-cases the text, 'Y' and 'N' are accepted too. Any other
     * character throws IllegalArgumentException; the return after that call is never reached.
     */
    static boolean getBooleanOptionValue(String options, String optionName, boolean defaultValue) {
        char[] carr = getOptionValue(options, optionName);
        if (carr == null) {
            return defaultValue;
        }
        switch (carr[0]) {
        case 'y': return true;
        case 'n': return false;
        default:
            throwBadOptionValueException(carr, optionName);
            return false;
        }
    }

    static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Option " + new String(carr) + " for " + optionName);
    }
    
    public static final String extractNormalizedParam(String data, int start, int stop) {
        return checkNormalizeNullParam(data.substring(start, stop));
    }
    
    /**
     * Treats an empty string and the literal text "null" the same as a missing value, so callers
     * need only a null check.
     */
    public static final String checkNormalizeNullParam(String param) {
        if (param == null) return null;
        if (param.length() == 0 || param.equals("null")) return null;
        return param;
    }

    public static final String exportMolecules(Object molecules, String outFormat) throws Exception {
        return exportMolecules(molecules, outFormat, false, null);
    }
    
    public static final String exportMolecules(Object molecules, String outFormat, boolean separateOutMols) throws Exception {
        return exportMolecules(molecules, outFormat, separateOutMols, null);
    }

    /**
     * productIds may be given only in separate-record mode. For a Molecule, any productIds are
     * ignored. For an object that is neither a Molecule nor a Molecule[], the result is null.
     */
    public static final String exportMolecules(Object molecules, String outFormat, boolean separateOutMols, String[] productIds) throws Exception {
        if (productIds != null && !separateOutMols) {
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        }
        if (molecules instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])molecules;
            // Each record is the molecule in outFormat, optionally followed by "{molprop}" and its
            // id, then "{OUTMOL_STOP}". Two molecules with ids P1 and P2 give
            // "M1{molprop}P1{OUTMOL_STOP}M2{molprop}P2{OUTMOL_STOP}". productIds is read by
            // molecule index, so it needs at least as many entries as mols.
            if (separateOutMols) {
                StringWriter stwriter = new StringWriter();
                for(int ix = 0; ix < mols.length; ix++) {
                    stwriter.write(mols[ix].toFormat(outFormat));
                    if (productIds != null) {
                        stwriter.write("{molprop}");
                        stwriter.write(productIds[ix]);
                    }
                    stwriter.write("{OUTMOL_STOP}");
                }
                return stwriter.toString();
            } else {
                // A single exporter writes all molecules into one buffer, which is then decoded as
                // US-ASCII.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                for(int ix = 0; ix < mols.length; ix++) {
                    exporter.write(mols[ix]);
                }
                return new String(bout.toByteArray(), "US-ASCII");
            }
        } else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule)molecules;
            if (separateOutMols) {
                return mol.toFormat(outFormat)+"{OUTMOL_STOP}";
            } else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                exporter.write(mol);
                return new String(bout.toByteArray(), "US-ASCII");
            }
        } else {
            return null;
        }
    }

    /**
     * Encodes the text as US-ASCII and reads molecules until the importer returns null. isSmart
     * switches the importer to query mode before the first read, so every molecule is parsed in
     * the same mode. Input that yields no molecule gives an empty array.
     */
    public static final Molecule[] importMolecules(String structure, boolean isSmart) throws Exception {
        ArrayList molList = new ArrayList();
        ByteArrayInputStream instream = new ByteArrayInputStream(structure.getBytes("US-ASCII"));
        MolImporter importer = new MolImporter(instream);
        importer.setQueryMode(isSmart);
        Molecule mol = importer.read();
        while (mol != null) {
            molList.add(mol);
            mol = importer.read();
        }
        return (Molecule[])molList.toArray(new Molecule[molList.size()]);
    }
    
    /**
     * separator is a set of delimiter characters, as StringTokenizer uses it, and empty tokens are
     * skipped. The result is null both for null input and for input with no tokens, such as "" or
     * ",,".
     */
    public static String[] parseStringList(String str, String separator) {
        if (str == null) return null;
        ArrayList strList = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(str, separator); 
        while (tokenizer.hasMoreTokens()) {
            strList.add(tokenizer.nextToken());
        }
        if (strList.size() == 0) return null;
        return (String[])strList.toArray(new String[strList.size()]);
    }

    /**
     * Unlike parseStringList, this returns an empty array when there are no tokens. Empty tokens
     * are skipped, so "1,2,,3" with "," gives {1, 2, 3}. A token that is not a plain integer, such
     * as " 2" with a space, makes Integer.parseInt throw NumberFormatException.
     */
    public static int[] parseIntList(String str, String separator) {
        if (str == null) return null;
        ArrayList intList = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(str, separator); 
        while (tokenizer.hasMoreTokens()) {
            intList.add(tokenizer.nextToken());
        }
        int[] intArray = new int[intList.size()];
        for(int ix = 0; ix < intList.size(); ix++) {
            intArray[ix] = Integer.parseInt((String)intList.get(ix));
        }
        return intArray;
    }

    public static ConnectionHandler createConnectionHandler(String userId, String jcpTableName) throws Exception {
        ConnectionHandler ch = JChemCached.createConnectionHandler(userId, jcpTableName);
        JChemCached.setConnectionStatic(ch);
        return ch;
    }

}
