/*
 * Adds nothing to AntPluginSensor; its subclasses still have to implement onContextReady.
 */
package unnamed;

import android.content.Context;

public abstract class BaseAntPluginSensor extends AntPluginSensor
{
    protected BaseAntPluginSensor( Context context, SensorConnectionParams connectionInfo, DeviceBase.DeviceCallback callback )
    {
        super( context, connectionInfo, callback );
    }

}
