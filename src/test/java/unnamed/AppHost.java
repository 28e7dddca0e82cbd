/*
 * Drives a whole app start under Robolectric. start swaps in SerialTasks as the AsyncTask
 * executor, launches the splash screen and runs the main looper until the splash either starts the
 * next activity or shows a dialog. It then builds MainActivity from that intent and waits until
 * its four loaders have gone. freshProcess clears singleton instances by reflection so that the
 * next start begins as a new process would. PlayServicesMap is a Robolectric shadow for the map
 * fragment, and visibleTexts gives tests the texts on screen.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Host side of a start: launches the manifest's launcher screen, runs the main looper while the
 * app's own threads talk to the backend, and opens the screen the splash hands on to. It does
 * nothing the app does itself.
 */
final class AppHost {

    /**
     * What Google Play services does for a map fragment (robolectric.properties names it): once
     * the main looper runs, hands the app's callback a map, whose delegate is the stand-in.
     */
    @org.robolectric.annotation.Implements(com.google.android.gms.maps.MapFragment.class)
    public static class PlayServicesMap {
        /** The stand-in behind the map handed over last. */
        static GoogleMapStandIn handed;

        @org.robolectric.annotation.Implementation
        protected void getMapAsync(final com.google.android.gms.maps.OnMapReadyCallback callback) {
            // The map is handed over from a message posted to the main looper, so onMapReady runs
            // only when the test idles the looper and never inside getMapAsync itself.
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                // create fills the one-element array with the object behind the map, and handed
                // keeps it so tests can reach it.
                GoogleMapStandIn[] map = new GoogleMapStandIn[1];
                com.google.android.gms.maps.GoogleMap googleMap = GoogleMapStandIn.create(map);
                handed = map[0];
                callback.onMapReady(googleMap);
            });
        }
    }

    /** The dialog the splash screen shows, when it stops on one. */
    AlertDialog dialog;

    /** Forgets the signed-in user and the app's other sessions, as a new app process would. */
    static void freshProcess() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{UserManager.class, SubscriptionManager.class, TrainingSession2.class,
                GeonauteSession.class, SessionManager.class}) {
            // Every listed class must declare a static field named instance, or getDeclaredField
            // throws NoSuchFieldException, which the throws clause passes on. setAccessible lets a
            // private field be reset, and the null target means a static field.
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper in short steps, as a device does, until done says so or 20 s have passed. */
    static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline uses the wall clock because the app's threads run in real time. On a
        // timeout the method just returns, so callers check the state themselves.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Five milliseconds of looper time and then one real millisecond of sleep, so
            // background threads get to run between steps.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
    }

    /**
     * Runs the app's AsyncTasks one after another, as AsyncTask.execute does, and starts each one
     * from the main looper once it has handled what the one before posted: on a device an answer
     * from the server takes longer than the main thread needs for the last one, here the main
     * thread is the slower.
     */
    /** The app's AsyncTasks since the last start. */
    static SerialTasks tasks;

    /**
     * running is true from the moment a task is taken until next finds the queue empty. Every
     * method is synchronized because execute may be called on any thread while next runs on the
     * main looper.
     */
    static final class SerialTasks implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean running;

        /** Whether every task handed over, and each one its results started, has run. */
        synchronized boolean idle() {
            return !running;
        }

        @Override
        public synchronized void execute(Runnable task) {
            tasks.add(task);
            // While a task is running, a new one only waits in the queue; the running one's chain
            // starts it.
            if (!running) {
                next();
            }
        }

        private synchronized void next() {
            Runnable task = tasks.poll();
            running = task != null;
            if (task != null) {
                // Each task gets its own thread. next is posted only after run returns, so
                // whatever the task posted to the main looper, such as its results, is handled
                // before the following task starts. Because the post is in finally, a task that
                // throws does not stall the queue.
                new Thread(() -> {
                    try {
                        task.run();
                    } finally {
                        main.post(this::next);
                    }
                }).start();
            }
        }
    }

    /**
     * Starts SplashScreenActivity and returns the MainActivity it starts, built from its intent;
     * null when the splash stops on a dialog instead (kept in dialog).
     */
    MainActivity start() throws InterruptedException {
        // Each start installs a new executor and keeps it in tasks, so idle reflects only this
        // start's tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks = new SerialTasks());
        final Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is saved the moment it is
        // seen. The loop then stops, because the condition is true.
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        // With no intent the splash stopped on a dialog, or the 20 s ran out, in which case dialog
        // is null as well.
        if (next[0] == null) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            return null;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Waits for a MainActivity that has not been destroyed and whose home screen has loaded.
        runUntil(() -> false == main.isDestroyed() && loaded(main));
        return main;
    }

    /** The home screen has had its four lists answered (each loader gone). */
    private static boolean loaded(MainActivity main) {
        return !visibleTexts(main.getWindow().getDecorView()).isEmpty()
                && main.findViewById(R.id.llRecommendedVideosLoader) != null
                && main.findViewById(R.id.llRecommendedVideosLoader).getVisibility() != View.VISIBLE
                && main.findViewById(R.id.llFeaturedLoader).getVisibility() != View.VISIBLE
                && main.findViewById(R.id.llPublicPlaylistsLoader).getVisibility() != View.VISIBLE
                && main.findViewById(R.id.llAllVideosLoader).getVisibility() != View.VISIBLE;
    }

    /** The texts a user sees on the screen, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Skips views that are not shown and drawer panes that are closed. Drawer panes are
        // DrawerLayout children with a non-zero gravity, while the content child has gravity 0 and
        // is always walked.
        if (!view.isShown() || view.getParent() instanceof DrawerLayout
                && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0
                && !((DrawerLayout) view.getParent()).isDrawerVisible(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
