package com.raldanor.common.license;

import static com.raldanor.common.utils.Utils.isVoid;

/**
 * STAND-IN for the vendor's signature check. The real check verifies the
 * {@code ef:signature} of a licence with the vendor's public key, which this
 * project does not have: this one refuses every signature, so no licence
 * passes. Nothing (key, file, setting) turns it off.
 */
public class LicenseValidator {
  
  public void validate(License license) throws DocumentValidationException {
    String name = "License (" + license.id() + ") of file (" + license.file() + ")";
    if (isVoid(license.signature())) {
      throw new DocumentValidationException(name + " is not signed");
    }
    throw new DocumentValidationException(name + " has a signature that cannot be verified: the vendor's public key is not part of this server");
  }
}
