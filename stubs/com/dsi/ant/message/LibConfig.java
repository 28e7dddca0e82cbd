package com.dsi.ant.message;

/** Stand-in for the ANT SDK's LibConfig: which extended data the adapter appends to data messages. */
public final class LibConfig {
    private boolean rssiOutput;
    private boolean channelIdOutput;

    public void setEnableRssiOutput(boolean enable) {
        rssiOutput = enable;
    }

    public void setEnableChannelIdOutput(boolean enable) {
        channelIdOutput = enable;
    }

    public boolean getEnableRssiOutput() {
        return rssiOutput;
    }

    public boolean getEnableChannelIdOutput() {
        return channelIdOutput;
    }

    @Override
    public String toString() {
        return "LibConfig rssi=" + rssiOutput + " channelId=" + channelIdOutput;
    }
}
