/*
 * Base for pages of a gear shifting profile: each subclass reports its PageType, and fromCode maps
 * a raw page number onto one.
 */
package unnamed;

/**
 * A data page of the Shimano gear shifting profile. The page number in byte 0 gives its type.
 */
public abstract class ShimanoDataPage extends AntDataPayload
{
	public enum PageType
	{
		BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x01),
		SWITCH_STATUS(0x02),
		BIKE_STATUS(0x03),
		SUSPENSION_STATUS(0x04),
		GEAR_SHIFTING_ADJUSTMENT(0x05),
		ANT_SLAVE_STATUS(0x06),
		UNKNOWN(0xFF);

		public final int pageNumber;

		PageType(final int pageNumber) { this.pageNumber = pageNumber; }

		/** Takes the page number as read, signed or not. */
		public static PageType fromCode(final int code)
		{
			for (final PageType type : values())
			{
				// The mask turns a -1 read from a signed byte into 255, so it matches UNKNOWN's
				// page number directly.
				if (type.pageNumber == (code & 0xFF)) return type;
			}
			return UNKNOWN;
		}
	}

	protected ShimanoDataPage(final byte[] rawData)
	{
		super(rawData);
	}

	public abstract PageType getPageType();
}
