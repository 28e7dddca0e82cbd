// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): a scanned treadmill.
package com.elrotor.sdk;

/**
 * A treadmill seen by the scan, as address and name.
 */
public class SWDevice {
    private final String address;
    private final String name;
    private boolean isConnected;

    public SWDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
