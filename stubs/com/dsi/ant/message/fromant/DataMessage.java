package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * Stand-in for the ANT SDK's DataMessage: content is the channel number, the 8-byte payload and,
 * when present, flagged extended data.
 */
public abstract class DataMessage {
    public static final int OFFSET_PAYLOAD = 1;
    public static final int SIZE_PAYLOAD = 8;

    private final byte[] payload;
    private final ExtendedData extendedData;

    protected DataMessage(AntMessageParcel parcel) {
        byte[] content = parcel.getMessageContent();
        payload = Arrays.copyOfRange(content, OFFSET_PAYLOAD, OFFSET_PAYLOAD + SIZE_PAYLOAD);
        int extended = OFFSET_PAYLOAD + SIZE_PAYLOAD;
        extendedData = content.length > extended ? new ExtendedData(content, extended) : null;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean hasExtendedData() {
        return extendedData != null;
    }

    public ExtendedData getExtendedData() {
        return extendedData;
    }
}
