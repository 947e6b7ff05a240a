package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

/**
 * A part of the server that needs a licence of its own (licence attribute
 * {@code component} = {@link #getId()}).
 */
public interface LicensedComponent {
  
  String getId();
  
  boolean isRequested(HttpServletRequest request);
  
  /**
   * @return true when a request of this component does not also take a token of
   *         the base licence
   */
  boolean inhibitsBaseLicense();
  
  boolean isPlugin();
}
