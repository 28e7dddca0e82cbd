/*
 * Blinks the manage-profile menu icon while TrainingSession2's primary is set, switching between
 * two drawables every 500 ms on a single background scheduler. start replaces any running task and
 * cancelTask pauses it. release stops the scheduler for good and drops the activity and menu,
 * after which start does nothing. Each tick checks state on the scheduler thread but changes the
 * icon only through runOnUiThread.
 */
package unnamed;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ConnectStatusBlinker {
    TrainingSession2 connection;
    private ScheduledExecutorService scheduler;
    Activity activity;
    Menu menu;
    ScheduledFuture refreshTask;

    /**
     * 0 means the next tick shows the connected icon and 1 means it shows the disconnected one, so
     * two ticks make one 1-second blink cycle.
     */
    int iconState;


    /*
     * Constructor
     */
    public ConnectStatusBlinker(Activity activity, Menu menu) {
        this.iconState = 0;

        this.connection = TrainingSession2.getInstance();
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.activity = activity;
        this.menu = menu;


    }


    /*
     * Actions
     */
    public final void start() {
        // Cancelling first keeps repeated start calls from stacking two ticking tasks on the same
        // icon.
        this.cancelTask();
        if (this.scheduler.isShutdown()) {
            return;
        }

        this.refreshTask = this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public final void run() {
                if (connection.primary != null
                        && refreshTask != null && !refreshTask.isCancelled()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // release can null the menu after a tick was posted, so the posted
                            // runnable checks it again.
                            if (menu == null) {
                                return;
                            }

                            MenuItem manageProfileMenuItem = menu.findItem(AppResources3.ViewResources.manageProfile);
                            if (manageProfileMenuItem == null) {
                                return;
                            }

                            if (iconState == 0) {
                                iconState = 1;
                                manageProfileMenuItem.setIcon(AppResources3.DrawableResources.ic_menu_primary_wave_connected);
                            } else {
                                iconState = 0;
                                manageProfileMenuItem.setIcon(AppResources3.DrawableResources.ic_menu_primary_wave_disconnected);
                            }
                        }
                    });
                }
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }
    /**
     * cancel(false) lets a tick that is already running finish, and the scheduler stays usable so
     * start can resume.
     */
    public final void cancelTask() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel(false);
        }
    }
    public final void release() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
        }
        this.scheduler.shutdownNow();

        // Release pointers
        this.activity = null;
        this.menu = null;
    }
}
