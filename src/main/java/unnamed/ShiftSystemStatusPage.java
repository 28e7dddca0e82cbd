/*
 * Decodes an eight-byte shift system status page by reading it in byte order through a ByteReader.
 * Byte 1 is an event count and byte 2 is skipped. Bytes 3 to 7 each pack two values into a low and
 * a high bit field: the gear bytes split into five and three bits, and the invalid-shift and
 * shift-failure bytes split into two nibbles. The discarded reads of bytes 0 and 2 keep each later
 * read on its own byte. toString labels every low field as rear and every high field as front.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

/**
 * Early version of Shimano Gear Shifting Shift System Status Page.<br><br>
 */

public final class ShiftSystemStatusPage extends ShiftingPage
{
         /**
          * Whole of byte 1, from 0 to 255. It is only shown through toString.
          */
         private final int eventCount;
	/**
	 * Low five bits of byte 3, from 0 to 31. toString labels it as the rear gear.
	 */
	public final     int currentGear0;
	/**
	 * High three bits of byte 3, from 0 to 7. toString labels it as the front gear.
	 */
	public final     int currentGear1;
	public final     int numberOfGears0;
	public final     int numberOfGears1;
	/** Rear gear system has shifted illegally and chain inboard */
	private final    int invalidInboardShiftCountRear;
	/** Rear gear system has shifted illegally and chain out-board */
	private final    int invalidOutboardShiftCountRear;
	/** Front gear system has shifted illegally and chain inboard */
	private final    int invalidInboardShiftCountFront;
	/** Front gear system has shifted illegally and chain out-board */
	private final    int invalidOutboardShiftCountFront;
	private final    int shiftFailureCountRear;
	private final    int shiftFailureCountFront;

	public ShiftSystemStatusPage(final byte[] rawData)
	{
		super(rawData);

		// Page Specific Data
		final ByteReader rawPageData = new ByteReader(rawData);

		// byte 0
		rawPageData.readUint8(); // page num

		// byte 1
		     eventCount = rawPageData.readUint8();

		// byte 2 (unused)
		rawPageData.readUint8();

		// byte 3
		final int gears = rawPageData.readUint8();
		// Example: a gears byte of 0x4B (0b01001011) gives currentGear0 = 11 and currentGear1 = 2.
		this.currentGear0 = MessageUtils.numberFromBits(gears, 0b00011111, 0);
		this.currentGear1 = MessageUtils.numberFromBits(gears, 0b11100000, 5);

		// byte 4
		final int numberOfGears = rawPageData.readUint8();
		// Uses the same five-and-three split as byte 3, so the low field can report up to 31 gears
		// and the high field up to 7.
		this.numberOfGears0 = MessageUtils.numberFromBits(numberOfGears, 0b00011111, 0);
		this.numberOfGears1 = MessageUtils.numberFromBits(numberOfGears, 0b11100000, 5);

		// byte 5
		final int invalidShiftCountRear = rawPageData.readUint8();
		// Each nibble counts up to 15. Example: a byte of 0x3A gives an inboard count of 10 and an
		// outboard count of 3.
		this.invalidInboardShiftCountRear   = MessageUtils.numberFromBits(invalidShiftCountRear, 0b00001111, 0);
		this.invalidOutboardShiftCountRear  = MessageUtils.numberFromBits(invalidShiftCountRear, 0b11110000, 4);

		// byte 6
		final int invalidShiftCountFront = rawPageData.readUint8();
		this.invalidInboardShiftCountFront  = MessageUtils.numberFromBits(invalidShiftCountFront, 0b00001111, 0);
		this.invalidOutboardShiftCountFront = MessageUtils.numberFromBits(invalidShiftCountFront, 0b11110000, 4);

		// byte 7
		final int shiftFailureCount = rawPageData.readUint8();
		// The low nibble is labelled rear and the high nibble front, the same split used for bytes
		// 5 and 6.
		this.shiftFailureCountRear  = MessageUtils.numberFromBits(shiftFailureCount, 0b00001111, 0);
		this.shiftFailureCountFront = MessageUtils.numberFromBits(shiftFailureCount, 0b11110000, 4);
	}

	@Override
	public ShiftingPageType getPageType() { return ShiftingPageType.SHIFT_SYSTEM_STATUS; }

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("ANTPlusShiftingShiftSystemStatusDataPage");
		sb.append("{mEventCount=").append(eventCount);
		sb.append(", mCurrentGearRear=").append(currentGear0);
		sb.append(", mCurrentGearFront=").append(currentGear1);
		sb.append(", mTotalGearsRear=").append(numberOfGears0);
		sb.append(", mTotalGearsFront=").append(numberOfGears1);
		sb.append(", mInvalidInboardShiftCountRear=").append(invalidInboardShiftCountRear);
		sb.append(", mInvalidOutboardShiftCountRear=").append(invalidOutboardShiftCountRear);
		sb.append(", mInvalidInboardShiftCountFront=").append(invalidInboardShiftCountFront);
		sb.append(", mInvalidOutboardShiftCountFront=").append(invalidOutboardShiftCountFront);
		sb.append(", mShiftFailureCountRear=").append(shiftFailureCountRear);
		sb.append(", mShiftFailureCountFront=").append(shiftFailureCountFront);
		sb.append('}');
		return sb.toString();
	}
}
