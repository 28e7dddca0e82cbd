/*
 * Bike equipment that enables slope control and all seven sensor defaults, including cadence and
 * power, and maps slope changes to a resistance level sent over the connection.
 */
package unnamed;

public final class BikeEquipment extends EquipmentBase  {

	protected BikeEquipment(String address, EquipmentConnection connection) {
		super(address,  connection);
		initFeatures();
	}

	public BikeEquipment(String address) {
		super(address);
		initFeatures();
	}

	private void initFeatures()
	{
		this.equipmentType = EquipmentType.TYPE_BIKE;
		featureEnabled.put( Feature.FEATURE_SLOPE, true);
		
		featureDefaults.put( Feature.FEATURE_CADENCE, true); 
		featureDefaults.put( Feature.FEATURE_CALORIE, true);
		featureDefaults.put( Feature.FEATURE_DISTANCE, true);
		featureDefaults.put( Feature.FEATURE_HEART_RATE, true);
		featureDefaults.put( Feature.FEATURE_SLOPE, true);
		featureDefaults.put( Feature.FEATURE_SPEED, true);
		featureDefaults.put( Feature.FEATURE_POWER, true);	
	}

	@Override
	public void adjustSlope() {

		float slopev;

		// Only a changed slope is sent. The level is 8 plus 1.5 per slope unit, rounded. For
		// example, slope 2.5 gives 11.75, which rounds to 12 and is then bumped to 13. Slope -6
		// gives -1, clamped to 1. Slope 12 gives 26, clamped to 24.
		if (previousSlope != slope) {

			if (slope == 0.0) slopev = 8.0f;
			else slopev = 8.0f + (float) ( slope * 1.5 );

			slopev = Math.round(slopev);
			if (slopev ==12.0) slopev = 13.0f;
			if (slopev <= 0) slopev = 1.0f;
			if (slopev > 24.0) slopev = 24.0f;

			connection.setSlope( (byte) slopev);

		}
	}

}
