/*
 * Reports the front camera to the activity as a BitGym sensor when a scan starts. onStart casts
 * the activity to SensorConfigListener and onStop drops it, so startScan reaches the listener only
 * between those two calls. stopScan does nothing.
 */
package unnamed;

import android.app.Activity;

/**
 * Class for sending a Sensor Configuration to the Activity for a BitGym Front Camera.
 */
public class FrontCameraPresenter extends DeviceScannerBase {
    private static final String TAG = FrontCameraPresenter.class.getSimpleName();

    SensorConfigListener deviceListener;

    public FrontCameraPresenter(Activity parent) {
        super(parent);
    }

    @Override
	public final void onStart() {
		super.onStart();
		// If the activity reference is already cleared, no listener is set, and startScan then
		// sends nothing.
		if (activityRef.get() == null) {
            return;
        }
        try {
            deviceListener = (SensorConfigListener) activityRef.get();
        } catch (ClassCastException e) {
            throw new ClassCastException(activityRef.get().toString() + " must implement OnDeviceDiscoveredListener");
        }
	}

	@Override
	public final void onStop() {
		super.onStop();

        deviceListener = null;
	}

    @Override
    public final void startScan() {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        final SensorConfig sensorConfig = new SensorConfig();
        sensorConfig.address = "";
        sensorConfig.deviceName = activity.getString(BitGymR.string.front_camera);
        sensorConfig.sensorInfo = Trainer.ProtocolType.BITGYM;
        // The device number comes from the inherited mode, not a fixed value.
        sensorConfig.deviceNumber = mode;
        sensorConfig.description = "";

        if (deviceListener !=  null) {
            deviceListener.onSensorConfigured(sensorConfig);
        }
    }

    @Override
	public final void stopScan() {
	}
}
