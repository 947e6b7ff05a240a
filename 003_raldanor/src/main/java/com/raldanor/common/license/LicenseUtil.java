package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.io.File;

/**
 * Where the licence files are.
 */
public final class LicenseUtil {
  
  private LicenseUtil() {
  }
  
  /**
   * @return the licence folder, {@code ${EF_CONF_ROOT}/license}
   */
  public static String getLicensePath() {
    return Utils.getEfConfRoot() + File.separator + "license";
  }
}
