package com.raldanor.common.license;

/**
 * A licence lacks an attribute, or has one with an invalid value.
 */
public class InvalidLicenseAttributeException extends StandardLicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public InvalidLicenseAttributeException(String message) {
    super(message);
  }
}
