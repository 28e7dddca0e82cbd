/*
 * Decides from successive GPS samples whether the device is moving, using four states: STOPPED,
 * STARTING, STARTED and STOPPING, of which only STARTED reports active. Each update normalizes the
 * bearing, lets the current state handle the sample and possibly replace itself through setState,
 * then returns whether the resulting state is active. Motion is confirmed only after a run of fast
 * samples heading roughly one way, and dropped only after 120 s of slow ones.
 */
package unnamed;

public final class GpsMotionDetector
{
	private static final Logger log = new Logger("GPSMotionDetectorSM");
    private final StateHolder holder = new StateHolder();

    public GpsMotionDetector()
    {
        // set initial state
        setState(new StoppedState());
    }

    // called when new measurements are available
    public final boolean update(double speedInMps, double bearingInDegrees, double accuracy)
    {
    	// Intrinsic locks are reentrant, so setState called from onSample under this lock doesn't
    	// block; the result reflects the state after the sample, so the sample completing STARTING
    	// already returns true.
    	synchronized (this.holder)
    	{
        	// normalize bearing to the range 0..360
        	double alignedBearing = normalizeBearing(bearingInDegrees);
        	// process measurement
        	this.holder.state.onSample(speedInMps, alignedBearing, accuracy);
        	// return movement state
            return this.holder.state.isActive();
		}
    }

    // change state
    private boolean setState(MotionState newState)
    {
    	synchronized (this.holder)
    	{
    		log.debug("setState", this.holder.state, "to", newState);
    		this.holder.state = newState;
        	log.withTag(newState.toString());
		}
    	return true;
    }

    // compensate for 0 degrees crossing
    private static double normalizeBearing(double bearing)
    {
        // Shifts by whole turns into 0..360: -340 becomes 20, 725 becomes 5, and exactly 360 stays
        // 360.
        double normalizedBearing = bearing;
        while (normalizedBearing > 360.0)
        {
            normalizedBearing -= 360.0;
        }
        while (normalizedBearing < 0.0)
        {
            normalizedBearing += 360.0;
        }
        return normalizedBearing;
    }

    // check if speed say moving
    private static boolean isMoving(double speedInMps)
    {
        // STARTED uses this plain 0.56 m/s threshold whatever the accuracy.
        return (speedInMps > 0.56);
    }

    // check if speed say moving, with a higher speed limit at low accuracy
    private static boolean isMoving(double speedInMps, double accuracy)
    {
        // At 4 m accuracy or worse, movement needs more than 2.0 m/s; StoppedState and
        // StoppingState repeat this rule inline.
        return accuracy < 4.0 ? isMoving(speedInMps) : speedInMps > 2.0;
    }

    // -----------------------------
    // states of the state-machine
    // -----------------------------
    final class StateHolder
    {
    	MotionState state;

    	private StateHolder()
    	{
    		this.state = new StoppedState();
    	}
    }

    /**
     * startSec holds whole seconds of the monotonic clock at creation; only StoppingState reads
     * it. Each transition builds a new object, resetting it and any counter.
     */
    abstract class MotionState
    {
    	final long startSec;

        private MotionState()
        {
        	this.startSec = System.nanoTime() / 1000000000;
        }

		abstract void onSample(double speedInMps, double bearingInDegrees, double accuracy);
        abstract boolean isActive();
        abstract public String toString();
    }

    final class StoppedState extends MotionState
    {
        public String toString()
        {
            return "STOPPED";
        }

        void onSample(double speedInMps, double bearingInDegrees, double accuracy)
        {
            if (accuracy < 4.0)
            {
                if (isMoving(speedInMps))
		        {
                    log.verbose("add moving", speedInMps);
		            GpsMotionDetector.this.setState(new StartingState(bearingInDegrees));
		        }
		        else
		        {
                    log.verbose("add not moving", speedInMps);
                }
            }
            else
            {
                if (speedInMps > 2.00)
		        {
                    log.verbose("add moving", speedInMps);
		            GpsMotionDetector.this.setState(new StartingState(bearingInDegrees));
		        }
		        else
		        {
                    log.verbose("add not moving", speedInMps);
                }
            }
        }

        boolean isActive()
        {
            return false;
        }
    }

