package unnamed;

// ================================================================================
public final class UnsignedUtil
{
	private static final Logger logger = new Logger("WFUtility");

	/**
	 * Returns the low 16 bits of the value as an unsigned number.
	 */
	public static int toUnsigned16(int value)
	{
		// Example: -1 gives 65535 and 0x12345 gives 0x2345.
		int rval = value & 0xFFFF;
		return rval;
	}
}
