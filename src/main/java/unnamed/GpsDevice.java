/*
 * Wraps the platform GPS provider as a device and turns its fixes into published GpsData samples.
 * connect registers the inner GpsListener for location updates, and on Android 11 or older also
 * for GpsStatus updates, and retries every 2 s until the provider is enabled and the permission is
 * granted. GpsListener filters each fix by satellite count, accuracy, sample order and implausible
 * jumps. It then picks a speed source, feeds GpsMotionDetector and fans the sample out to
 * registered DataListener.Listener objects. All shared values live in GpsState, whose monitor
 * guards them, and state changes reach the DeviceCallback only when the value differs.
 */
package unnamed;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BaseHelper.Host;
import unnamed.Capability.CapabilityType;
import unnamed.DataListener.DataCallback;
import unnamed.Connector.ConnectionState;
import unnamed.DeviceBase.DeviceCallback;

public class GpsDevice extends DeviceBase implements Host
{
    private static final Logger log = new Logger("GPSDevice");

    /**
     * Obtained once in the constructor; connect and disconnect register and remove the same
     * listener object on it.
     */
    private final LocationManager locationManager;

    /**
     * Single helper that receives every platform callback and owns all mutable GPS state; getState
     * and isConnected read the state from it rather than from this class.
     */
    protected final GpsListener listener;
    /**
     * Every non-null fix reaching onLocationChanged is written here in this column order before
     * any quality check, so rejected fixes are logged too; disconnect unregisters it.
     */
    private final DataLogger fieldNames = DataLogger.register("GPSDevice",
        "time",
        "lat",
        "lon",
        "alt",
        "accuracy",
        "bearing",
        "speed",
        "satellites");

    public GpsDevice(Context context, GpsConnectionParams params, DeviceCallback callback)
    {
        super(context, params, callback);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listener = new GpsListener(this);
    }

    @Override
    public final void disconnect()
    {
        log.debug("disconnect");
        // Without the permission the platform calls are skipped, yet the state still becomes
        // DISCONNECTED and the logger is still unregistered.
        if(PermissionUtils.hasPermission(context, ACCESS_FINE_LOCATION))
        {
            locationManager.removeUpdates(listener);
            // Same version condition as when the status listener was added in connect.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
            {
                locationManager.removeGpsStatusListener(listener);
            }
        }
        else
        {
            log.error("disconnect missing permission");
        }
        listener.setState(ConnectionState.DISCONNECTED);
        DataLogger.unregister(fieldNames);
    }

    @Override
    public final ConnectionState getState()
    {
        return listener.getState();
    }

    @Override
    public final void init()
    {
        log.debug("init");
        // init is the only caller of registerHelper here, and it starts the first connection
        // attempt right after.
        registerHelper(listener);
        connect();
    }

