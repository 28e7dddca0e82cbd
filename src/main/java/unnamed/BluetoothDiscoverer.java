/*
 * Finds nearby Bluetooth Low Energy devices for an activity and reports each one as a
 * SensorConfig. onStart makes the hosting activity both listeners and, on Lollipop and later,
 * builds a BleController wired to scanCallback. onStop drops the listeners and releases the
 * controller, so scans belong between those two calls. startScan requires Bluetooth to be on and
 * the GPS provider to be enabled, and prompts the user otherwise. When both hold, it clears the
 * address list and starts the controller, and scanCallback then reports each new address once per
 * scan.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.Trainer.ProtocolType;

public class BluetoothDiscoverer extends DeviceScannerBase {
	
	@SuppressWarnings("unused")
	private final static String TAG = BluetoothDiscoverer.class.getSimpleName();
	
	/**
	 * Receives one SensorConfig per newly seen device. It is set in onStart and cleared in onStop,
	 * so results that arrive after onStop are dropped.
	 */
	SensorConfigListener deviceListener;
	
	/**
	 * Told when a BTLE search starts (onDeviceFound) and ends (onDeviceLost). Individual devices
	 * are reported to deviceListener instead.
	 */
	DeviceSearchListener discoveryListener;
	
	/**
	 * Holds the addresses already reported during the current scan. startScan clears it, so every
	 * device is reported again in a new scan.
	 */
	private List<String> foundAddresses = new ArrayList<String>();
	
	private PermissionRequester bluetoothHelper;
	    
	/**
	 * Null before onStart, after onStop, and on platforms older than Lollipop, which is why every
	 * use is behind a null check.
	 */
	private BleController scanner;

	public BluetoothDiscoverer(Activity activity)
	{
		super(activity);
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		
		// When activityRef.get() returns null, nothing is created or bound.
		if ( activityRef.get() != null )
		{
			// A controller left from an earlier onStart is stopped and released before a new one
			// is built, so only one controller feeds scanCallback.
			if ( scanner!=null )
			{
				scanner.stopScan2();
				scanner.release();
				scanner = null;
			}
			
			bluetoothHelper = new PermissionRequester( activityRef.get() );

			// Below Lollipop no controller exists. startScan and stopScan then still notify
			// discoveryListener but scan nothing.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				scanner = new BleController(activityRef.get(), scanCallback );
		
			try
			{
				// Make sure that the activity implements the OnDeviceDiscoveredListener
				// interface and entrust it with the delivery of configured sensors
				deviceListener = (SensorConfigListener)activityRef.get();
			}
			catch (ClassCastException e)
			{
				// Rethrown with the activity's description, so the failure names the class that
				// lacks the interface.
				throw new ClassCastException(activityRef.get().toString() + " must implement OnDeviceDiscoveredListener");
			}
			
			try
			{
				// Make sure that the activity implements the DeviceSearchListener
				// interface and entrust it with the delivery of discovery results
				discoveryListener = (DeviceSearchListener)activityRef.get();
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

		// Clearing the listeners means any scan result delivered late finds null listeners and
		// reports nothing.
		deviceListener = null;
		discoveryListener = null;

		if ( scanner!=null )
		{
			scanner.release();
			scanner = null;		
		}
	}
	
	
	////////////////////////////////
	// BLE DISCOVERY              //
	////////////////////////////////
	
	private BleListener scanCallback = new BleListener()
	{
		// The controller calls this for each scan result. Only the first sighting of an address in
		// the current scan is reported. The config takes the device name, which Android gives as
		// null when the name is unknown. It also takes the base class's mode as deviceNumber, and
		// the address as both address and description.
		@Override
		public final void onDeviceFound( BluetoothDevice device ) 
		{
			final String address = device.getAddress();
			
			if( !foundAddresses.contains( address ))
			{
				foundAddresses.add( address );

				SensorConfig sensorConfig = new SensorConfig();
				sensorConfig.address = device.getAddress();
				sensorConfig.deviceName = device.getName();
				sensorConfig.sensorInfo = ProtocolType.BTLE;
				sensorConfig.deviceNumber = BluetoothDiscoverer.this.mode;
				sensorConfig.description = address;
				
				// A result that arrives after onStop is still added to foundAddresses but is not
				// reported.
				if(deviceListener!=null)
					deviceListener.onSensorConfigured( sensorConfig );
		
			}
		}

		// Connection and GATT callbacks play no part in discovery and are left empty.
		@Override
		public void onConnected(BluetoothDevice device) {
			// nop
		}

		@Override
		public void onDisconnected() {
			// nop
		}

		@Override
		public void onServicesDiscovered(List<BluetoothGattService> services) {
			// nop
		}

		@Override
		public void onCharacteristicRead(UUID uuid, byte[] data) {
			// nop
		}

		@Override
		public void onCharacteristicWritten(UUID uuid, boolean success) {
			// nop
		}

		@Override
		public void onCharacteristicChanged(UUID uuid, byte[] data) {
			// nop
		}

        @Override
        public void onDescriptorRead( UUID uuid, UUID uuid2, byte[] data ) {
            // nop
        }
	};
	
	
	/**
	 * When Bluetooth is off or the GPS provider is disabled, this only prompts the user. Nothing
	 * here retries, so startScan must be called again once the setting is fixed.
	 */
	@Override
	public final void startScan() {
		
		boolean scanOk = true;
		
	    //check that Bluetooth is enabled and request it if not
    	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	// With Bluetooth off, the system enable request is launched with request code
    	// RESULT_FIRST_USER, and scanOk skips the rest of the method.
    	if(!adapter.isEnabled()){
    	    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityRef.get().startActivityForResult(enableIntent, Activity.RESULT_FIRST_USER);
            scanOk = false;
    	}
    	
		if (scanOk!=true || activityRef == null)
			new StringBuilder().append("!init or mactivity null ").append(activityRef);
		else {
			
			//check if gps provider is enabled
		    LocationManager locationManager = (LocationManager) activityRef.get().getSystemService(Context.LOCATION_SERVICE);

		    // getting GPS status
		    boolean isGPSEnabled = locationManager
		            .isProviderEnabled(LocationManager.GPS_PROVIDER);

		    // Back cannot dismiss this dialog. OK opens the system location settings and Cancel
		    // just closes it; neither choice starts a scan.
		    if ( isGPSEnabled !=true)  {
		    	AlertDialog.Builder builder = new AlertDialog.Builder( activityRef.get() )
		    			.setCancelable( false )
		        		.setTitle(activityRef.get().getString( AppResources.DialogStringIds.dialog_gps_required_title ))
		        		.setMessage(activityRef.get().getString( AppResources.DialogStringIds.dialog_gps_required_message ))
		        		.setPositiveButton(activityRef.get().getString( android.R.string.ok ), 
		        				new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										activityRef.get().startActivity(
												new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));										
									}
		        				})
		        		.setNegativeButton(activityRef.get().getString( android.R.string.cancel ), 
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {							
                                    }
                                });
		        
		        builder.show();
		    	
		    } else {
			
				// The address list is cleared before the controller starts, so an address seen in
				// a previous scan cannot suppress its report in this one.
				if ( discoveryListener != null )
					discoveryListener.onDeviceFound( ProtocolType.BTLE );
				
				foundAddresses.clear();
				
				if ( scanner!=null )
					scanner.startScan();				
			}
		}
	}


	/**
	 * Signals the end of the BTLE search even if no scan was running, then stops the controller if
	 * one exists. foundAddresses is kept until the next startScan.
	 */
	@Override
	public final void stopScan() {

		if ( discoveryListener != null )
			discoveryListener.onDeviceLost( ProtocolType.BTLE );
		
		if ( scanner!=null )
			scanner.stopScan2();
	}
}
