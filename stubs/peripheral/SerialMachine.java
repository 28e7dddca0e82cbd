/*
 * STAND-IN for the console of a fitness machine that speaks a framed serial protocol over
 * Bluetooth LE (a device, so it is not rebuilt), on either of two services that BlePeripheral
 * carries: the machine service 72d70001 (treadmills, bikes, rowers, ellipticals: frames 55,
 * command, length, payload, written to 72d70002 and answered on 72d70003) and the UART service
 * 49535343 (frames F0, command, two id bytes, an optional parameter and a sum, written to 8841
 * and answered on 1E4D). It answers only the commands those drivers send, each from the
 * machine's state and the rider's (BlePeripheral); level, incline and speed commands change them.
 * A classic Bluetooth console answers the same F0 frames on its serial port (serve).
 */
package peripheral;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public final class SerialMachine {
    static final UUID SERVICE = UUID.fromString("72d70001-501f-46f7-95f9-23846ee1aba3"),
            WRITE = UUID.fromString("72d70002-501f-46f7-95f9-23846ee1aba3"),
            NOTIFY = UUID.fromString("72d70003-501f-46f7-95f9-23846ee1aba3"),
            UART = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
            UART_WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
            UART_NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    /** The machine type the console reports (0 or 1 a bike, rower or elliptical, 2 a treadmill), its incline, highest level and top speed in km/h. */
    public volatile int type = 0, incline = 0, maxLevel = 24, maxSpeedKmh = 20;
    /** Whether the console is on a classic serial port rather than on the UART service, and whether its program runs. */
    private volatile boolean classic, running;

    /** The characteristic a write to uuid is answered on, or null for one of no serial service. */
    static UUID answeredOn(UUID uuid) {
        return WRITE.equals(uuid) ? NOTIFY : UART_WRITE.equals(uuid) ? UART_NOTIFY : null;
    }

    /** The frames the console sends back for one command frame. */
    byte[][] answer(BlePeripheral rider, UUID uuid, byte[] frame) {
        if (WRITE.equals(uuid) && frame.length >= 3 && frame[0] == 0x55) return machine(rider, frame[1] & 0xFF, frame);
        if (UART_WRITE.equals(uuid) && frame.length >= 5 && frame[0] == (byte) 0xF0) return uart(rider, frame);
        return new byte[0][];
    }

    /**
     * Answers the F0 frames read from a serial link, as on the UART service, until the link
     * closes; its data answer is laid out as the classic consoles' (classicData).
     */
    void serve(BlePeripheral rider, InputStream fromApp, OutputStream toApp) {
        classic = true;
        byte[] buffer = new byte[256];
        try {
            int count;
            while ((count = fromApp.read(buffer)) >= 0) {
                // Where the app's frames run together, each F0 followed by a command (Ax, D0) begins one.
                for (int start = 0, end = 1; end <= count; end++) {
                    if (end == count || buffer[end] == (byte) 0xF0 && end + 1 < count && ((buffer[end + 1] & 0xF0) == 0xA0 || buffer[end + 1] == (byte) 0xD0)) {
                        for (byte[] answer : answer(rider, UART_WRITE, Arrays.copyOfRange(buffer, start, end))) {
                            toApp.write(answer);
                            toApp.flush();
                        }
                        start = end;
                    }
                }
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    private byte[][] machine(BlePeripheral rider, int command, byte[] frame) {
        int argument = frame.length > 3 ? frame[3] & 0xFF : 0;
        switch (command) {
            case 0xBB: return new byte[][]{frame(0xBB, type)};
            case 0x0C: return new byte[][]{frame(0x0C, 0)}; // metric
            case 0x25: return new byte[][]{frame(0x25, maxLevel)};
            case 0x1F: return new byte[][]{frame(0x1F, maxSpeedKmh, 0, 0, 0)}; // top and lowest speed, units and hundredths
            case 0x0D: { // training data
                int speed = (int) Math.round(rider.speedKmh * 100), power = rider.power;
                if (type == 2) { // the first six bytes are not read by the app
                    return new byte[][]{frame(0x1D, 0, 0, 0, 0, 0, 0, speed / 100, speed % 100, incline, rider.heartRate)};
                }
                return new byte[][]{frame(0x1D, speed / 100, speed % 100, rider.level, rider.heartRate, rider.cadence, power >> 8, power & 0xFF)};
            }
            case 0x11:
                if (type == 2) incline = argument;
                else rider.level = argument;
                break;
            case 0x0F:
                rider.speedKmh = argument + (frame.length > 4 ? frame[4] & 0xFF : 0) / 100.0;
                break;
            case 0x08: // the safety key: 01 puts it in, and the console reports its start
                if (argument == 1) return new byte[][]{frame(0xC0, 0x08, 0xC1), frame(0x09, 1)};
                break;
            case 0x0A: case 0x01: case 0x15:
                break;
            default:
                return new byte[0][];
        }
        return new byte[][]{frame(0xC0, command, 0xC1)};
    }

    private static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = 0x55;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        return frame;
    }

    /** Answers carry the command's code plus 0x10; each value byte of the data answer is one more than its digit pair. */
    private byte[][] uart(BlePeripheral rider, byte[] frame) {
        int command = frame[1] & 0xFF, parameter = frame.length > 5 ? frame[4] & 0xFF : -1;
        switch (command) {
            case 0xD0: return new byte[][]{uartFrame(0xB0, new byte[]{0, 0, 0x12, 0x34})}; // the console's id
            case 0xA0: return new byte[][]{uartFrame(0xB0, frame)};
            case 0xA1: return new byte[][]{uartFrame(0xB1, frame, maxLevel + 1, 1, 1)};
            case 0xA2: {
                if (classic) return new byte[][]{classicData(rider, frame)};
                int tenths = (int) Math.round(rider.speedKmh * 10), distanceTenths = (int) (rider.metres() / 100);
                return new byte[][]{uartFrame(0xB2, frame, 1, 1, tenths / 100 + 1, tenths % 100 + 1, rider.cadence / 100 + 1,
                        rider.cadence % 100 + 1, 1, 1, rider.heartRate / 100 + 1, rider.heartRate % 100 + 1, rider.level / 100 + 1,
                        rider.level % 100 + 1, distanceTenths / 100 + 1, distanceTenths % 100 + 1)};
            }
            case 0xA5: // 02 starts the program, 04 resets it
                running = parameter == 2;
                return new byte[][]{uartFrame(0xB5, frame, parameter)};
            case 0xA6:
                rider.level = parameter - 1;
                return new byte[][]{uartFrame(0xB6, frame, parameter)};
            default: return new byte[0][];
        }
    }

    /**
     * The classic consoles' data. A bike's (BikeDriver): distance in metres, speed in tenths of
     * km/h, cadence and heart rate as digit pairs, and power in watts as tens and tenths, which the
     * driver hands on as power and takes, when 0, as its rider having stopped. A treadmill's
     * (TreadmillSlopeDriver): distance, power, cadence, heart rate, speed, the time, and the
     * program's state: 2/1/1 waiting for its start, 2/3/2 running.
     */
    private byte[] classicData(BlePeripheral rider, byte[] frame) {
        int metres = (int) rider.metres(), tenths = (int) Math.round(rider.speedKmh * 10);
        if (type == 2) {
            return uartFrame(0xB2, frame, metres % 100 + 1, metres / 100 + 1, rider.power / 1000 + 1, rider.power % 1000 / 10 + 1,
                    rider.cadence / 100 + 1, rider.cadence % 100 + 1, rider.heartRate / 100 + 1, rider.heartRate % 100 + 1,
                    tenths / 100 + 1, tenths % 100 + 1, 1, 3, running ? 4 : 2, running ? 3 : 2);
        }
        return uartFrame(0xB2, frame, metres / 100 + 1, metres % 100 + 1, tenths / 100 + 1, tenths % 100 + 1, 1, 1, 1, 1,
                rider.cadence / 100 + 1, rider.cadence % 100 + 1, rider.heartRate / 100 + 1, rider.heartRate % 100 + 1,
                rider.power / 10 + 1, rider.power % 10 * 10 + 1, 1);
    }

    private static byte[] uartFrame(int code, byte[] request, int... values) {
        byte[] frame = new byte[5 + values.length];
        frame[0] = (byte) 0xF0;
        frame[1] = (byte) code;
        frame[2] = request[2];
        frame[3] = request[3];
        int sum = 0;
        for (int i = 0; i < values.length; i++) frame[4 + i] = (byte) values[i];
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
