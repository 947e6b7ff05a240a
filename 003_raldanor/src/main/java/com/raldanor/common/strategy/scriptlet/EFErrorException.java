package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A scriptlet error: a title, a message and an optional secondary message (such as an HTTP code).
 */
public class EFErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String title;

    private final String secondaryMessage;

    public EFErrorException(String title, String message) {
        this(title, message, null);
    }

    public EFErrorException(String title, String message, String secondaryMessage) {
        super(message);
        this.title = title;
        this.secondaryMessage = secondaryMessage;
    }

    /**
     * @return the secondary message, or {@code null} when there is none
     */
    public String getSecondaryMessage() {
        return secondaryMessage;
    }

    /**
     * @return the {@code ef:error} element (with {@code ef:title} and {@code ef:message}) of a new document
     */
    public Node toEFError() {
        Document d = XMLUtils.createDocument();
        Element error = d.createElementNS(XMLUtils.EF_NS, "ef:error");
        d.appendChild(error);
        error.appendChild(d.createElementNS(XMLUtils.EF_NS, "ef:title")).setTextContent(title);
        error.appendChild(d.createElementNS(XMLUtils.EF_NS, "ef:message")).setTextContent(getMessage());
        return error;
    }
}
