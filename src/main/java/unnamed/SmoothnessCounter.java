/*
 * Holds the latest GPS speed as a SpeedSample for callers that poll getSpeedSample.
 * locationListener writes the sample and getSpeedSample reads it, both inside synchronized
 * (state), so a reader on another thread sees a complete update. stop takes the same lock to
 * remove the updates and clear the context, and a second stop finds context null and does nothing.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * A speed source fed by the GPS fixes of the location manager. Whoever starts it sets the context
 * and requests the updates for locationListener; stop removes them.
 */
public final class SmoothnessCounter implements SpeedSource {
    static final Logger logger = new Logger("SmoothnessCounter");

    final CounterState state = new CounterState();

    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix without speed leaves the previous sample in place, so a reader can receive an
            // older timestamp.
            if (location.hasSpeed()) {
                synchronized (state) {
                    state.sample = new SpeedSample(Timestamp2.fromMillis(location.getTime()),
                            Speed.fromMetersPerSecond(location.getSpeed()));
                }
            }
        }
    };

    @Override
    public SpeedSample getSpeedSample() {
        synchronized (state) {
            return state.sample;
        }
    }

    public void stop() {
        logger.debug("stop");
        synchronized (state) {
            if (state.context != null) {
                ((LocationManager) state.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
                state.context = null;
            }
        }
    }

    static final class CounterState {
        Context context;
        SpeedSample sample;
    }
}
