package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns device tap event counters into tap counts accumulated per TapType.
 */
public class DeviceTapHelper extends BaseHelper implements DeviceTapCapability {
	private static final Logger log = new Logger("DT_Helper");

	final CopyOnWriteArraySet<DeviceTapListener> listeners = new CopyOnWriteArraySet<>();

	private final DeviceTapState deviceTapState = new DeviceTapState();

	/** Construct a new Device Tap helper */
	public DeviceTapHelper(final Host host)
	{
		super(host);
	} /* DeviceTapHelper() */

	@Override
	public final void processPacket(final Packet packet)
	{
        boolean hasTap;
        long tapCount;

		switch (packet.type) {
            case TXMAC_Packet:
                final MotionPacket motion = (MotionPacket) packet;
                // A null tapCount means the packet carries no tap field, and the packet is then
                // ignored.
                hasTap = motion.tapCount != null;
                tapCount = ((motion.tapCount != null) ? motion.tapCount: 0);
                if (hasTap) {
                    // Both packet kinds are recorded as DOUBLE taps, so they share one
                    // accumulator.
                    recordTap(TapType.DOUBLE, tapCount, motion.timestampMillis);
				}
				break; 

            case MAM_Packet:
                final MamPacket mam = (MamPacket) packet;
                hasTap = mam.hasTapDetect;
                tapCount = mam.tapDetectEventCounter;
                if (hasTap) {
                    recordTap(TapType.DOUBLE, tapCount, mam.timestampMillis);
                }
                break;
		} // switch()
	} // processPacket()

    /**
     * Pull the new tap data into sync-ed state and notify listeners
     *
     * @param tapType - type of tap
     * @param tapState - tap event counter reported by the device
     * @param timestamp - packet timestamp
     */
	private void recordTap(final TapType tapType, final long tapState, final long timestamp)
	{
		synchronized (deviceTapState)
		{
			DeviceTapData data;

			// The first counter seen for a type only sets the baseline and registers DeviceTap; no
			// record is produced for it.
			CodedValueAccumulator accum = this.deviceTapState.accumulators.get(tapType);
			if (accum == null) {
				// Mask 255 keeps counter deltas to 8 bits: a counter going from 250 to 3 gives (3
				// - 250) & 255 = 9.
				accum = new CodedValueAccumulator(tapState, timestamp, (1 << 8) - 1);
				this.deviceTapState.accumulators.put(tapType, accum);
				registerCapability(CapabilityType.DeviceTap);
			}
			else {
				// A record is built only when update reports a change. Its count is the total
				// since the baseline, not the raw counter.
				if (accum.update(tapState, timestamp))
				{
					data = new DeviceTapRecord(
                        Timestamp2.fromMillis(timestamp),
                        tapType,
						accum.totalDelta);
					// Holds the latest record per type, replaced on each change.
					this.deviceTapState.tapData.put(tapType, data);
					log.verbose("notifyDeviceTapData", data);

					if (!this.listeners.isEmpty()) {
                        final DeviceTapData theData = data;
                        handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									for (final DeviceTapListener listener : DeviceTapHelper.this.listeners) {
										listener.onDeviceTapData(theData);
									} // for()
								} // run()
							}); // post()
					} // if()
				} // if()
			} // else()
		} // sync()
	} // recordTap()

	@Override
	public final void addListener(final DeviceTapListener listener)
	{
		this.listeners.add(listener);
	}

	@Override
	public final void clearListeners()
	{
		// Accumulators are kept, so counts continue from the same baseline after listeners are
		// cleared.
		this.listeners.clear();
	}

	static final class DeviceTapState
	{
		final Map<TapType, DeviceTapData> tapData = new HashMap<>();
		final Map<TapType, CodedValueAccumulator> accumulators = new HashMap<>();
	} // class DeviceTapState

	static final class DeviceTapRecord extends BaseEventData implements DeviceTapData
	{
	    private final TapType tapType;
        private final long tapCount;

        /**
         * Construct a new Device Tap record
         * @param timestamp The event timestamp
         * @param tapType The type of tap
         * @param tapCount The accumulated number of taps
         */
        public DeviceTapRecord(final Timestamp2 timestamp, final TapType tapType, final long tapCount) {
			super(timestamp);

            this.tapType = tapType;
            this.tapCount = tapCount;
        }

        @Override
        public final String toString() {
            return "DeviceTapData [tapType=" + this.tapType + ", accumulatedTaps=" + this.tapCount + "]";
        }
    }
} // class DeviceTapHelper
