/*
 * Runs one ANT+ sensor connection as a state machine whose current state sits in stateHolder and
 * receives every Event through postEvent. The flow is connect() into Ready, discovery into
 * Discovering, onContextReady into Requesting, and onRequestResult into Connected. Recovering
 * restarts discovery after a pause, and Disconnected accepts no further transitions. PCC
 * device-state callbacks, request results and status notifications are all re-posted through one
 * handler before reaching the state machine or the listeners. Each setState sends state_exit to
 * the outgoing state, runs the poll timer only in connected-phase states, and reports a change of
 * ConnectionState to the helpers and then to the callback.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionState;

public abstract class AntPluginSensor extends DeviceBase
{
    /**
     * Numbers each status notification so the queued and delivered log lines of one notification
     * can be matched by their "#" id.
     */
    private final AtomicInteger requestCounter = new AtomicInteger( 0 );
    /**
     * Lock and holder for the current State; postEvent, getState and setState all synchronize on
     * it, so only one event is handled at a time.
     */
    private final StateHolder stateHolder = new StateHolder();
    /**
     * Every Runnable built in this class is posted here, so PCC callbacks and request results
     * reach postEvent, and status notifications reach listeners, through this handler rather than
     * on the thread that produced them.
     */
    private final LogHandler handler = LogHandler.create( "ANTDevice" );

    protected final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange( final DeviceState state )
        {
            // A null state is logged and dropped without posting anything.
            if ( state == null )
            {
                getLogger().error( "<< PCC onDeviceStateChange deviceState null" );
                return;
            }

            getLogger().debug( "<< PCC onDeviceStateChange", state );
            getLogger().debug( ">> HANDLER onDeviceStateChange", state );
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    getLogger().debug( "<< HANDLER onDeviceStateChange", state );
                    // DEAD and CLOSED collapse into pcc_closed_dead, and SEARCHING and TRACKING
                    // into pcc_searching_tracking; any other DeviceState posts nothing.
                    switch ( state )
                    {
                        case DEAD:
                        case CLOSED:
                            postEvent( Event.pcc_closed_dead );
                            break;
                        case SEARCHING:
                        case TRACKING:
                            postEvent( Event.pcc_searching_tracking );
                            break;
                    }
                }
            } );
        }
    };

    private final RssiSubscriber channelListener = new RssiSubscriber()
    {
        @Override
        protected Logger getLogger()
        {
            return AntPluginSensor.this.getLogger();
        }

        @Override
        protected void onRssiValue( int rssi )
        {
            // Stores each reported RSSI value on the shared connectionParams and raises no
            // state-machine event.
            connectionParams.setRssi( rssi );
        }
    };

    /**
     * Bridge handed to each registered helper. isConnected is true only when getState is
     * CONNECTED, which happens only in ConnectedState once every held PCC is tracking.
     */
    final BaseHelper.Host sensorCallbacks = new BaseHelper.Host()
    {
        @Override
        public ProductType getMode()
        {
            return connectionParams.getDeviceType();
        }

        @Override
        public boolean isConnected()
        {
            return AntPluginSensor.this.getState() == ConnectionState.CONNECTED;
        }

        @Override
        public Capability getCapability( CapabilityType what )
        {
            return AntPluginSensor.this.getCapability( what );
        }

        @Override
        public void onCapabilityRegistered( CapabilityType capabilityType )
        {
            AntPluginSensor.this.callback.onCapability( capabilityType );
        }
    };

    /**
     * Forwards battery pages into onEvent. It is registered only with the PCC passed to the
     * ConnectedState constructor.
     */
    private final BatteryStatusTracker pageHandler;

    /**
     * Forwards data pages into onEvent. Like pageHandler, it is registered only with the PCC that
     * opens ConnectedState.
     */
    private final DeviceInfoSubscriber eventHandler;

    /**
     * Ticks only while the current state is in a connected phase. Each tick passes the seconds
     * since the state was entered as the poll event's single argument, which handlers cast to Long.
     */
    private final PollTimer pollTimer = new PollTimer( "ANTDevice" )
    {
        @Override
        protected void onTick()
        {
            postEvent( Event.poll, pollTimer.getCount() );
        }
    };

    /**
     * Null-safe PCC label for log lines: the PCC's simple class name, or "null".
     */
    static String pccName( AntPluginPcc pcc )
    {
        return pcc == null ? "null" : pcc.getClass().getSimpleName();
    }

    private final BleScanCallback discoveryListener = new BleScanCallback()
    {
        @Override
        public void onDeviceDiscovered( ConnectionParams connectionParams )
        {
            handleDiscovery( connectionParams );
        }

        @Override
        public void onRssiChanged( ConnectionParams connectionParams, int rssi )
        {
            // An RSSI change also goes through handleDiscovery, so a matching device can post
            // discovered again without a new discovery.
            handleDiscovery( connectionParams );
        }

        // Losses are ignored, so they never raise a discovered event.
        @Override
        public void onDeviceLost( ConnectionParams connectionParams )
        {
        }

        // Posts discovered only when the device number matches this sensor's
        // SensorConnectionParams. Any other ConnectionParams type is logged and ignored.
        private void handleDiscovery( ConnectionParams c )
        {
            if ( c instanceof SensorConnectionParams )
            {
                SensorConnectionParams channelConfig = (SensorConnectionParams) c;
                SensorConnectionParams thisChannelConfig = (SensorConnectionParams) connectionParams;
                // Only deviceNumber is compared; other fields of the two params are not checked.
                if ( channelConfig.deviceNumber == thisChannelConfig.deviceNumber )
                {
                    getLogger().debug( "<< DISCOVERER onDeviceDiscovered", c );
                    postEvent( Event.discovered );
                }
            }
            else
            {
                getLogger().error( "handleDiscoveryResult unexpected class", c.getClass().getSimpleName() );
            }
        }

        @Override
        public String toString()
        {
            return connectionParams.toString();
        }
    };

    /**
     * Posted from the public methods, the PCC callbacks, the poll timer and setState itself; each
     * State handles every constant explicitly.
     */
    enum Event
    {
        poll,
        request_result_ok,
        request_result_failed,
        disconnect,
        pcc_closed_dead,
        pcc_searching_tracking,
        packet_processed,
        discovered,
        state_exit,
        connect
    }


    /**
     * Both forwarders are built per sensor type but attach to no PCC until ConnectedState
     * registers them.
     */
    protected AntPluginSensor( Context context, SensorConnectionParams connectionInfo, DeviceBase.DeviceCallback callback )
    {
        super( context, connectionInfo, callback );
        pageHandler = new BatteryStatusTracker( connectionInfo.sensorType2 )
        {
            @Override
            protected Logger getLogger()
            {
                return AntPluginSensor.this.getLogger();
            }

            @Override
            protected void onBatteryStatus( BatteryStatePacket new_battery_page )
            {
                AntPluginSensor.this.onEvent( new_battery_page );
            }
        };
        eventHandler = new DeviceInfoSubscriber( connectionInfo.sensorType2 )
        {
            @Override
            protected Logger getLogger()
            {
                return AntPluginSensor.this.getLogger();
            }

            @Override
            protected void onDataPage( Packet packet )
            {
                AntPluginSensor.this.onEvent( packet );
            }
        };
    }

    /**
     * Assumes connectionParams is the SensorConnectionParams given to the constructor.
     */
    public final int getDeviceNumber()
    {
        return ( (SensorConnectionParams) connectionParams ).deviceNumber;
    }

    /**
     * Called only from DiscoveringState on a discovered event, just before the move to
     * RequestingState. That state then waits for onRequestResult, or gives up after 60 seconds.
     */
    protected abstract void onContextReady( Context context );

    @Override
    public void connect()
    {
        // Registers two helpers, then posts connect; only ReadyState acts on connect, and every
        // other state logs it as unexpected.
        getLogger().debug( "init" );
        SensorConnectionParams channelConfig = (SensorConnectionParams) this.connectionParams;
        this.registerHelper( new DeviceInfoHelper( context, channelConfig.getIdentifier(), sensorCallbacks ) );
        this.registerHelper( new BatteryHelper( sensorCallbacks ) );
        postEvent( Event.connect );
    }

    @Override
    public final void disconnect()
    {
        getLogger().debug( "disconnect" );
        // Handled by every state except Disconnected, which logs it as unexpected because it is
        // already terminal.
        postEvent( Event.disconnect );
    }

    /**
     * A non-null PCC becomes request_result_ok, carrying the PCC as args[0]; null becomes
     * request_result_failed. The result is queued on the handler, so it may reach a later state
     * than the one that asked for it.
     */
    protected final void onRequestResult( final AntPluginPcc antPluginPcc )
    {
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if ( antPluginPcc != null )
                {
                    postEvent( Event.request_result_ok, antPluginPcc );
                }
                else
                {
                    postEvent( Event.request_result_failed );
                }
            }
        } );
    }

    @Override
    public final void onEvent( Packet packet )
    {
        // After the packet has been handled, packet_processed is posted. ConnectedState uses it to
        // refresh its packet timeout; every other state logs it as unexpected.
        super.onEvent( packet );
        postEvent( Event.packet_processed );
    }

    @Override
    public final ConnectionState getState()
    {
        // The result can change without a state change: in ConnectedState it moves between
        // CONNECTING and CONNECTED as PCCs start and stop tracking.
        synchronized ( stateHolder )
        {
            return stateHolder.state.getStatus();
        }
    }

    /**
     * The event is handled synchronously on the caller's thread while the stateHolder lock is
     * held. The boolean returned by handleEvent is discarded.
     */
    private void postEvent( Event event, Object... args )
    {
        synchronized ( stateHolder )
        {
            stateHolder.state.handleEvent( event, args );
        }
    }

    private void notifyConnectionStatus( final ConnectionState state )
    {
        // getAndIncrement gives the first notification id 0, the next 1, and so on.
        final int id = requestCounter.getAndIncrement();
        getLogger().info( ">> HANDLER notifySensorConnectionStateChanged", state, "#" + id );

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                getLogger().info( "<< HANDLER notifySensorConnectionStateChanged", state, "#" + id );
                // Helpers are told first and the callback last, both inside the same posted
                // Runnable.
                for ( BaseHelper value : helpers.values() )
                {
                    value.onConnectionStateChanged( state );
                }
                callback.onStateChanged( state );
            }
        };
        handler.post( r );
    }

    /**
     * Called from inside handleEvent while postEvent already holds the stateHolder lock; Java
     * monitors are reentrant, so the nested synchronized and postEvent calls do not block. It
     * always returns true.
     */
    private boolean setState( State state )
    {
        synchronized ( stateHolder )
        {
            // state_exit reaches the outgoing state because the holder has not been replaced yet;
            // DiscoveringState relies on this to hand back its discovery listener.
            postEvent( Event.state_exit );

            // Both statuses are read before the swap. For example, Requesting to Connected is
            // CONNECTING to CONNECTING while the new PCC is not yet tracking, so no notification
            // is sent here; refreshTrackingStates reports it later.
            ConnectionState oldStatus = stateHolder.state.getStatus();
            ConnectionState newStatus = state.getStatus();
            getLogger().debug( "setState", stateHolder.state, "to", state );
            stateHolder.state = state;
            // Later log lines carry the new state's name as their tag.
            getLogger().withTag( stateHolder.state.toString() );

            // Ready and Disconnected stop the timer, so they get no poll events. The other four
            // states run it.
            if ( stateHolder.state.isConnectedPhase() )
            {
                pollTimer.start();
            }
            else
            {
                pollTimer.stop();
            }

            if ( oldStatus != newStatus )
            {
                notifyConnectionStatus( newStatus );
            }

            return true;
        }
    }

    /**
     * States:
     * <p/>
     * disconnected: terminal
     * <p/>
     * recovering: connecting, but PCC is broken
     * <p/>
     * discovering: waiting for discovery to request
     * <p/>
     * requesting: waiting for request to complete
     * <p/>
     * connected: PCC connected, tracking individual sub-devices
     * <p/>
     * ready: initial state. waiting for connect.
     */
    abstract class State
    {
        /**
         * Returns true: the event is expected in this state but needs no action.
         */
        final boolean ignoreEvent( Event event )
        {
            getLogger().debug( "handleEvent ignore", event );
            return true;
        }

        /**
         * Returns false and logs an error; the state does not change.
         */
        final boolean unexpectedEvent( Event event )
        {
            getLogger().error( "handleEvent unexpected", event );
            return false;
        }

        final boolean startDiscovery()
        {
            getLogger().debug( ">> DISCOVERER startDiscovery" );
            // Starts discovery through the callback and reads the status for this network type. A
            // missing status counts as FAILED.
            ResultHolder.Result status = callback.createHelper( discoveryListener, connectionParams.networkType ).statuses.get( connectionParams.networkType );
            return ( status == null ? ResultHolder.Result.FAILED : status ).isSuccess();
        }

        @Override
        public abstract String toString();

        abstract ConnectionState getStatus();

        abstract boolean isConnectedPhase();

        abstract boolean handleEvent( Event event, Object... args );
    }

    /**
     * Waits out a pause after a failure, then tries discovery again. It reports CONNECTING and
     * keeps the poll timer running.
     */
    final class RecoveringState extends State
    {
        @Override
        public String toString()
        {
            return "Recovering";
        }

        @Override
        ConnectionState getStatus()
        {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isConnectedPhase()
        {
            return true;
        }

        @Override
        boolean handleEvent( Event event, Object... args )
        {
            switch ( event )
            {
                case state_exit:
                    return true;
                case disconnect:
                    getLogger().debug( "handleEvent", event );
                    return setState( new DisconnectedState() );
                case poll:
                    // Polls before 5 seconds do nothing; from 5 onward each poll tries discovery.
                    // If discovery fails, a fresh RecoveringState replaces this one and a later
                    // poll tries again.
                    long idleDuration = (Long) args[0];
                    if ( idleDuration < 5 )
                    {
                        return true;
                    }
                    getLogger().debug( "handleEvent", event, "timeout, go to discovering" );
                    if ( startDiscovery() )
                    {
                        return setState( new DiscoveringState() );
                    }
                    else
                    {
                        getLogger().error( "handleEvent", event, "startDiscovery FAILED" );
                        return setState( new RecoveringState() );
                    }
                case pcc_closed_dead:
                    return ignoreEvent( event );
                case request_result_ok:
                    // A request result arriving here belongs to an earlier request, so its PCC is
                    // released on a background thread.
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    getLogger().error( "handleEvent", event, "unexpected", pccName( antPluginPcc ) );
                    getLogger().debug( ">> AsyncTask executeOnExecutor in releaseAccess", pccName( antPluginPcc ) );
                    new ReleaseAccessTask( AntPluginSensor.this, antPluginPcc ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    return false;
                case packet_processed:
                case pcc_searching_tracking:
                case connect:
                case discovered:
                case request_result_failed:
                    return unexpectedEvent( event );
                default:
                    throw new AssertionError( event.name() );
            }
        }

    }

    /**
     * No case calls setState, so once entered this state is never left; the poll timer is stopped
     * here.
     */
    final class DisconnectedState extends State
    {
        @Override
        public String toString()
        {
            return "Disconnected";
        }

        @Override
        ConnectionState getStatus()
        {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        boolean isConnectedPhase()
        {
            return false;
        }

        @Override
        boolean handleEvent( Event event, Object... args )
        {
            switch ( event )
            {
                // A request that completes after disconnect still has its PCC released, and this
                // is treated as expected.
                case request_result_ok:
                    getLogger().debug( "handleEvent", event );
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    getLogger().debug( ">> AsyncTask executeOnExecutor in releaseAccess", pccName( antPluginPcc ) );
                    new ReleaseAccessTask( AntPluginSensor.this, antPluginPcc ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    return true;
                case pcc_closed_dead:
                    return ignoreEvent( event );
                case state_exit:
                    return true;
                case poll:
                case packet_processed:
                case pcc_searching_tracking:
                case connect:
                case disconnect:
                case discovered:
                case request_result_failed:
                    return unexpectedEvent( event );
                default:
                    throw new AssertionError( event.name() );
            }
        }

    }

    /**
     * Waits for the outcome of the access request started by onContextReady.
     */
    final class RequestingState extends State
    {
        @Override
        public String toString()
        {
            return "Requesting";
        }

        @Override
        ConnectionState getStatus()
        {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isConnectedPhase()
        {
            return true;
        }

        @Override
        boolean handleEvent( Event event, Object... args )
        {
            switch ( event )
            {
                case request_result_failed:
                    getLogger().error( "handleEvent", event );
                    return setState( new RecoveringState() );
                case disconnect:
                    getLogger().debug( "handleEvent", event );
                    // setState always returns true, so this returns the same value as the other
                    // transitions.
                    setState( new DisconnectedState() );
                    return true;
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    getLogger().debug( "handleEvent", event, pccName( antPluginPcc ) );
                    return setState( new ConnectedState( antPluginPcc ) );
                case poll:
                    // Polls after 60 seconds, for example 61, go to Recovering. Seconds 0, 5, 10
                    // and so on only log that the request is still pending.
                    long idleDuration = (Long) args[0];
                    if ( idleDuration > 60 )
                    {
                        getLogger().error( "handleEvent", event, "timeout" );
                        setState( new RecoveringState() );
                    }
                    else if ( idleDuration % 5 == 0 )
                    {
                        getLogger().debug( "handleEvent", event, "still", toString() );
                    }
                    return true;
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case packet_processed:
                case connect:
                case discovered:
                    return unexpectedEvent( event );
                case state_exit:
                    return true;
                default:
                    throw new AssertionError( event.name() );
            }
        }

    }

    /**
     * Pairs a PCC with its last known tracking flag. The flag starts false, so a new PCC keeps the
     * status at CONNECTING until a refresh sees TRACKING.
     */
    static final class PccEntry
    {
        final AntPluginPcc pcc;
        boolean tracking = false;

        PccEntry( AntPluginPcc pcc )
        {
            this.pcc = pcc;
        }

    }

    final class ConnectedState extends State
    {
        /**
         * Holds at most one PCC per concrete class. The constructor always adds one, so the map is
         * never empty while this state is current.
         */
        final Map<Class<? extends AntPluginPcc>, PccEntry> pccs = new HashMap<>();
        /**
         * Starts at entry time, so a state that never receives a packet times out 60000 ms after
         * it was entered.
         */
        long lastPacketTime = Duration.monotonicMillis();

        /**
         * Attaches the RSSI, device-info and battery listeners to this first PCC only.
         */
        public ConnectedState( AntPluginPcc antPluginPcc )
        {
            pccs.put( antPluginPcc.getClass(), new PccEntry( antPluginPcc ) );
            channelListener.registerForRssiUpdates( antPluginPcc );
            eventHandler.registerForDeviceInfoUpdates( antPluginPcc );
            pageHandler.registerForBatteryUpdates( antPluginPcc );
        }

        @Override
        public String toString()
        {
            return "Connected";
        }

        /**
         * CONNECTING if any entry is not tracking, CONNECTED otherwise. For example, with two PCCs
         * where one is SEARCHING the result is CONNECTING.
         */
        @Override
        ConnectionState getStatus()
        {
            synchronized ( pccs )
            {
                for ( PccEntry entry : pccs.values() )
                {
                    if ( !entry.tracking )
                    {
                        return ConnectionState.CONNECTING;
                    }
                }
                return ConnectionState.CONNECTED;
            }
        }

        @Override
        boolean isConnectedPhase()
        {
            return true;
        }

        @Override
        boolean handleEvent( Event event, Object... args )
        {
            switch ( event )
            {
                case pcc_closed_dead:
                    getLogger().error( "handleEvent", event );
                    // Every held PCC is released before leaving; the map is not cleared, and this
                    // state instance is dropped anyway.
                    releaseAllPccs();
                    return setState( new RecoveringState() );
                case disconnect:
                    getLogger().debug( "handleEvent", event );
                    releaseAllPccs();
                    return setState( new DisconnectedState() );
                case pcc_searching_tracking:
                    getLogger().debug( "handleEvent", event );
                    refreshTrackingStates();
                    return true;
                case poll:
                    // Leaves for Recovering when Duration.hasElapsed reports 60000 ms since
                    // lastPacketTime; otherwise each poll re-reads the PCC states.
                    if ( Duration.hasElapsed( lastPacketTime, 60000 ) )
                    {
                        getLogger().debug( "handleEvent packet timeout" );
                        releaseAllPccs();
                        return setState( new RecoveringState() );
                    }
                    else
                    {
                        refreshTrackingStates();
                        return true;
                    }
                case packet_processed:
                    lastPacketTime = Duration.monotonicMillis();
                    return true;
                case request_result_ok:
                    synchronized ( pccs )
                    {
                        AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                        assert antPluginPcc != null;

                        // The PCC's class is the key, so a second PCC of the same class replaces
                        // the first, and the replaced PCC is then released.
                        PccEntry current = pccs.put( antPluginPcc.getClass(), new PccEntry( antPluginPcc ) );
                        if ( current == null )
                        {
                            getLogger().debug( "handleEvent", event, "adding", pccName( antPluginPcc ) );
                        }
                        else
                        {
                            getLogger().warn( "handleEvent", event, "replacing existing", pccName( antPluginPcc ) );

                            AntPluginPcc replacedPcc = current.pcc;
                            getLogger().debug( ">> AsyncTask executeOnExecutor in releaseAccess", pccName( replacedPcc ) );
                            new ReleaseAccessTask( AntPluginSensor.this, replacedPcc ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

                        }

                        refreshTrackingStates();
                    }
                    return true;
                case connect:
                case discovered:
                    return unexpectedEvent( event );
                case request_result_failed:
                    return ignoreEvent( event );
                case state_exit:
                    return true;
                default:
                    throw new AssertionError( event.name() );
            }
        }

        /**
         * Each release runs as its own task on AsyncTask.THREAD_POOL_EXECUTOR, so the releases can
         * overlap with each other and with the transition that follows.
         */
        private void releaseAllPccs()
        {
            getLogger().debug( "releaseAccessAllPccs" );
            synchronized ( pccs )
            {
                for ( PccEntry pccEntry : pccs.values() )
                {
                    getLogger().debug( ">> AsyncTask executeOnExecutor in releaseAccess", pccName( pccEntry.pcc ) );
                    new ReleaseAccessTask( AntPluginSensor.this, pccEntry.pcc ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                }
            }
        }

        /**
         * Compares the aggregate status before and after reading each PCC's current device state,
         * and sends one notification only if it changed.
         */
        private void refreshTrackingStates()
        {
            synchronized ( pccs )
            {
                ConnectionState oldStatus = getStatus();
                for ( PccEntry pccEntry : pccs.values() )
                {
                    DeviceState currentDeviceState = pccEntry.pcc.getCurrentDeviceState();
                    // A null device state leaves that entry's previous tracking flag unchanged.
                    if ( currentDeviceState == null )
                    {
                        getLogger().error( "refreshTrackingStates getCurrentDeviceState returned null", pccName( pccEntry.pcc ) );
                        continue;
                    }
                    switch ( currentDeviceState )
                    {
                        case SEARCHING:
                            pccEntry.tracking = false;
                            break;
                        case TRACKING:
                            pccEntry.tracking = true;
                            break;
                        case DEAD:
                        case CLOSED:
                        case UNRECOGNIZED:
                            getLogger().error( "refreshTrackingStates", pccName( pccEntry.pcc ), currentDeviceState );
                            pccEntry.tracking = false;
                            break;
                        // Any other DeviceState leaves the tracking flag as it was.
                        default:
                            break;
                    }
                }
                ConnectionState newStatus = getStatus();
                if ( oldStatus != newStatus )
                {
                    getLogger().debug( "refreshTrackingStates", oldStatus, "to", newStatus );
                    notifyConnectionStatus( newStatus );
                }
            }
        }

    }

    /**
     * Waits for discoveryListener to report this sensor's device number.
     */
    final class DiscoveringState extends State
    {
        @Override
        public String toString()
        {
            return "Discovering";
        }

        @Override
        ConnectionState getStatus()
        {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isConnectedPhase()
        {
            return true;
        }

        @Override
        boolean handleEvent( Event event, Object... args )
        {
            switch ( event )
            {
                case discovered:
                    getLogger().debug( "handleEvent", event );
                    getLogger().debug( ">> PCC requestAccess" );
                    // A second discovered event cannot repeat this, because RequestingState treats
                    // discovered as unexpected.
                    onContextReady( context );
                    setState( new RequestingState() );
                    return true;
                case disconnect:
                    getLogger().debug( "handleEvent", event );
                    return setState( new DisconnectedState() );
                case packet_processed:
                case pcc_closed_dead:
                case request_result_ok:
                case pcc_searching_tracking:
                case connect:
                case request_result_failed:
                    return unexpectedEvent( event );
                case state_exit:
                    getLogger().debug( "handleEvent", event, "stop discovery" );
                    // Runs on every exit from this state, whether to Requesting or to
                    // Disconnected; the log line calls this stopping discovery.
                    callback.onMessage( discoveryListener );
                    return true;
                case poll:
                    // The poll only logs, on seconds divisible by 5; discovery itself has no
                    // timeout in this state.
                    long seconds = (Long) args[0];
                    if ( seconds % 5 == 0 )
                    {
                        getLogger().verbose( "handleEvent still", this );
                    }
                    return true;
                default:
                    throw new AssertionError( event.name() );
            }
        }
    }

    /**
     * The initial state. It reports CONNECTING even before connect, and since it is not a
     * connected phase the poll timer stays stopped.
     */
    final class ReadyState extends State
    {
        @Override
        public String toString()
        {
            return "Ready";
        }

        @Override
        ConnectionState getStatus()
        {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isConnectedPhase()
        {
            return false;
        }

        @Override
        boolean handleEvent( Event event, Object... args )
        {
            switch ( event )
            {
                // If discovery fails to start, the sensor goes straight to Recovering, which
                // retries after 5 seconds of polling.
                case connect:
                    getLogger().debug( "handleEvent", event, "go to discovering" );
                    if ( startDiscovery() )
                    {
                        return setState( new DiscoveringState() );
                    }
                    else
                    {
                        getLogger().error( "handleEvent", event, "startDiscovery FAILED" );
                        return setState( new RecoveringState() );
                    }
                case state_exit:
                    return true;
                // A request result here has no pending request, so its PCC is released and false
                // is returned.
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    getLogger().error( "handleEvent", event, "unexpected", pccName( antPluginPcc ) );
                    getLogger().debug( ">> AsyncTask executeOnExecutor in releaseAccess", pccName( antPluginPcc ) );
                    new ReleaseAccessTask( AntPluginSensor.this, antPluginPcc ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    return false;
                case disconnect:
                case discovered:
                case poll:
                case packet_processed:
                case request_result_failed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpectedEvent( event );
                default:
                    throw new AssertionError( event.name() );
            }
        }
    }

    final class StateHolder
    {
        /**
         * Every sensor starts in ReadyState; setState alone replaces the state, always while
         * holding this holder's lock.
         */
        State state = new ReadyState();
    }


}
