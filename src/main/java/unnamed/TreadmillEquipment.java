/*
 * Treadmill equipment: it drives belt speed and incline and takes its distance from a one-second
 * timer task, not from per-sample integration. Samples first store speed4, converted to km/h when
 * needed; the base class then emits treadmill data through updateFromSpeed using the
 * timer-integrated distance. Setting started in the constructor makes onBegin push a status
 * update.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public class TreadmillEquipment extends EquipmentBase {
	private static final String TAG = TreadmillEquipment.class.getSimpleName();

	protected TreadmillEquipment(String address, EquipmentConnection connection) {
		super(address,  connection);
		initFeatures();
	}

	public TreadmillEquipment(String address) {
		super(address);
		initFeatures();
	}

	private void initFeatures()
	{
		this.equipmentType = EquipmentType.TYPE_TREADMILL;
		featureEnabled.put( Feature.FEATURE_SLOPE, true);
		featureEnabled.put( Feature.FEATURE_SPEED, true);
		
		
		featureDefaults.put( Feature.FEATURE_CALORIE, true);
		featureDefaults.put( Feature.FEATURE_DISTANCE, true);
		featureDefaults.put( Feature.FEATURE_HEART_RATE, true);
		featureDefaults.put( Feature.FEATURE_SLOPE, true);
		featureDefaults.put( Feature.FEATURE_SPEED, true);
		
		this.started = true;

	}
	
	@Override
	public final void setFeatureValue(Feature f, float value) {
		super.setFeatureValue(f, value);
		
		// Slope changes are handled by the base class; speed changes are also sent to the belt,
		// clamped to 0..10.
		if ( f==Feature.FEATURE_SPEED) {
			super.applyResistance();	
		}
	}

	@Override
	public final void adjustSlope() {

		double slopev;

		if (slope < 0) slopev = 0.0;
		else slopev = slope;

		// The incline is clamped to 0..15, but the change check compares the unclamped slope,
		// truncated to int, with the connection's current value. For example, slope 17.4 sends 15
		// whenever the current value is not 17.
		if (slopev > 15) slopev = 15.0;

		if ((int) slope != connection.currentSlope) {

			connection.setSlope( (byte) slopev);

		}
	}


	@Override
	public final void onBegin() {
		super.onBegin();
		
		this.createSpeedTask();
		
		if (this.updateTask != null) {
			// Starts immediately and repeats every second; onUpdate cancels it.
			this.updateFuture = this.scheduler2.scheduleAtFixedRate(this.updateTask, 0, 1, TimeUnit.SECONDS);
		}
	}

	@Override
	public final void onDataReceived(EquipmentData value) {
	
		if ( featureDefaults.get( Feature.FEATURE_DISTANCE)) {
			// Stored before the base call, so the timer task already uses this sample's speed.
			speed4 = value.speed;

			if (this.useImperialUnits == true) {
				speed4 = speed4*1.609344;	      
			}

		}
		
		super.onDataReceived(value);

	}
}
