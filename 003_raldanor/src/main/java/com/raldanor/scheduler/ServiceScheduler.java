package com.raldanor.scheduler;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;

import java.util.List;
import java.util.Map;

public class ServiceScheduler {

    public enum TriggerTypeFilter {
        BOTH
    }

    public TriggerDetails schedule(String sdf, String uri, Map<String, String[]> parameters, User user,
            Trigger trigger) throws Exception {
        throw new UnsupportedOperationException();
    }

    public TriggerDetails getTrigger(String id, String group, boolean isSystem)
            throws UnauthorizedOperationException {
        throw new UnsupportedOperationException();
    }

    public List<TriggerDetails> getTriggers(User user, TriggerTypeFilter filter) {
        throw new UnsupportedOperationException();
    }

    public List<TriggerDetails> getTriggers(TriggerTypeFilter filter) {
        throw new UnsupportedOperationException();
    }
}
