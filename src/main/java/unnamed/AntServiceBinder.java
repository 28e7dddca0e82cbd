/*
 * Tracks the binding to the ANT Service as a state machine whose current State lives in a
 * StateHolder, along with the last known channel count. Binder callbacks, the poll timer and
 * callers all feed events through postEvent, which runs the current state's handleEvent while
 * holding the StateHolder monitor. A state switches by calling setState; because Java monitors are
 * reentrant, this nested locking does not deadlock. setState runs the poll timer only while the
 * new state reports isRecovering, and on entering BoundState it reads the channel count on a
 * background task. The provider getters take the service from the current state and post unbound
 * on any RemoteException, which moves a bound binder into recovery.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.UnsupportedFeatureException;

import java.util.ArrayList;
import java.util.Collection;

/** Maintains the ANT Service connection state. */
class AntServiceBinder {

    /** Log key for this class */
    static final Logger log =
            new Logger("ANTServiceBinder");

    /** Context used to call bindService or unbindService. */
    final Context context;

    /**
     * The shared state and channel count; its monitor serialises every state read and transition
     * across binder, timer and background threads.
     */
    private final StateHolder stateHolder = new StateHolder();

    /** Binds to the ANT Service by implementing onServiceConnected.
     * When connected onServiceConnected will post bound event.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        /** When bound post bound event. */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            log.debug("<< SERVICE onServiceConnected", className);
            // Wraps the raw binder so later states can query adapter and channel providers through
            // it.
            final AntService service =
                    new AntService(binder);
            // The service travels as args[0]; BindingState and RecoveringState cast it back to
            // AntService.
            postEvent(Event.bound, service);
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            log.debug("<< SERVICE onServiceDisconnected", className);
            // From BoundState this leads to RecoveringState; from ReadyState it is rejected.
            postEvent(Event.unbound);
        }
    };

    /**
     * Runs only while a recovering-flagged state is current, and posts the elapsed milliseconds as
     * args[0] of each poll event. BindingState and RecoveringState compare that value against
     * their timeouts.
     */
    private final PollTimer poller = new PollTimer("ANTService") {
        @Override
        protected final void onTick() {
            postEvent(Event.poll, poller.elapsedMillis());
        }
    };

    /**
     * Keeps stateHolder.channelCount current when a new-channels broadcast arrives.
     */
    final ChannelProviderReceiver channelListener = new ChannelProviderReceiver() {
        @Override
        protected final void onNewChannelsAvailable(int numChannelsAvailable) {
            log.debug("<< ANT onNewChannelsAvailable", numChannelsAvailable);
            synchronized(stateHolder) {
                stateHolder.channelCount =
                        numChannelsAvailable;
            }
        }
    };

    /** Get the bound service, or null if not bound. */
    final AntService getService() {
        // Returns a non-null service only while the current state is BoundState, because every
        // other state inherits the default null.
        synchronized(stateHolder) {
            // run corresponding method
            return stateHolder.state.getService();
        }
    }

    /** Posts an event to the current state object. Can fire in background thread. */
    final void postEvent(Event event, Object... args) {
        // Holding the lock for the whole handler means a transition and the events it triggers
        // cannot interleave with another thread's event.
        synchronized(stateHolder) {
            // run corresponding method
            stateHolder.state.handleEvent(event, args);
        }
    }

    AntServiceBinder(Context context) {
        this.context = context;
    }

    /** Get information on the available ANT adapters. */
    public final Collection<AdapterInfo> getAdapters() {
        // Never returns null: each failure path below substitutes an empty list, so callers can
        // use size() directly.
        Collection<AdapterInfo> list = null;
        final AntAdapterProvider provider =
                getAdapterProvider();
        if (provider == null) {
            log.error("getAdaptersInfo getAntAdapterProvider FAILED");
            list = new ArrayList<AdapterInfo>();
        } else {
            try {
                final long start = Duration.monotonicMillis();
                list = provider.getAdaptersInfo(context);
                final long elapsed = Duration.monotonicMillis() - start;
                log.verbose("getAdaptersInfo took", elapsed, "ms");
                if (list == null) {
                    list = new ArrayList<AdapterInfo>();
                }
            } catch (RemoteException e) {
                log.error("getAdaptersInfo RemoteException", e);
                e.printStackTrace();
                // A remote failure means the service connection is likely gone, so the state
                // machine is told to recover.
                postEvent(Event.unbound);
                list = new ArrayList<AdapterInfo>();
            } catch (ChannelNotAvailableException e) {
                log.error("getAdaptersInfo ChannelNotAvailableException", e);
                e.printStackTrace();
                list = new ArrayList<AdapterInfo>();
            }
        }
        return list;
    }

    /** Get adapter provider which is used to get adapter information. */
    private final AntAdapterProvider getAdapterProvider() {
        // Returns null if there is no bound service, on a RemoteException (which also posts
        // unbound) or on an UnsupportedFeatureException (which does not).
        AntAdapterProvider provider = null;
        final AntService service = getService();
        if (service == null) {
            log.error("getAntAdapterProvider no service");
        } else {
            try {
                provider = service.getAdapterProvider();
            } catch (RemoteException e) {
                log.error("getAntAdapterProvider RemoteException", e);
                e.printStackTrace();
                postEvent(Event.unbound);
            } catch (UnsupportedFeatureException e) {
                log.error("getAntAdapterProvider UnsupportedFeatureException", e);
                e.printStackTrace();
            }
        }
        return provider;
    }

    /** Get the channel provider which is used to get ANT channels. */
    public final AntChannelProvider getChannelProvider() {
        // Returns null when not bound or after a RemoteException, which also triggers recovery via
        // unbound.
        AntChannelProvider provider = null;
        final AntService service = getService();
        if (service == null) {
            log.error("getAntChannelProvider no service");
        } else {
            try {
                provider = service.getChannelProvider();
            } catch (RemoteException e) {
                log.error("getAntChannelProvider RemoteException", e);
                e.printStackTrace();
                postEvent(Event.unbound);
            }
        }
        return provider;
    }

    /** Get the number of available ANT channels, or -1 on failure. */
    private int getChannelCount() {
        // Stays -1 if there is no provider or the remote call fails. That value flows unchanged
        // into onPostExecute.
        int count = -1;
        final AntChannelProvider provider = getChannelProvider();
        if (provider == null) {
            log.error("getChannelCount no provider");
        } else {
            try {
                count = provider.getNumChannelsAvailable();
            } catch (RemoteException e) {
                log.error("getChannelCount RemoteException", e);
                e.printStackTrace();
                postEvent(Event.unbound);
            }
        }
        return count;
    }

    /** Set the state to the new state. */
    private boolean setState(final State nextState) {
        // Always returns true; callers assign it to their own success flag.
        boolean success = false;
        synchronized(stateHolder) {
            log.debug("setState", stateHolder.state, "to", nextState);
            stateHolder.state = nextState;
            log.withTag(nextState.toString());
            // BindingState and RecoveringState start the poller; ReadyState and BoundState stop
            // it.
            if (stateHolder.state.isRecovering()) {
                poller.start();
            } else {
                poller.stop();
            }
            // once bound read the channel count in the background
            if (nextState instanceof BoundState) {
                log.debug(">> AsyncTask executeOnExecutor in setState");
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... dummy) {
                        log.debug("<< AsyncTask doInBackground in setState");
                        // Runs off the main thread because it makes remote calls to the service.
                        return getChannelCount();
                    }
                    @Override
                    protected void onPostExecute(Integer channelCount) {
                        log.debug("<< AsyncTask onPostExecute channelCount", channelCount);
                        synchronized(stateHolder) {
                            // Identity check: if any transition happened while the count was being
                            // read, even into another BoundState instance, the stale result is
                            // dropped.
                            if (stateHolder.state != nextState) {
                                return;
                            }
                            stateHolder.channelCount = channelCount;
                            // Broadcasts the count, including -1 on failure, so channel listeners
                            // learn the starting value.
                            ChannelProviderReceiver.sendChannelsAvailable(context, channelCount);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
              // Any non-bound state has no usable channels.
              stateHolder.channelCount = 0;
            }
            success = true;
        }
        return success;
    }

    /** Internal state machine events which may be from various background threads,
     * binder events or UI. */
    enum Event {
        /**
         * bind_req and unbind_req come from callers, bound and unbound from the ServiceConnection,
         * and poll from the poll timer.
         */
        bind_req, unbind_req, bound, unbound, poll
    }

    // --------------------------------------------------------------------------------------------
    // Holds state.
    final class StateHolder {
        /**
         * The machine starts in ReadyState with no channels.
         */
        State state = new ReadyState();
        int channelCount = 0;
    }
    // --------------------------------------------------------------------------------------------
    /** A state of the ANT Service binding.
     */
    // --------------------------------------------------------------------------------------------
    abstract class State {

        /** Get current service. Returns null unless bound. */
        AntService getService() {
            return null;
        }

        /** Whether recovering flag is set. */
        boolean isRecovering() {
            return false;
        }

        /** Handle an event in this state. */
        abstract boolean handleEvent(Event event, Object... args);

        State() {
        }

        @Override
        abstract public String toString();

        /**
         * Handler result convention: an unexpected event returns false, while an ignored but
         * harmless event returns true.
         */
        static boolean rejectEvent(Event event) {
            log.error("handleEvent unexpected", event);
            return false;
        }

        static boolean ignoreEvent(Event event) {
            log.debug("handleEvent ignore", event);
            return true;
        }
    }
    // --------------------------------------------------------------------------------------------
    /** The ANT binder starts in this state and its purpose is to bind the ANT Service. */
    // --------------------------------------------------------------------------------------------
    final class ReadyState extends State {

        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            // bind_req starts the binding. A bindService failure moves to RecoveringState so the
            // poller retries, yet still returns false.
            boolean success = false;
            switch(event) {
                case unbind_req:
                    success = ignoreEvent(event);
                    break;
                case poll:
                case unbound:
                    success = rejectEvent(event);
                    break;
                case bind_req:
                    log.debug("handleEvent", event);
                    final boolean bindSuccess =
                            AntService.bindService(context, connection);
                    if (bindSuccess) {
                        log.debug("handleEvent bindService OK");
                        setState(new BindingState());
                        success = true;
                    } else {
                        // binding did not occur.
                        log.error("handleEvent bindService FAIL");
                        setState(new RecoveringState());
                    }
                    break;
                // A connection that arrives after leaving BindingState (for example, after a
                // cancelled bind) is released here rather than kept.
                case bound:
                    log.warn("handleEvent", event, "unbindService");
                    context.unbindService(connection);
                    success = true;
                    break;
                default:
                    Logger.fail(event.name());
                    break;
            }
            return success;
        }
    }
    // --------------------------------------------------------------------------------------------
    /** The binder is waiting for bindService to complete. */
    // --------------------------------------------------------------------------------------------
    final class BindingState extends State {

        @Override
        public final String toString() {
            return "Binding";
        }

        @Override
        final boolean isRecovering() {
            // Flagged as recovering so the poller runs and can enforce the 30-second bind timeout.
            return true;
        }

        @Override
        final boolean handleEvent(Event event, Object... args) {
            boolean success = false;
            switch(event) {
                case bind_req:
                    success = ignoreEvent(event);
                    break;
                case bound:
                    log.debug("handleEvent", event);
                    final AntService service =
                            (AntService) args[0];
                    assert service != null;
                    success = setState(new BoundState(service));
                    break;
                case poll:
                    final Long tick = (Long) args[0];
                    assert tick != null;
                    // The tick is elapsed milliseconds, so a poll reporting 30001 ms abandons the
                    // bind and moves to RecoveringState; lower values keep waiting.
                    if (tick > 30000) { // 30 seconds
                        log.error("handleEvent", event, "timeout");
                        // bind timeout so recover
                        setState(new RecoveringState());
                    } else if ((tick % 5) == 0) {
                        // Logged only when the elapsed millisecond value is an exact multiple of
                        // 5.
                        log.warn("handleEvent still binding");
                    }
                    success = true;
                    break;
                case unbind_req:
                    log.debug("handleEvent", event);
                    // cancel bind
                    success = setState(new ReadyState());
                    break;
                case unbound:
                    log.error("handleEvent", event, "recovering");
                    setState(new RecoveringState());
                    success = true;
                    break;
                default:
                    Logger.fail(event.name());
                    break;
            }
            return success;
        }
    }
    // --------------------------------------------------------------------------------------------
    /** The binder is bound to the ANT service. */
    // --------------------------------------------------------------------------------------------
    final class BoundState extends State {

        /**
         * The service handed over by onServiceConnected; getService exposes it only while this
         * state is current.
         */
        final AntService service;

        BoundState(AntService service) {
            this.service = service;
        }

        @Override
        public final String toString() {
            return "Bound";
        }

        @Override
        final AntService getService() {
            return service;
        }

        @Override
        final boolean handleEvent(Event event, Object... args) {
            boolean success = false;
            switch(event) {
                case bind_req:
                    success = ignoreEvent(event);
                    break;
                case bound:
                case poll:
                    success = rejectEvent(event);
                    break;
                case unbind_req:
                    log.debug("handleEvent", event, "unbindService");
                    // unbind with the context that was used to bind
                    context.unbindService(connection);
                    success = setState(new ReadyState());
                    break;
                case unbound:
                    log.debug("handleEvent", event);
                    // Entering RecoveringState starts the poller, so a rebind is attempted once
                    // more than 5 seconds have passed.
                    success = setState(new RecoveringState());
                    break;
                default:
                    Logger.fail(event.name());
                    break;
            }
            return success;
        }
    }
    // --------------------------------------------------------------------------------------------
    /** The binder lost the ANT service and retries binding after a delay. */
    // --------------------------------------------------------------------------------------------
    final class RecoveringState extends State {

        @Override
        public final String toString() {
            return "Recovering";
        }

        @Override
        final boolean isRecovering() {
            // Keeps the poller running so poll events can drive the delayed rebind.
            return true;
        }

        @Override
        final boolean handleEvent(Event event, Object... args) {
            boolean success = false;
            switch(event) {
                case bind_req:
                    success = ignoreEvent(event);
                    break;
                case unbind_req:
                    log.debug("handleEvent", event);
                    // cancel recovery and release any connection still registered
                    try {
                        // Android's unbindService throws IllegalArgumentException when the
                        // connection is not registered, which is expected if the last bind failed.
                        context.unbindService(connection);
                    } catch (IllegalArgumentException e) {
                        log.debug("handleEvent unbindService not registered", e);
                    }
                    success = setState(new ReadyState());
                    break;
                case bound:
                    log.warn("handleEvent", event, "unexpected");
                    final AntService service =
                            (AntService) args[0];
                    assert service != null;
                    // A late connection from an earlier bind is accepted directly instead of
                    // starting a new bind.
                    success = setState(new BoundState(service));
                    break;
                case unbound:
                    success = rejectEvent(event);
                    break;
                case poll:
                    final Long tick = (Long) args[0];
                    assert tick != null;
                    // wait for 5 seconds before calling bind
                    if (tick > 5000) {
                        final boolean bindSuccess =
                                AntService.bindService(context, connection);
                        if (bindSuccess) {
                            // bindService ok - move to binding state
                            log.debug("handleEvent bindService OK");
                            setState(new BindingState());
                        } else {
                            // bindService failed - stay recovering
                            log.error("handleEvent bindService FAIL");
                            // Re-entering through setState reapplies the poller start, so another
                            // attempt follows a later poll.
                            setState(new RecoveringState());
                        }
                    }
                    success = true;
                    break;
                default:
                    Logger.fail(event.name());
                    break;
            }
            return success;
        }
    }

}
