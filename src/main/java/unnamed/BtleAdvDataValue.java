/*
 * Pairs one parsed advertising field type with its value; the value is a Byte or a Boolean, or
 * null when the field is not present.
 */
package unnamed;

public final class BtleAdvDataValue {

    public enum DataType {
            FITNESS_EQUIP_TYPE,
            FITNESS_EQUIP_QR_CODE_COMPATIBLE,
            FITNESS_EQUIP_SOLICITED_ADVERTISE
    }

    private final DataType type;

    private final Object value;

    public BtleAdvDataValue(DataType type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final String toString() {
        return "BTLEAdvDataValue [" + type + " " + value
                + "]";
    }

}
