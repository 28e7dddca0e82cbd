// Stand-in for the Kinetic SDK (com.obsavel.sdk): the inRide sensor's power decoding.
package com.obsavel.sdk.inride;

import com.obsavel.sdk.PowerPacket;
import com.obsavel.sdk.exceptions.APIKeyException;
import com.obsavel.sdk.exceptions.InvalidDataException;

public class InRide {
    /**
     * Decodes one power notification; the API key must have passed verification.
     */
    public static PowerData ProcessPowerData(byte[] value, byte[] calibration) throws InvalidDataException, APIKeyException {
        PowerPacket packet = new PowerPacket(value, calibration);
        PowerData data = new PowerData();
        data.power = packet.power;
        data.speedKPH = packet.speedKPH;
        data.cadenceRPM = packet.cadenceRPM;
        return data;
    }
}
