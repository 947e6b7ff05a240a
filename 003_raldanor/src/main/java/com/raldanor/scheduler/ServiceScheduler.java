package com.raldanor.scheduler;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs services at their triggers, each as the user who scheduled it; a trigger's group is its user's name.
 */
public class ServiceScheduler {

    private static final Log LOG = LogFactory.getLog(ServiceScheduler.class);

    /**
     * Which triggers to list.
     */
    public enum TriggerTypeFilter {
        /** user and system triggers (the server schedules no system trigger) */
        BOTH
    }

    private final Map<String, TriggerDetails> triggers = new ConcurrentHashMap<String, TriggerDetails>();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "ef-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Schedules a service of an SDF ({@code null} to find it from the URI's agent) to run as the user.
     */
    public TriggerDetails schedule(String sdf, String uri, Map<String, String[]> parameters, User user,
            Trigger trigger) throws Exception {
        if (Utils.locate(ServiceDefinitionStore.class).getService(sdf, uri) == null) {
            throw new IllegalArgumentException("Unknown service (" + uri + ")");
        }
        TriggerDetails details = new TriggerDetails(UUID.randomUUID().toString(), user.getUsername(), uri,
                user.getUsername(), trigger);
        String key = details.getGroup() + "." + details.getId();
        triggers.put(key, details);
        Runnable run = () -> run(key, sdf, uri, parameters, user, trigger.getRepeatInterval() <= 0);
        long delay = Math.max(0, trigger.getStartTime().getTime() - System.currentTimeMillis());
        details.setFuture(trigger.getRepeatInterval() > 0
                ? executor.scheduleAtFixedRate(run, delay, trigger.getRepeatInterval(), TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
        LOG.info("Scheduled service (" + uri + ") as user (" + user + "), trigger " + key + ": " + trigger);
        return details;
    }

    private void run(String key, String sdf, String uri, Map<String, String[]> parameters, User user,
            boolean once) {
        try {
            String error = XMLUtils.getEfErrorMessage(Utils.locate(RaldaNor.class).execute(sdf, uri, parameters,
                    user));
            if (!Utils.isVoid(error)) {
                LOG.error("Scheduled service (" + uri + ") of trigger " + key + " failed: " + error);
            }
        } catch (RuntimeException e) {
            LOG.error("Scheduled service (" + uri + ") of trigger " + key + " failed", e);
        } finally {
            ContextUtils.removeContext();
            if (once) {
                triggers.remove(key);
            }
        }
    }

    /**
     * @param isSystem true for a trigger of the server itself: the server schedules none
     * @return the trigger, or {@code null} when there is none
     * @throws UnauthorizedOperationException when it is not the current user's and the user is no administrator
     */
    public TriggerDetails getTrigger(String id, String group, boolean isSystem)
            throws UnauthorizedOperationException {
        TriggerDetails details = triggers.get(group + "." + id);
        if (details == null || isSystem) {
            return null;
        }
        User user = ContextUtils.getContext().getUser();
        if (user == null || !Objects.equals(user.getUsername(), details.getUser())) {
            AuthorizationChecks.checkAdminAuthorization(user, "read");
        }
        return details;
    }

    /**
     * @return the triggers that run as the user
     */
    public List<TriggerDetails> getTriggers(User user, TriggerTypeFilter filter) {
        List<TriggerDetails> result = new ArrayList<TriggerDetails>();
        for (TriggerDetails details : triggers.values()) {
            if (user.getUsername().equals(details.getUser())) {
                result.add(details);
            }
        }
        return result;
    }

    public List<TriggerDetails> getTriggers(TriggerTypeFilter filter) {
        return new ArrayList<TriggerDetails>(triggers.values());
    }
}
