/*
 * Plain data holder for one fitted power curve level, with public mutable fields.
 */
package unnamed;

/**
 * One resistance level of an equipment model (equipment_level_N.json): power is
 * a * v^3 + b * v^2 + c * v for speed curves, a * rpm^2 + b * rpm for cadence curves, and the
 * level is chosen when lowerBound < value <= upperBound.
 */
public class PowerCurve {
    public float coefficientA;
    public float coefficientB;
    public float coefficientC;
    public int level;
    public float upperBound;
    public float lowerBound;
    public String nameShort;

    /**
     * slopeMax and slopeMin become upperBound and lowerBound; for a=0.01, b=0, c=2 at speed 10 the
     * power is 10 + 0 + 20 = 30.
     */
    public PowerCurve(float a, float b, float c, int level, float slopeMax, float slopeMin, String nameShort) {
        this.coefficientA = a;
        this.coefficientB = b;
        this.coefficientC = c;
        this.level = level;
        this.upperBound = slopeMax;
        this.lowerBound = slopeMin;
        this.nameShort = nameShort;
    }
}
