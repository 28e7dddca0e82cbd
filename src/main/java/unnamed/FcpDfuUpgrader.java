/*
 * Drives a firmware upgrade of a connected device as an event-driven state machine. Callbacks for
 * connection changes, response packets, download progress, a periodic timer and user requests each
 * become an UpgradeEvent, which handleEvent passes to the current UpgradeState while holding the
 * sharedState lock. A run goes from ready, through an optional download, a go-to-DFU command, a
 * reboot and a wait for the DFU characteristics, then start, init, a tick-paced stream of 20-byte
 * data writes, and receive and validate commands, and ends in a recovery step that returns to
 * ready. Each state's constructor sends that step's command and restarts the timer, and one
 * UpgradeSession carries the image, downloader and retry count from state to state.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.DfuControlPacket.DfuOpCode;
import unnamed.DfuControlResponsePacket.DfuStatus;
import unnamed.BootloaderCommand.CommandCode;
import unnamed.UpgradeStatus.StatusCode;
import unnamed.Packet.PacketType;

/**
 * Runs the firmware upgrade over the firmware control point as a state machine:
 * download the image, switch the device to Nordic DFU mode, flash the image, validate it and leave DFU mode.
 */
public final class FcpDfuUpgrader extends AbstractFirmwareControlPointHelper {
    /**
     * Static so that the static readFirmwareData can log through the same tag as the states.
     */
    public static final Logger log = new Logger("FCP_HelperGen3");
    /**
     * Single lock for the whole machine. handleEvent holds it for the full onEvent call, and the
     * getters and setState take it too. Java monitors are reentrant, so a state can call setState
     * or read a characteristic from inside its own onEvent without blocking.
     */
    private final SharedState sharedState = new SharedState();
    private final Context context;
    private final BluetoothToggler bluetoothToggler;

    /**
     * Each firing becomes a timer_tick event. States compare timer.getStage() with counts such as
     * 1, 5, 30 and 60, which rely on the reset done in every UpgradeState constructor. At the
     * default 1000 ms period, 30 stages is about 30 seconds.
     */
    private final DelayedTask timer = DelayedTask.create(
            1000, "FCP_HelperGen3",
            new Runnable() {
                @Override
                public void run() {
                    // Goes through handleEvent so that ticks are serialized with every other event
                    // under the sharedState lock.
                    handleEvent(UpgradeEvent.timer_tick);
                }
            });

