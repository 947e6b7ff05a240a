/*
 * Static helpers that delegate to the server's XML utilities: an empty document, the text of a
 * node, and parsing through a DocParser looked up again on each call.
 */
package com.ef;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The XML helpers of the EF plug-ins, over the server's namespace-aware parser and XML utilities.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    public static Document emptyDocument() {
        return com.raldanor.common.utils.xml.XMLUtils.createDocument();
    }

    public static Document parseAsDocument(final File file) throws SAXException, IOException {
        // Passing the file's URI as the system id lets the parser open the file itself and resolve
        // relative references against its location.
        return Utils.locate(DocParser.class).parse(new InputSource(file.toURI().toString()));
    }

    /**
     * @param xml the XML text
     */
    public static Document parseAsDocument(final String xml) throws SAXException, IOException {
        // Text read through a reader has no system id, so relative references in it have no base.
        return Utils.locate(DocParser.class).parse(new InputSource(new StringReader(xml)));
    }

    public static String nodeToString(final Node node) throws TransformerException, IOException {
        return com.raldanor.common.utils.xml.XMLUtils.nodeToString(node);
    }
}
