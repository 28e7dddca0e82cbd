/*
 * Drives a bike trainer through a power-meter control point. The send methods encode a command,
 * queue it, and only then record the requested value as pending in a shared TrainerState.
 * processPacket takes each response packet, stores the reading or commits the staged value, and
 * tells the registered listeners. Both sides lock on the same TrainerState, so a response is never
 * handled between a command's write and the staging of its value. Listener callbacks are posted to
 * the helper's handler, as anonymous Runnables or as the separate notifier classes, which read the
 * package-private listener sets.
 */
package unnamed;

import unnamed.Packet.PacketType;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

public class WahooPowerTrainer extends ControlPointHelper implements PowerControl, KickrCapability, SpinDownControl {
    private static final Logger log = new Logger("CPMCPW_Helper");
    /**
     * Three listener sets, package-private so the standalone notifier Runnables can iterate them.
     * CopyOnWriteArraySet lets a posted Runnable iterate a snapshot while listeners are added or
     * cleared on another thread, and adding the same listener twice keeps one entry.
     */
    final CopyOnWriteArraySet<PowerControl.Listener> listeners = new CopyOnWriteArraySet<>();
    final CopyOnWriteArraySet<SpinDownControl.SpinDownListener> spinDownListeners = new CopyOnWriteArraySet<>();
    final CopyOnWriteArraySet<KickrCapability.ModeListener> modeListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the last readings and the staged targets, and is also the lock that every send method
     * and processPacket synchronize on, which keeps writes and their responses ordered.
     */
    private final TrainerState trainerState = new TrainerState();
    /**
     * Kept for SpinDownCompleteNotifier, which passes it to Analytics.
     */
    final Context context;

