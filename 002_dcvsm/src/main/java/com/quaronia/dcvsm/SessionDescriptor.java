/*
 * Gives named access to the metadata of one interactive session spooler: one getter reads the
 * delegate session id, and each setter stores one session property under its own fixed metadata
 * key. Every setter goes through set, which logs the change at debug level on the dcvsm log with
 * the spooler URI and then writes the value to the spooler. The environment is kept only to reach
 * that log.
 */
package com.quaronia.dcvsm;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

/**
 * An interactive session spooler of a DCV Session Manager session: reads and writes the session's metadata.
 */
public class SessionDescriptor {

    private final ScriptletEnvironment raldanor;
    private final SpoolerDetails spooler;

    /**
     * Neither argument is checked; a null spooler fails at the first read or write.
     */
    public SessionDescriptor(ScriptletEnvironment raldanor, SpoolerDetails spooler) {
        this.raldanor = raldanor;
        this.spooler = spooler;
    }

    public String getSpoolerUri() {
        return spooler.getUri();
    }

    public String getDelegateSessionId() {
        // Read straight from the spooler metadata; no setter here writes this key.
        return spooler.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");
    }

    public void setDelegateSessionState(String state) {
        set("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", state);
    }

    public void setSessionName(String name) {
        set("INTERACTIVE_SESSION_DELEGATE_NAME", name);
    }

    public void setSessionOwner(String owner) {
        set("INTERACTIVE_SESSION_DELEGATE_OWNER", owner);
    }

    public void setSessionType(String type) {
        set("INTERACTIVE_SESSION_DELEGATE_TYPE", type);
    }

    public void setActiveConnections(String connections) {
        set("INTERACTIVE_SESSION_ACTIVE_CONNECTIONS", connections);
    }

    public void setStorageRoot(String storageRoot) {
        set("INTERACTIVE_SESSION_STORAGE_ROOT", storageRoot);
    }

    public void setLastDisconnectionTime(String time) {
        set("INTERACTIVE_SESSION_LAST_DISCONNECTION_TIME", time);
    }

    public void setExecutionHost(String host) {
        set("INTERACTIVE_SESSION_EXECUTION_HOST", host);
    }

    /**
     * The port is stored as text; nothing here checks that it is a number.
     */
    public void setExecutionPort(String port) {
        set("INTERACTIVE_SESSION_EXECUTION_PORT", port);
    }

    public void setWebUrlPath(String path) {
        set("INTERACTIVE_SESSION_WEB_URL_PATH", path);
    }

    public void setExecutionIp(String ip) {
        set("INTERACTIVE_SESSION_EXECUTION_IP", ip);
    }

    public void setOS(String os) {
        set("INTERACTIVE_SESSION_OS", os);
    }

    public void setEC2PublicHostname(String hostname) {
        set("INTERACTIVE_SESSION_EC2_PUBLIC_HOSTNAME", hostname);
    }

    public void setEC2PublicIPV4(String ip) {
        set("INTERACTIVE_SESSION_EC2_PUBLIC_IPV4", ip);
    }

    public void setEC2InstanceId(String id) {
        set("INTERACTIVE_SESSION_EC2_INSTANCE_ID", id);
    }

    public void setEC2InstanceType(String type) {
        set("INTERACTIVE_SESSION_EC2_INSTANCE_TYPE", type);
    }

    /**
     * Sets a metadata of the spooler; a {@code null} value removes it.
     */
    private void set(String key, String value) {
        // Logging before the write records the change even if setMetadata throws; the value is
        // logged as given, null included.
        raldanor.getLog("dcvsm").debug(String.format("Interactive Session (%s): %s=%s", getSpoolerUri(), key, value));
        spooler.setMetadata(key, value);
    }
}
