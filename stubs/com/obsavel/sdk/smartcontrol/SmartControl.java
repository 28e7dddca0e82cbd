// Stand-in for the Kinetic SDK (com.obsavel.sdk): the Smart Control trainer's decoding and commands.
package com.obsavel.sdk.smartcontrol;

import com.obsavel.sdk.KineticAuthorizer;
import com.obsavel.sdk.PowerPacket;
import com.obsavel.sdk.exceptions.APIKeyException;
import com.obsavel.sdk.exceptions.InvalidDataException;

public class SmartControl {
    public static final byte SIMULATION_MODE = 0x04;

    public static PowerData ProcessPowerData(byte[] value, byte[] calibration) throws InvalidDataException, APIKeyException {
        PowerPacket packet = new PowerPacket(value, calibration);
        PowerData data = new PowerData();
        data.power = packet.power;
        data.speedKPH = packet.speedKPH;
        data.cadenceRPM = packet.cadenceRPM;
        return data;
    }

    /**
     * Builds the 11-byte simulation-mode command: SIMULATION_MODE, then weight (0.1 kg), minimum
     * and maximum power (W), grade (0.01 %) and wind speed (0.01 m/s), each 2 bytes
     * little-endian and signed.
     */
    public static byte[] SetSimulationMode(float weight, float minPower, float maxPower, float grade, float windSpeed) throws InvalidDataException, APIKeyException {
        KineticAuthorizer.INSTANCE.verify();
        float[] values = {weight * 10, minPower, maxPower, grade * 100, windSpeed * 100};
        byte[] command = new byte[1 + 2 * values.length];
        command[0] = SIMULATION_MODE;
        for (int i = 0; i < values.length; i++) {
            int value = Math.round(values[i]);
            if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
                throw new InvalidDataException("Simulation value out of range: " + values[i]);
            }
            command[1 + 2 * i] = (byte) value;
            command[2 + 2 * i] = (byte) (value >> 8);
        }
        return command;
    }
}
