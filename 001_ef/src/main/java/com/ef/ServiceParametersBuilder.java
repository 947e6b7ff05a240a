package com.ef;

import java.util.HashMap;

/**
 * The parameters of a service run, as the map that {@code ScriptletEnvironment.execute} takes.
 */
public final class ServiceParametersBuilder extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    private ServiceParametersBuilder() {
    }

    public static ServiceParametersBuilder newHashMap() {
        return new ServiceParametersBuilder();
    }
}
