/*
 * Saves and restores ANT connection parameters as JSON, adding a connection-type id to the fields
 * that ConnectionParams already handles. toJson writes the parent's fields plus
 * "antConnectionTypeId". fromJsonObject reads that id back, maps it through AntConnectionType and
 * builds the matching subclass; SENSOR is the only constant and case. equals and hashCode extend
 * the parent's, and also require the same runtime class and the same connection type.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AntConnectionInfo extends ConnectionParams {
    public final AntConnectionType connectionType;

    public enum AntConnectionType {
        SENSOR("SENSOR");

        /**
         * Cached once because values() returns a new array on every call, and fromTypeId scans it
         * on each lookup.
         */
        public static final AntConnectionType[] values = values();
        /**
         * String written to and read from JSON under the "antConnectionTypeId" key.
         */
        final String typeId;

        AntConnectionType(String typeId) {
            this.typeId = typeId;
        }

        /**
         * Linear scan comparing with equals, so matching is case-sensitive: "SENSOR" gives SENSOR,
         * while "sensor" or any unknown id gives null.
         */
        public static AntConnectionType fromTypeId(String typeId) {
            AntConnectionType[] values = AntConnectionType.values;
            for (AntConnectionType antConnectionType : values) {
                if (antConnectionType.typeId.equals(typeId)) {
                    return antConnectionType;
                }
            }
            return null;
        }
    }

    /**
     * Used when decoding: the parent reads its own fields from the object, and the type arrives
     * separately because fromJsonObject has already decoded it.
     */
    protected AntConnectionInfo(AntConnectionType connectionType, JSONObject object) {
        super(object);
        this.connectionType = connectionType;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = true;
        // The same instance is equal at once; otherwise parent equality, the same runtime class
        // and the same enum constant must all hold, and the cast relies on the class check before
        // it.
        if (this != o) {
            if (!super.equals(o)) {
                equals = false;
            } else if (getClass() != o.getClass()) {
                equals = false;
            } else {
                if (this.connectionType != ((AntConnectionInfo) o).connectionType) {
                    equals = false;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with the type using the usual multiplier of 31, so objects that
        // are equal under equals hash alike; connectionType must be non-null here.
        return (super.hashCode() * 31) + this.connectionType.hashCode();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // This key must stay identical to the one fromJsonObject reads, or saved entries can no
        // longer be restored.
        json.put("antConnectionTypeId", this.connectionType.typeId);
        return json;
    }

    protected static AntConnectionInfo fromJsonObject(JSONObject jsonObject) {
        // Any failure, including the checked JSONException thrown below, is rethrown unchanged
        // through sneakyThrow, so callers receive it without a throws clause.
        try {
            String typeId = jsonObject.getString("antConnectionTypeId");
            if (typeId == null) {
                throw new JSONException("Missing antConnectionTypeId");
            }
            AntConnectionType connectionType = AntConnectionType.fromTypeId(typeId);
            // An id that names no enum constant is rejected rather than returned as null.
            if (connectionType == null) {
                throw new JSONException("Invalid antConnectionTypeId " + typeId);
            }

            AntConnectionInfo connectionInfo;
            switch (connectionType) {
                case SENSOR:
                    connectionInfo = new SensorConnectionParams(connectionType, jsonObject);
                    // For SHIMANO_DI2 devices on the ANT network, the JSON-built instance is
                    // replaced by one made with the five-argument constructor from the same
                    // decoded number, transmission type, name and sensor types.
                    if (connectionInfo.getDeviceType() == ProductType.SHIMANO_DI2) {
                        if (((SensorConnectionParams) connectionInfo).networkType == AntSensors.DeviceKey.ANT) {
                            int deviceNumber = ((SensorConnectionParams) connectionInfo).deviceNumber;
                            int transmissionType = ((SensorConnectionParams) connectionInfo).transmissionType;
                            String name = connectionInfo.getName();
                            SensorType sensorType = ((SensorConnectionParams) connectionInfo).sensorType2;
                            AntSensors.BleDeviceKind sensorType2 = connectionInfo.getSensorType();
                            connectionInfo = new SensorConnectionParams(deviceNumber, transmissionType, name, sensorType, sensorType2);
                        }
                    }
                    break;
                default:
                    // Reached only if an enum constant has no case in this switch.
                    throw new AssertionError(connectionType.name());
            }
            return connectionInfo;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Constructor for building from live values rather than from JSON.
     */
    protected AntConnectionInfo(AntSensors.DeviceKey networkType, AntSensors.BleDeviceKind sensorType, String name, AntConnectionType connectionType) {
        super(networkType, sensorType, name);
        this.connectionType = connectionType;
    }
}
