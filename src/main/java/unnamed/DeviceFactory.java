/*
 * Builds the concrete device for a set of connection parameters. It switches on the network type
 * and, for INTERNAL, on the sensor type, then downcasts the parameters to the subclass that the
 * key implies. ANT and ANT_SHIMANO are handed to DeviceFactory2. Any unmatched key is reported
 * through Logger.fail and, if that call returns, gets a do-nothing NullDevice.
 */
package unnamed;

import android.content.Context;

public abstract class DeviceFactory {
    private static final Logger LOG = new Logger("BaseDeviceFactory");

    public static DeviceBase create(Context context, ConnectionParams params, DeviceBase.DeviceCallback callback) {
        DeviceBase device;

        AntSensors.DeviceKey type = params.networkType;

        // Switching on a null network type throws NullPointerException before any case is tried.
        switch(type) {
            case ANT_SHIMANO:
            case ANT:
                device = unnamed.DeviceFactory2.create(context, (AntConnectionInfo) params, callback);
                break;
            case BTLE:
                // Each cast assumes the parameters object is the subclass that matches its key. A
                // mismatch, such as BTLE paired with GPS parameters, throws ClassCastException
                // here.
                BtleConnectionParams bleParams = (BtleConnectionParams) params;
                device = new BleDevice(context, bleParams, callback);
                break;
            case GPS:
                GpsConnectionParams gpsParams = (GpsConnectionParams) params;
                device = new GpsDevice(context, gpsParams, callback);
                break;
            case SIM:
                SimConnectionParams simParams = (SimConnectionParams) params;
                device = new SimDevice(context, simParams, callback);
                break;
            case INTERNAL:
                // INTERNAL devices share one network type, so the sensor type picks the
                // implementation.
                switch (params.getSensorType()) {
                    case TEMP:
                        TempConnectionParams tempParams = (TempConnectionParams) params;
                        device = new TempDevice(context, tempParams, callback);
                        break;
                    case ACCEL:
                        AccelerometerConnectionParams accelParams = (AccelerometerConnectionParams) params;
                        device = new AccelDevice(context, accelParams, callback);
                        break;
                    case BAROM:
                        BarometerConnectionParams baromParams = (BarometerConnectionParams) params;
                        device = new BaromDevice(context, baromParams, callback);
                        break;

                    default:
                        Logger.fail("Invalid sensorType", params.getSensorType());
                        device = new NullDevice(context, params, callback);
                        break;
                }
                break;
            default:
                Logger.fail("Invalid networkType", type);
                device = new NullDevice(context, params, callback);
                break;
        }

        return device;
    }

    /**
     * Placeholder returned for unsupported keys. It registers no helpers, so onEvent does nothing
     * and getCapability returns null.
     */
    static final class NullDevice extends DeviceBase {
        protected NullDevice(Context context, ConnectionParams params, DeviceCallback callback) {
            super(context, params, callback);
        }

        @Override
        public Logger getLogger() { return LOG; }

        @Override
        public void connect() {
        }

        @Override
        public Connector.ConnectionState getState() {
            // Reports DISCONNECTED in every case, because connect never opens anything.
            return Connector.ConnectionState.DISCONNECTED;
        }

        @Override
        public void disconnect() {
        }
    }

}
