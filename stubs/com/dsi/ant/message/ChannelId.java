package com.dsi.ant.message;

/**
 * Stand-in for the ANT SDK's ChannelId: device number (2 bytes), device type and transmission
 * type; 0 in a field is a wildcard when searching.
 */
public final class ChannelId {
    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    public ChannelId(byte[] content, int offset) {
        this((int) MessageUtils.numberFromBytes(content, offset, 2),
                MessageUtils.numberFromByte(content, offset + 2),
                MessageUtils.numberFromByte(content, offset + 3));
    }

    public byte[] getMessageContent() {
        byte[] content = new byte[4];
        MessageUtils.placeInArray(deviceNumber, content, 2, 0);
        MessageUtils.placeInArray(deviceType, content, 2);
        MessageUtils.placeInArray(transmissionType, content, 3);
        return content;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    /** True when every non-zero field of this (search) id equals the other's. */
    public boolean matches(ChannelId other) {
        return (deviceNumber == 0 || deviceNumber == other.deviceNumber)
                && (deviceType == 0 || deviceType == other.deviceType)
                && (transmissionType == 0 || transmissionType == other.transmissionType);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) return false;
        ChannelId c = (ChannelId) o;
        return c.deviceNumber == deviceNumber && c.deviceType == deviceType
                && c.transmissionType == transmissionType;
    }

    @Override
    public int hashCode() {
        return (deviceNumber << 16) ^ (deviceType << 8) ^ transmissionType;
    }

    @Override
    public String toString() {
        return "Channel ID: Device number=" + deviceNumber + ", Device type=" + deviceType
                + ", Transmission type=" + transmissionType;
    }
}