    /**
     * Sequence number passed with each write to the DFU data characteristic.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);


    /**
     * Final result of one run, passed to the outcome constructor of ReadyState. That constructor
     * stores result in sharedState.failure and sends the constant's name to analytics. Several
     * constants share a status code, so only the name tells where the run ended; for example,
     * CMD_STARTDFU_FAILED and CMD_STARTDFU_FAILED_FLASH both map to DEVICE_ERROR.
     */
    enum Outcome {
        CANCEL_DOWNLOADING(StatusCode.USER_CANCELLED),
        CANCEL_FLASHING(StatusCode.USER_CANCELLED),
        CANCEL_RESTARTING(StatusCode.USER_CANCELLED),
        CANCEL_WAITING_DFU(StatusCode.USER_CANCELLED),
        CANCEL_WAITING_RSP(StatusCode.USER_CANCELLED),
        CMD_GOTODFU_FAILED(StatusCode.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(StatusCode.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED(StatusCode.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(StatusCode.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED(StatusCode.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(StatusCode.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT(StatusCode.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(StatusCode.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED(StatusCode.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(StatusCode.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(StatusCode.DEVICE_TIMEOUT),
        CMD_VALIDATE_CRC_FAILED(StatusCode.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(StatusCode.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(StatusCode.DEVICE_TIMEOUT),
        DFU_MODE_FAILED(StatusCode.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(StatusCode.DEVICE_NO_DFU_MODE),
        DISCON_DOWNLOADING(StatusCode.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(StatusCode.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(StatusCode.DEVICE_CONNECTION_ERROR),
        DOWNLOAD_CONNECTION_ERR(StatusCode.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(StatusCode.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(StatusCode.DOWNLOAD_CONNECTION_ERROR),
        FW_FILE_ERROR(StatusCode.FIRMWARE_PARSE_ERROR),
        SUCCESS(StatusCode.SUCCESS);
        final StatusCode result;

        Outcome(StatusCode result) {
            this.result = result;
        }

        /**
         * Decides in ReadyState between reporting 100 percent flash progress and posting an
         * interrupt named after the status code.
         */
        final boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * Events that drive the state machine from one state to another.
     */
    public enum UpgradeEvent {
        /**
         * objects[0] is the response Packet, already filtered to one of six types by
         * processPacket.
         */
        command_response_received,
        device_connected,
        device_disconnected,
        /**
         * objects[0] is the downloaded File.
         */
        download_complete,
        /**
         * objects[0] is an Outcome chosen by the download observer from the error kind.
         */
        download_failed,
        /**
         * objects[0] is the progress percent, boxed as an Integer.
         */
        download_progress,
        /**
         * objects[0] is the DFU control characteristic and objects[1] the DFU data characteristic.
         */
        nordic_characteristic_received,
        timer_tick,
        user_cancel,
        /**
         * objects[0] is the FirmwareFile to install.
         */
        user_upgrade
    }


    /**
     * The superclass is constructed first, and any characteristic type other than
     * FIRMWARE_CONTROL_POINT ends construction with an AssertionError. The last step installs an
     * idle ReadyState.
     */
    public FcpDfuUpgrader(Host host2, CharacteristicType fcpChar, Context context) {
        super(host2, fcpChar);
        this.context = context;
        // One toggler per helper, used by the restarting and recovering states after the device
        // disconnects.
        this.bluetoothToggler = new BluetoothToggler(context,100, "FCP_HelperGen3-Toggler");
        if(!fcpChar.equals(CharacteristicType.FIRMWARE_CONTROL_POINT)){
            throw new AssertionError("Incorrect characterisitc type "+fcpChar);
        }
        // handleEvent and isUpgradeActive dereference currentState, so a state must be installed
        // before any event can arrive. The one-argument ReadyState constructor sends no analytics
        // and no progress.
        setState(new ReadyState(new UpgradeSession()));
    }


    //
    // Public Interface (exposed by AbstractFirmwareControlPointHelper)
    //

    @Override
    public final void reset() {
        // A cancel is only a user_cancel event, and its effect depends on the state. READY and
        // RECOVERING ignore it, RESTARTING reboots the device, and the other states move to
        // recovery or to ready.
        log.debug("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public final boolean upgradeFirmware(FirmwareFile firmwareFile) {
        // True only when the ReadyState handler returns SUCCESS, meaning a local image was read
        // and go-to-DFU was sent, or a download started. A running upgrade answers
        // UPGRADE_ALREADY_IN_PROGRESS, and a null result from other states also gives false. True
        // means the run has started, not that it has finished.
        return handleEvent(UpgradeEvent.user_upgrade, firmwareFile) == StatusCode.SUCCESS;
    }

    @Override
    public final boolean isUpgradeActive() {
        // Only ReadyState answers false, so this reports whether any step of a run is in progress.
        synchronized (sharedState) {
            return sharedState.currentState.isActive();
        }
    }

    @Override
    protected final void onDeviceConnected() {
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected final void onDeviceNotConnected() {
        log.debug("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    public final void processPacket(Packet packet) {
        // Only the six DFU and go-to-DFU response types become events. Every other packet type is
        // dropped here, so the states never see it.
        switch (packet.type){
            case DFUCPR_StartDfuPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case FCPR_GoToDfuModePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                log.debug("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is registered by this class, so there is nothing to clear.
     */
    @Override
    protected final void clearListeners() {
    }


    //
    // State Machine implementation specific bits
    //


    /**
     * Data of one upgrade run, handed from state to state.
     */
    static final class UpgradeSession {
        /**
         * Created fresh for each run by ReadyState and shared by reference among all the states of
         * that run.
         */
        private UpgradeSession(){}
        /**
         * Set when a download starts and cleared when it completes. If it is still set when a run
         * ends, ReadyState cancels it.
         */
        FileDownloader downloader;
        /**
         * Set before the device is asked to enter DFU mode. FlashingState advances its offset in
         * place.
         */
        FirmwareImage firmware;
        /**
         * Counts device_connected events in WaitNordicCharState that arrive without DFU
         * characteristics. It allows five retries and is reported to analytics when the run ends.
         */
        int dfuMisses = 0;
    }

    /**
     * The current state and the DFU characteristics, guarded by this object's lock.
     */
    static final class SharedState {
        private SharedState(){}
        /**
         * controlChar and dataChar are filled by nordic_characteristic_received and cleared by the
         * ReadyState outcome constructor. RecoveringState checks controlChar for null to choose
         * between exit-DFU and reboot.
         */
        CharacteristicType controlChar;
        CharacteristicType dataChar;
        /**
         * Holds the status code of the last finished run, written by the ReadyState outcome
         * constructor.
         */
        StatusCode failure;
        /**
         * Never null after the outer constructor returns; only setState replaces it.
         */
        UpgradeState currentState;
    }

    private CharacteristicType getControlCharacteristic() {
        synchronized (sharedState) {
            return sharedState.controlChar;
        }
    }

    private CharacteristicType getDataCharacteristic() {
        synchronized (sharedState) {
            return sharedState.dataChar;
        }
    }

    /**
     * The varargs arrive as an array, and each state casts its elements by event type. The state's
     * StatusCode is returned; most events give null and only user_upgrade yields a code. Timer,
     * download observer, packet and connection callbacks all enter here.
     */
    public final StatusCode handleEvent(UpgradeEvent event, Object... objects) {
        // Mute timer event log to avoid spamming
        if(event != UpgradeEvent.timer_tick) {
            log.verbose("handleEvent", event);
        }
        synchronized (sharedState) { // prevent overlapping calls to a state's method
            return sharedState.currentState.onEvent(event, objects);
        }
    }

    /**
     * Called by states from inside onEvent, after the new state's constructor has already sent its
     * command and reset the timer. While that constructor runs, currentState is still the old
     * state.
     */
    private void setState(UpgradeState state) {
        synchronized (sharedState) {
            sharedState.currentState = state;
        }
    }

    /**
     * Reads the firmware file; its last two bytes hold the CRC of the image.
     */
    static FirmwareImage readFirmwareData(File file) {
        // Splits the file into an image and a two-byte CRC taken from its end.
        log.debug("readFirmwareData", file);
        byte[] data = FileHelper.readBytes(file);
        FirmwareImage firmwareImage;
        // More than two bytes are required so that the image keeps at least one byte. An
        // unreadable file, or one of two bytes or fewer, yields null and the caller reports
        // FW_FILE_ERROR.
        if (data != null && data.length > 2) {
            int crcOffset = data.length - 2;
            byte[] crc = {data[crcOffset], data[crcOffset + 1]};
            log.debug("readFirmwareData CRC", ByteUtils2.formatBytes(crc));
            // For a 10-byte file, the CRC is bytes 8 and 9 and the image is bytes 0 to 7, eight
            // bytes in all.
            byte[] image = Arrays.copyOfRange(data, 0, data.length - 2);
            firmwareImage = new FirmwareImage(image, crc);
        } else {
            log.error("readFirmwareData file read failed or file empty");
            firmwareImage = null;
        }
        return firmwareImage;
    }

    /**
     * Base class of the state machine states. Entering a state restarts the tick timer.
     */
    abstract class UpgradeState {
        /**
         * Same object as the previous state's, so data written by one state is seen by the next.
         */
        final UpgradeSession session;

        /**
         * Every state starts with a reset timer at 1000 ms, so tick counts are measured from
         * entering the state. FlashingState changes the period after this constructor returns.
         */
        public UpgradeState(UpgradeSession session, String nameOfState){
            log.debug("goto", nameOfState);
            log.info(nameOfState);
            this.session = session;
            timer.reset();
            timer.setPeriodMs(1000);
        }
        /**
         * Every state except ReadyState counts as an active upgrade.
         */
        public boolean isActive(){return true;}
        abstract StatusCode onEvent(UpgradeEvent event, Object[] objects);
    }



    /**
     * Reboots the device into DFU mode and waits for it to disconnect.
     */
    final class RestartingState extends UpgradeState {
        /**
         * Entered after a successful go-to-DFU response. It sends a reboot on the default
         * characteristic and then waits for the device to drop the connection.
         */
        public RestartingState(UpgradeSession session) {
            super(session, "RESTARTING");
            log.debug("rebooting");
            log.debug("sendRebootRequest");
            writeDefaultByte(CommandCode.REBOOT.code, PacketType.FCP_RebootPacket).isOk();
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade:
                    result = StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                // Sends the reboot again before ending the run with CANCEL_RESTARTING, so the
                // device is asked once more to restart.
                case user_cancel: {
                    log.debug("sendRebootRequest");
                    writeDefaultByte(CommandCode.REBOOT.code, PacketType.FCP_RebootPacket).isOk();
                    setState(new ReadyState(Outcome.CANCEL_RESTARTING, session));
                    break;
                }
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;
                // The disconnect means the reboot took effect. Pending commands are interrupted,
                // Bluetooth is toggled, and the machine waits for the device to return with its
                // DFU characteristics.
                case device_disconnected: {
                    log.debug("device_disconnected - toggling bluetooth");
                    host.getCommandQueue().interrupt(true, "FCP_HelperGen3 RESTARTING");
                    bluetoothToggler.toggle();
                    setState(new WaitNordicCharState(session));
                    break;
                }
                case command_response_received:
                    log.error("Unexpected event", event);
                    break;
                case nordic_characteristic_received:
                    log.error("Unexpected event", event);
                    break;
                // At stage 1, about a second after entry, the command queue is interrupted once.
                // Ticks never move this state on; only a cancel or a disconnect does.
                case timer_tick: {
                    long ticks = timer.getStage();
                    if (ticks == 1) {
                        log.debug("interupting after", ticks);
                        host.getCommandQueue().interrupt(true, "FCP_HelperGen3 RESTART TIMEOUT");
                    }
                    break;
                }
                // A connect before the disconnect is ignored, so the state keeps waiting for the
                // reboot.
                case device_connected:
                    log.info("Ignoring event", event);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }



    /**
     * Idle state between runs. The outcome constructor ends a run, and the one-argument
     * constructor is used only for the first state.
     */
    final class ReadyState extends UpgradeState {

        /**
         * Order of effects: clear the DFU characteristics, cancel any unfinished download of the
         * ending session, report the outcome to analytics, and stop the timer. It then reports 100
         * percent flash progress on success or posts an interrupt named after the failure status.
         */
        public ReadyState(Outcome finalState, UpgradeSession session) {
            super(new UpgradeSession(), "READY"); // the next upgrade starts with a fresh session
            log.debugIf(finalState.isSuccess(), "goto READY", finalState);
            synchronized (sharedState) {
                sharedState.failure = finalState.result;
                sharedState.controlChar = null;
                sharedState.dataChar = null;
            }
            // A set downloader means the run ended before the download completed, for example by
            // cancel, disconnect or a start failure. DownloadingState clears it on completion, so
            // a finished download is not cancelled.
            if (session.downloader != null) {
                session.downloader.cancel();
            }
            log.debug("goto READY dfuMisses=", session.dfuMisses);
            Analytics.sendFirmwareUpgradeResultDfu(context, host.getMode(), finalState.name(), session.dfuMisses);
            // No ticks are delivered while idle; if one arrives, it is logged as unexpected.
            timer.stop();
            if (finalState.isSuccess()) {
                notifyFirmwareFlashProgress(100, true);
            } else {
                postInterrupt(finalState.result.name());
            }
        }


        // Initial state, without an upgrade outcome to report.
        public ReadyState(UpgradeSession session) {
            // Keeps the given session and stops the timer that the base constructor reset. It
            // sends no analytics and no progress.
            super(session, "READY");
            timer.stop();
        }

        @Override
        public final boolean isActive() {
            return false;
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, final Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade: {
                    // objects[0] must be a FirmwareFile, or the cast throws.
                    FirmwareFile firmwareFile = (FirmwareFile) objects[0];
                    File file = firmwareFile.getFile(context, FirmwareFile.FirmwareFileKind.BIN);
                    // An existing local BIN file skips the download. Otherwise the file is fetched
                    // from its URL into the same path.
                    if (file.isFile()) {
                        FirmwareImage firmwareImage = readFirmwareData(file);
                        if (firmwareImage != null) {
                            session.firmware = firmwareImage;
                            // A local file counts as fully downloaded, so download progress goes
                            // straight to 100 before flashing progress starts at 0.
                            notifyFirmwareDownloadProgress(100, true);
                            notifyFirmwareFlashProgress(0, false);
                            log.debug("sendGoToNordicDfuModeRequest");
                            // The go-to-DFU command is written before the state change. The new
                            // state expects the matching FCPR response type and times out after 30
                            // ticks.
                            writeDefaultByte(CommandCode.GOTO_DFU_MODE.code, PacketType.FCP_GoToDfuModePacket).isOk();
                            setState(new WaitCommandResponseState(PacketType.FCPR_GoToDfuModePacket, session));
                            result = StatusCode.SUCCESS;
                        } else {
                            log.error("failed to read bytes from", file);
                            // An unreadable or too-short file ends the run at once. FILE_ERROR is
                            // returned, so upgradeFirmware answers false.
                            setState(new ReadyState(Outcome.FW_FILE_ERROR, session));
                            result = StatusCode.FILE_ERROR;
                        }
                    } else {
                        String url = firmwareFile.getUrl(FirmwareFile.FirmwareFileKind.BIN);
                        log.debug("startDownload", url, file);
                        // Every callback goes through handleEvent, so it reaches whatever state is
                        // current when it fires. Outside DownloadingState, progress, completion
                        // and failure are only logged.
                        FileDownloader downloader = new FileDownloader(url, file, context, new FileDownloader.FileDownloadObserver() {
                            @Override
                            public void onProgressChanged(int progressPercent) {
                                log.debug("onDownloadProgressChanged", progressPercent);
                                handleEvent(UpgradeEvent.download_progress, progressPercent);
                            }

                            @Override
                            public void onDownloadComplete(File file) {
                                log.debug("onDownloadComplete", file);
                                handleEvent(UpgradeEvent.download_complete, file);
                            }

                            @Override
                            public void onDownloadFailed(DownloadErrors.DownloadErrorKind errorKind) {
                                log.debug("onDownloadFailed", errorKind);
                                // Connection errors and timeouts both map to
                                // DOWNLOAD_CONNECTION_ERR. CANCELLED is ignored because a cancel
                                // comes from a ReadyState that has already ended the run.
                                switch (errorKind) {
                                    case CONNECTION_ERROR:
                                    case CONNECTION_TIMEOUT:
                                        handleEvent(UpgradeEvent.download_failed, Outcome.DOWNLOAD_CONNECTION_ERR);
                                        break;
                                    case SERVER_ERROR:
                                        handleEvent(UpgradeEvent.download_failed, Outcome.DOWNLOAD_SERVER_ERR);
                                        break;
                                    case CANCELLED:
                                        // Nothing for us to do here.
                                        break;
                                    default:
                                        throw new AssertionError("Unexpected enum constant " + errorKind);
                                }
                            }
                        });
                        // The session comes fresh from the ReadyState constructor, so its
                        // downloader is null here and is always assigned.
                        if(session.downloader == null){
                            session.downloader = downloader ;
                        }
                        Outcome outcome ;
                        // The start result chooses the next state and the returned code. A
                        // successful start gives SUCCESS and DownloadingState; a failed start
                        // gives DOWNLOAD_CONNECTION_ERROR, and the ReadyState constructor cancels
                        // the downloader just stored.
                        if (downloader.start().isOk()) {
                            outcome = Outcome.SUCCESS;
                        } else {
                            log.error("startDownload the request to start download FAILED");
                            outcome = Outcome.DOWNLOAD_START_FAILED;
                        }
                        if (outcome.isSuccess()) {
                            setState(new DownloadingState(session));
                        } else {
                            log.error("startDownload FAILED", outcome);
                            // Go to ready state, but with user feedback as to why that happened.
                            setState(new ReadyState(outcome, session));
                        }
                        result = outcome.result;
                    }
                    break;
                }
                case user_cancel: {
                    log.info("Ignoring event", event);
                    break;
                }
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;
                case device_disconnected:
                    log.info("Ignoring event", event);
                    break;
                case timer_tick:
                    log.error("Unexpected event", event);
                    break;
                case command_response_received:
                    log.error("Unexpected event", event);
                    break;
                // A device that shows DFU characteristics while idle is sent EXIT_DFU on the given
                // control characteristic, so it leaves DFU mode. The state does not change.
                case nordic_characteristic_received: {
                    log.error("Unexpected event", event);
                    CharacteristicType controlCharacteristic = (CharacteristicType) objects[0];
                    // Do the recovery-exit procedure
                    log.debug("sendExitDfu - custom characteristic");
                    writeByte(controlCharacteristic, DfuOpCode.EXIT_DFU.code, PacketType.DFUCP_ExitDfuPacket).isOk();
                    break;
                }
                case device_connected:
                    log.info("Ignoring event", event);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }


    /**
     * Downloads the firmware file before the device is switched to DFU mode.
     */
    final class DownloadingState extends UpgradeState {
        /**
         * The last percent reported, so repeated callbacks with the same value send no
         * notification.
         */
        private int lastProgress = 0;

        public DownloadingState(UpgradeSession session) {
            super(session, "DOWNLOADING");
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, final Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade:
                    result = StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    // The session's downloader is still set, so the ReadyState constructor cancels
                    // the download.
                    setState(new ReadyState(Outcome.CANCEL_DOWNLOADING, session));
                    break;
                case download_progress:
                    // The boxed Integer from the observer is unboxed. A null would throw here.
                    int changedProgress = (Integer) objects[0];
                    if (changedProgress != lastProgress) {
                        lastProgress = changedProgress;
                        notifyFirmwareDownloadProgress(lastProgress, false);
                    }
                    break;
                case download_complete: {
                    File file = (File) objects[0];
                    FirmwareImage firmwareImage = readFirmwareData(file);
                    if (firmwareImage != null) {
                        // Cleared before the state change so that the ReadyState that ends this
                        // run does not cancel a download that has already finished.
                        session.downloader = null; // the download is finished
                        session.firmware = firmwareImage;
                        notifyFirmwareDownloadProgress(100, true);
                        // From here the same steps follow as for a local file: report progress,
                        // send go-to-DFU and wait for its response.
                        notifyFirmwareFlashProgress(0, false);
                        log.debug("sendGoToNordicDfuModeRequest");
                        writeDefaultByte(CommandCode.GOTO_DFU_MODE.code, PacketType.FCP_GoToDfuModePacket).isOk();
                        setState(new WaitCommandResponseState(PacketType.FCPR_GoToDfuModePacket, session));
                    } else {
                        log.error("failed to read bytes from", file);
                        setState(new ReadyState(Outcome.FW_FILE_ERROR, session));
                    }
                    break;
                }
                case download_failed:
                    // prev is a failure outcome chosen by the observer. The ReadyState constructor
                    // therefore posts an interrupt with the same status name as well.
                    Outcome prev = (Outcome) objects[0];
                    postInterrupt(prev.result.name());
                    setState(new ReadyState(prev, session));
                    break;
                case device_disconnected:
                    setState(new ReadyState(Outcome.DISCON_DOWNLOADING, session));
                    break;
                case timer_tick:
                    // Every fifth stage, about every five seconds, a progress line is logged.
                    // There is no timeout while downloading.
                    long ticks = timer.getStage();
                    if (ticks % 5 == 0) {
                        log.debug("Still DOWNLOADING...");
                    }
                    break;
                case command_response_received:
                    log.error("Unexpected event", event);
                    break;
                case nordic_characteristic_received: {
                    log.error("Unexpected event", event);
                    CharacteristicType controlCharacteristic = (CharacteristicType) objects[0];
                    // Do the recovery-exit procedure
                    log.debug("sendExitDfu - custom characteristic");
                    writeByte(controlCharacteristic, DfuOpCode.EXIT_DFU.code, PacketType.DFUCP_ExitDfuPacket).isOk();
                    break;
                }
                case device_connected:
                    log.error("Unexpected event", event);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }


    /**
     * Waits for the response to a command sent to the device.
     */
    final class WaitCommandResponseState extends UpgradeState {
        /**
         * The response packet type this state waits for, also used to pick the timeout outcome.
         */
        final PacketType command;

        public WaitCommandResponseState(PacketType cmd, UpgradeSession session) {
            // The name includes the awaited type, for example
            // WAIT_COMMAND_RSP-DFUCPR_StartDfuPacket.
            super(session, "WAIT_COMMAND_RSP-" + cmd);
            this.command = cmd;
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, final Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade:
                    result = StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    // For each of the six response types, a cancel goes through recovery, so the
                    // device is told to leave DFU mode or reboot. Any other type throws.
                    switch (command) {
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new RecoveringState(Outcome.CANCEL_WAITING_RSP, session));
                            result = null;
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;
                case device_disconnected:
                    switch (command) {
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            // A disconnect skips recovery and ends the run directly with
                            // DISCON_WAITING_RSP.
                            setState(new ReadyState(Outcome.DISCON_WAITING_RSP, session));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;
                case timer_tick: {
                    long ticks = timer.getStage();
                    // While waiting for the receive-image response, the receive-image opcode is
                    // written again every fifth stage on the control characteristic.
                    if (ticks % 5 == 0) {
                        log.debug("Still WAIT_COMMAND_RSP", command, "...");
                        if (command == PacketType.DFUCPR_RecieveFirmwareImagePacket) {
                            log.debug("sendReceiveFirmwareImage");
                            byte receiveFWImage = ReceiveFirmwareImagePacket.getOpCode();
                            writeByte(getControlCharacteristic(), receiveFWImage, PacketType.DFUCPR_RecieveFirmwareImagePacket).isOk();
                        }
                    }
                    // From stage 30, about 30 seconds after entry, the wait ends. Each awaited
                    // type maps to its own TIMEOUT outcome, and RecoveringState then tries to get
                    // the device out of DFU mode.
                    if (ticks >= 30) {
                        log.error("TIMEOUT");
                        switch (command) {
                            case FCPR_GoToDfuModePacket:
                                setState(new RecoveringState(Outcome.CMD_GOTODFU_TIMEOUT, session));
                                break;
                            case DFUCPR_StartDfuPacket:
                                setState(new RecoveringState(Outcome.CMD_STARTDFU_TIMEOUT, session));
                                break;
                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(Outcome.CMD_RECFWIMG_TIMEOUT, session));
                                break;
                            case DFUCPR_InitDfuParamsPacket:
                                setState(new RecoveringState(Outcome.CMD_INITDFU_TIMEOUT, session));
                                break;
                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(Outcome.CMD_REPORTSIZE_TIMEOUT, session));
                                break;
                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(Outcome.CMD_VALIDATE_TIMEOUT, session));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    break;
                }
                case command_response_received: {
                    Packet packet = (Packet) objects[0];
                    // A response of another type is logged and ignored, and the state keeps
                    // waiting.
                    if (packet.isType(command)) {
                        switch (command) {
                            case FCPR_GoToDfuModePacket: {
                                // objects[0] is the same packet, cast to the go-to-DFU response
                                // class.
                                GotoDfuResponse response = (GotoDfuResponse) objects[0];
                                if (response.isSuccessful()) {
                                    // Success leads to the reboot step. A refusal ends the run
                                    // without recovery, since the device has not entered DFU mode.
                                    setState(new RestartingState(session));
                                } else {
                                    setState(new ReadyState(Outcome.CMD_GOTODFU_FAILED, session));
                                }
                                break;
                            }
                            case DFUCPR_StartDfuPacket: {
                                StartDfuPacket pkt = (StartDfuPacket) objects[0];
                                if (pkt.isSuccess()) {
                                    log.debug("sendInitDfuParams");
                                    byte initDfuParams = InitDfuParamsPacket.getOpCode();
                                    // Order matters: the init opcode goes to the control
                                    // characteristic, then the two CRC bytes go to the data
                                    // characteristic with the next sequence number. Only then does
                                    // the state wait for the init response. A failed CRC write is
                                    // only logged.
                                    writeByte(getControlCharacteristic(), initDfuParams, PacketType.DFUCPR_InitDfuParamsPacket).isOk();
                                    // The CRC of the image goes to the data characteristic.
                                    byte[] crcBytes = session.firmware.crc;
                                    QueueResult r = writeBytesAt(getDataCharacteristic(), crcBytes, PacketType.DFU_DataPacket, sequence.incrementAndGet());
                                    if(!r.isOk()){
                                        log.error("sendDfuDataPacket executeWriteCommand returned", r);
                                    }
                                    setState(new WaitCommandResponseState(PacketType.DFUCPR_InitDfuParamsPacket, session));
                                } else {
                                    log.error("startDfuPacket failed");
                                    setState(new RecoveringState(Outcome.CMD_STARTDFU_FAILED, session));
                                }
                                break;
                            }
                            case DFUCPR_RecieveFirmwareImagePacket: {
                                // This response arrives after FlashingState has streamed every
                                // image byte and moved here.
                                ReceiveFirmwareImagePacket pkt = (ReceiveFirmwareImagePacket) packet;
                                if (pkt.isSuccess()) {
                                    log.debug("receiveFirmwarePacket OK");
                                    log.debug("sendValidateFirmware");
                                    byte validateFw = ValidateFirmwarePacket.getOpCode();
                                    // After a good receive, the validate opcode is sent and the
                                    // machine waits for its response.
                                    writeByte(getControlCharacteristic(), validateFw, PacketType.DFUCPR_ValidateFirmwarePacket).isOk();
                                    setState(new WaitCommandResponseState(PacketType.DFUCPR_ValidateFirmwarePacket, session));
                                } else {
                                    log.error("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(Outcome.CMD_RECFWIMG_FAILED, session));
                                }
                                break;
                            }
                            case DFUCPR_InitDfuParamsPacket: {
                                InitDfuParamsPacket pkt = (InitDfuParamsPacket) packet;
                                if (pkt.isSuccess()) {
                                    log.debug("sendReceiveFirmwareImage");
                                    byte receiveFw = ReceiveFirmwareImagePacket.getOpCode();
                                    // The receive-image opcode is sent before FlashingState starts
                                    // streaming. Its response is awaited only after the last
                                    // chunk.
                                    writeByte(getControlCharacteristic(), receiveFw, PacketType.DFUCPR_RecieveFirmwareImagePacket).isOk();
                                    setState(new FlashingState(session));
                                } else {
                                    log.error("initDfuParamsPacket failed");
                                    setState(new RecoveringState(Outcome.CMD_INITDFU_FAILED, session));
                                }
                                break;
                            }
                            // Only logged. The state keeps waiting and, without another response,
                            // times out at stage 30.
                            case DFUCPR_ReportReceivedSizePacket: {
                                log.debug((ReportReceivedSizePacket) packet);
                                break;
                            }
                            case DFUCPR_ValidateFirmwarePacket: {
                                ValidateFirmwarePacket pkt = (ValidateFirmwarePacket) packet;
                                // Success goes through recovery with SUCCESS, which sends
                                // ACTIVATE_AND_RESET on the control characteristic.
                                if (pkt.isSuccess()) {
                                    // activate!
                                    setState(new RecoveringState(Outcome.SUCCESS, session));
                                } else {
                                    log.error(pkt);
                                    // A CRC error gets its own outcome; every other failed status
                                    // maps to CMD_VALIDATE_FAILED.
                                    if(pkt.status == DfuStatus.CRC_ERROR){
                                        setState(new RecoveringState(Outcome.CMD_VALIDATE_CRC_FAILED, session));
                                    }else{
                                        setState(new RecoveringState(Outcome.CMD_VALIDATE_FAILED, session));
                                    }
                                }
                                break;
                            }
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        log.error("Unexpected packet", packet);
                    }
                    break;
                }

                case nordic_characteristic_received: {
                    log.error("Unexpected event", event);
                    break;
                }
                case device_connected:
                    log.error("Unexpected event", event);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }


    /**
     * Leaves DFU mode (activate and reset after success, otherwise exit DFU or reboot)
     * and waits for the device to reconnect.
     */
    final class RecoveringState extends UpgradeState {
        /**
         * Makes the Bluetooth toggle and queue interrupt happen only on the first disconnect of
         * this recovery.
         */
        boolean toggling = false;
        /**
         * Passed unchanged to ReadyState when the device reconnects or recovery times out.
         */
        final Outcome reason;

        public RecoveringState(Outcome reason, UpgradeSession session) {
            super(session, "RECOVERING-" + reason);
            this.reason = reason;
            // Success activates the new image. On failure, a known control characteristic gets
            // EXIT_DFU, and otherwise the device is rebooted on the default characteristic. For
            // example, a cancel in WAIT_NORDIC_CHAR before any characteristics arrived finds
            // controlChar null and reboots.
            if (reason.isSuccess()) {
                log.debug("resetting");
                log.debug("sendActivateAndReset");
                writeByte(getControlCharacteristic(), DfuOpCode.ACTIVATE_AND_RESET.code, PacketType.DFUCP_ActivateAndResetPacket).isOk();
            } else {
                final CharacteristicType controlCharacteristic = getControlCharacteristic();
                if (controlCharacteristic != null) {
                    log.debug("exiting");
                    log.debug("sendExitDfu - custom characteristic");
                    writeByte(controlCharacteristic, DfuOpCode.EXIT_DFU.code, PacketType.DFUCP_ExitDfuPacket).isOk();
                } else {
                    log.debug("rebooting");
                    log.debug("sendRebootRequest");
                    writeDefaultByte(CommandCode.REBOOT.code, PacketType.FCP_RebootPacket).isOk();
                }
            }
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, final Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade:
                    result = StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    log.info("Ignoring event", event);
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;
                case device_disconnected:
                    if(!toggling){
                        log.debug("device_disconnected - toggling bluetooth");
                        host.getCommandQueue().interrupt(true, "FCP_HelperGen3 RECOVERING");
                        bluetoothToggler.toggle();
                        toggling = true;
                    }
                    break;
                case timer_tick: {
                    long ticks = timer.getStage();
                    // At stage 1 the command queue is interrupted once. At stage 30 the run ends
                    // with the stored reason even if the device never reconnects.
                    if (ticks ==  1) {
                        host.getCommandQueue().interrupt(true, "FCP_HelperGen3 RECOVERY TIMEOUT");
                    }else if(ticks == 30){
                        log.error("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(reason, session));
                        break;
                    }
                    break;
                }
                case device_connected:
                    // A reconnect ends the run with the stored reason, success included.
                    setState(new ReadyState(reason, session));
                    break;
                case command_response_received:
                    log.error("Unexpected event", event);
                    break;
                // While recovering, any DFU control characteristic that appears is sent EXIT_DFU
                // as well.
                case nordic_characteristic_received: {
                    log.error("Unexpected event", event);
                    CharacteristicType controlCharacteristic = (CharacteristicType) objects[0];
                    log.debug("sendExitDfu - custom characteristic");
                    writeByte(controlCharacteristic, DfuOpCode.EXIT_DFU.code, PacketType.DFUCP_ExitDfuPacket).isOk();
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }


    /**
     * Streams the image to the data characteristic in chunks of at most 20 bytes, one chunk per
     * timer tick. It then waits for the receive-image response.
     */
    final class FlashingState extends UpgradeState {
        private int lastPercent;

        public FlashingState(UpgradeSession session) {
            super(session, "FLASHING");
            log.debug("setPollTimeMs", 25);
            // Set after the base constructor chose 1000 ms, so ticks come every 25 ms. A 1000-byte
            // image takes 50 ticks, about 1.25 seconds.
            timer.setPeriodMs(25);
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, final Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade:
                    result = StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    setState(new RecoveringState(Outcome.CANCEL_FLASHING, session));
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;
                case device_disconnected:
                    setState(new RecoveringState(Outcome.DISCON_FLASHING, session));
                    break;
                case timer_tick: {
                    FirmwareImage firmwareImage = session.firmware;
                    // Each tick sends at most 20 bytes of the image.
                    if (firmwareImage.remaining > 0) {
                        // The chunk size is the smaller of 20 and the bytes left. A 45-byte image
                        // goes out as 20, 20 and 5.
                        int remaining = firmwareImage.remaining > 20 ? 20 : firmwareImage.remaining;
                        byte[] data = Arrays.copyOfRange(firmwareImage.bytes, firmwareImage.offset, firmwareImage.offset + remaining);
                        firmwareImage.offset += remaining;
                        firmwareImage.remaining -= remaining;
                        // Each chunk carries the next sequence number. A failed write is only
                        // logged, and the offset has already moved past that chunk.
                        QueueResult r = writeBytesAt(getDataCharacteristic(), data, PacketType.DFU_DataPacket, sequence.incrementAndGet());
                        if(!r.isOk()){
                            log.error("sendDfuDataPacket executeWriteCommand returned", r);
                        }
                        // Integer percent of bytes sent. After the first chunk of a 45-byte image,
                        // 20 * 100 / 45 gives 44.
                        int percent = firmwareImage.offset * 100 / firmwareImage.bytes.length;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyFirmwareFlashProgress(lastPercent, false);
                        }
                    }
                    // Checked on the same tick as the last chunk, so the 45-byte image moves on
                    // during its third tick. readFirmwareData guarantees at least one byte, so at
                    // least one chunk goes out.
                    if (firmwareImage.remaining == 0) {
                        setState(new WaitCommandResponseState(PacketType.DFUCPR_RecieveFirmwareImagePacket, session));
                    }
                    break;
                }
                case command_response_received: {
                    Packet packet = (Packet) objects[0];
                    // Only failed start or receive responses change state here; successful ones
                    // and other types are logged and ignored.
                    switch (packet.type) {
                        case DFUCPR_StartDfuPacket:
                            StartDfuPacket startPkt = (StartDfuPacket) packet;
                            if (startPkt.isSuccess()) {
                                log.error("Unexpected packet", packet);
                            } else {
                                log.error("startDfuPacket failed");
                                setState(new RecoveringState(Outcome.CMD_STARTDFU_FAILED_FLASH, session));
                            }
                            break;
                        case DFUCPR_RecieveFirmwareImagePacket:
                            ReceiveFirmwareImagePacket recvPkt = (ReceiveFirmwareImagePacket) packet;
                                if (recvPkt.isSuccess()) {
                                    log.error("Unexpected packet", packet);
                                } else {
                                    log.error("recieveFirmwareImage failed");
                                    setState(new RecoveringState(Outcome.CMD_RECFWIMG_FAILED_FLASH, session));
                                }
                                break;
                        default:
                            log.error("Unexpected packet", packet);
                            break;
                    }
                    break;
                }
                case nordic_characteristic_received:
                    log.error("Unexpected event", event);
                    break;
                case device_connected:
                    log.error("Unexpected event", event);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }


    /**
     * Waits for the device to come back in Nordic DFU mode and to deliver its DFU characteristics,
     * then starts the DFU procedure. If the device is not in DFU mode, asks it again up to 5 times.
     */
    final class WaitNordicCharState extends UpgradeState {
        /**
         * Entered after the reboot disconnect. It collects the DFU characteristics and starts DFU
         * when the device connects.
         */
        public WaitNordicCharState(UpgradeSession session) {
            super(session, "WAIT_NORDIC_CHAR");
        }

        @Override
        final StatusCode onEvent(UpgradeEvent event, final Object[] objects) {
            StatusCode result = null;
            switch (event) {
                case user_upgrade:
                    result = StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    setState(new RecoveringState(Outcome.CANCEL_WAITING_DFU, session));
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;
                // Disconnects are expected while the device reboots and are ignored.
                case device_disconnected:
                    log.info("Ignoring event", event);
                    break;
                case timer_tick:
                    long ticks = timer.getStage();
                    if (ticks % 5 == 0) {
                        log.debug("Still WAIT_NORDIC_CHAR...");
                    }
                    // From stage 60, about a minute, the device is taken as not in DFU mode and
                    // recovery starts with DFU_MODE_TIMEOUT.
                    if (ticks >= 60) {
                        log.error("TIMEOUT");
                        setState(new RecoveringState(Outcome.DFU_MODE_TIMEOUT, session));
                    }
                    break;
                case command_response_received:
                    log.error("Unexpected event", event);
                    break;
                case nordic_characteristic_received: {
                    synchronized (sharedState) {
                        // Only stored here. The later device_connected event decides whether DFU
                        // can start.
                        sharedState.controlChar = (CharacteristicType) objects[0];
                        sharedState.dataChar = (CharacteristicType) objects[1];
                    }
                    break;
                }
                case device_connected: {
                    boolean dfuCharsDelivered;
                    long fileLength;
                    synchronized (sharedState) {
                        dfuCharsDelivered = sharedState.controlChar != null;
                        // The image length is read under the lock together with the
                        // characteristics.
                        fileLength = session.firmware.bytes.length;
                    }
                    log.debugIf(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);
                    if (dfuCharsDelivered) {
                        log.debug("sendStartDFU");
                        byte startFw = StartDfuPacket.getOpCode();
                        // The start opcode goes to the control characteristic, then the image
                        // length as four little-endian bytes goes to the data characteristic. A
                        // 70000-byte image, 0x00011170, is sent as 0x70, 0x11, 0x01, 0x00.
                        writeByte(getControlCharacteristic(), startFw, PacketType.DFUCPR_StartDfuPacket).isOk();
                        // The image size goes to the data characteristic, little endian.
                        log.debug("sendImageSize", fileLength);
                        int x = (int) fileLength;
                        byte[] sizePacket = new byte[]{(byte) x, (byte) (x >> 8), (byte) (x >> 16), (byte) (x >> 24),};
                        writeBytes(getDataCharacteristic(), sizePacket, PacketType.DFU_SizePacket).isOk();
                        setState(new WaitCommandResponseState(PacketType.DFUCPR_StartDfuPacket, session));
                    } else {
                        session.dfuMisses++;
                        // Misses 1 to 5 send go-to-DFU again and return to waiting for its
                        // response, which leads back through RESTARTING. The sixth miss ends the
                        // run with DFU_MODE_FAILED without recovery.
                        if (session.dfuMisses <= 5) {
                            log.error("not in DFU mode, restart procedure", session.dfuMisses);
                            log.debug("sendGoToNordicDfuModeRequest");
                            writeDefaultByte(CommandCode.GOTO_DFU_MODE.code, PacketType.FCP_GoToDfuModePacket).isOk();
                            setState(new WaitCommandResponseState(PacketType.FCPR_GoToDfuModePacket, session));
                        } else {
                            log.error("not in DFU mode, max retries reached", session.dfuMisses);
                            setState(new ReadyState(Outcome.DFU_MODE_FAILED, session));
                        }
                    }
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }


    /**
     * Firmware image being flashed, with its CRC and the flashing position.
     */
    static final class FirmwareImage {
        /**
         * Index of the next byte to send. FlashingState keeps offset plus remaining equal to the
         * image length.
         */
        int offset = 0;
        byte[] bytes;
        int remaining;
        /**
         * The two trailing bytes of the file, sent to the data characteristic after the init
         * opcode.
         */
        byte[] crc;

        /**
         * Keeps the array it is given and starts with every byte remaining.
         */
        FirmwareImage(byte[] bytes, byte[] crc) {
            this.bytes = bytes;
            this.remaining = bytes.length;
            this.crc = crc;
        }
    }
}
