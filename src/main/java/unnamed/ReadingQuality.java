/*
 * Declares three constants in fixed order, so ordinal() gives 0, 1 and 2.
 */
package unnamed;

/**
 * State of one muscle oxygen reading, as the sensor reports it with the value.
 */
public enum ReadingQuality {
    VALID,
    AMBIENT_LIGHT_TOO_HIGH,
    INVALID
}
