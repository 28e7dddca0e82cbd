package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plug-in library's RequestAccessResult: outcome of an access request. */
public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED,
    SEARCH_TIMEOUT, BAD_PARAMS, ADAPTER_NOT_DETECTED, TOO_MANY_CONCURRENT_SEARCHES, UNRECOGNIZED
}
