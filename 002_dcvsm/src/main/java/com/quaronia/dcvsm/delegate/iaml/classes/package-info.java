/**
 * Puts every element of this package in the IaML namespace, fully qualified, and asks marshallers
 * to write that namespace with the ia prefix.
 */
@XmlSchema(namespace = "http://www.raldanor.com/2009/interactive", xmlns = @XmlNs(prefix = "ia", namespaceURI = "http://www.raldanor.com/2009/interactive"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
