package com.ef.servicemanager.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.servicemanager.FileActionDescriptor;
import com.ef.servicemanager.ItemActionUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;

import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ListFileActions scriptlet returns an xml element that contains the file actions available when a file is
 * matching.
 *
 */

public class ListFileActions extends AbstractServiceManagerScriptlet {

    //~ Static fields/initializers -------------------------------------------------------------------------------------
    /**
     * URI of the service update wrapper used to open the service form.
     */
    private static final String SERVICE_UPDATE_WRAPPER_URI =
        "//com.raldanor.service-manager/service.update.wrapper";

    /**
     * Relative path from hy images of icon for linux published service.
     */
    private static final String FILE_ACTION_ICON_LINUX = "linux.gif";

    /**
     * Relative path from hy images of icon for windows published service.
     */
    private static final String FILE_ACTION_ICON_WINDOWS = "windows.gif";

    /**
     * Relative path from hy images of icon for batch service.
     */
    private static final String FILE_ACTION_ICON_BATCH = "batch.png";

    /**
     * Fugue icon path from images directory.
     */
    private static final String FILE_ACTION_ICON_ERROR = "cross-circle.png";

    /**
     * File filter separator character
     */
    private static final String FILE_ACTION_FILE_FILTER_SEPARATOR_CHAR = " ";

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new ListFileActions object.
     *
     * @param   raldanor  containing property 'plugin', 'widgetId' and 'fullpath'
     *
     * @throws  EFErrorException  if there was an exception during retrieving data
     */
    public ListFileActions(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public final Element run() throws EFErrorException {

        // scriptlet properties
        final String plugin     = getRequiredProperty("plugin");
        final String widgetId   = getRequiredProperty("widgetId");
        final String filepath   = getRequiredProperty("fullpath");

        // output
        final Document doc                  = XMLUtils.emptyDocument();
        final Element itemActionListElem    = ItemActionUtils.createItemActionList(doc);

        // path of the file browse plugin sdf
        String sdfPath = getRequiredProperty("EF_ROOT") + "/plugins/";
        sdfPath += plugin + "/WEBAPP/" + plugin + ".xml";
        // uri of the file browse plugin sdf
        String sdfUri = "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/";
        sdfUri += plugin + "/" + plugin + ".xml";

        // retrieve the list of service with the SM_FILE_ACTION property
        final List<ServiceDetails> serviceDetailsList = raldanor().getServices(sdfPath);
        for (final ServiceDetails serviceDetails : serviceDetailsList) {

            try {
                // parsing file action details
                final FileActionDescriptor fileAction = 
                        FileActionDescriptor.parseMetadata(serviceDetails.getMetadata("SM_FILE_ACTION"));

                if (fileAction.isEnabled() && isMatching(filepath, fileAction.getFileFilter())) {

                    final String serviceUri = serviceDetails.getUri();
                    final String label;
                    {
                        String serviceLabel = fileAction.getLabel();
                        if(EfUtils.isVoid(serviceLabel)) {
                            serviceLabel = serviceDetails.getMetadata("SM_SERVICE_NAME");
                        }
                        label = serviceLabel;
                    }
                    
                    final String serviceId      = serviceDetails.getMetadata("SM_SERVICE_ID");
                    final String actionId       = "open." + serviceId;
                    final String serviceType    = serviceDetails.getMetadata("SM_SERVICE_TYPE");
                    final String serviceVdiOs   = serviceDetails.getMetadata("VDI_OS");
                    final String icon = getIconPath(serviceType, serviceVdiOs);
                    
                    // get File Action details
                    final String optionId  = fileAction.getOptionId();

                    // service execution is dependent
                    final Map<String, String> params;
                    switch (fileAction.getServiceExecution()) {
                        case form:
                            params          = new HashMap<>();
                            final String openValue      = SERVICE_UPDATE_WRAPPER_URI;
                            params.put("targetService", serviceId + ".published");
                            params.put("optionId_" + optionId, optionId);
                            params.put("optionValue_" + optionId, filepath);
                            params.put("navigation", serviceId + ".published");
                            final Element itemActionOpenForm = ItemActionUtils.createItemActionOpen(
                                    doc, actionId, icon, label,
                                    ItemActionUtils.ItemActionOpenType.URI,
                                    openValue,
                                    "",
                                    true,
                                    params);
                            itemActionListElem.appendChild(itemActionOpenForm);
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(String.format(
                                        "Creating item action open with actionId (%s),"
                                        + " icon (%s), name (%s),"
                                        + " open type (%s), open value (%s),"
                                        + " confirmation (%s),"
                                        + " isBlank (%s), params (%s)",
                                        actionId, icon, label,
                                        ItemActionUtils.ItemActionOpenType.URI,
                                        openValue, "", true, params));
                            }
                            break;
                        case ajax:
                            // add the file to the parameters of the service
                            params = new HashMap<>();
                            params.put(optionId, filepath);
                            // create json to pass to the javascript
                            JsonObject jsonParams   = new JsonObject();
                            jsonParams.addProperty(optionId, filepath);
                            // create javascript code to execute
                            final String js         = "fmBrowse.executeFileAction("
                                   + "'" + Encode.forJavaScript(widgetId) 
                                   + "', '" + Encode.forJavaScript(sdfUri) + "',"
                                   + "'" + serviceUri + "',"
                                   + jsonParams + ")";
                            // create js action 
                            final Element itemActionInvokeJs
                                    = ItemActionUtils.createItemActionInvokeJs(
                                            doc, actionId, icon,
                                            label,
                                            "",
                                            js);
                            // add action to the file action list
                            itemActionListElem.appendChild(itemActionInvokeJs);
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(String.format(
                                        "Creating item action invoke-js with actionId (%s),"
                                        + " icon (%s), name (%s),"
                                        + " confirmation (%s), javascript (%s)",
                                        actionId, icon, label, "", js));
                            }
                            break;
                        default:
                            params = new HashMap<>();
                            params.put(optionId, filepath);
                            final String openValueDefault         = serviceUri;
                            final Element itemActionOpenDefault = ItemActionUtils.createItemActionOpen(
                                    doc, actionId, icon, label,
                                    ItemActionUtils.ItemActionOpenType.URI,
                                    openValueDefault,
                                    "",
                                    true,
                                    params);
                            itemActionListElem.appendChild(itemActionOpenDefault);
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(String.format(
                                        "Creating item action open with actionId (%s),"
                                        + " icon (%s), name (%s),"
                                        + " open type (%s), open value (%s),"
                                        + " confirmation (%s),"
                                        + " isBlank (%s), params (%s)",
                                        actionId, icon, label,
                                        ItemActionUtils.ItemActionOpenType.URI,
                                        openValueDefault, "", true, params));
                            }
                            break;
                    }

                }

            } catch (final Exception exc) {
                getLog().warn(String.format("Error creating file action for service with uri (%s), error is (%s)", 
                        serviceDetails.getUri(), exc.getMessage()));
            }

        }
        
        return itemActionListElem;
    }

    /**
     * Get icon path from images for the specified service type. A linux
     * interactive service gets the linux icon, any other interactive service
     * with a vdi os gets the windows icon, a non interactive service gets the
     * batch icon. Otherwise the error icon is returned.
     *
     * @param serviceType the service type specified
     * @param serviceVdiOs the vdi os contained into the interactive service
     * @return the icon path for the service type, or the error icon path
     * @throws EFErrorException in case of error getting the RaldaNor property
     */
    private String getIconPath(final String serviceType,
            final String serviceVdiOs) throws EFErrorException {
        String iconPath = getFugueIconsImagesPath() + FILE_ACTION_ICON_ERROR;
        if (!EfUtils.isVoid(serviceType)) {
            if ("interactive".equals(serviceType)) {
                if (!EfUtils.isVoid(serviceVdiOs)) {
                    if ("linux".equals(serviceVdiOs)) {
                        iconPath = getHyImagesPath() + FILE_ACTION_ICON_LINUX;
                    } else {
                        // windows
                        iconPath = getHyImagesPath() + FILE_ACTION_ICON_WINDOWS;
                    }
                }
            } else {
                iconPath = getHyImagesPath() + FILE_ACTION_ICON_BATCH;
            }
        }

        return iconPath;
    }

    /**
     * Check if the file name in value matches the glob.
     *
     * @param value the string to match
     * @param glob the expression to use for matching
     * @return true if value match glob else false
     */
    private boolean globMatch(final String value, final String glob) {

        boolean result = false;

        if (EfUtils.isVoid(value)) {
            getLog().debug("Value is null or empty");
            return result;
        }

        if (EfUtils.isVoid(glob)) {
            getLog().debug("Glob is null or empty");
            return result;
        }

        PathMatcher matcher;
        try {
            matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        } catch (Exception e) {
            getLog().warn(String.format(
                    "Cannot create the glob matcher for (%s)", glob), e);
            return result;
        }

        try {
            final File file = new File(value);
            // compare glob with the fileName
            result = matcher.matches(file.toPath().getFileName());
            // log
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format(
                        "Value (%s) matches glob (%s)? %s", value, glob, result));
            }
        } catch (Exception e) {
            getLog().warn(String.format("Cannot create the path for value (%s)", value), e);
        }

        return result;
    }

    /**
     * Check if the value matches the fileFilter. The fileFilter could be a glob
     * or a mime type and it could expect more expression split by ' '
     *
     * @param fullpath the path of the file
     * @param fileFilterString string with fileFilter to use to match
     * @return true if at least one of the file filters matches, false otherwise
     */
    private boolean isMatching(final String fullpath, final String fileFilterString) {
        boolean result = false;
        for (final String fileFilter : fileFilterString.split(FILE_ACTION_FILE_FILTER_SEPARATOR_CHAR)) {
            result = isMimeType(fileFilter) ? mimeTypeMatch(fullpath, fileFilter) : globMatch(fullpath, fileFilter);
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Check if the filter provided is a mime type. In order to check if the filter
     * is a mime type, it check if it contains character '/'
     *
     * @param fileFilter fileFilter as a glob or a mimeType
     * @return true if the file filter is a mime type, false otherwise
     */
    private boolean isMimeType(final String fileFilter) {
        return fileFilter.contains("/");
    }

    /**
     * Check if the mime type match the filefilter related to file name in
     * value.
     *
     * @param value the string containing the name of the file to match
     * @param mimeType the mime type to use to match
     * @return true if mime type match the filefilter of mime type, else false
     */
    private boolean mimeTypeMatch(final String value, final String mimeType) {

        boolean result = false;

        if (EfUtils.isVoid(value)) {
            getLog().debug("Value is null or empty");
            return result;
        }

        if (EfUtils.isVoid(mimeType)) {
            getLog().debug("MimeType is null or empty");
            return result;
        }

        // check if the mime type matches
        try {
            final File file = new File(value);
            ContentType contentType = new ContentType(mimeType);
            // compare mime type with the content type of the fileName
            result = contentType.match(URLConnection.guessContentTypeFromName(
                    file.getName()));
            // log
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format(
                        "Value (%s) matches mimeType (%s)? %s", value,
                        mimeType, result));
            }
        } catch (Exception e) {
            getLog().warn(String.format("Cannot create the mime type matcher for (%s)", mimeType), e);
        }

        return result;
    }

}
