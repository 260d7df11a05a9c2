/*
 * JAXB binding for a molecule element: its text content becomes value, and an optional id
 * attribute is kept as a string. Both stay null when absent, and the accessors pass values through
 * unchanged.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moleculeType", propOrder = {
    "value"
})
public class MoleculeType {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "id")
    protected String id;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
