/*
 * Builds the redirect result: a new empty DOM document whose root is a single namespaced
 * ef:redirect element carrying the URL as its text.
 */
package com.ef;

import com.ef.servicemanager.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An {@code ef:redirect} result: the URL the client goes to.
 */
public class EFRedirect {
    private final String url;

    public EFRedirect(final String url) {
        this.url = url;
    }

    public Element toElement() {
        Document doc = XMLUtils.emptyDocument();
        Element redirect = doc.createElementNS(Utils.EF_NAMESPACE, "ef:redirect");
        redirect.setTextContent(url);
        doc.appendChild(redirect);
        return redirect;
    }
}
