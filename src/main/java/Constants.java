/**
 * Values the licence code compares against. The byte arrays are opaque values of this tree, not
 * text: no decoding in the game produces them.
 */
public final class Constants {
    static final byte[] okRecord = { 7, 29, 3, 17, 30, 2, 11, 26, 5, 19, 1, 24 };
    static final byte[] okValue = { 22, 4, 31, 9, 14, 27, 6, 18, 2, 25 };
    static final byte[] statusKey = { 3, 28, 12, 21, 8 };
    static final byte[] headerName = { 15, 5, 23, 1, 20, 10 };
    static final byte[] headerValue = { 26, 13, 4, 30, 7, 16, 2 };

    /**
     * A 64-bit FNV-1a hash of the characters (both bytes of each), the same on every device.
     */
    static long checksum(String text) {
        long hash = 0xcbf29ce484222325L;
        int n = text == null ? 0 : text.length();
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(i);
            // Feeds the low byte and then the high byte, each followed by a multiply, so a string
            // of n characters takes 2n rounds.
            hash ^= ch & 0xff;
            hash *= 0x100000001b3L;
            hash ^= ch >> 8;
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
