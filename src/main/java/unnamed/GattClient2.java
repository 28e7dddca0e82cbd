package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Connects to a BLE device and forwards the values of one characteristic
 * to a listener.
 */
@SuppressLint("NewApi")
public class GattClient2 {

	private static final String TAG = GattClient2.class.getSimpleName();
	
	protected String serviceUuid = null;
	protected String characteristicUuid = null;
	protected String featureCharacteristicUuid = null;
	protected boolean featureAvailable = false;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothManager bluetoothManager = null;
	private BluetoothDevice remoteDevice = null;
	protected BluetoothGatt gatt = null;
	protected BluetoothGattService gattService = null;
	protected String deviceAddress = "";
	public GattListener listener = null;
	private BluetoothGattCallback gattCallback = null;
	private Context context;
	int connectionMode;

	public GattClient2(String deviceAddress,Context context) {
		
		this.context = context;
		this.deviceAddress = deviceAddress;
		
		// Stays UNKNOWN when AppUtils.isJellyBeanMr2() is false, and connect() then only reports
		// onDisconnected.
		connectionMode= BluetoothMode.UNKNOWN;
		
		
		/* android jellybean + required for BLE */
		if (AppUtils.isJellyBeanMr2()) {
			/* Check for BLE support */
			if (this.context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				connectionMode = BluetoothMode.BLE;
			} else {
				connectionMode = BluetoothMode.CLASSIC;
			}

		}

		// The adapter and callback exist only in BLE mode, and connect() checks the same mode
		// before using them.
		if (connectionMode ==BluetoothMode.BLE) {
			/* Get the BluetoothAdapter for API 18+ */
			bluetoothManager = (BluetoothManager) this.context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();

			
			
			gattCallback = new BluetoothGattCallback() {
				/**
				 * This is an internal callback, which is handled by
				 * the driver which handles the actual characteristic
				 * value.
				 */
				@Override
				public final void onCharacteristicChanged(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic) {

					if (listener != null) {
							listener.onDataReceived(characteristic.getValue());
						
					}
				}

				@Override
				public final void onConnectionStateChange(BluetoothGatt gatt,
						int status, int newState) {
					/* New state is connected, proceed with discovery */
					if (status == BluetoothGatt.GATT_SUCCESS
							&& newState == BluetoothProfile.STATE_CONNECTED) {
						// The discovery result arrives in onServicesDiscovered, which subscribes
						// to the characteristic and reports onConnected.
						gatt.discoverServices();
					} else if (status == BluetoothGatt.GATT_SUCCESS
							&& newState == BluetoothProfile.STATE_DISCONNECTED) {
						// A clean remote disconnect closes the gatt and reports only
						// onConnectionClosed, not onDisconnected.
						disconnect();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// A disconnect with an error status closes the gatt and also reports
						// onDisconnected.
						disconnect();
						if (listener != null) {
							listener.onDisconnected();
						}
					} else if (status != BluetoothGatt.GATT_SUCCESS) {
						// Any other failed status closes the link, and the listener hears only
						// onConnectionClosed.
						disconnect();
					}
				}

				/*
				 * Called by the framework when gatt.discoverServices()
				 * completes. This identifies the required services and
				 * characteristics. This is called by the framework and is not
				 * called by us (the methods of this interface are
				 * implemented, BluetoothGattCallback is an abstract)
				 */
				@Override
				public final void onServicesDiscovered(BluetoothGatt gatt,
						int status) {
					
					
					
					// Keep the gatt handed to the callback so disconnect() closes the instance
					// that discovered the services.
					GattClient2.this.gatt = gatt;

					
					// serviceUuid and characteristicUuid must be set before connect(), because
					// UUID.fromString throws on null.
					gattService = gatt.getService(UUID
							.fromString(serviceUuid));

					if (gattService != null) {
						// featureAvailable is only ever set to true and is never reset by this
						// class.
						if(featureCharacteristicUuid!=null)
						if(gattService.getCharacteristic(UUID
								.fromString(featureCharacteristicUuid))!=null) {
							featureAvailable = true;
						}
						
						BluetoothGattCharacteristic characteristic = gattService
								.getCharacteristic(UUID
										.fromString(characteristicUuid));

						
						if (characteristic != null) {
							gatt.setCharacteristicNotification(characteristic,
									true);

							/*
							 * Subscribe to notifications for rx
							 * characteristics
							 */
							BluetoothGattDescriptor descriptor = characteristic
									.getDescriptors().get(0);
							// Characteristics that support indication get indications enabled; all
							// others get notifications enabled.
							int charWriteProperties = characteristic
									.getProperties();
							if ((charWriteProperties & characteristic.PROPERTY_INDICATE) != 0) {
								if (descriptor != null) {
									descriptor
											.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
									gatt.writeDescriptor(descriptor);
								}
							} else {
								if (descriptor != null) {
									descriptor
											.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									gatt.writeDescriptor(descriptor);
								}

							}

						
							// onConnected fires as soon as the descriptor write is queued, without
							// waiting for it to complete.
							if (listener != null) {
								listener.onConnected();
							}
							
							
														
						}else {
							notifyDisconnected();	
						}
					}else {
						// A missing service is reported like a failed connection.
						notifyDisconnected();
					}
				}

				/*
				 * This is called by the framework and is not called by us (the
				 * methods of this interface are implemented,
				 * BluetoothGattCallback is an abstract)
				 */
				@Override
				public final void onDescriptorRead(BluetoothGatt gatt,
						BluetoothGattDescriptor descriptor, int status) {

			

				}

				/*
				 * This is called by the framework and is not called by us (the
				 * methods of this interface are implemented,
				 * BluetoothGattCallback is an abstract)
				 */
				@Override
				public final void onCharacteristicWrite(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic, int status) {
		

				}

				@Override
				public final void onCharacteristicRead(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic, int status) {
		

				}
			};
		
	}
	}

		/**
		 * True only after discovery found featureCharacteristicUuid in the service.
		 */
		public final boolean isFeatureAvailable() {
			return featureAvailable ;
			
		}
	/* ------------------------------------------------------------------------ */
	/**
	 * Connects to the equipment
	 */
	public final void connect() {

		if(connectionMode == BluetoothMode.BLE)  {
			try {
					remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
					
					// Only DEVICE_TYPE_LE devices are connected; classic and dual-mode devices are
					// reported as disconnected.
					if (remoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
						
						
						// With autoConnect false this is a direct connection attempt, and all
						// events arrive on gattCallback.
						gatt = remoteDevice.connectGatt(context, false, gattCallback);
					} else  {
						notifyDisconnected();
					}
			} catch (Exception e) {
				// Any exception is reported as a failed connection, including a malformed address
				// rejected by getRemoteDevice.
				notifyDisconnected();
				new StringBuilder().append("Connection error ").append(e.getMessage());
			}
		} else {
			notifyDisconnected();
		}
	}

	/* ------------------------------------------------------------------------ */
	/**
	 * Disconnects from the equipment
	 */
	public final void disconnect() {
				
		// Disconnect comes before close. The null reset lets repeated calls skip both and only
		// notify the listener again.
		if (gatt != null) {
			gatt.disconnect();
		}

		if (gatt != null) {
			gatt.close();
		}
			
		gatt = null;

		// onConnectionClosed fires on every call, even when no gatt was open.
		if (listener != null) {
			listener.onConnectionClosed();
		}
	}

	/* ------------------------------------------------------------------------ */
	/**
	 * Failed to connect to the equipment
	 */

	public final void notifyDisconnected() {
			
			if (listener != null) {
				listener.onDisconnected();
			}
		
	}
}
