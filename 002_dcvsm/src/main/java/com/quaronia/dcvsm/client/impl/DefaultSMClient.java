/*
 * Adapts a generated Swagger REST client for a remote session manager to the SMClient interface,
 * reporting each operation's outcome as an Ok or Error OperationResult. Each public method follows
 * the same path: check its arguments, take an API stub from the delegate client, wrap a single
 * request in the list that the batch endpoints expect, then either read the first successful entry
 * or join the unsuccessful entries into one error message. Session and server listings follow
 * next-token pagination through two private helpers, which append each page into a collection
 * owned by the caller. Server records are normalised in place by setDefaults before they are
 * returned, and all logging goes to the environment's "dcvsm" log.
 */
package com.quaronia.dcvsm.client.impl;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMDelegateClient;
import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.Error;
import com.quaronia.dcvsm.result.Ok;
import com.quaronia.dcvsm.result.OperationResult;

import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionSuccessfulResponse;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionConnectionDataResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotSuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotsResponse;
import io.swagger.client.model.SessionScreenshot;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;
import io.swagger.client.model.UpdateSessionPermissionsSuccessfulResponse;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The only state is the two final collaborators set in the constructor, so calls share nothing
 * except the delegate client and the log.
 */
public class DefaultSMClient implements SMClient {
    
    /**
     * Supplies the endpoint used in log messages, the protocol version, and the per-API stubs that
     * each method fetches afresh on every call.
     */
    private final SMDelegateClient delegateClient; // the Session Manager client
    
    /**
     * Appended after a newline to the error message in createSession and connectSession, only when
     * the ApiException message equals "Bad Request".
     */
    private final String BAD_REQUEST_WARNING = "If you are not using the latest version of DCVSM please check the parameters used to create the session";

    /**
     * In this class the environment is used only to obtain the log.
     */
    private final ScriptletEnvironment raldanor;

    public DefaultSMClient( ScriptletEnvironment raldanor, SMDelegateClient delegateClient) {
        this.raldanor = raldanor;
        this.delegateClient = delegateClient;
    }
    
    /**
     * Looks the "dcvsm" log up on every call instead of caching it in a field.
     */
    protected final Log getLog() {
        return this.raldanor.getLog("dcvsm");
    }
        

    @Override
    public String getProtocolVersion() {
        // Also read by getSessionScreenshot to build its message for a 404 response.
        return this.delegateClient.getProtocolVersion();
    }
    
    @Override
    public OperationResult<Map<String, Session>, Exception> listSessions() {
        
        getLog().debug(String.format("SMClient: attempting to retrieve the session list form SessionManager at %s", this.delegateClient.getEndpoint()));
        // Keyed by session id and filled in place by appendNextSessionResultPage across every
        // page.
        Map<String, Session> sessionMap = new HashMap<String, Session>();
        try {
            // we query the remote SM for the list of existing remote sessions
            SessionsApi apiInstance = this.delegateClient.getSessionApi();
            // The first request sends no id filter and a null token, so it asks for the first page
            // of all sessions; a non-null returned token means another page exists.
            String nextToken = appendNextSessionResultPage(sessionMap, apiInstance, null, null);
            // we QUERY the server for other session pages until we have no more pages
            for( ; nextToken!=null; nextToken = appendNextSessionResultPage(sessionMap,apiInstance, null, nextToken) );
            // The map holds every page merged together; it is empty when the server reports no
            // sessions.
            return  new Ok<Map<String, Session>, Exception>(sessionMap);
        }
        catch (Exception e) {
            String errorMessage = "SMClient.listSessions: Exception caught while calling SessionsApi#describeSessions";
            // Log:
            getLog().warn(errorMessage, e);
            // Return an error:
            return new Error<Map<String, Session>, Exception>( new EFErrorException("SMClient.listSessions error", errorMessage) );
        }
    }
    
