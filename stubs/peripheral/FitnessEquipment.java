/*
 * STAND-IN for the device side of a fitness machine's "GymConnect" service (a device, so it is not
 * rebuilt): the measurements, the workout state and its name, the equipment type, the program
 * name and the sensor input characteristic. BlePeripheral carries them in its FITNESS_EQUIPMENT
 * service; each notification is computed from the machine's state and the rider's (BlePeripheral).
 */
package peripheral;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public final class FitnessEquipment {
    static final UUID SENSOR_INPUT = BlePeripheral.uuid16(0xE016), PROGRAM_NAME = BlePeripheral.uuid16(0xE01B),
            MEASUREMENT = BlePeripheral.uuid16(0xE01D), STATE = BlePeripheral.uuid16(0xE01E), TYPE = BlePeripheral.uuid16(0xE01F),
            STATE_NAME = BlePeripheral.uuid16(0xE020);
    /** The service's characteristics; each can be read, written and notified. */
    static final UUID[] CHARACTERISTICS = {SENSOR_INPUT, PROGRAM_NAME, MEASUREMENT, STATE, TYPE, STATE_NAME};
    static final int IDLE = 1, PAUSED = 2, IN_USE = 10, FINISHED = 128;

    /** Workout state (1 idle, 2 paused, 10 in use, 128 finished), equipment type (2 bike), grade in tenths of a percent. */
    public volatile int state = IN_USE, type = 2, gradeTenths = 15;
    public volatile String program = "Manual";
    private int seconds, heartRate, power, cadence;
    private double speedKmh, metres, revolutions, joules;

    /** One second of the machine: the workout counters move only while it is in use. */
    void tick(BlePeripheral rider) {
        heartRate = rider.heartRate;
        power = rider.power;
        cadence = rider.cadence;
        speedKmh = rider.speedKmh;
        if (state >= IN_USE && state < FINISHED) {
            seconds++;
            metres += speedKmh / 3.6;
            revolutions += cadence / 60.0;
            joules += power;
        }
    }

    String stateName() {
        switch (state) {
            case IDLE: return "Idle";
            case PAUSED: return "Paused";
            case FINISHED: return "Finished";
            default: return state >= IN_USE ? "In use" : "Unknown";
        }
    }

    byte[] valueOf(UUID uuid) {
        if (MEASUREMENT.equals(uuid)) return measurement();
        if (STATE.equals(uuid)) return new byte[]{(byte) state};
        if (TYPE.equals(uuid)) return new byte[]{(byte) type};
        if (STATE_NAME.equals(uuid)) return stateName().getBytes();
        if (PROGRAM_NAME.equals(uuid)) return program.getBytes();
        return null;
    }

    /**
     * Two more flag bytes, stopped (0x10) and paused (0x20), then the presence bits from bit 6 of
     * the first byte: elapsed time; heart rate, speed, cadence, movements, distance; energy, power,
     * grade. The values follow in that order.
     */
    private byte[] measurement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int stateBits = state == PAUSED ? 0x20 : state == IDLE || state == FINISHED ? 0x10 : 0;
        out.write(0x01 | 0x02 | stateBits | 0x40);
        out.write(0x01 | 0x08 | 0x10 | 0x20 | 0x40);
        out.write(0x02 | 0x10 | 0x80);
        le(out, seconds, 2);
        out.write(heartRate);
        le(out, (int) Math.round(speedKmh * 100), 2);
        le(out, cadence * 10, 2);
        le(out, (int) revolutions, 2);
        le(out, (int) metres, 3);
        le(out, (int) (joules / 4184), 2);
        le(out, power, 2);
        le(out, gradeTenths, 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
