/*
 * Runs a three-state machine (READY, SENDING, CALIBRATING) that matches the device's RSCM running
 * speed to a reference speed source. User calls, control-point responses, RSCM speed packets and
 * timer ticks all become CalibrationEvents, and handleEvent dispatches each one on the current
 * state. A start writes a default curve and waits in SENDING for the device's acknowledgement.
 * CALIBRATING then gathers speed differences in buckets of one km/h each. After enough samples it
 * writes a corrected constant term and goes back to SENDING, until CALIBRATION_PASSES acknowledged
 * passes finish with SUCCESS. State, session and the motion accumulators live in one holder whose
 * monitor guards them.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.Capability.CapabilityType;
import unnamed.CurveMath.CurveParams;
import unnamed.FeatureSupport.Feature;
import unnamed.Packet.PacketType;

/**
 * Runs the running speed calibration over the TICKRX control point.
 */
public class CalibrationHelper extends ControlPointHelper implements RunCalibrationCapability {

	/**
	 * Accepts only the TICKRX control point characteristic; any other type fails construction with
	 * an AssertionError. The context is kept for analytics reporting and for starting GPS updates
	 * when no speed source is given.
	 */
	public CalibrationHelper(Context context, ControlPointHost host, CharacteristicType characteristicType) {
		super(host, characteristicType);
		if (characteristicType != CharacteristicType.TICKRX_CONTROL_POINT) {
			throw new AssertionError("Unexpected characteristic " + characteristicType);
		}
		this.context = context;
	}

	@Override
	protected final void onDeviceConnected() {
		// The run calibration capability is only advertised while its feature flag is on; the
		// super call runs either way.
		super.onDeviceConnected();
		if (FeatureSupport.isEnabled(Feature.CAPABILITY_RUN_CALIBRATION)) {
			registerCapability(CapabilityType.RunCalibration);
		}
	}

