/*
 * Sine wave between min and max over the given period: with min 0, max 10 and period 4, apply(1)
 * returns 5 + 1 × 5 = 10.
 */
package unnamed;

final public class SineWave implements DoubleFunction {

  private final double period;
  private final double minimum;
  private final double span;

  public SineWave(double min, double max, double period) {
    this.minimum = min;
    this.span = max - min;
    this.period = period;
  }
  @Override
  public final double apply(double time) {
    return this.minimum + this.span / 2 + Math.sin(2 * Math.PI * (time / this.period)) * (this.span / 2);
  }
}
