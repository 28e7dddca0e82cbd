package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's AntCommandFailureReason: why a command to a channel failed. */
public enum AntCommandFailureReason {
    CHANNEL_RESPONSE, CANCELLED, BACKGROUND_SCAN_IN_USE, CHANNEL_RELEASING, IO_ERROR,
    INVALID_REQUEST, TRANSFER_IN_PROGRESS, TRANSFER_FAILED, UNKNOWN
}
