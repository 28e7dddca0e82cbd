/*
 * Turns fitness-equipment state packets into listener events. processPacket maps each WorkoutState
 * to one of four WorkoutFlags codes and compares it with the last code kept in the holder. A
 * START, PAUSE or STOP command is derived only when that code changes. Each packet then stores a
 * StateCodeData snapshot, posts it to the registered listeners through the handler, and registers
 * the FEState capability. When the device connects, onDeviceConnected requests a read through
 * readDefault.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;

public class FeStateHandler extends ControlPointHelper implements WorkoutStateCapability {
    private static final Logger logger = new Logger("FEStateHelper");

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    @Override
    public final void addListener(FEStateDataListener listener) {
        listeners.add(listener);
    }

    private final FeStateHolder holder = new FeStateHolder();

    /**
     * Copy-on-write, so listeners can be added or cleared while a posted Runnable is iterating;
     * adding the same listener twice has no effect.
     */
    final CopyOnWriteArraySet<FEStateDataListener> listeners = new CopyOnWriteArraySet<>();

    public FeStateHandler(ControlPointHost host, CharacteristicType treadmillData) {
        super(host, treadmillData);
    }

    @Override
    public final void processPacket(Packet packet) {
        int stateCode;
        if (packet.isType(Packet.PacketType.GCStatePacket)) {
            GcStatePacket state = (GcStatePacket) packet;

            // The holder's code is read and then written, so comparing and updating it happen
            // under one lock.
            synchronized (holder) {
                Timestamp2 serverTime = state.timestamp;
                
                WorkoutState feState = state.state;
                // FINISHED and IDLE map to FLAG_FIRST, every INUSE variant maps to FLAG_SECOND,
                // PAUSED maps to FLAG_THIRD, and UNKNOWN or any other value maps to FLAG_FOURTH.
                switch (feState) {
                    case FINISHED:
                    case IDLE:
                        stateCode = WorkoutFlags.FLAG_FIRST;
                        break;
                    case INUSE_LOW_INTENSITY:
                    case INUSE_WARM_UP:
                    case INUSE_CUSTOM_STATE:
                    case INUSE_RECOVERY:
                    case INUSE_HIGH_INTENSITY:
                    case INUSE:
                        stateCode = WorkoutFlags.FLAG_SECOND;
                        break;
                    case PAUSED:
                        stateCode = WorkoutFlags.FLAG_THIRD;
                        break;
                    case UNKNOWN:
                    default:
                        stateCode = WorkoutFlags.FLAG_FOURTH;
                        break;
                }

                // The command stays null when the code is unchanged or the new code is
                // FLAG_FOURTH. For example, IDLE followed by INUSE_WARM_UP goes from FLAG_FIRST to
                // FLAG_SECOND and gives START, while a following INUSE_HIGH_INTENSITY stays at
                // FLAG_SECOND and gives null.
                WorkoutCommand command = null;
                if (this.holder.stateCode != stateCode) {
                    switch (stateCode) {
                        case WorkoutFlags.FLAG_SECOND:
                            command = WorkoutCommand.START;
                            break;
                        case WorkoutFlags.FLAG_THIRD:
                            command = WorkoutCommand.PAUSE;
                            break;
                        case WorkoutFlags.FLAG_FIRST:
                            command = WorkoutCommand.STOP;
                            break;
                    }
                    // The new code is remembered only on a change, so repeated packets in the same
                    // group don't repeat the command.
                    this.holder.stateCode = stateCode;
                }

                // A snapshot is stored on every packet, including those with a null command.
                this.holder.data = new StateCodeData(serverTime, feState, command);
                // Held in a local so the Runnable below captures this packet's snapshot rather
                // than whatever the holder holds later.
                StateCodeData data = this.holder.data;
                logger.verbose("notifyFEStateData", data);
                if (!listeners.isEmpty()) {
                    // Listeners are called later on the handler's thread, not inside
                    // processPacket.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (FEStateDataListener listener : listeners) {
                                listener.onFEStateData(data);
                            }
                        }
                    });
                }
                // Registered again on every state packet, not only the first.
                registerCapability(Capability.CapabilityType.FEState);
            }
        }
    }

    @Override
    protected final void onDeviceConnected() {
        logger.debug("sendReadFEState");
        readDefault();
    }

    static final class FeStateHolder {
        StateCodeData data;
        int stateCode;

        /**
         * Starting at FLAG_FOURTH makes the first known state count as a change; for example, a
         * first IDLE packet yields STOP.
         */
        private FeStateHolder() {
            stateCode = WorkoutFlags.FLAG_FOURTH;
        }
    }

    /**
     * Immutable event passed to listeners: the field named code holds the WorkoutState, with null
     * replaced by UNKNOWN, and the field named state holds the derived command, which may be null.
     */
    static final class StateCodeData extends BaseEventData implements WorkoutStateListener {
        private final WorkoutState code;
        private final WorkoutCommand state;

        public StateCodeData(Timestamp2 serverTime, WorkoutState feState, WorkoutCommand command) {
            super(serverTime);
            this.state = command;
            this.code = (feState != null ? feState : WorkoutState.UNKNOWN);
        }

        @Override
        public final String toString() {
            return "FEStateCodeData [" + this.code + " " + this.state + "]";
        }
    }
}
