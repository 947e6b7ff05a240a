/*
 * Reports the status of one catalog service as text in an EFResult, using
 * EFServiceUtils.getServiceStatus for the required serviceId.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.efservice.AbstractEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.servicemanager.EFResult;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * Get Service Status from catalog parameter.
 */
public class GetServiceStatus extends AbstractServiceManagerScriptlet {

    public GetServiceStatus(ScriptletEnvironment raldanor)
        throws EFErrorException {
        super(raldanor);
    }

    /** {@inheritDoc} */
    public final Element run() throws EFErrorException {
        String serviceId = getRequiredProperty("serviceId");
        String verify = getProperty("verify");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // different "verify" value runs the status check without verification.
        AbstractEFService.ServiceStatus serviceStatus = EFServiceUtils.getServiceStatus(serviceId, getPlugin(), raldanor(), Boolean.parseBoolean(verify));
        return (new EFResult(serviceStatus.toString())).toElement();
    }

}
