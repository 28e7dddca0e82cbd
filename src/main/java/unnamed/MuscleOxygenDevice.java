/*
 * Connects a muscle oxygen sensor through MuscleOxygenPcc and turns its data pages into
 * MuscleOxygenPacket events. The constructor builds three helpers and the pcc; connect registers
 * the helpers; onContextReady starts the pcc and later reports it through onRequestResult from a
 * posted task. Commands to the sensor go through a queue in commandState that keeps at most one
 * command in flight: sendCommand appends, processCommandQueue moves the head into current and
 * sends it, and the pcc's acknowledgement callbacks advance, resend, park or clear the queue. Data
 * pages can themselves queue STOP_SESSION or SET_TIME. Every read or write of commandState happens
 * while holding its monitor.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class MuscleOxygenDevice extends BaseAntPluginSensor {

    private final Logger logger;

    private final SaturatedHemoglobinHandler sessionHandler;
    private final HemoglobinConcentrationHandler statusHandler;
    private final MuscleOxygenSessionStateControl pageHandler2;

    private final MuscleOxygenPcc pcc;

    /**
     * The helpers share sensorCallbacks, and the pcc is given deviceStateReceiver and
     * dataListener, so pages and acknowledgement results arrive in dataListener below.
     */
    protected MuscleOxygenDevice(Context context, SensorConnectionParams connectionParams,
                       DeviceBase.DeviceCallback callback) {
        super(context, connectionParams, callback);

        logger = new Logger("ANTDeviceMuscleOxygen:" + connectionParams.deviceNumber);

        sessionHandler = new SaturatedHemoglobinHandler(this.sensorCallbacks);
        statusHandler = new HemoglobinConcentrationHandler(this.sensorCallbacks);
        pageHandler2 = new MuscleOxygenSessionStateControl(this.sensorCallbacks);

        pcc = new MuscleOxygenPcc(context, connectionParams, this.deviceStateReceiver, this.dataListener);
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public void connect() {
        logger.verbose("init");
        super.connect();

        // Helpers are registered only after super.connect has run.
        registerHelper(this.sessionHandler);
        registerHelper(this.statusHandler);
        registerHelper(this.pageHandler2);
    }

    @Override
    protected void onContextReady(Context context) {
        logger.debug("requestAccess");
        this.pcc.start();
        // The session-state helper gets this device once the pcc has been started.
        this.pageHandler2.setSessionState(this);

        // onRequestResult runs from a posted task, after onContextReady has returned.
        LogHandler.create("").post(new Runnable() {
            @Override
            public void run() {
                pcc.getCurrentDeviceState();
                final RequestAccessResult result = RequestAccessResult.SUCCESS;
                onRequestResult(pcc);
            }
        });
    }

    /**
     * Pairs a command with the time it was queued. equals compares the command by identity and the
     * timestamp with equals, and hashCode mixes the same two fields with a factor of 31, so equal
     * requests hash alike.
     */
    static final class CommandRequest {

        final MuscleOxygenCommandsPage.CommandId command;

        final Timestamp2 timestamp;

        CommandRequest(MuscleOxygenCommandsPage.CommandId command, Timestamp2 timestamp) {
            this.command = command;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "CommandRequest{" +
                    "command=" + command +
                    ", timestamp=" + timestamp +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this != o) {
                if ((o == null) || (getClass() != o.getClass())) {
                    result = false;
                } else {
                    final CommandRequest that = (CommandRequest) o;

                    if (this.command != that.command) {
                        result = false;
                    } else if (!this.timestamp.equals(that.timestamp)) {
                        result = false;
                    }
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result;

            result = this.command.hashCode();
            result = (31 * result) + this.timestamp.hashCode();

            return result;
        }
    }

    /**
     * Looks at the in-flight command first and then every pending one. It takes the commandState
     * monitor, which callers already holding it can re-enter.
     */
    private boolean hasQueuedCommand(final MuscleOxygenCommandsPage.CommandId commandToSearchFor) {
        synchronized (commandState) {
            if ((commandState.current != null) &&
                    (commandState.current.command == commandToSearchFor)) {
                return true;
            }

            final Iterator<CommandRequest> iterator = commandState.pending.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().command == commandToSearchFor) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The started flag changes when the command is queued, not when the sensor acknowledges it.
     * For example, queuing START_SESSION sets started to true at once, so valid readings that
     * arrive before the acknowledgement no longer trigger a STOP_SESSION.
     */
    public void sendCommand(MuscleOxygenCommandsPage.CommandId command) {
        final Timestamp2 timestamp = Timestamp2.now();
        logger.verbose("sendCommand", command, timestamp);

        synchronized (commandState) {
            if (command == MuscleOxygenCommandsPage.CommandId.START_SESSION) {
                logger.verbose("sendCommand State=STARTED");
                commandState.started = true;

            } else if (command == MuscleOxygenCommandsPage.CommandId.STOP_SESSION) {
                logger.verbose("sendCommand State=NOT STARTED");
                commandState.started = false;
            }

            commandState.pending.add(new CommandRequest(command, timestamp));
            processCommandQueue();
        }
    }

    /**
     * Keeps at most one command in flight: while current is set, new commands wait in pending in
     * arrival order until a SUCCESS acknowledgement clears current. An empty pending list leaves
     * everything as it is.
     */
    private void processCommandQueue() {
        synchronized (commandState) {
            logger.verbose("processCommand Queued commands: ", commandState.pending);

            if (commandState.current != null) {
                logger.info("processCommand Already processing a command:", commandState.current);

            } else if (commandState.pending.size() == 0) {
                logger.verbose("processCommand No commands to be processed");

            } else {
                commandState.current = commandState.pending.remove(0);
                logger.info("processCommand Grabbed next command for sending:", commandState.current);

                sendProcessingCommandRequest();
            }
        }
    }

    /**
     * Sends current without clearing it, so the same method serves the first send, the retry after
     * FAIL_NO_ACK and the resend after unblocking. Commands other than SET_TIME keep their queued
     * timestamp across every retry.
     */
    private void sendProcessingCommandRequest() {
        synchronized (commandState) {
            if (commandState.current == null) {
                logger.error("sendProcessingCommandRequest processingCommandRequest null");

            } else {
                MuscleOxygenCommandsPage.CommandId command = commandState.current.command;

                // SET_TIME always carries the current time
                final Timestamp2 timestamp = command == MuscleOxygenCommandsPage.CommandId.SET_TIME
                        ? Timestamp2.now() : commandState.current.timestamp;

                logger.info("sendProcessingCommandRequest:", command, timestamp);

                final MuscleOxygenCommandsPage page = new MuscleOxygenCommandsPage(command, timestamp);

                pcc.sendCommandPage(page);
            }
        }
    }

    /**
     * Used on CANCELLED: drops the in-flight and pending commands but leaves the blocked and
     * started flags unchanged.
     */
    private void clearCommands() {
        logger.verbose("clearCommands");
        synchronized (commandState) {
            commandState.current = null;
            commandState.pending.clear();
        }
    }

    private final CommandState commandState = new CommandState();
    /**
     * current is the command awaiting acknowledgement, pending holds later ones in order, blocked
     * records a FAIL_BLOCKED result until onReadyToSend, and started follows the last
     * START_SESSION or STOP_SESSION queued.
     */
    final class CommandState {
        CommandRequest current = null;
        final List<CommandRequest> pending = new LinkedList<CommandRequest>();
        boolean blocked = false;
        boolean started = false;
    }

    private final MuscleOxygenPcc.MuscleOxygenListener dataListener = new MuscleOxygenPcc.MuscleOxygenListener() {
        @Override
        public void onPage(MuscleOxygenPage page) {
            logger.debug("onNewDataPage", page);

            switch (page.getPageType()) {
                case MUSCLE_OXYGEN_DATA: {
                    final MuscleOxygenDataPage dataPage = (MuscleOxygenDataPage) page;

                    // A reading that is not INVALID while started is false queues STOP_SESSION,
                    // unless a START_SESSION or STOP_SESSION is already in flight or pending. That
                    // check keeps a stream of such pages from queuing one STOP per page.
                    if (dataPage.currentSaturatedHemoglobinPercentState != MuscleOxygenDataPage.ReadingState.INVALID) {
                        synchronized (commandState) {
                            if (!commandState.started) {
                                logger.verbose("internalProcessDeviceTypeSpecificPage Valid reading while NOT STARTED");

                                if (hasQueuedCommand(MuscleOxygenCommandsPage.CommandId.STOP_SESSION) ||
                                        hasQueuedCommand(MuscleOxygenCommandsPage.CommandId.START_SESSION)) {
                                    logger.verbose("internalProcessDeviceTypeSpecificPage START/STOP already requested");
                                } else {
                                    logger.verbose("internalProcessDeviceTypeSpecificPage No START/STOP request in queue, sending STOP");
                                    sendCommand(MuscleOxygenCommandsPage.CommandId.STOP_SESSION);
                                }
                            }
                        }
                    }

                    // SET_TIME is queued each time a page carries this notification, with no check
                    // for one already queued.
                    if (dataPage.notifications.contains(MuscleOxygenDataPage.Notification.UTC_TIME_REQUIRED)) {
                        sendCommand(MuscleOxygenCommandsPage.CommandId.SET_TIME);
                    }

                    // Both quality values come from toReadingQuality, and the packet is sent
                    // whatever their quality is.
                    final ReadingQuality hemoglobinQuality = MuscleOxygenDevice.toReadingQuality(dataPage.totalHemoglobinConcentrationState);
                    final Double hemoglobinConcentration = dataPage.totalHemoglobinConcentration;
                    final ReadingQuality saturatedHemoglobinQuality = MuscleOxygenDevice.toReadingQuality(dataPage.currentSaturatedHemoglobinPercentState);
                    final Double saturatedHemoglobinPercent = dataPage.currentSaturatedHemoglobinPercent;

                    onEvent(new MuscleOxygenPacket(hemoglobinQuality, hemoglobinConcentration,
                                saturatedHemoglobinQuality, saturatedHemoglobinPercent));
                    break;
                }
            }
        }

        @Override
        public void onAckResult(AntCustomDevice.AckResult result) {
            logger.verbose("onAcknowledgedDataRequestResult", result);

            switch (result) {
                case SUCCESS:
                    logger.info("onAcknowledgedDataRequestResult Move to the next command (if any)", result);

                    synchronized (commandState) {
                        logger.info("processNextCommand Finished processing", commandState.current);

                        commandState.current = null;
                        processCommandQueue();
                    }
                    break;

                case FAIL_NO_ACK:
                    logger.info("onAcknowledgedDataRequestResult Try the current command again", result);

                    sendProcessingCommandRequest();
                    break;

                case FAIL_BLOCKED:
                    logger.info("onAcknowledgedDataRequestResult Wait for state change to unblock", result);

                    synchronized (commandState) {
                        commandState.blocked = true;
                        logger.info("onAcknowledgedDataRequestResult Set acknowledgedMessageBlocked true");
                    }
                    break;

                case FAIL_EXISTING_ACK_PENDING:
                    throw new AssertionError(result);

                case CANCELLED:
                    logger.info("onAcknowledgedDataRequestResult Clearing all command requests");

                    synchronized (commandState) {
                        // Java monitors are re-entrant, so clearCommands can take the commandState
                        // monitor again here.
                        clearCommands();
                    }
                    break;
            }
        }

        @Override
        public void onReadyToSend() {
            logger.verbose("onCanSendAcknowledgedData");
            synchronized (commandState) {
                logger.verbose("onCanSendAcknowledgedData acknowledgedMessageBlocked =",
                        commandState.blocked);

                // A resend happens only if a FAIL_BLOCKED result came before; otherwise this
                // readiness callback changes nothing.
                if (commandState.blocked) {
                    commandState.blocked = false;

                    logger.info("onCanSendAcknowledgedData Set acknowledgedMessageBlocked false");
                    sendProcessingCommandRequest();
                }
            }
        }
    };

    /**
     * Maps each reading state to the reading quality of the same name; any other state throws an
     * AssertionError.
     */
    private static ReadingQuality toReadingQuality(MuscleOxygenDataPage.ReadingState state) {
        final ReadingQuality result;

        switch (state) {
            case VALID:
                result = ReadingQuality.VALID;
                break;
            case AMBIENT_LIGHT_TOO_HIGH:
                result = ReadingQuality.AMBIENT_LIGHT_TOO_HIGH;
                break;
            case INVALID:
                result = ReadingQuality.INVALID;
                break;
            default:
                throw new AssertionError("Unhandled value" + state);
        }

        return result;
    }
}
