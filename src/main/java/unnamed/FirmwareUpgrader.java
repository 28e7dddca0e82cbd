/*
 * Runs a firmware upgrade over the firmware control point as an event-driven state machine whose
 * handlers all run under the lock of one StateHolder. A user_upgrade in ReadyState either
 * downloads the firmware file (DownloadState) or parses an existing one through prepareRestart
 * into a FirmwareTransfer for the opposite A/B side. The device then gets an init-transfer request
 * at once when the display control point is supported; otherwise it is asked to restart and
 * awaited in RestartingState, optionally via ConfirmingConnectionState. InitFlashState handles the
 * init response, and FlashState sends one data packet per device response until the end-transfer
 * response triggers a reboot and a return to ReadyState. BLE packets, connection changes, download
 * callbacks, confirmation changes and a timer all enter through dispatchEvent.
 */
package unnamed;

import static unnamed.BleCharacteristic.CharacteristicType.DISPLAY_CONTROL_POINT;
import static unnamed.BleCharacteristic.CharacteristicType.FIRMWARE_CONTROL_POINT;
import static unnamed.FirmwareFile.FirmwareFileKind.WFFIRMWARE;
import static unnamed.FirmwareSide.A_SIDE;
import static unnamed.FirmwareSide.B_SIDE;
import static unnamed.FirmwareSide.UNKNOWN;
import static unnamed.FirmwareUpgrade.UpgradeResult.BUSY;
import static unnamed.FirmwareUpgrade.UpgradeResult.DEVICE_CONNECTION_ERROR;
import static unnamed.FirmwareUpgrade.UpgradeResult.DEVICE_ERROR;
import static unnamed.FirmwareUpgrade.UpgradeResult.DOWNLOAD_CONNECTION_ERROR;
import static unnamed.FirmwareUpgrade.UpgradeResult.DOWNLOAD_SERVER_ERROR;
import static unnamed.FirmwareUpgrade.UpgradeResult.ENCRYPTED_NOT_SUPPORTED;
import static unnamed.FirmwareUpgrade.UpgradeResult.FIRMWARE_MISSING_ERROR;
import static unnamed.FirmwareUpgrade.UpgradeResult.FIRMWARE_PARSE_ERROR;
import static unnamed.FirmwareUpgrade.UpgradeResult.INVALID_TARGET_LOCATION_AB;
import static unnamed.FirmwareUpgrade.UpgradeResult.SUCCESS;
import static unnamed.FirmwareUpgrade.UpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
import static unnamed.FirmwareUpgrade.UpgradeResult.USER_CANCELLED;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.ConnectionConfirmation.ConfirmationFailure;
import unnamed.ConnectionConfirmation.ConfirmationListener;
import unnamed.ConnectionConfirmation.ConfirmationState;
import unnamed.DownloadErrors.DownloadErrorKind;
import unnamed.BootloaderCommand.CommandCode;
import unnamed.FileDownloader.FileDownloadObserver;
import unnamed.FirmwareUpgrade.UpgradeResult;
import unnamed.Packet.PacketType;

/**
 * Firmware upgrade logic
 */
final class FirmwareUpgrader extends AbstractFirmwareControlPointHelper {
    private final Logger log = new Logger("FCP_HelperGen2");
    /**
     * Single store for all mutable upgrade data and the monitor guarding it; dispatchEvent and
     * setState hold this lock while a state handles an event, so callbacks from the timer, BLE,
     * the downloader and the confirmation listener are handled one at a time.
     */
    private final StateHolder holder = new StateHolder();
    /**
     * Each run feeds a timer_tick into the current state; setState starts the task when entering
     * an active state and stops it on entering ReadyState, and handlers read its tickCount for
     * periodic logging, the restart timeout and the upgrade-time analytics value.
     */
    private final DelayedTask timer = DelayedTask.create(1000, "FCP_HelperGen2", new Runnable() {
        @Override public final void run() {
            dispatchEvent(Event.timer_tick);
        }
    });
    private final Context context;
    /**
     * Used only after a successful end-of-transfer response, where toggleWithDelay(1000) is called
     * just before returning to ReadyState.
     */
    private final BluetoothToggler toggler;

