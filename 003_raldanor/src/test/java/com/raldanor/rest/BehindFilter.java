package com.raldanor.rest;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.raldanor.TestPortal;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Puts the test thread where a REST resource runs once the licence let a call through: the portal
 * started, the user set by RestFilter, the request and response set by RestServlet.
 */
public final class BehindFilter {

    private BehindFilter() {
    }

    /**
     * @return the mocked request (headers may be added to it), as the resource sees it wrapped
     */
    public static HttpServletRequest as(String username) throws Exception {
        TestPortal.start();
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("127.0.0.1");
        when(request.getServerPort()).thenReturn(8080);
        when(request.getContextPath()).thenReturn("/ef");
        ContextUtils.removeContext();
        ContextUtils.getContext().setUser(new User(username, null, null));
        ContextUtils.getContext().setRequest(new RestHttpServletRequest(request));
        ContextUtils.getContext().setResponse(mock(HttpServletResponse.class));
        return request;
    }
}
