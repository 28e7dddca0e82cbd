/*
 * Handles crank length and manual zero calibration for a Bluetooth LE cycling power meter by
 * turning feature and control point response packets into listener callbacks. processPacket
 * switches on the packet type under sensorState's monitor and updates the stored crank length, the
 * calibration result or the set-allowed flag. Each notify method posts to the handler, so
 * listeners run outside that monitor. Both capabilities and the power meter feature characteristic
 * are registered as soon as the device connects.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class CrankPowerMeterSensorHelper
extends ControlPointHelper
implements CrankPowerSensor, CrankCalibration {
	private static final Logger logger = new Logger("CPMCPS_Helper");

	/**
	 * crankLengths is committed after a successful set response and reset to the length read after
	 * a successful get response.
	 */
	static final class SensorState {
		/* package */ StagedValue<Distance> crankLengths = new StagedValue<>();
		/* package */ CalibrationResult manualZeroResult;
		/* package */ Boolean setAllowed;
		private SensorState() {
		}
	}

	private final SensorState sensorState = new SensorState();

	private final CopyOnWriteArraySet<ManualZeroListener> manualZeroListeners = new CopyOnWriteArraySet<>();

	final CopyOnWriteArraySet<CrankLengthListener> crankLengthListeners = new CopyOnWriteArraySet<>();

	public CrankPowerMeterSensorHelper(ControlPointHelper.ControlPointHost host, BleCharacteristic.CharacteristicType characteristicType) {
		super(host, characteristicType);
	}

	@Override
	public final void processPacket(Packet packet) {
		synchronized (sensorState) {
			switch (packet.type) {
			case CPMCPF_Packet: {
				FeatureFlagsPacket p = (FeatureFlagsPacket) packet;

				synchronized (sensorState) {
					// The crankLengthAdjust feature flag alone decides whether setting the crank
					// length is offered to listeners.
					sensorState.setAllowed = p.crankLengthAdjust;
					boolean setAllowed = sensorState.setAllowed;
					logger.verbose("notifySetCrankLengthSupport", setAllowed);
					if (!crankLengthListeners.isEmpty()) {
						handler.post(new Runnable() { public final void run() {
							for (final CrankLengthListener anyListener : crankLengthListeners) {
								anyListener.onSetCrankLengthSupport(setAllowed);
							}
						}
						});
					}
				}
			} break;
			case CPMCPSR_StartSensorOffsetPacket: {
				StartSensorOffsetPacket p = (StartSensorOffsetPacket) packet;
				if (p.isSuccess()) {
					// The response packet itself serves as the calibration result; a failure
					// leaves any earlier stored result in place.
					sensorState.manualZeroResult = p;
					notifyManualZeroResult(true, p);
				} else {
					notifyManualZeroResult(false, (CalibrationResult) null);
				}
			} break;
			case CPMCPSR_SetCrankLengthPacket: {
				SetCrankLengthPacket p = (SetCrankLengthPacket) packet;
				if (p.isSuccess()) {
					// Listeners receive the current value after the commit, not a value carried by
					// the response packet.
					sensorState.crankLengths.commit();
					notifySetCrankLengthResult( true, sensorState.crankLengths.getCurrent());
				} else {
					notifySetCrankLengthResult(false, null);
				}
			} break;
			case CPMCPSR_GetCrankLengthPacket: {
				GetCrankLengthPacket p = (GetCrankLengthPacket) packet;
				if (p.isSuccess()) {
					// The packet's crankLength is taken as millimeters, so 172 gives 172 mm,
					// whereas CrankPowerMeterCalibrationHelper builds its lengths with
					// ofCentimeters.
					final Distance crankLength = Distance.ofMillimeters(p.crankLength);
					sensorState.crankLengths.reset(crankLength);
					notifyCrankLengthResult(true, crankLength);
				} else {
					notifyCrankLengthResult(false, (Distance) null);
				}
			} break;
			default:
				break;
			}
		}
	}

	public final void addCrankLengthListener(final CrankLengthListener listener) {
		crankLengthListeners.add(listener);
	}

	public final void addManualZeroListener(final ManualZeroListener listener) {
		manualZeroListeners.add(listener);
	}

	@Override
	protected final void clearListeners() {
		manualZeroListeners.clear();
		crankLengthListeners.clear();
	}

	/**
	 * Unlike CrankPowerMeterCalibrationHelper, this class registers CrankLength at connect time
	 * rather than when a length first arrives.
	 */
	@Override
	protected final void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(Capability.CapabilityType.ManualZeroCalibration);
		registerCapability(Capability.CapabilityType.CrankLength);
		registerCharacteristic(BleCharacteristic.CharacteristicType.CYC_POWER_METER_FEATURE);
	}

	/**
	 * On failure, listeners get a null length; with no listeners, nothing is posted.
	 */
	private void notifyCrankLengthResult(final boolean success, final Distance crankLength) {
		logger.debug("notifyGetCrankLengthResult", success, crankLength);
		if (!crankLengthListeners.isEmpty()) {
			handler.post(new Runnable() { public final void run() {
				for (final CrankLengthListener anyListener : crankLengthListeners) {
					anyListener.onGetCrankLengthResult(success, crankLength);
				}
			}});
		}
	}

	private void notifyManualZeroResult(final boolean success, final CalibrationResult calibrationResult) {
		logger.debug("notifyManualZeroCalibrationResult", success, calibrationResult);
		if (!manualZeroListeners.isEmpty()) {
			handler.post(new Runnable() { public final void run() {
				for (final ManualZeroListener anyListener : manualZeroListeners) {
					anyListener.onManualZeroCalibrationResult(success, calibrationResult);
				}
			}});
		}
	}

	private void notifySetCrankLengthResult(final boolean success, final Distance crankLength) {
		logger.debug("notifySetCrankLengthResult", success, crankLength);
		if (!crankLengthListeners.isEmpty()) {
			handler.post(new Runnable() { public final void run() {
				for (final CrankLengthListener anyListener : crankLengthListeners) {
					anyListener.onSetCrankLengthResult(success, crankLength);
				}
			}});
		}
	}
}
