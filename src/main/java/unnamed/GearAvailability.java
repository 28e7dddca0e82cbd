package unnamed;

/** If front/rear shifting is available. */
public enum GearAvailability
{
	/**
	 * 0 maps to UNAVAILABLE and 255 to NO_FEATURE. Every other value maps to VALID, including
	 * values outside a byte.
	 */
	UNAVAILABLE, VALID, NO_FEATURE;

	/**
	 * Indicates if the front/rear shifting is available.
	 *
	 * @param raw parsed to this number system: <table> <caption></caption> <tr> <th>value</th> <th>description</th>
	 * </tr> <tr> <td>0</td> <td>Can't shift here</td> </tr> <tr> <td>other</td> <td>Number of speeds available</td>
	 * </tr> <tr> <td>255</td> <td>There is no such feature available</td> </tr> </table>
	 */
	public static GearAvailability fromCode(final int raw) { return (0 == raw) ? UNAVAILABLE : (255 == raw) ?
		NO_FEATURE : VALID; }
}
