package unnamed;

/**
 * What a Trainer reports to the session or screen that drives it.
 */
public interface ConnectionListener {
    void onPause();

    void onUnpause();

    void onHalt();

    void onStatus();

    void onSample(DeviceMessage message);

    void onAutoStop();

    void onAutoResume();

    void onNewWorkout();

    void onAutoStart();

    void onFeatureValue(Trainer.Feature feature, float value);

    void onAdapterNotDetected();

    void onDependencyMissing(String name, String packageName);
}
