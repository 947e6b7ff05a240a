package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface LicenseManager {

    void getToken(HttpServletRequest request) throws LicenseException;

    void register(LicensedComponent component);

    Document getStatus();

    Node checkResult(HttpServletRequest request, Node node) throws LicenseException;

    void releaseSessionLicenses(String sessionId);
}
