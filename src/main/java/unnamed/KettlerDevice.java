/*
 * Connects to one Kettler training device over the connection inherited from DeviceConnection,
 * turning incoming bytes into listener callbacks and outgoing commands into framed packets.
 * Received bytes go to receiveBytes, which buffers them in the shared KettlerProtocol instance,
 * cuts out complete frames, unescapes and parses them, and hands each known parameter and action
 * back to onMessage, which converts the value and calls the KettlerListener. Outgoing commands all
 * pass through writeFrame, which builds and escapes the frame and writes it only for
 * authentication or after the device has answered authentication. The authenticated flag is set by
 * onMessage and cleared by disconnect, so authentication must come before other commands on each
 * connection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class KettlerDevice extends DeviceConnection implements ProtocolListener {
    /**
     * One protocol instance is shared by every KettlerDevice, including its receive buffer and its
     * listener field.
     */
    private KettlerProtocol protocol = KettlerProtocol.getInstance();
    /**
     * Set only by an AUTHENTIFICATION ANSWER in onMessage and cleared by an ERROR answer or by
     * disconnect; while it is false, writeFrame drops every frame except authentication.
     */
    private boolean authenticated = false;

    /**
     * May be null; every callback in onMessage checks it first, so with no listener the decoded
     * values are discarded.
     */
    private KettlerListener listener = null;

    public KettlerDevice(String btMacAddress, KettlerListener listener) {
        super(btMacAddress);
        this.label = "";
        // Routes decoded frames back to this device; because the protocol is shared, the device
        // constructed last replaces any earlier listener.
        this.protocol.listener = this;
        this.listener = listener;
    }

    @Override
    public final synchronized void disconnect() {
        // Cleared before the connection closes so that a later connection must authenticate again
        // before writeFrame sends other commands.
        this.authenticated = false;
        super.disconnect();
    }

    /**
     * Handle commands received from Kettler device
     *
     * @param parameter used to identify the parameter
     * @param action    the returned action
     * @param value     a byte[] value depending on parameter code
     */
    @Override
    public final void onMessage(KettlerProtocol.Parameter parameter, KettlerProtocol.Action action, byte[] value) {
        new StringBuilder("onMessage ").append(parameter).append(" ").append(action);

        int intValue;
        String parameterValue = "";

        // Values are read with KettlerProtocol.toInt, which reads one or two bytes big-endian and
        // yields 0 for null or any other length, so a callback may receive 0 when the device sent
        // no data.
        switch (parameter) {
            case PULSE:
                // Heart rate is taken from the second byte alone as an unsigned value, so {0, 72}
                // reports 72; shorter or missing data is ignored rather than reported.
                if (value == null || value.length < 2) break;
                intValue = value[1] & 0xff;
                if (this.listener != null) this.listener.onPulse(intValue);
                break;

            case RPM:
                if (this.listener != null) this.listener.onRpm(KettlerProtocol.toInt(value));
                break;

            case DISTANCE:
                if (this.listener != null) this.listener.onDistance(KettlerProtocol.toInt(value));
                break;

            case POWER_CURRENT:
                if (this.listener != null) this.listener.onPowerCurrent(KettlerProtocol.toInt(value));
                break;
            case SPEED:
                if (this.listener != null) this.listener.onSpeed(KettlerProtocol.toInt(value));
                break;
            case SPEED_CURRENT:
                if (this.listener != null) this.listener.onSpeedCurrent((float) KettlerProtocol.toInt(value));
                break;
            case POWER_TARGET:
                if (this.listener != null) KettlerProtocol.toInt(value);
                break;
            case AUTHENTIFICATION:
                // Only ANSWER and ERROR change the state; any other action for this parameter is
                // ignored.
                if (action == KettlerProtocol.Action.ANSWER) {
                    this.authenticated = true;
                    if (this.listener != null) this.listener.onAuthenticated();
                } else if (action == KettlerProtocol.Action.ERROR) {
                    this.authenticated = false;
                    if (this.listener != null) this.listener.onAuthenticationFailed();
                }

                break;
            case POWER_MIN:
                if (this.listener != null) this.listener.onPowerMin(KettlerProtocol.toInt(value));
                break;
            case POWER_MAX:
                if (this.listener != null) this.listener.onPowerMax(KettlerProtocol.toInt(value));
                break;
            case ENERGY:
                if (this.listener != null) KettlerProtocol.toInt(value);
                break;
            case POWER_RANGE:
                for (int i3 = 0; value != null && i3 < value.length; i3++) {
                    parameterValue += "[" + i3 + "]: " + (int) value[i3] + " | ";
                }
                if (this.listener != null) this.listener.onPowerRange(KettlerProtocol.toInt(value));
                break;
            case BRAKE_LEVEL:
                if (this.listener != null) this.listener.onBrakeLevel(KettlerProtocol.toInt(value));
                break;
            case BRAKE_LEVEL_MIN:
                if (this.listener != null) this.listener.onBrakeLevelMin(KettlerProtocol.toInt(value));
                break;
            case BRAKE_LEVEL_MAX:
                if (this.listener != null) this.listener.onBrakeLevelMax(KettlerProtocol.toInt(value));
                break;
            case INCLINATION_CURRENT:
                if (this.listener != null) this.listener.onInclinationCurrent(KettlerProtocol.toInt(value));
                break;
            case INCLINATION_MIN:
                if (this.listener != null) this.listener.onInclinationMin(KettlerProtocol.toInt(value));
                break;
            case INCLINATION_MAX:
                if (this.listener != null) this.listener.onInclinationMax(KettlerProtocol.toInt(value));
                break;
            case SPEED_MIN:
                if (this.listener != null) KettlerProtocol.toInt(value);
                break;
            case SPEED_MAX:
                if (this.listener != null) this.listener.onSpeedMax(KettlerProtocol.toInt(value));
                break;
            case SPEED_TARGET:
                if (this.listener != null) this.listener.onSpeedTarget(KettlerProtocol.toInt(value));
                break;
            case START_STOP:
                if (this.listener != null) this.listener.onStartStop(KettlerProtocol.toInt(value));
                break;
            // Rower brake parameters report through the same brake-level callbacks as the bike
            // parameters.
            case ROWER_BRAKE_LEVEL:
                if (this.listener != null) this.listener.onBrakeLevel(KettlerProtocol.toInt(value));
                break;
            case ROWER_MIN_BRAKE_LEVEL:
                if (this.listener != null) this.listener.onBrakeLevelMin(KettlerProtocol.toInt(value));
                break;
            case ROWER_MAX_BRAKE_LEVEL:
                if (this.listener != null) this.listener.onBrakeLevelMax(KettlerProtocol.toInt(value));
                break;
            case ROWER_AUX_VALUES:
                if (this.listener != null) KettlerProtocol.toInt(value);
                break;
            case ROWER_STATUS:
                // The payload must hold at least 18 bytes because the last field read sits at
                // offsets 16 and 17; shorter payloads are ignored.
                if (this.listener != null && value != null && value.length >= 18) {
                    // parse
                    byte[] strokes = new byte[2];
                    // Each field is a big-endian byte pair: 2-3 stroke count, 4-5 rpm, 6-7 power,
                    // 12-13 speed and 16-17 distance; value[2] = 1 and value[3] = 44 give 1 * 256
                    // + 44 = 300 strokes.
                    strokes[0] = value[2];
                    strokes[1] = value[3];
                    new StringBuilder("strokes ").append(strokes[0]).append(" ").append(strokes[1])
                            .append(" toInt ").append(KettlerProtocol.toInt(strokes));
                    this.listener.onStrokeCount(KettlerProtocol.toInt(strokes));

                    byte[] rpm = new byte[2];
                    rpm[0] = value[4];
                    rpm[1] = value[5];
                    this.listener.onRpm(KettlerProtocol.toInt(rpm));

                    byte[] power = new byte[2];
                    power[0] = value[6];
                    power[1] = value[7];
                    this.listener.onPowerCurrent(KettlerProtocol.toInt(power));

                    byte[] speed = new byte[2];
                    speed[0] = value[12];
                    speed[1] = value[13];
                    this.listener.onSpeedCurrent((float) KettlerProtocol.toInt(speed));

                    byte[] distance = new byte[2];
                    distance[0] = value[16];
                    distance[1] = value[17];
                    this.listener.onDistance(KettlerProtocol.toInt(distance));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Appends received bytes to the buffer and dispatches every complete frame
     *
     * @param bytes byte array
     */
    public final void receiveBytes(byte[] bytes) {
        byte notFound = (byte) -1;
        int i = 0;
        KettlerProtocol protocol = this.protocol;
        // The first chunk is kept as the buffer itself, without a copy; later chunks are appended
        // after the bytes left over from earlier calls.
        if (protocol.buffer == null) {
            protocol.buffer = bytes;
        } else {
            byte[] newBuffer = new byte[bytes.length + protocol.buffer.length];
            System.arraycopy(protocol.buffer, 0, newBuffer, 0, protocol.buffer.length);
            System.arraycopy(bytes, 0, newBuffer, protocol.buffer.length, bytes.length);
            protocol.buffer = newBuffer;
        }

        List<byte[]> listData = new ArrayList<>();
        int stx = -1;
        int etx = -1;
        int start = -1;
        for (int i2 = 0; i2 < protocol.buffer.length; i2++) {

            // A new STX restarts the frame, so bytes before it are skipped; an ETX counts only
            // once an STX has been seen.
            if (protocol.buffer[i2] == KettlerProtocol.STX.code) {
                stx = i2;
            } else if (protocol.buffer[i2] == KettlerProtocol.ETX.code && stx >= 0) {
                etx = i2;
            }

            // a frame is complete once the two CRC bytes after ETX have arrived
            if (!(stx == notFound || etx == notFound || etx + 2 + 1 > protocol.buffer.length)) {

                // The copy runs from STX through ETX plus the two CRC bytes: STX at 0 and ETX at
                // 10 give 10 - 0 + 3 = 13 bytes.
                byte[] someBytes = new byte[((etx - stx) + 2 + 1)];
                System.arraycopy(protocol.buffer, stx, someBytes, i, someBytes.length);

                if (someBytes.length > 0) {
                    listData.add(someBytes);
                }

                // start marks the first byte after the last complete frame; everything before it
                // has been consumed.
                start = ((etx + 1) + 2);
                etx = -1;
                stx = -1;
            }

        }

        // With no complete frame nothing is consumed, and the whole buffer is kept for the next
        // call.
        if (start < 0) {

            start = 0;
        }

        // Example: a 20-byte buffer whose only frame ends with its CRC at index 12 gives start 13
        // and keeps 7 bytes for the next call.
        int newSize = protocol.buffer.length - start;
        byte[] toRemain = new byte[newSize];
        System.arraycopy(protocol.buffer, start, toRemain, i, newSize);

        protocol.buffer = toRemain;
        if (listData.size() > 0) {

            for (byte[] data : listData) {

                // unescaped frame: STX, parameter id (2), action (1), data length (2), data
                byte[] toStock = KettlerProtocol.unescape(data);
                // Unescaping leaves STX at index 0, so the fixed offsets below count from it;
                // fewer than 6 bytes cannot hold the header, and such frames are skipped.
                if (toStock.length < 6) {
                    continue;
                }

                byte[] byteParameter = new byte[2];
                System.arraycopy(toStock, 1, byteParameter, 0, 2);
                // findParameter and findAction return null for unknown codes, and those frames are
                // then dropped at the dispatch check below.
                KettlerProtocol.Parameter parameter = protocol.findParameter(byteParameter);

                byte[] byteAction = new byte[1];
                System.arraycopy(toStock, 3, byteAction, 0, 1);
                KettlerProtocol.Action action = protocol.findAction(byteAction[0]);

                byte[] byteLengthData = new byte[2];
                System.arraycopy(toStock, 4, byteLengthData, 0, 2);
                int lengthData = KettlerProtocol.toInt(byteLengthData);
                // A declared length longer than the bytes after the header skips the frame instead
                // of reading past its end; the ETX and CRC bytes still count toward that space.
                if (lengthData > toStock.length - 6) {
                    continue;
                }

                // A zero length leaves the value null, which toInt turns into 0 in onMessage.
                byte[] byteData = null;
                if (lengthData > 0) {

                    byteData = new byte[lengthData];
                    System.arraycopy(toStock, 6, byteData, 0, lengthData);
                }

                if (!(protocol.listener == null || parameter == null || action == null)) {

                    // Dispatch goes to whichever listener the shared protocol holds, normally the
                    // device constructed last.
                    protocol.listener.onMessage(parameter, action, byteData);
                }
            }
        }

    }

    /**
     * Send command to Kettler
     *
     * @param parameter Kettler parameter
     * @param action    Kettler action
     * @param data      byte[] data related to parameter and action
     */
    public final void writeFrame(KettlerProtocol.Parameter parameter, KettlerProtocol.Action action, byte[] data) {
        byte[] byteData;
        byte[] sendData = null;
        KettlerProtocol protocol = this.protocol;
        KettlerProtocol.Action action2;
        // Authentication always goes out as a READ carrying a fresh payload from
        // createAuthPayload; the action and data arguments are ignored for it.
        if (parameter == KettlerProtocol.Parameter.AUTHENTIFICATION) {
            action2 = KettlerProtocol.Action.READ;
            byteData = KettlerProtocol.createAuthPayload();
        } else {
            action2 = action;
            byteData = data;
        }

        // A null payload, including a failed authentication payload, becomes an empty one, so the
        // frame still carries a zero length.
        if (byteData == null) {

            byteData = new byte[0];
        }
        // An unknown parameter or action builds no frame; sendData stays null and nothing is
        // written.
        if (protocol.parameterCodes.containsKey(parameter) && protocol.actionCodes.containsKey(action2)) {

            byte[] lenData = new byte[2];
            lenData[0] = (byte) 0;
            // The length field keeps the escaped payload length in its low byte with the high byte
            // 0, so it can express at most 255 bytes.
            lenData[1] = (byte) KettlerProtocol.escape(byteData).length;

            byte[] byteCrc = null;
            if (protocol.parameterCodes.containsKey(parameter)
                    && protocol.actionCodes.containsKey(action2)) {
                byte[] frame = new byte[byteData.length + 5];
                System.arraycopy(protocol.parameterCodes.get(parameter), 0, frame, 0, 2);
                System.arraycopy(new byte[]{protocol.actionCodes.get(action2)}, 0, frame, 2, 1);
                System.arraycopy(lenData, 0, frame, 3, 2);
                System.arraycopy(byteData, 0, frame, 5, byteData.length);
                // The CRC is computed over the unescaped header and payload, and it is appended
                // after ETX without escaping.
                byteCrc = KettlerProtocol.toTwoBytes(Crc16.crc16(frame));
            }
            // The body holds the same five-byte header and payload as the CRC input, and only this
            // copy is escaped.
            byte[] body = new byte[byteData.length + 5];
            System.arraycopy(protocol.parameterCodes.get(parameter), 0, body, 0, 2);
            System.arraycopy(new byte[]{protocol.actionCodes.get(action2)}, 0, body, 2, 1);
            System.arraycopy(lenData, 0, body, 3, 2);
            System.arraycopy(byteData, 0, body, 5, byteData.length);

            byte[] escaped = KettlerProtocol.escape(body);
            // Example: reading PULSE with no data gives body {0, 8, 1, 0, 0}, which has no control
            // bytes, so the frame is 1 + 5 + 1 + 2 = 9 bytes.
            int length = escaped.length + 1 + 1 + byteCrc.length;
            sendData = new byte[length];
            System.arraycopy(KettlerProtocol.STX.toBytes(), 0, sendData, 0, 1);
            System.arraycopy(escaped, 0, sendData, 1, escaped.length);
            System.arraycopy(KettlerProtocol.ETX.toBytes(), 0, sendData, escaped.length + 1, 1);
            System.arraycopy(byteCrc, 0, sendData, (escaped.length + 1) + 1, byteCrc.length);
        }

        new StringBuilder("sendCommand ").append(parameter).append(" ").append(action);
        if (sendData != null) {
            // Only the authentication frame may be written before authentication succeeds; other
            // frames are dropped silently until then.
            if (parameter == KettlerProtocol.Parameter.AUTHENTIFICATION || this.authenticated) {

                new StringBuilder("sendCommand WRITE ").append(parameter).append(" ").append(action);
                super.write(sendData);

            }
        }

    }

    /**
     * Send 2 bytes command to Kettler
     *
     * @param parameter Kettler parameter
     * @param action    Kettler action
     * @param value     integer value related to parameter and action
     */
    public final void sendCommand(KettlerProtocol.Parameter parameter, KettlerProtocol.Action action, int value) {
        // The value is sent as two big-endian bytes holding its low 16 bits; 300 goes out as {1,
        // 44}.
        this.writeFrame(parameter, action, KettlerProtocol.toTwoBytes(value));
    }

    /**
     * Send 1 byte command to Kettler
     *
     * @param parameter Kettler parameter
     * @param action    Kettler action
     * @param value     byte value related to parameter and action
     */
    public final void sendByteCommand(KettlerProtocol.Parameter parameter, KettlerProtocol.Action action, int value) {
        // Only the low 8 bits of the value are sent; 300 goes out as {44}.
        this.writeFrame(parameter, action, KettlerProtocol.toOneByte(value));
    }

    /**
     * Send request for Kettler parameter
     *
     * @param parameter Kettler parameter
     */
    public final void requestParameter(KettlerProtocol.Parameter parameter) {
        // writeFrame turns the null payload into an empty one, so the request carries a zero
        // length field.
        this.writeFrame(parameter, KettlerProtocol.Action.READ, null);
    }

    /**
     * Describes each supported machine with an index, an equipment type, a display name, an image
     * resource and a sort key, all fixed per constant.
     */
    public enum Model {
        KETTLER_RACER_S(0, Trainer.EquipmentType.TYPE_BIKE, "Kettler Bike", MainResources.Drawable.equipment_bike, 27),
        KETTLER_ROWER(1, Trainer.EquipmentType.TYPE_ROWING_MACHINE, "Kettler Rowing Machine", MainResources.Drawable.equipment_rowing_machine, 28),
        KETTLER_TREADMILL(2, Trainer.EquipmentType.TYPE_TREADMILL, "Kettler Treadmill", MainResources.Drawable.equipment_treadmill, 29),
        KETTLER_ELLIPTICAL(3, Trainer.EquipmentType.TYPE_ELLIPTICAL, "Kettler Elliptical", MainResources.Drawable.equipment_elliptical, 35);


        public int index;
        public Trainer.EquipmentType deviceType;
        public String displayName;
        public int imageResource;
        public int sortKey;

        Model(int index, Trainer.EquipmentType deviceType, String displayName, int imageResource, int sortKey) {
            this.index = index;
            this.deviceType = deviceType;
            this.displayName = displayName;
            this.imageResource = imageResource;
            this.sortKey = sortKey;
        }
    }
}
