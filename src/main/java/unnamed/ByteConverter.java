/*
 * Static converters from numbers to little-endian byte arrays, used by the byte writer for its
 * multi-byte and single-byte outputs.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class ByteConverter  {

    /**
     * Converter float to byte[]
     *
     * @param value float value
     * @return byte[4]
     */
    public static byte[] floatToBytes(final float value) {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.putFloat(value).array();
    }//end of floatToBytes method

    public static byte[] shortToBytes(final int value) {
        final byte[] fl = new byte[2];
        // The low byte goes first, and only the lowest 16 bits survive the casts: 0x12345 becomes
        // {0x45, 0x23}.
        fl[0] = (byte) value;
        fl[1] = (byte) (value >> 8);
        return fl;
    }

    public static byte[] byteToBytes(final int value) {
        return new byte[]{(byte) value};
    }

    public static byte[] uint16ToBytes(final int value) {
        // Anything outside 0..65535 is rejected before delegating, so negative or oversized inputs
        // are never silently truncated.
        if (value < 0 || value > 0xFFFF) throw new IllegalArgumentException(String.valueOf(value));
        return shortToBytes(value);
    }
}
