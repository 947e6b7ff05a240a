/*
 * Reads the definition of one service, either a catalog service (serviceId) or a template
 * (templateId), and returns it as a list of named item elements. run() chooses TemplateEFService
 * only when serviceId is void, and emits one item per definition field. It then scans the
 * ef:metadata elements: custom ones become metadata items, SM_EF_VERSION is recorded, and old VDI
 * metadata are turned into shell variable assignments. Services without a version get those
 * assignments inserted into the action script. VDI_COMMAND contents replace the job script. Any
 * failure is logged and rethrown as a single generic EFErrorException.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.efservice.CatalogEFService;
import com.ef.efservice.CompleteEFService;
import com.ef.efservice.TemplateEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Get the definition items of a service, read either through
 * {@link TemplateEFService} or {@link CatalogEFService}.
 */
public class GetService extends AbstractServiceManagerScriptlet {


    /**
     * Metadata in this set are turned into shell assignments by run(). They all start with "VDI_",
     * so isSystemMetadata also keeps them out of the metadata items.
     */
    static final Set<String> OLD_VDI_METADATA_SET = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[] {
                    // metadata to be converted to job-script
                    "VDI_CLOSE_ON_EXIT",
                    "VDI_COMMAND",
                    "VDI_DCV_ON",
                    "VDI_GRID",
                    "VDI_HOST_CONFIG",
                    "VDI_HOST",
                    "VDI_HOST_TAG",
                    "VDI_PROJECT",
                    "VDI_QUEUE",
                    "VDI_RES_REQS",
                    "VDI_SUBMIT_OPTS"
            })));

    public GetService(ScriptletEnvironment raldanor)
        throws EFErrorException {

        super(raldanor);
    }

    /**
     * {@inheritDoc}
     *
     * @throws EFErrorException
     */
    @Override
    public final Element run() throws EFErrorException {
        final Element result;
        try {
            String templateId = getProperty("templateId");
            String serviceId = getProperty("serviceId");
            String plugin = getProperty("plugin");
            // Either id is enough; when both are given, serviceId wins and the catalog service is
            // read.
            if (EfUtils.isVoid(templateId) && EfUtils.isVoid(serviceId)) {
                getLog().error("At least one of templateId or serviceId parameter must be specified.");
                // This exception is also caught by the catch block below, so the caller receives
                // only the generic "Error getting service information." message.
                throw new EFErrorException("Service Manager Error", "At least one of templateId or serviceId parameters must be specified.");
            }

            Document doc = XMLUtils.emptyDocument();
            // The result root is created in the RaldaNor namespace with the "ef" prefix, and all
            // items are appended to it.
            result = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
            doc.appendChild(result);

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("plugin", plugin);
            parameters.put("templateId", templateId);
            parameters.put("serviceId", serviceId);

            CompleteEFService efService;
            if (EfUtils.isVoid(serviceId)) {
                efService = new TemplateEFService(templateId, getPlugin(), raldanor());
            } else {
                efService = new CatalogEFService(serviceId, getPlugin(), raldanor());
            }

            result.appendChild(createItemElement(doc, "service-json", efService.getJson()));
            // The action script is held in a builder because the conversion block may be inserted
            // into it after the metadata scan.
            StringBuilder actionScript = new StringBuilder();
            actionScript.append(efService.getActionScript());
            // This value may be replaced during the metadata scan by the contents of VDI_COMMAND.
            String jobScript = efService.getJobScript();
            result.appendChild(createItemElement(doc, "conf", efService.getConf()));
            result.appendChild(createItemElement(doc, "service-js", efService.getServiceJs()));
            result.appendChild(createItemElement(doc, "service-css", efService.getServiceCss()));
            result.appendChild(createItemElement(doc, "service-ef-version", efService.getEfVersion()));
            result.appendChild(createItemElement(doc, "service-name", efService.getName()));
            result.appendChild(createItemElement(doc, "service-type", efService.getType()));
            result.appendChild(createItemElement(doc, "service-hidden", efService.getHidden()));
            result.appendChild(createItemElement(doc, "service-profile", efService.getProfile()));
            result.appendChild(createItemElement(doc, "service-embeddable", efService.getEmbeddable()));
            result.appendChild(createItemElement(doc, "service-resubmit", efService.getResubmit()));
            result.appendChild(createItemElement(doc, "resubmit-reuse-spooler", efService.getResubmitReuseSpooler()));
            result.appendChild(createItemElement(doc, "resubmit-reset-ttl", efService.getResubmitResetTTL()));
            result.appendChild(createItemElement(doc, "spooler-ttl", efService.getSpoolerTtl()));
            result.appendChild(createItemElement(doc, "file-action-enabled", efService.getFileActionEnabled()));
            result.appendChild(createItemElement(doc, "file-action-label", efService.getFileActionLabel()));
            result.appendChild(createItemElement(doc, "file-action-service-execution", efService.getFileActionServiceExecution()));
            result.appendChild(createItemElement(doc, "file-action-option-id", efService.getFileActionOptionId()));
            result.appendChild(createItemElement(doc, "file-action-file-filter", efService.getFileActionFileFilter()));
            result.appendChild(createItemElement(doc, "session-class", efService.getSessionClass()));
            result.appendChild(createItemElement(doc, "max-sessions", efService.getMaxSessions()));
            result.appendChild(createItemElement(doc, "action-os", efService.getActionOS()));
            result.appendChild(createItemElement(doc, "action-session-mode", efService.getActionSessionMode()));
            result.appendChild(createItemElement(doc, "action-cluster", efService.getActionCluster()));
            result.appendChild(createItemElement(doc, "action-remote", efService.getActionRemote()));
            result.appendChild(createItemElement(doc, "action-desktop-manager", efService.getActionDesktopManager()));
            result.appendChild(createItemElement(doc, "action-display-resolution", efService.getActionDisplayResolution()));

            /*
             * logic to convert vdi metadata to job-script
             */
            String serviceEfVersion = "";
            StringBuilder actionScriptConversionProlog = new StringBuilder();
            // The lookup matches the literal tag name "ef:metadata" and returns elements in
            // document order.
            NodeList metadataList = efService.getXmlDoc().getElementsByTagName("ef:metadata");
            for(int i=0; i < metadataList.getLength(); i++) {
                Element metadataElement = (Element) metadataList.item(i);
                String metadataName = metadataElement.getAttribute("attribute");

                // create item for non-system metadata
                if (!isSystemMetadata(metadataName)) {
                    // Only metadata outside the system prefixes become items of type "metadata".
                    // SM_EF_VERSION itself starts with "SM_", so it is never emitted.
                    result.appendChild(createMetadataItemElement(doc, metadataName, metadataElement.getTextContent()));
                }

                // get ef.version
                if (isVersionMetadata(metadataName)) {
                    // If the attribute appears more than once, the last value read wins.
                    serviceEfVersion = metadataElement.getTextContent();
                }

                // convert old vdi metadata to job script
                if (isOldVdiMetadata(metadataName)) {
                    // 1) fill job-script with VDI_COMMAND contents
                    // 2) generate conversion block in prolog
                    if (isVdiCommand(metadataName)) {
                        // The job script is replaced whenever VDI_COMMAND is present, whether or
                        // not the version check below inserts the prolog.
                        jobScript = metadataElement.getTextContent();
                        // The prolog blanks VDI_COMMAND and defines a commandfile array that
                        // points to the service's bin/job-script.sh under the interactive catalog,
                        // so the command is now taken from the job script.
                        actionScriptConversionProlog.append("VDI_COMMAND=\"\"\n");
                        actionScriptConversionProlog.append("commandfile=(--commandfile \"${SM_CATALOG_INTERACTIVE}/${SM_SERVICE_ID}/bin/job-script.sh\")\n");

                    } else if (isVdiXStartup(metadataName)) {
                        String xstartupString = metadataElement.getTextContent();
                        int interactiveIdx = xstartupString.indexOf("/plugins/interactive/conf");
                        if (xstartupString.startsWith("/") && interactiveIdx > 0) {
                            xstartupString = getProperty("EF_ROOT") + xstartupString.substring(interactiveIdx);
                        }
                        actionScriptConversionProlog.append(metadataName + "=\"" +
                            escapeShell(xstartupString, ShellType.UnixSh) + "\"\n");
                    } else {
                        // escape contents and export metadata
                        actionScriptConversionProlog.append(metadataName + "=\"" +
                            escapeShell(metadataElement.getTextContent(),   ShellType.UnixSh) + "\"\n");
                    }
                }
            }

            // insert the conversion block into the action script after its first line
            if (needsUpdate(serviceEfVersion) && actionScriptConversionProlog.length() > 0) {
                actionScriptConversionProlog.insert(0,"\n### Conversion block from previous EF version - Start ###\n");
                actionScriptConversionProlog.append("### Conversion block from previous EF version - End ###\n");
                // The block goes right after the first line separator, i.e. below the first line.
                // For "#!/bin/sh\necho" with a "\n" separator, indexOf gives 9 and the block
                // starts at offset 10. With no separator found, -1 + 1 puts it at the very start.
                actionScript.insert(actionScript.indexOf(System.getProperty("line.separator"))+1, actionScriptConversionProlog);
            }
            // The action-script and job-script items come last because the metadata scan can still
            // change both values.
            result.appendChild(createItemElement(doc, "action-script", actionScript.toString()));
            result.appendChild(createItemElement(doc, "job-script", jobScript));

        } catch (Exception e) {
            // Every failure, including DOM errors and failures while reading the service, ends
            // here with the same generic message; details go only to the log.
            getLog().error("Error getting service information", e);
            throw new EFErrorException("Service Manager Error",
                    "Error getting service information.");
        }
        return result;
    }

    /**
     * Check whether the service has no version metadata, i.e. it comes from
     * a previous EF version
     *
     * @param serviceEfVersion ef version metadata
     * @return true if the version metadata "SM_EF_VERSION" is empty
     */
    private boolean needsUpdate(String serviceEfVersion) {
        return EfUtils.isVoid(serviceEfVersion);
    }

    /**
     * Check for any EF system metadata
     *
     * @param metadataAttribute
     * @return true if is system metadata, false otherwise
     */
    private boolean isSystemMetadata(String metadataAttribute) {
        // A null attribute counts as non-system, so it would be emitted as a metadata item.
        return metadataAttribute != null &&
                    (metadataAttribute.startsWith("SM_") ||
                    metadataAttribute.startsWith("EF_") ||
                    metadataAttribute.startsWith("APPLICATIONS_") ||
                    metadataAttribute.startsWith("INTERACTIVE_") ||
                    metadataAttribute.startsWith("VDI_"));
    }

    /**
     * Check for the "SM_EF_VERSION" metadata
     *
     * @param metadataAttribute
     * @return true if is metadata "SM_EF_VERSION", false otherwise
     */
    private boolean isVersionMetadata(String metadataAttribute) {
        return "SM_EF_VERSION".equals(metadataAttribute);
    }

    /**
     * Check for any old VDI system metadata
     *
     * @param metadataAttribute
     * @return true if is old vdi system metadata, false otherwise
     */
    private boolean isOldVdiMetadata(String metadataAttribute) {
        return metadataAttribute != null && OLD_VDI_METADATA_SET.contains(metadataAttribute);
    }

    /**
     * Check for old VDI_COMMAND metadata
     *
     * @param metadataAttribute
     * @return true if is old vdi system metadata VDI_COMMAND, false otherwise
     */
    private boolean isVdiCommand(String metadataAttribute) {
        return "VDI_COMMAND".equals(metadataAttribute);
    }

    /**
     * Check for old VDI_*_XSTARTUP metadata; this conversion is disabled.
     *
     * @param metadataAttribute
     * @return always false
     */
    private boolean isVdiXStartup(String metadataAttribute) {
        return false;
    }

    /**
     * Supported shells
     */
    private enum ShellType {
        UnixSh,
        WindowsBat
    }

    /**
     * Escape a value so it can be used inside double quotes in the given shell.
     *
     * @param value
     * @param shellType Type of shell
     * @return escaped value
     */
    private String escapeShell(String value, ShellType shellType) {

        // A value EfUtils.isVoid reports as void is returned unchanged, without building a copy.
        if (EfUtils.isVoid(value)) {
            return value;
        }

        StringBuilder result = new StringBuilder(value.length());
        // Each unsafe character gets the shell's escape character in front of it and is then
        // copied. For sh, the input a$b`c becomes a\$b\`c.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (needsEscaping(c, shellType)) {
                result.append(escapeChar(shellType));
            }
            result.append(c);
        }
        return result.toString();
    }

    private boolean needsEscaping(char c, ShellType shellType) {
        return unsafeCharacters(shellType).indexOf(c) >= 0;
    }

    /**
     * In sh, backtick, double quote, backslash and dollar keep a special meaning inside double
     * quotes, so only these four are escaped with a backslash.
     */
    private final String UNSAFE_CHARACTERS_SH = "`\"\\$";
    private final String UNSAFE_CHARACTERS_BAT = "<>|&^";

    /**
     * Any shell type other than WindowsBat falls back to the sh character set.
     */
    private String unsafeCharacters(ShellType shellType) {
        switch (shellType) {
            case WindowsBat:
                return UNSAFE_CHARACTERS_BAT;
            default:
                return UNSAFE_CHARACTERS_SH;
        }
    }

    /**
     * The escape character follows the same rule: caret for WindowsBat, backslash for every other
     * type.
     */
    private char escapeChar(ShellType shellType) {
        switch (shellType) {
            case WindowsBat:
                return '^';
            default:
                return '\\';
        }
    }

    /**
     * Create an &lt;item&gt; element.
     *
     * @param doc
     * @param elementName
     * @param value
     */
    private Element createItemElement(Document doc, String elementName,
            String value) {
        // Plain definition fields carry no type attribute, which is how they differ from the items
        // built by createMetadataItemElement.
        Element elem = doc.createElement("item");
        elem.setAttribute("name", elementName);
        // setTextContent stores the value as text, so XML-special characters in scripts are
        // escaped by the DOM when the result is serialized.
        elem.setTextContent(value);
        return elem;
    }

    /**
     * Create an &lt;item&gt; element of type metadata.
     *
     * @param doc
     * @param elementName
     * @param value
     */
    private Element createMetadataItemElement(Document doc, String elementName,
            String value) {
        Element elem = doc.createElement("item");
        // The type attribute lets readers of the result tell custom metadata from definition
        // fields, which share the same item tag.
        elem.setAttribute("type", "metadata");
        elem.setAttribute("name", elementName);
        elem.setTextContent(value);
        return elem;
    }
}
