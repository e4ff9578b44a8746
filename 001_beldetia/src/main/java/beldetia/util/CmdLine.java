package beldetia.util;

/**
 * Simple command-line access by position: file names first, then options in short ("-x") or
 * long ("--name") form, each option followed by its values.
 */
public class CmdLine {
    private final String[] args;

    public CmdLine(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    /**
     * Tells whether the option is present, as "-c" or as "--name".
     */
    public boolean exists(char c, String name) {
        return indexOf(c, name) >= 0;
    }

    /**
     * Finds an option that takes the given number of values.
     *
     * @return the index of the option, or -1 if it is absent
     * @throws ArgumentException if fewer values follow it
     */
    public int find(char c, String name, int nvalues) throws ArgumentException {
        int i = indexOf(c, name);
        if (i >= 0 && i + nvalues >= args.length) {
            throw new ArgumentException("Missing value after " + args[i]);
        }
        return i;
    }

    private int indexOf(char c, String name) {
        String s = "-" + c;
        String l = "--" + name;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(s) || args[i].equals(l)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the n-th file name: the n-th of the arguments before the first option.
     *
     * @return the file name, or null if there are not so many
     */
    public String getFileName(int n) {
        int k = 0;
        for (int i = 0; i < args.length; i++) {
            if (isOption(args[i])) {
                break;
            }
            if (k++ == n) {
                return args[i];
            }
        }
        return null;
    }

    /**
     * Returns the argument at the given index as an integer.
     *
     * @throws ArgumentException if it is missing or not an integer
     */
    public int getInt(int i) throws ArgumentException {
        String s = get(i);
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ArgumentException("Integer expected: " + s);
        }
    }

    /**
     * Returns the argument at the given index as a number.
     *
     * @throws ArgumentException if it is missing or not a number
     */
    public float getFloat(int i) throws ArgumentException {
        String s = get(i);
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            throw new ArgumentException("Number expected: " + s);
        }
    }

    private String get(int i) throws ArgumentException {
        if (i < 0 || i >= args.length) {
            throw new ArgumentException("Missing argument " + i);
        }
        return args[i];
    }

    private static boolean isOption(String s) {
        return s.length() > 1 && s.charAt(0) == '-';
    }
}
