package com.raldanor.common.license;

/**
 * A licence file is not a licence document, or cannot be parsed.
 */
public class InvalidLicenseException extends StandardLicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public InvalidLicenseException(String message) {
    super(message);
  }
  
  public InvalidLicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
