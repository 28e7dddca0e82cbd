package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Bike trainer read through a footpod. Distance is reported relative to the first reading after
 * connecting or stopping. Power is derived from cadence using the current zone's curve.
 */
public final class BikeSensor extends BleSensorBase {
	private boolean sessionStarted = false;
	private double  startTime      = -1d;

	public BikeSensor(final Context context, final String deviceAddress) {
		super(context, deviceAddress);

		equipmentType = Trainer.EquipmentType.TYPE_BIKE;

		featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SPEED,    true);
		featureDefaults.put(Trainer.Feature.FEATURE_CADENCE,  true);
	}

	@Override
	public final void onConnected() {
		// Distance is measured from the first reading after connecting
		startTime = -1d;

		// Send the start command to the footpod after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable() {
					@Override
					public final void run() {
						connection.sendCommand(FootpodConnection.COMMAND_START);
					}
				},
				2000
		);

		// Also call parent
		super.onConnected();
	}

	@Override
	public final void startDevice() {
		// Reset state variables
		sessionStarted = false;
	}

	@Override
	public final void stopDevice() {
		// Reset state variables
		startTime  = -1d;
	}

	@Override
	public final void onDataReceived(byte[] value) {
		// Parses the measurement into data
		super.onDataReceived(value);

		// -1 means no baseline yet. The first reading becomes the baseline, so the first reported
		// distance is 0.
		if (startTime == -1) startTime = data.distance;
		final int distance = (int)(data.distance - startTime);
		short power = 0;

		if (powerZones != null) {
			final PowerCurve pc = powerZones.get(currentZone);
			// Power is coefficientA * cadence² + coefficientB * cadence, truncated to short. For
			// example, factors 0.01 and 1 at cadence 80 give 64 + 80 = 144.
			power = (short)(pc.coefficientA * Math.pow(data.cadence, 2) + pc.coefficientB * data.cadence);
		}

		if (data.cadence > 0) {
			// Report the start once the first cadence arrives
			if (!sessionStarted) {
				super.notifyAutoStart();
				sessionStarted = true;
			}
		}

		new StringBuilder("onDeviceData d:").append(distance).append(" r:").append(data.cadence).append(" s:").append(data.speed)
				.append(" w:").append(power);
		// -1 marks values this sensor does not supply, such as hr and rr.
		super.emitSample(
				(short)-1,
				(int)distance,
				(float)-1, // hr
				(int)-1,   // rr
				data.cadence,
				(float)data.speed,
				(short)power
		);
	}
}