    public WahooPowerTrainer(ControlPointHost host, Context context) {
        super(host, BleCharacteristic.CharacteristicType.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        this.context = context;
    }

    @Override
    protected final void onDeviceConnected() {
        super.onDeviceConnected();
        // BikeTrainer is registered for every connected product. Kickr and SpinDown are registered
        // only when the host's mode reports a Kickr or is KINETIC_IN_RIDE, so other trainers do
        // not advertise spindown.
        registerCapability(CapabilityType.BikeTrainer);
        final ProductType productType = this.getHost().getMode();
        if (productType.isKickr() || productType == ProductType.KINETIC_IN_RIDE) {
            registerCapability(CapabilityType.Kickr);
            registerCapability(CapabilityType.SpinDown);
        }
    }

    /**
     * Dispatches one response packet by its type. Read responses store the packet only on success
     * and notify with the packet, or with a sentinel (null or Integer.MIN_VALUE) on failure. Set
     * responses commit or reset the staged value and notify. Types not listed fall to the default
     * and are ignored.
     */
    @Override
    public final void processPacket(final Packet packet) {
        // The lock is held for the whole switch, so the state changes from one packet never
        // interleave with a send method's staging.
        synchronized (trainerState) {
            switch (packet.type) {
                // On failure the previous accelerometerReading is kept and listeners get null
                // instead of a packet.
                case CPMCPWR_ReadAccelerometerPacket:
                    final ReadAccelerometerPacket accelerometerPacket = (ReadAccelerometerPacket) packet;
                    if (accelerometerPacket.responseCode.isSuccess()) {
                        trainerState.accelerometerReading = accelerometerPacket;
                        notifyReadAccelerometerResponse(true, accelerometerPacket);
                    } else {
                        notifyReadAccelerometerResponse(false, null);
                    }
                    break;

                case CPMCPWR_ReadCalibrationPacket:
                    final ReadCalibrationPacket calibrationPacket = (ReadCalibrationPacket) packet;
                    if (calibrationPacket.responseCode.isSuccess()) {
                        trainerState.calibrationReading = calibrationPacket;
                        notifyReadCalibrationResponse(true, calibrationPacket);
                    } else {
                        notifyReadCalibrationResponse(false, null);
                    }
                    break;

                case CPMCPWR_ReadDeviceCapabilitiesPacket:
                    final ReadDeviceCapabilitiesPacket capabilitiesPacket = (ReadDeviceCapabilitiesPacket) packet;
                    if (capabilitiesPacket.responseCode.isSuccess()) {
                        trainerState.capabilitiesReading = capabilitiesPacket;
                        notifyReadDeviceCapabilitiesResponse(true, capabilitiesPacket.deviceCapabilities);
                    } else {
                        // Integer.MIN_VALUE marks a failed read because the int callback cannot
                        // carry null; failed temperature reads and factory calibration failures
                        // use the same value.
                        notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
                    }
                    break;

                case CPMCPW_SpindownResultPacket:
                    final SpindownResultPacket spindownPacket = (SpindownResultPacket) packet;

                    // Version and serial stay null when the host has no DeviceInfo capability, and
                    // SpinDownResult accepts them as null.
                    String version = null;
                    String serial = null;
                    final DeviceInfoStore deviceInfoCapability = (DeviceInfoStore)
                            getHost().getCapability(CapabilityType.DeviceInfo);
                    if (deviceInfoCapability != null) {
                        serial = deviceInfoCapability.getDeviceInfo(DeviceInfoStore.Field.SERIAL_NUMBER);
                        version = deviceInfoCapability.getDeviceInfo(DeviceInfoStore.Field.FIRMWARE_REVISION);
                    }

                    // The result is stored and spinningDown cleared before the zero check, so even
                    // a no-result response ends the spindown and replaces the earlier result.
                    trainerState.spinDownResult = new SpinDownResult(spindownPacket.offset, spindownPacket.temperature, spindownPacket.time, version, serial);
                    trainerState.spinningDown = false;

                    // Both values must be zero: time 0 with temperature 21.5 still counts as
                    // complete.
                    if (spindownPacket.time == 0 && spindownPacket.temperature == 0) {
                        // A result with zero time and temperature is reported as a failed spindown
                        notifySpindownFailed(SpinDownControl.Outcome.NO_RESULT);
                    } else {
                        // The result is passed into the notifier, so the posted Runnable keeps
                        // this object even if a later packet replaces trainerState.spinDownResult
                        // before it runs.
                        final SpinDownResult result = trainerState.spinDownResult;
                        log.debug("notifySpindownComplete", result);
                        // Completion is logged even with no listeners, but the Analytics report
                        // lives in SpinDownCompleteNotifier and is therefore skipped when the
                        // spindown listener set is empty.
                        if (!spinDownListeners.isEmpty()) {
                            handler.post(new SpinDownCompleteNotifier(this, result));
                        }
                    }
                    break;

                case CPMCPWR_SetSlopePacket:
                    final SetSlopePacket setSlopePacket = (SetSlopePacket) packet;
                    // The slope is committed whatever the response code, and the result is only
                    // logged, with no listener told; the temp slope case below works the same way.
                    trainerState.simSlope.commit();
                    final boolean responseCode = setSlopePacket.responseCode.isSuccess();
                    log.debug("notifySetSlopeResponse", responseCode);
                    break;

                case CPMCPWR_SetTempSlopePacket:
                    final SetTempSlopePacket tempSlopePacket = (SetTempSlopePacket) packet;
                    trainerState.tempSlope.commit();
                    final boolean tempSetSlopeResponded = tempSlopePacket.responseCode.isSuccess();
                    log.debug("notifySetTempSlopeResponse", tempSetSlopeResponded);
                    break;

                case CPMCPWR_InitSpindownPacket:
                    final InitSpindownPacket initSpindownPacket = (InitSpindownPacket) packet;
                    // spinningDown is taken straight from the response, so a rejected start clears
                    // it and reports FAILED, while an accepted start notifies the started
                    // listeners.
                    trainerState.spinningDown = initSpindownPacket.responseCode.isSuccess();
                    if (trainerState.spinningDown) {
                        log.debug("notifySpindownStarted");
                        if (!spinDownListeners.isEmpty()) {
                            handler.post(new SpinDownStartedNotifier(this));
                        }
                    } else {
                        notifySpindownFailed(SpinDownControl.Outcome.FAILED);
                    }
                    break;

                // Optical test results go to the PowerControl listeners through
                // OpticalTestNotifier.
                case CPMCPWR_TestOpPacket:
                    final TestOpPacket testOpackPacket = (TestOpPacket) packet;
                    final boolean testResponded = testOpackPacket.responseCode.isSuccess();
                    log.debug("notifyTestOpticalResponse", testResponded);
                    if (!listeners.isEmpty()) {
                        handler.post(new OpticalTestNotifier(this, testResponded));
                    }
                    break;

                case CPMCPWR_ReadModePacket:
                    final ReadModePacket readModePacket = (ReadModePacket) packet;
                    if (readModePacket.responseCode.isSuccess()) {
                        // trainerState.mode changes only on success; a failed read leaves it as it
                        // was and notifies mode listeners with null.
                        trainerState.mode = readModePacket.bikeTrainerMode;
                        notifyReadModeResponse(true, trainerState.mode);
                    } else {
                        notifyReadModeResponse(false, null);
                    }
                    break;

                case CPMCPWR_ReadTemperaturePacket:
                    final ReadTemperaturePacket temperaturePacket = (ReadTemperaturePacket) packet;
                    if (temperaturePacket.responseCode.isSuccess()) {
                        trainerState.temperatureReading = temperaturePacket;
                        notifyReadTemperatureResponse(true, temperaturePacket.temperature);
                    } else {
                        notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
                    }
                    break;

                // Assign device info and enable-ANT-radio responses are only logged; nothing is
                // stored and no listener is told.
                case CPMCPWR_AssignDeviceInfoPacket:
                    final AssignDeviceInfoPacket assignPacket = (AssignDeviceInfoPacket) packet;
                    final boolean responded = assignPacket.responseCode.isSuccess();
                    log.debug("notifyAssignDeviceInfoResponse", responded);
                    break;

                // The serial number packet is stored as received, with no response-code check and
                // no notification.
                case SerialNumberPacket:
                    trainerState.serialNumberPacket = (SerialNumberPacket) packet;
                    break;

                case CPMCPWR_EnableAntRadioPacket:
                    final EnableAntRadioPacket enablePacket = (EnableAntRadioPacket) packet;
                    final boolean enableResponse = enablePacket.responseCode.isSuccess();
                    log.debug("notifyEnableAntRadioResponse", enableResponse);
                    break;

                // Success stores the packet and passes strainTicks to notifyFactoryCalibrate,
                // which only logs.
                case CPMCPWR_FactoryCalibratePacket:
                    final FactoryCalibratePacket calibratePacket = (FactoryCalibratePacket) packet;
                    if (calibratePacket.responseCode.isSuccess()) {
                        trainerState.factoryCalibrationReading = calibratePacket;
                        notifyFactoryCalibrate(true, calibratePacket.strainTicks);
                    } else {
                        notifyFactoryCalibrate(false, Integer.MIN_VALUE);
                    }
                    break;

                // Device info reads follow the same store-on-success rule, and listeners get the
                // packet itself as the DeviceInfo.
                case CPMCPWR_ReadDeviceInfoPacket:
                    final ReadDeviceInfoPacket readDeviceInfoPacket = (ReadDeviceInfoPacket) packet;
                    if (readDeviceInfoPacket.responseCode.isSuccess()) {
                        trainerState.deviceInfoReading = readDeviceInfoPacket;
                        notifyReadDeviceInfoResponse(true, readDeviceInfoPacket);
                    } else {
                        notifyReadDeviceInfoResponse(false, null);
                    }
                    break;

                case CPMCPWR_SetModeErgPacket:
                    final SetModeErgPacket ergPacket = (SetModeErgPacket) packet;
                    if (ergPacket.responseCode.isSuccess()) {
                        trainerState.mode = Mode.ERG;
                        // A negative ergWatts is not used as a value: the target staged by
                        // sendSetErgMode is committed instead. A value of 0 or more replaces it
                        // through reset. For example, ergWatts 200 resets the target to 200, while
                        // ergWatts -1 commits what was staged.
                        final boolean ergValueValid = ergPacket.ergWatts >= 0;
                        if (ergValueValid) {
                            trainerState.ergTarget.reset(ergPacket.ergWatts);
                        } else {
                            trainerState.ergTarget.commit();
                        }
                        notifySetBikeTrainerModeResponse(true, Mode.ERG);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                case CPMCPWR_SetGradePacket:
                    final SetGradePacket gradePacket = (SetGradePacket) packet;
                    if (gradePacket.responseCode.isSuccess()) {
                        trainerState.grade.commit();
                        notifySetGradeResponse(true);
                    } else {
                        notifySetGradeResponse(false);
                    }
                    break;

                // This response type is handled without a cast or response-code check: the grade
                // is committed and success is reported every time.
                case CPMCPW_SetGradePacket:
                    trainerState.grade.commit();
                    notifySetGradeResponse(true);
                    break;

                case CPMCPWR_SetModeResPacket:
                    final SetModeResPacket resPacket = (SetModeResPacket) packet;
                    if (resPacket.responseCode.isSuccess()) {
                        trainerState.mode = Mode.RESISTANCE;
                        // Same rule as ERG: a resistance of 0 or more resets the target to it, and
                        // a negative value commits the staged one.
                        final boolean resistanceValueValid = resPacket.resistance >= 0;
                        if (resistanceValueValid) {
                            trainerState.resistanceTarget.reset(resPacket.resistance);
                        } else {
                            trainerState.resistanceTarget.commit();
                        }
                        notifySetBikeTrainerModeResponse(true, Mode.RESISTANCE);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                case CPMCPWR_SetModeSimPacket:
                    final SetModeSimPacket simPacket = (SetModeSimPacket) packet;
                    if (simPacket.responseCode.isSuccess()) {
                        trainerState.mode = Mode.SIM;
                        // Commits the three values sendSetSimMode staged; on failure they stay
                        // pending and the mode is unchanged.
                        trainerState.simWeight.commit();
                        trainerState.simCrr.commit();
                        trainerState.simWindResistance.commit();
                        notifySetBikeTrainerModeResponse(true, Mode.SIM);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                case CPMCPWR_SetModeStdPacket:
                    final SetModeStdPacket stdPacket = (SetModeStdPacket) packet;
                    if (stdPacket.responseCode.isSuccess()) {
                        trainerState.mode = Mode.STANDARD;
                        // Same rule again for the standard level: 0 or more resets the target, and
                        // a negative value commits it.
                        final boolean standardValueValid = stdPacket.level >= 0;
                        if (standardValueValid) {
                            trainerState.standardTarget.reset(stdPacket.level);
                        } else {
                            trainerState.standardTarget.commit();
                        }
                        notifySetBikeTrainerModeResponse(true, Mode.STANDARD);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                case CPMCPWR_SetRollingResistancePacket:
                    final SetRollingResistancePacket crrPacket = (SetRollingResistancePacket) packet;
                    // simCrr is committed whatever the response code, while the listeners get the
                    // real result.
                    trainerState.simCrr.commit();
                    notifySetRollingResistanceResponse(crrPacket.responseCode.isSuccess());
                    break;

                // Reports success with no cast, no commit and no response-code check.
                case CPMCPW_SetRollingResistancePacket:
                    notifySetRollingResistanceResponse(true);
                    break;

                case CPMCPWR_SetWheelCircumferencePacket:
                    final SetWheelCircumferencePacket circPacket = (SetWheelCircumferencePacket) packet;
                    // The last three set cases commit first, then log, then post their own
                    // notifier class to the mode listeners, but only if any are registered.
                    trainerState.wheelCircumference.commit();
                    final boolean success = circPacket.responseCode.isSuccess();
                    log.debug("notifySetWheelCircumferenceResponse", success);
                    if (!modeListeners.isEmpty()) {
                        handler.post(new WheelCircumferenceNotifier(this, success));
                    }
                    break;

                case CPMCPWR_SetWindSpeedPacket:
                    final SetWindSpeedPacket windSpeedPacket = (SetWindSpeedPacket) packet;
                    trainerState.simWindSpeed.commit();
                    final boolean success_ = windSpeedPacket.responseCode.isSuccess();
                    log.debug("notifySetWindSpeedResponse", success_);
                    if (!modeListeners.isEmpty()) {
                        handler.post(new WindSpeedNotifier(this, success_));
                    }
                    break;

                case CPMCPWR_SetWindResistancePacket:
                    final SetWindResistancePacket windResistancePacket = (SetWindResistancePacket) packet;
                    trainerState.simWindResistance.commit();
                    final boolean resistanceSuccess = windResistancePacket.responseCode.isSuccess();
                    log.debug("notifySetWindResistanceResponse", resistanceSuccess);
                    if (!modeListeners.isEmpty()) {
                        handler.post(new WindResistanceNotifier(this, resistanceSuccess));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Queues an ERG command for the given watts and returns whether the queue accepted it. The
     * watts become pending only then, and the ERG response later resets or commits them. No range
     * check is made here.
     */
    @Override
    public final boolean sendSetErgMode(int watts) {
        log.debug("sendSetErgMode", watts);
        // Holding the lock across the write and setPending stops processPacket from handling the
        // response before the value is staged.
        synchronized (trainerState) {
            final QueueResult resultCode = writeDefaultBytes(SetModeErgPacket.encode(watts), PacketType.CPMCPWR_SetModeErgPacket);
            final boolean b = resultCode.isSuccess();
            if (b) {
                trainerState.ergTarget.setPending(watts);
            }
            return b;
        }
    }

    /**
     * Resistance is a fraction checked inclusively before anything is queued: 0 and 1 pass, while
     * 1.01 or -0.1 throws IllegalArgumentException and nothing is written.
     */
    @Override
    public final boolean sendSetResistanceMode(float resistance) {
        log.debug("sendSetResistanceMode", resistance);
        if (resistance < 0 || resistance > 1) {
            throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
        }
        synchronized (trainerState) {
            final QueueResult resultCode = writeDefaultBytes(SetModeResPacket.encode(resistance), PacketType.CPMCPWR_SetModeResPacket);
            final boolean b = resultCode.isSuccess();
            if (b) {
                trainerState.resistanceTarget.setPending(resistance);
            }
            return b;
        }
    }

    /**
     * Stages weight, crr and wind resistance together once the write is queued; the SIM response
     * commits all three.
     */
    @Override
    public final boolean sendSetSimMode(float weight, float crr, float windResistance) {
        log.debug("sendSetSimMode", weight, crr, windResistance, windResistance);
        synchronized (trainerState) {
            final QueueResult resultCode = writeDefaultBytes(SetModeSimPacket.encode(weight, crr, windResistance), PacketType.CPMCPWR_SetModeSimPacket);
            final boolean b = resultCode.isSuccess();
            if (b) {
                trainerState.simWeight.setPending(weight);
                trainerState.simCrr.setPending(crr);
                trainerState.simWindResistance.setPending(windResistance);
            }
            return b;
        }
    }

    /**
     * Grade must lie in [-1, 1] inclusive: 0.05 passes, while 1.5 throws before the lock is taken.
     * A queued grade is committed by either SetGrade response type.
     */
    @Override
    public final boolean sendSetSimModeGrade(float grade) {
        log.debug("sendSetSimModeGrade", grade);
        if (grade < -1 || grade > 1) {
            throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");
        }
        synchronized (trainerState) {
            final QueueResult resultCode = writeDefaultBytes(SetGradePacket.encode(grade), PacketType.CPMCPWR_SetGradePacket);
            final boolean b = resultCode.isSuccess();
            if (b) {
                trainerState.grade.setPending(grade);
            }
            return b;
        }
    }

    /**
     * The staged circumference is committed by the wheel circumference response whatever its
     * success flag; the flag only reaches the mode listeners.
     */
    @Override
    public final boolean sendSetWheelCircumference(float circ) {
        log.debug("sendSetWheelCircumference", circ);
        synchronized (trainerState) {
            final QueueResult resultCode = writeDefaultBytes(SetWheelCircumferencePacket.encode(circ), PacketType.CPMCPWR_SetWheelCircumferencePacket);
            final boolean b = resultCode.isSuccess();
            if (b) {
                trainerState.wheelCircumference.setPending(circ);
            }
            return b;
        }
    }

    /**
     * Writes the spindown opcode without taking the lock and stages nothing; spinningDown is set
     * only when the InitSpindown response arrives. The return value comes from the queue result's
     * isOk().
     */
    @Override
    public final boolean sendStartSpinDown() {
        log.debug("sendStartSpinDown");
        return writeDefaultByte(InitSpindownPacket.getInitSpindownOpcode(), PacketType.CPMCPWR_InitSpindownPacket).isOk();
    }

    /**
     * Listener adds go straight to the copy-on-write sets. A listener added after a notification
     * is posted, but before it runs, still receives it, because the Runnables read the sets when
     * they run.
     */
    @Override
    public final void addListener(final PowerControl.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public final void addModeListener(final KickrCapability.ModeListener listener) {
        modeListeners.add(listener);
    }

    @Override
    public final void addSpinDownListener(final SpinDownControl.SpinDownListener listener) {
        spinDownListeners.add(listener);
    }

    /**
     * Empties all three listener sets, so notifications already posted but not yet run then find
     * no listeners.
     */
    @Override
    protected final void clearListeners() {
        listeners.clear();
        spinDownListeners.clear();
        modeListeners.clear();
    }

    /**
     * Static and log-only: factory calibration results are kept in trainerState by processPacket
     * but reach no listener.
     */
    private static void notifyFactoryCalibrate(final boolean success,
                                               final int strainTicks) {
        log.debug("notifyFactoryCalibrateResponse", success, strainTicks);
    }

    /**
     * Each notify helper follows the same pattern: log, post nothing when the target set is empty,
     * and otherwise post a Runnable that iterates the set when it runs. The Runnable captures the
     * final arguments, so on failure a null reading reaches listeners as it is.
     */
    private void notifyReadAccelerometerResponse(final boolean success, final
    TrainerFeatures.Accelerometer accelerometerReading) {
        log.debug("notifyReadAcceleromoterResponse", success, accelerometerReading);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final PowerControl.Listener listener : listeners) {
                        listener.onReadAccelerometerResponse(success, accelerometerReading);
                    }
                }
            });
        }
    }

    private void notifyReadCalibrationResponse(final boolean success, final
    TrainerFeatures.Calibration calibrationReading) {
        log.debug("notifyReadCalibrationResponse", success, calibrationReading);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final PowerControl.Listener listener : listeners) {
                        listener.onReadCalibrationResponse(success, calibrationReading);
                    }
                }
            });
        }
    }

