package unnamed;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class BitUtils  {
    /**
     * Whether the value and the mask share any set bit (result taken as a positive int).
     */
    public static boolean hasFlag(final int b, final int integer) {
        // A mask sharing only bit 31 yields a negative int here and so returns false.
        return (b & integer) > 0;
    }

    /**
     * Converts 2 bytes into an unsigned 16 int
     */
    public static int bytesToUint16(final byte lsb, final byte msb) {
        // Masking stops sign extension: lsb 0x34 and msb 0x12 give 0x1234, and 0xFF stays 255
        // rather than -1.
        return (lsb & 0xFF) | (((int) msb & 0xFF) << 8);
    }

    /**
     * Converts 4 little-endian bytes into an unsigned 32 int
     */
    public static long bytesToUint32(final byte byte0, final byte byte1, final byte byte2, final byte byte3) {
        // Built in a long so 0xFFFFFFFF stays 4294967295 instead of -1.
        long uint = byte0 & 0xFFL;
        uint |= (((long) (byte1 & 0xFFL)) ) << 8;
        uint |= (((long) (byte2 & 0xFFL)) ) << 16;
        uint |= (((long) (byte3 & 0xFFL)) ) << 24;
        return uint;
    }

    //region Advanced Bit Functions

    /**
     * Takes a byte array and returns the decimal value given a range of bits.
     */
    public static long readBits(final byte[] bytes, final int bitStart, final int bitLength) {
        long value = 0;

        final int byteStart = bitStart / 8;
        int byteLength = (bitStart % 8 + bitLength) / 8;
        if ((bitStart % 8 + bitLength) % 8 != 0) byteLength++;

        byte working;
        int bitTmp = byteStart * 8;
        final int bitEnd = bitStart + bitLength;
        int shift;
        int rShift = bitStart % 8;
        int iter;

        for (int i = byteStart; i < byteStart + byteLength; i++) {
            working = bytes[i];

            shift = 0;
            iter = 1;

            if (bitTmp > bitStart) shift = bitTmp - bitStart;

            while (iter < 256) {
                if (bitTmp >= bitStart) value += ((working & iter) << shift) ;
                bitTmp += 1;
                iter <<= 1;

                if (bitTmp >= bitEnd) break;
            }
            // Bits from the first byte were added at their in-byte position, so shifting by
            // bitStart % 8 aligns them; later bytes are placed via shift.
            value >>>= rShift;
            rShift = 0;
        }
        return value;
    }
    //endregion
}
