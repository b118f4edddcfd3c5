package evvirel.commons.util;

/**
 * String helpers: null replacement and hex text, two digits a byte.
 */
public final class StringUtilities {

    private StringUtilities() {}

    public static String toStringWhenNull(Object value, String whenNull) {
        return value == null ? whenNull : value.toString();
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // & 0xF drops the sign bits of the shifted byte; forDigit gives lower case, so (byte)
            // -1 becomes "ff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * The inverse of bytesToHexString; a character that is no hex digit throws
     * NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last character: "abc" gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so "ff" gives -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
