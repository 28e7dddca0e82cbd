/*
 * Uses raw cadence events from the owning AntBikeSensor to record the starting revolution count
 * and to signal auto-start once the wheel begins turning.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Handles events for Raw Cadence event.
 */
final class RawCadenceListener implements AntPlusBikeCadencePcc.IRawCadenceDataReceiver
{
	final AntBikeSensor sensor;
	
	RawCadenceListener(final AntBikeSensor sensor) {
		this.sensor = sensor;
	}
	
    @Override
    public void onNewRawCadenceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal rawCadenceData,
                                    final long cumulativeRevolutions)
    {
        // Freeze the initial revolutions for distance count
        if(sensor.cumulativeRevsAtStart == -1) {
            // The first event after a reset records the baseline and does not trigger a start.
            sensor.cumulativeRevsAtStart = cumulativeRevolutions;
         // First revolution after the start value
        } else if (sensor.cumulativeRevsAtStart < cumulativeRevolutions
            && !sensor.distanceFrozen) {

            // Notifies once; later increases are ignored until startDevice clears the flag.
            sensor.distanceFrozen = true;
            sensor.notifyAutoStart();
        }

    }
}
