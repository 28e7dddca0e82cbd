/*
 * Maps a connection description to the concrete device class for its sensor type. Only SENSOR
 * connections are built; every other connection type, and every sensor type without a class,
 * throws AssertionError instead of returning null.
 */
package unnamed;

import android.content.Context;

public final class DeviceFactory2
{
    /**
     * Builds the device for the given connection. Only SENSOR connections are supported, and those
     * must be SensorConnectionParams instances.
     */
    public static DeviceBase create( Context context, AntConnectionInfo connectionParams, DeviceBase.DeviceCallback callback )
    {
        switch ( connectionParams.connectionType )
        {
            case SENSOR:
                // The cast assumes every SENSOR connection is a SensorConnectionParams; any other
                // class throws ClassCastException here.
                SensorConnectionParams connectionInfo = (SensorConnectionParams) connectionParams;
                // Each supported type passes the same three arguments to its device constructor.
                switch ( connectionInfo.sensorType2 )
                {
                    case ANTPLUS_HEART_RATE:
                        return new AntHeartRateDevice( context, connectionInfo, callback );
                    case ANTPLUS_BIKE_CADENCE:
                        return new AntBikeCadenceDevice( context, connectionInfo, callback );
                    case ANTPLUS_BIKE_POWER:
                        return new BikePowerDevice( context, connectionInfo, callback );
                    case ANTPLUS_BIKE_SPEED:
                        return new SpeedDevice( context, connectionInfo, callback );
                    case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                        return new SpeedCadenceDevice( context, connectionInfo, callback );
                    case ANTPLUS_MUSCLE_OXYGEN:
                        return new MuscleOxygenDevice( context, connectionInfo, callback );
                    case ANTPLUS_SHIFTING:
                        return new ShiftingDevice( context, connectionInfo, callback );
                    case ANTPLUS_STRIDE:
                        return new StrideSdmConnection( context, connectionInfo, callback );
                    case SHIMANO_DI2:
                        return new ShimanoDi2Device( context, connectionInfo, callback );
                    // These types are named but have no device class; each throws an
                    // AssertionError whose message names the type.
                    case ANTPLUS_BLOOD_PRESSURE_MONITOR:
                    case ANTPLUS_CONTROLLABLE_DEVICE:
                    case ANTPLUS_ENVIRONMENT:
                    case ANTPLUS_GEOCACHE_NODE:
                    case ANTPLUS_SYNC:
                    case ANTPLUS_WEIGHT_SCALE:
                    case ANTPLUS_FITNESS_EQUIPMENT:
                    case ANTPLUS_ACTIVITY_MONITOR:
                    case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
                    case ANTPLUS_CONTROL_HUB:
                    case ANTPLUS_LIGHTS:
                    case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
                    case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
                    case ANTPLUS_PRESSURE_SENSOR_ARRAY:
                    case ANTPLUS_RACQUET:
                    case ANTPLUS_RADAR:
                    case ANTPLUS_SEAT_POST:
                    case ANTPLUS_SUSPENSION:
                        throw new AssertionError( "No device class defined for " + connectionInfo.sensorType2 );
                    // Reached only by a sensor type not listed above.
                    default:
                        throw new AssertionError( connectionInfo.sensorType2.name() );
                }
            // Any connection type other than SENSOR ends here.
            default:
                throw new AssertionError( connectionParams.connectionType.name() );
        }
    }
}
