package com.dsi.ant.message.fromhost;

/** Stand-in for the ANT SDK's DataMessageFromHost: a message to the radio with an 8-byte payload. */
public abstract class DataMessageFromHost extends AntMessageFromHost {
    public abstract byte[] getPayload();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(toStringHeader());
        sb.append("\n  Payload=");
        for (byte b : getPayload()) {
            sb.append(String.format("[%02X]", b & 0xFF));
        }
        return sb.toString();
    }
}
