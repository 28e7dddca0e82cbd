package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

/** Stand-in for the ANT SDK's AntVersionMessage: content is the zero-terminated version text. */
public final class AntVersionMessage {
    private final String versionString;

    public AntVersionMessage(AntMessageParcel parcel) {
        byte[] content = parcel.getMessageContent();
        int end = 0;
        while (end < content.length && content[end] != 0) end++;
        versionString = new String(content, 0, end, StandardCharsets.US_ASCII);
    }

    public String getVersionString() {
        return versionString;
    }
}
