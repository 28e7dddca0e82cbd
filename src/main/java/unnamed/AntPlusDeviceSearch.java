/*
 * Runs an ANT+ multi-device search for bike sensors on behalf of an Activity and turns each search
 * result into a SensorConfig. onStart binds the activity as both listener interfaces. startScan
 * builds the set of device types from BikeSensorBase.DeviceMapping and opens a MultiDeviceSearch.
 * The search callbacks send configured sensors to the SensorConfigListener and search problems to
 * the DeviceSearchListener. stopScan closes the search and is also called from the stop callback
 * when the plugin dependency or the adapter is missing. onStart has to run before startScan, or
 * neither listener is told anything.
 */
package unnamed;

import android.app.Activity;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AntPlusDeviceSearch extends DeviceScannerBase
{
    private final static String TAG = AntPlusDeviceSearch.class.getSimpleName();

    /**
     * Set in onStart and, unlike deviceListener, not cleared in onStop, so stopScan and the
     * search-stopped callback can still notify it after the activity stops.
     */
    private DeviceSearchListener discoveryListener = null;
    /**
     * Receives each SensorConfig built in onDeviceFound; it is null before onStart and after
     * onStop, and results found then are dropped.
     */
    SensorConfigListener deviceListener;

    /**
     * Holds the device numbers reported since the last startScan; it is cleared there and grows by
     * one per onDeviceFound call, so a device reported twice appears twice.
     */
    private List<Integer> foundDeviceNumbers = new ArrayList<>();
    /**
     * Replaced on every startScan; it is null only until the first startScan runs.
     */
    private MultiDeviceSearch multiDeviceSearch;

    // Constructor
    public AntPlusDeviceSearch(final Activity activity)
    {
        super(activity);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // If the weak reference has been cleared, both listeners keep whatever values they had
        // before.
        if(activityRef.get() != null)
        {
            try
            {
                this.deviceListener = (SensorConfigListener)activityRef.get();
            }
            catch (ClassCastException e)
            {
                // Each failed cast is rethrown with the activity's text and the interface it
                // lacks, so a host that does not implement both interfaces fails at start rather
                // than at the first result.
                throw new ClassCastException(activityRef.get().toString() + " must implement OnDeviceDiscoveredListener");
            }

            try
            {
                this.discoveryListener = (DeviceSearchListener)activityRef.get();
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activityRef.get().toString() + " must implement OnDiscoveryListener");
            }
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        this.deviceListener = null;
    }

    @Override
    public final void startScan()
    {
        if(this.discoveryListener != null)
        {
            // Tells the listener that the ANT+ search is starting before the search object exists,
            // passing the protocol as the only detail.
            this.discoveryListener.onDeviceFound(Trainer.ProtocolType.ANTPLUS);
        }

        foundDeviceNumbers.clear();

        // The EnumSet collapses mappings that share a DeviceType, so each type is requested only
        // once.
        EnumSet<DeviceType> searchDeviceTypes = EnumSet.noneOf(DeviceType.class);

        for(BikeSensorBase.DeviceMapping mapping : BikeSensorBase.DeviceMapping.values())
        {
            searchDeviceTypes.add(mapping.deviceType);
        }

        // Results arrive on searchCallbacks; RSSI updates go to rssiCallback, whose handler does
        // nothing with them.
        this.multiDeviceSearch = new MultiDeviceSearch(this.activityRef.get(),
                searchDeviceTypes,
                this.searchCallbacks,
                this.rssiCallback);
    }

    @Override
    public final void stopScan()
    {
        if(this.discoveryListener != null)
        {
            this.discoveryListener.onDeviceLost(Trainer.ProtocolType.ANTPLUS);
        }

        if(this.multiDeviceSearch != null)
        {
            this.multiDeviceSearch.close();
        }
    }

    // A search result together with its signal strength
    public final class FoundDevice
    {
        public MultiDeviceSearchResult result;
        /**
         * Integer.MIN_VALUE marks that no signal strength has been recorded for this result.
         */
        public int rssi = Integer.MIN_VALUE;
    }

    private MultiDeviceSearch.RssiCallback rssiCallback = new MultiDeviceSearch.RssiCallback()
    {
        @Override
        public void onRssiUpdate(int resultID, int rssi)
        {
        }
    };

    private MultiDeviceSearch.SearchCallbacks searchCallbacks = new MultiDeviceSearch.SearchCallbacks()
    {
        @Override
        public void onDeviceFound(MultiDeviceSearchResult deviceFound)
        {
            FoundDevice f = new FoundDevice();
            f.result = deviceFound;

            foundDeviceNumbers.add(f.result.getAntDeviceNumber());

            /**
             * Look up the mapping for the found device type to fill in the sensor configuration.
             */

            int deviceNumber = -1;
            EquipmentLoader.SensorKind sensorKind = null;

            // The first mapping whose deviceType equals the result's type wins; with no match,
            // deviceNumber stays -1 and sensorKind stays null, so config.sensorKind is left at its
            // default.
            for(BikeSensorBase.DeviceMapping mapping : BikeSensorBase.DeviceMapping.values())
            {
                if(deviceFound.getAntDeviceType() == mapping.deviceType)
                {
                    deviceNumber = mapping.antTypeId;
                    sensorKind = mapping.sensorKind;
                    break;
                }
            }

            SensorConfig config = new SensorConfig();
            // Address and description both carry the ANT device number as text, e.g. device number
            // 12345 becomes "12345".
            config.address = String.valueOf(f.result.getAntDeviceNumber());
            config.deviceName = f.result.getAntDeviceType().toString();
            config.sensorInfo = Trainer.ProtocolType.ANTPLUS;
            config.deviceNumber = deviceNumber;

            if(sensorKind != null)
            {
                // Overrides the mapped kind: a BIKE_CADENCE result is always CADENCE, while a
                // BIKE_SPDCAD result becomes CADENCE only when cadenceEnabled is true and
                // otherwise keeps the mapping's kind. This runs only when a mapping matched.
                sensorKind = deviceFound.getAntDeviceType() == DeviceType.BIKE_CADENCE ? EquipmentLoader.SensorKind.CADENCE : sensorKind;
                sensorKind = deviceFound.getAntDeviceType() == DeviceType.BIKE_SPDCAD && cadenceEnabled ? EquipmentLoader.SensorKind.CADENCE : sensorKind;
                config.sensorKind = sensorKind;
            }

            config.description = String.valueOf(f.result.getAntDeviceNumber());

            if(deviceListener != null)
            {
                deviceListener.onSensorConfigured(config);
            }
        }

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi)
        {
        }

        @Override
        public void onSearchStopped(RequestAccessResult reason)
        {
            // Only two stop reasons are handled; each reports to the discovery listener first and
            // then calls stopScan, which also sends onDeviceLost and closes the search.
            switch(reason)
            {
                case DEPENDENCY_NOT_INSTALLED:

                    if(discoveryListener != null)
                    {
                        // Passes the plugin's missing dependency name and package name so the host
                        // can show them.
                        discoveryListener.onDependencyMissing(AntPlusBikeCadencePcc.getMissingDependencyName(), AntPlusBikeCadencePcc.getMissingDependencyPackageName());
                    }

                    stopScan();
                    break;

                case ADAPTER_NOT_DETECTED:

                    if(discoveryListener != null)
                    {
                        // An undetected adapter is reported through onSearchStarted rather than
                        // through a dedicated failure callback.
                        discoveryListener.onSearchStarted();
                    }

                    stopScan();
                    break;

                default:
                    break;
            }
        }
    };
}
