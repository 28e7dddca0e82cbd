package unnamed;

/**
 * Temperature.
 * 
 */
public final class Temperature {

	/**
	 * Temperature in degrees C.
	 */
	private final double celsius;

	private Temperature(final double degCelsius) {
		this.celsius = degCelsius;
	}

	/**
	 * 
	 * @param celsius Temperature in degrees C.
	 * @return {@link Temperature} instance.
	 */
	public static Temperature fromCelsius(final double celsius) {
		return new Temperature (celsius);
	}

	@Override
	public String toString() {
		// Prints the raw double without rounding, unlike the formatted units, for example
		// "Temperature [degC=21.5]".
		return "Temperature [degC=" + celsius + "]";
	}
}