    /**
     * Registered with the ConnectionConfirmation capability when the device reconnects in
     * RestartingState; it turns confirmation outcomes into events for ConfirmingConnectionState,
     * and the failure detail is only logged.
     */
    private final ConfirmationListener confirmationListener = new ConfirmationListener() {
        @Override public final void onConfirmationStateChanged(
                ConfirmationState state,
                ConfirmationFailure ignored
        ) {
            log.debug("onConfirmationProcedureStateChange", state, ignored);
            switch (state) {
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                case READY:
                    // Ignore irrelevant states
                    break;
                // Failure and rejection are treated alike; ConfirmingConnectionState ends the
                // upgrade with DEVICE_CONNECTION_ERROR for either.
                case FAILED:
                case REJECTED:
                    dispatchEvent(Event.confirmation_failed);
                    break;
                case ACCEPTED:
                    dispatchEvent(Event.confirmation_accepted);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }
    };

    /**
     * Common exit for success, failure and cancel: the state is switched first, then transfer,
     * downloader, result and retry count are reset under the lock, the downloader is cancelled,
     * the result goes to analytics and exclusive mode is released. Callers report the outcome to
     * listeners themselves before calling this.
     */
    private void gotoReadyState(final UpgradeResult result) {
        log.debugIf(result.isSuccess(), "gotoReadyState", result);
        setState(new ReadyState());
        final FileDownloader downloader;
        // The downloader reference is taken and cleared inside the lock but cancelled after
        // leaving it; clearing the transfer and retry count lets the next user_upgrade claim a
        // fresh transfer in prepareRestart and get the full set of init retries.
        synchronized (holder) {
            holder.transfer = null; // release all firmware memory
            downloader = holder.downloader;
            holder.downloader = null; // release reference
            holder.result = result; // remember result
            holder.retryCount = 0; // clear retry counter
        }
        // Null when no download was started or when download_complete already cleared the slot, so
        // a finished download is never cancelled here.
        if (downloader != null) {
            downloader.cancel();
        }
        Analytics.sendFirmwareUpgradeResultCp(context, host.getMode(), result.name());
        // A failed release is only logged because the mode may not be held at this point, as when
        // confirmation fails after RestartingState released it for the reconfirmation.
        releaseExclusiveMode(false);
    }

    /**
     * Claims the command queue exclusively under the helper's tag, covering the display control
     * point too when the host mode supports it. Returns false when refused, which ReadyState turns
     * into BUSY; with assertOnFailure a refusal throws AssertionError instead.
     */
    private boolean requestExclusiveMode(final boolean assertOnFailure) {
        final BleDevice exclusiveMode = getControlPointHost().getCommandQueue();
        final boolean ok;
        if (DISPLAY_CONTROL_POINT.isSupportedOn(host.getMode())) {
            ok = exclusiveMode.requestExclusiveMode(
                    "FCP_HelperGen2", FIRMWARE_CONTROL_POINT, DISPLAY_CONTROL_POINT);
        } else {
            ok = exclusiveMode.requestExclusiveMode(
                    "FCP_HelperGen2", FIRMWARE_CONTROL_POINT);
        }
        log.debugIf(ok, "requestExclusiveMode assert=", assertOnFailure, "ok=", ok);
        if (assertOnFailure && !ok) throw new AssertionError();
        return ok;
    }

    /**
     * Sends a {@code FCPR_InitDataTansferPacket} request
     */
    private void sendInitTransferRequest() {
        // Expects prepareRestart to have stored the transfer, which is used without a null check;
        // the request carries the first block's address, the encrypted flag as 1 or 0 and the
        // cached device info, and its response comes back as init_transfer_req_rsp for
        // InitFlashState.
        log.debug("sendInitTransferRequest");
        final long firstBlockAddress;
        final ReadDeviceInfoPacket2 deviceInfo;
        final FirmwareTransfer transfer;
        synchronized (holder) {
            deviceInfo = holder.deviceInfo;
            transfer = holder.transfer;
        }
        // A transfer with no blocks announces address 0.
        if (transfer.blocks.size() > 0) {
            firstBlockAddress = transfer.blocks.get(0).address;
        } else {
            firstBlockAddress = 0;
        }
        writeDefaultBytes(InitDataTransferPacket.encodeInitTransfer(
                firstBlockAddress, (byte) (transfer.encrypted ? 1 : 0), deviceInfo
        ), PacketType.FCPR_InitDataTansferPacket);
    }

    /**
     * Sends a {@code FCP_Reboot} command
     */
    private void sendRebootRequest() {
        log.debug("sendRebootRequest");
        // Sent on cancel from the connection-confirming, init and flash states, and after every
        // end-transfer response whether successful or not.
        writeDefaultByte(CommandCode.REBOOT.code, PacketType.FCP_RebootPacket);
    }

    /**
     * Sends the next packet of the transfer
     * Returns progress percentage if a {@code FCP_DataPacket} was sent
     *
     * @param transfer
     *     Transfer to send packet for
     * @return Optional progress percentage
     */
    @Nullable
    private Integer sendDataPacket(@NonNull final FirmwareTransfer transfer) {
        // Encodes and writes the single next packet from the transfer cursor (block, blockIndex,
        // packetIndex, readIndex), so each call moves the transfer forward by one step. Per block
        // the order is start header, data packets, block end; after the last block comes one
        // end-of-transfer packet with checksums. Once the transfer has ended nothing is written
        // and null is returned.
        @Nullable Integer progress = null;
        // A packet is at most 20 bytes: a data packet is opcode, packet index and up to 18 data
        // bytes.
        final byte maxPayload = 20;
        final ByteBuffer payload = ByteBuffer.allocate(maxPayload);
        // Stays NULL when there is nothing to send, which lands in the default branch below and
        // writes nothing.
        byte opcode = CommandCode.NULL.code;
        final byte[] buffer = new byte[maxPayload];
        int length = 0;
        if (transfer.block.remaining() > 0) {
            if (!transfer.block.started) {
                FirmwareTransfer.log.verbose("encodeDataPacket block start", transfer.block.address);
                length = transfer.block.encodeHeader(buffer);
                // Packet indices count from zero within each block.
                transfer.packetIndex = 0;
                opcode = CommandCode.DATA_BLOCK_START.code;
            } else {
                FirmwareTransfer.log.verbose("encodeDataPacket packet", (int) transfer.packetIndex);
                buffer[0] = CommandCode.DATA_PACKET.code;
                // Only the low 8 bits of the index are sent, so after index 255 the value on the
                // wire starts again at 0.
                buffer[1] = (byte) transfer.packetIndex++;
                // at most 18 data bytes follow the opcode and the packet index
                int count = transfer.block.remaining();
                if (count > 18) {
                    count = 18;
                }
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        // readIndex advances by one for each copied byte.
                        buffer[i + 2] = transfer.block.bytes.get(transfer.block.readIndex++).byteValue();
                    }
                }
                length = count + 2;
                opcode = CommandCode.DATA_PACKET.code;
            }
        } else if (!transfer.block.ended) {
            FirmwareTransfer.log.verbose("encodeDataPacket end of block",
                    transfer.blockIndex, transfer.block.bytes.size());
            final int size = transfer.block.bytes.size();
            buffer[0] = CommandCode.DATA_BLOCK_END.code;
            buffer[1] = (byte) size;
            buffer[2] = (byte) (size >> 8);
            transfer.block.ended = true;
            opcode = CommandCode.DATA_BLOCK_END.code;
            length = 3;
        } else if (transfer.blockIndex < transfer.blocks.size() - 1) {
            ++transfer.blockIndex;
            transfer.block = transfer.blocks.get(transfer.blockIndex);
            transfer.packetIndex = 0;
            FirmwareTransfer.log.verbose("encodeDataPacket new block",
                    transfer.blockIndex, transfer.block.address);
            length = transfer.block.encodeHeader(buffer);
            transfer.packetIndex = 0;
            opcode = CommandCode.DATA_BLOCK_START.code;
        } else if (!transfer.ended) {
            FirmwareTransfer.log.verbose("encodeDataPacket end of transfer");
            FirmwareTransfer.log.verbose("encodeEndOfTransferMessage" + transfer.bootloaderVersion +
                    " csa: " + transfer.csa + ", csb: " + transfer.csb + ", civ: " + transfer.civ);
            buffer[0] = CommandCode.END_TRANSFER.code;
            // bootloaderVersion is updated from the init-transfer response in InitFlashState when
            // the device reports it.
            if (transfer.bootloaderVersion < 2) {
                //Old check sums format
                buffer[1] = (byte) transfer.legacyCsa;
                buffer[2] = (byte) (transfer.legacyCsa >> 8);
                buffer[3] = (byte) transfer.legacyCsb;
                buffer[4] = (byte) (transfer.legacyCsb >> 8);
                buffer[5] = (byte) transfer.civ;
                buffer[6] = (byte) (transfer.civ >> 8);
                buffer[7] = (byte) transfer.legacyCsc;
                buffer[8] = (byte) (transfer.legacyCsc >> 8);
                buffer[9] = (byte) transfer.legacyCsd;
                buffer[10] = (byte) (transfer.legacyCsd >> 8);

            } else {
                //New check sums format
                buffer[1] = (byte) transfer.csa;
                buffer[2] = (byte) (transfer.csa >> 8);
                buffer[3] = (byte) transfer.csb;
                buffer[4] = (byte) (transfer.csb >> 8);
                buffer[5] = (byte) transfer.civ;
                buffer[6] = (byte) (transfer.civ >> 8);
                buffer[7] = (byte) transfer.csc;
                buffer[8] = (byte) (transfer.csc >> 8);
                buffer[9] = (byte) transfer.csd;
                buffer[10] = (byte) (transfer.csd >> 8);
            }
            length = 11;
            transfer.ended = true;
            opcode = CommandCode.END_TRANSFER.code;
        } else {
            FirmwareTransfer.log.verbose("encodeDataPacket nothing to load",
                    transfer.blocks.size(), transfer.blockIndex);
        }
        // The whole 20-byte buffer is copied, then the position is set to the encoded length to
        // mark where the packet ends; bytes past it are dropped when the packet array is built.
        if (length > 0) {
            for (int i = 0; i < maxPayload; ++i) payload.put(buffer[i]);
        }

