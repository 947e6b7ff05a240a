/*
 * Copies an existing catalog service under a new name by passing the required serviceId and
 * newServiceName properties to CatalogEFService.duplicate. It returns an EFSuccess element on
 * success, and logs and throws an EFErrorException when duplicate returns false.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.efservice.CatalogEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * Duplicate Service
 */
public class DuplicateService extends AbstractServiceManagerScriptlet {

    public DuplicateService (final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run () throws EFErrorException {

        final String serviceId = getRequiredProperty("serviceId");
        final String newServiceName = getRequiredProperty("newServiceName");

        final CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
        // The success message names only the source id; the new service's id is not reported back.
        if (serviceCatalog.duplicate(newServiceName)) {
            return new EFSuccess("Service (" + serviceId + ") duplicated correctly.").toElement();
        } else {
            getLog().error("Unable to duplicate service with id (" + serviceId + ").");
            throw new EFErrorException("Service Manager Error", "Service with id (" + serviceId + "). Unable to duplicate service.");
        }
    }

}
