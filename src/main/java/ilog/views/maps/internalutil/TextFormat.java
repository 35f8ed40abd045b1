/*
 * Parses fixed-position text numbers from a byte array, where a field is given by an inclusive
 * start and end index and may be padded with spaces.
 */
package ilog.views.maps.internalutil;

import java.nio.charset.StandardCharsets;

/**
 * Parses numbers written as text in a byte array.
 */
public class TextFormat {

    private static String text(byte[] data, int start, int end) {
        // ISO-8859-1 maps each byte to exactly one char, so the text has end - start + 1
        // characters; for example, bytes " 42 " at 0 to 3 trim to "42". A field of only spaces
        // trims to empty and fails to parse with NumberFormatException.
        return new String(data, start, end - start + 1, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * Parses the integer written in the bytes <code>start</code> to
     * <code>end</code> (inclusive), with surrounding spaces allowed.
     * @exception NumberFormatException The text is not an integer.
     */
    public static int IntValue(byte[] data, int start, int end) {
        return Integer.parseInt(text(data, start, end));
    }

    /**
     * Parses the decimal number written in the bytes <code>start</code> to
     * <code>end</code> (inclusive), with surrounding spaces allowed.
     * @exception NumberFormatException The text is not a number.
     */
    public static double DoubleValue(byte[] data, int start, int end) {
        return Double.parseDouble(text(data, start, end));
    }
}
