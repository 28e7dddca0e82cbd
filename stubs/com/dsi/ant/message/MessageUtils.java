package com.dsi.ant.message;

/**
 * Stand-in for the ANT SDK's MessageUtils (the ANT SDK is not served): little-endian byte helpers
 * for ANT message content.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    public static long numberFromBytes(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static int numberFromByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int numberFromBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static boolean isFlagSet(int flag, int value) {
        return (value & flag) == flag;
    }

    public static boolean booleanFromByte(byte[] data, int offset) {
        return booleanFromNumber(data[offset]);
    }

    public static boolean booleanFromNumber(int value) {
        return value != 0;
    }

    public static void placeInArray(long value, byte[] data, int offset) {
        placeInArray(value, data, 1, offset);
    }

    public static void placeInArray(long value, byte[] data, int size, int offset) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static void placeInArray(boolean value, byte[] data, int offset) {
        data[offset] = (byte) (value ? 1 : 0);
    }

    public static String getHexString(int value) {
        return String.format("[%02X]", value);
    }

    public static String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(getHexString(b & 0xFF));
        }
        return sb.toString();
    }
}
