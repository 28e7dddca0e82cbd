/*
 * Lists the events a TreadmillController raises about its fitness machine, from discovery and
 * connection through initialisation, running, pausing and stopping to disconnection, along with
 * data updates, status changes and errors.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

/**
 * What a TreadmillController reports about its fitness machine.
 */
public interface BleScanSupport {
    void onDeviceFound(BluetoothDevice device);

    void onConnected();

    void onDisconnecting();

    void onDisconnected();

    void onMachineInitialized();

    void onPaused();

    void onStopped();

    void onDataUpdated();

    void onTrainingStarted();

    void onRunning();

    void onStatusChanged(TreadmillController.FtmStatus status);

    void onError(TreadmillController.FtmError error);

    /**
     * Ignores every report; stands in until a real listener is given.
     */
    class ScanResultCallback implements BleScanSupport {
        /**
         * Every method has an empty body and the class is not final, so a subclass can override
         * only the events it cares about.
         */
        @Override public void onDeviceFound(BluetoothDevice device) { }
        @Override public void onConnected() { }
        @Override public void onDisconnecting() { }
        @Override public void onDisconnected() { }
        @Override public void onMachineInitialized() { }
        @Override public void onPaused() { }
        @Override public void onStopped() { }
        @Override public void onDataUpdated() { }
        @Override public void onTrainingStarted() { }
        @Override public void onRunning() { }
        @Override public void onStatusChanged(TreadmillController.FtmStatus status) { }
        @Override public void onError(TreadmillController.FtmError error) { }
    }
}
