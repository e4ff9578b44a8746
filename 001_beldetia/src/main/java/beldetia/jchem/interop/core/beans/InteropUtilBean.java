package beldetia.jchem.interop.core.beans;

import beldetia.util.HTMLTools;

/**
 * Utility bean for interoperability between JavaBeans
 * and Java Applets.
 *
 */
public class InteropUtilBean {


    /**
     * Converts the specified string so that it can
     * safely be parsed by the JavaScript.
     *
     */
    public String convertForJavaScript(String text) {
        return HTMLTools.convertForJavaScript(text);
    }


    /**
     * Formats a number: it is truncated (floored) to <code>decimalNum</code>
     * decimal places, the leading 0 before the decimal point is omitted
     * if <code>leadingZero</code> is false, and negative numbers are
     * enclosed in brackets instead of a minus sign if <code>parens</code>
     * is true.
     *
     * <p><b>Example of usage:</b>
     *
     * <blockquote><pre>
     *  &lt;OBJECT CLASSID="java:beldetia.jchem.interop.core.beans.InteropUtilBean"
     *          NAME="myUtilBean" TYPE="application/x-java-bean" WIDTH="0" HEIGHT="0"&gt;
     *  &lt;/OBJECT&gt;
     *  &lt;SCRIPT LANGUAGE="JavaScript"&gt;
     *  &lt;!--
     *      number = 0.123456;
     *      formattedNumber = document.myUtilBean.formatNumber(number, 3, true, false);
     *  // --&gt;
     *  &lt;/SCRIPT&gt;
     *
     * </pre></blockquote>
     *
     */
    public String formatNumber(double num, int decimalNum, boolean leadingZero, boolean parens) {
        double tmpNum = num;
        String tmpStr;
        // Truncation uses floor, so negatives round away from zero. For example, 0.123456 with 3
        // places gives 123.456, then 123, then 0.123, and -0.1234 with 2 places gives -12.34, then
        // -13, then -0.13.
        tmpNum *= Math.pow(10.0, decimalNum);
        tmpNum = Math.floor(tmpNum);
        tmpNum /= Math.pow(10.0, decimalNum);
        tmpStr = String.valueOf(tmpNum);

        // The original num is tested here, not the truncated value. Zero and values of magnitude 1
        // or more keep their leading digit.
        if ((!leadingZero) && num < 1.0 && num > -1.0 && num != 0) {
            if (num > 0.0) {
                tmpStr = tmpStr.substring(1, tmpStr.length());
            } else {
                // For "-0.13", substring(2) gives ".13", so the result is "-.13".
                tmpStr = "-" + tmpStr.substring(2, tmpStr.length());
            }
        }

        if ((parens) && num < 0.0) {
            // The minus sign is dropped and brackets are added, so "-.13" becomes "(.13)".
            tmpStr = "(" + tmpStr.substring(1, tmpStr.length()) + ")";
        }
        return tmpStr;
    }
}
