/*
 * Binds a drawer of video filters to a VideoFilter and keeps the two in step. The constructor
 * creates filterSettings, then createFilterViews builds one FilterItem per control and wires it to
 * its row, and loadPreferences restores saved values into filterSettings and the widgets; that
 * order matters because loadPreferences uses the seekBar and rangeBar references createFilterViews
 * assigns. Single seek bars write through setFilterProgress, the climb category range bar through
 * setFilterRange, and clicks go through onFilterDrawerClick. Seek bar release, range drag end and
 * most clicks ask the shown VideoListFragment to reload.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrilia.trainingapps.helper.CustomDrawerLayout;
import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.filters.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

public final class FilterPanel {
    /**
     * Shared configuration; its tilesUrl string decides which filter rows and the segments section
     * are shown.
     */
    AppConfig settings = AppConfig.getInstance();
    private List<View> viewList = new ArrayList<>();
    /**
     * Filters driven by a single-value SeekBar; each item's id is both its row layout id in the
     * drawer and the key used by setFilterProgress.
     */
    private List<FilterItem> filterItems = new ArrayList<>();
    /**
     * Filters driven by a two-thumb RangeSeekBar; only the climb category is added here, and
     * setFilterRange is its write path.
     */
    private List<FilterItem> categoryFilterItems = new ArrayList<>();
    /**
     * Each id names both the drawer row to look up and the branch taken in setFilterRange and
     * setFilterProgress, so a new filter touches this list, createFilterViews and both
     * dispatchers.
     */
    private int durationSeekbarId = R.id.durationSeekbar;
    private int distanceSeekbarId = R.id.distanceSeekbar;
    private int speedSeekbarId = R.id.speedSeekbar;
    private int slopeSeekbarId = R.id.slopeSeekbar;
    private int slopeMetersSeekbarId = R.id.slopeMetersSeekbar;
    private int kinosSeekbarId = R.id.seekbar_kinos;
    private int avgWattsSeekbarId = R.id.seekbar_avg_watts;
    int climbCategorySeekbarId = R.id.climbCategorySeekbar;
    private Button removeButton;
    private Button mostRecentButton;
    private Button mostPopularButton;
    private Button mostViewedButton;
    private Button closeButton;
    private LinearLayout stravaLayout;
    private LinearLayout sortLayout;
    public CustomDrawerLayout drawerLayout;
    public LinearLayout drawerView;
    Activity activity;
    /**
     * Filter state written by every listener in this panel and public for other code to read.
     */
    public VideoFilter filterSettings;

    /**
     * view must contain every id looked up here and in createFilterViews; a missing one leaves a
     * null that throws a NullPointerException once used.
     */
    public FilterPanel(CustomDrawerLayout drawer, LinearLayout view, Activity activity, String prefs) {
        removeButton = (Button) view.findViewById(R.id.filtersRemoveButton);
        mostRecentButton = (Button) view.findViewById(R.id.filterMostRecentButton);
        mostPopularButton = (Button) view.findViewById(R.id.filterMostPopularButton);
        mostViewedButton = (Button) view.findViewById(R.id.filterMostViewedButton);
        closeButton = (Button) view.findViewById(R.id.closeFiltersButton);
        stravaLayout = (LinearLayout) view.findViewById(R.id.includeStravaView);
        // The segments section is kept only when tilesUrl is exactly trainer; a null tilesUrl
        // would throw here.
        if (!settings.tilesUrl.equals("trainer"))
            stravaLayout.setVisibility(View.GONE);
        sortLayout = (LinearLayout) view.findViewById(R.id.filterSort);
        drawerLayout = drawer;
        drawerView = view;
        this.activity = activity;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.END);
        // unlocked
        drawerLayout.setDrawerLockMode(0);
        drawerLayout.setContentTouchEvent(false);
        // filterSettings must exist before createFilterViews, which already writes starting values
        // into it, and loadPreferences then overwrites those values from storage.
        filterSettings = new VideoFilter(activity, prefs);
        createFilterViews();
        loadPreferences();
    }

    /**
     * Besides returning the count, enables the remove button only while at least one filter is
     * counted.
     */
    public final int getFilterCount() {
        if (filterSettings.countFilters() > 0)
            removeButton.setEnabled(true);
        else
            removeButton.setEnabled(false);
        return filterSettings.countFilters();
    }

    /**
     * Opens the drawer when hidden and hides it when shown, judged on drawerView.
     */
    public final void toggleFilterDrawer() {
        if (CustomDrawerLayout.isDrawerShown(drawerView))
            drawerLayout.hideDrawer(drawerView);
        else
            drawerLayout.showDrawer(drawerView);
    }

    /**
     * Works in two phases: it first fills filterItems and categoryFilterItems with bounds, step,
     * title and icon, then binds each item to its row inside drawerView. The TextViews created in
     * the first phase are placeholders that the binding loops replace with the row's own
     * textViewMin and textViewMax.
     */
    private void createFilterViews() {
        Resources res = activity.getResources();
        int step;
        FilterItem item = new FilterItem();
        item.id = durationSeekbarId;
        item.minValue = 0;
        item.maxValue = 300;
        item.title = res.getString(R.string.Text_Title_Duration_Filter);
        item.icon = res.getDrawable(R.drawable.picto_duration);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        step = 5;
        item.step = step;
        filterItems.add(item);
        item = new FilterItem();
        item.id = distanceSeekbarId;
        item.minValue = 0;
        item.maxValue = 300;
        item.title = res.getString(R.string.Text_Title_Distance_Filter);
        item.icon = res.getDrawable(R.drawable.picto_distance);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        step = 5;
        item.step = step;
        filterItems.add(item);
        item = new FilterItem();
        item.id = speedSeekbarId;
        item.minValue = 0;
        item.maxValue = 70;
        item.title = res.getString(R.string.Text_Title_Speed_Filter);
        item.icon = res.getDrawable(R.drawable.picto_speed);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        step = 5;
        item.step = step;
        filterItems.add(item);
        item = new FilterItem();
        item.id = slopeSeekbarId;
        item.minValue = 0;
        item.maxValue = 15;
        item.title = res.getString(R.string.Text_Title_Slope_Filter);
        item.icon = res.getDrawable(R.drawable.picto_slope);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        step = 1;
        item.step = step;
        // Slope and slope meters use opposite visibility tests, so for any tilesUrl exactly one of
        // the two rows is shown.
        if (settings.tilesUrl.equals("trainer") || settings.tilesUrl.equals("btwinTraining"))
            item.visible = false;
        filterItems.add(item);
        item = new FilterItem();
        item.id = slopeMetersSeekbarId;
        item.minValue = 0;
        item.maxValue = 5000;
        item.title = res.getString(R.string.Text_Title_SlopeMeters_Filter);
        item.icon = res.getDrawable(R.drawable.picto_slope);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        item.step = 50;
        if (settings.tilesUrl.equals("trainer") || settings.tilesUrl.equals("btwinTraining"))
            item.visible = true;
        else
            item.visible = false;
        filterItems.add(item);
        // Kinos and average watts keep the default visible true, so their rows show for every
        // tilesUrl.
        item = new FilterItem();
        item.id = kinosSeekbarId;
        item.minValue = 0;
        item.maxValue = 5000;
        item.title = res.getString(R.string.kinos_capitalized);
        item.icon = res.getDrawable(R.drawable.kino_icon_bw_24dp);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        item.step = 100;
        filterItems.add(item);
        item = new FilterItem();
        item.id = avgWattsSeekbarId;
        item.minValue = 0;
        item.maxValue = 800;
        item.title = res.getString(R.string.avg_watts_capitalized);
        item.icon = res.getDrawable(R.drawable.watt_icon_bw_24dp);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        item.step = 50;
        filterItems.add(item);
        // The climb category sets no step, so it stays 0; its labels use the category mapping
        // below rather than getDisplayMin and getDisplayMax.
        item = new FilterItem();
        item.id = climbCategorySeekbarId;
        item.minValue = 0;
        item.maxValue = 5;
        item.title = res.getString(R.string.video_filter_col_category);
        item.icon = res.getDrawable(R.drawable.picto_slope);
        item.minText = new TextView(activity);
        item.maxText = new TextView(activity);
        if (!settings.tilesUrl.equals("trainer"))
            item.visible = false;
        categoryFilterItems.add(item);
        // Each row must contain textViewMin, textViewMax, title, picto and sbValues. Starting
        // labels come from value 0, e.g. duration with step 5 and range 0..300 shows 0 and 300.
        for (int i = 0; i < filterItems.size(); i++) {
            final FilterItem filterItem = filterItems.get(i);
            final LinearLayout layout = (LinearLayout) drawerView.findViewById(filterItem.id);
            final TextView text_view_min = (TextView) layout.findViewById(R.id.textViewMin);
            final TextView text_view_max = (TextView) layout.findViewById(R.id.textViewMax);
            final TextView title = (TextView) layout.findViewById(R.id.title);
            final ImageView picto = (ImageView) layout.findViewById(R.id.picto);
            filterItem.minText = text_view_min;
            filterItem.maxText = text_view_max;
            title.setText(filterItem.title);
            picto.setImageDrawable(filterItem.icon);
            text_view_min.setText(String.valueOf(filterItem.getDisplayMin()));
            text_view_max.setText(String.valueOf(filterItem.getDisplayMax()));
            // Pushes the starting value 0 into filterSettings; loadPreferences replaces it later.
            setFilterProgress(filterItem.id, filterItem.value);
            SeekBar seekbar = (SeekBar) layout.findViewById(R.id.sbValues);
            // Returning false leaves the touch to the SeekBar itself. Reloading only on ACTION_UP
            // refreshes the list once per release rather than on every progress step.
            seekbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                        // locked open while dragging
                        drawerLayout.setDrawerLockMode(2);
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        drawerLayout.setDrawerLockMode(0);
                        if (activity instanceof MainActivity)
                            if (((MainActivity) activity).currentFragment() instanceof VideoListFragment)
                                ((VideoListFragment) ((MainActivity) activity).currentFragment()).reloadIfAdded();
                    }
                    return false;
                }
            });
            // SeekBar also calls this when setProgress changes the value from code, so
            // loadPreferences passes through here too; the fromUser flag is ignored. value is
            // updated first because both labels are derived from it.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    filterItem.value = progress;
                    filterItem.minText.setText(String.valueOf(filterItem.getDisplayMin()));
                    filterItem.maxText.setText(String.valueOf(filterItem.getDisplayMax()));
                    setFilterProgress(filterItem.id, seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The bar runs from 0 to maxValue; minValue is not applied to the SeekBar itself.
            seekbar.setMax(filterItem.maxValue);
            // Hidden rows are still bound and still write to filterSettings; they are only taken
            // out of the layout.
            if (!filterItem.visible)
                layout.setVisibility(View.GONE);
            // Kept so loadPreferences can set the restored progress.
            filterItem.seekBar = seekbar;
        }
        // Each range row must also contain a ViewGroup with id layout, into which the RangeSeekBar
        // is added from code.
        for (int i = 0; i < categoryFilterItems.size(); i++) {
            final FilterItem filterItem = categoryFilterItems.get(i);
            final LinearLayout layout = (LinearLayout) drawerView.findViewById(filterItem.id);
            final ViewGroup myViewGroup = (ViewGroup) layout.findViewById(R.id.layout);
            final TextView text_view_min = (TextView) layout.findViewById(R.id.textViewMin);
            final TextView text_view_max = (TextView) layout.findViewById(R.id.textViewMax);
            final TextView title = (TextView) layout.findViewById(R.id.title);
            final ImageView picto = (ImageView) layout.findViewById(R.id.picto);
            filterItem.minText = text_view_min;
            filterItem.maxText = text_view_max;
            title.setText(filterItem.title);
            picto.setImageDrawable(filterItem.icon);
            // Category labels show 0 as NC, 5 as HC and any other value v as 5 - v, so 2 shows as
            // 3 and 4 as 1; with bounds 0..5 the row starts as NC and HC.
            String min = String.valueOf(filterItem.minValue);
            if (filterItem.id == climbCategorySeekbarId)
                min = filterItem.minValue == 0 ? "NC" : filterItem.minValue == 5 ? "HC" : String.valueOf(5 - filterItem.minValue);
            filterItem.minText.setText(min);
            String max = String.valueOf(filterItem.maxValue);
            if (filterItem.id == climbCategorySeekbarId)
                max = filterItem.maxValue == 5 ? "HC" : filterItem.maxValue == 0 ? "NC" : String.valueOf(5 - filterItem.maxValue);
            filterItem.maxText.setText(max);
            // reset true also stores the upper bound, here 5, as climbCategoryLimit.
            setFilterRange(filterItem.id, filterItem.minValue, filterItem.maxValue, true);
            RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<>(filterItem.minValue, filterItem.maxValue, activity);
            // With notification while dragging, onRangeSeekBarValuesChanged updates labels and
            // filterSettings live, while the list reload waits for onRangeSeekBarStopTracking.
            rangeSeekBar.setNotifyWhileDragging(true);
            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onRangeSeekBarStopTracking(Object minValue, Object maxValue) {
                    Integer min = (Integer) minValue;
                    Integer max = (Integer) maxValue;
                    new StringBuilder("onRangeSeekBarStopTracking min is ").append(min).append(" max is ").append(max);
                    updateLabels(min, max);
                    // updateLabels has already stored the range; this writes it again just before
                    // the reload.
                    setFilterRange(filterItem.id, min, max, false);
                    if (activity instanceof MainActivity)
                        if (((MainActivity) activity).currentFragment() instanceof VideoListFragment)
                            ((VideoListFragment) ((MainActivity) activity).currentFragment()).reloadIfAdded();
                }

                @Override
                public void onRangeSeekBarValuesChanged(Object minValue, Object maxValue) {
                    updateLabels((Integer) minValue, (Integer) maxValue);
                }

                // Uses the same NC/HC mapping as the starting labels and also writes the range, so
                // both the drag and the stop callbacks leave filterSettings current.
                private void updateLabels(Integer min, Integer max) {
                    String rangeMin = String.valueOf(min);
                    if (filterItem.id == climbCategorySeekbarId)
                        rangeMin = min == 0 ? "NC" : min == 5 ? "HC" : String.valueOf(5 - min);
                    filterItem.minText.setText(rangeMin);
                    String rangeMax = String.valueOf(max);
                    if (filterItem.id == climbCategorySeekbarId)
                        rangeMax = max == 5 ? "HC" : max == 0 ? "NC" : String.valueOf(5 - max);
                    filterItem.maxText.setText(rangeMax);
                    new StringBuilder("min is ").append(min).append(" max is ").append(max);
                    setFilterRange(filterItem.id, min, max, false);
                }
            });
            if (!filterItem.visible)
                layout.setVisibility(View.GONE);
            // Stored for loadPreferences, then added to the row's container.
            filterItem.rangeBar = rangeSeekBar;
            myViewGroup.addView(rangeSeekBar);
        }
    }

    /**
     * Dispatches on id to the matching pair of bounds in filterSettings. In this class only the
     * climb category call in createFilterViews passes reset true; the others pass false. Duration
     * and distance limits are stored multiplied by secondsPerMinute and metersPerKm, the others in
     * slider units. kinosSeekbarId and avgWattsSeekbarId have no branch and are ignored.
     */
    private void setFilterRange(int id, int min, int max, boolean reset) {
        if (id == durationSeekbarId) {
            filterSettings.setMinDuration(min);
            filterSettings.setMaxDuration(max);
            if (reset)
                filterSettings.maxDurationLimit = max * filterSettings.secondsPerMinute;
        } else if (id == distanceSeekbarId) {
            filterSettings.setMinDistance(min);
            filterSettings.setMaxDistance(max);
            if (reset)
                filterSettings.maxDistanceLimit = max * filterSettings.metersPerKm;
        } else if (id == speedSeekbarId) {
            filterSettings.minSpeed = min;
            filterSettings.maxSpeed = max;
            if (reset)
                filterSettings.maxSpeedLimit = max;
        } else if (id == slopeSeekbarId) {
            filterSettings.minSlope = min;
            filterSettings.maxSlope = max;
            if (reset)
                filterSettings.maxSlopeLimit = max;
        } else if (id == slopeMetersSeekbarId) {
            filterSettings.minKinos = min;
            filterSettings.maxKinos = max;
            if (reset)
                filterSettings.maxSlopeMetersLimit = max;
        } else if (id == climbCategorySeekbarId) {
            filterSettings.climbCategoryLow = min;
            filterSettings.climbCategoryHigh = max;
            if (reset)
                filterSettings.climbCategoryLimit = max;
        }
    }

    /**
     * Writes a single-value filter into filterSettings, duration and distance through their
     * setters and the others as plain fields. The climb category id has no branch, so range
     * filters never change here.
     */
    final void setFilterProgress(int progressId, int progressValue) {
        if (progressId == durationSeekbarId)
            filterSettings.setDuration(progressValue);
        else if (progressId == distanceSeekbarId)
            filterSettings.setDistance(progressValue);
        else if (progressId == speedSeekbarId)
            filterSettings.speed = progressValue;
        else if (progressId == slopeSeekbarId)
            filterSettings.slope = progressValue;
        else if (progressId == slopeMetersSeekbarId)
            filterSettings.slopeMeters = progressValue;
        else if (progressId == kinosSeekbarId)
            filterSettings.workoutLoad = progressValue;
        else if (progressId == avgWattsSeekbarId)
            filterSettings.avgPower = progressValue;
    }

    /**
     * filterCount and closeFiltersButton only open or close the drawer and skip the reload. Every
     * other id runs through the chain of independent ifs below, forces approved to true and then
     * asks for a reload.
     */
    public final void onFilterDrawerClick(View view) {
        int id = view.getId();
        if (id == R.id.filterCount)
            drawerLayout.showDrawer(drawerView);
        else if (id == R.id.closeFiltersButton)
            drawerLayout.hideDrawer(drawerView);
        else {
            // Writes defaults straight into filterSettings: maxima go back to their stored limits,
            // divided by metersPerKm and secondsPerMinute for distance and duration, minima and
            // single values go to 0, the climb category to the full 0..5 range and sorting to most
            // recent. save then stores them and loadPreferences pushes the stored values back into
            // every widget.
            if (id == R.id.filtersRemoveButton) {
                filterSettings.approved = true;
                filterSettings.camera = true;
                filterSettings.hdQuality = true;
                filterSettings.stravaSegments = false;
                filterSettings.setMaxDistance(filterSettings.maxDistanceLimit / filterSettings.metersPerKm);
                filterSettings.setMaxDuration(filterSettings.maxDurationLimit / filterSettings.secondsPerMinute);
                filterSettings.maxSlope = filterSettings.maxSlopeLimit;
                filterSettings.maxKinos = filterSettings.maxSlopeMetersLimit;
                filterSettings.maxSpeed = filterSettings.maxSpeedLimit;
                filterSettings.setMinDistance(0);
                filterSettings.setMinDuration(0);
                filterSettings.minSlope = 0;
                filterSettings.minKinos = 0;
                filterSettings.minSpeed = 0;
                filterSettings.mostPopular = false;
                filterSettings.mostRecent = true;
                filterSettings.mostViewed = false;
                filterSettings.smartphone = true;
                filterSettings.setDuration(0);
                filterSettings.setDistance(0);
                filterSettings.speed = 0;
                filterSettings.slope = 0;
                filterSettings.slopeMeters = 0;
                filterSettings.workoutLoad = 0;
                filterSettings.avgPower = 0;
                filterSettings.climbCategoryLow = 0;
                filterSettings.climbCategoryHigh = 5;
                filterSettings.save();
                loadPreferences();
            }
            // A sort button that is already selected changes nothing, so at most one sort flag is
            // set from here; the reload at the end still runs.
            if (id == R.id.filterMostRecentButton) {
                if (!view.isSelected()) {
                    filterSettings.mostRecent = true;
                    filterSettings.mostPopular = false;
                    filterSettings.mostViewed = false;
                    selectSortButton(mostRecentButton);
                }
            }
            if (id == R.id.filterMostPopularButton) {
                if (!view.isSelected()) {
                    filterSettings.mostRecent = false;
                    filterSettings.mostPopular = true;
                    filterSettings.mostViewed = false;
                    selectSortButton(mostPopularButton);
                }
            }
            if (id == R.id.filterMostViewedButton) {
                if (!view.isSelected()) {
                    filterSettings.mostRecent = false;
                    filterSettings.mostPopular = false;
                    filterSettings.mostViewed = true;
                    selectSortButton(mostViewedButton);
                }
            }
            // The clicked view must be the Switch itself, since its checked state is read by
            // casting view.
            if (id == R.id.filterHD)
                filterSettings.hdQuality = ((Switch) view).isChecked();
            filterSettings.approved = true;
            if (id == R.id.filterIncludeStravaSegments)
                filterSettings.stravaSegments = ((Switch) view).isChecked();
            // Reload happens only when the activity is a MainActivity whose current fragment is a
            // VideoListFragment; otherwise the new settings just stay in filterSettings.
            if (activity instanceof MainActivity)
                if (((MainActivity) activity).currentFragment() instanceof VideoListFragment)
                    ((VideoListFragment) ((MainActivity) activity).currentFragment()).reloadIfAdded();
        }
    }

    /**
     * Clears all three sort buttons before selecting one, so exactly one appears selected.
     */
    private void selectSortButton(Button button) {
        mostPopularButton.setSelected(false);
        mostRecentButton.setSelected(false);
        mostViewedButton.setSelected(false);
        button.setSelected(true);
    }

    /**
     * Restores filterSettings from SharedPreferences and mirrors it into every widget. Missing
     * keys default to 0 for single values, 0..5 for the climb category and most recent sorting;
     * page is reset to 1 on each load.
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = filterSettings.activity.getSharedPreferences(filterSettings.prefsName, 0);
        filterSettings.duration = sharedPreferences.getInt("Duration", 0);
        filterSettings.distance = sharedPreferences.getInt("Distance", 0);
        filterSettings.speed = sharedPreferences.getInt("Speed", 0);
        filterSettings.slope = sharedPreferences.getInt("Slope", 0);
        filterSettings.slopeMeters = sharedPreferences.getInt("SlopeMeters", 0);
        filterSettings.workoutLoad = sharedPreferences.getInt("Kinos", 0);
        filterSettings.avgPower = sharedPreferences.getInt("AvgWatts", 0);
        filterSettings.climbCategoryLow = sharedPreferences.getInt("climbCategoryLow", 0);
        filterSettings.climbCategoryHigh = sharedPreferences.getInt("climbCategoryHigh", 5);
        filterSettings.approved = true;
        filterSettings.page = 1;
        // Duration and distance are divided by secondsPerMinute and metersPerKm into slider units.
        // When a stored value is above 0 the labels show the bounds VideoFilter derives from it;
        // otherwise they show 0 and the matching limit.
        for (int i = 0; i < filterItems.size(); i++) {
            FilterItem filterItem = filterItems.get(i);
            int progress = 0;
            int min = 0;
            int max = filterItem.maxValue;
            if (filterItem.id == durationSeekbarId) {
                progress = filterSettings.duration / filterSettings.secondsPerMinute;
                if (filterSettings.duration > 0) {
                    min = filterSettings.getMinDuration() / filterSettings.secondsPerMinute;
                    max = filterSettings.getMaxDuration() / filterSettings.secondsPerMinute;
                } else
                    max = filterSettings.maxDurationLimit;
            }
            if (filterItem.id == distanceSeekbarId) {
                progress = filterSettings.distance / filterSettings.metersPerKm;
                if (filterSettings.distance > 0) {
                    min = filterSettings.getMinDistance() / filterSettings.metersPerKm;
                    max = filterSettings.getMaxDistance() / filterSettings.metersPerKm;
                } else
                    max = filterSettings.maxDistanceLimit;
            }
            if (filterItem.id == speedSeekbarId) {
                progress = filterSettings.speed;
                if (filterSettings.speed > 0) {
                    min = filterSettings.getMinSpeed();
                    max = filterSettings.getMaxSpeed();
                } else
                    max = filterSettings.maxSpeedLimit;
            }
            if (filterItem.id == slopeSeekbarId) {
                progress = filterSettings.slope;
                if (filterSettings.slope > 0) {
                    min = filterSettings.getMinSlope();
                    max = filterSettings.getMaxSlope();
                } else
                    max = filterSettings.maxSlopeLimit;
            }
            if (filterItem.id == slopeMetersSeekbarId) {
                progress = filterSettings.slopeMeters;
                if (filterSettings.slopeMeters > 0) {
                    min = filterSettings.getMinSlopeMeters();
                    max = filterSettings.getMaxSlopeMeters();
                } else
                    max = filterSettings.maxSlopeMetersLimit;
            }
            if (filterItem.id == kinosSeekbarId) {
                progress = filterSettings.workoutLoad;
                if (filterSettings.workoutLoad > 0) {
                    min = filterSettings.getMinWorkoutLoad();
                    max = filterSettings.getMaxWorkoutLoad();
                } else
                    max = filterSettings.maxWorkoutLoadLimit;
            }
            if (filterItem.id == avgWattsSeekbarId) {
                progress = filterSettings.avgPower;
                if (filterSettings.avgPower > 0) {
                    min = filterSettings.getMinAvgPower();
                    max = filterSettings.getMaxAvgPower();
                } else
                    max = filterSettings.maxAvgPowerLimit;
            }
            // setProgress triggers onProgressChanged, which writes getDisplayMin and getDisplayMax
            // labels; the two setText calls after it must stay last so the VideoFilter bounds are
            // what remains shown.
            setFilterProgress(filterItem.id, progress);
            filterItem.seekBar.setProgress(progress);
            filterItem.minText.setText(String.valueOf(min));
            filterItem.maxText.setText(String.valueOf(max));
        }
        // Pushes the stored low and high into filterSettings and the range bar, labelled with the
        // NC/HC mapping, e.g. low 1 and high 4 show as 4 and 1.
        for (int i = 0; i < categoryFilterItems.size(); i++) {
            FilterItem filterItem = categoryFilterItems.get(i);
            int min = 0;
            int max = filterItem.maxValue;
            if (filterItem.id == climbCategorySeekbarId) {
                min = filterSettings.climbCategoryLow;
                max = filterSettings.climbCategoryHigh;
            }
            setFilterRange(filterItem.id, min, max, false);
            filterItem.rangeBar.setSelectedMinValue(min);
            filterItem.rangeBar.setSelectedMaxValue(max);
            String minStr = String.valueOf(min);
            if (filterItem.id == climbCategorySeekbarId)
                minStr = min == 0 ? "NC" : min == 5 ? "HC" : String.valueOf(5 - min);
            filterItem.minText.setText(minStr);
            String maxStr = String.valueOf(max);
            if (filterItem.id == climbCategorySeekbarId)
                maxStr = max == 5 ? "HC" : max == 0 ? "NC" : String.valueOf(5 - max);
            filterItem.maxText.setText(maxStr);
        }
        // Each sort button's selection mirrors its own stored flag; most recent defaults to
        // selected.
        filterSettings.mostRecent = sharedPreferences.getBoolean("MostRecent", true);
        mostRecentButton.setSelected(filterSettings.mostRecent);
        filterSettings.mostPopular = sharedPreferences.getBoolean("MostPopular", false);
        mostPopularButton.setSelected(filterSettings.mostPopular);
        filterSettings.mostViewed = sharedPreferences.getBoolean("MostViewed", false);
        mostViewedButton.setSelected(filterSettings.mostViewed);
        filterSettings.approved = true;
        // HD defaults to on and the segments switch to off; setChecked changes the switches
        // without a click, so onFilterDrawerClick is not called here.
        filterSettings.hdQuality = sharedPreferences.getBoolean("hdQuality", true);
        Switch hdSwitch = (Switch) drawerView.findViewById(R.id.filterHD);
        hdSwitch.setChecked(filterSettings.hdQuality);
        filterSettings.stravaSegments = sharedPreferences.getBoolean("includStravaSegments", false);
        Switch stravaSwitch = (Switch) drawerView.findViewById(R.id.filterIncludeStravaSegments);
        stravaSwitch.setChecked(filterSettings.stravaSegments);
    }

    /**
     * GONE also frees the sort row's space in the layout, unlike INVISIBLE.
     */
    public final void setSortVisible(boolean visible) {
        sortLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
