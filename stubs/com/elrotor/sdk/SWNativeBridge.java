// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): its native frame codec.
package com.elrotor.sdk;

import java.io.ByteArrayOutputStream;

/**
 * The treadmill's frame codec, in the place of the native module that SWBLEDeviceManager feeds.
 * Every frame, in both directions, is
 * <pre>
 *   0xA5 | command | length | payload (length bytes) | XOR of command, length and payload
 * </pre>
 * The app sends CMD_STATUS (no payload) as its heartbeat, CMD_INCLINE (one signed byte, %) and
 * CMD_STOP (no payload). The treadmill answers each heartbeat with CMD_STATUS_REPLY, whose 14
 * payload bytes are: state, count (countdown seconds, or the error code in STATE_ERROR), speed
 * (2 bytes, 0.1 km/h), incline, minimum incline, maximum incline (signed bytes, %), time
 * (2 bytes, s), distance (2 bytes, m), calories (2 bytes, kcal) and heart rate (1 byte, bpm).
 * Two-byte values are big-endian. Decoded values and state changes go to SWDeviceController.
 */
public class SWNativeBridge {
    public static final int HEADER = 0xA5;
    public static final int CMD_STATUS = 0x01;
    public static final int CMD_INCLINE = 0x02;
    public static final int CMD_STOP = 0x03;
    public static final int CMD_STATUS_REPLY = 0x81;
    public static final int STATUS_LENGTH = 14;

    public static final int STATE_READY = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPING = 4;
    public static final int STATE_SAFETY_LOCK = 5;
    public static final int STATE_ERROR = 6;

    private static final SWNativeBridge instance = new SWNativeBridge();
    private boolean initialized;
    private boolean connected;

    private SWNativeBridge() {
    }

    public static SWNativeBridge getInstance() {
        return instance;
    }

    /**
     * May run many times: startService calls it until the service has registered.
     */
    public synchronized void initModule() {
        initialized = true;
    }

    public synchronized void uninitModule() {
        initialized = false;
        connected = false;
    }

    public synchronized void onDeviceConnected() {
        connected = true;
        SWDeviceController.getInstance().onConnected();
    }

    public synchronized void onDeviceDisConnected() {
        connected = false;
        SWDeviceController.getInstance().onConnectionLost();
    }

    /**
     * Runs on the manager's timer thread: asks the treadmill for its status.
     */
    public synchronized void heartbeat() {
        if (initialized && connected) {
            send(CMD_STATUS, new byte[0]);
        }
    }

    synchronized void send(int command, byte[] payload) {
        if (initialized && connected) {
            SWBLEDeviceManager.getInstance().sendData(encode(command, payload));
        }
    }

    public synchronized void onReceivedData(byte[] data) {
        byte[] payload = decode(data);
        if (!initialized || payload == null || (data[1] & 0xff) != CMD_STATUS_REPLY
                || payload.length != STATUS_LENGTH) {
            return;
        }
        SWDeviceController.getInstance().onStatus(payload[0] & 0xff, payload[1] & 0xff,
                word(payload, 2) / 10f, payload[4], payload[5], payload[6], word(payload, 7),
                word(payload, 9), word(payload, 11), payload[13] & 0xff);
    }

    public static byte[] encode(int command, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEADER);
        out.write(command);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        out.write(checksum(command, payload));
        return out.toByteArray();
    }

    /**
     * Returns the payload, or null when the header, length or checksum is wrong.
     */
    public static byte[] decode(byte[] frame) {
        if (frame == null || frame.length < 4 || (frame[0] & 0xff) != HEADER
                || frame.length != (frame[2] & 0xff) + 4) {
            return null;
        }
        byte[] payload = new byte[frame.length - 4];
        System.arraycopy(frame, 3, payload, 0, payload.length);
        if ((checksum(frame[1] & 0xff, payload) & 0xff) != (frame[frame.length - 1] & 0xff)) {
            return null;
        }
        return payload;
    }

    private static int checksum(int command, byte[] payload) {
        int sum = command ^ payload.length;
        for (byte b : payload) {
            sum ^= b & 0xff;
        }
        return sum;
    }

    private static int word(byte[] payload, int offset) {
        return ((payload[offset] & 0xff) << 8) | (payload[offset + 1] & 0xff);
    }
}
