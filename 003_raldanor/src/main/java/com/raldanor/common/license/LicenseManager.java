package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The licences of the server, found with {@code Utils.locate(LicenseManager.class)}.
 */
public interface LicenseManager {
  
  /**
   * Gives the session of the request a token of each licensed component the
   * request needs.
   * 
   * @throws LicenseException
   *           the reason why the request is refused
   */
  void getToken(HttpServletRequest request) throws LicenseException;
  
  void register(LicensedComponent component);
  
  /**
   * @return the {@code ef:license-list} of the loaded licences and of their
   *         holders ({@code ef:owner})
   */
  Document getStatus();
  
  Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException;
  
  void releaseSessionLicenses(String sessionId);
}
