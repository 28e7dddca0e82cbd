/*
 * Receives calculated cadence from the ANT+ cadence plugin. It stores the value on the owning
 * BikeCadenceSpeedService and asks that service to publish a sample.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

final class BikeCadenceCalculatedListener implements AntPlusBikeCadencePcc.ICalculatedCadenceReceiver
{
	final BikeCadenceSpeedService owner;
	BikeCadenceCalculatedListener(BikeCadenceSpeedService b) {
		super();
		owner=b;
	}
	public void onNewCalculatedCadence(
			long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			BigDecimal calculatedCadence)
	{
		owner.cadence3=calculatedCadence.intValue();
		
		// A run of zero cadence readings publishes only its first zero, because lastCadence3 then
		// stays 0. The initial -1 makes the first reading publish. intValue truncates, so 85.7 rpm
		// becomes 85.
		if (owner.lastCadence3!=0 || owner.cadence3!=0) {
			owner.lastCadence3=owner.cadence3;
    		owner.publishData();
    	}
	}
}
