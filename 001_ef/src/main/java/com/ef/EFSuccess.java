/*
 * Builds the success result: a new empty DOM document gets one namespaced element, named by the
 * shared success tag constant, whose text is the message, and that element is returned as the
 * document's root.
 */
package com.ef;

import com.ef.servicemanager.Utils;
import com.ef.servicemanager.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An {@code ef:success} result holding a message.
 */
public class EFSuccess {
    private final String message;

    public EFSuccess(final String message) {
        this.message = message;
    }

    public Element toElement() {
        Document doc = XMLUtils.emptyDocument();
        Element success = doc.createElementNS(Utils.EF_NAMESPACE, XmlUtils.EF_SUCCESS_TAG);
        success.setTextContent(message);
        doc.appendChild(success);
        return success;
    }
}