	@Override
	public final void processPacket(Packet packet) {
		switch (packet.type) {
		case RSCM_Packet:
			final RscmPacket rscmPacket = (RscmPacket) packet;
			// Packets without speed, or with zero or negative speed, are dropped here, so
			// standstill readings never reach a calibration bucket.
			if (!rscmPacket.hasSpeed()) {
				logger.warn("processPacket rscmPacket has no speed");
				return;
			}

			final double speedMps = rscmPacket.getSpeedMps();
			if (speedMps <= 0) {
				return;
			}
			final Speed rscmSpeed = Speed.fromMetersPerSecond(speedMps);
			// Only CALIBRATING uses this event; READY and SENDING ignore it.
			handleEvent(CalibrationEvent.rscm_speed, rscmSpeed);
			break;
		case TXCPR_GetActivityCalibrationPacket:
			GetActivityCalibrationPacket p1 = (GetActivityCalibrationPacket) packet;
			// Get responses for other activity types are ignored; for running the outcome is only
			// logged and a notification posted to the handler.
			if (p1.activityType != DataMode.RUNNING) {
				break;
			}
			final boolean success = p1.rspCode.isSuccess();
			final RunningCalibration calibData = RunningCalibration.fromData(p1.data);
			logger.verbose("notifyGetCalibration", success, calibData);
			if (!listeners.isEmpty()) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						for (@SuppressWarnings("unused")
						Object x : listeners) {
						}
					}
				});
			}
			break;
		case TXCPR_ResetActivityCalibrationPacket:
			ResetActivityCalibrationPacket p2 = (ResetActivityCalibrationPacket) packet;
			if (p2.activityType != DataMode.RUNNING) {
				break;
			}
			final boolean success2 = p2.rspCode.isSuccess();
			logger.verbose("notifyResetCalibration", success2);
			if (!listeners.isEmpty()) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						for (@SuppressWarnings("unused")
						Object x : listeners) {
						}
					}
				});
			}
			break;
		// The device's answer to an earlier sendCalibration write becomes the event that moves
		// SENDING on to CALIBRATING or READY.
		case TXCPR_SetActivityCalibrationPacket:
			SetActivityCalibrationPacket p3 = (SetActivityCalibrationPacket) packet;
			if (p3.rspCode.isSuccess()) {
				handleEvent(CalibrationEvent.send_calib_success);
			} else {
				handleEvent(CalibrationEvent.send_calib_failed);
			}
			break;
		case TXMAC_Packet:
		case MAM_Packet:
			// Motion data is used only while a session exists; both packet kinds yield an
			// accumulated ground-contact time and a motion count for the two accumulators.
			synchronized (stateHolder) {
				if (stateHolder.session == null) {
					return;
				}

				final long timestamp;
				final int gctMs;
				final int smoothness;
				if (packet.type.equals(PacketType.TXMAC_Packet)) {
					MotionPacket p4 = (MotionPacket) packet;
					timestamp = p4.timestampMillis;
					gctMs = p4.getGctMs();
					smoothness = p4.motionCount;
				} else {
					MamPacket p5 = (MamPacket) packet;
					if (p5.activityType != DataMode.RUNNING) {
						logger.debug("process_MAM_Packet MAM not in running mode", p5.activityType);
						return;
					}
					RunningInfo info = (RunningInfo) p5.activityInfo;
					timestamp = p5.timestampMillis;
					gctMs = info.accumGroundContactTimeMs;
					smoothness = p5.motionCount;
				}

				// Motion data is gated like rscm_speed: a reference sample must exist, lie between
				// 7 and 20 km/h and be within 3000 ms of the wall clock in either direction, since
				// the drift is an absolute value.
				final SpeedSource.SpeedSample refSpeedData = stateHolder.session.source.getSpeedSample();
				final Speed refSpeed;
				if (refSpeedData == null) {
					logger.warn("process_MAM_Packet refSpeedData is null");
					return;
				}

				refSpeed = refSpeedData.speed;
				final double refSpeedKph = refSpeed.getKilometersPerHour();

				// don't process any data outside this range
				if (refSpeedKph < CALIBRATION_MIN_SPEED) {
					logger.error("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
					return;
				}

				// don't process any data outside this range
				if (refSpeedKph > CALIBRATION_MAX_SPEED) {
					logger.error("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
					return;
				}

				// ignore stale reference data
				long refSpeedTimestamp = refSpeedData.timestamp.millis;
				long timeDrift = Math.abs(System.currentTimeMillis() - refSpeedTimestamp);
				if (timeDrift > CALIBRATION_INTERVAL_MS) {
					logger.error("process_MAM_Packet refSpeedData is stale ", timeDrift, "ms");
					break;
				}

				// The first accepted packet only seeds both accumulators, and deltas exist from
				// the second packet on. They live in the holder rather than the session, so they
				// carry over from one session to the next.
				if (stateHolder.speedFilter == null) {
					stateHolder.speedFilter = new CodedValueAccumulator(gctMs, timestamp, 0xFFFF);
					stateHolder.powerFilter = new CodedValueAccumulator(smoothness, timestamp, 0xFF);
				} else {
					stateHolder.speedFilter.update(gctMs, timestamp);
					stateHolder.powerFilter.update(smoothness, timestamp);
					final double gctDelta = stateHolder.speedFilter.delta;
					final double powerDelta = stateHolder.powerFilter.delta;

					// A positive motion-count delta avoids dividing by zero, and the pending curve
					// is evaluated as a quadratic in smoothFactor. With the default coefficients,
					// gctDelta 600 and powerDelta 2 give smoothFactor 0.3 and 310.3·0.09 −
					// 196.1·0.3 + 33.3 ≈ 2.40.
					if (stateHolder.powerFilter.delta > 0 && stateHolder.session.pendingCurve != null) {
						final double smoothFactor = gctDelta / powerDelta / 1e3;
						final CurveParams curve = stateHolder.session.pendingCurve;
						final double a = curve.coeffA * smoothFactor * smoothFactor;
						final double b = curve.coeffB * smoothFactor;
						final double c = curve.coeffC;
						final double smoothPower = a + b + c;
						stateHolder.session.smoothedPower = Speed.fromMetersPerSecond(smoothPower);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected final void clearListeners() {
		listeners.clear();
	}

	@Override
	protected final void onDeviceNotConnected() {
		// A disconnect ends an active session with CONNECTION_ERROR; in READY it is only logged.
		super.onDeviceNotConnected();
		handleEvent(CalibrationEvent.device_disconnected);
	}

	/**
	 * Logs an event the current state does not expect and changes nothing, so callers set any
	 * result themselves.
	 */
	private void onConnectionStateChanged(final CalibrationEvent e) {
		logger.error("Unexpected event", e, "in state", currentState());
	}

	/**
	 * READY is idle with the timer stopped, SENDING waits for the device to acknowledge a written
	 * curve, and CALIBRATING collects speed samples.
	 */
	enum CalibrationState {
		CALIBRATING, READY, SENDING;
	}

	@Override
	public final CalibrationResult startCalibration(SpeedSource speedSource) {
		return handleEvent(CalibrationEvent.user_start, speedSource);
	}

	@Override
	public final CalibrationResult stopCalibration() {
		return handleEvent(CalibrationEvent.user_stop);
	}

	@Override
	public final CalibrationResult resetCalibration() {
		return handleEvent(CalibrationEvent.user_reset);
	}

	enum CalibrationEvent {
		device_disconnected, rscm_speed, send_calib_failed, send_calib_success, timer_tick, user_start, user_stop, user_reset;
	}

	/**
	 * Written at every start and used as the base curve; later passes copy A and B unchanged and
	 * only shift C.
	 */
	private static final CurveParams DEFAULT_CURVE = new CurveParams(310.3, -196.1, 33.3);
	/**
	 * Used as a modulus on the timer's tick count to thin out the "Still" debug log.
	 */
	private static final long TIMER_PERIOD_MS = 5000L;

	// application logger
	private final Logger logger = new Logger("RunCalib_Helper");

	/**
	 * Copy-on-write, so the posted runnables iterate a snapshot even if listeners change
	 * meanwhile.
	 */
	final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

	/**
	 * Single monitor for shared state: every read or write of its fields in this class happens
	 * inside synchronized(stateHolder).
	 */
	private final CalibrationStateHolder stateHolder = new CalibrationStateHolder();

	/**
	 * Turns each timer callback into a timer_tick event; setState starts it when leaving READY and
	 * stops it on entering READY.
	 */
	private final ScheduledMainLooperTask timer = ScheduledMainLooperTask.create("RunCalib_Helper", new Runnable() {
		@Override
		public final void run() {
			handleEvent(CalibrationEvent.timer_tick);
		}
	});

	private final Context context;

	private CalibrationState currentState() {
		synchronized (stateHolder) {
			return stateHolder.state;
		}
	}

	/**
	 * update state, timer, listeners
	 */
	private void finishCalibration(final CalibrationResult result) {
		// Reached from SENDING and CALIBRATING. It notifies, reports the result to analytics,
		// stops a source the helper created, drops the session and returns to READY, which stops
		// the timer. Taking the lock again from a handler that already holds it works because Java
		// monitors are reentrant.
		logger.info("goto_READY", result.name());

		logger.verbose("notifyCalibrationStopped", result);

		if (!listeners.isEmpty()) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					for (@SuppressWarnings("unused")
					Object x : listeners) {
					}
				}
			});
		}

		Analytics.sendRunCalibrationResult(context, result);

		synchronized (stateHolder) {
			stateHolder.lastResult = result;
			if (stateHolder.session != null) {
				// ownsSource is true only for the SmoothnessCounter built in user_start, so a
				// caller-supplied source is left running.
				if (stateHolder.session.ownsSource) {
					SmoothnessCounter source = (SmoothnessCounter) stateHolder.session.source;
					source.stop();
				}
				stateHolder.session = null;
			}

			setState(CalibrationState.READY);
		}
	}

	/**
	 * The state is read once; the CALIBRATING branch runs without holding the state lock except for
	 * rscm_speed, while READY and SENDING lock inside their handlers.
	 */
	private CalibrationResult handleEvent(final CalibrationEvent event, final Object... params) {
		CalibrationResult result = null;
		// The state is sampled once before dispatch, so a concurrent transition can still route
		// the event to the old state's branch; rscm_speed therefore re-checks state and session
		// under the lock before using them.
		final CalibrationState state = currentState();
		switch (state) {
		case CALIBRATING:
			switch (event) {
			case device_disconnected:
				finishCalibration(CalibrationResult.CONNECTION_ERROR);
				break;
			case send_calib_failed:
				onConnectionStateChanged(event);
				break;
			case send_calib_success:
				onConnectionStateChanged(event);
				break;
			case timer_tick:
				if ((timer.tickCount() % TIMER_PERIOD_MS) == 0) {
					logger.debug("Still", currentState());
				}
				break;
			case user_reset:
				onConnectionStateChanged(event);
				// A reset during calibration is refused with BUSY and leaves the session running.
				result = CalibrationResult.BUSY;
				break;
			case user_start:
				result = CalibrationResult.BUSY;
				break;
			case user_stop:
				finishCalibration(CalibrationResult.USER_CANCELLED);
				break;
			case rscm_speed: {
				synchronized (stateHolder) {
				CalibrationSession session = stateHolder.session;
				if (stateHolder.state != CalibrationState.CALIBRATING || session == null) {
					break;
				}
				// Same gating as for motion packets: a reference sample must exist, be no more
				// than 3000 ms off the clock, and lie between 7 and 20 km/h.
				final SpeedSource.SpeedSample refSpeedData = session.source.getSpeedSample();
				if (refSpeedData == null) {
					logger.warn("rscm_speed refSpeedData is null");
					break;
				}

				// ignore stale reference data
				long refSpeedTimestamp = refSpeedData.timestamp.millis;
				long timeDrift = Math.abs(System.currentTimeMillis() - refSpeedTimestamp);
				if (timeDrift > CALIBRATION_INTERVAL_MS) {
					logger.error("rscm_speed refSpeedData is stale ", timeDrift, "ms");
					break;
				}

				final Speed refSpeed = refSpeedData.speed;
				final double refSpeedKph = refSpeed.getKilometersPerHour();

				// don't process any data outside this range
				if (refSpeedKph < CALIBRATION_MIN_SPEED) {
					logger.error("rscm_speed refSpeedKph too slow", refSpeedKph);
					break;
				}

				// don't process any data outside this range
				if (refSpeedKph > CALIBRATION_MAX_SPEED) {
					logger.error("rscm_speed refSpeedKph too fast", refSpeedKph);
					break;
				}

				final Speed rscmSpeed = (Speed) params[0];

				// Samples are grouped by reference speed rounded to whole km/h, e.g. 10.4 km/h
				// into bucket 10 and 10.6 into 11. The TreeMap keeps the buckets in ascending
				// speed order.
				final int speedRounded = (int) Math.round(refSpeed.getKilometersPerHour());
				SpeedSampleBucket bucket = session.buckets.get(speedRounded);
				if (bucket == null) {
					bucket = new SpeedSampleBucket(speedRounded);
					session.buckets.put(speedRounded, bucket);
				}

				// Positive when the device reads faster than the reference, in m/s.
				final double diff = rscmSpeed.metersPerSecond - refSpeed.metersPerSecond;

				// keep only the most recent samples
				final SampleHistory history = bucket.samples;
				// Oldest entries are removed until one slot is free, so after the add the history
				// holds at most its capacity.
				while (history.samples.size() + 1 > history.capacity) {
					history.samples.remove(0);
				}
				history.samples.add(Double.valueOf(diff));

				// lastPower receives the reference speed and lastSpeed the device speed; both are
				// only stored.
				session.sampleCount += 1;
				session.lastPower = refSpeed;
				session.lastSpeed = rscmSpeed;

				// Completed passes count 50 each, plus half of the current pass's sample share
				// capped at 100. In pass 1 with 25 of 50 samples, that gives 50 + 25 = 75.
				final int spdProgress = Math.min(100, (session.sampleCount * 100) / TOTAL_SAMPLES);
				final int totalProgress = session.progress * 50 + spdProgress * 50 / 100;

				final Speed smoothPower = session.smoothedPower;
				logger.verbose("notifyCalibrationProgress", totalProgress, refSpeed, rscmSpeed, smoothPower);
				if (!listeners.isEmpty()) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							for (@SuppressWarnings("unused")
							Object x : listeners) {
							}
						}
					});
				}

				// Only buckets with at least 20 samples take part, each contributing one trimmed
				// mean, so buckets weigh equally whatever their sample count.
				final CurveParams oldCurve = session.curve;

				final Collection<SpeedSampleBucket> allBuckets = session.buckets.values();
				final List<SpeedSampleBucket> usableBuckets = new ArrayList<SpeedSampleBucket>();

				for (SpeedSampleBucket x : allBuckets) {
					final Double t = x.averageTrimmed();
					if (t == null) {
						continue;
					}
					usableBuckets.add(x);
				}

				final CurveParams newCurve;
				if (!usableBuckets.isEmpty()) {
					double error = 0;
					for (SpeedSampleBucket x : usableBuckets) {
						Double t = x.averageTrimmed();
						error += t;
					}
					// The curve's constant term is lowered by the mean offset. Bucket means 0.2
					// and 0.4 give 0.3, so a C of 33.3 becomes 33.0.
					final double power = error / usableBuckets.size();
					newCurve = new CurveParams(oldCurve.coeffA, oldCurve.coeffB, oldCurve.coeffC - power);
				} else {
					newCurve = null;
				}

				// Null while no bucket is usable; this also stops motion packets from computing
				// smoothedPower.
				session.pendingCurve = newCurve;

				// After TOTAL_SAMPLES samples in this pass the pending curve is written. On
				// success the pass restarts with empty buckets, the written curve becomes the
				// base, progress rises and the state waits in SENDING. A failed write ends with
				// CONNECTION_ERROR, and with no usable bucket sampling simply continues.
				if (session.sampleCount >= TOTAL_SAMPLES) {
					if (session.pendingCurve != null) {
						if (sendCalibration(session.pendingCurve)) {
							logger.debug("rscm_speed sendCalibration OK", session.pendingCurve);
							final CurveParams newPendingCurve = session.pendingCurve;
							session.sampleCount = 0;
							session.buckets.clear();
							session.curve = newPendingCurve;
							session.progress += 1;

							Analytics.sendRunCalibrationValue(context, session.pendingCurve.coeffC);

							final RunningCalibration calibration = RunningCalibration.fromParams(session.pendingCurve);
							logger.verbose("notifyAutoCalibrationSent", calibration);
							if (!listeners.isEmpty()) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										for (@SuppressWarnings("unused")
										Object x : listeners) {
										}
									}
								});
							}

							setState(CalibrationState.SENDING);
						} else {
							logger.error("rscm_speed sendCalibration FAILED");
							finishCalibration(CalibrationResult.CONNECTION_ERROR);
						}
					} else {
						logger.error("rscm_speed insufficient data to create curve");
					}
				}
				break;
				}
			}
			// All eight events are handled above, so this is reached only by a constant added to
			// the enum later.
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
			break;
		case READY:
			result = handleReadyState(event, params);
			break;
		case SENDING:
			result = handleSendingState(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + state);
		}
		return result;
	}

	/**
	 * Runs entirely under the state lock; only user_reset and user_start do work, and every other
	 * event yields null.
	 */
	private CalibrationResult handleReadyState(final CalibrationEvent event, final Object[] params) {
		final CalibrationResult result;
		synchronized (stateHolder) {
			switch (event) {
			case device_disconnected:
				logIgnoredEvent(event);
				result = null;
				break;
			case send_calib_failed:
				onConnectionStateChanged(event);
				result = null;
				break;
			case send_calib_success:
				logIgnoredEvent(event);
				result = null;
				break;
			case timer_tick:
				onConnectionStateChanged(event);
				result = null;
				break;
			case user_reset: {
				// The result reflects only whether the write command succeeded; the device's reset
				// response arrives later as a packet that is only logged.
				final boolean sent = executeWriteCommand(ResetActivityCalibrationPacket.encodeRequest(DataMode.RUNNING),
						PacketType.TXCPR_ResetActivityCalibrationPacket).isSuccess();

				if (sent) {
					logger.debug("user_reset executeWriteCommand OK");
					result = CalibrationResult.SUCCESS;
				} else {
					logger.error("user_reset executeWriteCommand FAILED");
					result = CalibrationResult.CONNECTION_ERROR;
				}
				break;
			}
			case rscm_speed:
				result = null;
				break;
			case user_start: {
				// Writes the default curve first, then switches the device to the running activity
				// type. If either write fails the result is CONNECTION_ERROR, no session is
				// created and the state stays READY.
				boolean sentCalibration = sendCalibration(DEFAULT_CURVE);
				if (sentCalibration) {
					logger.debug("sendSetActivityTypeRunning");

					boolean success = executeWriteCommand(SetActivityTypePacket.encodeRequest(DataMode.RUNNING),
							PacketType.TXCPR_SetActivityTypePacket).isSuccess();
					if (!success) {
						logger.error("user_start sendSetActivityTypeRunning() FAILED");
						result = CalibrationResult.CONNECTION_ERROR;
						break;
					}

					logger.debug("user_start sendCalibration(DEFAULT_CURVE) OK");

					// The source passed to startCalibration; null selects a helper-owned GPS
					// counter.
					SpeedSource speedSource = (SpeedSource) params[0];
					if (speedSource == null) {
						SmoothnessCounter smoothCounter = new SmoothnessCounter();

						final Context ctx = context;
						SmoothnessCounter.logger.debug("start");
						// request GPS updates only if the counter was not started yet
						boolean alreadyStarted;
						// The counter's context is checked and set under its own lock, so this
						// path requests GPS updates at most once per counter.
						synchronized (smoothCounter.state) {
							alreadyStarted = smoothCounter.state.context != null;
							if (!alreadyStarted) {
								smoothCounter.state.context = ctx;
							}
						}
						if (!alreadyStarted) {
							LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
							// Requests GPS fixes with zero minimum time and distance, delivered to
							// the counter's listener.
							manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f,
									smoothCounter.locationListener);
						}

						stateHolder.session = new CalibrationSession(smoothCounter, true);
					} else {
						stateHolder.session = new CalibrationSession(speedSource, false);
					}

					logger.verbose("notifyCalibrationStarted");
					if (!listeners.isEmpty()) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								for (@SuppressWarnings("unused")
								Object x : listeners) {
								}
							}
						});
					}

					// Clears the previous outcome and makes the default curve the base that the
					// first correction adjusts.
					stateHolder.lastResult = null;
					stateHolder.session.curve = DEFAULT_CURVE;

					// Progress is still 0, so the device's acknowledgement of the default curve
					// moves on to CALIBRATING.
					setState(CalibrationState.SENDING);

					result = CalibrationResult.SUCCESS;
				} else {
					logger.error("user_start sendCalibration(DEFAULT_CURVE) FAILED");
					result = CalibrationResult.CONNECTION_ERROR;
				}
				break;
			}
			case user_stop:
				logIgnoredEvent(event);
				result = null;
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
		return result;
	}

	private CalibrationResult handleSendingState(final CalibrationEvent event) {
		CalibrationResult result = null;
		// Runs entirely under the state lock while waiting for the device's answer to a curve
		// write.
		synchronized (stateHolder) {
			switch (event) {
			case device_disconnected:
				finishCalibration(CalibrationResult.CONNECTION_ERROR);
				break;
			case send_calib_failed:
				finishCalibration(CalibrationResult.DEVICE_ERROR);
				break;
			case send_calib_success:
				// The default-curve ack (progress 0) and the first corrected curve's ack (progress
				// 1) return to CALIBRATING; the second corrected curve's ack (progress 2) ends
				// with SUCCESS.
				if (stateHolder.session.progress >= CALIBRATION_PASSES) {
					finishCalibration(CalibrationResult.SUCCESS);
				} else {
					setState(CalibrationState.CALIBRATING);
				}
				break;
			case timer_tick:
				final long elapsed = timer.tickCount();
				if ((elapsed % TIMER_PERIOD_MS) == 0) {
					logger.debug("Still", currentState());
				}
				// Once the timer's tick count passes SENDING_TIMEOUT_MS without an answer, the
				// session ends with TIMEOUT.
				if (elapsed > SENDING_TIMEOUT_MS) {
					finishCalibration(CalibrationResult.TIMEOUT);
				}
				break;
			case rscm_speed:
				logIgnoredEvent(event);
				break;
			case user_reset:
				onConnectionStateChanged(event);
				result = CalibrationResult.BUSY;
				break;
			case user_start:
				result = CalibrationResult.BUSY;
				break;
			case user_stop:
				finishCalibration(CalibrationResult.USER_CANCELLED);
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
		return result;
	}

	private void logIgnoredEvent(final CalibrationEvent event) {
		logger.info("Ignoring event", event, "in state", currentState());
	}

	/**
	 * Returns whether the write command succeeded; the device's own verdict arrives later as a
	 * TXCPR_SetActivityCalibrationPacket.
	 */
	private boolean sendCalibration(final CurveParams curveParams) {
		final CalibrationHelper key = this;
		key.logger.debug("sendCalibration", curveParams);
		final RunningCalibration calibration = RunningCalibration.fromParams(curveParams);
		final boolean success = executeWriteCommand(
				SetActivityCalibrationPacket.encodeRequest(DataMode.RUNNING, 0, calibration.toBytes(0)),
				PacketType.TXCPR_SetActivityCalibrationPacket).isSuccess();
		return success;
	}

	private CalibrationState setState(CalibrationState newState) {
		// Acts only on a real change: entering READY stops the timer and any other state starts
		// it. The previous state is returned.
		synchronized (stateHolder) {
			final CalibrationState oldState = stateHolder.state;
			if (oldState != newState) {
				stateHolder.state = newState;
				logger.debug("setState", oldState, ">>", newState);
				logger.info(newState.toString());

				if (newState == CalibrationState.READY) {
					timer.stop();
				} else {
					timer.start();
				}
			}
			return oldState;
		}
	}

	/**
	 * Starts in READY; speedFilter and powerFilter are created by the first motion packet of a
	 * session.
	 */
	static final class CalibrationStateHolder {
		CalibrationState state;
		CalibrationSession session;
		CodedValueAccumulator speedFilter;
		CodedValueAccumulator powerFilter;
		CalibrationResult lastResult;

		private CalibrationStateHolder() {
			state = CalibrationState.READY;
		}
	}

	/**
	 * One calibration run; created only by a successful user_start and discarded by
	 * finishCalibration.
	 */
	static final class CalibrationSession {

		public CalibrationSession(SpeedSource source, boolean ownsSource) {
			this.source = source;
			this.ownsSource = ownsSource;

			buckets = new TreeMap<Integer, SpeedSampleBucket>();
		}

		/**
		 * curve is the base of the current pass, and pendingCurve the candidate rebuilt after
		 * every rscm_speed sample.
		 */
		CurveParams curve;
		CurveParams pendingCurve;
		Speed lastPower;
		Speed lastSpeed;
		/**
		 * Number of corrected curves successfully written; compared with CALIBRATION_PASSES.
		 */
		int progress = 0;
		Speed smoothedPower;
		int sampleCount;
		final SpeedSource source;
		final Map<Integer, SpeedSampleBucket> buckets;
		final boolean ownsSource;
	}

	static final class SpeedSampleBucket {
		final int speedKph;
		final double speedMps;
		final SampleHistory samples;

		SpeedSampleBucket(final int speedKph) {
			samples = new SampleHistory((byte) 0);
			this.speedKph = speedKph;
			speedMps = Speed.kphToMps(speedKph);
		}

		/**
		 * Returns null below 20 samples, which also keeps the ten removals below from emptying the
		 * list. With exactly 20 samples, the 10 middle values are averaged.
		 */
		final Double averageTrimmed() {
			// don't return average from too few samples
			if (samples.samples.size() < 20) {
				return null;
			}

			// sort a copy and drop the 5 lowest and 5 highest values
			final List<Double> trimmed = new ArrayList<Double>(samples.samples);
			Collections.sort(trimmed);
			for (int i = 0; i < 5; i++) {
				trimmed.remove(0);
			}
			for (int i = 0; i < 5; i++) {
				trimmed.remove(trimmed.size() - 1);
			}

			double error = 0;
			for (Double x : trimmed) {
				error = x + error;
			}
			return error / trimmed.size();
		}
	}

	/**
	 * Bounds in km/h on the reference speed; samples outside them are discarded.
	 */
	static final double CALIBRATION_MIN_SPEED = 7.0;
	static final double CALIBRATION_MAX_SPEED = 20.0;

	// reference speed data older than this is ignored
	static final long CALIBRATION_INTERVAL_MS = 3000L;
	/**
	 * Compared with the timer's tick count while in SENDING.
	 */
	static final long SENDING_TIMEOUT_MS = 10000L;
	// number of calibrations sent before the session succeeds
	static final int CALIBRATION_PASSES = 2;
	/**
	 * Samples per pass before a corrected curve is written; also the denominator of the progress
	 * figure.
	 */
	static final int TOTAL_SAMPLES = 50;
}
