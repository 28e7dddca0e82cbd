/*
 * Capability that reports a device's battery percent to listeners registered through addListener.
 */
package unnamed;

/**
 * Battery charge of a device in percent.
 */
public interface BatteryPercentCapability extends Capability {

    /** One percent reading. */
    interface Data {
    }

    /** Told of each new percent reading. */
    interface BatteryPercentListener {
        void onBatteryPercentData(Data data);
    }

    void addListener(BatteryPercentListener listener);
}
