/*
 * Holds one floating-point property tied to an action command string and an editor command number,
 * with a current value, a default, a separate default-to-set and a sign rule. A null value stands
 * for the default. setValue parses and checks text and stores it only when it differs from the
 * value in effect, while setDefault returns to null. Either path can raise the set flag, and
 * nothing shown clears it again.
 */
package beldetia.marvin.sketch.modules;

public class MObjectDoubleProp {
    /**
     * Codes for allowedValues. Only NONNEGATIVE and POSITIVE add a sign check, so REAL or any
     * other code accepts every parsed number.
     */
    public static final int REAL = 0;
    
    public static final int NONNEGATIVE = 1;
    
    public static final int POSITIVE = 2;
    
    private String actionCommand;
    
    private int meditCommand;
    
    private Double value;
    
    private double defaultValue;
    
    private double defaultValueToSet;
    
    private int allowedValues;
    
    private boolean valueSet;
    
    
    public MObjectDoubleProp(String cmd, int medcmd, Double v, 
                             double defv, double defv2set, int allowed) {
        actionCommand = cmd;
        meditCommand = medcmd;
        value = v;
        defaultValue = defv;
        defaultValueToSet = defv2set;
        allowedValues = allowed;
        valueSet = false;
    }
    
    
    public String getActionCommand() {
        return actionCommand;
    }
    
    public int getMolEditorCommand() {
        return meditCommand;
    }
    
    public double getDefaultValue() {
        return defaultValue;
    }
    
    public Double getValue() {
        return value;
    }

    public boolean isSet() {
        return valueSet;
    }
    
    
    public double getDefaultValueToSet() {
        return defaultValueToSet;
    }


    public void setDefault() {
        value = null;
        valueSet = true;
    }
    
    public void setValue(String s) throws IllegalArgumentException {
        double v;
        try {
            v = Double.valueOf(s).doubleValue();
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("\"" + s + "\" is not a real number");
        }
        if (allowedValues == NONNEGATIVE && v < 0) {
            throw new IllegalArgumentException("\"" + s + "\" is not a nonnegative number");
        }
        if (allowedValues == POSITIVE && v <= 0) {
            throw new IllegalArgumentException("\"" + s + "\" is not a positive number");
        }
        // When no value is stored the comparison is with defaultValue: with value null and default
        // 1.5, "1.5" changes nothing, while "2" stores 2.0 and sets the flag.
        if ((value == null && v != defaultValue)
            || (value != null && value.doubleValue() != v)) {
            valueSet = true;
            value = new Double(v);
        }
    }
    
    
}
