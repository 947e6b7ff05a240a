package com.raldanor.cache;

import com.raldanor.common.context.ContextUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives the {@link Cache} of the current request's session (its attribute {@value #CACHE}); a run
 * without a request (a scheduled one) gets a cache of its own.
 */
public class CacheManager {

    private static final String CACHE = "CacheManager.cache";

    public Cache get() {
        HttpServletRequest request = ContextUtils.getContext().getRequest();
        if (request == null) {
            return new Cache();
        }
        HttpSession session = request.getSession();
        synchronized (this) {
            Cache cache = (Cache) session.getAttribute(CACHE);
            if (cache == null) {
                cache = new Cache();
                session.setAttribute(CACHE, cache);
            }
            return cache;
        }
    }
}
