/*
 * Decodes a battery level and speeds page by reading the byte array at fixed offsets. Byte 1 is
 * the remote switch byte, bytes 2 and 3 are the front and rear speed counts, byte 4 is the battery
 * percentage and byte 5 is the system mode. Each speed count is kept raw and is also classified
 * through GearAvailability. Codes that fall outside the known tables take a default value instead
 * of failing.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

/**
 * Shimano Gear Shifting Battery Level and System Mode
 */
public final class ShimanoBatteryLevelPage extends ShimanoDataPage
{
	private final RemoteSwitchInput switchInput;
	/** see {@link SystemMode} */
	private final SystemMode systemMode;
	/**
	 * <table> <caption></caption> <tr> <th>unit</th><th>range</th> </tr> <tr> <td>percent</td><td>0...100</td> </tr>
	 * </table>
	 */
	public final int         batteryLevel;
	public final int         frontSpeeds;
	public final int         rearSpeeds;
	public final GearAvailability frontShift;
	public final GearAvailability rearShift;

	public ShimanoBatteryLevelPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		// byte 1
		final int switchInputValue = (int) MessageUtils.numberFromBytes(rawData, 1, 1);
		this.switchInput = new RemoteSwitchInput(switchInputValue);

		// byte 2
		this.frontSpeeds = (int) MessageUtils.numberFromBytes(rawData, 2, 1);
		// Example: 0 gives UNAVAILABLE, 11 gives VALID and 255 gives NO_FEATURE, while frontSpeeds
		// keeps the raw 11 or 255.
		this.frontShift = GearAvailability.fromCode(this.frontSpeeds);

		// byte 3
		this.rearSpeeds = (int) MessageUtils.numberFromBytes(rawData, 3, 1);
		this.rearShift = GearAvailability.fromCode(this.rearSpeeds);

		// byte 4
		final int rbl = (int) MessageUtils.numberFromBytes(rawData, 4, 1);
		// Values above 100, such as 255, are reported as 0, so a true zero level cannot be told
		// apart from an out-of-range byte.
		this.batteryLevel = (rbl < 0 || rbl > 100) ? 0 : rbl;

		// byte5
		final int rawSystemMode = (int) MessageUtils.numberFromBytes(rawData, 5, 1);
		this.systemMode = SystemMode.fromCode(rawSystemMode);

		// byte 6(remaining) is reserved
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("ShimanoBatteryLevelAndNumberOfSpeedsPage");
		sb.append(" [sys=").append(this.systemMode);
		sb.append(", frontShift=").append(this.frontShift);
		sb.append(", rearShift=").append(this.rearShift);
		sb.append(", frontSpd=").append(this.frontSpeeds);
		sb.append(", rearSpd=").append(this.rearSpeeds);
		sb.append(", switchIn=").append(this.switchInput);
		sb.append(", batt=").append(this.batteryLevel);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public PageType getPageType() { return PageType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS; }

	/** Mode the shifting system reports itself to be in. */
	public enum SystemMode
	{
		NORMAL(0x00), ADJUSTING(0x01), RESETTING(0x02), INVALID(0xFF);
		private static final SystemMode[] VALUES = SystemMode.values();
		private final        int          code;

		SystemMode(final int code) { this.code = code; }

		/**
		 * Linear search over the four codes. Any unlisted code, such as 3 or 0x80, maps to
		 * INVALID, the same result as 0xFF.
		 */
		public static SystemMode fromCode(final int code)
		{
			SystemMode result = INVALID;
			for (final SystemMode e : VALUES)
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
