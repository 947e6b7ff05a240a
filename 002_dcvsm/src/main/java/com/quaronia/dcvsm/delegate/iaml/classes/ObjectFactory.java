/*
 * JAXB registry that wraps a DelegateSessionListType as the root element delegate-session-list in
 * the IaML namespace. IaMLMarshaller builds its context from this class.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the IaML root elements.
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName DELEGATE_SESSION_LIST_QNAME = new QName("http://www.raldanor.com/2009/interactive", "delegate-session-list");

    @XmlElementDecl( namespace = "http://www.raldanor.com/2009/interactive", name = "delegate-session-list" )
    public JAXBElement<DelegateSessionListType> createDelegateSessionList( DelegateSessionListType value ) {
        // The null scope makes this a global root element. Every element created here shares the
        // one QName constant.
        return new JAXBElement<DelegateSessionListType>(DELEGATE_SESSION_LIST_QNAME, DelegateSessionListType.class, null, value);
    }
}
