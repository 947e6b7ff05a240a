package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

public interface LicensedComponent {

    String getId();

    boolean isRequested(HttpServletRequest request);

    boolean inhibitsBaseLicense();

    boolean isPlugin();
}
