// Stand-in for the Kinetic SDK (com.obsavel.sdk): its power packet decoder.
package com.obsavel.sdk;

import com.obsavel.sdk.exceptions.InvalidDataException;

/**
 * Reads the power notifications of the inRide sensor and the Smart Control trainer. A packet is
 * 6 bytes or more: power (W), speed (0.01 km/h) and cadence (0.1 rpm), each 2 bytes little-endian,
 * every byte XOR-masked with the device's System ID (its calibration bytes), repeated.
 */
public final class PowerPacket {
    public final int power;
    public final double speedKPH;
    public final double cadenceRPM;

    public PowerPacket(byte[] value, byte[] calibration) throws InvalidDataException {
        KineticAuthorizer.INSTANCE.verify();
        if (calibration == null || calibration.length == 0) {
            throw new InvalidDataException("Missing calibration");
        }
        if (value == null || value.length < 6) {
            throw new InvalidDataException("Power packet too short");
        }
        byte[] data = new byte[6];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (value[i] ^ calibration[i % calibration.length]);
        }
        power = word(data, 0);
        speedKPH = word(data, 2) / 100.0;
        cadenceRPM = word(data, 4) / 10.0;
    }

    private static int word(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }
}
