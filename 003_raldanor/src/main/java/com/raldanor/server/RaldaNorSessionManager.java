package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.server.utils.ServerUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps the HTTP sessions of the portal (it listens to their creation and end): lists the signed-in
 * ones and ends one by id.
 */
public class RaldaNorSessionManager implements HttpSessionListener {

    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        sessions.put(event.getSession().getId(), event.getSession());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        sessions.remove(event.getSession().getId());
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
