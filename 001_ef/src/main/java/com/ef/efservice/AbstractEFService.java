/*
 * Base class for a service whose definition lives in an XML document made of ef:service,
 * ef:spooler, ef:action and ef:metadata elements. The class finds that document on disk, reads it
 * lazily and edits it in memory. The root folder is derived from the directory kind given to the
 * constructor, and the document is parsed on first use of getXmlDoc; both are kept in fields that
 * the getters and setters then share. Reads go through getMetadata or first-match element lookups,
 * while getFilteredXml and getJson expose a trimmed copy of the service element as XML or, through
 * JAXB and Gson, as JSON. setJson runs the reverse path: JSON becomes XML, setFilteredXml rebuilds
 * the document around it while pulling spooler, action and system metadata from the previous
 * document, and the property map is then applied to the new document, with writing to disk left to
 * subclasses through writeDocToFile.
 */
package com.ef.efservice;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.efservice.adapters.ServiceDeserializer;
import com.ef.efservice.adapters.ServiceSerializer;
import com.ef.efservice.classes.ObjectFactory;
import com.ef.efservice.classes.Service;
import com.ef.servicemanager.Configuration;
import com.ef.servicemanager.FileActionDescriptor;
import com.ef.servicemanager.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Identity is the id alone: equals and hashCode ignore directory kind, plugin, root folder and
 * document, so two instances over different folders with the same id compare equal.
 */
public abstract class AbstractEFService implements EFService {

    /**
     * Service id; it names the per-service folder under the templates, tmp and catalog roots and,
     * with .xml appended, the file searched for under the published root.
     */
    private final String id;
    /**
     * Environment used for configuration lookups, properties and the log; helpers reach it through
     * raldanor().
     */
    private final ScriptletEnvironment raldanor;
    /**
     * Chooses which branch of getRootFolder computes the folder; it is fixed at construction.
     */
    private final ServiceDirType dirType;
    /**
     * Passed only to the tmp root lookup in getRootFolder; the other directory kinds do not use
     * it.
     */
    private final FrontEndPlugin plugin;

    /**
     * Filled lazily by getRootFolder; a non-void value set through setRootFolder is returned as is
     * and no computation happens.
     */
    protected String rootFolder = null;
    /**
     * Parsed service document, loaded on the first getXmlDoc call and replaced by setFilteredXml;
     * the metadata and element setters edit it in place and nothing here writes it back to disk.
     */
    protected Document xmlDoc = null;
    /**
     * Parsed SM_FILE_ACTION descriptor, filled by the first file action getter or by
     * setFileAction; replacing the document through setXmlDoc does not clear it.
     */
    private FileActionDescriptor fileAction = null;

    /**
     * Front end the service belongs to; getRootFolder hands it to the tmp root lookup.
     */
    public static enum FrontEndPlugin {
        APPLICATIONS, VDI
    }

    public static enum ServiceType {
        BATCH, INTERACTIVE
    }

    public static enum ServiceStatus {
        PUBLISHED, UNPUBLISHED, ERROR
    }

    /**
     * TEMPLATES, CATALOG and TMP give a folder named after the id under a configured root, while
     * PUBLISHED is searched for the folder that holds the id's XML file.
     */
    public static enum ServiceDirType {
        TEMPLATES, CATALOG, PUBLISHED, TMP
    }

    /**
     * Keys of the property map accepted by setJson; each key present is applied through its setter
     * after the document is rebuilt, and absent keys leave the stored values as they are.
     */
    public static enum ServiceProperty {
        NAME,
        TYPE,
        HIDDEN,
        PROFILE,
        EMBEDDABLE,
        RESUBMIT,
        RESUBMIT_REUSE_SPOOLER,
        RESUBMIT_RESET_TTL,
        SPOOLER_TTL,
        METADATA_VALUES,
        SESSION_CLASS,
        MAX_SESSIONS,
        ACTION_OS,
        ACTION_SESSION_MODE,
        ACTION_REMOTE,
        ACTION_CLUSTER,
        ACTION_DESKTOP_MANAGER,
        ACTION_DISPLAY_RESOLUTION,
        FILE_ACTION_ENABLED,
        FILE_ACTION_LABEL,
        FILE_ACTION_SERVICE_EXECUTION,
        FILE_ACTION_OPTION_ID,
        FILE_ACTION_FILE_FILTER
    }

    /**
     * Only stores its arguments; no file or configuration is read until a getter needs the root
     * folder or the document.
     */
    public AbstractEFService(String id,
                             FrontEndPlugin plugin,
                             ScriptletEnvironment raldanor,
                             ServiceDirType dirType) {
        this.id = id;
        this.raldanor = raldanor;
        this.dirType = dirType;
        this.plugin = plugin;
    }

    public String getId() {
        return this.id;
    }

