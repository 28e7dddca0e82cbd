package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's BurstState: whether the adapter is sending a burst. */
public final class BurstState {
    private final boolean transmitInProgress;

    public BurstState(boolean transmitInProgress) {
        this.transmitInProgress = transmitInProgress;
    }

    public boolean isTransmitInProgress() {
        return transmitInProgress;
    }

    @Override
    public String toString() {
        return "BurstState transmitInProgress=" + transmitInProgress;
    }
}
