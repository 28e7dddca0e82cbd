package com.dsi.ant.plugins.utility.log;

import android.content.Context;

/** Stand-in for the ANT plug-in library's LogAnt: the plug-in log level (kept, not used here). */
public final class LogAnt {
    public enum DebugLevel {
        NONE, ERROR, WARNING, DEBUG, VERBOSE
    }

    private static DebugLevel level = DebugLevel.NONE;

    private LogAnt() {
    }

    public static void setDebugLevel(DebugLevel debugLevel, Context context) {
        level = debugLevel;
    }

    public static DebugLevel getDebugLevel() {
        return level;
    }
}