    private ServiceDirType getDirType() {
        return this.dirType;
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    /**
     * Computes the folder on the first call while rootFolder is void and returns the stored value
     * afterwards. Example: a TEMPLATES service with id svc1 and a templates root of
     * /data/templates yields /data/templates/svc1. PUBLISHED appends no id, because the search
     * already returns the folder that contains the file.
     */
    public String getRootFolder() throws EFErrorException {
        if (EfUtils.isVoid(this.rootFolder)) {
            switch (getDirType()) {
                case TEMPLATES:
                    this.rootFolder = Configuration.getTemplatesRootFolder(raldanor()) + File.separator + getId();
                    break;
                case TMP:
                    this.rootFolder = Configuration.getTmpRootFolder(raldanor(), getPlugin()) + File.separator + getId();
                    break;
                case CATALOG:
                    this.rootFolder = getCatalogRootFolder() + File.separator + getId();
                    break;
                case PUBLISHED:
                    this.rootFolder = getPublishedRootFolder();
                    break;
            }
        }
        return this.rootFolder;
    }

    /**
     * Picks the interactive or batch catalog root from the type derived from the id; if the switch
     * matches neither case the result stays an empty string.
     */
    private String getCatalogRootFolder() throws EFErrorException {
        String serviceRoot = "";

        switch (EFServiceUtils.getServiceTypeFromId(getId())) {
            case INTERACTIVE:
                serviceRoot = Configuration.getCatalogInteractiveRootFolder(raldanor());
                break;
            case BATCH:
                serviceRoot = Configuration.getCatalogBatchRootFolder(raldanor());
                break;
        }

        return serviceRoot;
    }

    /**
     * Starts from the configured published root and replaces it with the folder found by the
     * search. If the search finds nothing or throws, the published root itself is returned and the
     * failure is only logged.
     */
    private String getPublishedRootFolder() throws EFErrorException {

        String serviceRoot = Configuration.getPublishedRootFolder(raldanor());
        try {
            String tmpRoot = findPublishedRootFolder(serviceRoot);
            if (!EfUtils.isVoid(tmpRoot)) {
                serviceRoot = tmpRoot;
            }
        } catch (Exception exc) {
            getLog().error("Unable to read published dir ("
                    + serviceRoot + "). Details: " + exc.getMessage());
        }

        return serviceRoot;
    }

    /**
     * Recursive depth-first search for a file named after the id plus .xml, compared after
     * lowercasing the file name with the default locale. A match among the direct files of a
     * folder returns that folder at once. A match found inside a subfolder is only recorded and
     * scanning goes on, so with a/svc1.xml and b/svc1.xml under the root, whichever subfolder is
     * listed last wins.
     */
    private String findPublishedRootFolder(String startingFolder) {

        String serviceRoot = "";
        String tmpRoot;
        String fileName;

        File[] fileList = null;
        fileList = new File(startingFolder).listFiles();

        // listFiles gives null for a missing folder or a read error; returning the empty string
        // lets the caller keep its fallback.
        if (fileList == null) {
            return serviceRoot;
        }

        for (File fileEntry : fileList) {
            if (fileEntry.isDirectory()) {
                // DIR
                tmpRoot = findPublishedRootFolder(fileEntry.getAbsolutePath());
                if (!EfUtils.isVoid(tmpRoot)) {
                    serviceRoot = tmpRoot;
                }
            } else {
                // FILE
                fileName = fileEntry.getName();
                if (fileName.toLowerCase(Locale.getDefault()).equals(getId() + ".xml")) {
                    return fileEntry.getParentFile().getAbsolutePath();
                }
            }
        }

        return serviceRoot;
    }

    /**
     * Subclasses supply the path of the service XML file; getXmlFile, exist and the lazy parse in
     * getXmlDoc all rely on it.
     */
    abstract public String getXmlPath() throws EFErrorException;

    public File getXmlFile() throws EFErrorException {
        return new File(getXmlPath());
    }

    public void setXmlDoc(Document xmlDoc) {
        this.xmlDoc = xmlDoc;
    }

    /**
     * Parses the file only while no document is held, so edits made through the setters stay
     * visible to later reads. Parse and read failures are logged with their cause and rethrown as
     * EFErrorException with a message only.
     */
    @Override
    public Document getXmlDoc() throws EFErrorException {
        if (this.xmlDoc == null) {
            try {
                this.xmlDoc = XMLUtils.parseAsDocument(getXmlFile());
            } catch (SAXException e) {
                getLog().error("Error parsing (" + getXmlPath() + ") file.", e);
                throw new EFErrorException("Service Manager Error", "Error parsing (" + getXmlPath() + ") file.");
            } catch (IOException e) {
                getLog().error("Error reading (" + getXmlPath() + ") file.", e);
                throw new EFErrorException("Service Manager Error", "Error reading (" + getXmlPath() + ") file.");
            }
        }
        return this.xmlDoc;
    }

    /**
     * Returns the JSON view of the filtered service element: the filtered XML is unmarshalled by
     * JAXB into the generated Service class, then written by Gson with the ServiceSerializer
     * adapter and pretty printing.
     */
    @Override
    public String getJson() throws EFErrorException {

        try {

            String serviceContent = this.getFilteredXml();

            // The JAXB context for the generated classes package is built anew on each call.
            JAXBContext jaxbContext = JAXBContext.newInstance("com.ef.efservice.classes");
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            InputStream is = new ByteArrayInputStream(serviceContent.getBytes(StandardCharsets.UTF_8));
            // The unmarshaller returns the root wrapped in a JAXBElement, whose value is the
            // Service object handed to Gson.
            JAXBElement<Service> jservice = (JAXBElement<Service>) jaxbUnmarshaller.unmarshal(is);
            Service service = jservice.getValue();

            // convert to json
            getLog().debug("Starting ef:service conversion");
            Gson gson = new GsonBuilder().registerTypeAdapter(Service.class, new ServiceSerializer()).setPrettyPrinting().create();
            String jsonService = gson.toJson(service);
            getLog().debug("Json representation of service.xml:\n" + jsonService);
            return jsonService;

        } catch (JAXBException e) {
            getLog().error("Error converting service.xml to json format.", e);
            throw new EFErrorException("Service Manager Error", "Error converting service.xml to json format.");
        }
    }

    /**
     * Builds a fresh document whose only root is an ef:service carrying this service's id, and
     * copies in only the children kept by mergeFilteredServiceElem, so the ef:spooler wrapper and
     * SM_SERVICE_ metadata are left out. The result is serialized without an XML declaration.
     */
    @Override
    public String getFilteredXml() throws EFErrorException {

        try {

            // create new empty doc
            Document outputDoc = XMLUtils.emptyDocument();

            // create ef:service element.
            Element outputServiceElem = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service");
            outputServiceElem.setAttribute("id", getId());
            outputDoc.appendChild(outputServiceElem);

            // loop over all ef:service.xml elements to filter unnecessary tags
            mergeFilteredServiceElem(getServiceElem(), outputServiceElem, outputDoc);

            return createStringFromDoc(outputDoc);
        } catch (TransformerException e) {
            getLog().error("Error converting service.xml to json format.", e);
            throw new EFErrorException("Service Manager Error", "Error converting service.xml to json format.");
        }
    }

    /**
     * Appends deep imported copies of chosen children of inputServiceElem to outputServiceElem,
     * leaving the input document untouched. Names are compared as qualified names, so the ef
     * prefix must be spelled literally. Kept as they are: ef:name, ef:option-group, ef:option,
     * ef:apply-acl and ef:action; ef:info unless its id is sm_service_js or sm_service_css;
     * ef:metadata unless its attribute starts with SM_SERVICE_. Text, comments and any other
     * element are dropped.
     */
    private void mergeFilteredServiceElem(Element inputServiceElem, Element outputServiceElem, Document outputDoc) {

        String attributeClass = "";
        NodeList inputNodeList;
        String inputNodeName;
        String efInfoIdAttribute;
        String metadataAttribute;

        // getAttribute returns an empty string when the attribute is absent, so the class
        // attribute is copied only when present and not void.
        attributeClass = inputServiceElem.getAttribute("class");
        if (!EfUtils.isVoid(attributeClass)) {
            outputServiceElem.setAttribute("class", attributeClass);
        }

        // loop inner nodes
        inputNodeList = inputServiceElem.getChildNodes();
        for (int i = 0; i < inputNodeList.getLength(); i++) {
            inputNodeName = inputNodeList.item(i).getNodeName();
            if ("ef:name".equals(inputNodeName)
                    || "ef:option-group".equals(inputNodeName)
                    || "ef:option".equals(inputNodeName)
                    || "ef:apply-acl".equals(inputNodeName)
                    || "ef:action".equals(inputNodeName)) {
                // copy element
                outputServiceElem.appendChild(outputDoc.importNode(inputNodeList.item(i), true));
            } else if ("ef:info".equals(inputNodeName)) {
                NamedNodeMap infoAttributes = inputNodeList.item(i).getAttributes();
                if (infoAttributes != null && infoAttributes.getNamedItem("id") != null) {
                    // check info id
                    efInfoIdAttribute = infoAttributes.getNamedItem("id").getNodeValue();

                    // setFilteredXml generates these two hidden info blocks itself, so dropping
                    // them here keeps a round trip from duplicating them.
                    if (!"sm_service_js".equals(efInfoIdAttribute) && !"sm_service_css".equals(efInfoIdAttribute)) {
                        // copy element
                        outputServiceElem.appendChild(outputDoc.importNode(inputNodeList.item(i), true));
                    }
                } else {
                    // copy element
                    outputServiceElem.appendChild(outputDoc.importNode(inputNodeList.item(i), true));
                }
            } else if ("ef:metadata".equals(inputNodeName)) { // copy attributes not starting with SM_SERVICE_

                // SM_SERVICE_ metadata are filled from the previous document by mergeOriginalDoc
                // during setFilteredXml, not taken from client input.
                metadataAttribute = inputNodeList.item(i).getAttributes().getNamedItem("attribute").getNodeValue();
                if (!(metadataAttribute.startsWith("SM_SERVICE_"))) {
                    outputServiceElem.appendChild(outputDoc.importNode(inputNodeList.item(i), true));
                }
            }
        }
    }

    @Override
    public String getEfVersion() throws EFErrorException {
        return getMetadata("SM_EF_VERSION");
    }

    @Override
    public String getName() throws EFErrorException {
        return getMetadata("SM_SERVICE_NAME");
    }

    @Override
    public String getType() throws EFErrorException {
        return getMetadata("SM_SERVICE_TYPE");
    }

    /**
     * Inverts SM_SERVICE_VISIBILITY: only the exact value false gives true, so a missing entry,
     * which getMetadata returns as an empty string, reads as not hidden.
     */
    @Override
    public String getHidden() throws EFErrorException {
        String serviceVisibility = getMetadata("SM_SERVICE_VISIBILITY");
        return "false".equals(serviceVisibility) ? "true" : "false";
    }

    @Override
    public String getProfile() throws EFErrorException {
        // The flag getters normalize to the strings true or false; only an exact lowercase true
        // counts, so a missing entry or TRUE reads as false.
        return "true".equals(getMetadata("EF_SERVICEPROFILE_ENABLE")) ? "true" : "false";
    }

    @Override
    public String getEmbeddable() throws EFErrorException {
        return "true".equals(getMetadata("SM_SERVICE_EMBEDDABLE")) ? "true" : "false";
    }

    @Override
    public String getResubmit() throws EFErrorException {
        return "true".equals(getMetadata("EF_SERVICE_RESUBMIT_ENABLE")) ? "true" : "false";
    }

    @Override
    public String getResubmitReuseSpooler() throws EFErrorException {
        return "true".equals(getMetadata("EF_SERVICE_RESUBMIT_REUSE_SPOOLER")) ? "true" : "false";
    }

    @Override
    public String getResubmitResetTTL() throws EFErrorException {
        return "true".equals(getMetadata("EF_SERVICE_RESUBMIT_RESET_SPOOLER_TTL")) ? "true" : "false";
    }

    /**
     * A document with no ef:spooler makes getElementAttribute throw, which is turned into the
     * default 7d. A spooler without a ttl attribute returns an empty string instead, since
     * getAttribute does not fail on an absent attribute.
     */
    @Override
    public String getSpoolerTtl() throws EFErrorException {
        String spoolerTtl;
        try {
            spoolerTtl = getElementAttribute("ef:spooler", "ttl");
        } catch (EFErrorException exc) {
            spoolerTtl = "7d";
            getLog().debug("Spooler Ttl not found, setting value to default (7d)");
        }
        return spoolerTtl;
    }

    @Override
    public String getSessionClass() throws EFErrorException {
        return getMetadata("INTERACTIVE_CLASS");
    }

    @Override
    public String getMaxSessions() throws EFErrorException {
        return getMetadata("INTERACTIVE_MAX_SESSIONS");
    }

    @Override
    public String getActionOS() throws EFErrorException {
        return getMetadata("VDI_OS");
    }

    @Override
    public String getActionSessionMode() throws EFErrorException {
        return getMetadata("VDI_SESSION_MODE");
    }

    @Override
    public String getActionCluster() throws EFErrorException {
        return getMetadata("VDI_CLUSTER");
    }

    @Override
    public String getActionRemote() throws EFErrorException {
        return getMetadata("VDI_REMOTE");
    }

    @Override
    public String getActionDesktopManager() throws EFErrorException {
        return getMetadata("VDI_DESKTOP_MANAGER");
    }

    @Override
    public String getActionDisplayResolution() throws EFErrorException {

        String geometryMetadata = getMetadata("VDI_GEOMETRY");

        // getMetadata returns an empty string rather than null for a missing entry, so this check
        // only adds a debug log and the empty value is returned.
        if (geometryMetadata.isEmpty()) {
            getLog().debug("Empty Geometry Metadata : "
                    + "VDI_GEOMETRY_METADATA"
                    + " value is '" + geometryMetadata + "'");
        }

        return geometryMetadata;
    }

    /**
     * Parses SM_FILE_ACTION once per instance and keeps the descriptor; later calls reuse it even
     * if the metadata was changed through setMetadata. A parse failure, reported as
     * IllegalArgumentException, becomes an EFErrorException naming the service id.
     */
    private void parseFileActionMetadata() throws EFErrorException {
        if (this.fileAction == null) {
            try {
                this.fileAction = FileActionDescriptor.parseMetadata(getMetadata("SM_FILE_ACTION"));
            } catch (IllegalArgumentException e) {
                throw new EFErrorException("Service Manager Error", String.format("Service (%s): %s", getId(), e.getMessage()));
            }
        }
    }

    /**
     * Returns is the File Action feature enabled
     *
     * @return true if enabled, false otherwise
     * @throws EFErrorException
     */
    @Override
    public String getFileActionEnabled() throws EFErrorException {
        // Each file action getter first ensures the descriptor is parsed, so they can be called in
        // any order.
        parseFileActionMetadata();
        return this.fileAction.isEnabled().toString();
    }

    /**
     * Returns the File Action label
     *
     * @return File Action label
     * @throws EFErrorException
     */
    @Override
    public String getFileActionLabel() throws EFErrorException {
        parseFileActionMetadata();
        return this.fileAction.getLabel();
    }

    /**
     * Returns the File Action Service Execution type
     *
     * @return Service Execution type
     * @throws EFErrorException
     */
    @Override
    public String getFileActionServiceExecution() throws EFErrorException {
        parseFileActionMetadata();
        return this.fileAction.getServiceExecution().toString();
    }

    /**
     * Returns the File Action File Filter
     *
     * @return File Action File Filter value
     * @throws EFErrorException
     */
    @Override
    public String getFileActionFileFilter() throws EFErrorException {
        parseFileActionMetadata();
        return this.fileAction.getFileFilter();
    }

    /**
     * Returns the File Action Option ID
     *
     * @return File Action Option ID
     * @throws EFErrorException
     */
    @Override
    public String getFileActionOptionId() throws EFErrorException {
        parseFileActionMetadata();
        return this.fileAction.getOptionId();
    }

    /**
     * Reads an attribute of the first element with the tag anywhere in the document; an absent
     * attribute yields an empty string. Only a missing element throws, and getSpoolerTtl relies on
     * that to apply its default.
     */
    private String getElementAttribute(String tagName, String attributeName) throws EFErrorException {
        String attributeValue = "";
        Element elem;
        NodeList elems = getXmlDoc().getElementsByTagName(tagName);

        if (elems != null && elems.getLength() != 0) {
            elem = (Element) elems.item(0);
            attributeValue = elem.getAttribute(attributeName);
            getLog().debug("'" + attributeName + "' attribute value is '" + attributeValue + "'");
            return attributeValue;
        }
        getLog().error("Error getting '" + attributeName + "' attribute from service.xml file.");
        throw new EFErrorException("Service Manager Error", "Error getting '" + attributeName + "' attribute from service.xml file.");
    }

    @Override
    public String getActionLoadConf() throws EFErrorException {
        // getElem demands exactly one ef:action, so a document with none or several throws instead
        // of returning a value.
        Element actionElem = getElem(getXmlDoc(), "ef:action");
        return actionElem.getAttribute("load-conf");
    }

    /**
     * Replaces the document from client JSON and then applies the property map. Gson with
     * ServiceDeserializer builds a Service, JAXB marshals it to formatted XML, setFilteredXml
     * rebuilds the document around it, and the general, interactive, file action and free metadata
     * setters run last. Nothing is written to disk here.
     */
    public void setJson(String serviceJson, Map<ServiceProperty, String> serviceProperties) throws EFErrorException {

        String serviceXml = "";
        getLog().debug("Starting JSON conversion");
        getLog().debug("JSON Object:\n" + serviceJson);

        // convert json to service class
        Gson gson = new GsonBuilder().registerTypeAdapter(Service.class, new ServiceDeserializer(serviceProperties)).create();
        Service service = gson.fromJson(serviceJson, Service.class);

        getLog().debug("Json converted.");

        try {

            JAXBContext jaxbContext = JAXBContext.newInstance("com.ef.efservice.classes");
            Marshaller jaxbMarshaller;
            jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            ObjectFactory objectFactory = new ObjectFactory();
            // The ObjectFactory wrapper gives the Service its root element so it can be
            // marshalled. The text then has its empty default namespace declarations stripped. The
            // setters run only after setFilteredXml because it swaps in a new document, which
            // would discard any edits made before it.
            jaxbMarshaller.marshal(objectFactory.createService(service), out);

            // remove all xmlns=""
            serviceXml = out.toString(StandardCharsets.UTF_8).replace(" xmlns=\"\"", "");

            // set service xml
            setFilteredXml(serviceXml);

            // set properties
            setProperties(serviceProperties);

            // set interactive properties
            setInteractiveProperties(serviceProperties);

            // set file_action
            setFileAction(serviceProperties);

            // set metadata
            setMetadata(serviceProperties);

        } catch (JAXBException e) {
            getLog().error("Error converting json content.", e);
            throw new EFErrorException("Service Manager Error", "Error saving (" + getId() + ") service.");
        }
    }

    /**
     * Rebuilds the whole document from a filtered service XML string; a void string leaves the
     * current document untouched. The new document has ef:spooler wrapping ef:service with the id,
     * two hidden ef:info blocks pulling js/service.js and css/service.css through XInclude as
     * text, then the kept input children, then values merged from the current document.
     */
    public void setFilteredXml(String serviceXml) throws EFErrorException {

        if (!EfUtils.isVoid(serviceXml)) {

            try {

                // create new empty doc
                Document outputDoc = XMLUtils.emptyDocument();

                // create ef:spooler element.
                Element outputSpoolerElem = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:spooler");
                outputDoc.appendChild(outputSpoolerElem);

                // create ef:service element.
                Element outputServiceElem = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service");
                outputServiceElem.setAttribute("id", getId());
                // ef:spooler is the document root here and ef:service its only child, the same
                // layout that setSpoolerTtl creates when it adds a spooler.
                outputSpoolerElem.appendChild(outputServiceElem);

                // add hidden sm_service_js info including the service javascript
                Element customJsEfInfoElem = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:info");
                customJsEfInfoElem.setAttribute("id", "sm_service_js");
                customJsEfInfoElem.setAttribute("hidden", "true");
                Element scriptElem = outputDoc.createElement("script");
                scriptElem.setAttribute("type", "text/javascript");
                // add javascript triggers
                Element jsXincludeElem = outputDoc.createElementNS("http://www.w3.org/2001/XInclude", "xi:include");
                jsXincludeElem.setAttribute("parse", "text");
                jsXincludeElem.setAttribute("href", "js/service.js");
                scriptElem.appendChild(jsXincludeElem);
                customJsEfInfoElem.appendChild(scriptElem);
                outputServiceElem.appendChild(customJsEfInfoElem);

                // add hidden sm_service_css info including the service CSS
                Element customCssEfInfoElem = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:info");
                customCssEfInfoElem.setAttribute("id", "sm_service_css");
                customCssEfInfoElem.setAttribute("hidden", "true");
                Element styleElem = outputDoc.createElement("style");
                styleElem.setAttribute("type", "text/css");
                styleElem.setAttribute("media", "screen");
                // add css
                Element cssXincludeElem = outputDoc.createElementNS("http://www.w3.org/2001/XInclude", "xi:include");
                cssXincludeElem.setAttribute("parse", "text");
                cssXincludeElem.setAttribute("href", "css/service.css");
                styleElem.appendChild(cssXincludeElem);
                customCssEfInfoElem.appendChild(styleElem);
                outputServiceElem.appendChild(customCssEfInfoElem);

                // merge generated elements with input ones
                // Input file service element
                getLog().debug("Merging Input service.xml file:\n" + serviceXml);
                // The input is parsed into its own document and must contain exactly one
                // ef:service, or getElem throws.
                Document inputDoc = XMLUtils.parseAsDocument(serviceXml);
                Element inputServiceElem = getElem(inputDoc, "ef:service");
                // merge input element with output service element
                mergeFilteredServiceElem(inputServiceElem, outputServiceElem, outputDoc);

                // add data from the original document
                mergeOriginalDoc(outputDoc);

                // set out doc
                setXmlDoc(outputDoc);
            } catch (IOException e) {
                getLog().error("Unable to read input service xml. Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to read input service xml.");
            } catch (SAXException e) {
                getLog().error("Unable to parse input service xml file (" + serviceXml + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to parse input service xml.");
            }
        }
    }

    /**
     * Pulls values from the document still held in xmlDoc, which is why setFilteredXml installs
     * the new document only after this call. The original must hold exactly one ef:spooler,
     * ef:service and ef:action, and the output exactly one ef:spooler, ef:service and ef:name and
     * at most one ef:action, or getElem throws EFErrorException.
     */
    private void mergeOriginalDoc(Document outputDoc) throws EFErrorException {

        Document originalDoc = getXmlDoc();

        Element originalSpoolerElem;
        Element originalServiceElem;
        Element originalActionElem;
        Element outputServiceElement;
        Element outputActionElement;
        NodeList originalNodeList;
        // The name is read from the output ef:name, so a renamed service gets a matching
        // SM_SERVICE_NAME below.
        String serviceName = getElem(outputDoc, "ef:name").getTextContent();
        Element outputSpoolerElem;
        String originalNodeName;
        String metadataAttribute;
        String formattedTime;

        // merge ef:spooler element
        originalSpoolerElem = getElem(originalDoc, "ef:spooler");
        outputSpoolerElem = getElem(outputDoc, "ef:spooler");

        // server and ttl are imported from original document
        outputSpoolerElem.setAttribute("server", originalSpoolerElem.getAttribute("server"));
        // An attribute missing on the original spooler is copied as an empty string, since
        // getAttribute returns empty rather than null.
        outputSpoolerElem.setAttribute("ttl", originalSpoolerElem.getAttribute("ttl"));

        // merge ef:service element
        outputServiceElement = getElem(outputDoc, "ef:service");
        originalServiceElem = getElem(originalDoc, "ef:service");

        originalActionElem = getElem(originalDoc, "ef:action");

        // check if ef:action already exist in out document
        if (outputServiceElement.getElementsByTagName("ef:action") != null
                && outputServiceElement.getElementsByTagName("ef:action").getLength() != 0) {
            // keep ef:action element of the output document
            outputActionElement = getElem(outputDoc, "ef:action");
            // take load-conf attribute and code from original doc
            outputActionElement.setAttribute("load-conf", originalActionElem.getAttribute("load-conf"));
            // setTextContent replaces all children of the output ef:action with one text node
            // holding the original's text, so from the output element only its attributes survive,
            // with load-conf overwritten.
            outputActionElement.setTextContent(originalActionElem.getTextContent());
        } else {
            // copy ef:action from original doc
            outputServiceElement.appendChild(outputDoc.importNode(originalActionElem, true));
        }

        // get reference to ef:action element
        Element outputActionElem = getElem(outputDoc, "ef:action");

        // loop inner nodes in original document searching for ef:metadata elements
        originalNodeList = originalServiceElem.getChildNodes();
        // Only direct ef:metadata children of the original service with the SM_SERVICE_ prefix are
        // carried over; such an entry absent from the original is not added here. Each is inserted
        // before ef:action, so they follow the metadata that came from the input.
        for (int i = 0; i < originalNodeList.getLength(); i++) {

            originalNodeName = originalNodeList.item(i).getNodeName();
            if (("ef:metadata").equals(originalNodeName)) { // copy from original values code

                metadataAttribute = originalNodeList.item(i).getAttributes().getNamedItem("attribute").getNodeValue();
                if (metadataAttribute.startsWith("SM_SERVICE_")) {

                    if ("SM_SERVICE_NAME".equals(metadataAttribute)) {

                        // Name, last-modified user and last-modified time are regenerated; any
                        // other SM_SERVICE_ entry, such as SM_SERVICE_AUTHOR, is copied unchanged
                        // from the original.
                        outputServiceElement.insertBefore(createMetadataElem(outputDoc, "SM_SERVICE_NAME", serviceName), outputActionElem);

                    } else if ("SM_SERVICE_LAST_MODIFIED_BY".equals(metadataAttribute)) {

                        // EF_USER must be a non-void property, or getRequiredProperty aborts the
                        // whole save with an EFErrorException.
                        outputServiceElement.insertBefore(createMetadataElem(outputDoc, "SM_SERVICE_LAST_MODIFIED_BY", getRequiredProperty("EF_USER")), outputActionElem);

                    } else if ("SM_SERVICE_LAST_MODIFIED_TIME".equals(metadataAttribute)) {
                        // set date to current
                        formattedTime = EFServiceUtils.getCurrentFormattedDate();
                        outputServiceElement.insertBefore(createMetadataElem(outputDoc, "SM_SERVICE_LAST_MODIFIED_TIME", formattedTime), outputActionElem);

                    } else {
                        // copy from original
                        outputServiceElement.insertBefore(outputDoc.importNode(originalNodeList.item(i), true), outputActionElem);
                    }
                }
            }
        }
    }

    /**
     * Applies each general key present in the map through its setter; absent keys are skipped and
     * most setters also ignore void values. setHidden is the exception: any value other than true
     * makes the service visible.
     */
    private void setProperties(Map<ServiceProperty, String> serviceProperties) throws EFErrorException {

        getLog().debug("Updating service attributes of service (" + getId() + ")");

        if (serviceProperties.containsKey(ServiceProperty.NAME)) {
            setName(serviceProperties.get(ServiceProperty.NAME));
        }

        if (serviceProperties.containsKey(ServiceProperty.HIDDEN)) {
            setHidden(serviceProperties.get(ServiceProperty.HIDDEN));
        }

        if (serviceProperties.containsKey(ServiceProperty.PROFILE)) {
            setProfile(serviceProperties.get(ServiceProperty.PROFILE));
        }

        if (serviceProperties.containsKey(ServiceProperty.EMBEDDABLE)) {
            setEmbeddable(serviceProperties.get(ServiceProperty.EMBEDDABLE));
        }

        if (serviceProperties.containsKey(ServiceProperty.RESUBMIT)) {
            setResubmit(serviceProperties.get(ServiceProperty.RESUBMIT));
        }

        if (serviceProperties.containsKey(ServiceProperty.RESUBMIT_REUSE_SPOOLER)) {
            setResubmitReuseSpooler(serviceProperties.get(ServiceProperty.RESUBMIT_REUSE_SPOOLER));
        }

        if (serviceProperties.containsKey(ServiceProperty.RESUBMIT_RESET_TTL)) {
            setResubmitResetTTL(serviceProperties.get(ServiceProperty.RESUBMIT_RESET_TTL));
        }

        if (serviceProperties.containsKey(ServiceProperty.SPOOLER_TTL)) {
            setSpoolerTtl(serviceProperties.get(ServiceProperty.SPOOLER_TTL));
        }
    }

    /**
     * Same pattern for the interactive session and VDI action keys, each stored as one metadata
     * entry when its value is not void.
     */
    private void setInteractiveProperties(Map<ServiceProperty, String> serviceProperties) throws EFErrorException {

        if (serviceProperties.containsKey(ServiceProperty.SESSION_CLASS)) {
            setSessionClass(serviceProperties.get(ServiceProperty.SESSION_CLASS));
        }

        if (serviceProperties.containsKey(ServiceProperty.MAX_SESSIONS)) {
            setMaxSessions(serviceProperties.get(ServiceProperty.MAX_SESSIONS));
        }

        if (serviceProperties.containsKey(ServiceProperty.ACTION_OS)) {
            setActionOS(serviceProperties.get(ServiceProperty.ACTION_OS));
        }

        if (serviceProperties.containsKey(ServiceProperty.ACTION_SESSION_MODE)) {
            setActionSessionMode(serviceProperties.get(ServiceProperty.ACTION_SESSION_MODE));
        }

        if (serviceProperties.containsKey(ServiceProperty.ACTION_REMOTE)) {
            setActionRemote(serviceProperties.get(ServiceProperty.ACTION_REMOTE));
        }

        if (serviceProperties.containsKey(ServiceProperty.ACTION_CLUSTER)) {
            setActionCluster(serviceProperties.get(ServiceProperty.ACTION_CLUSTER));
        }

        if (serviceProperties.containsKey(ServiceProperty.ACTION_DESKTOP_MANAGER)) {
            setActionDesktopManager(serviceProperties.get(ServiceProperty.ACTION_DESKTOP_MANAGER));
        }
        if (serviceProperties.containsKey(ServiceProperty.ACTION_DISPLAY_RESOLUTION)) {
            setActionDisplayResolution(serviceProperties.get(ServiceProperty.ACTION_DISPLAY_RESOLUTION));
        }
    }

    /**
     * Only when all five file action keys are present does it rebuild the descriptor and store its
     * serialized form as SM_FILE_ACTION; with any key missing, both the metadata and the held
     * descriptor stay as they were. The enabled flag uses Boolean.parseBoolean, so any text other
     * than a case-insensitive true means disabled.
     */
    private void setFileAction(Map<ServiceProperty, String> serviceProperties) throws EFErrorException {

        if (serviceProperties.containsKey(ServiceProperty.FILE_ACTION_ENABLED)
                && serviceProperties.containsKey(ServiceProperty.FILE_ACTION_OPTION_ID)
                && serviceProperties.containsKey(ServiceProperty.FILE_ACTION_FILE_FILTER)
                && serviceProperties.containsKey(ServiceProperty.FILE_ACTION_LABEL)
                && serviceProperties.containsKey(ServiceProperty.FILE_ACTION_SERVICE_EXECUTION)) {

            String fileActionEnabled = serviceProperties.get(ServiceProperty.FILE_ACTION_ENABLED);
            String fileActionOptionId = serviceProperties.get(ServiceProperty.FILE_ACTION_OPTION_ID);
            String fileActionFileFilter = serviceProperties.get(ServiceProperty.FILE_ACTION_FILE_FILTER);
            String fileActionLabel = serviceProperties.get(ServiceProperty.FILE_ACTION_LABEL);
            String fileActionServiceExecution = serviceProperties.get(ServiceProperty.FILE_ACTION_SERVICE_EXECUTION);

            this.fileAction = new FileActionDescriptor(
                    Boolean.parseBoolean(fileActionEnabled),
                    fileActionOptionId,
                    fileActionFileFilter,
                    fileActionLabel,
                    FileActionDescriptor.lookupServiceExecutionType(fileActionServiceExecution)
            );

            // The field is updated before the metadata is written, so the file action getters,
            // which reuse the field, match the saved value.
            setMetadata("SM_FILE_ACTION", this.fileAction.toMetadata());
        }
    }

    /**
     * Parses METADATA_VALUES as entries separated by semicolons, each holding a name and value
     * separated by a comma; COLOR,red;SIZE,10 sets COLOR to red and SIZE to 10. A name with a
     * reserved prefix (EF_, INTERACTIVE_, SM_, APPLICATIONS_, VDI_) is logged and skipped, so such
     * entries change only through their dedicated setters.
     */
    private void setMetadata(Map<ServiceProperty, String> serviceProperties) throws EFErrorException {
        if (serviceProperties.containsKey(ServiceProperty.METADATA_VALUES)) {
            String metadataValues = serviceProperties.get(ServiceProperty.METADATA_VALUES);

            if (!EfUtils.isVoid(metadataValues)) {
                for (String metadataStr : metadataValues.split(";")) {
                    // A bare name such as COLOR yields one part and is saved with an empty value.
                    // An entry that is only a comma splits into zero parts, since split drops
                    // trailing empty strings, and takes the else branch.
                    String[] metadata = metadataStr.split(",");
                    if (metadata.length >= 1) {
                        String metadataName = metadata[0];
                        if (metadataName.startsWith("EF_")) {
                            getLog().error("Error saving metadata: Metadata cannot starts with 'EF_' prefix.");
                        } else if (metadataName.startsWith("INTERACTIVE_")) {
                            getLog().error("Error saving metadata: Metadata cannot starts with 'INTERACTIVE_' prefix.");
                        } else if (metadataName.startsWith("SM_")) {
                            getLog().error("Error saving metadata: Metadata cannot starts with 'SM_' prefix.");
                        } else if (metadataName.startsWith("APPLICATIONS_")) {
                            getLog().error("Error saving metadata: Metadata cannot starts with 'APPLICATIONS_' prefix.");
                        } else if (metadataName.startsWith("VDI_")) {
                            getLog().error("Error saving metadata: Metadata cannot starts with 'VDI_' prefix.");
                        } else {
                            String metadataValue = "";
                            // A value is taken only from an exact two-part split; COLOR,a,b splits
                            // into three parts and is saved with an empty value.
                            if (metadata.length == 2) {
                                metadataValue = metadata[1];
                            }
                            setMetadata(metadataName, metadataValue);
                        }
                    } else {
                        getLog().error("Error saving metadata: both Name and Value are empty.");
                    }
                }
            }
        }
    }

    public void setEfVersion() throws EFErrorException {
        setMetadata("SM_EF_VERSION", Utils.getEFVersion());
    }

    /**
     * One timestamp is used for both the creation and last-modified times, so a new service shows
     * equal values.
     */
    public void setAuthor(String author) throws EFErrorException {
        String formattedTime = EFServiceUtils.getCurrentFormattedDate();
        setMetadata("SM_SERVICE_AUTHOR", author);
        setMetadata("SM_SERVICE_CREATION_TIME", formattedTime);
        setMetadata("SM_SERVICE_LAST_MODIFIED_BY", author);
        setMetadata("SM_SERVICE_LAST_MODIFIED_TIME", formattedTime);
    }

    /**
     * Keeps the ef:service id attribute and SM_SERVICE_ID in step, and derives SM_SERVICE_TYPE
     * from the id by lowercasing the type's string with the default locale.
     */
    public void setId(String serviceId) throws EFErrorException {
        // set id attribute, SM_SERVICE_ID and SM_SERVICE_TYPE metadata
        setServiceElemAttribute("id", serviceId);
        setMetadata("SM_SERVICE_ID", serviceId);
        setMetadata("SM_SERVICE_TYPE",
                EFServiceUtils.getServiceTypeFromId(serviceId).toString().toLowerCase(Locale.getDefault()));
    }

    /**
     * Updates both the ef:name element and SM_SERVICE_NAME; a void name changes neither.
     */
    public void setName(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setElem("ef:name", value);
            setMetadata("SM_SERVICE_NAME", value);
        }
    }

    private void setVisibility(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("SM_SERVICE_VISIBILITY", value);
        }

    }

