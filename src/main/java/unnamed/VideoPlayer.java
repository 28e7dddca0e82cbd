/*
 * Keeps a bonus total in step with the workout controller, and drives both the on-screen pop-up
 * and a second-screen Presentation. The constructor registers a MediaRouter callback for live
 * video routes and places the presentation at once. updatePresentation can run again to follow
 * route changes, and release unregisters the callback and dismisses the presentation. update
 * compares controller.totalBonus with the last total it saw. On a rise it queues flash, milestone
 * and delayed reset tasks on the main looper and adds a KinoBonusView to popupParent.
 * BonusTracker's onCreate fills the player's counter, message and progress views.
 */
package unnamed;

import android.animation.Animator;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinos bonus tracker of the ride screen. Each finished step's bonus pops the bonus icon up
 * over the video. When MediaRouter selects a display for live video, a second screen (BonusTracker)
 * shows the video with the kinos counter, which flashes for a second on each bonus, and the
 * milestone message.
 */
public final class VideoPlayer {
	static final String TAG = VideoPlayer.class.getSimpleName();

	public final Context activity;
	public final ActivityMode controller;
	public TextView counterView, messageView, subtitleView;
	public ProgressBar progressBar;
	public final List<TextView> bonusViews = new ArrayList<TextView>();
	public int lastCount;
	public WorkoutListener messageListener;
	/** Told when the second screen's surface comes and goes. */
	public SurfaceListener surfaceListener;
	/** The ride screen's layout the bonus pop-up is shown in. */
	public FrameLayout popupParent;
	public BonusTracker presentation;
	private final MediaRouter router;
	private final RouteCallback routeCallback = new RouteCallback(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The total seen at the previous update; it starts at 0, so the first update with any bonus
	 * counts as a rise.
	 */
	private int lastBonus;

	public VideoPlayer(Activity activity, ActivityMode controller) {
		this.activity = activity;
		this.controller = controller;
		router = (MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
		router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
		// Shows the presentation at once if a live video display is already selected, before any
		// route change.
		updatePresentation();
	}

	public final void release() {
		router.removeCallback(routeCallback);
		if (presentation != null) {
			presentation.dismiss();
			// Clearing the field makes update skip the second-screen tasks afterwards.
			presentation = null;
		}
	}

	/**
	 * Shows the second screen on the live video route's presentation display, moves it when that
	 * display changes and closes it when there is none.
	 */
	public final void updatePresentation() {
		MediaRouter.RouteInfo route = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		Display display = route != null ? route.getPresentationDisplay() : null;
		// Compares Display identity; any other Display, or none, dismisses the current
		// presentation.
		if (presentation != null && presentation.getDisplay() != display) {
			presentation.dismiss();
			presentation = null;
		}
		// Also runs after the dismissal above, so a changed display gets a fresh presentation on
		// the new one.
		if (presentation == null && display != null) {
			presentation = new BonusTracker(this, display);
			// Copies the current surfaceListener; a later change reaches this presentation only
			// when a surface event rereads it.
			presentation.callback = surfaceListener;
			presentation.show();
		}
	}

	/**
	 * Called on the UI thread after each tracker update. A bonus booked since the last call pops
	 * up the bonus icon, and on the second screen flashes the counter and shows the milestone.
	 */
	public final void update() {
		// Reads the total once, so the second-screen check and the pop-up check use the same
		// value.
		int bonus = controller.totalBonus;
		if (presentation != null) {
			// Progress is refreshed on every update, bonus or not.
			handler.post(new BonusProgressTask(presentation));
			if (bonus > lastBonus) {
				// These tasks are posted to the main looper, so they run after this call returns,
				// in posting order, with the reset one second later.
				handler.post(new BonusFlashTask(presentation));
				handler.post(new BonusMilestoneTask(presentation, messageView, controller.lastStepBonus));
				handler.postDelayed(new BonusResetTask(presentation), 1000);
			}
		}
		// The pop-up needs popupParent; without it, only the second screen reacts.
		if (bonus > lastBonus && popupParent != null) {
			final KinoBonusView popup = new KinoBonusView(activity);
			popup.bonusCount = controller.lastStepBonus;
			popup.bonusTotal = bonus;
			// Density scales the rise: on a density-2 screen the icon moves up 100 pixels.
			popup.slideDistance = activity.getResources().getDisplayMetrics().density;
			popup.callback = new PopupDismissListener() {
				@Override
				public void onDismiss() {
					// The pop-up removes itself from the same parent it was added to.
					popup.remove(popupParent);
				}
			};
			popupParent.addView(popup.rootView);
			// Fades the icon in while it rises, then KinoPopupAnimationListener slides it away.
			popup.bonusIcon.animate().alpha(1f).translationY(-50 * popup.slideDistance).setDuration(600)
					.setListener(new KinoPopupAnimationListener(popup));
		}
		// Updated even when there is no presentation or parent, so a rise seen then is not shown
		// later; if the total drops, the next rise counts from the lower value.
		lastBonus = bonus;
	}

	/**
	 * The second screen: the video surface, the kinos counter, the progress bar and the milestone
	 * message.
	 */
	public static final class BonusTracker extends Presentation {
		final VideoPlayer player;
		SurfaceListener callback;
		SurfaceHolder surfaceHolder;

		BonusTracker(VideoPlayer player, Display display) {
			super(player.activity, display);
			this.player = player;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.video_presentation);
			// Writes the presentation's views into the player's shared fields; update passes
			// messageView to the milestone task.
			player.counterView = (TextView) findViewById(R.id.presentationKinos);
			player.messageView = (TextView) findViewById(R.id.presentationMessage);
			player.progressBar = (ProgressBar) findViewById(R.id.presentationProgress);
			player.bonusViews.add(player.messageView);
			surfaceHolder = ((SurfaceView) findViewById(R.id.presentationSurface)).getHolder();
			// Each surface event rereads player.surfaceListener, so a listener set after show
			// takes effect at the next surface event.
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					callback = player.surfaceListener;
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					callback = player.surfaceListener;
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					callback = player.surfaceListener;
				}
			});
			surfaceHolder.addCallback(new BonusSurfaceCallback(this));
		}
	}
}
