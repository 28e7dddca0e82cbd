/*
 * Turns Bluetooth LE integers into readable text for logging. It renders characteristic property
 * bits as a space-separated list, GATT status codes as named constants, and a toggle error code as
 * a name. All methods are static and keep no state.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

public final class BtleStrings {

    /**
     * Tests the bits in a fixed order, so READ|NOTIFY gives "NOTIFY READ", since NOTIFY is tested
     * first; zero gives an empty string.
     */
    public static String propertiesText(int properties) {
        StringBuilder sb = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0)
            sb.append("BROADCAST ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0)
            sb.append("EXTENDED_PROPS ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
            sb.append("INDICATE ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
            sb.append("NOTIFY ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
            sb.append("READ ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0)
            sb.append("SIGNED_WRITE ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
            sb.append("WRITE ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
            sb.append("WRITE_NO_RESPONSE ");
        // trim removes the trailing space left after the last name.
        return sb.toString().trim();
    }

    /**
     * Any code without a case, including negatives, gives UNKNOWN_ERROR_ followed by its decimal
     * value; 9 gives "UNKNOWN_ERROR_9".
     */
    public static String gattStatusText(int status) {
        switch (status) {
            case 0:
                return "GATT_SUCCESS";
            case 2:
                return "GATT_READ_NOT_PERMITTED";
            case 3:
                return "GATT_WRITE_NOT_PERMITTED";
            case 5:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 6:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 7:
                return "GATT_INVALID_OFFSET";
            case 8:
                return "UNKNOWN_ERROR_8_POSSIBLE_CONNECTION_STOLEN";
            case 13:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 128:
                return "GATT_NO_RESOURCES";
            case 129:
                return "GATT_INTERNAL_ERROR";
            case 130:
                return "GATT_WRONG_STATE";
            case 131:
                return "GATT_DB_FULL";
            case 132:
                return "GATT_BUSY";
            case 133:
                return "GATT_ERROR";
            case 134:
                return "GATT_CMD_STARTED";
            case 135:
                return "GATT_ILLEGAL_PARAMETER";
            case 136:
                return "GATT_PENDING";
            case 137:
                return "GATT_AUTH_FAIL";
            case 138:
                return "GATT_MORE";
            case 139:
                return "GATT_INVALID_CFG";
            case 140:
                return "GATT_SERVICE_STARTED";
            case 141:
                return "GATT_ENCRYPTED_NO_MITM";
            case 142:
                return "GATT_NOT_ENCRYPTED";
            case 257:
                return "GATT_FAILURE";
            default:
                return "UNKNOWN_ERROR_" + Integer.toString(status);
        }
    }

    /**
     * On API 21 and above, codes 1 to 4 get names and any other code gives "UNKNOWN_" plus the
     * code, so 7 gives "UNKNOWN_7".
     */
    public static String toggleErrorText(int error) {
        final String result;
        // The SDK check runs before the switch, so below API 21 every code gives "UNKNOWN_SDK"
        // whatever its value.
        if (Build.VERSION.SDK_INT >= 21) {
            switch (error) {
                case 4:
                    result = "FEATURE_UNSUPPORTED";
                    break;
                case 1:
                    result = "ALREADY_STARTED";
                    break;
                case 2:
                    result = "APPLICATION_REGISTRATION_FAILED";
                    break;
                case 3:
                    result = "INTERNAL_ERROR";
                    break;
                default:
                    //noinspection StringConcatenation
                    result = "UNKNOWN_" + error;
                    break;
            }
        } else
            result = "UNKNOWN_SDK";
        return result;
    }
}
