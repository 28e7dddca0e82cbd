package unnamed;

/**
 * Stand-in for the front camera's picture of someone exercising: NV21 preview frames of a dark
 * room with a bright figure that swings up and down at a given rate and reach.
 */
public final class FrontCameraStandIn {
    public final int width;
    public final int height;
    private final float cyclesPerSecond;
    private final float reach;

    /**
     * @param reach how far the figure swings each way, as a fraction of the frame height
     */
    public FrontCameraStandIn(int width, int height, float cyclesPerSecond, float reach) {
        this.width = width;
        this.height = height;
        this.cyclesPerSecond = cyclesPerSecond;
        this.reach = reach;
    }

    public byte[] frame(long timeMs) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int size = height / 4;
        double swing = reach * height * Math.sin(2 * Math.PI * cyclesPerSecond * timeMs / 1000.0);
        int top = (int) Math.round(height / 2.0 - size / 2.0 + swing);
        for (int y = Math.max(0, top); y < Math.min(height, top + size); y++) {
            for (int x = (width - size) / 2; x < (width + size) / 2; x++) {
                frame[y * width + x] = (byte) 230;
            }
        }
        return frame;
    }
}
