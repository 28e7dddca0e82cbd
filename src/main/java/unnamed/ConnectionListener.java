package unnamed;

/**
 * What a Trainer reports to the session or screen that drives it.
 */
public interface ConnectionListener {
    /** Trainer.pause(): the link to the machine is being (re)made. */
    void onPause();

    /** Trainer.unpause(): the link is up and the machine answers. */
    void onUnpause();

    /** Trainer.halt(): the link is lost or closed. */
    void onHalt();

    /** Trainer.notifyStatus(): the machine is ready. */
    void onStatus();

    /** Trainer.emitSample(): one sample of data. */
    void onSample(DeviceMessage message);

    /** The machine stopped on its own. */
    void onAutoStop();

    /** The machine went on again on its own. */
    void onAutoResume();

    /** The machine finished its workout. */
    void onNewWorkout();

    /** The machine started on its own. */
    void onAutoStart();

    /** Trainer.notifyFeature(): a feature value changed on the machine. */
    void onFeatureValue(Trainer.Feature feature, float value);

    /** No ANT adapter is present. */
    void onAdapterNotDetected();

    /** A plugin the sensor needs is not installed: its name and store package. */
    void onDependencyMissing(String name, String packageName);
}
