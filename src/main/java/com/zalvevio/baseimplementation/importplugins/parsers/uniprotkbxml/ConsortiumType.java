/*
 * Binds a consortium element that carries only a required name attribute; getName returns null
 * when that attribute was absent from the input.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "consortiumType")
public class ConsortiumType {

    @XmlAttribute(name = "name", required = true)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
