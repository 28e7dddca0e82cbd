package com.dsi.ant.plugins.antplus.pccbase;

/** Stand-in for the ANT+ plug-in library's PccReleaseHandle: closing it ends the access. */
public class PccReleaseHandle<T extends AntPluginPcc> {
    private final T pcc;

    PccReleaseHandle(T pcc) {
        this.pcc = pcc;
    }

    public void close() {
        pcc.releaseAccess();
    }
}
