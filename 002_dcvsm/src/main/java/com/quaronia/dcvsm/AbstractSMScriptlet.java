package com.quaronia.dcvsm;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;

/**
 * DCV Session Manager specific extension
 */
public abstract class AbstractSMScriptlet extends AbstractScriptlet {

    protected AbstractSMScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    protected Log getLog() {
        return raldanor().getLog("dcvsm");
    }

    protected String getRequiredProperty(final String key) throws EFErrorException {
        final String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("DCV Session Manager Plugin Error", "Parameter (" + key + ") cannot be empty.");
        }
        return value;
    }

    /**
     * @return the name of the user running the service
     */
    protected String getUser() {
        return getProperty("EF_USER");
    }

    /**
     * @return the client of the cluster's DCV Session Manager
     * @throws EFErrorException with that title when the cluster has no client
     */
    protected SMClient getClient(final String clusterId, final String title) throws EFErrorException {
        return new SMClientFactory(raldanor()).getClient(clusterId).orElseThrow(() -> new EFErrorException(title,
                String.format("Failed to create DCV Session Manager client for cluster (%s)", clusterId)));
    }
}
