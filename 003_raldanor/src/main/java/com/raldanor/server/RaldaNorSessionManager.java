package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.server.utils.ServerUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps the HTTP sessions of the portal (it listens to their creation, change of id and end): lists the
 * signed-in ones and ends one by id.
 */
public class RaldaNorSessionManager implements HttpSessionListener, HttpSessionIdListener {

    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        sessions.put(event.getSession().getId(), event.getSession());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        sessions.remove(event.getSession().getId());
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        sessions.remove(oldSessionId);
        sessions.put(event.getSession().getId(), event.getSession());
    }

    /**
     * @return the sessions that hold a signed-in user
     */
    public SessionDetailsList getSessionList() {
        SessionDetailsList list = new SessionDetailsList();
        for (HttpSession session : sessions.values()) {
            try {
                User user = (User) session.getAttribute(ServerUtils.USER);
                if (user != null) {
                    list.add(new SessionDetails(session.getId(), user.getUsername(),
                            (String) session.getAttribute(ServerUtils.GRANTED_AUTHORITY), session.getCreationTime(),
                            session.getLastAccessedTime()));
                }
            } catch (IllegalStateException e) {
                // ended meanwhile
            }
        }
        return list;
    }

    /**
     * @return true when a session of that id was ended
     */
    public boolean invalidate(String sessionId) {
        HttpSession session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            return false;
        }
        try {
            session.invalidate();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
