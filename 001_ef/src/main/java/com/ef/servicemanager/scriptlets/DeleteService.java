/*
 * Deletes one or more catalog services given as a newline-separated list of ids, unpublishing them
 * first where their status requires it. run trims each line, calls deleteService per non-blank id
 * and sorts ids into succeeded and failed sets. If any failed, convertId turns those ids into
 * service names for a single error that lists them. Deletions already done are not rolled back
 * when a later one fails or throws.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.efservice.AbstractEFService;
import com.ef.efservice.CatalogEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.PublishedEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Delete Service
 */
public class DeleteService extends AbstractServiceManagerScriptlet {

    public DeleteService (final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run () throws EFErrorException {
        final String serviceIds = getRequiredProperty("serviceIds");
        // A missing property, or any value other than a case-insensitive "true", counts as false.
        final Boolean forceDelete = Boolean.valueOf(getProperty("forceDelete", "false"));

        final Set<String> correct = new HashSet<>();
        final Set<String> failed = new HashSet<>();

        // Blank lines are skipped, and trim also drops a trailing carriage return from
        // Windows-style lines. A repeated id is processed again but stored at most once per set.
        for (final String serviceId : serviceIds.split("\\n")) {
            final String id = serviceId.trim();
            if (!id.isEmpty()) {
                if (deleteService(id, forceDelete)) {
                    correct.add(id);
                } else {
                    failed.add(id);
                }
            }
        }

        // total is the combined size of both sets and appears only in the error text.
        final int total = correct.size() + failed.size();

        if (failed.isEmpty()) {
            return new EFSuccess("Service(s) (" + StringUtils.join(correct, ",") + ") deleted correctly.").toElement();
        } else {

            final Set<String> failedName = convertId(failed);
            // The singular and plural branches differ only in wording; both log and then throw the
            // same text.
            if (failed.size() == 1) {
                getLog().error("Unable to delete " + failed.size() + " service (out of " + total + "). Failed service name is: " + StringUtils.join(failedName, ", ") + ".");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + failed.size() + " service (out of " + total + "). Failed service name is: " + StringUtils.join(failedName, ", ") + ".");
            } else {
                getLog().error("Unable to delete " + failed.size() + " services (out of " + total + "). Failed services name are: " + StringUtils.join(failedName, ", ") + ".");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + failed.size() + " services (out of " + total + "). Failed services name are: " + StringUtils.join(failedName, ", ") + ".");
            }
        }
    }

    private boolean deleteService (final String serviceId, final boolean forceDelete) throws EFErrorException {
        AbstractEFService.ServiceStatus serviceStatus;
        boolean result = false;
        // Status decides the path. PUBLISHED requires forceDelete and a successful unpublish.
        // ERROR gets an unpublish attempt whose outcome only affects the debug log. Any other
        // status goes straight to catalog deletion.
        serviceStatus = EFServiceUtils.getServiceStatus(serviceId, getPlugin(), raldanor());
        // check if service is in published status
        if (AbstractEFService.ServiceStatus.PUBLISHED == serviceStatus) {
            // If forceDelete is not active unable to delete service
            if (!forceDelete) {
                getLog().error("Unable to delete Service with id (" + serviceId + ") because is in published state.");
                return result;
            } else {
                // If forceDelete is activate, unpublish service
                final PublishedEFService servicePublished = new PublishedEFService(serviceId, getPlugin(), raldanor());
                if (servicePublished.unpublish()) {
                    getLog().debug("Service with id (" + serviceId + ") unpublished for deletion");
                } else {
                    // A failed forced unpublish returns false without attempting the catalog
                    // delete, so the service stays published.
                    return result;
                }
            }
        } else {

            if (AbstractEFService.ServiceStatus.ERROR == serviceStatus) {
                final PublishedEFService servicePublished = new PublishedEFService(serviceId, getPlugin(), raldanor());
                if (servicePublished.unpublish()) {
                    getLog().debug("Service with id (" + serviceId + ") with status (error) unpublished for deletion");
                }
            }
        }
        final CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
        // The final outcome is whatever CatalogEFService.delete reports. An exception from here or
        // from the status lookup escapes run and stops the remaining ids.
        return serviceCatalog.delete();
    }

    /**
     * Two failed ids whose services share a name collapse into one entry, so fewer names can be
     * listed than the failure count.
     */
    private Set<String> convertId (final Set<String> serviceIdSet) throws EFErrorException {
        final Set<String> serviceNameSet = new HashSet<>();
        for (final String serviceId : serviceIdSet) {
            final CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
            serviceNameSet.add(serviceCatalog.getName());
        }
        return serviceNameSet;
    }

}
