/*
 * Reconciles session spoolers stored in the scriptlet environment with the sessions a remote DCV
 * Session Manager reports for one cluster. A listing call queries spoolers by metadata and fetches
 * the remote sessions keyed by id. It copies the remote fields into each matching spooler's
 * descriptor and marks spoolers with no remote match as UNKNOWN. Remote READY sessions that no
 * spooler claims get a new spooler, created through the interactive session service and tagged
 * with recovery metadata. The remote map, not the spooler list, decides which sessions are
 * returned, each converted through a fixed status mapping.
 */
package com.quaronia.dcvsm.delegate.iaml;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.SessionDescriptor;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionType;
import com.quaronia.dcvsm.delegate.iaml.classes.PropertyType;
import com.quaronia.dcvsm.delegate.iaml.classes.StatusType;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * IaML adapter for the DCV Session Manager delegate.
 * The remote sessions are polled when listAllSessions is invoked, and for every remote session a Spooler with the
 * corresponding delegateSessionId is searched in the ScriptletEnvironment.
 * If a remote session in READY state has no matching Spooler, a new Spooler is created for it so that the session
 * is recovered.
 */
public class DCVSMIaMLAdapter extends AbstractScriptlet implements IaMLAdapter {
    /**
     * Base clause of every spooler query; the other query helpers append "and metadata.KEY =
     * 'value'" to it, inserting the value between single quotes exactly as given.
     */
    private static final String DCVSM_QUERY = String.format("metadata.%s = '%s'", "INTERACTIVE_SESSION_DELEGATE", "dcvsm");

    /**
     * Supplies an Optional client per cluster id; when it is empty, the remote lookups below
     * return an empty map instead of failing.
     */
    private final SMClientFactory smClientFactory;

    /**
     *
     * @param raldanor The RaldaNor interface available from the service strategy.
     */
    public DCVSMIaMLAdapter(ScriptletEnvironment raldanor) {
        super(raldanor);
        // The public constructor builds its own factory from the environment, while the
        // package-private one below lets the caller inject a factory.
        this.smClientFactory = new SMClientFactory(raldanor);
    }

    /**
     * Creates the adapter with the given client factory.
     */
    DCVSMIaMLAdapter(ScriptletEnvironment raldanor, SMClientFactory smClientFactory) {
        super(raldanor);
        this.smClientFactory = smClientFactory;
    }

    // map of remote session status to EF session status
    private static final Map<Session.Status, EfUtils.DelegateSessionStatus> delegateSessionStatusMap = new HashMap<Session.Status, EfUtils.DelegateSessionStatus>() {{
        // Every Session.Status that convertSessionStatus can meet needs an entry here, because it
        // calls name() on the looked-up value. DELETING still maps to Running, so a session being
        // torn down is reported as running until the manager reports DELETED.
        put(Session.Status.CREATING, EfUtils.DelegateSessionStatus.Starting);
        put(Session.Status.READY, EfUtils.DelegateSessionStatus.Running);
        put(Session.Status.DELETING, EfUtils.DelegateSessionStatus.Running);
        put(Session.Status.DELETED, EfUtils.DelegateSessionStatus.Closed);
        put(Session.Status.UNKNOWN, EfUtils.DelegateSessionStatus.Unknown);
    }};

    /**
     * Lists all remote sessions of the cluster, refreshes the metadata of every dcvsm spooler of
     * that cluster, and tries to create spoolers for READY remote sessions that none of them
     * claims.
     */
    @Override
    public DelegateSessionListType getAllDelegateSessions(String clusterId) throws IaMLException, EFErrorException {
        List<SpoolerDetails> spoolerList = querySessionSpoolerByCluster(raldanor(), clusterId);
        // If no client can be created this map is empty, so every spooler below is forced to
        // UNKNOWN and the returned list is empty.
        Map<String, Session> sessionMap = getRemoteSessions(clusterId);
        // create a copy of the map to remove mapping record by record
        Map<String, Session> notMatchingSessionMap = new HashMap<>(sessionMap);

        getLog().debug(String.format("Processing (%s) DCV Session Manager interactive sessions for cluster (%s)", spoolerList.size(), clusterId));

        // update spooler metadata
        for (SpoolerDetails spooler : spoolerList) {
            SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler);
            // The three-argument overload removes each matched id from the copy. With remote ids
            // {a, b, c} and spoolers for a and c, only b is left to recover.
            updateSessionMetadata(sessionDescriptor, sessionMap, notMatchingSessionMap);
        }

