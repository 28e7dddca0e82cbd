/*
 * run branches on whether a session was given. Without one it reports wall-clock time offset by a
 * starting amount; with one it performs a full interval step on the session. The interval step
 * reads and updates the session's shared counters (timeSeconds, elapsedTicks, distance,
 * workEnergy), pushes values to the view, saves one lap row through the recorder and sends a
 * target to the primary equipment. Once timeSeconds reaches 0 it finishes the workout and stops
 * the session's timers, paused or not.
 */
package unnamed;

import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;

import java.util.TimerTask;

import org.achartengine.GraphicalView;

/**
 * Either reports the elapsed time to listener, or, built with a TrainingSession, is the one-second
 * interval tick on timerExecutor: it pushes the target level and, unless paused, counts down,
 * records a sample and drives the equipment.
 */
final public class TickTask extends TimerTask {
	/**
	 * Must be set before the task runs in elapsed-time mode.
	 */
	TickListener listener = null;
	private long startTime = 0;
	final TrainingSession session;

	public TickTask(int time) {
		// Backdating startTime makes the count resume from time; e.g. time 5000 reports about 7000
		// two seconds later.
		startTime = System.currentTimeMillis() - time;
		session = null;
	}

	TickTask(TrainingSession session) {
		super();
		this.session = session;
	}

	@Override
	public final void run() {
		if (session != null) {
			runInterval();
			return;
		}
		this.listener.onTick((int) (System.currentTimeMillis() - startTime));
	}

