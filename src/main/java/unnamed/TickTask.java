package unnamed;

import java.util.TimerTask;

final public class TickTask extends TimerTask {
	TickListener listener = null;
	private long startTime = 0;

	public TickTask(int time) {
		// Backdated so ticks continue from time; with time 5000 the first tick reports at least
		// 5000.
		startTime = System.currentTimeMillis() - time;
	}

	@Override
	public final void run() {
		// listener must be set before scheduling. The int cast wraps after about 24.8 days.
		this.listener.onTick((int) (System.currentTimeMillis() - startTime));
	}

}
