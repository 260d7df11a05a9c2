/*
 * JAXB binding for the geneType element, holding its ordered name children through direct field
 * access.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "geneType", propOrder = {
    "name"
})
public class GeneType {

    @XmlElement(required = true)
    protected List<GeneNameType> name;

    
    // Creates the list on first call and returns it live, so callers add names to it; there is no
    // setter.
    public List<GeneNameType> getName() {
        if (name == null) {
            name = new ArrayList<GeneNameType>();
        }
        return this.name;
    }

}
