package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's Capabilities: features asked of an acquired channel. */
public final class Capabilities {
    private boolean backgroundScanning;

    public void supportBackgroundScanning(boolean support) {
        backgroundScanning = support;
    }

    @Override
    public String toString() {
        return "Capabilities backgroundScanning=" + backgroundScanning;
    }
}
