package beldetia.util;

/**
 * Decoding of the passwords stored by {@link StringTools#encrypt(String)}.
 */
public class StringConverter {

    private StringConverter() {
    }

    /**
     * Decodes a password encoded by {@link StringTools#encrypt(String)}; null stays null.
     *
     * @throws IllegalArgumentException if the string is not such an encoding
     */
    public static String megfejt(String s) {
        return StringTools.decrypt(s);
    }
}
