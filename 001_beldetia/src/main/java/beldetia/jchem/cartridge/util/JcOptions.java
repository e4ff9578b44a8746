package beldetia.jchem.cartridge.util;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Parses a separated option string. Enables to match option names to the position of values.</p>
 * <p>E.g.: "opt1:1 exactCharge:3"</p>
 * 
 * 
 */
public class JcOptions {
    private Map optMap = new HashMap();
    
    /**
     * 
     * @param p_allowedOptions
     * @param optionString
     */
    public JcOptions(String[] p_allowedOptions, String optionString) {
        this(p_allowedOptions, optionString, " ", ':');        
    }

    
    /**
     * Splits optionString on separator and stores each "name<divider>value" under the lowercased
     * allowed name. A leading "sep=X " overrides the separator, e.g. "sep=; t:y;absoluteStereo:n".
     * A name outside p_allowedOptions throws IllegalArgumentException.
     */
    public JcOptions(String[] p_allowedOptions, String optionString, String separator, char divider) {        
        if (optionString == null) {
            optionString = "";            
        }
                
        String[] l_allowedOptions = new String[p_allowedOptions.length];
        for (int ix = 0; ix < l_allowedOptions.length; ix++) {
            l_allowedOptions[ix] = p_allowedOptions[ix].toLowerCase();
        }        
        
        optionString = optionString.trim();
        String delimiter = separator;
        // Everything between "sep=" and the first space is the separator; an empty one ("sep=
        // ...") falls back to a single space.
        if (optionString.startsWith("sep=")) {
            int firstSpacePos = optionString.indexOf(" ");
            if (firstSpacePos == -1) {
                throw new IllegalArgumentException("The separator string option must be ended with a space (which is not part of the separator string).");
            }
            delimiter = optionString.substring("sep=".length(), firstSpacePos);
            if (delimiter.length() == 0) {
                delimiter = " ";
            }
            optionString = optionString.substring(firstSpacePos + 1);            
        }
        // Starting at minus the delimiter length makes the first token begin at index 0. E.g. "a:1
        // b:2" with " " gives "a:1" in the loop and "b:2" after it.
        int lastIdx = 0 - delimiter.length();
        int nextIdx = optionString.indexOf(delimiter);
        while (nextIdx != -1) {
            String token = optionString.substring(lastIdx+delimiter.length(), nextIdx);
            processOption(l_allowedOptions, token, divider);
            lastIdx = nextIdx;
            nextIdx= optionString.indexOf(delimiter, lastIdx+1);
        }
        // The text after the last separator is still a token; when empty, as after a trailing
        // separator, processOption ignores it.
        String token = optionString.substring(lastIdx+delimiter.length());
        processOption(l_allowedOptions, token, divider);
    }

    /**
     * @param allowedOptions
     * @param option
     */
    public void processOption(String[] allowedOptions, String option, char divider) {
        for (int ix = 0; ix < allowedOptions.length; ix++) {
            String extOpt = allowedOptions[ix] + divider;
            if (option.toLowerCase().startsWith(extOpt)) {
                String optValue = option.substring(extOpt.length());
                optMap.put(allowedOptions[ix], optValue);
                return;
            }            
        }
        int idx = option.indexOf(divider);
        if (idx > -1) {
            option = option.substring(0, idx);
        }
        if (option.trim().length() == 0) {
            return; //it is probably the ending
        }
        
        throw new IllegalArgumentException("Illegal option: " + option);
    }

    /**
     * Get the first char of the value associated to the given option.
     * @param option The name of the given option (case-insensitive).
     * @param def The default value of the option if there is no such option.
     * @return it is always true or false
     */ 
    public boolean getBoolValue(String option, boolean def) {
        char[] carr = getValue(option);
        if (carr == null) {
            return def;
        }
        // Only the first character decides: "yes" or "Y" gives true, "n..." gives false. An empty
        // value such as "t:" has no first char, so carr[0] throws ArrayIndexOutOfBoundsException.
        switch (carr[0]) {
            case 'y':
            case 'Y':
                return true;
                            
            case 'n':
            case 'N':
                return false;

            default:
                throwBadOptionValueException(carr, option);
                // Not reached, since throwBadOptionValueException always throws; this return only
                // satisfies the compiler.
                return false;
        }
    }

    /**
     * @param option
     * @return null if there is not such option
     */ 
    public char[] getValue(String option) {
        String value = (String) optMap.get(option.toLowerCase());
        if (value == null) {
            return null;
        }

        return value.toCharArray();
    }

    /**
     * @param option
     * @return null if there is not such option
     */ 
    public String getStringValue(String option) {
        return (String) optMap.get(option.toLowerCase());
    }

    /**
     * @param carr
     * @param optionName the original name of the option
     */ 
    public static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Value '" + new String(carr) + "' for option '" + optionName + "'");
    }



    public static void main(String[] args) {
        String[] ao = new String[]{"t", "queryType", "absoluteStereo", "exactQueryAtomMatching",
                "exactRadicalMatching", "exactIsotopeMatching",
                "exactChargeMatching", "doubleBondStereo", "HCountMatching"};

        String o = "t:y exactChargeMatching:r ABSOLUTESTEREO:Y";
        JcOptions jcopt = new JcOptions(ao, o);

        char[] carr;

        carr = jcopt.getValue("t");
        log(carr);

        carr = jcopt.getValue("absoluteStereo");
        log(carr);

        carr = jcopt.getValue("exactChargeMatching");
        log(carr);

        boolean b = jcopt.getBoolValue("absoluteStereo", false);
        log(b);

        b = jcopt.getBoolValue("HCountMatching", true);
        log(b);

        carr = jcopt.getValue("doubleBondStereo");
        log(carr);
    }

    public static void log(char[] carr) {
        if (carr == null) {
            System.out.println("null");
        } else {
            System.out.println(new String(carr));
        }
    }

    public static void log(boolean b) {
        System.out.println(b);
    }

}
