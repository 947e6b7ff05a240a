/*
 * Wraps a title and a message and builds the error element by passing both to an EFErrorException
 * and casting what its toEFError returns to an Element.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.EFErrorException;

import org.w3c.dom.Element;

/**
 * An {@code ef:error} result: {@code ef:title} and {@code ef:message}.
 */
public class EFError {
    private final String title;
    private final String message;

    public EFError(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    public Element toElement() {
        return (Element) new EFErrorException(title, message).toEFError();
    }
}
