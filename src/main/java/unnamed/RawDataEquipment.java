package unnamed;

/**
 * Hands received bytes straight to the protocol client, skipping the base processing.
 */
public final class RawDataEquipment extends BaseEquipment {
	/**
	 * Sets no equipment type and no feature defaults.
	 */
	public RawDataEquipment(String uniqueId) {
      super(uniqueId);
   }

	@Override
	final public void onDataReceived(final byte[] data) {
		connection.receiveBytes(data);
	}
}
