package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

/** Stand-in for the ANT SDK's IAntAdapterEventHandler: adapter-wide events for a channel owner. */
public interface IAntAdapterEventHandler {
    void onBackgroundScanStateChange(BackgroundScanState state);

    void onBurstStateChange(BurstState state);

    void onEventBufferSettingsChange(EventBufferSettings settings);

    void onLibConfigChange(LibConfig libConfig);
}
