package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

/**
 * Internal utility class.
 */
public class JCartUtil {


    private JCartUtil() {
    }

    /**
     * For testing purposes.
     * align with mdDataStringToBytes()!!!
     *
     * @param bytes the input
     * @return the byte as string
     */
    public static String mdByteArrayToString(byte[] bytes) {
        // Writes each byte as a signed decimal followed by a tab, e.g. {-1, 7} becomes "-1\t7\t".
        // mdDataStringToBytes must parse exactly this form back.
        StringBuffer sbuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            sbuffer.append(Byte.toString(b)).append('\t');
        }
        return sbuffer.toString();
    }


    private static ByteArrayOutputStream mdFpTmpBuffer = new ByteArrayOutputStream();
    /**
     * It doesn't check the valid values of the bytes.
     *
     * align with mdByteArrayToString()!!!
     *
     * @param mdFpString
     * @return the binary representation of the string
     */
    public static byte[] mdDataStringToBytes(String mdFpString) {
        // The shared buffer is reset on every call, so the result holds only this string's bytes.
        mdFpTmpBuffer.reset();
        // Empty tokens, such as after the trailing tab, are skipped, so "-1\t7\t" gives two bytes.
        // A token outside -128..127 throws NumberFormatException.
        StringTokenizer fpTokenizer = new StringTokenizer(mdFpString, "\t");
        while (fpTokenizer.hasMoreTokens()) {
            String byteString = fpTokenizer.nextToken();
            byte b = Byte.parseByte(byteString);
            mdFpTmpBuffer.write(b);
        }
        return mdFpTmpBuffer.toByteArray();
    }


    public static void main(String[] args) throws Exception {

        // Round-trip check over values 0..254; values above 127 wrap to negative when cast, e.g.
        // 200 becomes -56.
        byte[] bytes = new byte[255];
        for (int i = 0; i < 255; i++) {
            bytes[i] = (byte) i;
        }
        String tmp = mdByteArrayToString(bytes);

        byte[] result = mdDataStringToBytes(tmp);


        System.err.println(result);
        for (int i = 0; i < result.length; i++) {
            if (result.length != bytes.length) {
                throw new Exception("result.length=" + result.length + ", byte.length=" + bytes.length);
            }
            if (result[i] != bytes[i]) {
                throw new Exception("result[" + i + "]=" + result[i] + ", but bytes[" + i + "]=" + bytes[i]);
            }
        }

        System.err.println("OK");
    }

}
