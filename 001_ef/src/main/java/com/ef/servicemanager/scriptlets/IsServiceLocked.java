package com.ef.servicemanager.scriptlets;

import com.ef.efservice.CatalogEFService;
import com.ef.servicemanager.EFResult;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * IsServiceLocked scriptlet returns true if the catalog service is locked.
 *
 */
public class IsServiceLocked extends AbstractServiceManagerScriptlet {

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Create scriptlet.
     *
     * @param   raldanor  to extract initial information. It should contain: serviceId and optionally editorId
     *
     * @throws  EFErrorException  in case of error
     */
    public IsServiceLocked(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Checks whether the service is locked, optionally with respect to the given editor.
     *
     * @return  result element containing true or false; false if the lock can't be checked.
     *
     * @throws  EFErrorException  if a required property is missing
     */
    @Override
    public final Element run() throws EFErrorException {
        final String serviceId = getRequiredProperty("serviceId");
        final String editorId = getProperty("editorId");
        final CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
        final Boolean isLocked;
        try {
            if ((editorId != null) && !editorId.isEmpty()) {
                isLocked = serviceCatalog.isLocked(editorId);
            } else {
                isLocked = serviceCatalog.isLocked();
            }
        } catch (final EFErrorException e) {
            getLog().error("Unable to check lock for service (" + serviceId + ").", e);

            return new EFResult("false").toElement();
        }

        return new EFResult(isLocked.toString()).toElement();
    }

}
