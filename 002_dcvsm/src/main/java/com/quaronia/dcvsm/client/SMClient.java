package com.quaronia.dcvsm.client;

import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.List;
import java.util.Map;

/**
 * Client of one DCV Session Manager: each call returns its value or the error that stopped it.
 */
public interface SMClient {

    String getProtocolVersion();

    /**
     * @return all remote sessions, by session id
     */
    OperationResult<Map<String, Session>, Exception> listSessions();

    /**
     * @return the remote session of that id, by session id (empty when the manager does not know it)
     */
    OperationResult<Map<String, Session>, Exception> getSessionInfo(String sessionId);

    OperationResult<Session, Exception> createSession(Session session, String requirements, String autorunFile,
            List<String> autorunFileArguments, Boolean enqueue, Boolean disableRetryOnFailure, String storageRoot,
            Boolean dcvGlEnabled, Long maxConcurrentClients, String initFile);

    /**
     * @return the id of the closed session
     */
    OperationResult<String, Exception> closeSession(String sessionId, String sessionOwner);

    OperationResult<SessionConnectionData, Exception> connectSession(String sessionId, String userId);

    /**
     * @return the id of the updated session
     */
    OperationResult<String, Exception> updateSessionPermissions(String sessionId, String sessionOwner,
            String permissionFileb64);

    OperationResult<Screenshot, Exception> getSessionScreenshot(String sessionId);

    /**
     * @param serverIds the servers to describe, or {@code null} for all
     */
    OperationResult<List<Server>, Exception> describeServers(List<String> serverIds);
}
