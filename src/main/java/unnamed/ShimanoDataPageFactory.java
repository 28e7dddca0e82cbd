/*
 * Chooses the page class from the first byte of rawData through PageType.fromCode and passes the
 * whole array to that class's constructor. An unknown page number is logged and yields null, so
 * callers must handle a null result.
 */
package unnamed;

public final class ShimanoDataPageFactory
{
	private static final Logger LOG = new Logger("ShimanoDataPageFactory");

	/**
	 * Factory builds the specific {@link ShimanoDataPage} instance based on the <code>pageNumber</code>.
	 *
	 * @see ShimanoDataPage
	 */
	public static ShimanoDataPage create(final byte[] rawData)
	{
		// Java bytes are signed, so a page number above 127 arrives as a negative value, and that
		// negative value is what fromCode and the warning receive.
		final byte pageNumber = rawData[0];
		final ShimanoDataPage.PageType pageType = ShimanoDataPage.PageType.fromCode(pageNumber);

		final ShimanoDataPage dataPage;

		switch (pageType)
		{
			case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS: {
				dataPage = new ShimanoBatteryLevelPage(rawData);
				break;
			}
			case SWITCH_STATUS: {
				dataPage = new SwitchStatusPage(rawData);
				break;
			}
			case BIKE_STATUS: {
				dataPage = new ShimanoBikeStatusPage(rawData);
				break;
			}
			case SUSPENSION_STATUS: {
				dataPage = new SuspensionStatusPage(rawData);
				break;
			}
			case GEAR_SHIFTING_ADJUSTMENT: {
				dataPage = new GearShiftingAdjustmentPage(rawData);
				break;
			}
			case UNKNOWN: {
				LOG.warn("create unknown pageNumber", (int) pageNumber);
				dataPage = null;
				break;
			}
			case ANT_SLAVE_STATUS: {
				dataPage = new ShimanoAntSlaveStatusPage(rawData);
				break;
			}
			default:
				// Reached only if PageType has a constant that this switch does not list. In that
				// case the method fails loudly rather than returning null.
				throw new AssertionError(pageType.name());
		}
		return dataPage;
	}
}
