/*
 * Runs a profile workout. onResponse turns the JSON program into start, middle and end level
 * lists, then builds the IntervalChart and its four series; setDuration resizes the middle section
 * whenever the length changes. Before start, the plus and minus controls change the length in
 * one-minute steps; once started they shift the chart offset by 5 per step, and held buttons
 * repeat on their own executors. startSession schedules a TickTask every second and a
 * ChartRefreshTask every 500 ms. These read and write chart, timeSeconds, paused and blinkFlag
 * from pool threads, while drawing is posted to the activity's UI thread. The sensor listener
 * tracks primary and power-meter connection and applies trainer tick input to the offset.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrainingSession implements JsonResponseListener {
	public PlaybackListener view;
	public WorkoutController recorder;
	public TrainingSession2 trainer = TrainingSession2.getInstance();

	TrainingController.PowerState powerState;
	TrainingController.ProfileState connectionState;
	TrainingController.TrainingStatus pauseState;

	public boolean started, paused;
	public int elapsedTicks;
	SpeedModel distanceModel;
	float distance;
	public boolean pendingStart;

	IntervalChart chart;
	public Record program;
	public int controlMode = 0;

	int timeSeconds;
	/**
	 * Each hold direction has its own single-thread scheduler, so the plus and minus repeats do
	 * not share a thread.
	 */
	private ScheduledExecutorService minusExecutor = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> chartFuture;
	private ScheduledExecutorService plusExecutor = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> tickFuture;
	public float unitScale = 1f;
	private final int colorAmber = 0xffeb9909;
	private final int colorGreen = 0xff00ff00;
	private final int colorRed = 0xffff0000;
	/**
	 * Two threads let the one-second tick and the 500 ms chart refresh scheduled in startSession
	 * run side by side.
	 */
	private ScheduledExecutorService timerExecutor;
	public boolean enabled;
	public long workEnergy;
	public boolean needsRedraw;

	boolean plusHeld, minusHeld;
	ScheduledFuture plusTask, minusTask;
	/**
	 * Toggled by ChartRefreshTask while paused to alternate the shown time; setPaused resets it to
	 * true.
	 */
	boolean blinkFlag;

	LiveMetrics sensorData;
	/**
	 * Added to the cadence on each data update; the constructor sets it to 0.
	 */
	int timeOffset;
	public SensorListener sensorListener;

	public TrainingSession(PlaybackListener view_) {
		super();
		enabled = true;
		timerExecutor = Executors.newScheduledThreadPool(2);
		workEnergy = 0L;
		sensorData = LiveMetrics.getInstance();
		timeOffset = 0;
		// Records primary and power-meter connection state, starts the session on the first
		// primary start, and turns trainer tick input into offset changes; several events have
		// empty handlers.
		sensorListener = new SensorListener(){
			@Override
			public final void onAdditionalStarted(Equipment equipment) {
			}

			@Override
			public final void onAdditionalConnected(Equipment equipment) {
				// Only power-meter equipment changes powerState; other additional equipment is
				// ignored.
				if (equipment.isPowerMeter()) {
					TrainingSession.this.powerState = TrainingController.PowerState.POWER_CONNECTED;
				}
			}

			@Override
			public final void onAdditionalDisconnected(Equipment equipment) {
				if (equipment.isPowerMeter()) {
					TrainingSession.this.powerState = TrainingController.PowerState.POWER_DISCONNECTED;
					view.hideLoading();
					view.setMuted(true);
				}
			}

			@Override
			public final void onPrimaryPaused() {
			}
			@Override
			public final void onAdditionalPaused(Equipment equipment) {
			}

			public final void onPrimaryConnected() {
				TrainingSession.this.connectionState = TrainingController.ProfileState.PRIMARY_CONNECTED;
				view.setMuted(false);
				view.showError();
			}

			@Override
			public final void onPrimaryFailed() {
			}

			public final void onAdditionalResumed(Equipment equip) {
			}

			@Override
			public final void onStatusChanged() {
			}

			@Override public final void onConnectionReady(){}

			public final void onPrimaryStarted() {
				// This guard keeps a repeated primary start from scheduling a second set of
				// timers.
				if (!TrainingSession.this.started) {
					view.showControlsHint();
					startSession();
				}
			}

			public final void onPrimaryDisconnected() {
				TrainingSession.this.connectionState = TrainingController.ProfileState.PRIMARY_DISCONNECTED;
				view.hideLoading();
				view.setMuted(true);
			}

			@Override
			public final void onPrimaryStopped() {
			}

			public final void onDataUpdated() {
				new StringBuilder("onStatisticUpdate1 ").append(TrainingSession.this.connectionState);
				// Metrics are touched only while neither the primary nor the power meter is marked
				// disconnected and the session is not paused for stale data.
				if (TrainingSession.this.connectionState != TrainingController.ProfileState.PRIMARY_DISCONNECTED && TrainingSession.this.powerState != TrainingController.PowerState.POWER_DISCONNECTED) {
					if (TrainingSession.this.pauseState != TrainingController.TrainingStatus.PAUSED_DATA_STALE) {
						LiveMetrics metrics = TrainingSession.this.sensorData;
						int offsetVal = TrainingSession.this.timeOffset;
						int dataVal = TrainingSession.this.sensorData.cadence;
						int result = offsetVal + dataVal;
						// The offset is added to the shared LiveMetrics cadence in place, so each
						// update adds it again.
						metrics.cadence = result;
					}
				}
			}

			@Override
			public void onTextReceived(String name, String char_) {
			}

			@Override
			public void onPrimaryResumed() {
			}

			@Override
			public void onFeatureValue(Trainer.Feature feature, float value) {
				// Only tick features matter here, and without a chart there is no offset to
				// change.
				if (!feature.equals(Trainer.Feature.FEATURE_TICKS) || TrainingSession.this.chart == null) {
					return;
				}
				boolean shouldPause = false;
				// Each tick step moves the offset by 5 in the direction of the value's sign, so a
				// value of -2 lowers it by 10. Reaching the bound clamps the offset and calls
				// hidePlayer; otherwise pausePlayback runs.
				if (value < 0) {
					int steps = (int) Math.abs(value);
					new StringBuilder("DECREASING BY ").append(steps * 5);
					TrainingSession.this.chart.offset -= steps * 5;
					if (TrainingSession.this.chart.offset <= TrainingSession.this.chart.minOffset) {
						TrainingSession.this.chart.offset = TrainingSession.this.chart.minOffset;
					} else {
						shouldPause = true;
					}
				} else {
					int steps = (int) value;
					new StringBuilder("INCREASING BY ").append(steps * 5);
					TrainingSession.this.chart.offset += steps * 5;
					if (TrainingSession.this.chart.offset >= TrainingSession.this.chart.maxOffset) {
						TrainingSession.this.chart.offset = TrainingSession.this.chart.maxOffset;
					} else {
						shouldPause = true;
					}
				}
				if (shouldPause) {
					TrainingSession.this.view.pausePlayback();
				} else {
					TrainingSession.this.view.hidePlayer();
				}
				// The posted runnable reads this.chart when it runs, not when it is posted.
				final GraphicalView chartView = ((ProfileTrainingActivity) view).chartView;
				((ProfileTrainingActivity) view).runOnUiThread(new Runnable() {
					public final void run() {
						TrainingSession.this.chart.drawChart(chartView);
					}
				});
			}
		};
		view = view_;
	}

	/**
	 * Sets the remaining time. Once the chart and its view exist, it grows or shrinks the middle
	 * section by at most one bar to match the new length in minutes, then rebuilds the end series,
	 * the combined level copy and the x-axis limit.
	 */
	public final void setDuration(int seconds) {
		timeSeconds = seconds;
		view.setTrainingTime(seconds);
		if (chart != null) {
			final GraphicalView chartView = ((ProfileTrainingActivity) view).chartView;
			IntervalChart chart_ = chart;
			int totalTime = seconds;
			if (chartView != null) {
				chart_.totalDuration = totalTime;
				// index is the wanted number of middle bars: 25 minutes with 5 start and 5 end
				// levels gives 15.
				int index = (totalTime / 60) - chart_.startLevels.size() - chart_.endLevels.size();
				new StringBuilder("changeChartSize ").append(totalTime / 60).append(" - start:").append(chart_.startLevels.size()).append(" - end:")
						.append(chart_.endLevels.size()).append(" - time: ").append(index);
				// arrSize is the number of middle levels in the original program, and index_a
				// cycles through them: with arrSize 10, a 15th bar reuses middle level (15 - 1) %
				// 10 = 4.
				int arrSize = chart_.pointCount - chart_.startLevels.size() - chart_.endLevels.size();
				ChartSeries series = chart_.graphData.getSeriesAt(1);
				int size = series.getItemCount();
				int index_a = (index - 1) % arrSize;
				new StringBuilder("seriesSize:").append(size).append(" - index:").append(index_a);
				// Each call adds or removes one bar, matching the one-minute steps of
				// increaseTarget and decreaseTarget. A new bar goes at x = index + start size - 1,
				// for example 15 + 5 - 1 = 19.
				if (index > size) {
					chart_.middleLevels.add(chart_.allLevels.get(chart_.startLevels.size() + index_a));
					series.add(index + chart_.startLevels.size() - 1, chart_.allLevels.get(chart_.startLevels.size() + index_a));
				} else if (index < size) {
					chart_.middleLevels.remove(index);
					series.remove(index);
				}
				new StringBuilder("changeChartSize after is ").append(chart_.middleLevels.size());
				chart_.graphData.removeSeries(1);
				chart_.graphData.insertSeries(1, series);
				// End bars are re-added after the middle section so that their x positions follow
				// its new size.
				ChartSeries series2 = chart_.graphData.getSeriesAt(2);
				series2.clear();
				for (int i = 0; i < chart_.endLevels.size(); i++) {
					series2.add(chart_.startLevels.size() + chart_.middleLevels.size() + i, chart_.endLevels.get(i));
				}
				// allLevelsCopy is rebuilt as the start, middle and end levels in bar order.
				chart_.allLevelsCopy.clear();
				chart_.allLevelsCopy.addAll(chart_.startLevels);
				chart_.allLevelsCopy.addAll(chart_.middleLevels);
				chart_.allLevelsCopy.addAll(chart_.endLevels);
				// The axis maximum is set only when it exceeds the initial limit stored in trend,
				// so it never drops below the starting width.
				double maxX = chart_.startLevels.size() + chart_.middleLevels.size() + chart_.endLevels.size() - .5;
				if (maxX > chart_.trend) {
					chart_.graphStyle.setXAxisMax(maxX, 0);
				}
				chartView.d();
			}
		}
	}

	/**
	 * Builds the dataset and renderer from scratch and hands both to the view through setSource.
	 * The series order (start 0, middle 1, end 2, user 3) is the index scheme that setDuration,
	 * TickChartUpdate and ChartRedrawTask rely on.
	 */
	private void populateChart() {
		if (chart != null) {
			IntervalChart chart_ = chart;
			PlaybackListener view_ = view;
			// middleLevels is refilled from allLevels between the start and end blocks, so it
			// matches the full list whatever it held before.
			chart_.middleLevels.clear();
			for (int i = chart_.startLevels.size(); i < chart_.allLevels.size() - chart_.endLevels.size(); i++) {
				chart_.middleLevels.add(chart_.allLevels.get(i));
			}
			new StringBuilder("populateMiddle ").append(chart_.middleLevels.size());
			ChartSeries startInterval = new ChartSeries("StartInterval");
			for (int i = 0; i < chart_.startLevels.size(); i++) {
				startInterval.add(i, chart_.startLevels.get(i));
			}
			new StringBuilder("makeChart ").append(chart_.middleLevels.size());
			ChartSeries middleInterval = new ChartSeries("MiddleInterval");
			for (int k = 0; k < chart_.middleLevels.size(); k++) {
				middleInterval.add(k + chart_.startLevels.size(), chart_.middleLevels.get(k));
			}
			ChartSeries endInterval = new ChartSeries("EndInterval");
			for (int j = 0; j < chart_.endLevels.size(); j++) {
				endInterval.add(j + chart_.startLevels.size() + chart_.middleLevels.size(), chart_.endLevels.get(j));
			}
			// The user series holds one zero per level, so every bar starts empty and ticks fill
			// them in.
			ChartSeries userInterval = new ChartSeries("UserInterval");
			for (int i = 0; i < chart_.allLevels.size(); i++) {
				userInterval.add(i, 0.0);
			}
			chart_.graphData = new ChartDataset();
			chart_.graphStyle = new ChartRenderer2();
			chart_.graphStyle.showLegend = false;
			chart_.graphStyle.xLabelCount = 0;
			// Bars sit at integer x values, so a range of -0.5 to count - 0.5 leaves half a bar of
			// space at each end; trend keeps that initial maximum.
			chart_.graphStyle.setXAxisMin(-0.5, 0);
			chart_.trend = (chart_.startLevels.size() + chart_.middleLevels.size() + chart_.endLevels.size() - .5);
			chart_.graphStyle.setXAxisMax(chart_.trend, 0);
			// The y range pads the level limits by 20 below and 10 above in mode 1, and by 5
			// either way otherwise: levels 50 to 150 in mode 0 give 45 to 155.
			chart_.graphStyle.setYAxisMin(chart_.minLevel - (chart_.mode == 1 ? 20 : 5), 0);
			chart_.graphStyle.setYAxisMax(chart_.maxLevel + (chart_.mode == 1 ? 10 : 5), 0);
			StringBuilder append = new StringBuilder("limits are ").append(-0.5).append(" ").append(chart_.trend).append(" ")
					.append(chart_.minLevel - (chart_.mode == 1 ? 20 : 5)).append(" ")
					.append(chart_.maxLevel + (chart_.mode == 1 ? 10 : 5));
			chart_.graphStyle.yLabelsAlign[0] = Paint.Align.RIGHT;
			chart_.graphStyle.barSpacing = 0.1;
			chart_.graphStyle.disablePan();
			chart_.graphStyle.disableZoom();
			chart_.graphStyle.marginsColor = Color.argb(0, 1, 1, 1);
			chart_.graphStyle.margins = new int[]{10, 5, 0, 5};
			chart_.graphStyle.showAxes = false;
			chart_.graphStyle.showGrid = true;
			chart_.graphStyle.yLabelCount = 0;
			int _t = Color.rgb(180, 180, 180);
			int _t2 = Color.rgb(255, 255, 255);
			// Each series is paired with a renderer at the same index: grey for start and end,
			// white for middle, and the highlight color for the user bars.
			chart_.graphData.addSeries(startInterval);
			chart_.graphStyle.insertSeriesRenderer(0, IntervalChart.createSeries(_t));
			chart_.graphData.addSeries(middleInterval);
			chart_.graphStyle.insertSeriesRenderer(1, IntervalChart.createSeries(_t2));
			chart_.graphData.addSeries(endInterval);
			chart_.graphStyle.insertSeriesRenderer(2, IntervalChart.createSeries(_t));
			chart_.graphData.addSeries(userInterval);
			chart_.graphStyle.insertSeriesRenderer(3, IntervalChart.createSeries(chart_.highlightColor));
			view_.setSource(chart_.graphData, chart_.graphStyle);
		}
	}

	/**
	 * Reads the workout name and data array and sorts each entry's value into the start, middle or
	 * end list by phase 1, 2 or 3. It sets the length to one minute per entry, then builds the
	 * chart and recorder. A JSONException is printed, and the chart is still built from the
	 * entries read so far.
	 */
	@Override
	public final void onResponse(JSONObject resp) {
		String name = null;
		List<Integer> startlevels = new ArrayList<Integer>();
		List<Integer> midLevels = new ArrayList<Integer>();
		List<Integer> endLevels = new ArrayList<Integer>();
		try {
			JSONArray dat = null;
			if (resp != null) {
				if (!resp.isNull("name")) {
					name = resp.getString("name");
				}
				if (name != null) {
					view.setSubtitle(name);
				}
				String key;
				// In control mode 1 levels are read as watts; otherwise they are read as percent.
				if (controlMode == 1) {
					key = "watts";
				} else {
					key = "percent";
				}
				if (!resp.isNull("data")) {
					dat = resp.getJSONArray("data");
				}
				if (dat != null) {
					for (int i = 0; i < dat.length(); i++) {
						JSONObject item = dat.getJSONObject(i);
						int level = item.getInt("phase");
						int value = item.getInt(key);
						// Entries with any other phase are skipped but still count toward the
						// length set below.
						switch (level) {
							case 1: {
								startlevels.add(value);
								break;
							}
							case 2: {
								midLevels.add(value);
								break;
							}
							case 3: {
								endLevels.add(value);
								break;
							}
						}
					}
					// 30 entries give 1800 seconds. setDuration runs before the new chart is
					// assigned, so it resizes the previous chart, or only sets the time when no
					// chart exists.
					int index = dat.length() * 60;
					setDuration(index);
					new StringBuilder("Found ").append(dat.length()).append(" bars, ").append(timeSeconds).append(" seconds");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This stays -1 unless the session is in mode 1 with a primary trainer, in which case the
		// trainer's target power is passed.
		int frm = -1;
		if (controlMode == 1 && trainer.primary != null) {
			frm = (int) (trainer.primary.getTargetPower());
		}

		chart = new IntervalChart(startlevels, midLevels, endLevels, controlMode, frm);
		chart.highlightColor = ((ProfileTrainingActivity) view).getResources().getColor(
						AppResources3.ColorIds.actionBarColor);

		recorder = new WorkoutController((ProfileTrainingActivity) view);
		recorder.workout = program;
		populateChart();
	}

	/**
	 * The tick is cancelled without interrupting a run in progress; the chart refresh is cancelled
	 * with interruption.
	 */
	public final void stopTimers() {
		if (tickFuture != null && !tickFuture.isCancelled()) {
			tickFuture.cancel(false);
		}
		if (chartFuture != null && !chartFuture.isCancelled()) {
			chartFuture.cancel(true);
		}
	}

	/**
	 * Once started, lowers the chart offset by 5, down to minOffset. Reaching the bound stops the
	 * minus repeat and calls showPlayer; otherwise pausePlayback runs. The chart is then redrawn
	 * on the UI thread. Before start, it shortens the length by one minute instead.
	 */
	public final void decreaseTarget() {
		boolean shouldPause = true;
		if (started) {
			if (chart == null) {
				return;
			}
			chart.offset -= 5;
			if (chart.offset <= chart.minOffset) {
				chart.offset = chart.minOffset;
				shouldPause = false;
			}
			if (shouldPause) {
				view.pausePlayback();
			} else {
				if (minusTask != null) {
					minusTask.cancel(true);
					minusTask = null;
				}
				view.showPlayer();
			}
			final GraphicalView chartView = ((ProfileTrainingActivity) view).chartView;
			((ProfileTrainingActivity) view).runOnUiThread(new Runnable() {
				public final void run() {
					TrainingSession.this.chart.drawChart(chartView);
				}
			});
			return;
		}

		// The length never drops below 20 minutes: 1230 s minus 60 is 1170, which is raised to
		// 1200.
		int index = timeSeconds - 60;
		if (index < 60 * 20) {
			index = 60 * 20;
			view.showPlayer();
		} else {
			view.pausePlayback();
		}
		setDuration(index);
	}

	/**
	 * Mirrors decreaseTarget: raises the offset by 5 up to maxOffset, and at the bound cancels the
	 * plus repeat and calls hidePlayer.
	 */
	public final void increaseTarget() {
		if (started) {
			boolean shouldPause = true;
			if (chart == null) {
				return;
			}
			chart.offset += 5;
			if (chart.offset >= chart.maxOffset) {
				chart.offset = chart.maxOffset;
				shouldPause = false;
			}

			if (shouldPause) {
				view.pausePlayback();
			} else {
				if (plusTask != null) {
					plusTask.cancel(true);
					plusTask = null;
				}
				view.hidePlayer();
			}
			final GraphicalView chartView = ((ProfileTrainingActivity) view).chartView;
			((ProfileTrainingActivity) view).runOnUiThread(new Runnable() {
				public final void run() {
					TrainingSession.this.chart.drawChart(chartView);
				}
			});
			return;
		}
		// The length is capped at 120 minutes: 7180 s plus 60 is 7240, which is lowered to 7200.
		int index = timeSeconds + 60;
		if (index > 60 * 120) {
			index = 60 * 120;
			view.hidePlayer();
		} else {
			view.pausePlayback();
		}
		setDuration(index);
	}


	/**
	 * Acts only after start and only when the held state changes. Pressing runs one step at once,
	 * then repeats every 100 ms after a 500 ms delay; releasing cancels a running repeat.
	 */
	public final void setMinusHeld(boolean simulatedCheck) {
		if (started) {
			if (simulatedCheck == this.minusHeld) {
				return;
			}
			this.minusHeld = simulatedCheck;
			if (!simulatedCheck && minusTask != null) {
				minusTask.cancel(true);
				minusTask = null;
			} else {
				decreaseTarget();
				// Repeats the step while the button stays held
				minusTask = minusExecutor.scheduleAtFixedRate(new Runnable() {
					@Override
					public final void run() {
						// The repeat also cancels itself when it finds the held flag cleared.
						if (TrainingSession.this.minusHeld) {
							decreaseTarget();
						} else {
							minusTask.cancel(true);
							minusTask = null;
						}
					}
				}, 500, 100, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Handles the plus control the same way setMinusHeld handles minus, using its own executor and
	 * plusTask.
	 */
	public final void setPlusHeld(boolean simulatedCheck) {
		if (started) {
			if (simulatedCheck == this.plusHeld) {
				return;
			}
			new StringBuilder("onPlusPressed plus is ").append(this.plusHeld).append(" minus is ").append(this.minusHeld);
			this.plusHeld = simulatedCheck;
			if (!simulatedCheck && plusTask != null) {
				plusTask.cancel(true);
				plusTask = null;
			} else {
				increaseTarget();
				plusTask = plusExecutor.scheduleAtFixedRate(new Runnable() {
					@Override
					public final void run() {
						if (TrainingSession.this.plusHeld) {
							increaseTarget();
						} else {
							plusTask.cancel(true);
							plusTask = null;
						}
					}
				}, 500, 100, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Before start, it starts the session, except that a treadmill primary that is not ready leads
	 * to exitFullscreen instead. After start it toggles pause. Resuming with pendingStart set
	 * clears the flag, creates the speed model and recorder if missing, and starts the recording.
	 */
	public final void onStartStop() {
		Trainer primary = trainer.primary;
		if (!started) {
			if (primary != null && primary.getEquipmentType() == Trainer.EquipmentType.TYPE_TREADMILL && !primary.isReady()) {
				view.exitFullscreen();
			} else {
				startSession();
			}
		} else {
			if (!paused) {
				setPaused(true);
				view.resetPlayer();
			} else {
				setPaused(false);
				view.setPlaying(true);
				view.releasePlayer();
				if (pendingStart) {
					pendingStart = false;
					if (trainer != null && this.distanceModel == null && trainer.profileSettings != null) {
						this.distanceModel = new SpeedModel(trainer.getTotalOffset(), trainer.profileSettings.airResistance, trainer.profileSettings.rollingResistance, trainer.prefOffset);
					}
					if (this.recorder == null) {
						this.recorder = new WorkoutController((ProfileTrainingActivity) view);
						this.recorder.workout = this.program;
					}
					recorder.startWorkout();
					needsRedraw = true;
				}
			}
		}
	}

	/**
	 * Resets counters, schedules TickTask at once and then every second, and schedules
	 * ChartRefreshTask every 500 ms. It then sets the trainer's brake mode, creates the speed
	 * model if needed, and starts the trainer and recorder. Calling it again would schedule a
	 * second pair of timers, so its callers check started first.
	 */
	final void startSession() {
		elapsedTicks = 0;
		distance = 0;
		needsRedraw = true;
		started = true;
		if (started) {
			TickTask task = new TickTask(this);
			tickFuture = timerExecutor.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS);
			ChartRefreshTask task2 = new ChartRefreshTask(this);
			chartFuture = timerExecutor.scheduleAtFixedRate(task2, 0, 500, TimeUnit.MILLISECONDS);
		}
		view.setPlaying(true);
		view.startPlayback();
		if (trainer.primary != null) {
			// Mode 1 puts the trainer in target-power mode; any other mode uses plain brake.
			trainer.primary.setBrakeMode(controlMode == 1 ? Trainer.BrakeMode.TARGET_POWER : Trainer.BrakeMode.BRAKE);
		}
		// The speed model is built from the trainer's profile resistances and offsets and is
		// reused if already present.
		if (trainer != null && this.distanceModel == null && trainer.profileSettings != null) {
			this.distanceModel = new SpeedModel(trainer.getTotalOffset(), trainer.profileSettings.airResistance, trainer.profileSettings.rollingResistance, trainer.prefOffset);
		}
		trainer.startActive();
		trainer.tryStart();
		view.releasePlayer();
		view.pausePlayback();
		if (recorder != null) {
			recorder.startWorkout();
		}
	}

	/**
	 * Ignored before start. It sets blinkFlag so that the next paused ChartRefreshTask run shows
	 * -1, and shows timeSeconds right away.
	 */
	public final void setPaused(boolean simulatedCheck) {
		if (started) {
			paused = simulatedCheck;
			blinkFlag = true;
			view.setTrainingTime(timeSeconds);
		}
	}

	/**
	 * workEnergy / 1000 is rounded half-even to one decimal, then divided by 4.184 and by
	 * unitScale: 418400 gives 418.4, which becomes 100.0 with unitScale 1.
	 */
	public final float getCalories() {
		return new BigDecimal(workEnergy / 1000.0f).setScale(1, BigDecimal.ROUND_HALF_EVEN).floatValue() / 4.184f / unitScale;
	}
}
