/*
 * Runs the activity-download side of a device control point. It requests stored activity summaries
 * and full activity records over packets, reassembles the chunked replies and reports the results
 * to registered listeners. Incoming packets enter through processPacket, which either notifies
 * listeners directly or turns the packet into an Event for handleEvent; the public calls
 * getSummaries, getActivities and abortDownload become Events too. handleEvent reads the current
 * State and hands off to one handler per state, each of which runs under the stateHolder lock, may
 * send packets and moves the machine with setState or gotoReady. A repeating timer feeds
 * timer_tick events while a download is pending, and every listener callback is posted to handler
 * rather than called inline.
 */
package unnamed;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Builds the ActivityDownload endpoint on ControlPointHelper, which supplies sendPacket,
 * writeDefaultByte, handler and getHost as used below. Only one download, of summaries or of
 * activities, can run at a time: the single stateHolder keeps its progress, and requests made
 * while a wait state is active are answered with an IN_PROGRESS result instead of starting
 * another.
 */
public class ActivityDownloadHelper extends ControlPointHelper implements ActivityDownload
{
    private static final Logger log = new Logger( "ActivityDownload_Helper");

    /**
     * Fires timer_tick into the state machine. setState starts it on leaving READY and stops it on
     * returning, and each wait handler compares its tickCount against a fixed timeout.
     */
    private final ScheduledMainLooperTask timer;
    /**
     * Typed as Object, so entries are cast to ActivityDownload.Listener when iterated. The
     * copy-on-write set lets posted runnables iterate while addListener or clearListeners change
     * it from another thread; each loop sees the set as it was when that loop began.
     */
    final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    /**
     * Holds the state and the per-download buffers, and is also the monitor that every handler and
     * setState lock, so a state change and the buffer updates that go with it happen together.
     */
    private final StateHolder stateHolder = new StateHolder();

    public ActivityDownloadHelper(ControlPointHost host, BleCharacteristic.CharacteristicType controlPointType) {
        super(host, controlPointType);

        // The runnable only raises timer_tick; what a tick means depends on the state handler that
        // receives it.
        this.timer = ScheduledMainLooperTask.create("ActivityDownload_Helper", new Runnable(){ @Override public void run(){
            handleEvent(Event.timer_tick);
        }});
    }

    @Override protected final void onDeviceConnected()
    {
        super.onDeviceConnected();

        // Registration needs both the feature flag and a host whose mode is that one product type;
        // for any other mode the connection still goes on to set the clock below.
        if (FeatureSupport.isEnabled( FeatureSupport.Feature.CAPABILITY_ACTIVITY_DOWNLOAD)) {
            if (getHost().getMode() == ProductType.WAHOO_TICKR_X) {
                registerCapability(Capability.CapabilityType.ActivityDownload);
            }
        }

        // On each connect the device clock is set to the current time. The device's reply arrives
        // later as TXCPR_SetDeviceTimePacket, which processPacket only logs.
        final Timestamp2 time = Timestamp2.now();
        log.debug("sendSetDeviceTime", time);
        sendPacket( SetDeviceTimePacket.encodeRequest( time), Packet.PacketType.TXCPR_SetDeviceTimePacket).isSuccess();
    }

