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
 * <p>Java class for apply-acl complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
        "infoAndOptionAndOptionGroup"
})
public class ApplyAcl {

    @XmlElements({
            @XmlElement(name = "info", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Info.class),
            @XmlElement(name = "option", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Option.class),
            @XmlElement(name = "option-group", namespace = "http://www.raldanor.com/2000/RaldaNor", type = OptionGroup.class),
            @XmlElement(name = "embed", namespace = "http://www.raldanor.com/2000/RaldaNor", type = Embed.class),
            @XmlElement(name = "file-filter", namespace = "http://www.raldanor.com/2000/RaldaNor", type = FileFilter.class),
            @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor", type = ApplyAcl.class)
    })
    protected List<Object> infoAndOptionAndOptionGroup;

    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "select")
    protected String select;
    @XmlAttribute(name = "selectorType")
    protected String selectorType;
    @XmlAttribute(name = "priority")
    protected String priority;

    /**
     * Gets the value of the infoAndOptionAndOptionGroup property.
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Info }
     * {@link Option }
     * {@link OptionGroup }
     * {@link Embed }
     * {@link FileFilter }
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
     * Gets the value of the select property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSelect() {
        return select;
    }

    /**
     * Sets the value of the select property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSelect(String value) {
        this.select = value;
    }

    /**
     * Gets the value of the selectorType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSelectorType() {
        if (selectorType == null) {
            return "simple";
        } else {
            return selectorType;
        }
    }

    /**
     * Sets the value of the selectorType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSelectorType(String value) {
        this.selectorType = value;
    }

    /**
     * Gets the value of the priority property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPriority() {
        if (priority == null) {
            return "deny";
        } else {
            return priority;
        }
    }

    /**
     * Sets the value of the priority property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPriority(String value) {
        this.priority = value;
    }
}
