/*
 * Estimates a speed from a percentage input and a pedaling value, using weight, slope and drag
 * fixed at construction. Each result is stored and drives the next call.
 */
package unnamed;

public final class SpeedModel
{
    private float mass;
    private float gradient;
    private float dragArea;
    private double lastSpeed;

    public SpeedModel(float weight, float slope, float dragCoeff, float area)
    {
        mass = 833F;
        gradient = -1F;
        dragArea = -1F;
        lastSpeed = 0.0D;
        // mass holds the weight times standard gravity, and dragArea holds the drag coefficient
        // times the area.
        mass = 9.80665F * weight;
        gradient = slope;
        dragArea = dragCoeff * area;
    }

    public final double computeSpeed(float current, float pedaling)
    {
        if(pedaling < 0.0F)
            pedaling = 0.0F;
        float percentFrac = current / 100F;
        double speed;
        // Above 0.5, the previous speed is stepped by 9.81 times the net term. At or below 0.5 a
        // closed form is used, which avoids dividing pedaling by a near-zero speed.
        if(lastSpeed > 0.5D)
        {
            double v = lastSpeed;
            double resistance = ((double)(percentFrac + gradient) + (((double)dragArea * Math.pow(v, 2D)) / (double)mass)) - (((double)pedaling / v) / (double)mass);
            speed = v - 9.8100004196167D * resistance;
        } else
        {
            double linearTerm = (percentFrac + gradient) * -9.81F;
            // With b = 9.81 × (gradient + current/100), this computes (−b + √(b² + 39.24 ×
            // pedaling / mass)) / 2. Zero pedaling and a zero sum give 0.
            double sqrt = Math.sqrt((Math.pow(9.8100004196167D, 2D) * Math.pow(gradient + percentFrac, 2D)) + (39.24F * pedaling) / mass);
            speed = (linearTerm + sqrt) * 0.5D;
        }
        if(speed < 0.0D)
            speed = 0.0D;
        lastSpeed = speed;
        return speed;
    }
}
