package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the ANT SDK's BurstTransferDataMessage (see DataMessage). */
public final class BurstTransferDataMessage extends DataMessage {
    public BurstTransferDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
