package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the ANT SDK's IAntChannelEventHandler: messages arriving on a channel. */
public interface IAntChannelEventHandler {
    void onChannelDeath();

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel parcel);
}
