/*
 * Splits one switch byte into four two-bit fields, one per switch, and maps each field to a
 * RemoteSwitchAction. The constructor calls parseState once per SwitchPosition. equals, hashCode
 * and toString all work over these four decoded actions rather than the raw byte.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

/**
 * Raw input packet:
 * <table>
 *     <caption></caption> <tr> <th>bits</th> <th>0-1</th> <th>2-3</th> <th>4-5</th> <th>6-7</th> </tr> <tr> <th>switch</th>
 *     <th>right one</th> <th>left one</th> <th>right two</th> <th>left two</th> </tr>
 * </table>
 */
public final class RemoteSwitchInput
{
	private RemoteSwitchAction rightOne;
	private RemoteSwitchAction leftOne;
	private RemoteSwitchAction rightTwo;
	private RemoteSwitchAction leftTwo;

	public RemoteSwitchInput(final int raw)
	{
		rightOne = parseState(SwitchPosition.RIGHT_ONE, raw);
		leftOne = parseState(SwitchPosition.LEFT_ONE, raw);
		rightTwo = parseState(SwitchPosition.RIGHT_TWO, raw);
		leftTwo = parseState(SwitchPosition.LEFT_TWO, raw);
	}

	/**
	 * Chooses the mask and shift for the position and lets MessageUtils.numberFromBits extract
	 * that field. Example: raw 0b10011100 gives right one 0 (PRESS), left one 3 (NO_SWITCH), right
	 * two 1 (RELEASE) and left two 2 (CONTINUE).
	 */
	private static RemoteSwitchAction parseState(final SwitchPosition switchPosition, final int raw)
	{
		final int bitShift;
		final int bitMask;

		switch (switchPosition)
		{
			case RIGHT_ONE:
				bitShift = 0;
				bitMask = 0b11;
				break;
			case LEFT_ONE:
				bitShift = 2;
				bitMask = 0b1100;
				break;
			case RIGHT_TWO:
				bitShift = 4;
				bitMask = 0b110000;
				break;
			case LEFT_TWO:
				bitShift = 6;
				bitMask = 0b11000000;
				break;
			// None of the four declared positions reaches this case, and a zero mask would extract
			// nothing from raw.
			default:
				bitMask = 0;
				bitShift = 0;
				break;
		}

		final int num = MessageUtils.numberFromBits(raw, bitMask, bitShift);
		return RemoteSwitchAction.fromCode(num);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if ((obj == null) || !(obj instanceof RemoteSwitchInput))
		{
			return false;
		}
		final RemoteSwitchInput other = (RemoteSwitchInput) obj;
		return (this.rightOne == other.rightOne) && (this.leftOne == other.leftOne) &&
			(this.rightTwo == other.rightTwo) && (this.leftTwo == other.leftTwo);
	}

	@Override
	public int hashCode()
	{
		// Starts from 217 and folds in each action's enum hashCode with factor 31, so it depends
		// on the same four fields that equals compares with ==.
		int result = 217 + this.rightOne.hashCode();
		result = 31 * result + this.leftOne.hashCode();
		result = 31 * result + this.rightTwo.hashCode();
		return 31 * result + this.leftTwo.hashCode();
	}

	@Override
	public String toString()
	{
		return "RemoteSwitchInput [L1=" + this.leftOne + " R1=" + this.rightOne + " L2=" +
		       this.leftTwo + " R2=" + this.rightTwo + "]";
	}

	/** Used to make sense of the data set page's switch states. */
	public enum RemoteSwitchAction
	{
		PRESS(0), RELEASE(1), CONTINUE(2), NO_SWITCH(3);
		private static final RemoteSwitchAction[] VALUES = RemoteSwitchAction.values();
		private final        int                  code;

		RemoteSwitchAction(final int code) { this.code = code; }

		/**
		 * Linear search over the four codes. Any code without a match, such as 4 or -1, falls back
		 * to NO_SWITCH, which is also the result for code 3.
		 */
		public static RemoteSwitchAction fromCode(final int code)
		{
			RemoteSwitchAction result = NO_SWITCH;
			for (final RemoteSwitchAction e : VALUES)
			{
				if (code == e.code)
				{
					result = e;
					break;
				}
			}
			return result;
		}
	}
}
