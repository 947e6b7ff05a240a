package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationManager {

    public boolean isAuthenticated(HttpServletRequest request, String authority) {
        throw new UnsupportedOperationException();
    }

    public AuthorizationService authenticate(String uri, HttpServletRequest request, HttpServletResponse response,
            String authority) {
        throw new UnsupportedOperationException();
    }
}
