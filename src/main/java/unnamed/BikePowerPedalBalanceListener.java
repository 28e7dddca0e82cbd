/*
 * Subscribed to pedal power balance events from the ANT+ power plugin. The handler body is empty,
 * so balance readings are neither stored nor published.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

final class BikePowerPedalBalanceListener implements AntPlusBikePowerPcc.IPedalPowerBalanceReceiver
{
	final BikePowerService owner;
	BikePowerPedalBalanceListener(BikePowerService b) {
		super();
		owner=b;
	}
	public void onNewPedalPowerBalance(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final boolean rightPedalIndicator, final int pedalPowerPercentage)
	{
	}
}
