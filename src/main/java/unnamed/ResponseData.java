/*
 * Holds one console data reading as high/low value pairs, each stored as an unsigned number from 0
 * to 255. The getters combine pairs according to the equipment type, either as high × 100 + low,
 * or as high × 10 plus low / 10 for decimal values. Each getter handles only certain types and
 * returns 0 for the rest; getSlope alone ignores the type.
 */
package unnamed;

public final class ResponseData
{
    /**
     * Null when built by the raw-frame constructor, which makes every getter except getSlope
     * return 0.
     */
    private ByteParser.RunningType equipmentType;
    private int distanceHigh;
    private int distanceLow;
    public float speedTens;
    public float speedUnits;
    private int caloriesHigh;
    private int caloriesLow;
    private float powerHigh;
    private float powerLow;
    private int rpmHigh;
    private int rpmLow;
    private int heartRateHigh;
    private int heartRateLow;
    private float inclineHigh;
    private float inclineLow;
    private int timeElapsed;
    /** Front and rear resistance levels of a console that reports them; 0 when the frame has none. */
    public float frontLevel;
    public float rearLevel;

    @Deprecated
    public ResponseData(final byte[] array) {
        // Reads bytes 4 to 18 of a raw frame, subtracts 1 from each as ByteParser.parse does, and
        // masks the result to 0–255. The array needs at least 19 bytes.
        this.distanceHigh = (byte)(array[4] - 1) & 0xFF;
        this.distanceLow = (byte)(array[5] - 1) & 0xFF;
        this.speedTens = ((byte)(array[6] - 1) & 0xFF);
        this.speedUnits = ((byte)(array[7] - 1) & 0xFF);
        this.caloriesHigh = (byte)(array[8] - 1) & 0xFF;
        this.caloriesLow = (byte)(array[9] - 1) & 0xFF;
        this.powerHigh = (byte)(array[10] - 1) & 0xFF;
        this.powerLow = (byte)(array[11] - 1) & 0xFF;
        this.rpmHigh = (byte)(array[12] - 1) & 0xFF;
        this.rpmLow = (byte)(array[13] - 1) & 0xFF;
        this.heartRateHigh = (byte)(array[14] - 1) & 0xFF;
        this.heartRateLow = (byte)(array[15] - 1) & 0xFF;
        this.inclineHigh = (byte)(array[16] - 1) & 0xFF;
        this.inclineLow = (byte)(array[17] - 1) & 0xFF;
        this.timeElapsed = (byte)(array[18] - 1) & 0xFF;
    }

    public ResponseData(final ByteParser.RunningType equipmentType, final byte distanceHigh, final byte distanceLow, final byte speedTens, final byte speedUnits, final byte caloriesHigh, final byte caloriesLow, final byte powerHigh, final byte powerLow, final byte rpmHigh, final byte rpmLow, final byte heartRateHigh, final byte heartRateLow, final byte inclineHigh, final byte inclineLow, final byte timeElapsed) {
        this.equipmentType = equipmentType;
        // Masking turns signed bytes into 0–255, so -1 becomes 255; unlike the raw-frame
        // constructor, this one subtracts nothing.
        this.distanceHigh = (distanceHigh & 0xFF);
        this.distanceLow = (distanceLow & 0xFF);
        this.speedTens = (speedTens & 0xFF);
        this.speedUnits = (speedUnits & 0xFF);
        this.caloriesHigh = (caloriesHigh & 0xFF);
        this.caloriesLow = (caloriesLow & 0xFF);
        this.powerHigh = (powerHigh & 0xFF);
        this.powerLow = (powerLow & 0xFF);
        this.rpmHigh = (rpmHigh & 0xFF);
        this.rpmLow = (rpmLow & 0xFF);
        this.heartRateHigh = (heartRateHigh & 0xFF);
        this.heartRateLow = (heartRateLow & 0xFF);
        this.inclineHigh = (inclineHigh & 0xFF);
        this.inclineLow = (inclineLow & 0xFF);
        this.timeElapsed = (timeElapsed & 0xFF);
    }

    public final float getSpeed() {
        float n = 0.0f;
        // Handles only the iConsole+ bike and the treadmill: tens 2 and units 5 give 20 + 0.5 =
        // 20.5.
        if (this.equipmentType == ByteParser.RunningType.ICONSOLE_PLUS_TYPE_BIKE) {
            n = this.speedTens * 10.0f + this.speedUnits / 10.0f;
        }
        else if (this.equipmentType == ByteParser.RunningType.IRUNNING_TYPE_TREADMILL) {
            n = this.speedTens * 10.0f + this.speedUnits / 10.0f;
        }
        return n;
    }

    public final int getDistance() {
        int n = 0;
        if (this.equipmentType == ByteParser.RunningType.ICONSOLE_PLUS_TYPE_BIKE) {
            // High 3 and low 45 give 345.
            n = this.distanceHigh * 100 + this.distanceLow;
        }
        else if (this.equipmentType == ByteParser.RunningType.IBIKING_TYPE_BIKE) {
            n = this.distanceHigh * 100 + this.distanceLow;
        }
        return n;
    }

    public final int getCalories() {
        int n = 0;
        // Handles only the two bike types: high 2 and low 30 give 230.
        if (this.equipmentType == ByteParser.RunningType.ICONSOLE_PLUS_TYPE_BIKE) {
            n = this.caloriesHigh * 100 + this.caloriesLow;
        }
        else if (this.equipmentType == ByteParser.RunningType.IBIKING_TYPE_BIKE) {
            n = this.caloriesHigh * 100 + this.caloriesLow;
        }
        return n;
    }

    public final float getPower() {
        float n = 0.0f;
        if (this.equipmentType == ByteParser.RunningType.ICONSOLE_PLUS_TYPE_BIKE) {
            // High 1 and low 5 give (10 + 0.5) × 1000 = 10500.
            n = (this.powerHigh * 10.0f + this.powerLow / 10.0f) * 1000.0f;
        }
        else if (this.equipmentType == ByteParser.RunningType.IRUNNING_TYPE_TREADMILL) {
            // High 1 and low 5 give 1000 + 50 = 1050.
            n = this.powerHigh * 1000.0f + this.powerLow * 10.0f;
        }
        return n;
    }

    public final int getCadence() {
        int n = 0;
        // High 0 and low 85 give 85; the elliptical and the iBiking bike return 0.
        if (this.equipmentType == ByteParser.RunningType.ICONSOLE_PLUS_TYPE_BIKE) {
            n = this.rpmHigh * 100 + this.rpmLow;
        }
        else if (this.equipmentType == ByteParser.RunningType.IRUNNING_TYPE_TREADMILL) {
            n = this.rpmHigh * 100 + this.rpmLow;
        }
        return n;
    }

    public final int getHeartRate() {
        int n = 0;
        // Handles every type except the elliptical.
        if (this.equipmentType == ByteParser.RunningType.ICONSOLE_PLUS_TYPE_BIKE) {
            n = this.heartRateHigh * 100 + this.heartRateLow;
        }
        else if (this.equipmentType == ByteParser.RunningType.IRUNNING_TYPE_TREADMILL) {
            n = this.heartRateHigh * 100 + this.heartRateLow;
        }
        else if (this.equipmentType == ByteParser.RunningType.IBIKING_TYPE_BIKE) {
            n = this.heartRateHigh * 100 + this.heartRateLow;
        }
        return n;
    }

    public final float getSlope() {
        // Applies to every type, a null one included: high 1 and low 5 give 10.5.
        return this.inclineHigh * 10.0f + this.inclineLow / 10.0f;
    }
}
