/*
 * Searches the network for CompuTrainer units when a button is clicked and reports each one to the
 * hosting activity as a SensorConfig. A click resets the flags, signals the search start, and
 * starts a DiscoveryThread that listens for UDP replies and posts them to handler. It also arms a
 * 20-second DiscoveryTimeout. The handler turns each reply into a SensorConfig and ends the scan
 * when the thread stops. Whichever comes first, thread end or timeout, calls finishScan, and the
 * later call does nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.Trainer.ProtocolType;

public class DiscoveryFragment extends Fragment {
	private final static String TAG = DiscoveryFragment.class.getSimpleName();
	
	/**
	 * Messages run on the thread of the Looper this handler was created on, so foundDevices and
	 * the button are touched there and not on DiscoveryThread. The fragment is held only weakly.
	 */
	static final class DiscoveryHandler extends Handler
	{
		private WeakReference<DiscoveryFragment> owner;
		
		public DiscoveryHandler( DiscoveryFragment owner )
		{
			this.owner = new WeakReference<DiscoveryFragment>(owner);
		}

		@Override
		public final void handleMessage(Message msg) {
			
			DiscoveryFragment owner = this.owner.get();
			
			switch (msg.what) {
			// DiscoveryThread sends what 0 from its finally block when it stops listening.
			case 0:
				owner.finishScan();
				break;
			case 1: {
				String address = (String)msg.obj;
				int deviceNum = msg.arg1;
				
				// The key joins the sender host and the port: host H replying with port 8000
				// becomes "H:8000". One host on two ports therefore yields two devices.
				address = address + ":" +deviceNum;
				
				if (!owner.foundDevices.contains(address)) {
					owner.foundDevices.add(address);
					SensorConfig device = new SensorConfig();
					device.address = address;
					device.deviceName = address;
					device.sensorInfo = ProtocolType.COMPU_TRAINER;
					device.deviceNumber = 5;
					device.description = address;
					owner.deviceListener.onSensorConfigured(device);	
				}
			}
			default:
				break;
			}	
		}
	}
	
	
	private Activity activity = null;
	/**
	 * DiscoveryThread reads this as its loop condition. Setting it does not interrupt a blocked
	 * receive, so the thread exits only after the next packet or its 20-second socket timeout.
	 */
	boolean finished = false;
	/**
	 * Guards finishScan, so a second call for the same scan has no effect.
	 */
	private boolean scanning = false;
	private List<String> foundDevices = new ArrayList<String>();
	SensorConfigListener deviceListener;
	DeviceSearchListener discoveryListener;	
	Handler handler = new DiscoveryHandler(this);
	
	private LinearLayout discoveryButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View view = inflater.inflate(ResourceIds2.LayoutIds.fragment_find_compu_trainer, container, false);		
		
		discoveryButton = (LinearLayout)view.findViewById(ResourceIds2.ViewIds.discovery_button);
		discoveryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				finished = false;
				scanning = true;

				if (discoveryListener!=null)
					discoveryListener.onDeviceFound( ProtocolType.COMPU_TRAINER );

				foundDevices.clear();
				
				// The button stays disabled until finishScan, so no second thread starts while a
				// scan is active.
				discoveryButton.setEnabled(false);
				
				//start listening
				DiscoveryThread thread = new DiscoveryThread( DiscoveryFragment.this );
				thread.start();
					
				//start timeout				
				new Handler().postDelayed( new DiscoveryTimeout(DiscoveryFragment.this), 20000);
			}
		});
		
		discoveryButton.setEnabled( true );
				
		return view;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		this.activity = activity;
		
		// Make sure that the activity implements the OnDeviceDiscoveredListener
		// interface and entrust it with the delivery of configured sensors
		try {
			deviceListener = (SensorConfigListener) this.activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDeviceDiscoveredListener");
		}
		
		// Make sure that the activity implements the DeviceSearchListener
		// interface and entrust it with the delivery of discovery results
		try {
			discoveryListener = (DeviceSearchListener) this.activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDiscoveryListener");
		}
	}
	
	
	public final void finishScan() {
		// Ends the scan once: it signals the end of the search and re-enables the button.
		if (scanning== true) {			
			finished = true;
			scanning = false;
			if (discoveryListener!=null)
				discoveryListener.onDeviceLost(ProtocolType.COMPU_TRAINER );
			discoveryButton.setEnabled( true );
		}
	}
}