    /**
     * Routes each decoded packet by type. Standalone events and responses are reported straight to
     * listeners or logged, while summary and activity download packets become Events so the
     * current State decides what they mean. Packet types not listed fall through the switch with
     * no effect.
     */
    @Override public final void processPacket(Packet pkt)
    {
        switch (pkt.type) {

        case TXCPE_ActivityEndedPacket: {
            final ActivityEndedPacket ae = (ActivityEndedPacket) pkt;
            log.debug("notifyActivityEnded", ae.startTime, ae.activityCloseReason, ae.activitySaveState);
            // Nothing is posted when no listener is registered. Otherwise the posted runnable
            // reads the set when it runs, so a listener added before then still receives the
            // callback.
            if (!listeners.isEmpty()) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        for (Object listener : listeners) {
                            ((ActivityDownload.Listener) listener).onActivityEnded(ae.startTime, ae.activityCloseReason, ae.activitySaveState);
                        }
                    }
                });
            }
            break;
        }

        case TXCPE_ActivityPartPacket: {
            final ActivityPartPacket part = (ActivityPartPacket) pkt;
            // A part that carries data is one chunk of the activity body. A part whose data is
            // null marks the end of the body and becomes req_rsp_activity_complete, so the
            // completion carries no sequence number.
            Integer sequenceNumber = part.sequenceNumber;
            byte[] data = part.data;
            if (data != null) {
                handleEvent(Event.req_rsp_activity_body, sequenceNumber, data);
            } else {
                handleEvent(Event.req_rsp_activity_complete);
            }
            break;
        }

        case TXCPR_EraseActivitiesPacket: {
            final EraseActivitiesPacket p = (EraseActivitiesPacket) pkt;
            // Only the response code is reported here; the erase itself was requested by
            // eraseActivities.
            final boolean success = p.rspCode.isSuccess();
            log.debugIf( success, "notifyEraseActivities", success);
            if (!listeners.isEmpty()) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        for (Object listener : listeners) {
                            ((ActivityDownload.Listener) listener).onEraseActivities(success);
                        }
                    }
                });
            }
            break;
        }
        case TXCPR_AbortOperationPacket: {
            final AbortOperationPacket p = (AbortOperationPacket) pkt;
            final boolean success = p.rspCode.isSuccess();
            log.debugIf( success, "notifyAbort", success);
            if (!listeners.isEmpty()) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        for (Object listener : listeners) {
                            ((ActivityDownload.Listener) listener).onAbort(success);
                        }
                    }
                });
            }
            break;
        }
        case TXCPR_SetDeviceTimePacket: {
            final SetDeviceTimePacket r = (SetDeviceTimePacket) pkt;
            log.debugIf(r.rspCode.isSuccess(), r);
            break;
        }
        case TXCPR_GetActivityPacket: {
            // The whole packet is passed on so handleWaitActivityHeader can check its rspCode,
            // format, startTime and size.
            handleEvent(Event.req_rsp_activity_header, pkt);
            break;
        }
        case TXCPE_SummariesPartPacket: {
            final SummariesPartPacket part = (SummariesPartPacket) pkt;
            // Same chunk-and-terminator convention as activity parts, feeding the summary download
            // instead.
            Integer sequenceNumber = part.sequenceNumber;
            byte[] data = part.data;
            if (data != null) {
                handleEvent(Event.req_rsp_summaries_body, sequenceNumber, data);
            } else {
                handleEvent(Event.req_rsp_summaries_complete);
            }
            break;
        }
        case TXCPR_GetSummariesPacket: {
            // Passed whole so handleWaitSummaryHeader can read rspCode, format and summaryCount.
            handleEvent(Event.req_rsp_summaries_header, pkt);
            break;
        }
        case TXCPR_StopActivityPacket: {
            final StopActivityPacket r = (StopActivityPacket) pkt;
            // A successful stop clears the cached current summary, and a successful
            // GetCurrentSummary below replaces it. Failed responses leave the cache unchanged and
            // report null. Neither path goes through the download state machine.
            if (r.rspCode.isSuccess()){
                stateHolder.currentSummary = null;
                notifyStopCurrentActivity(true, r.summary);
            }else{
                notifyStopCurrentActivity(false, null);
            }
            break;
        }
        case TXCPR_GetCurrentSummaryPacket: {
            final GetCurrentSummaryPacket r = (GetCurrentSummaryPacket) pkt;
            if (r.rspCode.isSuccess()){
                stateHolder.currentSummary = r.summary;
                notifyGetCurrentSummary(true, stateHolder.currentSummary);
            }else{
                notifyGetCurrentSummary(false, null);
            }
            break;
        }
        case TXCPE_ActivityStartedPacket: {
            ActivityStartedPacket s = (ActivityStartedPacket) pkt;
            // Reported directly; a started activity does not touch the download state.
            final SessionSummary summary = s.summary;
            log.debug("notifyActivityStarted", summary);
            if (!listeners.isEmpty()) {
                handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onActivityStarted(summary); } }});
            }
            break;
        }
        }
    }

    @Override public final void addListener(ActivityDownload.Listener listener)
    {
        // The set ignores duplicates, so a listener registered twice gets each callback once.
        listeners.add(listener);
    }

    @Override public final Result getSummaries()
    {
        // Returns SUCCESS once the request has been sent from READY, or
        // SUMMARY_DOWNLOAD_IN_PROGRESS or ACTIVITY_DOWNLOAD_IN_PROGRESS when a download is already
        // running. The summaries themselves arrive later through onGetSummaries.
        return handleEvent(Event.user_get_summaries);
    }

    @Override public final Result getActivities(List<ActivitySummary> summaries)
    {
        // The list sets the download order: the first entry is requested now, and each later one
        // only after the previous body completes. From READY an empty list raises AssertionError,
        // and a failed first send returns CONNECTION_ERROR with the state left at READY.
        return handleEvent(Event.user_get_activity, summaries);
    }

    @Override public final Result abortDownload()
    {
        // In READY this still sends an abort packet and returns SUCCESS. In a wait state it also
        // fails the pending summaries, or every queued activity, with USER_CANCELLED and returns
        // to READY.
        return handleEvent(Event.user_abort);
    }

    @Override public final boolean eraseActivities()
    {
        // Bypasses the state machine: it writes the EraseActivities opcode and returns whether the
        // write was accepted. The device's verdict comes later through onEraseActivities.
        return writeDefaultByte(TypedPacket.OpCode.EraseActivities.code, Packet.PacketType.TXCPR_EraseActivitiesPacket).isOk();
    }

    @Override protected final void clearListeners()
    {
        listeners.clear();
    }

    @Override protected final void onDeviceNotConnected()
    {
        super.onDeviceNotConnected();

        // Disconnection is fed to the state machine so a pending download fails with
        // CONNECTION_ERROR; in READY it is only logged.
        handleEvent(Event.device_disconnected);
    }

    /**
     * Inputs to the state machine: the user_ events come from the public methods, the req_rsp_
     * events from processPacket, timer_tick from the timer and device_disconnected from
     * onDeviceNotConnected.
     */
    enum Event
    {
        device_disconnected,
        timer_tick,
        user_get_summaries,
        user_get_activity,
        user_abort,
        req_rsp_summaries_header,
        req_rsp_summaries_body,
        req_rsp_summaries_complete,
        req_rsp_activity_header,
        req_rsp_activity_body,
        req_rsp_activity_complete,
    }

    /**
     * READY means no download is running. The summary path goes WAIT_SUMMARY_HEADER then
     * WAIT_SUMMARY_BODY. The activity path alternates WAIT_ACTIVITY_HEADER and WAIT_ACTIVITY_BODY
     * once per queued activity before returning to READY.
     */
    enum State
    {
        READY,
        WAIT_SUMMARY_HEADER,
        WAIT_SUMMARY_BODY,
        WAIT_ACTIVITY_HEADER,
        WAIT_ACTIVITY_BODY,
    }

    /**
     * summaries is set only on the summary path and activities only on the activity path; setState
     * nulls both on entering READY. currentSummary belongs to the current-summary and stop packets
     * and is not reset by setState.
     */
    static final class StateHolder
    {
        State state = State.READY;
        SummaryBuffer summaries;
        ActivityQueue activities;
        ActivitySummary currentSummary;
    }

    /**
     * Collects the raw summary chunks in arrival order. total is the count the header announced
     * and serves only as the progress denominator; count counts chunks received, not decoded
     * summaries.
     */
    static final class SummaryBuffer
    {
        final int total;
        int count;
        /**
         * Next expected chunk number. It starts at 0 and wraps from 255 to 0.
         */
        public int sequenceNumber;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public SummaryBuffer( int numSummaries_)
        {
            total = numSummaries_;
        }

        /**
         * Decodes the joined chunks as 14-byte records and sorts them by start time, oldest first.
         * It returns null when the byte count is not a multiple of 14: 42 bytes give three
         * summaries, but 43 bytes give null, which the caller reports as DECODING_ERROR.
         */
        final List<ActivitySummary> build()
        {
            final List<ActivitySummary> summaries = new ArrayList<>();
            final ByteReader in = new ByteReader( buffer.toByteArray());
            // each summary record takes 14 bytes
            if (in.remaining() % 14 != 0) {
                log.error( "build invalid number of bytes", in.remaining());
                return null;
            }

            while (in.remaining() > 0) {
                final ActivitySummary summary = SessionSummary.decodeSummary( 0, in);
                log.debug("build", summary);
                summaries.add( summary);
                // Rechecked after each decode, because if decodeSummary leaves a remainder that is
                // not a multiple of 14, the remaining bytes cannot be read as whole records.
                if (in.remaining() % 14 != 0) {
                    log.error( "build invalid number of bytes", in.remaining());
                    return null;
                }
            }

            // Because of the sort, the returned order need not match the order the device sent.
            // Equal start times keep their arrival order because Collections.sort is stable.
            Collections.sort(summaries, new Comparator<ActivitySummary>() {
                @Override
                public int compare(ActivitySummary summary1, ActivitySummary summary2) {
                    final long startTime1 = summary1.getStartTime().millis;
                    final long startTime2 = summary2.getStartTime().millis;
                    return (startTime1 > startTime2) ? 1 : startTime1 == startTime2 ? 0 : -1;
                }
            });
            return summaries;
        }
    }


    /**
     * Download state for one requested activity. totalSize comes from its header and stays 0 until
     * then, sequenceNumber is the next expected chunk number and starts at 0, and data collects
     * the body.
     */
    static final class ActivityBuffer
    {
        final ActivitySummary activity;
        long totalSize;
        int sequenceNumber;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        ActivityBuffer( ActivitySummary activity_)
        {
            activity = activity_;
        }

    }

    /**
     * A non-static inner class, so failAll can reach notifyGetActivityFailed. The head of buffers
     * is the activity being downloaded; finished ones are removed from the front, while total
     * keeps the original count for progress.
     */
    final class ActivityQueue
    {
        final int total;
        final List<ActivityBuffer> buffers = new ArrayList<>();

        ActivityQueue( Collection<ActivitySummary> activities)
        {
            for (ActivitySummary activity : activities) {
                buffers.add( new ActivityBuffer( activity));
            }
            total = buffers.size();
        }

        // returns
        //   Pair<current_activity,  total_activity>
        // both are percentages
        public final Pair<Integer, Integer> getProgress() {
            Pair<Integer, Integer> result = null;
            if (buffers.isEmpty()) {
                result = new Pair<>(100, 100);
            } else {
                final int processed = total - buffers.size();
                // Each activity weighs 100/total percent with integer division. With 3 activities
                // each counts 33, so the overall figure tops out at 99 until the queue empties and
                // 100 is returned. With 4 activities, one done and the current one at 500 of 1000
                // bytes: processed 1, weight 25, current 50, overall 25 + 50*25/100 = 37.
                final int current_per_activity = 100 / total;

                final ActivityBuffer current = buffers.get(0);
                // totalSize is 0 until the header has set it, and the current activity is then
                // reported as 0% instead of dividing by zero.
                final int current_progress = (current.totalSize == 0) ? 0 : (int) (current.data.size() * 100 / current.totalSize);

                final int current_total = (processed * current_per_activity) + (current_progress * current_per_activity / 100);
                result = new Pair<>(current_progress, current_total);
            }
            return result;
        }

        /**
         * Precondition: the queue is not empty. The handlers call it only in the activity wait
         * states, which are entered with at least one queued activity.
         */
        final ActivityBuffer current()
        {
            return buffers.get(0);
        }

        /**
         * Sends one failure per activity still queued, including the one in progress. Activities
         * already finished were removed and are not reported again. The queue itself is left as it
         * is, since the gotoReady that follows drops it.
         */
        final void failAll( Result result)
        {
            for (ActivityBuffer b : buffers)
                notifyGetActivityFailed( b.activity, result);
        }
    }


    private State currentState()
    {
        // Reads the state under the same lock that setState uses to write it.
        synchronized (stateHolder) {
            return stateHolder.state;
        }
    }

    /**
     * Every change into READY stops the timer and drops both the summary buffer and the activity
     * queue. Handlers must therefore finish reading stateHolder.summaries or stateHolder.activities before
     * calling gotoReady. Any change to a non-READY state starts the timer. Calling this with the
     * current state does nothing and returns that state.
     */
    private State setState(State newState) {
        // Returns the previous state in both branches, so a caller can tell what it moved from.
        synchronized (stateHolder) {
            State result = stateHolder.state;
            if (stateHolder.state != newState){
                stateHolder.state = newState;
                log.debug("setState", result, ">>", newState);
                log.withTag(newState.toString());
                if (newState == State.READY){
                    timer.stop();
                    stateHolder.activities = null;
                    stateHolder.summaries = null;
                } else {
                    timer.start();
                }
            }
            return result;
        }
    }



    /**
     * Logs the reason and enters READY, which also stops the timer and discards both buffers.
     */
    private void gotoReady( String why)
    {
        log.info( "goto_READY", why);
        setState(State.READY);
    }


    private void ignoreEvent(Event event)
    {
        log.info("Ignoring event", event, "in state", currentState());
    }

    /**
     * Used for events that should not arrive in the current state, such as body chunks while
     * READY. It only logs an error and changes nothing, so the calling handler decides on any
     * further recovery.
     */
    private void onConnectionStateChanged(Event event)
    {
        log.error("Unexpected event", event, "in state", currentState());
    }

    private boolean sendGetActivityPacket(ActivitySummary activity) {
        log.debug("sendGetActivityPacket", activity);
        // Returns whether the request was sent. The answer comes back as TXCPR_GetActivityPacket
        // and becomes req_rsp_activity_header.
        return sendPacket( GetActivityPacket.encodeRequest( activity), Packet.PacketType.TXCPR_GetActivityPacket).isSuccess();
    }

    private boolean sendAbortPacket() {
        log.debug("sendAbortPacket");
        // Every caller moves on whatever this returns; the device's reply is reported separately
        // through onAbort.
        return sendPacket(AbortOperationPacket.encodeRequest(), Packet.PacketType.TXCPR_AbortOperationPacket).isSuccess();
    }


    /**
     * Snapshots the state, then hands off to that state's handler, which takes the stateHolder
     * lock itself. The Result is null for events with no direct answer, such as packet and timer
     * events, and becomes the return value of the public methods that call this.
     */
    private ActivityDownload.Result handleEvent( Event event, Object... args)
    {
        final State state = currentState();

        // Ticks are not logged, since they arrive repeatedly for as long as a wait lasts.
        if (event != Event.timer_tick) log.verbose("handleEvent", event, "in", state);

        final Result result;
        switch (state) {

        case READY:
            result = handleReady( event, args);
            break;

        case WAIT_SUMMARY_HEADER:
            result = handleWaitSummaryHeader( event, args);
            break;

        case WAIT_SUMMARY_BODY:
            result = handleWaitSummaryBody( event, args);
            break;

        case WAIT_ACTIVITY_HEADER:
            result = handleWaitActivityHeader( event, args);
            break;

        case WAIT_ACTIVITY_BODY:
            result = handleWaitActivityBody( event, args);
            break;

        default:
            throw new AssertionError( "Unexpected enum constant " + state);
        }
        return result;
    }

    /**
     * In READY only the user requests do work. Stray download responses are logged as unexpected,
     * and late completions or disconnections are just ignored.
     */
    private ActivityDownload.Result handleReady( Event event, Object[] args)
    {
        synchronized (stateHolder) {

            Result result = null;

            switch (event) {
            case timer_tick:
                break;
            case device_disconnected:
                ignoreEvent(event);
                break;
            case user_get_summaries:
                log.debug( "sendGetSummariesPacket");
                // The send result is not checked: the state moves to WAIT_SUMMARY_HEADER either
                // way, and that state's timeout ends the wait if no header arrives.
                sendPacket( GetSummariesPacket.encodeRequest(), Packet.PacketType.TXCPR_GetSummariesPacket);
                notifyGetSummariesProgress( 0);
                setState( State.WAIT_SUMMARY_HEADER);
                result = Result.SUCCESS;
                break;
            case req_rsp_summaries_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_complete:
                ignoreEvent(event);
                break;
            case user_get_activity:
                List<ActivitySummary> summaries = (List<ActivitySummary>) args[0];
                if (summaries.isEmpty()) {
                    throw new AssertionError("Empty summaries");
                } else if (sendGetActivityPacket(summaries.get(0))) {
                    // The queue is created only after the first request was sent, so a failed send
                    // leaves no queue behind and the state stays READY.
                    stateHolder.activities = new ActivityQueue(summaries);
                    setState(State.WAIT_ACTIVITY_HEADER);
                    result = Result.SUCCESS;
                } else {
                    log.error("sendGetActivityPacket FAILED");
                    result = Result.CONNECTION_ERROR;
                }
                break;
            case req_rsp_activity_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_complete:
                onConnectionStateChanged(event);
                break;
            case user_abort:
                sendAbortPacket();
                result = Result.SUCCESS;
                break;
            default:
                throw new AssertionError( "Unexpected enum constant " + event);
            }
            return result;
        }
    }
    
    /**
     * Waits for the device's reply to the summaries request. Every failure path here notifies
     * onGetSummariesFailed before returning to READY.
     */
    private ActivityDownload.Result handleWaitSummaryHeader( Event event, Object[] args)
    {
        synchronized (stateHolder) {

            Result result = null;

            switch (event) {
            case timer_tick:
                final long timeout_mS = 20000;
                final long progress_mS = 5000;

                // A Still line is logged whenever the tick count is a multiple of 5000, and at
                // 20000 or more the request is aborted and reported as TIMEOUT. A count of 10000
                // only logs; 20000 both logs and gives up.
                final long elapsed = timer.tickCount();
                if ((elapsed % progress_mS) == 0) {
                    log.debug("Still", currentState());
                }

                if (elapsed >= timeout_mS) {
                    sendAbortPacket();
                    notifyGetSummariesFailed( Result.TIMEOUT);
                    gotoReady( Result.TIMEOUT.name());
                }
                break;
            case device_disconnected:
                onConnectionStateChanged(event);
                notifyGetSummariesFailed( Result.CONNECTION_ERROR);
                gotoReady( Result.CONNECTION_ERROR.name());
                break;
            case user_get_summaries:
                result = Result.SUMMARY_DOWNLOAD_IN_PROGRESS;
                break;
            case req_rsp_summaries_header:
                GetSummariesPacket p = (GetSummariesPacket) args[0];
                // A failing response code returns to READY without sending an abort. An accepted
                // response whose format is neither 0 nor 1 sends an abort first.
                if (!p.rspCode.isSuccess()) {
                    notifyGetSummariesFailed( Result.DEVICE_ERROR);
                    gotoReady( Result.DEVICE_ERROR.name());
                } else if (p.format != 0 && p.format != 1) {
                    sendAbortPacket();
                    notifyGetSummariesFailed( Result.UNRECOGNIZED_FORMAT);
                    gotoReady( Result.UNRECOGNIZED_FORMAT.name() + " " + p.format);
                } else {
                    // Chunk counting starts here with sequenceNumber at 0. Progress 1 tells
                    // listeners that the header was accepted.
                    stateHolder.summaries = new SummaryBuffer( p.summaryCount);
                    notifyGetSummariesProgress( 1);
                    setState( State.WAIT_SUMMARY_BODY);
                }
                break;
            case req_rsp_summaries_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_complete:
                onConnectionStateChanged(event);
                // A completion before any header is treated as DEVICE_ERROR, with no summaries
                // delivered.
                notifyGetSummariesFailed( Result.DEVICE_ERROR);
                gotoReady( Result.DEVICE_ERROR.name());
                break;
            case user_get_activity:
                result = Result.SUMMARY_DOWNLOAD_IN_PROGRESS;
                break;
            case req_rsp_activity_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_complete:
                onConnectionStateChanged(event);
                break;
            case user_abort:
                sendAbortPacket();
                notifyGetSummariesFailed(Result.USER_CANCELLED);
                gotoReady( Result.USER_CANCELLED.name());
                result = Result.SUCCESS;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }
    }

    /**
     * Collects numbered summary chunks until the null-data terminator arrives, then builds and
     * delivers the list. Summary events arriving in this state are the only ones that change it;
     * activity events are just logged.
     */
    private ActivityDownload.Result handleWaitSummaryBody( Event event, Object[] args)
    {
        synchronized (stateHolder) {
            switch (event) {
            case timer_tick:
                final long timeout_mS = 20000;
                final long progress_mS = 5000;

                final long elapsed = timer.tickCount();
                if ((elapsed % progress_mS) == 0) {
                    log.debug( "Still", currentState());
                }
                
                if (elapsed >= timeout_mS) {
                    sendAbortPacket();
                    notifyGetSummariesFailed( Result.TIMEOUT);
                    gotoReady( Result.TIMEOUT.name());
                }
                break;
            case device_disconnected:
                onConnectionStateChanged(event);
                notifyGetSummariesFailed( Result.CONNECTION_ERROR);
                gotoReady( Result.CONNECTION_ERROR.name());
                break;
            case user_get_summaries:
                return Result.SUMMARY_DOWNLOAD_IN_PROGRESS;
            case req_rsp_summaries_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_body:
                Integer sequenceNumber = (Integer) args[0];
                byte[] data = (byte[]) args[1];
                // Chunks must arrive strictly in order. One missing or repeated number aborts the
                // whole summary download with OUT_OF_SEQUENCE_ERROR.
                final boolean seq_ok = stateHolder.summaries.sequenceNumber == sequenceNumber;
                log.verboseIf( seq_ok, "sequence", sequenceNumber, stateHolder.summaries.sequenceNumber);
                if (!seq_ok) {
                    sendAbortPacket();
                    notifyGetSummariesFailed( Result.OUT_OF_SEQUENCE_ERROR);
                    gotoReady( Result.OUT_OF_SEQUENCE_ERROR.name());
                } else {
                    // The expected number wraps at 8 bits: after 255 the next chunk must be 0.
                    stateHolder.summaries.sequenceNumber = (stateHolder.summaries.sequenceNumber + 1) & 0xff;
                    try {
                        stateHolder.summaries.buffer.write(data);
                    } catch (IOException e) {
                        // ByteArrayOutputStream does not fail on write; the catch only satisfies
                        // the checked exception that OutputStream.write declares.
                        throw new AssertionError(e.getMessage());
                    }
                    stateHolder.summaries.count++;
                    // Calls timer.start() again on each accepted chunk, the same call setState
                    // makes on leaving READY.
                    timer.start();
                    // Progress is chunks received over the announced total: the 3rd of 8 chunks
                    // gives 3*100/8 = 37.
                    notifyGetSummariesProgress( stateHolder.summaries.count * 100 / stateHolder.summaries.total);
                }
                break;
            case req_rsp_summaries_complete:
                // The list is built and captured by the posted runnable before gotoReady clears
                // stateHolder.summaries, so listeners still receive it after the buffer is gone.
                List<ActivitySummary> summaries = stateHolder.summaries.build();
                if (summaries == null) {
                    notifyGetSummariesFailed( Result.DECODING_ERROR);
                    gotoReady( Result.DECODING_ERROR.name());
                } else {
                    notifyGetSummariesProgress( 100);
                    log.debug( "notifyGetSummaries", summaries.size());
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onGetSummaries(summaries); } }});
                    }
                    gotoReady( Result.SUCCESS.name());
                }
                break;
            case user_get_activity:
                return Result.SUMMARY_DOWNLOAD_IN_PROGRESS;
            case req_rsp_activity_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_complete:
                onConnectionStateChanged(event);
                break;
            case user_abort:
                sendAbortPacket();
                notifyGetSummariesFailed( Result.USER_CANCELLED);
                gotoReady( Result.USER_CANCELLED.name());
                return Result.SUCCESS;
            default:
                throw new AssertionError( "Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Checks the header for the activity at the head of the queue. Any failure fails every queued
     * activity, not just the current one.
     */
    private ActivityDownload.Result handleWaitActivityHeader( Event event, Object[] args)
    {
        synchronized (stateHolder) {
            switch (event) {
            case timer_tick:
                final long timeout_mS = 20000;
                final long progress_mS = 5000;

                final long elapsed = timer.tickCount();
                if ((elapsed % progress_mS) == 0) {
                    log.debug( "Still", currentState());
                }

                if (elapsed >= timeout_mS) {
                    sendAbortPacket();
                    stateHolder.activities.failAll( Result.TIMEOUT);
                    gotoReady( Result.TIMEOUT.name());
                }
                break;
            case device_disconnected:
                onConnectionStateChanged(event);
                stateHolder.activities.failAll( Result.CONNECTION_ERROR);
                gotoReady( Result.CONNECTION_ERROR.name());
                break;
            case user_get_summaries:
                return Result.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case req_rsp_summaries_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_complete:
                onConnectionStateChanged(event);
                break;
            case user_get_activity:
                return Result.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case req_rsp_activity_header:
                GetActivityPacket p = (GetActivityPacket) args[0];
                if (!p.rspCode.isSuccess()) {
                    stateHolder.activities.failAll( Result.DEVICE_ERROR);
                    gotoReady( Result.DEVICE_ERROR.name());
                } else if (p.format != 0 && p.format != 1) {
                    sendAbortPacket();
                    stateHolder.activities.failAll( Result.UNRECOGNIZED_FORMAT);
                    gotoReady( Result.UNRECOGNIZED_FORMAT.name() + " " + p.format);
                } else {
                    ActivityBuffer current = stateHolder.activities.current();
                    Timestamp2 exp_ts = current.activity.getStartTime();
                    // The header must carry the same start time as the summary that was requested.
                    // A different activity aborts the batch as UNEXPECTED_ACTIVITY and logs both
                    // times.
                    if (!p.startTime.equals( exp_ts)) {
                        sendAbortPacket();
                        stateHolder.activities.failAll( Result.UNEXPECTED_ACTIVITY);
                        gotoReady( Result.UNEXPECTED_ACTIVITY.name() + " expected " + exp_ts + " actual " + p.startTime);
                    } else {
                        // The announced size is stored only for progress; the body is not cut
                        // short or checked against it.
                        current.totalSize = p.size;
                        setState(State.WAIT_ACTIVITY_BODY);
                    }
                }
                break;
            case req_rsp_activity_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_complete:
                onConnectionStateChanged(event);
                break;
            case user_abort:
                sendAbortPacket();
                stateHolder.activities.failAll( Result.USER_CANCELLED);
                gotoReady( Result.USER_CANCELLED.name());
                return Result.SUCCESS;
            default:
                throw new AssertionError( "Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Collects numbered chunks for the head activity, then decodes it, reports it, and either
     * requests the next queued activity or returns to READY.
     */
    private ActivityDownload.Result handleWaitActivityBody( Event event, Object[] args) {
        synchronized (stateHolder) {
            switch (event) {
            case timer_tick:
                final long timeout_mS = 20000;
                final long progress_mS = 5000;

                final long elapsed = timer.tickCount();
                if ((elapsed % progress_mS) == 0) {
                    log.debug( "Still", currentState());
                }

                if (elapsed >= timeout_mS) {
                    sendAbortPacket();
                    stateHolder.activities.failAll( Result.TIMEOUT);
                    gotoReady( Result.TIMEOUT.name());
                }
                break;
            case device_disconnected:
                onConnectionStateChanged(event);
                stateHolder.activities.failAll( Result.CONNECTION_ERROR);
                gotoReady( Result.CONNECTION_ERROR.name());
                break;
            case user_get_summaries:
                return Result.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case req_rsp_summaries_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_body:
                onConnectionStateChanged(event);
                break;
            case req_rsp_summaries_complete:
                onConnectionStateChanged(event);
                break;
            case user_get_activity:
                return Result.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case req_rsp_activity_header:
                onConnectionStateChanged(event);
                break;
            case req_rsp_activity_body:
                Integer sequenceNumber = (Integer) args[0];
                byte[] data = (byte[]) args[1];

                ActivityBuffer current = stateHolder.activities.current();
                // Each activity numbers its chunks from 0 in its own buffer and wraps after 255,
                // like the summary chunks.
                if (current.sequenceNumber != sequenceNumber) {
                    log.error("unexpected sequenceNumber exp=", current.sequenceNumber, "rcvd=", sequenceNumber);
                    sendAbortPacket();
                    stateHolder.activities.failAll( Result.OUT_OF_SEQUENCE_ERROR);
                    gotoReady( Result.OUT_OF_SEQUENCE_ERROR.name());
                } else {
                    log.verbose("sequenceNumber", sequenceNumber);
                    current.sequenceNumber++;
                    current.sequenceNumber &= 0xff;
                    try {
                        current.data.write( data);
                    } catch (IOException e) {
                        throw new AssertionError( e.getMessage());
                    }
                    timer.start();
                    // Progress is read after the append, so both percentages include this chunk.
                    notifyActivityProgress( current.activity, stateHolder.activities.getProgress());
                }
                break;
            case req_rsp_activity_complete:
                ActivityQueue queue = stateHolder.activities;

                ActivityBuffer downloaded = queue.buffers.get( 0);
                // The finished buffer is removed before decoding, so a DECODING_ERROR affects only
                // this activity and the remaining ones are still requested.
                queue.buffers.remove( 0);

                final ActivitySummary summary = downloaded.activity;
                Activity3 activity = Activity3.decode( downloaded.data.toByteArray());

                if (activity == null) {
                    notifyGetActivityFailed( summary, Result.DECODING_ERROR);
                } else {
                    // getProgress now sees the shortened queue: with nothing left it reports 100
                    // and 100, otherwise the next activity at 0% with the finished ones counted in
                    // the overall figure.
                    notifyActivityProgress( summary, stateHolder.activities.getProgress());
                    log.debug( "notifyDownloadActivity", activity);
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onDownloadActivity(summary, activity); } }});
                    }
                }

                // An empty queue ends the batch in READY. Otherwise the state returns to
                // WAIT_ACTIVITY_HEADER for the next summary, and a failed send fails all remaining
                // activities with CONNECTION_ERROR.
                if (stateHolder.activities.buffers.size() == 0) {
                    gotoReady( Result.SUCCESS.name());
                } else {
                    ActivitySummary next = stateHolder.activities.buffers.get( 0).activity;
                    if (sendGetActivityPacket(next)) {
                        setState(State.WAIT_ACTIVITY_HEADER);
                    } else {
                        log.error("sendGetActivityPacket FAILED");
                        stateHolder.activities.failAll(Result.CONNECTION_ERROR);
                        gotoReady(Result.CONNECTION_ERROR.name());
                    }
                }
                break;
            case user_abort:
                sendAbortPacket();
                stateHolder.activities.failAll( Result.USER_CANCELLED);
                gotoReady( Result.USER_CANCELLED.name());
                return Result.SUCCESS;
            default:
                throw new AssertionError( "Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Like the other notify helpers below, it logs and then posts a single runnable that calls
     * each listener on handler, instead of calling listeners from inside the stateHolder lock.
     */
    private void notifyGetCurrentSummary( final boolean success, final ActivityDownload.ActivitySummary summary)
    {
        log.debugIf( success, "notifyGetCurrentSummary", success, summary);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onGetCurrentSummary(success, summary); } }});
        }
    }

    private void notifyGetSummariesProgress( final int progress)
    {
        log.verbose("notifyGetSummariesProgress", progress);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onGetSummariesProgress(progress); } }});
        }
    }

    private void notifyGetSummariesFailed( final ActivityDownload.Result result)
    {
        log.error("notifyGetSummariesFailed", result);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onGetSummariesFailed(result); } }});
        }
    }

    private void notifyGetActivityFailed( final ActivitySummary summary, final Result result)
    {
        log.error( "notifyGetActivityFailed", summary, result);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable(){ @Override public void run(){ for (Object l : listeners) { ((ActivityDownload.Listener) l).onGetActivityFailed(summary, result); } }});
        }
    }

    /**
     * The Pair is unboxed inside the runnable: first is the current activity's percent and second
     * the overall percent, as built by getProgress.
     */
    private void notifyActivityProgress( final ActivitySummary summary, final Pair<Integer, Integer> progress)
    {
        if (!listeners.isEmpty()) {
            handler.post(new Runnable(){ @Override public void run(){
                for (Object l : listeners) {
                    ((ActivityDownload.Listener) l).onActivityProgress(summary, progress.first.intValue(), progress.second.intValue());
                }
            }});
        }
    }

    /**
     * Called only for StopActivity responses; on failure summary is null.
     */
    private void notifyStopCurrentActivity( final boolean success, final ActivitySummary summary)
    {
        log.debugIf( success, "notifyStopCurrentActivity", success, summary);
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override public void run() {
                    for (Object listener : listeners) {
                        ((ActivityDownload.Listener) listener).onStopCurrentActivity(success, summary);
                    }
                }
            });
        }
    }
}