    /**
     * The sample leaving STOPPED plus five more within 90° of startBearing, six in all, reach
     * STARTED; a slow sample falls back to STOPPED, and a larger turn restarts with the new
     * bearing and a zero count.
     */
    final class StartingState extends MotionState
    {
        final double startBearing;
        int count = 0;

        public StartingState(double startBearing)
        {
            super();
            this.startBearing = startBearing;
        }

        public String toString()
        {
            return "STARTING";
        }

        void onSample(double speedInMps, double bearingInDegrees, double accuracy)
        {
            if (isMoving(speedInMps, accuracy))
            {
                // check bearing
                final double limit = 90.0;
                // The smaller wrap-around difference is the angle between bearings: start 350, new
                // 10 give 20 and 340, so 20.
                double deltaClockwise = normalizeBearing(bearingInDegrees - this.startBearing);
                double deltaCounterClockwise = normalizeBearing(this.startBearing - bearingInDegrees);
                double deltaBearing = Math.min(deltaClockwise, deltaCounterClockwise);
                if (deltaBearing > limit)
                {
                    log.verbose("add bearing NOK", this.startBearing, bearingInDegrees, deltaBearing, this.count);
                    // bearing changed too much, start again
                    GpsMotionDetector.this.setState(new StartingState(bearingInDegrees));
                }
                else 
                {
                    this.count += 1;
                    if (this.count >= 5)
                    {
                        log.verbose("add bearing OK", this.startBearing, bearingInDegrees, deltaBearing, this.count, "DONE");
                        // enough samples to declare moving
                        GpsMotionDetector.this.setState(new StartedState());
                    }
                    else
                    {
                        log.verbose("add bearing OK", this.startBearing, bearingInDegrees, deltaBearing, this.count);
                    }
                }
            }
            else
            {
                log.verbose("add no motion", speedInMps);
                // false start
                GpsMotionDetector.this.setState(new StoppedState());
            }
        }
        
        boolean isActive()
        {
            return false;
        }
    }

    final class StartedState extends MotionState
    {
        public String toString()
        {
            return "STARTED";
        }

        void onSample(double speedInMps, double bearingInDegrees, double accuracy)
        {
            if (isMoving(speedInMps))
            {
                log.verbose("add moving", speedInMps);
            }
            else
            {
                // stop sample
                log.verbose("add not moving", speedInMps);
                GpsMotionDetector.this.setState(new StoppingState());
            }
        }

        boolean isActive()
        {
            return true;
        }
    }

    /**
     * A fast sample returns straight to STARTED without a bearing check; the 120 s timeout is
     * checked only when a sample arrives.
     */
    final class StoppingState extends MotionState
    {
        public String toString()
        {
            return "STOPPING";
        }

        void onSample(double speedInMps, double bearingInDegrees, double accuracy)
        {
            // if moving again
            if (accuracy < 4.0)
            {
    	        if (isMoving(speedInMps))
                {
                    log.verbose("add moving", speedInMps);
                    // moving again
                    GpsMotionDetector.this.setState(new StartedState());
                }
                else
                {
                    final long timeout = 120;
                    // Whole-second resolution: entered at 1000 s, a sample at 1121 s gives -1, so
                    // STOPPED.
                    long delta = timeout - (System.nanoTime() / 1000000000 - this.startSec);
                    if (delta <= 0)
                    {
                        log.verbose("add not moving timout");
                        // timeout, stopped
                        GpsMotionDetector.this.setState(new StoppedState());
                    }
                    else
                    {
                        log.verbose("add not moving");
                    }
                }
            }
            else
            {
                if (speedInMps > 2.0)
                {
                    log.verbose("add moving", speedInMps);
                    // moving again
                    GpsMotionDetector.this.setState(new StartedState());
                }
                else
                {
                    final long timeout = 120;
                    long delta = timeout - (System.nanoTime() / 1000000000 - this.startSec);
                    if (delta <= 0)
                    {
                        log.verbose("add not moving timout");
                        // timeout, stopped
                        GpsMotionDetector.this.setState(new StoppedState());
                    }
                    else
                    {
                        log.verbose("add not moving");
                    }
                }
            }
        }
        
        boolean isActive()
        {
            return false;
        }
    }
}