    private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int capabilities) {
        log.debug("notifyReadDeviceCapabilitiesResponse", success, capabilities);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final PowerControl.Listener listener : listeners) {
                        listener.onReadDeviceCapabilitiesResponse(success, capabilities);
                    }
                }
            });
        }
    }

    private void notifyReadDeviceInfoResponse(final boolean success,
                   final TrainerFeatures.DeviceInfo deviceInfo) {
        log.debug("notifyReadDeviceInfoResponse", success, deviceInfo);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final PowerControl.Listener listener : listeners) {
                        listener.onReadDeviceInfoResponse(success, deviceInfo);
                    }
                }
            });
        }
    }

    /**
     * Mode reads and set-mode responses go to the mode listeners, not to the PowerControl
     * listeners.
     */
    private void notifyReadModeResponse(final boolean success, final Mode mode) {
        log.debug("notifyReadModeResponse", success, mode);
        if (!modeListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final KickrCapability.ModeListener listener : modeListeners) {
                        listener.onReadModeResponse(success, mode);
                    }
                }
            });
        }
    }

    private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
        log.debug("notifyReadTemperatureResponse", success, temperature);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final PowerControl.Listener listener : listeners) {
                        listener.onReadTemperatureResponse(success, temperature);
                    }
                }
            });
        }
    }

    private void notifySetBikeTrainerModeResponse(final boolean success, final Mode mode) {
        log.debug("notifySetBikeTrainerModeResponse", success, mode);
        if (!modeListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final KickrCapability.ModeListener listener : modeListeners) {
                        listener.onSetBikeTrainerModeResponse(success, mode);
                    }
                }
            });
        }
    }

    private void notifySetGradeResponse(final boolean success) {
        log.debug("notifySetGradeResponse", success);
        if (!modeListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final KickrCapability.ModeListener listener : modeListeners) {
                        listener.onSetGradeResponse(success);
                    }
                }
            });
        }
    }

    private void notifySetRollingResistanceResponse(final boolean success) {
        log.debug("notifySetRollingResistanceResponse", success);
        if (!modeListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final KickrCapability.ModeListener listener : modeListeners) {
                        listener.onSetRollingResistanceResponse(success);
                    }
                }
            });
        }
    }

    /**
     * reason is the Outcome value chosen in processPacket: NO_RESULT for an all-zero result,
     * FAILED for a rejected start.
     */
    private void notifySpindownFailed(final int reason) {
        log.debug("notifySpindownFailed");
        if (!spinDownListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final SpinDownControl.SpinDownListener listener : spinDownListeners) {
                        listener.onSpindownFailed(reason);
                    }
                }
            });
        }
    }

    /**
     * Mutable state guarded by its own monitor. Plain fields hold the latest successful read
     * packets and the spindown status. StagedValue fields hold targets that the send methods set
     * pending and processPacket later commits or resets.
     */
    static final class TrainerState {
        FactoryCalibratePacket factoryCalibrationReading;
        ReadAccelerometerPacket accelerometerReading;
        ReadCalibrationPacket calibrationReading;
        ReadDeviceCapabilitiesPacket capabilitiesReading;
        ReadDeviceInfoPacket deviceInfoReading;
        ReadTemperaturePacket temperatureReading;
        SerialNumberPacket serialNumberPacket;
        SpinDownResult spinDownResult;
        boolean spinningDown;
        /**
         * Starts null and is assigned only by a successful mode read or set-mode response.
         */
        KickrCapability.Mode mode;

        final StagedValue<Integer> ergTarget = new StagedValue<>();
        final StagedValue<Float> resistanceTarget = new StagedValue<>();
        final StagedValue<Float> grade = new StagedValue<>();
        final StagedValue<Float> simCrr = new StagedValue<>();
        final StagedValue<Float> simWeight = new StagedValue<>();
        final StagedValue<Float> simWindResistance = new StagedValue<>();
        final StagedValue<Float> simWindSpeed = new StagedValue<>();
        final StagedValue<Float> simSlope = new StagedValue<>();
        final StagedValue<Integer> standardTarget = new StagedValue<>();
        final StagedValue<Float> tempSlope = new StagedValue<>();
        final StagedValue<Float> wheelCircumference = new StagedValue<>();
    }

    /**
     * Immutable record of one spindown response, plus the serial number and firmware revision read
     * at that time. The private constructor means only WahooPowerTrainer builds it.
     */
    static final class SpinDownResult {
        final int offset;
        final float temperature;
        final float time;

        final String version;
        final String serial;

        private SpinDownResult(final int offset, final float temperature,
                               float time, String version, String serial) {
            this.offset = offset;
            this.temperature = temperature;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        /**
         * Used by the debug log in processPacket when completion is reported.
         */
        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("SpinDownResultImplem [offset=");
            sb.append(offset);
            sb.append(", temp=");
            sb.append(temperature);
            sb.append(", time=");
            sb.append(time);
            sb.append(", version=");
            sb.append(version);
            sb.append(", serial=");
            sb.append(serial);
            sb.append("]");
            return sb.toString();
        }
    }
}
