package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.sim.AntRadio;

import java.util.ArrayList;

/** Stand-in for the ANT SDK's AntAdapterProvider: lists the simulated radio's adapter. */
public final class AntAdapterProvider {
    public AntAdapterProvider() {
    }

    public ArrayList<AdapterInfo> getAdaptersInfo(Context context)
            throws RemoteException, ChannelNotAvailableException {
        ArrayList<AdapterInfo> adapters = new ArrayList<>();
        if (AntRadio.isAdapterAttached()) {
            adapters.add(new AdapterInfo("Simulated ANT adapter " + AntRadio.firmwareVersion));
        }
        return adapters;
    }
}
