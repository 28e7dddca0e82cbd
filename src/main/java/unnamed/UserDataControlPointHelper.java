/*
 * Runs a state machine for a user data control point that handles one operation at a time: sending
 * user data, getting supported workouts, getting issues, and uploading an item. App calls,
 * incoming packets, poll ticks and disconnects each become an Event and are handed to the current
 * State while holding the stateHolder lock. From Ready, a request writes its first message and,
 * only if the write succeeds, switches to a busy state. That state waits for its replies and goes
 * back to Ready on a result, cancel, disconnect or poll timeout. setState starts the poller for
 * busy states and stops it for Ready, so poll counts drive the timeouts. Every listener callback
 * runs in a Runnable posted to the inherited handler, not inline.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class UserDataControlPointHelper extends ControlPointHelper implements UserDataControlPoint {
    /**
     * Only setState starts or stops this poller. Each tick passes the poller's count to the
     * current state as a poll event, and the state compares that count with its own timeout limit.
     */
    private final PollTimer poller;
    private final Logger logger = new Logger("FEUserDataControlPointHelper");
    /**
     * Copy-on-write set, so each notification loop iterates a snapshot taken when the loop starts,
     * and adding or clearing listeners meanwhile does not disturb it. Entries are cast to Listener
     * when they are notified.
     */
    final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();
    /**
     * Lock for every event dispatch, state change and sequence number. Because poll ticks, packets
     * and app requests all synchronize on it, exactly one event is handled at a time and a timeout
     * cannot interleave with a response.
     */
    private final StateHolder stateHolder = new StateHolder();
    /**
     * Shared Result.SUCCESS returned by the busy states once they have consumed an event, whether
     * or not the state changed.
     */
    private static final Result successResult = Result.SUCCESS;

    public UserDataControlPointHelper(final ControlPointHost host, final BleCharacteristic.CharacteristicType type) {
        super(host, type);
        // The poller is built here but not started. Only setState starts it, and that can happen
        // only after this field is assigned, so onPoll can read poller.getCount().
        this.poller = new PollTimer("FEUserDataControlPointHelper") {
            @Override protected final void onPoll() {
                synchronized(stateHolder) {
                    final long count = poller.getCount();
                    // Only counts divisible by 5 (5, 10, 15, ...) are logged. The count itself is
                    // still passed on every tick so the state can check its limit.
                    if(count % 5 == 0) {
                        logger.verbose("onPoll");
                    }
                    // Dispatching poll under the same lock as packets means a state that has just
                    // moved to Ready sees later ticks only as Ready; Ready rejects them as
                    // unexpected.
                    stateHolder.state.handleEvent(Event.poll, count);
                }
            }
        };
        // Going through setState here leaves the poller stopped, because Ready reports isReady().
        setState(new ReadyState());
    }

    /**
     * Maps packet types to response or device-event Events and passes the packet as the only
     * argument. Each state casts args[0] to the message class it expects, e.g. UserDataMessage for
     * the user data response, so a packet of another class would throw ClassCastException there.
     */
    @Override
    public final void processPacket(final Packet packet) {
        switch(packet.type) {
            case GCUDCPR_UserDataInputPacket: {
                synchronized(stateHolder) {
                    stateHolder.state.handleEvent(Event.send_user_data_rsp, packet);
                }
                break;
            }
            case GCUDCPR_RequestSupportedWorkoutPacket: {
                synchronized(stateHolder) {
                    stateHolder.state.handleEvent(Event.get_supported_workouts_rsp, packet);
                }
                break;
            }
            case GCUDCPE_UserInfoInEffectPacket: {
                // The user-info-in-effect notice bypasses the state machine. Listeners hear it
                // whatever state is current, and no lock is taken.
                this.logger.debug("notifyUserDataInEffect");
                if(!listeners.isEmpty()) {
                    // Posting moves the callbacks onto the handler's thread, outside the
                    // stateHolder lock. The isEmpty check only avoids posting a Runnable with
                    // nobody to notify.
                    handler.post(new Runnable() {
                        @Override public final void run() {
                            for (Object eachListener : listeners) {
                                ((Listener) eachListener).onUserDataInEffect();
                            }
                        }
                    });
                }
                break;
            }
            case GCUDCPE_UploadIssuesPacket: {
                synchronized(stateHolder) {
                    stateHolder.state.handleEvent(Event.get_issues_rsp, packet);
                }
                break;
            }
            case GCUDCPR_ItemUploadPacket: {
                synchronized(stateHolder) {
                    stateHolder.state.handleEvent(Event.send_item_rsp, packet);
                }
                break;
            }
            case GCUDCPE_ItemUploadPacket: {
                synchronized(stateHolder) {
                    stateHolder.state.handleEvent(Event.send_item_event, packet);
                }
                break;
            }
            // Packet types not listed above are ignored by this helper.
            default: {
                break;
            }
        }
    }

    @Override public final void addListener(final Listener listener) {
        listeners.add(listener);
    }

    @Override public final Result sendUserData(final UserData user, final int userId, final GenderTypes.Gender gender, final String deviceName) {
        // The int userId is boxed to an Integer inside the varargs array. Ready reads args[0]
        // through args[3] in exactly this order, so the order here and the casts there must change
        // together.
        return request(Event.send_user_data_req, user, userId, gender, deviceName);
    }

    @Override public final Result cancelSendUserData() {
        // Each public operation returns the current state's immediate answer, e.g. BUSY while
        // another operation runs or SUCCESS when a cancel is ignored in Ready. The final outcome
        // of an operation reaches listeners later through posted callbacks.
        return request(Event.send_user_data_cancel);
    }

    @Override public final Result getSupportedWorkouts() {
        return request(Event.get_supported_workouts_req);
    }

    @Override public final Result getIssues() {
        return request(Event.get_issues_req);
    }

    @Override public final Result cancelGetIssues() {
        return request(Event.get_issues_cancel);
    }

    @Override public final Result sendUploadItem(final UploadItem item) {
        return request(Event.send_item_req, item);
    }

    @Override public final Result cancelUploadItem() {
        return request(Event.send_item_cancel);
    }

    /** Hands a request of the app to the current state, under the same lock as the packets. */
    private Result request(final Event event, final Object ... args) {
        // The Result is produced synchronously by handleEvent while the lock is held. Any state
        // change it makes has already happened when this returns.
        synchronized(stateHolder) {
            return stateHolder.state.handleEvent(event, args);
        }
    }

    /**
     * Runnables that are already posted but have not yet run iterate the set when they run, so
     * after this call they notify no one.
     */
    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    @Override
    protected final void onDeviceConnected() {
        super.onDeviceConnected();
        // The capability is registered only after the base class has handled the connection.
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }

    @Override
    protected final void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        // A lost connection becomes on_app_disconnect. Ready ignores it, while each busy state
        // reports DEVICE_CONNECTION_LOST for its own operation and returns to Ready.
        synchronized(stateHolder) {
            stateHolder.state.handleEvent(Event.on_app_disconnect);
        }
    }

    /**
     * Usually called from inside a handleEvent that already holds stateHolder. Java monitors are
     * reentrant, so the nested synchronized block does not block. The new state receives the next
     * event, while the calling handler still runs to its end.
     */
    private void setState(final UserDataControlPointHelper.State newState) {
        synchronized(stateHolder) {
            logger.debug("setState", stateHolder.state, "to", newState);
            stateHolder.state = newState;
            logger.withTag(newState.toString());
            // The poller runs only while an operation is busy, where the polls time it out;
            // Ready stops it.
            if(newState.isReady()) {
                poller.stop();
            }
            else {
                poller.start();
            }
        }
    }

    /**
     * Hands out packet sequence numbers from 0 to 1000 and then wraps. With the counter at 1000 it
     * returns 1000 and leaves 1001. The next call resets to 0, returns 0 and leaves 1. These
     * numbers are unrelated to the chunk sequenceNumber kept by UploadingItemState.
     */
    private int nextSequence() {
        synchronized(stateHolder) {
            if(stateHolder.counter > 1000) {
                stateHolder.counter = 0;
            }
            return stateHolder.counter++;
        }
    }

    /**
     * Suffixes show where an event comes from: _req from an app call, _cancel from a cancel call,
     * _rsp from a response packet, send_item_event from a device-initiated upload packet, poll
     * from the timer and on_app_disconnect from the connection callback. A value that a state's
     * switch does not list reaches that switch's default, which calls logger.fail and returns
     * FAILED.
     */
    private enum Event {
        poll,
        send_user_data_cancel,
        send_user_data_rsp,
        get_supported_workouts_req,
        get_supported_workouts_rsp,
        get_issues_req,
        get_issues_cancel,
        get_issues_rsp,
        send_item_req,
        send_item_cancel,
        send_item_event,
        send_item_rsp,
        send_user_data_req,
        on_app_disconnect
    }

    /**
     * Base of every state. rejectBusy answers BUSY with a warning, ignoreEvent answers SUCCESS
     * with a verbose log, and rejectUnexpected answers FAILED with an error log. handleEvent uses
     * these to return what the caller gets back.
     */
    private abstract class State {
        protected final Result rejectBusy(final Event event) {
            logger.warn("handleEvent", event, "busy");
            return Result.BUSY;
        }

        protected final Result ignoreEvent(final Event event) {
            logger.verbose("handleEvent", event, "ignored");
            return Result.SUCCESS;
        }

        protected final Result rejectUnexpected(final Event event) {
            logger.error(new Object[]{"handleEvent", event, "unexpected"});
            return Result.FAILED;
        }

        /**
         * Only ReadyState overrides this to return true. setState stops the poller for that state
         * and starts it for every other one.
         */
        boolean isReady() {
            return false;
        }

        /**
         * args depend on the event: a Long count for poll, the packet for responses and device
         * events, the call's parameters for requests, and nothing for cancels and disconnects.
         */
        abstract Result handleEvent(Event event, Object ... args);

        @Override
        public abstract String toString();
    }

    /**
     * Begins with its own ReadyState and a counter of 0. The outer constructor then replaces that
     * state through setState so that the poller is set for it as well.
     */
    private class StateHolder {
        State state;
        int counter;

        StateHolder() {
            this.state = new ReadyState();
            this.counter = 0;
        }
    }

    /**
     * Idle state. Each request writes its first message and moves to the matching busy state only
     * when the write succeeded; otherwise it stays Ready and returns UNABLE_TO_SEND.
     */
    private final class ReadyState extends UserDataControlPointHelper.State {
        @Override boolean isReady() {
            return true;
        }

        @Override public final String toString() {
            return "Ready";
        }

        @Override
        Result handleEvent(final Event event, final Object ... args) {
            switch(event) {
                // Cancels and disconnects with nothing in progress are accepted as no-ops that
                // return SUCCESS.
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                case on_app_disconnect: {
                    return ignoreEvent(event);
                }
                // Responses, device events and stray polls have no operation to belong to. break
                // leads to the rejectUnexpected call after the switch, returning FAILED without
                // the logger.fail of the default branch.
                case poll:
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event: {
                    break;
                }
                case get_supported_workouts_req: {
                    logger.debug("sendGetSupportedWorkoutsReq");
                    // Written without a sequence number, unlike the issues and upload requests,
                    // which go through writeDefaultBytesAt with nextSequence().
                    final boolean didSend = writeDefaultBytes(SupportedWorkoutsMessage.supportedWorkoutsRequest(), Packet.PacketType.GCUDCPR_RequestSupportedWorkoutPacket).isSuccess();
                    if (didSend) {
                        logger.debug("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                        setState(new GettingSupportedWorkoutsState());
                        return Result.SUCCESS;
                    }
                    else {
                        logger.error(new Object[]{"handleEvent", event, "sendGetSupportedWorkoutsReq FAILED"});
                        return Result.UNABLE_TO_SEND;
                    }
                }
                case send_user_data_req: {
                    final UserData user = (UserData) args[0];
                    final Integer id = (Integer) args[1];
                    final GenderTypes.Gender gender = (GenderTypes.Gender) args[2];
                    final String deviceName = (String) args[3];
                    boolean didSend = true;
                    // createPackets may return several packets. They are written in order and the
                    // loop stops at the first failed write, so earlier packets may already have
                    // gone out while the state stays Ready.
                    final EntryDeque<byte[]> packets = UserDataMessage.createPackets(user, id, gender, deviceName);
                    if(!packets.isEmpty()) {
                        for(byte[] bytes : packets) {
                            if (!writeDefaultBytes(bytes, Packet.PacketType.GCUDCPR_UserDataInputPacket).isSuccess()) {
                                didSend = false;
                                break;
                            }
                        }
                    }
                    else {
                        // An empty packet list counts as a failed send and returns UNABLE_TO_SEND.
                        logger.error(new Object[]{"sendUserDataReq no packets"});
                        didSend = false;
                    }

                    // Only a complete send moves to SendingUserData, where a response, cancel,
                    // disconnect or timeout ends the operation.
                    if(didSend) {
                        setState(new SendingUserDataState());
                        return Result.SUCCESS;
                    }
                    return Result.UNABLE_TO_SEND;
                }
                case get_issues_req: {
                    logger.debug("sendGetAllIssuesReq");
                    // The sequence number is taken before the write, so a failed write still
                    // consumes one number.
                    final int nextSequence = nextSequence();
                    final byte[] message = UploadIssuesMessage.allIssuesRequest();
                    final boolean didSend = writeDefaultBytesAt(message, Packet.PacketType.GCUDCPR_UploadIssuesPacket, nextSequence).isSuccess();
                    if (didSend) {
                        logger.debug("handleEvent", event, "sendGetAllIssuesReq OK");
                        setState(new GettingIssuesState());
                        return Result.SUCCESS;
                    }
                    else {
                        logger.error(new Object[]{"handleEvent", event, "sendGetAllIssuesReq FAILED"});
                        return Result.UNABLE_TO_SEND;
                    }
                }
                case send_item_req: {
                    // args[0] == fitnessItem to upload
                    final UploadItem item = (UploadItem) args[0];
                    // The assert is checked only when assertions are enabled. Otherwise a null
                    // item is passed on to beginUploadRequest.
                    assert item != null;
                    logger.debug("sendBeginUploadReq", item);
                    final byte[] message = UploadError.beginUploadRequest(item);
                    final int nextSequence = nextSequence();
                    final boolean didSend = writeDefaultBytesAt(message, Packet.PacketType.GCUDCPR_ItemUploadPacket, nextSequence).isSuccess();
                    if (didSend) {
                        logger.debug("sendUploadItem sendItemUploadPacket OK");
                        // The upload state keeps the item, because every chunk, the finish message
                        // and every result callback refer to it.
                        setState(new UploadingItemState(item));
                        return Result.SUCCESS;
                    }
                    else {
                        logger.error(new Object[]{"sendUploadItem sendItemUploadPacket FAILED"});
                        return Result.UNABLE_TO_SEND;
                    }
                }
                // Every current Event value is listed above, so only a value added to the enum
                // later would reach this branch.
                default: {
                    logger.fail(event.name());
                    return rejectUnexpected(event);
                }
            }
            return rejectUnexpected(event);
        }
    }

    /**
     * Waits for the single user data response. The user data cancel, the response, a timeout or a
     * disconnect each return to Ready; every other event leaves the state unchanged.
     */
    private final class SendingUserDataState extends UserDataControlPointHelper.State {
        @Override public final String toString() {
            return "SendingUserData";
        }

        @Override
        Result handleEvent(final Event event, final Object ... args) {
            switch(event) {
                case send_user_data_cancel: {
                    // Cancelling writes nothing to the device and posts no callback. It only
                    // returns to Ready, so a late response then reaches Ready and is rejected as
                    // unexpected.
                    logger.warn("handleEvent", event, "go to ready");
                    setState(new ReadyState());
                    return Result.SUCCESS;
                }
                case get_issues_cancel:
                case send_item_cancel: {
                    return ignoreEvent(event);
                }
                case poll: {
                    final long count = (Long) args[0];
                    // Times out once the count exceeds 3, the tightest limit of the busy states
                    // (the others use 12 and 16). Listeners get TIMEOUT before the return to
                    // Ready; smaller counts break and return SUCCESS.
                    if(count > 3) {
                        logger.error(new Object[]{"handleEvent", event, "TIMEOUT"});
                        logger.debug("notifySendUserDataResult", Result.TIMEOUT);
                        if (!listeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    for (Object eachListener : listeners) {
                                        ((Listener) eachListener).onSendUserDataResult(Result.TIMEOUT);
                                    }
                                }
                            });
                        }
                        setState(new ReadyState());
                    }
                    break;
                }
                case send_user_data_rsp: {
                    final UserDataMessage message = (UserDataMessage) args[0];
                    assert message != null;
                    // NONE and BAD_CHECKSUM are both reported as FAILED, while REJECTED and
                    // SUCCESS pass through unchanged. A status that none of these cases matches
                    // posts nothing, yet the state still returns to Ready below.
                    switch (message.status) {
                        case NONE: {
                            logger.debug("notifySendUserDataResult", Result.FAILED);
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onSendUserDataResult(Result.FAILED);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case REJECTED: {
                            logger.debug("notifySendUserDataResult", Result.REJECTED);
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onSendUserDataResult(Result.REJECTED);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case BAD_CHECKSUM: {
                            logger.debug("notifySendUserDataResult", Result.FAILED);
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onSendUserDataResult(Result.FAILED);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case SUCCESS: {
                            logger.debug("notifySendUserDataResult", Result.SUCCESS);
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onSendUserDataResult(Result.SUCCESS);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                    }
                    setState(new ReadyState());
                    return successResult;
                }
                // Replies that belong to other operations return FAILED and leave this operation
                // running.
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event: {
                    return rejectUnexpected(event);
                }
                // New requests are refused with BUSY until this operation ends, without disturbing
                // it.
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req: {
                    return rejectBusy(event);
                }
                case on_app_disconnect: {
                    logger.debug("notifySendUserDataResult", Result.DEVICE_CONNECTION_LOST);
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                for (Object eachListener : listeners) {
                                    ((Listener) eachListener).onSendUserDataResult(Result.DEVICE_CONNECTION_LOST);
                                }
                            }
                        });
                    }
                    setState(new ReadyState());
                    return successResult;
                }
                default: {
                    logger.fail(event.name());
                    return rejectUnexpected(event);
                }
            }
            return successResult;
        }
    }

    /**
     * Waits for the reply to the supported workouts request. It has no cancel of its own, so it
     * ends only on the response, a disconnect or a poll timeout.
     */
    private final class GettingSupportedWorkoutsState extends UserDataControlPointHelper.State {
        @Override public final String toString() {
            return "GettingSupportedWorkouts";
        }

        @Override
        Result handleEvent(final Event event, final Object ... args) {
            switch(event) {
                case poll: {
                    final long count = (Long) args[0];
                    // The limit here is 12 polls. The callback receives TIMEOUT together with a
                    // null format.
                    if(count > 12) {
                        logger.error(new Object[]{"handleEvent", event, "TIMEOUT"});
                        logger.debug("notifyGetSupportedWorkouts", Result.TIMEOUT, null);
                        if (!listeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    for (Object eachListener : listeners) {
                                        ((Listener) eachListener).onGetSupportedWorkouts(Result.TIMEOUT, null);
                                    }
                                }
                            });
                        }
                        setState(new ReadyState());
                    }
                    break;
                }
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel: {
                    return ignoreEvent(event);
                }
                case get_supported_workouts_rsp: {
                    final SupportedWorkoutsMessage message = (SupportedWorkoutsMessage) args[0];
                    assert message != null;
                    // Only a successful status forwards message.format. Any other status reports
                    // FAILED with null, and both paths return to Ready.
                    if (message.status.isSuccess()) {
                        logger.debug("notifyGetSupportedWorkouts", Result.SUCCESS, message.format);
                        if (!listeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    for (Object eachListener : listeners) {
                                        ((Listener) eachListener).onGetSupportedWorkouts(Result.SUCCESS, message.format);
                                    }
                                }
                            });
                        }
                    } else {
                        logger.debug("notifyGetSupportedWorkouts", Result.FAILED, null);
                        if (!listeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    for (Object eachListener : listeners) {
                                        ((Listener) eachListener).onGetSupportedWorkouts(Result.FAILED, null);
                                    }
                                }
                            });
                        }
                    }
                    setState(new ReadyState());
                    return successResult;
                }
                case send_user_data_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event: {
                    return rejectUnexpected(event);
                }
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req: {
                    return rejectBusy(event);
                }
                case on_app_disconnect: {
                    logger.debug("notifyGetSupportedWorkouts", Result.DEVICE_CONNECTION_LOST, null);
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                for (Object eachListener : listeners) {
                                    ((Listener) eachListener).onGetSupportedWorkouts(Result.DEVICE_CONNECTION_LOST, null);
                                }
                            }
                        });
                    }
                    setState(new ReadyState());
                    return successResult;
                }
                default: {
                    logger.fail(event.name());
                    return rejectUnexpected(event);
                }
            }
            return successResult;
        }
    }

    /**
     * Collects issues streamed over several get_issues_rsp packets until a completion marker. It
     * then hands the collected deque to listeners with the result.
     */
    private final class GettingIssuesState extends UserDataControlPointHelper.State {
        /**
         * Filled only by ISSUE packets. This same deque object is passed to onGetIssuesResult for
         * success, failure, timeout, cancel and disconnect alike, holding whatever had arrived by
         * then.
         */
        final EntryDeque<Issue> issues = new EntryDeque<Issue>();

        @Override public final String toString() {
            return "GettingIssues";
        }

        @Override
        Result handleEvent(final Event event, final Object ... args) {
            switch(event) {
                case get_issues_rsp: {
                    final IssuesPacket rsp = (IssuesPacket) args[0];
                    assert rsp != null;
                    // ISSUE adds one entry and stays in this state. COMPLETE_SUCCESS and
                    // COMPLETE_FAIL post the result and return to Ready. Any other event type is
                    // skipped and reading continues.
                    switch (rsp.eventType) {
                        case ISSUE: {
                            if(rsp.issue != null) {
                                issues.add(rsp.issue);
                                logger.debug("notifyGetIssuesProgress", issues.size());
                                if (!listeners.isEmpty()) {
                                    // The Runnable reads issues.size() when it runs, not when it
                                    // is posted, so the number it reports can already include
                                    // issues added after this one.
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            for (Object eachListener : listeners) {
                                                ((Listener) eachListener).onGetIssuesProgress(issues.size());
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                // An ISSUE packet without an issue is logged and skipped, and the
                                // state stays unchanged.
                                logger.fail("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            return successResult;
                        }
                        case COMPLETE_SUCCESS: {
                            logger.debug("handleEvent", event, rsp.eventType);
                            logger.debug("notifyGetIssuesResult", Result.SUCCESS, issues.size());
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onGetIssuesResult(Result.SUCCESS, issues);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case COMPLETE_FAIL: {
                            logger.error(new Object[]{"handleEvent", event, rsp.eventType});
                            logger.debug("notifyGetIssuesResult", Result.FAILED, issues.size());
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onGetIssuesResult(Result.FAILED, issues);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        default: { //unknown, keep reading
                            return successResult;
                        }
                    }
                    setState(new ReadyState());
                    return successResult;
                }
                case poll: {
                    final long count = (Long) args[0];
                    // The limit here is 16 polls. The issues collected until then go to the
                    // TIMEOUT callback.
                    if(count > 16) {
                        logger.error(new Object[]{"handleEvent", event, "TIMEOUT"});
                        logger.debug("notifyGetIssuesResult", Result.TIMEOUT, issues.size());
                        if (!listeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    for (Object eachListener : listeners) {
                                        ((Listener) eachListener).onGetIssuesResult(Result.TIMEOUT, issues);
                                    }
                                }
                            });
                        }
                        setState(new ReadyState());
                    }
                    break;
                }
                case send_user_data_cancel: {
                    return ignoreEvent(event);
                }
                case get_issues_cancel: {
                    // Writes a cancel request with a fresh sequence number but does not wait for a
                    // reply. The listener gets USER_CANCELED and the state returns to Ready
                    // whether or not the write worked; the write result only chooses the debug
                    // log.
                    logger.debug("sendCancelGetAllIssuesReq");
                    final int nextSequence = nextSequence();
                    final boolean didSend = writeDefaultBytesAt(UploadIssuesMessage.cancelAllIssuesRequest(), Packet.PacketType.GCUDCPR_UploadIssuesPacket, nextSequence).isSuccess();
                    logger.debugIf(didSend, new Object[]{"handleEvent", event, "sendCancelGetAllIssuesReq", Strings.toStatusText(didSend)});
                    logger.debug("notifyGetIssuesResult", Result.USER_CANCELED, issues.size());
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                for (Object eachListener : listeners) {
                                    ((Listener) eachListener).onGetIssuesResult(Result.USER_CANCELED, issues);
                                }
                            }
                        });
                    }
                    setState(new ReadyState());
                    return Result.SUCCESS;
                }
                case send_user_data_rsp:
                case get_supported_workouts_rsp: {
                    return rejectUnexpected(event);
                }
                // Of the four requests, only the user data request is listed and answered BUSY;
                // the others reach default.
                case send_user_data_req: {
                    return rejectBusy(event);
                }
                case on_app_disconnect: {
                    logger.debug("notifyGetIssuesResult", Result.DEVICE_CONNECTION_LOST, issues.size());
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                for (Object eachListener : listeners) {
                                    ((Listener) eachListener).onGetIssuesResult(Result.DEVICE_CONNECTION_LOST, issues);
                                }
                            }
                        });
                    }
                    setState(new ReadyState());
                    return successResult;
                }
                // Catches the events not listed: the supported workouts, issues and item requests,
                // send_item_cancel, and the item upload packets. Each is passed to logger.fail and
                // answered FAILED, so a second getIssues call gets FAILED here rather than BUSY.
                default: {
                    logger.fail(event.name());
                    return rejectUnexpected(event);
                }
            }
            return successResult;
        }
    }

    /**
     * Drives a chunked upload whose begin request Ready has already sent. A successful
     * BEGIN_UPLOAD reply triggers the first chunk, and each acknowledged chunk triggers the next.
     * Once all bytes are acknowledged, sendNextChunk sends the finish request, and the
     * FINISH_UPLOAD reply ends the operation.
     */
    private final class UploadingItemState extends UserDataControlPointHelper.State {
        private final UploadItem item;
        /**
         * Index of the chunk awaiting acknowledgement. It is written into each chunk message and
         * compared with the sequence in SEND_UPLOAD_CHUNK replies.
         */
        private int sequenceNumber;
        /**
         * Size of the chunk in flight. It is added to bytesSent only when that chunk's
         * acknowledgement arrives.
         */
        private int chunkSize;
        /**
         * Bytes acknowledged so far, which is also the offset of the next chunk within
         * item.getData().
         */
        private int bytesSent;

        /**
         * Starts at chunk 0 with nothing sent and no chunk in flight. The first chunk goes out
         * only after the BEGIN_UPLOAD reply.
         */
        public UploadingItemState(final UploadItem item) {
            this.sequenceNumber = 0;
            this.chunkSize = 0;
            this.bytesSent = 0;

            this.item = item;
        }

        @Override public final String toString() {
            return "UploadingItem";
        }

        @Override
        Result handleEvent(final Event event, final Object ... args) {
            switch(event) {
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp: {
                    return rejectUnexpected(event);
                }
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req: {
                    return rejectBusy(event);
                }
                case get_issues_cancel:
                case send_user_data_cancel: {
                    return ignoreEvent(event);
                }
                case send_item_cancel: {
                    // The cancel request takes its sequence number inline. Whether or not the
                    // write succeeds, listeners get USER_CANCELED and the state returns to Ready.
                    logger.debug("sendCancelUploadItemReq");
                    final boolean didSend = writeDefaultBytesAt(UploadError.cancelUploadRequest(), Packet.PacketType.GCUDCPR_ItemUploadPacket, nextSequence()).isSuccess();
                    logger.debugIf(didSend, new Object[]{"handleEvent", event, "sendCancelUploadItemReq", Strings.toStatusText(didSend)});
                    logger.debug("notifySendUploadItemResult", Result.USER_CANCELED, item);
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                for (Object eachListener : listeners) {
                                    ((Listener) eachListener).onSendUploadItemResult(Result.USER_CANCELED, item);
                                }
                            }
                        });
                    }
                    setState(new ReadyState());
                    return Result.SUCCESS;
                }
                case on_app_disconnect: {
                    logger.debug("notifySendUploadItemResult", Result.DEVICE_CONNECTION_LOST, item);
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                for (Object eachListener : listeners) {
                                    ((Listener) eachListener).onSendUploadItemResult(Result.DEVICE_CONNECTION_LOST, item);
                                }
                            }
                        });
                    }
                    setState(new ReadyState());
                    return Result.SUCCESS;
                }
                case poll: {
                    final long count = (Long) args[0];
                    // The limit is 16 on the poller's count. The begin and chunk handlers below
                    // call poller.reset() after each accepted step.
                    if(count > 16) {
                        logger.error(new Object[]{"handleEvent", event, "TIMEOUT"});
                        logger.debug("notifySendUploadItemResult", Result.TIMEOUT, item);
                        if (!listeners.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    for (Object eachListener : listeners) {
                                        ((Listener) eachListener).onSendUploadItemResult(Result.TIMEOUT, item);
                                    }
                                }
                            });
                        }
                        setState(new ReadyState());
                    }
                    else {
                        // Below the limit, counts divisible by 3 (3, 6, 9, 12, 15) send a
                        // processing-status request. Its write result is ignored, and the reply
                        // comes back as REQUEST_UPLOAD_PROCESSING_STATUS.
                        if(count % 3 == 0) {
                            logger.debug("sendGetUploadProcessingStatus");
                            final byte[] status = UploadError.processingStatusRequest();
                            final int sequence = nextSequence();
                            writeDefaultBytesAt(status, Packet.PacketType.GCUDCPR_ItemUploadPacket, sequence).isSuccess();
                        }
                    }
                    return successResult;
                }
                case send_item_rsp: {
                    // args[0] is the packet passed on by processPacket. The assert is checked only
                    // when assertions are enabled.
                    final UploadError response = (UploadError) args[0];
                    assert response != null;
                    final ResponsePacket.ResponseCode status = response.status;
                    // Begin, chunk and finish replies are checked in the same order: response
                    // status, then errorCode NONE, then the opcode's own check of item type or
                    // chunk sequence. Any failed check reports FAILED and returns to Ready, yet
                    // this handler always returns SUCCESS.
                    switch(response.opcode) {
                        case BEGIN_UPLOAD: {
                            if(status.isSuccess()) {
                                final UploadError.UploadErrorCode errorCode = response.errorCode;
                                if(errorCode == UploadError.UploadErrorCode.NONE) {
                                    final ItemType itemType = response.itemType;
                                    final ItemType desired = item.getItemType();
                                    if(itemType == desired) {
                                        // The begin reply sends the first chunk, with bytesSent
                                        // and sequenceNumber both still 0. If the item has no
                                        // data, it sends the finish request straight away.
                                        if(sendNextChunk()) {
                                            logger.debug("handleEvent", event, "OK");
                                            poller.reset();
                                        }
                                        else {
                                            logger.error(new Object[]{"handleEvent", event, "sendNextUploadChunk FAILED"});
                                            logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                            if (!listeners.isEmpty()) {
                                                handler.post(new Runnable() {
                                                    @Override public final void run() {
                                                        for (Object eachListener : listeners) {
                                                            ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                        }
                                                    }
                                                });
                                            }
                                            setState(new ReadyState());
                                        }
                                    }
                                    else {
                                        logger.error(new Object[]{"handleEvent", errorCode, "itemType mismatch actual=" + itemType, "expected=" + desired});
                                        logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                        if (!listeners.isEmpty()) {
                                            handler.post(new Runnable() {
                                                @Override public final void run() {
                                                    for (Object eachListener : listeners) {
                                                        ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                    }
                                                }
                                            });
                                        }
                                        setState(new ReadyState());
                                    }
                                }
                                else {
                                    logger.error(new Object[]{"handleEvent", event, "errorCode", errorCode});
                                    logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                    if (!listeners.isEmpty()) {
                                        handler.post(new Runnable() {
                                            @Override public final void run() {
                                                for (Object eachListener : listeners) {
                                                    ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                }
                                            }
                                        });
                                    }
                                    setState(new ReadyState());
                                }
                            }
                            else {
                                logger.error(new Object[]{"handleEvent", event, "rspCode", status});
                                logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                if (!listeners.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            for (Object eachListener : listeners) {
                                                ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                            }
                                        }
                                    });
                                }
                                setState(new ReadyState());
                            }
                            break;
                        }
                        case SEND_UPLOAD_CHUNK: {
                            if(status.isSuccess()) {
                                final UploadError.UploadErrorCode errorCode = response.errorCode;
                                if(errorCode == UploadError.UploadErrorCode.NONE) {
                                    final int sequence = response.sequenceNumber;
                                    // A reply for any chunk but the one in flight ends the upload
                                    // as FAILED. A match advances the chunk index and moves
                                    // chunkSize into bytesSent before the next piece is sent.
                                    if(sequence == sequenceNumber) {
                                        sequenceNumber++;
                                        bytesSent += chunkSize;
                                        chunkSize = 0;
                                        if(sendNextChunk()) {
                                            logger.debug("handleEvent", event, "OK");
                                            poller.reset();
                                            // Progress counts acknowledged bytes. With 50 bytes of
                                            // data and 18-byte chunks the acknowledgements give
                                            // 18, 36 and 50 bytes, which is 36, 72 and 100
                                            // percent. For the last one, sendNextChunk has just
                                            // sent the finish request rather than a chunk.
                                            final int percentage = (int) (bytesSent * 100.0 / item.getData().length);
                                            if(percentage >= 0 && percentage <= 100) {
                                                logger.verbose("notifySendUploadItemProgress", percentage);
                                                if (!listeners.isEmpty()) {
                                                    handler.post(new Runnable() {
                                                        @Override public final void run() {
                                                            for (Object eachListener : listeners) {
                                                                ((Listener) eachListener).onSendUploadItemProgress(percentage);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                            else {
                                                // A value outside 0 to 100 is logged as an error,
                                                // and listeners receive no callback for it.
                                                logger.error(new Object[]{"notifySendUploadItemProgress invalid progressPercent", percentage});
                                            }
                                        }
                                        else {
                                            logger.error(new Object[]{"handleEvent", event, "sendNextUploadChunk FAILED"});
                                            logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                            if (!listeners.isEmpty()) {
                                                handler.post(new Runnable() {
                                                    @Override public final void run() {
                                                        for (Object eachListener : listeners) {
                                                            ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                        }
                                                    }
                                                });
                                            }
                                            setState(new ReadyState());
                                        }
                                    }
                                    else {
                                        logger.error(new Object[]{"handleEvent", errorCode, "sequence number mismatch actual=" + sequence, "expected=" + sequenceNumber});
                                        logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                        if (!listeners.isEmpty()) {
                                            handler.post(new Runnable() {
                                                @Override public final void run() {
                                                    for (Object eachListener : listeners) {
                                                        ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                    }
                                                }
                                            });
                                        }
                                        setState(new ReadyState());
                                    }
                                }
                                else {
                                    logger.error(new Object[]{"handleEvent", event, "errorCode", errorCode});
                                    logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                    if (!listeners.isEmpty()) {
                                        handler.post(new Runnable() {
                                            @Override public final void run() {
                                                for (Object eachListener : listeners) {
                                                    ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                }
                                            }
                                        });
                                    }
                                    setState(new ReadyState());
                                }
                            }
                            else {
                                logger.error(new Object[]{"handleEvent", event, "rspCode", status});
                                logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                if (!listeners.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            for (Object eachListener : listeners) {
                                                ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                            }
                                        }
                                    });
                                }
                                setState(new ReadyState());
                            }
                            break;
                        }
                        // The finish reply must carry the item's type, just as the begin reply
                        // did; only then is SUCCESS reported and the state returned to Ready.
                        case FINISH_UPLOAD: {
                            if(status.isSuccess()) {
                                final UploadError.UploadErrorCode errorCode = response.errorCode;
                                if(errorCode == UploadError.UploadErrorCode.NONE) {
                                    final ItemType itemType = response.itemType;
                                    final ItemType desired = item.getItemType();
                                    if(itemType == desired) {
                                        logger.debug("notifySendUploadItemResult", Result.SUCCESS, item);
                                        if (!listeners.isEmpty()) {
                                            handler.post(new Runnable() {
                                                @Override public final void run() {
                                                    for (Object eachListener : listeners) {
                                                        ((Listener) eachListener).onSendUploadItemResult(Result.SUCCESS, item);
                                                    }
                                                }
                                            });
                                        }
                                        logger.debug("handleEvent", event, "SUCCESS");
                                        setState(new ReadyState());
                                    }
                                    else {
                                        logger.error(new Object[]{"handleEvent", errorCode, "itemType mismatch actual=" + itemType, "expected=" + desired});
                                        logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                        if (!listeners.isEmpty()) {
                                            handler.post(new Runnable() {
                                                @Override public final void run() {
                                                    for (Object eachListener : listeners) {
                                                        ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                    }
                                                }
                                            });
                                        }
                                        setState(new ReadyState());
                                    }
                                }
                                else {
                                    logger.error(new Object[]{"handleEvent", event, "errorCode", errorCode});
                                    logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                    if (!listeners.isEmpty()) {
                                        handler.post(new Runnable() {
                                            @Override public final void run() {
                                                for (Object eachListener : listeners) {
                                                    ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                                }
                                            }
                                        });
                                    }
                                    setState(new ReadyState());
                                }
                            }
                            else {
                                logger.error(new Object[]{"handleEvent", event, "rspCode", status});
                                logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                                if (!listeners.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            for (Object eachListener : listeners) {
                                                ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                            }
                                        }
                                    });
                                }
                                setState(new ReadyState());
                            }
                            break;
                        }
                        // Reply to the periodic status requests sent from poll. It only forwards
                        // progress in the range 0 to 100 and never changes the state.
                        case REQUEST_UPLOAD_PROCESSING_STATUS: {
                            final int progressPercent = response.progress;
                            if(progressPercent >= 0 && progressPercent <= 100) {
                                logger.verbose("notifySendUploadItemProgress", progressPercent);
                                if (!listeners.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            for (Object eachListener : listeners) {
                                                ((Listener) eachListener).onSendUploadItemProgress(progressPercent);
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                logger.error(new Object[]{"notifySendUploadItemProgress invalid progressPercent", progressPercent});
                            }
                            break;
                        }
                        // Opcodes that belong to other operations are logged and ignored.
                        case NONE:
                        case UPDATE_USER_INFO:
                        case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                        case CANCEL_UPLOAD:
                        case BEGIN_UPLOAD_ISSUES_FETCH:
                        case CANCEL_UPLOAD_ISSUES_FETCH: {
                            logger.verbose("handleEvent", event, "ignoring", response.opcode);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return successResult;
                }
                // Device-initiated upload events. UPLOAD_ERROR reports FAILED and returns to
                // Ready, progress events forward a percentage from 0 to 100, and
                // UPLOAD_PROCESSING_FINISHED reports SUCCESS without a setState call here.
                case send_item_event: {
                    final GcUdcpeItemUploadPacket event2 = (GcUdcpeItemUploadPacket) args[0];
                    assert event2 != null;
                    switch(event2.opCode) {
                        case UPLOAD_PROCESSING_FINISHED: {
                            logger.debug("notifySendUploadItemResult", Result.SUCCESS, item);
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onSendUploadItemResult(Result.SUCCESS, item);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case UPLOAD_ERROR: {
                            logger.debug("notifySendUploadItemResult", Result.FAILED, item);
                            if (!listeners.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        for (Object eachListener : listeners) {
                                            ((Listener) eachListener).onSendUploadItemResult(Result.FAILED, item);
                                        }
                                    }
                                });
                            }
                            setState(new ReadyState());
                            break;
                        }
                        case UPLOAD_ITEM_PROCESSING_PROGRESS: {
                            final int progressPercent = event2.progress;
                            if(progressPercent >= 0 && progressPercent <= 100) {
                                logger.verbose("notifySendUploadItemProgress", progressPercent);
                                if (!listeners.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            for (Object eachListener : listeners) {
                                                ((Listener) eachListener).onSendUploadItemProgress(progressPercent);
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                logger.error(new Object[]{"notifySendUploadItemProgress invalid progressPercent", progressPercent});
                            }
                            break;
                        }
                        default: {
                            logger.error(new Object[]{"handleEvent", event, "unexpected eventCode", event2.opCode});
                            break;
                        }
                    }
                    return successResult;
                }
                // Every current Event value is listed above, so only a value added to the enum
                // later would reach this branch.
                default: {
                    logger.fail(event.name());
                    return rejectUnexpected(event);
                }
            }
        }

        /**
         * Sends whatever follows the acknowledged bytes: the finish request when none remain,
         * otherwise the next chunk with its size recorded in chunkSize. It returns whether the
         * write succeeded. A negative remainder, meaning bytesSent is past the data length, is
         * logged and returns false.
         */
        private boolean sendNextChunk() {
            final int bytesRemaining = item.getData().length - bytesSent;
            if(bytesRemaining >= 0) {
                if(bytesRemaining == 0) {
                    logger.debug("sendFinishMessage");
                    final byte[] finish = UploadError.finishUploadRequest(item);
                    final int nextSequence = nextSequence();
                    final boolean didSend = writeDefaultBytesAt(finish, Packet.PacketType.GCUDCPR_ItemUploadPacket, nextSequence).isSuccess();
                    if (didSend) {
                        logger.debug("sendNextUploadChunk sendFinishMessage OK");
                        return true;
                    } else {
                        logger.error(new Object[]{"sendNextUploadChunk sendFinishMessage FAILED"});
                        return false;
                    }
                } else {
                    // Chunks are capped at 18 bytes. With 50 bytes of data and 36 already sent,
                    // the remainder of 14 becomes the last chunk, and copyOfRange copies indexes
                    // 36 up to, but not including, 50.
                    final int transmitBytes = Math.min(bytesRemaining, 18);
                    chunkSize = transmitBytes;
                    final byte[] chunkBytes = Arrays.copyOfRange(item.getData(), bytesSent, (bytesSent + transmitBytes));
                    // The chunk message carries sequenceNumber, which the device echoes in its
                    // SEND_UPLOAD_CHUNK reply. The packet sequence from nextSequence() is a
                    // separate number.
                    final byte[] chunkMessage = UploadError.uploadChunkRequest(sequenceNumber, chunkBytes);
                    final int nextSequence = nextSequence();
                    return writeDefaultBytesAt(chunkMessage, Packet.PacketType.GCUDCPR_ItemUploadPacket, nextSequence).isSuccess();
                }
            } else {
                logger.error(new Object[]{"sendNextUploadChunk invalid bytesRemaining", bytesRemaining});
            }
            return false;
        }
    }
}
