/*
 * Decodes an eight-byte gear shifting adjustment page by byte offset. Byte 1 becomes a
 * RemoteSwitchInput, and bytes 2 to 7 hold the current, maximum and minimum adjustment values for
 * the front and rear. A side whose current byte is 0xFF gets no ShimanoAdjustment and is left
 * null, and toString then leaves that side out.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

public final class GearShiftingAdjustmentPage extends ShimanoDataPage
{
	private final RemoteSwitchInput switchInput;
	private final ShimanoAdjustment frontAdjustment;
	private final ShimanoAdjustment rearAdjustment;

	public GearShiftingAdjustmentPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		// byte 1
		final int switchInputValue = (int) MessageUtils.numberFromBytes(rawData, 1, 1);
		this.switchInput = new RemoteSwitchInput(switchInputValue);

		// byte 2
		final int currFrontAdj = (int) MessageUtils.numberFromBytes(rawData, 2, 1);
		// byte 3
		final int currRearAdj = (int) MessageUtils.numberFromBytes(rawData, 3, 1);
		// byte 4
		final int maxFrontAdj = (int) MessageUtils.numberFromBytes(rawData, 4, 1);
		// byte 5
		final int maxRearAdj = (int) MessageUtils.numberFromBytes(rawData, 5, 1);
		// byte 6
		final int minFrontAdj = (int) MessageUtils.numberFromBytes(rawData, 6, 1);
		// byte 7
		final int minRearAdj = (int) MessageUtils.numberFromBytes(rawData, 7, 1);

		// 0xFF in the current byte marks a side with no adjustment, and its min and max bytes are
		// then ignored. Because of this check, every ShimanoAdjustment built here has its
		// hasAdjustment flag set to true.
		if (0xFF == currFrontAdj)
		{
			this.frontAdjustment = null;
		}
		else
		{
			// The constructor takes its arguments as current, min, max, while the page stores max
			// before min, so the order of the arguments differs from the order of the bytes.
			this.frontAdjustment = new ShimanoAdjustment(currFrontAdj, minFrontAdj, maxFrontAdj);
		}

		if (0xFF == currRearAdj)
		{
			this.rearAdjustment = null;
		}
		else
		{
			this.rearAdjustment = new ShimanoAdjustment(currRearAdj, minRearAdj, maxRearAdj);
		}
	}

	@Override
	public PageType getPageType() { return PageType.GEAR_SHIFTING_ADJUSTMENT; }

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Gear Shifting Adjustment Page:");
		sb.append(" Remote Switch Input=");
		sb.append(this.switchInput);
		if (null != this.frontAdjustment)
		{
			sb.append(" Front Adjustment=");
			sb.append(this.frontAdjustment);
		}
		if (null != this.rearAdjustment)
		{
			sb.append(" Rear Adjustment=");
			sb.append(this.rearAdjustment);
		}
		return sb.toString();
	}
}
