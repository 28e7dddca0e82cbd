/*
 * Holds a generator plus public running sum, count, maximum and latest value.
 */
package unnamed;

public final class Sampler {

	public final DoubleFunction generator;
	public double sum = 0, count = 0;
	public double maximum = -Float.MAX_VALUE;
	public double value;

	public Sampler(DoubleFunction generator) {
		this.generator = generator;
	}
}
