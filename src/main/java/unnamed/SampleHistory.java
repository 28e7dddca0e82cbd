/*
 * Pairs a list of samples with a capacity value recorded at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// ============================================================================
/**
 * Holds a history of samples with a capacity.
 */
// ============================================================================
public final class SampleHistory
{
	public final List<Double> samples = new ArrayList<>();
	public final int capacity;

	public SampleHistory()
	{
		// Integer.MAX_VALUE makes the default history effectively unbounded.
		this.capacity = Integer.MAX_VALUE;
	}

	public SampleHistory(byte setLimitedCapacity)
	{
		// The byte argument's value is ignored; every call to this constructor sets the capacity
		// to 50.
		this.capacity = 50;
	}
}
