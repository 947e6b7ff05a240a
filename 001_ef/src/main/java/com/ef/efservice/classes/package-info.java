/**
 * Binds the JAXB-mapped classes of this package to one XML namespace under the prefix ef, with
 * qualified elements.
 */
@XmlSchema(namespace = "http://www.raldanor.com/2000/RaldaNor", xmlns = @XmlNs(prefix = "ef", namespaceURI = "http://www.raldanor.com/2000/RaldaNor"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.ef.efservice.classes;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