    @Override
    public OperationResult<Map<String, Session>, Exception> getSessionInfo(String sessionId) {
        
        Map<String, Session> sessionMap = new HashMap<String, Session>();
        
        // Checked before any remote call, so a rejected id never reaches the server and comes back
        // as an InvalidParameterException inside an Error.
        if (EfUtils.isVoid(sessionId) ) {
            
            String errorMessage = String.format("SMClient.gesSessionInfo : Session id cannot be void (%s)", sessionId);

            getLog().warn(errorMessage);
            
            return new Error<Map<String, Session>, Exception>( new InvalidParameterException(errorMessage) );


        }
        
        getLog().debug(String.format("SMClient.gesSessionInfo: attempting to retrieve the session list form SessionManager at %s", this.delegateClient.getEndpoint()));
        

        try {
            // we query the remote SM for the requested session only
            SessionsApi apiInstance = this.delegateClient.getSessionApi();
            // The filter is a list of one id because the describe request takes a list of ids.
            List<String> sessionIds = new ArrayList<>();
            sessionIds.add(sessionId);
            // Only the first page is requested and the returned token is ignored; when the server
            // matches nothing, the result is an Ok with an empty map, so callers must check for
            // the id themselves.
            appendNextSessionResultPage(sessionMap, apiInstance, sessionIds, null);
            return  new Ok<Map<String, Session>, Exception>(sessionMap);
        }
        catch (Exception e) {
            String errorMessage = String.format("SMClient.getSessionInfo: Exception caught while calling SessionsApi#describeSessions for session: %s" ,sessionId);
            // Log:
            getLog().warn(errorMessage, e);
            // Return an error :
            return new Error<Map<String, Session>, Exception>( new EFErrorException("SMClient.getSessionInfo error", errorMessage) );
        }
    }

    /**
     * Sends one describe request and merges its sessions into the caller's map, returning the
     * server's next token; exceptions are left to the caller, which decides whether to keep
     * paging.
     */
    private String appendNextSessionResultPage(Map<String, Session> sessionMap, SessionsApi apiInstance, List<String> sessionIds, String nextPageToken) throws ApiException {
        // store the result in the provided map, returns the next token
        
        DescribeSessionsRequestData requestData = new DescribeSessionsRequestData();
        // A null token asks for the first page.
        requestData.setNextToken(nextPageToken);
        
        // With no id list the filter stays unset and the request covers all sessions.
        if (sessionIds != null) {
            requestData.setSessionIds(sessionIds);

        }
        
        DescribeSessionsResponse result = apiInstance.describeSessions(requestData);
        String nextToken = result.getNextToken();
        List<io.swagger.client.model.Session> remoteSessions = result.getSessions();
        getLog().debug(String.format("SMClient: found %d remote sessions at %s", remoteSessions.size(), this.delegateClient.getEndpoint()));

        for( io.swagger.client.model.Session swaggerSession  : remoteSessions) {
            // Entries are keyed by the remote id, so a session repeated across pages replaces the
            // earlier entry instead of being added twice.
            sessionMap.put(swaggerSession.getId(), Session.from(swaggerSession));
        }
        
        // Null here tells listSessions that this was the last page.
        return nextToken;
    }
    
