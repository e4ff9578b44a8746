/*
 * Serves a byte-stream request protocol for a chemistry database cartridge. process gathers a
 * request until the record stop marker arrives, then dispatches on the command prefix to
 * conversion, standardization, property, similarity or version handlers and writes their text or
 * bytes to the output. Property requests parse a marker-delimited settings block into a
 * MolPropQueryParams, standardize each molecule in place, and emit a marker-delimited record of
 * structure, SMILES, formula, weight, hash code, flags, fingerprint ints, user column values and
 * descriptor data. Batch requests parse one settings header, then stream entries ended by two
 * underscores and write one record per entry. Standardizers are borrowed from the shared Pools,
 * and fingerprint makers from a static cache keyed by MolPropQueryParams.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MdlCompressor;
import beldetia.formats.MolConverter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.profiling.InsertProfile;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.file.FileInfo;
import beldetia.marvin.modules.CxsmilesExport;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.Similarity;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This particular servlet accepts the following methods: 
 * molconvert - converts molecules from one format to another
 * standardize - standardizes molecule with the standardizer
 * getSimilarity, getMdSimilarity - creates fingerprints or descriptors and calculates similarity
 * getmolweight, getmolformula - calculates the weight or formula of a molecule
 * getMolProps - Converts molecule into many molecular properties
 */
public class JChemMisc extends  JChemServletBase {

    // logging
    private static final Log log = LogFactory.getLog(JChemMisc.jChemMiscClass != null ? JChemMisc.jChemMiscClass : (JChemMisc.jChemMiscClass = classForName("beldetia.jchem.cartridge.servlets.JChemMisc")));
    
    /**
     * Largest request size seen so far, in bytes, starting at 4096. process and the batch readers
     * size new buffers from it and raise it when a buffer grows. The array object is also the lock
     * that every read and write of the value synchronizes on, so concurrent requests see a
     * consistent value.
     */
    private static int[] molpropBufferSize = new int[]{1024*4};
    
    /**
     * FP maker cache maps and array of FP settings to a combined FP maker 
     */
    private static CombinedFpMakerCache fpMakerCache = new CombinedFpMakerCache();
    
    
    ////////////////////////////////////////////////////////////////////////////
    ///////// public methods - for servlet operation
    ////////////////////////////////////////////////////////////////////////////