        ((Buffer) payload).position(length);
        final CommandCode command = CommandCode.fromCode(opcode);
        switch (command) {
            case DATA_PACKET:
            case END_TRANSFER:
            case DATA_BLOCK_START:
            case DATA_BLOCK_END:
                // Progress is reported only for data packets and counts whole blocks, by integer
                // division: block index 3 of 8 blocks gives 3*100/8 = 37.
                progress = command == CommandCode.DATA_PACKET
                        ? Integer.valueOf(transfer.blockIndex * 100 / transfer.blocks.size()) : null;
                // Build an array of exactly the encoded length by rereading the buffer from
                // position 0.
                final byte[] packet = new byte[payload.position()];
                ((Buffer) payload).position(0);
                for (int i = 0; i < packet.length; ++i) packet[i] = payload.get();
                // All four commands travel with the same packet type.
                writeDefaultBytes(packet, PacketType.FCP_DataPacket);
                break;
            default:
                log.error("sendDataPacket unexpected opcode", command, opcode);
                progress = null;
                break;
        }

        return progress;
    }

    /**
     * Constructs a FirmwareUpgrader instance
     */
    public FirmwareUpgrader(
            final Host baseParams, final CharacteristicType type, final android.content.Context context,
            final ReadDeviceInfoPacket2 prepopulated, final FirmwareRevisionPacket firmwareRevision) {
        // Device info and the revision packet are seeded from the caller and later replaced by
        // packets arriving in processPacket. A type other than FIRMWARE_CONTROL_POINT throws
        // AssertionError, after super and the toggler have already been set up.
        super(baseParams, type);
        this.context = context;
        toggler = new BluetoothToggler(this.context);
        if (!type.equals(FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characteristic type " + type);
        }
        holder.deviceInfo = prepopulated;
        holder.revisionPacket = firmwareRevision;
        // holder.state already holds a ReadyState, so setState sees no class change: the timer is
        // untouched and only the entry event runs.
        setState(new ReadyState());
    }

    @Override public final void reset() {
        log.debug("cancelFirmwareUpgrade");
        // Cancellation is handled per state; ReadyState ignores it.
        dispatchEvent(Event.user_cancel);
    }

    @Override
    public final boolean upgradeFirmware(final FirmwareFile firmwareFile) {
        // True only when ReadyState accepts the request and starts a download or prepares a
        // transfer; active states answer UPGRADE_ALREADY_IN_PROGRESS and a refused exclusive mode
        // gives BUSY, both mapping to false, as does a null result.
        final UpgradeResult result = dispatchEvent(Event.user_upgrade, firmwareFile);
        return result != null && result.isSuccess();
    }

    @Override
    public final boolean isUpgradeActive() {
        synchronized (holder) {
            // Every state except ReadyState reports active.
            return holder.state.isActive();
        }
    }

    @Override
    protected final void onDeviceConnected() {
        log.debug("onDeviceConnected");
        dispatchEvent(Event.device_connected);
    }

    @Override
    protected final void onDeviceNotConnected() {
        log.debug("onDeviceNotConnected");
        dispatchEvent(Event.device_disconnected);
    }

    @Override
    public final void processPacket(@NonNull final Packet packet) {
        // Responses to init, data and end-transfer requests become events carrying the packet,
        // which the state casts and inspects; device info and firmware revision packets are only
        // cached for sendInitTransferRequest and getCurrentFirmwareLocation, and other types are
        // dropped.
        switch (packet.type) {
            case FCPR_InitDataTansferPacket:
                log.verbose("processPacket", packet);
                dispatchEvent(Event.init_transfer_req_rsp, packet);
                break;
            case FCP_PacketResponsePacket:
                log.verbose("processPacket", packet);
                dispatchEvent(Event.data_packet_req_rsp, packet);
                break;
            case FCPR_EndTransferPacket:
                log.verbose("processPacket", packet);
                dispatchEvent(Event.end_transfer_req_rsp, packet);
                break;
            case FCPR_ReadDeviceInfoPacket:
                synchronized (holder) {
                    holder.deviceInfo = (ReadDeviceInfoPacket2) packet;
                }
                break;
            case FirmwareRevisionPacket:
                synchronized (holder) {
                    holder.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the side the device reports running from; UNKNOWN when no revision packet has
     * arrived, which makes prepareRestart fail with INVALID_TARGET_LOCATION_AB.
     */
    @NonNull
    private FirmwareSide getCurrentFirmwareLocation() {
        final FirmwareSide fl;
        synchronized (holder) {
            if (holder.revisionPacket != null) {
                fl = holder.revisionPacket.location;
            } else {
                log.error("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                fl = UNKNOWN;
            }
        }
        return fl;
    }

    /**
     * Finds the right state handler and invokes it
     */
    private UpgradeResult dispatchEvent(
            final Event event, @NonNull final Object... parameters) {
        // The whole handler runs inside the holder lock; handlers call setState and
        // gotoReadyState, which lock the same monitor again, and this works because Java monitors
        // are reentrant. The state's returned answer is what upgradeFirmware sees.
        synchronized (holder) { // entering FSM
            if (event != Event.timer_tick) {
                log.verbose("handleEvent", event, "in", holder.state);
            }
            return holder.state.handleEvent(event, parameters);
        }
    }

    /**
     * Builds the transfer for the side not currently running: checks the connection, picks A when
     * on B and B when on A, parses the file for that side, prefers the encrypted transfer over the
     * plain one, claims holder.transfer and starts it. Each failing step maps to its own result.
     */
    @NonNull
    private UpgradeResult prepareRestart(@NonNull final File wf) {
        log.debug("prepareRestart", wf);
        final UpgradeResult result;
        if (host.isConnected()) {
            final FirmwareSide currentLocation = getCurrentFirmwareLocation();
            final FirmwareSide targetLocation;
            switch (currentLocation) {
                case B_SIDE:
                    targetLocation = A_SIDE;
                    break;
                case A_SIDE:
                    targetLocation = B_SIDE;
                    break;
                case UNKNOWN:
                    targetLocation = UNKNOWN;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + currentLocation);
            }
            if (targetLocation == A_SIDE || targetLocation == B_SIDE) {
                // The flag selects the A-side image when true.
                final FirmwarePackage fp = FirmwarePackage.fromFile(wf, targetLocation == A_SIDE);
                if (fp != null) {
                    log.debug("upgradeFirmware package creation from file OK", targetLocation);
                    FirmwareTransfer transfer = fp.encryptedTransfer;
                    if (transfer == null) {
                        log.error("prepareRestart encrypted not found, using plain");
                        transfer = fp.plainTransfer;
                    }
                    if (transfer != null) {
                        final boolean ok; // true if no other transfer is in progress
                        // Check and set happen in one locked step, so a second caller cannot
                        // replace a transfer in use; only gotoReadyState clears the slot.
                        synchronized (holder) {
                            ok = holder.transfer == null;
                            if (ok) holder.transfer = transfer;
                        }
                        if (ok) {
                            // start() is called only after the claim succeeded, outside the lock.
                            transfer.start();
                            result = SUCCESS;
                        } else {
                            log.error("prepareRestart firmware procedure already in progress");
                            result = UPGRADE_ALREADY_IN_PROGRESS;
                        }
                    } else {
                        log.error("prepareRestart neither encrypted not plain firmware found");
                        result = FIRMWARE_MISSING_ERROR;
                    }
                } else {
                    log.error("prepareRestart package creation from file FAILED", wf);
                    result = FIRMWARE_PARSE_ERROR;
                }
            } else {
                log.error("prepareRestart invalid target firmware location", targetLocation);
                result = INVALID_TARGET_LOCATION_AB;
            }
        } else {
            log.error("prepareRestart device is not connected");
            result = DEVICE_CONNECTION_ERROR;
        }
        return result;
    }

    /**
     * Releases exclusive access for this helper
     *
     * @param assertOnFailure
     *     Set {@code true} to throw {@code AssertionError} if the release fails
     * @return {@code true} if exclusive access released
     */
    private boolean releaseExclusiveMode(final boolean assertOnFailure) {
        final BleDevice exclusiveMode = getControlPointHost().getCommandQueue();
        // Released under the same tag used in requestExclusiveMode.
        final boolean released = exclusiveMode.releaseExclusiveMode("FCP_HelperGen2");
        log.debugIf(released, "releaseExclusiveMode assert=", assertOnFailure, "ok=", released);
        if (assertOnFailure && !released) throw new AssertionError();
        return released;
    }

    /**
     * Sets the current state
     */
    private void setState(@NonNull final State newState) {
        // A new state object is installed only when its class differs from the current one; a
        // same-class call keeps the existing object, so per-state fields such as lastProgress
        // survive. The timer is started or stopped only on a real change, and entry is delivered
        // to newState in both cases; every entry branch shown just returns null.
        final State oldState;
        final boolean changed;
        synchronized (holder) { // during state transition
            oldState = holder.state;
            changed = !holder.state.getClass().equals(newState.getClass());
            if (changed) {
                holder.state = newState;
            }
            if (changed) {
                log.debug("setState", oldState, ">>", newState);
                log.withTag(newState.toString());
                if (newState.isActive()) {
                    timer.start();
                } else {
                    timer.stop();
                }
            }
            newState.handleEvent(Event.entry);
        }
    }

    /**
     * Creates a downloader whose observer turns its callbacks into download events, claims the
     * single downloader slot and starts it. A start that fails gives DOWNLOAD_SERVER_ERROR while
     * leaving the downloader in the slot, where the caller's gotoReadyState clears and cancels it.
     */
    @NonNull
    private UpgradeResult startDownload(@NonNull final String urlString, @NonNull final File wfFile) {
        final UpgradeResult result;
        log.debug("startDownload", urlString, wfFile);
        final FileDownloader downloader = new FileDownloader(
                urlString, wfFile, context, new FileDownloadObserver() {
            @Override public final void onDownloadComplete(final File file) {
                log.debug("onDownloadComplete", file);
                dispatchEvent(Event.download_complete, file);
            }

            @Override public final void onDownloadFailed(final DownloadErrorKind downloadError) {
                log.debug("onDownloadFailed", downloadError);
                switch (downloadError) {
                    // Cancellation comes from DownloadState's user_cancel or from gotoReadyState,
                    // both of which have already left DownloadState, so no event is sent.
                    case CANCELLED:
                        break;
                    case CONNECTION_ERROR:
                    // Connection errors and timeouts share one result.
                    case CONNECTION_TIMEOUT:
                        dispatchEvent(Event.download_failed, DOWNLOAD_CONNECTION_ERROR);
                        break;
                    case SERVER_ERROR:
                        dispatchEvent(Event.download_failed, DOWNLOAD_SERVER_ERROR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + downloadError);
                }
            }

            @Override public final void onProgressChanged(final int progress) {
                log.debug("onDownloadProgressChanged", progress);
                // The int is boxed into the varargs array; DownloadState unboxes it with an int
                // cast.
                dispatchEvent(Event.download_progress, progress);
            }
        });
        final boolean started;
        synchronized (holder) {
            // Only one download may exist at a time; a second attempt gives
            // UPGRADE_ALREADY_IN_PROGRESS.
            started = holder.downloader == null;
            if (started) holder.downloader = downloader;
        }
        if (started) {
            if (downloader.start().isOk()) {
                result = SUCCESS;
            } else {
                log.error("startDownload the request to start download FAILED");
                result = DOWNLOAD_SERVER_ERROR;
            }
        } else {
            log.error("startDownload download already in progress");
            result = UPGRADE_ALREADY_IN_PROGRESS;
        }
        return result;
    }

    @Override protected final void clearListeners() {
    }

    /**
     * entry is raised by setState on every call; the others come from the timer, BLE packets and
     * connection changes, the downloader, the confirmation listener and the public API.
     */
    enum Event {
        confirmation_accepted,
        confirmation_failed,
        data_packet_req_rsp,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        end_transfer_req_rsp,
        init_transfer_req_rsp,
        timer_tick,
        user_cancel,
        user_upgrade,
        entry
    }

    /**
     * A state answers each event with an optional result; only user_upgrade, and user_cancel in
     * DownloadState, return a non-null value. isActive decides whether the timer runs.
     */
    abstract class State {
        public boolean isActive() {
            return true;
        }

        abstract UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters);

        @NonNull
        @Override public abstract String toString();
    }

    /**
     * All fields are read and written under this object's lock. transfer is set by prepareRestart
     * and cleared by gotoReadyState; downloader holds the one running download; retryCount counts
     * failed init-transfer responses for the current upgrade.
     */
    final class StateHolder {
        @NonNull State state = new ReadyState();
        FirmwareTransfer transfer;
        FileDownloader downloader;
        UpgradeResult result;
        FirmwareRevisionPacket revisionPacket;
        ReadDeviceInfoPacket2 deviceInfo;
        int retryCount;
    }

    /**
     * Waiting for restart
     * On reconnection enters {@link ConfirmingConnectionState} or {@link InitFlashState}
     */
    final class RestartingState extends State {
        @Override public final String toString() {
            return "RESTART";
        }

        @Nullable
        @Override
        final UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters) {
            @Nullable final UpgradeResult result;
            // Waits for the device to come back after postInterrupt. Disconnects are ignored, so
            // only a timeout ends the wait without a connection: the tick count divided by 1000 is
            // logged while a multiple of 5 and gives DEVICE_CONNECTION_ERROR once it reaches 30.
            // Cancelling here sends no reboot request, unlike the later states.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    notifyUpgradeResult(USER_CANCELLED);
                    gotoReadyState(USER_CANCELLED);
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                case timer_tick:
                    final long elapsed = (timer.tickCount() / 1000);
                    if ((elapsed % 5) == 0) log.debug("Still RESTARTING...");
                    if (elapsed >= 30) {
                        log.error("TIMEOUT");
                        notifyUpgradeResult(DEVICE_CONNECTION_ERROR);
                        gotoReadyState(DEVICE_CONNECTION_ERROR);
                    }
                    result = null;
                    break;
                case device_connected:
                    // With a ConfirmConnection capability, exclusive mode is given up (throwing if
                    // that fails) while the user confirms, the listener is registered and
                    // reconfirmation requested; ConfirmingConnectionState takes the mode back on
                    // acceptance. Without it the init-transfer request is sent right away.
                    final ConnectionConfirmation cp = (ConnectionConfirmation) host.getCapability(
                            Capability.CapabilityType.ConfirmConnection
                    );
                    if (cp != null) {
                        releaseExclusiveMode(true);
                        cp.addListener(confirmationListener);
                        cp.requestReconfirmation();
                        setState(new ConfirmingConnectionState());
                    } else {
                        sendInitTransferRequest();
                        setState(new InitFlashState());
                    }
                    result = null;
                    break;
                case device_disconnected:
                    log.info("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }

    /**
     * Waiting for device user to confirm the connection
     */
    final class ConfirmingConnectionState extends State {
        @Override public final String toString() {
            return "CONF_CONN";
        }

        @Nullable
        @Override
        final UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters) {
            @Nullable final UpgradeResult result;
            // Waits for the listener's verdict. Acceptance retakes exclusive mode, throwing if
            // refused, and moves on to the init-transfer request; failure, rejection or a
            // disconnect ends the upgrade with DEVICE_CONNECTION_ERROR, and cancelling also sends
            // a reboot request.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    sendRebootRequest();
                    notifyUpgradeResult(USER_CANCELLED);
                    gotoReadyState(USER_CANCELLED);
                    result = null;
                    break;
                case timer_tick:
                    if (((timer.tickCount() / 1000) % 5) == 0) {
                        log.debug("Still RECONFIRMING_CONNECTION...");
                    }
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                case device_disconnected:
                    notifyUpgradeResult(DEVICE_CONNECTION_ERROR);
                    gotoReadyState(DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case confirmation_accepted:
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                    result = null;
                    break;
                case confirmation_failed:
                    notifyUpgradeResult(DEVICE_CONNECTION_ERROR);
                    gotoReadyState(DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }

    /**
     * Ready to upgrade the firmware
     */
    final class ReadyState extends State {

        @Override public final String toString() {
            return "READY";
        }

        @Override public boolean isActive() {
            return false;
        }

        @Nullable
        @Override
        final UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters) {
            @Nullable final UpgradeResult result;
            // The only state where user_upgrade starts work and the only inactive one, so the
            // timer is stopped here.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    // Exclusive mode is requested without asserting; refusal returns BUSY and
                    // leaves the state unchanged. parameters[0] must be the FirmwareFile passed to
                    // upgradeFirmware.
                    if (requestExclusiveMode(false)) {
                        final FirmwareFile ff = (FirmwareFile) parameters[0];
                        final File wfFile = ff.getFile(context, WFFIRMWARE);
                        // When the local firmware file is absent it is downloaded from the file's
                        // URL into that path; otherwise it is parsed at once.
                        if (!wfFile.isFile()) {
                            final String link = ff.getUrl(WFFIRMWARE);
                            result = startDownload(link, wfFile);
                            if (result.isSuccess()) {
                                setState(new DownloadState());
                            } else {
                                log.error("startDownload FAILED", result);
                                // Failures here are returned to the caller of upgradeFirmware
                                // rather than notified, and gotoReadyState releases the exclusive
                                // mode just taken.
                                gotoReadyState(result);
                            }
                        } else {
                            result = prepareRestart(wfFile);
                            if (result.isSuccess()) {
                                // The download step is reported finished at 100 even though
                                // nothing was fetched.
                                notifyFirmwareDownloadProgress(100, true);
                                // When the host mode supports the display control point the
                                // transfer begins immediately; otherwise postInterrupt is posted
                                // and RestartingState waits for the device to reconnect.
                                if (DISPLAY_CONTROL_POINT.isSupportedOn(host.getMode())) {
                                    sendInitTransferRequest();
                                    setState(new InitFlashState());
                                } else {
                                    postInterrupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                    notifyFirmwareFlashProgress(0, false);
                                    setState(new RestartingState());
                                }
                            } else {
                                log.error("prepareRestart FAILED", result);
                                gotoReadyState(result);
                            }
                        }
                    } else {
                        result = BUSY;
                    }
                    break;
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    log.info("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }

    /**
     * Requesting flash memory reprogramming of the device
     * Enters the {@link FlashState}
     */
    final class InitFlashState extends State {
        @Override public final String toString() {
            return "INIT_FLASH";
        }

        @Nullable
        @Override
        final UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters) {
            @Nullable final UpgradeResult result;
            // Waits for the device's answer to the init-transfer request. Success starts the data
            // flow and enters FlashState; a failed response resends the request, and a disconnect
            // or the third failure ends the upgrade.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    sendRebootRequest();
                    notifyUpgradeResult(USER_CANCELLED);
                    gotoReadyState(USER_CANCELLED);
                    result = null;
                    break;
                case timer_tick:
                    if (((timer.tickCount() / 1000) % 5) == 0) {
                        log.debug("Still INITIALIZING FLASH...");
                    }
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case confirmation_accepted:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                case device_disconnected:
                    notifyUpgradeResult(DEVICE_CONNECTION_ERROR);
                    gotoReadyState(DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case init_transfer_req_rsp:
                    @NonNull final InitDataTransferPacket it;
                    @NonNull final FirmwareTransfer transfer;
                    // The packet must be an InitDataTransferPacket.
                    it = (InitDataTransferPacket) parameters[0];

                    synchronized (holder) {
                        transfer = holder.transfer;
                    }

                    if (it.isSuccessful()) {
                        log.debug("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");
                        // The reported bootloader command version selects the checksum format of
                        // the final END_TRANSFER packet in sendDataPacket.
                        if (it.bootloaderCommandVersionKnown) {
                            log.debug("setBootloadCommandVersion",
                                    it.bootloaderCommandVersion);
                            FirmwareTransfer.log.info(
                                    "setBootloadCommandVersion", it.bootloaderCommandVersion);
                            transfer.bootloaderVersion = it.bootloaderCommandVersion;
                        }
                        if (it.supportsEncryptionKnown) {
                            // A device reporting no encryption support ends an encrypted upgrade
                            // with ENCRYPTED_NOT_SUPPORTED, and the break leaves the switch.
                            if (!it.supportsEncryption && transfer.encrypted) {
                                log.error("device does not support encrypted firmware");
                                postInterrupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");
                                notifyUpgradeResult(ENCRYPTED_NOT_SUPPORTED);
                                gotoReadyState(ENCRYPTED_NOT_SUPPORTED);
                                result = null;
                                break;
                            }
                        }
                        // The first packet, the first block's start header when blocks exist, is
                        // sent here; each later one follows a device response in FlashState.
                        sendDataPacket(transfer);
                        setState(new FlashState());
                    } else {
                        synchronized (holder) {
                            // Pre-increment makes the third failure final: counts 1 and 2 resend
                            // the request, 3 exceeds 2 and ends with DEVICE_ERROR. gotoReadyState
                            // resets the counter for the next upgrade.
                            final boolean done = ++holder.retryCount > 2;
                            if (done) {
                                log.error("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyUpgradeResult(DEVICE_ERROR);
                                gotoReadyState(DEVICE_ERROR);
                            } else {
                                log.warn("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // The timer is started again after each resend.
                                timer.start();
                            }
                        }
                    }
                    result = null;
                    break;
                case data_packet_req_rsp:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                case end_transfer_req_rsp:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }

    /**
     * Waiting for {@code FCP_PacketResponsePacket}
     */
    final class FlashState extends State {
        private int lastProgress = 0;

        @Override public final String toString() {
            return "FLASH";
        }

        @Nullable
        @Override
        final UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters) {
            @Nullable final UpgradeResult result;
            // Flow control is one packet per device response: each data_packet_req_rsp sends the
            // next packet without inspecting the response contents. After END_TRANSFER has gone
            // out, further responses send nothing, and the device's end-transfer response finishes
            // the upgrade.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    sendRebootRequest();
                    notifyUpgradeResult(USER_CANCELLED);
                    gotoReadyState(USER_CANCELLED);
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                case timer_tick:
                    if (((timer.tickCount() / 1000) % 5) == 0) {
                        log.debug("Still FLASHING...");
                    }
                    result = null;
                    break;
                case device_disconnected:
                    notifyUpgradeResult(DEVICE_CONNECTION_ERROR);
                    gotoReadyState(DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case data_packet_req_rsp:
                    @NonNull final FirmwareTransfer transfer;
                    synchronized (holder) {
                        transfer = holder.transfer;
                    }
                    if (transfer.blocks.size() > 0 && !transfer.ended) {
                        final Integer progress = sendDataPacket(transfer);
                        // lastProgress is an int, so the Integer is unboxed and compared by value;
                        // listeners hear only changes, which rise as blocks complete.
                        if (progress != null && progress != lastProgress) {
                            lastProgress = progress;
                            notifyFirmwareFlashProgress(lastProgress, false);
                        }
                    } else {
                        log.debug("firmware has no more data");
                    }
                    result = null;
                    break;
                case end_transfer_req_rsp:
                    @NonNull final EndTransferResponse ET;
                    ET = (EndTransferResponse) parameters[0];
                    // The reboot request goes out whether or not the device accepted the transfer.
                    sendRebootRequest();
                    if (ET.isSuccessful()) {
                        // The tick count divided by 1000 is reported as the upgrade time.
                        Analytics.sendFirmwareUpgradeTime(
                                context, host.getMode(), timer.tickCount() / 1000);
                        notifyFirmwareFlashProgress(100, true);
                        toggler.toggleWithDelay(1000);
                        // Success is reported through the final flash progress of 100 rather than
                        // notifyUpgradeResult.
                        gotoReadyState(SUCCESS);
                    } else {
                        log.error("FCPR_EndTransferPacket failed");
                        notifyUpgradeResult(DEVICE_ERROR);
                        gotoReadyState(DEVICE_ERROR);
                    }
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }

    /**
     * Waiting for completion of the firmware file download
     */
    final class DownloadState extends State {
        @Override public final String toString() {
            return "DOWNLOAD";
        }

        private int lastProgress = 0;

        @Nullable
        @Override
        final UpgradeResult handleEvent(final Event event, @NonNull final Object... parameters) {
            @Nullable final UpgradeResult result;
            // Waits for the downloader's callbacks, forwarding progress only when it changes.
            // Completion parses the file and continues like a ready file in ReadyState, except
            // that failures are notified, since no caller waits for a result.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    final FileDownloader downloader;
                    synchronized (holder) {
                        downloader = holder.downloader;
                    }
                    // The downloader is cancelled here, and this branch alone returns
                    // USER_CANCELLED to the dispatcher.
                    downloader.cancel();
                    notifyUpgradeResult(USER_CANCELLED);
                    gotoReadyState(USER_CANCELLED);
                    result = USER_CANCELLED;
                    break;
                case download_progress:
                    // parameters[0] is the boxed int from onProgressChanged.
                    final int progress = (int) parameters[0];
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyFirmwareDownloadProgress(lastProgress, false);
                    }
                    result = null;
                    break;
                case download_complete:
                    final File file = (File) parameters[0];
                    synchronized (holder) {
                        // The slot is cleared first so gotoReadyState does not cancel a download
                        // that already finished.
                        holder.downloader = null;
                    }
                    final UpgradeResult pr = prepareRestart(file);
                    if (pr.isSuccess()) {
                        lastProgress = 100;
                        notifyFirmwareDownloadProgress(lastProgress, true);
                        if (DISPLAY_CONTROL_POINT.isSupportedOn(host.getMode())) {
                            sendInitTransferRequest();
                            setState(new InitFlashState());
                        } else {
                            postInterrupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                            notifyFirmwareFlashProgress(0, false);
                            setState(new RestartingState());
                        }
                    } else {
                        log.error("prepareRestart FAILED", pr);
                        notifyUpgradeResult(pr);
                        gotoReadyState(pr);
                    }
                    result = null;
                    break;
                case download_failed:
                    // The observer supplies the result, DOWNLOAD_CONNECTION_ERROR or
                    // DOWNLOAD_SERVER_ERROR.
                    final UpgradeResult failure = (UpgradeResult) parameters[0];
                    notifyUpgradeResult(failure);
                    gotoReadyState(failure);
                    result = null;
                    break;
                case timer_tick:
                    if (((timer.tickCount() / 1000) % 5) == 0) {
                        log.debug("Still DOWNLOADING...");
                    }
                    result = null;
                    break;
                case device_disconnected:
                    // A disconnect ends the upgrade even while only the file is downloading.
                    notifyUpgradeResult(DEVICE_CONNECTION_ERROR);
                    gotoReadyState(DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case device_connected:
                    log.info("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }
}
