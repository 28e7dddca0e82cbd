/*
 * Shared scanner state and lifecycle: subclasses read the weakly held activity, mode, columns and
 * cadence flag. All hooks are empty except onStop, which calls stopScan, so a subclass overriding
 * onStop must call super to stop its scan.
 */
package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

// Holds the activity weakly so a scanner does not keep it alive.
public class DeviceScannerBase {
  protected boolean cadenceEnabled;
  protected int mode = 0;
  protected int[] columns;
  protected WeakReference<Activity> activityRef;

  public DeviceScannerBase(Activity activity) {
    this.activityRef = new WeakReference<Activity>(activity);
  }

  public final void setColumns(int[] columns) { this.columns = columns; }

  public void setMode(int mode) { this.mode = mode; }

  public void onStart() {}

  public void startScan() {}

  public void stopScan() {}

  public void onStop() { this.stopScan(); }

}
