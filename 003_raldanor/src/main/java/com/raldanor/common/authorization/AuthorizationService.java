/*
 * Declares one run of an authority: init gets the URI and request, execute runs it, and
 * isAuthorized, getDocument and toNode report its result.
 */
package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One run of an authentication authority.
 */
public interface AuthorizationService {

    String name();

    void init(String uri, HttpServletRequest request);

    AuthorizationService execute();

    boolean isAuthorized();

    Document getDocument();

    Node toNode();

    boolean isLocal();

    String userRunningAuthorization();
}
