/*
 * Decodes a bike status page by offset. It skips byte 1 and reads the maximum front and rear speed
 * counts from bytes 2 and 3. Each count is kept raw and classified through GearAvailability, so 0
 * becomes UNAVAILABLE, 255 becomes NO_FEATURE and any other value becomes VALID.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

/**
 * Shimano Gear Shifting Bike Status
 */
public final class ShimanoBikeStatusPage extends ShimanoDataPage
{
	public final GearAvailability frontShift;
	/** see {@link #frontShift} */
	public final int         maxFrontSpeeds;
	public final GearAvailability rearShift;
	/** see {@link #rearShift} */
	public final int         maxRearSpeeds;

	public ShimanoBikeStatusPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		// byte 1 (unused)

		// byte 2
		this.maxFrontSpeeds = (int) MessageUtils.numberFromBytes(rawData, 2, 1);
		this.frontShift = GearAvailability.fromCode(this.maxFrontSpeeds);

		// byte 3
		this.maxRearSpeeds = (int) MessageUtils.numberFromBytes(rawData, 3, 1);
		// Uses the same mapping as the front. A rear count of 255 yields NO_FEATURE while
		// maxRearSpeeds still holds 255.
		this.rearShift = GearAvailability.fromCode(this.maxRearSpeeds);

		// byte 4(remaining) is reserved
	}

	@Override
	public PageType getPageType() { return PageType.BIKE_STATUS; }

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("ShimanoBikeStatusPage");
		sb.append(" [frontShift=").append(this.frontShift);
		sb.append(", rearShift=").append(this.rearShift);
		sb.append(", maxFrontSpd=").append(this.maxFrontSpeeds);
		sb.append(", maxRearSpd=").append(this.maxRearSpeeds);
		sb.append("]");
		return sb.toString();
	}
}
