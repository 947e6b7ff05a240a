package com.ef.servicemanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.efservice.AbstractEFService.ServiceStatus;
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
 * <p>
 * Unpublishes the selected list of Services, given as newline separated
 * ids in the serviceIds parameter.
 * </p>
 */
public class UnpublishService extends AbstractServiceManagerScriptlet {

  /**
   * Instantiate the UnpublishService scriptlet.
   *
   * @param raldanor the EF Scriplet Environment.
   * @throws EFErrorException when an instantiation error occurs.
   */
  public UnpublishService(ScriptletEnvironment raldanor) throws EFErrorException {
    super(raldanor);
  }

  @Override
  public final Element run() throws EFErrorException {

    String serviceIds = getRequiredProperty("serviceIds");

    boolean unlock = Boolean.parseBoolean(getProperty("unlock", "false"));
    getLog().debug(String.format("%s param is %s", "unlock", unlock));

    Set<String> correct = new HashSet<>();
    Set<String> failed = new HashSet<>();

    for (String serviceId : serviceIds.split("\\n")) {
      serviceId = serviceId.trim();

      // Process only not empty ids
      if (!serviceId.isEmpty()) {
        ServiceStatus serviceStatus = EFServiceUtils.getServiceStatus(serviceId, getPlugin(), raldanor());

        if (ServiceStatus.PUBLISHED == serviceStatus || ServiceStatus.ERROR == serviceStatus) {

          // Check if the service is not locked. No one should be editing it while unpublishing at the same
          // time
          CatalogEFService service = new CatalogEFService(serviceId, getPlugin(), raldanor());

          if (service.isLocked() && !unlock) {
            failed.add(serviceId);
            getLog().error("Error unpublishing (" + serviceId + ") service since it is locked.");
          } else {

            // Unpublishes the service
            PublishedEFService servicePublished = new PublishedEFService(serviceId, getPlugin(), raldanor());

            if (servicePublished.unpublish()) {
              // Service correctly unpublished
              correct.add(serviceId);
            } else {
              // Something went wrong during service unpublishing
              failed.add(serviceId);
              getLog().error("Error unpublishing (" + serviceId + ") service.");
            }
          }
        }
      }
    }

    int total = correct.size() + failed.size();

    if (failed.isEmpty()) {
      return new EFSuccess("Service (" + StringUtils.join(correct, ",") + ") unpublished correctly.").toElement();
    } else {
      Set<String> failedName = convertId(failed);

      if (failed.size() == 1) {
        getLog().error("Unable to unpublish " + failed.size() + " service (out of " + total + "). Failed service name is: " + StringUtils.join(failedName, ", ") + ".");
        throw new EFErrorException("Service Manager Error",
            "Unable to unpublish " + failed.size() + " service (out of " + total + "). Failed service name is: " + StringUtils.join(failedName, ", ") + ".");
      } else {
        getLog().error(
            "Unable to unpublish " + failed.size() + " services (out of " + total + "). Failed services name are: " + StringUtils.join(failedName, ", ") + ".");
        throw new EFErrorException("Service Manager Error",
            "Unable to unpublish " + failed.size() + " services (out of " + total + "). Failed services name are: " + StringUtils.join(failedName, ", ") + ".");
      }
    }
  }

  private Set<String> convertId(Set<String> serviceIdSet) throws EFErrorException {

    Set<String> serviceNameSet = new HashSet<>();
    for (String serviceId : serviceIdSet) {
      CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
      serviceNameSet.add(serviceCatalog.getName());
    }

    return serviceNameSet;
  }
}
