/*
 * Holds the three coefficients of a fitted curve as an immutable value with a readable toString.
 */
package unnamed;

// ================================================================================
public final class CurveFitting
{
	// ============================================================================
	/**
	 * Parameters of a fitted curve: the coefficients A, B and C.
	 */
	// ============================================================================
	public static final class CurveParams
	{
		public final double coeffA;
		public final double coeffB;
		public final double coeffC;

		private final double rSquared;

		public CurveParams(double a, double b, double c)
		{
			this.coeffA = a;
			this.coeffB = b;
			this.coeffC = c;
			// This constructor always leaves rSquared at 0, so toString reports mRsq=0.0 for every
			// instance built with it.
			this.rSquared = 0;
		}

		@Override
		final public String toString()
		{
			return "CurveParams [mA=" + this.coeffA + ", mB=" + this.coeffB + ", mC=" + this.coeffC + ", mRsq=" + this.rSquared + "]";
		}
	}
}
