/*
 * Decodes a suspension status page whose only field is byte 1, which is mapped to a
 * SuspensionPosition. The bytes after it are reserved and not read.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

public final class SuspensionStatusPage extends ShimanoDataPage
{
	/** Current suspension position. */
	private final SuspensionPosition position;

	public SuspensionStatusPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		// byte 1
		final int raw = (int) MessageUtils.numberFromBytes(rawData, 1, 1);
		this.position = SuspensionPosition.fromCode(raw);

		// byte 2(remaining) is reserved
	}

	@Override
	public PageType getPageType() { return PageType.SUSPENSION_STATUS; }

	@Override
	public String toString()
	{
		return "ShimanoSuspensionStatusPage [pos=" + this.position + "]";
	}

	public enum SuspensionPosition
	{
		DESCEND(0x00), TRAIL(0x01), CLIMB(0x02), NO_SUSPENSION(0xFF);
		private static final SuspensionPosition[] VALUES = SuspensionPosition.values();
		private final        int                  code;

		SuspensionPosition(final int code) { this.code = code; }

		/**
		 * Linear search over the four codes. Any other value, for example 3 or 0x10, falls back to
		 * NO_SUSPENSION, the same result as 0xFF.
		 */
		public static final SuspensionPosition fromCode(final int code)
		{
			SuspensionPosition result = NO_SUSPENSION;
			for (final SuspensionPosition e : VALUES)
			{
				if (code == e.code)
				{
					result = e;
					break;
				}
			}
			return result;
		}
	}
}
