package com.raldanor.scheduler;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A registered trigger: its id and group, the service it runs, the user it runs as and its next run.
 */
public class TriggerDetails {

    private final String id;

    private final String group;

    private final String uri;

    private final String user;

    private final Trigger trigger;

    private volatile ScheduledFuture<?> future;

    TriggerDetails(String id, String group, String uri, String user, Trigger trigger) {
        this.id = id;
        this.group = group;
        this.uri = uri;
        this.user = user;
        this.trigger = trigger;
    }

    void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getUri() {
        return uri;
    }

    public String getUser() {
        return user;
    }

    /**
     * @return the time of the next run
     */
    public Date getNextRun() {
        ScheduledFuture<?> f = future;
        return f == null ? trigger.getStartTime()
                : new Date(System.currentTimeMillis() + Math.max(0, f.getDelay(TimeUnit.MILLISECONDS)));
    }
}
