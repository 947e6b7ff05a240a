/*
 * A static helper, with no instances, that turns a JAXB element into a new namespace-aware DOM
 * document.
 */
package com.quaronia.dcvsm.delegate.iaml;

import com.quaronia.dcvsm.delegate.iaml.classes.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Writes IaML elements as DOM documents.
 */
public final class IaMLMarshaller {

    private IaMLMarshaller() {
    }

    /**
     * Builds a new JAXBContext from ObjectFactory on every call, so only types reachable from that
     * registry can be marshalled. Namespace awareness keeps the namespace of the qualified IaML
     * names in the DOM.
     */
    public static Document jaxbElementToDocument(JAXBElement<?> element) throws JAXBException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        JAXBContext.newInstance(ObjectFactory.class).createMarshaller().marshal(element, document);
        return document;
    }
}
