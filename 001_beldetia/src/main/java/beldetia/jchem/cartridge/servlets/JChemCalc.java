/*
 * Computes logP, TPSA, logD or pKa values for molecules sent as a stream of records, each ended by
 * two consecutive underscores. A record containing the end-of-parameters marker is parsed by
 * initCalc into a parameter list, which is kept in `params` and used by every record after it. A
 * plain molecule record gets its calculated value written to the output. A record of the form
 * `id_+molecule` instead has its value checked by isCorrect against the range in `params`, and
 * only its id and a comma are written when the value is in range.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.TableInfo;
import beldetia.marvin.Calculator;
import beldetia.util.MolHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JChemCalc extends JChemServletBase {

    //-----------------------------------------------------
    public void process(InputStream in, OutputStream out) throws Exception {

        ArrayList           params  = null;
        byte[]              buf     = new byte[4096];
        int                 i, b;
        // Holds the byte count just after the most recent underscore, or -1 when none is pending,
        // so that a second underscore at exactly sepIdx + 1 marks the end of a record.
        int                 sepIdx  = -1;
        String              data    = "";
        boolean             goon    = true;

        i = 0;

        while ((b = in.read()) != -1 && goon) {

            buf[i++] = (byte)b;

            if ((char)b == '_') {
                if (sepIdx == -1) {
                    sepIdx = i;
                }
                else if (i == sepIdx + 1) {

                    // Drops the two terminating underscores; for the bytes "CCO__", i is 5 and
                    // data becomes "CCO".
                    data = new String(buf, 0, i - 2);
                    if (data.indexOf("{end_JChem_SOAP_params}")!=-1) {
                        params = initCalc(data);
                    }
                    else if (data.indexOf("_+") == -1) {
                        int idx = data.indexOf("{params}");
                        if (idx == -1) {
                            String s = String.valueOf(calc(data, params));
                            out.write(s.getBytes());
                        }
                        else {
                            // Text after "{params}" (8 characters long) is appended to the shared
                            // list and stays there for all later records.
                            params.add(data.substring(idx + 8));
                            String s = String.valueOf(calc(data.substring(0, idx), params));
                            out.write(s.getBytes());
                        }
                    }

                    else {
                        int idx = data.indexOf("_+");
                        // The part before "_+" is an id and the part after it is the molecule, so
                        // the range fields of `params` must have been set by initCalc before such
                        // a record arrives.
                        if (isCorrect(calc(data.substring(idx + 2), params), params)) {
                            String s = "" + data.substring(0, idx) + ",";
                            out.write(s.getBytes());
                        }
                    }
                    // Resets the buffer so the next record starts at index 0.
                    i = 0;
                    sepIdx = -1;
                }
                else {
                    sepIdx = i;
                }
            }
        }
    }

    //-----------------------------------------------------
    private ArrayList initCalc(String data) {
        String              tmp;
        ArrayList           pList   = new ArrayList();
        // Fields are separated by semicolons, and an optional leading "start" token is skipped
        // before the calculation type.
        StringTokenizer     st      = new StringTokenizer(data,";");
        String              token   = st.nextToken();
        double              strt    = 0,
                            stop    = 0;
        int                 op      = 0;

        if (token.equals("start")) {
            token = st.nextToken();
        }
        pList.add(token);

        String opstr = st.nextToken();
        // If the end marker directly follows the type, the list holds only the type, so calc
        // passes no extra parameter.
        if (!opstr.equals("{end_JChem_SOAP_params}")) {
            StringTokenizer st_ = new StringTokenizer(opstr, "/");
            tmp = st_.nextToken();
            // A range is written as start/stop/op, and "null" becomes NaN for an open side;
            // "null/5/8" gives NaN, 5.0 and 8.
            strt = tmp.equals("null") ? Double.NaN : new Double(tmp).doubleValue();
            tmp = st_.nextToken();
            stop = tmp.equals("null") ? Double.NaN : new Double(tmp).doubleValue();
            tmp = st_.nextToken();
            op = Integer.parseInt(tmp);

            pList.add(new Double(strt));
            pList.add(new Double(stop));
            pList.add(new Integer(op));

            String param = st.nextToken();
            if (param.indexOf("{end_JChem_SOAP_params}") != -1) {
                // Removes the 23-character "{end_JChem_SOAP_params}" suffix, so the list ends up
                // with 5 entries here or 6 in the branch below.
                pList.add(param.substring(0, param.length() - 23));
            }
            else {
                String param1 = st.nextToken();
                pList.add(param);
                pList.add(param1.substring(0, param1.length() - 23));
            }
        }

        return pList;
    }

    //-----------------------------------------------------
    private double calc(String smiles, ArrayList aList) throws Exception {
        boolean needStrd=false;
        // The 10-character prefix "{jc_strd!}" asks for the molecule to be standardized before it
        // is calculated.
        if (smiles.startsWith("{jc_strd!}")) {
            smiles = smiles.substring(10, smiles.length());
            needStrd=true;
        }
        
        MolHandler  mh = new MolHandler();

        try {
            mh.setMolecule(smiles);
        }
        catch (MolFormatException ex) {
            throw ex;
        }
        
        if (needStrd){
            TableInfo.standardize(mh.getMolecule(), null, true);
        }

        String              type    = (String)aList.get(0);
        String              param   = null;
        String              param1  = null;

        // The list size tells which slots hold extra parameters: 2 when one was added to a
        // type-only list, 5 or 6 after a range was parsed; any other size leaves both null.
        switch (aList.size()) {
            case 2:
                param = (String)aList.get(1);
                break;
            case 5:
                param = (String)aList.get(4);
                break;
            case 6:
                param = (String)aList.get(4);
                param1 = (String)aList.get(5);
                break;
        }

        try {

            // Any type other than logp, tpsa or logd falls through to pKa, which receives
            // "param1:param" when two extra parameters exist, and param alone otherwise.
            double value = type.equals("logp") ?
                Calculator.getPluginSpecResult("logp", mh.getMolecule(), null):
                    type.equals("tpsa") ?
                        Calculator.getPluginSpecResult("tpsa", mh.getMolecule(), null):
                            type.equals("logd") ?
                                Calculator.getPluginSpecResult("logd", mh.getMolecule(), param):
                                    Calculator.getPluginSpecResult("pka", mh.getMolecule(), param1 == null ? param : param1 + ":" + param);

            return value;
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    //-----------------------------------------------------
    private boolean isCorrect(double value, ArrayList params) {
        boolean isOk = false;
        int     op;
        double  strt,
                stop;

        // A NaN start means the range has only an upper bound; op 8 makes the bound inclusive, so
        // with stop 5 the value 5 passes.
        if (((Double)params.get(1)).isNaN()) {
            op = ((Integer)params.get(3)).intValue();
            stop = ((Double)params.get(2)).doubleValue();
            isOk = op == 8 ? value <= stop : value < stop;
        }
        else {
            // A NaN stop means the range has only a lower bound; op 4 makes the bound inclusive.
            if (((Double)params.get(2)).isNaN()) {
                op = ((Integer)params.get(3)).intValue();
                strt = ((Double)params.get(1)).doubleValue();
                isOk = op == 4 ? value >= strt : value > strt;
            }
            else {
                op = ((Integer)params.get(3)).intValue();
                strt = ((Double)params.get(1)).doubleValue();
                stop = ((Double)params.get(2)).doubleValue();
                // With both bounds set, op 13 tests equality with start, 12 includes both ends, 8
                // only the upper end, 4 only the lower end, and any other op excludes both ends;
                // for start 1, stop 3 and op 8, the value 3 passes and the value 1 fails.
                isOk = op == 13 ? value == strt  :
                    op == 12 ?
                        value <= stop && value >= strt :
                            op == 8 ?
                                value <= stop && value > strt :
                                    op == 4 ?
                                        value < stop && value >= strt :
                                            value < stop && value > strt;
            }
        }

        return isOk;
    }

}
