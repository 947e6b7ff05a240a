package com.ef.servicemanager.scriptlets;

import com.ef.EfUtils;
import com.ef.efservice.AbstractEFService.ServiceProperty;
import com.ef.efservice.AbstractEFService.ServiceStatus;
import com.ef.efservice.AbstractEFService.ServiceType;
import com.ef.efservice.CatalogEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.TemplateEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * <p>
 * Saves the Service properties and scripts in the selected Service.
 * </p>
 * <p>
 * When no serviceId is given, a new Service is created from the template
 * identified by templateId.
 * </p>
 */
public class SaveService extends AbstractServiceManagerScriptlet {

  /**
   * Instantiate the SaveService scriptlet.
   *
   * @param raldanor the EF Scriplet Environment.
   * @throws EFErrorException when an instantiation error occurs.
   */
  public SaveService(ScriptletEnvironment raldanor) throws EFErrorException {
    super(raldanor);
  }

  @Override
  public final Element run() throws EFErrorException {

    getLog().debug("Saving Service.");

    // Check input parameters
    String editorId = getProperty("editorId");
    String serviceName = getProperty("serviceName");
    String serviceId = getProperty("serviceId");
    ServiceType serviceType;
    CatalogEFService efService;

    if (!EfUtils.isVoid(serviceId)) {
      // Saving an already existent Service
      // Check existence and lock status
      ServiceStatus serviceStatus = EFServiceUtils.getServiceStatus(serviceId, getPlugin(), raldanor());
      if (ServiceStatus.UNPUBLISHED != serviceStatus && ServiceStatus.PUBLISHED != serviceStatus) {
        getLog().error("Unable to save service with id (" + serviceId + ") in the status (" + serviceStatus.toString() + ")");
        throw new EFErrorException("Service Manager Error", "Service with id (" + serviceId + "). Unable to save service in the status (" + serviceStatus.toString() + ")");
      }
      efService = new CatalogEFService(serviceId, getPlugin(), raldanor());
      if (efService.isLocked(editorId)) {
        String editor = efService.getLockEditor();
        getLog().error("Unable to save service with id (" + serviceId + ") it is locked by " + editor);
        throw new EFErrorException("Service Manager Error", "Service with id (" + serviceId + "). Unable to save, it is locked by " + editor);
      }
      serviceType = EFServiceUtils.getServiceTypeFromId(serviceId);
    } else {
      // Creating a new Service
      // Read templateId and create an appropriate service instance
      String templateId = getProperty("templateId");
      if (EfUtils.isVoid(templateId)) {
        getLog().error("At least one of templateId or serviceId parameter must be specified.");
        throw new EFErrorException("Service Manager Error", "At least one of templateId or serviceId parameters must be specified.");
      } else {
        serviceType = EFServiceUtils.getServiceTypeFromId(templateId);
        serviceId = EFServiceUtils.generateServiceId(serviceType);
        TemplateEFService serviceTemplate = new TemplateEFService(templateId, getPlugin(), raldanor());
        efService = new CatalogEFService(serviceId, getPlugin(), raldanor());
        efService.setXmlDoc(serviceTemplate.getXmlDoc());
        efService.setId(serviceId);
        efService.setName(serviceName);
        efService.setAuthor(getRequiredProperty("EF_USER"));
        efService.setActionLoadConf(expandIdPlaceholder(serviceTemplate.getActionLoadConf(), serviceId));
      }
    }

    // Read script-dependent parameters not specific of a certain ServiceType
    String serviceJson = getRequiredProperty("serviceJson");
    String actionScript = getProperty("actionScript");
    String jobScript = getProperty("jobScript");
    String conf = getProperty("conf");
    String serviceJs = getProperty("serviceJs");
    String serviceCss = getProperty("serviceCss");

    // Read the Service properties
    // Collect all properties in a temporary structure
    Map<ServiceProperty, String> serviceProperties = new HashMap<>();

    // Properties common to all types
    putPropertyIfNotNull(serviceProperties, ServiceProperty.TYPE, serviceType.toString());
    putPropertyIfNotNull(serviceProperties, ServiceProperty.NAME, serviceName);
    putPropertyIfNotNull(serviceProperties, ServiceProperty.HIDDEN, getProperty("serviceHidden"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.PROFILE, getProperty("serviceProfile"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.EMBEDDABLE, getProperty("serviceEmbeddable"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.RESUBMIT, getProperty("serviceResubmit"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.RESUBMIT_REUSE_SPOOLER, getProperty("resubmitReuseSpooler"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.RESUBMIT_RESET_TTL, getProperty("resubmitResetTTL"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.SPOOLER_TTL, getProperty("spoolerTtl"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.METADATA_VALUES, getProperty("metadata"));

    // Properties specific for INTERACTIVE service type
    if (ServiceType.INTERACTIVE == serviceType) {
      putPropertyIfNotNull(serviceProperties, ServiceProperty.SESSION_CLASS, getProperty("sessionClass"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.MAX_SESSIONS, getProperty("maxSessions"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.ACTION_OS, getProperty("actionOS"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.ACTION_SESSION_MODE, getProperty("actionSessionMode"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.ACTION_REMOTE, getProperty("actionRemote"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.ACTION_CLUSTER, getProperty("actionCluster"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.ACTION_DESKTOP_MANAGER, getProperty("actionDesktopManager"));
      putPropertyIfNotNull(serviceProperties, ServiceProperty.ACTION_DISPLAY_RESOLUTION, getProperty("actionDisplayResolution"));
    }

    // Properties specific for file action
    putPropertyIfNotNull(serviceProperties, ServiceProperty.FILE_ACTION_ENABLED, getProperty("fileActionEnabled"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.FILE_ACTION_LABEL, getProperty("fileActionLabel"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.FILE_ACTION_SERVICE_EXECUTION, getProperty("fileActionServiceExecution"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.FILE_ACTION_OPTION_ID, getProperty("fileActionOptionId"));
    putPropertyIfNotNull(serviceProperties, ServiceProperty.FILE_ACTION_FILE_FILTER, getProperty("fileActionFileFilter"));

    // Set the serviceJson and the service properties
    efService.setJson(serviceJson, serviceProperties);

    // Set service RaldaNor version
    efService.setEfVersion();

    // Set the scripts
    efService.setActionScript(actionScript);
    efService.setJobScript(jobScript);
    efService.setConf(conf);
    efService.setServiceJs(serviceJs);
    efService.setServiceCss(serviceCss);

    // Save service
    efService.save();

    // Lock the service with the editorId
    efService.lock(editorId);

    getLog().debug("Service saved correctly.");
    return efService.getServiceElem();
  }

  //
  // PRIVATE METHODS
  //

  /**
   * Put the property value in the map if it is not null.
   *
   * @param serviceProperties map containing the service properties
   * @param name name of the property
   * @param value value of the property
   */
  private static void putPropertyIfNotNull(Map<ServiceProperty, String> serviceProperties, ServiceProperty name, String value) {
    if (value != null) {
      serviceProperties.put(name, value);
    }
  }

  /**
   * <p>
   * Replace <b>serviceId</b> placeholder in the content string passed.
   * </p>
   *
   * <p>
   * The placeholder is passed like that: #SERVICE_ID#.
   * </p>
   *
   * @param content to expand
   * @param serviceId service id
   * @return content string with expanded placeholder (when possible)
   */
  private String expandIdPlaceholder(String content, String serviceId) {
    String expandedContent = content;
    if (!EfUtils.isVoid(content)) {
      // Replace the placeholder
      try {
        expandedContent = expandedContent.replaceAll("#SERVICE_ID#", serviceId);
        // If fails to expand placeholders, returns the original content string.
      } catch (Exception exc) {
        getLog().error("Unable to expand placeholders: " + exc.getMessage());
        return content;
      }
    }
    return expandedContent;
  }
}
