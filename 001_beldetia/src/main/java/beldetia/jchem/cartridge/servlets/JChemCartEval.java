package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Servlet for handling evaluate SOAP call.
 */

public class JChemCartEval extends JChemServletBase {

    // options allowed for this servlet
    public static final String[] allowedOptions = {
        "chemTerms", "outFormat",
    };

    /**
     * Shared starting size for request buffers, guarded by initBufferSizeLock. It only grows, to
     * the largest buffer any request needed, so later requests start big enough.
     */
    private static int initBufferSize = 4096;
    private static Object initBufferSizeLock = new Object();

    /**
     * Reads the posted content from the passed <code>InputStream</code> and
     * writes the evaluation result to the passed <code>OutputStream</code>.
     *
     *
     */
    public void process(InputStream in, OutputStream out) throws Exception {
        byte []buf = null;
        int i, b;
        int sepIdx = -1;
        String data = "";
        String res = "";
        boolean goon = true;

        // create buffer
        synchronized (initBufferSizeLock) {
            buf = new byte[initBufferSize];
        }

        // read the stream and store byte codes
        i = 0;
        while ((b = in.read()) != -1 && goon) {

            // adapt buffer size
            buf = requireBufferSize(buf, i);
            synchronized (initBufferSizeLock) {
                if (buf.length > initBufferSize) {
                    initBufferSize = buf.length;
                    trace("New initBufferSize=" + initBufferSize);
                }
            }

            buf[i++] = (byte)b;

            // look for the two ending _ in the row
            if ((char)b == '_') {
                if (sepIdx == -1) {
                    sepIdx = i;
                }
                else if (i == sepIdx + 1) {

                    // arrived to the end of a record
                    data = new String(buf, 0, i - 2);

                    // Only records containing the end marker are evaluated, and other records are
                    // dropped. initSearch always returns a String, so the first such record writes
                    // the reply and ends processing.
                    if (data.indexOf("{end_JChem_SOAP_params}") != -1) {
                        Object obj = initSearch(data);

                        if (obj instanceof String) {
                            res = (String)obj;
                            out.write(res.getBytes()); // write final result
                            return;
                        }
                    }

                    i = 0;
                    sepIdx = -1;
                }
                else {
                    sepIdx = i;
                }
            }
        }
    }

    // cached MolContext class
    static Class molContextClass;


    /**
     * Cuts the target, the options and an optional standardizer config out of tagged sections of
     * one record. It then evaluates the chemTerms expression on the target.
     */
    private Object initSearch(String data) throws Exception {

        // get standardizer config if any is sent
        String standardizerConfig = null;
        int strdStart = data.indexOf("{STRDXML_START}");
        if (strdStart != -1) {
            // The STOP tag must come after the START tag, or substring throws.
            int strdStop = data.indexOf("{STRDXML_STOP}");
            standardizerConfig = data.substring(strdStart + "{STRDXML_START}".length(), strdStop);
        }



        // get the target mol beteen the "{TARGET_START}" and "{TARGET_END}" tags:

        int targetStartPos = data.indexOf("{TARGET_START}") + "{TARGET_START}".length();
        int targetEndPos = data.indexOf("{TARGET_END}");
        String target = data.substring(targetStartPos, targetEndPos);

        // get the options between the "{EVAL_OPTS_START}" and "{EVAL_OPTS_END}" tags:

        int evalOptsStartPos = data.indexOf("{EVAL_OPTS_START}") + "{EVAL_OPTS_START}".length();
        int evalOptsEndPos = data.indexOf("{EVAL_OPTS_END}");
        String evalOpts = data.substring(evalOptsStartPos, evalOptsEndPos);

        JcOptions opts = new JcOptions(allowedOptions, evalOpts);

        String expression = opts.getStringValue("chemTerms");




        Molecule mol = MolImporter.importMol(target);

        // standardize the target molecule if necessary:
        if (standardizerConfig != null) {
            // Null means nothing was taken from the pool, so a failing getCreateStandardizer gives
            // nothing back. The finally block returns the instance even when standardize throws.
            Standardizer standardizer = null;
            try {
                standardizer = Pools.getCreateStandardizer(standardizerConfig);
                TableInfo.standardize(mol, standardizer, true);
            }
            finally {
                // make sure standardizer is put back to the pool
                if (standardizer != null) {
                    Pools.recycleStandardizer(standardizerConfig, standardizer);
                }
            }
        }

        boolean separateOutMols = data.indexOf("{CUSTOM_OUTMOL_SEP}") != -1;

        Evaluator evaluator = new Evaluator();
        // The MolContext class is looked up once and cached in a static field.
        ChemJEP jep = evaluator.compile(expression, molContextClass == null ? (molContextClass = classForName("beldetia.jep.context.MolContext")) : molContextClass);

        MolContext context = new MolContext();
        context.setMolecule(mol);
        Object result = jep.evaluate(context);

        String outFormat = opts.getStringValue("outFormat");

        // if the result is null or a Double or Float with a NaN value, return "{JCHEMCARTRIDGE_NULL}"
        if (result == null) {
        	return "{JCHEMCARTRIDGE_NULL}";
        }
        if (result instanceof Double) {
        	if (Double.isNaN((Double) result)) {
        		return "{JCHEMCARTRIDGE_NULL}";
        	}
        } else if (result instanceof Float) {
        	if (Float.isNaN((Float) result)) {
        		return "{JCHEMCARTRIDGE_NULL}";
        	}
        }
        
        String retVal = JcUtil.exportMolecules(result, outFormat, separateOutMols);
        // When exportMolecules gives null, the plain string form is returned instead. It is closed
        // with "{OUTMOL_STOP}" when the record asked for separate output molecules.
        if (retVal == null) {
            retVal = String.valueOf(result);
            if (separateOutMols) {
                retVal += "{OUTMOL_STOP}";
            }
        }

        return retVal;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so it can be used inside an
     * expression without a throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
