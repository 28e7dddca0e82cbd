package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the ANT SDK's BroadcastDataMessage (see DataMessage). */
public final class BroadcastDataMessage extends DataMessage {
    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
