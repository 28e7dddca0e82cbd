/*
 * Drives the activity-type and activity-calibration exchanges over a control-point characteristic
 * and reports their results to listeners. onDeviceConnected registers the capability and asks the
 * device for its activity type. Every reply arrives through processPacket, which updates the
 * shared activityControlState under its lock, reconfigures speed/cadence notifications through
 * applySensorSettings and posts listener callbacks to handler. An X_COUNTING calibration read or
 * write spans two packets, so the first reply triggers a second request and the multi-part state
 * stays set in between. timer bounds a pending exchange: it is restarted for each follow-up
 * request, stopped when an exchange finishes, and its runnable clears stale state if no reply
 * comes.
 */
package unnamed;

import android.os.Build;

import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.Packet.PacketType;

public class ActivityControlHelper extends ControlPointHelper implements ActivityControlCapability
{
    private static final Logger log = new Logger("ActivityControl_Helper");

    /**
     * Listeners are called on handler, not on the thread that delivered the packet. The
     * copy-on-write set lets that iteration run while listeners are added or cleared.
     */
    final CopyOnWriteArraySet<ActivityControlListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Guards every field of ActivityControlState; the timer runnable and processPacket both take
     * this lock before touching it.
     */
    private final ActivityControlState activityControlState = new ActivityControlState();

    private final DelayedTask timer;


    public ActivityControlHelper(final ControlPointHost host, final CharacteristicType characteristic)
    {
        super(host, characteristic);

        // Timeout for a pending calibration exchange. The runnable locks activityControlState
        // because processPacket changes the same fields. It clears the write in progress if there
        // is one, otherwise the pending read, and stops the timer in every branch.
        timer = DelayedTask.create(1000, "ActivityControl_Helper", new Runnable()
        {
            @Override
            public final void run()
            {
                // Acts only once tickCount() exceeds 20; an earlier run does nothing and
                // leaves the timer running.
                if (timer.tickCount() > 20)
                {
                    synchronized (activityControlState)
                    {
                        if ( activityControlState.calibration != null)
                        {
                            activityControlState.calibration = null;
                        }
                        else if (activityControlState.pendingType != null)
                        {
                            activityControlState.pendingType = null;
                            activityControlState.pendingData = null;
                        }
                        else
                            log.error("Unexpected timeout");

                        timer.stop();
                    }
                }
            }
        });
    }


    @Override
    protected final void onDeviceConnected()
    {
        super.onDeviceConnected();

        if (FeatureSupport.isEnabled(FeatureSupport.Feature.CAPABILITY_ACTIVITY_CONTROL))
        {
            // Only a TICKR X host registers the capability and is sent the request; any other mode
            // logs an error. The reply is handled in the TXCPR_GetActivityTypePacket case of
            // processPacket.
            if (getHost().getMode() == ProductType.WAHOO_TICKR_X)
            {
                registerCapability(CapabilityType.ActivityControl);

                log.debug("sendGetActivityType");
                writeDefaultByte(GetActivityTypePacket.getCode(), PacketType.TXCPR_GetActivityTypePacket).isOk();
            }
            else
                log.error("onDeviceConnected not a tickrx");
        }
        else
            log.debug("onDeviceConnected feature not enabled");
    }

    @Override
    public final void processPacket(Packet packet)
    {
        switch (packet.type)
        {
            case TXCPR_GetActivityTypePacket:
            {
                synchronized (activityControlState)
                {
                    final GetActivityTypePacket response = (GetActivityTypePacket) packet;

                    // On failure activityType keeps its earlier value and the notification
                    // settings are left as they were.
                    if (response.rspCode.isSuccess())
                    {
                        activityControlState.activityType = response.activityType;
                        notifyGetActivityType(true, activityControlState.activityType);
                        applySensorSettings();
                    }
                    else
                        notifyGetActivityType(false, null);
                }
                break;
            }
            case TXCPR_SetActivityTypePacket:
            {
                synchronized (activityControlState)
                {
                    final SetActivityTypePacket response = (SetActivityTypePacket) packet;
                    final DataMode requested = response.requestedType;
                    // The device's actual type is stored even when rspCode reports failure, and
                    // applySensorSettings then runs on it. The notification settings therefore
                    // follow what the device reports rather than what was requested.
                    activityControlState.activityType = response.actualType;

                    // result, requested and actual are captured as finals so the posted Runnable
                    // reports this reply even if a later packet changes the state before handler
                    // runs it.
                    final boolean result = response.rspCode.isSuccess();
                    final DataMode actual = activityControlState.activityType;

                    log.debugIf(result, "notifySetActivityType", result, requested, actual);

                    if (!listeners.isEmpty())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                for (ActivityControlListener l : listeners)
                                {
                                    l.onSetActivityType(result, requested, actual);
                                }
                            }
                        });
                    }

