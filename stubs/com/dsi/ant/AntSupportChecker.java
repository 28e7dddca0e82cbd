package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.sim.AntRadio;

/**
 * Stand-in for the ANT SDK's AntSupportChecker: whether this device has ANT hardware, built in
 * (system feature) or as an add-on (USB service), with the simulated adapter attached.
 */
public final class AntSupportChecker {
    public static final String ANT_FEATURE = "com.dsi.ant.antradio_library";
    public static final String ADD_ON_PACKAGE = "com.dsi.ant.usbservice";

    private AntSupportChecker() {
    }

    /**
     * The SDK's check reads only the system feature; this stub also requires the simulated
     * adapter, and hasAntAddOn likewise requires it.
     */
    public static boolean hasAntFeature(Context context) {
        return AntRadio.isAdapterAttached()
                && context.getPackageManager().hasSystemFeature(ANT_FEATURE);
    }

    public static boolean hasAntAddOn(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ADD_ON_PACKAGE, 0);
            return AntRadio.isAdapterAttached();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
