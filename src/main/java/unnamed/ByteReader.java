/*
 * Sequential little-endian decoder over a byte array. The public position cursor starts at zero,
 * and each read method consumes its bytes and advances it, so values must be read in the order
 * they were written. readRemaining and asString look at the data without moving the cursor, and
 * unpackBits is a standalone static helper for flag fields.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@SuppressWarnings({"ManualArrayCopy", "unused", "WeakerAccess"})
public class ByteReader {
    public final byte[] data;
    public int position = 0;

    public ByteReader(final byte[] data) {
        this.data = data;
    }

    public final byte[] readFourBytes() {
        // copyOfRange pads with zeros past the end of the array, so near the end this still
        // returns four bytes while position moves beyond data.length.
        final byte[] res = Arrays.copyOfRange(data, position, position + 4);
        position += 4;
        return res;
    }

    /**
     * Does not modify position
     */
    public final byte[] readRemaining() {
        return Arrays.copyOfRange(data, position, data.length);
    }

    public final float readFloat() {
        final byte[] asFourBytes = readFourBytes();
        if (asFourBytes.length != 4) throw new AssertionError("input must be 4 bytes: " + asFourBytes.length);
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{asFourBytes[0], asFourBytes[1], asFourBytes[2], asFourBytes[3]});
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getFloat();
    }

    public final int remaining() {
        return data.length - position;
    }

    public final int readInt16() {
        final byte lsb = data[position++];
        final byte msb = data[position++];
        // BigInteger reads big-endian two's complement, so the bytes are swapped and the result is
        // sign-extended: FE FF in the data gives -2.
        return new BigInteger(new byte[] { msb, lsb }).intValue();
    }

    public final int readUint16() {
        // Java evaluates arguments left to right, so the first increment supplies the low byte.
        return BitUtils.bytesToUint16(data[position++], data[position++]);
    }

    public final int readUint24() {
        int out = (data[position++] & 0xFF);
        out |= ((data[position++] & 0xFF) << 8);
        out |= ((data[position++] & 0xFF) << 16);
        return out;
    }

    public final long readUint32() {
        return BitUtils.bytesToUint32(data[position++], data[position++], data[position++], data[position++]);
    }

    public final int readUint8() {
        return (data[position++] & 0xFF);
    }

    public final String asString() {
        // Decodes the whole array with the platform default charset and ignores position.
        return new String(data);
    }

    /**
     * Unpacks the first 5 bytes into 40 flags, least significant bit first.
     */
    public static boolean[] unpackBits(final byte[] src) {
        final boolean[] bools = new boolean[40];
        int i = 0;
        for (int byteIndex = 0; byteIndex < 5; byteIndex++) {
            final byte aSrc = src[byteIndex];
            bools[i++] = (aSrc & 0x01) > 0;
            bools[i++] = (aSrc & 0x02) > 0;
            bools[i++] = (aSrc & 0x04) > 0;
            bools[i++] = (aSrc & 0x08) > 0;
            bools[i++] = (aSrc & 0x10) > 0;
            bools[i++] = (aSrc & 0x20) > 0;
            bools[i++] = (aSrc & 0x40) > 0;
            bools[i++] = (aSrc & 0x80) > 0;
        }
        return bools;
    }
}
