package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks crank and wheel revolution data from packets carrying cumulative revolution counts and event times, and notifies listeners.
 * <p>
 * Tracks:
 * <ul>
 * <li> Cumulative wheel revolution count
 * <li>	Cumulative crank revolution count
 * <li> Wheel speed
 * <li> Crank cadence
 * <li> Wheel event time
 * <li> Crank event time
 * </ul>
 */
public abstract class CrankWheelRevsHelper extends BaseHelper implements CrankRevsCapability, WheelRevsCapability
{
	private static final Logger log = new Logger("CrankWheelRevsHelper");

	//-
	// Data and Listeners classes
	//-
	final class CalculatorState
	{
		final CrankCalculator crankCalculator = new CrankCalculator();
		final WheelCalculator wheelCalculator = new WheelCalculator();
	}

	/**
	 * Turns raw cumulative counts and event times into speed and accumulated revolutions. The
	 * first sample is only a baseline. Each later sample with a new event time is checked against
	 * threshold, in rpm, before it is accepted.
	 */
	abstract class RevsCalculator
	{
		final Logger LOG;

		Duration interval;
		/**
		 * Readings at or above this rpm count as spikes: Wheel uses 3000, Crank 600.
		 */
		final double threshold;

		CodedValueAccumulator accumulator;
		CodedTimeAccumulator smoother;

		RevsCalculator(final Duration interval, final double threshold, final String type)
		{
			this.interval = interval;
			this.threshold = threshold;
			this.LOG = new Logger("CrankWheelRevsHelper-" + type);
		}

		/**
		 * @param rpm - clean rpm value
		 *
		 * @return correct rpm value
		 */
		double adjustRpm(final double rpm)
		{
			// Identity by default; CrankCalculator overrides it.
			return rpm;
		} // adjustRpm()

		abstract void publishData(
                final Timestamp2 timestamp,
				final long deviceRevs, final long devTime, final AngularSpeed speed,
				final long revs, final Duration accumulatedDeltaTime);

		abstract void onAutoZero(final Timestamp2 timestamp);

		abstract void onRepeat(final Timestamp2 timestamp);

