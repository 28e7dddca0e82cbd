package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Stand-in for the ANT SDK's ChannelResponseMessage: content is channel number, the id of the
 * message answered, response code.
 */
public final class ChannelResponseMessage {
    private final ResponseCode responseCode;

    public ChannelResponseMessage(AntMessageParcel parcel) {
        responseCode = ResponseCode.create(parcel.getMessageContent()[2] & 0xFF);
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
