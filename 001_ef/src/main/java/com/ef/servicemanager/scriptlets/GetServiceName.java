/*
 * Returns the display name of one catalog service, read through CatalogEFService for the required
 * serviceId property and wrapped as the text of an EFResult element.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.efservice.CatalogEFService;
import com.ef.servicemanager.EFResult;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * Get Service Name from catalog parameter.
 */
public class GetServiceName extends AbstractServiceManagerScriptlet {

    public GetServiceName(ScriptletEnvironment raldanor)
        throws EFErrorException {
        super(raldanor);
    }

    /** {@inheritDoc} */
    public final Element run() throws EFErrorException {
        String serviceId = getRequiredProperty("serviceId");
        // The service is looked up under the plugin of the current scriptlet.
        CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
        return (new EFResult(serviceCatalog.getName())).toElement();
    }

}
