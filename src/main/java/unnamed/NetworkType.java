/*
 * Names the two ANT network types and maps a device key to one of them. Keys that are not
 * ANT-based give null, and any unlisted key throws AssertionError.
 */
package unnamed;

public enum NetworkType {

    ANT_PLUS, SHIMANO;

    public final static NetworkType fromNetworkKind(AntSensors.DeviceKey deviceKey) {
        switch (deviceKey) {
            case BTLE:
            case GPS:
            case INTERNAL:
            case SIM:
                return null;

            case ANT:
                return ANT_PLUS;
            case ANT_SHIMANO:
                return SHIMANO;
            default:
                throw new AssertionError(deviceKey.name());
        }
    }
}
