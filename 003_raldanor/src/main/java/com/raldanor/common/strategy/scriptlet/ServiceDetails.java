/*
 * Wraps a ServiceInfo so scriptlets can read a service's URI and metadata; it has no setters, and
 * both getters delegate directly.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.service.ServiceInfo;

/**
 * The scriptlet's read-only view of a service definition.
 */
public class ServiceDetails {

    private final ServiceInfo serviceInfo;

    public ServiceDetails(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public String getUri() {
        return serviceInfo.getUri();
    }

    public String getMetadata(String name) {
        return serviceInfo.getMetadata(name);
    }
}