    @Override
    public OperationResult<Session, Exception> createSession(
            Session session, String requirements, 
            String autorunFile, List<String> autorunFileArguments, 
            Boolean enqueue, Boolean disableRetryOnFailure,
            String storageRoot,
            Boolean dcvGlEnabled,
            Long maxConcurrentClients,
            String initFile) {
        
        // A null session short-circuits before any accessor runs; name, owner and type are all
        // required, and in the message a null session prints as "null".
        if (null == session || EfUtils.isVoid(session.name()) || EfUtils.isVoid(session.owner()) || EfUtils.isVoid(session.type()) ) {
            
            String errorMessage = String.format("SMClient.createSession : malformed request session {name, owner and type} cannot be void (%s)", session);
            
            getLog().warn(errorMessage);
            
            return new Error<Session, Exception>( new InvalidParameterException(errorMessage) );
        }
        
        getLog().debug(String.format("SMClient.createSession: attempting to create a (%s) remote session named %s and owned by %s"
                                    , session.type(),         session.name()               ,              session.owner()    ));
        

        try {
            // we perform a request to the remote SM for CREATE a new session
            SessionsApi apiInstance = this.delegateClient.getSessionApi();
            
            CreateSessionRequestData requestData = new CreateSessionRequestData(); 
            
            // Optional arguments such as requirements, autorun settings, enqueue and storage root
            // are copied as given, including nulls.
            requestData.name(session.name());
            requestData.owner(session.owner());
            requestData.type(session.type());
            requestData.requirements(requirements);
            requestData.setAutorunFile(autorunFile);
            requestData.setAutorunFileArguments(autorunFileArguments);
            requestData.setEnqueueRequest(enqueue);
            requestData.setDisableRetryOnFailure(disableRetryOnFailure);
            requestData.setStorageRoot(storageRoot);
            // dcvGlEnabled and initFile are sent only for the virtual type; for any other type
            // they are left unset and at most a warning is logged, for example a console session
            // created with dcvGlEnabled true still gets created, without that setting.
            if (Session.Type.VIRTUAL.is(session.type())) {
                getLog().debug(String.format("Virtual session found, setting dcvGlEnabled to %b and initFile to %s", dcvGlEnabled, initFile));
                requestData.setDcvGlEnabled(dcvGlEnabled);
                requestData.setInitFile(initFile);
            } else {
                // Boolean.TRUE.equals keeps a null flag from being unboxed and treats it as not
                // requested.
                if (Boolean.TRUE.equals(dcvGlEnabled)) {
                    getLog().warn("dcvGlEnabled is supported for Linux virtual sessions only, ignoring");
                }
                // An empty initFile counts as absent and produces no warning.
                if (initFile != null && !initFile.isEmpty()) {
                    getLog().warn("initFile is supported for Linux virtual sessions only, ignoring");
                }
            }
            // Applies to every session type, unlike the two fields above.
            requestData.setMaxConcurrentClients(maxConcurrentClients);

            getLog().debug(String.format("Creating new session with data: %s",requestData));

            // The create endpoint is batch-shaped, so the single request travels as a list of one.
            List<CreateSessionRequestData> sessions = new ArrayList<CreateSessionRequestData>();
            sessions.add(requestData);
            CreateSessionsResponse result = apiInstance.createSessions(sessions );
            List<io.swagger.client.model.Session> remotelyCreatedSessions = result.getSuccessfulList();

            // One request was sent, so at most one successful entry is expected and only the first
            // is used.
            if( remotelyCreatedSessions.size() > 0){
                
                io.swagger.client.model.Session swaggerSession = result.getSuccessfulList().get(0);

                Session remoteSession = Session.from(swaggerSession); //Only 1 remote session
                
                getLog().debug(String.format("SMClient: Successfully created a remote session %s", remoteSession) );

                return new Ok<Session, Exception>(remoteSession);
            } else {
                
                // Builds one line per rejected request, such as "Session alpha: failure reason:
                // <reason>", joined by newlines; an empty unsuccessful list gives an empty
                // message.
                String message = result
                                .getUnsuccessfulList()
                                .stream()
                                .map(failure -> String.format("Session %s: failure reason: %s",
                                                                failure.getCreateSessionRequestData().getName(), 
                                                                failure.getFailureReason()))
                                .collect(Collectors.joining("\n"));

                getLog().warn(message);
                // Return an error :
                return new Error<Session, Exception>( new EFErrorException("SMClient.createSession error", message) );
            }
        
        } catch (ApiException e) {
            String errorMessage = "SMClient.createSession: Exception caught while calling SessionsApi#CreateSession";
            // The message is compared exactly, so a response with any other text gets no extra
            // warning.
            if( "Bad Request".equals(e.getMessage())) {
                errorMessage = String.format("%s\n%s", errorMessage,BAD_REQUEST_WARNING );
            }
            
            getLog().warn(errorMessage, e);
            
            return new Error<Session, Exception>( new EFErrorException("SMClient.createSession error", errorMessage) );
            
        } catch (Exception e) {
            String errorMessage = "SMClient.createSession: Exception caught while calling SessionsApi#CreateSession";
            // Log:
            getLog().warn(errorMessage, e);
            return new Error<Session, Exception>( new EFErrorException("SMClient.createSession error", errorMessage) );
        }

    }

