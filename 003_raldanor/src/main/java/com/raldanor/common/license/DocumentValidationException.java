package com.raldanor.common.license;

/**
 * The signature of a licence is missing or is not verified.
 */
public class DocumentValidationException extends LicenseValidationException {
  
  private static final long serialVersionUID = 1L;
  
  public DocumentValidationException(String message) {
    super(message);
  }
}
