/*
 * Declares crank data that is polled rather than pushed: listeners are registered and removed, and
 * getCrankData supplies the latest reading. Each reading carries revolution counts, an
 * AngularSpeed and the device's own clock in milliseconds.
 */
package unnamed;

/**
 * Crank revolutions of a pedalling sensor: the accumulated revolutions and the cadence.
 */
public interface CrankRevsCapability extends Capability {

    /** Without a new crank event for this long, the cadence drops to zero. */
    Duration INTERVAL = Duration.fromMillis(3000);

    /** Registered by a client; readings are polled with getCrankData. */
    interface CrankRevsListener {
    }

    /** One crank reading. */
    interface Data {
        long getRevs();

        long getRevsTotal();

        AngularSpeed getSpeed();

        long getDeviceTimeMs();
    }

    void addCrankListener(CrankRevsListener listener);

    void removeCrankListener(CrankRevsListener listener);

    CrankRevsData getCrankData();
}