                    applySensorSettings();
                }
                break;
            }
            case TXCPR_GetActivityCalibrationPacket:
            {
                synchronized (activityControlState)
                {
                    final GetActivityCalibrationPacket response = (GetActivityCalibrationPacket) packet;
                    // done stays true unless a follow-up read was sent. When true, the pending
                    // read is cleared and the timer stopped, including when the reply matched no
                    // pending read.
                    boolean done = true;

                    if (activityControlState.pendingType != null)
                    {
                        final DataMode activityType = response.activityType;

                        if (response.rspCode.isSuccess())
                        {
                            switch (activityType)
                            {
                                case RUNNING:
                                {
                                    // A null from fromData is reported to listeners as a failed
                                    // read.
                                    final RunningCalibration data = RunningCalibration.fromData(response.data);
                                    if (data != null)
                                    {
                                        log.debug("processPacket run calib data ok", data);
                                        notifyGetActivityCalibration(true, activityType, data);
                                    }
                                    else
                                    {
                                        log.error("processPacket failed to decode run calib data", response);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;
                                }
                                case X_COUNTING: // usually requires multiple reads
                                {
                                    // Parts are numbered from 0. Part 0 is held in pendingData and
                                    // the same request is sent again, and parse joins the next
                                    // reply, part 1, with the stored part 0. Example: replies with
                                    // index 0 then 1 yield one CalibrationDataXCount, while a
                                    // reply with index 2 reports failure and ends the read.
                                    final int part = response.calibrationIndex;
                                    if (part == 0)
                                    {
                                        activityControlState.pendingData = response.data;

                                        // If this write fails, failure is reported and done stays
                                        // true, so the half-read data is discarded.
                                        if (writeDefaultBytes(GetActivityCalibrationPacket.encodeRequest(activityType), PacketType.TXCPR_GetActivityCalibrationPacket).isOk())
                                        {
                                            done = false;
                                            log.debug("processPacket requesting xcount calib data part 1");
                                        }
                                        else
                                        {
                                            log.error("processPacket failed to request xcount calib data part 1");
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }
                                    }
                                    else if (part == 1)
                                    {
                                        final CalibrationDataXCount data = CalibrationDataXCount.parse(activityControlState.pendingData, response.data);

                                        log.debug("processPacket xcount calib data ok", data);

                                        notifyGetActivityCalibration(true, activityType, data);
                                    }
                                    else
                                    {
                                        log.error("processPacket unexpected XCount part", part);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;
                                }
                                // Activity types other than RUNNING and X_COUNTING have no read
                                // path here and are reported as failures.
                                default:
                                {
                                    log.error("processPacket unexpected calib activity type", response);
                                    notifyGetActivityCalibration(false, activityType, null);
                                }
                            }
                        }
                        else
                        {
                            log.error("processPacket device responded error", response);
                            notifyGetActivityCalibration(false, activityType, null);
                        }
                    }
                    else
                    {
                        // A reply with no pending read is only logged; listeners hear nothing of
                        // it.
                        log.error("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    }

                    if (done)
                    {
                        activityControlState.pendingType = null;
                        activityControlState.pendingData = null;

                        timer.stop();
                    }
                    else
                    {
                        // Stopping and starting again makes the timeout count from the follow-up
                        // request instead of the first one.
                        timer.stop();
                        timer.start();
                    }
                }
                break;
            }
            case TXCPR_SetActivityCalibrationPacket:
            {
                synchronized (activityControlState)
                {
                    final SetActivityCalibrationPacket response = (SetActivityCalibrationPacket) packet;
                    boolean done = true;

                    // A response is matched to the write in progress by the type of
                    // activityControlState.calibration.
                    if (activityControlState.calibration != null)
                    {
                        // A RunningCalibration write finishes with its single reply. A calibration
                        // of any other CalibrationPart type ends the write with no notification.
                        if (activityControlState.calibration instanceof RunningCalibration)
                        {
                            notifySetActivityCalibration(response.rspCode.isSuccess(), response.activityType);
                        }
                        else if (activityControlState.calibration instanceof CalibrationDataXCount)
                        {
                            // A value of 0 acknowledges part 0, so part 1 of the same calibration
                            // is written with index 1 and the write stays pending. Any other value
                            // is the final reply, and its rspCode decides the result.
                            if (response.value == 0)
                            {
                                // first chunk done, send second

                                final byte[] data = activityControlState.calibration.toBytes(1);
                                // If this write fails, failure is reported and the calibration is
                                // cleared.
                                if (writeDefaultBytes(SetActivityCalibrationPacket.encodeRequest(DataMode.X_COUNTING, 1, data), PacketType.TXCPR_SetActivityCalibrationPacket).isOk())
                                    done = false;
                                else
                                    notifySetActivityCalibration(false, DataMode.X_COUNTING);
                            }
                            else
                            {
                                notifySetActivityCalibration(response.rspCode.isSuccess(), DataMode.X_COUNTING);
                            }
                        }
                    }
                    else
                    {
                        log.error("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                    }

                    if (done)
                    {
                        activityControlState.calibration = null;

                        timer.stop();
                    }
                    else
                    {
                        // The timer is restarted for the same reason as after a follow-up
                        // calibration read request.
                        timer.stop();
                        timer.start();
                    }
                }
                break;
            }
            case TXCPR_ResetActivityCalibrationPacket:
            {
                // Handled outside the activityControlState lock, since it changes no stored state.
                final ResetActivityCalibrationPacket response = (ResetActivityCalibrationPacket) packet;
                final boolean result = response.rspCode.isSuccess();
                final DataMode activityType = response.activityType;

                log.debug("notifyResetActivityCalibration", result, activityType);

                if (!listeners.isEmpty())
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            for (ActivityControlListener l : listeners)
                            {
                                l.onResetActivityCalibration(result, activityType);
                            }
                        }
                    });
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }


    /**
     * On API level 18 or lower, switches the device's notifications so only the speed/cadence
     * measurement matching the activity stays on. The cycling types enable the cycling
     * measurement, the running types enable the running one, and the other listed types disable
     * both. Example: RUNNING turns the cycling measurement off, then the running one on. A
     * DataMode value not listed here leaves the settings unchanged, and on newer API levels
     * nothing is done.
     */
    private void applySensorSettings()
    {
        if (Build.VERSION.SDK_INT <= 18)
        {
            final BleDevice device = getHost2().getCommandQueue();

            // activityType must not be null here, since switching on a null enum throws
            // NullPointerException. Callers hold the activityControlState lock.
            switch (activityControlState.activityType)
            {
                case CYCLING:
                case INDOOR_CYCLING:
                {
                    device.setNotif(CharacteristicType.RUN_SPEED_CADENCE_MEASUREMENT, false);
                    device.setNotif(CharacteristicType.CYC_SPEED_CADENCE_MEASUREMENT, true);
                    break;
                }
                case RUNNING:
                case RUNNING_FILTERED:
                {
                    device.setNotif(CharacteristicType.CYC_SPEED_CADENCE_MEASUREMENT, false);
                    device.setNotif(CharacteristicType.RUN_SPEED_CADENCE_MEASUREMENT, true);
                    break;
                }
                case ELLIPTICAL:
                case NONE:
                case SWIMMING:
                case X_COUNTING:
                {
                    device.setNotif(CharacteristicType.CYC_SPEED_CADENCE_MEASUREMENT, false);
                    device.setNotif(CharacteristicType.RUN_SPEED_CADENCE_MEASUREMENT, false);
                    break;
                }
            }
        }
    }

    /**
     * Returns only whether the request write was accepted. The device's answer comes later as a
     * TXCPR_SetActivityTypePacket and reaches listeners through onSetActivityType.
     */
    @Override
    public final boolean setActivityType(final DataMode activityType)
    {
        log.debug("sendSetActivityType", activityType);
        return writeDefaultBytes(SetActivityTypePacket.encodeRequest(activityType), PacketType.TXCPR_SetActivityTypePacket).isOk();
    }

    @Override
    public final void addListener(final ActivityControlListener listener)
    {
        listeners.add(listener);
    }

    @Override
    protected final void clearListeners()
    {
        listeners.clear();
    }

    /**
     * Each notify method skips the post when no listener is registered and otherwise iterates the
     * listeners on handler. A listener added after the post but before it runs is still called.
     */
    private void notifyGetActivityCalibration(final boolean result, final DataMode activityType, final CalibrationPart data)
    {
        log.debugIf(result, "notifyGetActivityCalibration", result, data);

        if (!listeners.isEmpty())
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    for (ActivityControlListener l : listeners)
                    {
                        l.onGetActivityCalibration(result, activityType, data);
                    }
                }
            });
        }
    }

    private void notifyGetActivityType(final boolean result, final DataMode activityType)
    {
        log.debugIf(result, "notifyGetActivityType", result, activityType);

        if (!listeners.isEmpty())
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    for (ActivityControlListener l : listeners)
                    {
                        l.onGetActivityType(result, activityType);
                    }
                }
            });
        }
    }

    private void notifySetActivityCalibration(final boolean result, final DataMode activityType)
    {
        // Unlike the other notify methods, this logs at debug level for failures too.
        log.debug("notifySetActivityCalibration", result, activityType);

        if (!listeners.isEmpty())
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    for (ActivityControlListener l : listeners)
                    {
                        l.onSetActivityCalibration(result, activityType);
                    }
                }
            });
        }
    }


    /**
     * Per-exchange state, read and written only while its own lock is held.
     */
    static final class ActivityControlState
    {
        /**
         * Last activity type the device reported. It is null until the first successful get reply
         * or any set reply arrives, and applySensorSettings relies on it being set.
         */
        DataMode activityType;

        /**
         * The calibration being written. Non-null means a set-calibration exchange is in progress,
         * and its class selects how the replies are handled.
         */
        CalibrationPart calibration;

        // X-Count calibration data is split across two reads
        DataMode pendingType;

        /**
         * Holds part 0 of an X_COUNTING calibration read until part 1 arrives; it is cleared with
         * pendingType when the read ends or times out.
         */
        byte[] pendingData;
    }
}
