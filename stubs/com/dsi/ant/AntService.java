package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;

/**
 * Stand-in for the ANT SDK's AntService, the ANT Radio Service binding. Binding goes through the
 * context to the radio service package; its channels are those of the simulated radio
 * (com.dsi.ant.sim.AntRadio).
 */
public final class AntService {
    public static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    static final String SERVICE_CLASS = "com.dsi.ant.service.AntRadioService";

    private final IBinder binder;

    public AntService(IBinder binder) {
        this.binder = binder;
    }

    /** False when the radio service is not installed. */
    public static boolean bindService(Context context, ServiceConnection connection) {
        if (getVersionCode(context) == 0) return false;
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** Version code of the installed radio service, 0 when not installed. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Each call builds a new provider without using the binder, so it works whether or not the
     * service was bound, unlike the SDK, which goes through the bound service.
     */
    public AntChannelProvider getChannelProvider() throws RemoteException {
        return new AntChannelProvider();
    }

    /**
     * This never throws UnsupportedFeatureException, while the SDK throws it when the installed
     * radio service is too old for adapter listing.
     */
    public AntAdapterProvider getAdapterProvider()
            throws RemoteException, UnsupportedFeatureException {
        return new AntAdapterProvider();
    }
}
