/*
 * JAXB binding for a list of delegate sessions. Each entry is written as a repeated
 * delegate-session child, and the optional type becomes an attribute. Callers fill the list by
 * adding to what getDelegateSession returns.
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
 * The sessions of a delegate cluster ({@code ia:delegate-session-list}).
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "delegate-session-list-type", propOrder = {
    "delegateSession"
} )
public class DelegateSessionListType {

    @XmlElement( name = "delegate-session" )
    protected List<DelegateSessionType> delegateSession;
    @XmlAttribute( name = "type" )
    protected String type;

    /**
     * Gets the live list of the delegate sessions.
     */
    public List<DelegateSessionType> getDelegateSession() {
        // Created lazily, so an untouched list marshals with no children instead of failing on
        // null. Changes to the returned list change this object.
        if( delegateSession == null ) {
            delegateSession = new ArrayList<DelegateSessionType>();
        }
        return this.delegateSession;
    }

    public void setType( String value ) {
        this.type = value;
    }
}
