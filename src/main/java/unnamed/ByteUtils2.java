/*
 * Formatting and parsing helpers for raw bytes and integers.
 */
package unnamed;

// ================================================================================
public final class ByteUtils2
{
	public static String formatByte(byte b)
	{
		// Formatter treats a negative byte as unsigned, so (byte) -1 prints as FF.
		return String.format("%02X", b);
	}

	public static String formatBytes(byte[] bytes)
	{
		String s = "null";

		if (bytes != null)
		{
			final StringBuilder sb = new StringBuilder();

			for (byte b : bytes)
			{
				// Every byte is followed by a comma, so {1, -1} gives "01,FF," and an empty array
				// gives "".
				sb.append("").append(formatByte(b)).append(",");
			}

			s = sb.toString();
		}

		return s;
	}

	@Deprecated
	public static long bytesToLong(byte b1, byte b2, byte b3, byte b4)
	{
		// Little-endian: b1 is the lowest byte, so (0x01, 0x02, 0, 0) gives 513; masking stops
		// sign extension.
		return ((long) (b1 & 0xff) << (0)) | ((long) (b2 & 0xff) << (8)) | ((long) (b3 & 0xff) << (16)) | ((long) (b4 & 0xff) << (24));
	}

	public static int parseIntOrNegative(String s)
	{
		int i = -1;

		try
		{
			i = Integer.parseInt(s);
		}
		catch (NumberFormatException ex)
		{
			// Keep -1 for unparsable input.
		}

		// Null and non-numeric input both give -1, the same as the text "-1".
		return i;
	}
}
