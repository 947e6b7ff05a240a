/*
 * JAXB binding of an element whose only content is its text, held in one field bound through field
 * access and exposed by a plain getter and setter.
 */
package com.ef.efservice.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for name complex type: {@code <ef:name>text</ef:name>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "name", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
        "value"
})
public class Name {

    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
