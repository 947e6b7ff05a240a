/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.List;

public class CreateSessionRequestData {

    private String name;

    private String owner;

    private String type;

    private String requirements;

    private String autorunFile;

    private List<String> autorunFileArguments;

    private Boolean enqueueRequest;

    private Boolean disableRetryOnFailure;

    private String storageRoot;

    private Boolean dcvGlEnabled;

    private String initFile;

    private Long maxConcurrentClients;

    public CreateSessionRequestData name(String name) {
        this.name = name;
        return this;
    }

    public CreateSessionRequestData owner(String owner) {
        this.owner = owner;
        return this;
    }

    public CreateSessionRequestData type(String type) {
        this.type = type;
        return this;
    }

    public CreateSessionRequestData requirements(String requirements) {
        this.requirements = requirements;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setAutorunFile(String autorunFile) {
        this.autorunFile = autorunFile;
    }

    public void setAutorunFileArguments(List<String> autorunFileArguments) {
        this.autorunFileArguments = autorunFileArguments;
    }

    public void setEnqueueRequest(Boolean enqueueRequest) {
        this.enqueueRequest = enqueueRequest;
    }

    public void setDisableRetryOnFailure(Boolean disableRetryOnFailure) {
        this.disableRetryOnFailure = disableRetryOnFailure;
    }

    public void setStorageRoot(String storageRoot) {
        this.storageRoot = storageRoot;
    }

    public void setDcvGlEnabled(Boolean dcvGlEnabled) {
        this.dcvGlEnabled = dcvGlEnabled;
    }

    public void setInitFile(String initFile) {
        this.initFile = initFile;
    }

    public void setMaxConcurrentClients(Long maxConcurrentClients) {
        this.maxConcurrentClients = maxConcurrentClients;
    }

    /**
     * Only four of the twelve fields appear here. The generated model's toString lists every
     * field, so logs built from this text omit settings such as StorageRoot or InitFile.
     */
    @Override
    public String toString() {
        return "CreateSessionRequestData{name=" + name + ", owner=" + owner + ", type=" + type + ", requirements="
                + requirements + "}";
    }
}
