package com.ef.efservice.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for file-filter complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-filter", namespace = "http://www.raldanor.com/2000/RaldaNor")
public class FileFilter {

    @XmlAttribute(name = "label")
    protected String label;
    @XmlAttribute(name = "filter", required = true)
    protected String filter;
    @XmlAttribute(name = "selected")
    protected String selected;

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
     * Gets the value of the filter property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFilter(String value) {
        this.filter = value;
    }

    /**
     * Gets the value of the selected property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSelected() {
        return selected;
    }

    /**
     * Sets the value of the selected property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSelected(String value) {
        this.selected = value;
    }
}
