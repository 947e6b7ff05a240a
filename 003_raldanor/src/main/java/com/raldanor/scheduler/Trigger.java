package com.raldanor.scheduler;

import java.util.Date;

/**
 * When a scheduled service runs: at a start time, then every repeat interval (milliseconds) when it is positive.
 */
public class Trigger {

    private final Date startTime;

    private final long repeatInterval;

    public Trigger(Date startTime) {
        this(startTime, 0);
    }

    public Trigger(Date startTime, long repeatInterval) {
        this.startTime = startTime;
        this.repeatInterval = repeatInterval;
    }

    public Date getStartTime() {
        return startTime;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    @Override
    public String toString() {
        return "start " + startTime + (repeatInterval > 0 ? ", every " + repeatInterval + " ms" : "");
    }
}
