/*
 * STAND-IN for the device side of a fitness peripheral's vendor characteristics (a device, so it
 * is not rebuilt): the motion analysis a running sensor reports, the control point of a sensor
 * that records activities (and hands them out), the display and data-transfer control points of a
 * cycling display, the bootloader behind the firmware control point, and the user data control
 * point of fitness equipment. BlePeripheral carries these characteristics in its VENDOR, FIRMWARE
 * and fitness equipment services and hands each write here;
 * every answer is computed from the state below and the request.
 */
package peripheral;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ControlPointDevice {
    static final UUID MOTION = BlePeripheral.uuid16(0xE010), ACTIVITY_CONTROL = BlePeripheral.uuid16(0xE011),
            DISPLAY = BlePeripheral.uuid16(0xE006), DATA_TRANSFER = BlePeripheral.uuid16(0xE007),
            TRAINER = BlePeripheral.uuid16(0xE005), FIRMWARE_CONTROL = BlePeripheral.uuid16(0xE002),
            USER_DATA = BlePeripheral.uuid16(0xE024);
    static final UUID[] CHARACTERISTICS = {MOTION, ACTIVITY_CONTROL, DISPLAY, DATA_TRANSFER};
    private static final int RESPONSE = 0xFE, SUCCESS = 1, UNKNOWN_OPCODE = 2;

    /** Activity the sensor records (1 running, 3 cycling, 5 repetitions), and its recorded activities. */
    public volatile int activityMode = 1, recordedActivities = 2;
    /** The recorded activities start an hour apart from this time, in seconds since 1970; each lasts half an hour. */
    static final long FIRST_START = 1_765_000_000L;
    /**
     * Fitness equipment's user data control point: the user it was given (id, gender code, age,
     * weight, height, the app's device name), and the items uploaded to it.
     */
    public volatile int userId = -1, userGender, userAge, userHeightCm;
    public volatile double userWeightKg;
    public volatile String userDeviceName;
    /** False while the equipment leaves its user data control point unanswered. */
    public volatile boolean userDataAnswers = true;
    public final List<byte[]> uploadedItems = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream userRecord = new ByteArrayOutputStream(), upload = new ByteArrayOutputStream();
    private long uploadLength;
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
    /**
     * What the bootloader reports of the device: product id, vendor, hardware version, model
     * number, capability bits, bootloader version and platform generation.
     */
    public volatile int productId = 0x0100, vendorId = 0x2A, hardwareVersion = 3, modelNumber = 0x0100, deviceCapabilities,
            bootloaderVersion = 0x01000000, platform = 3;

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

    /**
     * The motion analysis notification: step count and time, taps, then the running record, or
     * while counting repetitions their moving, correct and incorrect position times and the
     * orientation (top up).
     */
    byte[] valueOf(UUID uuid) {
        if (TRAINER.equals(uuid)) {
            byte[] result = pendingResult;
            pendingResult = null;
            return result;
        }
        if (!MOTION.equals(uuid)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean counting = activityMode == 5;
        out.write(0x0A); out.write(counting ? 5 : 1);
        le(out, steps, 2); le(out, stepTime1024, 2); out.write(taps);
        if (counting) {
            out.write(0x0F);
            le(out, stepTime1024, 2); le(out, stepTime1024 * 3 / 4, 2); le(out, stepTime1024 / 4, 2); out.write(1);
            return out.toByteArray();
        }
        out.write(0x87);
        le(out, jerk, 3); le(out, jerk / 2, 3); le(out, jerk / 4, 3);
        le(out, groundContactMs, 2); le(out, oscillationMm, 2);
        return out.toByteArray();
    }

    /** The notifications a write to a control point causes, in order; empty for other characteristics. */
    byte[][] answer(UUID uuid, byte[] request) {
        byte[][] download = ACTIVITY_CONTROL.equals(uuid) ? download(request) : null;
        if (download != null) return download;
        if (ACTIVITY_CONTROL.equals(uuid)) return new byte[][]{activityControl(request)};
        if (USER_DATA.equals(uuid)) return userData(request);
        if (DISPLAY.equals(uuid)) return display(request);
        if (DATA_TRANSFER.equals(uuid)) return new byte[][]{dataTransfer(request)};
        if (TRAINER.equals(uuid)) return new byte[][]{trainer(request)};
        if (FIRMWARE_CONTROL.equals(uuid)) return new byte[][]{bootloader(request)};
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

    /** A bootloader command; the answer is the command, the status, then the command's values. */
    private byte[] bootloader(byte[] request) {
        int op = request[0] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(op);
        if (op == 0x02) { // read device info
            out.write(SUCCESS);
            le(out, productId, 2); out.write(vendorId); out.write(hardwareVersion); le(out, modelNumber, 2);
            le(out, deviceCapabilities, 2); le(out, bootloaderVersion, 4); out.write(platform);
        } else {
            out.write(5); // op code not supported
        }
        return out.toByteArray();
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

    /**
     * The recorded activities: their summaries (0x29), one activity by its start time (0x2A), and
     * abort (0xFC), each answered and then sent in numbered parts ending with an empty one; null for
     * the other requests.
     */
    private byte[][] download(byte[] request) {
        int op = request[0] & 0xFF;
        List<byte[]> out = new ArrayList<>();
        if (op == 0x29) {
            out.add(new byte[]{(byte) RESPONSE, (byte) op, SUCCESS, 0, (byte) recordedActivities, (byte) (recordedActivities >> 8)});
            for (int i = 0; i < recordedActivities; i++) out.add(part(0x64, i, summary(i)));
            out.add(part(0x64, recordedActivities, new byte[0]));
        } else if (op == 0x2A) {
            long start = (u16(request, 1) | (long) u16(request, 3) << 16), index = (start - FIRST_START) / 3600;
            if (start < FIRST_START || (start - FIRST_START) % 3600 != 0 || index >= recordedActivities)
                return new byte[][]{{(byte) RESPONSE, (byte) op, 3, request[1], request[2], request[3], request[4]}};
            byte[] activity = activity((int) index);
            out.add(new byte[]{(byte) RESPONSE, (byte) op, SUCCESS, request[1], request[2], request[3], request[4], 0,
                    (byte) activity.length, (byte) (activity.length >> 8), 0, 0});
            int n = 0;
            for (int from = 0; from < activity.length; from += 17)
                out.add(part(0x65, n++, Arrays.copyOfRange(activity, from, Math.min(activity.length, from + 17))));
            out.add(part(0x65, n, new byte[0]));
        } else if (op == 0xFC) {
            out.add(new byte[]{(byte) RESPONSE, (byte) op, SUCCESS});
        } else {
            return null;
        }
        return out.toArray(new byte[0][]);
    }

    private static byte[] part(int event, int sequence, byte[] data) {
        byte[] part = new byte[3 + data.length];
        part[0] = (byte) 0xFD; part[1] = (byte) event; part[2] = (byte) sequence;
        System.arraycopy(data, 0, part, 3, data.length);
        return part;
    }

    /** Start, duration, a reserved field, the activity, average heart rate and motion count. */
    private byte[] summary(int i) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, (int) (FIRST_START + 3600L * i), 4); le(out, 1800, 3); le(out, 0, 2);
        out.write(activityMode); out.write(130 + i); le(out, 1000 * (i + 1), 3);
        return out.toByteArray();
    }

    /**
     * A recorded activity: format 0, its summary and their CRC, recording scheme 0 at 5 s, one
     * block of ten samples (tap flag, heart rate, cadence) and its checksum, and a footer that
     * discards none.
     */
    private byte[] activity(int i) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(summary(i), 0, 14);
        int crc = 0xFFFF;
        for (byte b : out.toByteArray()) {
            crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        le(out, crc, 2);
        out.write(0); out.write(5);
        int sum = 101;
        for (int n = 0; n < 10; n++) {
            int[] sample = {n == 4 ? 1 : 0, 120 + n, 80 + i};
            for (int v : sample) { out.write(v); sum += v; }
        }
        out.write(sum);
        le(out, 0, 2); out.write(101);
        return out.toByteArray();
    }

    /**
     * The user data control point (layout in the app's UserDataControlPoint): the user record in
     * parts with its checksum, the workout formats it takes, item upload in chunks, and the issue
     * fetch (it finds none). Answers are 0x80, the request's op code and a status.
     */
    private byte[][] userData(byte[] request) {
        int op = request[0] & 0xFF;
        if (!userDataAnswers) return new byte[0][];
        switch (op) {
            case 1: {
                if (request[1] == 0) userRecord.reset();
                userRecord.write(request, 3, request.length - 3);
                if (request[1] + 1 < request[2]) return new byte[0][];
                byte[] r = userRecord.toByteArray();
                int sum = 0;
                for (int i = 0; i < r.length - 1; i++) sum += r[i] & 0xFF;
                if ((sum & 0xFF) != (r[r.length - 1] & 0xFF)) return new byte[][]{{(byte) 0x80, 1, 3}};
                userId = u16(r, 0); userGender = r[2]; userAge = r[3] & 0xFF; userWeightKg = u16(r, 4) / 100.0;
                userHeightCm = r[6] & 0xFF;
                userDeviceName = new String(r, 7, r.length - 8, StandardCharsets.UTF_8);
                return new byte[][]{{(byte) 0x80, 1, SUCCESS}, {1}}; // then: the user is in effect
            }
            case 2: // workouts (item type 1)
                return new byte[][]{{(byte) 0x80, 2, SUCCESS, 1 << 1}};
            case 11:
                upload.reset();
                uploadLength = u16(request, 2) | (long) u16(request, 4) << 16;
                return new byte[][]{{(byte) 0x80, 11, SUCCESS, 0, request[1]}};
            case 12:
                upload.write(request, 2, request.length - 2);
                return new byte[][]{{(byte) 0x80, 12, SUCCESS, 0, request[1]}};
            case 13: {
                boolean whole = upload.size() == uploadLength;
                if (whole) uploadedItems.add(upload.toByteArray());
                return new byte[][]{{(byte) 0x80, 13, SUCCESS, (byte) (whole ? 0 : 1), request[1]}};
            }
            case 15:
                return new byte[][]{{(byte) 0x80, 15, SUCCESS, 0, (byte) (uploadLength == 0 ? 100 : upload.size() * 100 / uploadLength)}};
            case 14:
                upload.reset();
                return new byte[][]{{(byte) 0x80, 14, SUCCESS, 0}};
            case 41:
                return new byte[][]{{(byte) 0x80, 41, SUCCESS}, {42, SUCCESS}};
            case 42:
                return new byte[][]{{(byte) 0x80, 42, SUCCESS}};
            default:
                return new byte[][]{{(byte) 0x80, (byte) op, UNKNOWN_OPCODE}};
        }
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
