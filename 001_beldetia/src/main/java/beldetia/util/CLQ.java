package beldetia.util;

import java.util.Properties;

/**
 * Command-line query: the option parser of the command-line tools. Each {@link #lookup} finds an
 * option by its short or long name among the arguments not used yet, takes the values that
 * follow it and marks them all used; {@link #notUsed()} then hands out the remaining arguments
 * (input files and the like) one by one. An option may also take its value from a settings table
 * under a property key.
 */
public class CLQ {

    /**
     * An option found on the command line (or in the settings) with its values.
     */
    public static class Parameter {
        private final String name;
        private final String[] values;

        Parameter(String name, String[] values) {
            this.name = name;
            this.values = values;
        }

        /**
         * Returns the first value.
         *
         * @throws ArgumentException if the option has no value
         */
        public String getString() throws ArgumentException {
            if (values.length == 0) {
                throw new ArgumentException("Option " + name + " has no value");
            }
            return values[0];
        }

        /**
         * Returns the i-th value (0 is the first after the option name).
         *
         * @throws ArrayIndexOutOfBoundsException if there are fewer values
         */
        public String getString(int i) {
            return values[i];
        }

        /**
         * Returns the first value as an integer.
         *
         * @throws NumberFormatException if it is not an integer
         */
        public int getInt() {
            return toInt(0);
        }

        /**
         * Returns the first value as a number.
         *
         * @throws NumberFormatException if it is not a number
         */
        public double getDouble() {
            return getDouble(0);
        }

        /**
         * Returns the i-th value as a number.
         *
         * @throws NumberFormatException if it is not a number
         */
        public double getDouble(int i) {
            try {
                return Double.parseDouble(values[i].trim());
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid number for " + name + ": " + values[i]);
            }
        }

        private int toInt(int i) {
            try {
                return Integer.parseInt(values[i].trim());
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid integer for " + name + ": " + values[i]);
            }
        }
    }

    private final String[] args;
    private final boolean[] used;
    private final Properties props;

    /**
     * @param args the command-line arguments; empty strings are ignored
     * @param props settings that supply option values by property key, or null
     */
    public CLQ(String[] args, Properties props) {
        this.args = args == null ? new String[0] : args;
        this.used = new boolean[this.args.length];
        for (int i = 0; i < this.args.length; i++) {
            used[i] = this.args[i] == null || this.args[i].length() == 0;
        }
        this.props = props;
    }

    /**
     * Looks up an option by one name; see {@link #lookup(String, String, String, int, boolean,
     * boolean)}.
     */
    public Parameter lookup(String name, String propertyKey, int count, boolean mandatory,
                            boolean store) throws ArgumentException {
        return lookup(name, "", propertyKey, count, mandatory, store);
    }

    /**
     * Looks up the first unused occurrence of an option.
     *
     * @param shortName the short name, e.g. "-o" ("" for none)
     * @param longName the long name, e.g. "--output" ("" for none)
     * @param propertyKey settings key of the option's value ("" or null for none): used when the
     *        option is not on the command line
     * @param count number of arguments the option takes including its name: 1 for a flag, 2 for
     *        an option with one value, and so on
     * @param mandatory the option must be given (on the command line or in the settings)
     * @param store a value given on the command line is also stored in the settings under the
     *        property key
     * @return the option with its values, or null if it is absent
     * @throws ArgumentException if too few values follow the option, or a mandatory option is
     *         absent
     */
    public Parameter lookup(String shortName, String longName, String propertyKey, int count,
                            boolean mandatory, boolean store) throws ArgumentException {
        int nvalues = Math.max(count - 1, 0);
        boolean hasKey = propertyKey != null && propertyKey.length() > 0;
        for (int i = 0; i < args.length; i++) {
            if (used[i] || !(matches(args[i], shortName) || matches(args[i], longName))) {
                continue;
            }
            String[] values = new String[nvalues];
            for (int k = 0; k < nvalues; k++) {
                int j = i + 1 + k;
                if (j >= args.length || used[j]) {
                    throw new ArgumentException("Missing value after " + args[i]);
                }
                values[k] = args[j];
            }
            for (int k = 0; k <= nvalues; k++) {
                used[i + k] = true;
            }
            if (store && hasKey && props != null && nvalues > 0) {
                props.setProperty(propertyKey, join(values));
            }
            return new Parameter(args[i], values);
        }
        if (hasKey && props != null) {
            String s = props.getProperty(propertyKey);
            if (s != null && s.trim().length() > 0) {
                String[] values = s.trim().split("\\s+");
                if (values.length >= nvalues) {
                    return new Parameter(propertyKey, values);
                }
            }
        }
        if (mandatory) {
            throw new ArgumentException("Missing option: " + names(shortName, longName));
        }
        return null;
    }

    /**
     * Returns the first argument not used yet, and marks it used.
     *
     * @return the argument, or null if every argument is used
     */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    private static boolean matches(String arg, String name) {
        return name != null && name.length() > 0 && name.equals(arg);
    }

    private static String join(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    private static String names(String shortName, String longName) {
        if (shortName == null || shortName.length() == 0) {
            return longName;
        }
        if (longName == null || longName.length() == 0) {
            return shortName;
        }
        return shortName + ", " + longName;
    }
}
