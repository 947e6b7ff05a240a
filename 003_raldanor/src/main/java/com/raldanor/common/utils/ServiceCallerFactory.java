package com.raldanor.common.utils;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;

/**
 * Creates callers of services: as the user of the current context, or as a named user.
 * The SDF may hold {@code ${...}} references, or be {@code null} to be found from the URI's agent.
 */
public final class ServiceCallerFactory {

    private ServiceCallerFactory() {
    }

    public static ServiceCaller newCaller(String sdf, String uri) {
        return new ServiceCaller(ContextUtils.getContext().getUser(), Utils.expand(sdf), uri);
    }

    public static ServiceCaller newCaller(String username, String sdf, String uri) {
        return new ServiceCaller(new User(username, null, null), Utils.expand(sdf), uri);
    }
}
