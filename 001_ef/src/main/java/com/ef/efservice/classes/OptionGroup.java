package com.ef.efservice.classes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for option-group complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "option-group", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
        "infoAndOptionAndOptionGroup"
})
public class OptionGroup {

    @XmlElements({
            @XmlElement(name = "info", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Info.class),
            @XmlElement(name = "option", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Option.class),
            @XmlElement(name = "option-group", namespace = "http://www.raldanor.com/2000/RaldaNor", type = OptionGroup.class),
            @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor", type = ApplyAcl.class)
    })
    protected List<Object> infoAndOptionAndOptionGroup;
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "label")
    protected String label;
    @XmlAttribute(name = "class")
    protected String clazz;
    @XmlAttribute(name = "collapsed")
    protected Boolean collapsed;
    @XmlAttribute(name = "collapsible")
    protected Boolean collapsible;
    @XmlAttribute(name = "disabled")
    protected String disabled;

    /**
     * Gets the value of the infoAndOptionAndOptionGroup property.
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Info }
     * {@link Option }
     * {@link OptionGroup }
     * {@link ApplyAcl }
     */
    public List<Object> getInfoAndOptionAndOptionGroup() {
        if (infoAndOptionAndOptionGroup == null) {
            infoAndOptionAndOptionGroup = new ArrayList<Object>();
        }
        return this.infoAndOptionAndOptionGroup;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the label property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Gets the value of the clazz property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setClazz(String value) {
        this.clazz = value;
    }

    /**
     * Gets the value of the collapsed property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Sets the value of the collapsed property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setCollapsed(Boolean value) {
        this.collapsed = value;
    }

    /**
     * Gets the value of the collapsible property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isCollapsible() {
        return collapsible;
    }

    /**
     * Sets the value of the collapsible property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setCollapsible(Boolean value) {
        this.collapsible = value;
    }

    /**
     * Gets the value of the disabled property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDisabled() {
        return disabled;
    }

    /**
     * Sets the value of the disabled property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDisabled(String value) {
        this.disabled = value;
    }

}
