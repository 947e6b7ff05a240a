package com.raldanor.server.authorization;

/**
 * The central authority of the server and its system services.
 */
public final class CentralAuthority {

    /** The SDF of agent {@code com.raldanor.system}. */
    public static final String SYSTEM_SDF = "${EF_ROOT}/plugins/system/lib/xml/com.raldanor.system.xml";

    private CentralAuthority() {
    }
}
