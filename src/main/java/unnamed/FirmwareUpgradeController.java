/*
 * Drives a Bluetooth LE firmware upgrade as an event-driven state machine. Public calls,
 * connection changes, response packets, download callbacks and a periodic timer all become
 * UpgradeEvent values that handleEvent passes to the single current UpgradeState. The normal path
 * is Ready, optionally Downloading, a wait for the go-to-DFU response, Restarting, WaitDfuChar, a
 * chain of command-response waits, Flashing in 20-byte chunks, validation, then Recovering back to
 * Ready. States pass an UpgradeSession holding the parsed image along from one to the next.
 * SharedState, which is also the lock, holds the current state, the DFU characteristic handles and
 * the last result.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.Packet.PacketType;

/**
 * Firmware control point upgrade helper using the DFU command set.
 */

public final class FirmwareUpgradeController extends AbstractFirmwareControlPointHelper {

    public static final Logger log = new Logger("FCP_HelperGen4");
    private final Context context;
    /**
     * Lock and container for the current state, the two DFU characteristic handles and the last
     * result. Every read or write of those fields in this class happens while synchronized on this
     * object.
     */
    private final SharedState sharedState = new SharedState();
    private final BluetoothToggler bluetoothToggler;
    /**
     * Image bytes carried by each DFU data packet while flashing. With the 25 ms flashing period,
     * one 20-byte packet goes out per tick, so a 1000-byte image takes 50 ticks.
     */
    private final static int FIRMWARE_CHUNK_SIZE = 20;

