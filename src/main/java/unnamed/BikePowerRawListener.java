/*
 * Handles raw power-only data. It stores instantaneous power on BikePowerService, marks the
 * service idle after more than two seconds of zero power, and publishes when the torque value
 * changes. Once accumulated power rises above the first reading, it triggers auto-start.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

final class BikePowerRawListener implements AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver
{
	final BikePowerService owner;
	BikePowerRawListener(BikePowerService b) {
		super();
		owner=b;
	}
	//Rx actual PWR
    public void onNewRawPowerOnlyData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long calculatedTorque, final int rawPowerData, final long accumulatedPower)
    {
    	owner.idle=false;
		owner.rawPower=(short)rawPowerData;
		
		// Coasting is timed in whole seconds of estTimestamp/1000, and only after a baseline
		// exists. If coasting starts at 10, idle is set once the quotient reaches 13.
		if (owner.accumulatedPowerAtStart > -1 && owner.rawPower==0) {
    		//[2] zero torque (freewheeling) for two seconds
    		if (owner.coastStartTime==-1) owner.coastStartTime=estTimestamp/1000;
    		if ((estTimestamp/1000)>owner.coastStartTime+2) {
    			owner.idle=true;
    		}
		}
		else {
    		if (owner.coastStartTime!=-1) owner.coastStartTime=-1;
		}
		// Publishing is keyed on calculatedTorque, which is stored in lastAccumulatedPower.
		if (owner.lastAccumulatedPower!=calculatedTorque) {
			owner.lastAccumulatedPower=calculatedTorque;
    		owner.publishData();
    	}
		// The first accumulatedPower becomes the baseline. Any later larger value calls
		// notifyAutoStart once, until startDevice clears powerStartedFlag.
		if (owner.accumulatedPowerAtStart==-1) {
			owner.accumulatedPowerAtStart=accumulatedPower;
		}
		else if (owner.accumulatedPowerAtStart < accumulatedPower && !owner.powerStartedFlag) {
			owner.powerStartedFlag=true;
			owner.notifyAutoStart();
		}
    }
}
