/*
 * Forwards each calculated-cadence event to the owning AntBikeSensor, storing the value and
 * republishing the estimate unless the reading is a repeated zero.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Handles events for Calculated Cadence event.
 */
final class CadenceListener implements AntPlusBikeCadencePcc.ICalculatedCadenceReceiver
{
	final AntBikeSensor sensor;
	
	CadenceListener(final AntBikeSensor sensor) {
		this.sensor = sensor;
	}
	
    @Override
    public void onNewCalculatedCadence(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence)
    {
        // The fractional part is truncated, so 89.7 becomes 89. The value is stored even when
        // publishing is skipped.
        final int newCadence = calculatedCadence.intValue();
        sensor.cadence2 = newCadence;

        // skip repeated zero cadence samples
        if ((sensor.lastCadence2 != 0 || newCadence != 0)) {
            
            // A zero following a zero is skipped, but a zero following 85 is published once.
            sensor.lastCadence2 = newCadence;            
            sensor.publishEstimate();
            
        }
        
    }
}