    @Override
    public OperationResult<String, Exception> closeSession(String sessionId, String sessionOwner) {


        // Both the id and the owner are required, because the delete request carries both.
        if (EfUtils.isVoid(sessionId) || EfUtils.isVoid(sessionOwner) ) {
            
            String errorMessage = String.format("SMClient.closeSession : malformed request sessionId (%s) and sessionOwner (%s) cannot be void", sessionId, sessionOwner);
            
            getLog().warn(errorMessage);
            
            return new Error<String, Exception>( new InvalidParameterException(errorMessage) );
        }
        
        getLog().debug(String.format("SMClient.closeSession: attempting to close remote session %s owned by %s", sessionId, sessionOwner));

        try {
            // we perform a request to the remote SM for CLOSING an existing session
            SessionsApi apiInstance = this.delegateClient.getSessionApi();

            DeleteSessionRequestData requestData = new DeleteSessionRequestData(); 
            requestData.sessionId(sessionId);
            requestData.owner(sessionOwner);
            
            List<DeleteSessionRequestData> sessions = new ArrayList<DeleteSessionRequestData>();
            sessions.add(requestData);
            
            DeleteSessionsResponse result = apiInstance.deleteSessions(sessions );
            List<DeleteSessionSuccessfulResponse> remotelyClosedSessions = result.getSuccessfulList();

            // On success the returned value is the id the server reports in its successful entry,
            // not the argument.
            if( remotelyClosedSessions.size() > 0){
                
                DeleteSessionSuccessfulResponse successfulDelete = remotelyClosedSessions.get(0);
                
                getLog().debug(String.format("SMClient.closeSession: Successfully closed remote session %s", successfulDelete.getSessionId()) );

                return new Ok<String, Exception>(successfulDelete.getSessionId());
                
            } else {
                
                // Each rejected deletion contributes one "SessionId ...: failure reason: ..."
                // line, joined by newlines.
                String message = result
                                .getUnsuccessfulList()
                                .stream()
                                .map(failure -> String.format("SessionId %s: failure reason: %s",
                                                                failure.getSessionId(), 
                                                                failure.getFailureReason()))
                                .collect(Collectors.joining("\n"));

                getLog().warn(message);

                return new Error<String, Exception>( new EFErrorException("SMClient.closeSession error", message) );
            }
        
        } catch (Exception e) {
            // The caught exception is only logged; the returned Error holds a new EFErrorException
            // with this text.
            String errorMessage = "SMClient.closeSession: Exception caught while calling SessionsApi#CloseSession";
            getLog().warn(errorMessage, e);

            return new Error<String, Exception>( new EFErrorException("SMClient.closeSession error", errorMessage) );
        }
    }