    /**
     * Periodic timer that feeds timer_tick events into the current state.
     */
    private final DelayedTask pollTimer = DelayedTask.create(1000, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            // Ticks go through handleEvent like any other event, so they run under the sharedState
            // lock and are serialized with all other events.
            handleEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Sequence number for DFU data packets.
     */
    private final AtomicInteger dataPacketCount = new AtomicInteger(0);

    /**
     * The characteristic must be the firmware control point; any other value throws AssertionError
     * before any state is set.
     */
    public FirmwareUpgradeController(Host host2, BleCharacteristic.CharacteristicType characteristic, Context context) {
        super(host2, characteristic);
        this.context = context;
        bluetoothToggler = new BluetoothToggler(context, 100, "FCP_HelperGen4-Toggler");
        if (!characteristic.equals(BleCharacteristic.CharacteristicType.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + characteristic);
        }

        // The first ReadyState gets an empty session and stops the poll timer, so no ticks arrive
        // until an upgrade begins.
        setState(new ReadyState(new UpgradeSession()));
    }

    @Override
    public final void reset() {
        log.debug("cancelFirmwareUpgrade");
        // Cancelling is just a user_cancel event. ReadyState ignores it, and each busy state moves
        // to Ready or Recovering depending on what is in flight.
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public final boolean upgradeFirmware(FirmwareFile firmwareFile) {
        // Returns true only when the current state answers SUCCESS. ReadyState does so for a
        // readable local file or a download that started. Every other state answers
        // UPGRADE_ALREADY_IN_PROGRESS, and a null result from handleEvent also yields false.
        return handleEvent(UpgradeEvent.user_upgrade, firmwareFile) == UpgradeStatus.StatusCode.SUCCESS;
    }

    @Override
    public final boolean isUpgradeActive() {
        synchronized (sharedState) {
            // Every state reports active except ReadyState, which overrides isActive to return
            // false.
            return sharedState.state.isActive();
        }
    }

    @Override
    protected final void onDeviceConnected() {
        // WaitDfuChar acts on a connection by starting DFU, and Recovering acts on it by finishing
        // into Ready; the other states only log it.
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected final void onDeviceNotConnected() {
        log.debug("onDeviceNotConnected");
        // Downloading, Restarting, Flashing, Recovering and every command wait react to a
        // disconnect; Ready and WaitDfuChar only log it.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    public final void processPacket(Packet packet) {
        PacketType packetType = packet.type;
        // Only six response packet types are forwarded, with the packet as args[0]; every other
        // type is dropped here, so no state ever sees it.
        switch (packetType) {
            case DFU4CPR_StartDfuPacket:
            case DFU4CPR_RecieveFirmwareImagePacket:
            case FCPR_GoToDfuModePacket:
            case DFU4CPR_InitDfuParamsPacket:
            case DFU4CPR_ReportReceivedSizePacket:
            case DFU4CPR_ValidateFirmwarePacket:
                log.debug("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;

            default:
                break; // unknown or irrelevant
        }
    }

    @Override
    protected final void clearListeners() {
    }

    /**
     * The handles come from the DFU characteristic event, and ReadyState(FailureCode, ...) clears
     * them to null. Callers can therefore get null before the characteristics are reported or
     * after an upgrade ends.
     */
    private BleCharacteristic.CharacteristicType getCommandCharacteristic() {
        synchronized (sharedState) {
            return sharedState.commandCharacteristic;
        }
    }

    private BleCharacteristic.CharacteristicType getDataCharacteristic() {
        synchronized (sharedState) {
            return sharedState.dataCharacteristic;
        }
    }

    /**
     * Writes the encoded start request on the stored command characteristic and returns whether
     * the write result is OK.
     */
    private boolean sendStartDFU(byte requestType) {
        log.debug("sendStartDFU");
        byte[] data = StartDfuResponse.encodeRequest(requestType);
        return writeBytes(getCommandCharacteristic(), data, PacketType.DFU4CPR_StartDfuPacket).isOk();
    }

    /**
     * Builds a 12-byte payload of eight zero bytes followed by the low 32 bits of imageSize, least
     * significant byte first; the casts drop higher bits. For example, 70000 (0x00011170) gives
     * 0x70, 0x11, 0x01, 0x00. It goes on the data characteristic, not the command one.
     */
    private boolean sendImageSize(long imageSize) {
        log.debug("sendImageSize", imageSize);
        // eight zero bytes followed by the little-endian image size
        byte[] data = {0, 0, 0, 0, 0, 0, 0, 0, (byte) (int) imageSize, (byte) (int) (imageSize >> 8), (byte) (int) (imageSize >> 16),
                (byte) (int) (imageSize >> 24)};
        return writeBytes(getDataCharacteristic(), data, PacketType.DFU_SizePacket).isOk();
    }

    /**
     * Takes the characteristic as a parameter so it can target a handle delivered in an event even
     * when none is stored in sharedState.
     */
    private boolean sendExitDfu(BleCharacteristic.CharacteristicType characteristic) {
        log.debug("sendExitDfu - custom characteristic");
        return writeByte(characteristic, DfuInfoPacket.DfuInfoOpCode.RESET_SYSTEM.code, PacketType.DFU4CP_ExitDfuPacket).isOk();
    }

    private boolean sendDfuDataPacket(byte[] data) {
        boolean sent = true;
        // The counter is advanced before the write, so a failed write still uses up a sequence
        // number. The method returns false and logs the result when the write is not OK.
        QueueResult result = writeBytesAt(getDataCharacteristic(), data, PacketType.DFU_DataPacket, dataPacketCount.incrementAndGet());
        if (result.isOk()) {
            log.debug("sent init params");
        } else {
            log.error("sendDfuDataPacket executeWriteCommand returned", result);
            sent = false;
        }
        return sent;
    }

    private boolean sendGoToDfuModeRequest() {
        log.debug("sendGoToAcmeDfuModeRequest");
        // Uses writeDefaultByte rather than a stored DFU handle, so it can be sent before any DFU
        // characteristic has been reported.
        return writeDefaultByte(BootloaderCommand.CommandCode.GOTO_DFU_MODE.code, PacketType.FCP_GoToDfuModePacket).isOk();
    }

    private boolean sendRebootRequest() {
        log.debug("sendRebootRequest");
        // Same write path as the go-to-DFU request. Restarting sends it on entry and on cancel,
        // and Recovering sends it when no command handle is stored.
        return writeDefaultByte(BootloaderCommand.CommandCode.REBOOT.code, PacketType.FCP_RebootPacket).isOk();
    }

    private boolean sendActivateAndReset() {
        log.debug("sendActivateAndReset");
        // Sent only by RecoveringState for a SUCCESS outcome, on the stored command
        // characteristic.
        return writeByte(getCommandCharacteristic(), DfuInfoPacket.DfuInfoOpCode.ACTIVATE_AND_RESET.code, PacketType.DFU4CP_ActivateAndResetPacket).isOk();
    }

    private boolean sendInitDfuParamsComplete() {
        log.debug("sendInitDfuParams");
        // Same request as sendInitDfuParamsStart but encoded with argument 1. It is sent from the
        // intermediate wait after the init data packet, and its response is the one
        // WaitCommandResponseState then waits for.
        byte[] data = InitDfuParamsResponse.encodeRequest((byte) 1);
        return writeBytes(getCommandCharacteristic(), data, PacketType.DFU4CPR_InitDfuParamsPacket).isOk();
    }

    private boolean sendReceiveFirmwareImage() {
        log.debug("sendReceiveFirmwareImage");
        // Sent when InitDfuParams succeeds, just before FLASHING begins. It is sent again every
        // fifth tick while waiting for its response after the last chunk.
        byte data = ReceiveFirmwareImageResponse.encodeRequest();
        return writeByte(getCommandCharacteristic(), data, PacketType.DFU4CPR_RecieveFirmwareImagePacket).isOk();
    }

    private boolean sendInitDfuParamsStart() {
        log.debug("sendInitDfuParams");
        // Encoded with argument 0 and sent just before the init data packet once StartDfu
        // succeeds; no state waits for a response to this one.
        byte[] data = InitDfuParamsResponse.encodeRequest((byte) 0);
        return writeBytes(getCommandCharacteristic(), data, PacketType.DFU4CPR_InitDfuParamsPacket).isOk();
    }

    private boolean sendValidateFirmware() {
        log.debug("sendValidateFirmware");
        // Sent after a successful receive-image response. The validate response then decides
        // between success, a CRC failure and any other failure.
        byte data = ValidateFirmwareResponse.encodeRequest();
        return writeByte(getCommandCharacteristic(), data, PacketType.DFU4CPR_ValidateFirmwarePacket).isOk();
    }

    /**
     * Passes an event to the current state.
     */

    public final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object... args) {
        // Ticks skip the verbose log because they arrive every second, or every 25 ms while
        // flashing.
        if (event != UpgradeEvent.timer_tick) {
            log.verbose("handleEvent", event);
        }

        // The whole dispatch runs inside synchronized(sharedState), so a handler, any setState it
        // calls and the next state's constructor, which may send commands, all finish before
        // another event is handled. The lock is reentrant, so setState and the handle getters
        // called inside do not block. The result is the state's status code, or null when the
        // state set none.
        synchronized (sharedState) {
            return sharedState.state.handleEvent(event, args);
        }
    }

    private void setState(UpgradeState state) {
        synchronized (sharedState) {
            // Only swaps the reference; the new state's entry actions have already run in its
            // constructor, before this call.
            sharedState.state = state;
        }
    }

    /**
     * Base of all states: subclasses do their entry work in the constructor and react to events in
     * handleEvent. The context is the UpgradeSession passed from state to state.
     */
    abstract class UpgradeState {

        final UpgradeSession context;

        public UpgradeState(UpgradeSession context, String name) {
            log.debug("goto", name);
            log.info(name);
            this.context = context;
            // Resetting on every transition makes each state's tick thresholds count from its own
            // start. For example, 30 ticks is about 30 seconds in a wait state.
            pollTimer.reset();
            pollTimer.setPeriodMs(1000);
        }

        /**
         * Handle a major upgrade state event
         */
        abstract UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object args[]);

        public boolean isActive() {
            // Defaults to true; only ReadyState overrides it.
            return true;
        }
    }

    // WAIT_DFU_CHAR
    final class WaitDfuCharState extends UpgradeState {

        /**
         * Entered from Restarting after the disconnect and bluetooth toggle. It waits for the DFU
         * characteristics and a reconnect, and gives up after 60 ticks.
         */
        public WaitDfuCharState(UpgradeSession context) {
            super(context, "WAIT_ACME_CHAR");
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object[] args) {
            UpgradeStatus.StatusCode rc = null;
            BleCharacteristic.CharacteristicType usrHandle;

            switch (event) {

                case wahoo_dfu_characteristic_received:

                    // args[0] is taken as the command characteristic and args[1] as the data
                    // characteristic. Storing them is what lets a later device_connected go ahead
                    // instead of counting a miss.
                    usrHandle = (BleCharacteristic.CharacteristicType) args[0];
                    BleCharacteristic.CharacteristicType usrHandle2 = (BleCharacteristic.CharacteristicType) args[1];

                    // the device has switched to DFU mode and tells us its handles

                    synchronized (sharedState) {
                        sharedState.commandCharacteristic = usrHandle;
                        sharedState.dataCharacteristic = usrHandle2;
                    }
                    break;

                case user_upgrade:
                    rc = UpgradeStatus.StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;

                case user_cancel:
                    // Cancelling here goes through Recovering, which sends exit-DFU if handles
                    // were already reported and a reboot otherwise.
                    setState(new RecoveringState(FailureCode.CANCEL_WAITING_DFU, this.context));
                    break;

                case command_response_received:
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;

                case device_connected:
                    boolean dfuCharsDelivered;
                    long imageSize;


                    synchronized (sharedState) {
                        // Only the presence of the command handle decides whether to proceed. The
                        // size sent is that of the image after its two trailing CRC bytes were
                        // split off.
                        dfuCharsDelivered = sharedState.commandCharacteristic != null;
                        imageSize = context.firmware.data.length;
                    }

                    log.debugIf(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                    if (dfuCharsDelivered) {
                        // The start request and the image size go out back to back, then the state
                        // waits for the start response.
                        sendStartDFU(DfuInfoPacket.RequestType.REQ_OP_CODE_APP.code);
                        sendImageSize(imageSize);
                        setState(new WaitCommandResponseState(PacketType.DFU4CPR_StartDfuPacket, context));
                    } else {
                        // Each reconnect without DFU handles counts a miss and repeats the
                        // go-to-DFU request. Misses 1 to 5 retry, and the sixth ends in Ready with
                        // DFU_MODE_FAILED. dfuMisses lives in the session, so it accumulates
                        // across the retries and ReadyState reports it to analytics.
                        context.dfuMisses++;
                        if (context.dfuMisses <= 5) {
                            log.error("not in DFU mode, restart procedure", context.dfuMisses);

                            sendGoToDfuModeRequest();
                            setState(new WaitCommandResponseState(PacketType.FCPR_GoToDfuModePacket, context));
                        } else {
                            log.error("not in DFU mode, max retries reached", context.dfuMisses);
                            setState(new ReadyState(FailureCode.DFU_MODE_FAILED, context));
                        }
                    }
                    break;

                case device_disconnected:
                    // Only logs; the wait continues until device_connected or the tick timeout.
                    log.info("Ignoring event", event);
                    break;

                case timer_tick:
                    long ticks = pollTimer.getStage();
                    if (ticks % 5 == 0) {
                        log.debug("Still WAIT_ACME_CHAR...");
                    }

                    // At the 1000 ms period, 60 ticks is about a minute. Recovering then sends
                    // exit-DFU or a reboot, depending on whether a command handle was stored.
                    if (ticks >= 60) {
                        log.error("TIMEOUT");
                        setState(new RecoveringState(FailureCode.DFU_MODE_TIMEOUT, this.context));
                    }
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return rc;
        }

    }

    //**********************************
    // DOWNLOADING
    //**********************************
    final class DownloadingState extends UpgradeState {

        /**
         * Last download percentage sent to listeners, so that they hear only about changes.
         */
        private int lastPercent = 0;

        /**
         * Entered from ReadyState once a FileDownloader has started; the download callbacks arrive
         * here as events through handleEvent.
         */
        public DownloadingState(UpgradeSession context) {
            super(context, "DOWNLOADING");
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object[] args) {
            UpgradeStatus.StatusCode rc = null;

            switch (event) {
                case user_upgrade:
                    rc = UpgradeStatus.StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;

                case user_cancel: {
                    // Cancel goes straight to Ready, which cancels the downloader; no device
                    // command has been sent in this state.
                    setState(new ReadyState(FailureCode.CANCEL_DOWNLOADING, this.context));
                }
                break;

                case command_response_received:
                    log.error("Unexpected event", event);
                    break;

                case download_complete: {

                    File file = (File) args[0];

                    // read the firmware into byte array
                    log.debug("readFirmwareData", file);
                    FirmwareImage firmwareImage = null;

                    // The last two bytes of the file are taken as the CRC and the rest as the
                    // image. For example, a 1026-byte file gives a 1024-byte image with crc taken
                    // from bytes 1024 and 1025. A failed read, or a file of two bytes or fewer,
                    // leaves firmwareImage null.
                    byte[] fwData = FileHelper.readBytes(file);
                    if (fwData != null && fwData.length > 2) {
                        int crcIndex = fwData.length - 2;
                        byte[] crc = new byte[2];
                        crc[0] = fwData[crcIndex];
                        crc[1] = fwData[crcIndex + 1];
                        log.debug("readFirmwareData CRC", ByteUtils2.formatBytes(crc));
                        byte[] imageData = Arrays.copyOfRange(fwData, 0, fwData.length - 2);
                        firmwareImage = new FirmwareImage(imageData, crc);
                    } else {
                        log.error("readFirmwareData file read failed or file empty");
                    }
                    // end read

                    if (firmwareImage != null) {
                        // Clearing download means a later ReadyState(FailureCode, ...) will not
                        // try to cancel a download that has finished.
                        context.download = null;
                        context.firmware = firmwareImage;

                        // Download is reported complete and flashing at 0 before the device is
                        // asked to enter DFU mode, the same steps ReadyState takes for a local
                        // file.
                        notifyFirmwareDownloadProgress(100, true);
                        notifyFirmwareFlashProgress(0, false);

                        sendGoToDfuModeRequest();
                        setState(new WaitCommandResponseState(PacketType.FCPR_GoToDfuModePacket, context));
                    } else {
                        log.error("failed to read bytes from", file);
                        setState(new ReadyState(FailureCode.FW_FILE_ERROR, context));
                    }
                    break;
                }

                case download_progress: {
                    // args[0] is the Integer percent from the downloader callback.
                    int nextPercent = (Integer) args[0];
                    if (nextPercent != lastPercent) {
                        lastPercent = nextPercent;
                        notifyFirmwareDownloadProgress(lastPercent, false);
                    }
                    break;
                }

                case download_failed: {
                    // args[0] carries the FailureCode chosen in onDownloadFailed; its status code
                    // goes to listeners before the move to Ready.
                    FailureCode resultCode = (FailureCode) args[0];
                    notifyFirmwareUpgradeFailed(resultCode.resultCode);
                    setState(new ReadyState(resultCode, context));
                }
                break;

                case device_connected:
                    log.error("Unexpected event", event);
                    break;

                case device_disconnected: {
                    // Losing the device mid-download ends the upgrade, and ReadyState cancels the
                    // downloader still stored in the session.
                    setState(new ReadyState(FailureCode.DISCON_DOWNLOADING, context));
                }
                break;

                case timer_tick: {
                    long ticks = pollTimer.getStage();
                    if (ticks % 5 == 0) {
                        log.debug("Still DOWNLOADING...");
                    }
                }
                break;

                case wahoo_dfu_characteristic_received: {

                    log.error("Unexpected event", event);
                    // A DFU characteristic report here is answered with exit-DFU on the reported
                    // handle, and the download carries on.
                    BleCharacteristic.CharacteristicType usrHandle = (BleCharacteristic.CharacteristicType) args[0];
                    sendExitDfu(usrHandle);
                    break;
                }

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return rc;
        }
    }

    //**********************************
    // RESTARTING
    //**********************************
    final class RestartingState extends UpgradeState {

        /**
         * Sends the reboot request on entry. The next device_disconnected moves the upgrade on to
         * WaitDfuChar.
         */
        public RestartingState(UpgradeSession context) {
            super(context, "RESTARTING");
            log.debug("rebooting");
            sendRebootRequest();
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object[] args) {
            UpgradeStatus.StatusCode rc = null;

            switch (event) {
                case user_cancel:
                    // Cancel sends another reboot before going to Ready with CANCEL_RESTARTING.
                    sendRebootRequest();
                    setState(new ReadyState(FailureCode.CANCEL_RESTARTING, context));
                    break;

                case command_response_received:
                    log.error("Unexpected event", event);
                    break;

                case download_complete:
                case download_failed:
                case download_progress:
                    log.error("Unexpected event", event);
                    break;

                case user_upgrade:
                    rc = UpgradeStatus.StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;

                case device_connected:
                    log.info("Ignoring event", event);
                    break;

                case timer_tick:
                    long ticks = pollTimer.getStage();
                    // On the first tick the command queue is interrupted. Ticks never move this
                    // state on, so it leaves only on a disconnect or a cancel.
                    if (ticks == 1) {
                        // on the first tick, make sure bluetooth is enabled
                        log.debug("interupting after", ticks);
                        host.getCommandQueue().interrupt(true, "FCP_HelperGen4 RESTART TIMEOUT");
                    }
                    break;

                case device_disconnected:
                    log.debug("device_disconnected - toggling bluetooth");
                    // Interrupts the queue and toggles bluetooth, then waits for the DFU
                    // characteristics and the reconnect.
                    host.getCommandQueue().interrupt(true, "FCP_HelperGen4 RESTARTING");

                    bluetoothToggler.toggle();
                    setState(new WaitDfuCharState(context));
                    break;

                case wahoo_dfu_characteristic_received:

                    log.error("Unexpected event", event);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return rc;
        }
    }
    //**********************************

    // FLASHING

    //**********************************
    final class FlashingState extends UpgradeState {

        /**
         * Last flash percentage sent to listeners; it starts at 0 to match the
         * notifyFirmwareFlashProgress(0, false) sent before DFU mode.
         */
        private int lastPercent = 0;

        public FlashingState(UpgradeSession context) {
            super(context, "FLASHING");

            log.debug("setPollTimeMs", 25);
            // Overrides the 1000 ms period set by the base constructor, so chunks go out about 40
            // times a second.
            pollTimer.setPeriodMs(25);
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event2, Object[] args) {
            UpgradeStatus.StatusCode rc = null;

            switch (event2) {
                case user_upgrade:
                    rc = UpgradeStatus.StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;

                case user_cancel:
                    // Cancel and disconnect while flashing both go through Recovering, which tries
                    // exit-DFU on the stored command handle.
                    setState(new RecoveringState(FailureCode.CANCEL_FLASHING, context));
                    break;

                case download_complete:
                case download_failed:
                case download_progress:
                    log.error("Unexpected event", event2);
                    break;

                case device_connected:
                    log.error("Unexpected event", event2);
                    break;

                case device_disconnected:
                    setState(new RecoveringState(FailureCode.DISCON_FLASHING, context));
                    break;

                case command_response_received:
                    // While flashing, responses matter only when they report failure. A successful
                    // StartDfu or receive-image response here is only logged, because
                    // receive-image success is awaited after the last chunk.
                    Packet packet = (Packet) args[0];
                    switch (packet.type) {
                        case DFU4CPR_StartDfuPacket:
                            StartDfuResponse dfuResponse1 = (StartDfuResponse) packet;
                            if (!dfuResponse1.isSuccess()) {
                                log.error("startDfuPacket failed");
                                setState(new RecoveringState(FailureCode.CMD_STARTDFU_FAILED_FLASH, context));
                            } else {
                                log.error("Unexpected packet", packet);

                            }
                            break;

                        case DFU4CPR_RecieveFirmwareImagePacket:
                            ReceiveFirmwareImageResponse dfuResponse2 = (ReceiveFirmwareImageResponse) packet;
                            if (!dfuResponse2.isSuccess()) {
                                log.error("recieveFirmwareImage failed");
                                setState(new RecoveringState(FailureCode.CMD_RECFWIMG_FAILED_FLASH, context));
                            } else {
                                log.error("Unexpected packet", packet);
                            }
                            break;

                        default:
                            log.error("Unexpected packet", packet);
                            break;
                    }
                    break;

                case timer_tick:
                    if (context.firmware.remainingBytes > 0) {
                        // prepare the next fragment
                        int dataSize = Math.min(context.firmware.remainingBytes, FIRMWARE_CHUNK_SIZE);
                        // Each tick sends one chunk of at most FIRMWARE_CHUNK_SIZE bytes from
                        // offset. It advances offset and lowers remainingBytes by the same amount,
                        // so their sum stays equal to data.length. For example, a 45-byte image
                        // goes out as 20, 20 and 5 bytes over three ticks.
                        byte[] fwBytes = Arrays.copyOfRange(context.firmware.data, context.firmware.offset, context.firmware.offset + dataSize);
                        context.firmware.offset += dataSize;
                        context.firmware.remainingBytes -= dataSize;
                        // send the fragment
                        sendDfuDataPacket(fwBytes);

                        // send progress to listeners
                        int nextPercent = context.firmware.offset * 100 / context.firmware.data.length;
                        // Progress is the share already sent, using integer division. After the
                        // first 20 of 1000 bytes it is 20*100/1000 = 2, and listeners are told
                        // only when the value changes.
                        if (nextPercent != lastPercent) {
                            lastPercent = nextPercent;
                            notifyFirmwareFlashProgress(lastPercent, false);
                        }
                    }
                    // all data sent: wait for the ReceiveFirmwareImage response
                    if (context.firmware.remainingBytes == 0) {
                        // Checked after sending, so the tick that sends the last chunk also
                        // switches to waiting for the receive-image response. Each chunk is capped
                        // by remainingBytes, so the count lands exactly on 0.
                        setState(new WaitCommandResponseState(PacketType.DFU4CPR_RecieveFirmwareImagePacket, context));
                    }
                    break;

                case wahoo_dfu_characteristic_received:
                    log.error("Unexpected event", event2);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event2);
            }

            return rc;
        }
    }

    //**********************************

    // RECOVERING

    //**********************************
    final class RecoveringState extends UpgradeState {

        /**
         * Outcome carried through to Ready when recovery ends.
         */
        final FailureCode reason;
        /**
         * Makes only the first disconnect interrupt the queue and toggle bluetooth.
         */
        boolean toggled = false;

        public RecoveringState(FailureCode reason, UpgradeSession context) {
            super(context, "RECOVERING-" + reason);
            this.reason = reason;

            // The entry action depends on the outcome. SUCCESS sends activate-and-reset on the
            // command characteristic. A failure sends exit-DFU when a command handle is stored, or
            // the reboot request otherwise, for example when cancelled before any DFU
            // characteristics arrived.
            if (reason.isSuccess()) {
                log.debug("resetting");
                sendActivateAndReset();
            } else {
                BleCharacteristic.CharacteristicType handle = getCommandCharacteristic();
                if (handle != null) {
                    log.debug("exiting");
                    sendExitDfu(handle);
                } else {
                    log.debug("rebooting");
                    sendRebootRequest();
                }
            }
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object[] args) {
            UpgradeStatus.StatusCode rc = null;

            long ticks;

            switch (event) {

                case wahoo_dfu_characteristic_received:
                    log.error("Unexpected event", event);
                    BleCharacteristic.CharacteristicType usrHandle = (BleCharacteristic.CharacteristicType) args[0];
                    sendExitDfu(usrHandle);
                    break;

                case command_response_received:
                    log.error("Unexpected event", event);
                    break;

                case download_complete:
                case download_failed:
                case download_progress:
                    log.error("Unexpected event", event);

                    break;

                case user_cancel:
                    // Cancel is ignored, since this state is already where cancels lead.
                    log.info("Ignoring event", event);
                    break;

                case user_upgrade:
                    rc = UpgradeStatus.StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;

                case device_connected:
                    // A reconnect ends recovery; Ready then reports the stored reason, with
                    // SUCCESS shown as 100% flashed.
                    setState(new ReadyState(reason, context));
                    break;

                case device_disconnected:
                    if (!this.toggled) {
                        log.debug("device_disconnected - toggling bluetooth");
                        host.getCommandQueue().interrupt(true, "FCP_HelperGen4 RECOVERING");

                        bluetoothToggler.toggle();

                        this.toggled = true;
                    }

                    break;

                case timer_tick:
                    ticks = pollTimer.getStage();

                    // Tick 1 interrupts the command queue. Tick 30, about 30 seconds at the 1000
                    // ms period, stops waiting and goes to Ready with the same reason.
                    if (ticks == 1) {
                        host.getCommandQueue().interrupt(true, "FCP_HelperGen4 RECOVERY TIMEOUT");
                    } else if (ticks == 30) {
                        log.error("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(reason, context));
                    }

                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return rc;
        }

    }
    //**********************************

    // WAIT_COMMAND_RSP

    //**********************************

    /**
     * This is a general state which just waits for a particular command to be returned
     */
    final class WaitCommandResponseState extends UpgradeState {

        /**
         * The response packet type being waited for.
         */
        final PacketType waitingFor;

        /**
         * waitingFor selects both the response type that is accepted and what happens next;
         * responses of any other type are logged and ignored.
         */
        public WaitCommandResponseState(PacketType waitingFor, UpgradeSession context) {
            super(context, "WAIT_COMMAND_RSP-" + waitingFor);
            this.waitingFor = waitingFor;
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object[] args) {
            UpgradeStatus.StatusCode rc = null;

            switch (event) {
                case command_response_received:
                    // this event is the core of the state

                    Packet packet = (Packet) args[0];
                    // DFU4CPR_InitDfuParamsPacketWait serves only as a waiting marker.
                    // processPacket never forwards that type, so during the intermediate wait
                    // every response is logged as unexpected.
                    if (packet.isType(waitingFor)) {
                        byte[] fwData;
                        switch (waitingFor) {
                            case DFU4CPR_StartDfuPacket:
                                StartDfuResponse dfuResponse1 = (StartDfuResponse) args[0];
                                if (dfuResponse1.isSuccess()) {
                                    // On a successful start response, InitDfuParams(0) goes on the
                                    // command characteristic, followed by the init data packet on
                                    // the data characteristic.
                                    sendInitDfuParamsStart();
                                    // init packet: fixed header fields followed by the image CRC
                                    ByteArrayOutputStream fwData2 = new ByteArrayOutputStream();
                                    // The init packet is 14 bytes: two 0xff bytes, the fixed
                                    // two-byte field named imageSize, four validationSize bytes,
                                    // two partition bytes, two application bytes and the two CRC
                                    // bytes split from the end of the firmware file. The real
                                    // image size was already sent with the start request.
                                    byte[] imageSize = new byte[]{(byte) 0xff, (byte) 0xff};
                                    byte[] validationSize = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
                                    byte[] partition = new byte[]{(byte) 1, (byte) 0};
                                    byte[] application = new byte[]{(byte) 0xfe, (byte) 0xff};
                                    byte[] crcValue = context.firmware.crc;

                                    try {
                                        // ByteArrayOutputStream writes to memory and does not
                                        // throw, so these catch blocks only satisfy the
                                        // IOException that write(byte[]) declares.
                                        fwData2.write(new byte[]{(byte) 0xff, (byte) 0xff});
                                    } catch (IOException e) {
                                    }
                                    try {
                                        fwData2.write(imageSize);
                                    } catch (IOException e) {
                                    }
                                    try {
                                        fwData2.write(validationSize);
                                    } catch (IOException e) {
                                    }
                                    try {
                                        fwData2.write(partition);
                                    } catch (IOException e) {
                                    }
                                    try {
                                        fwData2.write(application);
                                    } catch (IOException e) {
                                    }
                                    try {
                                        fwData2.write(crcValue);
                                    } catch (IOException e) {
                                    }

                                    fwData = fwData2.toByteArray();

                                    sendDfuDataPacket(fwData);
                                    // wait in an intermediate state before sending InitDfuParams
                                    setState(new WaitCommandResponseState(PacketType.DFU4CPR_InitDfuParamsPacketWait, context));
                                } else {
                                    log.error("startDfuPacket failed");
                                    setState(new RecoveringState(FailureCode.CMD_STARTDFU_FAILED, context));
                                }
                                break;

                            case DFU4CPR_InitDfuParamsPacket:
                                // Success sends the receive-image request and enters FLASHING,
                                // where the timer streams the image.
                                InitDfuParamsResponse dfuResponse2 = (InitDfuParamsResponse) packet;
                                if (dfuResponse2.isSuccess()) {
                                    // send receiveFirmwareImage
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(context));
                                } else {
                                    log.error("initDfuParamsPacket failed");
                                    setState(new RecoveringState(FailureCode.CMD_INITDFU_FAILED, context));
                                }
                                break;

                            case DFU4CPR_ValidateFirmwarePacket:
                                ValidateFirmwareResponse dfuResponse3 = (ValidateFirmwareResponse) packet;
                                // A successful validation goes to Recovering with SUCCESS, which
                                // sends activate-and-reset. A CRC_ERROR status gets its own
                                // failure code, separate from other validation failures.
                                if (dfuResponse3.isSuccess()) {
                                    setState(new RecoveringState(FailureCode.SUCCESS, context));
                                } else {
                                    log.error(dfuResponse3);
                                    if (dfuResponse3.errorCode == DfuControlResponsePacket.DfuStatus.CRC_ERROR) {
                                        setState(new RecoveringState(FailureCode.CMD_VALIDATE_CRC_FAILED, context));
                                    } else {
                                        setState(new RecoveringState(FailureCode.CMD_VALIDATE_FAILED, context));
                                    }
                                }
                                break;

                            case DFU4CPR_RecieveFirmwareImagePacket:
                                // This response arrives after the last chunk, and success here
                                // starts validation.
                                ReceiveFirmwareImageResponse dfuResponse4 = (ReceiveFirmwareImageResponse) packet;
                                if (dfuResponse4.isSuccess()) {
                                    log.debug("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandResponseState(PacketType.DFU4CPR_ValidateFirmwarePacket, context));
                                } else {
                                    log.error("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(FailureCode.CMD_RECFWIMG_FAILED, context));
                                }
                                break;

                            case DFU4CPR_ReportReceivedSizePacket:
                                ReportReceivedSizeResponse dfuResponse5 = (ReportReceivedSizeResponse) packet;
                                // A size report is only logged, and the state keeps waiting.
                                log.debug(dfuResponse5);
                                break;

                            case FCPR_GoToDfuModePacket:
                                GotoDfuResponse goToResponse = (GotoDfuResponse) args[0];
                                // Success leads to Restarting, which sends the reboot. Failure
                                // ends in Ready without a recovery step.
                                if (goToResponse.isSuccessful()) {
                                    setState(new RestartingState(context));
                                } else {
                                    // go to error state
                                    setState(new ReadyState(FailureCode.CMD_GOTODFU_FAILED, context));
                                }
                                break;

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        log.error("Unexpected packet", packet);
                    }
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;

                case wahoo_dfu_characteristic_received:
                    log.error("Unexpected event", event);
                    break;

                case device_connected:
                    log.error("Unexpected event", event);
                    break;

                case device_disconnected:
                    // now we can cancel immediately
                    switch (waitingFor) {
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                            setState(new ReadyState(FailureCode.DISCON_WAITING_RSP, context));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;

                case user_cancel:
                    // Unlike a disconnect, a user cancel goes through Recovering, so the device is
                    // sent exit-DFU or a reboot.
                    switch (waitingFor) {
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                            setState(new RecoveringState(FailureCode.CANCEL_WAITING_RSP, context));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");

                    }

                    break;

                case user_upgrade:
                    rc = UpgradeStatus.StatusCode.UPGRADE_ALREADY_IN_PROGRESS;
                    break;

                case timer_tick:
                    long ticks = pollTimer.getStage();
                    // The intermediate wait acts on even ticks. setState swaps the state, but the
                    // rest of this tick still runs with this object's waitingFor.
                    if (waitingFor == PacketType.DFU4CPR_InitDfuParamsPacketWait) {
                        log.debug("Waiting in intermediate state");
                        if (ticks % 2 == 0) {
                            log.debug("Transitioned from intermediate state");
                            sendInitDfuParamsComplete();
                            setState(new WaitCommandResponseState(PacketType.DFU4CPR_InitDfuParamsPacket, context));
                        }
                    }
                    // Every fifth tick logs, and while the receive-image response is awaited the
                    // request is sent again.
                    if (ticks % 5 == 0) {
                        log.debug("Still WAIT_COMMAND_RSP", waitingFor, "...");
                        if (waitingFor == PacketType.DFU4CPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // After 30 ticks, each awaited response maps to its own timeout code and
                    // recovery begins.
                    if (ticks >= 30) {
                        log.error("TIMEOUT");
                        switch (waitingFor)
                        {
                            case DFU4CPR_StartDfuPacket:
                                setState(new RecoveringState(FailureCode.CMD_STARTDFU_TIMEOUT, context));
                                break;
                            case DFU4CPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(FailureCode.CMD_RECFWIMG_TIMEOUT, context));
                                break;
                            case FCPR_GoToDfuModePacket:
                                setState(new RecoveringState(FailureCode.CMD_GOTODFU_TIMEOUT, context));
                                break;
                            case DFU4CPR_InitDfuParamsPacket:
                                setState(new RecoveringState(FailureCode.CMD_INITDFU_TIMEOUT, context));
                                break;
                            case DFU4CPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(FailureCode.CMD_REPORTSIZE_TIMEOUT, context));
                                break;
                            case DFU4CPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(FailureCode.CMD_VALIDATE_TIMEOUT, context));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }

                    }

                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return rc;
        }

    }

    /**
     * Holds the image without its trailing two CRC bytes, plus the send cursor. FlashingState
     * moves offset and remainingBytes together, keeping their sum equal to data.length.
     */
    static final class FirmwareImage {
        byte[] data;
        /**
         * Number of bytes remaining to be sent.
         */
        int remainingBytes;
        /**
         * Offset of data. Incremented by sent bytes
         */
        int offset = 0;
        byte[] crc;

        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            remainingBytes = data.length;
            this.crc = crc;
        }
    }

    /**
     * Internal outcome of an upgrade, each value mapped to a public status code. ReadyState
     * reports the code to listeners and sends name() to analytics, so renaming a constant changes
     * the analytics value. Several constants share one status code; for example, all five CANCEL_
     * values give USER_CANCELLED.
     */
    enum FailureCode {
        CANCEL_DOWNLOADING(UpgradeStatus.StatusCode.USER_CANCELLED),
        CANCEL_FLASHING(UpgradeStatus.StatusCode.USER_CANCELLED),
        CANCEL_RESTARTING(UpgradeStatus.StatusCode.USER_CANCELLED),
        CANCEL_WAITING_DFU(UpgradeStatus.StatusCode.USER_CANCELLED),
        CANCEL_WAITING_RSP(UpgradeStatus.StatusCode.USER_CANCELLED),
        CMD_GOTODFU_FAILED(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_TIMEOUT),
        CMD_VALIDATE_CRC_FAILED(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(UpgradeStatus.StatusCode.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_TIMEOUT),
        DFU_MODE_FAILED(UpgradeStatus.StatusCode.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(UpgradeStatus.StatusCode.DEVICE_NO_DFU_MODE),
        DISCON_DOWNLOADING(UpgradeStatus.StatusCode.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(UpgradeStatus.StatusCode.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(UpgradeStatus.StatusCode.DEVICE_CONNECTION_ERROR),
        DOWNLOAD_CONNECTION_ERR(UpgradeStatus.StatusCode.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(UpgradeStatus.StatusCode.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(UpgradeStatus.StatusCode.DOWNLOAD_CONNECTION_ERROR),
        FW_FILE_ERROR(UpgradeStatus.StatusCode.FIRMWARE_PARSE_ERROR),
        SUCCESS(UpgradeStatus.StatusCode.SUCCESS);

        final UpgradeStatus.StatusCode resultCode;

        FailureCode(UpgradeStatus.StatusCode resultCode) {
            this.resultCode = resultCode;
        }

        final boolean isSuccess() {
            // Only SUCCESS counts. Recovering uses this to choose activate-and-reset, and Ready
            // uses it to choose between progress and failure notification.
            return this == SUCCESS;
        }

    }

    /**
     * Per-upgrade data passed between states: the parsed image, the running downloader if any, and
     * the count of reconnects without DFU mode. ReadyState(FailureCode, ...) starts a fresh one,
     * so none of it carries into the next upgrade.
     */
    static final class UpgradeSession {
        FirmwareImage firmware;
        FileDownloader download;
        int dfuMisses = 0;

        private UpgradeSession() {
        }

    }

    //**********************************

    // READY

    //**********************************

    final class ReadyState extends UpgradeState {

        /**
         * Initial idle state.
         */
        public ReadyState(UpgradeSession context) {
            super(context, "READY"); // called from the public ctor
            // Stops the timer the base constructor just restarted, so no ticks arrive while idle.
            pollTimer.stop();
        }

        /**
         * Use this constructor to forcefully cancel into READY state.
         * Cancel the download, if it's still ongoing.
         *
         * @param failureCode the outcome, stored in the shared state
         */
        public ReadyState(FailureCode failureCode, UpgradeSession context) {
            // The fresh UpgradeSession given to super becomes this state's context, so the next
            // user_upgrade starts with no image, no downloader and dfuMisses 0. The finishing
            // session is still read below for cancelling and analytics.
            super(new UpgradeSession(), "READY");
            log.debugIf(failureCode.isSuccess(), "goto READY", failureCode);

            // copy result code to shared state and invalidate cached characteristic handles
            synchronized (sharedState) {
                sharedState.result = failureCode.resultCode;
                // Clearing the handles makes the next WaitDfuChar count a miss unless new
                // characteristics are reported first.
                sharedState.commandCharacteristic = null;
                sharedState.dataCharacteristic = null;
            }

            // A download still running, for example after a cancel or disconnect in DOWNLOADING,
            // is cancelled; DownloadingState clears this field once its download completes.
            if (context.download != null) {
                context.download.cancel();
            }

            log.debug("goto READY dfuMisses=", context.dfuMisses);
            // report the result to analytics
            Analytics.sendFirmwareUpgradeResultDfu(FirmwareUpgradeController.this.context, host.getMode(), failureCode.name(), context.dfuMisses);

            // The timer is stopped before listeners are notified.
            pollTimer.stop();
            if (failureCode.isSuccess()) {
                notifyFirmwareFlashProgress(100, true);
            } else {
                notifyFirmwareUpgradeFailed(failureCode.resultCode);
            }
        }

        @Override
        public final boolean isActive() {
            return false;
        }

        @Override
        final UpgradeStatus.StatusCode handleEvent(UpgradeEvent event, Object[] args) {
            UpgradeStatus.StatusCode rc = null;

            switch (event) {
                case user_upgrade: {

                    File file;

                    // args[0] must be the FirmwareFile. getFile gives the local path for the BIN
                    // kind, used both to read an existing file and as the download target.
                    FirmwareFile fwFile = (FirmwareFile) args[0];

                    // get the local download info

                    file = fwFile.getFile(FirmwareUpgradeController.this.context, FirmwareFile.FirmwareFileKind.BIN);

                    // An existing file is parsed at once with the same two-byte CRC split as
                    // DownloadingState, then the device is asked to enter DFU mode. SUCCESS here
                    // means the process began, not that flashing finished.
                    if (file.isFile()) {
                        log.debug("readFirmwareData", file);
                        FirmwareImage firmwareImage = null;

                        byte[] fwData = FileHelper.readBytes(file);
                        if (fwData != null && fwData.length > 2) {
                            int crcIndex = fwData.length - 2;
                            byte[] crc = new byte[2];
                            crc[0] = fwData[crcIndex];
                            crc[1] = fwData[crcIndex + 1];
                            log.debug("readFirmwareData CRC", ByteUtils2.formatBytes(crc));
                            byte[] imageData = Arrays.copyOfRange(fwData, 0, fwData.length - 2);
                            firmwareImage = new FirmwareImage(imageData, crc);
                        } else {
                            log.error("readFirmwareData file read failed or file empty");
                        }
                        // end read

                        if (firmwareImage != null) {
                            context.firmware = firmwareImage;

                            notifyFirmwareDownloadProgress(100, true);
                            notifyFirmwareFlashProgress(0, false);

                            sendGoToDfuModeRequest();
                            setState(new WaitCommandResponseState(PacketType.FCPR_GoToDfuModePacket, context));
                            rc = UpgradeStatus.StatusCode.SUCCESS;

                        } else {
                            log.error("failed to read bytes from", file);
                            // A file that exists but cannot be read, or has two bytes or fewer,
                            // returns FILE_ERROR to the caller and reports FW_FILE_ERROR through a
                            // new ReadyState.
                            rc = UpgradeStatus.StatusCode.FILE_ERROR;
                            // set state failed download
                            setState(new ReadyState(FailureCode.FW_FILE_ERROR, context));
                        }
                    } else {
                        String url = fwFile.getUrl(FirmwareFile.FirmwareFileKind.BIN);
                        log.debug("startDownload", url, file);

                        // create object to download the URL to file
                        FileDownloader localDownloader = new FileDownloader(url, file, FirmwareUpgradeController.this.context, new FileDownloader.FileDownloadObserver() {
                            @Override
                            final public void onProgressChanged(int percent) {
                                log.debug("onDownloadProgressChanged", percent);
                                FirmwareUpgradeController.this.handleEvent(UpgradeEvent.download_progress, percent);
                            }

                            @Override
                            final public void onDownloadComplete(File file) {
                                log.debug("onDownloadComplete", file);
                                FirmwareUpgradeController.this.handleEvent(UpgradeEvent.download_complete, file);
                            }

                            @Override
                            public void onDownloadFailed(DownloadErrors.DownloadErrorKind errorCode) {
                                log.debug("onDownloadFailed", errorCode);
                                FailureCode rc;
                                // Connection errors and timeouts map to DOWNLOAD_CONNECTION_ERR
                                // and server errors to DOWNLOAD_SERVER_ERR. CANCELLED raises no
                                // event, and any other kind throws AssertionError.
                                switch (errorCode) {
                                    case CONNECTION_ERROR:
                                    case CONNECTION_TIMEOUT:
                                        rc = FailureCode.DOWNLOAD_CONNECTION_ERR;
                                        FirmwareUpgradeController.this.handleEvent(UpgradeEvent.download_failed, rc);
                                        break;
                                    case SERVER_ERROR:
                                        rc = FailureCode.DOWNLOAD_SERVER_ERR;
                                        FirmwareUpgradeController.this.handleEvent(UpgradeEvent.download_failed, rc);
                                        break;
                                    case CANCELLED:
                                        // ignored
                                        break;
                                    default:
                                        throw new AssertionError("Unexpected enum constant " + errorCode);
                                }

                            }

                        });

                        // store download object for canceling if needed
                        if (this.context.download == null) {
                            // A session in ReadyState starts without a downloader, so this records
                            // the new one for a later cancel by ReadyState(FailureCode, ...).
                            this.context.download = localDownloader;
                        }

                        // tell localDownload to start downloading
                        FailureCode result;
                        // The state changes only on the start result: DOWNLOADING when start() is
                        // OK, otherwise Ready with DOWNLOAD_START_FAILED. The status code of that
                        // result is also returned.
                        if (localDownloader.start().isOk()) {
                            result = FailureCode.SUCCESS;
                        } else {
                            log.error("startDownload the request to start download FAILED");
                            result = FailureCode.DOWNLOAD_START_FAILED;
                        }

                        if (result.isSuccess()) {
                            setState(new DownloadingState(context));
                        } else {
                            log.error("startDownload FAILED", result);
                            setState(new ReadyState(result, context));
                        }

                        rc = result.resultCode;
                    }

                    break;
                }
                case user_cancel:
                    log.info("Ignoring event", event);
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event);
                    break;

                case device_connected:
                    log.info("Ignoring event", event);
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

                case wahoo_dfu_characteristic_received:
                    log.error("Unexpected event", event);
                    // A DFU characteristic report while idle is answered with exit-DFU on the
                    // reported handle.
                    BleCharacteristic.CharacteristicType usrHandle = (BleCharacteristic.CharacteristicType) args[0];
                    sendExitDfu(usrHandle);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return rc;
        }

    }

    /**
     * Every state switches over all ten constants and throws AssertionError in its default branch,
     * so a new constant needs a case in each state.
     */
    public enum UpgradeEvent {
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        wahoo_dfu_characteristic_received,
        timer_tick,
        user_cancel,
        user_upgrade
    }

    /**
     * Its fields are read and written only while synchronized on the instance itself. result holds
     * the status code of the last finished upgrade and is written only by ReadyState(FailureCode,
     * ...).
     */
    static final class SharedState {
        UpgradeState state;
        BleCharacteristic.CharacteristicType commandCharacteristic;
        BleCharacteristic.CharacteristicType dataCharacteristic;
        UpgradeStatus.StatusCode result;

        private SharedState() {
        }

    }
}
