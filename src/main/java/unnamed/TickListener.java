/*
 * Callback for the elapsed milliseconds that a TickTask reports on each run.
 */
package unnamed;

public interface TickListener {
	public void onTick(int millis);
}
