package evvirel.commons.util;

/**
 * Base64 text without line breaks, through android.util.Base64.
 */
public final class Base64 {

    private Base64() {}

    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line with no inserted line breaks.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