    /**
     * Unlike the other operations this is a single GET with no successful or unsuccessful lists,
     * so a failure arrives only as an exception.
     */
    @Override
    public OperationResult<SessionConnectionData, Exception> connectSession(String sessionId, String userId) {

        if (EfUtils.isVoid(sessionId) || EfUtils.isVoid(userId) ) {
            
            String errorMessage = String.format("SMClient.connectSession : malformed request sessionId (%s) and userId (%s) cannot be void", sessionId, userId);
            
            getLog().warn(errorMessage);
            
            return new Error<SessionConnectionData, Exception>( new InvalidParameterException(errorMessage) );
        }
        
        getLog().debug(String.format("SMClient.connectSession: attempting request connection data for remote session %s and for user %s", sessionId, userId));

        try {

            // we perform a request to the remote SM for CONNECT to an existing session
            GetSessionConnectionDataApi  apiInstance = this.delegateClient.getConnectionApi();
            
            GetSessionConnectionDataResponse response = apiInstance.getSessionConnectionData(sessionId, userId);
            getLog().debug(String.format("SMClient.connectSession: Successfully retrieved connection data for remote session %s and user : %s", sessionId, userId));

            // The result combines the session and connection token from the response with the
            // userId argument, which is not read from the response.
            SessionConnectionData connectionData = new SessionConnectionData();

            connectionData.session(Session.from(response.getSession()));
            connectionData.connectionToken(response.getConnectionToken());
            connectionData.userId(userId);
            
            return new Ok<SessionConnectionData, Exception>(connectionData);

        } catch (ApiException e) {
            String errorMessage = String.format("Exception caught while calling GetSessionConnectionDataApi#getSessionConnectionData for remote session %s and user : %s", sessionId, userId);
            if( "Bad Request".equals(e.getMessage())) {
                errorMessage = String.format("%s\n%s", errorMessage,BAD_REQUEST_WARNING );
            }
            
            getLog().warn(errorMessage, e);
            
            return new Error<SessionConnectionData, Exception>( new EFErrorException("SMClient.connectSession error", errorMessage) );
        }
        catch ( Exception e) {

            String errorMessage = String.format("Exception caught while calling GetSessionConnectionDataApi#getSessionConnectionData for remote session %s and user : %s", sessionId, userId);
            // Log:
            getLog().warn(errorMessage, e);

            return new Error<SessionConnectionData, Exception>( new EFErrorException("SMClient.connectSession error", errorMessage) );
        }


    }
    /**
     * The permissions file is passed unchanged to setPermissionsFile; this method neither encodes
     * nor checks its contents beyond the isVoid test.
     */
    @Override
    public OperationResult<String, Exception> updateSessionPermissions(String sessionId, String sessionOwner, String permissionFileb64) {
        
        if (EfUtils.isVoid(sessionId) || EfUtils.isVoid(sessionOwner) || EfUtils.isVoid(permissionFileb64)  ) {
            
            String errorMessage = String.format("SMClient.updateSessionPermissions : malformed request sessionId (%s), sessionOwner (%s) and permissionFileb64 (%s) cannot be void", sessionId, sessionOwner, permissionFileb64);
            
            getLog().warn(errorMessage);
            
            return new Error<String, Exception>( new InvalidParameterException(errorMessage) );
        }
        
        getLog().debug(String.format("SMClient.updateSessionPermissions: attempting to update permissions on remote session %s owned by %s", sessionId, sessionOwner));
        
        try {
            // we perform a request to the remote SM for UPDATE an existing session permissions
            SessionPermissionsApi  apiInstance = this.delegateClient.getSessionPermissionApi();
            
            UpdateSessionPermissionsRequestData request = new UpdateSessionPermissionsRequestData();
            request.setSessionId(sessionId);
            request.setOwner(sessionOwner);
            request.setPermissionsFile(permissionFileb64);
            
            // Sent as a list of one to match the batch endpoint.
            List<UpdateSessionPermissionsRequestData> requests = new ArrayList<UpdateSessionPermissionsRequestData>();
            requests.add(request);
            
            UpdateSessionPermissionsResponse response = apiInstance.updateSessionPermissions(requests );
            List<UpdateSessionPermissionsSuccessfulResponse> updatedSessions = response.getSuccessfulList();
            
            // Only the first successful entry is read, and its reported session id becomes the Ok
            // value.
            if( updatedSessions.size() > 0){
                
                UpdateSessionPermissionsSuccessfulResponse successfulUpdate = updatedSessions.get(0);
                
                getLog().debug(String.format("SMClient.updateSessionPermissions: Successfully updated permissions on remote session %s", successfulUpdate.getSessionId()) );
                
                return new Ok<String, Exception>(successfulUpdate.getSessionId());
            } else {

                // Each rejected update contributes one line with the server's session id and
                // reason, joined by newlines.
                String message = response
                        .getUnsuccessfulList()
                        .stream()
                        .map(failure -> String.format("SessionId %s: failure reason: %s",
                                                        failure.getSessionId(), 
                                                        failure.getFailureReason()))
                        .collect(Collectors.joining("\n"));

                getLog().warn(message);

                return new Error<String, Exception>( new EFErrorException("SMClient.updateSessionPermissions error", message) );
                
            }
            
        } catch (Exception e) {
            String errorMessage = "SMClient.updateSessionPermissions: Exception caught while calling SessionPermissionsApi#UpdateSessionPermissions";
            getLog().warn(errorMessage, e);

            return new Error<String, Exception>( new EFErrorException("SMClient.updateSessionPermissions error", errorMessage) );
        }

    }
    
