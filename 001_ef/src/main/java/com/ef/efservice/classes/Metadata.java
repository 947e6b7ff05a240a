/*
 * JAXB binding of a metadata element; field access binds the two protected fields directly, since
 * the class has no accessors.
 */
package com.ef.efservice.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for metadata complex type: {@code <ef:metadata attribute="NAME">value</ef:metadata>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadata", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
        "value"
})
public class Metadata {

    @XmlValue
    protected String value;
    // Bound to the element's attribute literally named "attribute", which names the metadata
    // entry; null when the element lacks it.
    @XmlAttribute(name = "attribute")
    protected String attribute;
}
