package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's EventBufferSettings: adapter event buffering (off here). */
public final class EventBufferSettings {
    @Override
    public String toString() {
        return "EventBufferSettings disabled";
    }
}
