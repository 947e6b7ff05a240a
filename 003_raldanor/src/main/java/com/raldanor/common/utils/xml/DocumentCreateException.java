package com.raldanor.common.utils.xml;

/**
 * An SDF document could not be created from its resource.
 */
public class DocumentCreateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentCreateException(String message) {
        super(message);
    }
}
