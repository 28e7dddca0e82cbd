/*
 * A plain holder for one trainer sample, built whole by its constructor. Its public fields stay
 * writable afterwards, so whoever receives it can change the values in place.
 */
package unnamed;

/**
 * One sample from a device, as Trainer.emitSample hands it to the ConnectionListener.
 */
public class DeviceMessage {
    public short speedKmh;
    public int cadence;
    public float distance;
    public int power;
    public int heartRate;
    public float slope;
    public short gear;

    public DeviceMessage(short speedKmh, int cadence, float distance, int power, int heartRate, float slope, short gear) {
        this.speedKmh = speedKmh;
        this.cadence = cadence;
        this.distance = distance;
        this.power = power;
        this.heartRate = heartRate;
        this.slope = slope;
        this.gear = gear;
    }
}
