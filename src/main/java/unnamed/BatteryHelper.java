/*
 * Converts battery packets from a device into qualitative battery levels and, for percent packets,
 * a numeric percentage, then posts both to their listener sets on handler. processPacket drops
 * every packet for hosts whose mode reports isKickr() and drops packet types outside the five it
 * accepts. It then maps percentages to levels under the batteryHelperState lock, with thresholds
 * chosen by device mode. Device mode is read from the host once per flag and cached in
 * BatteryHelperState. Each level result goes through notifyBatteryLevel, which registers the
 * Battery capability and stores the latest data before posting.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.Packet.PacketType;

// level = qualitative battery state
// percent = quantitative battery state

public class BatteryHelper extends BaseHelper implements BatteryStates, BatteryPercentCapability
{
    private static final Logger log = new Logger("Batt_Helper");

    /**
     * Two separate listener sets: level listeners get BatteryStates.Data and percent listeners get
     * BatteryPercentCapability.Data, and both are called on handler.
     */
    final CopyOnWriteArraySet<BatteryLevelListener> levelListeners = new CopyOnWriteArraySet<>();

    final CopyOnWriteArraySet<BatteryPercentListener> percentListeners = new CopyOnWriteArraySet<>();

    private final BatteryHelperState batteryHelperState = new BatteryHelperState();

    private final BtleGattStateMachine configuration;

    private final CharacteristicType primaryType;

    private final CharacteristicType secondaryType;

    private final CharacteristicType tertiaryType;


    public BatteryHelper(final Host host)
    {
        // Leaves all three characteristic types and the state-machine configuration null.
        this(host, null, null, null, null);
    }

    public BatteryHelper(final Host host, final CharacteristicType primary, final CharacteristicType secondary, final CharacteristicType tertiary, final BtleGattStateMachine configuration)
    {
        super(host);

        this.primaryType = primary;
        this.secondaryType = secondary;
        this.tertiaryType = tertiary;
        this.configuration = configuration;
    }


    @Override
    protected final void onDeviceConnected()
    {
        super.onDeviceConnected();
    }

    @Override
    public final void processPacket(Packet packet)
    {
        // This check runs before the type filter, so an ignored host never takes the lock.
        if (isBatteryLevelIgnored())
            return;

        if (!(packet.isType(PacketType.BatteryLevelPacket) ||
              packet.isType(PacketType.PowerStatePacket) ||
              packet.isType(PacketType.LevelStatePacket) ||
              packet.isType(PacketType.BatteryStatePacket) ||
              packet.isType(PacketType.BatteryPercentPacket)))
            return;

        synchronized (batteryHelperState)
        {
            switch (packet.type)
            {
                case BatteryLevelPacket:
                {
                    // Stages power devices get no level from this packet type. For them, levels
                    // come from level-state and percent packets with their own thresholds.
                    if (!isStagesPower())
                    {
                        final BatteryState level = percentToLevel(((BatteryLevelPacket) packet).batteryLevelPercent);
                        if (level != null)
                        {
                            // packet.timestamp is kept, so the level carries the packet's time,
                            // not the time of processing.
                            final BatteryData data = new BatteryData(packet.timestamp, level);
                            notifyBatteryLevel(data);
                        }
                    }
                    break;
                }
                case LevelStatePacket:
                {
                    // Level-state packets pick the Stages or default thresholds. Unlike percent
                    // packets, they have no Shimano mapping and send no percent notification.
                    final int percent = ((LevelStatePacket) packet).batteryLevel;
                    final BatteryState level;
                    if (isStagesPower())
                        level = percentToStagesLevel(percent);
                    else
                        level = percentToLevel(percent);

                    if (level != null)
                    {
                        final BatteryData data = new BatteryData(packet.timestamp, level);
                        notifyBatteryLevel(data);
                    }
                    break;
                }
                case BatteryStatePacket:
                {
                    final BatteryStatePacket response = (BatteryStatePacket) packet;
                    // Multi-battery data is passed on as reported, with no percent conversion.
                    final BatteryData data = new BatteryData(packet.timestamp, response.batteryLevel, response.batteryStates);
                    notifyBatteryLevel(data);
                    break;
                }
                case BatteryPercentPacket:
                {
                    final int percent = ((BatteryPercentPacket) packet).batteryPercent;
                    final BatteryPercentData data = new BatteryPercentData(packet.timestamp, percent);

                    // A percent packet yields two results: the percent itself, posted to
                    // percentListeners, then a level derived from it with the device mode's
                    // thresholds and sent to level listeners.
                    registerCapability(CapabilityType.BatteryPercent);

                    // Taking the batteryHelperState lock again while already holding it is allowed, since Java
                    // monitors are reentrant.
                    synchronized (batteryHelperState)
                    {
                        batteryHelperState.percentData = data;
                        log.verbose("notifyBatteryPercentData", data);
                        if (!percentListeners.isEmpty())
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    for (BatteryPercentListener l : percentListeners)
                                    {
                                        l.onBatteryPercentData(data);
                                    }
                                }
                            });
                        }
                    }

                    final BatteryState level;
                    // Example for percent 20: the default mapping gives LOW (below 51), Stages
                    // gives GOOD (above 15) and Shimano Di2 gives GOOD (20 or more).
                    if (isStagesPower())
                    {
                        level = percentToStagesLevel(percent);
                    }
                    else if (isShimanoDi2())
                    {
                        // Shimano Di2 mapping: 20 and up is GOOD, 6 to 19 is LOW, 1 to 5 is
                        // CRITICAL, and 0 or less is logged with no level.
                        if (percent >= 20)
                            level = BatteryState.GOOD;
                        else if (percent > 5)
                            level = BatteryState.LOW;
                        else if (percent > 0)
                            level = BatteryState.CRITICAL;
                        else
                        {
                            log.error("convertBatteryPercentToLevelShimano invalid percent", percent);
                            level = null;
                        }
                    }
                    else
                    {
                        level = percentToLevel(percent);
                    }

                    if (level != null)
                    {
                        final BatteryData levelData = new BatteryData(packet.timestamp, level);
                        notifyBatteryLevel(levelData);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Registers the Battery capability on every call, then replaces levelData and posts the data
     * to level listeners on handler, skipping the post when there are none.
     */
    private void notifyBatteryLevel(final BatteryStates.Data data)
    {
        registerCapability(CapabilityType.Battery);

        synchronized (batteryHelperState)
        {
            batteryHelperState.levelData = data;
            log.verbose("notifyBatteryLevelData", data);
            if (!levelListeners.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        for (BatteryLevelListener l : levelListeners)
                        {
                            l.onBatteryLevelData(data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each is* method computes its flag from getHost().getMode() on first use and caches it.
     * Nothing in this class resets the cache, so a later change of host mode isn't seen.
     */
    private boolean isStagesPower()
    {
        synchronized (batteryHelperState)
        {
            if (batteryHelperState.stagesFlag == null)
            {
                if (getHost().getMode() == ProductType.STAGES_POWER)
                    batteryHelperState.stagesFlag = Boolean.TRUE;
                else
                    batteryHelperState.stagesFlag = Boolean.FALSE;
            }

            return batteryHelperState.stagesFlag;
        }
    }

    private boolean isShimanoDi2()
    {
        synchronized (batteryHelperState)
        {
            if (batteryHelperState.shimanoFlag == null)
            {
                if (getHost().getMode() == ProductType.SHIMANO_DI2)
                    batteryHelperState.shimanoFlag = Boolean.TRUE;
                else
                    batteryHelperState.shimanoFlag = Boolean.FALSE;
            }

            return batteryHelperState.shimanoFlag;
        }
    }

    private boolean isBatteryLevelIgnored()
    {
        synchronized (batteryHelperState)
        {
            if (batteryHelperState.ignoredFlag == null)
            {
                final ProductType productType = getHost().getMode();
                // isKickr() is asked of the mode itself, so the check covers every mode that
                // method accepts, not a single product type.
                batteryHelperState.ignoredFlag = productType.isKickr();
            }

            return batteryHelperState.ignoredFlag;
        }
    }

    @Override
    public final void addListener(final BatteryLevelListener listener)
    {
        levelListeners.add(listener);
    }

    @Override
    public final void addListener(final BatteryPercentListener listener)
    {
        percentListeners.add(listener);
    }

    @Override
    protected final void clearListeners()
    {
        levelListeners.clear();
        percentListeners.clear();
    }


    /**
     * Default mapping: 51 and up is GOOD, 11 to 50 is LOW and 1 to 10 is CRITICAL. A value of 0 or
     * less is logged and returns null, which callers take as no level. Values above 100 still map
     * to GOOD. Example: 50 gives LOW and 51 gives GOOD.
     */
    private static BatteryState percentToLevel(int percent)
    {
        final BatteryState level;
        if (percent >= 51)
            level = BatteryState.GOOD;
        else if (percent >= 11)
            level = BatteryState.LOW;
        else if (percent > 0)
            level = BatteryState.CRITICAL;
        else
        {
            log.error("convertBatteryPercentToLevel invalid percent", percent);
            level = null;
        }

        return level;
    }

    /**
     * Stages mapping: 16 and up is GOOD, 6 to 15 is LOW, 1 to 5 is CRITICAL, and 0 or less gives
     * null. Example: 15 gives LOW here and in the default mapping, while 16 gives GOOD here but
     * LOW by default.
     */
    private static BatteryState percentToStagesLevel(int percent)
    {
        final BatteryState level;
        if (percent > 15)
            level = BatteryState.GOOD;
        else if (percent > 5)
            level = BatteryState.LOW;
        else if (percent > 0)
            level = BatteryState.CRITICAL;
        else
        {
            log.error("convertBatteryPercentToLevelStages invalid percent", percent);
            level = null;
        }

        return level;
    }

    static final class BatteryData extends BaseEventData implements BatteryStates.Data
    {
        /**
         * 1 for single-level data, otherwise the count the BatteryStatePacket reported, which this
         * class doesn't check against the map's size.
         */
        private final int batteryCount;

        private final Map<BatteryId, BatteryState> batteryLevels;

        /**
         * Single-battery form: one entry under BatteryId.PRIMARY and a count of 1.
         */
        public BatteryData(final Timestamp2 timestamp, final BatteryState level)
        {
            super(timestamp);

            this.batteryCount = 1;

            final Map<BatteryId, BatteryState> batteryLevels = new HashMap<>();
            batteryLevels.put(BatteryId.PRIMARY, level);
            this.batteryLevels = Collections.unmodifiableMap(batteryLevels);
        }

        public BatteryData(final Timestamp2 timestamp, final int batteryCount, final Map<BatteryId, BatteryState> batteryLevels)
        {
            super(timestamp);

            this.batteryCount = batteryCount;
            // The map is copied before wrapping, so later changes to the caller's map don't reach
            // this data, and the wrapped map can't be modified.
            this.batteryLevels = Collections.unmodifiableMap(new HashMap<>(batteryLevels));
        }

        @Override
        public final String toString()
        {
            return "BatteryData [" + batteryLevels + "]";
        }
    }


    static final class BatteryPercentData extends BaseEventData implements BatteryPercentCapability.Data
    {
        private final int percent;

        public BatteryPercentData(final Timestamp2 timestamp, final int percent)
        {
            super(timestamp);

            this.percent = percent;
        }

        @Override
        public final String toString()
        {
            return "BatteryPercentData [" + percent + "]";
        }
    }


    /**
     * Accessed only under the batteryHelperState lock. The three Boolean flags stay null until first computed.
     */
    static final class BatteryHelperState
    {
        /**
         * Latest level data sent to level listeners.
         */
        BatteryStates.Data levelData;

        /**
         * Latest percent data sent to percent listeners.
         */
        BatteryPercentCapability.Data percentData;

        Boolean stagesFlag;

        Boolean shimanoFlag;

        Boolean ignoredFlag;
    }
}