    /**
     * Only ApiException is caught here; any other exception thrown during the call propagates to
     * the caller.
     */
    @Override    
    public OperationResult<Screenshot, Exception> getSessionScreenshot(String sessionId    ) {
        // validate arguments
        if(EfUtils.isVoid(sessionId) ) {
            String message = String.format("SMClient.getSessionScreenshot: malformed request sessionId (%s) cannot be void ", sessionId);

            getLog().warn(message);
            
            return new Error<Screenshot, Exception>( new InvalidParameterException(message) );
            
        }
        
        getLog().debug(String.format("SMClient.getSessionScreenshot: attempting request screenshot for remote session %s", sessionId ));

        try {
            // we perform a request to the remote SM for retrieving the remote session screenshot
            SessionsApi apiInstance = this.delegateClient.getSessionApi();
            
            GetSessionScreenshotRequestData request = new GetSessionScreenshotRequestData(); 
            request.setSessionId(sessionId);

            List<GetSessionScreenshotRequestData> requests = new ArrayList<GetSessionScreenshotRequestData>();
            requests.add(request);
            
            // The screenshot endpoint is batch-shaped, so one request is sent as a list of one.
            GetSessionScreenshotsResponse response = apiInstance.getSessionScreenshots(requests );
            List<GetSessionScreenshotSuccessfulResponse> successfulList = response.getSuccessfulList();
            
            if( successfulList.size()>0 ) {
                GetSessionScreenshotSuccessfulResponse successfulResponse = successfulList.get(0);
                // One request was sent, so only the first successful entry is read.
                SessionScreenshot sessionScreenshot = successfulResponse.getSessionScreenshot(); //Only 1 result
                getLog().debug(String.format("SMClient.getSessionScreenshot: Successfully retrieved screenshot for remote session %s", sessionId ));


                // Only the first image of the screenshot is used, and its data and format are read
                // from that same image.
                String base64Image = sessionScreenshot.getImages().get(0).getData();
                String format      = sessionScreenshot.getImages().get(0).getFormat();
                
                return new Ok<Screenshot, Exception>(new Screenshot(base64Image, format));
            } else {
                
                // Each failure line names the sessionId argument rather than an id read from the
                // failure entry.
                String message = response
                        .getUnsuccessfulList()
                        .stream()
                        .map(failure -> String.format("SessionId %s: failure reason: %s",
                                                        sessionId, 
                                                        failure.getFailureReason()))
                        .collect(Collectors.joining("\n"));

                getLog().warn(message);

                return new Error<Screenshot, Exception>( new EFErrorException("SMClient.getSessionScreenshot error", message) );

            }            
        } catch (ApiException e) {
            String secondaryMessage = null;
            String errorMessage = "SMClient.getSessionScreenshot: Exception caught while calling SessionsApi#GetSessionScreenshot";
            // For a 404 the message is replaced with one that names the protocol version, and the
            // code, formatted as "404", is passed as the secondary message; for every other code
            // the secondary message stays null.
            if(e.getCode() == 404 ) {
                errorMessage = String.format("SMClient.getSessionScreenshot: If you are not using DCVSM 2021.0+, please be aware that getSessionScreenshot is not supported. Protocol version: %s", getProtocolVersion() );
                secondaryMessage = String.format("%d",e.getCode());
            }
            getLog().warn(errorMessage, e);

            return new Error<Screenshot, Exception>( new EFErrorException("SMClient.getSessionScreenshot error", errorMessage, secondaryMessage) );
        }
    }   
    /**
     * A null serverIds leaves the filter unset, so every server is described; the same filter is
     * resent with each page token.
     */
    @Override
    public OperationResult<List<Server>, Exception> describeServers(List<String> serverIds) {
        
        getLog().debug("SMClient.describeServers: attempting describing servers");
        
        List<Server> servers = new ArrayList<>();

        try {
            // we perform a request to the remote SM for describing the remote servers
            ServersApi apiInstance = this.delegateClient.getServersApi();
            
            // Paging works as in listSessions: the first request sends a null token and later
            // pages follow each returned token until it is null.
            String nextToken = appendNextServerResultPage(servers,apiInstance, serverIds, null);
            // we QUERY the server for other server pages until we have no more pages
            for( ; nextToken!=null; nextToken = appendNextServerResultPage(servers,apiInstance, serverIds, nextToken) );
            // The list keeps the order of pages, and within a page the order the server returned;
            // repeated servers are not merged because this is a list.
            return  new Ok<List<Server>, Exception>(servers);


        } catch (ApiException e) {
            // Only ApiException becomes an Error here; other exceptions reach the caller.
            String errorMessage = "SMClient.describeServers: Exception caught while calling ServersApi#DescribeServers";
            getLog().warn(errorMessage, e);

            return new Error<List<Server>, Exception>( new EFErrorException("SMClient.describeServers error", errorMessage) );
        }

    }

