/*
 * Parameters for an internal temperature sensor, told apart by an integer sensor type. The
 * identifier is the product name plus that number, so type 3 gives "INTERNAL_TEMPERATURE_3". The
 * only capability is temperature. The number round-trips through JSON under "tempSensorType" on
 * top of the superclass fields.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for temperature sensors
 */

public final class TempConnectionParams extends SensorConnectionParams2 {
    /**
     * One fixed-size list shared by all instances. Arrays.asList rejects adds and removes.
     */
    private static final Collection<Capability.CapabilityType> CAPABILITIES = Arrays.asList(
            Capability.CapabilityType.TemperatureCapability);

    public final int tempSensorType;

    protected TempConnectionParams(final JSONObject json) {
        super(json);
        try {
            // A missing or non-integer value raises JSONException, which is rethrown unchanged
            // through sneakyThrow.
            this.tempSensorType = json.getInt("tempSensorType");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public TempConnectionParams(final int tempID) {
        super(AntSensors.BleDeviceKind.TEMP, "TEMPERATURE SENSOR");
        tempSensorType = tempID;
    }


    @Override
    public String getIdentifier() {
        // Instances with the same sensor type share an identifier, whatever else differs.
        return ProductType.INTERNAL_TEMPERATURE.name() + "_" + tempSensorType;
    }

    @Override
    public ProductType getDeviceType() {
        return ProductType.INTERNAL_TEMPERATURE;
    }

    @Override
    public String toString() {
        return "TempConnectionParams [" + super.toString() + "]";
    }

    @Override
    protected Collection<Capability.CapabilityType> baseCapabilities() {
        return CAPABILITIES;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        json.put("tempSensorType", tempSensorType);
        return json;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked exception leave the constructor without being
        // declared.
        throw (T) thrown;
    }
}