    /**
     * Stores the opposite flag: true gives visibility false, and any other value, even null, gives
     * visibility true, so setVisibility always receives a non-void string.
     */
    private void setHidden(String value) throws EFErrorException {
        setVisibility(("true".equals(value)) ? "false" : "true");
    }

    private void setEmbeddable(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("SM_SERVICE_EMBEDDABLE", value);
        }

    }

    private void setProfile(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("EF_SERVICEPROFILE_ENABLE", value);
        }

    }

    private void setResubmit(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("EF_SERVICE_RESUBMIT_ENABLE", value);
        }

    }

    private void setResubmitReuseSpooler(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("EF_SERVICE_RESUBMIT_REUSE_SPOOLER", value);
        }

    }

    private void setResubmitResetTTL(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("EF_SERVICE_RESUBMIT_RESET_SPOOLER_TTL", value);
        }

    }

    /**
     * Sets ttl on the first ef:spooler found. If none exists, the first ef:service is wrapped in a
     * new spooler whose server attribute is the ${EF_SPOOLER_DIR} placeholder. With neither
     * element present only an error is logged.
     */
    private void setSpoolerTtl(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            // get doc
            Document doc = getXmlDoc();
            Element spoolerElem;
            Element serviceElem;
            NodeList spoolersList = doc.getElementsByTagName("ef:spooler");
            if (spoolersList != null && spoolersList.getLength() != 0) {
                // update attribute
                spoolerElem = (Element) spoolersList.item(0);
                spoolerElem.setAttribute("ttl", value);
                getLog().debug("'ttl' attribute updated with '" + value + "' value.");
            } else {
                NodeList services = doc.getElementsByTagName("ef:service");
                if (services != null && services.getLength() != 0) {
                    // spooler is not present, create spooler element and set ttl attribute
                    // get service element
                    serviceElem = (Element) services.item(0);
                    // create spooler element
                    spoolerElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:spooler");
                    spoolerElem.setAttribute("server", "${EF_SPOOLER_DIR}");
                    spoolerElem.setAttribute("ttl", value);
                    // wrap service element into spooler element
                    serviceElem.getParentNode().replaceChild(spoolerElem, serviceElem);
                    // replaceChild first detaches the service element and puts the spooler in its
                    // place; only then is the service appended to the spooler. Appending first
                    // would move the service out of its parent, and replaceChild would then find
                    // no child to replace.
                    spoolerElem.appendChild(serviceElem);
                    getLog().debug("'ef:spooler' element created and 'ttl' attribute updated with '" + value + "' value.");
                } else {
                    getLog().error("Error updating 'ttl' attribute.");
                }
            }
        }
    }

    private void setSessionClass(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("INTERACTIVE_CLASS", value);
        }

    }

    private void setMaxSessions(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("INTERACTIVE_MAX_SESSIONS", value);
        }

    }

    private void setActionOS(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("VDI_OS", value);
        }
    }

    private void setActionSessionMode(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("VDI_SESSION_MODE", value);
        }
    }

    private void setActionRemote(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("VDI_REMOTE", value);
        }
    }

    private void setActionCluster(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("VDI_CLUSTER", value);
        }
    }

    private void setActionDesktopManager(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("VDI_DESKTOP_MANAGER", value);
        }
    }

    private void setActionDisplayResolution(String value) throws EFErrorException {
        if (!EfUtils.isVoid(value)) {
            setMetadata("VDI_GEOMETRY", value);
        }
    }

    /**
     * Stores the load-conf path of the single ef:action, replacing a leading EF_DATA_ROOT value
     * with the ${EF_DATA_ROOT} placeholder. Example: with EF_DATA_ROOT set to /srv/data,
     * /srv/data/svc/run.conf becomes ${EF_DATA_ROOT}/svc/run.conf on a Unix file system, since
     * Paths joins the parts and drops the doubled slash; a path outside that root is stored
     * unchanged.
     */
    public void setActionLoadConf(String confPath) throws EFErrorException {
        Element actionElem = getElem(getXmlDoc(), "ef:action");
        String newConfFilePath;

        // replace EF_DATA_ROOT
        String efDataRoot = getProperty("EF_DATA_ROOT");

        if (confPath.startsWith(efDataRoot)) {
            newConfFilePath = Paths.get("${EF_DATA_ROOT}", confPath.substring(efDataRoot.length())).toString();
        } else {
            newConfFilePath = confPath;
        }
        // update conf file
        actionElem.setAttribute("load-conf", newConfFilePath);
    }

    /**
     * Writes the document as indented UTF-8 XML with a declaration, then polls the file until it
     * parses. Up to ten checks are made with a one second sleep after each failed one, so a file
     * that never parses is reported as an IOException after about ten seconds. An interrupt
     * restores the thread's flag and stops the waiting, and the last check result decides.
     */
    protected void writeDocToFile(File targetFile, Document doc) throws TransformerException, IOException {

        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        // Four-space indentation is set through the xalan output key, which the JDK's built-in
        // transformer reads.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        DOMSource source = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(targetFile);

        transformer.transform(source, streamResult);

        // wait for write complete for 10s or more is an error.
        boolean isValidXml = false;

        for (int i = 0; i < 10; i++) {
            isValidXml = isValidXml(targetFile);
            if (isValidXml) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!isValidXml) {
            getLog().error("Unable to write (" + targetFile.getAbsolutePath() + ") file.");
            throw new IOException("Unable to write (" + targetFile.getAbsolutePath() + ") file.");
        }
    }

    /**
     * Returns true only if the file parses; a missing file or a parse error is logged at debug
     * level and yields false, which lets writeDocToFile poll with it.
     */
    private boolean isValidXml(File xmlFile) {
        boolean res = false;
        try {
            XMLUtils.parseAsDocument(xmlFile);
            getLog().debug("(" + xmlFile + ") file is a valid xml.");
            res = true;

        } catch (IOException exc) {
            getLog().debug("(" + xmlFile + ") file is not a valid xml: The file does not exist." + exc.getMessage());

        } catch (SAXException exc) {
            getLog().debug("(" + xmlFile + ") file is not a valid xml. The file cannot be parsed." + exc.getMessage());
        }

        return res;
    }

    /**
     * Same output settings as writeDocToFile but without the XML declaration; the result is the
     * text collected in the StringWriter's buffer.
     */
    private String createStringFromDoc(Document doc) throws TransformerException {

        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        DOMSource source = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(new StringWriter());

        transformer.transform(source, streamResult);

        StringWriter outStringWriter = (StringWriter) streamResult.getWriter();
        StringBuffer outStringBuffer = outStringWriter.getBuffer();

        return outStringBuffer.toString();
    }

    /**
     * Scans all ef:metadata elements in document order, at any depth, and returns the text of the
     * first whose attribute equals the name. A missing entry returns an empty string, never null,
     * so the flag getters can compare the result directly.
     */
    private String getMetadata(String metadataName) throws EFErrorException {
        String metadataValue = "";
        String metadataAttribute;
        boolean found = false;

        NodeList metadataList = getXmlDoc().getElementsByTagName("ef:metadata");
        for (int i = 0; i < metadataList.getLength(); i++) {

            metadataAttribute = metadataList.item(i).getAttributes().getNamedItem("attribute").getNodeValue();
            if (metadataName.equals(metadataAttribute)) {
                metadataValue = metadataList.item(i).getTextContent();
                getLog().debug("Metadata (" + metadataName + ") value is (" + metadataValue + ")");
                found = true;
                break;
            }
        }
        if (!found) {
            getLog().debug("Metadata (" + metadataName + ") not found on service.xml file.");
        }
        return metadataValue;
    }

    /**
     * Updates the text of the first entry with that attribute, or creates one through
     * setNewMetadata. A null value makes the call a no-op, while an empty string is stored.
     */
    public void setMetadata(String metadataName, String metadataValue) throws EFErrorException {
        String metadataAttribute;

        if (metadataValue == null) {
            return;
        }

        boolean found = false;
        NodeList nodeList = getXmlDoc().getElementsByTagName("ef:metadata");
        for (int i = 0; i < nodeList.getLength(); i++) {
            metadataAttribute = nodeList.item(i).getAttributes().getNamedItem("attribute").getNodeValue();

            if (metadataAttribute.equals(metadataName)) {
                nodeList.item(i).setTextContent(metadataValue);
                getLog().debug("Metadata (" + metadataName + ") updated with value (" + metadataValue + ")");
                found = true;
                break;
            }
        }

        if (!found) {
            getLog().debug("Metadata (" + metadataName + ") not found, creating it");
            setNewMetadata(metadataName, metadataValue);
        }
    }

    /**
     * New entries go just before the first ef:action in the document; without one, item(0) is null
     * and insertBefore appends at the end of the service element.
     */
    private void setNewMetadata(String metadataName, String metadataValue) throws DOMException, EFErrorException {
        Element metadataElem = getXmlDoc().createElement("ef:metadata");
        metadataElem.setAttribute("attribute", metadataName);
        metadataElem.setTextContent(metadataValue);
        Element actionElement = (Element) getXmlDoc().getElementsByTagName("ef:action").item(0);
        getServiceElem().insertBefore(metadataElem, actionElement);
        getLog().debug("Metadata (" + metadataName + ") created with value (" + metadataValue + ")");
    }

    /**
     * Adds the entry only when no ef:metadata has that attribute; an existing entry keeps its
     * value. A null value is ignored.
     */
    public void setMetadataIfNew(String metadataName, String metadataValue) throws EFErrorException {

        if (metadataValue == null) {
            return;
        }

        Element metaElem;

        boolean found = false;
        NodeList nodeList = getXmlDoc().getElementsByTagName("ef:metadata");
        for (int i = 0; i < nodeList.getLength() && !found; i++) {
            metaElem = (Element) nodeList.item(i);
            if (metaElem.getAttribute("attribute").equals(metadataName)) {
                found = true;
            }
        }

        if (!found) {
            setNewMetadata(metadataName, metadataValue);
        }
    }

    /**
     * Sets the text of the first element with the tag, or creates the element as the first child
     * of ef:service; a null text is ignored.
     */
    private void setElem(String tagName, String textContent) throws EFErrorException {

        if (textContent == null) {
            return;
        }

        boolean found = false;

        NodeList nodeList = getXmlDoc().getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() != 0) {
            nodeList.item(0).setTextContent(textContent);
            getLog().debug("Element (" + tagName + ") updated with value (" + textContent + ")");
            found = true;
        }

        if (!found) {
            getLog().debug("Element (" + tagName + ") not found, creating it");
            setNewElem(tagName, textContent);
        }
    }

    public void setServiceElemAttribute(String attributeName, String attributeValue) throws EFErrorException {
        getServiceElem().setAttribute(attributeName, attributeValue);
    }

    /**
     * Builds an ef:metadata element in the given document without attaching it; the caller decides
     * where it goes.
     */
    private Element createMetadataElem(Document doc, String metadataName, String metadataValue) {
        Element metadata = doc.createElement("ef:metadata");
        metadata.setAttribute("attribute", metadataName);
        metadata.setTextContent(metadataValue);
        return metadata;
    }

    /**
     * Requires exactly one element with the tag anywhere in the document; zero or several matches
     * log an error and throw. ef:service, ef:spooler, ef:action and ef:name are looked up through
     * this strict check.
     */
    private Element getElem(Document doc, String tagName) throws EFErrorException {
        NodeList nodeList = doc.getElementsByTagName(tagName);

        if (nodeList.getLength() == 1) {
            return (Element) nodeList.item(0);
        } else {
            getLog().error("Error getting " + tagName + " element from the document: " + doc.toString());
            throw new EFErrorException("Service Manager Error", "Error getting " + tagName + " element from document: " + doc.toString());
        }
    }

    private void setNewElem(String tagName, String textContent) throws DOMException, EFErrorException {
        Element elem = getXmlDoc().createElement(tagName);
        elem.setTextContent(textContent);
        // The new element becomes the first child of ef:service; on an empty service,
        // getFirstChild is null and the element is appended.
        getServiceElem().insertBefore(elem, getServiceElem().getFirstChild());
        getLog().debug("Element (" + tagName + ") created with value (" + textContent + ")");
    }

    /**
     * Turns getElem's failure into a message naming the service id.
     */
    public Element getServiceElem() throws EFErrorException {
        try {
            return getElem(getXmlDoc(), "ef:service");
        } catch (EFErrorException e) {
            getLog().error("Error getting ef:service element");
            throw new EFErrorException("Service Manager Error", "Error getting ef:service information for service (" + getId() + ").");
        }
    }

    /**
     * True only when the XML path names an existing regular file; a directory or a missing path
     * gives false.
     */
    public boolean exist() throws EFErrorException {
        return getXmlFile().isFile();
    }

    /*	 - - - PROTECTED METHODS - - - 	*/
    protected final ScriptletEnvironment raldanor() {
        return raldanor;
    }

    protected final FrontEndPlugin getPlugin() throws EFErrorException {
        return this.plugin;
    }

    /**
     * All messages of this class go to the environment's service-manager log.
     */
    protected final Log getLog() {
        return raldanor().getLog("service-manager");
    }

    protected final String getProperty(String name) {
        return raldanor.getEnvironment().getProperty(name);
    }

    /**
     * Like getProperty, but a void value, such as an unset property, throws EFErrorException
     * naming the key.
     */
    protected final String getRequiredProperty(String key) throws EFErrorException {
        String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("Service Manager Error", "Parameter (" + key + ") cannot be empty.");
        }
        return value;
    }

    /*	 - - - OVERRIDEN METHODS - - - 	*/
    @Override
    public boolean equals(Object object) {

        // Equality is by id alone, matching hashCode; the instanceof test lets instances of
        // different subclasses compare equal.
        if (object == null) {
            return false;
        }
        if (!(object instanceof AbstractEFService)) {
            return false;
        }

        AbstractEFService efService = (AbstractEFService) object;
        return id.equals(efService.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
