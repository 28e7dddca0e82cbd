package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plug-in library's DeviceState: state of a plug-in device connection. */
public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST, BLACKLISTED, UNRECOGNIZED
}
