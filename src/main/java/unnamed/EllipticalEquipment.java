/*
 * Elliptical equipment with slope control and calorie, distance, heart-rate, slope and speed
 * defaults; it has no cadence or power.
 */
package unnamed;

public final class EllipticalEquipment extends EquipmentBase {

	protected EllipticalEquipment(String address, EquipmentConnection connection ) {
		super(address , connection);
		initFeatures();
	}

	public EllipticalEquipment(String address) {
		super(address);
		initFeatures();
	}


	private void initFeatures()
	{
	
		this.equipmentType = EquipmentType.TYPE_ELLIPTICAL;
		featureEnabled.put( Feature.FEATURE_SLOPE, true);
		
		featureDefaults.put( Feature.FEATURE_CALORIE, true);
		featureDefaults.put( Feature.FEATURE_DISTANCE, true);
		featureDefaults.put( Feature.FEATURE_HEART_RATE, true);
		featureDefaults.put( Feature.FEATURE_SLOPE, true);
		featureDefaults.put( Feature.FEATURE_SPEED, true);

	}


	@Override
	public void adjustSlope() {

		float slopev;

		// Works like the bike mapping (8 plus 1.5 per slope unit, rounded, with 12 bumped to 13),
		// except that any level at or below 1 becomes 1. For example, slope -4 gives 2 and is sent
		// as 2, while slope -5 gives 0.5, rounds to 1 and is sent as 1.
		if (previousSlope != slope) {

			if (slope == 0.0f) slopev = 8.0f;
			else slopev = 8.0f + ( slope * 1.5f );

			slopev = (float) Math.round( slopev);
			if (slopev ==12.0) slopev = 13.0f;
			if (slopev <=1) slopev = 1.0f;

			if (slopev > 24.0) slopev = 24.0f;
			
			new StringBuilder("SLOPE FOR ELLIP IN BT CLASSSIC = ").append(String.valueOf(slopev));

			connection.setSlope( (byte) slopev );

		}
	}
}
