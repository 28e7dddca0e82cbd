// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): its treadmill events.
package com.elrotor.sdk;

/**
 * Treadmill events that SWDeviceController sends to the app as the machine's state changes.
 */
public interface ISWDeviceRunningEvent {
    void onSWDeviceDisplayerUpdate();

    void onSWDeviceReady();

    void onLostConnectionWithSWDevice();

    void onSWDeviceStart();

    void onSWDeviceStartManually();

    void onSWDeviceCountingDown(long time);

    void onSWDeviceFinishRunning(long stepN, long afterBurnedCalorie, long totalCalorie);

    void onSWDevicePasue();

    void onSWDeviceResumeFromPause();

    void onSWDeviceStopping();

    void onSWDeviceStopped();

    void onSWDeviceLostSafeLock();

    void onSWDeviceError(SWDeviceError error);

    void onCurrentModeNotSupport();
}
