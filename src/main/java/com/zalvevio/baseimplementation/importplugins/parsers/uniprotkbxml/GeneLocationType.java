/*
 * JAXB binding for a gene location: a type attribute, an evidence list attribute and repeated name
 * child elements, each bound as StatusType. Both list getters create their lists on demand and
 * return the live lists for callers to read or fill.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "geneLocationType", propOrder = {
    "name"
})
public class GeneLocationType {

    protected List<StatusType> name;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    // Never returns null. Entries keep the document order of the name elements.
    public List<StatusType> getName() {
        if (name == null) {
            name = new ArrayList<StatusType>();
        }
        return this.name;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
