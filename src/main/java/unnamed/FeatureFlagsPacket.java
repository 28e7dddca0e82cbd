package unnamed;

import java.math.BigInteger;

/**
 * Decodes a 32-bit feature word into one boolean per bit, bits 0 to 19. Bits 20 and up are read
 * but kept nowhere.
 */
public class FeatureFlagsPacket extends Packet
{

	/**
	 * Consumes exactly four bytes from the reader.
	 */
	public FeatureFlagsPacket(final ByteReader reader) 
	{
		super(PacketType.CPMCPF_Packet);
		// The uint32 is wrapped in a BigInteger so testBit can pick bits by index. For example,
		// 0x0C sets only wheelRevData and crankRevData.
		final BigInteger flags = BigInteger.valueOf(reader.readUint32());
		assert(flags != null);
		pedalPowerBalance = flags.testBit(0);
		accumulatedTorque = flags.testBit(1);
		wheelRevData = flags.testBit(2);
		crankRevData = flags.testBit(3);
		extremeMagnitude = flags.testBit(4);
		extremeAngle = flags.testBit(5);
		topBottomDeadSpot = flags.testBit(6);
		accumulatedEnergy = flags.testBit(7);
		// Bit 8 and bit 19 are separate fields, offsetCompIndicator and offsetCompensationFlag.
		// Keep their indices distinct when editing.
		offsetCompIndicator = flags.testBit(8);
		offsetCompValue = flags.testBit(9);
		cpmmMasking = flags.testBit(10);
		multipleLocations = flags.testBit(11);
		// crankLengthAdjust is the only public flag. The others are read only by toString within
		// this class.
		crankLengthAdjust = flags.testBit(12);
		chainLengthAdjust = flags.testBit(13);
		chainWeightAdjust = flags.testBit(14);
		spanLengthAdjust = flags.testBit(15);
		measurementContext = flags.testBit(16);
		measurementDirection = flags.testBit(17);
		calibrationDate = flags.testBit(18);
		offsetCompensationFlag = flags.testBit(19);
	}

	@Override
	public String toString() {
		return "CPMCPF_Packet [pedPwrBal="
				+ pedalPowerBalance + " accumTorque=" + accumulatedTorque + " wheelRevData=" + wheelRevData
				+ " crankRevData=" + crankRevData + " extremeMag=" + extremeMagnitude + " extremeAng="
				+ extremeAngle + " topBottDeadSpot=" + topBottomDeadSpot + " accumEnergy="
				+ accumulatedEnergy + " offsetCompIndic=" + offsetCompIndicator + " offsetComp="
				+ offsetCompValue + " cpmmMasking=" + cpmmMasking + " multiLoc=" + multipleLocations + " crankLenAdj="
				+ crankLengthAdjust + " chainLenAdj=" + chainLengthAdjust + " chainWeightAdj=" + chainWeightAdjust
				+ " spanLenAdj=" + spanLengthAdjust + " measContext=" + measurementContext + " measDir="
				+ measurementDirection + " calibDate=" + calibrationDate + " offsetComp=" + offsetCompensationFlag + "]";
	}

	/**
	 * Pedal Power Balance
	 */
	private final boolean pedalPowerBalance;
	/**
	 * Accumulated Torque
	 */
	private final boolean accumulatedTorque;
	/**
	 * Wheel revolution data supported
	 */
	private final boolean wheelRevData;
	/**
	 * Crank revolution data supported
	 */
	private final boolean crankRevData;
	/**
	 * Extreme magnitudes
	 */
	private final boolean extremeMagnitude;
	/**
	 * Extreme angles
	 */
	private final boolean extremeAngle;
	/**
	 * Top and bottom dead spot angles supported
	 */
	private final boolean topBottomDeadSpot;
	/**
	 * Accumulated energy supported
	 */
	private final boolean accumulatedEnergy;
	/**
	 * Offset compensation indicator supported
	 */
	private final boolean offsetCompIndicator;
	/**
	 * Offset compensation supported
	 */
	private final boolean offsetCompValue;
	/**
	 * CPMM masking supported
	 */
	private final boolean cpmmMasking;
	/**
	 * Multiple sensor locations supported
	 */
	private final boolean multipleLocations;
	/**
	 * Crank length adjustment supported
	 */
	public final boolean crankLengthAdjust;
	/**
	 * Chain length adjustment supported
	 */
	private final boolean chainLengthAdjust;
	/**
	 * Chain weight adjustment supported
	 */
	private final boolean chainWeightAdjust;
	/**
	 * Span length adjustment supported
	 */
	private final boolean spanLengthAdjust;
	/**
	 * Measurement context indicator
	 */
	private final boolean measurementContext;
	/**
	 * Measurement direction indicator
	 */
	private final boolean measurementDirection;
	/**
	 * Calibration date indicator
	 */
	private final boolean calibrationDate;
	/**
	 * Offset compensation indicator
	 */
	private final boolean offsetCompensationFlag;
}
