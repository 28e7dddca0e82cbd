// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): its service and connection events.
package com.elrotor.sdk;

/**
 * Service and connection events that SWBLEDeviceManager sends to the app.
 */
public interface ISWDeviceEvent {
    void onSWBLEServiceStart();

    void onSWBLEServiceStop();

    void onSWDevicesListUpdate();

    void onSWDevicesConnected(SWDevice device);

    void onSWDevicesDisconnected(SWDevice device);

    void onSWDeviceErrorOccurred(SWDeviceConnectionError error);
}
