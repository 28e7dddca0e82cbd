/*
 * Decodes a switch status page in which bytes 1 to 4 each describe one switch: right one, left
 * one, right two and left two. Each byte becomes a SwitchStatus, which takes the low nibble as a
 * sequence number. The high nibble, left in place and not shifted, is looked up as a SwitchCommand
 * code.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

/**
 * Shimano Gear Shifting Switch Status
 * <p>
 * There are up to four switches for each page.
 */
public final class SwitchStatusPage extends ShimanoDataPage
{
	public final SwitchStatus rightOne;
	public final SwitchStatus leftOne;
	public final SwitchStatus rightTwo;
	public final SwitchStatus leftTwo;

	public SwitchStatusPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		// byte 1
		final int rightOne = (int) MessageUtils.numberFromBytes(rawData, 1, 1);
		this.rightOne = new SwitchStatus(rightOne);

		// byte 2
		final int leftOne = (int) MessageUtils.numberFromBytes(rawData, 2, 1);
		this.leftOne = new SwitchStatus(leftOne);

		// byte 3
		final int rightTwo = (int) MessageUtils.numberFromBytes(rawData, 3, 1);
		this.rightTwo = new SwitchStatus(rightTwo);

		// byte 4
		final int leftTwo = (int) MessageUtils.numberFromBytes(rawData, 4, 1);
		this.leftTwo = new SwitchStatus(leftTwo);

		// byte 5(remaining) is reserved
	}

	@Override
	public String toString()
	{
		return "ShimanoSwitchStatusPage [L1=" + this.leftOne + " R1=" + this.rightOne + " L2=" +
		       this.leftTwo + " R2=" + this.rightTwo + "]";
	}

	@Override
	public PageType getPageType() { return PageType.SWITCH_STATUS; }

	/** Switch data. */
	public final class SwitchStatus
	{
		/**
		 * Low nibble of the switch byte, from 0 to 15.
		 */
		public final int           sequence;
		public final SwitchCommand command;

		/**
		 * As a non-static inner class, SwitchStatus can only be built through an enclosing
		 * SwitchStatusPage instance, as the page constructor does.
		 */
		public SwitchStatus(final int raw)
		{
			this.sequence = 0x0F & raw;
			// The command bits are masked but not shifted, which is why the SwitchCommand codes
			// are written as high-nibble values. Example: raw 0x27 gives sequence 7 and code 0x20,
			// which is LONG_PRESS.
			final int cmdCode = raw & 0xF0;
			this.command = SwitchCommand.fromCode(cmdCode);
		}

		@Override
		public boolean equals(final Object obj)
		{
			if ((obj == null) || !(obj instanceof SwitchStatus))
			{
				return false;
			}
			final SwitchStatus other = (SwitchStatus) obj;
			return (sequence == other.sequence) && (command.equals(other.command));
		}

		@Override
		public int hashCode()
		{
			// Starts from 217 and folds in the command's enum hash, covering the same two fields
			// that equals compares.
			int result = 217 + sequence;
			return 31 * result + command.hashCode();
		}

		@Override
		public String toString()
		{
			return "SwitchStatus [seq=" + sequence + " cmd=" + command + "]";
		}
	}

	/** Switch command message, held in the upper four bits of the raw value. */
	public enum SwitchCommand
	{
		RELEASE(0b00000000),
		SINGLE_CLICK(0b00010000), LONG_PRESS(0b00100000),
		LONG_PRESS_CONTINUE(0b00110000), DOUBLE_CLICK(0b01000000), NO_SWITCH(0b11110000);
		private static final SwitchCommand[] VALUES = SwitchCommand.values();
		private final        int             code;

		SwitchCommand(final int code)
		{
			this.code = code;
		}

		/**
		 * Linear search over the six codes. Unlisted high nibbles, from 0x50 through 0xE0, fall
		 * back to NO_SWITCH, the same result as 0xF0.
		 */
		public static SwitchCommand fromCode(final int code)
		{
			SwitchCommand result = NO_SWITCH;
			for (final SwitchCommand e : VALUES)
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
