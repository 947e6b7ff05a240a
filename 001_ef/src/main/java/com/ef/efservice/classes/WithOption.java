/*
 * JAXB binding of a with-option element: its text and its id attribute, each in a protected field
 * bound directly through field access, with plain accessors that do no checks.
 */
package com.ef.efservice.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for with-option complex type: {@code <ef:with-option id="ID">value</ef:with-option>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "with-option", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
        "value"
})
public class WithOption {

    @XmlValue
    protected String value;
    // Bound to the id attribute; JAXB leaves it null when the element has none.
    @XmlAttribute(name = "id")
    protected String id;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