    /*
     * Reads the request until the record stop marker arrives and dispatches it
     * by its command prefix. Batch requests take over the rest of the stream.
     */
    public void process(InputStream in, OutputStream out) throws Exception {
        // Chunk size for each read. The chunks are appended to bout, which keeps the whole
        // request.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bout = null;
        synchronized (molpropBufferSize) {
            // Starting capacity is the largest request size seen so far.
            bout = new ByteArrayOutputStream(molpropBufferSize[0]);
        }
        int readCountSum = 0;
        // Each chunk is appended, and then the whole request is checked again for the stop marker.
        // A command is not dispatched until the marker has arrived, so a request split across
        // several reads is handled as one.
        for (int readCount = in.read(buffer); readCount != -1; readCount = in.read(buffer)) {
            readCountSum += readCount;
            bout.write(buffer, 0, readCount);
            synchronized (molpropBufferSize) {
                if (molpropBufferSize[0] < bout.size()) {
                    molpropBufferSize[0] = bout.size();
                }
            }
            // The full accumulated bytes are decoded as US-ASCII on each pass, so the marker is
            // found even when it straddles two chunks.
            String data = new String(bout.toByteArray(), "US-ASCII");
            if (data.indexOf("{JCARTMIS~CRECORD_STOP}__") != -1) {
                // Prefix tests go from the longest to the shortest command that share a start.
                // getMolPropsSingle and both batch forms must be tested before getMolProps, and
                // getMolPropsBatchWithRowid before getMolPropsBatch, or the shorter prefix would
                // capture them. Single records are parsed without looking for several molecules.
                if (data.startsWith("getMolPropsSingle")) {
                    data = payload(data, "getMolPropsSingle");
                    out.write(getMolProps(data, false).getBytes());
                }
                else {
                    if (data.startsWith("getMolPropsBatchWithRowid")) {
                        // For batch commands the stop marker sits right after the command name.
                        // Any bytes already read beyond it are replayed before the rest of the
                        // stream. The batch handler owns the stream to its end, so process
                        // returns.
                        InputStream[] efBuffer = createExhaustFirstBuffer("getMolPropsBatchWithRowid".length(), bout.toByteArray());
                        processMolPropsBatch(efBuffer, in, out, true);
                        return;
                    }
                    if (data.startsWith("getMolPropsBatch")) {
                        InputStream[] efBuffer = createExhaustFirstBuffer("getMolPropsBatch".length(), bout.toByteArray());
                        processMolPropsBatch(efBuffer, in, out, false);
                        return;
                    }
                    // Weight and formula both go through getMolProp, which standardizes the
                    // structure before calculating.
                    if (data.startsWith("getmolweight")) {
                        data = payload(data, "getmolweight");
                        out.write(getMolProp("weight", data).getBytes());
                    }
                    else if (data.startsWith("getmolformula")) {
                        data = payload(data, "getmolformula");
                        out.write(getMolProp("formula", data).getBytes());
                    }
                    else if (data.startsWith("getMolProps")) {
                        data = payload(data, "getMolProps");
                        // getMolProps without a suffix may carry several molecules in one
                        // structure field. Each molecule yields one record ended by
                        // {MOLPROPS_END}.
                        out.write(getMolProps(data, true).getBytes());
                    }
                    else if (data.startsWith("molconvert")) {
                        data = payload(data, "molconvert");
                        out.write(molconvert(data));
                    }
                    else if (data.startsWith("getMdSimilarity")) {
                        data = payload(data, "getMdSimilarity");
                        out.write(getSimilarity(data, true).getBytes());
                    }
                    else if (data.startsWith("getSimilarity")) {
                        data = payload(data, "getSimilarity");
                        out.write(getSimilarity(data, false).getBytes());
                    }
                    else if (data.indexOf("STRDXML_STOP") != -1) {
                        data = payload(data, "");
                        out.write(standardize(data).getBytes());
                    }
                    else if (data.indexOf("JChemVer") != -1) {
                        out.write(getJChemVersion().getBytes());
                    }
                    else if (data.indexOf("ToolVer") != -1) {
                        out.write(getToolVersions().getBytes());
                    }
                }
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////

    /*
     * Strips the command prefix and the record stop marker from the request.
     */
    private String payload(String data, String prefix) {
        // Assumes the data begins with the prefix and ends with the stop marker. Example: for
        // getmolweight followed by the structure text and the marker, only the structure text
        // remains.
        return data.substring(prefix.length(), data.length() - "{JCARTMIS~CRECORD_STOP}__".length());
    }
    
    /**
     * Skips the command prefix and the stop marker that follows it, then wraps the remaining
     * already-read bytes in a stream. The stream is held in a one-element array so read can clear
     * the slot once it is drained and fall through to the live input.
     */
    private InputStream[] createExhaustFirstBuffer(int startIx, byte[] buf) {
        startIx += "{JCARTMIS~CRECORD_STOP}__".length();
        InputStream[] efBuffer = new InputStream[1];
        ByteArrayInputStream bis = new ByteArrayInputStream(buf, startIx, buf.length-startIx);
        efBuffer[0] = bis;
        return efBuffer;
    }    
    /* bulk function to calculate descriptors
     */
    private void processMolPropsBatch(InputStream[] exhaustFirst, InputStream in, OutputStream out, boolean withRowid) throws Exception {
        // one time initialize: the data passed contains the information about 
                // what descriptor is passed
                
        byte[] buf;
        // The settings header is read byte by byte into buf until {end_JChem_SOAP_params}__
        // appears. Bytes come first from the replayed buffer, then from the live stream.
        synchronized (molpropBufferSize) {
            buf = new byte[molpropBufferSize[0]];
        }
        
        int bCounter=0;
        boolean firstInitRead = true;
        MolPropQueryParams molPropQueryParams = null;
        
        int b;

        while((b = read(exhaustFirst, in)) != -1) {
            // requireBufferSize receives the write index before each byte is stored. When the
            // buffer it returns is longer than the shared size, the shared size is raised so later
            // requests start at that length.
            buf = requireBufferSize(buf, bCounter);
            
            synchronized (molpropBufferSize) {
                if (buf.length>molpropBufferSize[0]) {
                    molpropBufferSize[0] = buf.length;
                    trace("New molpropBufferSize="+molpropBufferSize[0]);
                }
            }
            buf[bCounter] = (byte)b;
            if (firstInitRead) {
                // The header read so far is decoded after each byte to look for the end marker.
                // Reading stops on the marker's last byte, so the entry loop starts exactly at the
                // first entry.
                String data = new String(buf, 0, bCounter+1);
                int initDataEndPos = data.indexOf("{end_JChem_SOAP_params}__");
                if (initDataEndPos != -1) {
                    // Only the text before the end marker is parsed as settings.
                    data = new String(buf, 0, initDataEndPos);
                    firstInitRead = false;
                    molPropQueryParams = initMolPropsBatchQuery(data);
                    break;
                }
                else {
                    bCounter++;
                    continue;
                }                
            }
        }       

        // The same replay stream and input continue into the entry loop, so entries already
        // buffered by process are still read.
        processMolPropsBatchQuery(molPropQueryParams, exhaustFirst, in, out, withRowid);
    }
    
    /**
     * Returns the next byte from the replayed buffer while it has any, then from the live stream.
     * Once the buffer returns -1, its slot is set to null so later calls go straight to in.
     * Returns -1 only when both are exhausted.
     */
    private int read(InputStream[] exhaustFirst, InputStream in) throws IOException {
        int b;
        if (exhaustFirst[0] != null) {
            b = exhaustFirst[0].read();
            if (b != -1) {
                return b;
            }
            else {
                exhaustFirst[0] = null;
            }
        }
        return in.read();
    }

    /**
     * Streams batch entries, each ended by two underscores; with rowids an entry has the form
     * rowid+_structure. Each parsed entry produces rowid{ROWID_END} (with rowids), then the
     * property record and {MOLPROPS_END}, written as ASCII as soon as the entry ends. The settings
     * in molPropQueryParams are reused for every entry.
     */
    private void processMolPropsBatchQuery(MolPropQueryParams molPropQueryParams, InputStream[] exhaustFirst, InputStream in,
                                            OutputStream out, boolean withRowid) throws Exception {
        byte[] buf;
        synchronized (molpropBufferSize) {
            buf = new byte[molpropBufferSize[0]];
        }

        int bCounter=0; // End marker of an entry is "__"

        int b;
        // Entries are read until the stream ends; there is no other end-of-batch marker.
        while ((b = read(exhaustFirst, in)) != -1) {
            buf = requireBufferSize(buf, bCounter);
            synchronized (molpropBufferSize) {
                if (buf.length>molpropBufferSize[0]) {
                    molpropBufferSize[0] = buf.length;
                    trace("New molpropBufferSize="+molpropBufferSize[0]);
                }
            }
            buf[bCounter] = (byte)b;

            // The first pair of consecutive underscores ends the entry, so entry text must not
            // contain __ itself. Example: the bytes CCO__ reach bCounter 4 with buf[3] and buf[4]
            // both '_', and the entry is CCO.
            if (bCounter>0 && buf[bCounter-1] == '_' && buf[bCounter] == '_') {
                String rowid = null;
                String struct = null;
                String result = "";
                String batchEntry = new String(buf, 0, bCounter-1, "ASCII"); //-1 drops the first byte of the end marker
                if (withRowid) {
                    // The rowid ends at the first +_, and the structure starts two characters
                    // later. Example: AAAB+_CCO gives rowid AAAB and structure CCO.
                    int rowidEndIx = batchEntry.indexOf("+_");
                    rowid = batchEntry.substring(0, rowidEndIx);
                    struct = batchEntry.substring(rowidEndIx+2);
                }
                else {
                    struct = batchEntry;
                }
                String mprops = null;
                // A structure that cannot be parsed raises MolFormatException. With
                // haltOnBadFormat this ends the batch. Otherwise the entry is dropped and no
                // record, not even its rowid, is written for it.
                try {
                    mprops = getMolProps(molPropQueryParams, struct);
                } catch(MolFormatException molFormatException) {
                    if (molPropQueryParams.isHaltOnBadFormat()) {
                        throw molFormatException;
                    }
                    else {
                        bCounter = 0;
                        continue;
                    }
                }
                if (withRowid) {
                    result = rowid + "{ROWID_END}";
                }
                // result starts empty, so without rowids the output holds only the record and its
                // end marker.
                result += mprops + "{MOLPROPS_END}";
                out.write(result.getBytes("ASCII"));
                // Resetting the index reuses buf from the start for the next entry.
                bCounter = 0;
                continue;
            }
            bCounter++;

        }

    }    

    /**
     * Parses the batch settings header. Layout: standardizer XML, {STRDXML_STOP}, a
     * three-character standardization parameter, a three-character compression flag, then fp bit
     * count;bits per pattern;pattern length;structural column count;flags;haltOnBadFormat.
     * Marker-delimited blocks follow for the structural fingerprint config, user column map, table
     * type and descriptor info. The flags and halt tokens come in the reverse order of the
     * single-record form in getMolProps.
     */
    private MolPropQueryParams initMolPropsBatchQuery(String initData) {
        int idx = initData.indexOf("{STRDXML_STOP}");
        String strdXML = initData.substring(0, idx);
        int paramStartPos = idx + "{STRDXML_STOP}".length();
        // Three-character flags are compared with tru; any other value counts as false. Example:
        // {STRDXML_STOP}trufal512;2;6;0;null;true{STRFPCONFIG_START} gives parameter tru, no
        // compression, fpProps [512, 2, 6], no structural columns, null flags, and halt on bad
        // format.
        String param = initData.substring(paramStartPos, paramStartPos+3);
        int comprFlagStartPos = paramStartPos + 3;
        int comprFlagEndPos = comprFlagStartPos + 3;
        String comprFlag = initData.substring(comprFlagStartPos, comprFlagEndPos);
        int smilesAndFpPropsStartPos = initData.indexOf("{STRFPCONFIG_START}");

        // The numeric tokens start right after the compression flag and end where
        // {STRFPCONFIG_START} begins.
        String smilesAndFpProps = initData.substring(comprFlagEndPos, smilesAndFpPropsStartPos);
        StringTokenizer st = new StringTokenizer(smilesAndFpProps, ";");
        int[] fp_props = new int[]{Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken())};
        int nrStructFPCols = Integer.parseInt(st.nextToken());
        String flags = st.nextToken();
        // The literal text null stands for no flags.
        if (flags.equals("null")) { flags = null; }
        
        // Boolean parsing yields true only for the text true, ignoring case; anything else is
        // false.
        boolean haltOnBadFormat = new Boolean(st.nextToken());
        
        int structFpConfigStartPos = smilesAndFpPropsStartPos + "{STRFPCONFIG_START}".length();
        int structFpConfigEndPos = initData.indexOf("{USERDEFCOLMAP_START}");
        String structFPConfig = initData.substring(structFpConfigStartPos, structFpConfigEndPos);
        
        int userDefinedColMapStart = structFpConfigEndPos + "{USERDEFCOLMAP_START}".length();
        int userDefinedColMapEnd = initData.indexOf("{USERDEFCOLMAP_STOP}");
        String userDefinedColMapString = initData.substring(userDefinedColMapStart, userDefinedColMapEnd);
        
        // The table type and descriptor blocks are located by search rather than by position, so
        // only their markers are fixed.
        int tableTypeStart = initData.indexOf("{TABLE_TYPE_START}") + "{TABLE_TYPE_START}".length();
        int tableTypeStop = initData.indexOf("{TABLE_TYPE_STOP}");
        String tableTypeString = initData.substring(tableTypeStart, tableTypeStop);
        int tableType = Integer.parseInt(tableTypeString);

        
        int molDescInfoStart = initData.indexOf("{MOLDESC_INFO_START}") + "{MOLDESC_INFO_START}".length();
        int molDescInfoStop = initData.indexOf("{MOLDESC_INFO_STOP}");
        String molDescString = initData.substring(molDescInfoStart, molDescInfoStop);

        MolPropQueryParams mpqp = new MolPropQueryParams();
        mpqp.setTableType(tableType);
        mpqp.setStdrConfig(strdXML);
        mpqp.setStdrConfigParam(param);
        mpqp.setFpProps(fp_props);
        mpqp.setCompressTarget(comprFlag.equals("tru"));
        mpqp.setNrStructFPCols(nrStructFPCols);
        mpqp.setStructFPConfig(structFPConfig);
        mpqp.setFlags(flags);
        mpqp.setHaltOnBadFormat(haltOnBadFormat);
        mpqp.setUserDefColMap(OptUtil.createField2ColNameMap(userDefinedColMapString));
        
        // Descriptor name/config pairs go into the params' descriptor map.
        processMolDescInputData(molDescString, mpqp);
        return mpqp;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Actual query execution methods
    ////////////////////////////////////////////////////////////////////////////////

    /*
     * Convert a molecule with molconvert
    */
    private byte[] molconvert(String data) throws Exception {

        // The request is the structure text, then {format}, then a format string. Example:
        // CCO{format}smiles converts CCO to SMILES.
        int ixMolfileEnd = data.indexOf("{format}");
        int ixFormatStart = ixMolfileEnd+"{format}".length();

        String molfile = data.substring(0, ixMolfileEnd);
        String format = data.substring(ixFormatStart);

        byte[] res = null;

        // Failures are traced with the input structure and rethrown unchanged.
        try {
            res = molconvert(molfile.getBytes(), format);
        }
        catch (Exception mfe) {
            trace("Problem converting "+molfile);
            throw mfe;
        }

        return res;

    }

    /**
     * Runs MolConverter over in-memory input and output. The format string is split on whitespace
     * into argument tokens, as in the inline example.
     */
    private byte[] molconvert(byte[] query, String format) throws MolFormatException, IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ByteArrayInputStream bais = new ByteArrayInputStream(query);

        StringTokenizer st = new StringTokenizer(format); //Sth like "sdf -n(assign4Drings true)"
        ArrayList alist = new ArrayList();
        while (st.hasMoreTokens()) {
            alist.add(st.nextToken());
        }
        String[] args = (String[])alist.toArray(new String[alist.size()]);
        MolConverter mc = MolConverter.createMolConverter(bais, baos, args, null, null); //Objects of this class can convert a given input (with a given format)
                                                                                        //to a given output (with a given format).
        try {
            if (mc != null) {
                mc.convert();
            }
        }
        catch(java.lang.InternalError ie) {
            // An InternalError that mentions X11 becomes a RuntimeException telling the operator
            // to restart the server with java.awt.headless set to true.
            if (ie.getMessage().indexOf("X11")!=-1) {
                throw new RuntimeException("To enable image generation, restart Tomcat with the system property 'java.awt.headless' set to 'true'");
            }
        }
        
        // For any format containing smiles, in any letter case, trailing CR and LF bytes are
        // removed so the result holds only the SMILES text.
        if (format.toLowerCase().indexOf("smiles") != -1) {
            // strip newline at end
            byte[] ba = baos.toByteArray();
            // Scans back from the last byte over CR and LF; ix ends one past the last kept byte.
            // Example: the bytes C, C, O, LF stop the scan at index 2, ix becomes 3, and CCO is
            // returned. Output made only of line breaks gives ix 0 and an empty result.
            int ix = ba.length-1;
            while (ix > -1) {
                if (ba[ix] == 10 || ba[ix] == 13) {
                    ix--;
                    continue;
                }
                break;
            }
            ix++;
           
            
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            baos1.write(ba, 0, ix);
            return baos1.toByteArray();
        }
        else {
            

            return baos.toByteArray();
        }
    }

    /**
     * @param data: request data
     */
    private String standardize(String data) throws Exception {
        // Request layout: standardizer config, {STRDXML_STOP}, a three-character parameter, the
        // cleaning template, {CLEANING_TEMPLATE_STOP}, the output format, {OUTFORMAT_STOP}, then
        // the structure.
        String stdrConfig;
        String param;
        String cleaningTemplate;
        String outFormat;
        int ixstdrConfigEnd = data.indexOf("{STRDXML_STOP}");
        int ixParamStart = ixstdrConfigEnd+"{STRDXML_STOP}".length();
        int ixParamEnd = ixParamStart+3;

        int ixCleanTmplStart = ixParamEnd;
        int ixCleanTmplEnd = data.indexOf("{CLEANING_TEMPLATE_STOP}");

        int ixOutFormatStart = ixCleanTmplEnd+"{CLEANING_TEMPLATE_STOP}".length();
        int ixOutFormatEnd = data.indexOf("{OUTFORMAT_STOP}");
       
        int ixstructureStart = ixOutFormatEnd+"{OUTFORMAT_STOP}".length();

        stdrConfig = JcUtil.extractNormalizedParam(data, 0, ixstdrConfigEnd);
        param = JcUtil.extractNormalizedParam(data, ixParamStart, ixParamEnd);
        cleaningTemplate = JcUtil.extractNormalizedParam(data, ixCleanTmplStart, ixCleanTmplEnd);
        outFormat = JcUtil.extractNormalizedParam(data, ixOutFormatStart, ixOutFormatEnd);
        String structure = data.substring(ixstructureStart);

        // The standardizer is borrowed from the pool, keyed by its config. It is returned in the
        // finally block even when parsing or standardizing fails.
        final Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {

            MolHandler mh = new MolHandler(structure);
            // Cleaning templates are set only when the template field holds structures, not an
            // empty value or the literal null. They are read as a sequence of molecules.
            if (cleaningTemplate != null && cleaningTemplate.length()>0 && !cleaningTemplate.equals("null")) {
                standardizer.setCleanTemplates(readMolArray(cleaningTemplate));
            }

            return standardize(standardizer, mh.getMolecule(), param, outFormat);
        }
        catch (Exception e) {
            trace("Problem standardizing '"+structure+"'");
            throw e;
        }
        finally {
            // Templates are cleared before the instance goes back to the pool, so the next
            // borrower of this pooled standardizer does not inherit this request's templates.
            standardizer.setCleanTemplates(null);
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }


    /**
     * Imports every molecule from the text, in input order, until the importer returns null. Text
     * with no molecules gives an empty array.
     */
    public static Molecule[] readMolArray(String structures) throws Exception {
        final ArrayList l = new ArrayList();
        final ByteArrayInputStream bis = new ByteArrayInputStream(structures.getBytes());
        final MolImporter molimp = new MolImporter(bis);
        Molecule mol = molimp.read();
        while (mol != null) {
            l.add(mol);
            mol = molimp.read();
        }
        return (Molecule[])l.toArray(new Molecule[l.size()]);
    }

    /**
     * Standardizes mol in place, with the action flag true only when param is exactly tru, then
     * writes the molecule out. A null outFormat keeps the format the molecule was read in.
     */
    private static String standardize(final Standardizer standardizer, Molecule mol, String param, String outFormat) throws Exception {
        TableInfo.standardize(mol, standardizer, param.equals("tru"));
        if (outFormat==null) {
            outFormat = mol.getInputFormat();
        }

        String ret = mol.toFormat(outFormat);
        return ret;

    }

    /**
     * Request layout: standardizer config, {STDRCONFIG_END}, then the structure. The result is the
     * formula text or the weight as a decimal string.
     */
    private String getMolProp(String type, String data) throws Exception {
        int stdrConfigStart = 0;
        int stdrConfigEnd = data.indexOf("{STDRCONFIG_END}");
        int queryStart = stdrConfigEnd + "{STDRCONFIG_END}".length();
        String stdrConfig = data.substring(stdrConfigStart, stdrConfigEnd);
        String query = data.substring(queryStart);
        
        final MolHandler mh = new MolHandler(query);
        final Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        // Standardization runs with the parameter off. The finally block returns the standardizer
        // to the pool whether or not standardization succeeds.
        try {
            TableInfo.standardize(mh.getMolecule(), standardizer, false);
        }
        finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
        if (type.equals("formula")) {
            return mh.calcMolFormula();
        }
        else if (type.equals("weight")) {
            return Double.toString(mh.calcMolWeightInDouble());
        }
        else {
            // Only weight and formula are accepted.
            throw new IllegalArgumentException("Invalid property: "+type);
        }
    }

    
    /**
     * Actually the calculation of the descriptors is done in this method<br>
     * Fingerprints are calculated within a separate method.
     *
     * @param data: request data with the settings and the structure
     * @return The calculated properties
     */
    private String getMolProps(String data, boolean lookForMultipleMols) throws Exception {       
        // When profiling is on, entry and exit times are recorded on a new insert profile.
        InsertProfile insp = null;
        if (JChemProfiler.isProfiling()) {
            insp = JChemProfiler.createNewInsertProfile();
            insp.servletEntered = System.currentTimeMillis();
        }
        
        // Layout: standardizer XML, {STRDXML_STOP}, a three-character standardization parameter, a
        // three-character compression flag, the structure, {STRUCTURE_END}, then fp bit count;bits
        // per pattern;pattern length;structural column count;haltOnBadFormat;flags. The same
        // marker-delimited blocks as in the batch header follow.
        int stdrXmlEndPos = data.indexOf("{STRDXML_STOP}");
        int stdrParamStartPos = stdrXmlEndPos+"{STRDXML_STOP}".length();
        int comprFlagStartPos = stdrParamStartPos + 3;
        int comprFlagEndPos = comprFlagStartPos + 3;
        int structureStartPos = comprFlagEndPos;
        int structureEndPos = data.indexOf("{STRUCTURE_END}");

        String structure = data.substring(structureStartPos, structureEndPos);
        int tokenStringStartPos = structureEndPos+"{STRUCTURE_END}".length();
        int tokenStringEndPos = data.indexOf("{STRFPCONFIG_START}");
        String tokenString  = data.substring(tokenStringStartPos, tokenStringEndPos);
        
        int structFpConfigStartPos = tokenStringEndPos + "{STRFPCONFIG_START}".length();
        int structFpConfigEndPos = data.indexOf("{USERDEFCOLMAP_START}");
        String structFPConfig = data.substring(structFpConfigStartPos, structFpConfigEndPos);

        int userDefinedColMapStart = structFpConfigEndPos + "{USERDEFCOLMAP_START}".length();
        int userDefinedColMapEnd = data.indexOf("{USERDEFCOLMAP_STOP}");
        String userDefinedColMapString = data.substring(userDefinedColMapStart, userDefinedColMapEnd);
        
        int tableTypeStart = data.indexOf("{TABLE_TYPE_START}") + "{TABLE_TYPE_START}".length();
        int tableTypeStop = data.indexOf("{TABLE_TYPE_STOP}");
        String tableTypeString = data.substring(tableTypeStart, tableTypeStop);
        int tableType = Integer.parseInt(tableTypeString);
        
        int molDescInfoStart = data.indexOf("{MOLDESC_INFO_START}") + "{MOLDESC_INFO_START}".length();
        int molDescInfoStop = data.indexOf("{MOLDESC_INFO_STOP}");
        String molDescString = data.substring(molDescInfoStart, molDescInfoStop);
        
        // Here haltOnBadFormat comes before flags, the reverse of the batch header.
        StringTokenizer st = new StringTokenizer(tokenString, ";");
        int[] fp_props = new int[]{Integer.parseInt(st.nextToken()), 
                                   Integer.parseInt(st.nextToken()), 
                                   Integer.parseInt(st.nextToken())};
        int nrStructFPCols = Integer.parseInt(st.nextToken());
        boolean haltOnBadFormat = new Boolean(st.nextToken());        
        String flags = st.nextToken();
        if(flags.equals("null")) { flags = null; }
        
        String param = data.substring(stdrParamStartPos, stdrParamStartPos+3);
        String strdXML = data.substring(0, stdrXmlEndPos);
        String comprFlag = data.substring(comprFlagStartPos, comprFlagEndPos);
        
        boolean compressTarget = comprFlag.equals("tru");

        MolPropQueryParams mpqp = new MolPropQueryParams();
        mpqp.setTableType(tableType);
        mpqp.setStdrConfig(strdXML);
        mpqp.setStdrConfigParam(param);
        mpqp.setFpProps(fp_props);
        mpqp.setCompressTarget(compressTarget);
        mpqp.setNrStructFPCols(nrStructFPCols);
        mpqp.setStructFPConfig(structFPConfig);
        mpqp.setFlags(flags);
        mpqp.setHaltOnBadFormat(haltOnBadFormat);
        mpqp.setUserDefColMap(OptUtil.createField2ColNameMap(userDefinedColMapString));
        
        processMolDescInputData(molDescString, mpqp); //handle other than chemFP descriptors
        
        // An empty, blank or literal null structure yields the placeholder record built from the
        // fingerprint sizes, without any parsing.
        if (structure == null || structure.trim().length() == 0 || structure.equals("null")) {
            return molPropsForEmptyStructure(mpqp, structure);
        }
        
        String result = null;
        // When several molecules are allowed, the importer grabs each record's raw text. That text
        // is kept as the stored original structure while the parsed molecule is standardized, and
        // each record's output is followed by {MOLPROPS_END}. Otherwise the whole field is one
        // structure and no end marker is added.
        if (lookForMultipleMols) {
            StringBuffer buffer = new StringBuffer();
            ByteArrayInputStream instream = new ByteArrayInputStream(structure.getBytes("US-ASCII"));
            MolImporter importer = new MolImporter(instream);
            importer.setGrabbingEnabled(true);
            for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
                String struct = importer.getGrabbedMoleculeString(); //original structure (unstandardized)
                String molProps = getMolProps(mpqp, mol, struct);
                buffer.append(molProps).append("{MOLPROPS_END}");
            }
            result = buffer.toString();
        }
        else {
            result = getMolProps(mpqp, structure);
        }
        if (JChemProfiler.isProfiling()) {
            insp.leavingServlet = System.currentTimeMillis();
        }
        return result;
    }
    
    /**
     * Parses one structure string. Any parse exception is traced and replaced by a
     * MolFormatException naming the structure, which the batch loop uses to decide whether to skip
     * the entry or halt.
     */
    private String getMolProps(MolPropQueryParams molPropQueryParams, String structure) throws Exception {
        if (structure == null || structure.trim().length() == 0 || structure.equals("null")) {
            return molPropsForEmptyStructure(molPropQueryParams, structure);
        }
        
        MolHandler mh = null;
        try {
            mh = new MolHandler(structure);
        }
        catch (Exception e) {
            trace("Problem with: "+ structure + ": "+e.getMessage()+".");
            throw new MolFormatException("Bad structure: "+structure);
        }
        String result = getMolProps(molPropQueryParams, mh.getMolecule(), structure);
        return result;
    }

    /**
     * If specific descriptors are to be calculated on the molecule, then the MD names are chained and 
     * separated by MOLDESC_NAME. The associated MD Config XML settings are added after the names and separated by MOLDESC_CONFIG
     * 
     * @param molDescString
     * @param mpqp
     */
    private void processMolDescInputData(String molDescString, MolPropQueryParams mpqp) {
        // Without any {MOLDESC_CONFIG} marker there are no descriptors, and the map is left as it
        // is.
        if (molDescString.indexOf("{MOLDESC_CONFIG}") == -1) { return; }
        // Example: {MOLDESC_NAME}A{MOLDESC_CONFIG}x{MOLDESC_NAME}B{MOLDESC_CONFIG}y splits into an
        // empty piece, A{MOLDESC_CONFIG}x and B{MOLDESC_CONFIG}y. The empty piece is skipped, and
        // the map gets A mapped to x and B mapped to y. A repeated name keeps its last config.
        String[] nvPairs = molDescString.split("\\{MOLDESC_NAME\\}");
        
        for (int ix = 0; ix < nvPairs.length; ix++) {
            String nvPair = nvPairs[ix];
            if (nvPair.length() == 0) {
                continue;
            }
            int nEndPos = nvPair.indexOf("{MOLDESC_CONFIG}");
            // A piece with a name but no config marker rejects the whole request.
            if (nEndPos == -1) {
                throw new IllegalArgumentException("Bad moldesc data: " + nvPair);
            }
            int vStartPos = nEndPos + "{MOLDESC_CONFIG}".length();
            String n = nvPair.substring(0, nEndPos);
            String v = nvPair.substring(vStartPos);
            mpqp.molDescList.put(n,v);
        }
    }


    /***
     * Creates the database-ready molecular data to store.
     * @param molPropQueryParams
     *      query parameters describing fingerprint settings, standardization method etc. 
     * @param mol the given Molecule
     * @param structure
     *      the original structure string
     * @return the data of chemical fingerprints and descriptors in a previously agreed format,
     *          to be stored in the database.
     * @throws Exception 
     */
    private String getMolProps(MolPropQueryParams molPropQueryParams, Molecule mol, String structure) throws Exception {
        
        String smiles = null;
        String formula = null;
        Double molWeight = null;
        
        // The table type is checked before any other work, so a structure not allowed in this
        // table fails before compression, standardization or fingerprinting.
        int tableType = molPropQueryParams.getTableType();
        checkTableType(tableType, mol);
        
        
        String compressedStructure = null;
        // Compression applies to the original, unstandardized text, and only when the molecule was
        // read in one of three format codes. For other or unknown formats, or when compression
        // throws IOException (which is printed), the original text is stored as is.
        if(molPropQueryParams.isCompressTarget()) {
            String inputFormat = mol.getInputFormat();
            int format = -1;
            if(inputFormat != null) {
                format = FileInfo.getFormat(inputFormat);
            }
            if (format == 1 || 
                format == 7 || 
                format == 2) {
                try {
                    compressedStructure = MdlCompressor.convert(structure, MdlCompressor.COMPRESS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Standardizes mol in place. SMILES, formula, weight, fingerprints, hash and descriptors
        // below all come from the standardized molecule, while the stored structure stays the
        // original.
        standardize(molPropQueryParams, mol);
        
        // structures that cannot be described by CXSMILES get no SMILES
        if (!CxsmilesExport.canBeDescribedByCxsmiles(mol)) {
            smiles = null;
        }
        else {
            try {
                // When the chiral flag is set in the flags, absolute stereo is set on the molecule
                // before export. If export throws IllegalArgumentException, the SMILES stays null
                // and the record holds the text null.
                if(OptUtil.isChiralFlagSet(molPropQueryParams.getFlags())) {
                    mol.setAbsStereo(true);
                }
                smiles = mol.toFormat("cxsmiles");
            } catch(IllegalArgumentException iae) {}
        }
        
        boolean noWeightAndFormula = false;        
        // Formula and weight are left out for R-group molecules that have R-groups or wrap a
        // reaction root, and for reactions. Both then appear as null in the record.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            if (rgmol.getRgroupCount() != 0 || rgmol.getRoot() instanceof RxnMolecule) {
                noWeightAndFormula = true;
            }
        }
        if (mol instanceof RxnMolecule) {
            noWeightAndFormula = true;
        }
        if (!noWeightAndFormula) {
            formula = mol.getFormula();
            molWeight = new Double(mol.getMass());
        }
        else {
            formula = null;
            molWeight = null;
        }

        boolean[] noRingInfo = new boolean[1];
        // The one-element array receives whether ring information was incomplete. getFingerprints
        // also stores the Markush flag in the params, and the flag letters below read it, so this
        // call must come before them.
        int[] fp = getFingerprints(molPropQueryParams, mol, tableType, noRingInfo);
        
        String molWeightString = "null";
        if(molWeight != null) {
            molWeightString = molWeight.toString();
        }
        HashCode hashCode = new HashCode();
        // The hash code is derived from the standardized molecule together with its fingerprint.
        int hashCodeValue = hashCode.getHashCode(mol,fp);
        
        // user defined columns
        String userDefValues = null;
        Map userDefColMap = molPropQueryParams.getUserDefColMap();
        // Each user field is written as column=length;value, with the value read from the molecule
        // property of that field name. Example: field NAME mapped to column CN with value aspirin
        // gives CN=7;aspirin. A missing property gives CN=; with no length or value. Entries
        // follow the map's iteration order.
        if(userDefColMap != null){
            StringBuffer userDefValuesBuffer = new StringBuffer("{USERDEFVALUES_START}");
            
            Iterator userDefFieldIter = userDefColMap.keySet().iterator();
            while (userDefFieldIter.hasNext()) {
                String fieldName = (String) userDefFieldIter.next();
                String colName = (String) molPropQueryParams.getUserDefColMap().get(fieldName);
                String prop = mol.getProperty(fieldName);
                userDefValuesBuffer.append(colName).append("=");
                if (prop != null) {
                    userDefValuesBuffer.append(String.valueOf(prop.length()));
                }
                userDefValuesBuffer.append(';');
                if (prop != null) {
                    userDefValuesBuffer.append(prop);
                }                
            }                
            
            userDefValues = userDefValuesBuffer.toString();
        }
        
        // Record layout: original or compressed
        // structure{COMPR_STRUCTURE_END}SMILES{STRUCTURE_END}formula{FORMULA_END}weight{MOLWEIGHT_END}hash;flags.
        // Each fingerprint int follows after a semicolon, then the optional user values and
        // descriptor entries. A null SMILES or formula is appended as the text null.
        StringBuffer res = new StringBuffer();
        if(compressedStructure != null) {
            res.append(compressedStructure);
        }
        else {
            res.append(structure);
        }
        res.append("{COMPR_STRUCTURE_END}");        
        res.append(smiles).append("{STRUCTURE_END}");
        res.append(formula).append("{FORMULA_END}");
        res.append(molWeightString).append("{MOLWEIGHT_END}");
        res.append(hashCodeValue).append(";");
        // Flag letters: m for Markush, r for incomplete ring information, mr for both, and - for
        // neither.
        String flags = "";
        if (molPropQueryParams.isMarkush()) {
            flags = "m";
        }
        if (noRingInfo[0]) {
            flags += "r";
        }
        if(flags.length() == 0) {
            flags = "-";
        }
        res.append(flags);
        for (int i=0; i < fp.length; i++) {
            res.append(";").append(fp[i]);
        }
        
        if(userDefValues != null) {
            res.append(userDefValues);
        }
        
        // MolDesc fp: 
        Map mdList = molPropQueryParams.getMolDescList();
        // Each requested descriptor is generated on the standardized molecule and appended as
        // {MOLDESC_NAME}name{MOLDESC_FP}data. Entries follow the map's iteration order, not the
        // request order.
        Iterator iterator = mdList.keySet().iterator();
        while (iterator.hasNext()) {
            String mdName = (String) iterator.next();
            String mdConfig = (String) mdList.get(mdName);
            String mdFp = getMdFp(mdName, mdConfig, mol);
            res.append("{MOLDESC_NAME}").append(mdName);
            res.append("{MOLDESC_FP}").append(mdFp);
        }
        return res.toString();
    }

    /**
     * Borrows the standardizer for the params' config and standardizes mol in place with the
     * params' three-character parameter. The standardizer goes back to the pool even on failure,
     * and the text the inner call returns is discarded.
     */
    protected static void standardize(MolPropQueryParams molPropQueryParams, Molecule mol) throws Exception {
        String stdrConfig = molPropQueryParams.getStdrConfig();
        String stdrParam = molPropQueryParams.getStdrConfigParam();
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            standardize(standardizer, mol, stdrParam, null);
        }
        finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }
    
    /**
     * Fingerprints mol with a combined fingerprint maker borrowed from the cache, using the params
     * as key. Returns the ring-complete or ring-incomplete variant and reports which one through
     * noRingInfoInFP[0].
     */
    protected int[] getFingerprints(MolPropQueryParams molPropQueryParams, Molecule mol, int tableType, boolean[] noRingInfoInFP) throws Exception {
        Supergraph superGraph = null;
                
        boolean isMarkush = Supergraph.isMarkushMolecule(mol);
        // Stores the Markush flag on the shared params for this molecule. getMolProps reads it
        // right afterwards, so within a batch it reflects the latest molecule.
        molPropQueryParams.setMarkush(isMarkush);
              
        // For a Markush structure in a table of type 3, a supergraph is built. A
        // SupergraphException is printed and rethrown as a RuntimeException carrying its message.
        if(isMarkush && tableType == 3) {
            try {
                superGraph = new Supergraph(mol);
            }
            catch (SupergraphException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
                
        CombinedFingerprint cFP = getCreateCombinedFPMaker(molPropQueryParams);
        Molecule molToCalcFpOn = null;
        if (isMarkush) {
            molToCalcFpOn = superGraph;
        }
        else {
            molToCalcFpOn = mol;
        }
        // Row 0 of the result is used when ring information is incomplete, row 1 otherwise.
        int[][] fingerprints = cFP.getCombinedFingerprints(molToCalcFpOn, null, false, false);
        noRingInfoInFP[0] = cFP.isRingInfoIncomplete();
        int[] fp = noRingInfoInFP[0] ? fingerprints[0] : fingerprints[1];
        // The maker goes back to the cache under the same params key it was taken with.
        recycleFpMaker(molPropQueryParams, cFP);
        return fp;
    }
    
    
    
    /**
     * Checks consistency of the given Molecule object, with the table type.
     *
     * @param mol
     * The Molecule object to analyse
     */
    protected void checkTableType(int tableType, Molecule mol) throws Exception {
        
        // Type 0 rejects query and Markush structures. Reactions are accepted only in types 1 and
        // 2, and type 1 accepts nothing else. Example: a reaction into type 2 passes, a plain
        // molecule into type 1 throws, and a plain molecule into type 3 passes.
        if (tableType == 0 && (mol.isQuery() || Supergraph.isMarkushMolecule(mol))) {
            throw new UpdateHandlerException("Inserting a query or Markush structure is not"
                                             + " allowed for the type of this table");
        }
        boolean isReaction = mol.isReaction();
        if (isReaction && (tableType != 1 
                        && tableType != 2)) {
            throw new UpdateHandlerException("Inserting reactions not allowed "
                                             + "for the type of this table");
        }
        if (tableType == 1 && !isReaction) {
            throw new UpdateHandlerException("Only reactions can be stored in this table");
        }
    }
    
    /**
     * 
     * @param mdName
     * @param mdConfig
     * @param mol
     * @return string form of the MD fingerprint
     * @throws Exception 
     */
    private String getMdFp(String mdName, String mdConfig, Molecule mol) throws Exception {
        // A fresh descriptor is built from the XML config on every call, generated on the
        // standardized molecule, and serialized to the text form used in the record.
        MolecularDescriptor md = MolecularDescriptor.newInstanceFromXML(mdConfig);
        md.generate(mol);
        return JCartUtil.mdByteArrayToString(md.toData());
    }
    
    /**
     * 
     * @param molPropQueryParams query params
     * @param structure original structure before standardization
     * @return mol data in db format but empty
     */
    private String molPropsForEmptyStructure(MolPropQueryParams molPropQueryParams, String structure) throws Exception {
        // Builds a placeholder record: the shared empty-structure bytes, a single space for
        // SMILES, null formula, weight 0, hash 0, flag -, and a zero for each fingerprint int. The
        // count is the int count for the configured bit count plus the structural columns; for
        // example, 16 ints and 2 structural columns give 18 zeros.
        int numBits = molPropQueryParams.getFpProps()[0];
        int intCount = FingerprintHandler.translateBitCountToIntCount(numBits);
        int fpLength = intCount + molPropQueryParams.getNrStructFPCols();

        String emptyCdStructure = new String(TableInfo.EMPTY_STRUCTURE_AS_BYTES, "US-ASCII");
        StringBuffer buffer = new StringBuffer();
        buffer.append(emptyCdStructure).append("{COMPR_STRUCTURE_END}");
        buffer.append(" ").append("{STRUCTURE_END}"); //No structure, only a single whitespace.
        buffer.append("null").append("{FORMULA_END}");
        buffer.append("0").append("{MOLWEIGHT_END}");
        buffer.append("0;-;"); //HashCode=0; no markush no ringless FP
        for (int i=0; i < fpLength; i++) { buffer.append(";0"); }
        String result = buffer.toString();
        return result;
    }
    
    
    /**
    * Calculation of similarity between 2 objects.
    *
    * If the target fp is missing, then instead of fp there is a target structure.
    *
    * @param data: Query string.
    * @param mdSim true for molecular descriptor similarity, false for chemical fingerprint similarity
    * @return Similarity.toString
    */
    private String getSimilarity(String data, boolean mdSim) throws Exception {
        // Request layout: a mode-specific first group, {JC_QUERY}, the query structure,
        // {JC_STANDARDIZER_CONFIG}, then the standardizer config to the end. The end of the first
        // group is passed on as the limit for the target data.
        String query = null;
        String stdrConfig = null;
                
        int firstInputGroupEnd = data.indexOf("{JC_QUERY}");
        int queryStart = firstInputGroupEnd + "{JC_QUERY}".length();
        int queryEnd = data.indexOf("{JC_STANDARDIZER_CONFIG}");
        int stdrConfigStart = queryEnd + "{JC_STANDARDIZER_CONFIG}".length();
        query = data.substring(queryStart, queryEnd);
        stdrConfig = data.substring(stdrConfigStart);
        if(mdSim) {
            return getMdSimilarity(query, stdrConfig, data, firstInputGroupEnd);
        }
        else {
            return getChemFpSimilarity(query, stdrConfig, data, firstInputGroupEnd);
        }
    }
    
    private static String getMdSimilarity(String query, String stdrConfig, String data, int firstInputGroupEnd) throws Exception {
        
        // The first group holds target descriptor data, {MDCONFIG}, the descriptor XML settings,
        // {MDSCREENCONFIG}, and an optional screening config.
        int targetDataEnd = data.indexOf("{MDCONFIG}");
        int mdSettingsStart = targetDataEnd + "{MDCONFIG}".length();
        int mdSettingsEnd = data.indexOf("{MDSCREENCONFIG}");
        int mdScreenConfigStart = mdSettingsEnd + "{MDSCREENCONFIG}".length();
        int mdScreenConfigEnd = firstInputGroupEnd;

        String mdSettings = data.substring(mdSettingsStart, mdSettingsEnd);
        String mdScreenConfig = data.substring(mdScreenConfigStart, mdScreenConfigEnd);

        // The target descriptor is restored from the text before {JC_QUERY}, using the same
        // settings as the query descriptor.
        byte[] targetData = JCartUtil.mdDataStringToBytes(data.substring(0, firstInputGroupEnd));
        MolecularDescriptor targetMd = MolecularDescriptor.newInstanceFromXML(mdSettings);
        targetMd.fromData(targetData);
        
        MolecularDescriptor queryMd = MolecularDescriptor.newInstanceFromXML(mdSettings);
        // The screening config applies only when it is non-empty and not null in any letter case.
        if(mdScreenConfig != null && mdScreenConfig.length() > 0 && !mdScreenConfig.equalsIgnoreCase("null")) {
            queryMd.setScreeningConfiguration(mdScreenConfig);
        }
                
        Molecule queryMolecule = null;
        try {
            MolHandler mh_q = new MolHandler(query);
            
            // The query is standardized only when a standardizer config is given; an empty or null
            // config leaves it as parsed.
            if(stdrConfig != null && stdrConfig.length() > 0 && !stdrConfig.equals("null")) {
                Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
                TableInfo.standardize(mh_q, standardizer, true);
                Pools.recycleStandardizer(stdrConfig, standardizer);
            }
            queryMolecule = mh_q.getMolecule();
        }
        catch (MolFormatException molformExc) {
            trace("Molformat problem with: '" + query + "'");
            throw molformExc;
        }
        queryMd.generate(queryMolecule);
        
        // The descriptor's dissimilarity of the query from the target is returned as is, unlike
        // the reaction path, which returns one minus it.
        double sim = queryMd.getDissimilarity(targetMd);
        return String.valueOf(sim);
    }
    
    private static String getChemFpSimilarity(String query, String stdrConfig, String data, int firstInputGroupEnd) throws Exception {
        int fp_props[] = new int[3];
        String target = null;
        int fp_t[] = null;
        
        // Table type and search type are found anywhere in the data by their markers.
        int tableTypeStart = data.indexOf("{JC_TABLETYPE_START}") + "{JC_TABLETYPE_START}".length();
        int tableTypeStop = data.indexOf("{JC_TABLETYPE_STOP}");
        String tableTypeString = data.substring(tableTypeStart, tableTypeStop);
        int tableType = Integer.parseInt(tableTypeString);
        
        int searchTypeStart = data.indexOf("{JC_SEARCHTYPE_START}", 0) + "{JC_SEARCHTYPE_START}".length();
        int searchTypeStop = data.indexOf("{JC_SEARCHTYPE_STOP}");
        String searchTypeString = data.substring(searchTypeStart, searchTypeStop).toLowerCase();
        // Integer.MAX_VALUE means the table type follows from the search type: rs selects type 1,
        // and any other search type selects type 2.
        if(tableType == Integer.MAX_VALUE) { // table type to be detected from the search type
            if(searchTypeString.equals("rs")) {
                tableType = 1; 
            }
            else {
                tableType = 2;
            }
        }
        
        // First group: fp bit count;bits per pattern;pattern length, {JC_TARGET}, the target
        // structure, {JC_TARGET_FP}, then the target fingerprint ints separated by semicolons,
        // possibly empty.
        int fpPropsEnd = data.indexOf("{JC_TARGET}");
        int targetStart = fpPropsEnd + "{JC_TARGET}".length();
        int targetEnd = data.indexOf("{JC_TARGET_FP}");
        int targetFpStart = targetEnd + "{JC_TARGET_FP}".length();

        String fpPropsString = data.substring(0, fpPropsEnd);

        StringTokenizer tokenizer = new StringTokenizer(fpPropsString, ";");
        fp_props[0] = Integer.parseInt(tokenizer.nextToken());
        fp_props[1] = Integer.parseInt(tokenizer.nextToken());
        fp_props[2] = Integer.parseInt(tokenizer.nextToken());
        // A bit count of -1 is replaced here by the table type's defaults, before any sizes are
        // used.
        checkFpProps(fp_props, tableType);
        target = data.substring(targetStart, targetEnd);
        String targetFpString = data.substring(targetFpStart, firstInputGroupEnd);
        // A stored target fingerprint has bit count / 32 ints; for example, 512 bits give 16
        // tokens. When it is empty, fp_t stays null and the target structure is fingerprinted
        // instead.
        if(targetFpString.length() > 0) {
            fp_t = new int[fp_props[0]/32]; // target fp
            StringTokenizer tk1 = new StringTokenizer(targetFpString, ";");
            for (int ix = 0; ix < fp_t.length; ix++) {
                fp_t[ix] = Integer.parseInt(tk1.nextToken());
            }
        }
        // These params only drive standardization of query and target, with the action parameter
        // fixed to tru; they are not used as a cache key here.
        MolPropQueryParams mpqp = new MolPropQueryParams();
        mpqp.setTableType(tableType);
        mpqp.setStdrConfig(stdrConfig);
        mpqp.setStdrConfigParam("tru");
        mpqp.setFpProps(fp_props);
        mpqp.setNrStructFPCols(0);
        mpqp.setStructFPConfig(null);
        
        // Type 1 uses reaction fingerprints with a metric named in the request. Other types use
        // Tanimoto on chemical fingerprints.
        if(tableType == 1) {
            int dissimMetricStart = data.indexOf("{JC_DISSIMMETRIC_START}") + "{JC_DISSIMMETRIC_START}".length();
            int dissimMetricStop = data.indexOf("{JC_DISSIMMETRIC_STOP}");
            String dissimMetric = data.substring(dissimMetricStart, dissimMetricStop);
            return getReactionSimilarity(fp_t, target, query, fp_props, mpqp, dissimMetric);
        }
        else {
            return getTanimoto(fp_t, target, query, fp_props, mpqp);
        }
    }
    
    /**
     * Replaces unset fingerprint properties with the defaults of the table type.
     * 
     * @param fp_props
     * @param tableType
     */
    public static void checkFpProps(int fp_props[], int tableType) {
        // Modifies fp_props in place, and the table type indexes the default arrays directly.
        // Example: if the default length for the table type is 16 ints, fp_props becomes [512,
        // default bits per pattern, default pattern length]. A bit count other than -1 leaves all
        // three values unchanged.
        trace("fp_props[0]="+fp_props[0]+", tableType="+tableType);
        if(fp_props[0] == -1) {  // Use default des/par/bond
            final int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType]; 
            final int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
            final int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
            fp_props[0] = fp_size*32;
            fp_props[1] = fp_bit;
            fp_props[2] = pat_length;      
        }
        trace("fp_props[0]="+fp_props[0]);
    }
    
    private static String getReactionSimilarity(int[] fp_t, String target, String query, int[] fp_props, 
                                                MolPropQueryParams molPropQueryParams, String dissimilarityMetric) throws Exception {
        // Making RF handler for query
        final ReactionFingerprint queryRf = new ReactionFingerprint();
        // Length, bits per pattern and pattern length come from fp_props[0], [1] and [2].
        final RFParameters params = new RFParameters();
        params.setBitCount(fp_props[1]);
        params.setBondCount(fp_props[2]);
        params.setLength(fp_props[0]);
        queryRf.setParameters(params);
        
        final MolHandler mh_q = new MolHandler(query);
        standardize(molPropQueryParams, mh_q.getMolecule());
        queryRf.generate(mh_q.getMolecule());
        
        // Making RF handler for target
        
        final ReactionFingerprint targetRf = (ReactionFingerprint)queryRf.clone();
        // The target fingerprint is a clone of the query fingerprint, so it shares the parameters.
        // A target structure is always standardized here; the {jc_strd!} prefix is only removed.
        // Otherwise the stored ints are converted to bytes and loaded.
        if (fp_t == null) {
            MolHandler mh_t = null;
            if (target.startsWith("{jc_strd!}")) {
                target = target.substring("{jc_strd!}".length());
                mh_t = new MolHandler(target);
            }
            else {
                mh_t = new MolHandler(target);
            }
            standardize(molPropQueryParams, mh_t.getMolecule());
            targetRf.generate(mh_t.getMolecule());
        }
        else {
            targetRf.fromData(FingerprintHandler.getFingerprintInBytes(fp_t));
        }
        
        // The default metric is used unless a metric name other than empty or null is given.
        int metricIndex = queryRf.getDefaultMetricIndex();
        if(dissimilarityMetric != null && dissimilarityMetric.length() > 0 && !dissimilarityMetric.equalsIgnoreCase("null")) {
            metricIndex = queryRf.getMetricIndex(dissimilarityMetric);
        }
        double dissimilarity = queryRf.getDissimilarity(targetRf, metricIndex);
        // Dissimilarity is turned into similarity: a dissimilarity of 0.25 returns 0.75.
        return String.valueOf(1 - dissimilarity); 
    }
    
    private static String getTanimoto(int[] fp_t, String target, String query, int[] fp_props, 
                                    MolPropQueryParams molPropQueryParams) throws Exception {
        // Both fingerprints use bit count / 32 ints, with bits per pattern and pattern length
        // taken from fp_props.
        byte[] fp_q = null;
        try {
            if (fp_t == null) {
                MolHandler mh_t = null;
                // Only a target marked with the {jc_strd!} prefix is standardized, after the
                // prefix is removed; an unmarked target is fingerprinted as parsed. The query is
                // always standardized.
                if (target.startsWith("{jc_strd!}")) {
                    target = target.substring("{jc_strd!}".length());
                    mh_t = new MolHandler(target);
                    standardize(molPropQueryParams, mh_t.getMolecule());
                }
                else {
                    mh_t = new MolHandler(target);
                }

                fp_t = mh_t.generateFingerprintInInts(fp_props[0]/32, fp_props[1], fp_props[2]);
            }
            MolHandler mh_q = new MolHandler(query);
            standardize(molPropQueryParams, mh_q.getMolecule());
            fp_q = mh_q.generateFingerprintInBytes(fp_props[0]/32, fp_props[1], fp_props[2]);
        }
        catch (MolFormatException molformExc) {
            // A null fp_t means the target failed, so the target is reported; otherwise the query
            // is reported.
            String errStruct = query;
            if (fp_t == null) errStruct = target;
            trace("Molformat problem with: '" + errStruct + "'");
            throw molformExc;
        }
        // The target ints are converted to bytes to match the query's byte fingerprint.
        double sim = Similarity.getTanimoto(fp_q, FingerprintHandler.getFingerprintInBytes(fp_t));
        return String.valueOf(sim);

    }
    
    
    private static CombinedFingerprint getCreateCombinedFPMaker(MolPropQueryParams molPropQueryParams) throws Exception {
        // Makers are shared across requests whose params are equal by MolPropQueryParams.equals.
        // CombinedFpMakerCache.createPoolItem builds a maker for a key.
        return (CombinedFingerprint)fpMakerCache.getCreatePoolItem(molPropQueryParams);
    }
    
    private static void recycleFpMaker(Object key, Object obj) {
        fpMakerCache.recyclePoolItem(key, obj);
    }

    public static void main(String[] args) {
        // Reads a whole SD file into memory, imports a molecule from it, and prints its cd_id
        // property. Any error is printed.
        String dirname = "C:\\users\\jdoe\\work\\customers\\Sample";
        String filename = "145299.sdf";
        String fname = dirname+File.separator+filename;

        
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            InputStream fin = new BufferedInputStream(new FileInputStream(fname));
            try {
                int readCount = fin.read(buffer);
                while (readCount != -1) {
                    bOut.write(buffer, 0, readCount);
                    readCount = fin.read(buffer);
                }                
            }
            finally {
                fin.close();
            }
            byte[] struct = bOut.toByteArray();
            Molecule mol = MolImporter.importMol(struct);
            System.out.println(mol.getProperty("cd_id"));
        }
        catch (Throwable tbl) {
            tbl.printStackTrace();
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    ////  JAVA 1.4 compatibility
    ////////////////////////////////////////////////////////////////////////////////

    static Class jChemMiscClass;
    
    /**
     * Loads a class by name and turns a missing class into NoClassDefFoundError. The logger's
     * initializer uses it once and caches the result in jChemMiscClass.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Stores CombinedFingerprinthandler items for use with different fp settings
     */    
 
    private static class CombinedFpMakerCache extends CachedPools {        
        /**
         * Builds a maker for a params key. The text null for the structural config means none, the
         * bit count is converted to an int count, and table type 1 marks a reaction table. The
         * constructor takes pattern length (fpProps[2]) before bits per pattern (fpProps[1]). A
         * standardizer for the params' config is taken from the pool and passed in.
         */
        public Object createPoolItem(Object key) throws Exception {
            MolPropQueryParams molPropQueryParams = (MolPropQueryParams) key;
            String structFPConfig = molPropQueryParams.getStructFPConfig();
            if (structFPConfig.equals("null")) {
                structFPConfig = null;
            }
            String stdrConfig = molPropQueryParams.getStdrConfig();
            int numBits = molPropQueryParams.getFpProps()[0];
            int intCount = FingerprintHandler.translateBitCountToIntCount(numBits);

            int tableType = molPropQueryParams.getTableType();

            final boolean reactionTable = (tableType == 1);
            
            return new CombinedFingerprint(molPropQueryParams.getNrStructFPCols(),
                    structFPConfig, Pools.getCreateStandardizer(stdrConfig),
                    intCount, molPropQueryParams.getFpProps()[2],
                    molPropQueryParams.getFpProps()[1], reactionTable);
        }
    }

    /**
     * Settings of a molecular property query; also the key of the fingerprint maker cache.
     */
    private static class MolPropQueryParams {
        /**
         * Stays -1 until a caller sets a table type.
         */
        private int tableType = -1;
        private String stdrConfig;
        private String stdrConfigParam;
        private int[] fpProps;
        private boolean compressTarget;
        private int nrStructFPCols;
        private String structFPConfig;
        private String flags;
        private boolean haltOnBadFormat;
        private Map userDefColMap;
        /**
         * Starts as an empty map, so records without descriptors add no descriptor entries.
         */
        private Map molDescList = new HashMap();
        /**
         * Set for each molecule by getFingerprints.
         */
        private boolean isMarkush;

        public boolean isHaltOnBadFormat() {
            return haltOnBadFormat;
        }

        public void setHaltOnBadFormat(boolean haltOnBadFormat) {
            this.haltOnBadFormat = haltOnBadFormat;
        }

        public String getFlags() {
            return flags;
        }

        public void setFlags(String flags) {
            this.flags = flags;
        }

        public String getStdrConfig() {
            return stdrConfig;
        }

        public void setStdrConfig(String stdrConfig) {
            this.stdrConfig = stdrConfig;
        }

        public String getStdrConfigParam() {
            return stdrConfigParam;
        }

        public void setStdrConfigParam(String stdrConfigParam) {
            this.stdrConfigParam = stdrConfigParam;
        }

        public int[] getFpProps() {
            return fpProps;
        }

        public void setFpProps(int[] fpProps) {
            this.fpProps = fpProps;
        }

        /**
         * Expects fpProps to hold at least three values.
         */
        public String toString() {
            return getClass().getName() + "[stdrConfig=" + stdrConfig
                    + ", stdrConfigParam=" + stdrConfigParam + ", fpProps=[" + fpProps[0]
                    + ", " + fpProps[1] + ", " + fpProps[2] + "]]";
        }

        public int getNrStructFPCols() {
            return nrStructFPCols;
        }

        public void setNrStructFPCols(int nrStructFPCols) {
            this.nrStructFPCols = nrStructFPCols;
        }

        public String getStructFPConfig() {
            return structFPConfig;
        }

        public void setStructFPConfig(String structFPConfig) {
            this.structFPConfig = structFPConfig;
        }

        /**
         * Uses only the structural fingerprint config. Params that are equal always share that
         * config, so the hash agrees with equals.
         */
        public int hashCode() {
            return structFPConfig.hashCode();
        }

        /**
         * Two params are equal when their fingerprint properties match value by value and their
         * standardizer config, standardizer parameter, structural column count and structural
         * config match. Table type, flags, compression, user columns, descriptors and the Markush
         * flag take no part.
         */
        public boolean equals(Object obj) {
            if (obj instanceof MolPropQueryParams) {
                MolPropQueryParams other = (MolPropQueryParams) obj;
                if (fpProps.length != other.fpProps.length) {
                    return false;
                }
                for (int ix = 0; ix < fpProps.length; ix++) {
                    if (fpProps[ix] != other.fpProps[ix]) {
                        return false;
                    }
                }
                return stdrConfig.equals(other.stdrConfig) && stdrConfigParam.equals(other.stdrConfigParam)
                        && nrStructFPCols == other.nrStructFPCols && structFPConfig.equals(other.structFPConfig);
            }
            return false;
        }

        public boolean isCompressTarget() {
            return compressTarget;
        }

        public void setCompressTarget(boolean compressTarget) {
            this.compressTarget = compressTarget;
        }

        /**
         * Access to the user column map is synchronized on the params object.
         */
        public synchronized Map getUserDefColMap() {
            return userDefColMap;
        }

        public synchronized void setUserDefColMap(Map userDefColMap) {
            this.userDefColMap = userDefColMap;
        }

        public Map getMolDescList() {
            return molDescList;
        }

        public void setMolDescList(Map molDescList) {
            this.molDescList = molDescList;
        }

        public int getTableType() {
            return tableType;
        }

        public void setTableType(int tableType) {
            this.tableType = tableType;
        }

        public boolean isMarkush() {
            return isMarkush;
        }

        public void setMarkush(boolean isMarkush) {
            this.isMarkush = isMarkush;
        }
    }

}
