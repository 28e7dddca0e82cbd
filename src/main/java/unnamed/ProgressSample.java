/*
 * Holds one progress value; index, offset and total are stored but never read here.
 */
package unnamed;

public final class ProgressSample {
    private int total;

    public ProgressSample(int index, float fraction, float offset, float scale, int total) {
        this.index = index;
        this.fraction = fraction;
        this.offset = offset;
        this.scale = scale;
        this.total = total;
    }

    /**
     * Truncates fraction × 100 toward zero: 0.456 gives 45, and nothing clamps values outside
     * 0..1.
     */
    public final int getPercent() {
        return (int) (this.fraction * 100.0f);
    }

    private int index;
    public float fraction;
    private float offset;
    public float scale;
}
