package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed service definition: the {@code ef:service} element of an SDF.
 */
public class ServiceInfo {

    private final String sdf;

    private final Element service;

    public ServiceInfo(String sdf, Element service) {
        this.sdf = sdf;
        this.service = service;
    }

    public String getSdf() {
        return sdf;
    }

    public Element getElement() {
        return service;
    }

    public String getServiceId() {
        return service.getAttribute("id");
    }

    public String getUri() {
        return Utils.serviceToUri(service.getOwnerDocument().getDocumentElement().getAttribute("id"),
                getServiceId());
    }

    /**
     * @return the {@code ef:spooler} definition around or inside the service, or {@code null}
     */
    public Element getSpooler() {
        for (Node n = service.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            if ("ef:spooler".equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        NodeList inner = service.getElementsByTagName("ef:spooler");
        return inner.getLength() > 0 ? (Element) inner.item(0) : null;
    }

    /**
     * @return the text of {@code ef:metadata[@attribute=name]}, or {@code null}
     */
    public String getMetadata(String name) {
        NodeList metadata = service.getElementsByTagName("ef:metadata");
        for (int i = 0; i < metadata.getLength(); i++) {
            Element m = (Element) metadata.item(i);
            if (name.equals(m.getAttribute("attribute"))) {
                return m.getTextContent();
            }
        }
        return null;
    }

    /**
     * @return the {@code ef:action} of that id, the first one when the id is void, or {@code null}
     */
    public Element getAction(String actionId) {
        NodeList actions = service.getElementsByTagName("ef:action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element a = (Element) actions.item(i);
            if (Utils.isVoid(actionId) || actionId.equals(a.getAttribute("id"))) {
                return a;
            }
        }
        return null;
    }
}
