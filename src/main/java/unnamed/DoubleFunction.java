/*
 * Maps one double to another; SineWave implements it and Sampler holds one.
 */
package unnamed;

public interface DoubleFunction {

	double apply(double value);

}
