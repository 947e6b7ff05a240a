package com.ef.efservice.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "spooler", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
    "service"
} )
public class Spooler {

    @XmlElement( namespace = "http://www.raldanor.com/2000/RaldaNor", required = true )
    protected Service service;
    @XmlAttribute( name = "server" )
    protected String server;
    @XmlAttribute( name = "ttl" )
    protected String ttl;

    /**
     * Gets the value of the service property.
     * 
     * @return
     *     possible object is
     *     {@link Service }
     *     
     */
    public Service getService() {
        return service;
    }

    /**
     * Sets the value of the service property.
     * 
     * @param value
     *     allowed object is
     *     {@link Service }
     *     
     */
    public void setService( Service value ) {
        this.service = value;
    }

    /**
     * Gets the value of the server property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getServer() {
        return server;
    }

    /**
     * Sets the value of the server property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setServer( String value ) {
        this.server = value;
    }

    /**
     * Gets the value of the ttl property, or "-1" when it is not set.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getTtl() {
        if( ttl == null ) {
            return "-1";
        }
        return ttl;
    }

    /**
     * Sets the value of the ttl property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setTtl( String value ) {
        this.ttl = value;
    }

}
