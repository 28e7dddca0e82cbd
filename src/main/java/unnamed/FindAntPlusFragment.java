/*
 * Fragment that runs a timed ANT+ multi-device search for every type listed in DeviceMapping. The
 * hosting activity must act as both SensorConfigListener and DeviceSearchListener. Each found
 * device becomes a SensorConfig keyed by its ANT device number and is passed to the activity.
 * Pressing the button disables it, starts the search and posts a StopSearchTask 20 s later.
 * stopSearch closes the search, notifies the activity and re-enables the button; besides the
 * timer, the adapter-missing and dependency-missing stop reasons also trigger it.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import unnamed.BikeSensorBase.DeviceMapping;
import unnamed.EquipmentLoader.SensorKind;
import unnamed.Trainer.ProtocolType;

public class FindAntPlusFragment extends Fragment {
	private static final String TAG = FindAntPlusFragment.class.getSimpleName();
	private Activity activity = null;

	private  MultiDeviceSearch deviceSearch = null;

	private SensorConfigListener deviceListener = null;

	private DeviceSearchListener discoveryListener = null;

	/**
	 * Only read in onCreateView, so it must be set before the view is created.
	 */
	public boolean descriptionVisible;

	private LinearLayout discoveryButton;

	private TextView discoveryDescription;

	/**
	 * Cleared at the start of each search and appended for every found device; duplicates are not
	 * filtered.
	 */
	private List<Integer> foundDeviceNumbers = new ArrayList<Integer>();
	
	/**
	 * Read when each device is found. When true, a combined speed and cadence sensor is configured
	 * as a cadence sensor.
	 */
	public boolean speedCadenceMode = false;

	
	public final class FoundDevice {

		public MultiDeviceSearchResult result;

		/**
		 * The RSSI value for the device. Starts at Integer.MIN_VALUE.
		 */
		public int rssi = Integer.MIN_VALUE;

	}

	/**
	 * RSSI updates are received but ignored, so FoundDevice.rssi keeps its initial value.
	 */
	private MultiDeviceSearch.RssiCallback rssiCallback = 	new MultiDeviceSearch.RssiCallback() 
	{
		@Override
		public void onRssiUpdate(int resultId, int rssi) {
		}
	};
	private MultiDeviceSearch.SearchCallbacks searchCallbacks = new MultiDeviceSearch.SearchCallbacks() 
	{
		@Override
		public void onDeviceFound(MultiDeviceSearchResult deviceFound) {
			new StringBuilder("ANTPLUS.onDeviceFound ").append(deviceFound.getDeviceDisplayName()).append(" ").append(deviceFound.getAntDeviceType());
			FoundDevice device = new FoundDevice();
			device.result = deviceFound;
			new StringBuilder("number: ").append(device.result.getAntDeviceNumber());
			foundDeviceNumbers.add(device.result.getAntDeviceNumber());
			
			// map the ANT+ device type to its id and sensor kind
			int deviceType = -1;
			SensorKind  sensorKind = null;
			// The first DeviceMapping with a matching ANT type wins. With no match, deviceNumber
			// stays -1 and sensorKind stays unset.
			for (DeviceMapping deviceMap: DeviceMapping.values()) {
				if (deviceFound.getAntDeviceType() == deviceMap.deviceType) {
					deviceType =  deviceMap.antTypeId;
					sensorKind =  deviceMap.sensorKind;
					break;
				}
			}

			SensorConfig  sensorConfig = new SensorConfig();
			
			sensorConfig.address = String.valueOf(device.result.getAntDeviceNumber());
			sensorConfig.deviceName = device.result.getAntDeviceType().toString();
			
			sensorConfig.sensorInfo = ProtocolType.ANTPLUS;
			sensorConfig.deviceNumber = deviceType;
			
			// A plain cadence sensor is always reported as cadence, whatever its mapping says.
			if (sensorKind != null) {
				if (deviceFound.getAntDeviceType() == DeviceType.BIKE_CADENCE) {
					// if the sensor is a cadence sensor, override sensorKind to cadence
					sensorKind = SensorKind.CADENCE;
				}
				
				if (deviceFound.getAntDeviceType() == DeviceType.BIKE_SPDCAD && speedCadenceMode) {
					sensorKind = SensorKind.CADENCE;
				}
				
				sensorConfig.sensorKind = sensorKind;
			}
			
			sensorConfig.description = String.valueOf(device.result.getAntDeviceNumber());
			
			FindAntPlusFragment.this.deviceListener.onSensorConfigured( sensorConfig);

		}

		@Override
		public void onSearchStopped(RequestAccessResult reason) {
			String tag = TAG;

			// Only a missing adapter or a missing dependency ends the search early. Other reasons
			// leave the button disabled until the 20 s stop task runs.
			switch(reason)
			{
			case SEARCH_TIMEOUT:
				break;
			case CHANNEL_NOT_AVAILABLE:
				break;
			case ADAPTER_NOT_DETECTED:
				// The adapter-missing case is reported through onSearchStarted before the search
				// is stopped.
				if (discoveryListener != null) discoveryListener.onSearchStarted();
				stopSearch();
				break;
			case BAD_PARAMS:
				break;
			case TOO_MANY_CONCURRENT_SEARCHES:
				break;
			case OTHER_FAILURE:
				break;
			case DEPENDENCY_NOT_INSTALLED:
				if (discoveryListener != null) discoveryListener.onDependencyMissing(
						AntPlusBikeCadencePcc.getMissingDependencyName(),
						AntPlusBikeCadencePcc.getMissingDependencyPackageName());
				stopSearch();
				break;
			case USER_CANCELLED:
				break;
			default:
				break;

			}
		}


		@Override
		public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {
			String tag = TAG;
		}
	}; //End preliminary search callback definitions

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_find_ant_plus, container, false);

		// register event handlers
		discoveryButton = (LinearLayout) view.findViewById(R.id.discovery_button);
		discoveryDescription =  (TextView) view.findViewById(R.id.tvDiscoveryDescription);
		if (descriptionVisible) discoveryDescription.setVisibility(View.VISIBLE);

		discoveryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Notifies the activity through onDeviceFound with the protocol, at search start
				// and before any device is found.
				if (discoveryListener != null) discoveryListener.onDeviceFound(ProtocolType.ANTPLUS);
				
				foundDeviceNumbers.clear();
				FindAntPlusFragment.this.discoveryButton.setEnabled(false);

				// Search for supported devices
				EnumSet<DeviceType> hardwareConnections = EnumSet.noneOf(DeviceType.class);

				// go through all devicemaps
				for (DeviceMapping deviceMap: DeviceMapping.values()) {
					hardwareConnections.add(deviceMap.deviceType);
					new StringBuilder("detection for ").append(deviceMap.deviceType);
				}

				deviceSearch = new MultiDeviceSearch(activity, hardwareConnections, searchCallbacks, rssiCallback);
				
				// stop searching after 20 secs
				new Handler().postDelayed(new StopSearchTask(FindAntPlusFragment.this), 20000);

			}
		});
		
		
		discoveryButton.setEnabled(true); // make the button active

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// This makes sure that the container activity has implemented
		// the callback interfaces. If not, it throws an exception
		try {
			// Both casts fail fast at attach time, so a wrong host activity never reaches the
			// search callbacks.
			deviceListener= (SensorConfigListener) this.activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDeviceDiscoveredListener");
		}
		try {
			discoveryListener= (DeviceSearchListener) this.activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDiscoveryListener");
		}
		
	}

	public final void stopSearch() {
		// The activity is told the search ended, and the button becomes usable again for a new
		// search.
		if (discoveryListener != null) discoveryListener.onDeviceLost(ProtocolType.ANTPLUS);
		if(deviceSearch != null) {
			deviceSearch.close();
		}
		discoveryButton.setEnabled(true);

	}
}
