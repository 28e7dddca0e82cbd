/*
 * Decodes and encodes a status page whose bytes 1 to 4 form a 32-bit field of per-feature bits,
 * where a cleared bit marks the feature. The constructor collects every AntSlaveStatusFlag whose
 * bit is zero. encode does the reverse: it starts from all ones and clears the bit of each
 * requested flag, then writes the page number, the field and three 0xFF reserved bytes.
 */
package unnamed;

import java.util.EnumSet;
import java.util.Set;

/**
 * Shimano Gear Shifting ANT Slave Status
 */
public final class ShimanoAntSlaveStatusPage extends ShimanoDataPage
{
	protected static final PageType TYPE = PageType.ANT_SLAVE_STATUS;
	/**
	 * EnumSet iterates in declaration order, so toString lists the flags from the lowest bit up.
	 */
	private final Set<AntSlaveStatusFlag> flags = EnumSet.noneOf(AntSlaveStatusFlag.class);

	public ShimanoAntSlaveStatusPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		final ByteReader rawPageData = new ByteReader(rawData);

		// byte 0
		rawPageData.readUint8(); // page num

		//byte 1:4
		final long status32 = rawPageData.readUint32();
		for (final AntSlaveStatusFlag flag : EnumSet.allOf(AntSlaveStatusFlag.class))
		{
			// Example: status32 of 0xFFFFFFFE has only bit 0 clear, so flags holds just
			// BATTERY_INDICATOR.
			if (0 == (flag.mask & status32))
			{
				flags.add(flag);
			}
		}

		// byte 5:7
		rawPageData.readUint8(); // unused
		rawPageData.readUint8(); // unused
		rawPageData.readUint8(); // unused
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		for (final AntSlaveStatusFlag e : this.flags)
		{
			sb.append(e).append(" ");
		}
		return "ShimanoAntSlaveStatusPage [" + sb.toString() + "]";
	}

	@Override
	public PageType getPageType() { return TYPE; }

	public static byte[] encode(final Set<AntSlaveStatusFlag> flags)
	{
		final ByteWriter writer = new ByteWriter();
		long status32 = 0xFFFFFFFFL;
		for (final AntSlaveStatusFlag flag : flags)
		{
			// ~mask is sign-extended to long, but ANDing with the 32-bit starting value keeps the
			// result within 32 bits. Example: {SYSTEM_STATUS, REAR_SPEEDS_MAX} clears bits 1 and
			// 7, giving 0xFFFFFF7D.
			status32 = ~flag.mask & status32;
		}
		writer.writeUint8(TYPE.pageNumber);
		writer.writeUint32(status32);
		writer.writeUint8(255); // Reserved
		writer.writeUint8(255); // Reserved
		writer.writeUint8(255); // Reserved
		return writer.toByteArray();
	}

	public enum AntSlaveStatusFlag
	{
		/** 0=supported */
		BATTERY_INDICATOR(1),
		SYSTEM_STATUS(1 << 1),
		NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(1 << 2),
		FRONT_SPEEDS_CURRENT(1 << 4),
		REAR_SPEEDS_CURRENT(1 << 5),
		FRONT_SPEEDS_MAX(1 << 6),
		REAR_SPEEDS_MAX(1 << 7),
		FRONT_ADJUSTMENT_CURRENT(1 << 8),
		REAR_ADJUSTMENT_CURRENT(1 << 9),
		FRONT_ADJUSTMENT_MAX(1 << 10),
		REAR_ADJUSTMENT_MAX(1 << 11),
		FRONT_ADJUSTMENT_MIN(1 << 12),
		REAR_ADJUSTMENT_MIN(1 << 13),
		SUSPENSION_POSITION(1 << 15),
		/**
		 * Bits 3 and 14 have no flag, so encode leaves them set and the constructor never reports
		 * them.
		 */
		SWITCH_COMMAND_NUMBER(1 << 16),;
		final int mask;

		AntSlaveStatusFlag(final int mask) { this.mask = mask; }
	}
}