        /**
         * passes new data to the publisher state
         *
         * @param timestamp - packet timestamp in milliseconds
         * @param ah - cumulative revolution count reported by the device
         * @param ahw - mask applied to revolution count deltas
         * @param revolutions - raw event time reported by the device
         * @param timeCount - event time ticks per second
         */
		final void update(final long timestamp, final long ah, final long ahw, final int revolutions, final int timeCount)
		{
            final Timestamp2 timestamp2 = Timestamp2.fromEpochMillis(timestamp);
			// The first call seeds both accumulators and publishes zero speed and zero revs. This
			// makes data non-null before onAutoZero or onRepeat can run.
			if (this.smoother == null)
			{
				this.accumulator = new CodedValueAccumulator(ah, timestamp, ahw);
				// 65535 is the 16-bit event time range, and integer division truncates first. With
				// timeCount 1024: 65535 / 1024 = 63, times 1000 = 63000 ms. A timeCount of 0
				// throws ArithmeticException.
				final int step_max =
					(Short.MAX_VALUE * 2 + 1) / timeCount * 1000;
				this.smoother = new CodedTimeAccumulator(step_max, timeCount, this.LOG.getTag());
				this.smoother.add(revolutions, timestamp);
				publishData(timestamp2, ah, this.smoother.getAccumulatedTimeMs(), AngularSpeed.ZERO, 0, Duration.ZERO);
			}
			else
			{
			    // An unchanged event time means the device reported no new event.
			    if (this.smoother.getLastRawValue() != revolutions) {
				    // The mask makes counter wrap come out right: with mask 65535, a count going
				    // from 65534 to 3 gives (3 - 65534) & 65535 = 5.
				    final long deltaRevs = (ah - this.accumulator.rawValue) & ahw;
				    // Event time is 16-bit as well: going from 65530 to 6 gives (6 - 65530) &
				    // 0xFFFF = 12 ticks, which at 1024 ticks per second is about 0.0117 s.
				    final double deltaTimeSec
					    = (((revolutions - this.smoother.getLastRawValue()) & 0xFFFF))
					    * 1.0 / timeCount;
				    // Example: 2 revs over 1024 ticks at 1024 ticks per second is 1 s, so 120 rpm.
				    final double rpm = deltaRevs / deltaTimeSec * 60;
    				
				    // Only accepted samples advance the accumulators. adjustRpm runs after this
				    // check, so the threshold applies to the unadjusted rpm.
				    if (rpm < threshold) {
					    this.accumulator.update(ah, timestamp);
					    this.smoother.add(revolutions, timestamp);
					    final double mod_rpm = adjustRpm(rpm);
					    publishData(
                            timestamp2, ah, this.smoother.getAccumulatedTimeMs(), AngularSpeed.ofRpm(mod_rpm),
                            this.accumulator.totalDelta, Duration.fromMillisRaw(this.smoother.getAccumulatedTimeMs()));
    				}
				    else {
					    this.LOG.warn(
                            "add spike rpm=", rpm, "deltaRevs=", deltaRevs, "deltaTimeSec=", deltaTimeSec,
                            "resetting");
					    // A spike moves the count baseline to the current reading, so those
					    // revolutions never reach totalDelta. The event time baseline in smoother
					    // stays at the last accepted sample.
					    this.accumulator.rawValue = ah;
					    this.accumulator.latestTime = timestamp;
				    } // else()
			    } // if()
    			else {
    				// Timer based auto-zero detection
    				if ((timestamp - this.accumulator.lastChangeTime) >= this.interval.millis) {
    					// The interval has elapsed since the accumulator last recorded a change.
    					// Speed drops to zero while revs and device time are kept.
    					this.LOG.debug("add time-based auto-zero detected");
                        onAutoZero(timestamp2);
                        // The subclass hook runs after the zero-speed record is published, still
                        // under calculatorState.
                        CrankWheelRevsHelper.this.onAutoZeroDetected();
    				} // if
    				else {
                        // Within the interval, the last record is republished with a fresh
                        // timestamp and unchanged speed.
                        onRepeat(timestamp2);
    				} // else()
    			} // else()				
			} // else()
		} // update()
	} /* class RevsCalculator */

	final class WheelCalculator extends RevsCalculator
	{
		WheelRevsRecord data;

		WheelCalculator()
		{
			super(WheelRevsCapability.INTERVAL, 3000f, "Wheel");
		}

