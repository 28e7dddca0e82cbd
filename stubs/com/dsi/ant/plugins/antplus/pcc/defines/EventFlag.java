package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plug-in library's EventFlag: flags on a plug-in event (none are set here). */
public enum EventFlag {
}
