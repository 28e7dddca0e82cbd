// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): its internal device events.
package com.elrotor.sdk;

/**
 * Events passed from SWBLEService up to SWBLEDeviceManager, with the device given by name and
 * address.
 */
public interface ISWInternalDeviceEvent {
    void onSWDevicesListUpdate();

    void onSWDeviceErrorOccurred(SWDeviceConnectionError error);

    void onSWDevicesConnected(String name, String address);

    void onSWDevicesDisconnected(String name, String address);
}