	private void runInterval() {
		int positionBased;
		int defaultMaxSpeed = 0;
		int level = -1;
		int power = -1;
		PlaybackListener playbackListener;
		// With controlMode 1 the level comes from the chart's own computation; otherwise it comes
		// from the per-minute level list.
		if (this.session.controlMode == 1) {
			playbackListener = this.session.view;
			level = this.session.chart.computeLevel(-1, -1);
			defaultMaxSpeed = 16;
			positionBased = 1;
		} else {
			// Without primary equipment, ratio 1 and max speed 16 are used.
			if (this.session.trainer.primary != null) {
				positionBased = (int) this.session.trainer.primary.getRatio();
				defaultMaxSpeed = (int) this.session.trainer.primary.getMaxSpeed();
			} else {
				positionBased = 1;
				defaultMaxSpeed = 16;
			}
			playbackListener = this.session.view;
			IntervalChart chart = this.session.chart;
			// Integer minute index into the level list; e.g. totalDuration 600 and lastIndex 450
			// give 150 / 60 = 2, the third entry. The level then adds offset and is clamped to
			// 5..100; an index outside the list gives 0.
			int index = (chart.totalDuration - chart.lastIndex) / 60;
			if (index >= 0 && index < chart.allLevelsCopy.size()) {
				level = ((Integer) chart.allLevelsCopy.get(index)).intValue() + chart.offset;
				if (level > 100) {
					level = 100;
				} else if (level < 5) {
					level = 5;
				}
			} else {
				level = 0;
			}
		}
		playbackListener.setTitle2(String.valueOf(level));
		new StringBuilder("equipment is ").append(this.session.trainer.primary);
		// power stays -1 without primary equipment.
		if (this.session.trainer.primary != null) {
			power = this.session.chart.computeLevel(positionBased, defaultMaxSpeed);
			this.session.trainer.primary.getPower();
		}
		// While paused nothing counts down or is sent, but the end check below still runs.
		if (!this.session.paused) {
			this.session.elapsedTicks++;
			this.session.timeSeconds--;
			this.session.view.setTrainingTime(this.session.timeSeconds);

			if (this.session.chart != null) {
				// session.view must be a ProfileTrainingActivity here, since it is cast for its
				// chart view and its UI thread.
				final GraphicalView chartView = ((ProfileTrainingActivity) this.session.view).chartView;
				final TickTask self = this;
				((ProfileTrainingActivity) this.session.view).runOnUiThread(
								new TickChartUpdate(self, chartView)
				);
			}

			short workRate = this.session.sensorData.gear;
			// Negative readings are not added to the energy total.
			if (workRate >= 0) {
				this.session.workEnergy = this.session.workEnergy + this.session.sensorData.gear;
			}
			if (this.session.distanceModel != null) {
				// The per-tick distance is added to the total and stored in the history multiplied
				// by 1000.
				double secDist = this.session.distanceModel.computeSpeed(0.0f, workRate);
				this.session.sensorData.addHistorySample((float) (1000.0 * secDist));
				this.session.distance = (float) (secDist + this.session.distance);
			}
			this.session.view.setDuration(this.session.sensorData.power);
			this.session.view.setBufferLevel(workRate);
			this.session.view.setVolume(this.session.sensorData.heartRate);
			this.session.view.setScreenMode((int) this.session.distance);
			new StringBuilder("dist is ").append(this.session.distance);
			this.session.view.setPlaybackSpeed((float) (int) this.session.getCalories());

			// Target sent to the equipment and recorded: power when it was computed, else 1.
			int heartRate = 1;
			if (power >= 0) {
				heartRate = power;
			}
			// E.g. workEnergy 12345 gives 12.
			int workEnergyKcal = (int) Math.floor(this.session.workEnergy / 1000.0d);
			if (this.session.recorder != null) {
				WorkoutController recorder = this.session.recorder;
				// Elapsed time in milliseconds, at one tick per second.
				int elapsedTicks = this.session.elapsedTicks * 1000;
				LiveMetrics data = this.session.sensorData;
				int distance = (int) this.session.distance;
				long workEnergy = this.session.workEnergy;
				new StringBuilder("saveTrainingData mActivityFinished ").append(recorder.activityFinished)
								.append(" | mActivitySessionObject ").append(recorder.savedSession);
				if (recorder.activityFinished) { }
				else {
					// The activity record is created once per session, tracked by dataSaved,
					// before the first row is written.
					if (recorder.savedSession != null) {
						if (!recorder.dataSaved) {
							recorder.sessionRecorder.createActivity(recorder.currentWorkout.id, recorder.savedSession.id, TrainingController.TrainingMode.INTERVAL_TRAINING);
							recorder.dataSaved = true;
						}
						new StringBuilder("Saving data at ").append(elapsedTicks).append(" ").append(workEnergy).append(" ").append(heartRate);
						// Rows are written only while the database is open.
						if (recorder.databaseHelper.database.isOpen() && data != null) {
							recorder.lapStore.insert(recorder.savedSession.id, elapsedTicks, distance, 0.0f, data.heartRate, data.gear, data.power, workEnergyKcal, -1, -1, 0, workEnergy, heartRate);
							recorder.hasData = true;
							recorder.currentId = distance;
						}
					}
				}
			}
			if (this.session.trainer != null) {
				Trainer equipment = this.session.trainer.primary;
				if (equipment != null) {
					// With controlMode 1 a status colour is also set on the view before the target
					// is sent.
					if (this.session.controlMode == 1) {
						if (equipment instanceof BleTrainer) {
							if (equipment.isConnected() && this.session.sensorData.heartRate > 0) {
								this.session.view.setErrorCode(0xff00ff00);
							} else if (workRate > power) {
								this.session.view.setErrorCode(0xffeb9909);
							} else {
								this.session.view.setErrorCode(0xffff0000);
							}
							equipment.onSlopeChanged((float) heartRate);
						} else if (equipment instanceof BaseEquipment) {
							int sourceType = equipment.getSourceType();
							if (sourceType == Trainer.ResolutionMode.MODE_0) {
								defaultMaxSpeed = 0xffff0000;
							} else if (sourceType == Trainer.ResolutionMode.MODE_1) {
								defaultMaxSpeed = 0xff00ff00;
							} else if (sourceType == Trainer.ResolutionMode.MODE_2) {
								defaultMaxSpeed = 0xffeb9909;
							} else {
								defaultMaxSpeed = 0xffff0000;
							}
							if (this.session.sensorData.heartRate <= 0 || this.session.sensorData.gear <= 0) {
								defaultMaxSpeed = 0xffff0000;
							}
							this.session.view.setErrorCode(defaultMaxSpeed);
							equipment.onSlopeChanged((float) heartRate);
						} else if (equipment instanceof CalculatedSpeedSensor) {
							// positionBased is reused as the upper limit of a ±30 window around
							// power, and defaultMaxSpeed as the colour. E.g. power 200 gives
							// 170..230, and a workRate of exactly 170 or 230 matches no branch and
							// keeps the initial colour.
							defaultMaxSpeed = 0xffff0000;
							positionBased = power + 30;
							int lowerBounds = power - 30;
							if (workRate > positionBased) {
								defaultMaxSpeed = 0xffeb9909;
							} else if (workRate < lowerBounds) {
								defaultMaxSpeed = 0xffff0000;
							} else if (workRate > lowerBounds && workRate < positionBased) {
								defaultMaxSpeed = 0xff00ff00;
							}
							this.session.view.setErrorCode(defaultMaxSpeed);
							if (this.session.trainer.hasSlopeFeature()) {
								this.session.trainer.setSlope(heartRate);
							} else {
								// E.g. power 300 gives 300 × 0.039166667 - 8.5 = 3.25, the value
								// passed to selectPowerZone.
								float calcSpeed = (((float) power) * 0.039166667f) - 8.5f;
								PowerCurve curve = equipment.selectPowerZone(calcSpeed);
								if (curve != null) {
									this.session.view.setPlaybackSpeed(curve.level);
								}
							}
						} else {
							defaultMaxSpeed = 0xffff0000;
							positionBased = power + 30;
							int lowerBounds = power - 30;
							if (workRate > positionBased) {
								defaultMaxSpeed = 0xffeb9909;
							} else if (workRate < lowerBounds) {
								defaultMaxSpeed = 0xffff0000;
							} else if (workRate > lowerBounds && workRate < positionBased) {
								defaultMaxSpeed = 0xff00ff00;
							}
							this.session.view.setErrorCode(defaultMaxSpeed);
							equipment.onSlopeChanged((float) heartRate);
						}
					} else if (equipment instanceof BleTrainer) {
						equipment.onPowerChanged((float) heartRate);
					} else if (equipment instanceof BaseEquipment) {
						equipment.onPowerChanged((float) heartRate);
					} else if (equipment instanceof CalculatedSpeedSensor) {
						if (this.session.trainer.hasSlopeFeature()) {
							this.session.trainer.setSlope(heartRate);
						} else {
							PowerCurve curve = equipment.selectPowerZone((float) heartRate);
							if (curve != null) {
								this.session.view.setPlaybackSpeed(curve.level);
							}
						}
					} else {
						// Other equipment gets the target divided by 16, e.g. 240 becomes 15.0.
						equipment.onPowerChanged(((float) heartRate) / 16.0f);
					}
				}
			}
		}
		// Checked on every run, so a session already at 0 stops on the next tick even while
		// paused; the recorder gets the total in milliseconds.
		if (this.session.timeSeconds <= 0) {
			if (this.session.recorder != null) {
				this.session.recorder.finishWorkout(this.session.elapsedTicks * 1000);
				this.session.view.setLoading(true);
			}
			this.session.stopTimers();
		}
	}

}
