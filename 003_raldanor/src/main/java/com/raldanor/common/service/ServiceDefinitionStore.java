package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.ServiceProviderExpander;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The SDFs of the EF tree: their services by SDF and URI.
 */
public class ServiceDefinitionStore {

    private static final Log LOG = LogFactory.getLog(ServiceDefinitionStore.class);

    private static final String[] SDF_FOLDERS = { "WEBAPP", "WEBAPP/lib/xml", "lib/xml" };

    /**
     * Parses an SDF ({@code ${...}} references in its path are expanded).
     */
    public Document load(String sdf) throws SdfParsingException {
        File file = new File(Utils.expand(sdf));
        try {
            return Utils.locate(DocParser.class).parse(new InputSource(file.toURI().toString()));
        } catch (IOException | SAXException e) {
            throw new SdfParsingException("Unable to parse SDF (" + sdf + ")", e);
        }
    }

    public void parseSDF(String sdf) throws SdfParsingException {
        load(sdf);
    }

    /**
     * @return the SDF of the EF tree whose {@code ef:agent} has that id, or {@code null}
     */
    public String findSdf(String agentId) {
        File[] plugins = new File(Utils.getEfRoot(), "plugins").listFiles(File::isDirectory);
        for (File plugin : plugins == null ? new File[0] : plugins) {
            for (String folder : SDF_FOLDERS) {
                File[] sdfs = new File(plugin, folder).listFiles((dir, name) -> name.endsWith(".xml"));
                for (File sdf : sdfs == null ? new File[0] : sdfs) {
                    try {
                        if (agentId.equals(load(sdf.getPath()).getDocumentElement().getAttribute("id"))) {
                            return sdf.getPath();
                        }
                    } catch (SdfParsingException e) {
                        LOG.debug("Skipping " + sdf + ": " + e.getMessage());
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param sdf the SDF path, or {@code null} to find it from the URI's agent
     * @return the service of that URI (services of service providers included), or {@code null}
     */
    public ServiceInfo getService(String sdf, String uri) {
        String path = sdf == null ? findSdf(Utils.uriToAgent(uri)) : Utils.expand(sdf);
        if (path == null) {
            return null;
        }
        try {
            Element agent = load(path).getDocumentElement();
            if (!agent.getAttribute("id").equals(Utils.uriToAgent(uri))) {
                return null;
            }
            Element service = find(agent, Utils.uriToService(uri));
            if (service == null && agent.getElementsByTagName("ef:service-provider").getLength() > 0) {
                ServiceProviderExpander.expandServiceProviders(agent);
                service = find(agent, Utils.uriToService(uri));
            }
            return service == null ? null : new ServiceInfo(path, service);
        } catch (SdfParsingException e) {
            LOG.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the services of the SDF (services of service providers included); empty when it cannot be parsed
     */
    public List<ServiceInfo> getServices(String sdf) {
        List<ServiceInfo> services = new ArrayList<ServiceInfo>();
        try {
            Element agent = load(sdf).getDocumentElement();
            ServiceProviderExpander.expandServiceProviders(agent);
            NodeList list = agent.getElementsByTagName("ef:service");
            for (int i = 0; i < list.getLength(); i++) {
                services.add(new ServiceInfo(Utils.expand(sdf), (Element) list.item(i)));
            }
        } catch (SdfParsingException e) {
            LOG.warn(e.getMessage(), e);
        }
        return services;
    }

    private static Element find(Element agent, String serviceId) {
        NodeList list = agent.getElementsByTagName("ef:service");
        for (int i = 0; i < list.getLength(); i++) {
            if (serviceId.equals(((Element) list.item(i)).getAttribute("id"))) {
                return (Element) list.item(i);
            }
        }
        return null;
    }
}
