/*
 * Checks a little-endian byte writer and reader against each other, then the static bit, text and
 * unsigned helpers, and the parsing of a cycling speed and cadence measurement. The round trip
 * reads fields back in the order they were written, so each read's offset depends on the widths of
 * all earlier reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteIoTest {

    @Test
    public void writtenFieldsReadBackLittleEndian() {
        final ByteWriter writer = new ByteWriter();
        writer.writeUint8(0xFE);
        writer.writeUint16(0x1234);
        writer.writeUint32(0xFFFFFFFFL);
        // Only the low eight bits of 0x1FF are kept, and the byte is read back below as 0xFF
        // rather than rejected.
        writer.writeByte(0x1FF);
        writer.writeBytes(ByteConverter.floatToBytes(2.5f));
        writer.writeBytes(ByteConverter.shortToBytes(-2));
        writer.writeBytes(new byte[] {0x01, 0x02, (byte) 0x83, 0x7F});
        final byte[] bytes = writer.toByteArray();
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x34, 0x12}, java.util.Arrays.copyOf(bytes, 3));

        final ByteReader reader = new ByteReader(bytes);
        assertEquals(0xFE, reader.readUint8());
        assertEquals(0x1234, reader.readUint16());
        assertEquals(0xFFFFFFFFL, reader.readUint32());
        assertEquals(0xFF, reader.readUint8());
        assertEquals(2.5f, reader.readFloat(), 0f);
        assertEquals(-2, reader.readInt16());
        // readRemaining returns the last four bytes but leaves the position alone, since four
        // bytes still remain afterwards.
        assertArrayEquals(new byte[] {0x01, 0x02, (byte) 0x83, 0x7F}, reader.readRemaining());
        assertEquals(4, reader.remaining());
        // Bytes 0x01, 0x02, 0x83 give 0x830201, with the high 0x83 kept unsigned, which leaves
        // only 0x7F.
        assertEquals(0x830201, reader.readUint24());
        assertEquals(1, reader.remaining());
    }

    @Test
    public void writerRejectsValuesOutsideTheFieldRange() {
        final ByteWriter writer = new ByteWriter();
        assertThrows(IllegalArgumentException.class, () -> writer.writeUint8(256));
        assertThrows(IllegalArgumentException.class, () -> writer.writeUint8(-1));
        assertThrows(IllegalArgumentException.class, () -> writer.writeUint16(0x10000));
        assertThrows(IllegalArgumentException.class, () -> writer.writeUint32(-1L));
        assertThrows(IllegalArgumentException.class, () -> writer.writeUint32(0x100000000L));
        // Each rejected call throws before writing anything.
        assertEquals(0, writer.toByteArray().length);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void readingPastTheEndThrows() {
        new ByteReader(new byte[] {0x01}).readUint16();
    }

    @Test
    public void bitHelpersDecodeUnsignedFieldsAndFlags() {
        // Two 0xFF bytes give 65535, not -1, and the first argument is the low byte, as 0x34, 0x12
        // giving 0x1234 shows.
        assertEquals(0xFFFF, BitUtils.bytesToUint16((byte) 0xFF, (byte) 0xFF));
        assertEquals(0x1234, ByteUtils.combineBytes((byte) 0x34, (byte) 0x12));
        assertEquals(0xFFFFFFFEL, BitUtils.bytesToUint32((byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));
        assertEquals(0x80000001L, ByteUtils2.bytesToLong((byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x80));
        assertTrue(BitUtils.hasFlag(0x06, 0x04));
        assertFalse(BitUtils.hasFlag(0x06, 0x01));
        // Only the low 16 bits survive: -1 becomes 65535 and 0x12345 becomes 0x2345.
        assertEquals(65535, UnsignedUtil.toUnsigned16(-1));
        assertEquals(0x2345, UnsignedUtil.toUnsigned16(0x12345));
        // Bits are numbered least significant first within each byte, so 0x80 in byte 1 is bit 15
        // and 0x40 in byte 4 is bit 4*8+6 = 38.
        final boolean[] bits = ByteReader.unpackBits(new byte[] {0x01, (byte) 0x80, 0, 0, 0x40});
        assertTrue(bits[0] && bits[15] && bits[38]);
        assertFalse(bits[1] || bits[8] || bits[39]);
    }

    @Test
    public void byteTextHelpers() {
        // Every byte, the last included, is followed by a comma.
        assertEquals("0A,FF,", ByteUtils2.formatBytes(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("null", ByteUtils2.formatBytes(null));
        assertEquals(42, ByteUtils2.parseIntOrNegative("42"));
        assertEquals(-1, ByteUtils2.parseIntOrNegative("x"));
        assertEquals(-1, ByteUtils2.parseIntOrNegative(null));
    }

    @Test
    public void cscMeasurementReadsOptionalFieldsInFlagOrder() {
        // First byte 0x03 has both optional groups: 0x012C (300) gives speed 10.8, 90 is the
        // cadence, and the last four bytes give 10000.
        final CscMeasurement full = new CscMeasurement(new byte[] {
                0x03, 0x00, 0x03, 90, 0x2C, 0x01, 0x10, 0x27, 0x00, 0x00});
        assertEquals(10.8, full.speed, 1e-9);
        assertEquals(90, full.cadence);
        assertEquals(10000, full.distance);
        // First byte 0x02 lacks bit 0, so no speed bytes are read and the four bytes after 80 give
        // distance 100.
        final CscMeasurement plain = new CscMeasurement(new byte[] {0x02, 0x00, 0x01, 80, 0x64, 0, 0, 0});
        assertEquals(100, plain.distance);
    }
}
