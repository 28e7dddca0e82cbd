package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the ANT SDK's AcknowledgedDataMessage (see DataMessage). */
public final class AcknowledgedDataMessage extends DataMessage {
    public AcknowledgedDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
