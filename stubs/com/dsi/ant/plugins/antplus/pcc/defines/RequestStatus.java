package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plug-in library's RequestStatus: outcome of a request to a device. */
public enum RequestStatus {
    /**
     * Two values only; the library's enum has more failure kinds.
     */
    SUCCESS, FAIL_DEVICE_TRANSMISSION_LOST
}
