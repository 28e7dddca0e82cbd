/*
 * Stores instantaneous cadence from the ANT+ power plugin on BikePowerService and asks it to
 * publish. A run of zeros publishes only once, and the initial -1 makes the first reading publish.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

final class BikePowerCadenceListener implements AntPlusBikePowerPcc.IInstantaneousCadenceReceiver
{
	final BikePowerService owner;
	BikePowerCadenceListener(BikePowerService b) {
		super();
		owner=b;
	}
	//Rx RPM
	public void onNewInstantaneousCadence(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.DataSource dataSource, final int instantaneousCadence)
    {
		owner.instantCadence=instantaneousCadence;
		
		if (owner.previousCadence!=0 || owner.instantCadence!=0) {
			owner.previousCadence=owner.instantCadence;
    		owner.publishData();
    	}
    }
}
