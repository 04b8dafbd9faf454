package app.database;

/**
 * Tiny data-only GIF magic-number check.
 */
public abstract class GifDetector {

    /** Returns {@code true} if the byte array starts with the ASCII "GIF" signature. */
    public static boolean isGif(byte[] data) {
        // At least five bytes are required, so a four-byte input that starts with "GIF" is
        // rejected.
        if (data == null || data.length <= 4) return false;
        return new String(data, 0, 3).equals("GIF");
    }
}
