/*
 * Runs an interval-training screen. It builds the dashboard, creates a TrainingSession presenter
 * bound to itself, and shows what the presenter sends back through the PlaybackListener callbacks,
 * each of which posts its view change with runOnUiThread. On resume it reconnects the equipment,
 * reopens the recorder database if it was closed, and, before the first start, shows a mode
 * dialog. That dialog's start button assigns the program from the intent and runs
 * IntervalProgramTask. On pause it saves progress and closes the database; on destroy it finishes
 * the workout and releases the helpers. The controlMode chosen in the dialog decides the
 * difficulty unit and whether the time buttons respond to holds.
 */
package com.jalrilia.trainingapps.helper.activity.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrilia.trainingapps.helper.profile.ProfileListActivity;

import org.achartengine.GraphicalView;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.ChartDataset;
import unnamed.ChartRenderer2;
import unnamed.ChartView;
import unnamed.ConnectStatusBlinker;
import unnamed.DatasetRendererValidator;
import unnamed.IntervalProgramTask;
import unnamed.PlaybackListener;
import unnamed.Record;
import unnamed.R;
import unnamed.ResistanceDial;
import unnamed.Trainer;
import unnamed.TrainingSession;
import unnamed.TrainingController;
import unnamed.TrainingSession2;
import unnamed.WorkoutController;

/**
 * Screen side of a training session: user input goes to the presenter, and the presenter drives
 * the views back through the listener methods below, which may be called from threads other than
 * the UI thread.
 */
public class ProfileTrainingActivity extends Activity implements PlaybackListener {
	/**
	 * The current chart; setSource replaces it for each new dataset, and initViews moves it into
	 * the new layout after a configuration change.
	 */
	public GraphicalView chartView;
    /**
     * Created in onCreate after the first initViews; click listeners read this field only when
     * clicked, so they still reach the presenter set later.
     */
    TrainingSession presenter;
    
    /**
     * In controlMode 1, startPlayback also gives these buttons touch listeners that hold the
     * adjustment while pressed, replacing the plain clicks.
     */
    Button timeMinusButton;//减号
    Button timePlusButton;//加号
    private Button startButton;//开始按钮
    private TextView trainingTimeView;//训练时间
    
    private LinearLayout chartLayout;//显示图表的布局文件
    private TextView powerView;//显示功率的文本视图
    private TextView cadenceView;//显示踏频的文本视图
    private TextView distanceView;//显示距离的文本视图
    private TextView workoutLoadView;//显示锻炼负荷的文本视图
    private TextView heartRateView;//显示心率的文本视图
    private TextView inclineView;//倾角的文本视图
    
    /**
     * Its text is filled in when the interval dialog starts, using "W" or "%" according to
     * presenter.controlMode.
     */
    TextView difficultyView;//设置难度显示
    
    private TextView permanentResistanceView;
    private TextView resistanceIndicatorView;
    private ResistanceDial resistanceIndicator;

    /**
     * Shared singleton; whether its primary is set decides if the start button is enabled and
     * which branch of the interval dialog runs.
     */
    TrainingSession2 profileManager = TrainingSession2.getInstance();

    private AppConfig settings = AppConfig.getInstance();
    private Menu menu;
    private MenuItem manageProfileItem;
    private MenuItem pauseItem;
    private ConnectStatusBlinker sensorMenu;
    
    /**
     * Non-null only while the "push start" prompt is up; exitFullscreen checks it so the prompt
     * never stacks, and showControlsHint or the prompt's cancel button dismisses it and clears it.
     */
    private AlertDialog startDialog;
    
    /**
     * Read from the launching intent and copied into presenter.program when the user presses start
     * in the interval dialog.
     */
    Record trainingMode;//训练模式
    /**
     * Non-null while the interval dialog is open; onResume checks it so a second dialog is not
     * shown, and both back and start reset it to null.
     */
    AlertDialog intervalDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        presenter = new TrainingSession(this);
        // 25 * 60 = 1500 seconds, the same default that initViews writes into the training-time
        // view.
        presenter.setDuration(25 * 60);//25分钟
        // The launching intent must carry extras; a missing bundle throws here, before any dialog
        // can use trainingMode.
        trainingMode = getIntent().getExtras().getParcelable("com.jalrilia.trainingapps.api.TrainingMode");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the screen on for the whole life of this window, so the display stays lit during a
        // workout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initViews() {
        // Also called from onConfigurationChanged, so it re-inflates the layout and rebinds every
        // view field each time; listeners installed earlier by startPlayback are lost with the old
        // buttons.
        setContentView(R.layout.activity_profile_training);
        
