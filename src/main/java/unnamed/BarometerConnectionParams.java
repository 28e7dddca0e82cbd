/*
 * Describes the internal barometer as a connection: an internal sensor of kind BAROM named
 * "BAROMETER" with a fixed identifier and product type, whose only built-in capability is
 * pressure. JSON reading and writing go through the parent sensor class unchanged, which adds the
 * sample period.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Capability.CapabilityType;

public final class BarometerConnectionParams extends SensorConnectionParams2 {

    public BarometerConnectionParams() {
        super(AntSensors.BleDeviceKind.BAROM, "BAROMETER");
    }

    protected BarometerConnectionParams(JSONObject object) {
        super(object);
    }

    @Override
    public String getIdentifier() {
        // Constant, so every barometer instance maps to the same shared-preferences file in
        // CapabilityStore, which is keyed by this identifier.
        return "INTERNAL_BAROMETER";
    }

    @Override
    public ProductType getDeviceType() {
        return ProductType.INTERNAL_BAROMETER;
    }

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }

    @Override
    protected Collection<CapabilityType> baseCapabilities() {
        return capabilities;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    /**
     * Built-in capabilities; getSupportedCapabilities merges these with any stored for the
     * identifier.
     */
    private static final Collection<CapabilityType> capabilities = Arrays.asList(CapabilityType.PressureCapability);
}
