// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): the treadmill's controller.
package com.elrotor.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the treadmill's latest readings and tells the registered listeners of its state changes.
 * Commands go out through SWNativeBridge.
 */
public class SWDeviceController {
    private static final int STATE_UNKNOWN = -1;
    private static final SWDeviceController instance = new SWDeviceController();

    private final List<ISWDeviceRunningEvent> mDeviceEvents = new CopyOnWriteArrayList<>();
    private int state = STATE_UNKNOWN;
    private int count = -1;
    private volatile float speed;
    private volatile long incline;
    private volatile long minIncline;
    private volatile long maxIncline = 15;
    private volatile long curTime;
    private volatile long curDistance;
    private volatile long curCalorie;
    private volatile long heartRate;

    private SWDeviceController() {
    }

    public static SWDeviceController getInstance() {
        return instance;
    }

    public void addDeviceCallback(ISWDeviceRunningEvent event) {
        mDeviceEvents.add(event);
    }

    public void removeDeviceCallback(ISWDeviceRunningEvent event) {
        mDeviceEvents.remove(event);
    }

    public void setIncline(long incline) {
        SWNativeBridge.getInstance().send(SWNativeBridge.CMD_INCLINE, new byte[]{(byte) incline});
    }

    public void stopMachine() {
        SWNativeBridge.getInstance().send(SWNativeBridge.CMD_STOP, new byte[0]);
    }

    public long getMinIncline() {
        return minIncline;
    }

    public long getMaxIncline() {
        return maxIncline;
    }

    /**
     * km/h
     */
    public float getSpeed() {
        return speed;
    }

    public long getIncline() {
        return incline;
    }

    public long getCurTime() {
        return curTime;
    }

    public long getCurDistance() {
        return curDistance;
    }

    public long getCurCalorie() {
        return curCalorie;
    }

    public long getHeartRate() {
        return heartRate;
    }

    synchronized void onConnected() {
        state = STATE_UNKNOWN;
    }

    synchronized void onConnectionLost() {
        state = STATE_UNKNOWN;
        for (ISWDeviceRunningEvent event : mDeviceEvents) {
            event.onLostConnectionWithSWDevice();
        }
    }

    /**
     * Takes one decoded status reply. Listeners hear of each state change once, and of each new
     * countdown value while the belt is starting.
     */
    synchronized void onStatus(int newState, int newCount, float speed, long incline, long minIncline,
                               long maxIncline, long time, long distance, long calories, long heartRate) {
        this.speed = speed;
        this.incline = incline;
        this.minIncline = minIncline;
        this.maxIncline = maxIncline;
        this.curTime = time;
        this.curDistance = distance;
        this.curCalorie = calories;
        this.heartRate = heartRate;
        int oldState = state;
        int oldCount = count;
        state = newState;
        count = newCount;
        for (ISWDeviceRunningEvent event : mDeviceEvents) {
            event.onSWDeviceDisplayerUpdate();
            if (newState != oldState) {
                switch (newState) {
                    case SWNativeBridge.STATE_READY:
                        if (oldState == STATE_UNKNOWN) {
                            event.onSWDeviceReady();
                        } else {
                            event.onSWDeviceStopped();
                        }
                        break;
                    case SWNativeBridge.STATE_STARTING:
                        if (oldState == SWNativeBridge.STATE_PAUSED) {
                            event.onSWDeviceResumeFromPause();
                        } else {
                            event.onSWDeviceStart();
                        }
                        break;
                    case SWNativeBridge.STATE_PAUSED:
                        event.onSWDevicePasue();
                        break;
                    case SWNativeBridge.STATE_STOPPING:
                        event.onSWDeviceStopping();
                        break;
                    case SWNativeBridge.STATE_SAFETY_LOCK:
                        event.onSWDeviceLostSafeLock();
                        break;
                    case SWNativeBridge.STATE_ERROR:
                        event.onSWDeviceError(SWDeviceError.getByCppError(newCount));
                        break;
                    default:
                        break;
                }
            }
            if (newState == SWNativeBridge.STATE_STARTING && (newState != oldState || newCount != oldCount)) {
                event.onSWDeviceCountingDown(newCount);
            }
        }
    }
}
