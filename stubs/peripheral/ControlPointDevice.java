/*
 * STAND-IN for the device side of a fitness peripheral's vendor characteristics (a device, so it
 * is not rebuilt): the motion analysis a running sensor reports, the control point of a sensor
 * that records activities, and the display and data-transfer control points of a cycling display.
 * BlePeripheral carries these characteristics in its VENDOR service and hands each write here;
 * every answer is computed from the state below and the request.
 */
package peripheral;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ControlPointDevice {
    static final UUID MOTION = BlePeripheral.uuid16(0xE010), ACTIVITY_CONTROL = BlePeripheral.uuid16(0xE011),
            DISPLAY = BlePeripheral.uuid16(0xE006), DATA_TRANSFER = BlePeripheral.uuid16(0xE007),
            TRAINER = BlePeripheral.uuid16(0xE005);
    static final UUID[] CHARACTERISTICS = {MOTION, ACTIVITY_CONTROL, DISPLAY, DATA_TRANSFER};
    private static final int RESPONSE = 0xFE, SUCCESS = 1, UNKNOWN_OPCODE = 2;

    /** Activity the sensor records (1 running, 3 cycling, 5 repetitions), and its recorded activities. */
    public volatile int activityMode = 1, recordedActivities = 2;
    /** Running motion: steps per minute, and the counters the motion notifications carry. */
    public volatile int stepRate = 170, taps;
    private int steps, stepTime1024, jerk, groundContactMs, oscillationMm;
    /** The display: shown page, the loaded configuration, and the values shown, by "page/element". */
    public volatile int pageIndex;
    public volatile byte[] configuration;
    public final Map<String, String> shownValues = new LinkedHashMap<>();
    private final ByteArrayOutputStream transfer = new ByteArrayOutputStream();
    private long transferLength;
    /**
     * The trainer: its mode (0x40 resistance, 0x41 standard, 0x42 ERG, 0x43 simulation) and
     * targets, the wheel circumference, and the spindown: armed by a request, it times the coast
     * from the top speed down to a stop, slower with the brake on.
     */
    public volatile int trainerMode = 0x41, ergWatts, wheelCircumferenceMm = 2096, brakeStrengthFactor = 1;
    public volatile double resistance, riderKg = 75, crr = 0.004, windResistance = 0.5, grade;
    private boolean spindownArmed, brakeOn;
    private double topSpeedKmh;
    private byte[] pendingResult;

    /** The power the trainer holds the rider at, or -1 in standard mode. */
    int trainerPower(double speedKmh) {
        double v = speedKmh / 3.6;
        switch (trainerMode) {
            case 0x42: return ergWatts;
            case 0x40: return (int) Math.round(v * (10 + 60 * resistance));
            case 0x43: return (int) Math.round(v * riderKg * 9.81 * (crr + grade) + windResistance * v * v * v);
            default: return -1;
        }
    }

    /** One second of the spindown: once the top speed is reached, a stop ends the coast. */
    void spindown(double speedKmh) {
        if (!spindownArmed) return;
        if (speedKmh >= 30) {
            topSpeedKmh = Math.max(topSpeedKmh, speedKmh);
        } else if (speedKmh == 0 && topSpeedKmh > 0) {
            double decel = (brakeOn ? 1.2 : 0.5) * (1 + 0.002 * wheelCircumferenceMm / 10.0);
            int timeMs = (int) Math.round(topSpeedKmh / 3.6 / decel * 1000), tempCenti = (25 + 300) * 100;
            int offset = (int) Math.round(topSpeedKmh * 10);
            pendingResult = new byte[]{0x5A, (byte) timeMs, (byte) (timeMs >> 8), (byte) tempCenti, (byte) (tempCenti >> 8),
                    (byte) offset, (byte) (offset >> 8)};
            spindownArmed = false;
            topSpeedKmh = 0;
        }
    }

    /** One second of running: the counters move with the step rate. */
    void tick() {
        int stepsNow = stepRate / 60;
        steps = (steps + stepsNow) & 0xFFFF;
        stepTime1024 = (stepTime1024 + 1024) & 0xFFFF;
        jerk = (jerk + 900 * stepsNow) & 0xFFFFFF;
        groundContactMs = (groundContactMs + 250 * stepsNow) & 0xFFFF;
        oscillationMm = (oscillationMm + 80 * stepsNow) & 0xFFFF;
    }

    /** The motion analysis notification: step count and time, taps, then the running record. */
    byte[] valueOf(UUID uuid) {
        if (TRAINER.equals(uuid)) {
            byte[] result = pendingResult;
            pendingResult = null;
            return result;
        }
        if (!MOTION.equals(uuid)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0A); out.write(1);
        le(out, steps, 2); le(out, stepTime1024, 2); out.write(taps);
        out.write(0x87);
        le(out, jerk, 3); le(out, jerk / 2, 3); le(out, jerk / 4, 3);
        le(out, groundContactMs, 2); le(out, oscillationMm, 2);
        return out.toByteArray();
    }

    /** The notifications a write to a control point causes, in order; empty for other characteristics. */
    byte[][] answer(UUID uuid, byte[] request) {
        if (ACTIVITY_CONTROL.equals(uuid)) return new byte[][]{activityControl(request)};
        if (DISPLAY.equals(uuid)) return display(request);
        if (DATA_TRANSFER.equals(uuid)) return new byte[][]{dataTransfer(request)};
        if (TRAINER.equals(uuid)) return new byte[][]{trainer(request)};
        return new byte[0][];
    }

    private byte[] activityControl(byte[] request) {
        int op = request[0] & 0xFF;
        switch (op) {
            case 0x02: // set device time
                return new byte[]{(byte) RESPONSE, (byte) op, SUCCESS};
            case 0x0B: // get activity type
                return new byte[]{(byte) RESPONSE, (byte) op, SUCCESS, (byte) activityMode};
            case 0x0C: // set activity type
                activityMode = request[1] & 0xFF;
                return new byte[]{(byte) RESPONSE, (byte) op, SUCCESS, request[1], (byte) activityMode};
            case 0x21: // erase activities
                recordedActivities = 0;
                return new byte[]{(byte) RESPONSE, (byte) op, SUCCESS};
            default:
                return new byte[]{(byte) RESPONSE, (byte) op, UNKNOWN_OPCODE};
        }
    }

    /** A trainer command; the answer is the response op code, the command, success and a step number. */
    private byte[] trainer(byte[] request) {
        int op = request[0] & 0xFF;
        switch (op) {
            case 0x40: resistance = 1 - u16(request, 1) / (double) 0x3FFF; trainerMode = op; break;
            case 0x41: trainerMode = op; break;
            case 0x42: ergWatts = u16(request, 1); trainerMode = op; break;
            case 0x43:
                riderKg = u16(request, 1) / 100.0; crr = u16(request, 3) / 10000.0; windResistance = u16(request, 5) / 1000.0;
                trainerMode = op;
                break;
            case 0x46: grade = u16(request, 1) * 2.0 / 0x10000 - 1; break;
            case 0x48: wheelCircumferenceMm = u16(request, 1) / 10; break;
            case 0x49: spindownArmed = true; brakeOn = false; break;
            case 0x5C: spindownArmed = true; brakeOn = true; break;
            case 0x5B: brakeStrengthFactor = u16(request, 1); break;
            default: return new byte[]{1, (byte) op, 2};
        }
        return new byte[]{1, (byte) op, SUCCESS, 0};
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private byte[][] display(byte[] request) {
        int op = request[0] & 0xFF;
        switch (op) {
            case 0x05: // set page: the answer, then the display state with the new page
                pageIndex = request[1] & 0xFF;
                return new byte[][]{{(byte) op, SUCCESS, (byte) pageIndex}, {0x00, (byte) pageIndex, 0}};
            case 0x06: // get page
                return new byte[][]{{(byte) op, SUCCESS, (byte) pageIndex}};
            case 0x07: { // set date: the date is echoed
                byte[] reply = new byte[3 + request.length - 1];
                reply[0] = (byte) op; reply[1] = SUCCESS;
                System.arraycopy(request, 1, reply, 3, request.length - 1);
                return new byte[][]{reply};
            }
            case 0x0B: // configuration versions: one, version 1
                return new byte[][]{{(byte) op, SUCCESS, 1, 1}};
            case 0x0C: case 0x0D: // auto page scroll, sleep on disconnect
                return new byte[][]{{(byte) op, SUCCESS, 0}};
            default:
                return new byte[][]{{(byte) op, UNKNOWN_OPCODE}};
        }
    }

    /**
     * Configuration upload: the hash is compared with the stored configuration's; a transfer
     * carries the 16-byte hash then the configuration, and ends with its CRC. Element updates set
     * the shown values.
     */
    private byte[] dataTransfer(byte[] request) {
        int op = request[0] & 0xFF;
        boolean ok = true;
        switch (op) {
            case 0x01: // configuration hash
                ok = configuration != null && Arrays.equals(md5(configuration), Arrays.copyOfRange(request, 2, 18));
                break;
            case 0x02: // init transfer: the length of the configuration
                transfer.reset();
                transferLength = (request[1] & 0xFF) | (request[2] & 0xFF) << 8 | (request[3] & 0xFF) << 16
                        | (long) (request[4] & 0xFF) << 24;
                break;
            case 0x03: // data packet: sequence number, then payload
                transfer.write(request, 2, request.length - 2);
                break;
            case 0x04: { // end transfer
                byte[] received = Arrays.copyOf(transfer.toByteArray(), (int) (16 + transferLength));
                byte[] data = Arrays.copyOfRange(received, 16, received.length);
                int crc = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
                ok = crc == crc16(data) && Arrays.equals(md5(data), Arrays.copyOf(received, 16));
                if (ok) configuration = data;
                break;
            }
            case 0x05: // delete configuration
                configuration = null;
                shownValues.clear();
                break;
            case 0x06: { // element updates: page, count, then each element's id, type and update
                int page = request[1] & 0xFF, count = request[2] & 0xFF, i = 3;
                for (int n = 0; n < count; n++) {
                    int id = request[i++] & 0xFF, type = request[i++];
                    if (type == 0) {
                        int len = request[i++] & 0xFF;
                        shownValues.put(page + "/" + id, new String(request, i, len));
                        i += len;
                    } else {
                        i++;
                    }
                }
                break;
            }
            case 0x07: // page visibility updates
                break;
            default:
                return new byte[]{(byte) op, UNKNOWN_OPCODE};
        }
        return new byte[]{(byte) op, (byte) (ok ? SUCCESS : 4)};
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
