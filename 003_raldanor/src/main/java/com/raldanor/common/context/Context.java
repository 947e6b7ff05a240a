package com.raldanor.common.context;

import com.raldanor.common.User;
import com.raldanor.server.ResponseProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the thread serving a request knows of it: the request, the response, the
 * user, the response properties set by services and the calling plug-in's path.
 */
public class Context {

    private HttpServletRequest request;

    private HttpServletResponse response;

    private User user;

    private final ResponseProperties responseProperties = new ResponseProperties();

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ResponseProperties getResponseProperties() {
        return responseProperties;
    }

    /**
     * @return the folder of the plug-in whose SDF is being served (request attribute EF_PLUGIN_PATH)
     */
    public String getCallingPluginPath() {
        return request == null ? null : (String) request.getAttribute("EF_PLUGIN_PATH");
    }
}
