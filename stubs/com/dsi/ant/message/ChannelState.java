package com.dsi.ant.message;

/** Stand-in for the ANT SDK's ChannelState: the 2-bit state of a channel status message. */
public enum ChannelState {
    UNASSIGNED, ASSIGNED, SEARCHING, TRACKING, INVALID;

    public static ChannelState create(int raw) {
        return raw >= 0 && raw < 4 ? values()[raw] : INVALID;
    }
}
