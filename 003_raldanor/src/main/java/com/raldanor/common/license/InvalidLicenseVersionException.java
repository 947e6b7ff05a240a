package com.raldanor.common.license;

/**
 * A licence is for another version of the product.
 */
public class InvalidLicenseVersionException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public InvalidLicenseVersionException(String message) {
    super(message);
  }
}
