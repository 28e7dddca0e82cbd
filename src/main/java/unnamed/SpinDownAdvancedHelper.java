/*
 * Runs a two-phase spindown calibration as a state machine made of nested state objects, one of
 * which is current in spinDownState. Events reach the current state's handleEvent from three
 * sources, all holding the spinDownState lock: the public start, abort and reset calls, the poll
 * timer, and processPacket, which turns device response packets into events. A run goes from Ready
 * through an optional warm-up, a brake-off spin-up and spindown, then a brake-on spin-up and
 * spindown, and the two measured times yield a brake strength factor that is written to the device
 * before Finalizing returns to Ready. Any failure, timeout or abort notifies listeners and returns
 * to Ready through handleFailure, and gotoState keeps the poll timer running in every state but
 * Ready.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.Packet.PacketType;

public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvancedApi {
	private static final Logger logger = new Logger("SpinDownAdvancedHelper");
	private static final AngularRadius wheelCircumference = AngularRadius.fromDistance(Distance.ofMeters(2.096));
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	/**
	 * Base of every state. Each subclass lists every SpinDownEvent in its switch because the
	 * default branch throws AssertionError, so a new event constant needs a case in all ten
	 * states.
	 */
	abstract class BaseState {
		BaseState() { }

		/**
		 * Several states share a type: each waiting state reports the same type as the running
		 * state that follows it. This type is what listeners see and what gotoState compares to
		 * decide whether to notify.
		 */
		abstract SpinDownStateType getStateType();
		@Override public abstract String toString();
		/**
		 * Called with the spinDownState lock held. The args depend on the event: poll passes
		 * elapsed milliseconds as a Long and a Speed, start passes the warm-up Boolean, and
		 * spindown_result passes a SpinDownResult. Returns false when the event is unexpected or
		 * the run failed.
		 */
		abstract boolean handleEvent(SpinDownEvent event, Object... args);

		/**
		 * True keeps the poll timer running after gotoState; only Ready overrides this to false.
		 */
		boolean canRestart() { return true; }

		/**
		 * logs the failure and goes to the ready state
		 * @return always false
		 */
		final boolean handleFailure(FailureReason failure) {
			logger.error("handleFailureGoToReady", failure);
			for (Listener listener : listeners) {
				listener.onSpinDownFailed(failure);
			}
			// Ready cannot restart, so this stops the poll timer and clears lastOffResult and
			// lastBrakeOnResult. A failed run therefore leaves no half pair for the brake-on
			// calculation of the next run.
			gotoState(new ReadyState());
			return false;
		}
	}

	/**
	 * Shared mutable state of the machine. Its instance is also the lock that every event dispatch
	 * and every transition synchronizes on.
	 */
	final class SpinDownState {
		BaseState currentState = new ReadyState();
		/**
		 * Last computed factor, kept across returns to Ready; it stays 0.0 until a brake-on
		 * spindown finishes.
		 */
		double brakeStrengthFactor = 0.0;

		/**
		 * offResult and brakeOnResult survive a return to Ready. The last* pair is cleared there,
		 * and it is what the factor calculation reads.
		 */
		SpinDownResult offResult;
		SpinDownResult lastOffResult;
		SpinDownResult brakeOnResult;
		SpinDownResult lastBrakeOnResult;
	}

	private final SpinDownState spinDownState = new SpinDownState();

	/**
	 * On each tick, delivers a poll event to the current state with the timer's elapsed
	 * milliseconds, which every waiting state compares against its own timeout.
	 */
	private final PollTimer pollTimer = new PollTimer("SpinDownAdvancedHelper") {
		@Override protected final void onPoll() {
			// Poll events and packet events both lock spinDownState, so transitions never interleave;
			// the synchronized blocks inside the states take the same lock again and do not block.
			synchronized (spinDownState) {
				final Speed speed = getSpeed();
				if (speed == null) logger.warn("onPoll KICKR speed unknown");
				// An unknown speed is passed on as Speed.ZERO, so a missing reading counts as
				// standing still in the spin-up states' threshold check.
				spinDownState.currentState.handleEvent(SpinDownEvent.poll, pollTimer.elapsedMillis(), (speed==null)?Speed.ZERO:speed);
			}
		}
	};


	public SpinDownAdvancedHelper(ControlPointHost host, CharacteristicType characteristicType) {
		super(host, characteristicType);
	}

	@Override protected final void onDeviceConnected() {
		super.onDeviceConnected();
		final ProductType type = getHost().getMode();
		// The SpinDownAdvanced capability is registered only when the host reports this one
		// product mode; other modes only log, so clients cannot discover the feature there.
		if (type == ProductType.WAHOO_KICKR_SNAP) registerCapability(CapabilityType.SpinDownAdvanced);
		else logger.debug("onDeviceConnected", type, "does not support SpinDownAdvanced");
	}

	/**
	 * The listener set ignores a listener added twice, and iteration works on a snapshot, so a
	 * listener may add or clear listeners from inside a callback without disturbing the current
	 * notification loop.
	 */
	@Override public final void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override protected final void clearListeners() {
		logger.debug("clearListeners");
		listeners.clear();
	}

	/**
	 * go to specified state
	 * if the new state can restart, start pollTimer
	 * else stop pollTimer and clear the last results
	 * if state type changes, logs the new state type
	 * @return always true
	 */
	private boolean gotoState(BaseState newState) {
		boolean changed;
		synchronized (spinDownState) {
			// Notification follows the state type, not the state object. WaitStartWarmUp to
			// WarmingUp both report WARMING_UP, so listeners hear nothing for that step, while
			// BrakeOffSpinDown to WaitStartBrakeOnResponse changes BRAKE_OFF_SPINDOWN to
			// BRAKE_ON_SPINUP and notifies.
			changed = (spinDownState.currentState.getStateType() != newState.getStateType());
			logger.debug("gotoState from", spinDownState.currentState, "to", newState);
			// Tags later log output with the new state's name.
			logger.withTag(newState.toString());
			spinDownState.currentState = newState;
			// The timer is started again on every transition into a running state, and each state
			// measures its timeout against pollTimer.elapsedMillis().
			if (spinDownState.currentState.canRestart()) pollTimer.start();
			else {
				pollTimer.stop();
				spinDownState.lastOffResult = null;
				spinDownState.lastBrakeOnResult = null;
			}
		}
		// This runs after the synchronized block, but callers inside handleEvent usually still
		// hold spinDownState, so listener work here can still run under that lock.
		if (changed) {
			final SpinDownStateType type = newState.getStateType();
			logger.debug("notifySpinDownStateChanged", type);
			for (Listener client : listeners) {
				client.onSpinDownStateChanged(type);
			}
		}
		return true;
	}

	/**
	 * current wheel speed from the WheelRevs capability
	 * @return null if unknown
	 */
	public final Speed getSpeed() {
		Speed speed = null;
		final WheelRevsCapability wheelRevs = (WheelRevsCapability) getHost().getCapability(CapabilityType.WheelRevs);
		if (wheelRevs != null) {
			final WheelRevsCapability.WheelRevsData data = wheelRevs.getWheelData();
			if (data != null) {
				// Converts the wheel's rotational speed to linear speed using the fixed 2.096 m
				// circumference in wheelCircumference.
				speed = Speed.fromRotationalSpeed(data.getWheelSpeed(), wheelCircumference);
			}
		}
		return speed;
	}

	/**
	 * Returns true only when Ready accepts the start and the first request was written. From any
	 * other state, start is logged as unexpected and returns false.
	 */
	@Override public final boolean startSpinDown(boolean includeWarmup) {
		synchronized (spinDownState) {
			return spinDownState.currentState.handleEvent(SpinDownEvent.start, includeWarmup);
		}
	}

	/**
	 * Abort is acted on in every state but Ready. It reports ABORTED to listeners and returns
	 * false even though the abort took effect.
	 */
	@Override public final boolean abortSpinDown() {
		synchronized (spinDownState) {
			return spinDownState.currentState.handleEvent(SpinDownEvent.abort);
		}
	}

	/**
	 * Only Ready acts on this; every other state logs it as unexpected and returns false.
	 */
	@Override public final boolean resetBrakeStrength() {
		synchronized (spinDownState) {
			return spinDownState.currentState.handleEvent(SpinDownEvent.reset_brake_strength);
		}
	}

	@Override public final SpinDownStateType getSpinDownState() {
		synchronized (spinDownState) {
			return spinDownState.currentState.getStateType();
		}
	}

	/**
	 * Events are caller requests (start, abort, reset_brake_strength), timer ticks (poll), or
	 * device responses translated in processPacket. on_speed is raised by the spin-up states
	 * themselves.
	 */
	enum SpinDownEvent {
		start,
		start_warmup_mode_set,
		start_warmup_mode_failed,
		start_spindown_rsp_ok,
		start_spindown_rsp_failed,
		on_speed,
		spindown_result,
		set_brake_strength_factor_result_ok,
		set_brake_strength_factor_result_failed,

		abort,
		reset_brake_strength,
		poll,
	}

	/**
	 * represents state 1 (s1) of spin-down state machine (sm)
	 */
	final class ReadyState extends BaseState {

		@Override public final SpinDownStateType getStateType() { return SpinDownStateType.READY; }
		@Override public final String toString() {	return "READY"; }

		/**
		 * False makes gotoState stop the poll timer and clear the last results whenever the
		 * machine returns here.
		 */
		@Override public final boolean canRestart() { return false; }


		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			logger.info("handleEvent", event);
			switch (event) {
			case start:
				// args[0] is the Boolean passed by startSpinDown and is unboxed directly.
				final boolean includeWarmup = (Boolean)(args[0]);
				logger.debug("handleEvent", event, "includeWarmup="+includeWarmup);
				if (includeWarmup) {
					logger.debug("sendStartWarmupReq");
					// With warm-up, the device is first put into its standard mode, and the
					// machine waits for that response before warming up.
					if (writeDefaultBytes(SetModeStdPacket.encode(), PacketType.CPMCPWR_SetModeStdPacket).isSuccess()) {
						logger.debug("handleEvent", event, "sendStartWarmupReq OK");
						result = gotoState(new WaitStartWarmUpState());
					} else {
						logger.debug("handleEvent", event, "sendStartWarmupReq FAILED");
						result = handleFailure(FailureReason.START_WARMUP_REQUEST_FAILED);
					}
				} else {
					logger.debug("sendStartBreakOffReq");
					// Without warm-up, the spindown init request goes out directly. It is the same
					// request WarmingUpState sends once its warm-up time has elapsed.
					if (writeDefaultByte(InitSpindownPacket.getInitSpindownOpcode(), PacketType.CPMCPWR_InitSpindownPacket).isSuccess()) {
						logger.debug("handleEvent", event, "sendStartBreakOffReq OK");
						result = gotoState(new WaitStartBrakeOffResponseState());
					} else {
						logger.error("handleEvent", event, "sendStartBreakOffReq FAILED");
						result = handleFailure(FailureReason.START_BRAKE_OFF_REQUEST_FAILED);
					}
				}
				break;

			case reset_brake_strength:
				// Writes a factor of 1 at once, without a run. The result only reports whether the
				// write succeeded; the device's reply arrives as a
				// set_brake_strength_factor_result event, which Ready logs as unexpected.
				final byte[] reset = SetBrakeStrengthFactorPacket.encode(1);
				result = writeDefaultBytes(reset, PacketType.CPMCPWR_SetBrakeStrengthFactorPacket).isSuccess();
				break;

			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case on_speed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
			case abort:
			case poll:
				logger.error("handleEvent", event, "unexpected");
				break;

			// Every constant is listed above, so this branch is reached only if an event is added
			// to SpinDownEvent without a case here.
			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 2 (s2) of spin-down state machine (sm)
	 */
	final class WaitStartWarmUpState extends BaseState {

		/**
		 * Shares WARMING_UP with WarmingUpState, so entering the warm-up after the mode response
		 * raises no state-change notification.
		 */
		@Override final SpinDownStateType getStateType() { return SpinDownStateType.WARMING_UP; }
		@Override public final String toString() {	return "WAIT_START_WARM_UP"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case start_warmup_mode_set:
				logger.debug("handleEvent", event);
				result = gotoState(new WarmingUpState());
				break;

			case start_warmup_mode_failed:
				result = handleFailure(FailureReason.START_WARMUP_RSP_FAILED);
				break;

			case poll:
				synchronized (spinDownState) {
					// The run fails with a timeout once more than 60000 ms have elapsed with no
					// mode response.
					final long elapsed = (Long)args[0];
					if (elapsed > 60000L) {
						logger.error("handleEvent", event, "TIMEOUT");
						result = handleFailure(FailureReason.START_WARMUP_RSP_TIMEOUT);
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						result = true;
					} else {
						result = true;
					}
				}
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case on_speed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 3 (s3) of spin-down state machine (sm)
	 */
	final class WarmingUpState extends BaseState {

		@Override final SpinDownStateType getStateType() { return SpinDownStateType.WARMING_UP; }
		@Override public final String toString() { return "WARMING_UP"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case poll:
				final long elapsed = (Long)args[0];
				// Reaching the warm-up duration is the normal way out of this state and starts the
				// brake-off spindown; abort is the only other event this state acts on.
				if (elapsed >= WARM_UP_TIMING.warmUpDurationMs) {
					logger.error("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: "+elapsed);
					logger.debug("sendStartBreakOffReq");
					// The response arrives as an InitSpindownPacket, which processPacket turns
					// into start_spindown_rsp_ok or start_spindown_rsp_failed.
					if (writeDefaultByte(InitSpindownPacket.getInitSpindownOpcode(), PacketType.CPMCPWR_InitSpindownPacket).isSuccess()) {
						logger.debug("handleEvent", event, "sendStartBreakOffReq OK");
						result = gotoState(new WaitStartBrakeOffResponseState());
					} else {
						logger.error("handleEvent", event, "sendStartBreakOffReq FAILED");
						result = handleFailure(FailureReason.START_BRAKE_OFF_REQUEST_FAILED);
					}
				} else if ((elapsed % 5000L) == 0) {
					logger.info("handleEvent", event, "still waiting");
					result = true;
				} else {
					result = true;
				}
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case on_speed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 4 (s4) of spin-down state machine (sm)
	 */
	final class WaitStartBrakeOffResponseState extends BaseState {

		/**
		 * Already reports BRAKE_OFF_SPINUP while waiting, so the step to BrakeOffSpinUpState
		 * raises no notification.
		 */
		@Override public final SpinDownStateType getStateType() {	return SpinDownStateType.BRAKE_OFF_SPINUP; }
		@Override public final String toString() { return "WAIT_START_BRAKE_OFF_RESPONSE"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case start_spindown_rsp_ok:													// got rsp so not yet spun up
				result = gotoState(new BrakeOffSpinUpState());
				break;

			case start_spindown_rsp_failed:
				result = handleFailure(FailureReason.START_BRAKE_OFF_RSP_FAILED);
				break;

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					// 60000 ms without a response to the brake-off init request ends the run.
					if (elapsed > 60000L) {
						logger.error("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: "+elapsed);
						result = handleFailure(FailureReason.START_BRAKE_OFF_RSP_TIMEOUT);
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						result = true;
					} else {
						result = true;
					}
				}
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case on_speed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 5 (s5) of spin-down state machine (sm)
	 */
	final class BrakeOffSpinUpState extends BaseState {

		/**
		 * Waits for the wheel to reach ON_SPEED_THRESHOLD before the brake-off spindown can be
		 * measured.
		 */
		@Override public final SpinDownStateType getStateType() {	return SpinDownStateType.BRAKE_OFF_SPINUP; }
		@Override public final String toString() { return "BRAKE_OFF_SPIN_UP"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			switch(event) {
			case on_speed:
				return gotoState(new BrakeOffSpinDownState());				//spun up so ready for brake off spin down

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					// Allows 360000 ms to spin up before the timeout ends the run.
					if (elapsed > 360000L) {
						logger.error("handleEvent", event, "TIMEOUT");
						return handleFailure(FailureReason.BRAKE_OFF_SPINUP_TIMEOUT);
					}
					// args[1] is the speed supplied by onPoll.
					final Speed speed = (Speed)(args[1]);
					if (speed == null) {
						return handleFailure(FailureReason.KICKR_NOT_PROVIDING_DATA);
					} else if (speed.metersPerSecond >= ON_SPEED_THRESHOLD.metersPerSecond) {
						// The current state is this one at that point, so on_speed is handled by
						// the on_speed case above and moves to BrakeOffSpinDownState. That call's
						// return value is dropped, and the poll reports true.
						spinDownState.currentState.handleEvent(SpinDownEvent.on_speed);
						return true;
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						return true;
					}
				}
				return true;

			case abort:
				return handleFailure(FailureReason.ABORTED);

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				break;

			default:
				throw new AssertionError(event.name());
			}
			// Unlike the other states, unexpected events fall out of the switch to here instead of
			// logging inside it.
			logger.error("handleEvent", event, "unexpected");
			return false;
		}
	}

	/**
	 * represents state 6 (s6) of spin-down state machine (sm)
	 */
	final class BrakeOffSpinDownState extends BaseState {

		@Override public final SpinDownStateType getStateType() { return SpinDownStateType.BRAKE_OFF_SPINDOWN; }

		@Override public final String toString() { return "BRAKE_OFF_SPIN_DOWN"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case spindown_result:
				// A result with both time and temp equal to 0.0 is taken to mean the wheel kept
				// speeding up during the spindown, and the run fails.
				final SpinDownResult immediate = (SpinDownResult)args[0];
				if (immediate.time == 0.0F && immediate.temp == 0.0F) {
					result = handleFailure(FailureReason.CONTINUED_SPEEDUP_DURING_SPINDOWN);
				} else {
					synchronized (spinDownState) {
						// Both copies are set. lastOffResult is the one the brake-on calculation
						// later reads, and it survives only until the machine returns to Ready.
						spinDownState.offResult = immediate;
						spinDownState.lastOffResult = immediate;
					}
					logger.debug("sendBrakeOffSpindownResult", immediate);
					for (Listener client : listeners) {
						client.onBrakeOffSpinDownResult(immediate);
					}
					logger.debug("sendStartBrakeOnReq");
					// Listeners get the brake-off result before this request is sent, so they see
					// it even if the brake-on request write fails.
					if (writeDefaultBytes(InitSpindownBrakeOnPacket.encodeRequest(), PacketType.CPMCPWR_InitSpindownBrakeOnPacket).isSuccess()) {
						logger.debug("handleEvent", event, "sendStartBrakeOffReq OK");
						result = gotoState(new WaitStartBrakeOnResponseState());
					} else {
						logger.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
						result = handleFailure(FailureReason.START_BRAKE_ON_REQUEST_FAILED);
					}
				}
				break;

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					// The device gets 180000 ms to deliver the brake-off spindown result.
					if (elapsed > 180000L) {
						logger.error("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: "+elapsed);
						result = handleFailure(FailureReason.BRAKE_OFF_SPINDOWN_TIMEOUT);
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						result = true;
					} else {
						result = true;
					}
				}
			break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case on_speed:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 7 (s7) of spin-down state machine (sm)
	 */
	final class WaitStartBrakeOnResponseState extends BaseState {

		/**
		 * Waits for the reply to the brake-on init request. processPacket reports it with the same
		 * start_spindown_rsp events as the brake-off request, so only the current state tells the
		 * two apart.
		 */
		@Override public final SpinDownStateType getStateType() {	return SpinDownStateType.BRAKE_ON_SPINUP; }
		@Override public final String toString() { return "WAIT_START_BRAKE_ON_RESPONSE";	}

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case start_spindown_rsp_ok:								// got rsp so not yet spun up
				result = gotoState(new BrakeOnSpinUpState());
				break;

			case start_spindown_rsp_failed:
				result = handleFailure(FailureReason.START_BRAKE_ON_RSP_FAILED);
				break;

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					if (elapsed > 60000L) {
						logger.error("handleEvent", event, "TIMEOUT");
						result = handleFailure(FailureReason.START_BRAKE_ON_RSP_TIMEOUT);
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						result = true;
					} else {
						result = true;
					}
				}
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case on_speed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 8 (s8) of spin-down state machine (sm)
	 */
	final class BrakeOnSpinUpState extends BaseState {

		/**
		 * Uses the same spin-up check as BrakeOffSpinUpState, but here the result of the on_speed
		 * dispatch is returned.
		 */
		@Override public final SpinDownStateType getStateType() {	return SpinDownStateType.BRAKE_ON_SPINUP; }
		@Override public final String toString() { return "BRAKE_ON_SPIN_UP"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case on_speed:
				result = gotoState(new BrakeOnSpinDownState());								// spun up enough for now
				break;

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					if (elapsed > 360000L) {
						logger.error("handleEvent", event, "TIMEOUT");
						result = handleFailure(FailureReason.BRAKE_ON_SPINUP_TIMEOUT);
					} else  {
						final Speed speed = (Speed)(args[1]);
						if (speed == null) {
							result = handleFailure(FailureReason.KICKR_NOT_PROVIDING_DATA);
						} else if (speed.metersPerSecond >= ON_SPEED_THRESHOLD.metersPerSecond) {
							// currentState is this state, so on_speed moves to
							// BrakeOnSpinDownState and its true is passed back.
							result = spinDownState.currentState.handleEvent(SpinDownEvent.on_speed);			//spun up enough for now
						} else if ((elapsed % 5000L) == 0) {
							logger.info("handleEvent", event, "still waiting");
							result = true;
						} else {
							result = true;
						}
					}
				}
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case spindown_result:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 9 (s9) of spin-down state machine (sm)
	 */
	final class BrakeOnSpinDownState extends BaseState {

		@Override public final SpinDownStateType getStateType() {	return SpinDownStateType.BRAKE_ON_SPINDOWN; }
		@Override public final String toString() { return "BRAKE_ON_SPIN_DOWN"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case spindown_result:
				synchronized (spinDownState) {
					// A null result skips straight to the calculation, using whatever stored pair
					// exists.
					final SpinDownResult immediate = (SpinDownResult)args[0]; 
					if (immediate == null) {
						// no new result, use the stored ones
					} else if (immediate.time==0.0F && immediate.temp==0.0F) {
						result = handleFailure(FailureReason.CONTINUED_SPEEDUP_DURING_SPINDOWN);
						// The break leaves the switch directly, skipping the factor calculation;
						// the lock is released as the block exits.
						break;
					} else {
						spinDownState.brakeOnResult = immediate;
						spinDownState.lastBrakeOnResult = immediate;
						logger.debug("sendBrakeOnSpindownResult", immediate);
						for (Listener client : listeners) {
							client.onBrakeOnSpinDownResult(immediate);
						}
					}
					// Both halves are needed. If either was cleared by a return to Ready, the run
					// fails as ABORTED instead of computing a factor.
					if (spinDownState.lastOffResult == null ||
						spinDownState.lastBrakeOnResult == null) {
						logger.error("handleEvent", event, "");
						result = handleFailure(FailureReason.ABORTED);
					} else {
						// difference of the inverse spindown times, corrected for temperature
						final double y = (double)(1.0F/spinDownState.lastBrakeOnResult.time) - 1.0F/spinDownState.lastOffResult.time;
						// Example: a brake-on time of 10 and a brake-off time of 20 give y = 0.1 -
						// 0.05 = 0.05. A brake-on temp of 25 gives x = 0.0819 - 0.01669 = 0.06521,
						// so the factor is about 0.767.
						final double x = (-0.0006676 * spinDownState.lastBrakeOnResult.temp + 0.0819);
						final double value = (y/x);
						spinDownState.brakeStrengthFactor = value;
						logger.debug("sendSetBrakeFactor");
						// The factor is sent in thousandths, so 0.767 goes out as 767. The write
						// result is not checked here; completion is decided by the response packet
						// handled in FinalizingState.
						writeDefaultBytes(SetBrakeStrengthFactorPacket.encode(value),
								PacketType.CPMCPWR_SetBrakeStrengthFactorPacket).isSuccess();			//ignore result
						logger.debug("sendDeterminedBrakeFactor", value);
						// Listeners receive the factor before the device confirms it, so a
						// SET_BRAKE_STRENGTH failure can still follow a reported factor.
						for (Listener client : listeners) {
							client.onDeterminedBrakeFactor(value);
						}
						result = gotoState(new FinalizingState());
					}
				}
				break;

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					// 180000 ms are allowed for the brake-on result.
					if (elapsed > 180000L) {
						logger.error("handleEvent", event, "TIMEOUT");
						result = handleFailure(FailureReason.BRAKE_ON_SPINDOWN_TIMEOUT);
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						result = true;
					} else {
						result = true;
					}
				}
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case on_speed:
			case set_brake_strength_factor_result_ok:
			case set_brake_strength_factor_result_failed:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * represents state 10 (s10) of spin-down state machine (sm)
	 */
	final class FinalizingState extends BaseState {

		/**
		 * Only the device's reply to the factor write, a timeout or abort can move the machine out
		 * of this state.
		 */
		@Override public final SpinDownStateType getStateType() { return SpinDownStateType.FINALIZING; }
		@Override public final String toString() {	return "FINALIZING"; }

		@Override final boolean handleEvent(SpinDownEvent event, Object... args) {
			boolean result = false;
			switch (event) {
			case set_brake_strength_factor_result_ok:
				// Success returns to Ready, which clears lastOffResult and lastBrakeOnResult;
				// brakeStrengthFactor, offResult and brakeOnResult remain.
				return gotoState(new ReadyState());

			case set_brake_strength_factor_result_failed:
				result = handleFailure(FailureReason.SET_BRAKE_STRENGTH_RSP_FAILED);
				break;

			case abort:
				result = handleFailure(FailureReason.ABORTED);
				break;

			case poll:
				synchronized (spinDownState) {
					final long elapsed = (Long)args[0];
					// 120000 ms are allowed for the reply to the factor write.
					if (elapsed > 120000L) {
						logger.error("handleEvent", event, "TIMEOUT");
						result = handleFailure(FailureReason.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
					} else if ((elapsed % 5000L) == 0) {
						logger.info("handleEvent", event, "still waiting");
						result = true;
					} else {
						result = true;
					}
				}
				break;

			case start:
			case reset_brake_strength:
			case start_warmup_mode_set:
			case start_warmup_mode_failed:
			case start_spindown_rsp_ok:
			case start_spindown_rsp_failed:
			case on_speed:
			case spindown_result:
				logger.error("handleEvent", event, "unexpected");
				break;

			default:
				throw new AssertionError(event.name());
			}
			return result;
		}
	}

	/**
	 * result of a single spindown
	 */
	static final class SpinDownResult implements SpinDownAdvancedApi.SpinDownOutcome {
		/**
		 * offset, temp and time come from the device's spindown result packet. version and serial
		 * come from the DeviceInfo capability and are null when it is absent.
		 */
		final int offset;
		final float temp;
		final float time;
		final String version;
		final String serial;

		/**
		 * Private, so results are built only inside this class, in processPacket.
		 */
		private SpinDownResult(int offset, float temp, float time, String version, String serial) {
			this.offset = offset;
			this.temp = temp;
			this.time = time;
			this.version = version;
			this.serial = serial;
		}

		@Override public final String toString() {
			return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time
				+ ", version=" + version + ", serial=" + serial + "]";
		}
	}

	@Override
	public final void processPacket(Packet packet) {
		// Each response type becomes an event for whatever state is current. A state not expecting
		// that event logs it and returns false, so a late response cannot move the machine.
		switch (packet.type) {
			case CPMCPWR_SetModeStdPacket: {
				final TrainerResponsePacket rsp = (SetModeStdPacket)packet;
				synchronized (spinDownState) {
					if (rsp.responseCode.isSuccess()) {
						spinDownState.currentState.handleEvent(SpinDownEvent.start_warmup_mode_set);
					} else {
						spinDownState.currentState.handleEvent(SpinDownEvent.start_warmup_mode_failed);
					}
				}
			}
			break;

			case CPMCPWR_InitSpindownPacket: {
				// Reached from both the no-warm-up start and the end of warm-up; success moves
				// WaitStartBrakeOffResponseState on.
				final TrainerResponsePacket rsp = (InitSpindownPacket)packet;
				synchronized (spinDownState) {
					if (rsp.responseCode.isSuccess()) {
						spinDownState.currentState.handleEvent(SpinDownEvent.start_spindown_rsp_ok);
					} else {
						spinDownState.currentState.handleEvent(SpinDownEvent.start_spindown_rsp_failed);
					}
				}
			}
			break;

			case CPMCPWR_InitSpindownBrakeOnPacket: {
				// Maps to the same two events as the brake-off init response; only
				// WaitStartBrakeOnResponseState acts on them.
				final TrainerResponsePacket rsp = (InitSpindownBrakeOnPacket)packet;
				synchronized (spinDownState) {
					if (rsp.responseCode.isSuccess()) {
						spinDownState.currentState.handleEvent(SpinDownEvent.start_spindown_rsp_ok);
					} else {
						spinDownState.currentState.handleEvent(SpinDownEvent.start_spindown_rsp_failed);
					}
				}
			}
			break;

			case CPMCPW_SpindownResultPacket: {
				final SpindownResultPacket rsp = (SpindownResultPacket)packet;
				synchronized (spinDownState) {
					String serial = null;
					String firmwareRevision = null;
					// Serial and firmware revision are attached to each result when the DeviceInfo
					// capability is present; otherwise both stay null.
					final DeviceInfoStore info = (DeviceInfoStore)getHost().getCapability(CapabilityType.DeviceInfo);
					if (info != null) {
						serial = info.getDeviceInfo(DeviceInfoStore.Field.SERIAL_NUMBER);
						firmwareRevision = info.getDeviceInfo(DeviceInfoStore.Field.FIRMWARE_REVISION);
					}
					final SpinDownResult result = new SpinDownResult(rsp.offset, rsp.temperature, rsp.time, firmwareRevision, serial);
					// The same event serves both spindowns: BrakeOffSpinDownState stores it as the
					// brake-off result, and BrakeOnSpinDownState stores it as the brake-on result.
					this.spinDownState.currentState.handleEvent(SpinDownEvent.spindown_result, result);
				}
			}
			break;

			case CPMCPWR_SetBrakeStrengthFactorPacket: {
				final TrainerResponsePacket rsp = (SetBrakeStrengthFactorPacket)packet;
				synchronized (spinDownState) {
					if (rsp.responseCode.isSuccess()) {
						spinDownState.currentState.handleEvent(SpinDownEvent.set_brake_strength_factor_result_ok);
					} else {
						spinDownState.currentState.handleEvent(SpinDownEvent.set_brake_strength_factor_result_failed);
					}
				}
			}
			break;

		// Other packet types are ignored here.
		default:	//ignore
		}
	}
}
