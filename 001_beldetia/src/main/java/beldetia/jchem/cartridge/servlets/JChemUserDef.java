package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Servlet to call JChemCartModule descendants defined at runtime.
 */
public class JChemUserDef extends JChemServletBase {


    /**
     * Processes the input.
     * Records are separated by "__".
     *     Single call: {SINGLE}[functionclass]{START_OF_DELIM}[delim]{END_OF_DELIM}
     *         [parameters separated by delim]{END_OF_PARAMS}{END_OF_INITSERVLET}
     *     Batch call, first record:
     *         [functionclass]{BEGIN_PARAMS}[delim]{END_OF_DELIM}[parameterlist]{END_OF_PLIST}
     *         [operator];[parameter]{PARAM}...[parameter]{PARAM}{END_OF_INITSERVLET}
     *     Batch call, further records: [label]_+[data]
     *     The eval class of a function class is [functionclass]_eval.
     *     out: comma separated labels of the records accepted by the eval
     *         class, or the error message.
     */
    public void process(InputStream in, OutputStream out) throws Exception {

        /**
         * Result buffer
         */
        StringBuffer sbuf = new StringBuffer();

        /**
         * Byte buffer for one record
         */
        byte[] buf = new byte[4096];

        /**
         * Buffer pointer (one record)
         */
        int i = 0;

        /**
         * Buffer position after the last '_' seen
         */
        int sepIdx = -1;

        /**
         * Content of one record
         */
        String data = "";


        ArrayList aList = null;
        Class cl = null;
        Class cl_eval = null;
        String[] params = null;
        String opStr = null;
        boolean isBatch = false;

        /**
         * Continue loop by default, stopped after an exception
         */
        boolean goon = true;

        /**
         * counts of the accepted records, debugging purposes
         */
        int counter = 0;


        // For Each loop:
        /**
         * Iterating through the input records character-wise, constructing records
         *     and evaluating them
         */
        int b;
        while ( (b = in.read()) != -1 && goon ) {
            buf[i++] = (byte)b;
            if ( ((char)b) == '_' ) {
                if (sepIdx == -1) {
                    sepIdx = i;
                }
                else if (i == sepIdx+1) {
                    data = new String(buf, 0, i-2);
                    try {
                        if ( data.indexOf("{END_OF_INITSERVLET}") != -1 ) {
                            // Special case: processing only one data item.
                            if ( data.startsWith("{SINGLE}") ) {
                                sbuf.append(doSingle(data));
                                break;
                            }
                            isBatch = true;
                            aList = initFunc(data);
                            // function class
                            cl = (Class)aList.get(0);
                            // eval class
                            cl_eval = (Class)aList.get(2);
                            // eval operator
                            opStr = (String)aList.get(3);
                            // function parameters
                            params = (String[])aList.get(4);
                        }
                        else if ( isBatch ) {
                            int idx = data.indexOf("_+");
                            if ( doBatch(cl, cl_eval, opStr, params, data.substring(idx+2)) ) {
                                counter++;
                                sbuf.append(data.substring(0, idx) + ",");
                            }
                        }
                    }
                    catch (Exception ex) {
                        goon = handleException(ex, sbuf);
                    }

                    // restore starting position
                    i = 0;
                    sepIdx = -1;
                }
                else {
                    sepIdx = i;
                }
            }
        } // end of for each loop

        trace("JChemUserDef.process: counter=" + counter);
        String res = sbuf.toString();
        if ( res.length() == 0 ) {
            res = "null";
        }
        out.write(res.getBytes());

    } // end of process()


