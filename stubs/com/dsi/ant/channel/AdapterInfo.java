package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's AdapterInfo: one ANT adapter of the simulated radio. */
public final class AdapterInfo {
    private final String description;

    public AdapterInfo(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
