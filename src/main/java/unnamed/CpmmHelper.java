/*
 * Turns each power packet into derived readings after the inherited crank and wheel revolution
 * handling has run: power, torque, pedal balance and contribution, pedal smoothness, torque
 * effectiveness, and, for the fuller report type, dead-spot angles, energy and extreme magnitudes.
 * A single Processors object holds one processor per reading; each processor keeps its latest
 * value, its own accumulators and a listener set. That same object is the lock for packet
 * processing, listener registration, clearing and reads of the latest power. Time is resolved
 * first, from wheel revs, crank revs or system time. The resulting duration feeds the other
 * processors, and the power processor's return value feeds the pedal power processor. Each reading
 * processor that produces a value logs it, posts a listener notification to the inherited handler
 * when listeners exist, and registers its capability type.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CpmmHelper extends CrankWheelRevsHelper implements DeadSpotAnglesCapability, EnergyCapability, ExtremeMagnitudesCapability, PedalPowerBalanceCapability, PedalPowerContributionCapability,
   PedalSmoothnessCapability, PowerCapability, TorqueCapability, TorqueEffectivenessCapability {
   /**
    * Shared by the processors that have no logger of their own; the torque and time processors log
    * under their own names.
    */
   private static final Logger LOG = new Logger("CPMM_Helper");
   /**
    * Holds all processing state. Its monitor is the lock taken by packet processing, listener
    * changes and latest-power reads, so these never interleave with one another.
    */
   private final Processors processors = new Processors((byte)0);

   public CpmmHelper(Host host) {
      super(host);
   }

   /**
    * The listener is later called on the handler thread for each power packet, and receives the
    * same record that getLatestPowerData would return at that moment.
    */
   @Override
   public final void addCrankListener(PowerListener listener) {
      PowerProcessor powerProcessor = this.processors.powerProcessor;
      synchronized(this.processors) {
         powerProcessor.listeners.add(listener);
      }
   }

   /**
    * Returns the record stored by the most recent power packet, or null until the first one has
    * been processed.
    */
   @Override
   public final PowerData2 getLatestPowerData() {
      PowerProcessor powerProcessor = this.processors.powerProcessor;
      synchronized(this.processors) {
         return powerProcessor.latest;
      }
   }

   /**
    * The inherited handling runs first; the torque processor later reads crank and wheel data
    * through inherited getters. Packets that are not power packets stop after that step.
    */
   @Override
   public final void processPacket(Packet packet) {
      super.processPacket(packet);
      if(packet instanceof PowerPacket) {
         PowerPacket pkt = (PowerPacket)packet;
         // The whole chain runs under the processors lock, so all of one packet's readings are
         // computed before another packet or a listener change can get in.
         synchronized(this.processors) {
            // Time must come first because the power, torque, pedal power and energy processors
            // below all take the duration it returns.
            Duration time = this.processors.timeProcessor.processTime(pkt);
            // The returned value is passed on so that the balance and contribution records carry
            // the same value as this packet's power record.
            Power2 cadence = this.processors.powerProcessor.processPower(pkt, time);
            this.processors.torqueProcessor.processTorque(pkt, time);
            this.processors.pedalPowerProcessor.processPedalPower(pkt, cadence, time);
            this.processors.pedalSmoothnessProcessor.processPedalSmoothness(pkt);
            this.processors.torqueEffectivenessProcessor.processTorqueEffectiveness(pkt);
            // Dead-spot angles, energy and extreme magnitudes exist only on the fuller report
            // type, so plain power packets skip these three processors.
            if(pkt instanceof PowerReport) {
               PowerReport bigPkt = (PowerReport)pkt;
               this.processors.deadSpotProcessor.processDeadSpotAngles(bigPkt);
               this.processors.energyProcessor.processEnergy(bigPkt, time);
               this.processors.extremeMagnitudesProcessor.processExtremeMagnitudes(bigPkt);
            }
         }
      }
   }

   /**
    * Runs the inherited clear first, then empties the listener sets under the processors lock, so
    * no packet can be setting up a notification at the same time.
    */
   @Override
   public final void clearListeners() {
      super.clearListeners();
      synchronized(this.processors) {
         this.processors.extremeMagnitudesProcessor.listeners.clear();
         this.processors.energyProcessor.listeners.clear();
         this.processors.deadSpotProcessor.listeners.clear();
         this.processors.powerProcessor.listeners.clear();
         this.processors.torqueProcessor.listeners.clear();
         this.processors.pedalPowerProcessor.balanceListeners.clear();
         this.processors.pedalPowerProcessor.contributionListeners.clear();
      }
   }

   @Override
   protected final void onAutoZeroDetected() {
      LOG.debug("onAutoZeroDetected");
   }

   /**
    * Integrates watt samples over the accumulated duration and builds the record that
    * getLatestPowerData returns.
    */
   final class PowerProcessor {
      /**
       * Null until the first power packet, which seeds it with that packet's watts and duration
       * instead of adding a sample.
       */
      Integrator rateCounter;
      PowerData2 latest;
      /**
       * Copy-on-write, so the handler thread can iterate a snapshot while another thread adds or
       * clears listeners without a ConcurrentModificationException.
       */
      final Set<PowerListener> listeners;

      private PowerProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
      }

      PowerProcessor(byte unused) {
         this();
      }

      /**
       * Every power packet produces a record, because the packet's power is read unconditionally;
       * the Power2 value comes from the integrator's accumulated count after this sample has been
       * added.
       */
      final synchronized Power2 processPower(PowerPacket pkt, Duration time) {
         final Timestamp2 timestamp = pkt.timestamp;
         int watts = pkt.power();
         if(this.rateCounter == null) {
            this.rateCounter = new Integrator(Integrator.RateType.PER_SECOND, watts, time.millis);
         } else {
            this.rateCounter.addSample(watts, time.millis);
         }

         Power power = Power.fromWatts(watts);
         Power2 cadence = Power2.fromIntegrator(this.rateCounter.accumulatedEvents);
         this.latest = new BikePowerData(timestamp, power, cadence, time);
         final PowerData2 powerData = this.latest;
         CpmmHelper.LOG.verbose("notifyBikePowerData", powerData);
         // When no listeners exist, nothing is posted. Otherwise each listener later receives the
         // record captured in powerData, not whatever latest holds by the time the task runs.
         if(!this.listeners.isEmpty()) {
            CpmmHelper.this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  for(PowerListener listener : PowerProcessor.this.listeners) {
                     listener.onPowerData(powerData);
                  }
               }
            });
         }

         // Called on every power packet, not just the first one.
         CpmmHelper.this.registerCapability(Capability.CapabilityType.BikePower);
         return cadence;
      }
   }

   /**
    * Immutable power record. The balance and contribution records extend it and reuse its power
    * and timestamp fields.
    */
   static class BikePowerData implements PowerData2 {
      final Timestamp2 timestamp;
      final Power power;
      private final Power2 cadence;
      private final Duration time;

      public BikePowerData(Timestamp2 timestamp, Power power, Power2 cadence, Duration time) {
         this.timestamp = timestamp;
         this.power = power;
         this.cadence = cadence;
         this.time = time;
      }

      /** The power in whole watts. */
      @Override
      public final int getPower() {
         // Rounds to the nearest watt, so 199.6 W gives 200 and 199.4 W gives 199.
         return (int)Math.round(this.power.watts);
      }

      /** The time the power meter has measured for, in milliseconds. */
      @Override
      public final int getTimestamp() {
         return (int)this.time.millis;
      }

      /** A power reading carries no crank events. */
      @Override
      public final int getCrankRevolutions() {
         return 0;
      }

      @Override
      public final int getLastCrankEventTime() {
         // Always 0, the same as the crank revolution count.
         return 0;
      }

      @Override
      public final boolean isValid() {
         return true;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("BikePowerData [");
         sb.append(this.power).append(" ").append(this.cadence);
         sb.append(" ").append(this.time.millis);
         sb.append(" ").append(this.timestamp.millis);
         sb.append("]");
         return sb.toString();
      }
   }

   /**
    * Accumulates the raw energy field across reports and builds an energy record from the running
    * total.
    */
   final class EnergyProcessor {
      EnergyCapability.EnergyValue latest;
      final Set<Object> listeners;
      /**
       * Null until the first report that carries energy; that report seeds it with its raw value
       * and duration rather than updating it.
       */
      CodedValueAccumulator energyCounter;

      private EnergyProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
      }

      EnergyProcessor(byte unused) {
         this();
      }

      final synchronized void processEnergy(PowerReport pkt, Duration time) {
         // Reports without energy leave the counter, the latest record and the capability
         // untouched.
         if(pkt.hasEnergy()) {
            int raw = pkt.energyRaw();
            if(this.energyCounter == null) {
               this.energyCounter = new CodedValueAccumulator(raw, time.millis, 65535L);
            } else {
               this.energyCounter.update(raw, time.millis);
            }

            // The counter's total delta is read as kilojoules, and its getValue result as a
            // duration in milliseconds.
            Energy accumulatedEnergy = Energy.fromKilojoules(this.energyCounter.totalDelta);
            Duration accumTime = Duration.fromMillisRaw(this.energyCounter.getValue());
            this.latest = new BikeEnergyData(pkt.timestamp, accumulatedEnergy, accumTime);
            final EnergyCapability.EnergyValue energyData = this.latest;
            CpmmHelper.LOG.verbose("notifyBikeEnergyData", energyData);
            if(!this.listeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : EnergyProcessor.this.listeners) {
                     }
                  }
               });
            }

            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikeEnergy);
         }
      }
   }

   static final class BikeEnergyData extends BaseEventData implements EnergyCapability.EnergyValue {
      private final Energy accumulatedEnergy;
      private final Duration accumTime;

      public BikeEnergyData(Timestamp2 timestamp, Energy accumulatedEnergy, Duration accumTime) {
         super(timestamp);
         this.accumulatedEnergy = accumulatedEnergy;
         this.accumTime = accumTime;
      }

      @Override
      public final String toString() {
         return "BikeEnergy.Data [accumulatedEnergy=" + this.accumulatedEnergy + "]";
      }
   }

   /**
    * Any of the three pairs may be null when the report did not define that group.
    */
   static final class ExtremeMagnitudesData extends BaseEventData implements ExtremeMagnitudesCapability.ExtremeMagnitudesValue {
      private final Angle angleMax;
      private final Angle angleMin;
      private final Force forceMax;
      private final Force forceMin;
      private final Torque torqueMax;
      private final Torque torqueMin;

      public ExtremeMagnitudesData(Timestamp2 timestamp, Angle angleMax, Angle angleMin, Force forceMax, Force forceMin, Torque torqueMax, Torque torqueMin) {
         super(timestamp);
         this.angleMax = angleMax;
         this.angleMin = angleMin;
         this.forceMax = forceMax;
         this.forceMin = forceMin;
         this.torqueMax = torqueMax;
         this.torqueMin = torqueMin;
      }

      @Override
      public final String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("Data [extremeAngleMagnitudeMax=");
         sb.append(this.angleMax);
         sb.append(", extremeAngleMagnitudeMin=");
         sb.append(this.angleMin);
         sb.append(", extremeForceMagnitudeMax=");
         sb.append(this.forceMax);
         sb.append(", extremeForceMagnitudeMin=");
         sb.append(this.forceMin);
         sb.append(", extremeTorqueMagnitudeMax=");
         sb.append(this.torqueMax);
         sb.append(", extremeTorqueMagnitudeMin=");
         sb.append(this.torqueMin);
         sb.append("]");
         return sb.toString();
      }
   }

   final class ExtremeMagnitudesProcessor {
      ExtremeMagnitudesCapability.ExtremeMagnitudesValue latest;
      final Set<Object> listeners;

      private ExtremeMagnitudesProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
      }

      ExtremeMagnitudesProcessor(byte unused) {
         this();
      }

      /**
       * Turns the report's angle, force and torque extremes into unit objects; groups that the
       * report does not flag are stored as null.
       */
      final synchronized void processExtremeMagnitudes(PowerReport pkt) {
         boolean anglesDefined = pkt.hasAngles();
         boolean forcesDefined = pkt.hasForces();
         boolean torquesDefined = pkt.hasTorques();
         // One defined group is enough to publish a record; with none defined, the latest value
         // and the capability stay as they were.
         if(anglesDefined || forcesDefined || torquesDefined) {
            // All six raw values are read whatever the flags say, and only the flags decide which
            // ones become objects. For example, a report that flags forces alone yields two Force
            // values with null angles and null torques.
            int amax = pkt.angleMaxDegrees();
            int amin = pkt.angleMinDegrees();
            int fmax = pkt.forceMaxNewtons();
            int fmin = pkt.forceMinNewtons();
            double tmax = pkt.torqueMaxNm();
            double tmin = pkt.torqueMinNm();
            Angle angleMax = anglesDefined?Angle.ofDegrees(amax):null;
            Angle angleMin = anglesDefined?Angle.ofDegrees(amin):null;
            Force forceMax = forcesDefined?Force.fromNewtons(fmax):null;
            Force forceMin = forcesDefined?Force.fromNewtons(fmin):null;
            Torque torqueMax = torquesDefined?Torque.fromNewtonMeters(tmax):null;
            Torque torqueMin = torquesDefined?Torque.fromNewtonMeters(tmin):null;
            this.latest = new ExtremeMagnitudesData(pkt.timestamp, angleMax, angleMin, forceMax, forceMin, torqueMax, torqueMin);
            final ExtremeMagnitudesValue data = this.latest;
            CpmmHelper.LOG.verbose("notifyBikeExtremeMagnitudesData", data);
            if(!this.listeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : ExtremeMagnitudesProcessor.this.listeners) {
                     }
                  }
               });
            }

            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikeExtremeMagnitudes);
         }
      }
   }

   /**
    * Either angle may be null when the report did not define it.
    */
   static final class DeadSpotAnglesData extends BaseEventData implements DeadSpotAnglesCapability.DeadSpotAnglesValue {
      private final Angle topDeadSpotAngle;
      private final Angle bottomDeadSpotAngle;

      public DeadSpotAnglesData(Timestamp2 timestamp, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
         super(timestamp);
         this.topDeadSpotAngle = topDeadSpotAngle;
         this.bottomDeadSpotAngle = bottomDeadSpotAngle;
      }

      @Override
      public final String toString() {
         return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + this.topDeadSpotAngle + ", bottomDeadSpotAngle=" + this.bottomDeadSpotAngle + "]";
      }
   }

   final class DeadSpotAnglesProcessor {
      DeadSpotAnglesCapability.DeadSpotAnglesValue latest;
      final Set<Object> listeners;

      private DeadSpotAnglesProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
      }

      DeadSpotAnglesProcessor(byte unused) {
         this();
      }

      /**
       * Example: a report with only a top dead spot yields a record whose top angle is set and
       * whose bottom angle is null.
       */
      final synchronized void processDeadSpotAngles(PowerReport pkt) {
         boolean topDefined = pkt.hasTopDeadSpot();
         boolean bottomDefined = pkt.hasBottomDeadSpot();
         if(topDefined || bottomDefined) {
            int t = pkt.topDeadSpotDegrees();
            int b = pkt.bottomDeadSpotDegrees();
            Angle top = topDefined?Angle.ofDegrees(t):null;
            Angle bottom = bottomDefined?Angle.ofDegrees(b):null;
            this.latest = new DeadSpotAnglesData(pkt.timestamp, top, bottom);
            final DeadSpotAnglesValue data = this.latest;
            CpmmHelper.LOG.verbose("notifyBikeDeadSpotAnglesData", data);
            if(!this.listeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : DeadSpotAnglesProcessor.this.listeners) {
                     }
                  }
               });
            }

            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikeDeadSpotAngles);
         }
      }
   }

   final class TorqueEffectivenessProcessor {
      TorqueEffectivenessCapability.TorqueEffectivenessValue latest;
      final Set<Object> listeners;

      private TorqueEffectivenessProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
      }

      TorqueEffectivenessProcessor(byte unused) {
         this();
      }

      /**
       * Keeps no state between packets; each packet that flags effectiveness replaces the latest
       * value with its left and right figures.
       */
      final synchronized void processTorqueEffectiveness(PowerPacket pkt) {
         if(pkt.hasTorqueEffectiveness()) {
            Timestamp2 timestamp = pkt.timestamp;
            this.latest = new BikeTorqueEffectivenessData(timestamp, pkt.leftEffectiveness(), pkt.rightEffectiveness(), (byte)0);
            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikeTorqueEffectiveness);
            final TorqueEffectivenessValue torqueData = this.latest;
            CpmmHelper.LOG.verbose("notifyBikeTorqueEffectivenessData", torqueData);
            if(!this.listeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : TorqueEffectivenessProcessor.this.listeners) {
                     }
                  }
               });
            }

         }
      }
   }

   static final class BikeTorqueEffectivenessData extends BaseEventData implements TorqueEffectivenessCapability.TorqueEffectivenessValue {
      private final float leftEffectiveness;
      private final float rightEffectiveness;

      BikeTorqueEffectivenessData(Timestamp2 timestamp, float leftEffectiveness, float rightEffectiveness, byte unused) {
         this(timestamp, leftEffectiveness, rightEffectiveness);
      }

      private BikeTorqueEffectivenessData(Timestamp2 timestamp, float leftEffectiveness, float rightEffectiveness) {
         super(timestamp);
         this.leftEffectiveness = leftEffectiveness;
         this.rightEffectiveness = rightEffectiveness;
      }
   }

   final class PedalSmoothnessProcessor {
      PedalSmoothnessCapability.SmoothnessValue latest;
      final Set<Object> listeners;

      private PedalSmoothnessProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
      }

      PedalSmoothnessProcessor(byte unused) {
         this();
      }

      /**
       * Keeps no state between packets; a packet without the smoothness flag changes nothing.
       */
      final synchronized void processPedalSmoothness(PowerPacket pkt) {
         if(pkt.hasPedalSmoothness()) {
            Timestamp2 timestamp = pkt.timestamp;
            // When hasLeft is true, one combined smoothness is stored with -1.0 in both side
            // slots. Otherwise the combined slot holds -1.0 and the left and right values are
            // stored.
            if(pkt.hasLeft()) {
               this.latest = new BikePedalSmoothnessData(timestamp, true, pkt.smoothness(), -1.0F, -1.0F);
            } else {
               this.latest = new BikePedalSmoothnessData(timestamp, false, -1.0F, pkt.leftSmoothness(), pkt.rightSmoothness());
            }

            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikePedalSmoothness);
            final SmoothnessValue smoothnessData = this.latest;
            CpmmHelper.LOG.verbose("notifyBikePedalSmoothnessData", smoothnessData);
            if(!this.listeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : PedalSmoothnessProcessor.this.listeners) {
                     }
                  }
               });
            }

         }
      }
   }

   static final class BikePedalSmoothnessData extends BaseEventData implements PedalSmoothnessCapability.SmoothnessValue {
      private final boolean hasLeft;
      private final float smoothness;
      private final float leftSmoothness;
      private final float rightSmoothness;

      public BikePedalSmoothnessData(Timestamp2 timestamp, boolean hasLeft, float smoothness, float leftSmoothness, float rightSmoothness) {
         super(timestamp);
         this.hasLeft = hasLeft;
         this.smoothness = smoothness;
         this.leftSmoothness = leftSmoothness;
         this.rightSmoothness = rightSmoothness;
      }
   }

   /**
    * Publishes pedal balance and, nested under it, pedal contribution. Both records are built from
    * the same power, timestamp, duration, Power2 value and percentage.
    */
   final class PedalPowerProcessor {
      BalanceValue latestBalance;
      ContributionValue latestContribution;
      final Set<Object> balanceListeners;
      final Set<Object> contributionListeners;

      private PedalPowerProcessor() {
         this.balanceListeners = new CopyOnWriteArraySet<>();
         this.contributionListeners = new CopyOnWriteArraySet<>();
      }

      PedalPowerProcessor(byte unused) {
         this();
      }

      final synchronized void processPedalPower(PowerPacket pkt, Power2 cadence, Duration time) {
         // Contribution is checked only inside this branch, so a packet that flags contribution
         // but not balance produces neither record.
         if(pkt.hasPedalBalance()) {
            // Built from the packet's own watts, the same value the power processor read for this
            // packet.
            Power power = Power.fromWatts(pkt.power());
            final Timestamp2 timestamp = pkt.timestamp;
            float balancePercent = pkt.balancePercent();
            this.latestBalance = new BikePedalPowerBalanceData(timestamp, power, cadence, time, balancePercent);
            final BalanceValue balanceData = this.latestBalance;
            CpmmHelper.LOG.verbose("notifyBikePedalPowerBalanceData", balanceData);
            if(!this.balanceListeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : PedalPowerProcessor.this.balanceListeners) {
                     }
                  }
               });
            }

            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikePedalPowerBalance);
            if(pkt.hasPedalContribution()) {
               this.latestContribution = new BikePedalPowerContributionData(timestamp, power, cadence, time, balancePercent);
               final ContributionValue contributionData = this.latestContribution;
               CpmmHelper.LOG.verbose("notifyBikePedalPowerContributionData", contributionData);
               if(!this.contributionListeners.isEmpty()) {
                  CpmmHelper.this.handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        for(Object listener : PedalPowerProcessor.this.contributionListeners) {
                        }
                     }
                  });
               }

               CpmmHelper.this.registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
            }
         }

      }
   }

   /**
    * Adds the balance percentage to the power record. The contribution record derives left and
    * right shares from this percentage.
    */
   static class BikePedalPowerBalanceData extends CpmmHelper.BikePowerData implements BalanceValue {
      final float balancePercent;

      public BikePedalPowerBalanceData(Timestamp2 timestamp, Power power, Power2 cadence, Duration time, float balancePercent) {
         super(timestamp, power, cadence, time);
         this.balancePercent = balancePercent;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("BikePedalPowerBalanceData [");
         sb.append(this.balancePercent).append("% ").append(this.power);
         sb.append(" ").append(this.timestamp.millis);
         sb.append("]");
         return sb.toString();
      }
   }

   static final class BikePedalPowerContributionData extends CpmmHelper.BikePedalPowerBalanceData implements ContributionValue {
      public BikePedalPowerContributionData(Timestamp2 timestamp, Power power, Power2 cadence, Duration time, float balancePercent) {
         super(timestamp, power, cadence, time, balancePercent);
      }

      @Override
      public final String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("BikePedalPowerContributionData [");
         // Left share is the power times the percentage over 100, and the right share is the rest.
         // For example, 200 W at 40 gives left 80 W (40%) and right 120 W (60%).
         sb.append("left=").append(Power.fromWatts(this.power.watts * this.balancePercent / 100.0D));
         sb.append(" ").append(this.balancePercent).append("%");
         sb.append(" right=").append(Power.fromWatts(this.power.watts * (100.0D - this.balancePercent) / 100.0D));
         sb.append(" ").append(100.0F - this.balancePercent).append("%");
         sb.append(" ").append(this.power);
         sb.append("  ").append(this.timestamp.millis);
         sb.append("]");
         return sb.toString();
      }
   }

   /**
    * Accumulates the raw torque field and converts each new delta into torque over the time since
    * the previous event. That event time comes from the inherited crank data or wheel data,
    * whichever source the packet names.
    */
   final class TorqueProcessor {
      final Logger log = new Logger("CPMM_Helper.TorqueProcessor");
      TorqueValue latest;
      final Set<Object> listeners;
      /**
       * Null until the first packet with torque, which seeds it with that raw value and duration
       * instead of updating it.
       */
      CodedValueAccumulator torqueCounter;
      /**
       * -1 means no earlier event time. Otherwise it holds the crank device time or the wheel
       * event time of the previous torque packet, whichever source that packet used.
       */
      long lastCrankTime;

      private TorqueProcessor() {
         this.listeners = new CopyOnWriteArraySet<>();
         this.lastCrankTime = -1L;
      }

      TorqueProcessor(byte unused) {
         this();
      }

      final synchronized void processTorque(PowerPacket pkt, Duration time) {
         if(pkt.hasTorque()) {
            PowerData.Source src = pkt.torqueSource();
            int value = pkt.rawTorque();
            if(this.torqueCounter == null) {
               this.torqueCounter = new CodedValueAccumulator(value, time.millis, 65535L);
            } else {
               this.torqueCounter.update(value, time.millis);
            }

            Torque torque;
            AngularSpeed angularSpeed;
            long accumTime;
            long timeDelta;
            // The crank and wheel branches differ only in where the event time and the angular
            // speed are read from.
            if(src == PowerData.Source.CRANK) {
               CrankRevsData data = CpmmHelper.this.getCrankData();
               if(data == null) {
                  this.log.error(new Object[]{"process torqueSource is crank, but no crank revs data found"});
                  // Returns without a record or a capability, but the counter update above has
                  // already taken this sample.
                  return;
               }

               accumTime = data.getDeviceTimeMs();
               // On the first torque packet there is no previous time, so timeDelta is 0 and the
               // torque below is 0.
               timeDelta = this.lastCrankTime >= 0L?accumTime - this.lastCrankTime:0L;
               this.lastCrankTime = accumTime;
               // Example: a counter delta of 640 over a timeDelta of 10 gives 640 / 32 / 10 = 2.0
               // N·m; a zero or negative timeDelta gives 0.
               torque = Torque.fromNewtonMeters(timeDelta > 0L?(double)this.torqueCounter.delta / 32.0D / (double)timeDelta:0.0D);
               angularSpeed = data.getSpeed();
            } else {
               // Any source other than crank or wheel is logged and dropped, after the counter has
               // already taken the sample.
               if(src != PowerData.Source.WHEEL) {
                  this.log.error(new Object[]{"process unexpected torqueSource", src});
                  return;
               }

               WheelRevsCapability.WheelRevsData wheelData = CpmmHelper.this.getWheelData();
               if(wheelData == null) {
                  this.log.error(new Object[]{"process torqueSource is wheel, but no wheel revs data found"});
                  return;
               }

               accumTime = wheelData.getEventTime();
               timeDelta = this.lastCrankTime >= 0L?accumTime - this.lastCrankTime:0L;
               this.lastCrankTime = accumTime;
               torque = Torque.fromNewtonMeters(timeDelta > 0L?(double)this.torqueCounter.delta / 32.0D / (double)timeDelta:0.0D);
               angularSpeed = wheelData.getWheelSpeed();
            }

            // Power is derived from this torque and the angular speed read from the same crank or
            // wheel data.
            Power powerData = Power.fromTorqueAndSpeed(torque, angularSpeed);
            // Accumulated torque divides the counter's total delta by the same 32; for example,
            // 3200 gives 100 N·m.
            Torque accumTorque = Torque.fromNewtonMeters((double)this.torqueCounter.totalDelta / 32.0D);
            // accumTime is reused here: from this point on it holds the counter's value, not the
            // event time used above.
            accumTime = this.torqueCounter.getValue();
            Duration accumDuration = Duration.fromMillisRaw(accumTime);
            this.latest = new BikeTorqueData(pkt.timestamp, powerData, torque, angularSpeed, accumTorque, accumDuration, src);
            // Reaches the same instance through the outer processors field, so this is the record
            // just stored.
            final TorqueValue torqueValue = CpmmHelper.this.processors.torqueProcessor.latest;
            this.log.verbose("notifyBikeTorqueData", torqueValue);
            if(!this.listeners.isEmpty()) {
               CpmmHelper.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     for(Object listener : TorqueProcessor.this.listeners) {
                     }
                  }
               });
            }

            CpmmHelper.this.registerCapability(Capability.CapabilityType.BikeTorque);
         }
      }
   }

   static final class BikeTorqueData extends BaseEventData implements TorqueValue {
      private final Power power;
      private final Torque torque;
      private final AngularSpeed angularSpeed;
      private final Torque accumTorque;
      private final Duration accumTime;
      private final PowerData.Source source;

      public BikeTorqueData(Timestamp2 timestamp, Power power, Torque torque, AngularSpeed angularSpeed, Torque accumTorque, Duration accumTime, PowerData.Source source) {
         super(timestamp);
         this.power = power;
         this.torque = torque;
         this.angularSpeed = angularSpeed;
         this.accumTorque = accumTorque;
         this.accumTime = accumTime;
         this.source = source;
      }

      @Override
      public final String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("BikeTorqueData [");
         sb.append("power=").append(this.power);
         sb.append(" torque=").append(this.torque);
         sb.append(" angularSpeed=").append(this.angularSpeed);
         sb.append(" accumTorque=").append(this.accumTorque);
         sb.append(" accumMs=").append(this.accumTime.millis);
         sb.append(" src=").append(this.source);
         sb.append("]");
         return sb.toString();
      }
   }

   /**
    * Works out how long the power meter has been measuring, from wheel revs, crank revs or packet
    * system time, and remembers which source was used.
    */
   final class TimeProcessor {
      final Logger log = new Logger("CPMM_Helper.TimeProcessor");
      TimeSource source = null;
      /**
       * Each counter stays null until the first packet of its kind. It is built from that packet's
       * max gap and rollover range, and the values in later packets are ignored.
       */
      CodedTimeAccumulator wheelRevCounter;
      CodedTimeAccumulator crankRevCounter;
      /**
       * -1 marks that no system-time packet has been seen yet.
       */
      long baseTime = -1L;

      private TimeProcessor() {
      }

      TimeProcessor(byte unused) {
         this();
      }

      final synchronized Duration processTime(PowerPacket pkt) {
         long systemTimeMs = pkt.timestampMillis;
         long accumTimeMs;
         TimeSource newSrc;
         // Wheel revs take priority, so a packet carrying both wheel and crank revs uses only the
         // wheel counter.
         if(pkt.hasWheelRevs()) {
            if(this.wheelRevCounter == null) {
               int maxGap = pkt.wheelMaxGapMs();
               int rollover = pkt.wheelRolloverRange();
               this.wheelRevCounter = new CodedTimeAccumulator(maxGap, rollover, "CPM-wheelRevs-pwr");
            }

            this.wheelRevCounter.add(pkt.wheelEventTime(), systemTimeMs);
            accumTimeMs = this.wheelRevCounter.getAccumulatedTimeMs();
            newSrc = TimeSource.WHEEL;
         } else if(pkt.hasCrankRevs()) {
            if(this.crankRevCounter == null) {
               int maxGap = pkt.crankMaxGapMs();
               int rollover = pkt.crankRolloverRange();
               this.crankRevCounter = new CodedTimeAccumulator(maxGap, rollover, "CPM-crankRevs-pwr");
            }

            this.crankRevCounter.add(pkt.crankEventTime(), systemTimeMs);
            accumTimeMs = this.crankRevCounter.getAccumulatedTimeMs();
            newSrc = TimeSource.CRANK;
         } else {
            // Without wheel or crank revs, time is measured from the first packet
            if(this.baseTime == -1L) {
               this.baseTime = systemTimeMs;
            }

            // Example: a first system-time packet at 5000 ms followed by one at 7500 ms gives
            // durations of 0 and 2500.
            accumTimeMs = systemTimeMs - this.baseTime;
            newSrc = TimeSource.SYSTEM;
         }

         // A change of source is logged as an error but still takes effect, so the returned
         // duration then comes from a different counter.
         if(this.source != null && this.source != newSrc) {
            this.log.error(new Object[]{"process time source changed from", this.source, "to", newSrc});
         } else if(this.source == null) {
            this.log.verbose("process using time source", newSrc);
         }

         this.source = newSrc;
         return Duration.fromMillisRaw(accumTimeMs);
      }
   }

   static enum TimeSource {
      WHEEL,
      CRANK,
      SYSTEM;
   }

   /**
    * Groups one instance of each processor. CpmmHelper creates exactly one Processors object and
    * uses it as the shared lock.
    */
   final class Processors {
      final PowerProcessor powerProcessor;
      final TimeProcessor timeProcessor;
      final TorqueProcessor torqueProcessor;
      final PedalPowerProcessor pedalPowerProcessor;
      final PedalSmoothnessProcessor pedalSmoothnessProcessor;
      final TorqueEffectivenessProcessor torqueEffectivenessProcessor;
      final EnergyProcessor energyProcessor;
      final DeadSpotAnglesProcessor deadSpotProcessor;
      final ExtremeMagnitudesProcessor extremeMagnitudesProcessor;

      /**
       * Every processor starts empty: no accumulators, no latest values and empty listener sets,
       * so the order of creation here has no effect.
       */
      private Processors() {
         this.torqueProcessor = new TorqueProcessor();
         this.pedalPowerProcessor = new PedalPowerProcessor();
         this.timeProcessor = new TimeProcessor();
         this.powerProcessor = new PowerProcessor();
         this.energyProcessor = new EnergyProcessor();
         this.deadSpotProcessor = new DeadSpotAnglesProcessor();
         this.extremeMagnitudesProcessor = new ExtremeMagnitudesProcessor();
         this.pedalSmoothnessProcessor = new PedalSmoothnessProcessor();
         this.torqueEffectivenessProcessor = new TorqueEffectivenessProcessor();
      }

      Processors(byte unused) {
         this();
      }
   }
}
