package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's BackgroundScanState: adapter-wide background scan state. */
public final class BackgroundScanState {
    private final boolean configured;
    private final boolean inProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        this.configured = configured;
        this.inProgress = inProgress;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
