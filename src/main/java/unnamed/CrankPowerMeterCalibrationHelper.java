/*
 * Reads and writes the crank length and runs manual zero calibration on an ANT+ bike power meter,
 * sending each request as a command through a CommandQueue held in crankState. The queue exists
 * only between onDeviceConnected and onDeviceNotConnected, and the send methods return false
 * outside that window. A command's getStatusCode issues the PCC request with this helper's
 * receivers. Each receiver finds the queue's current command by its type and feeds it a partial
 * result, and the command calls queue.confirm once it has what it needs. Results reach listeners
 * through handler posts, and the fields in crankState are read and written under its monitor.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class CrankPowerMeterCalibrationHelper
extends BaseHelper
implements CrankPowerSensor, CrankCalibration {
	public final Logger logger;

	/* Owner token passed with the commands this helper queues and confirms. */
	private static final Object lock = new Object();
	public final CrankState crankState = new CrankState();

	/**
	 * setAllowed stays null until the first crank parameters arrive; crankRequested makes
	 * scheduleGetCrankLength act only on its first call.
	 */
	public static final class CrankState {
		/**
		 * Null here; while it is null, the getStatusCode of each of the three commands returns
		 * SEND_FAIL_DONE without contacting the device.
		 */
		public AntPlusBikePowerPcc pcc = null;
		/* package */ CommandQueue queue;
		/** The crank length. **/
		/* package */ Distance crankLength;
		/* package */ Boolean setAllowed = null;
		/* package */ CalibrationResult calibrationResult;
		/* package */ boolean crankRequested = false;
		private CrankState() {}
	}

	/**
	 * Completes only when two independent callbacks have both reported, in either order: the
	 * request-finished status through onResponse(boolean) and the crank parameters through
	 * onCrankLengthResult. Trace: the request finishes with SUCCESS, so response becomes true
	 * while crankLengthReceived is still null, and checkComplete only logs. When the parameters
	 * then arrive, crankLengthReceived becomes true and confirm is called with true. If the
	 * request status was a failure, confirm gets false once the parameters come.
	 */
	final class GetCrankLengthCmd extends CommandQueue.Command {
		/**
		 * Null means the value has not been reported yet; Boolean rather than boolean lets
		 * checkComplete tell waiting apart from failed.
		 */
		Boolean response = null;
		Boolean crankLengthReceived = null;
		GetCrankLengthCmd() {
			super(lock, CrankCommand.GET_CRANK, null, 10000, 1);
		}

		final synchronized void onCrankLengthResult(boolean success) {
			crankLengthReceived = success;
			checkComplete();
		}

		/* Confirms the command once both the request result and the crank length have arrived. */
		private synchronized void checkComplete() {
			synchronized (crankState) {
				if (crankState.queue == null) {
					logger.error("GetCrankLengthCmd checkComplete queue null");
				} else if (response == null || crankLengthReceived == null) {
					if (crankLengthReceived == null) {
						logger.debug("GetCrankLengthCmd checkComplete waiting on crank length");
					} else {
						logger.debug("GetCrankLengthCmd checkComplete waiting on response");
					}
				} else {
					logger.debug("GetCrankLengthCmd checkComplete both response and crank length received");
					// A stored crank length is also required, so a success status alone cannot
					// confirm success.
					boolean success = response && crankLengthReceived && crankState.crankLength != null;
					crankState.queue.confirm(lock, CrankCommand.GET_CRANK, success);
				}
			}
		}

		final synchronized void onResponse(boolean success) {
			response = success;
			checkComplete();
		}

		@Override
		public final int getStatusCode() {
			// Timing starts before the lock is taken, so the logged duration includes any wait for
			// crankState.
			long startTime = Duration.monotonicMillis();
			synchronized (crankState) {
				if (crankState.pcc == null) {
					logger.error("GetCrankLengthCmd sendReq no pcc");
					return CommandQueue.SendStatus.SEND_FAIL_DONE;
				}
				logger.debug(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");
				// The request-finished and crank-parameters receivers registered here route their
				// callbacks back into this command as the queue's current command.
				boolean success = crankState.pcc.requestCrankParameters(requestFinishedReceiver, crankParametersReceiver);
				long elapsed = Duration.millisSince(startTime);
				logger.debugIf(success, "GetCrankLengthCmd sendReq requestCrankParameters", Strings.toStatusText(success), "took", elapsed, "ms");
				return success ? CommandQueue.SendStatus.SENT_OK : CommandQueue.SendStatus.SEND_FAIL_DONE;
			}
		}

		@Override
		protected final void onGiveUp() {
			logger.error("<< QUEUE GetCrankLengthCmd onCmdFail");
			// On failure, listeners see a null length rather than any earlier stored value.
			notifyResult(false, null);
		}

		@Override
		protected final void onResponse(Object aRspPayload) {
			logger.debug("<< QUEUE GetCrankLengthCmd onCmdRspOk");
			synchronized (crankState) {
				notifyResult(true, crankState.crankLength);
			}
		}

		/**
		 * Listeners are called from a handler post, so they run outside crankState's monitor even
		 * when this method is called while holding it; with no listeners, nothing is posted.
		 */
		private void notifyResult(final boolean success, final Distance crankLength) {
			logger.debugIf(success, "notifyGetCrankLengthResponse", Strings.toStatusText(success), crankLength);
			if (!crankLengthListeners.isEmpty()) {
				handler.post(new Runnable() { public final void run() {
					for (final CrankLengthListener anyListener : crankLengthListeners) {
						anyListener.onGetCrankLengthResult(success, crankLength);
					}
				}
				});
			}
		}
	}

	/**
	 * Unlike the other two commands, this one completes on the request-finished status alone, with
	 * no second callback to wait for.
	 */
	final class SetCrankLengthCmd extends CommandQueue.Command {
		private BigDecimal crankLength;
		CrankPowerMeterCalibrationHelper owner;
		protected SetCrankLengthCmd() {
			super(null, null, null, 0 , 0);
		}

		final synchronized void onRequestFinished(boolean success) {
			synchronized (owner.crankState) {
				if (owner.crankState.queue == null) {
					owner.logger.error("SetCrankLengthCmd onRequestFinished queue null");
				} else {
					owner.logger.debug("SetCrankLengthCmd onRequestFinished");
					owner.crankState.queue.confirm(lock, CrankCommand.SET_CRANK, success);
				}
			}
		}

		@Override
		public final int getStatusCode() {
			synchronized (owner.crankState) {
				if (owner.crankState.pcc == null) {
					owner.logger.error("SetCrankLengthCmd sendReq pcc null");
					return CommandQueue.SendStatus.SEND_FAIL_DONE;
				}
				long startTime = Duration.monotonicMillis();
				owner.logger.debug(">> PCC requestSetCrankParameters in SetCrankLengthCmd sendReq");
				// The length is always sent as MANUAL_CRANK_LENGTH, whatever crank length status
				// the device last reported.
				boolean success = owner.crankState.pcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH, crankLength, owner.requestFinishedReceiver);
				long elapsed = Duration.millisSince(startTime);
				owner.logger.debugIf(success, "SetCrankLengthCmd sendReq requestSetCrankParameters", Strings.toStatusText(success), "took", elapsed, "ms");
				return success ? CommandQueue.SendStatus.SENT_OK : CommandQueue.SendStatus.SEND_FAIL_DONE;
			}
		}

		@Override
		protected final void onGiveUp() {
			owner.logger.error("<< QUEUE sendSetCrankLength onCmdFail");
			synchronized (owner.crankState) {
				// On failure, listeners receive the length already stored, which is null if no
				// length was ever read.
				notifyResponse(false, owner.crankState.crankLength);
			}
		}

		@Override
		protected final void onResponse(Object aRspPayload) {
			owner.logger.debug("<< QUEUE sendSetCrankLength onCmdRspOk");
			synchronized (owner.crankState) {
				// Only here is the stored length replaced with the written value, read as
				// centimeters like the lengths that the parameters receiver stores.
				owner.crankState.crankLength = Distance.ofCentimeters(crankLength.doubleValue());
				notifyResponse(true, owner.crankState.crankLength);
			}
		}

		private void notifyResponse(final boolean success, final Distance crankLength) {
			owner.logger.debugIf(success, "notifySetCrankLengthResponse", crankLength);
			if (!owner.crankLengthListeners.isEmpty()) {
				owner.handler.post(new Runnable() { public final void run() {
					for (final CrankLengthListener anyListener : owner.crankLengthListeners) {
						anyListener.onSetCrankLengthResult(success, crankLength);
					}
				}
				});
			}
		}
	}

	/**
	 * Holds the integer that the calibration message receiver extracted: the calibration data or
	 * the CTF zero offset, or 0 when the message lacked it.
	 */
	static final class ManualZeroCalibrationResult implements CalibrationResult {
		private final int calibrationData;
		public ManualZeroCalibrationResult(int data) {
			this.calibrationData = data;
		}
		@Override
		public final String toString() { return "MyManualZeroCalibrationResult [mCalibrationData=" + calibrationData + "]"; }
	}

	/**
	 * Uses the same two-part completion as GetCrankLengthCmd, with the calibration message result
	 * taking the place of the crank parameters.
	 */
	final class ManualZeroCmd extends CommandQueue.Command {
		Boolean response;
		Boolean manualZeroResult;
		CrankPowerMeterCalibrationHelper owner;
		protected ManualZeroCmd() {
			// The owner token and command id are the pair checkComplete passes to queue.confirm.
			super(lock, CrankCommand.MAN_ZERO, null, 10000, 1);
		}

		final synchronized void onManualZeroResult(boolean success) {
			manualZeroResult = success;
			checkComplete();
		}

		/* Confirms the command once both the request result and the calibration result have arrived. */
		private synchronized void checkComplete() {
			synchronized (owner.crankState) {
				if (owner.crankState.queue == null) {
					owner.logger.error("ManualZeroCmd checkComplete queue null");
				} else if (response == null || manualZeroResult == null) {
					if (manualZeroResult == null) {
						owner.logger.debug("ManualZeroCmd checkComplete waiting on manual zero result");
					} else {
						owner.logger.debug("ManualZeroCmd checkComplete waiting on response");
					}
				} else {
					owner.logger.debug("ManualZeroCmd checkComplete both response and manual zero result received");
					// calibrationResult may be left over from an earlier run, but manualZeroResult
					// is false whenever the latest message gave no data, so a stale result cannot
					// turn a failed run into success.
					boolean success = response && manualZeroResult && owner.crankState.calibrationResult != null;
					owner.crankState.queue.confirm(lock, CrankCommand.MAN_ZERO, success);
				}
			}
		}

		final synchronized void onResponse(boolean success) {
			response = success;
			checkComplete();
		}

		@Override
		public final int getStatusCode() {
			long startTime = Duration.monotonicMillis();
			synchronized (owner.crankState) {
				if (owner.crankState.pcc == null) {
					owner.logger.error("ManualZeroCmd sendReq no pcc");
					return CommandQueue.SendStatus.SEND_FAIL_DONE;
				}
				owner.logger.debug(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
				// The measurement output receiver is registered with the calibration request but
				// ignores everything it receives.
				boolean success = owner.crankState.pcc.requestManualCalibration(owner.requestFinishedReceiver, owner.calibrationMessageReceiver, owner.measurementOutputReceiver);
				long elapsed = Duration.millisSince(startTime);
				owner.logger.debugIf(success, "ManualZeroCmd sendReq requestManualCalibration", Strings.toStatusText(success), "took", elapsed, "ms");
				return success ? CommandQueue.SendStatus.SENT_OK : CommandQueue.SendStatus.SEND_FAIL_DONE;
			}
		}

		@Override
		protected final void onGiveUp() {
			owner.logger.error("<< QUEUE ManualZeroCmd onCmdFail");
			// Reports whatever result is stored, which after a failed run can be one from an
			// earlier calibration.
			notifyResult(false, owner.crankState.calibrationResult);
		}

		@Override
		protected final void onResponse(Object aRspPayload) {
			owner.logger.debug("<< QUEUE ManualZeroCmd onCmdRspOk");
			synchronized (owner.crankState) {
				notifyResult(true, owner.crankState.calibrationResult);
			}
		}

		private void notifyResult(final boolean success, final CalibrationResult calibrationResult) {
			owner.logger.debugIf(success, "notifyManualZeroCalibrationResult", calibrationResult);
			if (!owner.manualZeroListeners.isEmpty()) {
				owner.handler.post(new Runnable() { public final void run() {
					for (final ManualZeroListener anyListener: owner.manualZeroListeners) {
						anyListener.onManualZeroCalibrationResult(success, calibrationResult);
					}
				}
				});
			}
		}
	}

	/**
	 * The single entry point for request completion from the PCC. It cannot tell which request
	 * finished, so it assumes the queue's current command and dispatches on that command's class.
	 */
	private final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
		@Override
		public final void onNewRequestFinished(RequestStatus status) {
			synchronized (crankState) {
				if (crankState.queue == null) {
					logger.error("<< PCC onNewRequestFinished no queue", status);
				} else {
					CommandQueue.Command cmd = crankState.queue.getCurrentCommand();
					if (cmd == null) {
						logger.error("<< PCC onNewRequestFinished no outstanding cmd", status);
					} else {
						// Any status other than SUCCESS counts as a failure.
						boolean success = status == RequestStatus.SUCCESS;
						logger.debugIf(success, "<< PCC onNewRequestFinished", cmd, status);
						if (cmd instanceof GetCrankLengthCmd) {
							((GetCrankLengthCmd) cmd).onResponse(success);
						} else if (cmd instanceof ManualZeroCmd) {
							((ManualZeroCmd) cmd).onResponse(success);
						} else if (cmd instanceof SetCrankLengthCmd) {
							((SetCrankLengthCmd) cmd).onRequestFinished(success);
						} else {
							logger.error("onNewRequestFinished unexpected cmd", cmd);
						}
					}
				}
			}
		}
	};

	/**
	 * If any part of the parameters is null, the method returns early without notifying the
	 * current command, so a GetCrankLengthCmd then stays waiting on the crank length.
	 */
	private final AntPlusBikePowerPcc.ICrankParametersReceiver crankParametersReceiver = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
		@Override
		public final void onNewCrankParameters(long estTimestamp,
				EnumSet<EventFlag> flags,
				AntPlusBikePowerPcc.CrankParameters crankParameters) {
			if (crankParameters == null) {
				logger.error("<< PCC onNewCrankParameters crankParameters null");
				return;
			}

			AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
			if (crankLengthStatus == null) {
				logger.error("<< PCC onNewCrankParameters crankLengthStatus null");
				return;
			}

			BigDecimal crankLengthBigDec = crankParameters.getFullCrankLength();
			if (crankLengthBigDec == null) {
				logger.error("<< PCC onNewCrankParameters crankLengthBigDec null");
				return;
			}

			synchronized (crankState) {
				// Negative lengths are clamped, so a reported -1.5 is stored as 0 cm.
				final double crankLengthValue = Math.max(0, crankLengthBigDec.doubleValue());
				crankState.crankLength = Distance.ofCentimeters(crankLengthValue);
				// Setting the length is allowed for invalid, default and manually set lengths; for
				// an automatically set length it follows isAutoCrankLengthSupported.
				switch (crankLengthStatus) {
				case INVALID_CRANK_LENGTH:
					crankState.setAllowed = true;
					break;
				case DEFAULT_USED:
					crankState.setAllowed = true;
					break;
				case SET_MANUALLY:
					crankState.setAllowed = true;
					break;
				case SET_AUTOMATICALLY:
					if (crankParameters.isAutoCrankLengthSupported()) {
						crankState.setAllowed = true;
					} else {
						crankState.setAllowed = false;
					}
					break;
				}
				logger.debug("<< PCC onNewCrankParameters", crankLengthStatus, "crankLength=" + crankState.crankLength, "setAllowed=" + crankState.setAllowed);
				// The CrankLength capability is registered only once parameters have actually
				// arrived, unlike ManualZeroCalibration, which onDeviceConnected registers.
				registerCapability(Capability.CapabilityType.CrankLength);
				if (crankState.queue != null) {
					CommandQueue.Command cmd = crankState.queue.getCurrentCommand();
					// Parameters can arrive while another command is current; that case is logged,
					// and the length is still stored.
					if (cmd instanceof GetCrankLengthCmd) {
						((GetCrankLengthCmd) cmd).onCrankLengthResult(crankState.crankLength==null?false:true);
					} else {
						logger.error("onNewCrankParameters unexpected cmd", cmd);
					}
				} else {
					logger.error("onNewCrankParameters no queue");
				}
				// Listeners are told whether setting is allowed on every parameters message,
				// including messages that arrive outside a GetCrankLengthCmd.
				final boolean setAllowed = crankState.setAllowed;
				logger.verbose("notifySetCrankLengthSupport", setAllowed);
				if (!crankLengthListeners.isEmpty()) {
					handler.post(new Runnable() { @Override public final void run() {
						for (final CrankLengthListener anyListener : crankLengthListeners) {
							anyListener.onSetCrankLengthSupport(setAllowed);
						}
					}
					});
				}
			}
		}
	};

	/**
	 * Turns a calibration message into an integer result. GENERAL_CALIBRATION_SUCCESS uses
	 * calibrationData and CTF_ZERO_OFFSET uses ctfOffset, each falling back to 0 when the value is
	 * absent; any other id leaves data null and reports failure. For example, CTF_ZERO_OFFSET with
	 * ctfOffset 12 stores ManualZeroCalibrationResult(12) and tells the current ManualZeroCmd that
	 * it succeeded.
	 */
	private final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationMessageReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
		@Override
		public final void onNewCalibrationMessage(long estTimestamp,
				EnumSet<EventFlag> flags,
				AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {

			if (calibrationMessage == null) {
				logger.error("<< PCC onNewCalibrationMessage calibrationMessage null");
			} else {
				Integer data = null;

				if (AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS == calibrationMessage.calibrationId) {
					if (calibrationMessage.calibrationData != null) {
						data = calibrationMessage.calibrationData;
						logger.debug("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data="+data);
					} else {
						logger.warn("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
						data = 0;
					}
				} else if (AntPlusBikePowerPcc.CalibrationId.CTF_ZERO_OFFSET == calibrationMessage.calibrationId) {
					if (calibrationMessage.ctfOffset != null) {
						data = calibrationMessage.ctfOffset;
						logger.debug("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data="+data);
					} else {
						logger.warn("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
						data = 0;
					}
				} else {
					logger.error("<< PCC onNewCalibrationMessage FAILED", calibrationMessage.calibrationId);
				}
				synchronized (crankState) {
					final boolean success = data != null;
					// A failed message keeps the previous calibrationResult instead of clearing
					// it.
					if (success) {
						crankState.calibrationResult = new ManualZeroCalibrationResult(data);
					}
					if (crankState.queue != null) {
						CommandQueue.Command cmd = crankState.queue.getCurrentCommand();
						if (cmd instanceof ManualZeroCmd) {
							((ManualZeroCmd) cmd).onManualZeroResult(success);
						} else {
							logger.error("onNewCalibrationMessage unexpected cmd", cmd);
						}
					} else {
						logger.error("onNewCalibrationMessage queue null");
					}
				}
			}
		}
	};

	/**
	 * Passed to requestManualCalibration as its third receiver; its data is discarded.
	 */
	private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver measurementOutputReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
		@Override
		public final void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> flags, int accumulatedTorque, int numberOfSamples, BigDecimal averageTorque, BigDecimal zeroOffset) {
			// Nothing to do.
		}
	};

	/**
	 * In these copy-on-write sets, iteration inside posted runnables walks a snapshot, so adding
	 * or clearing listeners meanwhile does not disturb a pass in progress.
	 */
	Set<CrankLengthListener> crankLengthListeners = new CopyOnWriteArraySet<>();
	private Set<ManualZeroListener> manualZeroListeners = new CopyOnWriteArraySet<>();

	public CrankPowerMeterCalibrationHelper(int serial, Host host) {
		super(host);
		this.logger = new Logger("CPMCPA_Helper2:" + serial);
	}

	@Override
	public final void processPacket(Packet packet) {
	}

	/**
	 * Enqueues while holding crankState's monitor, so the queue cannot be stopped and nulled
	 * between the null check and the enqueue; returns true once the command is queued.
	 */
	public final boolean sendGetCrankLength() {
		synchronized (crankState) {
			if (crankState.queue != null) {
				logger.debug(">> QUEUE sendGetCrankLength");
				crankState.queue.enqueue(new GetCrankLengthCmd());
			} else {
				logger.error("sendGetCrankLength no queue");
				return false;
			}
		}
		return true;
	}

	/**
	 * Queues a manual zero calibration. Returns false only when there is no queue.
	 */
	public final boolean sendManualZero() {
		synchronized (crankState) {
			if (crankState.queue == null) {
				logger.error("sendManualZero no queue");
				return false;
			}
			logger.debug(">> QUEUE sendManualZero");
			final ManualZeroCmd cmd = new ManualZeroCmd();
			cmd.owner = this;
			crankState.queue.enqueue(cmd);
		}
		return true;
	}

	/**
	 * Acts only on the first call. If no length is known, it sends the request 2000 ms later
	 * through the handler; otherwise it just marks the request as made. The delayed
	 * sendGetCrankLength checks the queue again, so a disconnect within those 2000 ms makes it
	 * return false.
	 */
	public final void scheduleGetCrankLength() {
		synchronized (crankState) {
			if (!crankState.crankRequested) {
				if (crankState.crankLength == null) {
					logger.debug(">> HANDLER sendGetCrankLength in setCrankMeasurementReceived");
					handler.postDelayed(new Runnable() { public final void run() {
						logger.debug("<< HANDLER sendGetCrankLength in setCrankMeasurementReceived");
						sendGetCrankLength();
					} }, 2000);
				} else {
					logger.debug("setCrankMeasurementReceived crankLength already known");
				}
				crankState.crankRequested = true;
			}
		}
	}

	@Override
	public final void addCrankLengthListener(final CrankLengthListener listener) {
		crankLengthListeners.add(listener);
	}

	@Override
	public final void addManualZeroListener(final ManualZeroListener listener) {
		manualZeroListeners.add(listener);
	}

	@Override
	protected final void clearListeners() {
		crankLengthListeners.clear();
		manualZeroListeners.clear();
	}

	/**
	 * A second connect without a disconnect in between keeps the existing queue and only logs; the
	 * capability is registered either way.
	 */
	@Override
	protected final void onDeviceConnected() {
		super.onDeviceConnected();
		synchronized (crankState) {
			if (crankState.queue != null) {
				logger.error("onDeviceConnected queue already exists");
			} else {
				logger.debug("onDeviceConnected creating queue");
				crankState.queue = new CommandQueue("CPMCPA_Helper2");
				crankState.queue.start();
			}
			registerCapability(Capability.CapabilityType.ManualZeroCalibration);
		}
	}

	/**
	 * Stopping and nulling the queue makes later send calls return false and makes late PCC
	 * callbacks log instead of confirming.
	 */
	@Override
	protected final void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		synchronized (crankState) {
			if (crankState.queue != null) {
				logger.debug("onDeviceNotConnected cleaning up queue");
				crankState.queue.stop();
				crankState.queue = null;
			}
		}
	}

	/**
	 * Command ids that each command passes with the lock token to queue.confirm.
	 */
	enum CrankCommand {
		GET_CRANK,
		SET_CRANK,
		MAN_ZERO
	}
}
