/*
 * Connection parameters for a simulated device on the SIM network type, carrying a chosen product
 * type and identifier. Both fields round-trip through JSON under "ProductType" and "ID". Equality
 * and hash codes extend the superclass's with these fields. Capabilities come from
 * DeviceCapabilities for the product type.
 */
package unnamed;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimConnectionParams extends ConnectionParams {
    private static final Logger LOG = new Logger("SIMConnectionParams");
    private final ProductType productType;
    private final String id;

    public SimConnectionParams(final AntSensors.BleDeviceKind sensorType, final ProductType productType, final String id) {
        super(AntSensors.DeviceKey.SIM, sensorType, id);
        this.productType = productType;
        this.id = id;
        // Simulated devices get a fixed signal strength of -55 rather than a measured value.
        setRssi(-55);
    }

    protected SimConnectionParams(final JSONObject json) {
        super(json);
        try {
            // An unknown product name makes valueOf throw IllegalArgumentException. A missing key
            // raises JSONException, which is rethrown unchanged, so the constructor declares no
            // checked exception.
            this.productType = ProductType.valueOf(json.getString("ProductType"));
            this.id = json.getString("ID");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        if (getClass() != o.getClass()) return false;

        SimConnectionParams that = (SimConnectionParams) o;

        // Two null ids count as equal. Otherwise String.equals decides.
        if (id == null) {
            if (that.id != null) return false;
        } else if (!id.equals(that.id)) return false;

        // Enum constants are singletons, so reference comparison is enough.
        return productType == that.productType;
    }

    @Override
    protected Collection<Capability.CapabilityType> baseCapabilities() {
        return DeviceCapabilities.getCapabilities(productType);
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public ProductType getDeviceType() {
        return productType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each field is folded in with multiplier 31, and a null field contributes 0, matching the
        // null handling in equals.
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (productType != null ? productType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SIMConnectionParams [" + productType + " id=" + id + "]";
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        // Stored by constant name, so the JSON constructor's valueOf recovers the same constant.
        json.put("ProductType", productType.name());
        json.put("ID", id);
        return json;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the checked exception escapes
        // without a throws clause. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)", so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
