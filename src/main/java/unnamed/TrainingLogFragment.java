/*
 * Shows the stored workout records of the signed-in user, or those with no user when signed out,
 * as a list that is loaded from the local database on a background task. onAttach creates the
 * database helper and binds the host's selection callback, and onActivityCreated builds the
 * adapter, the header holder and the click handlers before it starts the first LoadTask. That
 * task's onPostExecute filters the rows into the shared activities list, which LogAdapter draws. A
 * tap passes a record to the host, while a long press or a row's options area opens a dialog that
 * can open, resume or delete the record. Resume goes through VideoInfoTask into resumeCallback,
 * which starts PlayActivity, and delete goes through WorkoutLoader into resumeListener, with
 * activityResumeId linking the dialog to both callbacks. refresh hides the list and relies on a
 * one-second scheduled task, together with the showProgress and loadFinished flags, to show it
 * again.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.activity.play.PlayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrainingLogFragment extends ListFragment {

    /**
     * Created in onAttach, so it exists before any LoadTask runs, and each background load opens
     * it and closes it.
     */
    private DatabaseManager dbHelper;

    private AppConfig settings = AppConfig.getInstance();
    private UserManager user = UserManager.getInstance();
    private LinearLayout emptyView;
    private ProgressBar loader;
    private Button refreshButton;
    private ListView listView;
    private LogAdapter adapter;
    private LoadTask loadTask;

    /**
     * When false, LoadTask.onPostExecute leaves the loader and the list as they are. refresh
     * clears the flag and its delayed task sets it back after one second.
     */
    private boolean showProgress = true;
    /**
     * True between onResume and onPause. The delayed part of refresh only touches views while this
     * is set.
     */
    private boolean resumed;
    /**
     * Cleared in LoadTask.onPreExecute and set at the end of onPostExecute, so the delayed refresh
     * task can tell whether the latest load has delivered its rows.
     */
    private boolean loadFinished;

    /**
     * Filtered records that LogAdapter draws. Each load replaces it with a new list. When the
     * signed-out header row is present, a list position is one more than the index into this list.
     */
    private List<unnamed.Activity> activities = new ArrayList<unnamed.Activity>();
    /**
     * Set after each load so that rows animate in, and cleared by the first scroll callback so
     * that rows bound later are not animated.
     */
    private boolean animateRows;
    private int totalCount = 0;
    private HeaderHolder header;

    /**
     * The host activity, cast in onAttach. It receives the record chosen by a tap or by a dialog's
     * open option.
     */
    OnTrainingSelectedListener listener;

    Activity activity;

    /**
     * A single scheduler thread that runs the delayed half of refresh away from the UI thread.
     */
    private ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(1);
    private ScheduledFuture scheduledRefresh;
    /**
     * Id of the record most recently picked in an options dialog. The delete listener and the
     * resume callback receive no id of their own, so both act on whatever id was stored last.
     */
    private long activityResumeId;
    private int requestCode;
    private boolean autoPlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout and looks up views here. The adapter and listeners are attached
        // in onActivityCreated, once getListView can return the list.
        View v = inflater.inflate(
                R.layout.fragment_training_log_list, container, false);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);
        loader = (ProgressBar) v.findViewById(R.id.activityListLoader);
        refreshButton = (Button) v.findViewById(R.id.refreshListButton);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.activity.setTitle(getString(R.string.menu_training_log));
        dbHelper = new DatabaseManager(this.activity);
        // Check that the activity is implementing the callback interface
        try {
            // The cast fails at attach time, so every later call through listener can assume the
            // host implements the callback.
            listener = (OnTrainingSelectedListener) this.activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrainingLogListSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = this.getListView();

        adapter = new LogAdapter(activity);
        // The list stays hidden and the spinner stays visible until LoadTask.onPostExecute decides
        // which of them to show.
        listView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        // The header row is inflated here but is only added to the list after a load finds the
        // user signed out.
        header = new HeaderHolder(activity, listView);

        // The first load starts here, and reload starts later ones.
        loadTask = new LoadTask();
        loadTask.execute();

        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                           int pos, long id) {
                // With the header row in the list, adapter positions are shifted by one. For
                // example, a long press on the first record gives pos 1, which becomes index 0
                // into activities.
                if (header.autoHeader) {
                    pos--;
                }

                unnamed.Activity activity2 = activities.get(pos);
                final long activityId = activity2.id;
                // Stored for the delete and resume callbacks, which read it later instead of
                // receiving the id.
                activityResumeId = activityId;
                // Built for this record id. Its workout, appSettings and sensorType feed the
                // dialog's open, resume and delete choices.
                final WorkoutLoader options = new WorkoutLoader(activity, activityId);

                LayoutInflater factory = LayoutInflater.from(activity);
                View dialog = factory.inflate(R.layout.dialog_activity_options,
                        null);

                // The dialog is shown before its options get listeners. Each handler closes over
                // dialogWindow so it can dismiss it.
                final AlertDialog dialogWindow = new AlertDialog.Builder(activity)
                        .setView(dialog).show();

                TextView openField = (TextView) dialog
                        .findViewById(R.id.openActivityOptionField);
                openField.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onTrainingSelected(options.workout);

                        dialogWindow.dismiss();
                    }
                });

                TextView resumeField = (TextView) dialog.findViewById(R.id.resumeActivityOptionField);
                LinearLayout resumeSeparator = (LinearLayout) dialog.findViewById(R.id.resumeActivityOptionSeparatorView);

                // Resume is offered only when a workout was loaded that is not complete and is
                // resumable, a primary device is set whose equipment type equals the loader's
                // sensor type, and some segment has points. Otherwise the option keeps the
                // layout's visibility.
                boolean resumable = options.workout != null && (!options.workout.isComplete() && options.workout.isResumable()) && options.appSettings.primary != null && options.sensorType == options.appSettings.primary.getEquipmentType() && options.workout.lastSegmentWithPoints() != null;
                if (resumable) {
                    resumeField.setVisibility(View.VISIBLE);
                    resumeSeparator.setVisibility(View.VISIBLE);
                }
                // The handler is attached even when the option is not shown. It fetches the
                // workout's video info, and resumeCallback then starts playback for
                // activityResumeId.
                resumeField.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new VideoInfoTask(resumeCallback, activity, options.workout.video.vidId).execute();
                        dialogWindow.dismiss();
                    }
                });

                TextView deleteField = (TextView) dialog.findViewById(R.id.deleteActivityOptionField);
                // The options layout may lack a delete field, hence the null check.
                if (deleteField != null) {
                    deleteField.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(getResources().getString(R.string.dialog_delete_training_title))
                                    .setMessage(getResources().getString(R.string.dialog_delete_training_message))
                                    .setPositiveButton(
                                            getResources().getString(
                                                    R.string.menu_delete),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    // The delete runs through the loader. resumeListener
                                                    // then removes the record locally or shows an error.
                                                    options.fetchData(resumeListener);

                                                    dialogWindow.dismiss();
                                                }
                                            })
                                    .setNegativeButton(
                                            getResources().getString(
                                                    android.R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialogWindow.dismiss();
                                                }
                                            })
                                    .setIcon(
                                            getResources().getDrawable(
                                                    android.R.drawable.ic_menu_delete))
                                    .show();
                        }
                    });
                }

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Every onScroll callback turns the row animation off for all later getView calls.
                animateRows = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read by the delayed refresh task so that it does not touch views while the fragment is
        // paused. This method also hides host menu items other than refresh.
        resumed = true;

        ((MainActivity) activity).setManageProfileVisible(false);
        ((MainActivity) activity).setSearchVisible(false);
        ((MainActivity) activity).setPreferenceVisible(false);
        ((MainActivity) activity).setHelpVisible(false);
        ((MainActivity) activity).setSignOutVisible(false);
        ((MainActivity) activity).setRefreshVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Also hides the host's refresh item, which onResume showed.
        resumed = false;

        ((MainActivity) activity).setRefreshVisible(false);

    }

    @Override
    public void onDestroyView() {
        // Restores the host menu items that onResume hid. Refresh is not among them, since onPause
        // already hid it.
        super.onDestroyView();

        ((MainActivity) activity).setManageProfileVisible(true);
        ((MainActivity) activity).setSearchVisible(true);
        ((MainActivity) activity).setPreferenceVisible(true);
        ((MainActivity) activity).setHelpVisible(true);
        ((MainActivity) activity).setSignOutVisible(true);

        if (loadTask != null) {
            // cancel(false) does not interrupt a query that is already running, but AsyncTask then
            // calls onCancelled instead of onPostExecute, so the result never touches the
            // torn-down views.
            loadTask.cancel(false);
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces. It is called with the record the
     * user chose to open.
     */
    public interface OnTrainingSelectedListener {
        public void onTrainingSelected(unnamed.Activity training);
    }

    /**
     * Starts a fresh LoadTask. Its onPreExecute hides the list, shows the loader and clears
     * loadFinished.
     */
    public final void reload() {
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Starts no load itself: it hides the list and the empty view, shows the loader, and one
     * second later shows the list or the empty view again. If a load is still running at that
     * point, showProgress is already true again, so that load's onPostExecute shows the result
     * itself.
     */
    public final void refresh() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)activity).setRefreshVisible(false);
                emptyView.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            }
        });

        // While this is false, a LoadTask that finishes inside the one-second window leaves the
        // loader up, and the delayed task then reveals the result.
        showProgress = false;

        // Runs on the scheduler thread, so every view change is posted back to the UI thread.
        scheduledRefresh = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                showProgress = true;

                // Proceeds only when the latest load has ended and the host is not finishing. An
                // unfinished load reveals the list in its own onPostExecute.
                if (loadFinished && activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The views may be gone, or the fragment paused, by the time this runs
                            // a second later.
                            if (listView != null && loader != null && resumed) {
                                ((MainActivity)activity).setRefreshVisible(true);
                                loader.setVisibility(View.GONE);

                                // Shows the list when at least one record passed the filter, and
                                // the empty view otherwise.
                                if (activities.size() > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                    listView.setSelectionAfterHeaderView();
                                    // Moves the list back to its top after the refresh.
                                    listView.setSelection(0);
                                } else {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        }, 1, TimeUnit.SECONDS);

        SessionManager.getInstance().stop();
    }

    /**
     * Holds the header row shown to signed-out users. autoHeader records whether that row is
     * currently in the list, and both click paths check it before they shift positions.
     */
    final class HeaderHolder {
        View headerView;
        boolean autoHeader;
        ListView listView;
        private TextView messageView;

        public HeaderHolder(Context context, ListView listView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, because addHeaderView attaches it to the list later.
            headerView = inflater.inflate(R.layout.log_list_header, null);
            messageView = (TextView) headerView.findViewById(R.id.message);
            this.listView = listView;

            messageView.setBackgroundColor(settings.minZoom);
        }
    }

    /**
     * Queries the records in doInBackground and rebuilds activities on the UI thread in
     * onPostExecute, switching the loader, list and empty views around the query.
     */
    final class LoadTask extends AsyncTask<Void, Void, List<unnamed.Activity>> {
        @Override
        protected List<unnamed.Activity> doInBackground(Void... params) {
            // The database is opened and closed within each run, so each load works with its own
            // open connection.
            dbHelper.open();

            List<unnamed.Activity> activities;
            // A signed-in user sees the rows stored under their hash id, and a signed-out user
            // sees only rows whose user id is null.
            if (user.isLoggedIn()) {
                activities = new ActivityDao(dbHelper.database)
                        .getByUser(user.hashId);
            } else {
                activities = new ActivityDao(dbHelper.database).queryTrainings("act_user_id IS NULL");
            }

            dbHelper.dbHelper.close();

            return activities;
        }

        @Override
        protected void onPreExecute() {

            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            if (listView != null) {
                listView.setVisibility(View.GONE);
            }

            if (loader != null) {
                loader.setVisibility(View.VISIBLE);
            }

            // Cleared before the query starts, so a pending refresh task does not reveal the list
            // halfway through a load.
            loadFinished = false;
        }

        @Override
        protected void onPostExecute(List<unnamed.Activity> data) {
            // A new list is assigned instead of clearing the old one. If data is null, the adapter
            // is left drawing an empty list.
            activities = new ArrayList<unnamed.Activity>();

            if (data != null) {
                // Keeps the size of the first result that has rows; later loads leave it
                // unchanged.
                if (totalCount == 0) {
                    totalCount = data.size();
                }

                if (data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        unnamed.Activity activity = data.get(i);
                        // Together the two count tests mean a count of at least one, so records
                        // without segments are skipped.
                        if (activity.hasSegments() && (activity.segmentCount() > 1 || activity.segmentCount() == 1)) {

                            // Interval workouts are kept as they are, while any other mode also
                            // needs a segment with points. For example, a showcase record whose
                            // segments hold no points is dropped.
                            if (activity.mode == TrainingController.TrainingMode.INTERVAL_TRAINING ||
                                    (activity.mode != TrainingController.TrainingMode.INTERVAL_TRAINING && activity.lastSegmentWithPoints() != null)) {
                                activities.add(data.get(i));
                            }
                        }
                    }

                    // The title uses the unfiltered count, but notifyDataSetChanged below sets it
                    // again from the filtered list. For example, with 5 rows loaded and 3 kept,
                    // the title ends with "- 3".
                    activity.setTitle(getString(R.string.menu_training_log) + " - " + data.size());

                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    // The empty view follows the raw query result, so a non-empty result whose
                    // rows are all filtered out leaves it hidden.
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                // The header row is put in the list for signed-out users and taken out for
                // signed-in ones. autoHeader tracks which case applies so that click positions
                // stay aligned.
                if (!user.isLoggedIn()) {
                    header.listView.addHeaderView(header.headerView, null, false);
                    header.autoHeader = true;
                } else {
                    header.listView.removeHeaderView(header.headerView);
                    header.autoHeader = false;
                }

                // Rows bound after this load animate in until the user scrolls.
                animateRows = true;

                adapter.notifyDataSetChanged();

            } else {
                // A null result shows a toast, and the list stays empty.
                Toast.makeText(
                        activity,
                        getString(R.string.unable_load_training_log_list),
                        Toast.LENGTH_LONG).show();
            }

            loadFinished = true;

            // During a pending refresh, visibility is left to refresh's delayed task.
            if (showProgress) {
                loader.setVisibility(View.GONE);
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }

                ((MainActivity)activity).setRefreshVisible(true);
            }
        }
    }

    /**
     * Binds each record in activities to a recycled row view. The list handles any header row
     * itself, so positions here are plain indexes into activities.
     */
    final class LogAdapter extends BaseAdapter {

        private Context context;

        /**
         * Every data change also updates the title with the filtered record count.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            activity.setTitle(getString(R.string.menu_training_log) + " - " + activities.size());
        }

        public LogAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record, and click handlers index activities
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowViewHolder holder;
            View v = convertView;

            // A new row caches its child views in a RowViewHolder tag, so a recycled row skips the
            // findViewById calls.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);

                v = inflater.inflate(R.layout.log_list_row, null);
                holder = new RowViewHolder();

                holder.title = (TextView) v.findViewById(R.id.title);
                holder.activityIcon = (ImageView) v.findViewById(R.id.activityIcon);
                holder.sessions = (TextView) v.findViewById(R.id.sessions);
                holder.dates = (TextView) v.findViewById(R.id.dates);
                holder.trainingMode = (TextView) v.findViewById(R.id.tvTrainingMode);
                holder.duration = (TextView) v.findViewById(R.id.duration);
                holder.distance = (TextView) v.findViewById(R.id.distance);
                holder.kinos = (TextView) v.findViewById(R.id.tvKinos);
                holder.avgPower = (TextView) v.findViewById(R.id.tvAvgPower);
                v.setTag(holder);

            } else {
                holder = (RowViewHolder) v.getTag();
            }

            final unnamed.Activity training = activities.get(position);

            boolean hasData = training.lastSegmentWithPoints() != null;

            List<ActivitySession> segments = training.segments;

            // The title comes from the video when there is one, or is the interval label when an
            // interval id is set.
            if (training.video != null) {
                holder.title.setText(training.video.title);
            } else if (training.intervalTrainingId > -1) {
                holder.title.setText(getResources().getString(
                        R.string.mode_interval_training));
            }

            holder.sessions.setText(segments.size() + " sessions");

            // The row's date is taken from the first element of segments.
            ActivitySession lastSession = null;
            if (training.segments.size() > 0) {
                lastSession = training.segments.get(0);
            }
            String dateText = AppUtils.formatDateTime(activity.getApplicationContext(), lastSession.startDate);
            holder.dates.setText(dateText);

            // The latest segment with points drives the score, the duration, the distance and the
            // equipment icon.
            ActivitySession activitySession = training.lastSegmentWithPoints();

            String trainingModeText = "";
            Drawable trainingModeDrawable = null;
            // Challenge and discovery modes get a label and an icon. Interval workouts show energy
            // in kJ with one decimal, so an accumulated 12300 J shows "12.3 kJ".
            if (training.mode == TrainingController.TrainingMode.DEFAULT) {
                trainingModeText = getString(R.string.training_mode_challenge);
                trainingModeDrawable = getResources().getDrawable(R.drawable.icon_challenge_light_18dp);
            } else if (training.mode == TrainingController.TrainingMode.SHOWCASE) {
                trainingModeText = getString(R.string.training_mode_discovery);
                trainingModeDrawable = getResources().getDrawable(R.drawable.icon_discovery_light_18dp);
            } else if (training.intervalTrainingId > -1) {
                DecimalFormat df = new DecimalFormat("0.0");
                if (activitySession != null) {
                    trainingModeText = String.format("%s kJ", df.format(activitySession.getLastSessionData().accumulatedJoule / 1000.0F));
                }
            }

            holder.trainingMode.setText(trainingModeText);
            // Passing a null drawable clears any icon left from the row's previous binding.
            holder.trainingMode.setCompoundDrawablesWithIntrinsicBounds(trainingModeDrawable, null, null, null);

            // POWER SCORE
            if (activitySession != null) {
                ActivitySessionData lastSessionData = activitySession.getLastSessionData();
                // The score is the sum of the base kinos and the bonus kinos, so 120 and 30 show
                // 150.
                long kinos = lastSessionData.currentKinos + lastSessionData.currentKinosBonus;
                holder.kinos.setText(String.valueOf(kinos));
                holder.avgPower.setText(String.valueOf(lastSessionData.currentAvgPower));
            } else {
                holder.kinos.setText("-");
                holder.avgPower.setText("-");
            }

            // DURATION
            if (hasData && activitySession != null) {
                // The value is divided by 1000 before formatting, so 95000 becomes 95.
                long totalTrainingTime = activitySession.realTrainingTime / 1000;
                holder.duration.setText(AppUtils.formatDuration(totalTrainingTime, ":"));
            } else {
                holder.duration.setText("-");
            }

            List<TextView> viewsToUpdate = new ArrayList<TextView>();

            viewsToUpdate.add(holder.title);
            viewsToUpdate.add(holder.sessions);
            viewsToUpdate.add(holder.dates);
            viewsToUpdate.add(holder.trainingMode);
            viewsToUpdate.add(holder.duration);
            viewsToUpdate.add(holder.distance);

            // Rows whose segments are not all timed draw these texts in grey, and the others in
            // white. The kinos and power texts are not in the list and keep their layout colour.
            if (!training.allSegmentsTimed()) {
                Iterator<TextView> it = viewsToUpdate.iterator();
                while (it.hasNext()) {
                    it.next().setTextColor(Color.GRAY);
                }
            } else {
                Iterator<TextView> it = viewsToUpdate.iterator();
                while (it.hasNext()) {
                    it.next().setTextColor(Color.WHITE);
                }
            }

            // DISTANCE
            if (hasData && activitySession != null) {
                long currentDistance = activitySession
                        .getLastSessionData().distance;
                // Distances over 1000 are shown as KM with full double precision, so 1500 gives
                // "1.5 KM", while exactly 1000 gives "1000 m".
                if (currentDistance > 1000) {
                    double km = (double) activitySession
                            .getLastSessionData().distance / (double) 1000;
                    holder.distance.setText(String.valueOf(km) + " KM");
                } else {
                    holder.distance.setText(String.valueOf(currentDistance)
                            + " m");
                }
            } else {
                holder.distance.setText("-");
            }

            // Finds the equipment model whose id matches the latest segment's equipment id and
            // picks an icon by its type. The hasData test inside the loop keeps
            // lastSegmentWithPoints from being dereferenced when it is null. With no match, the
            // icon is left unchanged.
            Trainer.EquipmentModel[] values = Trainer.EquipmentModel.values();
            int vehicleDrawableId;
            for (Trainer.EquipmentModel model : values) {
                if (hasData && model.id == Long
                        .valueOf(training.lastSegmentWithPoints().jalriliaEquipmentId)) {

                    vehicleDrawableId = -1;
                    switch (model.equipmentType) {
                        case TYPE_BIKE:
                            vehicleDrawableId = R.drawable.vehicle_bike_white;
                            if (!training.allSegmentsTimed()) {
                                vehicleDrawableId = R.drawable.vehicle_bike_grey_right;
                            }
                            break;

                        case TYPE_TREADMILL:
                        case TYPE_STRIDE:
                        case TYPE_ELLIPTICAL:

                            vehicleDrawableId = R.drawable.vehicle_runner_white;
                            if (!training.allSegmentsTimed()) {
                                vehicleDrawableId = R.drawable.vehicle_runner_grey_right;
                            }
                            break;

                        case TYPE_ROWING_MACHINE:

                            vehicleDrawableId = R.drawable.vehicle_rowing_machine_white;
                            if (!training.allSegmentsTimed()) {
                                vehicleDrawableId = R.drawable.vehicle_rowing_machine_white;
                            }
                            break;
                    }

                    // -1 marks an equipment type that has no case in the switch, in which case the
                    // icon is left unchanged.
                    if (vehicleDrawableId != -1) {
                        holder.activityIcon.setImageResource(vehicleDrawableId);
                    }

                    break;
                }
            }
            // The row's options area opens the same dialog as a long press, but it uses the bound
            // record directly, so no header offset is needed. Rebinding a recycled row replaces
            // the listener, so it always refers to that row's current record.
            LinearLayout ops = (LinearLayout) v.findViewById(R.id.llTrainingOptions);
            if (ops != null) {
                ops.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unnamed.Activity activity2 = training;
                        final long activityId = activity2.id;
                        activityResumeId = activityId;
                        final WorkoutLoader options = new WorkoutLoader(activity, activityId);

                        LayoutInflater factory = LayoutInflater.from(activity);
                        View dialog = factory.inflate(R.layout.dialog_activity_options,
                                null);

                        final AlertDialog dialogWindow = new AlertDialog.Builder(activity)
                                .setView(dialog).show();

                        TextView openField = (TextView) dialog
                                .findViewById(R.id.openActivityOptionField);
                        openField.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                listener.onTrainingSelected(options.workout);

                                dialogWindow.dismiss();
                            }
                        });

                        TextView resumeField = (TextView) dialog.findViewById(R.id.resumeActivityOptionField);
                        LinearLayout resumeSeparator = (LinearLayout) dialog.findViewById(R.id.resumeActivityOptionSeparatorView);

                        // The same resume rule as the long-press dialog: it needs an incomplete,
                        // resumable workout, a configured primary device of the matching equipment
                        // type, and a segment with points.
                        boolean resumable = options.workout != null && (!options.workout.isComplete() && options.workout.isResumable()) && options.appSettings.primary != null && options.sensorType == options.appSettings.primary.getEquipmentType() && options.workout.lastSegmentWithPoints() != null;
                        if (resumable) {
                            resumeField.setVisibility(View.VISIBLE);
                            resumeSeparator.setVisibility(View.VISIBLE);
                        }
                        resumeField.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new VideoInfoTask(resumeCallback, activity, options.workout.video.vidId).execute();
                                dialogWindow.dismiss();
                            }
                        });

                        TextView deleteField = (TextView) dialog.findViewById(R.id.deleteActivityOptionField);
                        if (deleteField != null) {
                            deleteField.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(getResources().getString(R.string.dialog_delete_training_title))
                                            .setMessage(getResources().getString(R.string.dialog_delete_training_message))
                                            .setPositiveButton(
                                                    getResources().getString(
                                                            R.string.menu_delete),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int whichButton) {
                                                            // As in the long-press dialog, resumeListener
                                                            // finishes the delete using the stored
                                                            // activityResumeId.
                                                            options.fetchData(resumeListener);

                                                            dialogWindow.dismiss();
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    getResources().getString(
                                                            android.R.string.cancel),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialogWindow.dismiss();
                                                        }
                                                    })
                                            .setIcon(
                                                    getResources().getDrawable(
                                                            android.R.drawable.ic_menu_delete))
                                            .show();
                                }
                            });
                        }
                    }
                });
            }

            // Each row starts 50 ms later per position and runs for 300 ms. For example, row 4
            // starts 200 ms after row 0.
            if (animateRows) {
                Animation set = AnimationUtils.loadAnimation(activity, R.anim.expand_in);
                set.setDuration(300);
                set.setStartOffset(position * 50);
                v.setAnimation(set);
            }

            return v;
        }
    }

    /**
     * Forwards the tapped record to the host, removing the header offset first, just as the
     * long-press handler does.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            if (header.autoHeader) {
                position--;
            }

            unnamed.Activity training = activities.get(position);

            listener.onTrainingSelected(training);
        }

    };

    ActionListener emptyListener = new ActionListener() {
    };

    /**
     * Completes a delete started from an options dialog, always using the id in activityResumeId.
     */
    ActivityRemoveListener resumeListener = new ActivityRemoveListener() {

        @Override
        public void onRemoveSucceeded() {
            // Acts only when the stored id is zero or more.
            if (activityResumeId >= 0) {
                DatabaseManager databaseManager = new DatabaseManager(activity);
                databaseManager.open();
                // The local row is removed once the remote delete reports success.
                new ActivityDao(databaseManager.database).deleteTrainingById(activityResumeId);
                databaseManager.dbHelper.close();

                // The toast is posted to the UI thread, so this callback can be called from any
                // thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, getResources()
                                        .getString(
                                                R.string.info_delete_training_success),
                                Toast.LENGTH_LONG).show();
                    }
                });

                // Removes only the first record with that id. The break leaves the loop right
                // after the removal, before the iterator can see the changed list.
                for (unnamed.Activity activity2 : activities) {
                    if (activity2.id == activityResumeId) {
                        activities.remove(activity2);
                        break;
                    }
                }

                // Redraws the rows and updates the title with the new count.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRemoveFailed() {
            // An activity the server cannot find (UNABLE_TO_FIND_ACTIVITY) is still removed locally
            ApiClient apiClient = ApiClient.getInstance();
            // Any other error, or a missing client, only shows the error toast, and the local
            // record is kept.
            if (apiClient != null && apiClient.lastError != null && apiClient.lastError.equals("UNABLE_TO_FIND_ACTIVITY")) {
                if (activityResumeId >= 0) {
                    DatabaseManager databaseManager = new DatabaseManager(activity);
                    databaseManager.open();
                    new ActivityDao(databaseManager.database).deleteTrainingById(activityResumeId);
                    databaseManager.dbHelper.close();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, getResources()
                                            .getString(
                                                    R.string.info_delete_training_success),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                    for (unnamed.Activity activity2 : activities) {
                        if (activity2.id == activityResumeId) {
                            activities.remove(activity2);
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, getResources()
                                        .getString(
                                                R.string.info_delete_training_error),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    };

    /**
     * Receives the video info requested by a dialog's resume option and starts playback to resume
     * the record stored in activityResumeId.
     */
    VideoInfoListener resumeCallback = new VideoInfoListener() {

        @Override
        public void onVideoLoaded(MediaItem video) {
            // A result that arrives after the fragment was detached is dropped, since getString
            // and starting an activity need it to be attached.
            if (isAdded()) {
                // A card-layout item is taken as a deleted video, so resuming is refused with a
                // toast.
                if (video.itemId == MediaItem.Layout.CARD) {
                    Toast.makeText(getActivity(), getString(R.string.activity_resume_error_deleted), Toast.LENGTH_LONG).show();
                } else {
                    // PlayActivity receives the video and the record id to resume under the extra
                    // keys shown here.
                    Intent intent = new Intent(activity, PlayActivity.class);
                    Bundle extras = new Bundle();

                    extras.putParcelable("com.jalrilia.trainingapps.api.Video", video);
                    extras.putLong("com.jalrilia.trainingapps.api.Video.ActivityResume", activityResumeId);

                    if (autoPlay) {
                        extras.putBoolean("AutoPlay", true);
                    }

                    intent.putExtras(extras);
                    startActivityForResult(intent, requestCode);
                }
            }
        }

        @Override
        public void onError() {
            // Any failure to fetch the video info ends with a generic resume error toast.
            Toast.makeText(getActivity(), getString(R.string.activity_resume_error_generic), Toast.LENGTH_LONG).show();
        }
    };
}
