/*
 * Static helper that cuts an unsigned bit field out of a little-endian byte array.
 */
package unnamed;

/**
 * Bit fields of little-endian ANT payloads.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** Reads bitCount bits from bitOffset of the little-endian number in bytes (at most 4). */
    public static long readUnsignedInt(byte[] bytes, int bitOffset, int bitCount) {
        long value = 0;
        // Starting from the last byte leaves bytes[0] lowest: {0x34, 0x12} gives 0x1234, and
        // offset 4 with count 8 then yields 0x23.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return (value >>> bitOffset) & ((1L << bitCount) - 1);
    }
}
