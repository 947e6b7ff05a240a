/*
 * Holds one namespace-aware factory and asks it for a fresh DocumentBuilder on each parse or
 * newDocument call, so no two calls share a builder.
 */
package com.raldanor.common.utils.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The shared namespace-aware DOM parser of the server.
 */
public class DocParser {

    private final DocumentBuilderFactory factory;

    public DocParser() {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
    }

    private DocumentBuilder builder() {
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is a setup problem, so it is rethrown unchecked and
            // callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public Document parse(InputSource source) throws IOException, SAXException {
        return builder().parse(source);
    }

    public Document newDocument() {
        return builder().newDocument();
    }
}