		@Override
		void publishData(
            final Timestamp2 timestamp,
		    final long deviceRevs, final long devTime, final AngularSpeed speed, 
		    final long revs, final Duration accumulatedDeltaTime)
		{
			this.data = new WheelRevsRecord(timestamp, devTime, deviceRevs, speed, revs, accumulatedDeltaTime);
			if (speed.isPositive()) {
				// WheelRevs is registered only once a positive speed is seen, never on the
				// baseline sample.
				registerCapability(CapabilityType.WheelRevs);
			}

			final WheelRevsData data = this.data;
			log.verbose("notifyWheelRevsData", data);
			if (!wheelListeners.isEmpty()) {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (final WheelRevsListener listener : wheelListeners) {
                            } // for()
                        } // run()
                    }); // post()
            } // if()
		}

		@Override
		void onAutoZero(final Timestamp2 timestamp)
		{
			// Keeps device time, device revs, total revs and accumulated time; only speed and
			// timestamp change.
			this.data =
				new WheelRevsRecord(timestamp, this.data.devTime, this.data.devRevs, AngularSpeed.ZERO, this.data.revs, data.interval);
			final WheelRevsData data = this.data;
			log.verbose("notifyWheelRevsData", data);
			if (!wheelListeners.isEmpty()) {
				handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (final WheelRevsListener listener : wheelListeners) {
                            } // for()
                        } // run()
                    }); // post()
			} // if()
		}

		@Override
		void onRepeat(final Timestamp2 timestamp)
		{
			this.data =
				new WheelRevsRecord(timestamp, this.data.devTime, this.data.devRevs, this.data.wheelSpeed, this.data.revs, data.interval);
			final WheelRevsData data = this.data;
			log.verbose("notifyWheelRevsData", data);
			if (!wheelListeners.isEmpty()) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						for (final WheelRevsListener listener : wheelListeners) {
						} // for()
					} // run()
				}); // post()
			} // if()
		}
	} // class WheelCalculator

	final class CrankCalculator extends RevsCalculator
	{
		CrankRevsData data;

		CrankCalculator()
		{
			super(CrankRevsCapability.INTERVAL, 600f, "Crank");
		}

		@Override
		double adjustRpm(final double rpm)
		{
            // linear correction applied to the cadence of KINETIC_IN_RIDE devices
			if (getHost().getMode().equals(ProductType.KINETIC_IN_RIDE)) {
				// Example: 90 rpm becomes 0.8652 × 90 + 5.2617 ≈ 83.13 rpm.
				final double mod_rpm = 0.8652 * rpm + 5.2617;
				return mod_rpm;
			}
			else {
				return rpm;
			}
		}

		@Override
		void publishData(
            final Timestamp2 timestamp,
		    final long deviceRevs, final long devTime, final AngularSpeed speed, 
		    final long revs, final Duration accumulatedDeltaTime)
		{
			// deviceRevs is narrowed to int here, whereas WheelRevsRecord keeps it as long.
			this.data = new CrankRevsData(timestamp, devTime, (int) deviceRevs, speed, revs, accumulatedDeltaTime);
			if (speed.isPositive()) {
				registerCapability(CapabilityType.CrankRevs);
			}

			final CrankRevsData data = this.data;
			log.verbose("notifyCrankRevsData", data);
			if (!crankListeners.isEmpty()) {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (final CrankRevsListener listener : crankListeners) {
                            } // for()
                        } // run()
                    }); // post()
			}
		}

		@Override
		void onAutoZero(final Timestamp2 timestamp)
		{
			this.data =
				new CrankRevsData(timestamp, this.data.deviceTimeMs, this.data.deviceRevs, AngularSpeed.ZERO, this.data.revs, data.period);
			final CrankRevsData data = this.data;
			log.verbose("notifyCrankRevsData", data);
			if (!crankListeners.isEmpty()) {
				handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (final CrankRevsListener listener : crankListeners) {
                            } // for()
                        } // run()
                    }); // post()
			} // if()
		}

		@Override
		void onRepeat(final Timestamp2 timestamp)
		{
			this.data =
				new CrankRevsData(timestamp, this.data.deviceTimeMs, this.data.deviceRevs, this.data.speed, this.data.revs, data.period);
			final CrankRevsData data = this.data;
			log.verbose("notifyCrankRevsData", data);
			if (!crankListeners.isEmpty()) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						for (final CrankRevsListener listener : crankListeners) {
						} // for()
					} // run()
				}); // post()
			} // if()
		}
	} // class CrankCalculator

	//-
	// Private data
	//-
	final CopyOnWriteArraySet<CrankRevsListener> crankListeners = new CopyOnWriteArraySet<>();
	final CopyOnWriteArraySet<WheelRevsListener> wheelListeners = new CopyOnWriteArraySet<>();

	private final CalculatorState calculatorState = new CalculatorState();

	//-
	// Construction
	//-
	public CrankWheelRevsHelper(final Host host)
	{
		super(host);
	} /* CrankWheelRevsHelper() */

	@Override
	public final void addCrankListener(final CrankRevsListener listener)
	{
		this.crankListeners.add(listener);
	} /* addCrankListener() */

	@Override
	public final void addWheelListener(final WheelRevsListener listener)
	{
		this.wheelListeners.add(listener);
	} /* addWheelListener() */

	@Override
	public void clearListeners()
	{
		// Clears client listeners only; calculator state and the last data survive a disconnect.
		this.crankListeners.clear();
		this.wheelListeners.clear();
	}

	//-
	// Public API
	//-
	@Override
	public final CrankRevsData getCrankData()
	{
		synchronized (this.calculatorState) {
			// Null until the first crank sample is processed.
			return this.calculatorState.crankCalculator.data;
		} // sync()
	} /* getCrankData() */

	@Override
	public final WheelRevsData getWheelData()
	{
		synchronized (this.calculatorState) {
			return this.calculatorState.wheelCalculator.data;
		} // sync()
	} /* getWheelData() */

	@Override
	public void processPacket(final Packet packet)
	{
        final long timestamp = packet.timestampMillis;

		// Each packet is handled under calculatorState, so both calculators update atomically with respect
		// to getCrankData and getWheelData.
		synchronized (this.calculatorState)
		{

			if (packet instanceof PowerData2)
			{
				final PowerData2 data = (PowerData2) packet;
				if (data.isValid()) {
				    // 16-bit cumulative crank revolutions
				    this.calculatorState.crankCalculator.update(
                        timestamp, data.getCrankRevolutions(), 65535L, data.getLastCrankEventTime(),
                        data.getPower());
				}
			} // if()

			// Not an else: a packet of both types feeds both calculators.
			if (packet instanceof CrankData)
			{
				final CrankData data = (CrankData) packet;

				if (data.hasWheelData()) {
				    // 32-bit cumulative wheel revolutions
				    this.calculatorState.wheelCalculator.update(
    					timestamp, data.getWheelRevolutions(), 4294967295L, data.getLastWheelEventTime(),
    					data.getWheelTimeBase());
				}
			} // if()
		} // sync()
	} // processPacket()

	@Override
	public final void removeCrankListener(final CrankRevsListener listener)
	{
		this.crankListeners.remove(listener);
	} /* removeCrankListener() */

	@Override
	public final void removeWheelListener(final WheelRevsListener listener)
	{
		this.wheelListeners.remove(listener);
	} /* removeWheelListener() */

	/**
	 * Called when a time-based auto-zero is detected
	 */
	protected abstract void onAutoZeroDetected();

	@Override
	public final void onDeviceConnected()
	{
		log.debug("onDeviceConnected");
		super.onDeviceConnected();
	} /* onDeviceConnected() */

	@Override
	public final void onDeviceNotConnected()
	{
		log.debug("onDeviceNotConnected");
		super.onDeviceNotConnected();
	} /* onDeviceNotConnected() */

	//-
	// Data and Listeners classes
	//-

	static final class WheelRevsRecord extends BaseEventData implements WheelRevsCapability.WheelRevsData {
		/**
		 * Construct WheelRevsRecord
		 * @param timestamp The event timestamp
		 * @param devTime The device time in milliseconds
		 * @param devRevs The device wheel revs
		 * @param wheelSpeed The wheel speed
		 * @param revs	The wheel revolutions accumulated since first packet
		 * @param accumulatedDeltaTime  Accumulated event time
		 */
		public WheelRevsRecord(final Timestamp2 timestamp, final long devTime, final long devRevs, final AngularSpeed wheelSpeed, final long revs, final Duration accumulatedDeltaTime) {
			super(timestamp);
            this.devTime = devTime;
			this.devRevs = devRevs;
			this.wheelSpeed = wheelSpeed;
			this.revs = revs;
			// Auto-zero and repeat records copy this forward unchanged.
			this.interval = accumulatedDeltaTime;
		} /* WheelRevsRecord() */

		@Override
		public final long getRevs() {
			return this.revs;
		} /* getRevs() */

		@Override
		public final long getRevCount()
		{
			return this.revs;
		} /* getRevCount() */

		@Override
		public final long getEventTime()
		{
			return this.devTime;
		} /* getEventTime() */

		@Override
		public final long getDeviceRevs()
		{
			return this.devRevs;
		} /* getDeviceRevs() */

		@Override
		public final AngularSpeed getWheelSpeed()
		{
			return this.wheelSpeed;
		} /* getWheelSpeed() */

		@Override
		public final String toString() {
			return "WheelRevs.Data [revs=" + this.revs + " accumPeriodMs=" + interval.millis + " devTimeMs=" + this.devTime + " devRevs=" + this.devRevs	+ " wheelSpd=" + this.wheelSpeed + " " + this.timestamp.millis + "]";
		}

		final long devTime;
		final long devRevs;
		final AngularSpeed wheelSpeed;
		final long revs;
		final Duration interval;
	} // class WheelRevsRecord
} // class CrankWheelRevsHelper