    /**
     * Sends one describe request, converts and normalises each returned server, appends it to the
     * caller's list and returns the server's next token.
     */
    private String appendNextServerResultPage(List<Server> servers, ServersApi apiInstance, List<String> serverIds, String nextPageToken) throws ApiException {
        // this method will store result in the passed list and return the next token
        DescribeServersRequestData describeServersRequestData = new DescribeServersRequestData();
        describeServersRequestData.setNextToken(nextPageToken);
        // Ids are added one at a time via addServerIdsItem; a null list leaves the request
        // unfiltered.
        if (serverIds != null) {
            for (String serverId : serverIds) {
                describeServersRequestData.addServerIdsItem(serverId);
            }
        }
        DescribeServersResponse result = apiInstance.describeServers( describeServersRequestData);


        String nextToken = result.getNextToken();

        List<io.swagger.client.model.Server> remoteServers = result.getServers();
        getLog().debug(String.format("SMClient: found %d remote servers at %s", remoteServers.size(), this.delegateClient.getEndpoint()));

        for (io.swagger.client.model.Server remoteServer : remoteServers) {
            Server server = Server.from(remoteServer);
            // Normalised before it is added, so every returned server has had missing or negative
            // values replaced.
            setDefaults(server);
            servers.add(server);
        }
        
        return nextToken;
    }

    /**
     * Mutates the server in place so that numeric metrics are never null or negative, tags is
     * never null and state is never null; for example swapTotalBytes of -1 becomes 0 and a null
     * memoryUsedBytes becomes 0.
     */
    private void setDefaults(Server server) {
        // When cpu is null it stays null; only the one-minute load inside an existing cpu is
        // normalised.
        if (server.cpu() != null) {

            Float load = server.cpu().loadAverageOneMinute();
            // A null or negative load becomes 0, while positive values, including fractions such
            // as 0.5, are kept.
            if (load == null || load < 0) {
                server.cpu().loadAverageOneMinute(0f);
            }
            
        }

        
        if (server.swapTotalBytes() == null || server.swapTotalBytes() < 0) {
            server.swapTotalBytes(0l);
        }        

        if (server.swapUsedBytes() == null || server.swapUsedBytes() < 0) {
            server.swapUsedBytes(0l);
        }
        
        if (server.memoryTotalBytes() == null || server.memoryTotalBytes() < 0) {
            server.memoryTotalBytes(0l);
        }
        
        if (server.memoryUsedBytes() == null || server.memoryUsedBytes() < 0) {
            server.memoryUsedBytes(0l);
        }        

        if (server.tags() == null) {
            // Collections.emptyMap is immutable, so code that later puts tags into this map throws
            // UnsupportedOperationException.
            server.tags(Collections.emptyMap());
        }
        
        // A missing state becomes UNKNOWN, so callers can switch on the state without a null
        // check.
        if (server.state() == null) {
            server.state(Server.ServerStateEnum.UNKNOWN);
        }

    }
}
