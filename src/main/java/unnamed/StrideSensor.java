package unnamed;

import android.content.Context;

public class StrideSensor extends BleSensorBase {
	private static final String TAG = StrideSensor.class.getSimpleName();
	private double              distanceMeters = 0d;
	private boolean             wasStarted     = false;

	public StrideSensor(final Context context, final String deviceAddress) {
		super(context, deviceAddress);

		equipmentType = Trainer.EquipmentType.TYPE_STRIDE;

		featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SPEED, true);
		featureDefaults.put(Trainer.Feature.FEATURE_CADENCE, true);
	}


	@Override
	public final void onConnected() {
		super.onConnected();
		// Distance starts again from zero on every connect or reconnect.
		distanceMeters = 0d;
	}

	@Override
	public final void startDevice() {
		// Reset state
		wasStarted = false;
		distanceMeters = 0d;
	}

	@Override
	public final void stopDevice() {
		// Reset state
		distanceMeters = 0d;
	}


	@Override
	public final void onDataReceived(final byte[] value) {
		// Parses the measurement into data
		super.onDataReceived(value);

		// Speed is in km/h, add the meters covered per reading
		distanceMeters += (data.speed / 3.6d);

		if (data.cadence > 0) {
			if (!wasStarted) {
				wasStarted = true;
				super.notifyAutoStart();
			}
		}

		// -1 marks heart rate, rr and power, which this sensor does not supply.
		super.emitSample((short)-1, (int)distanceMeters, -1f, -1, data.cadence, (float) data.speed, (short)-1);
	}
}
