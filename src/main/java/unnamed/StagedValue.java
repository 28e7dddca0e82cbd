package unnamed;

// ================================================================================
public final class StagedValue<T>
{
	/**
	 * Readers see only current. Writers stage a value with setPending and publish it with commit.
	 */
	private T current;
	private T pending;

	// ============================================================================
	/**
	 * Commits the pending value as the new current value.
	 */
	// ============================================================================
	public final synchronized void commit()
	{
		// Committing with nothing pending sets current to null, so a second commit in a row clears
		// the value.
		this.current = this.pending;
		this.pending = null;
	}

	// ============================================================================
	/**
	 * Sets the current value and discards any pending value.
	 * 
	 * @param current
	 */
	// ============================================================================
	public final synchronized void reset(T current)
	{
		// Any staged value is dropped here and will not reach current.
		this.current = current;
		this.pending = null;
	}

	// ============================================================================
	/**
	 * Gets the current (committed) value.
	 * 
	 * @return
	 */
	// ============================================================================
	public final synchronized T getCurrent()
	{
		return this.current;
	}

	// ============================================================================
	/**
	 * Sets a pending value. This value will not become current (and thus accessible
	 * to readers) until commit is called.
	 * 
	 * @param pending
	 */
	// ============================================================================
	public final synchronized void setPending(T pending)
	{
		this.pending = pending;
	}
}
