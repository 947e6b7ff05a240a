/*
 * Unit tests of DCVSMIaMLAdapter using a mocked scriptlet environment and a mocked client factory
 * that returns one mocked client for cluster c1. The environment gives a real log, empty
 * properties and no spoolers, so the adapter sees only the remote sessions the client reports.
 * Each test stubs listSessions with an Ok or an Error result, then checks the IaML list or the
 * thrown error.
 */
package com.quaronia.dcvsm.delegate.iaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionType;
import com.quaronia.dcvsm.result.Error;
import com.quaronia.dcvsm.result.Ok;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * How the adapter turns the remote sessions of a cluster into IaML.
 */
class DCVSMIaMLAdapterTest {

    private final ScriptletEnvironment raldanor = mock(ScriptletEnvironment.class);
    private final SMClient client = mock(SMClient.class);
    private final SMClientFactory factory = mock(SMClientFactory.class);

    /**
     * JUnit runs this constructor once per test, so each test starts from these stubs. An empty
     * spooler query means no spooler is updated or recovered.
     */
    DCVSMIaMLAdapterTest() throws Exception {
        when(raldanor.getLog(anyString())).thenReturn(LogFactory.getLog("dcvsm"));
        when(raldanor.getEnvironment()).thenReturn(new Properties());
        when(raldanor.queryAllSpoolers(anyString(), anyString())).thenReturn(List.of());
        when(factory.getClient("c1")).thenReturn(Optional.of(client));
    }

    @Test
    void remoteStatesMapToEfStatuses() throws Exception {
        Map<String, Session> sessions = new HashMap<String, Session>();
        // Each session's id equals its state, so the result map reads as state to status.
        // Lower-case ready shows case is ignored, and OTHER shows that an unlisted state becomes
        // Unknown.
        for (String state : new String[] { "CREATING", "READY", "ready", "DELETING", "DELETED", "UNKNOWN", "OTHER" }) {
            Session session = mock(Session.class);
            when(session.id()).thenReturn(state);
            when(session.state()).thenReturn(state);
            sessions.put(state, session);
        }
        when(client.listSessions()).thenReturn(new Ok<Map<String, Session>, Exception>(sessions));

        Map<String, String> statuses = new HashMap<String, String>();
        for (DelegateSessionType session : new DCVSMIaMLAdapter(raldanor, factory).getAllDelegateSessions("c1").getDelegateSession()) {
            statuses.put(session.getId(), session.getStatus().getEf());
        }
        assertEquals(Map.of("CREATING", "Starting", "READY", "Running", "ready", "Running", "DELETING", "Running",
                "DELETED", "Closed", "UNKNOWN", "Unknown", "OTHER", "Unknown"), statuses);
    }

    @Test
    void aFailedListIsAnError() {
        // The failure carries the text down, and the expected message shows the adapter putting
        // List sessions failed before the cause's text.
        when(client.listSessions()).thenReturn(new Error<Map<String, Session>, Exception>(new EFErrorException("t", "down")));
        EFErrorException e = assertThrows(EFErrorException.class,
                () -> new DCVSMIaMLAdapter(raldanor, factory).getAllDelegateSessions("c1"));
        assertEquals("List sessions failed: down", e.getMessage());
    }
}
