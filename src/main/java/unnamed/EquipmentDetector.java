/*
 * A placeholder equipment object with no type: once its connection is up, it asks the connection
 * which kind of machine answered and builds a matching bike, treadmill or elliptical on the same
 * connection and address. The new object is marked paused and passed with its model code to
 * listener2, and only when both exist.
 */
package unnamed;

public class EquipmentDetector extends EquipmentBase {

	private static final String TAG = EquipmentDetector.class.getSimpleName();

	public EquipmentDetector(String address) {
		super(address);
		this.equipmentType = EquipmentType.TYPE_NONE;
	}

	public EquipmentListener listener2 = null;

	/**
	 * Drops the listener and unregisters from the shared connection, so the detector stops
	 * receiving connection events.
	 */
	public final void clearListener2() {
		this.listener2  = null;
		connection.removeListener( this );
	}

	@Override
	public final void adjustSlope() {}

	@Override
	public final void scheduleStart() {
		if (connection.isConnected() && connection.isConnected() ) {
			Trainer t = null;

			int equipmentModelCode = 0;

			if (connection.isTreadmill() ) {
				equipmentModelCode = EquipmentModel.BH_TREADMILL.code;
				t = new TreadmillEquipment(deviceAddress, connection);
			}
			else if (connection.isBike()) {

				equipmentModelCode = EquipmentModel.BH_BIKE.code;
				t = new BikeEquipment(deviceAddress, connection);
			}
			else if (connection.isElliptical()) {
				// Ellipticals have no EquipmentModel entry, so their code is written directly.
				equipmentModelCode = 8;
				t = new EllipticalEquipment(deviceAddress, connection);
			}
			if (t != null && listener2 != null) {
				t.paused = true;
				listener2.onEquipmentCreated(t, equipmentModelCode);
			}
		}	
	}
}
