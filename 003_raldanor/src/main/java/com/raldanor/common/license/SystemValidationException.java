package com.raldanor.common.license;

/**
 * The server system itself is not validated.
 */
public class SystemValidationException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
}