    private ArrayList initFunc(String data) throws Exception {
        String className = null;
        Class cl = null;
        Class cl_eval = null;
        String delim = null;
        String plist = null;
        String param = null;
        String[] params = null;
        String opStr = null;
        boolean isBatch = false;

        int idx = data.indexOf("{BEGIN_PARAMS}");
        if ( idx == -1 ) {
            idx = data.indexOf("{END_OF_INITSERVLET}");
            className = data.substring(0,idx);
        }
        else {
            // the function class
            className = data.substring(0,idx);
            int idx_ = data.indexOf("{END_OF_DELIM}");
            delim = data.substring(idx+14, idx_);
            idx = data.indexOf("{END_OF_PLIST}");
            plist = data.substring(idx_+14, idx);
            
            // the eval operator and the parameters
            idx_ = data.indexOf("{END_OF_INITSERVLET}");
            param = data.substring(idx+14, idx_);
            idx = param.indexOf(";");
            opStr = param.substring(0,idx);
            param = param.substring(idx+1);
            
            params = parseParamStr(delim,plist,param);
            isBatch = true;
        }

        // load the function class
        cl = Class.forName(className);

        ArrayList aList = new ArrayList();
        aList.add(cl);
        aList.add(isBatch ? "batch" : "single");
        if ( isBatch ) {
            // load the eval class
            cl_eval = Class.forName(className + "_eval");
            aList.add(cl_eval);
            aList.add(opStr);
            aList.add(params);
        }

        return aList;
    }


    /**
     * Parses the parameter string
     */
    private String[] parseParamStr(String delim, String plist, String param) {
        trace("JChemUserDef.createParamStr: delim=" + delim +  ", plist=" + plist
            + ", param=" + param);

        int paramStart;
        int paramEnd;
        String paramValue;
        ArrayList valueList = null;
        String[] retValue = null;

        if ( param != null ) {
            valueList = new ArrayList();
            paramStart = 0;
            paramEnd = param.indexOf("{PARAM}");
            while ( paramEnd > -1 ) {
                paramValue = param.substring(paramStart, paramEnd);
                trace("JChemUserDef.parseParamStr: paramValue=" + paramValue);
                valueList.add(paramValue);
                paramStart = paramEnd + "{PARAM}".length();
                paramEnd = param.indexOf("{PARAM}", paramStart);
            }
            
            retValue = (String[])valueList.toArray(new String[valueList.size()]);
        }

        return retValue;
    }

    
    private Object doSingle(String params) throws Exception {
        int i = "{SINGLE}".length();
        int j = params.indexOf("{START_OF_DELIM}");
        Class cl = Class.forName(params.substring(i, j));
        i = j + "{START_OF_DELIM}".length();
        j = params.indexOf("{END_OF_DELIM}");
        String delim = params.substring(i, j);
        i = j + "{END_OF_DELIM}".length();
        j = params.indexOf("{END_OF_PARAMS}");
        params = params.substring(i, j);
        
        j = params.indexOf(delim);
        ArrayList aList = new ArrayList();
        while ( j > -1 ) {
            aList.add(params.substring(0, j));
            params = params.substring(j + delim.length());
            j = params.indexOf(delim);
        }
        aList.add(params);
        String[] args = new String[aList.size()];
        for (int ii = 0; ii < aList.size(); ii++) {
            args[ii] = (String)aList.get(ii);
        }
        Object clo = cl.newInstance();

        return ((JChemCartModule)clo).doFunc(args);
    }


    /**
     * Evaluates one stream record
     */
    private boolean doBatch(Class cl, Class cl_eval, String opStr, String[] params,
        String data) throws Exception {
        Object clo_eval;
        String[] allParams;

        if (params != null) {
            allParams = new String[params.length + 1];
            for (int i = 0; i < params.length; i++) {
                allParams[i+1] = params[i];
            }
        }
        else {
            allParams = new String[1];
        }

        allParams[0] = data;
        
        // execute the function class doFunc(allParams)
        
        Object clo = cl.newInstance();
        clo_eval = cl_eval.newInstance();

        Object o = ((JChemCartModule)clo).doFunc(allParams);

        // evaluate the function result
        return ((JChemCartEvalModule)clo_eval).eval(o, opStr);
    }


    /**
     * If this method returns with false, processing stops
     *     at once.
     */
    private boolean handleException(Exception ex, StringBuffer sbuf) {
        ex.printStackTrace();
        if (ex instanceof Exception) {
            sbuf.delete(0, sbuf.length());
            sbuf.append(ex.toString());
            return false;
        }
        return true;
    }


}
