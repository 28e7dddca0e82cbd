/*
 * One reading that a machine reports through onDataReceived. Fields are public and writable; the
 * constructor sets them all.
 */
package unnamed;

/**
 * One reading from a BH machine; speed is in km/h, or mph when the machine uses imperial units.
 */
public class EquipmentData {
    public short power;
    public int calories;
    public double speed;
    public int heartRate;
    public int cadence;

    public EquipmentData(short power, int calories, double speed, int heartRate, int cadence) {
        this.power = power;
        this.calories = calories;
        this.speed = speed;
        this.heartRate = heartRate;
        this.cadence = cadence;
    }
}
