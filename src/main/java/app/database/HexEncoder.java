/*
 * Static helpers that write bytes as uppercase hex, two digits per byte; shiftAndHex first raises
 * each character by 4, so "A" becomes "E" and then "45".
 */
package app.database;

/**
 * Shared little hex helpers.
 */
public abstract class HexEncoder {

    private static void appendHexByte(StringBuffer out, byte b) {
        final String hex = "0123456789ABCDEF";
        // Masking after the shift maps a negative byte such as -1 to 15, so it prints as FF.
        out.append(hex.charAt((b >> 4) & 0x0F));
        out.append(hex.charAt(b & 0x0F));
    }

    public static String shiftAndHex(String input) {
        String s = "";
        for (int i = 0; i < input.length(); i++) {
            s += (char) ((input.charAt(i) + 4) % Integer.MAX_VALUE);
        }

        return toHex(s.getBytes());
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(byte b: bytes) {
            appendHexByte(sb, b);
        }
        return sb.toString();
    }
}
