/*
 * Drives a display device through two control-point characteristics: the display control point
 * carries page index, date, backlight, display options and button state, and the data transfer
 * control point carries configuration loads and element and page updates. processPacket is the
 * single entry for device replies; display replies update the shared DisplayState and post
 * listener callbacks on handler, while transfer replies become events for handleEvent. A load runs
 * READY, SENDING_HASH, then, only if the device rejects the hash, WAIT_INIT_TRANSFER_RSP,
 * SENDING_DATA and WAIT_END_TRANSFER_RSP, ending in finishLoad. Shared fields live in
 * displayState, whose monitor is the lock, and DelayedTask timers drive load timeouts, element
 * update sending, local auto scroll and per-button press timing.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.DataTransferControlPoint.InitDataTransferPacket;
import unnamed.DataTransferControlPoint.Opcode;
import unnamed.DateDisplayOptionsPacket.DateFormat;
import unnamed.DateDisplayOptionsPacket.DayOfWeek;
import unnamed.DateDisplayOptionsPacket.TimeFormat;
import unnamed.DateDisplayOptionsPacket.WatchfaceStyle;
import unnamed.Packet.PacketType;
import unnamed.RflktLoader.LoadResult;

/**
 * Displays a {@link DisplayConfiguration}
 */
public class RflktDisplayHelper extends ControlPointHelper implements DisplayHelper {
    public static final Logger log = new Logger("RFLKT_Helper");
    /**
     * Callbacks are posted to handler and iterate this set there; a CopyOnWriteArraySet iterates a
     * snapshot, so listeners added or cleared meanwhile do not disturb a running loop, and adding
     * the same listener twice keeps one entry.
     */
    final CopyOnWriteArraySet<PageListener> pageListeners = new CopyOnWriteArraySet<>();
    /**
     * Period of elementUpdateTimer: at most one element or page update packet is sent per tick
     * until nothing is left.
     */
    private static final int ELEMENT_UPDATE_PERIOD = 200;
    /**
     * Payload budget of one update packet. Element update packets add a 3-byte header (opcode,
     * page id, item count), so 3 + 17 = 20 bytes, matching MAX_CHUNK_PACKET_LEN; page update
     * packets add only 2 header bytes and fit 8 two-byte updates, since a ninth would need 18
     * bytes.
     */
    private static final int ELEMENT_UPDATE_DATA_LENGTH = 17;

    /**
     * Period of each ButtonState.pressTimer; the two press thresholds below are compared with that
     * timer's tickCount().
     */
    private static final int BUTTON_POLL_PERIOD = 100;
    /**
     * If no second press arrives before the press timer's tickCount() reaches this value after a
     * release, the press is reported as SINGLE.
     */
    private static final int BUTTON_SINGLE_PRESS_TIMER = 500;
    /**
     * A press still held when the press timer's tickCount() reaches this value is reported as
     * LONG, and its release is then ignored.
     */
    private static final int BUTTON_LONG_PRESS_TIMER = 2000;

    /**
     * Period of stateTimer, and the initial period of autoScrollTimer until setAutoPageScrollDelay
     * replaces it.
     */
    private static final int TIMER_TICK_PERIOD = 1000;
    /**
     * A waiting load state ends with LoadResult.TIMEOUT once stateTimer.tickCount() reaches this
     * value.
     */
    static final long TIMEOUT_PERIOD = 10000;
    /**
     * While a load waits, a "Still" line is logged only when stateTimer.tickCount() is an exact
     * multiple of this value.
     */
    private static final long DISPLAY_STAT_PERIOD = 5000;

    /**
     * Size of every data transfer chunk buffer; 2 bytes go to the opcode and sequence number,
     * leaving 18 for hash and configuration bytes.
     */
    private static final int MAX_CHUNK_PACKET_LEN = 20;


    /**
     * Holds the mutable helper state and is also the monitor the helper synchronizes on before
     * reading or changing that state.
     */
    public final DisplayState displayState = new DisplayState();

    /**
     * Timer for automatic page scrolling on devices that don't support auto page scroll themselves. Only active when
     * {@link #setAutoPageScrollDelay(int)} was called with a delay other than 0.
     */
    private final DelayedTask autoScrollTimer = DelayedTask.create(TIMER_TICK_PERIOD, "RFLKT_Helper.AutoScroll", new Runnable() {
        @Override
        public final void run() {
            // Moves to the next visible page and wraps from the last to the first: with three
            // visible pages and the current one at position 2, the page at position 0 is
            // requested. setPageIndex receives the page id, not the position in visiblePages.
            final Page page = getCurrentPage();
            if (page == null) {
                log.error("sendShowNextPage getPage() returned null");
                return;
            }
            final List<Page> visiblePages = getDisplayConfiguration().visiblePages;
            if (visiblePages.size() > 1) {
                int pageIndex = visiblePages.indexOf(page);
                if (pageIndex >= 0 && pageIndex < visiblePages.size() - 1) {
                    // Next page
                    pageIndex++;
                    setPageIndex(visiblePages.get(pageIndex).id);
                } else if (pageIndex == visiblePages.size() - 1) {
                    // Loop to first
                    setPageIndex(visiblePages.get(0).id);
                } else {
                    // Reached when indexOf returns -1, that is, the page the device shows is not
                    // among visiblePages; nothing is requested.
                    log.error("sendShowNextPage invalid visible page index", pageIndex);
                }
            } else {
                // With zero or one visible page there is nothing to scroll to, so the tick does
                // nothing.
                log.debug("sendShowNextPage not enough visible pages");
            }
        }
    });

    /**
     * Timer that checks the state machine.
     */
    private final DelayedTask stateTimer = DelayedTask.create(TIMER_TICK_PERIOD, "RFLKT_Helper.SM", new Runnable() {
        @Override
        public final void run() {
            // Each tick becomes a timer_tick event; the waiting states use it to compare
            // stateTimer.tickCount() with TIMEOUT_PERIOD, and setState stops this timer on
            // entering READY.
            handleEvent(Event.timer_tick);
        }
    });


    /**
     * Task that sends element updates for pages
     */
    public final DelayedTask elementUpdateTimer = DelayedTask.create(ELEMENT_UPDATE_PERIOD, "RFLKT_Helper.UpdateElement", new Runnable() {
        @Override
        public final void run() {
            // Element updates come first; page visibility updates are only tried on a tick that
            // sent no element packet, so at most one packet goes out per tick.
            final boolean sentData = sendNextPacketForAnyPage();
            final boolean sentUpdates = !sentData && sendPendingPageUpdates();
            // The timer stops itself when both kinds of queue are empty and only runs again after
            // start() is called on it.
            if (!sentData && !sentUpdates) {
                // No more data to send. Stop timer
                log.verbose("onPoll no more element updates. Stop polling");
                elementUpdateTimer.stop();
            }
        }
    });

    /**
     * Display control point characteristic.
     */
    private final CharacteristicType displayCharacteristic;

    /**
     * Data transfer control point characteristic.
     */
    private final CharacteristicType dataCharacteristic;

    /**
     * Context passed on with load results
     */
    private final Context context;

    /**
     * Takes exactly the display control point and the data transfer control point, in that order,
     * and throws AssertionError for anything else. The closing setState(READY) changes nothing
     * because DisplayState starts in READY, so stateTimer is not started here.
     */
    public RflktDisplayHelper(ControlPointHost host, CharacteristicType deviceDisplayStateCharacteristic, CharacteristicType dataTransferCharacteristic,
            Context context) {
        super(host, deviceDisplayStateCharacteristic);
        if (!deviceDisplayStateCharacteristic.equals(CharacteristicType.DISPLAY_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + deviceDisplayStateCharacteristic);
        }
        if (!dataTransferCharacteristic.equals(CharacteristicType.DATA_TRANSFER_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dataTransferCharacteristic);
        }
        this.displayCharacteristic = deviceDisplayStateCharacteristic;
        this.dataCharacteristic = dataTransferCharacteristic;
        this.context = context;
        registerCapability(host.getBaseCapability());
        setState(State.READY);
    }

    private int getAutoPageScrollDelay() {
        synchronized (displayState) {
            return displayState.autoPageScrollDelay;
        }
    }

    /**
     * Returns the configuration stored by the last user_load_config, or null before any load and
     * after a delete; finishLoad does not clear it, so a failed load still leaves it set.
     */
    public final DisplayConfiguration getDisplayConfiguration() {
        synchronized (displayState) {
            return displayState.displayConfiguration;
        }
    }