        chartLayout = (LinearLayout) findViewById(R.id.llChart);
        
        powerView = (TextView) findViewById(R.id.tvPower);
        cadenceView = (TextView) findViewById(R.id.tvCadence);
        distanceView = (TextView) findViewById(R.id.tvDistance);
        workoutLoadView = (TextView) findViewById(R.id.tvWorkoutLoad);
        heartRateView = (TextView) findViewById(R.id.tvHeartRate);
        inclineView = (TextView) findViewById(R.id.tvIncline);

        difficultyView = (TextView)findViewById(R.id.tvDifficulty);
        
        permanentResistanceView = (TextView) findViewById(R.id.resistanceIndicatorPermanent);//常阻值显示
        // -1 means no icon is configured.
        if (settings.centerLng != -1) {
            permanentResistanceView.setCompoundDrawablesWithIntrinsicBounds(settings.centerLng, 0, 0, 0);
        }
        resistanceIndicatorView = (TextView) findViewById(R.id.resistanceIndicator);//变阻值视图
        resistanceIndicator = new ResistanceDial(this, (LinearLayout) findViewById(R.id.layoutResistanceIndicator),
                (ImageView) findViewById(R.id.dial),
                (ImageView) findViewById(R.id.dialValues), true);//改变阻值圆盘
        // The dial's range comes from two values in the shared AppConfig, so changing them changes
        // the dial for every session.
        resistanceIndicator.setRange(settings.pinX, settings.pinY);

        trainingTimeView = (TextView) findViewById(R.id.tvTrainingTime);//训练时间
        // Shows 1500 seconds formatted with ":" as the separator, matching the presenter's default
        // duration.
        trainingTimeView.setText(AppUtils.formatDuration(25 * 60, ":"));
        
