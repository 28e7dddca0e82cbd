/*
 * Shows a hint popup under the manageProfile view while no profile is selected, and dismisses it
 * once one is. scheduleUpdate() posts a task that finds the anchor and stores its screen position,
 * or (0, 0) when it is missing. The task then adds a global-layout listener that keeps the
 * position current and repositions a showing popup, and calls updatePopup(). Placement and the
 * one-second delayed show match the Bluetooth popup. This popup, however, enables outside touches
 * and is not scheduled once the activity is finishing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.jalrilia.trainingapps.helper.MainActivity;

public final class ProfilePopup {
    private TrainingSession2 settings;

    View anchorView;
    Context context;

    public PopupWindow popup;
    Point anchorLocation;

    int yOffset;

    int popupWidth;

    public ProfilePopup(final Context context) {
        anchorView = null;
        settings = TrainingSession2.getInstance();
        
        yOffset = -5;
        popupWidth = 0;
        popup = null;
        anchorLocation = null;

        this.context = context;
    }

    public final void scheduleUpdate() {
    	// new Handler() binds to the calling thread's Looper, so the caller's thread must have
    	// one. The anchor lookup then runs later on that looper rather than inside the caller.
    	final Handler mHandler = new Handler();
    	mHandler.post(new Runnable() {
    		public final void run() {
    	        anchorView = ((Activity)context).findViewById(AppResources.ViewIds.manageProfile);
    	        final int[] location = new int[2];
    	        anchorLocation = new Point();
    	        if (anchorView != null) {
    	            anchorView.getLocationOnScreen(location);
    	            anchorLocation.x = location[0];
    	            anchorLocation.y = location[1];
    	        } else {
    	            anchorLocation.x = 0;
    	            anchorLocation.y = 0;
    	        }

    	        // Each call to scheduleUpdate() adds another layout listener to the anchor; none
    	        // is removed here.
    	        if (anchorView != null) {
    	            anchorView.getViewTreeObserver().addOnGlobalLayoutListener(
    	                    new ViewTreeObserver.OnGlobalLayoutListener() {
    	                        @Override
    	                        public final void onGlobalLayout() {
    	                            final int[] location = new int[2];
    	                            anchorLocation = new Point();
    	                            if (anchorView != null) {
    	                                anchorView.getLocationOnScreen(location);
    	                                anchorLocation.x = location[0];
    	                                anchorLocation.y = location[1];
    	                            } else {
    	                                anchorLocation.x = 0;
    	                                anchorLocation.y = 0;
    	                            }

    	                            // Layout passes act only on a popup that is already showing,
    	                            // so they can move or dismiss it but never create it.
    	                            if (popup != null && popup.isShowing())
    	                                updatePopup();
    	                        }
    	                    });

    	            updatePopup();
    	        }

    		}});
        
    }
    
    public final void updatePopup() {
        // Visibility depends on nothing but whether a profile is selected.
        final boolean show = !settings.isProfileSelected();

        if (show) {
            if (anchorView != null) {
                // No anchor means nothing is created; a hidden popup is rebuilt rather than
                // reshown.
                if (popup == null)
                    createPopup();
                else if (popup.isShowing())
                    popup.update(anchorLocation.x + anchorView.getWidth() / 2 - popupWidth / 2,
                            anchorLocation.y + anchorView.getHeight() + yOffset, popup.getWidth(), popup.getHeight());
                else
                    createPopup();
            }
        } else if (popup != null && popup.isShowing())
            popup.dismiss();
    }

    private void createPopup() {

    	final LinearLayout viewGroup = (LinearLayout)((Activity)context).findViewById(AppResources.ViewIds.popup);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(AppResources.LayoutIds.popup_no_profile, viewGroup);
        // The natural width measured here centres the popup: x = anchor x + anchor width / 2 -
        // popupWidth / 2.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWidth = popupView.getMeasuredWidth();
        popup = new PopupWindow(context);
        popup.setContentView(popupView);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A finishing activity gets no delayed show, so showAtLocation is not reached for a window
        // that is going away.
        if (!((MainActivity)context).isFinishing()){
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // These conditions are checked again after the delay because the activity may
                    // have paused or the anchor may have changed. A zero coordinate makes the
                    // product 0 and skips the show.
                    if (((MainActivity)context).resumed
                            && anchorView != null
                            && anchorView.getVisibility() == View.VISIBLE
                            && anchorLocation.x * anchorLocation.y > 0) {
                        popup.showAtLocation(popupView, 0,
                                anchorLocation.x + anchorView.getWidth() / 2 - popupWidth / 2,
                                anchorLocation.y + anchorView.getHeight() + yOffset);
                    }
                }
            }, 1000);
        }
    }
}
