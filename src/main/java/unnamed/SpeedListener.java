/*
 * Converts each calculated-speed event into km/h on the owning AntBikeSensor. It integrates
 * distance from the time between events and republishes the estimate only when the speed value
 * changes.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Handles events for Calculated Speed event.
 */
final class SpeedListener extends AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver
{
	final AntBikeSensor sensor;
	
    SpeedListener(final AntBikeSensor sensor, BigDecimal circumference)
    {
        super(circumference);
        this.sensor = sensor;
    }

    @Override
    public void onNewCalculatedSpeed(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedSpeed)
    {
        // Converts m/s to km/h, so 5 m/s becomes 18.0.
        sensor.speedKmh = (float) (calculatedSpeed.floatValue()*3.6);

        // Distance accumulates on every event; only a changed speed is published
        final boolean speedChanged = sensor.speedKmh!=sensor.lastSpeed;
        sensor.lastSpeed = sensor.speedKmh;
            
        // No distance is added on the first event after a reset, or after a gap of 2 seconds or
        // more.
        if (sensor.lastSpeedTimeNs != -1) {
        	
        	final double delta =  (System.nanoTime() - sensor.lastSpeedTimeNs) / 1E09;
        	if (delta < 2.0) {
        		// For example, 18 km/h over 1.5 s is 5 m/s × 1.5 s = 7.5 m, which adds 7 after int
        		// truncation.
        		double distDelta = delta * (sensor.speedKmh * 1000.0f / 3600.0f);
        		sensor.accumulatedDistance += distDelta;
        	}
        }
        // The timestamp is updated on every event, so a long gap only drops that one interval.
        sensor.lastSpeedTimeNs = System.nanoTime();
        if (speedChanged) {
        	sensor.publishEstimate();
        }

    }
}
