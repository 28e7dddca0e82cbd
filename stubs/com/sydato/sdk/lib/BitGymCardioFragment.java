// Stand-in for the BitGym SDK (com.sydato.sdk.lib): its camera motion-reading fragment.
package com.sydato.sdk.lib;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches the exerciser through the front camera while resumed. For each preview frame it finds
 * the vertical centre of the picture's brightness and reports, over the last WINDOW_MS, how many
 * times a second that centre swings up and down (cadence) and how fast it moves (effort).
 */
public class BitGymCardioFragment extends Fragment implements Camera.PreviewCallback {
	private static final long WINDOW_MS = 3000;
	/**
	 * A swing counts only once the centre passes this fraction of the frame height on both sides
	 * of its mean, so that noise makes no cadence.
	 */
	private static final float HYSTERESIS = 0.01f;

	protected View mFeedback;

	private final List<ReadingListener<ExerciseReadingData>> readingListeners = new ArrayList<>();
	private final List<ReadingListener<CameraError>> errorListeners = new ArrayList<>();
	private final ArrayDeque<float[]> samples = new ArrayDeque<>();
	private Camera camera;
	private int frameWidth;
	private int frameHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedback = new SurfaceView(getActivity());
		mFeedback.setFocusable(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opened after the host's onResume has registered its listeners, so they hear any error.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (isResumed()) {
					openCamera();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		samples.clear();
	}

	public void registerExerciseReadingUpdateListener(ReadingListener<ExerciseReadingData> listener) {
		readingListeners.add(listener);
	}

	public void unregisterExerciseReadingUpdateListener(ReadingListener<ExerciseReadingData> listener) {
		readingListeners.remove(listener);
	}

	public void registerCameraErrorListener(ReadingListener<CameraError> listener) {
		errorListeners.add(listener);
	}

	public void unregisterCameraErrorListener(ReadingListener<CameraError> listener) {
		errorListeners.remove(listener);
	}

	private void openCamera() {
		if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			reportError(CameraError.BG_NO_CAMERA_PERMISSION);
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				camera = Camera.open(id);
			}
		}
		if (camera == null) {
			reportError(CameraError.BG_NO_CAMERA);
			return;
		}
		try {
			camera.setPreviewDisplay(((SurfaceView) mFeedback).getHolder());
		} catch (IOException e) {
			reportError(CameraError.BG_UNKNOWN);
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		frameWidth = size.width;
		frameHeight = size.height;
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	private void reportError(int code) {
		CameraError error = new CameraError();
		error.code = code;
		for (ReadingListener<CameraError> listener : new ArrayList<>(errorListeners)) {
			listener.OnNewReading(error);
		}
	}

	/**
	 * Takes one NV21 frame, whose first width x height bytes are the brightness plane.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null || data.length < frameWidth * frameHeight || frameHeight == 0) {
			return;
		}
		long total = 0;
		long weighted = 0;
		for (int y = 0; y < frameHeight; y++) {
			long row = 0;
			for (int x = 0; x < frameWidth; x++) {
				row += data[y * frameWidth + x] & 0xff;
			}
			total += row;
			weighted += row * y;
		}
		float centre = total == 0 ? 0.5f : (float) weighted / total / frameHeight;
		long now = SystemClock.uptimeMillis();
		samples.addLast(new float[]{now, centre});
		while (now - samples.peekFirst()[0] > WINDOW_MS) {
			samples.removeFirst();
		}

		ExerciseReadingData reading = new ExerciseReadingData();
		measure(reading);
		for (ReadingListener<ExerciseReadingData> listener : new ArrayList<>(readingListeners)) {
			listener.OnNewReading(reading);
		}
	}

	private void measure(ExerciseReadingData reading) {
		float mean = 0;
		for (float[] sample : samples) {
			mean += sample[1];
		}
		mean /= samples.size();
		float travel = 0;
		float previous = Float.NaN;
		boolean below = false;
		int swings = 0;
		float firstSwing = 0;
		float lastSwing = 0;
		for (float[] sample : samples) {
			if (!Float.isNaN(previous)) {
				travel += Math.abs(sample[1] - previous);
			}
			previous = sample[1];
			if (sample[1] < mean - HYSTERESIS) {
				below = true;
			} else if (below && sample[1] > mean + HYSTERESIS) {
				below = false;
				if (swings++ == 0) {
					firstSwing = sample[0];
				}
				lastSwing = sample[0];
			}
		}
		float span = samples.peekLast()[0] - samples.peekFirst()[0];
		reading.cadence = swings > 1 ? (swings - 1) * 1000f / (lastSwing - firstSwing) : 0;
		reading.effort = span > 0 ? travel * 1000f / span : 0;
	}
}