        if (!notMatchingSessionMap.isEmpty()) {
            getLog().info(String.format("Found %s sessions without an associated session spooler! Trying to recover those in %s state", notMatchingSessionMap.size(), Session.Status.READY.name()));

            notMatchingSessionMap.forEach((key, session) -> {
                // The remote state is a plain string, compared against the enum constant's name,
                // so only sessions reported exactly as READY are recovered.
                if (Session.Status.READY.name().equals(session.state())) {
                    Optional<SpoolerDetails> spooler = recoverSession(session, clusterId);

                    // if spooler is present update metadata
                    if (spooler.isPresent()) {
                        SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler.get());
                        // The two-argument overload removes ids from a throwaway map. Removing
                        // from notMatchingSessionMap while its forEach is running would make
                        // HashMap throw ConcurrentModificationException.
                        updateSessionMetadata(sessionDescriptor, sessionMap);
                        getLog().info(String.format("Session id %s recovered successfully", session.id()));
                    } else {
                        // Nothing is stored on failure; the session stays unmatched, so the next
                        // call to this method tries the recovery again.
                        getLog().warn(String.format("Unable to recover session id %s, will retry on the next list sessions execution", session.id()));
                    }

                } else  {
                    getLog().info(String.format("Skipping session id %s since it is not in %s state but is %s", session.id(), Session.Status.READY.name(), session.state()));
                }
            });
        }

        // Includes every remote session, whether or not it has or gained a spooler.
        return convertSessions(sessionMap);
    }

    /**
     * Refreshes the single spooler bound to one delegate session id and returns the remote data
     * for that id.
     */
    @Override
    public DelegateSessionListType getDelegateSessionInfo(String delegateSessionId, String clusterId) throws IaMLException, EFErrorException {
        List<SpoolerDetails> spoolerList = querySessionSpooler(raldanor(), delegateSessionId);
        // The remote call is made before the spooler count is checked, so it runs even when the
        // method then throws.
        Map<String, Session> sessionMap = getRemoteSessionInfo(delegateSessionId, clusterId);
        // Exactly one spooler must carry the id; zero or several matches are both treated as an
        // error and raise IaMLException.
        if (spoolerList.size() == 1){
            SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spoolerList.get(0));
            updateSessionMetadata(sessionDescriptor, sessionMap);
        } else {
            getLog().error(String.format("More than one spooler or none (%s) found with delegateSessionId (%s)", spoolerList.size(), delegateSessionId));
            throw new IaMLException(String.format("Error getting session info for DCVSM session (%s)", delegateSessionId));
        }

        return convertSessions(sessionMap);
    }

    /**
     * Fetches all sessions known to the cluster's Session Manager, keyed by session id; an
     * unavailable client yields an empty map rather than an exception.
     */
    private Map<String, Session> getRemoteSessions(String clusterId) throws EFErrorException {
        getLog().debug("Retrieving remote sessions list from DCV Session Manager");

        Map<String, Session> sessionMap =  new HashMap<>();
        Optional<SMClient> client = smClientFactory.getClient(clusterId);
        if (!client.isPresent()) {
            getLog().error(String.format("Failed to create DCV Session Manager client for cluster (%s)", clusterId));
            return sessionMap;
        }
        OperationResult<Map<String, Session>, Exception> result = client.get().listSessions();
        // Turning the operation result into a map or an error is left to Utils; the label names
        // the operation.
        return Utils.handleOperationResult(result, "List sessions");
    }

    /**
     * Same flow as getRemoteSessions, but asks the manager only about the given delegate session
     * id.
     */
    private Map<String, Session> getRemoteSessionInfo(String delegateSessionId, String clusterId) throws EFErrorException {
        getLog().debug("Calling remote Session Manager!");

        Map<String, Session> sessionMap =  new HashMap<>();
        Optional<SMClient> client = smClientFactory.getClient(clusterId);
        if (!client.isPresent()) {
            getLog().error(String.format("Failed to create DCV Session Manager client for cluster (%s)", clusterId));
            return sessionMap;
        }
        OperationResult<Map<String, Session>, Exception> result = client.get().getSessionInfo(delegateSessionId);
        return Utils.handleOperationResult(result, "Get Session Info");
    }

    /**
     * Return the list of DCV Session Manager Interactive Session spoolers related to the specified cluster.
     * @param raldanor The RaldaNor API
     * @param cluster The cluster name
     * @return The list of DCV Session Manager Interactive Session spoolers related to the specified cluster.
     */
    private List<SpoolerDetails> querySessionSpoolerByCluster(ScriptletEnvironment raldanor, String cluster) throws IaMLException {
        // For cluster "c1" the query becomes "metadata.INTERACTIVE_SESSION_DELEGATE = 'dcvsm' and
        // metadata.INTERACTIVE_SESSION_CLUSTER = 'c1'".
        final String query = String.format("%s and metadata.%s = '%s'", DCVSM_QUERY, "INTERACTIVE_SESSION_CLUSTER", cluster);
        return queryAllSpoolers(raldanor, query);
    }

    /**
     * Return the list of DCV Session Manager Interactive Session spoolers related to the delegate session id.
     * @param raldanor The RaldaNor API
     * @param delegateSessionId The remote DCV Session Manager session id
     * @return The list of DCV Session Manager Interactive Session spoolers related to the delegate session Id.
     */
    private List<SpoolerDetails> querySessionSpooler(ScriptletEnvironment raldanor, String delegateSessionId) throws IaMLException {
        // These are the same metadata keys that createRecoveredSessionMetadata writes, so
        // recovered spoolers match this query and the cluster query.
        final String query = String.format("%s and metadata.%s = '%s'", DCVSM_QUERY, "INTERACTIVE_SESSION_DELEGATESESSIONID", delegateSessionId);
        return queryAllSpoolers(raldanor, query);
    }

    /**
     * Return the list of session spoolers related to the specified query.
     * @param raldanor The RaldaNor API
     * @param query The query
     * @return The list of session spoolers related to the specified query.
     */
    private List<SpoolerDetails> queryAllSpoolers(ScriptletEnvironment raldanor, String query) throws IaMLException {
        // The empty list is replaced on success; a rejected query is rethrown as IaMLException
        // carrying the query text.
        List<SpoolerDetails> sessionList = new ArrayList<>();
        try {
            sessionList = raldanor.queryAllSpoolers(query, "session");
        } catch (InvalidQueryException iqe) {
            throw new IaMLException(String.format("Error retrieving spoolers with query (%s): %s", query, iqe.getMessage()));
        }
        return sessionList;
    }

    /**
     * Creates a spooler for an orphaned remote session, then prefixes its name with "[Recovered]"
     * and sets the metadata that binds it to the session id and cluster.
     */
    private Optional<SpoolerDetails> recoverSession(Session session, String clusterId) {
        Optional<SpoolerDetails> spooler = createSessionSpooler(session.id());
        spooler.ifPresent(s -> {
            s.setName(String.format("[Recovered] %s", session.name()));
            s.setMetadata(createRecoveredSessionMetadata(session, clusterId));
        });

        return spooler;
    }

    private Optional<SpoolerDetails> createSessionSpooler(String sessionId) {
        // Request parameters for the interactive session "create.session" service; "_actionid" set
        // to "submit" goes with the other parameters to that service.
        ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
        builder.put("defaultScreenshot", Utils.getDefaultScreenshotPath(raldanor()));
        builder.put("grantServerWrite", "true");
        builder.put("_actionid", "submit");

        ServiceDetails service = Utils.getInteractiveSessionService(raldanor(), "create.session");

        try {
            // The service is expected to answer with an ef:spooler element whose uri attribute
            // identifies the new spooler.
            Element efSpooler = Utils.execute(raldanor(), service, "ef:spooler", builder);
            String sessionUri = efSpooler.getAttribute("uri");
            // A void uri means no spooler can be fetched, so recovery ends with an empty result
            // and a warning.
            if (EfUtils.isVoid(sessionUri)) {
                getLog().warn(String.format("Cannot recover session id %s since trying to create a new session spooler resulted in a null sessionUri.", sessionId));
                return Optional.empty();
            }
            // ofNullable turns a uri the environment cannot resolve into an empty Optional as
            // well.
            return Optional.ofNullable(raldanor().getSpooler(sessionUri));
        } catch (EFErrorException e) {
            getLog().warn(String.format("Cannot recover session id %s due to the following error: %s ", sessionId, e.getMessage()));
            return Optional.empty();
        }
    }

    /**
     * STATUS is set to Running, matching what the READY state maps to. PUBLIC_STATE keeps the raw
     * remote state, and DELEGATESESSIONID plus CLUSTER are the keys later queries filter on.
     */
    private static Map<String, String> createRecoveredSessionMetadata(Session session, String clusterId) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("INTERACTIVE_SESSION_TYPE", "Delegate");
        metadata.put("INTERACTIVE_SESSION_STATUS", "Running");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS", Boolean.FALSE.toString());
        metadata.put("INTERACTIVE_SESSION_DELEGATE", "dcvsm");
        metadata.put("INTERACTIVE_SESSION_DELEGATESESSIONID", session.id());
        metadata.put("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", session.state());
        metadata.put("INTERACTIVE_SESSION_CLUSTER", clusterId);
        metadata.put("INTERACTIVE_SESSION_REMOTE", "dcv2sm");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER", Boolean.TRUE.toString());
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", Boolean.TRUE.toString());
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE", Boolean.FALSE.toString());
        metadata.put("INTERACTIVE_SESSION_SHAREABLE", Boolean.TRUE.toString());
        metadata.put("INTERACTIVE_SESSION_DCV2SM_AUTH", "auto");
        return metadata;
    }

    /**
     * Update the spooler metadata with the information coming from the remote session list.
     * @param sessionDescriptor The session descriptor object
     * @param sessionMap The remote session list, requested from a delegate
     */
    private void updateSessionMetadata(SessionDescriptor sessionDescriptor, Map<String, Session> sessionMap) {
        // Passes a fresh map that nobody reads, so the removal step in the full overload has no
        // visible effect.
        updateSessionMetadata(sessionDescriptor, sessionMap, new HashMap<>());
    }

    private void updateSessionMetadata(SessionDescriptor sessionDescriptor, Map<String, Session> sessionMap, Map<String, Session> notMatchingSessionMap) {
        // Spoolers are matched to remote sessions solely by the delegate session id stored in
        // their metadata.
        Session session = sessionMap.get(sessionDescriptor.getDelegateSessionId());
        if (session != null) {
            notMatchingSessionMap.remove(sessionDescriptor.getDelegateSessionId());
            getLog().debug(String.format("Interactive Session (%s): Updating spooler metadata for DCVSM Session (%s)", sessionDescriptor.getSpoolerUri(), sessionDescriptor.getDelegateSessionId()));
            sessionDescriptor.setSessionName(session.name());
            sessionDescriptor.setSessionOwner(session.owner());
            sessionDescriptor.setSessionType(session.type());
            // Stores a readable combination of state, sub-state and reason instead of the bare
            // state.
            sessionDescriptor.setDelegateSessionState(composeDelegateSessionState(session.state(), session.subState(), session.stateReason()));
            // The connection count is stored as its decimal string, for example 2 becomes "2".
            sessionDescriptor.setActiveConnections(Long.toString(session.numOfConnections()));
            sessionDescriptor.setStorageRoot(session.storageRoot());
            sessionDescriptor.setLastDisconnectionTime(session.lastDisconnectionTime());

            Server remoteServer = session.server();
            // Without server data the host, port, URL path, IP and tag-derived fields are left as
            // they were.
            if(remoteServer != null) {
                sessionDescriptor.setExecutionHost(remoteServer.hostname());
                sessionDescriptor.setExecutionPort(remoteServer.port());
                sessionDescriptor.setWebUrlPath(remoteServer.webUrlPath());
                sessionDescriptor.setExecutionIp(remoteServer.ip());

                if (session.server().tags() != null) {
                    // The OS comes from the "dcv:os-family" tag and is null when the tag is
                    // missing.
                    sessionDescriptor.setOS(session.server().tags().get("dcv:os-family"));

                    if (session.server().tags().containsKey("AWS_EC2_PUBLIC_HOSTNAME")) {
                        sessionDescriptor.setEC2PublicHostname(session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME"));
                        // A public EC2 hostname tag overrides the execution host that was set from
                        // the server hostname above.
                        sessionDescriptor.setExecutionHost(session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME"));
                    }

                    if (session.server().tags().containsKey("AWS_EC2_PUBLIC_IPV4")) {
                        sessionDescriptor.setEC2PublicIPV4(session.server().tags().get("AWS_EC2_PUBLIC_IPV4"));
                    }

                    if (session.server().tags().containsKey("AWS_EC2_INSTANCE_ID")) {
                        sessionDescriptor.setEC2InstanceId(session.server().tags().get("AWS_EC2_INSTANCE_ID"));
                    }
                    if (session.server().tags().containsKey("AWS_EC2_INSTANCE_TYPE")) {
                        sessionDescriptor.setEC2InstanceType(session.server().tags().get("AWS_EC2_INSTANCE_TYPE"));
                    }
                }
            }
        } else  {
            getLog().warn(String.format("No remote Session found for spooler %s and remoteSessionId (%s). Forcing remote state to UNKNOWN", sessionDescriptor.getSpoolerUri(), sessionDescriptor.getDelegateSessionId()));
            // A spooler whose session the manager no longer reports gets UNKNOWN as its delegate
            // state. Its other fields keep their earlier values.
            sessionDescriptor.setDelegateSessionState(Session.Status.UNKNOWN.getName());
        }
    }

    /**
     * Output order follows HashMap iteration, so callers must not rely on any ordering of the
     * list.
     */
    private DelegateSessionListType convertSessions(Map<String, Session> sessionMap ) {
        DelegateSessionListType delegateSessionList = newDelegateSessionListType();
        for (Map.Entry<String, Session> entry : sessionMap.entrySet()) {
            DelegateSessionType delegateSession = convertSession(entry.getValue());
            getLog().debug(String.format("Adding converted DCVSM session (%s) to delegate session list. Status (%s)", delegateSession.getId(), delegateSession.getStatus().getEf()));
            delegateSessionList.getDelegateSession().add(delegateSession);
        }
        return delegateSessionList;
    }

    private DelegateSessionType convertSession(Session session) {
        getLog().debug(String.format("Converting DCVSM Session (%s) to Delegate Session", session.id()));
        DelegateSessionType delegateSession = new DelegateSessionType();
        delegateSession.setId(session.id());
        delegateSession.setType("dcvsm");
        // The status is derived from the raw remote state through convertSessionStatus and
        // delegateSessionStatusMap.
        delegateSession.setStatus(convertSessionStatus(session.state()));

        // Name and owner are set only when present, so absent values leave the type's defaults
        // untouched.
        if (session.name() != null) {
            delegateSession.setName(session.name());
        }
        if (session.owner() != null) {
            delegateSession.setOwner(session.owner());
        }

        // Optional properties are added only when the remote session supplies them; a session
        // without them gets an empty property list.
        if (session.creationTime() != null) {
            PropertyType creationTimeProperty = new PropertyType();
            creationTimeProperty.setId("creation-time");
            creationTimeProperty.setValue(session.creationTime());
            delegateSession.getProperty().add(creationTimeProperty);
        }

        if (session.type() != null) {
            PropertyType sessionTypeProperty = new PropertyType();
            sessionTypeProperty.setId("session-type");
            sessionTypeProperty.setValue(session.type());
            delegateSession.getProperty().add(sessionTypeProperty);
        }
        return delegateSession;
    }

    /**
     * Converts the dcvsm session status to EF session status
     */
    private StatusType convertSessionStatus(String status) {
        Session.Status remoteStatus = Session.lookupStatus(status, getLog());
        // Example: "READY" becomes READY, then Running, so the EF status string is "Running";
        // "DELETING" likewise yields "Running".
        String efSessionStatus = delegateSessionStatusMap.get(remoteStatus).name();
        final StatusType delegateSessionStatus = new StatusType();
        // The raw remote string is kept as the delegate status, while the EF field and the element
        // value both carry the mapped EF name.
        delegateSessionStatus.setDelegate(status);
        delegateSessionStatus.setEf(efSessionStatus);
        delegateSessionStatus.setValue(efSessionStatus);
        getLog().debug(String.format("DCVSM Session status (%s) converted to EF Session status (%s)", status, efSessionStatus));
        return delegateSessionStatus;
    }

    private DelegateSessionListType newDelegateSessionListType() {
        DelegateSessionListType result = new DelegateSessionListType();
        // Every list built here is tagged "dcvsm", the same type set on each converted session.
        result.setType("dcvsm");
        return result;
    }

    /**
     * Example: state "READY", sub-state "S", reason "R" gives "READY / S - Reason: R". With a null
     * or empty sub-state and reason, only "READY" is returned.
     */
    private String composeDelegateSessionState(String state, String subState, String reason) {
        StringBuilder sb = new StringBuilder(state);
        if (subState != null && !subState.isEmpty()) {
            sb.append(String.format(" / %s", subState));
        }
        if (reason != null && !reason.isEmpty()) {
            sb.append(String.format(" - Reason: %s", reason));
        }
        return sb.toString();
    }

    private Log getLog() {
        // The "dcvsm" logger is fetched from the environment on each call instead of being cached
        // in a field.
        return raldanor().getLog("dcvsm");
    }
}
