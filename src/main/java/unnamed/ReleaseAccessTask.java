/*
 * Calls releaseAccess on one PCC on an AsyncTask worker thread and logs how long the call took,
 * measured in milliseconds from monotonicMillis.
 */
package unnamed;

import android.os.AsyncTask;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

final class ReleaseAccessTask extends AsyncTask
{
    final AntPluginSensor sensor;
    final AntPluginPcc pcc;

    ReleaseAccessTask( AntPluginSensor sensor, AntPluginPcc pcc )
    {
        this.sensor = sensor;
        this.pcc = pcc;
    }

    /**
     * The params are ignored and null is returned; the task has no onPostExecute, so nothing runs
     * after the release.
     */
    @Override
    protected final Object doInBackground( Object[] params )
    {
        sensor.getLogger().debug( "<< AsyncTask doInBackground in releaseAccess" );
        long start = Duration.monotonicMillis();
        sensor.getLogger().debug( ">> PCC releaseAccess", AntPluginSensor.pccName( pcc ) );
        pcc.releaseAccess();
        sensor.getLogger().verbose( "releaseAccess took", Duration.monotonicMillis() - start, "ms" );
        return null;
    }

}