    /**
     * Returns null while no configuration is set or the device's page index is still -1; otherwise
     * visiblePageAt maps the index reported by the device to a page.
     */
    public final Page getCurrentPage() {
        synchronized (displayState) {
            final Page page;
            if (displayState.displayConfiguration == null || displayState.pageIndex < 0) {
                page = null;
            } else {
                page = displayState.displayConfiguration.visiblePageAt(displayState.pageIndex);
            }
            return page;
        }
    }

    /**
     * On connect the order is: request the supported config versions, whose reply is stored and
     * read by preferredConfigVersion on the next load; set the device date from
     * Calendar.getInstance(); ask for the page index; then re-apply the stored auto scroll delay
     * so scrolling resumes after a reconnect. Write results are not checked here.
     */
    @Override
    protected final void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.Rflkt);
        log.info("sendGetConfigVersions");
        writeBytes(displayCharacteristic, ConfigVersionsPacket.getConfigVersionsRequest(), PacketType.DCPR_ConfigVersionsPacket).isOk();

        final Calendar now = Calendar.getInstance();
        log.info("sendSetDate", now);
        writeBytes(displayCharacteristic, DatePacket.encodeDate(now), PacketType.DCPR_DatePacket).isOk();

        sendGetPageIndex();
        // The stored delay already passed the range check once, so this call does not throw; with
        // the default of 0 it stops the local timer or sends a zero delay to the device.
        setAutoPageScrollDelay(getAutoPageScrollDelay());
    }

    /**
     * Handled in two passes: display control point replies are applied to displayState inside its
     * lock, then data transfer replies become state machine events outside it, because
     * handleEvent's handlers take the lock themselves. Listener callbacks never run here; each is
     * posted to handler with its values captured as finals first.
     */
    @Override
    public final void processPacket(Packet packet) {
        // Display control point packets
        synchronized (this.displayState) {
            switch (packet.type) {
                case DCP_DisplayStatePacket: {
                    final DisplayStatePacket displayStatePacket = (DisplayStatePacket) packet;
                    // Update page index
                    final int pageIndex = displayStatePacket.pageIndex;
                    // The page index is only reported to listeners when it actually changes,
                    // unlike a DCPR_PageIndexPacket reply, which is reported every time.
                    if (displayState.pageIndex != pageIndex) {
                        displayState.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    }
                    // Update button state
                    for (final ButtonState button : displayState.buttons.values()) {
                        final boolean newState = displayStatePacket.isPressed(button.buttonId);
                        // PRESSED and PRESSED_COMPLETE both count as held. For a button that is
                        // not activeHigh the raw bit is inverted, so a clear bit means pressed;
                        // only a change between held and not held moves the press state.
                        final boolean oldState = (button.pressState == ButtonPressState.PRESSED || button.pressState == ButtonPressState.PRESSED_COMPLETE);
                        final boolean pressed = button.activeHigh ? newState : !newState;
                        if (pressed != oldState) {
                            if (pressed) {
                                // Pressed. Start a timer to watch for long press
                                log.debug(button.tag, "handlePress in", button.pressState);
                                // A press from RELEASED_READY starts timing a possible long press.
                                // A press from RELEASED_WAITING_FOR_DOUBLE is the second press
                                // within BUTTON_SINGLE_PRESS_TIMER and is reported as DOUBLE at
                                // once; it leaves the button in RELEASED_READY, so the release
                                // that follows counts as no change and raises nothing.
                                switch (button.pressState) {
                                    case RELEASED_READY:
                                        // Start press timer
                                        button.pressState = ButtonPressState.PRESSED;
                                        button.pressTimer.reset();
                                        break;
                                    case RELEASED_WAITING_FOR_DOUBLE:
                                        // Double
                                        button.pressState = ButtonPressState.RELEASED_READY;
                                        log.verbose("notifyButtonPressed", button.buttonId, ButtonPress.DOUBLE);
                                        if (!pageListeners.isEmpty()) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    for (final PageListener listener : pageListeners) {
                                                        listener.onButtonPressed(button.buttonId, ButtonPress.DOUBLE);
                                                    }
                                                }
                                            });
                                        }
                                        button.pressTimer.stop();
                                        break;
                                }
                            } else {
                                // Released
                                log.debug(button.tag, "handleRelease in", button.pressState);
                                // A release after a short hold waits for a second press, and the
                                // press timer reports SINGLE if none comes in time. A release in
                                // PRESSED_COMPLETE follows a long press already reported, so it
                                // only returns to RELEASED_READY. Example: press, release, press
                                // again quickly gives DOUBLE; holding until tickCount() reaches
                                // 2000 gives LONG and then a silent release.
                                switch (button.pressState) {
                                    case PRESSED:
                                        // Start single timer
                                        button.pressState = ButtonPressState.RELEASED_WAITING_FOR_DOUBLE;
                                        button.pressTimer.start();
                                        break;
                                    case PRESSED_COMPLETE:
                                        // This event was already handled. Ignore
                                        button.pressState = ButtonPressState.RELEASED_READY;
                                        break;
                                }
                            }
                        }
                    }
                }
                break;

                case DCPR_BacklightPacket: {
                    final BacklightPacket backlightPacket = (BacklightPacket) packet;
                    // The percent is stored and sent to listeners only on a successful reply; a
                    // failed reply is logged and the previous value is kept. The cases below
                    // follow the same pattern.
                    if (backlightPacket.isSuccess()) {
                        final int backlightPercent = backlightPacket.backlightPercent;
                        displayState.backlightPercent = backlightPercent;
                        log.verbose("notifyBacklightPercentReceived", backlightPercent);
                        if (!pageListeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (final PageListener listener : pageListeners) {
                                        listener.onBacklightPercentReceived(backlightPercent);
                                    }
                                }
                            });
                        }
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                }
                break;

                case DCPR_ColorInvertedPacket: {
                    final ColorInvertedPacket cip = (ColorInvertedPacket) packet;
                    if (cip.isSuccess()) {
                        // Only the value 1 means inverted; any other value is stored as not
                        // inverted.
                        final boolean colorInverted = cip.value == 1;
                        displayState.colorInverted = colorInverted;
                        log.verbose("notifyColorInvertedReceived", colorInverted);
                        if (!pageListeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (final PageListener listener : pageListeners) {
                                        listener.onColorInvertedReceived(colorInverted);
                                    }
                                }
                            });
                        }
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                }
                break;

                case DCPR_PageIndexPacket: {
                    final PageIndexPacket pageIndexPacket = (PageIndexPacket) packet;
                    // The reported index is stored and sent to listeners even when it equals the
                    // stored one.
                    if (pageIndexPacket.isSuccess()) {
                        final int pageIndex = pageIndexPacket.pageIndex;
                        displayState.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                }
                break;

                case DCPR_DateDisplayOptionsPacket: {
                    final DateDisplayOptionsPacket ddop = (DateDisplayOptionsPacket) packet;
                    if (ddop.isSuccess()) {
                        // The four options land in fields whose names differ from their types: the
                        // DateFormat goes into dateDisplayOptions, the start day of the week into
                        // dateFormat and the watchface style into dateDisplayMode, as the
                        // DisplayState field comments describe.
                        final DateFormat dateDisplayOptions = ddop.dateFormat;
                        displayState.dateDisplayOptions = dateDisplayOptions;
                        final TimeFormat timeFormat = ddop.timeFormat;
                        displayState.timeFormat = timeFormat;
                        final DayOfWeek dateFormat = ddop.startDayOfWeek;
                        displayState.dateFormat = dateFormat;
                        final WatchfaceStyle dateDisplayMode = ddop.watchfaceStyle;
                        displayState.dateDisplayMode = dateDisplayMode;
                        log.verbose("notifyDisplayOptionsReceived", dateDisplayOptions, timeFormat, dateFormat, dateDisplayMode);
                        if (!pageListeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (final PageListener listener : pageListeners) {
                                        listener.onDisplayOptionsReceived(dateDisplayOptions, timeFormat, dateFormat, dateDisplayMode);
                                    }
                                }
                            });
                        }
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                }
                break;

                case DCPR_ConfigVersionsPacket: {
                    final ConfigVersionsPacket varsionsPacket = (ConfigVersionsPacket) packet;
                    if (varsionsPacket.isSuccess()) {
                        // The version array is copied on storage and again for each listener, so
                        // the packet, the stored array and the listeners never share one array.
                        final int[] versions = Arrays.copyOf(varsionsPacket.versions, varsionsPacket.versions.length);
                        displayState.configVersions = versions;
                        log.verbose("notifyConfigVersionsReceived", Arrays.toString(versions));
                        if (!pageListeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (final PageListener listener : pageListeners) {
                                        listener.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
                                    }
                                }
                            });
                        }
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                }
                break;

                case DCPR_AutoPageScrollPacket:
                    // This reply carries no value; listeners only learn that the device accepted
                    // the delay.
                    if (((AutoPageScrollPacket) packet).isSuccess()) {
                        log.verbose("notifyAutoPageScrollRecieved");
                        if (!pageListeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (final PageListener listener : pageListeners) {
                                        listener.onAutoPageScrollReceived();
                                    }
                                }
                            });
                        }
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;

                case DCPR_SleepOnDisconnectPacket:
                    if (((SleepOnDisconnectPacket) packet).isSuccess()) {
                        log.debug("processPacket OK", packet);
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;

                case DCPR_PlaySoundPacket: {
                    final PlaySoundPacket psp = (PlaySoundPacket) packet;
                    // Only logged, with the success flag passed to debugIf; no state or listener
                    // is involved.
                    log.debugIf(psp.isSuccess(), packet);
                }
                break;

                case DCPR_NotificationDisplayPacket:
                    final NotificationDisplayPacket ndp = (NotificationDisplayPacket) packet;
                    if (ndp.isSuccess()) {
                        // Any non-zero value counts as enabled; nothing is stored in displayState.
                        final boolean enabled = ndp.enabled != 0;
                        log.verbose("notifyNotificationDisplayReceived", enabled);
                        if (!pageListeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (final PageListener listener : pageListeners) {
                                        listener.onNotificationDisplayReceived(enabled);
                                    }
                                }
                            });
                        }
                    } else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;


                case DeviceNamePacket: {
                    // The product type decoded from the device name picks the button layout;
                    // initButtons ignores later calls once buttons exist.
                    final ProductType mode = ProductType.fromDeviceName(((DeviceNamePacket) packet).deviceName);
                    initButtons(mode);
                }
                break;
            }
        }


        // Data transfer control point packets
        switch (packet.type) {
            case DTCPR_ConfigHashPacket: {
                final ConfigHashPacket configHashPacket = (ConfigHashPacket) packet;
                handleEvent(Event.config_hash_rsp_rcvd, configHashPacket);
            }
            break;

            case DTCPR_InitDataTransferPacket: {
                final InitDataTransferPacket initDataTransferPacket = (InitDataTransferPacket) packet;
                handleEvent(Event.init_transfer_rsp_rcvd, initDataTransferPacket);
            }
            break;
            case DTCPR_EndTransferPacket: {
                final EndTransferPacket endTransferPacket = (EndTransferPacket) packet;
                handleEvent(Event.end_transfer_rsp_rcvd, endTransferPacket);
            }
            break;

            case DTCP_PacketResponsePacket: {
                // In SENDING_DATA this event triggers the next chunk; in READY it is only logged
                // as unexpected.
                handleEvent(Event.data_packet_rsp_rcvd);
            }
            break;
        }
    }

    /**
     * Requests the current page index from the device.
     */
    private boolean sendGetPageIndex() {
        // The reply arrives later through processPacket as DCPR_PageIndexPacket; the return value
        // only tells whether the request was queued.
        log.info("sendGetPageIndex");
        return writeBytes(displayCharacteristic, PageIndexPacket.getPageRequest(), PacketType.DCPR_PageIndexPacket).isOk();
    }


    /**
     * Sets auto scroll to the desired delay.
     *
     * @param delayMs The delay between pages in milliseconds. 0 to disable. The maximum is 0xFFFF
     */
    private boolean setAutoPageScrollDelay(int delayMs) {
        // The range 0 to 0xFFFF is 0 to 65535, the values that fit in 16 bits. The modes in the
        // first case group scroll pages themselves and receive an AutoPageScrollPacket; every
        // other mode, including any reaching default, uses autoScrollTimer. The delay is stored
        // first in both cases so onDeviceConnected can re-apply it after a reconnect.
        if (delayMs < 0 || delayMs > 0xFFFF) {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }

        final boolean autoScrollSupported;

        switch (getHost().getMode()) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
                autoScrollSupported = true;
                break;
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
            default:
                autoScrollSupported = false;
                break;
        }

        synchronized (displayState) {
            displayState.autoPageScrollDelay = delayMs;
        }

        log.debug("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMs);

        if (autoScrollSupported) {
            final byte[] data = AutoPageScrollPacket.setDelay(delayMs);
            return writeBytes(displayCharacteristic, data, PacketType.DCPR_AutoPageScrollPacket).isOk();
        } else {
            // Use timer task
            if (delayMs == 0) {
                autoScrollTimer.stop();
            } else {
                // The timer is stopped and started again after the new period is set, so it starts
                // over with that period; the timer path always returns true.
                autoScrollTimer.setPeriodMs(delayMs);
                autoScrollTimer.stop();
                autoScrollTimer.start();
            }
            return true;
        }
    }


    /**
     * Loads the configuration onto the display: only the parts whose hash differs are sent.
     */
    public final LoadResult loadConfiguration(DisplayConfiguration configuration) {
        // SUCCESS only means the hash exchange has started; the final outcome arrives through
        // onLoadComplete or onLoadFailed. While a load runs the answer is
        // LOAD_ALREADY_IN_PROGRESS, and BUSY or CONFIG_ERROR come from a start that failed.
        return handleEvent(Event.user_load_config, configuration);
    }

    /**
     * Sends the pending element updates of the page and then asks the device to show it.
     */
    public final boolean setPageIndex(int index) {
        // The index is used both as a position in pageQueues, which follow the configuration's
        // page order, and as the page id sent to the device. Each loop pass sends one packet of up
        // to 17 payload bytes until that page's queue is empty, so the page's current values go
        // out before it is shown.
        log.info("sendSetPageIndex", index);
        // Send any pending page updates for this page before we switch to it
        synchronized (displayState) {
            PageQueue pageQueue = displayState.pageQueues.get(index);
            if (pageQueue != null) {
                // Send element updates
                while (sendPageQueuePackets(pageQueue)) {
                    log.debug("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
                }
            } else {
                log.error("sendAllPacketsForPageQueue no page queue found", index);
            }
        }

        // Send page change request
        return writeBytes(displayCharacteristic, PageIndexPacket.setPageRequest(index), PacketType.DCPR_PageIndexPacket).isOk();
    }


    /**
     * Sends the sleep on disconnect request.
     */
    private boolean sendSetSleepOnDisconnect() {
        // Written after every successful load, right after a page index request.
        log.logStackTrace("sendSetSleepOnDisconnect", false);
        return writeBytes(displayCharacteristic, SleepOnDisconnectPacket.getSleepOnDisconnectRequest(),
                PacketType.DCPR_SleepOnDisconnectPacket).isOk();
    }

    @Override
    public final void addPageListener(final PageListener listener) {
        pageListeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        pageListeners.clear();
    }

    @Override
    protected final void onDeviceNotConnected() {
        // Only the local timer is stopped; autoPageScrollDelay is kept, so onDeviceConnected
        // restarts scrolling with the same delay.
        super.onDeviceNotConnected();
        log.debug("onDeviceNotConnected stopping autoscroll");
        autoScrollTimer.stop();
    }


    /**
     * Encodes the next element update packet for any page
     *
     * @return True if there were element updates to send
     */
    private boolean sendNextPacketForAnyPage() {
        // Picks the queue to serve: the device's current page first, then pages at growing
        // distance after and before it, wrapping around. Example with 5 queues and page index 3:
        // i=0 checks 3; i=1 checks 4 and 2; i=2 checks 0 and 1; i=3 checks 1 and 0; i=4 checks 2
        // and 4, so every queue is visited. An unknown index (-1) starts at 0 and one past the end
        // is clamped to the last queue.
        PageQueue pageQueue = null;
        synchronized (displayState) {
            int pageIndex = displayState.pageIndex;
            final int length = displayState.pageQueues.size();
            if (pageIndex < 0) {
                // Page index unknown
                log.debug("pageIndex unknown using index 0");
                pageIndex = 0;
            } else if (pageIndex >= length) {
                log.error("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", pageIndex, "pageCount=", length);
                pageIndex = length - 1;
            }
            for (int i = 0; i < length; i++) {
                // Check current page
                pageQueue = displayState.pageQueues.get(pageIndex);
                if (pageQueue.hasPendingItems()) {
                    break;
                } else {
                    // Check the next and previous pages
                    int nextPageIndex = pageIndex + i;
                    // One subtraction is enough because pageIndex and i are both below length, so
                    // pageIndex + i stays below 2 * length; the single addition for the previous
                    // index holds for the same reason.
                    if (nextPageIndex >= length) {
                        nextPageIndex -= length;
                    }
                    pageQueue = displayState.pageQueues.get(nextPageIndex);
                    if (pageQueue.hasPendingItems()) {
                        break;
                    } else {
                        int prevPageIndex = pageIndex - i;
                        if (prevPageIndex < 0) {
                            prevPageIndex += length;
                        }
                        pageQueue = displayState.pageQueues.get(prevPageIndex);
                        if (pageQueue.hasPendingItems()) {
                            break;
                        }
                    }
                }
            }
            // No page has pending items
            if (pageQueue != null && !pageQueue.hasPendingItems()) {
                pageQueue = null;
            }
        }

        // The packing and write happen after the lock is released.
        return sendPageQueuePackets(pageQueue);
    }

    /**
     * Sends as many packets needed for this page queue
     *
     * @param pageQueue Queue to send
     * @return True if items were sent
     */
    private boolean sendPageQueuePackets(PageQueue pageQueue) {
        // Packs whole items, in queue order, into one packet of up to 17 payload bytes. Example:
        // items of 6, 6 and 6 bytes: the first two fit and leave 5, the third waits for the next
        // call. An item over 17 bytes cannot fit even an empty packet and throws AssertionError.
        // Returns true whenever items were taken from the queue, even if the write was not
        // accepted; taken items are not put back.
        if (pageQueue != null) {
            // Get page pending updates
            int packetBytesRemaining = ELEMENT_UPDATE_DATA_LENGTH;
            List<ByteArrayOutputStream> updateStreams = new ArrayList<>();
            while (pageQueue.hasPendingItems()) {
                PageQueueItem item = pageQueue.queue.peek();
                // Each item is encoded when it is sent, not when it was queued, so it carries the
                // element's value at send time; an item whose encoding fails is removed so it
                // cannot block the ones behind it.
                ByteArrayOutputStream stream = item.getUpdateData();
                if (stream == null) {
                    // Encoding failed. Drop the item so later updates can still be sent
                    pageQueue.queue.remove();
                    continue;
                }
                if (packetBytesRemaining >= stream.size()) {
                    item = pageQueue.queue.remove();
                    log.verbose(pageQueue.name, "pop", item);
                    updateStreams.add(stream);
                    packetBytesRemaining -= stream.size();
                } else {
                    // Item is too big to fit in remaining bytes
                    if (packetBytesRemaining == ELEMENT_UPDATE_DATA_LENGTH) {
                        // Buffer is already clear. Item is too big for single packet
                        throw new AssertionError("PageQueueItem too big " + item + " " + Arrays.toString(stream.toByteArray()));
                    } else {
                        // Wait for next packet
                        break;
                    }
                }
            }

            if (updateStreams.isEmpty()) {
                log.verbose("sendNextPacketForPageQueue nothing to send");
                return false;
            } else {
                final int pageIndex = pageQueue.pageIndex;
                log.verbose("sendNextPacketForPageQueue sending", updateStreams.size(), "items for page", pageIndex);
                // Write packet to device
                ByteWriter writer = new ByteWriter();
                writer.writeUint8(Opcode.ELEMENTS_UPDATE.code);
                writer.writeUint8(pageIndex);
                writer.writeUint8(updateStreams.size());
                for (ByteArrayOutputStream stream : updateStreams) {
                    writer.writeBytes(stream.toByteArray());
                }

                QueueResult result = writeBytes(dataCharacteristic, writer.toByteArray(), PacketType.DTCP_ElementUpdatePacket);
                if (!result.isOk()) {
                    log.error("sendNextPacketForPageQueue executeWriteCommand FAILED", result);
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends the first packet from the {@link DisplayState#pendingPageUpdates} queue
     */
    private boolean sendPendingPageUpdates() {
        // Each visibility change becomes two bytes, page index then 1 for visible or 0 for hidden;
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the index. Up to 8 changes
        // fit the 17-byte budget and the rest wait for the next tick. Entries are removed under
        // the lock, while the write in sendPageUpdates happens after it is released.
        List<ByteArrayOutputStream> updateStreams = new ArrayList<>();
        synchronized (displayState) {
            short packetBytesRemaining = ELEMENT_UPDATE_DATA_LENGTH;
            while (!displayState.pendingPageUpdates.isEmpty()) {
                PendingPageUpdate pageUpdate = displayState.pendingPageUpdates.peek();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(pageUpdate.pageIndex);
                stream.write(pageUpdate.visible ? 1 : 0);
                if (packetBytesRemaining >= stream.size()) {
                    // Page update fits
                    displayState.pendingPageUpdates.remove();
                    updateStreams.add(stream);
                    packetBytesRemaining -= stream.size();
                } else {
                    // Page update is too big. Wait for next packet
                    if (packetBytesRemaining == ELEMENT_UPDATE_DATA_LENGTH) {
                        throw new AssertionError("PageQueueItem too big " + Arrays.toString(stream.toByteArray()));
                    } else {
                        break;
                    }
                }
            }
        }
        if (updateStreams.size() > 0) {
            log.verbose("SendPageUpdates sending", updateStreams.size());
            sendPageUpdates(updateStreams);
            return true;
        } else {
            // Also reached on the tick that finds both queues empty and stops elementUpdateTimer.
            log.warn("SendPageUpdates nothing to send");
            return false;
        }
    }


    /****
     * Chunk transfer section
     */

    private Packet.PacketType encodeDataPacket(ByteBuffer buffer) {
        // Builds one transfer chunk. Hash bytes go before configuration bytes and the rest of a
        // chunk is filled with data, so a 32-byte hash and 100 data bytes give chunks of 18 hash
        // bytes, then 14 hash and 4 data, then 18, 18, 18, 18, 18 and 6 data bytes. Once
        // dataOffset reaches the data length the end transfer packet is produced instead. Returns
        // which of the two packet types was written into buffer.
        synchronized (displayState) {
            final byte[] data = displayState.loadData.data;
            final byte[] hash = displayState.loadData.hash;
            final PacketType sending;
            final ByteBuffer packet = ByteBuffer.allocate(MAX_CHUNK_PACKET_LEN);

            int dataBytesLeft = data.length - displayState.loadData.dataOffset;
            if (dataBytesLeft > 0) {
                log.info("encodeDataPacket. bytesLeft=" + dataBytesLeft);
                sending = PacketType.DTCPR_DataPacket;

                // Both offsets are zero only at the start of a transfer: the hash exchange moved
                // hashOffset, and handleSendingHashEvent resets both offsets before
                // WAIT_INIT_TRANSFER_RSP.
                final boolean isFirstPacket = displayState.loadData.dataOffset == 0 && displayState.loadData.hashOffset == 0;

                // Reset sequence counter
                if (isFirstPacket) {
                    displayState.loadData.sequenceNumber = 0;
                }

                // Write header: 2 bytes
                packet.put(Opcode.DATA_PACKET.code);
                // The byte cast keeps the low 8 bits, so the sent sequence number runs 0 to 255
                // and then wraps to 0 while the int counter keeps growing.
                packet.put((byte) displayState.loadData.sequenceNumber++);


                // Write hash data
                if (displayState.loadData.hashOffset < hash.length) {
                    log.info("encode hash packet");
                    int length = Math.min(MAX_CHUNK_PACKET_LEN - 2, hash.length - displayState.loadData.hashOffset);
                    for (int i = 0; i < length; i++) {
                        packet.put(hash[displayState.loadData.hashOffset + i]);
                    }
                    displayState.loadData.hashOffset += length;
                }

                // Write any remaining data available
                int dataBytesAvailable = packet.remaining();
                if (dataBytesAvailable > 0) {
                    int length = Math.min(dataBytesAvailable, dataBytesLeft);
                    for (int i = 0; i < length; i++) {
                        packet.put(data[displayState.loadData.dataOffset + i]);
                    }
                    displayState.loadData.dataOffset += length;
                }
            } else {
                log.info("encodeDataPacket no bytes left");
                // The end packet carries the checksum of the configuration bytes alone, computed
                // once in LoadData; its first 3 encoded bytes go straight into the caller's
                // buffer, and packet stays empty, so the copy below adds nothing.
                sending = PacketType.DTCPR_EndTransferPacket;

                // Write end transfer packet with the data checksum
                final byte[] encoded = EndTransferPacket.encode(displayState.loadData.dataCrc);
                for (int i = 0; i < 3; i++) {
                    buffer.put(encoded[i]);
                }
            }

            // Copy packet to characteristic
            if (packet.hasArray()) {
                int length = packet.position();
                for (int i = 0; i < length; i++) {
                    buffer.put(packet.get(i));
                }
            }
            return sending;
        }
    }


    /**
     * @return Current device state
     */
    private State getState() {
        synchronized (displayState) {
            return displayState.state;
        }
    }


    /**
     * Passes the event to the handler of the current state.
     */
    private LoadResult handleEvent(Event event, Object... params) {
        // The state is read once and the chosen handler may change it. params carries the
        // configuration for user_load_config or the reply packet for hash and init responses; the
        // handlers for SENDING_DATA and WAIT_END_TRANSFER_RSP read no params.
        final State startState = getState();
        if (event != Event.timer_tick) { // Spammy event
            log.verbose("handleEvent", event, "in", startState);
        }
        switch (startState) {
            case READY:
                return handleReadyEvent(event, params);
            case WAIT_INIT_TRANSFER_RSP:
                return handleWaitInitTransferEvent(event, params);
            case SENDING_DATA:
                return handleSendingDataEvent(event);
            case WAIT_END_TRANSFER_RSP:
                return handleWaitEndTransferEvent(event);
            case SENDING_HASH:
                return handleSendingHashEvent(event, params);

            default:
                throw new AssertionError("Unexpected enum constant " + startState);
        }
    }

    /**
     * READY: Loads or deletes a configuration. A load starts by sending the config hash and moves to {@link State#SENDING_HASH}
     */
    private LoadResult handleReadyEvent(Event event, Object[] params) {
        // A load replaces the configuration and rebuilds one PageQueue per page, each already
        // holding VALUE items for its non-hidden value elements, so those values are sent after
        // the load. It then serializes the configuration for the version from
        // preferredConfigVersion, hashes the bytes, reserves the command queue and sends the first
        // hash piece. An exception on the way gives CONFIG_ERROR and the state stays READY.
        LoadResult result = null;

        synchronized (displayState) {
            switch (event) {
                case user_load_config:
                    displayState.displayConfiguration = (DisplayConfiguration) params[0];
                    if (displayState.displayConfiguration == null) {
                        throw new AssertionError();
                    }

                    // Reset page queues
                    displayState.pageQueues.clear();
                    for (final Page page : displayState.displayConfiguration.pages) {
                        displayState.pageQueues.add(new PageQueue(page));
                    }

                    // Uses the versions from the last DCPR_ConfigVersionsPacket; before any such
                    // reply the array is null and the product type decides.
                    final int configVersion = preferredConfigVersion(displayState.configVersions, getHost().getMode());
                    try {
                        final byte[] data = displayState.displayConfiguration.getConfigBytes(configVersion);

                        final byte[] hash = HashUtil.hash(data);
                        displayState.loadData = new LoadData(data, hash);

                        // For one product type the connection control point is reserved as well as
                        // the two control points. If the command queue refuses, the load returns
                        // BUSY with loadData cleared, while the new configuration and page queues
                        // set above stay in place.
                        if (getHost().getMode() == ProductType.TIMEX_M054) {
                            if (!getHost2().getCommandQueue()
                                    .requestExclusiveMode("RFLKT_Helper", CharacteristicType.DATA_TRANSFER_CONTROL_POINT,
                                            CharacteristicType.DISPLAY_CONTROL_POINT, CharacteristicType.WAHOO_CONNECTION_CONTROL_POINT)) {
                                log.error("requestExclusiveMode FAILED");
                                displayState.loadData = null;
                                return LoadResult.BUSY;
                            } else {
                                log.debug("requestExclusiveMode OK");
                            }
                        } else {
                            if (!getHost2().getCommandQueue()
                                    .requestExclusiveMode("RFLKT_Helper", CharacteristicType.DATA_TRANSFER_CONTROL_POINT,
                                            CharacteristicType.DISPLAY_CONTROL_POINT)) {
                                log.error("requestExclusiveMode FAILED");
                                displayState.loadData = null;
                                return LoadResult.BUSY;
                            } else {
                                log.debug("requestExclusiveMode OK");
                            }
                        }

                        sendNextHashPacket();
                        setState(State.SENDING_HASH);
                        result = LoadResult.SUCCESS;
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                        result = LoadResult.CONFIG_ERROR;
                    }
                    break;

                case user_delete_config:
                    // The nested synchronized block re-enters the monitor already held, which Java
                    // allows. A delete clears configuration, page queues and load data before the
                    // one-byte CONFIG_DELETE command; the result reflects only whether that write
                    // was queued.
                    synchronized (displayState) {
                        displayState.displayConfiguration = null;
                        displayState.pageQueues.clear();
                        displayState.loadData = null;
                    }
                    QueueResult wr = writeByte(dataCharacteristic, Opcode.CONFIG_DELETE.code, PacketType.DTCP_DeleteConfigPacket);
                    if (wr.isOk()) {
                        result = LoadResult.SUCCESS;
                    } else {
                        result = LoadResult.CONNECTION_ERROR;
                    }
                    break;

                // Replies or ticks arriving in READY, such as a reply that comes after a timeout
                // ended the load, are only logged.
                case timer_tick:
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                case config_hash_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return result;
    }

    /**
     * WAIT_INIT_TRANSFER_RSP: Waiting for the init transfer response. Then the first data packet is sent and the state moves to
     * {@link State#SENDING_DATA}
     */
    private LoadResult handleWaitInitTransferEvent(Event event, Object[] params) {
        // Waits for the device to accept the transfer started by a hash mismatch. On acceptance
        // the first chunk is sent and the state becomes SENDING_DATA; a refused reply ends the
        // load with DEVICE_ERROR and a failed write with CONNECTION_ERROR.
        LoadResult result = null;
        synchronized (displayState) {
            switch (event) {
                case timer_tick:
                    // stateTimer runs in every state but READY; the timeout compares its
                    // tickCount() with TIMEOUT_PERIOD, and the same check repeats in the other
                    // waiting states.
                    final long elapsedTime = stateTimer.tickCount();
                    if (elapsedTime % DISPLAY_STAT_PERIOD == 0) {
                        log.debug("Still ", getState());
                    }
                    if (elapsedTime >= TIMEOUT_PERIOD) {
                        finishLoad(LoadResult.TIMEOUT, "init transfer response timout");
                    }
                    break;

                case init_transfer_rsp_rcvd:
                    final InitDataTransferPacket initTxPacket = (InitDataTransferPacket) params[0];
                    // On Android API level 18 and below the reply's status is not checked and the
                    // transfer always goes on.
                    boolean ok = Build.VERSION.SDK_INT <= 18 || initTxPacket.isOk();
                    if (ok) {
                        // Send first data packet
                        Boolean result2 = sendNextDataPacket();
                        // sendNextDataPacket returns true for a data chunk, false for the end
                        // packet and null for a failed write. False here means the configuration
                        // had no bytes, since hash bytes do not count toward dataBytesLeft, and
                        // that throws AssertionError.
                        if (result2 != null) {
                            if (result2) {
                                setState(State.SENDING_DATA);
                            } else {
                                throw new AssertionError("Only data packet should have been sent");
                            }
                        } else {
                            finishLoad(LoadResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                        }
                    } else {
                        finishLoad(LoadResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                    }

                    break;


                // A second load or a delete is refused while a transfer is under way; the current
                // load goes on.
                case user_load_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;

                case user_delete_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;

                case data_packet_rsp_rcvd:
                case config_hash_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    break;


                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return result;
    }

    /**
     * SENDING_DATA: The {@link DisplayConfiguration} is sent in packets of up to 20 bytes. Each data packet response triggers the next packet
     * until the end transfer packet was sent.
     */
    private LoadResult handleSendingDataEvent(Event event) {
        // Each packet response from the device triggers the next chunk. With the 32-byte hash and
        // 100 data bytes from the encodeDataPacket example, the init reply sends chunk 1,
        // responses 1 to 7 send chunks 2 to 8, and response 8 sends the end packet, which moves
        // the state to WAIT_END_TRANSFER_RSP.
        LoadResult result = null;
        synchronized (displayState) {
            switch (event) {
                case user_delete_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;
                case user_load_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;
                case timer_tick:
                    final long elapsedTime = stateTimer.tickCount();
                    if (elapsedTime % DISPLAY_STAT_PERIOD == 0) {
                        log.debug("Still ", getState());
                    }
                    if (elapsedTime >= TIMEOUT_PERIOD) {
                        finishLoad(LoadResult.TIMEOUT, "data packet response timout");
                    }
                    break;

                case data_packet_rsp_rcvd:
                    // After each data chunk stateTimer.start() is called again while the state
                    // stays SENDING_DATA.
                    final Boolean result2 = sendNextDataPacket();
                    if (result2 != null) {
                        if (result2) {
                            // Data packet was sent. Keep waiting for next data packet response
                            stateTimer.start();
                        } else {
                            // Data transfer complete. Move to WAIT_END_TRANSFER_RSP
                            setState(State.WAIT_END_TRANSFER_RSP);
                        }
                    } else {
                        // A failed write ends the load; remaining chunks are abandoned and
                        // finishLoad clears loadData.
                        finishLoad(LoadResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    }
                    break;

                case init_transfer_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                case config_hash_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return result;
    }

    /**
     * SENDING_HASH: Waiting for a config_hash_rsp_rcvd event. On a match the remaining hash is sent or the load is complete. On a mismatch the
     * data transfer is started and the state changes to {@link State#WAIT_INIT_TRANSFER_RSP}
     */
    private LoadResult handleSendingHashEvent(Event event, Object[] params) {
        // The hash goes out in 16-byte pieces, one per OK reply. Example with a 32-byte hash:
        // piece 1 is flagged 0, its OK sends piece 2 flagged 1, and the second OK, with hashOffset
        // at 32, ends the load as SUCCESS without sending any configuration bytes. A NOK at any
        // point switches to a full transfer.
        LoadResult result = null;
        synchronized (displayState) {
            switch (event) {
                case timer_tick:
                    final long elapsedTime = stateTimer.tickCount();
                    if (elapsedTime % DISPLAY_STAT_PERIOD == 0) {
                        log.debug("Still ", getState());
                    }
                    if (elapsedTime >= TIMEOUT_PERIOD) {
                        finishLoad(LoadResult.TIMEOUT, "hash packet response timout");
                    }
                    break;

                case config_hash_rsp_rcvd:
                    final ConfigHashPacket configHashPacket = (ConfigHashPacket) params[0];
                    if (configHashPacket.isOk()) {
                        log.info("DTCPR_ConfigHashPacket OK");
                        if (displayState.loadData.hashOffset == displayState.loadData.hash.length) {
                            finishLoad(LoadResult.SUCCESS, "Hash check match");
                            // These two requests are written after finishLoad has returned the
                            // helper to READY and released exclusive mode; the same two follow a
                            // completed transfer.
                            sendGetPageIndex();
                            sendSetSleepOnDisconnect();
                        } else {
                            // Send next hash packet
                            sendNextHashPacket();
                        }
                    } else {
                        log.info("DTCPR_ConfigHashPacket NOK");
                        // Both offsets go back to zero so the transfer resends the whole hash
                        // ahead of the data and encodeDataPacket treats its first chunk as the
                        // start, resetting the sequence number. The init packet is built from the
                        // configuration bytes and its write result is not checked; a missing reply
                        // ends in TIMEOUT.
                        displayState.loadData.dataOffset = 0;
                        displayState.loadData.hashOffset = 0;
                        final byte[] packetBytes = InitDataTransferPacket.encode(displayState.loadData.data);
                        writeBytes(dataCharacteristic, packetBytes, PacketType.DTCPR_InitDataTransferPacket);
                        setState(State.WAIT_INIT_TRANSFER_RSP);
                    }
                    break;

                case user_load_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;

                case user_delete_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;

                case end_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return result;
    }

    /**
     * WAIT_END_TRANSFER_RSP: Waiting for an end_transfer_rsp_rcvd event, which completes the load.
     */
    private LoadResult handleWaitEndTransferEvent(Event event) {
        // Any end transfer reply counts as success; its content is not examined here.
        LoadResult result = null;
        synchronized (displayState) {
            switch (event) {
                case timer_tick:
                    final long elapsedTime = stateTimer.tickCount();
                    if (elapsedTime % DISPLAY_STAT_PERIOD == 0) {
                        log.debug("Still ", getState());
                    }
                    if (elapsedTime >= TIMEOUT_PERIOD) {
                        finishLoad(LoadResult.TIMEOUT, "end transfer response timout");
                    }
                    break;

                case end_transfer_rsp_rcvd:
                    finishLoad(LoadResult.SUCCESS, "Transfer complete");

                    sendGetPageIndex();
                    sendSetSleepOnDisconnect();
                    break;


                case user_load_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;

                case user_delete_config:
                    result = LoadResult.LOAD_ALREADY_IN_PROGRESS;
                    break;

                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return result;
    }

    /**
     * Ends a load with the given result, notifies listeners and returns to the READY state
     */
    private void finishLoad(final LoadResult loadResult, String message) {
        // Clears loadData, records the result in displayState.loadResult, reports it and returns
        // to READY, then releases the command queue reservation made in handleReadyEvent. It is
        // called from handlers that hold the displayState lock, and the inner synchronized blocks
        // re-enter it.
        log.infoIf(loadResult.isSuccess(), "goto_READY", loadResult, message);

        synchronized (displayState) {
            displayState.loadData = null;
        }
        log.debug("notifyLoadComplete", loadResult);

        synchronized (displayState) {
            displayState.loadResult = loadResult;
        }

        if (!pageListeners.isEmpty()) {
            // The analytics call sits inside the listener check, so with no listeners neither
            // analytics nor callbacks happen.
            Analytics.sendRflktLoadResult(context, getHost().getMode(), loadResult);

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (loadResult.isSuccess()) {
                        for (final PageListener listener : pageListeners) {
                            listener.onLoadComplete();
                        }
                    } else {
                        for (final PageListener listener : pageListeners) {
                            listener.onLoadFailed(loadResult);
                        }
                    }
                }
            });
        }
        // setState(READY) stops stateTimer, so no further timeout ticks arrive once the load is
        // over.
        setState(State.READY);

        log.debug("releaseExclusiveMode");
        // Released for success and failure alike, after the listener callbacks were posted.
        getHost2().getCommandQueue().releaseExclusiveMode("RFLKT_Helper");
    }

    /**
     * Tracks the press state of a single button
     */
    final class ButtonState {
        final Button buttonId;
        final String tag;
        /**
         * Reset by processPacket on a press and started on a release; every BUTTON_POLL_PERIOD it
         * checks tickCount() against the press thresholds and stops itself once it reports a press
         * or finds the button idle.
         */
        final DelayedTask pressTimer = DelayedTask.create(BUTTON_POLL_PERIOD, "RFLKT_Helper.Button", new Runnable() {
            @Override
            public final void run() {
                // Check press timers
                switch (pressState) {
                    case PRESSED:
                        if (pressTimer.tickCount() >= BUTTON_LONG_PRESS_TIMER) {
                            // Long press
                            log.debug(tag, "timeout in", pressState);
                            pressState = ButtonPressState.PRESSED_COMPLETE;
                            log.verbose("notifyButtonPressed", buttonId, ButtonPress.LONG);
                            if (!pageListeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (final PageListener listener : pageListeners) {
                                            listener.onButtonPressed(buttonId, ButtonPress.LONG);
                                        }
                                    }
                                });
                            }
                            pressTimer.stop();
                        }
                        break;
                    case RELEASED_READY:
                        pressTimer.stop();
                        break;
                    case RELEASED_WAITING_FOR_DOUBLE:
                        if (pressTimer.tickCount() >= BUTTON_SINGLE_PRESS_TIMER) {
                            // Single press
                            log.debug(tag, "timeout in", pressState);
                            pressState = ButtonPressState.RELEASED_READY;
                            log.verbose("notifyButtonPressed", buttonId, ButtonPress.SINGLE);
                            if (!pageListeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (final PageListener listener : pageListeners) {
                                            listener.onButtonPressed(buttonId, ButtonPress.SINGLE);
                                        }
                                    }
                                });
                            }
                            pressTimer.stop();
                        }
                        break;
                }

            }
        });

        /**
         * Written by processPacket under the displayState lock and by pressTimer's runnable;
         * starting in RELEASED_READY lets the first press begin timing.
         */
        ButtonPressState pressState = ButtonPressState.RELEASED_READY;
        /**
         * When false, a clear bit in DisplayStatePacket means pressed.
         */
        final boolean activeHigh;

        ButtonState(Button buttonId, boolean activeHigh) {
            this.buttonId = buttonId;
            this.tag = "Button-" + buttonId;
            this.activeHigh = activeHigh;
        }
    }

    /**
     * Progress of one configuration transfer, created per load in handleReadyEvent and dropped by
     * finishLoad. The offsets advance in sendNextHashPacket and encodeDataPacket and return to
     * zero on a hash mismatch.
     */
    static final class LoadData {

        /**
         * Offset of the next byte in {@link #data} to send. When this index equals the length of the array the data has been fully
         * transfered
         */
        int dataOffset = 0;

        /**
         * Offset of the next byte in {@link #hash} to send. When this index equals the length of the array the hash has been fully transfered
         */
        int hashOffset = 0;

        /**
         * The sequence number of the next data_packet. It is written as a single byte.
         */
        int sequenceNumber = 0;

        /**
         * The total number of bytes sent
         */
        int bytesTransferred = 0;

        /**
         * Serialized configuration for the config version chosen at load time.
         */
        final byte[] data;
        /**
         * Checksum of data alone, computed once and sent in the end transfer packet.
         */
        final int dataCrc;


        /**
         * Hash of data; sendNextHashPacket reads it in 16-byte steps, so its length must be a
         * multiple of 16 for those reads to stay in bounds.
         */
        final byte[] hash;

        /**
         * The total number of bytes to send
         */
        final int totalLength;

        /**
         * totalLength counts data plus hash but no packet headers, while bytesTransferred adds
         * each chunk's header too, which is why the progress value is capped at 100.
         */
        public LoadData(byte[] data, byte[] hash) {
            this.data = data;
            this.dataCrc = HashUtil.checksum(data);
            this.hash = hash;
            this.totalLength = data.length + hash.length;
        }
    }

    /**
     * A pending update for one element: the element and update type are kept and encoded only when
     * sent. Equality and hash code use only the element version captured here and the update type;
     * the element itself is not compared.
     */
    static final class PageQueueItem {
        private final UpdateType updateType;
        private final PageElement source;
        private final int sourceVersion;

        public PageQueueItem(PageElement source, UpdateType updateType) {
            this.updateType = updateType;
            this.source = source;
            this.sourceVersion = source.version;
        }


        /**
         * @return byte stream to write to device, null if encoding failed
         */
        public final ByteArrayOutputStream getUpdateData() {
            try {
                // Any exception from encode is logged and turned into null, which makes
                // sendPageQueuePackets drop the item.
                return source.encode(updateType);
            } catch (Exception e) {
                log.error("getUpdateData", e.getMessage());
                return null;
            }
        }


        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + sourceVersion;
            result = prime * result + (updateType == null ? 0 : updateType.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PageQueueItem other = (PageQueueItem) obj;
            if (sourceVersion != other.sourceVersion) {
                return false;
            }
            if (updateType != other.updateType) {
                return false;
            }
            return true;
        }

        @Override
        public final String toString() {
            return "PageQueueItem [updateType=" + updateType + ", getUpdateKey()=" + source.getKey() + "]";
        }
    }

    /**
     * Class for tracking which elements need to be updated on a page
     */
    public static final class PageQueue {
        /**
         * Used as a log label.
         */
        final String name;

        /**
         * The page's id, written into each element update packet; pageQueues is indexed by
         * position, not by this value.
         */
        final int pageIndex;

        private final List<PageQueueItem> items = new ArrayList<>();

        /**
         * Items to update
         */
        public final Queue<PageQueueItem> queue = new LinkedList<>();

        /**
         * Elements with a null or empty key are skipped. Each non-hidden ValueElement gets a VALUE
         * item in both lists, so its value is queued for sending, while every keyed element gets a
         * HIDDEN item in items only and is not queued.
         */
        PageQueue(Page page) {
            this.pageIndex = page.id;
            this.name = "PageQueue-" + page.id;
            for (final PageElement pe : page.getElements()) {
                final String key = pe.getKey();
                if (key != null && !key.isEmpty()) {
                    // Value
                    if (pe instanceof ValueElement) {
                        final ValueElement ve = (ValueElement) pe;
                        if (!ve.isHidden()) {
                            final PageQueueItem item = new PageQueueItem(ve, UpdateType.VALUE);
                            items.add(item);
                            queue.add(item);
                        }
                    }
                    // Visible
                    items.add(new PageQueueItem(pe, UpdateType.HIDDEN));
                }
            }
        }

        /**
         * @return True if there are update items left in the queue
         */
        public final boolean hasPendingItems() {
            return queue.size() > 0;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    /**
     * Holds the state for the panel
     */
    public static final class DisplayState {
        /**
         * The helper uses this instance as its lock. buttons stays empty until initButtons runs,
         * and pageQueues follow the configuration's page order.
         */
        DisplayState() {

        }

        /**
         * Auto page scroll was set to this value
         */
        int autoPageScrollDelay = 0;

        /**
         * Button states
         */
        final EnumMap<Button, ButtonState> buttons = new EnumMap<>(Button.class);

        /**
         * Are buttons enabled
         */
        boolean buttonsEnabled;

        /**
         * The current {@link DisplayConfiguration} being loaded. Some pages on this configuration may be hidden.
         */
        DisplayConfiguration displayConfiguration;

        /**
         * The results of the last load operation
         */
        LoadResult loadResult = null;

        /**
         * Index of the page shown by the device. -1 when unknown.
         */
        int pageIndex = -1;

        /**
         * The current brightness
         */
        int backlightPercent;

        /**
         * true if color is inverted
         */
        boolean colorInverted;

        /**
         * The config versions reported by the device
         */
        int[] configVersions;

        /**
         * The date format reported by the device
         */
        DateFormat dateDisplayOptions;

        /**
         * The watchface style reported by the device
         */
        WatchfaceStyle dateDisplayMode;

        /**
         * The start day of the week reported by the device
         */
        DayOfWeek dateFormat;

        /**
         * The time format reported by the device
         */
        TimeFormat timeFormat;


        /**
         * Pending element updates, one queue per page.
         */
        public List<PageQueue> pageQueues = new ArrayList<>();


        /**
         * Page visibility changes that still need to be sent to the device.
         */
        Queue<PendingPageUpdate> pendingPageUpdates = new LinkedList<>();


        /**
         * The current state that the device is in
         */
        State state = State.READY;


        /**
         * Data needed for the transfer. Null when not loading
         */
        LoadData loadData;
    }

    /**
     * Transitions: READY to SENDING_HASH on a load; SENDING_HASH back to READY on a full hash
     * match or to WAIT_INIT_TRANSFER_RSP on a mismatch; then SENDING_DATA, WAIT_END_TRANSFER_RSP
     * and READY. Each waiting state also returns to READY through finishLoad on a timeout, and
     * some on write or device errors.
     */
    enum State {
        READY, SENDING_DATA, SENDING_HASH, WAIT_END_TRANSFER_RSP, WAIT_INIT_TRANSFER_RSP
    }

    /**
     * Response events come from processPacket, timer_tick from stateTimer and user_load_config
     * from loadConfiguration.
     */
    enum Event {
        config_hash_rsp_rcvd, data_packet_rsp_rcvd, end_transfer_rsp_rcvd, init_transfer_rsp_rcvd, timer_tick, user_delete_config, user_load_config
    }

    /**
     * PRESSED: held and timing a long press. PRESSED_COMPLETE: long press reported, waiting for
     * release. RELEASED_WAITING_FOR_DOUBLE: released, timing a possible second press.
     * RELEASED_READY: idle.
     */
    enum ButtonPressState {
        PRESSED, PRESSED_COMPLETE, RELEASED_READY, RELEASED_WAITING_FOR_DOUBLE
    }

    /**
     * Sent as two bytes by sendPendingPageUpdates: page index, then 1 or 0.
     */
    static final class PendingPageUpdate {
        int pageIndex;
        boolean visible;
    }


    /**
     * Takes the highest version the device reported and accepts it only from 1 to 3; otherwise the
     * product type decides: 3 for the modes in the second test, 1 for all others. Examples: {1, 2}
     * gives 2; {1, 5} gives 5, out of range, so the fallback applies; an empty array leaves
     * Integer.MIN_VALUE and null leaves -1, both falling back.
     */
    private static int preferredConfigVersion(int[] availableVersions, ProductType deviceName) {
        int len = -1;
        if (availableVersions != null) {
            // Get maximum version
            len = Integer.MIN_VALUE;
            for (int i : availableVersions) {
                len = i > len ? i : len;
            }
        }

        // Fall back to the device type
        if (len <= 0 || len > 3) {
            log.debug("preferredVersion supported config versions unknown or invalid. Using device name to determine version", len);
            // The first test and the final else both give 1, so only the second test changes the
            // fallback.
            if (deviceName == ProductType.WAHOO_RFLKT || deviceName == ProductType.WAHOO_RFLKT_PLUS || deviceName == ProductType.TIMEX_M054) {
                len = 1;
            } else if (deviceName == ProductType.MAGELLAN_ECHO || deviceName == ProductType.MAGELLAN_BOISE) {
                len = 3;
            } else {
                len = 1;
            }
        }
        return len;
    }


    /**
     * Runs only while the buttons map is empty, so the first DeviceNamePacket with a known product
     * sets the layout for good. Each known type gets four corner buttons; one type adds SCREEN,
     * one type's buttons are activeHigh, and the first type leaves buttonsEnabled false. An
     * unknown type is logged and leaves the map empty, so a later DeviceNamePacket can still set
     * it up.
     */
    private void initButtons(final ProductType deviceName) {

        synchronized (displayState) {
            if (displayState.buttons.size() == 0) {
                if (deviceName == ProductType.WAHOO_RFLKT || deviceName == ProductType.WAHOO_RFLKT_PLUS) {
                    log.debug("initButtons", deviceName);
                    displayState.buttons.put(Button.NORTH_EAST, new ButtonState(Button.NORTH_EAST, false));
                    displayState.buttons.put(Button.NORTH_WEST, new ButtonState(Button.NORTH_WEST, false));
                    displayState.buttons.put(Button.SOUTH_EAST, new ButtonState(Button.SOUTH_EAST, false));
                    displayState.buttons.put(Button.SOUTH_WEST, new ButtonState(Button.SOUTH_WEST, false));
                    displayState.buttonsEnabled = false;
                } else if (deviceName == ProductType.MAGELLAN_ECHO || deviceName == ProductType.MAGELLAN_BOISE) {
                    log.debug("initButtons", deviceName);
                    displayState.buttons.put(Button.NORTH_EAST, new ButtonState(Button.NORTH_EAST, false));
                    displayState.buttons.put(Button.NORTH_WEST, new ButtonState(Button.NORTH_WEST, false));
                    displayState.buttons.put(Button.SOUTH_EAST, new ButtonState(Button.SOUTH_EAST, false));
                    displayState.buttons.put(Button.SOUTH_WEST, new ButtonState(Button.SOUTH_WEST, false));
                    displayState.buttons.put(Button.SCREEN, new ButtonState(Button.SCREEN, false));
                    displayState.buttonsEnabled = true;
                } else if (deviceName == ProductType.TIMEX_M054) {
                    log.debug("initButtons", deviceName);
                    displayState.buttons.put(Button.NORTH_EAST, new ButtonState(Button.NORTH_EAST, true));
                    displayState.buttons.put(Button.NORTH_WEST, new ButtonState(Button.NORTH_WEST, true));
                    displayState.buttons.put(Button.SOUTH_EAST, new ButtonState(Button.SOUTH_EAST, true));
                    displayState.buttons.put(Button.SOUTH_WEST, new ButtonState(Button.SOUTH_WEST, true));
                    displayState.buttonsEnabled = true;
                } else {
                    log.error("initButtons unexpected display device", deviceName);
                }
            }
        }
    }


    /**
     * Posts the index to listeners on handler; called from processPacket under the displayState
     * lock, so only the posting happens there.
     */
    private void notifyPageIndexReceived(int pageIndex) {
        log.verbose("notifyPageIndexReceived", pageIndex);
        if (!pageListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (final PageListener listener : pageListeners) {
                        listener.onPageIndexReceived(pageIndex);
                    }
                }
            });
        }
    }


    /**
     * Sends the pending page updates in a single packet.
     *
     * @param streams Encoded page updates
     */
    private boolean sendPageUpdates(List<ByteArrayOutputStream> streams) {
        // Packet layout: PAGE_UPDATE opcode, count byte, then the two-byte entries, so 3 entries
        // give 2 + 6 = 8 bytes. The try is needed because write(byte[]) is inherited from
        // OutputStream, which declares IOException; the packet goes out only when every entry was
        // appended.
        log.verbose("sendPageUpdates ", streams.size());

        final ByteArrayOutputStream updateStream = new ByteArrayOutputStream();
        updateStream.write(Opcode.PAGE_UPDATE.code);
        updateStream.write((byte) streams.size());
        for (ByteArrayOutputStream stream : streams) {
            try {
                updateStream.write(stream.toByteArray());
            } catch (IOException e) {
                log.error("sendPageUpdates", e.getMessage());
                return false;
            }
        }
        QueueResult result = writeBytes(dataCharacteristic, updateStream.toByteArray(), PacketType.DTCP_PacketResponsePacket);
        return result.isOk();
    }

    /**
     * Returns a three-way Boolean: true after a data chunk was queued, false after the end
     * transfer packet was queued and null when the write failed. buffer.array() is the whole
     * 20-byte backing array, so a shorter chunk is sent with zero bytes after its content.
     */
    private Boolean sendNextDataPacket() {
        log.info("sendNextDataPacket");
        final ByteBuffer buffer = ByteBuffer.allocate(MAX_CHUNK_PACKET_LEN);
        final Packet.PacketType sending = encodeDataPacket(buffer);

        log.info("sendNextDataPacket sending", sending);
        final Boolean rv;
        switch (sending) {
            case DTCPR_EndTransferPacket: {
                final QueueResult result = writeBytes(dataCharacteristic, buffer.array(), sending);
                if (result.isOk()) {
                    rv = false;
                } else {
                    log.error("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                    rv = null;
                }
            }
            break;
            case DTCPR_DataPacket: {
                final QueueResult result = writeBytes(dataCharacteristic, buffer.array(), sending);
                if (result.isOk()) {
                    // Update progress
                    int loadProgress;
                    synchronized (displayState) {
                        // position() includes the 2-byte header, while totalLength does not.
                        // Example with a 32-byte hash and 100 data bytes, total 132: after the
                        // first chunk 20 bytes give 100 * 20 / 132 = 15; after all 8 chunks 148
                        // bytes would give 112, so Math.min holds it at 100.
                        displayState.loadData.bytesTransferred += buffer.position();
                        loadProgress = Math.min(100, 100 * displayState.loadData.bytesTransferred / displayState.loadData.totalLength);
                    }
                    if (loadProgress > 100) {
                        loadProgress = 100;
                    }
                    final int progress = loadProgress;
                    log.debug("notifyLoadProgressChanged", progress);
                    if (!pageListeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (final PageListener listener : pageListeners) {
                                    listener.onLoadProgressChanged(progress);
                                }
                            }
                        });
                    }
                    rv = true;
                } else {
                    log.error("sendNextDataPacket failed to send DTCPR_DataPacket");
                    rv = null;
                }
            }
            break;


            default:
                throw new AssertionError();
        }
        return rv;
    }

    /**
     * Sends the next 16 bytes of the config hash ({@link LoadData#hashOffset}). The header is 2 bytes.
     *
     * @return True if the packet was written
     */
    private boolean sendNextHashPacket() {
        // Sends 18 bytes: the CONFIG_HASH opcode, a flag that is 0 only for the first piece, then
        // 16 hash bytes from hashOffset. It must not be called once the whole hash is out; the
        // SENDING_HASH handler checks that before calling again.
        log.info("sendNextHashPacket");

        synchronized (displayState) {
            if (displayState.displayConfiguration == null) {
                throw new AssertionError("sendNextHashPacket displayConfiguration null");
            }

            if (displayState.loadData.hashOffset == displayState.loadData.hash.length) {
                throw new AssertionError("sendNextHashPacket hash finished");
            }

            // Send data
            final ByteBuffer buffer = ByteBuffer.allocate(16 + 2);
            buffer.put(Opcode.CONFIG_HASH.code); // Command
            buffer.put((byte) (displayState.loadData.hashOffset == 0 ? 0 : 1)); // 0 for the first hash packet
            for (int i = 0; i < 16; i++) {
                buffer.put(displayState.loadData.hash[displayState.loadData.hashOffset + i]);
            }
            // hashOffset advances before the write result is known.
            displayState.loadData.hashOffset += 16;
            return writeBytes(dataCharacteristic, buffer.array(), PacketType.DTCPR_ConfigHashPacket).isOk();
        }
    }

    /**
     * Changes the state. The state timer runs in every state but READY.
     */
    private void setState(State state) {
        // Only an actual change touches stateTimer: entering READY stops it and entering any other
        // state starts it. The timer calls and logging happen after the lock is released.
        final State oldState;
        final boolean changed;
        synchronized (displayState) {
            oldState = displayState.state;
            if (displayState.state != state) {
                displayState.state = state;
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            log.debug("setState", oldState, ">>", state);
            log.info(state.toString());
            if (state == State.READY) {
                stateTimer.stop();
            } else {
                stateTimer.start();
            }
        }
    }

}
