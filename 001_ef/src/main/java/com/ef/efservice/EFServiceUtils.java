/*
 * Static helpers for service ids and status. An id is a lower-cased type name, an underscore and a
 * dash-free random UUID, and it is parsed back to a ServiceType from the text before the first
 * underscore. getServiceStatus derives a status from whether the catalog and published folders
 * exist for an id. The class also checks JSON elements for non-empty values and formats the
 * current time.
 */
package com.ef.efservice;

import com.ef.efservice.AbstractEFService.FrontEndPlugin;
import com.ef.efservice.AbstractEFService.ServiceStatus;
import com.ef.efservice.AbstractEFService.ServiceType;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class EFServiceUtils {

    public final static String COM_EFSERVICE_CLASSES = "com.ef.efservice.classes";
    /**
     * CatalogEFService cuts an embed id at the last occurrence of this suffix to recover the
     * catalog id behind it.
     */
    public final static String PUBLISHED_ID_SUFFIX = ".published"; 

    public static final String EF_SRV_OPT_CLASS_PREFIX = "ef-srv-opt-";
    /**
     * This resolves to "ef-srv-opt-list-of-host-with-status".
     */
    public static final String EF_SRV_OPT_HOST_WITH_STATUS_CLASS = EF_SRV_OPT_CLASS_PREFIX + "list-of-host-with-status";
    
    /**
     * The separator splits an id into its type prefix and its random part, both when ids are
     * generated and when they are parsed.
     */
    static final String SERVICE_ID_SEPARATOR = "_";
    
    
    private static ServiceType lookupServiceType(String serviceTypeString) throws EFErrorException {
        try {
            // The text is upper-cased with the default locale and must then match an enum constant
            // name exactly; anything else becomes an EFErrorException.
            return ServiceType.valueOf(serviceTypeString.toUpperCase(Locale.getDefault()));
        } catch (IllegalArgumentException e) {
            throw new EFErrorException("Service Manager Error", "Error converting service type string: (" + serviceTypeString + ")");
        }
    }

    /**
     * The UUID's four dashes are removed, leaving 32 hex digits. A type named BATCH would give
     * "batch_" followed by those digits.
     */
    public static String generateServiceId(ServiceType serviceType) {
        String uniqueID = UUID.randomUUID().toString();
        uniqueID = uniqueID.replace("-", "");
        return serviceType.toString().toLowerCase(Locale.getDefault()) + SERVICE_ID_SEPARATOR + uniqueID;
    }

    public static ServiceType getServiceTypeFromId(String serviceId) throws EFErrorException {
        // With a limit of 2, only the first underscore splits, so "batch_ab_cd" gives the prefix
        // "batch" and the rest "ab_cd".
        final String[] values = serviceId.split(SERVICE_ID_SEPARATOR, 2);
        if (values.length == 0 || values[0] == null) {
            throw new EFErrorException("Service Manager Error", "Unable to get service type prefix from service with id (" + serviceId + ").");
        } else {
            return lookupServiceType(values[0]);
            
        }
    }

    public static boolean isValidElement(JsonElement jsonElement) {
        // Returns true only when the element exists, is not JSON null and its string form is
        // non-empty.
        return (jsonElement != null) && !jsonElement.isJsonNull() && !jsonElement.getAsString().isEmpty();
    }
    
    
    
    // ----------------------------> Service STATUS

    public static ServiceStatus getServiceStatus(String serviceId, FrontEndPlugin plugin, ScriptletEnvironment raldanor) throws EFErrorException {
        return getServiceStatus(serviceId, plugin, raldanor, false);
    }
    
    /*
     * Return service status.
     * 
     * verify: when true, the xml of catalog services is loaded to verify it
     */
    public static ServiceStatus getServiceStatus(String serviceId, FrontEndPlugin plugin, ScriptletEnvironment raldanor, boolean verify) throws EFErrorException {
        ServiceStatus status = null;
        
        CatalogEFService serviceCatalog = new CatalogEFService(serviceId, plugin, raldanor);
        PublishedEFService servicePublished = new PublishedEFService(serviceId, plugin, raldanor);

        if (serviceCatalog.exist()) {
            if (servicePublished.exist()) {
                if (verify) {
                    // The loaded document is discarded; the call exists so that any failure raised
                    // while loading the XML propagates to the caller.
                    serviceCatalog.getXmlDoc();
                }
                status = ServiceStatus.PUBLISHED;
            } else {
                if (verify) {
                    serviceCatalog.getXmlDoc();
                }
                status = ServiceStatus.UNPUBLISHED;
            }
        } else if (servicePublished.exist()) {
            status = ServiceStatus.ERROR;
        } else {
            // This branch leaves status null, so control falls through to the throw below after
            // this first log line.
            raldanor.getLog("service-manager").error("Service with id (" + serviceId + ") does not exist.");
        }

        if (status == null) {
            raldanor.getLog("service-manager").error("Error retrieving status for service with id (" + serviceId + ").");
            throw new EFErrorException("Service Manager Error", "Service with id (" + serviceId + "). Unable to retrieve status.");
        }

        return status;
    }    
    
    /**
     * A private constructor so the class is used only through its static members.
     */
    private EFServiceUtils(){
    }

    static String getCurrentFormattedDate(){
        // XXX prints the zone offset with a colon, such as +02:00, or Z at UTC. A new formatter
        // per call means no instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
        return dateFormat.format(new Date());
    }
    
}
