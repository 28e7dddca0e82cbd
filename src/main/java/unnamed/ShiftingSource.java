/*
 * Pairs each shifting source with its numeric code and looks constants up by that code.
 */
package unnamed;

/**
 * Represents the different devices that may push shifting data.
 */
public enum ShiftingSource {
    SYSTEM(0x00),
    FRONT_DERAILLEUR(0x01),
    REAR_DERAILLEUR(0x02),
    LEFT_SHIFTER(0x03),
    RIGHT_SHIFTER(0x04),
    EXTENSION_SHIFTER_ONE(0x05),
    LEFT_EXTENSION_SHIFTER_ONE(0x06),
    RIGHT_EXTENSION_SHIFTER_ONE(0x07),
    EXTENSION_SHIFTER_TWO(0x08),
    LEFT_EXTENSION_SHIFTER_TWO(0x09),
    RIGHT_EXTENSION_SHIFTER_TWO(0x0A),
    UNKNOWN (0x0F);

    private final int value;

    private static final ShiftingSource[] values = values();

    ShiftingSource(int value){
        this.value = value;
    }

    /**
     * Searches in order: 0x0F gives UNKNOWN, but unlisted codes such as 0x0B return null.
     */
    public static ShiftingSource fromValue(int value){
        for(ShiftingSource val: values) {
            if (val.value == value) {
                return val;
            }
        }
        return null;
    }

}
