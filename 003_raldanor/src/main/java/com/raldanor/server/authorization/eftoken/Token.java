package com.raldanor.server.authorization.eftoken;

import java.util.Properties;

public class Token {

    public Token(Properties env) {
    }
}
