/*
 * Returns the filtered XML definition of one catalog service, named by the required serviceId
 * property, as the text of an EFResult element.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.efservice.CatalogEFService;
import com.ef.servicemanager.EFResult;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * Get the filtered service XML of a catalog service.
 */
public class GetServiceXml extends AbstractServiceManagerScriptlet {

    public GetServiceXml(ScriptletEnvironment raldanor)
        throws EFErrorException {
        super(raldanor);
    }

    /** {@inheritDoc} */
    public final Element run() throws EFErrorException {
        String serviceId = getRequiredProperty("serviceId");
        CatalogEFService efService = new CatalogEFService(serviceId, getPlugin(), raldanor());
        // getFilteredXml supplies the text, so the result carries the filtered XML as text rather
        // than as the unfiltered service document.
        return (new EFResult(efService.getFilteredXml())).toElement();
    }

}
