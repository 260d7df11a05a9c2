/*
 * JAXB binding for an interactant: id and label are child elements written in that order, and
 * intactId is an attribute. All three are plain strings with pass-through accessors, and an absent
 * id or label element leaves its field null.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "interactantType", propOrder = {
    "id",
    "label"
})
public class InteractantType {

    protected String id;
    protected String label;
    // This is an attribute, not an element, so it is left out of propOrder, which lists only
    // elements.
    @XmlAttribute(name = "intactId", required = true)
    protected String intactId;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getIntactId() {
        return intactId;
    }

    public void setIntactId(String value) {
        this.intactId = value;
    }

}
