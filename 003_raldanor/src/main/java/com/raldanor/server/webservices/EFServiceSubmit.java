package com.raldanor.server.webservices;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * The web-service façade of the portal: sessions of the signed-in user on an SDF, and the
 * descriptions of the services of that SDF the user may run.
 */
public final class EFServiceSubmit {

    private static final EFServiceSubmit INSTANCE = new EFServiceSubmit();

    private final Cache<String, Session> sessions = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES).build();

    private EFServiceSubmit() {
    }

    public static EFServiceSubmit getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a session for the user of the context, who signed in with the credentials (such as the
     * {@code _token} the REST filter authenticated), on an SDF and, when named, a service of it.
     */
    public Session initSession(String sdf, String uri, Credentials[] credentials) throws Exception {
        User user = ContextUtils.getContext().getUser();
        if (user == null || Utils.isVoid(user.getUsername())) {
            throw new EFErrorException("Authentication error", "No signed-in user");
        }
        if (Utils.isVoid(sdf)) {
            throw new EFErrorException("Missing SDF", "No SDF given");
        }
        store().parseSDF(sdf);
        if (uri != null && store().getService(sdf, uri) == null) {
            throw new EFErrorException("Missing service", "No service (" + uri + ") in " + sdf);
        }
        Session session = new Session(UUID.randomUUID().toString(), user);
        sessions.put(session.getId(), session);
        return session;
    }

    /**
     * @param out receives nothing here: the description is the returned service
     */
    public Service getService(String sessionId, String sdf, String uri, StringBuilder out) throws Exception {
        ServiceInfo info = store().getService(sdf, uri);
        if (info == null) {
            throw new EFErrorException("Missing service", "No service (" + uri + ") in " + sdf);
        }
        AuthorizationChecks.checkExecuteAuthorizationOnService(session(sessionId).getUser(), info);
        return new Service(info);
    }

    /**
     * @return the services of the SDF the user of the session may run
     */
    public Service[] getServices(String sessionId, String sdf) throws Exception {
        User user = session(sessionId).getUser();
        List<Service> services = new ArrayList<Service>();
        for (ServiceInfo info : store().getServices(sdf)) {
            try {
                AuthorizationChecks.checkExecuteAuthorizationOnService(user, info);
                services.add(new Service(info));
            } catch (UnauthorizedOperationException e) {
                // not listed
            }
        }
        return services.toArray(new Service[0]);
    }

    private Session session(String sessionId) throws EFErrorException {
        Session session = sessionId == null ? null : sessions.getIfPresent(sessionId);
        if (session == null) {
            throw new EFErrorException("Session error", "No session (" + sessionId + ")");
        }
        return session;
    }

    private static ServiceDefinitionStore store() {
        return Utils.locate(ServiceDefinitionStore.class);
    }
}
