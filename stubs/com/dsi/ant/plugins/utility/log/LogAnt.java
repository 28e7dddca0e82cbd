package com.dsi.ant.plugins.utility.log;

import android.content.Context;

/** Stand-in for the ANT plug-in library's LogAnt: the plug-in log level. */
public final class LogAnt {
    public enum DebugLevel {
        NONE, VERBOSE
    }

    private LogAnt() {
    }

    /** The simulated plug-in writes no log of its own, so the level changes nothing. */
    public static void setDebugLevel(DebugLevel debugLevel, Context context) {
    }
}
