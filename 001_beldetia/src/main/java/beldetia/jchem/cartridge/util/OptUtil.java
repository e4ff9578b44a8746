package beldetia.jchem.cartridge.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utilities for processing the options.
 */
public class OptUtil {
    private OptUtil() {
    }

    /**
     * @param data
     * @return 0 if there is no option, otherwise the specified value
     */
    public static long extractMaxTime(String data) {
        if (data == null || data.length() == 0) {
            return 0;
        }
        String optName = "maxTime:";
        int optStart = data.indexOf(optName);
        if (optStart == -1) {
            return 0;
        }

        optStart += optName.length();
        StringBuffer numBuffer = new StringBuffer();
        for (int ix = optStart; ix < data.length(); ix++) {
            char c = data.charAt(ix);
            if (!Character.isDigit(c)) {
                break;
            }
            numBuffer.append(c);
        }
        if (numBuffer.length() == 0) {
            return 0;
        }
        
        return Long.parseLong(numBuffer.toString());
    }

    /**
     * This function is used for checking is the chiral flag was set.
     *
     * @param flags
     * @return false if the flags doesn't contain chiral falg
     */
    public static boolean isChiralFlagSet(String flags) {
        if (flags == null) {
            return false;
        }
        return flags.indexOf('C') != -1 ||
               flags.indexOf('c') != -1;
    }

    /**
     * Input is:
     * logicalFieldName=columnName;;
     * Output:
     * key=logicalFieldName, value=columnName
     * @param optionString
     * @return key=field name, value=column name
     */
    public static Map createField2ColNameMap(String optionString) {
        if (optionString == null || optionString.length() == 0 || optionString.equals("null")) {
            return null;
        }
        Map result = new HashMap();
        StringTokenizer tokenizer = new StringTokenizer(optionString, ";");
        while (tokenizer.hasMoreTokens()) {
            String f2c =  tokenizer.nextToken();
            int eqSignPos = f2c.indexOf('=');

            String field = f2c.substring(0, eqSignPos);
            String column = f2c.substring(eqSignPos+1);
            result.put(field, column);
        }
        return result;
    }
}
