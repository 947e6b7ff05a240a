package com.raldanor.common.utils;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Runs one service of an SDF as a user, with request-style parameters.
 */
public class ServiceCaller {

    private final User user;

    private final String sdf;

    private final String uri;

    private Node result;

    ServiceCaller(User user, String sdf, String uri) {
        this.user = user;
        this.sdf = sdf;
        this.uri = uri;
    }

    public ServiceCaller execute(Map<String, String[]> parameters) {
        result = Utils.locate(RaldaNor.class).execute(sdf, uri, parameters, user);
        return this;
    }

    /**
     * @return the {@code ef:result} element of the run: the document element of its own document
     */
    public Node getResult() {
        return result;
    }
}
