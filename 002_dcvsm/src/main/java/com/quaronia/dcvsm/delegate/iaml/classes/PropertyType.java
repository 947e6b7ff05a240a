/*
 * JAXB binding for a session property. The value becomes the element's text content and id becomes
 * a required attribute, so the property is written as an element holding its text, tagged with its
 * id.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A property of a delegate session ({@code ia:property}).
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "property-type", propOrder = {
    "value"
} )
public class PropertyType {

    @XmlValue
    protected String value;
    @XmlAttribute( name = "id", required = true )
    protected String id;

    public void setValue( String value ) {
        this.value = value;
    }

    public void setId( String value ) {
        this.id = value;
    }
}
