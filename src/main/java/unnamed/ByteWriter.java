/*
 * Accumulates bytes in an in-memory stream through typed write methods, each appending
 * little-endian bytes in call order, and hands the result back as one array. The IOException that
 * the stream's write signature declares is turned into an AssertionError, while out-of-range
 * values raise IllegalArgumentException before anything is written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteWriter  {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public final void writeBytes(final byte[] values) {
        try {
            buffer.write(values);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public final byte[] toByteArray() {
        final byte[] bytes = buffer.toByteArray();
        assert bytes != null;
        return bytes;
    }

    public final void writeUint16(final int value) {
        try {
            buffer.write(ByteConverter.uint16ToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public final void writeUint32(final long value) {
        try {
            // The check sits inside the try, but IllegalArgumentException is not an IOException,
            // so it passes straight to the caller.
            if (value < 0L || value > 0xFFFFFFFFL)
                throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFF " + value);

            buffer.write(new byte[]{
                    (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public final void writeByte(final int value) {
        try {
            // There is no range check here: the cast keeps the low eight bits, so 0x1FF and -1
            // both write 0xFF.
            buffer.write(ByteConverter. byteToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public final void writeUint8(final int value){
        try {
            if (value < 0 || value > 0xFF)
                throw new IllegalArgumentException("Value must be between 0 & 0xFF " + value);

            buffer.write(ByteConverter.byteToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }
}