        timeMinusButton = (Button) findViewById(R.id.btTrainingTimeMinus);//减号
        timeMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.decreaseTarget();
            }
        });
        
        timePlusButton = (Button) findViewById(R.id.btTrainingTimePlus);//加号
        timePlusButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                presenter.increaseTarget();
            }
        });
        
        startButton = (Button) findViewById(R.id.btStart);
        // The start button stays disabled until primary equipment exists; showError and
        // showLoading toggle it later.
        startButton.setEnabled(profileManager.primary != null);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.onStartStop();
            }
        });
        // On the first call from onCreate the presenter is still null, so the buttons get the
        // not-playing texts; after a rotation this reflects whether the session is running.
        setPlaying(presenter != null && presenter.started);//根据是否已开始设置按钮文字

        // After a rotation the old chart may still belong to the discarded layout, and a view can
        // have only one parent, so it is detached before being added to the new layout.
        if (chartLayout != null && chartView != null) {
            if (chartView.getParent() != null) {
                ((ViewGroup) chartView.getParent()).removeView(chartView);
                chartLayout.removeAllViews();
            }
            chartLayout.addView(chartView);
        }
    }

    //该活动在前台恢复时调用
    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            TrainingSession session = presenter;
            // Reconnects the equipment on every resume; onPause stops it while the session is
            // enabled.
            session.trainer.connectEquipment();
            if (session.trainer != null && session.trainer.primary != null) {
                //按训练器类型设置步长
                switch (session.trainer.primary.getEquipmentType()) {
                    case TYPE_BIKE:
                    case TYPE_ROWING_MACHINE:
                    case TYPE_TREADMILL:
                        session.unitScale = 0.25F;
                        break;
                    case TYPE_ELLIPTICAL:
                    case TYPE_STRIDE:
                        session.unitScale = 0.16F;
                        break;
                    default:
                        break;
                }
            }
            // onPause reads this flag to decide whether to stop the equipment; leaving by back or
            // by the exit button clears it.
            session.enabled = true;
            // showError enables the start button and showLoading disables it, so starting is
            // possible only when the trainer reports primary equipment.
            if (session.trainer != null && session.trainer.primary != null) {
                session.view.showError();
            } else {
                session.view.showLoading();
            }
            if (session.recorder != null) {
                WorkoutController recorder = session.recorder;
                //数据库已关闭时重新打开
                if (recorder.databaseHelper != null && !recorder.databaseHelper.database.isOpen()) {
                    recorder.databaseHelper.open();
                    recorder.database = recorder.databaseHelper.database;
                    recorder.lapStore.database = recorder.database;
                    recorder.sessionStore.db = recorder.database;
                    recorder.workoutStore.database = recorder.database;
                    recorder.activityFinished = false;
                    recorder.isReady = false;
                }
                // The primary equipment, the active equipment and the profile are re-read on every
                // resume, so profile changes made elsewhere reach the recorder.
                recorder.summary = recorder.userProfile.findPrimaryEquipment();
                recorder.summaries = recorder.userProfile.getActiveEquipment();
                recorder.settings = recorder.userProfile.getProfile();
            }
            //尚未选择训练程序时显示间歇训练设置对话框
            if (!presenter.started && presenter.program == null && intervalDialog == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View dialogView = LayoutInflater.from(ProfileTrainingActivity.this).inflate(R.layout.dialog_interval_settings, null);
                        final LinearLayout standardLayout = (LinearLayout) dialogView.findViewById(R.id.llIntervalModeStandard);
                        final TextView standardText = (TextView) dialogView.findViewById(R.id.tvIntervalModeStandard);
                        final LinearLayout adaptiveLayout = (LinearLayout) dialogView.findViewById(R.id.llIntervalModeAdaptive);
                        final TextView adaptiveText = (TextView) dialogView.findViewById(R.id.tvIntervalModeAdaptive);
                        final TextView descriptionView = (TextView) dialogView.findViewById(R.id.tvIntervalModeDescription);
                        final Button intervalStartButton = (Button) dialogView.findViewById(R.id.btIntervalStart);
                        Button intervalBackButton = (Button) dialogView.findViewById(R.id.btIntervalBack);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileTrainingActivity.this)
                            .setCancelable(false)
                            .setView(dialogView);
                        // The dialog is shown before the branches below, which then style and wire
                        // up its already visible views.
                        intervalDialog = builder.show();
                        // Three cases. If the config value matches this literal, adaptive mode
                        // (controlMode 1) is forced. If the primary equipment is neither a bike
                        // nor an elliptical, standard mode (0) is forced. Otherwise (no primary, a
                        // bike or an elliptical) the user taps one of two layouts. Example: a
                        // treadmill primary takes the second case and gets controlMode 0, so the
                        // unit is "%".
                        if (AppConfig.getInstance().tilesUrl.equals("btwinTraining")) {
                            standardLayout.setBackgroundColor(0xFFE9E9E9);
                            standardText.setTextColor(0xFFFFFFFF);
                            intervalStartButton.setTextColor(getResources().getColor(android.R.color.white));
                            intervalStartButton.setEnabled(true);
                            adaptiveLayout.setBackgroundColor(getResources().getColor(R.color.kinoPrimaryColor));
                            adaptiveText.setTextColor(getResources().getColor(android.R.color.white));
                            descriptionView.setText(getResources().getString(R.string.dialog_interval_training_start_mode_description_adaptive));
                            presenter.controlMode = 1;
                        } else if (profileManager.primary != null
                                && profileManager.primary.getEquipmentType() != Trainer.EquipmentType.TYPE_BIKE
                                && profileManager.primary.getEquipmentType() != Trainer.EquipmentType.TYPE_ELLIPTICAL) {
                            adaptiveLayout.setBackgroundColor(0xFFE9E9E9);
                            adaptiveText.setTextColor(0xFFFFFFFF);
                            intervalStartButton.setTextColor(getResources().getColor(android.R.color.white));
                            intervalStartButton.setEnabled(true);
                            standardLayout.setBackgroundColor(getResources().getColor(R.color.kinoPrimaryColor));
                            standardText.setTextColor(getResources().getColor(android.R.color.white));
                            descriptionView.setText(getResources().getString(R.string.dialog_interval_training_start_mode_description_resistance));
                            presenter.controlMode = 0;
                        } else {
                            // In the free-choice case the start button is enabled only by tapping
                            // a mode, and each tap sets controlMode and restyles both layouts so
                            // only the chosen one is highlighted.
                            standardLayout.setOnClickListener(new View.OnClickListener() {//标准模式
                                @Override
                                public void onClick(View v) {
                                    intervalStartButton.setTextColor(getResources().getColor(android.R.color.white));
                                    intervalStartButton.setEnabled(true);
                                    adaptiveLayout.setBackgroundColor(getResources().getColor(R.color.kinoVeryLightGrey));
                                    adaptiveText.setTextColor(getResources().getColor(R.color.kinoGrey));
                                    standardLayout.setBackgroundColor(getResources().getColor(R.color.kinoPrimaryColor));
                                    standardText.setTextColor(getResources().getColor(android.R.color.white));
                                    descriptionView.setText(getResources().getString(R.string.dialog_interval_training_start_mode_description_resistance));
                                    presenter.controlMode = 0;
                                }
                            });
                            adaptiveLayout.setOnClickListener(new View.OnClickListener() {//自适应模式
                                @Override
                                public void onClick(View v) {
                                    intervalStartButton.setTextColor(getResources().getColor(android.R.color.white));
                                    intervalStartButton.setEnabled(true);
                                    standardLayout.setBackgroundColor(getResources().getColor(R.color.kinoVeryLightGrey));
                                    standardText.setTextColor(getResources().getColor(R.color.kinoGrey));
                                    adaptiveLayout.setBackgroundColor(getResources().getColor(R.color.kinoPrimaryColor));
                                    adaptiveText.setTextColor(getResources().getColor(android.R.color.white));
                                    descriptionView.setText(getResources().getString(R.string.dialog_interval_training_start_mode_description_adaptive));
                                    presenter.controlMode = 1;
                                }
                            });
                        }
                        // Going back from the dialog closes the whole screen, since there is no
                        // session without a chosen mode.
                        intervalBackButton.setOnClickListener(new View.OnClickListener() {//返回
                            @Override
                            public void onClick(View v) {
                                if (intervalDialog != null) {
                                    intervalDialog.dismiss();
                                    intervalDialog = null;
                                }
                                finish();
                            }
                        });
                        intervalStartButton.setOnClickListener(new View.OnClickListener() {//开始
                            @Override
                            public void onClick(View v) {
                                // Dismisses the dialog but clears the field only at the end, so a
                                // resume during this handler still sees a dialog and does not open
                                // another.
                                if (intervalDialog != null) {
                                    intervalDialog.dismiss();
                                }
                                TrainingSession selected = presenter;
                                selected.program = trainingMode;
                                // The sensor listener is attached before the program request
                                // starts, so trainer data reaches the session from then on.
                                selected.trainer.setProfileListener(selected.sensorListener);
                                // Example: controlMode 1 gives "W", which is formatted into the
                                // difficulty title string.
                                String unit = presenter.controlMode == 1 ? "W" : "%";
                                if (difficultyView != null) {
                                    difficultyView.setText(String.format(getResources().getString(R.string.dashboard_title_difficulty), unit));
                                }
                                TrainingSession requester = presenter;
                                // The request carries the program id from the intent's record and
                                // the language string from resources; the presenter and these
                                // parameters are handed to IntervalProgramTask, which runs
                                // asynchronously.
                                List params = new ArrayList<>();
                                params.add(new BasicNameValuePair("programId", String.valueOf(requester.program.id)));
                                params.add(new BasicNameValuePair("lang",
                                        ((ProfileTrainingActivity) requester.view).getResources().getString(R.string.swarm_lang)));
                                new IntervalProgramTask(requester, params).execute(new Void[0]);
                                intervalDialog = null;
                            }
                        });
                    }
                });
            }
        }
    }
    
    //当其他活动被选中时，该活动通常会暂停
    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            // The session is always paused first; the save below runs only for a started session
            // with a recorder and needsRedraw set.
            presenter.setPaused(true);
            TrainingSession session = presenter;
            if (session.recorder != null && session.needsRedraw && session.started) {
                WorkoutController recorder = session.recorder;
                // Ticks are counted as seconds elsewhere (formatDuration is called on them), so 90
                // ticks give 90000 ms.
                int durationMs = session.elapsedTicks * 1000;
                new StringBuilder("saveOnPause wassaved ").append(recorder.isReady);
                if (!recorder.activityFinished) {
                    new StringBuilder("ActivityDatabaseHelper hasData ").append(recorder.hasData);
                    // With no stored data the recorder saves only if needed. Otherwise it stores
                    // the real training time, resets the video resume time to 0 and saves the
                    // session as interval training.
                    if (!recorder.hasData) {
                        recorder.saveIfNeeded();
                    } else {
                        recorder.workoutStore.setRealTrainingTime(recorder.savedSession, durationMs);
                        recorder.workoutStore.setVideoResumeTime(recorder.savedSession, 0L);
                        recorder.sessionRecorder.saveSession(recorder.currentWorkout, recorder.savedSession.id, durationMs, TrainingController.TrainingMode.INTERVAL_TRAINING);
                    }
                }
                // Marks the progress as saved and closes the database, which onResume reopens.
                // Clearing needsRedraw means a second pause without new activity does not save
                // again, and resetPlayer switches the start button to the resume text.
                recorder.isReady = true;
                recorder.databaseHelper.dbHelper.close();
                session.pendingStart = true;
                session.needsRedraw = false;
                session.view.resetPlayer();
            }
            // Equipment is stopped only while the session is enabled; the exit paths clear enabled
            // before finishing.
            if (session.enabled) {
                session.trainer.stopEquipment();
            }
        }
    }

    //活动销毁时调用
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            TrainingSession session = presenter;
            if (session.recorder != null) {
                // Hands the final duration in milliseconds (ticks times 1000) to the recorder
                // before the timers stop.
                session.recorder.finishWorkout(session.elapsedTicks * 1000);
            }
        	presenter.stopTimers();
        }
        // Both helpers are created only after the menu and the views exist, hence the null checks.
        if (sensorMenu != null) {
            sensorMenu.release();
        }
        if (resistanceIndicator != null) {
            resistanceIndicator.release();
        }
    }

    @Override
    public void onBackPressed() {
        // When the session is running, back toggles it through onStartStop. When it is already
        // paused, back shows the pause summary dialog. Only before the first start does back leave
        // the screen, after disabling the session.
        if (presenter.started) {//开始状态下
            if (presenter.paused) {
                setLoading(false);
            } else {
                presenter.onStartStop();
            }
        } else {
            if (intervalDialog != null) {
                intervalDialog = null;
            }
            if (presenter != null) {
                presenter.enabled = false;
            }
            super.onBackPressed();
        }
    }

    //创建选项菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.profile_training, menu);
        // The blinker is bound to this menu; setMuted does nothing until it exists.
        sensorMenu = new ConnectStatusBlinker(this, this.menu);
        manageProfileItem = menu.findItem(R.id.manageProfile);//管理配置
        // With the primary already active, the profile item is hidden and carries the connected
        // icon; hideLoading and enterFullscreen switch it later.
        if (profileManager.isPrimaryActive()) {
            manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_connected);
            manageProfileItem.setVisible(false);
        }
        pauseItem = menu.findItem(R.id.pause);
        return true;
    }

    //处理选项菜单上的单击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }else if (itemId == R.id.manageProfile) {
            Intent i = new Intent(this, ProfileListActivity.class);
            i.putExtra("ProfileId", profileManager.profileId);
            // Opens the profile list for the current profile id, using request code 3.
            startActivityForResult(i, 3);//管理配置文件或选择配置文件
        }else if (itemId == R.id.pause) {
            // Pausing from the menu only pauses and relabels the start button to resume; no
            // summary dialog is shown.
            presenter.setPaused(true);//暂停
            resetPlayer();
        }else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void showPlayer() {
        // Releases any held minus adjustment in the presenter, then disables the minus button;
        // pausePlayback enables it again.
        presenter.setMinusHeld(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeMinusButton.setEnabled(false);
            }
        });
    }

    @Override
    public final void hidePlayer() {
        // Same as showPlayer but for the plus side: the hold is released and the plus button is
        // disabled.
        presenter.setPlusHeld(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timePlusButton.setEnabled(false);
            }
        });
    }

    @Override
    public final void pausePlayback() {
        // Re-enables both time buttons, each through its own UI-thread post.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeMinusButton.setEnabled(true);
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timePlusButton.setEnabled(true);
            }
        });
    }

    @Override
    public final void setPlaying(boolean value) {
        // Playing selects the minus and plus labels; otherwise the lower and greater labels are
        // used.
        final String minusText = value ? getString(R.string.general_minus) : getString(R.string.general_lower);
        final String plusText = value ? getString(R.string.general_plus) : getString(R.string.general_greater);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeMinusButton.setText(minusText);
                timePlusButton.setText(plusText);
            }
        });
    }

    @Override
    public final void startPlayback() {
        // Only adaptive mode gets hold-to-adjust: the presenter holds while a finger is down and
        // releases on lift. Returning true consumes the touch, so the click listeners from
        // initViews no longer fire for these buttons.
        if (presenter.controlMode == 1) {
            timeMinusButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        presenter.setMinusHeld(true);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        presenter.setMinusHeld(false);
                    }
                    return true;
                }
            });
            timePlusButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        presenter.setPlusHeld(true);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        presenter.setPlusHeld(false);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public final void setTitle2(final String resistance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The permanent resistance view is revealed on first use; all three resistance
                // displays always receive the same text.
                if (permanentResistanceView.getVisibility() == View.GONE) {
                    permanentResistanceView.setVisibility(View.VISIBLE);
                }
                permanentResistanceView.setText(resistance);
                resistanceIndicatorView.setText(resistance);
                resistanceIndicator.setLabel(resistance);
            }
        });
    }

    @Override
    public final void setLoading(final boolean completed) {
        runOnUiThread(new Runnable() {//在UI线程执行。
            @Override
            public void run() {
                View dialogView = LayoutInflater.from(ProfileTrainingActivity.this).inflate(R.layout.dialog_interval_end, null);//载入结束对话框
                if (completed) {//如果训练完成
                    TextView epicCompleteTV = (TextView) dialogView.findViewById(R.id.tvDialogTrainingCompleteTitle);//显示训练完成标题
                    epicCompleteTV.setVisibility(View.VISIBLE);
                    TextView epicCompleteDescrTV = (TextView) dialogView.findViewById(R.id.tvDialogTrainingCompleteMessage);//显示训练完成描述
                    epicCompleteDescrTV.setVisibility(View.VISIBLE);
                } else {
                    TextView epicStartTV = (TextView) dialogView.findViewById(R.id.tvDialogTrainingPausedTitle);//显示训练暂停标题
                    epicStartTV.setVisibility(View.VISIBLE);
                    TextView epicStartDescrTV = (TextView) dialogView.findViewById(R.id.tvDialogTrainingPausedMessage);//显示训练暂停描述
                    epicStartDescrTV.setVisibility(View.VISIBLE);
                }
                
                //设置进行时间、卡路里、平均功率
                TextView tvSummaryDuration = (TextView) dialogView.findViewById(R.id.tvSummaryDuration);//时间
                tvSummaryDuration.setText(AppUtils.formatDuration(presenter.elapsedTicks, ":"));
                TextView tvSummaryCalories = (TextView) dialogView.findViewById(R.id.tvSummaryCalories);
                // Calories are truncated by the int cast, for example 152.8 shows as 152.
                tvSummaryCalories.setText(String.valueOf((int) presenter.getCalories()));
                TextView tvSummaryWatts = (TextView) dialogView.findViewById(R.id.tvSummaryAvgWatts);//功率
                // Average power is workEnergy divided by elapsed ticks; for example 36000 over 120
                // ticks gives 300. With zero ticks the view shows "--", which also avoids dividing
                // by zero.
                tvSummaryWatts.setText(presenter.elapsedTicks > 0 ? String.valueOf(presenter.workEnergy / presenter.elapsedTicks) : "--");

                //构建结束/暂停对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileTrainingActivity.this)
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.session_pause_dialog_resume), new DialogInterface.OnClickListener() {//继续
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getString(R.string.session_pause_dialog_exit), new DialogInterface.OnClickListener() {//退出
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing enabled before finish means the onPause that follows skips
                            // stopEquipment.
                            presenter.enabled = false;
                            finish();
                        }
                    });
                if (completed) {
                    builder.setCancelable(false);
                }
                // No dialog is shown while the activity is finishing, so no window is attached to
                // an activity that is going away.
                if (!isFinishing()) {
                    final AlertDialog dlg = builder.show();
                    if (completed) {
                        // Dialog buttons exist only after show, so the resume button is disabled
                        // after that call.
                        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);//训练完成时禁用继续按钮
                    }
                }
            }
        });
    }

    @Override
    public final void releasePlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Running state: the start button reads pause. resetPlayer sets the resume text
                // for the paused state, and onConfigurationChanged picks between the two.
                startButton.setText(getString(R.string.session_button_pause));
            }
        });
    }

    @Override
    public final void resetPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startButton.setText(getString(R.string.session_pause_dialog_resume));
            }
        });
    }

    @Override
    public final void showError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // showError enables the start button and showLoading disables it; onResume and
                // setSource call them according to the primary equipment.
                startButton.setEnabled(true);
            }
        });
    }

    @Override
    public final void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startButton.setEnabled(false);
            }
        });
    }

    @Override
    public final void setMuted(final boolean value) {
        // Starts or cancels the blinking of the connection status in the menu; before the menu is
        // created this does nothing.
        if (sensorMenu != null) {
            if (value) {
                sensorMenu.start();
            } else {
                sensorMenu.cancelTask();
            }
        }
    }

    @Override
    public final void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disconnected state: the profile item is shown so the user can pick equipment;
                // enterFullscreen hides it again with the connected icon.
                if (manageProfileItem != null) {
                    manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_disconnected);//断开
                    manageProfileItem.setVisible(true);
                }
            }
        });
    }

    @Override
    public final void enterFullscreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (manageProfileItem != null) {
                    manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_connected);//连接
                    manageProfileItem.setVisible(false);
                }
            }
        });
    }

    @Override
    public final void setSubtitle(final String workout) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Puts the workout name into the activity title on the UI thread.
                setTitle(workout);//设置标题
            }
        });
    }

    @Override
    public final void setTrainingTime(final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 blanks the time view; any other value is formatted, for example 90 seconds
                // with ":" as the separator.
                if (value == -1) {
                    trainingTimeView.setText(" ");//训练时间
                } else {
                    trainingTimeView.setText(AppUtils.formatDuration(value, ":"));
                }
            }
        });
    }

    @Override
    public final void setSource(final ChartDataset data, final ChartRenderer2 renderer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A present primary re-enables the start button before the chart is rebuilt.
                if (profileManager != null & profileManager.primary != null) {
                    showError();
                }

                if (chartLayout != null) {
                    chartLayout.removeAllViews();
                    int chartType = ChartView.TYPE_BAR;
                    // The series count is validated before the bar chart is built; a fresh
                    // GraphicalView replaces whatever the layout held.
                    DatasetRendererValidator.validateSeriesCount(data, renderer);
                    chartView = new GraphicalView(getBaseContext(), new ChartView(data, renderer, chartType));
                    chartLayout.addView(chartView);
                }
            }
        });
    }

    @Override
    public final void setDuration(final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This callback and the four that follow show a non-negative value as a plain
                // number and "--" for any negative value.
                heartRateView.setText(duration >= 0 ? String.valueOf(duration) : "--");
            }
        });
    }

    @Override
    public final void setBufferLevel(final int buffer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                powerView.setText(buffer >= 0 ? String.valueOf(buffer) : "--");//功率
            }
        });
    }

    @Override
    public final void setVolume(final int rpm) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cadenceView.setText(rpm >= 0 ? String.valueOf(rpm) : "--");
            }
        });
    }

    @Override
    public final void setSeekPosition(final int speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inclineView.setText(speed >= 0 ? String.valueOf(speed) : "--");
            }
        });
    }

    @Override
    public final void setScreenMode(final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                distanceView.setText(total >= 0 ? String.valueOf(total) : "--");
            }
        });
    }

    @Override
    public final void setPlaybackSpeed(final float load) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The test is greater than -1 and the value is then truncated, so -0.5 shows "0",
                // 12.7 shows "12" and -1 shows "--".
                workoutLoadView.setText(load > -1 ? String.valueOf((int)load) : "--");
            }
        });
    }

    @Override
    public final void setErrorCode(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the colour of the power text changes; its value comes from setBufferLevel.
                powerView.setTextColor(color);
            }
        });
    }

    @Override
    public final void exitFullscreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At most one prompt exists at a time; its cancel button dismisses the prompt and
                // clears the field, so a later call can show it again.
                if (startDialog == null) {
                    startDialog = new AlertDialog.Builder(ProfileTrainingActivity.this)
                        .setTitle(getResources().getString(R.string.training_begin))
                        .setMessage(getResources().getString(R.string.bh_please_push_start))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDialog.dismiss();
                                startDialog = null;
                            }
                        })
                        .show();
                }
            }
        });
    }

    @Override
    public final void showControlsHint() {
        if(startDialog != null) {
            startDialog.dismiss();
            startDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initViews re-inflates the layout and resets the button texts, so the start button's
        // pause or resume label is restored here from the presenter's state.
        initViews();
        if (presenter != null && presenter.started) {
            if (presenter.paused) {
                resetPlayer();
            } else {
                releasePlayer();
            }
        }
    }

}
