/*
 * Thrown by LicenseChecker.check when a licence's expiry date is before today; holds only a
 * message.
 */
package com.raldanor.common.license;

/**
 * A licence has expired.
 */
public class ExpiredLicenseException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public ExpiredLicenseException(String message) {
    super(message);
  }
}
