package unnamed;

/**
 * Receives connection events and data from a GattClient2.
 */
public interface GattListener {
	
	
	public abstract void onConnected();
	/**
	 * data is the raw value of the characteristic that changed.
	 */
	public abstract void onDataReceived(byte[] data);
	public abstract void onDisconnected();
	public abstract void onConnectionClosed();
	
}
