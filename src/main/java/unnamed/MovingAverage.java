/*
 * Keeps running statistics over a time window. add appends a timestamped value, drops entries
 * older than the window relative to the newest timestamp, and keeps the sum, minimum and maximum
 * in step, so getAverage is a single division. addGap and reset build on the same state, and
 * entries must arrive in nondecreasing time order because culling only trims from the oldest end.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.Iterator;

@SuppressWarnings({"WeakerAccess", "Convert2Diamond"})
public final class MovingAverage {
    private final EntryDeque<MovingAverageEntry> entries = new EntryDeque<>();
    private final long windowMs;
    private boolean dirty = false;
    // Both extremes use -Double.MAX_VALUE as the unset marker, including the minimum, so each
    // comparison first checks for it.
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;
    private double sum = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private int maxCount = 0;

    public MovingAverage(final Duration windowSize) {
        this.windowMs = windowSize.millis;
    }

    public MovingAverage() {
        // The default window is 20 seconds.
        windowMs = 20000L;
    }

    public
    @NonNull
    MovingAverage add(final long timeMs, final double value) {
        final MovingAverageEntry newEntry = new MovingAverageEntry(timeMs, value);
        entries.add(newEntry);
        sum += newEntry.value;

        final boolean needsCullingMax;
        if (maxValue == -Double.MAX_VALUE || newEntry.value > maxValue) {
            needsCullingMax = true;
            maxValue = newEntry.value;
        } else {
            needsCullingMax = false;
        }

        final boolean needsCullingMin;
        if (minValue == -Double.MAX_VALUE || newEntry.value < minValue) {
            needsCullingMin = true;
            minValue = newEntry.value;
        } else {
            needsCullingMin = false;
        }

        boolean recalc = false;
        boolean recalc2 = false;
        final Iterator<MovingAverageEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            final MovingAverageEntry entry = iterator.next();
            final long dt = newEntry.timeMs - entry.timeMs;
            // An entry exactly windowMs older is kept, and the loop stops at the first kept entry,
            // so later entries are never inspected.
            if (dt <= windowMs) {
                break;
            }
            iterator.remove();
            sum -= entry.value;

            // A rescan is needed only when a removed value was the current extreme and the new
            // entry did not just replace it. For example, with window 1000 and entries (0, 5) and
            // (500, 3), adding (1200, 4) removes 5, which was the max, and the rescan yields max
            // 4, min 3.
            if (!needsCullingMax && entry.value == maxValue) {
                recalc = true;
            }
            if (!needsCullingMin && entry.value == minValue) {
                recalc2 = true;
            }

            dirty = true;
        }

        if (recalc | recalc2) {
            maxValue = -Double.MAX_VALUE;
            minValue = -Double.MAX_VALUE;
            for (final MovingAverageEntry entry : entries) {
                if (maxValue == -Double.MAX_VALUE || entry.value > maxValue) {
                    maxValue = entry.value;
                }
                if (minValue == -Double.MAX_VALUE || entry.value < minValue) {
                    minValue = entry.value;
                }
            }
        }

        maxCount = Math.max(maxCount, entries.size());
        return this;
    }

    public void addGap(final long deltaMs) {
        final MovingAverageEntry last = entries.peekLast();
        // With no entries the delta itself is used as the timestamp; otherwise a zero value is
        // placed deltaMs after the newest entry.
        if (last == null) {
            // this is the first point, edge case
            add(deltaMs, 0);
        } else {
            add(last.timeMs + deltaMs, 0.0);
        }
    }

    public double getAverage() {
        // An empty window reports 1 rather than 0 or NaN.
        return entries.size() > 0 ? sum / entries.size() : 1D;
    }

    public
    @NonNull
    MovingAverage reset() {
        sum = 0;
        minValue = -Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        entries.clear();
        dirty = false;
        maxCount = 0;
        return this;
    }

    public long getSpan() {
        // Fewer than two entries give a span of 0.
        return entries.size() > 1 ? entries.peekLast().timeMs - entries.peekFirst().timeMs : 0L;
    }

    public static final class MovingAverageEntry {

        final long timeMs;
        final double value;

        public MovingAverageEntry(final long timeMs, final double value) {
            this.timeMs = timeMs;
            this.value = value;
        }

        @Override
        public
        @NonNull
        String toString() {
            return "MovAvg.Entry [timeMs=" + timeMs + " value=" + value + "]";
        }
    }
}
