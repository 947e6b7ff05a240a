package com.raldanor.common.license;

/**
 * All the tokens of the licences of a component are in use.
 */
public class NoTokenAvailableException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public NoTokenAvailableException(String message) {
    super(message);
  }
}
