package com.quaronia.dcvsm.client;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.quaronia.dcvsm.client.impl.DefaultSMAuthTokenClient;
import com.quaronia.dcvsm.client.impl.DefaultSMClient;

import java.util.Optional;

/**
 * Creates the client of a DCV Session Manager cluster from the dcvsm plug-in configuration:
 * {@code DCVSM_CLUSTER_<id>_SM_ENDPOINT}, {@code _AUTH_ENDPOINT}, {@code _AUTH_ID}, {@code _AUTH_PASSWORD}
 * and {@code _NO_STRICT_TLS} ({@code ${...}} references are expanded).
 */
public class SMClientFactory {

    private final ScriptletEnvironment raldanor;

    public SMClientFactory(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
        raldanor.loadPluginConf("dcvsm", ScriptletEnvironment.LoadMode.NONE);
    }

    /**
     * @return the client of the cluster, or empty when the cluster is not configured
     */
    public Optional<SMClient> getClient(String clusterId) {
        String endpoint = getClusterProperty(clusterId, "SM_ENDPOINT");
        String authUrl = getClusterProperty(clusterId, "AUTH_ENDPOINT");
        String clientId = getClusterProperty(clusterId, "AUTH_ID");
        String clientPwd = getClusterProperty(clusterId, "AUTH_PASSWORD");
        if (Utils.isVoid(endpoint) || Utils.isVoid(authUrl) || Utils.isVoid(clientId) || Utils.isVoid(clientPwd)) {
            raldanor.getLog("dcvsm").error(String.format("DCV Session Manager cluster (%s) is not configured in dcvsm.efconf", clusterId));
            return Optional.empty();
        }
        SMClientConfig config = new SMClientConfig(endpoint, authUrl, clientId, clientPwd,
                !Utils.isTrue(getClusterProperty(clusterId, "NO_STRICT_TLS")));
        return Optional.of(new DefaultSMClient(raldanor,
                new SMDelegateClient(config, new DefaultSMAuthTokenClient(raldanor, config))));
    }

    private String getClusterProperty(String clusterId, String key) {
        return Utils.expand(raldanor.getEnvironment().getProperty(String.format("DCVSM_CLUSTER_%s_%s", clusterId, key)));
    }
}
