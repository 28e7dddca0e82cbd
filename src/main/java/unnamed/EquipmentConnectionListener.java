/*
 * The callbacks a machine link makes to the equipment it serves: the link came up, failed or was
 * lost, the machine's run changed state, and each data reading.
 */
package unnamed;

/**
 * What a BH machine's link reports to the equipment that uses it.
 */
public interface EquipmentConnectionListener {
    /** The link is up: the machine can be asked what it is and started. */
    void scheduleStart();

    /** The link could not be made. */
    void scheduleReconnect();

    void onStopped();

    /** The link was lost. */
    void onHalt();

    void onPaused();

    void onStarted();

    /** The machine began the program that quick start set. */
    void onBegin();

    void onRestart();

    void onDataReceived(EquipmentData value);
}
