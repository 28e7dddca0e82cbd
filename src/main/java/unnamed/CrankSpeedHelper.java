/*
 * Turns crank-speed packets, which carry only RPM, into accumulated crank revolutions. It
 * integrates each RPM sample over packet timestamps with a per-minute Integrator kept in
 * crankState. Every CrankSpeedPacket replaces the latest CrankRevsData under the crankState lock,
 * and getCrankData reads under the same lock. The first packet creates the integrator and
 * registers the CrankRevs capability. Other packet types are ignored.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * processes crank speed packets, which carry only the speed in RPM, and integrates them into accumulated crank revs.
 */
public final class CrankSpeedHelper extends BaseHelper implements CrankRevsCapability
{
	private static final Logger log = new Logger("CrankSpeedHelper");

	/**
	 * Lock and holder for the integrator and the latest record; both are null until the first
	 * CrankSpeedPacket.
	 */
	private final CrankState crankState = new CrankState();
	final Set<CrankRevsListener> listeners = new CopyOnWriteArraySet<>();

	final class CrankState
	{
		CrankRevsData data;
		Integrator calculator;
	}

	public CrankSpeedHelper(final Host host)
	{
		super(host);
	} /* CrankSpeedHelper() */

	@Override
	public final void addCrankListener(final CrankRevsListener listener) {
		this.listeners.add(listener);
	} /* addCrankListener() */

	@Override
	public final void removeCrankListener(final CrankRevsListener listener) {
		this.listeners.remove(listener);
	} /* removeCrankListener() */

	@Override
	public final void clearListeners()
	{
		this.listeners.clear();
	} /* clearListeners() */

	@Override
	public final CrankRevsData getCrankData() {
		// Returns null until a CrankSpeedPacket has been processed.
		synchronized (this.crankState) {
			return this.crankState.data;
		} // sync() 
	} /* getCrankData() */

	@Override
	public final void processPacket(final Packet packet)
	{
		switch (packet.type) {
			case CrankSpeedPacket : {
				final CrankSpeedPacket crank = (CrankSpeedPacket) packet;
				synchronized (this.crankState)
				{
					final long timestamp = crank.timestampMillis;
                    final Timestamp2 devtime = crank.timestamp;
					final double rpmVal = crank.crankSpeed;

					// The first sample only seeds the integrator; later samples go through
					// addSample with their packet timestamp.
					if (this.crankState.calculator == null) {
						this.crankState.calculator = new Integrator(Integrator.RateType.PER_MINUTE, rpmVal, timestamp);
						// Runs only on the packet that creates the integrator, because the
						// calculator is non-null from then on.
						registerCapability(CapabilityType.CrankRevs);
					}
					else {
						this.crankState.calculator.addSample(rpmVal, timestamp);
					}

					final AngularSpeed speed = AngularSpeed.ofRpm(rpmVal);

					// Rounds the integrated double to the nearest revolution; for example 12.6
					// becomes 13 and 12.4 becomes 12.
					final long crankRevs = Math.round(this.crankState.calculator.accumulatedEvents);
					final Duration accumulatedDeltaTime = Duration.fromMillisRaw(this.crankState.calculator.getElapsedMs());
					// Both the device revs and the accumulated revs come from the same rounded
					// count. The device field is narrowed to int.
					this.crankState.data = new CrankRevsData(
						devtime,
						timestamp,
						(int) crankRevs,
						speed,
						crankRevs,
						accumulatedDeltaTime);

					final CrankRevsData data = this.crankState.data;
					log.verbose("notifyCrankRevsData", data);
					// Posted under the lock but run later on handler, so listeners never run while
					// crankState is held.
					if (!this.listeners.isEmpty()) {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    for (final CrankRevsListener listener : listeners) {
                                    } // for()
                                } //run()
                            }); // post()
                    } // if()
				} // sync()
			} // case()
			break;

			// Packets of any other type leave the crank state untouched.
			default:
			    break;
		} // switch()
	} // processPacket()
} // class CrankSpeedHelper
