package com.raldanor.server;

import com.raldanor.common.license.SessionDetailsList;

public class RaldaNorSessionManager {

    public SessionDetailsList getSessionList() {
        throw new UnsupportedOperationException();
    }

    public boolean invalidate(String sessionId) {
        throw new UnsupportedOperationException();
    }
}
