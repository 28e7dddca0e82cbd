package unnamed;

public final class ByteUtils {
	
	/**
	 * Little-endian unsigned 16-bit value. Masking stops sign extension; 0x34, 0x12 gives 0x1234.
	 */
	public static int combineBytes(byte lowByte, byte highByte) {
		int lowVal = 255 & lowByte;
		int highVal = 255 & highByte;
		return lowVal << 0 | highVal << 8;
	}
}
