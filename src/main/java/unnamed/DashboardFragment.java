/*
 * Hosts a training dashboard that pairs video values with the rider's own values, one text view
 * per metric. The view tree is inflated once and kept in rootView. Its text views are public so
 * DashboardFragment$1 to $3 can write into them, using speedUnit, cadenceUnit and displayMode as
 * they do. onAttach must run before onCreateView, since the activity it stores is used to load
 * fonts. Top padding can be changed at any time through setPaddingTop.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


public class DashboardFragment extends Fragment {
	
	private static final String TAG = DashboardFragment.class.getSimpleName();

	private AppConfig config = AppConfig.getInstance();
	public Activity activity = null;
	public TextView titleVideo = null;
	public TextView titleMe = null;
	public TextView titleSpeed = null;
	public TextView titleLength = null;
	public TextView titlePower = null;
	public TextView titleCadence = null;
	public TextView titleHeartRate = null;
	public TextView titleSlope = null;
	public TextView videoCadence = null;
	public TextView videoHeartRate = null;
	public TextView videoLength = null;
	public TextView videoPower = null;
	public TextView videoSlope = null;
	public TextView videoSpeed = null;
	public TextView userCadence = null;
	public TextView userHeartRate = null;
	public TextView userLength = null;
	public TextView userPower = null;
	public TextView userSlope = null;
	public TextView userSpeed = null;

	/**
	 * Appended to cadence values after a space, e.g. "90 rpm".
	 */
	public String cadenceUnit = "rpm";
	/**
	 * Appended to speed values with no space between, e.g. "25km/h".
	 */
	public String speedUnit = "km/h";
	public View rootView = null;
	
	// Padding of the dashboard scroll view
	public int paddingTop = 0;
	public int paddingBottom = 0;

	public ScrollView scrollView = null;
	
	// Showcase mode
	public TrainingController.TrainingMode displayMode = TrainingController.TrainingMode.DEFAULT;
	public int displayModeIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The inflated tree is kept for the fragment's lifetime, so a later call returns the same
		// views with fonts already applied instead of inflating and looking them up again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
			
			scrollView = (ScrollView) rootView.findViewById(R.id.layoutDashboard);
			scrollView.setPadding(0, paddingTop, 0, paddingBottom);
			scrollView.setBackgroundColor(getResources().getColor(R.color.primaryColor));

			titleVideo = (TextView) rootView.findViewById(R.id.textViewTitleVideo);
			titleMe = (TextView) rootView.findViewById(R.id.textViewTitleMe);
			titleSpeed = (TextView) rootView.findViewById(R.id.textViewTitleSpeed);
			titleLength = (TextView) rootView.findViewById(R.id.textViewTitleLength);
			titlePower = (TextView) rootView.findViewById(R.id.textViewTitlePower);
			titleCadence = (TextView) rootView.findViewById(R.id.textViewTitleCadence);
			titleHeartRate = (TextView) rootView.findViewById(R.id.textViewTitleHeartRate);
			titleSlope = (TextView) rootView.findViewById(R.id.textViewTitleSlope);
			videoCadence = (TextView) rootView.findViewById(R.id.videoCadence);
			videoHeartRate = (TextView) rootView.findViewById(R.id.videoHeartRate);
			videoLength = (TextView) rootView.findViewById(R.id.videoLength);
			videoPower = (TextView) rootView.findViewById(R.id.videoPower);
			videoSlope = (TextView) rootView.findViewById(R.id.videoSlope);
			videoSpeed = (TextView) rootView.findViewById(R.id.videoSpeed);
			userCadence = (TextView) rootView.findViewById(R.id.userCadence);
			userHeartRate = (TextView) rootView.findViewById(R.id.userHeartRate);
			userLength = (TextView) rootView.findViewById(R.id.userLength);
			userPower = (TextView) rootView.findViewById(R.id.userPower);
			userSlope = (TextView) rootView.findViewById(R.id.userSlope);
			userSpeed = (TextView) rootView.findViewById(R.id.userSpeed);

			// Set fonts
			List<View> items = new ArrayList<View>();
			items.add(userCadence);
			items.add(userHeartRate);
			items.add(userLength);
			items.add(userPower);
			items.add(userSlope);
			items.add(userSpeed);
			
			items.add(videoCadence);
			items.add(videoHeartRate);
			items.add(videoLength);
			items.add(videoPower);
			items.add(videoSlope);
			items.add(videoSpeed);
			FontUtils.applyFont(activity, items, "fonts/NexaLight.ttf");
			items = new ArrayList<View>();
			items.add(titleVideo);
			items.add(titleMe);
			// findViewById returns null when the layout lacks a view, so the six metric titles are
			// added only when titleSpeed is present; the two column titles are always added.
			if (titleSpeed != null) {
				items.add(titleSpeed);
				items.add(titleLength);
				items.add(titlePower);
				items.add(titleCadence);
				items.add(titleHeartRate);
				items.add(titleSlope);
			}
			FontUtils.applyFont(activity, items, "fonts/NexaBold.ttf");
		}

		return rootView;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
	
	/**
	 * Stores the new top padding and resets the bottom to 0; before onCreateView has built
	 * scrollView the values are only kept, and they are applied when it is built.
	 */
	public final void setPaddingTop (int paddingTop) {
	    this.paddingTop = paddingTop;
	    this.paddingBottom = 0;
	    if (scrollView != null) {
			scrollView.setPadding(0, this.paddingTop, 0, this.paddingBottom);
	    }
	}
}
