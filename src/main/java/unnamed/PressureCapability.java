/*
 * Declares a capability that passes each pressure reading to listeners registered through
 * addListener; Data has no members here.
 */
package unnamed;

/**
 * Air pressure, with the elevation it gives.
 */
public interface PressureCapability extends Capability {

    /** One pressure reading. */
    interface Data {
    }

    /** Told of each new pressure reading. */
    interface PressureListener {
        void onPressureData(Data data);
    }

    void addListener(PressureListener listener);
}
