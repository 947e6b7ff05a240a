package com.raldanor.common.license;

/**
 * A licence is bound to hosts other than this server.
 */
public class InvalidLicenseIpException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public InvalidLicenseIpException(String message) {
    super(message);
  }
}
