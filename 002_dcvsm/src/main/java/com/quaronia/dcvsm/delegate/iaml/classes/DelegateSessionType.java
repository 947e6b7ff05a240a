/*
 * JAXB binding for one delegate session. Name, owner, status and properties are child elements
 * written in that order, while id and type are attributes. Both id and status are marked required,
 * so set them before marshalling. Properties are added through the live list that getProperty
 * returns.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One session of a delegate cluster ({@code ia:delegate-session}).
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "delegate-session-type", propOrder = {
    "name", "owner", "status", "property"
} )
public class DelegateSessionType {

    protected String name;
    protected String owner;
    @XmlElement( required = true )
    protected StatusType status;
    // Has no XmlElement annotation, so with field access each entry is written under the field's
    // name, property.
    protected List<PropertyType> property;
    @XmlAttribute( name = "id", required = true )
    protected String id;
    @XmlAttribute( name = "type" )
    protected String type;

    public void setName( String value ) {
        this.name = value;
    }

    public void setOwner( String value ) {
        this.owner = value;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus( StatusType value ) {
        this.status = value;
    }

    /**
     * Gets the live list of the session properties.
     */
    public List<PropertyType> getProperty() {
        // Created lazily like the session list. Each call returns the same list, so additions
        // persist in this object.
        if( property == null ) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

    public String getId() {
        return id;
    }

    public void setId( String value ) {
        this.id = value;
    }

    public void setType( String value ) {
        this.type = value;
    }
}