    public final void connect()
    {
        ConnectionState current = getState();
        // An attempt while the state reports busy, or while disconnecting, is refused outright and
        // schedules no retry.
        if(current.isBusy() || current == ConnectionState.DISCONNECTING)
        {
            log.error("connect cannot connect while", current);
            return;
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean permissionGranted = PermissionUtils.hasPermission(context, ACCESS_FINE_LOCATION);

        // Stays false unless every step of the try block succeeds; it alone decides whether a
        // retry is scheduled below.
        boolean gpsSrcActive = false;
        if(gpsEnabled && permissionGranted)
        {
            try
            {
                log.debug("connect gpsEnabled true permissionGranted true");
                // A failing cast throws inside the try and so ends in the retry path like any
                // other exception.
                GpsConnectionParams params = (GpsConnectionParams) connectionParams;

                // Platform throttles: no fix is delivered sooner than minTimeMs or before moving
                // minDistanceMeters.
                long minTimeMs = params.minTimeMs;
                float minDistanceMeters = params.minDistanceMeters;
                log.debug("connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs,
                    "minDistanceMeter=" + minDistanceMeters);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    minTimeMs,
                    minDistanceMeters,
                    listener);
                // CONNECTED is set only after both listeners are added and the capability is
                // reported. An exception at any of these steps leaves gpsSrcActive false and falls
                // through to the retry.
                // GpsStatus is gone after Android 11; the satellite count then comes from the
                // "satellites" extra of each fix.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
                {
                    locationManager.addGpsStatusListener(listener);
                }
                listener.notifyGpsSourceActive();
                listener.setState(ConnectionState.CONNECTED);
                gpsSrcActive = true;
            }
            catch(Exception e)
            {
                log.error("connect Exception", e);
                e.printStackTrace();
            }
        }
        else
        {
            log.error("connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);
        }
        // Each failed attempt posts one more attempt 2000 ms later; setting CONNECTING notifies
        // the callback only on the first failure, since later calls find the same state.
        if(!gpsSrcActive)
        {
            log.debug(">> HANDLER delayed connect");
            LogHandler.create("GPSHelper").postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    log.debug("<< HANDLER delayed connect");
                    connect();
                }
            }, 2000);
            listener.setState(ConnectionState.CONNECTING);
        }
    }

    @Override
    public final boolean isConnected()
    {
        return getState().isConnected();
    }

    /**
     * Host callback that hands each reported capability straight to the device callback.
     */
    @Override
    public final void onCapabilityRegistered(CapabilityType capability)
    {
        this.callback.onCapability(capability);
    }

    @Override
    public final Logger getLogger()
    {
        return log;
    }

    /**
     * One object serves as location listener, status listener and data source, so a single add and
     * remove on the LocationManager covers both listener kinds.
     */
    final class GpsListener extends BaseHelper implements LocationListener, GpsStatus.Listener, DataListener
    {
        /**
         * Copy-on-write, so the notify loops iterate a snapshot that stays valid if listeners are
         * added or cleared meanwhile; only addListener fills it, which keeps the casts in those
         * loops valid.
         */
        private final Set<Object> listeners = new CopyOnWriteArraySet<Object>();
        /**
         * Also the lock for every read and write of its fields.
         */
        final GpsState gpsState = new GpsState();

        GpsListener(Host host)
        {
            super(host);
        }

        @Override
        public final void onGpsStatusChanged(int eventName)
        {
            synchronized(gpsState)
            {
                // Passing the previous status lets the platform refill that object instead of
                // allocating; onLocationChanged reads it under the same lock.
                gpsState.gpsStatus = locationManager.getGpsStatus(gpsState.gpsStatus);
            }
        }

        @Override
        public final void onLocationChanged(Location location)
        {
            if(location == null)
            {
                return;
            }

            GpsConnectionParams params = (GpsConnectionParams) connectionParams;

            synchronized(gpsState)
            {
                // Satellites used in the fix per the last GpsStatus, replaced by the fix's own
                // satellites extra when that key exists; with neither source the count stays 0.
                int satellites = 0;
                if(gpsState.gpsStatus != null)
                {
                    Iterable<GpsSatellite> gpsSatellites = gpsState.gpsStatus.getSatellites();
                    assert gpsSatellites != null;
                    for(GpsSatellite satellite : gpsSatellites)
                    {
                        if(satellite.usedInFix())
                        {
                            satellites++;
                        }
                    }
                }
                if(location.getExtras() != null)
                {
                    satellites = location.getExtras().getInt("satellites", satellites);
                }

                double locLat = location.getLatitude();
                double locLon = location.getLongitude();
                double locAlt = location.getAltitude();
                float locAccuracy = location.getAccuracy();
                float locBearing = location.getBearing();
                float locSpeed = location.getSpeed();
                fieldNames.write(location.getTime(),
                    locLat,
                    locLon,
                    locAlt,
                    locAccuracy,
                    locBearing,
                    locSpeed,
                    satellites);

                // A negative minSatellites disables this check and a non-positive
                // minAccuracyMeters the next; with minSatellites 4, a fix using 3 is dropped.
                // Dropped fixes never become lastLocation, and hasFix makes onGpsAccuracyLost fire
                // only once after a published sample.
                if(params.minSatellites >= 0 && satellites < params.minSatellites)
                {
                    // filter out measurements with insufficient number of satellites used in the fix
                    log.warn("onLocationChanged insufficient number of sats act=", satellites,
                        "min=", params.minSatellites);
                    if(gpsState.hasFix)
                    {
                        gpsState.hasFix = false;
                        notifyGpsAccuracyLost();
                    }
                }
                else if(params.minAccuracyMeters > 0 && locAccuracy > params.minAccuracyMeters)
                {
                    // filter out measurements with insufficient accuracy
                    log.warn("onLocationChanged insufficient accuracy act=", locAccuracy,
                        "min=", params.minAccuracyMeters);
                    if(gpsState.hasFix)
                    {
                        gpsState.hasFix = false;
                        notifyGpsAccuracyLost();
                    }
                }
                else
                {
                    // The first accepted fix has no predecessor, so it only becomes the reference
                    // below and publishes nothing.
                    if(gpsState.lastLocation != null)
                    {
                        // check elapsed time since last location
                        long nanosLast = gpsState.lastLocation.getElapsedRealtimeNanos();
                        long nanos = location.getElapsedRealtimeNanos();
                        // Uses the monotonic elapsed-realtime clock, so wall-clock changes don't
                        // skew the interval; dividing nanoseconds by 1E9 gives seconds.
                        double deltaSec = (nanos - nanosLast) / 1E9;

                        // Positive intervals are processed, negative ones are out of order and
                        // zero ones duplicates; all three cases still replace lastLocation
                        // afterwards.
                        if(deltaSec > 0)
                        {
                            // calculate distance and speed from position change
                            float deltaDist = gpsState.lastLocation.distanceTo(location);
                            // Speed implied by the position change, e.g. 30 m in 2 s gives 15 m/s;
                            // 55 m/s (about 198 km/h) or more counts as a jump and publishes
                            // nothing, though that fix still becomes the new reference.
                            double locSpeedCalc = deltaDist / deltaSec;
                            // speed = 200kph, limit to accept
                            double speedLimit = 55;

                            if(locSpeedCalc < speedLimit)
                            {
                                // select best speed
                                double bestSpeed = getBestSpeed(locSpeed, locSpeedCalc, locAccuracy, nanos / 1000000);
                                // getBestSpeed was given the fix's elapsed-realtime time in
                                // milliseconds for its statistics.
                                Speed speed = Speed.fromMps(bestSpeed);

                                // calculate bearing from last location
                                float deltaBearing = gpsState.lastLocation.bearingTo(location);

                                // update motion detector
                                boolean moving = gpsState.motionDetector.update(locSpeed, deltaBearing, locAccuracy);
                                // The detector gets the platform speed and the bearing from the
                                // previous fix to this one; distance grows, and speed stays
                                // non-zero, only while it is in STARTED.
                                if(moving)
                                {
                                    gpsState.distance += deltaDist;
                                }
                                else
                                {
                                    speed = Speed.ZERO;
                                }
                                if(log.isVerboseEnabled())
                                {
                                    String movingState =
                                        (moving ? "MOVING" : "NOT_MOVING");
                                    String speedSrc = (gpsState.gpsSpeedActive ? "GPS_SPD" : "LOC_SPD");
                                    log.verbose("onLocationChanged",
                                        "lat=" + coordFormat.format(locLat),
                                        "lon=" + coordFormat.format(locLon),
                                        movingState,
                                        "gpsSpd=" + speedFormat.format(Speed.mpsToKph(locSpeed)) +
                                            "kph",
                                        "locSpd=" + speedFormat.format(Speed.mpsToKph(locSpeedCalc)) +
                                            "kph",
                                        speedSrc,
                                        "deltaSec=" + speedFormat.format(deltaSec),
                                        "deltaDist=" + speedFormat.format(deltaDist));
                                }

                                Timestamp2 timestamp = Timestamp2.now();
                                Timestamp2 gps_timestamp = Timestamp2.fromEpochMillis(location.getTime());
                                Distance altitude = Distance.ofMeters(locAlt);
                                Distance accuracy = Distance.ofMeters(locAccuracy);
                                Angle bearing = Angle.ofDegrees(locBearing);
                                Distance distance = Distance.ofMeters(gpsState.distance);
                                Duration elapsed = null;
                                // Sums the intervals of published samples only, moving or not;
                                // first, dropped and rejected fixes add nothing.
                                gpsState.elapsedSec += deltaSec;
                                elapsed = Duration.fromSeconds(gpsState.elapsedSec);
                                GpsDevice.GpsData data = new GpsDevice.GpsData(timestamp,
                                    gps_timestamp,
                                    speed,
                                    distance,
                                    elapsed,
                                    locLat,
                                    locLon,
                                    altitude,
                                    accuracy,
                                    bearing,
                                    satellites);

                                // hasFix turns true only after publishing, which arms the one-time
                                // accuracy-lost notice above.
                                gpsState.lastData = data;
                                notifyGpsData(gpsState.lastData);
                                gpsState.hasFix = true;
                            }
                            else
                            {
                                log.error("onLocationChanged location jump", location, gpsState.lastLocation);
                            }
                        }
                        else if(deltaSec < 0)
                        {
                            log.error("onLocationChanged out-of-order samples", location, gpsState.lastLocation);
                        }
                        else
                        {
                            log.error("onLocationChanged duplicate samples", location, gpsState.lastLocation);
                        }
                    }

                    // save last location
                    gpsState.lastLocation = location;
                }
            }
        }

        @Override
        public final void onProviderDisabled(String eventName)
        {
            // Only the GPS provider affects state; disabling drops to CONNECTING without removing
            // the update request, and re-enabling returns to CONNECTED.
            if(eventName != null && eventName.equals(LocationManager.GPS_PROVIDER))
            {
                log.error("onProviderDisabled");
                setState(ConnectionState.CONNECTING);
            }
        }

        @Override
        public final void onProviderEnabled(String eventName)
        {
            if(eventName != null && eventName.equals(LocationManager.GPS_PROVIDER))
            {
                log.debug("onProviderEnabled");
                setState(ConnectionState.CONNECTED);
            }
        }

        /**
         * Compare and store happen under the gpsState lock, but the callback runs after the lock
         * is released and only when the value changed.
         */
        final void setState(ConnectionState state)
        {
            log.debug("setState", state);
            boolean changed = false;
            synchronized(gpsState)
            {
                if(gpsState.state != state)
                {
                    changed = true;
                }
                gpsState.state = state;
            }
            if(changed)
            {
                GpsDevice.this.callback.onStateChanged(state);
            }
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Local copies of the platform provider status codes; any other status value leaves
            // the state unchanged.
            final int OUT_OF_SERVICE = 0;
            final int TEMPORARILY_UNAVAILABLE = 1;
            final int AVAILABLE = 2;

            if(provider != null)
            {
                log.debug("onStatusChanged", provider);
                if(provider.equals(LocationManager.GPS_PROVIDER))
                {
                    switch(status)
                    {
                        case OUT_OF_SERVICE:
                            log.debug("onStatusChanged OUT_OF_SERVICE");
                            setState(ConnectionState.CONNECTING);
                            break;
                        case TEMPORARILY_UNAVAILABLE:
                            log.debug("onStatusChanged TEMPORARILY_UNAVAILABLE");
                            setState(ConnectionState.CONNECTING);
                            break;
                        case AVAILABLE:
                            log.debug("onStatusChanged AVAILABLE");
                            setState(ConnectionState.CONNECTED);
                            break;
                    }
                }
            }
        }

        @Override
        public final void processPacket(Packet packet)
        {
        }

        final ConnectionState getState()
        {
            ConnectionState result;
            synchronized(gpsState)
            {
                result = gpsState.state;
            }
            return result;
        }

        /**
         * Listeners run on the calling thread while onLocationChanged still holds the gpsState
         * lock.
         */
        private void notifyGpsData(DataCallback sample)
        {
            log.verbose("notifyGpsData", sample);
            for(Object listener : listeners)
            {
                ((DataListener.Listener) listener).onGpsData(sample);
            }
        }

        private void notifyGpsAccuracyLost()
        {
            log.verbose("notifyGpsAccuracyLost");
            for(Object listener : listeners)
            {
                ((DataListener.Listener) listener).onGpsAccuracyLost();
            }
        }

        @Override
        public final void addListener(DataListener.Listener listener)
        {
            listeners.add(listener);
        }

        /**
         * Announces the Gps capability; connect calls it on each successful attempt.
         */
        final void notifyGpsSourceActive()
        {
            registerCapability(CapabilityType.Gps);
        }

        @Override
        protected final void clearListeners()
        {
            listeners.clear();
        }

        /**
         * Picks the published speed: the platform speed gpsSpeed or a low-pass filtered form of
         * the position-derived locSpeed, recording both in moving averages keyed by timeMs; the
         * choice persists in gpsSpeedActive between calls.
         */
        private double getBestSpeed(double gpsSpeed, double locSpeed, double accuracy, long timeMs)
        {
            final double speedLimit = 0.1;
            final double accuracyLimit = 4.0;

            synchronized(gpsState)
            {
                // low-pass filter of the speed calculated from locations
                FilterConfig f = gpsState.speedFilter;
                double value;
                // A minValue of Double.MAX_VALUE is treated as an unseeded filter, which then
                // starts from the current locSpeed.
                if(f.minValue != Double.MAX_VALUE)
                {
                    value = f.minValue;
                }
                else
                {
                    value = locSpeed;
                }
                // Exponential smoothing, new = old + alpha*(locSpeed - old): with alpha 0.2, old
                // 10 and locSpeed 15 the result is 11.
                f.minValue = value - f.alpha * value + f.alpha * locSpeed;
                f.count += 1;
                // update stats
                gpsState.locSpeedStats.add(timeMs, locSpeed);
                gpsState.gpsSpeedStats.add(timeMs, gpsSpeed);

                double result;
                // Platform speed below 0.1 m/s or accuracy worse than 4 m forces the platform
                // speed and clears both averages, so the comparison restarts.
                if(gpsSpeed < speedLimit || accuracy > accuracyLimit)
                {
                    log.verbose("getBestSpeed Speed close to zero, use gps speed");
                    result = gpsSpeed;

                    // force reset of stats
                    gpsState.locSpeedStats.reset();
                    gpsState.gpsSpeedStats.reset();
                }
                else
                {
                    // if no sufficient data, use last source
                    if(gpsState.gpsSpeedStats.getSpan() < 15000)
                    {
                        // 15000 is in the time base of timeMs, milliseconds here, so about 15 s of
                        // data since the last reset are needed before comparing.
                        log.verbose("getBestSpeed Short time since last reset, use last speed source");
                        // use last source
                        result = (gpsState.gpsSpeedActive ? gpsSpeed : f.minValue);
                    }
                    else
                    {
                        // select speed source with lowest error
                        double gpsAvg = gpsState.gpsSpeedStats.getAverage();
                        double locAvg = gpsState.locSpeedStats.getAverage();
                        // Relative error in percent: gpsAvg 9 and locAvg 10 give -10, below -5, so
                        // the filtered position speed wins; -5 or above keeps the platform speed.
                        double error = (gpsAvg - locAvg) / locAvg * 100;
                        if(error < -5)
                        {
                            log.verbose("getBestSpeed", "speed error:" + error, "larger then 5%, use speed from locations");
                            gpsState.gpsSpeedActive = false;
                            result = f.minValue;
                        }
                        else
                        {
                            log.verbose("getBestSpeed", "speed error:" + error, "below 5%, use speed from gps sample");
                            gpsState.gpsSpeedActive = true;
                            result = gpsSpeed;
                        }
                    }
                }
                return result;
            }
        }

        /**
         * In the shown code its fields are touched only inside synchronized(gpsState); state
         * starts as CONNECTING until connect or a provider callback changes it.
         */
        final class GpsState
        {
            /**
             * Metres summed only while the motion detector reports moving.
             */
            double distance;
            double elapsedSec;
            DataCallback lastData;
            Location lastLocation;
            GpsStatus gpsStatus;

            boolean hasFix = false;

            ConnectionState state = ConnectionState.CONNECTING;
            final GpsMotionDetector motionDetector = new GpsMotionDetector();

            /**
             * Makes the platform speed the default source until a comparison over enough data says
             * otherwise.
             */
            boolean gpsSpeedActive = true;
            final FilterConfig speedFilter = new FilterConfig();
            final MovingAverage locSpeedStats = new MovingAverage();
            final MovingAverage gpsSpeedStats = new MovingAverage();
        }
    }

    static final class GpsData extends BaseEventData implements DataCallback
    {
        private final Timestamp2 time;
        private final Speed speed;
        private final Distance distance;
        private final Duration elapsed;
        private final double latitude;
        private final double longitude;
        private final Distance altitude;
        private final Distance accuracy;
        private final Angle bearing;
        private final int satellites;

        public GpsData(Timestamp2 time,
                       Timestamp2 gpstime,
                       Speed speed,
                       Distance distance,
                       Duration elapsed,
                       double latitude,
                       double longitude,
                       Distance altitude,
                       Distance accuracy,
                       Angle bearing,
                       int satellites)
        {
            // The base class gets the local receive time; the time field keeps gpstime, the fix's
            // own clock.
            super(time);
            this.time = gpstime;
            this.speed = speed;
            this.distance = distance;
            this.elapsed = elapsed;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.altitude = altitude;
            this.bearing = bearing;
            this.satellites = satellites;
        }

        @Override
        public final String toString()
        {
            // Leaves out both time fields and the elapsed duration.
            return "GpsData [spd=" + speed +
                ", dst=" + distance +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", alt=" + altitude +
                ", acc=" + accuracy +
                ", bear=" + bearing +
                ", sats=" + satellites + "]";
        }
    }

    /**
     * Only used to format verbose log output in onLocationChanged.
     */
    private static final DecimalFormat speedFormat = new DecimalFormat("0.0");
    private static final DecimalFormat coordFormat = new DecimalFormat("0.000000");
}
