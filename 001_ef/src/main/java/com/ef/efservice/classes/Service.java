package com.ef.efservice.classes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "service", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
    "nameAndMetadataAndInfo"
} )
public class Service {

    @XmlElements( { @XmlElement( name = "name", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Name.class ),
                    @XmlElement( name = "metadata", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Metadata.class ),
                    @XmlElement( name = "info", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Info.class ),
                    @XmlElement( name = "option", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Option.class ),
                    @XmlElement( name = "option-group", namespace = "http://www.raldanor.com/2000/RaldaNor", type = OptionGroup.class ),
                    @XmlElement( name = "action", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Action.class ),
                    @XmlElement( name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor", type = ApplyAcl.class ) } )
    protected List<Object> nameAndMetadataAndInfo;
    @XmlAttribute( name = "id", required = true )
    protected String id;
    @XmlAttribute( name = "hidden" )
    protected Boolean hidden;
    @XmlAttribute( name = "authority" )
    protected String authority;
    @XmlAttribute( name = "class" )
    protected String clazz;
    @XmlAttribute( name = "title" )
    protected String title;

    /**
     * Gets the value of the nameAndMetadataAndInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the nameAndMetadataAndInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNameAndMetadataAndInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Option }
     * {@link OptionGroup }
     * {@link Action }
     * {@link ApplyAcl }
     * {@link Info }
     * {@link Name }
     * {@link Metadata }
     * 
     * 
     */
    public List<Object> getNameAndMetadataAndInfo() {
        if( nameAndMetadataAndInfo == null ) {
            nameAndMetadataAndInfo = new ArrayList<Object>();
        }
        return this.nameAndMetadataAndInfo;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setId( String value ) {
        this.id = value;
    }

    /**
     * Gets the value of the hidden property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.Boolean }
     *     
     */
    public Boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.Boolean }
     *     
     */
    public void setHidden( Boolean value ) {
        this.hidden = value;
    }

    /**
     * Gets the value of the authority property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getAuthority() {
        return authority;
    }

    /**
     * Sets the value of the authority property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setAuthority( String value ) {
        this.authority = value;
    }

    /**
     * Gets the value of the class attribute.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setClazz( String value ) {
        this.clazz = value;
    }

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setTitle( String value ) {
        this.title = value;
    }

}
