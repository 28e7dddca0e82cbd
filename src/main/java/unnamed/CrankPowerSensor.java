/*
 * Lets listeners follow reads and writes of a crank power meter's crank length, each with a
 * success flag and the length, and learn whether setting the length is allowed.
 */
package unnamed;

/**
 * A crank power meter whose crank length can be read and set.
 */
public interface CrankPowerSensor extends Capability {

    /** Told of the crank length read or set, and whether the power meter lets it be set. */
    interface CrankLengthListener {
        void onGetCrankLengthResult(boolean success, Distance crankLength);

        void onSetCrankLengthResult(boolean success, Distance crankLength);

        void onSetCrankLengthSupport(boolean setAllowed);
    }

    void addCrankLengthListener(CrankLengthListener listener);
}
