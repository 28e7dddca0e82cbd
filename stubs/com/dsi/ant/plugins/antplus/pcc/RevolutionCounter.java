package com.dsi.ant.plugins.antplus.pcc;

import java.math.BigDecimal;

/**
 * Part of the ANT+ plug-in stand-in: follows a 16-bit event time (1/1024 s) and an 8 or 16-bit
 * revolution count across rollovers, and the rate of the last interval.
 */
final class RevolutionCounter {
    private final int countMask;
    private int lastTime = -1;
    private int lastCount;
    private long time1024;
    long revolutions;
    /** Revolutions per second over the last interval with events. */
    double rate;
    private int pagesWithoutEvent;

    RevolutionCounter(int countMask) {
        this.countMask = countMask;
    }

    /** True when the page brings a new event (or the rate drops to 0 after 3 s without one). */
    boolean update(int eventTime, int count) {
        if (lastTime < 0) {
            lastTime = eventTime;
            lastCount = count;
            return true;
        }
        int deltaTime = (eventTime - lastTime) & 0xFFFF;
        int deltaCount = (count - lastCount) & countMask;
        lastTime = eventTime;
        lastCount = count;
        if (deltaCount == 0 || deltaTime == 0) {
            if (++pagesWithoutEvent == 12 && rate != 0) {
                rate = 0;
                return true;
            }
            return false;
        }
        pagesWithoutEvent = 0;
        time1024 += deltaTime;
        revolutions += deltaCount;
        rate = deltaCount * 1024.0 / deltaTime;
        return true;
    }

    BigDecimal eventTime() {
        return new BigDecimal(time1024).divide(new BigDecimal(1024));
    }
}
